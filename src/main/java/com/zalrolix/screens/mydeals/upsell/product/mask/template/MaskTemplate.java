/*
 * Parses one mask design from its JSON object, keeping the arrays "images", "palettes",
 * "photo_slots" and "slots" in their JSON order. A missing key leaves its field at a default and a
 * missing array leaves its list empty. The getters hand out the held lists, so changes made
 * through them change the design.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.template;

import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskSlot;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One mask design: its kind (category / mask type: how photo and caption sit on it), pictures,
 * colour choices, photo areas and caption slots.
 */
public class MaskTemplate {
    private final String id;
    private final String templateName;
    private final int category;
    private final int maskType;
    private final String maskImage;
    private final List<String> images = new ArrayList<>();
    private final List<MaskPalette> palettes = new ArrayList<>();
    private final ArrayList<MaskPhotoSlot> photoSlots = new ArrayList<>();
    private final ArrayList<MaskSlot> slots = new ArrayList<>();

    public MaskTemplate(String id, JSONObject json) {
        this.id = id;
        // A design without "template_name" is named by its id.
        templateName = json.optString("template_name", id);
        category = json.optInt("category", 1);
        // Without "category" the design gets 1, and "mask_type" falls back to the category, so
        // {"category": 3} gives mask type 3.
        maskType = json.optInt("mask_type", category);
        maskImage = json.optString("mask_image");
        // optJSONArray gives null for a missing or non-array value, which each loop guard stops at
        // before reading.
        JSONArray a = json.optJSONArray("images");
        for (int i = 0; a != null && i < a.length(); i++) {
            images.add(a.optString(i));
        }
        a = json.optJSONArray("palettes");
        for (int i = 0; a != null && i < a.length(); i++) {
            palettes.add(new MaskPalette(a.optJSONObject(i)));
        }
        a = json.optJSONArray("photo_slots");
        for (int i = 0; a != null && i < a.length(); i++) {
            photoSlots.add(new MaskPhotoSlot(a.optJSONObject(i)));
        }
        a = json.optJSONArray("slots");
        for (int i = 0; a != null && i < a.length(); i++) {
            slots.add(new MaskSlot(a.optJSONObject(i)));
        }
    }

    public String getId() {
        return id;
    }

    public String getTemplateName() {
        return templateName;
    }

    public int getCategory() {
        return category;
    }

    public int getMaskType() {
        return maskType;
    }

    public String getMaskImage() {
        return maskImage;
    }

    public List<String> getImages() {
        return images;
    }

    public List<MaskPalette> getPalettes() {
        return palettes;
    }

    public ArrayList<MaskPhotoSlot> getPhotoSlots() {
        return photoSlots;
    }

    public ArrayList<MaskSlot> getSlots() {
        return slots;
    }

    public MaskSlot getCaptionSlot() {
        return getSlot();
    }

    /** The caption slot (the first), null for a design without text. */
    public MaskSlot getSlot() {
        // Only the first slot counts as the caption slot; MaskItem.setTemplateId seeds a new
        // caption's text from it.
        return slots.isEmpty() ? null : slots.get(0);
    }
}
