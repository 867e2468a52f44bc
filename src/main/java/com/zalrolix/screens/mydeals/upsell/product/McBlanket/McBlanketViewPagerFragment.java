/*
 * Shows a horizontally looping carousel of blanket template previews under a banner, and opens the
 * chosen template in the hosting activity. onCreateView fills blanketIds with the templates whose
 * aspect ratio matches the selected size, then loads the banner. Each banner outcome, or the lack
 * of a banner URL, ends in setupRecyclerView, which builds the adapter, scrolls to the selected
 * template, attaches the snap helper after a delay and reveals the list. Taps and the use button
 * turn a layout position back into a real index with a modulo. centerPosition is shared by the
 * scroll listener and CenterSnapHelper so that each fling moves exactly one item.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.MDBaseTemplateFragment;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.mc.McManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.layout.BlanketPcuBuilder;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketTemplate;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.McBlanketTemplateCache;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItem;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItemManager;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Every getActivity() here is cast to MDUpsellTemplateActivity, so this fragment only works inside
 * that host.
 */
public class McBlanketViewPagerFragment extends MDBaseTemplateFragment {

    private static final String TAG = "McBlanketViewPagerFragment";

    protected View rootView;
    protected RelativeLayout bannerContainer;
    protected ImageView bannerImage;
    protected RecyclerView recyclerView;
    /**
     * Stays null until setupRecyclerView runs from a banner callback, and releaseResources clears
     * it again, so callers such as onUserVisibilityChanged must check for null.
     */
    protected PreviewAdapter adapter;

    private AppCompatButton useButton;
    private TextView actionText;
    private ProgressDialog progressDialog;

    private LinearLayoutManager layoutManager;
    /**
     * Created in setupRecyclerView but attached to the list only after a 100 ms delay, so
     * findSnapView calls made before then get no attached helper.
     */
    private LinearSnapHelper snapHelper;
    /**
     * Adapter position of the preview snapped to the centre. It starts at the initial scroll
     * target, is updated whenever scrolling goes idle, and is read by CenterSnapHelper to choose
     * the next snap target.
     */
    private int centerPosition;
    /**
     * Size whose width and height decide which templates are listed; onHiddenChanged compares its
     * SKU with the selected item's SKU to tell whether the list must be rebuilt.
     */
    private UpsellProductFactory.ProductConfig currentSize;

