/*
 * Builds and prices the list of blanket size SKUs shown in a size picker, and remembers which SKU
 * is selected. getAllSkuInfos fills the shared skus list, either from the pipe-separated keys of a
 * deeplink blanket parameter or from the current upsell's products, and sorts it by width then
 * height. buildPickerItems, findSkuInfo and getDefaultSku read that list, so getAllSkuInfos must
 * run first. Prices come from PriceManager and show either as a full price or, when the blanket
 * activity has a free offer, as the difference from a reference price. The selection is saved in
 * SecurePreferences and applied to BlanketItemManager.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.price.PriceFormatter;
import com.alnoro.wrenda.commonlibrary.config.RegionChecks;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItemManager;
import com.zalrolix.views.dialog.picker.SizeItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class McBlanketManager {
    private static final String TAG = "a";
    private static McBlanketManager instance;
    // skus
    private ArrayList<UpsellProductFactory.ProductConfig> skus = new ArrayList<>();
    private UpsellProductFactory.ProductConfig currentSku;
    /**
     * Set by getAllSkuInfos when the deeplink path yields at least one key; read by
     * isDeeplinkBlanket.
     */
    private boolean deeplinkSelected = false;
    private boolean singleDeeplinkSku = false;
    private boolean flagSet = false;

    private McBlanketParam blanketParam = null;

    private LockHolder syncLock = new LockHolder();

    private McBlanketManager() {
    }

    /**
     * Lazily creates the single instance on first call; all callers share its skus list and flags.
     */
    public static McBlanketManager getInstance() {
        if (instance == null) {
            instance = new McBlanketManager();
        }
        return instance;
    }

    /**
     * Has free
     */
    public boolean hasFree() {
        // No blanket model from McManager counts as no free offer.
        McActivityModel model = McManager.getMcBlanketModel();
        if (model != null) {
            return model.isHasFree();
        }
        return false;
    }

    /**
     * Get all skuInfos
     */
    public ArrayList<UpsellProductFactory.ProductConfig> getAllSkuInfos() {
        // Returns null rather than an empty list here, and leaves skus and the flags as they were
        // before the call.
        if (!UpsellProductFactory.getInstance().hasProducts()) {
            ScreenLog.error(TAG, "getAllSkuInfos--->isSkuMapReady failed!");
            return null;
        }
        // Flags are reset so they describe only this call's result.
        skus.clear();
        deeplinkSelected = false;
        singleDeeplinkSku = false;
        // The deeplink path needs all four conditions; if any one fails, the current upsell's
        // products are used instead.
        if (DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup()) && blanketParam != null && blanketParam.isValid()
                && McManager.isMcBlanket()) {
            // from deeplink
            String mergedKeys = blanketParam.getSkuKeys();
            // The pipe is escaped because split takes a regex; "k1|k2" gives two keys
            // (deeplinkSelected true, singleDeeplinkSku false), while "k1" sets both flags.
            String[] keys = mergedKeys.split("\\|");
            if (keys == null) {
                ScreenLog.error(TAG, "getAllSkuInfos--->keys failed!");
                return null;
            } else {
                if (keys.length >= 1) {
                    deeplinkSelected = true;
                }
                if (keys.length == 1) {
                    singleDeeplinkSku = true;
                }

                for (String sizeKey : keys) {
                    UpsellProductFactory.ProductConfig skuInfo = UpsellProductFactory.getInstance().getProduct(sizeKey);
                    // Unknown keys are logged and skipped, so skus can end up shorter than keys,
                    // or empty.
                    if (skuInfo == null) {
                        ScreenLog.error(TAG, "getAllSkuInfos--->skuInfo failed!");
                    } else {
                        skus.add(skuInfo);
                    }
                }
            }
        } else {
            skus.addAll(MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts());
        }
        // Sorting by width then height, for example 60×50, 50×60 and 50×40 become 50×40, 50×60,
        // 60×50.
        if (skus != null && skus.size() > 1) {
            SkuComparator comparator = new SkuComparator();
            Collections.sort(skus, comparator);
        }
        return skus;
    }

    /**
     * Build picker items
     */
    public List<SizeItem> buildPickerItems() {
        // Returns an empty list if skus has not been filled, since it only reads that list.
        List<SizeItem> items = new ArrayList<SizeItem>();
        for (int i = 0; i < skus.size(); i++) {
            SizeItem item = new SizeItem();
            UpsellProductFactory.ProductConfig skuInfo = skus.get(i);
            item.setPrice(getPriceLabel(skuInfo));
            item.setDescription(getSkuDescription(skuInfo));
            // The label depends on the item's position in the sorted list and on the list size.
            item.setLabelRes(getCountLabelRes(skus.size(), i));
            item.setSkuInfo(skuInfo);
            items.add(item);
        }
        return items;
    }

    /**
     * Get sku price
     */
    public String getPriceLabel(UpsellProductFactory.ProductConfig skuInfo) {
        // The split order id is priced as a SKU key, and that price is the reference each item is
        // compared with.
        float skuActivePrice = getSkuPrice(MyDealsUpsellManager.getInstance().getSplitOrderId());
        return priceLabelFor(skuInfo, skuActivePrice);
    }

    /**
     * Price of the given sku
     */
    private float getSkuPrice(String sku) {
        // With a free offer the price comes from getPrice with a count of 1; otherwise the base
        // price is used.
        if (usesFreePricing()) {
            return PriceManager.getInstance().getPrice(sku, 1);
        }
        return PriceManager.getInstance().getBasePrice(sku);
    }

    private boolean usesFreePricing() {
        return hasFree();
    }

    /**
     * Price label string for given sku
     */
    private String priceLabelFor(UpsellProductFactory.ProductConfig skuInfo, float activateSkuPrice) {
        float skuPrice = getSkuPrice(skuInfo.getSku());
        if (hasFree()) {
            // In free mode the SKU whose price equals the reference shows the free label; the
            // others show the difference, for example reference 29.9 and SKU 39.9 give "+ "
            // followed by the formatted 10.
            if (Float.compare(activateSkuPrice, skuPrice) == 0) {
                return AppContext.getApplication().getString(AppResources.StringIds.priceFree);
            }
            return diffLabel(skuInfo, activateSkuPrice);
        }

        // Without a free offer the SKU's own full price is shown, and the reference price is
        // ignored.
        String priceStr = PriceFormatter.getRegionPrice_EffectiveInteger(skuPrice);
        return priceStr;
    }

    private String diffLabel(UpsellProductFactory.ProductConfig skuInfo, float price) {
        // A SKU with a zero or negative price shows the free label, whatever the reference price.
        if (getSkuPrice(skuInfo.getSku()) <= 0) {
            return AppContext.getApplication().getString(AppResources.StringIds.priceFree);
        }
        String priceStr = formatRemaining(price, skuInfo);
        // formatRemaining can itself return the free label, which is passed on without the "+ "
        // prefix.
        if (AppContext.getApplication().getString(AppResources.StringIds.priceFree).equalsIgnoreCase(priceStr)) {
            return priceStr;
        }
        return TextUtils.concat("+", " ", priceStr).toString();
    }

    public String formatRemaining(float price, UpsellProductFactory.ProductConfig skuInfo) {
        // Built from String values so that, for example, 39.9 minus 29.9 gives exactly 10.0
        // instead of a float rounding residue.
        BigDecimal priceB = new BigDecimal(String.valueOf(price));
        BigDecimal skuPriceB = new BigDecimal(String.valueOf(getSkuPrice(skuInfo.getSku())));
        float remaining = 0.0f;
        float skuPrice = getSkuPrice(skuInfo.getSku());
        // Without a free offer and with equal prices, the full price is the result, not zero.
        if (!hasFree() && Float.compare(price, skuPrice) == 0) {
            remaining = getSkuPrice(skuInfo.getSku());
        } else {
            remaining = skuPriceB.subtract(priceB).floatValue();
        }
        // A result of zero or less, for example a SKU cheaper than the reference, shows the free
        // label.
        if (remaining <= 0) {
            return AppContext.getApplication().getString(AppResources.StringIds.priceFree);
        } else {
            String priceStr = PriceFormatter.getRegionPrice_EffectiveInteger(remaining);
            return priceStr;
        }
    }

    /**
     * Get res id for count label
     */
    private int getCountLabelRes(int skuSize, int index) {
        // With three or more items: index 0 gets countLabelFirst, index 1 gets countLabelDefault,
        // and the rest get countLabelOther; a single item gets countLabelDefault.
        if (skuSize >= 2) {
            if (index == 0) {
                return AppResources.DrawableIds.countLabelFirst;
            } else if (index == 1) {
                return AppResources.DrawableIds.countLabelDefault;
            }
            return AppResources.DrawableIds.countLabelOther;
        }
        return AppResources.DrawableIds.countLabelDefault;
    }

    /**
     * Find sku
     */
    public UpsellProductFactory.ProductConfig findSkuInfo(String skuKey) {
        // Searches only the current skus list by SKU key and returns null when there is no match.
        for (UpsellProductFactory.ProductConfig skuInfo : skus) {
            if (TextUtils.equals(skuKey, skuInfo.getSku())) {
                return skuInfo;
            }
        }
        return null;
    }

    /**
     * Get default sku
     */
    public String getDefaultSku() {
        // The first SKU flagged as default wins; otherwise it falls back to the first in sorted
        // order, and get(0) throws if skus is empty.
        for (UpsellProductFactory.ProductConfig skuInfo : skus) {
            if (skuInfo.isDefault()) {
                return skuInfo.getSku();
            }
        }
        return skus.get(0).getSku();
    }

    /**
     * Get label for sku size
     */
    public String getSkuDescription(UpsellProductFactory.ProductConfig skuInfo) {
        if (skuInfo == null) {
            return "";
        }
        // For width 50 and height 60, UK gives 60" × 50", and other regions give 50×60 followed by
        // a space and the size unit string.
        if (RegionChecks.isUK()) {
            return TextUtils.concat(skuInfo.getHeight(), "\"", " × ", skuInfo.getWidth(), "\"").toString();
        }
        return TextUtils.concat(skuInfo.getWidth(), "×", skuInfo.getHeight(), " ", AppContext.getApplication().getString(AppResources.StringIds.sizeUnit)).toString();
    }

    /**
     * Whether the skus were selected from a deeplink blanket param
     */
    public boolean isDeeplinkBlanket() {
        boolean isFromDeeplink = DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup());
        // The deeplink conditions are checked again at call time, so the result can differ from
        // the flag set during the last getAllSkuInfos call.
        boolean fromDeeplinkMcBlanket = isFromDeeplink && blanketParam != null && blanketParam.isValid()
                && McManager.isMcBlanket();
        return deeplinkSelected && fromDeeplinkMcBlanket;
    }

    public UpsellProductFactory.ProductConfig getCurrentSku() {
        // The default SKU is used only when no key is saved and skus is non-empty.
        String savedSku = SecurePreferences.instance().getString("blanket_current_sku_key", null);
        if (savedSku == null && !skus.isEmpty()) {
            savedSku = getDefaultSku();
        }
        // The lookup goes to the product factory, not skus; with no key and no default, the
        // previously held currentSku is returned unchanged.
        if (!TextUtils.isEmpty(savedSku)) {
            currentSku = UpsellProductFactory.getInstance().getProduct(savedSku);
        }
        return currentSku;
    }

    public void setCurrentSku(UpsellProductFactory.ProductConfig currentSku) {
        this.currentSku = currentSku;
        // Passing null clears only the field; the saved key stays, so the next getCurrentSku
        // restores that SKU.
        if (currentSku != null) {
            SecurePreferences.instance().putString("blanket_current_sku_key", currentSku.getSku());
        }

        if (currentSku != null) {
            BlanketItemManager.getInstance().applySku(currentSku);
        }
    }

    public boolean isFlagSet() {
        return flagSet;
    }

    public McBlanketParam getBlanketParam() {
        return blanketParam;
    }

    public class LockHolder {

    }

    public class SkuComparator implements Comparator {

        @Override
        public int compare(Object a, Object b) {
            UpsellProductFactory.ProductConfig skuInfo1 = (UpsellProductFactory.ProductConfig) a;
            UpsellProductFactory.ProductConfig skuInfo2 = (UpsellProductFactory.ProductConfig) b;
            // BigDecimal compareTo ignores scale, so 50 and 50.0 count as equal widths and the
            // height decides the order.
            int widthCompare = new BigDecimal(skuInfo1.getWidth()).compareTo(new BigDecimal(skuInfo2.getWidth()));
            if (widthCompare == 0) {
                return new BigDecimal(skuInfo1.getHeight()).compareTo(new BigDecimal(skuInfo2.getHeight()));
            }
            return widthCompare;
        }

    }

}
