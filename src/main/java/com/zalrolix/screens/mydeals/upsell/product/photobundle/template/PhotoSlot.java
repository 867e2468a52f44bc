package com.zalrolix.screens.mydeals.upsell.product.photobundle.template;

import android.graphics.RectF;

/**
 * One print of the photo bundle sheet: its place in template units and as ratios of the sheet.
 * The slot id names its place on the sheet (PhotoBundleTemplate.getSlotId gives it for a print size).
 */
public class PhotoSlot {
    public final String slotId;
    public final float width;
    public final float height;
    public final float widthRatio;
    public final float heightRatio;
    public final float offsetXRatio;
    public final float offsetYRatio;
    public final float pointX;
    public final float pointY;
    public final RectF bounds;
    /** square corners */
    public final float[] corners = new float[8];

    public PhotoSlot(String slotId, float left, float top, float width, float height, float sheetWidth, float sheetHeight) {
        this.slotId = slotId;
        this.width = width;
        this.height = height;
        this.widthRatio = width / sheetWidth;
        this.heightRatio = height / sheetHeight;
        this.offsetXRatio = left / sheetWidth;
        this.offsetYRatio = top / sheetHeight;
        this.pointX = left;
        this.pointY = top;
        this.bounds = new RectF(left, top, left + width, top + height);
    }
}
