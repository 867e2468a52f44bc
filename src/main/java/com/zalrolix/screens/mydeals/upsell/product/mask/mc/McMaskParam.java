package com.zalrolix.screens.mydeals.upsell.product.mask.mc;

/**
 * What a deep link into the mask deal asks for: the sizes (sku keys, "|"-separated) it offers and
 * whether the deep-link variant of the deal is on.
 */
public class McMaskParam {
    private final String skuKeys;
    private final boolean enabled;

    public McMaskParam(String skuKeys, boolean enabled) {
        this.skuKeys = skuKeys;
        this.enabled = enabled;
    }

    public String getSkuKeys() {
        return skuKeys;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** A parameter names at least one size. */
    public boolean isValid() {
        return skuKeys != null && !skuKeys.trim().isEmpty();
    }
}
