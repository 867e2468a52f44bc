package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A background of a dynamic layout: the pictures behind and over the photos, the page colour and
 * the caption colours offered on it.
 */
public class DynamicLayoutBackground {
    public String id;
    public String backgroundImage;
    public String foregroundImage;
    public String color;
    public ArrayList<String> colors = new ArrayList<>();

    public DynamicLayoutBackground(String id, JSONObject json) {
        this.id = id;
        backgroundImage = json.optString("background_image", null);
        foregroundImage = json.optString("foreground_image", null);
        color = json.optString("color", null);
        JSONArray c = json.optJSONArray("colors");
        for (int i = 0; c != null && i < c.length(); i++) {
            colors.add(c.optString(i));
        }
    }
}
