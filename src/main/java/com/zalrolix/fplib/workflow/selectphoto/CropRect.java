package com.zalrolix.fplib.workflow.selectphoto;

/** A crop of a banner image in fractions of its size: left, top, width, height. */
public class CropRect {
    public final float left;
    public final float top;
    public final float width;
    public final float height;

    public CropRect(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
