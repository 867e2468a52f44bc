package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.api.TrackingManager;
import com.alnoro.wrenda.commonlibrary.tools.color.ColorUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicSettings;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicViewBuilder;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.CaptionLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.CaptionRect;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.DynamicProductDesign;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.slot.DynamicSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory.DynamicControlLayoutHelper;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory.UpsellDialogDispatcher;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.MaskLiveBannerView;
import com.zalrolix.ui.ColorStateFactory;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.zalrolix.views.SizeAndCountPickerDialog;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Acts as the upsell manager's callback, but applyUpsellBitmap, layoutSizeTemplate and
 * onVisibilityChanged are deliberately empty; only markNeedsRefresh and hasSelectedPhotos carry
 * behaviour for that interface.
 */
public class DynamicFragment extends MDBaseDesignFragment implements MyDealsUpsellManager.UpsellCallback {

    private static final String TAG = "DynamicFragment";
    /**
     * Assigned in onAttach by casting the host activity, so hosting this fragment in any other
     * activity type throws ClassCastException there. Used for navigation, text editing and
     * dialogs.
     */
    public MDUpsellTemplateActivity activity;

    // The Layout which contains all contents of this page.
    protected RelativeLayout contentLayout;

    // item
    private String itemKey;
    /**
     * Raised by hasSelectedPhotos and markNeedsRefresh. It is consumed, with a call to resetState,
     * only when the page resumes with its views created or becomes unhidden.
     */
    private boolean pendingRefresh = false;

    // The PCUView showing the current design preview
    public volatile PCUView pcuView;
    // The production configuration from template
    public DynamicProductDesign config;

    /**
     * These view fields stay null until onCreateView inflates the layout; onResume uses
     * quantityText being null as the sign that no view was created.
     */
    private LinearLayout quantityLayout;
    private TextView quantityText;
    private TextView countLabel;
    private TextView strikeText;
    private RelativeLayout previewContainer;
    private LinearLayout bottomLayout;
    private AppCompatButton actionButton;
    private ImageView bannerImage;

    /**
     * Reads the design config once at construction from the template manager singleton. If it is
     * null, onCreateView skips banner, button and discount setup and schedules no render itself.
     */
    public DynamicFragment() {
        config = DynamicTemplateManager.getInstance().getExtraTemplate("designer");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MDUpsellTemplateActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        // Control bindings made by bindControl and refreshControl are released before the base
        // class tears down.
        DynamicControlLayoutHelper.INSTANCE.clearControl();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the current item so quantity, photos and edit states survive the page being
        // paused.
        DynamicItemManager.getInstance().saveItemToFile(itemKey);
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Drops the inherited adapter reference before requesting a garbage collection; System.gc
        // is only a hint to the runtime.
        pagerAdapter = null;
        System.gc();
    }

    /**
     * Hook for subclasses, called first by resetState().
     */
    public void onCleanup() {
    }

    /**
     * Hook for subclasses, called after onCleanup() by resetState().
     */
    public void onPrepare() {
    }

    /**
     * Intentionally empty: this page sizes its preview from the caption rect in renderPreview
     * instead.
     */
    @Override
    public void layoutSizeTemplate(ViewGroup container, UpsellTemplate templateToUse, int imageResId, int templateWidth, int templateHeight) {

    }


