package com.zalrolix.screens.mydeals.upsell.product.McBlanket.template;

import org.json.JSONObject;

/**
 * A photo slot of a blanket design: x, y (its top-left) and its width and height as fractions of
 * the blanket; xRatio, yRatio its centre offset from the blanket's centre (fractions of half sides).
 */
public class BlanketSlot {
    public String slotId;
    public float x;
    public float y;
    public float widthRatio;
    public float heightRatio;
    public float xRatio;
    public float yRatio;

    public BlanketSlot(JSONObject json) {
        slotId = json.optString("id");
        x = (float) json.optDouble("x", 0);
        y = (float) json.optDouble("y", 0);
        widthRatio = (float) json.optDouble("width", 1);
        heightRatio = (float) json.optDouble("height", 1);
        xRatio = (x + widthRatio / 2) * 2 - 1;
        yRatio = (y + heightRatio / 2) * 2 - 1;
    }
}
