/*
 * Shows a horizontally scrolling carousel of dynamic product templates that can loop without end,
 * with an optional banner above it and a select button and text link below. onCreateView loads the
 * template id list and reads the design options. Then loadBanner, or a direct post when the banner
 * is disabled, prepares the banner and finally schedules setupCarousel, which installs
 * TemplateAdapter, the layout manager, a scroll listener and CenterSnapHelper. The list
 * templateIds backs both the fragment and the adapter, and adapter positions are mapped into it by
 * taking them modulo its size. Clicking a page, the button or the link hands control to the
 * hosting MDUpsellTemplateActivity.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.alnoro.wrenda.commonlibrary.api.TrackingManager;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDBaseTemplateFragment;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.ProductConfig;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.UpsellOffer;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateCache;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicSettings;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicViewBuilder;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.CaptionLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.CaptionRect;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.DynamicProductDesign;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.MaskLiveBannerView;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The host must be an MDUpsellTemplateActivity, since onAttach casts the activity to that type.
 */
public class DynamicViewPagerFragment extends MDBaseTemplateFragment {

    private static final String TAG = "DynamicViewPagerFragment";
    private MDUpsellTemplateActivity upsellActivity;

    protected RecyclerView recyclerView;
    protected TemplateAdapter adapter;

    private LinearLayoutManager layoutManager;
    private LinearSnapHelper snapHelper;
    /**
     * Adapter position of the page that was snapped when scrolling last went idle;
     * CenterSnapHelper steps one page from it on each fling. It is 0 until the first idle state.
     */
    private int currentPosition;

    /**
     * Ordered template ids; adapter position p shows the template at p modulo the list size. The
     * same list object is handed to TemplateAdapter, so changes made in place are seen there too.
     */
    protected ArrayList<String> templateIds = new ArrayList<>();
    /**
     * Runs the delayed snap attach and reveal; releaseResources sets it to null and setupCarousel
     * creates a new one if so.
     */
    private Handler handler = new Handler();

    protected RelativeLayout container;
    protected ImageView bannerImage;

    private AppCompatButton actionButton;
    private TextView linkText;

    protected View rootView;
    private ProgressDialog progressDialog;