    @Override
    public void onResume() {
        super.onResume();
        // quantityText is null when onCreateView returned no view (product not allowed) or has not
        // run yet; everything below needs the views.
        if (quantityText == null) {
            return;
        }
        // Photos may have changed while the page was paused, so the enabled state and the quantity
        // label are recomputed from the stored item.
        updateButtonsEnabled(pcuView);
        DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(itemKey);
        updateQuantity(item);
        DynamicControlLayoutHelper.INSTANCE.refreshControl(this);
        // The reset runs after the controls are refreshed, and the flag is cleared so it happens
        // once per raise.
        if (pendingRefresh) {
            resetState();
            pendingRefresh = false;
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Any exception in either branch is printed and swallowed, leaving whatever was on screen
        // before.
        try {
            if (!hidden) {
                updateButtonsEnabled(pcuView);
                if (pendingRefresh) {
                    resetState();
                    pendingRefresh = false;
                }
                DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(itemKey);
                // The first product of the current upsell supplies the SKU; an empty product list
                // throws here and is caught below.
                sizeTemplate = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts().get(0);
                // Re-pushes this item's context into the shared template manager each time the
                // page is shown, in the same order as onCreateView.
                DynamicTemplateManager.getInstance().setEntryPoint(itemKey);
                DynamicTemplateManager.getInstance().setSourceTag(item.getSourceTag());
                DynamicTemplateManager.getInstance().setProductId(sizeTemplate.getSku());
                // Rebuilds the overlay, which stays invisible until the next layout pass sizes it.
                addSocksOverlay();
                scheduleRender();
                DynamicControlLayoutHelper.INSTANCE.refreshControl(this);
            } else {
                // When hidden, the item is saved just as in onPause.
                DynamicItemManager.getInstance().saveItemToFile(itemKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*********************************************************************************
     *
     * Interface for Upsell Manager Callback
     *
     ********************************************************************************/

    @Override
    public void applyUpsellBitmap(UpsellProductFactory.ProductConfig product, Bitmap bitmap, ViewGroup container, ViewGroup.LayoutParams params, ImageTouchView imageView, boolean isFromClick) {
        // nothing
    }

    /**********************************************************************************
     *
     * Lifecycle Methods
     *
     **********************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null means no view; later lifecycle calls rely on the null view fields to skip
        // work.
        if (!isProductAllowed()) {
            return null;
        }

        rootView = inflater.inflate(AppResources.LayoutIds.fragment_dynamic_designer, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        quantityLayout = (LinearLayout) rootView.findViewById(AppResources.Ids.quantity_layout);
        quantityText = (TextView) rootView.findViewById(AppResources.Ids.quantity_text);
        countLabel = (TextView) rootView.findViewById(AppResources.Ids.count_label);
        strikeText = (TextView) rootView.findViewById(AppResources.Ids.discount_text);
        previewContainer = (RelativeLayout) rootView.findViewById(AppResources.Ids.preview_container);
        actionButton = (AppCompatButton) rootView.findViewById(AppResources.Ids.action_button);
        bottomLayout = (LinearLayout) rootView.findViewById(AppResources.Ids.bottom_layout);
        contentLayout = (RelativeLayout) rootView.findViewById(AppResources.Ids.content_layout);
        bannerImage = (ImageView) rootView.findViewById(AppResources.Ids.banner_image);

        // Sets the shared template context before any config-driven setup, because updateQuantity
        // and rendering read getCurrentConfig from it.
        DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(itemKey);
        sizeTemplate = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts().get(0);
        DynamicTemplateManager.getInstance().setEntryPoint(itemKey);
        DynamicTemplateManager.getInstance().setSourceTag(item.getSourceTag());
        DynamicTemplateManager.getInstance().setProductId(sizeTemplate.getSku());

        if (config != null) {
            // With a visible banner, loadBanner schedules the render once the banner is placed so
            // the preview measures the space left; otherwise the render is scheduled right away.
            if (config.banner.visible) {
                loadBanner();
            } else {
                bannerImage.setVisibility(View.GONE);
                scheduleRender();
            }

            // action button
            if (config.actionButton.visible) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(config.actionButton.text);
                if (!TextUtils.isEmpty(config.actionButton.color)) {
                    // The tint list pairs the config color for the enabled state with the resource
                    // color for the disabled state.
                    ViewCompat.setBackgroundTintList(actionButton, ColorStateFactory.createColorStateList(
                            DeviceUtils.colorWithHexString(config.actionButton.color), activity.getResources().getColor(AppResources.ColorIds.button_disabled)));
                }
                // The button starts disabled; updateButtonsEnabled turns it on once the item holds
                // at least one photo.
                actionButton.setEnabled(false);
                actionButton.setOnClickListener(this::onActionClicked);
            } else {
                actionButton.setVisibility(View.GONE);
            }

            // discount text
            if (config.discount.visible) {
                strikeText.setVisibility(View.VISIBLE);
                strikeText.setTextColor(DeviceUtils.colorWithHexString(config.discount.color));
                strikeText.setText(config.discount.text);
                // setFlags replaces the whole paint flag set with the underline flag, so
                // anti-aliasing has to be switched back on on the next line.
                strikeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                strikeText.getPaint().setAntiAlias(true);
                strikeText.setOnClickListener(this::onDiscountClicked);
            } else {
                // INVISIBLE rather than GONE keeps the link's space in the layout.
                strikeText.setVisibility(View.INVISIBLE);
            }

            // Binds the bottom controls described by the config into bottomLayout; the last
            // argument is passed as null.
            DynamicControlLayoutHelper.INSTANCE.bindControl(this, config, bottomLayout, null);
        }
        // Runs even without a config, so the quantity label and its tag are set before any picker
        // or hasSelectedPhotos reads the tag.
        updateQuantity(item);

        addSocksOverlay();
        return rootView;
    }

    private void onActionClicked(View view) {
        // The action proceeds only when every photo slot is filled and no empty-caption prompt was
        // shown. promptForEmptyCaption returns true when it has prompted.
        if (!checkQuantityLimit() || promptForEmptyCaption()) {
            return;
        }

        // Without a product id in the current config, the dispatcher takes over and this page does
        // not proceed.
        String productId = DynamicTemplateManager.getInstance().getCurrentConfig().productId;
        if (TextUtils.isEmpty(productId)) {
            UpsellDialogDispatcher.INSTANCE.dispatch(this);
            return;
        }

        // hasSelectedPhotos also stores the item and raises pendingRefresh; navigation happens
        // only when it reports a complete item.
        if (hasSelectedPhotos()) {
            activity.showGiftBlanketFragment(getItemKey());
        }
    }

    /**
     * If the cart already holds an item or there are display items, the user is asked to confirm
     * leaving. Otherwise the page leaves directly, using exitUpsell for a PCA product and
     * skipUpsell for any other.
     */
    private void onDiscountClicked(View view) {
        if (activity == null) return;
        if (MyDealsUpsellManager.getInstance().getCurrentCartItem() != null || DynamicItemManager.getInstance().getDisplayItems().size() > 0) {
            activity.showExitConfirmDialog();
        } else {
            if (sizeTemplate != null && sizeTemplate.isPca()) {
                activity.exitUpsell();
            } else {
                activity.skipUpsell();
            }
        }
    }

    /**
     * Shows the stored quantity for the item, keyed by its order key or, when that is empty, by
     * the product SKU. A stored 0 is shown as 1, and the plural name is used only above 1: for
     * example, 3 shows "3 " plus productNamePlural. The int is also kept in the view tag for the
     * picker and hasSelectedPhotos.
     */
    private void updateQuantity(DynamicItem item) {
        DynamicTemplateManager.ProductConfig currentConfig = DynamicTemplateManager.getInstance().getCurrentConfig();

        if (item != null) {
            String entryOrder = TextUtils.isEmpty(item.getOrderKey()) ? sizeTemplate.getSku() : item.getOrderKey();
            int quantity = item.getQuantity(entryOrder);
            if(quantity == 0) quantity = 1;
            quantityText.setText("" + quantity + " " + ((currentConfig != null) ? ((quantity > 1) ? currentConfig.productNamePlural : currentConfig.productNameSingular) : ""));
            quantityText.setTag(quantity);
        } else {
            quantityText.setText("1" + " " + ((currentConfig != null) ? currentConfig.productNameSingular : ""));
            quantityText.setTag(1);
        }

        // The listener captures the config and item current at this call; it is rebound each time
        // updateQuantity runs, on create and on resume.
        quantityLayout.setOnClickListener(v -> showQuantityPicker(currentConfig, item, v));

        // Visibility changes only if the config names the qty_picker control; otherwise the
        // layout's own visibility is kept.
        if (config != null && config.controls.containsKey("qty_picker")) {
            quantityLayout.setVisibility(Objects.requireNonNull(config.controls.get("qty_picker")).visible ? View.VISIBLE : View.GONE);
        }
    }

    private void showQuantityPicker(DynamicTemplateManager.ProductConfig currentConfig, DynamicItem item, View v) {
        SizeAndCountPickerDialog sizeAndCountPicker = new SizeAndCountPickerDialog();
        sizeAndCountPicker.setResultListener((id, valueStr) -> applyQuantity(currentConfig, item, id, valueStr));

        Bundle bundle = new Bundle();
        // Preselects the picker with the quantity held in the tag, which updateQuantity and
        // applyQuantity always set as an int.
        bundle.putInt("count", Integer.parseInt(quantityText.getTag().toString()));
        bundle.putString("type", "count");
        sizeAndCountPicker.setArguments(bundle);

        sizeAndCountPicker.setTitle(AppContext.getApplication().getString(AppResources.StringIds.quantity_picker_title));
        sizeAndCountPicker.show(getFragmentManager(), "SizeAndCountPickerDialog");
    }

    /**
     * The picker reports the chosen count as id. It becomes the label and tag, and it is stored
     * either as the item's quantity or keyed by the SKU. This mirrors the order-key choice in
     * updateQuantity, so the value reads back from the same key.
     */
    private void applyQuantity(DynamicTemplateManager.ProductConfig currentConfig, DynamicItem item, int id, String valueStr) {
        quantityText.setText(id + " " + ((currentConfig != null) ? ((id > 1) ? currentConfig.productNamePlural : currentConfig.productNameSingular) : ""));
        quantityText.setTag(id);

        if (!TextUtils.isEmpty(item.getOrderKey())) {
            item.setQuantity(id);
        } else {
            item.setQuantity(sizeTemplate.getSku(), id);
        }

    }

    private void renderPreview(int width, int height) {
        // A zero size means the container has not been measured yet; this is why rendering goes
        // through the posted renderPreviewNow.
        if (width <= 0 || height <= 0) return;

        previewContainer.getLayoutParams().width = width;
        previewContainer.getLayoutParams().height = height;
        // Each render replaces the previous preview view entirely.
        previewContainer.removeAllViews();
        DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(itemKey);
        CaptionLayout templateLayout = DynamicTemplateManager.getInstance().getTemplateLayer(itemKey);
        DynamicLayout currentLayoutItem = DynamicTemplateManager.getInstance().findLayerItem(item.getTemplateKey(), item.getLayoutKey());

        if (templateLayout == null || currentLayoutItem == null) return;
        int imgWidth = templateLayout.getImageWidth();
        int imgHeight = templateLayout.getImageHeight();
        CaptionRect captionRect;
        // A layout with its own size key uses that variant; otherwise the variant is chosen from
        // the template image's width and height.
        if (!TextUtils.isEmpty(currentLayoutItem.getSizeKey())) {
            captionRect = DynamicTemplateManager.getInstance().getSizeVariant(currentLayoutItem.getSizeKey());
        } else {
            captionRect = DynamicTemplateManager.getInstance().getSizeVariantForOrientation(imgWidth, imgHeight);
        }
        if (captionRect == null) return;

        String variantKey = captionRect.key;

        UpsellTemplate upsellTemplate = new UpsellTemplate();
        // The float caption rect is truncated by the int casts, so a width of 300.7 becomes 300;
        // one margin value is applied to all four sides.
        upsellTemplate.width = (int) captionRect.width;
        upsellTemplate.height = (int) captionRect.height;
        upsellTemplate.rects = new RectF(captionRect.left, captionRect.top, captionRect.right, captionRect.bottom);
        int upsellTemplateMargin = (int) captionRect.margin;
        upsellTemplate.margins = new int[]{upsellTemplateMargin, upsellTemplateMargin, upsellTemplateMargin, upsellTemplateMargin};

        // The layer map is keyed by layer name; onLayoutFinished later reads its "overlay_layout"
        // entry as an ImageSlot.
        HashMap pcuLayers = DynamicViewBuilder.getInstance().buildPcuLayers(itemKey, variantKey, width, height, upsellTemplate);
        ArrayList<String> layers = DynamicViewBuilder.getInstance().getLayerKeys(item.getTemplateKey(), item.getLayoutKey());
        ArrayList<String> masks = DynamicViewBuilder.getInstance().getMaskNames(item.getTemplateKey(), item.getLayoutKey());
        PCUView.ViewState viewState = new PCUView.ViewState(true, true, true, true);
        // Each render creates a new PCUView and replaces the field, so callers always see the
        // latest preview.
        pcuView = DynamicViewBuilder.getInstance().createView(getActivity(), itemKey, pcuLayers, layers, masks, viewState, new PCUView.PCUViewListener() {
            @Override
            public void onLayoutStart(PCUView controlView) {
                // Editing, enabling and touch are switched on as soon as layout starts, before any
                // photo is loaded.
                controlView.setEditable(true);
                controlView.setEnabled(true);
                controlView.setTouchEnabled(true);
            }

            @Override
            public void onLayoutFinished(PCUView view) {
                // After layout, buttons are re-evaluated and the overlay is given the overlay
                // slot's width, which also makes it visible.
                updateButtonsEnabled(view);
                PCUView.ImageSlot overlaySlot = (PCUView.ImageSlot) pcuLayers.get("overlay_layout");
                sizeSocksOverlay(overlaySlot.width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            @Override
            public void onLoadFailed(PCUView pcuView) {

            }

            @Override
            public void onPhotoClick(PCUView controlView, String slotKey) {
                DynamicSlot slotItem = currentLayoutItem.getSlot(slotKey);
                // Opens the inherited photo picker in single-choice, no-duplicate mode for the
                // tapped slot. Each completed load re-runs updateButtonsEnabled, so the action
                // button can enable as soon as a photo lands.
                launchTemplatePicker(getActivity(),
                        PhotoPicker.SelectMode.MODE_SINGLECHOICE_NODUPLICATE,
                        pcuView,
                        pcuView,
                        itemKey,
                        slotKey, new PCUPhotoView.ImageLoadListener() {
                            @Override
                            public void onLoadStarted(PCUPhotoView view) {

                            }

                            @Override
                            public void onLoadComplete(PCUPhotoView view) {
                                updateButtonsEnabled(view);
                            }

                            @Override
                            public void onLoadFailed(PCUPhotoView view) {

                            }
                        });

                // The first upsell product feeds the tracking order info when present; a missing
                // offer or empty product list sends nulls instead.
                UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
                UpsellProductFactory.ProductConfig productConfig = null;
                if (offer != null && offer.getProducts() != null && offer.getProducts().size() > 0) {
                    productConfig = offer.getProducts().get(0);
                }
                String orderInfo = TrackingManager.getInstance().buildOrderInfo(
                        MyDealsUpsellManager.getInstance().getTrackingSource(),
                        MyDealsUpsellManager.getInstance().getStoredOrderId(),
                        productConfig != null ? productConfig.getDynamicName() : null,
                        productConfig != null ? productConfig.getSku() : null
                );
                TrackingManager.getInstance().trackEventWithScreenAndParams("add_photo", "dynamic_designer", orderInfo, (ApiCallback) null);
            }

            @Override
            public void onImageClick(PCUView controlView, String key) {
                // Only a non-empty key opens the text editor for that caption.
                if (!TextUtils.isEmpty(key)) {
                    activity.showTextEdit(getItemKey(), 0, key);
                }
            }

            @Override
            public void onPhotoEdited(PCUView controlView, String key, MDPhotoEditHelper helper) {
                // The edit state is stored on the item captured when this preview was built, so it
                // is saved with the item on pause or hide.
                DynamicPhoto dynamicPhoto = item.getPhoto(key);
                if (dynamicPhoto != null) {
                    dynamicPhoto.setEditState(helper.getEditState());
                }
            }
        });

        previewContainer.addView(pcuView);
    }

    /**
     * The config's banner URL overrides the upsell background URL. A URL ending in jpg, jpeg or
     * png is loaded as an image; anything else is treated as a live banner described by JSON. For
     * example "x.png" takes the image path, while any other ending takes the JSON path. An empty
     * URL renders immediately.
     */
    private void loadBanner() {
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getCurrentUpsell(), bannerImage);
        String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        if (config != null && !TextUtils.isEmpty(config.banner.url)) {
            bannerUrl = config.banner.url;
        }
        if (!TextUtils.isEmpty(bannerUrl)) {
            if (!bannerUrl.endsWith("jpg") && !bannerUrl.endsWith("jpeg")
                    && !bannerUrl.endsWith("png")) {
                // is live banner mask, load the json data from the url
                JSONObject productConfig = null;
                // The settings pick the JSON variant. With the flag set, "_designer" is removed
                // and the "normal" raw config is used. With the McRib option, "_designer" becomes
                // "_free" and the "free" config is used. Otherwise "_designer" is removed unless
                // the URL contains "giftblanket", and "normal" is used.
                if (DynamicSettings.getInstance().getFlag()) {
                    bannerUrl = bannerUrl.replace("_designer", "");
                    productConfig = DynamicTemplateManager.getInstance().getRawConfigs().get("normal");
                } else if (DynamicSettings.getInstance().isMcRibEnabled()) {
                    bannerUrl = bannerUrl.replace("_designer", "_free");
                    productConfig = DynamicTemplateManager.getInstance().getRawConfigs().get("free");
                } else {
                    if (!bannerUrl.contains("giftblanket")) {
                        bannerUrl = bannerUrl.replace("_designer", "");
                    }
                    productConfig = DynamicTemplateManager.getInstance().getRawConfigs().get("normal");
                }

                // A locally held raw config is used directly, with no network request; the
                // rewritten URL matters only for the fetch below.
                if (productConfig != null) {
                    RelativeLayout.LayoutParams layerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    MaskLiveBannerView bannerView = new MaskLiveBannerView(getContext());
                    // The static banner image is hidden and the live banner view is added to the
                    // content layout in its place, full width with wrapped height.
                    bannerImage.setVisibility(View.GONE);
                    bannerView.applyConfig(productConfig);
                    bannerView.setLayoutParams(layerLp);
                    contentLayout.addView(bannerView);
                    scheduleRender();
                } else {
                    // Fetches the banner JSON. Both success and failure schedule the render, so
                    // the preview appears even without a banner.
                    RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            applyLiveBanner((JSONObject) o);
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            scheduleRender();
                        }

                        @Override
                        public void onFinish() {
                        }

                        public void applyLiveBanner(JSONObject liveMaskConfig) {
                            // The response can arrive after the fragment has detached, so views
                            // are touched only while a context exists.
                            if (getContext() != null) {
                                RelativeLayout.LayoutParams layerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                MaskLiveBannerView bannerView = new MaskLiveBannerView(getContext());
                                if (liveMaskConfig != null) {
                                    // The live banner config is read from the response's "value"
                                    // object; without it the image view stays as it was.
                                    JSONObject productConfig = liveMaskConfig.optJSONObject("value");
                                    if (productConfig != null) {
                                        bannerImage.setVisibility(View.GONE);
                                        bannerView.applyConfig(productConfig);
                                        bannerView.setLayoutParams(layerLp);
                                        contentLayout.addView(bannerView);
                                    }
                                }
                            }
                            // in this case, must call scheduleRender again, update the Socks overlay
                            scheduleRender();
                        }
                    });
                }
            } else {
                BannerLoader.getInstance().loadBannerInto(bannerUrl, bannerImage, new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        // Layout the background-banner on screen, the scale is screen-width/bitmap-width
                        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null) {
                            // Scales the banner to screen width, keeping the aspect ratio: a
                            // 600×200 bitmap on a 1080-pixel-wide screen gets a height of 1080 ×
                            // 200 / 600 = 360.
                            rl.width = DeviceUtils.getScreenWidth(getActivity());
                            rl.height = DeviceUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(rl);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);

                        // The render is scheduled only after the banner has its final size, so the
                        // preview measures the space that remains.
                        scheduleRender();
                    }
                });
            }
        } else {
            // The background is not existed, update the status now
            scheduleRender();
        }
    }