    /**
     * Runs the delayed snap attachment and reveal; releaseResources sets it to null, which the
     * posted runnables check.
     */
    private Handler handler = new Handler();

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, the selected template's size is looked up fresh. The same SKU means
        // only the centred preview may have changed, so just that item is rebound. A different SKU
        // means a new ratio, so the whole list is reloaded. A null anywhere in the lookup chain
        // throws and is caught below, leaving the list as it was.
        if (!hidden) {
            try {
                String itemId = BlanketItemManager.getInstance().getCurrentTemplateId();
                BlanketTemplate template = McBlanketTemplateCache.getInstance().getTemplateById(itemId);
                BlanketItem item = BlanketItemManager.getInstance().getItem(template.getItemId());
                UpsellProductFactory.ProductConfig selectedSize = McBlanketManager.getInstance().findSkuInfo(item.getSkuKey());
                if (TextUtils.equals(selectedSize.getSku(), currentSize.getSku())) {
                    View centerView = snapHelper.findSnapView(layoutManager);
                    PreviewViewHolder holder = (PreviewViewHolder) recyclerView.findContainingViewHolder(centerView);
                    // No holder is found if nothing is snapped yet, for example before the snap
                    // helper is attached.
                    if (holder == null) return;
                    adapter.notifyItemChanged(holder.getLayoutPosition());
                } else {
                    // blanketIds is refilled in place, and the adapter holds the same list, so
                    // notifyDataSetChanged is enough to show the new ids.
                    loadBlanketItems();
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Template ids for the current ratio, one per real item. The adapter keeps this same
     * reference, which is why it is cleared and refilled and never reassigned.
     */
    protected ArrayList<String> blanketIds = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mc_blanket_view_pager, container, false);
        rootView.setBackgroundColor(0xFFFFFFFF);
        bannerContainer = (RelativeLayout) rootView.findViewById(R.id.banner_container);
        bannerImage = (ImageView) rootView.findViewById(R.id.banner_image);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        useButton = (AppCompatButton) rootView.findViewById(R.id.use_button);
        actionText = (TextView) rootView.findViewById(R.id.action_text);
        progressDialog = new ProgressDialog(getActivity());
        // Ids must be loaded before the banner, because the banner callbacks build the adapter
        // over blanketIds.
        loadBlanketItems();
        loadBanner();

        // Set text action style.
        actionText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        actionText.getPaint().setAntiAlias(true);
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only acts while the label reads the skip text. With a cart item
                // present the user is asked to confirm leaving; otherwise the upsell is skipped at
                // once.
                if (getString(R.string.action_skip).equals(actionText.getText().toString())) {
                    // Show exit confirm dialog
                    if (MyDealsUpsellManager.getInstance().getCurrentCartItem() != null) {
                        ((MDUpsellTemplateActivity) getActivity()).showExitConfirmDialog();
                    } else {
                        ((MDUpsellTemplateActivity)getActivity()).skipUpsell();
                    }
                }
            }
        });

        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Maps the snapped preview to its real index and opens that template. If
                    // tapped before setupRecyclerView has run, snapHelper or the holder is null
                    // and the exception is caught, so nothing happens.
                    View centerView = snapHelper.findSnapView(layoutManager);
                    RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(centerView);
                    int position = adapter.getRealPosition(holder);
                    ((MDUpsellTemplateActivity)getActivity()).setTemplateId(blanketIds.get(position));
                    ((MDUpsellTemplateActivity)getActivity()).showItemFragment(blanketIds.get(position));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }

    @Override
    protected void onBecomeVisible() {
        // The template view is tracked only when the user's group matches the target group.
        if (McManager.getInstance().isGroupMatched(MyDealsUpsellManager.getInstance().getGroup(), McManager.getInstance().getTargetGroup())) {
            McMenuTracker.trackMcMenuTemplateView("template_mcblanket");
        }
    }

    /**
     * Picks the size in three cases. With no current template id, the default SKU is used. With an
     * id but no cached template, the default is used too. With a template whose SKU is unknown,
     * the default is used and written back to the item so later lookups agree.
     */
    private void loadBlanketItems() {
        String itemId = BlanketItemManager.getInstance().getCurrentTemplateId();
        if (TextUtils.isEmpty(itemId)) {
            String currentSku = McBlanketManager.getInstance().getDefaultSku();
            currentSize = McBlanketManager.getInstance().findSkuInfo(currentSku);
        } else {
            BlanketItemManager.getInstance().setCurrentTemplateId(itemId);
            BlanketTemplate blanket = McBlanketTemplateCache.getInstance().getTemplateById(itemId);
            if (blanket == null) {
                String currentSku = McBlanketManager.getInstance().getDefaultSku();
                currentSize = McBlanketManager.getInstance().findSkuInfo(currentSku);
            } else {
                BlanketItem blanketItem = BlanketItemManager.getInstance().getItem(blanket.getItemId());
                currentSize = McBlanketManager.getInstance().findSkuInfo(blanketItem.getSkuKey());
                if (currentSize == null) {
                    String currentSku = McBlanketManager.getInstance().getDefaultSku();
                    currentSize = McBlanketManager.getInstance().findSkuInfo(currentSku);
                    // Makes the item's stored SKU match the fallback size, so the next
                    // onHiddenChanged finds the same SKU and does not rebuild the list.
                    blanketItem.setSkuKey(currentSku);
                }
            }
        }

        // Width and height are strings in the config; a non-numeric value throws
        // NumberFormatException, which is uncaught when called from onCreateView but absorbed by
        // the catch in onHiddenChanged.
        int width = Integer.parseInt(currentSize.getWidth());
        int height = Integer.parseInt(currentSize.getHeight());
        // Copies the cache's ratio-matched templates into a new list before reading the ids from
        // it.
        ArrayList<BlanketTemplate> blankets = new ArrayList<BlanketTemplate>(McBlanketTemplateCache.getInstance().getTemplatesByRatio(width, height));
        blanketIds.clear();
        if (!blankets.isEmpty()) {
            for (BlanketTemplate blanket : blankets) {
                blanketIds.add(blanket.getId());
            }
        }
    }

    /**
     * The carousel is built from the banner flow so that the banner's final height is settled
     * first. On the image path, setupRecyclerView runs from onLoadingCompleted. On the JSON path,
     * it runs on success or failure. With no URL, it runs at once.
     */
    private void loadBanner() {
        // Default banner margin
        MDBaseUpsellFragment.initBannerTopMargin(MyDealsUpsellManager.getInstance().getCurrentUpsell(), bannerImage);
        String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        if (!TextUtils.isEmpty(bannerUrl)) {
            // The suffix test is case-sensitive, so for example an uppercase JPG URL is treated as
            // a live banner JSON address.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                BannerLoader.getInstance().loadBannerInto(bannerUrl, bannerImage, new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

                        if (loadedImage != null) {
                            params.width = DeviceUtils.getScreenWidth(getActivity());
                            // Scales the banner to full screen width while keeping its aspect
                            // ratio. For example, a 1080 px screen and a 750x300 image give
                            // 1080*300/750 = 432 px; the multiplication comes before the division,
                            // so little precision is lost to integer division.
                            params.height = DeviceUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(params);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);

                        setupRecyclerView();
                    }
                });
            } else {
                // Live banner described by JSON
                RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        showLiveBanner((JSONObject) data);
                    }

                    public void showLiveBanner(JSONObject data) {
                        // A null context means the fragment is detached; the banner is skipped but
                        // the carousel is still set up below.
                        if (getContext() != null) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LiveBannerView liveBannerView = new LiveBannerView(getContext());
                            if (data != null) {
                                JSONObject cell = data.optJSONObject("value");
                                if (cell != null) {
                                    bannerImage.setVisibility(View.GONE);
                                    // Uses the "free" layout when hasFree is true, else
                                    // "add_another". The static image is hidden only when a
                                    // "value" object exists.
                                    liveBannerView.bindLayout(cell.optJSONObject(!McBlanketManager.getInstance().hasFree() ? "add_another" : "free"));
                                    liveBannerView.setLayoutParams(params);
                                    bannerContainer.addView(liveBannerView);
                                }
                            }
                        }
                        setupRecyclerView();
                    }

                    @Override
                    public void onFailure(String error) {
                        // A failed banner request still builds the carousel, just without a
                        // banner.
                        setupRecyclerView();
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }
        } else {
            setupRecyclerView();
        }
    }


    private void setupRecyclerView() {

        // The adapter wraps blanketIds itself, not a copy, so later refills show after a notify
        // call.
        adapter = new PreviewAdapter(this, blanketIds);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // scroll to the selected item inside the looping list
        String itemId = BlanketItemManager.getInstance().getCurrentTemplateId();
        McBlanketTemplateCache.getInstance().getTemplateById(itemId);
        // With two or more ids the adapter reports Integer.MAX_VALUE items, so the start is moved
        // far from zero to allow scrolling both ways. The start is size*5000 plus the selected
        // index, for example 3 ids with the selection at index 2 give 15002, and 15002 % 3 = 2.
        // With fewer ids there is no scroll, and centerPosition keeps its earlier value.
        if (blanketIds.size() > 1) {
            if (blanketIds.contains(itemId)) {
                centerPosition = blanketIds.size() * 5000 + blanketIds.indexOf(itemId);
                recyclerView.scrollToPosition(centerPosition);
            } else {
                centerPosition = blanketIds.size() * 5000;
                recyclerView.scrollToPosition(centerPosition);
            }
        }
        // The list stays invisible until the delayed snap attachment and a further 200 ms delay
        // have run, so the unsnapped first layout is not shown.
        recyclerView.setVisibility(View.INVISIBLE);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    // Records the adapter position now at the centre, which CenterSnapHelper uses
                    // as the base for the next fling.
                    View centerView = snapHelper.findSnapView(layoutManager);
                    centerPosition = recyclerView.getChildAdapterPosition(centerView);
                }
            }
        });

        snapHelper = new CenterSnapHelper();
        if (handler == null) handler = new Handler();
        // The null checks inside these runnables cover releaseResources having cleared snapHelper
        // or handler before the delays end.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (snapHelper != null) snapHelper.attachToRecyclerView(recyclerView);
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                }
            }
        }, 100);

        // Negative spacing between items
        SpacingItemDecoration spacingItemDecoration = new SpacingItemDecoration(-10);
        // Each item gets -10 dp on both sides, so neighbouring previews overlap by 20 dp in total.
        recyclerView.addItemDecoration(spacingItemDecoration);

        // Click listener too
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, final View v) {
                // Turns the virtual position into a real index into blanketIds; -1 means the list
                // is empty.
                final int index = wrapPosition(position);
                if (index < 0) return;
                BlanketItemManager.getInstance().setCurrentTemplateId(blanketIds.get(index));
                //find distance between center position to selected position
                int[] dists = snapHelper.calculateDistanceToFinalSnap(layoutManager, layoutManager.findViewByPosition(position));
                if (dists[0] == 0 && dists[1] == 0) {// select center position
                    ((MDUpsellTemplateActivity)getActivity()).setTemplateId(blanketIds.get(index));
                    ((MDUpsellTemplateActivity)getActivity()).showItemFragment(blanketIds.get(index));
                } else {
                    recyclerView.smoothScrollBy(dists[0], dists[1]);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MDUpsellTemplateActivity)getActivity()).setTemplateId(blanketIds.get(index));
                            ((MDUpsellTemplateActivity)getActivity()).showItemFragment(blanketIds.get(index));
                        }
                    }, 200);
                }
            }
        });
    }

    /**
     * Returns -1 for a null or empty list; otherwise the position modulo the id count, for example
     * 15004 with 3 ids gives 1.
     */
    private int wrapPosition(int position) {
        if (blanketIds == null||blanketIds.size() == 0) return  -1;
        return position % blanketIds.size();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Drops references so pending runnables see null and skip their work; the adapter and helpers
     * are built again only by setupRecyclerView.
     */
    @Override
    protected void releaseResources() {
        adapter = null;
        layoutManager = null;
        snapHelper = null;
        handler = null;
        System.gc();
    }
    @Override
    public void onUserVisibilityChanged(boolean isVisibleToUser) {
        super.onUserVisibilityChanged(isVisibleToUser);
        // Rebinds every visible preview, because their content depends on shared template state
        // that may have changed while the fragment was hidden.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Adapter class for RecyclerView
     */
    protected class PreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The fragment supplies the activity for inflation and view creation; items is the
         * fragment's blanketIds list itself.
         */
        private Fragment fragment;
        private ArrayList<String> items;

        public PreviewAdapter(Fragment fragment, ArrayList<String> items) {
            this.fragment = fragment;
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_mc_blanket_preview, parent, false);
            RecyclerView.ViewHolder holder = new PreviewViewHolder(view, parent);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The real index comes from the holder's layout position rather than the position
            // argument, and binding stops when the list is empty.
            int realPosition = getRealPosition(holder);
            if (realPosition < 0) return;
            final PreviewViewHolder h = (PreviewViewHolder) holder;
            BlanketTemplate currentBlanket = McBlanketTemplateCache.getInstance().getTemplateById(items.get(getRealPosition(holder)));
            h.itemWidth = recyclerView.getWidth();
            h.itemHeight = recyclerView.getHeight();

            // Previews are capped at four fifths of the screen width. For example, on a 1080 px
            // screen the cap is 864 px.
            int maxWidth =  (int)(DeviceUtils.getScreenWidth((FragmentActivity)getContext()) / 5.0f * 4);
            if (h.itemWidth > maxWidth) h.itemWidth = maxWidth;
            int itemWidth = currentBlanket.getWidth();
            int itemHeight = currentBlanket.getHeight();
            // Set container for PCUView paddings.
            if (itemWidth > itemHeight) {
                h.itemWidth -= DeviceUtils.dipToPixels(getActivity(), 24.0f);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)h.container.getLayoutParams();
                params.width = h.itemWidth;
                params.leftMargin = DeviceUtils.dipToPixels(getActivity(), 12.0f);
                params.rightMargin = DeviceUtils.dipToPixels(getActivity(), 12.0f);
            } else {
                h.itemWidth =  recyclerView.getWidth();
                if (h.itemWidth > maxWidth) h.itemWidth = maxWidth;
                h.itemWidth -= DeviceUtils.dipToPixels(getActivity(), 8.0f);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)h.container.getLayoutParams();
                params.width = h.itemWidth;
                params.leftMargin = DeviceUtils.dipToPixels(getActivity(), 4.0f);
                params.rightMargin = DeviceUtils.dipToPixels(getActivity(), 4.0f);
            }



            h.container.setTag(items.get(getRealPosition(holder)));
            // Holders are recycled, so the previous PCUView must be removed before a new one is
            // added.
            h.container.removeAllViews();

            String overlayImagePath = McBlanketTemplateCache.getInstance().getOverlayImage(itemWidth, itemHeight);
            // Builds a size description from the template's own pixel width and height, which also
            // selects the overlay image for that size.
            UpsellTemplate upsellTemplate = UpsellTemplate.createUpsellTemplate(null,
                    SizeDescriptions.createSizeDescription(itemWidth + "x" + itemHeight, itemWidth * itemHeight, itemWidth, itemHeight, itemWidth, itemHeight, 105),
                    MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());
            HashMap<String, PCUView.ImageSlot> imageSlots = BlanketPcuBuilder.getInstance().buildLayers(items.get(getRealPosition(holder)), overlayImagePath, h.itemWidth, h.itemHeight, upsellTemplate);
            ArrayList<String> photoSlotIds = BlanketPcuBuilder.getInstance().getSlotIds(items.get(getRealPosition(holder)));
            ArrayList<String> emptySlotIds = BlanketPcuBuilder.getInstance().emptyIdList(items.get(getRealPosition(holder)));

            // Build up PCUView on layout
            PCUView.ViewState state = new PCUView.ViewState(false, false, false, false);
            h.pcuView = BlanketPcuBuilder.getInstance().createView(fragment.getActivity(), items.get(getRealPosition(holder)), imageSlots, photoSlotIds, emptySlotIds, state, null);
            // The preview is display-only: editing, enabling and touch are all switched off, so
            // taps reach ItemClickSupport on the list instead.
            h.pcuView.setEditable(false);
            h.pcuView.setEnabled(false);
            h.pcuView.setTouchEnabled(false);
            h.container.addView(h.pcuView);

        }

        @Override
        public int getItemCount() {
            // Fewer than two ids show as-is without looping; otherwise the count is
            // Integer.MAX_VALUE, and positions are mapped back through getRealPosition.
            if (items.size() < 2) {
                return items.size();
            } else {
                return Integer.MAX_VALUE;
            }
        }

        /**
         * Layout position modulo the id count gives the real index; an empty list gives -1, and a
         * null holder throws, which the use button's catch absorbs.
         */
        public int getRealPosition(RecyclerView.ViewHolder holder) {
            if (!items.isEmpty()) {
                return holder.getLayoutPosition() % items.size();
            } else {
                return -1;
            }
        }
    }

    private static class PreviewViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public FrameLayout container;
        public ProgressBar progressBar;
        public ImageView imageView;
        public RelativeLayout overlayLayout;
        public int itemWidth;
        public int itemHeight;
        public PCUView pcuView;

        PreviewViewHolder(View itemView, ViewGroup parent) {
            super(itemView);
            rootView = itemView;
            container = (FrameLayout) itemView.findViewById(R.id.preview_container);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            imageView = (ImageView) itemView.findViewById(R.id.preview_image);
            overlayLayout = (RelativeLayout) itemView.findViewById(R.id.overlay_layout);

            // The starting size is a square of the parent's height, capped at four fifths of the
            // screen width; onBindViewHolder later recomputes the container width from the list's
            // width.
            itemWidth = parent.getHeight();
            itemHeight = parent.getHeight();
            int maxWidth =  (int)(DeviceUtils.getScreenWidth((FragmentActivity)parent.getContext()) / 5.0f * 4);
            if (itemWidth > maxWidth) {
                itemWidth = maxWidth;
            }
            itemView.getLayoutParams().width = itemWidth;
            container.getLayoutParams().width = itemWidth;

            // Only the container is used to show the PCUView, so the progress bar, image and
            // overlay start hidden.
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            overlayLayout.setVisibility(View.GONE);
        }


    }

    /**
     * Replaces the standard fling target so that a fling moves exactly one item from
     * centerPosition in the fling's direction.
     */
    public class CenterSnapHelper extends LinearSnapHelper {
        private OrientationHelper horizontalHelper;
        private OrientationHelper verticalHelper;

        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            int itemCount = layoutManager.getItemCount();
            if (itemCount == 0) {
                return RecyclerView.NO_POSITION;
            }

            View targetView = null;
            // findCenterView returns the child with the smallest decorated start, meaning the
            // leftmost or topmost laid-out child.
            if (layoutManager.canScrollVertically()) {
                targetView = findCenterView(layoutManager, getVerticalHelper(layoutManager));
            } else if (layoutManager.canScrollHorizontally()) {
                targetView = findCenterView(layoutManager, getHorizontalHelper(layoutManager));
            }

            if (targetView == null) {
                return RecyclerView.NO_POSITION;
            }

            int currentTarget = layoutManager.getPosition(targetView);
            if (currentTarget == RecyclerView.NO_POSITION) {
                return RecyclerView.NO_POSITION;
            }

            // Only the velocity on the scrolling axis counts. Zero or negative velocity is treated
            // as backward, and a forward fling first moves the target to the last visible child.
            boolean forwardDirection = layoutManager.canScrollHorizontally() ? velocityX > 0 : velocityY > 0;
            if (forwardDirection) {
                currentTarget = currentTarget + layoutManager.getChildCount() - 1;
            }

            // Both branches end at centerPosition plus or minus one, whatever the computed target
            // was. For example, with centerPosition 15002, a fling with positive velocityX returns
            // 15003, and any other velocity returns 15001.
            if (forwardDirection) {
                if (centerPosition - currentTarget != -1) {
                    currentTarget = centerPosition+1;
                }
            } else {
                if (centerPosition - currentTarget != 1) {
                    currentTarget = centerPosition - 1;
                }
            }
            return currentTarget;
        }

        /**
         * Scans all attached children and keeps the one whose start edge has the lowest
         * coordinate; it returns null when none are attached.
         */
        private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
            int childCount = layoutManager.getChildCount();
            if (childCount == 0) {
                return null;
            }
            View closestView = null;
            int closestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < childCount; i++) {
                final View child = layoutManager.getChildAt(i);
                int distance = helper.getDecoratedStart(child);
                if (distance < closestDistance) {
                    closestDistance = distance;
                    closestView = child;
                }
            }
            return closestView;
        }

        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
            int[] out = new int[2];
            if (layoutManager.canScrollHorizontally()) {
                out[0] = distanceFromCenter(layoutManager, targetView, getHorizontalHelper(layoutManager));
            } else {
                out[0] = 0;
            }

            if (layoutManager.canScrollVertically()) {
                out[1] = distanceFromCenter(layoutManager, targetView, getVerticalHelper(layoutManager));
            } else {
                out[1] = 0;
            }
            return out;
        }

        private int distanceFromCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {
            // For example, a child starting at 100 px and 800 px wide has its centre at 500. In a
            // 1080 px list without padding the container centre is 540, so the result is -40.
            int childCenter = helper.getDecoratedStart(targetView) + (helper.getDecoratedMeasurement(targetView) / 2);
            int containerCenter;
            if (layoutManager.getClipToPadding()) {
                containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
            } else {
                // Without clipToPadding, the centre is taken as half of the helper's end
                // coordinate, ignoring padding.
                containerCenter = helper.getEnd() / 2;
            }
            return childCenter - containerCenter;
        }

        /**
         * The helper is created once from the first layout manager passed and reused for later
         * calls.
         */
        private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
            if (verticalHelper == null) {
                verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
            }
            return verticalHelper;
        }

        private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
            if (horizontalHelper == null) {
                horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
            }
            return horizontalHelper;
        }
    }

    /**
     * Converts the dp value to pixels once, using the fragment's activity, so the decoration must
     * be built while the fragment is attached.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        int spacing;
        public SpacingItemDecoration(int spacing) {
            this.spacing = DeviceUtils.dipToPixels(getActivity(), spacing);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // The same offset is applied to both sides of every item, including the first and
            // last.
            outRect.right = spacing;
            outRect.left = spacing;
        }
    }
}
