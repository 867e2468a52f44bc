/*
 * Shows the size choices for the current upsell product as a row of selectable cards, a banner
 * above them and a non-interactive preview of the design on a canvas. Each card is built from a
 * ProductConfig, and its price label is worked out against a reference price. Tapping a card
 * writes that SKU into the DynamicItem for itemId and into DynamicTemplateManager, then rebuilds
 * the preview at a scale set by the card's index. The preview is drawn only after the banner has
 * settled and the canvas has a measured size, through two posted steps. The item is saved on pause
 * and on hide, and the confirm button commits it to the cart when it has photos.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.price.PriceFormatter;
import com.alnoro.wrenda.commonlibrary.config.RegionChecks;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.ProductConfig;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicSettings;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicViewBuilder;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.CaptionLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.CaptionRect;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;
import com.zalrolix.views.StaggeredRecyclerViewContainer;
import com.zalrolix.views.dialog.BaseRecyclerAdapter;
import com.zalrolix.views.dialog.model.SizeItem;
import com.zalrolix.views.pcuview.PCUView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Two selection indices are kept in step: the field here sets the preview scale, and SizeAdapter's
 * own field sets the card highlight. syncSelection and onItemClick update both together.
 */
public class DynamicSizeFragment extends MDBaseDesignFragment {
    private static final String TAG = "DynamicSizeFragment";

    /**
     * Key for every DynamicItemManager and DynamicTemplateManager lookup. It must be set through
     * setItemId before the views are created, because syncSelection and layoutPreview read it from
     * onCreateView onward.
     */
    private String itemId;
    /**
     * Stays -1 when no card's SKU matches the item. layoutPreview's switch then takes the default
     * branch and leaves the preview at full scale.
     */
    private int selectedPosition = -1;
    private LinearLayout sizeContainer;
    /**
     * Filled once in setupSizeList, and syncSelection walks it on every resume or show. The index
     * of each entry matches its adapter position.
     */
    private List<SizeItem> sizeItems;

    private View rootView2;

    private RelativeLayout canvasContainer;
    /**
     * Replaced by a newly built view on every layoutPreview call. The old one is removed with the
     * rest of the canvas children.
     */
    private PCUView pcuView;
    private Button button;

    protected RelativeLayout bannerContainer;
    protected ImageView bannerImage;
    
