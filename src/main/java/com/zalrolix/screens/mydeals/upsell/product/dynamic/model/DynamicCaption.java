/*
 * Wraps caption JSON held in MDMultiBaseCaption's data object. It adds font family and an edited
 * flag as extra keys and turns the JSONExceptions of the base setters into printed stack traces.
 * copy builds a new caption from copyJson and then sets the base rect and clip bounds explicitly,
 * so the copy carries both.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.model;

import android.text.TextUtils;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDMultiBaseCaption;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The text of one caption slot of a dynamic product design (text, colour, font family, align and
 * the slot geometry of MDMultiBaseCaption), kept as the caption JSON of the design.
 */
public class DynamicCaption extends MDMultiBaseCaption {

    public DynamicCaption() {
        super();
    }

    public DynamicCaption(JSONObject json) {
        super(json);
    }

    public DynamicCaption copy() {
        DynamicCaption copy = new DynamicCaption(copyJson());
        copy.setBaseRect(getBaseRect());
        copy.setClipBounds(getClipBounds());
        return copy;
    }

    public JSONObject toJson() {
        return copyJson();
    }

    /** The slot name of the caption. */
    public String getName() {
        return getSlot();
    }

    public TextAlign getAlign() {
        TextAlign align = getAlignment();
        // A caption with no alignment reads as centred.
        return align != null ? align : TextAlign.CENTER;
    }

    @Override
    public void setAlign(String align) {
        // A failure leaves the alignment unset and only prints a stack trace.
        try {
            super.setAlign(align);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getFontFamily() {
        // Returns an empty string when no family is stored.
        return data.optString("font_family");
    }

    /**
     * Unlike the other setters, this one passes JSONException on to the caller.
     */
    public void setFontFamily(String family) throws JSONException {
        data.put("font_family", family);
    }

    public float getScale() {
        return getSlotScale();
    }

    public float getRotate() {
        return getSlotRotation();
    }

    public boolean hasText() {
        return !TextUtils.isEmpty(getText());
    }

    /** True once the user changed the text, font, colour or alignment. */
    public boolean isEdited() {
        // False when the key has never been written.
        return data.optBoolean("is_edited", false);
    }

    public void setEdited(boolean edited) {
        put("is_edited", edited);
    }

    @Override
    public void setText(String str) {
        try {
            super.setText(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setText(CharSequence str) throws JSONException {
        // Null becomes empty text, which makes hasText false. The String overload it calls
        // swallows JSON errors.
        setText(str == null ? "" : str.toString());
    }

    @Override
    public void setColor(String color) {
        try {
            super.setColor(color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for keys that have no base-class setter; errors are only printed.
     */
    private void put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
