package com.zalrolix.views.dialog.picker;

import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;

/**
 * One size of a quantity/size picker: its price and description texts, a label and the product config.
 */
public class SizeItem {
    private String price;
    private String description;
    private int labelRes;
    private UpsellProductFactory.ProductConfig skuInfo;

    public void setPrice(String price) {
        this.price = price;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLabelRes(int labelRes) {
        this.labelRes = labelRes;
    }

    public void setSkuInfo(UpsellProductFactory.ProductConfig skuInfo) {
        this.skuInfo = skuInfo;
    }
}
