package com.zalrolix.screens.mydeals.upsell.product.pillow.template;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper;

import org.json.JSONObject;

/**
 * One pillow design of the catalogue's "templates": its pictures, whether it prints a caption and
 * the caption text it starts with; editInfo is the placement of the photo in the design while it is
 * being edited.
 */
public class PillowTemplate {
    /** The caption settings of the design. */
    public static class Config {
        public final String defaultCaption;

        Config(JSONObject json) {
            defaultCaption = json.optString("default_caption", json.optString("caption_text"));
        }
    }

    /** The design's own text (the dreamy pillows print it as given). */
    public static class Design {
        public final String captionText;

        Design(JSONObject json) {
            captionText = json.optString("caption_text", json.optString("default_caption"));
        }
    }

    private final String id;
    private final String imageUrl;
    private final String previewUrl;
    private final boolean captionEnabled;
    private final Config config;
    private final Design design;
    private MDPhotoEditHelper editInfo;

    public PillowTemplate(String id, JSONObject json) {
        this.id = id;
        imageUrl = json.optString("image_url");
        previewUrl = json.optString("preview_url");
        captionEnabled = json.optBoolean("caption_enabled", false);
        config = new Config(json);
        design = new Design(json);
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public boolean isCaptionEnabled() {
        return captionEnabled;
    }

    public Config getConfig() {
        return config;
    }

    public Design getDesign() {
        return design;
    }

    public MDPhotoEditHelper getEditInfo() {
        return editInfo;
    }

    public void setEditInfo(MDPhotoEditHelper editInfo) {
        this.editInfo = editInfo;
    }
}
