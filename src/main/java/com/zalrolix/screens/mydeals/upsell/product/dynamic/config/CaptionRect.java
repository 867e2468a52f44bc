package com.zalrolix.screens.mydeals.upsell.product.dynamic.config;

import org.json.JSONObject;

/**
 * A size variant of a dynamic product page ("portrait", "landscape", ...): the page size and the
 * rect of its printed content (left/top/right/bottom in the same units), its margin and corner.
 */
public class CaptionRect {
    public String key;
    public String name;
    public String layerName;
    public String layoutName;
    public String templateName;
    public String maskName;
    public float width;
    public float height;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float margin;
    public float cornerRadius;

    public CaptionRect(String key, JSONObject json) {
        this.key = key;
        name = json.optString("name", key);
        layerName = json.optString("layer", null);
        layoutName = json.optString("layout", null);
        templateName = json.optString("template", null);
        maskName = json.optString("mask", null);
        width = (float) json.optDouble("width", 0);
        height = (float) json.optDouble("height", 0);
        left = (float) json.optDouble("left", 0);
        top = (float) json.optDouble("top", 0);
        right = (float) json.optDouble("right", width);
        bottom = (float) json.optDouble("bottom", height);
        margin = (float) json.optDouble("margin", 0);
        cornerRadius = (float) json.optDouble("corner_radius", 0);
    }
}
