/*
 * Builds, sorts and prices the list of size options for the Dreamy upsell product, and remembers
 * which size is chosen. A lazily created singleton is shared by all callers. getAllSkuInfos fills
 * the shared skus list and sorts it by width, then by height. It takes the list from the
 * pipe-separated keys of the deeplink parameter or, failing that path, from the current upsell's
 * products. getSizeOptions, getDefaultSkuKey and getCurrentSku read whatever that call last left
 * in skus. Price labels compare PriceManager prices in a free mode chosen by the A/B test model.
 * The chosen size is kept under one preferences key and pushed to DreamyItemStore.
 */
package com.zalrolix.screens.mydeals.upsell.product.McDreamy;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.price.PriceFormatter;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemStore;
import com.zalrolix.views.dialog.model.DialogOption;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DreamyManager {
    private static final String TAG = "a";
    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static DreamyManager instance;
    /**
     * Holds the size last set through setCurrentSku or resolved by getCurrentSku.
     */
    private UpsellProductFactory.ProductConfig currentSku;
    /**
     * Rebuilt by each getAllSkuInfos call, which returns this same list object, so a later call
     * clears the list an earlier caller still holds.
     */
    private ArrayList<UpsellProductFactory.ProductConfig> skus = new ArrayList<>();
    private boolean hasDeeplinkSkus = false;
    private boolean singleDeeplinkSku = false;
    private boolean deeplinkPending = false;
    private McDreamyParam deeplinkParam = null;
    private DreamyManager.DreamyHelper helper = new DreamyManager.DreamyHelper();


    private DreamyManager() {

    }

    public static DreamyManager getInstance() {
        if (instance == null) {
            instance = new DreamyManager();
        }

        return instance;
    }

    /**
     * False when no A/B test model is available, otherwise the model's free flag.
     */
    public boolean isFreeEnabled() {
        McActivityModel model = McManager.getMcDreamyABTestModel();
        return model != null ? model.isHasFree() : false;
    }

    /**
     * Returns null when the product factory has no products yet, otherwise the shared, sorted skus
     * list.
     */
    public ArrayList<UpsellProductFactory.ProductConfig> getAllSkuInfos() {
        if (!UpsellProductFactory.getInstance().hasProducts()) {
            ScreenLog.error(TAG, "getAllSkuInfos--->isSkuMapReady failed!");
            return null;
        }

        // Resetting the deeplink flags here makes them describe only the latest build.
        this.skus.clear();
        this.hasDeeplinkSkus = false;
        this.singleDeeplinkSku = false;
        // The deeplink path needs all four conditions. The pipe is escaped because split takes a
        // regular expression, so keys "A|B" give two lookups and a lone "A" also sets
        // singleDeeplinkSku.
        if (DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup()) && this.deeplinkParam != null && this.deeplinkParam.isValid() && McManager.isMcDreamy()) {
            String[] keys = this.deeplinkParam.getSkuKeys().split("\\|");
            if (keys == null) {
                ScreenLog.error(TAG, "getAllSkuInfos--->keys failed!");
                return null;
            }

            if (keys.length >= 1) {
                this.hasDeeplinkSkus = true;
            }

            if (keys.length == 1) {
                this.singleDeeplinkSku = true;
            }

            String[] keyArray = keys;
            int count = keys.length;

            for(int i = 0; i < count; ++i) {
                String key = keyArray[i];
                UpsellProductFactory.ProductConfig skuInfo = UpsellProductFactory.getInstance().getProduct(key);
                // Unknown keys are logged and skipped, so the list can be shorter than the key
                // count, or empty, while hasDeeplinkSkus stays true.
                if (skuInfo == null) {
                    ScreenLog.error(TAG, "getAllSkuInfos--->skuInfo failed!");
                    continue;
                }

                this.skus.add(skuInfo);
            }
        } else {
            this.skus.addAll(MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts());
        }

        if (this.skus != null && this.skus.size() > 1) {
            SkuComparator comparator = new DreamyManager.SkuComparator();
            Collections.sort(this.skus, comparator);
        }

        return this.skus;
    }

    /**
     * Builds one option per entry in skus, in sorted order. The title is the price label, the
     * subtitle the size text, and the badge marks the first entry when there are two or more.
     */
    public List<DialogOption> getSizeOptions() {
        List<DialogOption> sizeOptions = new ArrayList<>();

        for(int i = 0; i < this.skus.size(); ++i) {
            DialogOption optionModel = new DialogOption();
            UpsellProductFactory.ProductConfig skuInfo = this.skus.get(i);
            optionModel.setTitle(this.getSkuLabel(skuInfo));
            optionModel.setSubtitle(this.getSkuTitle(skuInfo));
            optionModel.setBadgeRes(this.getQuantityLabelRes(this.skus.size(), i));
            optionModel.setProductConfig(skuInfo);
            sizeOptions.add(optionModel);
        }

        return sizeOptions;
    }

    /**
     * The reference price is looked up with the split order id as the key, then compared with this
     * product's own price in buildPriceLabel.
     */
    public String getSkuLabel(UpsellProductFactory.ProductConfig productConfig) {
        return this.buildPriceLabel(productConfig, this.getSkuPrice(MyDealsUpsellManager.getInstance().getSplitOrderId()));
    }

    /**
     * In free mode this is PriceManager's price for a quantity of 1, otherwise its base price.
     */
    private float getSkuPrice(String sku) {
        return this.isFreeMode() ? PriceManager.getInstance().getPrice(sku, 1) : PriceManager.getInstance().getBasePrice(sku);
    }

    private boolean isFreeMode() {
        return this.isFreeEnabled();
    }

    /**
     * With free mode off, the label is just this product's formatted price. With it on, a product
     * priced the same as the reference reads as free, and any other shows the difference. For
     * example, reference 10.0 and product 15.0 give "+ " followed by 5.0 formatted.
     */
    private String buildPriceLabel(UpsellProductFactory.ProductConfig productConfig, float price) {
        float originPrice = this.getSkuPrice(productConfig.getSku());
        if (this.isFreeEnabled()) {
            return Float.compare(price, originPrice) == 0 ? AppContext.getApplication().getString(AppResources.StringIds.free) : this.getDiscountLabel(productConfig, price);
        } else {
            return PriceFormatter.getRegionPrice_EffectiveInteger(originPrice);
        }
    }

    /**
     * A zero or negative product price reads as free. A remaining price that already equals the
     * free string is returned without the plus prefix.
     */
    private String getDiscountLabel(UpsellProductFactory.ProductConfig productConfig, float price) {
        if (this.getSkuPrice(productConfig.getSku()) <= 0.0F) {
            return AppContext.getApplication().getString(AppResources.StringIds.free);
        } else {
            String priceText = this.getRemainingPrice(price, productConfig);
            return AppContext.getApplication().getString(AppResources.StringIds.free).equalsIgnoreCase(priceText) ? priceText : TextUtils.concat(new CharSequence[]{"+", " ", priceText}).toString();
        }
    }

    /**
     * Both BigDecimals are built from the floats' decimal strings, so 15.99 minus 10.0 subtracts
     * as exactly 5.99 before floatValue. When free mode is off and the prices match, the full
     * price is returned instead of zero. A difference of zero or less yields the free string.
     */
    public String getRemainingPrice(float price, UpsellProductFactory.ProductConfig productConfig) {
        BigDecimal free = new BigDecimal(String.valueOf(price));
        BigDecimal sub = new BigDecimal(String.valueOf(this.getSkuPrice(productConfig.getSku())));
        float originPrice = this.getSkuPrice(productConfig.getSku());
        float freePrice;
        if (!this.isFreeEnabled() && Float.compare(price, originPrice) == 0) {
            freePrice = this.getSkuPrice(productConfig.getSku());
        } else {
            freePrice = sub.subtract(free).floatValue();
        }

        return (double)freePrice <= 0.0D ? AppContext.getApplication().getString(AppResources.StringIds.free) : PriceFormatter.getRegionPrice_EffectiveInteger(freePrice);
    }

    // With two or more options the first one gets its own background.
    private int getQuantityLabelRes(int length, int index) {
        return length < 2 ? AppResources.DrawableIds.bg_option_default : (index == 0 ? AppResources.DrawableIds.bg_option_first : AppResources.DrawableIds.bg_option_default);
    }

    /**
     * Returns the first entry flagged as default, else the first entry. skus must not be empty
     * here, because get(0) throws on an empty list.
     */
    public String getDefaultSkuKey() {

        for(Iterator iterator = this.skus.iterator(); iterator.hasNext();) {
            UpsellProductFactory.ProductConfig skuInfo = (UpsellProductFactory.ProductConfig)iterator.next();
            if (skuInfo.isDefault()) {
                return skuInfo.getSku();
            }
        }

        return this.skus.get(0).getSku();
    }

    /**
     * For example, width 8 and height 10 give 8 × 10".
     */
    public String getSkuTitle(UpsellProductFactory.ProductConfig productConfig) {
        if (productConfig == null) {
            return "";
        } else {
            String w = productConfig.getWidth();
            String h = productConfig.getHeight();
            return TextUtils.concat(new CharSequence[]{w, " × ", h, "\""}).toString();
        }
    }

    /**
     * True only when the latest getAllSkuInfos took the deeplink path and the deeplink conditions
     * still hold now. It is also true when exactly one key was given.
     */
    public boolean isDeeplinkMultiSku() {

        boolean isDeeplink = DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup()) && this.deeplinkParam != null && this.deeplinkParam.isValid() && McManager.isMcDreamy() ? true : false;
        return this.hasDeeplinkSkus && isDeeplink ? true : false;
    }

    public UpsellProductFactory.ProductConfig getCurrentSku() {
        // The default key is used only when no key is stored and skus is non-empty. A stored empty
        // key keeps the previous currentSku, and an unknown key yields null.
        String skuKey = SecurePreferences.instance().getString("dreamy_current_sku_key", null);
        if (skuKey == null && !this.skus.isEmpty()) {
            skuKey = this.getDefaultSkuKey();
        }
        if (!TextUtils.isEmpty(skuKey)) {
            this.currentSku = UpsellProductFactory.getInstance().getProduct(skuKey);
        }

        return this.currentSku;
    }

    /**
     * Null removes the stored key, so the next getCurrentSku falls back to the default key. A
     * non-null choice is also applied to DreamyItemStore.
     */
    public void setCurrentSku(UpsellProductFactory.ProductConfig productConfig) {

        this.currentSku = productConfig;
        if (productConfig != null) {
            SecurePreferences.instance().putString("dreamy_current_sku_key", productConfig.getSku());
        } else {
            SecurePreferences.instance().remove("dreamy_current_sku_key");
        }

        if (productConfig != null) {
            DreamyItemStore.getInstance().applySkuInfo(productConfig);
        }
    }

    public boolean isDeeplinkPending() {
        return this.deeplinkPending;
    }

    public McDreamyParam getDeeplinkParam() {
        return this.deeplinkParam;
    }

    // Orders by width, then by height.
    public class SkuComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            UpsellProductFactory.ProductConfig leftObj = (UpsellProductFactory.ProductConfig)arg0;
            UpsellProductFactory.ProductConfig rightObj = (UpsellProductFactory.ProductConfig)arg1;
            // Parsing the strings as BigDecimal compares them as numbers, so "10" sorts after "8".
            // A non-numeric width or height throws NumberFormatException.
            int widthCompare = new BigDecimal(leftObj.getWidth()).compareTo(new BigDecimal(rightObj.getWidth()));
            return widthCompare == 0 ? new BigDecimal(leftObj.getHeight()).compareTo(new BigDecimal(rightObj.getHeight())) : widthCompare;
        }
    }

    public class DreamyHelper {
    }
}
