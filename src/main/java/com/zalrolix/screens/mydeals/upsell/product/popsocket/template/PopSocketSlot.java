package com.zalrolix.screens.mydeals.upsell.product.popsocket.template;

/**
 * A photo slot of a pop socket template, as ratios of the template: its place (left/top), its size,
 * and the share of the product's half size its photo offset takes (xRatio, yRatio).
 */
public class PopSocketSlot {
    public final String slotId;
    public final float leftRatio;
    public final float topRatio;
    public final float widthRatio;
    public final float heightRatio;
    public final float xRatio;
    public final float yRatio;

    public PopSocketSlot(String slotId, float leftRatio, float topRatio, float widthRatio, float heightRatio, float xRatio, float yRatio) {
        this.slotId = slotId;
        this.leftRatio = leftRatio;
        this.topRatio = topRatio;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        this.xRatio = xRatio;
        this.yRatio = yRatio;
    }
}
