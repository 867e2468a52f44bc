package com.zalrolix.screens.mydeals.upsell.product.mask.template;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One colour choice of a mask design: the fabric colour, the caption colour that goes with it and
 * the caption colours offered on it.
 */
public class MaskPalette {
    public String hexColor;
    public String caption;
    public String defaultColor;
    public ArrayList<String> colors = new ArrayList<>();

    public MaskPalette(JSONObject json) {
        hexColor = json.optString("color");
        caption = json.optString("caption_color", null);
        defaultColor = json.optString("default_caption_color", caption);
        JSONArray c = json.optJSONArray("caption_colors");
        for (int i = 0; c != null && i < c.length(); i++) {
            colors.add(c.optString(i));
        }
    }
}
