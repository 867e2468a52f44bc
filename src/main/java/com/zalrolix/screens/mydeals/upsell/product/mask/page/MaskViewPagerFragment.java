/*
 * Shows a horizontally scrolling carousel of mask templates under an upsell banner and sends the
 * chosen template key to MDUpsellTemplateActivity (setTemplateId, then showDesignFragment).
 * onCreateView fills templateKeys from MaskTemplateRepository, then sets up the list, then loads
 * the banner. The banner is either an image or a JSON-driven MaskLiveBannerView, and its URL
 * variant depends on McMaskManager and MaskCaptionManager state. The adapter shares templateKeys
 * and reports Integer.MAX_VALUE items when there are two or more keys, so adapter positions map to
 * keys by modulo. The fragment's currentPosition is updated when scrolling stops and is read by
 * CenterSnapHelper to limit each fling to one item.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.page;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.AppNavigator;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.fplib.tools.ExceptionUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.MDBaseTemplateFragment;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.mc.McManager;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.McMaskManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaptionManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplateRepository;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.MaskLiveBannerView;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.McMaskView;
import com.zalrolix.views.TextCapWordsButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MaskViewPagerFragment extends MDBaseTemplateFragment
{

    private LinearLayoutManager layoutManager;
    private LinearSnapHelper snapHelper;
    /**
     * Adapter position of the snapped item. It is refreshed when scrolling becomes idle and on a
     * position reset, and CenterSnapHelper reads it to pick the next target.
     */
    private int currentPosition;
    /**
     * Pixel width of each carousel item, two thirds of the screen width. It is also used as the
     * list height and as the mask view size.
     */
    private int itemSize;

    /**
     * Runs the delayed snap-helper attach and reveal. releaseResources sets it to null, so
     * setupRecyclerView recreates it when needed.
     */
    private Handler handler = new Handler();
    protected View rootView;
    protected RelativeLayout bannerContainer;
    protected ImageView bannerImage;
    private List<UpsellProductFactory.ProductConfig> bannerItems;
    /**
     * The adapter keeps this same list instance, so clearing and refilling it in loadTemplates
     * changes what the adapter shows without passing a new list.
     */
    protected ArrayList<String> templateKeys = new ArrayList<String>();
    protected RecyclerView templateList;
    protected MaskPagerAdapter adapter;
    private AppCompatButton selectButton;
    private TextView skipText;

    private ProgressDialog progressDialog;

    /**
     * When the fragment is shown again, the banner is reloaded and the list is rebound. If the
     * resetPosition argument is set, the carousel jumps back to the first template.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if(!hidden)
        {
            try
            {
                loadBanner();

                // After releaseResources, snapHelper and layoutManager are null, and the resulting
                // exception is caught by the catch below.
                View view = snapHelper.findSnapView(layoutManager);
                MaskViewHolder holder = (MaskViewHolder) templateList.findContainingViewHolder(view);
                // If no child is snapped, nothing further runs, including the resetPosition jump.
                if(holder == null)
                {
                    return;
                }

                adapter.notifyDataSetChanged();
                if(getArguments() != null)
                {
                    if(getArguments().getBoolean("resetPosition"))
                    {
                        if(templateKeys.size() > 1)
                        {
                            // The position is a multiple of the key count, so it maps to key index
                            // 0. For example, 4 keys give 20000, and 20000 % 4 == 0. The offset on
                            // the next line is a quarter of itemSize, for example 180 px when
                            // itemSize is 720.
                            currentPosition = templateKeys.size() * 5000;
                            layoutManager.scrollToPositionWithOffset(currentPosition, itemSize / 4);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The view references looked up here are used by loadBanner, setupRecyclerView and the
        // click handlers, so they must be assigned before those run.
        rootView = inflater.inflate(R.layout._upsell_template, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        bannerContainer = (RelativeLayout) rootView.findViewById(R.id.mainContainer);
        bannerImage = (ImageView) rootView.findViewById(R.id.bannerImage);
        templateList = (RecyclerView) rootView.findViewById(R.id.now_deals_rally_theme_list);
        selectButton = (AppCompatButton) rootView.findViewById(R.id.mybuttonSelect);
        skipText = (TextView) rootView.findViewById(R.id.skipButton);

        progressDialog = new ProgressDialog(getActivity());

        // For example, a 1080 px wide screen gives 1080 / 6 * 4 = 720 px per item.
        itemSize = (int) (DeviceUtils.getScreenWidth(getActivity()) / 6f * 4f);

        // Navigation away does not stop view setup. loadTemplates and loadBanner both tolerate a
        // null current upsell.
        if(MyDealsUpsellManager.getInstance().getCurrentUpsell() == null)
        {
            AppNavigator.myDealsNoThanks(getActivity());
        }

        // loadTemplates must run before setupRecyclerView, because the initial scroll position and
        // the item count depend on templateKeys.size().
        loadTemplates();
        setupRecyclerView();

        loadBanner();

        // setFlags replaces every paint flag with the underline flag alone, so anti-aliasing has
        // to be switched back on afterwards.
        skipText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        skipText.getPaint().setAntiAlias(true);

        skipText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The skip text acts only while it shows the localized NoThanks string; other text
                // makes the tap do nothing.
                if(Localizer.getString(R.string.NoThanks).equals(skipText.getText().toString()))
                {
                    onPurchaseClicked();
                }
            }
        });
        // In the FR region the select button turns off word capitalisation. This relies on the
        // layout button being a TextCapWordsButton.
        if(RegionUtils.isFR())
        {

            ((TextCapWordsButton) selectButton).setTextCapWords(false);
        }
        selectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // The snapped view is resolved to its holder, then to a key index by modulo of
                    // its layout position. Any failure, such as no snapped view, is caught and
                    // only printed.
                    View viewHolder = snapHelper.findSnapView(layoutManager);
                    RecyclerView.ViewHolder holder = templateList.findContainingViewHolder(viewHolder);
                    int index = adapter.getTemplateIndex(holder);
                    ((MDUpsellTemplateActivity) getActivity()).setTemplateId(templateKeys.get(index));
                    ((MDUpsellTemplateActivity) getActivity()).showDesignFragment(templateKeys.get(index));
                }
                catch(Exception e)
                {

                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }

    /**
     * Three outcomes. Any masks counted by MaskCaptionManager open the purchase dialog. No next
     * upsell and no edits skip the upsell directly. Every other case asks for exit confirmation.
     */
    public void onPurchaseClicked()
    {
        if(MaskCaptionManager.getInstance().getMaskCount() > 0)
        {
            MaskViewPagerFragment.this.showPurchaseDialog();
        }
        else if(MyDealsUpsellManager.getInstance().getNextUpsell() == null && !MaskCaptionManager.getInstance()
                .isEdited())
        {
            ((MDUpsellTemplateActivity) getActivity()).skipUpsell();
        }
        else
        {
            ((MDUpsellTemplateActivity) getActivity()).showExitConfirmDialog();
        }
    }

    /**
     * Reads the current offer's products into bannerItems and pre-downloads the first product's
     * add-another image. It then replaces templateKeys with the repository's key set, in the map's
     * iteration order.
     */
    private void loadTemplates()
    {
        UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        if(offer != null)
        {
            bannerItems = offer.getProducts();
        }

        if(bannerItems != null && bannerItems.size() > 0)
        {
            UpsellProductFactory.ProductConfig productConfig = bannerItems.get(0);
            BannerLoader.getInstance().downloadImage(productConfig.getAddAnotherPo());
        }
        // Clearing first keeps repeated calls from duplicating keys.
        templateKeys.clear();
        Map<String, MaskTemplate> templates = MaskTemplateRepository.getMaskTemplates();
        templateKeys.addAll(templates.keySet());
    }

    /**
     * Picks a banner URL variant and shows it. URLs ending in jpg, jpeg or png load as a bitmap
     * into bannerImage; any other URL is fetched as JSON and rendered as a live banner.
     */
    private void loadBanner()
    {

        UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        if(offer == null)
        {
            return;
        }

        // The top margin is applied even when the offer has no background URL and the method
        // returns early.
        MDBaseUpsellFragment.initBannerTopMargin(offer, bannerImage);

        String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        if(bannerUrl == null)
        {
            return;
        }
        // The deeplink case takes precedence over the active-upsell case. Each variant is a plain
        // substring replace, so "x_designer.png" becomes "x_free_pcu_deeplink.png" when the user
        // is free or has no masks, and otherwise "x_pcu_deeplink.png". A URL without "_designer"
        // is left unchanged.
        if(McMaskManager.getInstance().isFromDeeplink())
        {
            if(MaskCaptionManager.getInstance().isFree() || MaskCaptionManager.getInstance().getMaskCount() <= 0)
            {
                bannerUrl = bannerUrl.replace("_designer", "_free_pcu_deeplink");
            }
            else
            {
                bannerUrl = bannerUrl.replace("_designer", "_pcu_deeplink");
            }
        }
        else if(MyDealsUpsellManager.getInstance().isUpsellActive() && (MaskCaptionManager.getInstance()
                .isFree() || MaskCaptionManager.getInstance().getMaskCount() == 0))
        {
            // Only applies when not from a deeplink. For example, "x_designer.png" becomes
            // "x_free_designer.png" while the upsell is active and the user is free or has zero
            // masks.
            bannerUrl = bannerUrl.replace("_designer", "_free_designer");
        }

        if(!TextUtils.isEmpty(bannerUrl))
        {
            // The suffix check is case-sensitive, so a URL ending in "PNG" takes the JSON branch.
            if(bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png"))
            {
                BannerLoader.getInstance()
                        .loadImage(bannerUrl, null, bannerImage, -1, null, new com.zalrolix.common.BannerLoader.BannerListener()
                        {
                            @Override
                            public void onLoadingCompleted(String url, View view, Bitmap bm)
                            {
                                // The cast needs bannerImage to sit inside a RelativeLayout.
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                if(bm != null)
                                {
                                    // Width becomes the screen width and height keeps the bitmap's
                                    // aspect ratio. For example, a 1200x400 bitmap on a 1080 px
                                    // screen gives 1080 * 400 / 1200 = 360 px. FIT_XY then fills
                                    // exactly that box. With a null bitmap, the existing params
                                    // are simply reapplied.
                                    lp.width = ExceptionUtils.getScreenWidth(getActivity());
                                    lp.height = ExceptionUtils.getScreenWidth(getActivity()) * bm.getHeight() / bm.getWidth();
                                }
                                view.setLayoutParams(lp);
                                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                        });
            }
            else
            {
                // Non-image banners are loaded as JSON and shown in a live banner view.
                final String url = bannerUrl;
                // The request's data is cast to JSONObject, so the service call must deliver a
                // parsed JSON object.
                RetrofitManager
                        .request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiCallback()
                        {
                            @Override
                            public void onSuccess(Object data)
                            {
                                JSONObject response = (JSONObject) data;
                                // A null context means the fragment is no longer attached, so no
                                // view is built.
                                if(getContext() == null)
                                {

                                    return;
                                }
                                RelativeLayout.LayoutParams mainContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                        .MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                MaskLiveBannerView liveBannerView = new MaskLiveBannerView(getContext());
                                if(response != null)
                                {
                                    JSONObject data2 = response.optJSONObject("value");
                                    JSONObject bannerData = null;
                                    if(data2 != null)
                                    {
                                        // The "value" object is stored under the decimal string of
                                        // the URL's hashCode, keyed by the variant URL chosen
                                        // above.
                                        SecurePreferences.instance()
                                                .putString(url.hashCode() + "", data2.toString());

                                        // The static image is hidden only when a "value" object
                                        // exists; otherwise the container is left as it was.
                                        bannerImage.setVisibility(View.GONE);
                                        // If either the "add_another" or the "free" key is missing
                                        // or JSON null, the whole value object is used. Otherwise
                                        // McMaskManager.isAddAnother picks one of the two
                                        // sub-objects.
                                        if(data2.isNull("add_another") || data2.isNull("free"))
                                        {
                                            bannerData = data2;
                                        }
                                        else
                                        {
                                            if(McMaskManager.getInstance().isAddAnother())
                                            {
                                                bannerData = data2.optJSONObject("add_another");
                                            }
                                            else
                                            {
                                                bannerData = data2.optJSONObject("free");
                                            }
                                        }

                                        liveBannerView.setData(bannerData);

                                        liveBannerView.setLayoutParams(mainContainerParams);
                                        // Every existing child of the container is removed, so the
                                        // live banner becomes its only child.
                                        bannerContainer.removeAllViews();
                                        bannerContainer.addView(liveBannerView);
                                    }
                                }
                            }

                            // A failed request leaves the current banner as it is.
                            @Override
                            public void onFailure(String message)
                            {
                            }

                            @Override
                            public void onFinish() {}
                        });
            }
        }
    }

    /**
     * Builds the carousel: shared-list adapter, horizontal layout manager, a start position in the
     * middle, delayed snap attach and reveal, square item height, and click-to-open handling.
     */
    private void setupRecyclerView()
    {
        adapter = new MaskPagerAdapter(this, templateKeys);
        templateList.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);

        templateList.setLayoutManager(layoutManager);

        // Start in the middle of the virtually endless list so it can scroll both ways.
        if(templateKeys.size() > 1)
        {
            // For example, 3 keys give 15000, and 15000 % 3 == 0, so the first template shows
            // first with room to scroll about 15000 items either way. With one key the list is
            // finite, so no jump is made.
            templateList.scrollToPosition(templateKeys.size() * 5000);
        }

        // The list stays invisible until 300 ms after setup: 100 ms to attach the snap helper,
        // then 200 ms more before it is shown.
        templateList.setVisibility(View.INVISIBLE);

        templateList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                // currentPosition changes only once scrolling settles, so during a fling the snap
                // helper still sees the previous position.
                if(newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    View view = snapHelper.findSnapView(layoutManager);
                    currentPosition = templateList.getChildAdapterPosition(view);
                }
            }
        });

        // Created after the scroll listener is added, but the listener reads snapHelper only when
        // a scroll ends, which comes later.
        snapHelper = new CenterSnapHelper();

        if(handler == null)
        {
            handler = new Handler();
        }
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // These null checks stop the delayed runnables from acting after releaseResources
                // has cleared the fields.
                if(snapHelper != null)
                {
                    snapHelper.attachToRecyclerView(templateList);
                }

                if(handler != null)
                {
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            templateList.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                }
            }
        }, 100);

        // A spacing of 0 dip gives zero left and right offsets, so items touch.
        SpacingItemDecoration spacingDecoration = new SpacingItemDecoration(0);
        templateList.addItemDecoration(spacingDecoration);
        ((RelativeLayout.LayoutParams) templateList.getLayoutParams()).height = itemSize;

        ItemClickSupport.addTo(templateList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener()
        {
            @Override
            public void onItemClicked(final RecyclerView recyclerView, final int position, final View v)
            {
                // The clicked adapter position is reduced to a key index. For example, position
                // 15002 with 3 keys gives index 2.
                final int index = wrapPosition(position);
                if(index < 0)
                {
                    return;
                }
                // This measures how far the clicked item is from the list centre. A centred item
                // opens immediately; an off-centre one is first scrolled to the centre, then
                // opened after 200 ms.
                int[] dis = snapHelper.calculateDistanceToFinalSnap(layoutManager, layoutManager.findViewByPosition(position));
                if(dis[0] == 0 && dis[1] == 0)
                {
                    ((MDUpsellTemplateActivity) getActivity()).setTemplateId(templateKeys.get(index));
                    ((MDUpsellTemplateActivity) getActivity()).showDesignFragment(templateKeys.get(index));
                    return;
                }
                templateList.smoothScrollBy(dis[0], dis[1]);
                v.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((MDUpsellTemplateActivity) getActivity()).setTemplateId(templateKeys.get(index));
                        ((MDUpsellTemplateActivity) getActivity()).showDesignFragment(templateKeys.get(index));
                    }
                }, 200);
            }
        });
    }

    /**
     * Returns the key index for an adapter position by modulo, or -1 when there are no keys. For
     * example, 15004 with 3 keys gives 1.
     */
    private int wrapPosition(final int position)
    {
        if(templateKeys == null || templateKeys.size() == 0)
        {
            return -1;
        }
        return position % templateKeys.size();
    }

    @Override
    protected void onBecomeVisible()
    {

        // The enter_screen event is tracked only when the upsell manager's group matches
        // McManager's current group.
        if(McManager.getInstance()
                .matchesGroup(MyDealsUpsellManager.getInstance().getGroup(), McManager.getInstance().getCurrentGroup()))
        {
            // Track enter screen event.
            McManager.trackEvents("enter_screen", "template", McManager.getInstance().getTrackingLabel());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Drops the list helpers and the handler. Delayed runnables and later calls guard against or
     * catch the resulting nulls. System.gc only requests a collection.
     */
    @Override
    protected void releaseResources()
    {
        adapter = null;
        layoutManager = null;
        snapHelper = null;
        handler = null;
        System.gc();
    }

    @Override
    public void onUserVisibilityChanged(boolean visible)
    {
        // Rebinding rebuilds each visible McMaskView, which picks up the current caption from
        // MaskCaptionManager.
        super.onUserVisibilityChanged(visible);
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sizes each item to itemSize wide with zero left padding. The inflated view must already have
     * layout params, which inflating against the parent provides.
     */
    private class MaskViewHolder extends RecyclerView.ViewHolder
    {

        public View itemRoot;
        public ImageView thumbnail;
        public McMaskView maskView;
        public RelativeLayout maskHolder;
        public FrameLayout maskContainer;
        public ProgressBar loadingBar;
        public TextView labelText;
        public int itemWidth;
        public int leftPadding;

        MaskViewHolder(View itemView, ViewGroup parent)
        {
            super(itemView);
            itemRoot = itemView;
            maskContainer = (FrameLayout) itemView.findViewById(R.id.holder);
            loadingBar = (ProgressBar) itemView.findViewById(R.id.loadingBar);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            maskHolder = (RelativeLayout) itemView.findViewById(R.id.maskHolder);
            labelText = (TextView) itemView.findViewById(R.id.textViewLabel);

            this.itemWidth = itemSize;
            this.leftPadding = 0;

            itemView.getLayoutParams().width = itemWidth + leftPadding;
            itemView.setPadding(leftPadding, 0, 0, 0);

            maskContainer.getLayoutParams().width = itemWidth;
        }
    }

    /**
     * Holds the same templateKeys list as the fragment, so its count and its key lookups follow
     * that list directly.
     */
    protected class MaskPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {

        private Fragment fragment;
        private ArrayList<String> templateKeys;

        public MaskPagerAdapter(Fragment fragment, ArrayList<String> templateKeys)
        {
            super();
            this.fragment = fragment;
            this.templateKeys = templateKeys;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            return new MaskViewHolder(LayoutInflater.from(fragment.getActivity())
                    .inflate(R.layout._mask_template_item, viewGroup, false), viewGroup);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // A negative index means there are no keys, so nothing is bound.
            if(getTemplateIndex(holder) < 0)
            {
                return;
            }
            MaskViewHolder myHolder = (MaskViewHolder) holder;
            // Non-recyclable holders are dropped when they leave the screen instead of being
            // reused, so newly shown positions get freshly inflated items.
            myHolder.setIsRecyclable(false);
            // The container is tagged with its template key so the key can be read back from the
            // view.
            myHolder.maskContainer.setTag(templateKeys.get(getTemplateIndex(myHolder)));
            myHolder.loadingBar.setVisibility(View.GONE);
            bindMask(myHolder);
        }

        @Override
        public int getItemCount()
        {
            // Zero or one key gives the exact count. Two or more give Integer.MAX_VALUE, so the
            // list behaves as endless and positions wrap by modulo.
            if(templateKeys.size() < 2)
            {
                return templateKeys.size();
            }
            else
            {
                return Integer.MAX_VALUE;
            }
        }

        /**
         * Maps the holder's layout position to a key index. For example, layout position 15001
         * with 3 keys gives 1.
         */
        public int getTemplateIndex(RecyclerView.ViewHolder v)
        {
            if(!templateKeys.isEmpty())
            {
                return v.getLayoutPosition() % templateKeys.size();
            }
            return -1;
        }

        /**
         * Builds a new square, non-interactive preview mask for the holder's template with its
         * current caption, and sets the label. It replaces any earlier mask view in the holder.
         */
        private void bindMask(MaskViewHolder holder)
        {
            try
            {
                MaskTemplate template = MaskTemplateRepository
                        .getMaskTemplate(templateKeys.get(getTemplateIndex(holder)));
                // A missing template or a detached fragment leaves the item empty of a mask view.
                if(template == null || fragment.getActivity() == null)
                {
                    return;
                }
                McMaskView maskView = new McMaskView(
                        MaskViewPagerFragment.this.getActivity());
                maskView.viewWidth = holder.itemWidth;
                // Height equals width, giving a square preview of itemWidth pixels.
                maskView.viewHeight = maskView.viewWidth;

                maskView.isPreview = true;
                maskView.isEditable = false;
                maskView.setupMask(template.getCategory(), MaskCaptionManager
                        .getInstance().getCaption(templateKeys.get(getTemplateIndex(holder))), template);
                maskView.isInteractive = false;
                // Categories 2 and 5 never show a label. Category 6 shows the landscape label. Any
                // other category shows the sample label only when the template has more than one
                // image.
                if(template.getCategory() != 2 && template.getCategory() != 5)
                {
                    if(template.getCategory() == 6)
                    {
                        holder.labelText.setVisibility(View.VISIBLE);
                        holder.labelText.setText(R.string.landscape);
                    }
                    else
                    {
                        if(template.getImages() != null && !template.getImages()
                                .isEmpty() && template.getImages().size() > 1)
                        {
                            holder.labelText.setVisibility(View.VISIBLE);
                            holder.labelText.setText(R.string.sampleMask);
                        }
                        else
                        {

                            holder.labelText.setVisibility(View.GONE);
                        }
                    }

                }
                else
                {
                    holder.labelText.setVisibility(View.GONE);

                }

                // Clearing first keeps repeated binds from stacking mask views.
                holder.maskHolder.removeAllViews();
                holder.maskHolder.addView(maskView);
                holder.maskView = maskView;

            }
            catch(Exception e)
            {
                // A failure during binding is printed and leaves the item as far as it got.
                e.printStackTrace();
            }
        }
    }

    /**
     * ItemDecoration for the list view.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration
    {

        int spacing;

        public SpacingItemDecoration(int spacing)
        {
            this.spacing = DeviceUtils.dipToPixels(AppContext.getApplication(), spacing);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            outRect.right = spacing;
            outRect.left = spacing;
        }
    }

    /**
     * Snaps to the list centre, and each fling moves at most one item from currentPosition. The
     * public findSnapView(LayoutManager) used elsewhere in the fragment is LinearSnapHelper's own
     * and is not overridden here.
     */
    public class CenterSnapHelper extends LinearSnapHelper
    {

        private OrientationHelper verticalHelper;
        private OrientationHelper horizontalHelper;

        /**
         * When a snap view and position exist, the result is currentPosition + 1 for positive
         * velocity and currentPosition - 1 otherwise, including zero velocity. For example, with
         * currentPosition 15000 and 3 children, a forward fling first computes start position + 2,
         * then settles on 15001.
         */
        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY)
        {
            if(layoutManager.getItemCount() == 0)
            {
                return RecyclerView.NO_POSITION;
            }

            View centerView = null;
            if(layoutManager.canScrollVertically())
            {
                centerView = findSnapView(layoutManager, getVerticalHelper(layoutManager));
            }
            else if(layoutManager.canScrollHorizontally())
            {
                centerView = findSnapView(layoutManager, getHorizontalHelper(layoutManager));
            }


            if(centerView == null)
            {
                return RecyclerView.NO_POSITION;
            }

            int position = layoutManager.getPosition(centerView);
            if(position == RecyclerView.NO_POSITION)
            {
                return RecyclerView.NO_POSITION;
            }

            final boolean forwardDirection;
            if(layoutManager.canScrollHorizontally())
            {
                forwardDirection = velocityX > 0;
            }
            else
            {
                forwardDirection = velocityY > 0;
            }

            if(forwardDirection)
            {
                // Adds the number of extra visible children to the start position. The check below
                // then corrects any result other than currentPosition + 1.
                position = position + (layoutManager.getChildCount() - 1);
            }

            // Snap at most one item away from the current position.
            if(forwardDirection)
            {
                if(currentPosition - position != -1)
                {
                    position = currentPosition + 1;
                }
            }

            else
            {

                if(currentPosition - position != 1)
                {
                    position = currentPosition - 1;
                }
            }

            return position;
        }

        /**
         * Returns the child with the smallest decorated start, which is the first child along the
         * scroll axis. On ties the earliest child wins, and there is no child when nothing is laid
         * out.
         */
        private View findSnapView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper)
        {
            int childCount = layoutManager.getChildCount();
            if(childCount == 0)
            {
                return null;
            }

            View closestChild = null;
            int startest = Integer.MAX_VALUE;

            for(int i = 0; i < childCount; i++)
            {
                final View child = layoutManager.getChildAt(i);
                int childStart = helper.getDecoratedStart(child);
                if(childStart < startest)
                {
                    startest = childStart;
                    closestChild = child;
                }
            }

            return closestChild;
        }

        /**
         * Returns the signed pixel distance from the target's centre to the container's centre on
         * each axis, with 0 on an axis the layout manager cannot scroll.
         */
        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView)
        {
            int[] out = new int[2];

            if(layoutManager.canScrollHorizontally())
            {
                out[0] = distanceToCenter(layoutManager, targetView, getHorizontalHelper(layoutManager));
            }
            else
            {
                out[0] = 0;
            }

            if(layoutManager.canScrollVertically())
            {
                out[1] = distanceToCenter(layoutManager, targetView, getVerticalHelper(layoutManager));
            }
            else
            {
                out[1] = 0;
            }

            return out;
        }

        private int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper)
        {
            // For example, a child starting at 180 px and 720 px wide has its centre at 540. With
            // no padding and a total space of 1080, the container centre is also 540, so the
            // distance is 0 and the item counts as centred.
            int childCenter = helper.getDecoratedStart(targetView) + (helper.getDecoratedMeasurement(targetView) / 2);
            int containerCenter;
            if(layoutManager.getClipToPadding())
            {
                containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
            }
            else
            {
                // When padding is not clipped, half the end edge is used as the centre.
                containerCenter = helper.getEnd() / 2;
            }

            return childCenter - containerCenter;
        }

        /**
         * Each helper is created once and cached, so later calls reuse the helper built for the
         * first layout manager passed in.
         */
        private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager)
        {
            if(verticalHelper == null)
            {
                verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
            }
            return verticalHelper;
        }

        private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager)
        {
            if(horizontalHelper == null)
            {
                horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
            }
            return horizontalHelper;
        }
    }

    /**
     * Offers three choices. The positive button removes mask items from the cart, resets captions
     * and skips the upsell. The negative button only closes the dialog. The neutral button goes to
     * checkout.
     */
    public void showPurchaseDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.newProduct);
        builder.setMessage(R.string.cancelMessage);
        builder.setPositiveButton(R.string.onlyBuy, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                MDCart.getInstance().removeItemsOfType(ProductType.MASK);
                MaskCaptionManager.getInstance().reset();
                ((MDUpsellTemplateActivity) getActivity()).skipUpsell();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.yesBuy, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                AppNavigator.myDealsCheckOut(true);
            }
        });

        final AlertDialog dialog = builder.create();
        // Button colours are set once the dialog is shown, because AlertDialog.getButton returns
        // null before the dialog has been created.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(final DialogInterface dialogInterface)
            {
                applyButtonColors(dialog, dialogInterface);
            }
        });
        dialog.show();
    }

    /**
     * Gives the positive, negative and neutral buttons the accent colour. It expects all three
     * buttons to exist, as showPurchaseDialog sets each one.
     */
    private void applyButtonColors(AlertDialog dialog, DialogInterface dialogInterface)
    {

        Button buttonYes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        buttonYes.setTextColor(getResources().getColor(R.color.colorAccent));

        Button buttonCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        buttonCancel.setTextColor(getResources().getColor(R.color.colorAccent));

        Button buttonNo = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        buttonNo.setTextColor(getResources().getColor(R.color.colorAccent));
    }
}
