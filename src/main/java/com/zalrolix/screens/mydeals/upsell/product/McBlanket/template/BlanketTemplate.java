/*
 * Builds one blanket design from catalogue JSON: scalar fields plus one BlanketSlot per entry of
 * "slots". The id is not read from the JSON. It is assigned later with setId and also serves as
 * the key of the design's item through getItemId. Size text, ratio type and slot lookup are all
 * derived from the parsed width, height and slots.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket.template;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One blanket design of the catalogue (McBlanketTemplateCache): its type (the family of designs it
 * belongs to), size in inches, sample and mask pictures, sort order and photo slots.
 */
public class BlanketTemplate {
    /**
     * Not final: it stays null until setId is called after construction.
     */
    private String id;
    private final String templateName;
    private final String templateType;
    public final int width;
    public final int height;
    private final String sampleUri;
    private final String maskUri;
    private final boolean padding;
    private final int sortOrder;
    private final ArrayList<BlanketSlot> slots = new ArrayList<>();

    public BlanketTemplate(JSONObject json) {
        templateName = json.optString("template_name");
        templateType = json.optString("type");
        // optInt gives 0 when a dimension is missing, so getSize would then read "0x0".
        width = json.optInt("width");
        height = json.optInt("height");
        sampleUri = json.optString("sample_image", null);
        maskUri = json.optString("mask_image", null);
        padding = json.optBoolean("padding", false);
        sortOrder = json.optInt("sort_order", 0);
        JSONArray a = json.optJSONArray("slots");
        // A missing "slots" array leaves the list empty rather than null.
        for (int i = 0; a != null && i < a.length(); i++) {
            slots.add(new BlanketSlot(a.optJSONObject(i)));
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The BlanketItem of the design is kept under the design's id. */
    public String getItemId() {
        return id;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getTemplateType() {
        return templateType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The print size, e.g. "50x60". */
    public String getSize() {
        // Width comes first: width 50 and height 60 give "50x60".
        return width + "x" + height;
    }

    public McBlanketTemplateCache.RatioType getRatio() {
        // The ratio class is decided by McBlanketTemplateCache from the parsed width and height.
        return McBlanketTemplateCache.getRatioType(width, height);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getSampleUri() {
        return sampleUri;
    }

    public String getMaskUri() {
        return maskUri;
    }

    public boolean hasPadding() {
        return padding;
    }

    public ArrayList<BlanketSlot> getSlots() {
        // Returns the live list, so changes made by a caller alter this template.
        return slots;
    }

    /**
     * Linear scan that returns the first slot with the id, or null when none matches.
     * TextUtils.equals accepts null on either side.
     */
    public BlanketSlot findSlot(String slotId) {
        for (BlanketSlot slot : slots) {
            if (TextUtils.equals(slot.slotId, slotId)) {
                return slot;
            }
        }
        return null;
    }
}
