/*
 * Holds one photo slot read from layout JSON, with its page ratios, canvas position, pixel size,
 * shape options and resize handle state. The JSON constructor fills both the ratio fields and the
 * canvas fields from the same values, and copyFrom duplicates every field so a canvas copy can be
 * changed without touching the layout's slot.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.slot;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A photo slot of a dynamic layout. The ratios are its area as fractions of the page; left, top,
 * width and height are the same area as the canvas uses it (fractions, moved by the edges whose
 * handles are grabbed while the user resizes the slot).
 */
public class DynamicSlot {
    public String name;
    public String slotId;
    public String slotKey;
    public String sourceSlotName;
    public boolean ignoreSourceSlot;
    public boolean isPhoto = true;
    public float leftRatio;
    public float topRatio;
    public float widthRatio = 1;
    public float heightRatio = 1;
    public float left;
    public float top;
    public float width = 1;
    public float height = 1;
    public float x;
    public float y;
    /**
     * Pixel size from JSON, 0 when absent.
     */
    public int pixelWidth;
    public int pixelHeight;
    public float[] cornerRadii = new float[0];
    /**
     * Mode and style codes are read as plain ints with 0 as default.
     */
    public int fitMode;
    public int alignMode;
    public int shapeStyle;
    public int borderStyle;
    /** Which edges of the slot are grabbed while it is resized. */
    public boolean handleLeft;
    public boolean handleTop;
    public boolean handleRight;
    public boolean handleBottom;

    public DynamicSlot() {
    }

    public DynamicSlot(DynamicSlot other) {
        copyFrom(other);
    }

    public DynamicSlot(JSONObject json) {
        name = json.optString("name");
        // Id and key fall back to the name; optString gives an empty name when none is given, so
        // all three can be empty.
        slotId = json.optString("id", name);
        slotKey = json.optString("key", name);
        sourceSlotName = json.optString("source_slot", null);
        ignoreSourceSlot = json.optBoolean("ignore_source_slot", false);
        isPhoto = json.optBoolean("is_photo", true);
        leftRatio = (float) json.optDouble("left", 0);
        topRatio = (float) json.optDouble("top", 0);
        widthRatio = (float) json.optDouble("width", 1);
        heightRatio = (float) json.optDouble("height", 1);
        // Canvas fields start equal to the ratios, e.g. "left":0.1,"width":0.5 gives leftRatio,
        // left and x 0.1, widthRatio and width 0.5, and height 1.
        left = x = leftRatio;
        top = y = topRatio;
        width = widthRatio;
        height = heightRatio;
        pixelWidth = json.optInt("pixel_width", 0);
        pixelHeight = json.optInt("pixel_height", 0);
        fitMode = json.optInt("fit_mode", 0);
        alignMode = json.optInt("align_mode", 0);
        shapeStyle = json.optInt("shape_style", 0);
        borderStyle = json.optInt("border_style", 0);
        JSONArray r = json.optJSONArray("corner_radii");
        // An absent array yields zero radii, and the loop then reads nothing from the null array.
        cornerRadii = new float[r != null ? r.length() : 0];
        for (int i = 0; i < cornerRadii.length; i++) {
            cornerRadii[i] = (float) r.optDouble(i);
        }
        clearHandles();
    }

    public void copyFrom(DynamicSlot other) {
        name = other.name;
        slotId = other.slotId;
        slotKey = other.slotKey;
        sourceSlotName = other.sourceSlotName;
        ignoreSourceSlot = other.ignoreSourceSlot;
        isPhoto = other.isPhoto;
        leftRatio = other.leftRatio;
        topRatio = other.topRatio;
        widthRatio = other.widthRatio;
        heightRatio = other.heightRatio;
        left = other.left;
        top = other.top;
        width = other.width;
        height = other.height;
        x = other.x;
        y = other.y;
        pixelWidth = other.pixelWidth;
        pixelHeight = other.pixelHeight;
        // The radii array is cloned so the copies don't share it; all other fields are primitives
        // or strings.
        cornerRadii = other.cornerRadii.clone();
        fitMode = other.fitMode;
        alignMode = other.alignMode;
        shapeStyle = other.shapeStyle;
        borderStyle = other.borderStyle;
        // Handle flags are copied as well, so a copy made mid-resize keeps the grabbed edges.
        handleLeft = other.handleLeft;
        handleTop = other.handleTop;
        handleRight = other.handleRight;
        handleBottom = other.handleBottom;
    }

    /** No edge grabbed. */
    public void clearHandles() {
        handleLeft = false;
        handleTop = false;
        handleRight = false;
        handleBottom = false;
    }
}
