/*
 * Mutable holder for one picker option: a title, a subtitle, a badge resource id and the product
 * config it maps to. Each setter stores its argument as given, with no checks, and fields never
 * set read as null or zero.
 */
package com.zalrolix.views.dialog.model;

import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;

/**
 * One option row of a picker: title, subtitle, a badge and the product it stands for.
 */
public class DialogOption {
    private String title;
    private String subtitle;
    /**
     * Resource id of the badge; stays zero until setBadgeRes is called.
     */
    private int badgeRes;
    private UpsellProductFactory.ProductConfig productConfig;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getBadgeRes() {
        return badgeRes;
    }

    public void setBadgeRes(int badgeRes) {
        this.badgeRes = badgeRes;
    }

    public UpsellProductFactory.ProductConfig getProductConfig() {
        return productConfig;
    }

    public void setProductConfig(UpsellProductFactory.ProductConfig productConfig) {
        this.productConfig = productConfig;
    }
}
