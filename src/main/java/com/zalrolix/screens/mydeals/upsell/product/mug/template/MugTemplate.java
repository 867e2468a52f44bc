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

    public MugTemplate(String id, JSONObject json) {
        this.id = id;
        imageUrl = json.optString("image_url");
        previewUrl = json.optString("preview_url");
        alternateTitle = json.optBoolean("alternate_title", false);
        JSONArray captions = json.optJSONArray("captions");
        captionCount = captions != null ? captions.length() : (json.has("caption") ? 1 : 0);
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

    public boolean hasMultipleCaptions() {
        return captionCount > 1;
    }
}
