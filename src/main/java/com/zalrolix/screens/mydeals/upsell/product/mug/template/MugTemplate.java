package com.zalrolix.screens.mydeals.upsell.product.mug.template;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One mug design of the "templates" the product catalogue carries: its id (key), the design and
 * preview pictures, and how many text slots it has.
 */
public class MugTemplate {
    private String id;
    private final String imageUrl;
    private final String previewUrl;
    private final boolean alternateTitle;
    private final int captionCount;
    /** The design's text slots: {"name", "str" (its default text), "color", "font", "align"}. */
    private final JSONArray captions;

    public MugTemplate(String id, JSONObject json) {
        this.id = id;
        imageUrl = json.optString("image_url");
        previewUrl = json.optString("preview_url");
        alternateTitle = json.optBoolean("alternate_title", false);
        JSONArray list = json.optJSONArray("captions");
        captions = list != null ? list : new JSONArray();
        captionCount = captions.length();
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    /** The design page shows the alternate title for this design. */
    public boolean usesAlternateTitle() {
        return alternateTitle;
    }

    public JSONArray getCaptions() {
        return captions;
    }

    public boolean hasMultipleCaptions() {
        return captionCount > 1;
    }
}