    /**
     * Runs only when the config shows socks_overlay_desc. Existing children are removed first, so
     * repeated calls from onCreateView and each unhide do not stack copies. Two equal columns each
     * get a bold title and a price hint. The overlay ends invisible until sizeSocksOverlay sizes
     * it.
     */
    private void addSocksOverlay() {
        // add socks description
        if (config != null && config.controls.containsKey("socks_overlay_desc") && config.controls.get("socks_overlay_desc").visible) {
            LinearLayout overlay = (LinearLayout) rootView.findViewById(AppResources.Ids.socks_overlay);
            overlay.removeAllViews();
            overlay.setGravity(Gravity.CENTER);
            LinearLayout socksLayout = new LinearLayout(getContext());
            socksLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout leftRow = new LinearLayout(getContext());
            leftRow.setOrientation(LinearLayout.VERTICAL);
            leftRow.setGravity(Gravity.CENTER);
            TextView leftLabel = new TextView(getContext());
            leftLabel.setText(AppResources.StringIds.socks_left_title);
            leftLabel.setTypeface(null, Typeface.BOLD);
            leftLabel.setGravity(Gravity.CENTER);
            TextView leftPrice = new TextView(getContext());
            leftPrice.setTextSize(12);
            leftPrice.setText(AppResources.StringIds.socks_price_hint);
            leftPrice.setGravity(Gravity.CENTER);
            // The left price hint is invisible rather than gone, so both columns keep the same
            // height.
            leftPrice.setVisibility(View.INVISIBLE); // for balance
            leftRow.addView(leftLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            leftRow.addView(leftPrice, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout rightRow = new LinearLayout(getContext());
            rightRow.setOrientation(LinearLayout.VERTICAL);
            rightRow.setGravity(Gravity.CENTER);
            TextView rightLabel = new TextView(getContext());
            rightLabel.setText(AppResources.StringIds.socks_right_title);
            rightLabel.setTypeface(null, Typeface.BOLD);
            rightLabel.setGravity(Gravity.CENTER);
            TextView rightPrice = new TextView(getContext());
            rightPrice.setTextSize(12);
            rightPrice.setText(AppResources.StringIds.socks_price_hint);
            rightPrice.setGravity(Gravity.CENTER);
            rightRow.addView(rightLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rightRow.addView(rightPrice, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // A zero width with weight 1 on each column splits the row into equal halves.
            socksLayout.addView(leftRow, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            socksLayout.addView(rightRow, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            LinearLayout.LayoutParams olLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            olLp.gravity = Gravity.CENTER;
            overlay.addView(socksLayout, olLp);

            // hide the overlay in the init phase
            overlay.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses the same config guard as addSocksOverlay. The cast requires the overlay's parent to be
     * a LinearLayout, and the overlay becomes visible only once it is sized here.
     */
    private void sizeSocksOverlay(int width, int height) {
        // add socks description
        if (config != null && config.controls.containsKey("socks_overlay_desc") && config.controls.get("socks_overlay_desc").visible) {
            LinearLayout overlay = (LinearLayout) rootView.findViewById(AppResources.Ids.socks_overlay);
            overlay.getLayoutParams().width = width;
            overlay.getLayoutParams().height = height;
            ((LinearLayout.LayoutParams) overlay.getLayoutParams()).gravity = Gravity.CENTER;
            overlay.requestLayout();
            overlay.invalidate();

            // show the overlay after size it
            overlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onBecomeVisible() {
        // Both menu trackers fire before the enter-screen event, which carries the same
        // first-product order info built in onPhotoClick.
        McMenuTracker.ampTrackMcMenuDesignView();

        McMenuTracker.trackMcMenuDesignView("design_dynamic");

        UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        UpsellProductFactory.ProductConfig productConfig = null;
        if (offer != null && offer.getProducts() != null && offer.getProducts().size() > 0) {
            productConfig = offer.getProducts().get(0);
        }
        String orderInfo = TrackingManager.getInstance().buildOrderInfo(
                MyDealsUpsellManager.getInstance().getTrackingSource(),
                MyDealsUpsellManager.getInstance().getStoredOrderId(),
                productConfig != null ? productConfig.getDynamicName() : null,
                productConfig != null ? productConfig.getSku() : null
        );
        TrackingManager.getInstance().trackEventWithScreenAndParams(TrackingManager.EventType.EnterScreen.eventName, "dynamic_designer", orderInfo, (ApiCallback) null);
    }

    /**********************************************************************************
     *
     * The render methods
     *
     **********************************************************************************/

    // post the render in main thread
    private void postRender() {
        // Posting to the container's queue runs the render after pending layout, when getWidth and
        // getHeight reflect the measured size.
        previewContainer.post(this::renderPreviewNow);
    }

    /**
     * Render the content on screen
     */
    private void renderPreviewNow() {
        renderPreview(previewContainer.getWidth(), previewContainer.getHeight());
    }

    /**
     * Uses two hops: the handler posts to the calling thread's looper, which then posts to the
     * view's queue. new Handler() needs the calling thread to have a Looper.
     */
    public void scheduleRender() {
        Handler handler = new Handler();
        handler.post(this::postRender);
    }

    /**
     * Enable the quantity and action controls only when the item has photos.
     */
    private void updateButtonsEnabled(View view) {

        DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(itemKey);
        // Controls are enabled once the item has one or more photos; whether every slot is filled
        // is checked only when the action button is pressed.
        boolean enabled = item != null && item.getPhotos() != null && !item.getPhotos().isEmpty();

        quantityText.setEnabled(enabled);
        countLabel.setEnabled(enabled);
        quantityLayout.setEnabled(enabled);
        actionButton.setEnabled(enabled);
    }


    /**
     * @return whether successfully pass the quantity limit check
     */
    private boolean checkQuantityLimit() {
        // A complete item passes at once. Otherwise the number of missing photos is the slot count
        // minus the item's photo count: 4 slots with 3 photos gives 1 and the singular message,
        // while 4 slots with 1 photo gives 3 and the formatted plural message. Every incomplete
        // case returns false.
        DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(itemKey);
        if (item != null && item.isComplete()) {
            return true;
        }
        if (item == null) {
            return false;
        }
        DynamicLayout outermostLayer = DynamicTemplateManager.getInstance().findLayerItem(item.getTemplateKey(), item.getLayoutKey());
        if (outermostLayer == null) {
            return false;
        }
        DynamicTemplateManager.ProductConfig productConfig = DynamicTemplateManager.getInstance().getCurrentConfig();

        List photoSlots = outermostLayer.getPhotoSlots();
        if (photoSlots == null || photoSlots.isEmpty()) {
            return false;
        }
        int gap = photoSlots.size() - item.getPhotoCount();

        if (gap == 1) {
            showErrorDialog(AppContext.getApplication().getString(AppResources.StringIds.missing_one_photo, (productConfig != null) ? productConfig.productNameSingular : ""), productConfig);
            return false;
        }
        // The count and product name are filled into the localized template with String.format.
        String tip = String.format(AppContext.getApplication().getString(AppResources.StringIds.missing_photos), gap, (productConfig != null) ? productConfig.productNameSingular : "");
        showErrorDialog(tip, productConfig);

        return false;
    }

    /**
     * Check if any captions are empty and prompt the user to fill them.
     *
     * @return true if user has been prompted to fill in captions
     */
    private boolean promptForEmptyCaption() {
        // Only caption slots with a mask path are checked, and only an existing caption without
        // text triggers the prompt; a missing caption does not. The first match shows one dialog
        // and returns true. If building that dialog throws, the loop moves on to the next slot.
        DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(itemKey);
        DynamicLayout outermostLayer = DynamicTemplateManager.getInstance().findLayerItem(item.getTemplateKey(), item.getLayoutKey());
        DynamicTemplateManager.ProductConfig productConfig = DynamicTemplateManager.getInstance().getCurrentConfig();
        if (outermostLayer == null || outermostLayer.getCaptionSlots() == null || outermostLayer.getCaptionSlots().size() <= 0) {
            return false;
        }

        for (MaskSlot slot : outermostLayer.getCaptionSlots()) {
            if (TextUtils.isEmpty(slot.maskPath)) {
                continue;
            }
            DynamicCaption caption = item.getCaption(slot.captionKey);
            if (caption != null && !caption.hasText()) {
                try {
                    String text = String.format(getString(AppResources.StringIds.missing_caption), (productConfig != null) ? productConfig.productNameSingular : "");
                    AlertDialog alertDialog = new AlertDialog.Builder(activity)
                            .setMessage(text)
                            .setNegativeButton(AppResources.StringIds.add_caption, (di, w) -> onNegativeClicked(slot, di, w))
                            .create();
                    // The button color can only be set once the dialog is shown, because its
                    // buttons do not exist before then.
                    alertDialog.setOnShowListener((di) -> updateNegativeColor(productConfig, alertDialog, di));
                    alertDialog.show();

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Opens the text editor on the caption that triggered the prompt, then closes the dialog.
     */
    private void onNegativeClicked(MaskSlot activeSlot, DialogInterface dialogInterface, int i) {
        activity.showTextEdit(getItemKey(), 0, activeSlot.captionKey);
        dialogInterface.dismiss();
    }

    private void updateNegativeColor(DynamicTemplateManager.ProductConfig productConfig, AlertDialog alertDialog, DialogInterface di) {
        // The config button color applies only to rotate-image layouts that define one; every
        // other case uses the app blue.
        if (productConfig != null && productConfig.isRotateImgLayout && !TextUtils.isEmpty(config.actionButton.color)) {
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorUtils.colorWithHexString(config.actionButton.color));
        } else {
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(AppResources.ColorIds.app_blue));
        }
    }

    /*************************************************************************
     *
     * The following are public interface methods
     *
     ************************************************************************/

    public void setItemKey(String itemKey) {
        // Must be called before the view is created, since onCreateView and every refresh look up
        // the item by this key.
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    @Override
    public boolean hasSelectedPhotos() {
        // Reads the chosen quantity from the label tag, which is always an int set by
        // updateQuantity or applyQuantity.
        int chosenQty = Integer.parseInt(quantityText.getTag().toString());
        DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(itemKey);
        // Only a complete item is committed. It is stamped with the current entry point, source
        // tag and chosen quantity, and then stored under its uid.
        if (item != null && item.isComplete()) {
            item.setEntryPoint(DynamicTemplateManager.getInstance().getEntryPoint());
            item.setTemplate(DynamicTemplateManager.getInstance().getSourceTag(), item.getLayoutKey());
            item.setQuantity(chosenQty);

            DynamicItemManager.getInstance().putItem(item.getUid(), item);

            // The cart photos are refreshed after the item is stored, so they include this item.
            activity.updateCartPhotos();

            // The next resume or unhide then resets this page through resetState.
            pendingRefresh = true;
            return true;
        }
        return false;
    }

    /**
     * Runs the subclass hooks in order, cleanup then prepare, and then clears the upsell manager's
     * callback by passing null.
     */
    public void resetState() {
        onCleanup();
        onPrepare();
        MyDealsUpsellManager.getInstance().setUpsellCallback((MyDealsUpsellManager.UpsellCallback) null);
    }

    /**************************************************************************************
     *
     * Helper methods
     *
     ***************************************************************************************/

    private void showErrorDialog(String msg, DynamicTemplateManager.ProductConfig productConfig) {
        // Dialog creation or showing failures are printed and swallowed, so a failed check simply
        // shows nothing.
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(msg)
                    .setPositiveButton(AppResources.StringIds.ok, DynamicFragment::dismissDialog)
                    .create();
            alertDialog.setOnShowListener((di) -> updateConfirmColor(productConfig, alertDialog, di));

            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A static method reference, so the positive button holds no reference to this fragment.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void updateConfirmColor(DynamicTemplateManager.ProductConfig productConfig, AlertDialog alertDialog, DialogInterface di) {
        // Uses the same color rule as updateNegativeColor, applied to the positive button.
        int color = (productConfig != null && productConfig.isRotateImgLayout && !TextUtils.isEmpty(config.actionButton.color))
                ? ColorUtils.colorWithHexString(config.actionButton.color)
                : getResources().getColor(AppResources.ColorIds.app_blue);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
    }

    /**
     * Notify this fragment is dirty, will refresh content when onResume() called.
     */
    @Override
    public void markNeedsRefresh() {
        // Only sets the flag; the refresh itself happens on the next resume or unhide.
        pendingRefresh = true;
    }
}
