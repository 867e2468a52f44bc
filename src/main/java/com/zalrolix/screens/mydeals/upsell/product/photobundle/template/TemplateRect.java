package com.zalrolix.screens.mydeals.upsell.product.photobundle.template;

/**
 * The sheet's frame picture and its rect in template units.
 */
public class TemplateRect {
    public int drawableId;
    public float left;
    public float top;
    public float right;
    public float bottom;
}
