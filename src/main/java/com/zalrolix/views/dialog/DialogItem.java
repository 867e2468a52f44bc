package com.zalrolix.views.dialog;

import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;

/**
 * One row of a size/option list (DialogItemAdapter): its title (the label), a subtitle, the price text,
 * an icon and the product it stands for.
 */
public class DialogItem {
    private String name;
    private CharSequence title;
    private CharSequence subtitle;
    private String price;
    private int iconRes;
    private UpsellProductFactory.ProductConfig product;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    /** The label is the row's title. */
    public void setLabel(CharSequence label) {
        this.title = label;
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public UpsellProductFactory.ProductConfig getProductConfig() {
        return product;
    }

    public void setProduct(UpsellProductFactory.ProductConfig product) {
        this.product = product;
    }
}
