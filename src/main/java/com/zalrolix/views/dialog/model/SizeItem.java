/*
 * Mutable holder for one size entry: a title, a subtitle, an icon resource id and the size's
 * product config. Each value is stored and returned as given, with no checks, and fields never set
 * read as null or zero.
 */
package com.zalrolix.views.dialog.model;

import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;

/**
 * One size of a size list: title, subtitle, an icon and the product config of the size.
 */
public class SizeItem {
    private String title;
    private String subtitle;
    private int iconRes;
    /**
     * Held by reference, so later changes to the config object show through getItem.
     */
    private UpsellProductFactory.ProductConfig item;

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

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public UpsellProductFactory.ProductConfig getItem() {
        return item;
    }

    public void setItem(UpsellProductFactory.ProductConfig item) {
        this.item = item;
    }
}