    /**
     * Read once when the fragment is constructed and may be null, in which case onCreateView skips
     * the banner, button and link setup.
     */
    private DynamicProductDesign productDesign = DynamicTemplateManager.getInstance().getExtraTemplate("select_template");

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again, only the page under the snap view is rebound, so its
        // PCU view is rebuilt. Before setupCarousel has run, snapHelper is null; the resulting
        // exception is caught and printed, like any other.
        if (!hidden) {
            try {
                View centerView = snapHelper.findSnapView(layoutManager);
                PageViewHolder holder = (PageViewHolder) recyclerView.findContainingViewHolder(centerView);
                if (holder == null) {
                    return;
                }
                adapter.notifyItemChanged(holder.getLayoutPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws if the host is not an MDUpsellTemplateActivity.
        upsellActivity = (MDUpsellTemplateActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutIds.fragment_dynamic_view_pager, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        this.container = (RelativeLayout) rootView.findViewById(AppResources.Ids.banner_container);
        bannerImage = (ImageView) rootView.findViewById(AppResources.Ids.banner_image);

        recyclerView = (RecyclerView) rootView.findViewById(AppResources.Ids.template_list);
        actionButton = (AppCompatButton) rootView.findViewById(AppResources.Ids.select_button);
        linkText = (TextView) rootView.findViewById(AppResources.Ids.link_text);

        progressDialog = new ProgressDialog(getActivity());

        // Template ids must be loaded before setupCarousel runs, since it sizes the adapter and
        // picks the start position from them.
        loadTemplateIds();
        // With no design, none of the following runs, so nothing here schedules setupCarousel.
        if (null != productDesign) {
            if (productDesign.banner.enabled) {
                loadBanner();
            }
            else {
                // Without a banner, the carousel is set up on a later main-looper message instead
                // of inside onCreateView.
                bannerImage.setVisibility(View.GONE);
                final DynamicViewPagerFragment thiz = this;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        thiz.setupCarouselNoBanner();
                    }
                });
            }

            if (productDesign.button.enabled) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(productDesign.button.text);

                // An empty color string keeps the button's default tint.
                if (!TextUtils.isEmpty(productDesign.button.color)) {
                    ViewCompat.setBackgroundTintList(actionButton, ColorStateList.valueOf(DeviceUtils.colorWithHexString(productDesign.button.color)));
                }

                final DynamicViewPagerFragment thiz = this;
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        thiz.onActionClick(v);
                    }
                });
            }
            else {
                actionButton.setVisibility(View.GONE);
            }

            if (productDesign.link.enabled) {
                linkText.setVisibility(View.VISIBLE);
                linkText.setTextColor(DeviceUtils.colorWithHexString(productDesign.link.color));
                linkText.setText(productDesign.link.text);
                linkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                linkText.getPaint().setAntiAlias(true);

                final DynamicViewPagerFragment thiz = this;
                linkText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        thiz.onLinkClick(v);
                    }
                });
            }
            else {
                // INVISIBLE rather than GONE keeps the link's space in the layout, unlike the
                // button above.
                linkText.setVisibility(View.INVISIBLE);
            }
        }

        return rootView;
    }

    private void setupCarouselNoBanner() {
        setupCarousel();
    }

    private void onActionClick(View v) {
        int selectedIndex = 0;

        // With one or zero templates the snap view is not consulted, and index 0 is used if present.
        if (templateIds.size() > 1) {
            // These are set only by setupCarousel, so a click before the carousel exists, or after
            // releaseResources, does nothing.
            if ((snapHelper == null) || (adapter == null) || (recyclerView == null)) {
                return;
            }

            View centerView = snapHelper.findSnapView(layoutManager);
            if (centerView != null) {
                // The centered view's layout position, reduced modulo the template count, selects
                // the template; e.g. with 3 templates, position 15002 gives index 2.
                selectedIndex = adapter.getRealPosition(recyclerView.findContainingViewHolder(centerView));
            }
        }

        // The bound check also covers an empty list, where index 0 would be out of range.
        if ((null != upsellActivity) && (selectedIndex < templateIds.size())) {
            upsellActivity.setTemplateId(templateIds.get(selectedIndex));
            upsellActivity.showDesignFragment(templateIds.get(selectedIndex));
        }
    }

    private void onLinkClick(View v) {
        if (null == upsellActivity) {
            return;
        }

        // With no cart item and no displayed dynamic items, a first product marked PCA exits the
        // upsell and any other case skips it; otherwise a confirmation dialog is shown instead.
        if ((MyDealsUpsellManager.getInstance().getCurrentCartItem() == null) &&
                (DynamicItemManager.getInstance().getDisplayItems().size() <= 0)) {
            final UpsellOffer upsell = MyDealsUpsellManager.getInstance().getCurrentUpsell();
            if ((null != upsell) && (null != upsell.getProducts()) && (upsell.getProducts().size() > 0) &&
                    (null != upsell.getProducts().get(0)) && (upsell.getProducts().get(0).isPca() == true)) {
                upsellActivity.exitUpsell();
            }
            else {
                upsellActivity.skipUpsell();
            }
        }
        else {
            upsellActivity.showExitConfirmDialog();
        }
    }

    private void loadTemplateIds() {
        // The list is rebuilt in place so that the adapter, which holds the same list object, sees
        // the new contents.
        templateIds.clear();

        // A non-empty history wins and is used in its stored order; only when it is null or empty
        // are all template layers listed.
        final ArrayList<String> history = DynamicTemplateManager.getInstance().getHistory();
        if ((null != history) && (history.size() > 0)) {
            templateIds.addAll(history);
        }
        else {
            Map<String, CaptionLayout> layers = DynamicTemplateManager.getInstance().getTemplateLayers();
            if (layers.size() > 0) {
                List<Map.Entry<String, CaptionLayout>> entryList = new ArrayList<>(layers.entrySet());
                // Layers are ordered by their layout index, ascending.
                Collections.sort(entryList, (o1, o2) -> compareEntriesByValue(o1, o2));

                for (Map.Entry<String, CaptionLayout> entry: entryList) {
                    templateIds.add(entry.getKey());
                }
            }
        }
    }

    /**
     * Orders entries by CaptionLayout.getIndex ascending; e.g. indices 3 and 1 give 2, so the
     * entry with index 1 comes first.
     */
    private static int compareEntriesByValue(Map.Entry<String, CaptionLayout> e1, Map.Entry<String, CaptionLayout> e2) {
        return e1.getValue().getIndex() - e2.getValue().getIndex();
    }

    /**
     * Chooses one of four banner routes, each of which ends by posting setupCarousel: a live
     * banner from a bundled raw config, a live banner from JSON fetched at the url, a plain image
     * loaded into bannerImage, or no banner when the url is empty.
     */
    private void loadBanner() {
        // getCurrentUpsell() is dereferenced here and on the next line, so this path needs a
        // current upsell.
        MDBaseUpsellFragment.initBannerTopMargin(MyDealsUpsellManager.getInstance().getCurrentUpsell(), bannerImage);

        String url = MyDealsUpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();

        final DynamicProductDesign designerDesign = DynamicTemplateManager.getInstance().getExtraTemplate("designer");
        // A designer template with a banner url overrides the upsell's background url.
        if ((null != designerDesign) && (!TextUtils.isEmpty(designerDesign.banner.url))) {
            url = designerDesign.banner.url;
        }

        if (!TextUtils.isEmpty(url)) {
            // Any url that does not end in jpg, jpeg or png is treated as a live banner source
            // rather than an image.
            if (!url.endsWith("jpg") && !url.endsWith("jpeg") && !url.endsWith("png")) {
                JSONObject config;
                // These settings pick both the url rewrite and the raw config key. With the flag
                // set, the url drops "_designer" and the "normal" config is used. With
                // isMcRibEnabled, "_designer" becomes "_free" and the "free" config is used.
                // Otherwise the "normal" config is used and "_designer" is dropped unless the url
                // contains "giftblanket". The rewritten url is used only when no raw config is
                // found.
                if (DynamicSettings.getInstance().getFlag()) {
                    url = url.replace("_designer", "");
                    config = DynamicTemplateManager.getInstance().getRawConfigs().get("normal");
                }
                else {
                    if (DynamicSettings.getInstance().isMcRibEnabled()) {
                        url = url.replace("_designer", "_free");
                        config = DynamicTemplateManager.getInstance().getRawConfigs().get("free");
                    }
                    else {
                        if (!url.contains("giftblanket")) {
                            url = url.replace("_designer", "");
                        }
                        config = DynamicTemplateManager.getInstance().getRawConfigs().get("normal");
                    }
                }

                // A bundled config is loaded straight into a MaskLiveBannerView, which replaces
                // the static image in the banner container.
                if (null != config) {
                    RelativeLayout.LayoutParams layoutParams =
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    final MaskLiveBannerView banner = new MaskLiveBannerView(getContext());
                    bannerImage.setVisibility(View.GONE);
                    banner.loadConfig(config);
                    banner.setLayoutParams(layoutParams);
                    ViewGroup container = (ViewGroup) rootView.findViewById(AppResources.Ids.banner_container);
                    container.addView(banner);

                    final DynamicViewPagerFragment thiz = this;

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            thiz.setupCarouselAfterMask();
                        }
                    });
                }
                else {
                    final DynamicViewPagerFragment thiz = this;
                    // With no bundled config, the JSON is fetched from the url; success and
                    // failure both post setupCarousel, so the carousel appears even without a
                    // banner.
                    RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(url), new ApiCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            showBannerFromJson((JSONObject) data);
                        }

                        @Override
                        public void onFailure(String error) {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    setupCarouselAfterFailure();
                                }
                            });
                        }

                        @Override
                        public void onFinish() {

                        }

                        private void setupCarouselAfterSuccess() {
                            thiz.setupCarousel();
                        }

                        private void setupCarouselAfterFailure() {
                            thiz.setupCarousel();
                        }

                        private void showBannerFromJson(JSONObject data) {
                            // If the fragment has no context when the response arrives, no banner
                            // is added, but the carousel is still posted below.
                            if (null != thiz.getContext()) {
                                RelativeLayout.LayoutParams layoutParams =
                                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                                final MaskLiveBannerView banner = new MaskLiveBannerView(thiz.getContext());
                                if (null != data) {
                                    // The live banner config sits under the "value" key; without
                                    // it the static image stays visible.
                                    final JSONObject configJson = data.optJSONObject("value");

                                    if (null != configJson) {
                                        bannerImage.setVisibility(View.GONE);
                                        banner.loadConfig(configJson);
                                        banner.setLayoutParams(layoutParams);
                                        ViewGroup container = (ViewGroup) rootView.findViewById(AppResources.Ids.banner_container);
                                        container.addView(banner);
                                    }
                                }
                            }

                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    setupCarouselAfterSuccess();
                                }
                            });
                        }
                    });
                }
            }
            else {
                final DynamicViewPagerFragment thiz = this;
                BannerLoader.BannerListener bannerListener = new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null) {
                            // Stretches the image to screen width while keeping its aspect ratio;
                            // e.g. a 750x300 bitmap on a 1080 px wide screen gets height 1080 *
                            // 300 / 750 = 432. Multiplying before dividing keeps integer
                            // precision.
                            params.width = DeviceUtils.getScreenWidth(getActivity());
                            params.height = DeviceUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(params);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);

                        // This listener is the only place where the image route schedules
                        // setupCarousel.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                setupCarouselAfterImage();
                            }
                        });
                    }

                    private void setupCarouselAfterImage() {
                        thiz.setupCarousel();
                    }
                };

                BannerLoader.getInstance().loadBannerInto(url, bannerImage, bannerListener);
            }
        }
        else {
            // An empty url means no banner, but the carousel is still scheduled.
            final DynamicViewPagerFragment thiz = this;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    thiz.setupCarouselNoUrl();
                }
            });
        }
    }

    private void setupCarouselAfterMask() {
        setupCarousel();
    }

    private void setupCarouselNoUrl() {
        setupCarousel();
    }

    /**
     * Sets up the list in a fixed order: adapter and layout manager first, then the start
     * position, then the snap helper. snapToCenter attaches the helper 100 ms later, and the list
     * is revealed 200 ms after that.
     */
    private void setupCarousel() {
        adapter = new TemplateAdapter(this, templateIds);
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollHorizontally() {
                // disable horizontal scrolling if there are too few items
                return templateIds.size() > 1;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        String oldTemplateId;

        // The last edited template is restored as the start page only when the template manager is
        // ready; an empty id matches no template, so the list then starts at template 0.
        if (DynamicTemplateManager.getInstance().isReady()) {
            oldTemplateId = TemplateCache.getInstance().getLastEditTemplateId();
        } else {
            oldTemplateId = "";
        }

        // start far from position 0 so the endless carousel can scroll both ways
        if (templateIds.size() > 1) {
            if (templateIds.contains(oldTemplateId)) {
                // The start index is a multiple of the count plus the template index, so the
                // modulo maps it back; e.g. 4 templates with the last edited at index 2 start at
                // 20002, and 20002 % 4 = 2.
                recyclerView.scrollToPosition(templateIds.size() * 5000 + templateIds.indexOf(oldTemplateId));
            } else {
                recyclerView.scrollToPosition(templateIds.size() * 5000);
            }
        }

        // Kept hidden while the jump and the delayed snap settle; showRecycler reveals it.
        recyclerView.setVisibility(View.INVISIBLE);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The snapped page is recorded only in the idle state, so currentPosition reflects
                // where the last scroll or fling came to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View centerView = snapHelper.findSnapView(layoutManager);
                    currentPosition = recyclerView.getChildAdapterPosition(centerView);
                }
            }
        });

        // Created now but attached to the list only in snapToCenter.
        snapHelper = new CenterSnapHelper();

        // releaseResources may have cleared the handler.
        if (handler == null) {
            handler = new Handler();
        }

        final DynamicViewPagerFragment thiz = this;

        // Attaching the snap helper is deferred 100 ms after the scroll jump above.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                thiz.snapToCenter();
            }
        }, 100);

        // Page clicks go through ItemClickSupport to onItemClicked with the adapter position.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                thiz.onItemClicked(recyclerView, position, v);
            }
        });
    }

    private void snapToCenter() {
        // snapHelper is null after releaseResources, in which case nothing is attached.
        if (snapHelper != null) {
            snapHelper.attachToRecyclerView(recyclerView);
        }

        if (handler != null) {
            final DynamicViewPagerFragment thiz = this;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    thiz.showRecycler();
                }
            }, 200);
        }
    }

    private void showRecycler() {
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // position is the large adapter position; toTemplateIndex folds it back into templateIds
        // and returns -1 only for a null or empty list.
        int relPosition = toTemplateIndex(position);
        if (relPosition < 0) {
            return;
        }

        // Distance from the clicked page's center to the list's center, as CenterSnapHelper
        // computes it.
        int[] snapDistance = snapHelper.calculateDistanceToFinalSnap(layoutManager, layoutManager.findViewByPosition(position));

        // An off-center page is first scrolled to the center and opened 200 ms later; a page that
        // is already centered opens at once.
        if ((snapDistance[0] != 0) || (snapDistance[1] != 0)) {
            recyclerView.smoothScrollBy(snapDistance[0], snapDistance[1]);

            final DynamicViewPagerFragment thiz = this;

            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != thiz.upsellActivity) {
                        // relPosition was computed before the scroll, so the page opened is the
                        // one that was clicked.
                        thiz.upsellActivity.setTemplateId(thiz.templateIds.get(relPosition));
                        thiz.upsellActivity.showDesignFragment(thiz.templateIds.get(relPosition));
                    }
                }
            }, 200);
        }
        else {
            if (null != upsellActivity) {
                upsellActivity.setTemplateId(templateIds.get(relPosition));
                upsellActivity.showDesignFragment(templateIds.get(relPosition));
            }
        }
    }

    @Override
    protected void onBecomeVisible() {
        // Sends the menu view first, then an EnterScreen event for this carousel that carries
        // order info.
        McMenuTracker.trackMcMenuTemplateView("template_dynamic");

        final UpsellOffer upsell = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        ProductConfig localConfig = null;
        if (null != upsell) {
            if ((null != upsell.getProducts()) && (upsell.getProducts().size() > 0)) {
                // Only the first product supplies the dynamic name and sku; with no upsell or no
                // products, both are passed as null.
                localConfig = upsell.getProducts().get(0);
            }
        }

        final String data = TrackingManager.getInstance().buildOrderInfo(MyDealsUpsellManager.getInstance().getTrackingSource(),
                MyDealsUpsellManager.getInstance().getStoredOrderId(),
                (null != localConfig) ? localConfig.getDynamicName(): null,
                (null != localConfig) ? localConfig.getSku(): null);

        TrackingManager.getInstance().trackEventWithScreenAndParams(TrackingManager.EventType.EnterScreen.eventName,
                "dynamic_template_carousel",
                data,
                (ApiCallback) null);
    }

    /**
     * Maps an adapter position to a template index, e.g. 20003 with 4 templates gives 3; returns
     * -1 for a null or empty list.
     */
    private int toTemplateIndex(int position) {
        if ((null == templateIds) || (templateIds.size() == 0)) {
            return -1;
        }

        return position % templateIds.size();
    }

    /**
     * Snap helper that moves one page per fling, counted from currentPosition, and aligns page
     * centers with the list's center.
     */
    public class CenterSnapHelper extends LinearSnapHelper {
        private OrientationHelper horizontalHelper;
        private OrientationHelper verticalHelper;

        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            if (layoutManager.getItemCount() == 0) {
                return RecyclerView.NO_POSITION;
            }

            View centerView = null;

            // With fewer than two templates the layout manager scrolls on neither axis, so no view
            // is found and no target position is returned.
            if (layoutManager.canScrollVertically()) {
                centerView = findCenterView(layoutManager, getVerticalHelper(layoutManager));
            } else if (layoutManager.canScrollHorizontally()) {
                centerView = findCenterView(layoutManager, getHorizontalHelper(layoutManager));
            }

            if (centerView == null) {
                return RecyclerView.NO_POSITION;
            }

            int position = layoutManager.getPosition(centerView);
            if (position == RecyclerView.NO_POSITION) {
                return RecyclerView.NO_POSITION;
            }

            boolean forwardDirection = layoutManager.canScrollHorizontally() ? velocityX > 0 : velocityY > 0;

            if (forwardDirection) {
                // A forward fling shifts position to the last visible child; e.g. a first child at
                // 19999 with 3 children gives 20001.
                position = position + layoutManager.getChildCount() - 1;
            }

            if (forwardDirection) {
                return currentPosition - position != -1 ? currentPosition + 1 : position;
            } else {
                return currentPosition - position != 1 ? currentPosition - 1 : position;
            }
        }

        /**
         * Returns the child with the smallest decorated start, which is the leftmost laid-out
         * child; the value compared is the raw start, not a distance to the center.
         */
        private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
            int childCount = layoutManager.getChildCount();
            if (childCount == 0) {
                return null;
            }

            View closestChild = null;
            int absClosest = Integer.MAX_VALUE;

            for (int i = 0; i < childCount; i++) {
                View child = layoutManager.getChildAt(i);
                int childCenter = helper.getDecoratedStart(child);
                int absDistance = childCenter;

                if (absDistance < absClosest) {
                    absClosest = absDistance;
                    closestChild = child;
                }
            }
            return closestChild;
        }

        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
            int[] out = new int[2];
            if (layoutManager.canScrollHorizontally()) {
                out[0] = distanceToCenter(layoutManager, targetView, getHorizontalHelper(layoutManager));
            } else {
                out[0] = 0;
            }

            if (layoutManager.canScrollVertically()) {
                out[1] = distanceToCenter(layoutManager, targetView, getVerticalHelper(layoutManager));
            } else {
                out[1] = 0;
            }
            return out;
        }

        /**
         * Positive when the child's center lies past the container center. E.g. start 600 and
         * width 842 give a child center of 1021; with no padding and 1080 px of total space the
         * container center is 540, so the result is 481.
         */
        private int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {
            int childCenter = helper.getDecoratedStart(targetView)
                    + (helper.getDecoratedMeasurement(targetView) / 2);
            int containerCenter;
            // With clipToPadding the center is taken inside the padding; without it, half of the
            // end edge is used.
            if (layoutManager.getClipToPadding()) {
                containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
            } else {
                containerCenter = helper.getEnd() / 2;
            }
            return childCenter - containerCenter;
        }

        /**
         * Each helper is created on first use and cached, bound to the layout manager passed in at
         * that time.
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
     * Binds each adapter position to the template at that position modulo the list size, building
     * a non-interactive PCU preview for each page.
     */
    protected class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private float scale;
        private float overlayBlankMargin;

        private Fragment fragment;
        private ArrayList<String> templateIds;

        /**
         * scale and overlayBlankMargin stay 0 when there is no current config, which turns off the
         * height-based width cap and the extra margin in PageViewHolder.
         */
        public TemplateAdapter(Fragment fragment, ArrayList<String> templateIds) {
            this.fragment = fragment;
            this.templateIds = templateIds;

            final DynamicTemplateManager.ProductConfig config = DynamicTemplateManager.getInstance().getCurrentConfig();
            if (null != config) {
                scale = config.scale;
                overlayBlankMargin = config.overlayBlankMargin;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(fragment.getActivity()).inflate(AppResources.LayoutIds.item_dynamic_template_page, parent, false);
            // Each holder sizes itself from the parent's current size and from the template count
            // at creation time.
            return new PageViewHolder(view, parent, templateIds.size(), scale, overlayBlankMargin);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Uses the holder's layout position rather than the position argument; an empty list
            // binds nothing.
            if (getRealPosition(viewHolder) < 0) {
                return;
            }

            final PageViewHolder holder = (PageViewHolder)viewHolder;

            DynamicItemManager.getInstance().loadItemFromFile(templateIds.get(getRealPosition(holder)));
            final DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(templateIds.get(getRealPosition(holder)));
            final CaptionLayout layout = DynamicTemplateManager.getInstance().getTemplateLayer(item.getTemplateId());
            final DynamicLayout layer = DynamicTemplateManager.getInstance().findLayerItem(item.getTemplateId(), item.getItemKey());
            final int bannerWidth = layout.getWidth();
            final int bannerHeight = layout.getHeight();

            holder.container.setTag(templateIds.get(getRealPosition(holder)));
            // A recycled holder still holds the previous page's PCU view, so the container is
            // cleared before rebuilding.
            holder.container.removeAllViews();

            CaptionRect captionRect;

            // A layer's explicit size variant key wins; otherwise a variant is picked from the
            // layout's width and height.
            if (!TextUtils.isEmpty(layer.getSizeVariantKey())) {
                captionRect = DynamicTemplateManager.getInstance().getSizeVariant(layer.getSizeVariantKey());
            }
            else {
                captionRect = DynamicTemplateManager.getInstance().getSizeVariantForOrientation(bannerWidth, bannerHeight);
            }

            // Without a size variant the page stays empty.
            if (captionRect == null) {
                return;
            }

            // Must run before buildPcuLayers, which subtracts the caption's height (36 dp when the
            // overlay is enabled) from the page height.
            addSocksOverlay(holder);

            String layoutScreenName = captionRect.name;
            // The mask name defaults to the variant name when no separate mask name is set.
            String maskName = layoutScreenName;

            if (!TextUtils.isEmpty(captionRect.maskName)) {
                maskName = captionRect.maskName;
            }

            UpsellTemplate upsellTemplate = new UpsellTemplate();
            upsellTemplate.width = (int)captionRect.width;
            upsellTemplate.height = (int)captionRect.height;
            upsellTemplate.rects = new RectF(captionRect.left, captionRect.top, captionRect.right, captionRect.bottom);
            // Every corner gets the same radius.
            java.util.Arrays.fill(upsellTemplate.cornerRadii, captionRect.cornerRadius);

            HashMap<String, PCUView.ImageSlot> slots = DynamicViewBuilder.getInstance().buildPcuLayers(item.getTemplateId(),
                    maskName, holder.width, holder.height - holder.captionLayout.getLayoutParams().height, upsellTemplate);

            ArrayList<String> frames = DynamicViewBuilder.getInstance().getLayerKeys(item.getTemplateId(), item.getItemKey());
            ArrayList<String> layers = DynamicViewBuilder.getInstance().getMaskNames(item.getTemplateId(), item.getItemKey());

            PCUView.ViewState viewState = new PCUView.ViewState(true, false, false, false);

            holder.pcuView = DynamicViewBuilder.getInstance().createView(fragment.getActivity(),
                    templateIds.get(getRealPosition(holder)), slots,
                    frames,
                    layers, viewState, new PCUView.PCUViewListener() {
                @Override
                public void onLayoutStart(PCUView view) {
                    // Preview pages are display only, so editing, enabling and touch are switched
                    // off as layout begins.
                    view.setEditable(false);
                    view.setEnabled(false);
                    view.setTouchEnabled(false);
                }

                @Override
                public void onLayoutFinished(PCUView view) {
                    // The caption, built hidden by addSocksOverlay, appears only once the preview
                    // has finished layout.
                    showSocksOverlay(holder);
                }

                @Override
                public void onPhotoClick(PCUView view, String imageKey) {
                }

                @Override
                public void onPhotoEdited(PCUView view, String imageKey, MDPhotoEditHelper helper) {
                }

                @Override
                public void onLoadFailed(PCUView view) {
                }

                @Override
                public void onImageClick(PCUView view, String imageKey) {
                }
            });

            holder.container.addView(holder.pcuView);
        }

        @Override
        public int getItemCount() {
            // Zero or one template gives a plain list that does not loop.
            if (templateIds.size() < 2) {
                return templateIds.size();
            }

            // to support endless scrolling,
            // use Integer.MAX_VALUE as the total count
            return Integer.MAX_VALUE;
        }

        public int getRealPosition(RecyclerView.ViewHolder holder) {
            if (!templateIds.isEmpty()) {
                // Layout position modulo size, so any position up to Integer.MAX_VALUE maps into
                // the list; returns -1 when the list is empty.
                return holder.getLayoutPosition() % templateIds.size();
            }

            return -1;
        }

        private void addSocksOverlay(PageViewHolder holder) {
            // Runs only when productDesign has an enabled "socks_overlay_desc" overlay; otherwise
            // the caption keeps the GONE state and the size set by PageViewHolder.
            if (productDesign.overlays.containsKey("socks_overlay_desc")
                    && productDesign.overlays.get("socks_overlay_desc").enabled) {
                final LinearLayout captionLayout = holder.captionLayout;
                // The fixed caption height set here feeds into the PCU page height in
                // onBindViewHolder.
                captionLayout.getLayoutParams().height = StatusBarUtils.dp2px(36.0f);
                // Clears children left over from a previous bind of a recycled holder.
                captionLayout.removeAllViews();

                captionLayout.setGravity(Gravity.CENTER);

                LinearLayout container = new LinearLayout(getContext());
                container.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout leftContainer = new LinearLayout(getContext());
                leftContainer.setOrientation(LinearLayout.VERTICAL);
                leftContainer.setGravity(Gravity.CENTER);

                TextView titleLeftText = new TextView(getContext());
                titleLeftText.setText(AppResources.StringIds.socks_overlay_left_title);
                titleLeftText.setIncludeFontPadding(false);
                titleLeftText.setTypeface(null, Typeface.BOLD);
                titleLeftText.setGravity(Gravity.CENTER);

                TextView priceLeftText = new TextView(getContext());
                priceLeftText.setTextSize(12.0f);
                priceLeftText.setText(AppResources.StringIds.socks_overlay_price);
                priceLeftText.setIncludeFontPadding(false);
                priceLeftText.setGravity(Gravity.CENTER);
                // INVISIBLE hides the left price while keeping the left column as tall as the
                // right one.
                priceLeftText.setVisibility(View.INVISIBLE);

                LinearLayout.LayoutParams titleLeftParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                titleLeftParams.bottomMargin = StatusBarUtils.dp2px(2.0f);

                leftContainer.addView(titleLeftText, titleLeftParams);

                LinearLayout.LayoutParams priceLeftParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                leftContainer.addView(priceLeftText, priceLeftParams);


                LinearLayout rightContainer = new LinearLayout(getContext());
                rightContainer.setOrientation(LinearLayout.VERTICAL);
                rightContainer.setGravity(Gravity.CENTER);

                TextView titleRightText = new TextView(getContext());
                titleRightText.setText(AppResources.StringIds.socks_overlay_right_title);
                titleRightText.setIncludeFontPadding(false);
                titleRightText.setTypeface(null, Typeface.BOLD);
                titleRightText.setGravity(Gravity.CENTER);

                TextView priceRightText = new TextView(getContext());
                priceRightText.setTextSize(12.0f);
                priceRightText.setIncludeFontPadding(false);
                priceRightText.setText(AppResources.StringIds.socks_overlay_price);
                priceRightText.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams titleRightParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                titleRightParams.bottomMargin = StatusBarUtils.dp2px(2.0f);

                rightContainer.addView(titleRightText, titleRightParams);

                LinearLayout.LayoutParams priceRightParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                rightContainer.addView(priceRightText, priceRightParams);


                // Zero width with weight 1 on both columns splits the row into two equal halves.
                LinearLayout.LayoutParams leftContainerParams = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                container.addView(leftContainer, leftContainerParams);


                LinearLayout.LayoutParams rightContainerParams = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                container.addView(rightContainer, rightContainerParams);



                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                containerParams.gravity = Gravity.CENTER;
                captionLayout.addView(container, containerParams);

                // Hidden until the PCU view reports that layout has finished.
                captionLayout.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Uses the same overlay condition as addSocksOverlay, so only captions built there are
         * shown.
         */
        private void showSocksOverlay(PageViewHolder holder) {
            if (productDesign.overlays.containsKey("socks_overlay_desc")
                    && productDesign.overlays.get("socks_overlay_desc").enabled) {
                final LinearLayout captionLayout = holder.captionLayout;
                captionLayout.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Sizes a carousel page: a single page is as wide as the list, while several pages are capped
     * so neighbours show at the sides, and the margins are derived from the side space left over.
     */
    private static class PageViewHolder extends RecyclerView.ViewHolder {

        public View view;
        public FrameLayout container;
        public PCUView pcuView;

        public int width;
        public int height;

        public ProgressBar loadingProgress;
        public ImageView placeholderImage;
        public RelativeLayout bannerLayout;
        public LinearLayout captionLayout;

        PageViewHolder(View view, ViewGroup parent, int childCount, float scale, float overlayBlankMargin) {
            super(view);

            this.view = view;
            this.container = view.findViewById(AppResources.Ids.page_container);
            this.loadingProgress = view.findViewById(AppResources.Ids.page_progress);
            this.placeholderImage = view.findViewById(AppResources.Ids.page_image);
            this.bannerLayout = view.findViewById(AppResources.Ids.page_banner);
            this.captionLayout = view.findViewById(AppResources.Ids.page_caption);

            // The parent's size is read at creation time; if the list has not been laid out yet,
            // both values are 0.
            width = parent.getWidth();
            height = parent.getHeight();

            int screenWidth = StatusBarUtils.getScreenWidth();

            if (childCount > 1) {
                // limit the page width so neighbouring pages stay visible
                final int maxWidth = (int) (screenWidth * 0.78f);
                if (width > maxWidth) {
                    width = maxWidth;
                }

                // A positive scale also caps the width at height * scale; e.g. height 1200 and
                // scale 0.6 cap it at 720.
                if (scale > 0.0f) {
                    final int maxWidthForHeight = (int) (height * scale);
                    if (width > maxWidthForHeight) {
                        width = maxWidthForHeight;
                    }
                }
            }

            // Example: with a 1080 px screen, a 1080 px parent and several templates, the width is
            // capped at 842 and sideSpace is 119. The larger of 71.4 and 70, plus width *
            // overlayBlankMargin (0 here), truncates to 71, so the margin is (119 - 71) / 2 = 24
            // px on each side.
            int sideSpace = (screenWidth - width) / 2;
            int margin = (int)(Math.max(sideSpace * 0.6f, (int)(screenWidth * 0.065f)) + width * overlayBlankMargin);
            margin = (sideSpace - margin) / 2;

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)container.getLayoutParams();
            layoutParams.width = width;
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;

            // The item wraps its content, so its width is the page width plus both margins.
            view.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;

            container.setLayoutParams(layoutParams);

            // The caption shares the page's width and margins so it lines up under the page.
            ViewGroup.MarginLayoutParams captionLayoutParams = (ViewGroup.MarginLayoutParams) captionLayout.getLayoutParams();
            captionLayoutParams.width = width;
            captionLayoutParams.leftMargin = margin;
            captionLayoutParams.rightMargin = margin;

            this.captionLayout.setLayoutParams(captionLayoutParams);

            // All auxiliary views start hidden; addSocksOverlay and showSocksOverlay may reveal
            // the caption later.
            loadingProgress.setVisibility(View.GONE);
            placeholderImage.setVisibility(View.GONE);
            bannerLayout.setVisibility(View.GONE);
            this.captionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void releaseResources() {
        adapter = null;
        layoutManager = null;
        snapHelper = null;
        handler = null;

        // force a GC run
        System.gc();
    }

    @Override
    public void onUserVisibilityChanged(boolean isVisibleToUser) {
        // Rebinds every page on any visibility change, once an adapter exists.
        super.onUserVisibilityChanged(isVisibleToUser);

        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
