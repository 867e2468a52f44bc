package com.zalrolix.screens.mydeals.upsell.product.popsocket.design;

/**
 * How a template sits on the design page: the template it shows and the photo area, in template
 * units of a width x height page.
 */
public class PopSocketLayout {
    public final String templateId;
    public final float width;
    public final float height;
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public PopSocketLayout(String templateId, float width, float height, float left, float top, float right, float bottom) {
        this.templateId = templateId;
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
