package com.zalrolix.screens.mydeals.upsell.product.McDreamy;

/**
 * What a deep link into the dreamy pillow deal asks for: the sizes (sku keys, "|"-separated) it offers and
 * whether the deep-link variant of the deal is on.
 */
public class McDreamyParam {
    private final String skuKeys;
    private final boolean enabled;

    public McDreamyParam(String skuKeys, boolean enabled) {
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
