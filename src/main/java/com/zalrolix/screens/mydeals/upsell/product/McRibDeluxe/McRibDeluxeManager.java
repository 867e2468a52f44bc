/*
 * Keeps, as one shared instance, the deluxe upsell state: a product string parsed into per-layout
 * lists of ProductConfig, the mode flags derived from it, the selected product, image meta and one
 * coupon. loadSkus has to run first, since the lookups, dialog builders and shouldShow checks read
 * the map and flags it fills. Dialog rows pair a ProductConfig with a label and a price text shown
 * as free, as a remaining amount or as the plain price. The shouldShow checks put a deeplink and
 * McRibDeluxeParam gate on top of the mode flags.
 */
package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

import android.text.TextUtils;

import com.google.android.gms.common.util.CollectionUtils;
import com.alnoro.wrenda.commonlibrary.price.PriceFormatter;
import com.alnoro.wrenda.commonlibrary.config.RegionChecks;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductLayout;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McManager;
import com.zalrolix.views.dialog.DialogItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class McRibDeluxeManager {
    private static final String LOG_TAG = "a";

    /**
     * Created on the first getInstance call, without any locking.
     */
    private static McRibDeluxeManager instance;

    /**
     * Filled by loadSkus: the first ';' group goes under THIN and every later group under THICK,
     * so with three groups the third list replaces the second.
     */
    private HashMap<ProductLayout, ArrayList<UpsellProductFactory.ProductConfig>> skuMap = new HashMap<>();
    /**
     * Mode flags, all reset at the start of each loadSkus call that gets past its input checks.
     */
    private boolean hasProducts = false;
    private boolean hasSingleSku = false;
    private boolean hasSizesInOneDepth = false;
    private boolean hasMultiProducts = false;

    private MDPhotoEditHelper.MDImageMeta imageMeta = new MDPhotoEditHelper.MDImageMeta();
    /**
     * Read by buildDialogItems for the width and height to match; null until setSelectedSku is
     * called.
     */
    private UpsellProductFactory.ProductConfig selectedSku;
    private boolean deluxeEnabled = false;
    /**
     * While null, shouldShowDeluxe returns false.
     */
    private McRibDeluxeParam deluxeParam = null;
    private boolean deluxeLoaded = false;

    /**
     * One coupon code and how many uses it has, as stored by recordCoupon.
     */
    public class CouponInfo {
        private String code;
        private int count;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * Only one coupon is held; each accepted recordCoupon call overwrites it.
     */
    private CouponInfo coupon = new CouponInfo();

    private McRibDeluxeManager() {

    }

    public static McRibDeluxeManager getInstance() {
        if (instance == null) {
            instance = new McRibDeluxeManager();
        }

        return instance;
    }

    public boolean isMcDeluxeAvailable() {
        McActivityModel model = McManager.getMcRibDeluxeModel();
        // True only when McManager has a model and that model reports a free deluxe canvas.
        return model != null && model.isHasFreeDeluxeCanvas() == true;
    }

    /**
     * Returns null and leaves the previous map and flags untouched when the factory has no
     * products or the string is empty; otherwise rebuilds both and returns the live map field
     * itself.
     */
    public HashMap<ProductLayout, ArrayList<UpsellProductFactory.ProductConfig>> loadSkus(String productsString) {
        if (!UpsellProductFactory.getInstance().hasProducts()) {
            ScreenLog.error(LOG_TAG, "getAllSkuInfos--->isSkuMapReady failed!");
            return null;
        }

        if (TextUtils.isEmpty(productsString)) {
            ScreenLog.error(LOG_TAG, "getAllSkuInfos--->productsString failed!");
            return null;
        }

        // ';' separates layout groups and '|' separates sizes within a group; String.split drops
        // trailing empty pieces.
        String[] products = productsString.split("\\;");
        if (products == null) {
            ScreenLog.error(LOG_TAG, "getAllSkuInfos--->products failed!");
            return null;
        }

        // Cleared before rebuilding so flags and entries reflect only the current string.
        skuMap.clear();
        hasProducts = false;
        hasSingleSku = false;
        hasSizesInOneDepth = false;
        hasMultiProducts = false;

        if (products.length >= 1) {
            hasProducts = true;
        }

        // Examples: "A;B" sets hasMultiProducts and gives THIN=[A], THICK=[B]. "A|B" sets
        // hasSizesInOneDepth and gives THIN=[A,B]. "A" sets hasSingleSku. "A|B;C" sets neither of
        // the first two.
        if (productsString.contains(";") && !productsString.contains("|")) {
            hasMultiProducts = true;
        } else if (!productsString.contains(";") && productsString.contains("|")) {
            hasSizesInOneDepth = true;
        }

        for (int i = 0; i < products.length; i++) {
            String[] skus = products[i].split("\\|");
            if (skus == null) {
                ScreenLog.error(LOG_TAG, "getAllSkuInfos--->keys failed!");
                continue;
            }
            if (skus.length >= 1) {
                hasProducts = true;
            }

            // Set only for a string with one group holding one key, such as "A".
            if ((products.length == 1) && (skus.length == 1)) {
                hasSingleSku = true;
            }

            ArrayList<UpsellProductFactory.ProductConfig> skuInfos = new ArrayList<UpsellProductFactory.ProductConfig>();
            for (String key : skus) {
                UpsellProductFactory.ProductConfig info = UpsellProductFactory.getInstance().getProduct(key);
                // Keys the factory does not know are logged and skipped, so a group's list can
                // come out shorter or empty, yet it is still stored.
                if (info == null) {
                    ScreenLog.error(LOG_TAG, "getAllSkuInfos--->skuInfo failed!");
                    continue;
                }

                // The layout is written onto the config to match its map key;
                // ProductTypeComparator sorts by this value.
                info.setLayout((i == 0) ? ProductLayout.THIN : ProductLayout.THICK);

                skuInfos.add(info);
            }

            skuMap.put((i == 0) ? ProductLayout.THIN : ProductLayout.THICK, skuInfos);

        }

        return skuMap;
    }

    public HashMap<ProductLayout, ArrayList<UpsellProductFactory.ProductConfig>> getSkuMap() {
        return skuMap;
    }

    /**
     * Linear scan of one layout's list with case-insensitive width and height matching; returns
     * the first hit or null. The layout must have an entry in skuMap, because its list is iterated
     * without a null check.
     */
    public UpsellProductFactory.ProductConfig findSku(String sizeW, String sizeH, ProductLayout productLayout) {
        ArrayList<UpsellProductFactory.ProductConfig> group = skuMap.get(productLayout);
        for (UpsellProductFactory.ProductConfig skuInfo : group) {

            if (sizeW.equalsIgnoreCase(skuInfo.getWidth()) && sizeH.equalsIgnoreCase(skuInfo.getHeight())) {
                return skuInfo;
            }
        }

        return null;
    }

    public ArrayList<UpsellProductFactory.ProductConfig> findSortedSkus(String sizeW, String sizeH) {
        // Null, not an empty list, when nothing has been loaded.
        if (skuMap.isEmpty()) {
            return null;
        }

        ArrayList<UpsellProductFactory.ProductConfig> skus = new ArrayList<>();
        Iterator<Map.Entry<ProductLayout, ArrayList<UpsellProductFactory.ProductConfig>>> iterator = skuMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<ProductLayout, ArrayList<UpsellProductFactory.ProductConfig>> entry = iterator.next();
            ProductLayout key = entry.getKey();
            ArrayList<UpsellProductFactory.ProductConfig> group = entry.getValue();
            // Collects matches from every layout, so one size can yield both a THIN and a THICK
            // config.
            for (UpsellProductFactory.ProductConfig product : group) {
                if (sizeW.equalsIgnoreCase(product.getWidth()) && sizeH.equalsIgnoreCase(product.getHeight())) {
                    skus.add(product);
                }
            }
        }

        // HashMap iteration order is unspecified, so the sort fixes the result to ProductLayout
        // declaration order.
        Collections.sort(skus, new ProductTypeComparator());

        return skus;
    }

    public ArrayList<UpsellProductFactory.ProductConfig> getSkusFor(ProductLayout layout) {
        // Null both when the map is empty and when the layout has no entry.
        if (skuMap.isEmpty()) {
            return null;
        }
        return skuMap.get(layout);
    }

    public class ProductTypeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            UpsellProductFactory.ProductConfig p1 = (UpsellProductFactory.ProductConfig) o1;
            UpsellProductFactory.ProductConfig p2 = (UpsellProductFactory.ProductConfig) o2;
            // Ordinals are small non-negative ints, so the difference cannot overflow; the raw
            // Comparator casts, so every element must be a ProductConfig with a layout set.
            return (p1.getLayout().ordinal() - p2.getLayout().ordinal());
        }
    }

    public List<DialogItem> buildDialogItems() {
        // Needs setSelectedSku first: its width and height choose which config is shown for each
        // layout.
        String chosenHeight = getSelectedSku().getHeight();
        String chosenWidth = getSelectedSku().getWidth();
        List<ProductLayout> layouts = new ArrayList<>(Arrays.asList(ProductLayout.values()));
        List<DialogItem> unitItems = new ArrayList<>(layouts.size());
        // Walks layouts in enum order, one row each, labelled with the first config's name and
        // priced by the config matching the selected size.
        for (ProductLayout layout : layouts) {
            List<UpsellProductFactory.ProductConfig> skus = getSkuMap().get(layout);

            if (CollectionUtils.isEmpty(skus) || skus.get(0) == null) {
                // break, not continue: the first layout with no list or a null first entry ends
                // the walk, so later layouts get no row.
                break;
            }

            String label = formatNameLabel(skus.get(0));

            UpsellProductFactory.ProductConfig sku = findSku(chosenWidth, chosenHeight, layout);
            // THICK gets the thick icon and every other layout the thin one.
            addDialogItem(unitItems, sku, getPriceText(sku), label, (layout == ProductLayout.THICK) ? AppResources.DrawableIds.icon_thick : AppResources.DrawableIds.icon_thin);
        }

        return unitItems;
    }

    /**
     * One row per config of the layout in stored order; null when the layout has no entry.
     */
    public List<DialogItem> buildItemsFor(ProductLayout layout) {
        ArrayList<UpsellProductFactory.ProductConfig> skus = skuMap.get(layout);
        if (skus == null) {
            return null;
        }

        List<DialogItem> items = new ArrayList<>();
        UpsellProductFactory.ProductConfig sku;
        String numberText;
        int photoRes;
        for (int i = 0; i < skus.size(); i++) {
            sku = skus.get(i);

            // Only the icon varies by position: first, second, then one shared icon for the rest;
            // every row gets its price from getPriceText.
            if (i == 0) {
                photoRes = AppResources.DrawableIds.icon_size_first;
                numberText = getPriceText(sku);
            } else if (i == 1) {
                photoRes = AppResources.DrawableIds.icon_size_second;
                numberText = getPriceText(sku);
            } else {
                photoRes = AppResources.DrawableIds.icon_size_other;
                numberText = getPriceText(sku);
            }

            addDialogItem(items, sku, numberText, formatSizeLabel(sku), photoRes);

        }

        return items;
    }

    /**
     * Region decides the order: with a display width of 30 and height of 40, UK gives "40×30", FR
     * "30×40 " and others "30×40", each followed by the suffix string.
     */
    public String formatSizeLabel(UpsellProductFactory.ProductConfig selectedSku) {
        if (RegionChecks.isUK()) {
            return TextUtils.concat(selectedSku.getDisplayHeight(), "×", selectedSku.getDisplayWidth(), AppContext.getApplication().getString(AppResources.StringIds.label_suffix)).toString();
        } else if (RegionChecks.isFR()) {
            return TextUtils.concat(selectedSku.getDisplayWidth(), "×", selectedSku.getDisplayHeight(), " ", AppContext.getApplication().getString(AppResources.StringIds.label_suffix)).toString();
        } else {
            return TextUtils.concat(selectedSku.getDisplayWidth(), "×", selectedSku.getDisplayHeight(), AppContext.getApplication().getString(AppResources.StringIds.label_suffix)).toString();
        }
    }

    public String formatNameLabel(UpsellProductFactory.ProductConfig selectedSku) {
        // Product text followed directly by the same suffix string.
        return TextUtils.concat(selectedSku.getText(), AppContext.getApplication().getString(AppResources.StringIds.label_suffix)).toString();
    }

    private boolean canShowDeluxe() {
        return isMcDeluxeAvailable();
    }

    /**
     * With a free deluxe canvas the price comes from PriceManager.getPrice(sku, 1), otherwise from
     * getBasePrice.
     */
    public float getPrice(String sku) {
        float price;
        if (canShowDeluxe()) {
            price = PriceManager.getInstance().getPrice(sku, 1);
        } else {
            price = PriceManager.getInstance().getBasePrice(sku);
        }

        return price;
    }

    /**
     * The reference price is looked up with the upsell manager's split order id as the key, then
     * compared with this config's own price in getPriceLabel.
     */
    public String getPriceText(UpsellProductFactory.ProductConfig sku) {
        return getPriceLabel(sku, getPrice(MyDealsUpsellManager.getInstance().getSplitOrderId()));
    }

    /**
     * With a free deluxe canvas, equal prices give the free label (5.0 against 5.0) and differing
     * ones go to getDiscountLabel; without it the config's price is formatted as is.
     */
    private String getPriceLabel(UpsellProductFactory.ProductConfig product, float price) {
        float currentPrice = getPrice(product.getSku());

        if (isMcDeluxeAvailable()) {
            if (Float.compare(price, currentPrice) == 0) {
                return AppContext.getApplication().getString(AppResources.StringIds.price_free);
            }
            return getDiscountLabel(product, price);
        } else {
            return PriceFormatter.getRegionPrice_EffectiveInteger(currentPrice);
        }
    }

    private String getDiscountLabel(UpsellProductFactory.ProductConfig product, float discount) {
        float currentPrice = getPrice(product.getSku());
        // A zero or negative price short-cuts to the free label before any subtraction.
        if (currentPrice <= 0.0f) {
            return AppContext.getApplication().getString(AppResources.StringIds.price_free);
        }
        String remainder = formatRemainder(discount, product);
        return AppContext.getApplication().getString(AppResources.StringIds.price_free).equalsIgnoreCase(remainder) ? remainder
                : TextUtils.concat(remainder).toString();
    }

    public String formatRemainder(float discount, UpsellProductFactory.ProductConfig product) {
        // Both floats go through String.valueOf before BigDecimal so the subtraction uses their
        // short decimal form, not the binary expansion: 10.0 minus 3.5 gives 6.5.
        float currentPrice = getPrice(product.getSku());
        BigDecimal discountDecimal = new BigDecimal(String.valueOf(discount));
        BigDecimal priceDecimal = new BigDecimal(String.valueOf(currentPrice));

        // Subtraction happens whenever the canvas is free or the two values differ; only equal
        // values without a free canvas keep the plain price.
        if (isMcDeluxeAvailable() || Float.compare(discount, currentPrice) != 0) {
            currentPrice = priceDecimal.subtract(discountDecimal).floatValue();
        }

        // A zero or negative remainder, such as 12.5 minus 12.5, shows as free.
        if (currentPrice <= 0.0f) {
            return AppContext.getApplication().getString(AppResources.StringIds.price_free);
        }

        return PriceFormatter.getRegionPrice_EffectiveInteger(currentPrice);
    }

    /**
     * text1 becomes the price and text2 the label; the name always comes from the config, so sku
     * must not be null.
     */
    public void addDialogItem(List<DialogItem> items, UpsellProductFactory.ProductConfig sku, String text1, String text2, int photoRes) {
        DialogItem item = new DialogItem();
        item.setName(sku.getText());
        item.setLabel(text2);
        item.setPrice(text1);
        item.setProduct(sku);
        item.setIconRes(photoRes);

        items.add(item);
    }

    public boolean shouldShowDeluxe() {
        // Deluxe shows only when the group came from a deeplink, a param is set and reports the
        // canvas available, McManager reports the deluxe, and the last loadSkus found products.
        boolean fromDeeplink = DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup());
        boolean enable = fromDeeplink && deluxeParam != null && deluxeParam.isCanvasAvailable() && McManager.isMcRibDeluxe();
        return hasProducts && enable;
    }

    public boolean shouldShowSingle() {
        return shouldShowDeluxe() && hasSingleSku;
    }

    public boolean shouldShowSplit() {
        return shouldShowDeluxe() && hasSizesInOneDepth;
    }

    public boolean shouldShowMulti() {
        return shouldShowDeluxe() && hasMultiProducts;
    }

    /** Steps of the deluxe design screen: one product offers nothing to choose. */
    public boolean shouldSkipSizeAndDepth() {
        // Unlike the shouldShow checks, these skip checks read the flags alone, without the
        // deeplink and param gate.
        return hasSingleSku;
    }

    /** One size in two depths ("A;B"): only the depth step is shown. */
    public boolean shouldSkipSize() {
        return hasMultiProducts;
    }

    /** Several sizes in one depth ("A|B"): only the size step is shown. */
    public boolean shouldSkipDepth() {
        return hasSizesInOneDepth;
    }

    /** The size step's rows: the sizes of one layout. */
    public List<DialogItem> getSizes(ProductLayout layout) {
        return buildItemsFor(layout);
    }

    /** The depth step's rows: the selected size in each layout. */
    public List<DialogItem> getDepths() {
        return buildDialogItems();
    }

    public void setImageMeta(MDPhotoEditHelper.MDImageMeta imageMeta) {
        // Starts as an empty MDImageMeta, so getImageMeta is non-null unless null is passed here.
        this.imageMeta = imageMeta;
    }

    public MDPhotoEditHelper.MDImageMeta getImageMeta() {
        return imageMeta;
    }

    public UpsellProductFactory.ProductConfig getSelectedSku() {
        return selectedSku;
    }

    public void setSelectedSku(UpsellProductFactory.ProductConfig selectedSku) {
        this.selectedSku = selectedSku;
    }

    public void recordCoupon(String couponCode, int couponUses) {
        // An empty code or a count of zero or less is ignored and the previous coupon stays.
        if (TextUtils.isEmpty(couponCode) || couponUses <= 0) {
            return;
        }
        this.coupon.setCode(couponCode);
        this.coupon.setCount(couponUses);
    }

    public int getCouponCount(String couponCode) {
        // Case-insensitive: after recordCoupon("ABC", 3), "abc" returns 3 and "XYZ" returns 0; an
        // empty query also returns 0.
        if (TextUtils.isEmpty(couponCode) || coupon == null || !couponCode.equalsIgnoreCase(coupon.getCode())) {
            return 0;
        }
        return coupon.getCount();
    }

    public boolean isDeluxeEnabled() {
        // Read by McRibDeluxeParam.isDeluxeAllowed when the param is not from cart or summary.
        return deluxeEnabled;
    }

    public McRibDeluxeParam getDeluxeParam() {
        return deluxeParam;
    }
}
