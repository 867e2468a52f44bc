package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One product of a dynamic template (a "layer": e.g. one blanket or sock design): its order in the
 * template, the print template name, the page and picture size, the mask and caption pictures and
 * its layouts.
 */
public class CaptionLayout {
    private final String code;
    private final int index;
    private final String templateName;
    private final int width;
    private final int height;
    private final int imageWidth;
    private final int imageHeight;
    private final String mask;
    private final String caption;
    private final ArrayList<DynamicLayout> layouts = new ArrayList<>();

    public CaptionLayout(String code, JSONObject json) {
        this.code = code;
        index = json.optInt("index", 0);
        templateName = json.optString("template_name", code);
        width = json.optInt("width", 0);
        height = json.optInt("height", 0);
        imageWidth = json.optInt("image_width", width);
        imageHeight = json.optInt("image_height", height);
        mask = json.optString("mask", null);
        caption = json.optString("caption", null);
        JSONObject l = json.optJSONObject("layouts");
        JSONArray names = l != null ? l.names() : null;
        for (int i = 0; names != null && i < names.length(); i++) {
            String key = names.optString(i);
            layouts.add(new DynamicLayout(key, l.optJSONObject(key)));
        }
    }

    public String getCode() {
        return code;
    }

    public int getIndex() {
        return index;
    }

    public String getTemplateName() {
        return templateName;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    /** The picture masking the product's photo layer. */
    public String getMask() {
        return mask;
    }

    public String getCaption() {
        return caption;
    }

    public ArrayList<DynamicLayout> getLayouts() {
        return layouts;
    }
}
