/*
 * Parses one layout entry of a template layer's JSON into its pictures, theme, backgrounds, paint
 * layers, photo slots, caption slots and masks, each list kept in JSON order. Lookups by name then
 * pick a background, photo slot or caption slot, and getCaptionArea turns a caption slot's default
 * colour into a text colour.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import android.graphics.Color;
import android.text.TextUtils;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.slot.DynamicSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskSlot;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One layout of a dynamic product: its size variant, sample and mask pictures, backgrounds,
 * painted layers, photo slots and caption slots (with the text colour of each caption area).
 */
public class DynamicLayout {

    /** The theme the layout belongs to. */
    public static class Theme {
        public final String id;

        Theme(String id) {
            this.id = id;
        }
    }

    /** The area of a caption: its text colour. */
    public static class CaptionArea {
        public final int textColor;

        CaptionArea(int textColor) {
            this.textColor = textColor;
        }
    }

    private final String key;
    private final String sizeVariant;
    private final String captionRectName;
    private final String sampleImage;
    private final String maskImage;
    private final boolean bleed;
    private final Theme theme;
    /**
     * A LinkedHashMap keeps the order in which keys come from the JSON, which decides the fallback
     * background.
     */
    private final HashMap<String, DynamicLayoutBackground> backgrounds = new LinkedHashMap<>();
    private final ArrayList<LayerItem> paintLayers = new ArrayList<>();
    private final ArrayList<DynamicSlot> slots = new ArrayList<>();
    private final ArrayList<MaskSlot> captionSlots = new ArrayList<>();
    private final ArrayList<MaskSlot> masks = new ArrayList<>();

    public DynamicLayout(String key, JSONObject json) {
        this.key = key;
        sizeVariant = json.optString("size_variant", null);
        // Defaults to the size variant, which may itself be null.
        captionRectName = json.optString("caption_rect", sizeVariant);
        sampleImage = json.optString("sample_image", null);
        maskImage = json.optString("mask_image", null);
        // False unless the JSON says otherwise.
        bleed = json.optBoolean("bleed", false);
        String themeId = json.optString("theme", null);
        // A missing or empty theme id gives no theme object rather than one with an empty id.
        theme = TextUtils.isEmpty(themeId) ? null : new Theme(themeId);
        JSONObject b = json.optJSONObject("backgrounds");
        // Backgrounds, layers, slots, captions and masks are each optional; a missing key just
        // leaves that collection empty.
        for (Iterator<String> i = b != null ? b.keys() : null; i != null && i.hasNext(); ) {
            String id = i.next();
            backgrounds.put(id, new DynamicLayoutBackground(id, b.optJSONObject(id)));
        }
        JSONArray a = json.optJSONArray("layers");
        for (int i = 0; a != null && i < a.length(); i++) {
            paintLayers.add(new LayerItem(a.optJSONObject(i)));
        }
        a = json.optJSONArray("slots");
        for (int i = 0; a != null && i < a.length(); i++) {
            // Each slot entry becomes a DynamicSlot whose canvas fields start at its ratios.
            slots.add(new DynamicSlot(a.optJSONObject(i)));
        }
        a = json.optJSONArray("captions");
        for (int i = 0; a != null && i < a.length(); i++) {
            // Caption and mask entries both become MaskSlot objects, kept in separate lists.
            captionSlots.add(new MaskSlot(a.optJSONObject(i)));
        }
        a = json.optJSONArray("masks");
        for (int i = 0; a != null && i < a.length(); i++) {
            masks.add(new MaskSlot(a.optJSONObject(i)));
        }
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return key;
    }

    public String getSizeVariantName() {
        return sizeVariant;
    }

    public String getSizeVariantId() {
        return sizeVariant;
    }

    public String getSizeVariantKey() {
        return sizeVariant;
    }

    public String getSizeKey() {
        return sizeVariant;
    }

    public String getCaptionRectName() {
        return captionRectName;
    }

    public String getSampleImage() {
        return sampleImage;
    }

    public String getMaskImage() {
        return maskImage;
    }

    public boolean hasBleed() {
        return bleed;
    }

    public Theme getTheme() {
        return theme;
    }

    /** The background of that id, else the first one (null without backgrounds). */
    public DynamicLayoutBackground getBackground(String id) {
        DynamicLayoutBackground background = id != null ? backgrounds.get(id) : null;
        // An unknown or null id falls back to the first background inserted, e.g. backgrounds {b1,
        // b2} with id "x" returns b1.
        if (background == null && !backgrounds.isEmpty()) {
            background = backgrounds.values().iterator().next();
        }
        return background;
    }

    public List<LayerItem> getPaintLayers() {
        return paintLayers;
    }

    public ArrayList<DynamicSlot> getSlots() {
        return slots;
    }

    public ArrayList<DynamicSlot> getPhotoSlots() {
        // Same live list as getSlots, so changes by a caller show in the layout.
        return slots;
    }

    public DynamicSlot getSlot(String name) {
        for (DynamicSlot slot : slots) {
            // Matches the slot name or its key, returning the first slot in list order that fits
            // either.
            if (TextUtils.equals(slot.name, name) || TextUtils.equals(slot.slotKey, name)) {
                return slot;
            }
        }
        return null;
    }

    public DynamicSlot findSlot(String name) {
        return getSlot(name);
    }

    public ArrayList<MaskSlot> getCaptionSlots() {
        return captionSlots;
    }

    public MaskSlot getCaptionSlot(String name) {
        for (MaskSlot slot : captionSlots) {
            // Like getSlot, a match on name or caption key, first in list order.
            if (TextUtils.equals(slot.name, name) || TextUtils.equals(slot.captionKey, name)) {
                return slot;
            }
        }
        return null;
    }

    public CaptionArea getCaptionArea(String name) {
        MaskSlot slot = getCaptionSlot(name);
        String color = slot != null ? slot.defaultColor : null;
        // Black when no caption slot matches or it has no colour; otherwise Color.parseColor reads
        // the string, e.g. "#FFFFFF" gives white, and throws IllegalArgumentException on a string
        // it can't parse.
        return new CaptionArea(TextUtils.isEmpty(color) ? Color.BLACK : Color.parseColor(color));
    }

    public ArrayList<MaskSlot> getMasks() {
        // Returned live, like the other lists.
        return masks;
    }
}