    private SizeAdapter adapter;
    private MDUpsellTemplateActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host has to be an MDUpsellTemplateActivity, or this cast throws ClassCastException.
        // The reference is later used for addToCart and updateCartPhotos.
        activity = (MDUpsellTemplateActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the item under itemId whenever the fragment leaves the foreground, so the
        // chosen SKU and photos outlive the pause.
        DynamicItemManager.getInstance().saveItemToFile(itemId);
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-selects the card whose SKU equals the item's stored SKU, which may have been changed
        // while the fragment was away.
        syncSelection();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, the selection is resynced and the preview is rebuilt, because the item
        // may have changed. When hidden, the item is saved. Any exception is printed and swallowed
        // so a hide or show never crashes.
        try {
            if (!hidden) {
                syncSelection();
                scheduleLayoutUpdate();
            } else {
                DynamicItemManager.getInstance().saveItemToFile(itemId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView2 = inflater.inflate(R.layout.fragment_dynamic_size, container, false);
        rootView2.setBackgroundColor(Color.WHITE);
        canvasContainer = rootView2.findViewById(R.id.layout_canvas);
        button = rootView2.findViewById(R.id.btn_confirm);
        bannerContainer = rootView2.findViewById(R.id.layout_banner);
        bannerImage = (ImageView) rootView2.findViewById(R.id.iv_banner);
        sizeContainer = rootView2.findViewById(R.id.layout_size_list);

        // setupBanner must run before the first preview layout. Every one of its branches ends by
        // scheduling the canvas layout once the banner's height is known.
        setupBanner();
        // Builds the adapter that syncSelection needs, so it has to come after sizeContainer is
        // found.
        setupSizeList();
        button.setOnClickListener(this::onButtonClick);

        return rootView2;
    }

    /**
     * hasSelectedPhotos does more than check: it also commits the item, setting its SKU and status
     * and adding it to the display list. That is why addToCart runs only after it returns true.
     */
    private void onButtonClick(View view) {
        if (hasSelectedPhotos()) {
            activity.addToCart();
        }
    }

    @Override
    protected void onBecomeVisible() {
        McMenuTracker.ampTrackMcMenuSizeView();
        McMenuTracker.trackMcMenuDesignSizeView("design_dynamic_size");
    }

    /**
     * Builds one SizeItem for each ProductConfig of the current upsell, in config order. The index
     * picks the icon, so three configs give small, medium and large icons.
     */
    public List<SizeItem> getSizeItems() {
        List<SizeItem> sizeItems = new ArrayList<>();
        List<ProductConfig> productConfigs = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProductConfigs();
        for (int i = 0; i < productConfigs.size(); i++) {
            SizeItem item = new SizeItem();
            ProductConfig productConfig = productConfigs.get(i);
            item.setTitle(getSizeLabel(productConfig));
            item.setSubtitle(getSizeDescription(productConfig));
            item.setIconRes(getItemBackgroundRes(productConfigs.size(), i));
            item.setItem(productConfig);
            sizeItems.add(item);
        }
        return sizeItems;
    }

    /**
     * Every card is priced against the same reference price, which is looked up through getPrice
     * with the upsell's split order ID as the key.
     */
    public String getSizeLabel(ProductConfig config) {
        return getPriceLabel(config, getPrice(MyDealsUpsellManager.getInstance().getSplitOrderId()));
    }

    private float getPrice(String skuId) {
        // In free mode the price is looked up for a quantity of one; otherwise the base price is
        // used.
        return isFreeMode() ? PriceManager.getInstance().getPrice(skuId, 1) : PriceManager.getInstance().getBasePrice(skuId);
    }

    private boolean isFreeMode() {
        return DynamicSettings.getInstance().isMcRibEnabled();
    }

    public boolean hasFreeDeluxeCanvas() {
        McActivityModel model = McManager.getMcRibDeluxeModel();
        if (model != null) {
            return model.isHasFreeDeluxeCanvas();
        }
        return false;
    }

    /**
     * With a free deluxe canvas, a config priced the same as the reference shows the free string
     * and any other config shows a difference label. Example: reference 20 and config 20 give
     * free, config 30 gives 10 formatted. Without a free deluxe canvas, the config's own price is
     * formatted.
     */
    private String getPriceLabel(ProductConfig config, float deluxeNormalPrice) {
        if (hasFreeDeluxeCanvas()) {
            if (Float.compare(deluxeNormalPrice, getPrice(config.getSku())) == 0) {
                return AppContext.getApplication().getString(R.string.free);
            } else {
                return getDiscountLabel(config, deluxeNormalPrice);
            }
        }else {
            return PriceFormatter.getRegionPrice_EffectiveInteger(getPrice(config.getSku()));
        }
    }

    /**
     * A config priced at zero or less is labelled free straight away. Otherwise the difference
     * label is returned, and wrapping a single value in TextUtils.concat leaves its text
     * unchanged.
     */
    private String getDiscountLabel(ProductConfig productConfig, float deluxe_price) {
        if (getPrice(productConfig.getSku()) <= 0) {
            return AppContext.getApplication().getString(R.string.free);
        } else {
            String differenceLabel = getDifferenceLabel(deluxe_price, productConfig);
            if (AppContext.getApplication().getString(R.string.free).equalsIgnoreCase(differenceLabel)) {
                return differenceLabel;
            } else {
                return TextUtils.concat(differenceLabel).toString();
            }
        }
    }

    public String getDifferenceLabel(float deluxe_price, ProductConfig productConfig) {
        // Difference between item price and deluxe price
        float price = getPrice(productConfig.getSku());

        // The BigDecimals are built from the floats' decimal strings, so the subtraction is exact
        // in decimal. For example, 29.99 minus 19.99 gives exactly 10.00 before it is turned back
        // into a float.
        BigDecimal deluxePriceDecimal = new BigDecimal(String.valueOf(deluxe_price));
        BigDecimal priceDecimal = new BigDecimal(String.valueOf(price));
        float difference = price;

        // The difference stays as the full price only when there is no free deluxe canvas and the
        // two prices are equal. Example: 15 against 15 then shows 15 formatted rather than free.
        // In every other case the reference price is subtracted.
        if (hasFreeDeluxeCanvas() || Float.compare(deluxe_price, price) != 0) {
            difference = priceDecimal.subtract(deluxePriceDecimal).floatValue();
        }

        // A config cheaper than or equal to the reference ends up at zero or below and is shown as
        // free.
        if (difference <= 0) {
            return AppContext.getApplication().getString(R.string.free);
        }
        
        return PriceFormatter.getRegionPrice_EffectiveInteger(difference);
    }

    /**
     * A null config gives an empty subtitle. With width 30 and height 40, UK shows 40×30 followed
     * by the unit, France shows 30×40, a space and the unit, and other regions show 30×40 followed
     * by the unit.
     */
    public String getSizeDescription(ProductConfig sizeConfig) {
        if (sizeConfig == null) {
            return "";
        }

        if (RegionChecks.isUK()) {
            String unitString = AppContext.getApplication().getString(R.string.cm);
            return TextUtils.concat(sizeConfig.getDisplayHeight(), "×", sizeConfig.getDisplayWidth(), unitString).toString();
        }

        if (RegionChecks.isFR()) {
            String unitString = AppContext.getApplication().getString(R.string.cm);
            return TextUtils.concat(sizeConfig.getDisplayWidth(), "×", sizeConfig.getDisplayHeight(), " ", unitString).toString();
        }

        String unitString = AppContext.getApplication().getString(R.string.cm);
        return TextUtils.concat(sizeConfig.getDisplayWidth(), "×", sizeConfig.getDisplayHeight(), unitString).toString();
    }

    /**
     * A list with one item always uses the medium icon. With two or more items, index 0 is small,
     * index 1 is medium, and every later index is large.
     */
    private int getItemBackgroundRes(int listSize, int index) {
        if (listSize >= 2) {
            if (index == 0) {
                return R.drawable.ic_size_small;
            } else if (index == 1) {
                return R.drawable.ic_size_medium;
            } else {
                return R.drawable.ic_size_large;
            }
        }
        return R.drawable.ic_size_medium;
    }

    private void setupSizeList() {
        sizeItems = getSizeItems();

        StaggeredRecyclerViewContainer recycler = new StaggeredRecyclerViewContainer(getContext());
        adapter = new SizeAdapter(getContext(), sizeItems);
        // The column count equals the number of sizes, so every size gets its own column.
        recycler.setColumns(getSizeItems().size());
        recycler.setAdapter(adapter);

        sizeContainer.addView(recycler);

        // Runs after the adapter exists, so the stored SKU is highlighted on first display.
        syncSelection();
    }

    /**
     * The first card with a matching SKU wins. If none matches, both indices keep their old
     * values: 0 for the adapter and -1 for the fragment on first run.
     */
    private void syncSelection() {
        DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(getItemId());
        for (int i = 0; i < sizeItems.size(); i++) {
            SizeItem sizeItem = sizeItems.get(i);
            if (TextUtils.equals(sizeItem.getItem().getSku(), item.getSku())) {
                adapter.setSelectedPosition(i);
                selectedPosition = i;
                break;
            }
        }
    }

    /**
     * Takes one of three paths. With no URL it only schedules the layout. A URL ending in an image
     * extension loads a bitmap. Any other URL is treated as a JSON banner layout, taken from a
     * cached config when one is available and fetched otherwise.
     */
    private void setupBanner() {
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getCurrentUpsell(), bannerImage);

        String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();

        if (!TextUtils.isEmpty(bannerUrl)) {

            // The extension check is case-sensitive and matches only the end of the string.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                BannerLoader.getInstance().loadBannerInto(bannerUrl, bannerImage, new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null) {
                            layoutParams.width = DeviceUtils.getScreenWidth(getActivity());
                            // Keeps the image's aspect ratio at screen width. Example: a
                            // 1080-pixel screen and a 750×500 bitmap give a height of 1080×500/750
                            // = 720.
                            layoutParams.height = (DeviceUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth());
                        }
                        view.setLayoutParams(layoutParams);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        scheduleLayoutUpdate();
                    }
                });
            } else {
                String requestUrl = "";
                JSONObject json = null;
                // The flag and free mode decide which URL variant and which cached config key are
                // used. Only the free branch rewrites the _designer suffix to _free and reads the
                // free config.
                if (DynamicSettings.getInstance().getFlag()) {
                    requestUrl = bannerUrl.replace("_designer", "");
                    json = DynamicTemplateManager.getInstance().getRawConfigs().get("normal");
                } else if (DynamicSettings.getInstance().isMcRibEnabled()) {
                    requestUrl = bannerUrl.replace("_designer", "_free");
                    json = DynamicTemplateManager.getInstance().getRawConfigs().get("free");
                } else {
                    requestUrl = bannerUrl.replace("_designer", "");
                    json = DynamicTemplateManager.getInstance().getRawConfigs().get("normal");
                }
                // A cached layout is bound at once, with no request. The static image view is
                // hidden so the live banner takes its place.
                if (json != null) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    LiveBannerView bannerView = new LiveBannerView(getContext());
                    bannerImage.setVisibility(View.GONE);
                    bannerView.bindLayout(json);
                    bannerView.setLayoutParams(params);
                    bannerContainer.addView(bannerView);
                    scheduleLayoutUpdate();
                } else {
                    // Without a cached config, the layout is fetched. On success, its value object
                    // is bound; on failure, only the canvas layout runs, so the preview still
                    // appears.
                    RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(requestUrl), new ApiCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            JSONObject json = (JSONObject) data;
                            handleResponse(json);
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            scheduleLayoutUpdate();
                        }

                        @Override
                        public void onFinish() {
                        }

                        public void handleResponse(JSONObject response) {
                            // A null context means the fragment is no longer attached, so no
                            // banner view is built. The layout is still scheduled below.
                            if (getContext() != null) {
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                LiveBannerView bannerView = new LiveBannerView(getContext());
                                if (response != null) {
                                    JSONObject json = response.optJSONObject("value");
                                    if (response != null && json != null) {
                                        bannerImage.setVisibility(View.GONE);
                                        bannerView.bindLayout(json);
                                        bannerView.setLayoutParams(params);
                                        bannerContainer.addView(bannerView);
                                    }
                                }
                            }
                            scheduleLayoutUpdate();
                        }
                    });
                }
            }
        } else {
            scheduleLayoutUpdate();
        }
    }

    /**
     * Posting through the Handler and then through the canvas's own post queue puts layoutCanvas
     * after the pending banner and measure passes. That way getWidth and getHeight are no longer
     * zero.
     */
    private void scheduleLayoutUpdate() {
        new Handler().post(() -> postCanvasLayout());
    }

    private void postCanvasLayout() {
        canvasContainer.post(() -> layoutCanvas());
    }

    private void layoutCanvas() {
        layoutPreview(canvasContainer.getWidth(), canvasContainer.getHeight());
    }

    /**
     * Returns without drawing until both sizes are positive. Each call clears the canvas first, so
     * repeated calls never stack previews.
     */
    public void layoutPreview(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }

        canvasContainer.removeAllViews();

        DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(itemId);

        CaptionLayout layout = DynamicTemplateManager.getInstance().getTemplateLayer(itemId);
        DynamicLayout dynamicLayout = DynamicTemplateManager.getInstance().findLayerItem(item.getProductId(), item.getVariantId());

        // If either the template or the product layer is missing, the canvas is left empty,
        // because its children have already been removed.
        if (layout == null || dynamicLayout == null) {
            return;
        }

        int pageWidth = layout.getWidth();
        int pageHeight = layout.getHeight();

        CaptionRect sizeVariant;
        // A size variant named by the product layer takes priority. Otherwise one is picked from
        // the page's width and height.
        if (!TextUtils.isEmpty(dynamicLayout.getSizeVariantName())) {
            sizeVariant = DynamicTemplateManager.getInstance().getSizeVariant(dynamicLayout.getSizeVariantName());
        } else {
            sizeVariant = DynamicTemplateManager.getInstance().getSizeVariantForOrientation(pageWidth, pageHeight);
        }

        String key = sizeVariant.templateName;

        UpsellTemplate upsellLayout = new UpsellTemplate();
        upsellLayout.width = (int) sizeVariant.width;
        upsellLayout.height = (int) sizeVariant.height;
        upsellLayout.rects = new RectF(sizeVariant.left, sizeVariant.top, sizeVariant.right, sizeVariant.bottom);
        int upsellLayoutMargin = (int) sizeVariant.margin;
        // The variant's single margin value is applied equally to all four sides.
        upsellLayout.margins = new int[]{upsellLayoutMargin, upsellLayoutMargin, upsellLayoutMargin, upsellLayoutMargin};

        HashMap<String, PCUView.ImageSlot> _layers = DynamicViewBuilder.getInstance().buildPcuLayers(itemId, key, width, height, upsellLayout);
        ArrayList<String> bgNames = DynamicViewBuilder.getInstance().getLayerKeys(item.getProductId(), item.getVariantId());
        ArrayList<String> mkNames = DynamicViewBuilder.getInstance().getMaskNames(item.getProductId(), item.getVariantId());
        PCUView.ViewState layerViewState = new PCUView.ViewState(true, true, true, false);

        pcuView = DynamicViewBuilder.getInstance().createView(getActivity(), itemId, _layers, bgNames, mkNames, layerViewState, new PCUView.PCUViewListener() {
            @Override
            public void onPhotoClick(PCUView view, String id) {
            }

            @Override
            public void onPhotoEdited(PCUView view, String id, MDPhotoEditHelper helper) {
            }

            @Override
            public void onImageClick(PCUView view, String id) {
            }

            // The preview is display only: editing, enabling and touch are all turned off as soon
            // as layout starts.
            @Override
            public void onLayoutStart(PCUView view) {
                view.setEditable(false);
                view.setEnabled(false);
                view.setTouchEnabled(false);
            }

            @Override
            public void onLayoutFinished(PCUView view) {
            }

            @Override
            public void onLoadFailed(PCUView view) {
            }
        });

        canvasContainer.addView(pcuView);
        // The first size is drawn at 0.8 scale and the second at 0.95. Index 2, -1 and any other
        // index keep the new view's default scale of 1.
        switch (selectedPosition) {
            case 0: {
                pcuView.setScaleX(0.8f);
                pcuView.setScaleY(0.8f);
                break;
            }
            case 1: {
                pcuView.setScaleX(0.95f);
                pcuView.setScaleY(0.95f);
                break;
            }
            case 2:
            default: {
            }
        }
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return this.itemId;
    }

    @Override
    public boolean hasSelectedPhotos() {
        // Returns true only when the item has at least one photo. The SKU it writes comes from
        // DynamicTemplateManager's product ID, which onItemClick sets to the chosen card's SKU.
        DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(itemId);
        if (item != null && item.getPhotos() != null && !item.getPhotos().isEmpty()) {
            item.setSku(DynamicTemplateManager.getInstance().getProductId());
            item.setEntryPointAndVariant(DynamicTemplateManager.getInstance().getEntryPoint(), item.getVariantId());
            // A status of 1 is set before the item is handed to addDisplayItem and the cart photos
            // are refreshed.
            item.setStatus(1);
            DynamicItemManager.getInstance().addDisplayItem(item);
            activity.updateCartPhotos();
            return true;
        }
        return false;
    }

    @Override
    public void layoutSizeTemplate(ViewGroup sizeContainer, UpsellTemplate template, int currentSize, int totalSize, int index) {

    }

    @Override
    public void applyUpsellBitmap(ProductConfig config, Bitmap bitmap, ViewGroup parent, ViewGroup.LayoutParams layoutParams, ImageTouchView imageView, boolean isFromClick) {

    }

    /**
     * Keeps its own highlight index, starting at 0. Setting it rebinds every row so that exactly
     * one card shows the selected background.
     */
    class SizeAdapter extends BaseRecyclerAdapter {

        private int selectedPosition = 0;

        public SizeAdapter(Context context, List<SizeItem> items) {
            super(context, items);
        }

        @Override
        public SizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SizeViewHolder(inflate(R.layout.item_dynamic_size, parent, false));
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }
    }


    class SizeViewHolder extends BaseRecyclerAdapter.BaseViewHolder<SizeItem> {

        private TextView titleView;
        private TextView subtitleView;
        private ImageView backgroundView;
        private ImageView iconView;
        private TextView badgeView;

        public SizeViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tv_title);
            subtitleView = itemView.findViewById(R.id.tv_subtitle);
            backgroundView = itemView.findViewById(R.id.iv_background);
            iconView = itemView.findViewById(R.id.iv_icon);
            badgeView = itemView.findViewById(R.id.tv_badge);
        }

        @Override
        public void bind(int position, SizeItem item) {
            // The click listener is set again on each bind, so it always carries the position this
            // holder is bound to at that moment.
            itemView.setOnClickListener((v) -> onItemClick(position, item, v));

            bindItem(position, item);
        }

        /**
         * Updates both indices, writes the SKU into the item and the template manager, and
         * rebuilds the preview right away. If the canvas has not been measured yet, layoutPreview
         * returns without drawing.
         */
        private void onItemClick(int position, SizeItem item, View v) {
            adapter.setSelectedPosition(position);
            selectedPosition = position;

            ProductConfig config = item.getItem();
            if (config != null) {
                DynamicItemManager.getInstance().getOrCreateItem(DynamicSizeFragment.this.getItemId()).setSku(config.getSku());
                DynamicTemplateManager.getInstance().setProductId(config.getSku());
                if (canvasContainer != null) {
                    layoutPreview(canvasContainer.getWidth(), canvasContainer.getHeight());
                }
            }
        }

        private void bindItem(int position, SizeItem item) {
            int backgroundRes;
            // Compares against the adapter's index, not the fragment's, so the highlight follows
            // the last call to setSelectedPosition.
            if (position == adapter.getSelectedPosition()) {
                backgroundRes = R.drawable.bg_size_selected;
            } else {
                backgroundRes = R.drawable.bg_size_normal;
            }
            backgroundView.setBackgroundResource(backgroundRes);
            bindTitle(item);
            subtitleView.setText(item.getSubtitle());
            iconView.setBackgroundResource(item.getIconRes());
        }

        /**
         * A title equal to the free string is drawn bold in the free colour. Price titles use the
         * normal colour and weight.
         */
        private void bindTitle(SizeItem item) {
            titleView.setText(item.getTitle());
            titleView.setTextColor(TextUtils.equals(item.getTitle(), getString(R.string.free)) ? ContextCompat.getColor(titleView.getContext(), R.color.text_free) : ContextCompat.getColor(titleView.getContext(), R.color.text_normal));
            titleView.setTypeface(titleView.getTypeface(), TextUtils.equals(item.getTitle(), getString(R.string.free)) ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
