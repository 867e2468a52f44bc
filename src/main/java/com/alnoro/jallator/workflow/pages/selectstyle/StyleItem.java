/*
 * Holds one printable style's display data and formats its prices through RegionHelper. Literal
 * backslash-n and backslash-r pairs in the name become real line breaks. The fields are public and
 * read directly by the item view.
 */
package com.alnoro.jallator.workflow.pages.selectstyle;

import android.text.SpannableStringBuilder;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.zalrolix.fptiles.ww.R;

public class StyleItem {
    public String name;
    public String size;
    public float basePrice;
    public String productCode;
    public Cart.CartTier printType;
    public SpannableStringBuilder description;
    public float originalPrice;
    public float discount;

    public StyleItem(String name, String size, float basePrice, SpannableStringBuilder description, float originalPrice, float discount, String productCode, Cart.CartTier printType) {
        super();
        this.name = name;
        this.size = size;
        this.basePrice = basePrice;
        this.productCode = productCode;
        this.printType = printType;
        this.description = description;
        this.originalPrice = originalPrice;
        this.discount = discount;
        if (this.name != null) {
            this.name = this.name.replace("\\n", "\n").replace("\\r", "\r");
        }

    }

    /**
     * If original and base are equal within 0.001, the price_only format is used; otherwise a base
     * at or below 0.0001 shows the free string. For example, base 0 with original 5 gives the free
     * text, while base 0 with original 0 gives price_only with 0.
     */
    public String getPriceText() {
        if (Math.abs(originalPrice - this.basePrice) <= 0.001f) {
            return String.format(PurpleRainApp.getLastInstance().getString(R.string.price_only),
                    RegionHelper.getRegionPrice(this.basePrice));
        }
        float basePrice = this.basePrice;
        if (basePrice <= 0.0001f) {
            return PurpleRainApp.getLastInstance().getString(R.string.free);
        }
        return RegionHelper.getRegionPrice(basePrice);
    }

    public String getOriginalPriceText() {
        return RegionHelper.getRegionPrice(originalPrice);
    }
}
