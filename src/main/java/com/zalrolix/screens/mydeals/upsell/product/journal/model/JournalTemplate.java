/*
 * Reads one journal design from JSON: its image and preview URLs and, in order, the style of each
 * caption entry. The id is not read from the JSON and stays null until setId is called.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.model;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.CaptionStyle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One journal cover design of the catalogue's "templates" (TemplateCache.updateTemplates): its
 * pictures and the styles of its caption slots.
 */
public class JournalTemplate {
    private String id;
    private final String imageUrl;
    private final String previewUrl;
    private final List<CaptionStyle> captionStyles = new ArrayList<>();

    public JournalTemplate(JSONObject json) {
        // Missing URLs read as empty strings.
        imageUrl = json.optString("image_url");
        previewUrl = json.optString("preview_url");
        JSONArray captions = json.optJSONArray("captions");
        for (int i = 0; captions != null && i < captions.length(); i++) {
            JSONObject c = captions.optJSONObject(i);
            // Entries that are not objects are skipped, so there can be fewer styles than entries.
            if (c == null) {
                continue;
            }
            CaptionStyle style = new CaptionStyle();
            style.slot = c.optString("slot");
            style.text = c.optString("text");
            // Slot and text default to empty strings, while colour, alignment, font URL and font
            // are null when absent.
            style.colorHex = c.optString("color", null);
            style.alignString = c.optString("align", null);
            style.fontUrl = c.optString("font_url", null);
            style.fontFamily = c.optString("font", null);
            captionStyles.add(style);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public List<CaptionStyle> getCaptionStyles() {
        return captionStyles;
    }
}
