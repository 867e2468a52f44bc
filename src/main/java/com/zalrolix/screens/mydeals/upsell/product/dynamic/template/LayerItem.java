package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A picture layer painted over a dynamic layout (name, picture or its picture options, and its area
 * as fractions of the page).
 */
public class LayerItem {
    public String name;
    public String image;
    public float leftRatio;
    public float topRatio;
    public float widthRatio = 1;
    public float heightRatio = 1;
    public ArrayList<LayerItem> options = new ArrayList<>();

    public LayerItem(JSONObject json) {
        name = json.optString("name");
        image = json.optString("image");
        leftRatio = (float) json.optDouble("left", 0);
        topRatio = (float) json.optDouble("top", 0);
        widthRatio = (float) json.optDouble("width", 1);
        heightRatio = (float) json.optDouble("height", 1);
        JSONArray o = json.optJSONArray("options");
        for (int i = 0; o != null && i < o.length(); i++) {
            options.add(new LayerItem(o.optJSONObject(i)));
        }
    }
}
