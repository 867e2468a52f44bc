/*
 * A fragment for a gift-blanket upsell that shows a live product preview, an optional banner, an
 * optional continue button and an underlined decline caption, all driven by the "designer"
 * template config. When its view is created it points the template manager at this product and
 * marks the upsell as seen. It then makes sure every DYNAMIC cart item is uploaded: it polls every
 * 200 ms while uploads run, or starts at once when none are pending. After that it builds the cart
 * JSON, posts it to an upload endpoint and, when all photos are local, copies them plus the JSON
 * into a "blanket" folder. Continue either detours through an upload-progress screen or opens the
 * store link and leaves the upsell. The shared uploading flag decides both whether preparation
 * still runs and whether continue goes straight to the store.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.alnoro.wrenda.commonlibrary.api.TrackingManager;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.packageinfo.PackageNames;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDBaseFragment;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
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
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.upload.MDUploadingProgressActivity;
import com.zalrolix.screens.upload.UploadController;
import com.zalrolix.ui.ColorStateFactory;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;
import com.zalrolix.views.pcuview.PCUView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Hosted by MDUpsellTemplateActivity; onAttach casts the host to that type, so attaching it
 * elsewhere throws ClassCastException.
 */
public class DynamicGiftBlanketPOFragment extends MDBaseFragment {
    /**
     * Log tag passed to every ScreenLog.error call in this class.
     */
    private static final String TAG = "DynamicGiftBlanketPOFragment";
    /**
     * Key for DynamicItemManager and DynamicTemplateManager lookups. onCreateView and
     * renderPreview read it, so setProductId must run before the view is created.
     */
    private String productId;
    private TextView noThanksText;
    private RelativeLayout previewContainer;
    private AppCompatButton continueButton;
    protected RelativeLayout bannerContainer;
    private ImageView bannerImage;
    public MDUpsellTemplateActivity upsellActivity;
    /**
     * Replaced on every renderPreview pass; the previous instance is dropped when the container is
     * cleared.
     */
    public volatile PCUView pcuView;
    /**
     * First product config of the current upsell; its SKU is handed to the template manager as the
     * product id.
     */
    protected UpsellProductFactory.ProductConfig selectedPage;
    private ProgressDialog progressDialog;
    /**
     * Becomes true when prepareCartFiles ends by any path, including early returns and exceptions,
     * because it is set in a finally block. While true, prepareCartFiles does nothing and
     * uploadCart goes straight to openStore. onCreateView resets it.
     */
    private boolean uploading = false;
    /**
     * Created only when loadCartItems finds pending items; cancelled by its own task once uploads
     * finish, or by releaseResources.
     */
    private Timer pollTimer;
    /**
     * Read once when the fragment object is constructed; when null, onCreateView skips all banner,
     * button and caption setup.
     */
    public DynamicProductDesign designerConfig = DynamicTemplateManager.getInstance().getExtraTemplate("designer");
    /**
     * Snapshot of DYNAMIC cart items whose upload was incomplete when loadCartItems ran; read on
     * the UI thread and on the poll timer thread.
     */
    private ArrayList<MDCart.MDCartItem> pendingItems = new ArrayList<>();

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.upsellActivity = (MDUpsellTemplateActivity)this.getActivity();
    }

    /**
     * When the fragment is shown again, repeats the template-manager setup from onCreateView and
     * schedules a fresh preview. Failures such as an empty product-config list (get(0) throws) are
     * printed and swallowed.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            try {
                DynamicItem dynamicitem = DynamicItemManager.getInstance().getOrCreateItem(this.productId);
                this.selectedPage = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProductConfigs().get(0);
                DynamicTemplateManager.getInstance().setEntryPoint(this.productId);
                DynamicTemplateManager.getInstance().setSourceTag(dynamicitem.getSourceTag());
                DynamicTemplateManager.getInstance().setProductId(this.selectedPage.getSku());
                this.requestLayout();
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }
    }

    /**
     * Binds the views, configures them from designerConfig, records the SEEN choice and starts the
     * cart upload check.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(AppResources.LayoutIds.aL, viewGroup, false);
        this.noThanksText = (TextView) view.findViewById(AppResources.Ids.eB);
        this.previewContainer = (RelativeLayout) view.findViewById(AppResources.Ids.bI);
        this.continueButton = (AppCompatButton) view.findViewById(AppResources.Ids.ab);
        this.bannerContainer = (RelativeLayout) view.findViewById(AppResources.Ids.G);
        this.bannerImage = (ImageView) view.findViewById(AppResources.Ids.bh);
        // Same template-manager setup as onHiddenChanged, but here nothing catches an exception
        // thrown by these calls.
        DynamicItem dynamicitem = DynamicItemManager.getInstance().getOrCreateItem(this.productId);
        this.selectedPage = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProductConfigs().get(0);
        DynamicTemplateManager.getInstance().setEntryPoint(this.productId);
        DynamicTemplateManager.getInstance().setSourceTag(dynamicitem.getSourceTag());
        DynamicTemplateManager.getInstance().setProductId(this.selectedPage.getSku());
        // With a null designerConfig the views keep their layout defaults and no preview layout is
        // requested from here.
        if (this.designerConfig != null) {
            // Each loadBanner path ends in requestLayout once the banner is placed or its load
            // fails, so the preview is rendered after the banner settles.
            if (this.designerConfig.banner.enabled) {
                this.loadBanner();
            } else {
                // Only the image is hidden; bannerContainer stays, so a live banner view could
                // still be added there.
                this.bannerImage.setVisibility(View.GONE);
                this.requestLayout();
            }

            if (this.designerConfig.button.enabled) {
                this.continueButton.setVisibility(View.VISIBLE);
                this.continueButton.setText(this.designerConfig.button.text);
                if (!TextUtils.isEmpty(this.designerConfig.button.color)) {
                    // An empty color string keeps the button's layout tint. Otherwise the
                    // configured hex color and a resource color are combined into a tint list.
                    ViewCompat.setBackgroundTintList(this.continueButton, ColorStateFactory.createColorStateList(DeviceUtils.colorWithHexString(this.designerConfig.button.color), this.getResources().getColor(AppResources.ColorIds.D)));
                }

                this.continueButton.setOnClickListener(this::handleContinue);
            } else {
                this.continueButton.setVisibility(View.GONE);
            }

            // The caption is shown whenever a designer config exists; its color and text come from
            // the config.
            this.noThanksText.setVisibility(View.VISIBLE);
            this.noThanksText.setTextColor(DeviceUtils.colorWithHexString(this.designerConfig.caption.color));
            this.noThanksText.setText(this.designerConfig.caption.text);
            // setFlags replaces all paint flags, so anti-aliasing is turned back on next.
            this.noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            this.noThanksText.getPaint().setAntiAlias(true);
            this.noThanksText.setOnClickListener(this::handleNoThanks);
        }

        // Posted on every view creation, so recreating the view records SEEN again.
        MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsellId(), "SEEN", true);
        // Lets a recreated view run prepareCartFiles again after an earlier run set the flag.
        this.uploading = false;
        this.loadCartItems();
        return view;
    }

    /**
     * An empty pendingItems list counts as all uploaded. If any pending item is still incomplete,
     * the user goes to the upload-progress screen and uploadCart waits for onActivityResult;
     * otherwise uploadCart runs at once.
     */
    private void handleContinue(View view) {
        boolean allUploaded = true;
        if (!this.pendingItems.isEmpty()) {
            for (MDCart.MDCartItem item : this.pendingItems) {
                if (!item.getUploadInfo().uploadCompleted) {
                    allUploaded = false;
                }
            }
        }

        if (!allUploaded) {
            // The progress screen receives the shipping method and product type inside a
            // "jumpParam" bundle, plus a gift-blanket marker.
            Bundle bundle = new Bundle();
            bundle.putSerializable("ShippingMethod", MDCart.getInstance().getShippingMethod());
            bundle.putSerializable("INTENT_PARAM_PRODUCT", MyDealsUpsellManager.getInstance().getProductType());
            Intent intent = new Intent();
            intent.putExtra("jumpParam", bundle);
            intent.putExtra("isGiftBlanket", true);
            intent.setClass(this.getContext(), MDUploadingProgressActivity.class);
            // Request code 122 is the one onActivityResult checks before continuing to uploadCart.
            this.startActivityForResult(intent, 122);
            this.upsellActivity.overridePendingTransition(AppResources.AnimIds.a, AppResources.AnimIds.d);
        } else {
            this.uploadCart();
        }

    }

    /**
     * Records NOTHANKS, drops the preview items and this product type's upsell selections, then
     * leaves the upsell.
     */
    private void handleNoThanks(View view) {
        MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsellId(), "NOTHANKS", true);
        DynamicItemManager.getInstance().clearDisplayItems();
        MDCart.getInstance().clearUpsellSelections(MyDealsUpsellManager.getInstance().getProductType());
        this.upsellActivity.exitUpsell();
    }

    /**
     * If the cart was already prepared, opens the store on the calling thread. Otherwise it shows
     * progress, fires a tracking event whose callbacks ignore the result, and in the background
     * prepares the cart and then opens the store.
     */
    private void uploadCart() {
        if (this.uploading) {
            this.openStore();
        } else {
            this.showProgress();
            TrackingManager.getInstance().trackEvent2("waiting_upload_cart", new ApiCallback() {
                @Override
                public void onSuccess(Object o) {
                    this.handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject jsonobject) {
                }

                @Override
                public void onFailure(String failMsg) {
                }

                @Override
                public void onFinish() {
                }
            });
            // prepareCartFiles makes a blocking network call, hence the background runnable. If
            // the poll timer already prepared the cart, the call returns immediately and only
            // openStore does work.
            AppContext.getApplication().runInBackground(new Runnable() {
                @Override
                public void run() {
                    DynamicGiftBlanketPOFragment.this.prepareCartFiles();
                    DynamicGiftBlanketPOFragment.this.openStore();
                }
            });
        }

    }

    /**
     * Both UI effects go through postToMainThread (in finishEditing and openStoreAsync), which is
     * what lets this run from the background runnable in uploadCart.
     */
    private void openStore() {
        this.finishEditing();
        MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsellId(), "VIEWINSTORE", true);
        this.openStoreAsync(DynamicTemplateManager.getInstance().getCurrentConfig());
    }

    /**
     * The list is copied before the cart is modified below, so the later loops still see every
     * DYNAMIC item.
     */
    private void loadCartItems() {
        ArrayList<MDCart.MDCartItem> cartItems = new ArrayList<>(MDCart.getInstance().getItemsForType(ProductType.DYNAMIC));

        int i;
        // The for-initializer clears pendingItems first, so repeated calls do not accumulate
        // items.
        for (this.pendingItems.clear(), i = 0; i < cartItems.size(); ++i) {
            if (!cartItems.get(i).getUploadInfo().uploadCompleted) {
                this.pendingItems.add(cartItems.get(i));
            }
        }

        // The upload check only runs when pending items exist.
        if (!this.pendingItems.isEmpty()) {
            for (MDCart.MDCartItem item : this.pendingItems) {
                item.getUploadInfo().uploadCompleted = false;
            }

            // Upsell-only items are removed and the upload controller reset. Then every DYNAMIC
            // item, not only the pending ones, is re-added and its upload started by MD5.
            MDCart.getInstance().removeUpsellOnlyItems();
            UploadController.sharedController().reset();


            for (MDCart.MDCartItem item : cartItems) {
                MDCart.getInstance().addItem(item);
                UploadController.sharedController().startUpload(item.getMd5());
            }

            // Polls until every pending item has finished uploading
            this.pollTimer = new Timer(false);
            TimerTask timertask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread. It reads pendingItems and each item's
                    // uploadCompleted flag, which the upload side sets elsewhere.
                    boolean allUploaded = true;
                    if (!DynamicGiftBlanketPOFragment.this.pendingItems.isEmpty()) {
                        for (MDCart.MDCartItem item : DynamicGiftBlanketPOFragment.this.pendingItems) {
                            if (!item.getUploadInfo().uploadCompleted) {
                                allUploaded = false;
                            }
                        }
                    }

                    if (allUploaded) {
                        try {
                            // cancel stops later runs, but the current run still goes on to
                            // prepareCartFiles below.
                            DynamicGiftBlanketPOFragment.this.pollTimer.cancel();
                        } catch (Exception exception1) {
                            exception1.printStackTrace();
                        }

                        // Runs on the timer thread. prepareCartFiles is synchronized and guarded
                        // by uploading, so a concurrent call from uploadCart's background runnable
                        // cannot repeat the work.
                        DynamicGiftBlanketPOFragment.this.prepareCartFiles();
                    }

                }
            };
            // The first check comes 200 ms after scheduling and then every 200 ms. Example:
            // uploads that finish at 450 ms are noticed on the 600 ms tick.
            this.pollTimer.schedule(timertask, 200L, 200L);
        } else {
            // Nothing pending, so the cart is prepared right away on a background runnable.
            AppContext.getApplication().runInBackground(new Runnable() {
                @Override
                public void run() {
                    DynamicGiftBlanketPOFragment.this.prepareCartFiles();
                }
            });
        }

    }

    /**
     * There are three cases. An empty URL only requests layout. A URL ending in jpg, jpeg or png
     * loads as a bitmap into bannerImage. Any other URL is treated as a live-banner JSON layout.
     * The suffix test is case sensitive, so "top.PNG" takes the JSON path.
     */
    private void loadBanner() {
        String bannerUrl = this.designerConfig.banner.url;
        if (!TextUtils.isEmpty(bannerUrl)) {
            if (!bannerUrl.endsWith("jpg") && !bannerUrl.endsWith("jpeg") && !bannerUrl.endsWith("png")) {
                JSONObject bannerConfig;
                // Example with "top_designer": when getFlag is true it becomes "top" with the
                // "normal" config. Otherwise, when isMcRibEnabled is true, it becomes "top_free"
                // with the "free" config. Otherwise it stays unchanged with "normal".
                if (DynamicSettings.getInstance().getFlag()) {
                    bannerUrl = bannerUrl.replace("_designer", "");
                    bannerConfig = DynamicTemplateManager.getInstance().getRawConfigs().get("normal");
                } else if (DynamicSettings.getInstance().isMcRibEnabled()) {
                    bannerUrl = bannerUrl.replace("_designer", "_free");
                    bannerConfig = DynamicTemplateManager.getInstance().getRawConfigs().get("free");
                } else {
                    bannerConfig = DynamicTemplateManager.getInstance().getRawConfigs().get("normal");
                }

                // A cached raw config is rendered immediately, and the rewritten URL is then not
                // used.
                if (bannerConfig != null) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    LiveBannerView livebannerview = new LiveBannerView(this.getContext());
                    this.bannerImage.setVisibility(View.GONE);
                    livebannerview.bindLayout(bannerConfig);
                    livebannerview.setLayoutParams(layoutParams);
                    this.bannerContainer.addView(livebannerview);
                    this.requestLayout();
                } else {
                    // No cached banner config: fetch it from the banner URL
                    RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            this.handleResponse((JSONObject) o);
                        }

                        public void handleResponse(JSONObject jsonObject) {
                            // Views are added only while the activity is alive, but requestLayout
                            // below runs either way.
                            if (DynamicGiftBlanketPOFragment.this.getActivity() != null && !DynamicGiftBlanketPOFragment.this.getActivity().isFinishing()) {
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                LiveBannerView livebannerview = new LiveBannerView(DynamicGiftBlanketPOFragment.this.getContext());
                                if (jsonObject != null) {
                                    // The layout JSON sits under "value". If it is missing,
                                    // bannerImage stays visible and nothing is added.
                                    JSONObject bannerConfig = jsonObject.optJSONObject("value");
                                    if (bannerConfig != null) {
                                        DynamicGiftBlanketPOFragment.this.bannerImage.setVisibility(View.GONE);
                                        livebannerview.bindLayout(bannerConfig);
                                        livebannerview.setLayoutParams(layoutParams);
                                        DynamicGiftBlanketPOFragment.this.bannerContainer.addView(livebannerview);
                                    }
                                }
                            }

                            DynamicGiftBlanketPOFragment.this.requestLayout();
                        }

                        @Override
                        public void onFailure(String failMsg) {
                            // A failed fetch still renders the preview, just without a banner.
                            DynamicGiftBlanketPOFragment.this.requestLayout();
                        }

                        @Override
                        public void onFinish() {
                        }
                    });
                }
            } else {
                // The bitmap path assumes bannerImage has RelativeLayout params, since the
                // listener casts them.
                BannerLoader.getInstance().loadBannerInto(bannerUrl, this.bannerImage, new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(String url, View targetView, Bitmap loadedBitmap) {
                        android.widget.RelativeLayout.LayoutParams layoutparams = (android.widget.RelativeLayout.LayoutParams) targetView.getLayoutParams();
                        if (loadedBitmap != null) {
                            layoutparams.width = StatusBarUtils.getScreenWidth();
                            // Height is scaled to keep the bitmap's aspect ratio at full screen
                            // width, multiplying before dividing. Example: screen 1080 wide,
                            // bitmap 600x300, gives 1080*300/600 = 540.
                            layoutparams.height = StatusBarUtils.getScreenWidth() * loadedBitmap.getHeight() / loadedBitmap.getWidth();
                        }

                        targetView.setLayoutParams(layoutparams);
                        ((ImageView) targetView).setScaleType(ImageView.ScaleType.FIT_XY);
                        DynamicGiftBlanketPOFragment.this.requestLayout();
                    }
                });
            }
        } else {
            this.requestLayout();
        }

    }

    /**
     * Posting to the container's queue runs runLayoutPass after layout work already queued there,
     * so its width and height are measured.
     */
    private void postLayoutPass() {
        this.previewContainer.post(DynamicGiftBlanketPOFragment.this::runLayoutPass);
    }

    /**
     * Reads the container's measured size and hands it to renderPreview, which ignores a zero
     * size.
     */
    private void runLayoutPass() {
        int width = this.previewContainer.getWidth();
        int height = this.previewContainer.getHeight();
        this.renderPreview(width, height);
    }

    /**
     * Entry point for re-rendering the preview, used after every banner and visibility change. new
     * Handler() binds to the calling thread's Looper, so the caller must be on a thread that has
     * one.
     */
    public void requestLayout() {
        (new Handler()).post(DynamicGiftBlanketPOFragment.this::postLayoutPass);
    }

    /**
     * If either size is 0 (not yet measured), nothing happens. Otherwise the container is fixed to
     * that size and cleared. When both the template layer and the layout item exist, a new PCUView
     * is built into it; if either lookup returns null, the container stays empty.
     */
    private void renderPreview(int previewWidth, int previewHeight) {
        if (previewWidth > 0 && previewHeight > 0) {
            this.previewContainer.getLayoutParams().width = previewWidth;
            this.previewContainer.getLayoutParams().height = previewHeight;
            this.previewContainer.removeAllViews();
            DynamicItem dynamicitem = DynamicItemManager.getInstance().getOrCreateItem(this.productId);
            CaptionLayout captionlayout = DynamicTemplateManager.getInstance().getTemplateLayer(this.productId);
            DynamicLayout dynamiclayout = DynamicTemplateManager.getInstance().findLayerItem(dynamicitem.getTemplateId(), dynamicitem.getSizeVariant());
            if (captionlayout != null && dynamiclayout != null) {
                int layerWidth = captionlayout.getWidth();
                int layerHeight = captionlayout.getHeight();
                CaptionRect captionrect;
                // A named size variant on the layout takes precedence; otherwise a variant is
                // chosen from the layer's width and height.
                if (!TextUtils.isEmpty(dynamiclayout.getSizeVariantName())) {
                    captionrect = DynamicTemplateManager.getInstance().getSizeVariant(dynamiclayout.getSizeVariantName());
                } else {
                    captionrect = DynamicTemplateManager.getInstance().getSizeVariantForOrientation(layerWidth, layerHeight);
                }

                String layoutName = captionrect.layoutName;
                UpsellTemplate upselltemplate = new UpsellTemplate();
                // The int casts drop any fraction, e.g. a width of 512.9 becomes 512. The single
                // margin value is applied to all four sides.
                upselltemplate.width = (int) captionrect.width;
                upselltemplate.height = (int) captionrect.height;
                upselltemplate.rects = new RectF(captionrect.left, captionrect.top, captionrect.right, captionrect.bottom);
                int upselltemplateMargin = (int) captionrect.margin;
        upselltemplate.margins = new int[]{upselltemplateMargin, upselltemplateMargin, upselltemplateMargin, upselltemplateMargin};
                // Layers are built at the container's measured size, so the preview matches what
                // renderPreview was given.
                HashMap layers = DynamicViewBuilder.getInstance().buildPcuLayers(this.productId, layoutName, previewWidth, previewHeight, upselltemplate);
                ArrayList layerKeys = DynamicViewBuilder.getInstance().getLayerKeys(dynamicitem.getTemplateId(), dynamicitem.getSizeVariant());
                ArrayList maskNames = DynamicViewBuilder.getInstance().getMaskNames(dynamicitem.getTemplateId(), dynamicitem.getSizeVariant());
                PCUView.ViewState viewstate = new PCUView.ViewState(true, true, false, false);
                // The new view becomes pcuView; the old one was removed by removeAllViews above.
                this.pcuView = DynamicViewBuilder.getInstance().createView(this.getActivity(), this.productId, layers, layerKeys, maskNames, viewstate, null);
                this.previewContainer.addView(this.pcuView);
            }
        }

    }

    // Uploads the cart data; when all photos are local files, copies them and the cart JSON into the "blanket" folder
    private synchronized void prepareCartFiles() {
        // Being synchronized, together with the uploading check, means only the first caller after
        // onCreateView does the work. Later callers, from the poll timer or uploadCart's runnable,
        // return at once.
        try {
            if (!this.uploading) {
                ProductType producttype = MyDealsUpsellManager.getInstance().getProductType();
                DynamicTemplateManager.ProductConfig productconfig = DynamicTemplateManager.getInstance().getCurrentConfig();
                // The cart is built in the V5 format only when the current config sets
                // cartIsPbFormat; a null config uses buildCartJson.
                org.json.simple.JSONObject cartJson = productconfig != null && productconfig.cartIsPbFormat ? MDCart.getInstance().buildCartJsonV5(producttype) : MDCart.getInstance().buildCartJson(producttype);
                org.json.simple.JSONObject photoUrls = (org.json.simple.JSONObject) cartJson.get("photo_urls");
                boolean allLocal = false;
                if (photoUrls != null && !photoUrls.isEmpty()) {
                    allLocal = true;
                    Iterator iterator = photoUrls.values().iterator();

                    while (iterator.hasNext()) {
                        Object photoUrl = iterator.next();
                        if (photoUrl != null && !photoUrl.toString().startsWith("file://")) {
                            allLocal = false;
                            break;
                        }
                    }
                }

                // The photo map is removed before upload, so package_data never contains it; it is
                // re-added only for the file written below.
                cartJson.remove("photo_urls");
                // The upload happens whether or not the photos are local; only the folder copy
                // depends on allLocal.
                this.uploadPackageData(cartJson, productconfig);
                if (allLocal) {
                    android.content.Context context = AppContext.getApplication().getApplicationContext();
                    File filesDir = context.getFilesDir();
                    if (filesDir == null) {
                        return;
                    }

                    // The folder lives under the app's internal files directory and is emptied
                    // before each copy.
                    File blanketDir = new File(filesDir.getAbsolutePath() + "/blanket");
                    if (!blanketDir.exists() || !blanketDir.isDirectory()) {
                        blanketDir.mkdirs();
                    }

                    // Deletes only the entries directly inside the folder; File.delete fails on a
                    // non-empty subdirectory, so such a subdirectory stays.
                    this.clearDirectory(blanketDir);
                    String blanketPath = blanketDir.getAbsolutePath();
                    if (TextUtils.isEmpty(blanketPath)) {
                        return;
                    }

                    org.json.simple.JSONObject copiedPhotoUrls = new org.json.simple.JSONObject();

                    // Each photo is copied by file name only, so two sources sharing a name end up
                    // as one target file, with the later copy kept.
                    for (Iterator iterator1 = photoUrls.entrySet().iterator(); iterator1.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) iterator1.next();
                        File sourceFile = new File(entry.getValue().toString().replace("file://", ""));
                        String fileName = sourceFile.getName();
                        File targetFile = new File(blanketPath + File.separator + fileName);
                        FileInputStream fileinputstream = null;
                        FileOutputStream fileoutputstream = null;
                        FileChannel inChannel = null;
                        FileChannel outChannel = null;

                        try {
                            fileinputstream = new FileInputStream(sourceFile);
                            fileoutputstream = new FileOutputStream(targetFile);
                            inChannel = fileinputstream.getChannel();
                            outChannel = fileoutputstream.getChannel();
                            if (inChannel != null) {
                                // transferTo copies the whole source, from offset 0 to its size,
                                // in one call.
                                inChannel.transferTo(0L, inChannel.size(), outChannel);
                            }
                        } catch (Exception exception5) {
                            exception5.printStackTrace();
                            this.clearDirectory(blanketDir);
                            return;
                        } finally {
                            // Close failures are printed and ignored; they do not stop the loop.
                            try {
                                fileinputstream.close();
                                if (inChannel != null) {
                                    inChannel.close();
                                }

                                fileoutputstream.close();
                                if (outChannel != null) {
                                    outChannel.close();
                                }
                            } catch (Exception exception6) {
                                exception6.printStackTrace();
                            }

                        }

                        String copiedPath = "file://" + targetFile.getAbsolutePath();
                        // The stored path has the FP package name replaced by the gift package
                        // name. Example: ".../<fp>/files/blanket/a.jpg" becomes
                        // ".../<gift>/files/blanket/a.jpg".
                        copiedPhotoUrls.put(entry.getKey(), copiedPath.replace(PackageNames.getFPPackageName(), PackageNames.getGiftPackageName()));
                    }

                    // The map written to disk holds the copied, renamed paths rather than the
                    // originals.
                    cartJson.put("photo_urls", copiedPhotoUrls);

                    OutputStreamWriter outputstreamwriter = null;
                    try {
                        // The cart JSON is written next to the copied photos as blanketCart.json;
                        // a write failure is only printed.
                        File cartFile = new File(blanketPath + "/blanketCart.json");
                        outputstreamwriter = new OutputStreamWriter(new FileOutputStream(cartFile));
                        cartJson.writeJSONString(outputstreamwriter);
                        outputstreamwriter.flush();
                    } catch (Exception e5) {
                        e5.printStackTrace();
                    } finally {
                        if (outputstreamwriter != null) {
                            try {
                                outputstreamwriter.close();
                            } catch (Exception exception9) {
                                exception9.printStackTrace();
                            }
                        }

                    }
                }
            }
        } finally {
            // Runs on every exit path, so one attempt, even a failed one, blocks further
            // preparation until onCreateView resets the flag.
            this.uploading = true;
        }

    }

    /**
     * Clears the preview items, then after 200 ms asks the host activity to show its design
     * fragment for this product.
     */
    public void scheduleReload() {
        DynamicItemManager.getInstance().clearDisplayItems();
        (new Handler()).postDelayed(DynamicGiftBlanketPOFragment.this::notifyActivityRefresh, 200L);
    }

    private void notifyActivityRefresh() {
        ((MDUpsellTemplateActivity) this.getActivity()).showDesignFragment(this.productId);
    }

    /**
     * Errors are printed rather than thrown, and the folder itself is kept.
     */
    private void clearDirectory(File folder) {
        try {
            if (folder.exists() && folder.isDirectory()) {
                File[] files = folder.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }

    }

    /**
     * Sends the cart JSON as the package_data form field, along with client, install and session
     * identifiers. execute() blocks the caller, which is fine here because prepareCartFiles, its
     * only caller, runs from the poll timer or runInBackground runnables. The result is only
     * logged, and failures are printed without retry.
     */
    private void uploadPackageData(org.json.simple.JSONObject jsonobject, DynamicTemplateManager.ProductConfig productConfig) {
        HashMap hashmap = new HashMap<>();
        hashmap.put("from", "fp");
        hashmap.put("app", "fpg_android");
        hashmap.put("fp_app", AppContext.getClientId());
        hashmap.put("fp_device_id", AppContext.getInstallId());
        hashmap.put("key", AppContext.getSessionKey());
        hashmap.put("package_data", jsonobject.toJSONString());

        try {
            String uploadUrl = this.resolveUploadUrl(productConfig);
            JSONObject result = (JSONObject) RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_Normal, FPApiStores.class).remoteUpload(uploadUrl, hashmap).execute().body();
            ScreenLog.error(TAG, "upload cart - serverUrl: " + uploadUrl + "\n result: " + result);
        } catch (Exception exception6) {
            exception6.printStackTrace();
        }


    }

    // Uses the config's upload URL if set, otherwise picks one by server kind
    private String resolveUploadUrl(DynamicTemplateManager.ProductConfig productconfig) {
        // For CUSTOM, an empty server URL gives the live endpoint, one containing "stage" gives
        // stage, and one containing "pre" gives pre. Since "stage" is tested first,
        // "prestage-host" maps to stage. Every other case falls through to live.
        if (productconfig != null && !TextUtils.isEmpty(productconfig.fgUploadPackageUrl)) {
            return productconfig.fgUploadPackageUrl;
        } else {
            ServerKind serverkind = AppContext.getServerKind();
            String serverUrl = AppContext.getServerUrl();
            if (ServerKind.STAGE == serverkind) {
                return "https://stage.upload.example/PackageData";
            } else if (ServerKind.PRE == serverkind) {
                return "https://pre.upload.example/PackageData";
            } else if (ServerKind.LIVE == serverkind) {
                return "https://api.upload.example/PackageData";
            } else if (ServerKind.CUSTOM == serverkind) {
                if (TextUtils.isEmpty(serverUrl)) {
                    return "https://api.upload.example/PackageData";
                }

                if (serverUrl.contains("stage")) {
                    return "https://stage.upload.example/PackageData";
                }

                if (serverUrl.contains("pre")) {
                    return "https://pre.upload.example/PackageData";
                }
            }

            return "https://api.upload.example/PackageData";
        }
    }

    private void openStoreAsync(DynamicTemplateManager.ProductConfig productconfig) {
        // Lets openStore run from a background thread while startActivity runs through
        // postToMainThread.
        AppContext.getApplication().postToMainThread(() -> DynamicGiftBlanketPOFragment.this.openStoreLink(productconfig));
    }

    /**
     * With a null config no intent is sent, but the progress dialog is still dismissed.
     */
    private void openStoreLink(DynamicTemplateManager.ProductConfig productconfig) {
        if (productconfig != null) {
            String url = productconfig.ctaButtonUrl;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // NEW_TASK starts the target in its own task. A missing handler is logged instead of
            // crashing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                this.startActivity(intent);
            } catch (ActivityNotFoundException activitynotfoundexception) {
                ScreenLog.error(TAG, "openStore--->no market app found!");
            }
        }

        this.dismissProgress();
    }

    /**
     * Posts the upsell exit to the main thread and skips it if the fragment was never attached.
     */
    private void finishEditing() {
        AppContext.getApplication().postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (DynamicGiftBlanketPOFragment.this.upsellActivity == null) {
                    return;
                }

                DynamicItemManager.getInstance().clearDisplayItems();
                MDCart.getInstance().clearUpsellSelections(MyDealsUpsellManager.getInstance().getProductType());
                DynamicGiftBlanketPOFragment.this.upsellActivity.exitUpsell();
            }
        });
    }

    /**
     * One dialog is reused until dismissProgress clears it. Failures such as having no activity
     * are printed, and no dialog is shown.
     */
    private void showProgress() {
        try {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this.getActivity());
            }

            this.progressDialog.setTitle(Localizer.getString(AppResources.StringIds.aT) + "...");
            this.progressDialog.setMessage(Localizer.getString(AppResources.StringIds.aB) + "...");
            this.progressDialog.show();
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }

    }

    /**
     * Clears the field so the next showProgress builds a fresh dialog.
     */
    private void dismissProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

    }

    /**
     * After a successful upload screen, continues with uploadCart. If the poll timer already
     * prepared the cart, this goes straight to the store.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled uploading screen leaves this fragment unchanged.
        if (requestCode == 122 && resultCode == Activity.RESULT_OK) {
            ScreenLog.error(TAG, "upload photo result ok");
            this.uploadCart();
        }

    }

    /**
     * Stops the poll timer; exceptions during cancel are ignored.
     */
    @Override
    protected void releaseResources() {
        try {
            if (this.pollTimer != null) {
                this.pollTimer.cancel();
            }
        } catch (Exception ignored) {
        }

    }

    @Override
    protected void onBecomeVisible() {
    }
}
