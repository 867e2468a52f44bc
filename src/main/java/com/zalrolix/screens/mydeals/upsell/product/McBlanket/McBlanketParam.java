package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

/**
 * What a deep link into the blanket deal asks for: the sizes (sku keys, "|"-separated) it offers and
 * whether the deep-link variant of the deal is on.
 */
public class McBlanketParam {
    private final String skuKeys;
    private final boolean enabled;

    public McBlanketParam(String skuKeys, boolean enabled) {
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
