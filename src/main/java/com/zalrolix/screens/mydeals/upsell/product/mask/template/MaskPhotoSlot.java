package com.zalrolix.screens.mydeals.upsell.product.mask.template;

import org.json.JSONObject;

/**
 * A photo area of a mask design, as fractions of the mask picture.
 */
public class MaskPhotoSlot {
    public String id;
    public float x;
    public float y;
    public float width;
    public float height;

    public MaskPhotoSlot(JSONObject json) {
        id = json.optString("id", null);
        x = (float) json.optDouble("x", 0);
        y = (float) json.optDouble("y", 0);
        width = (float) json.optDouble("width", 1);
        height = (float) json.optDouble("height", 1);
    }
}
