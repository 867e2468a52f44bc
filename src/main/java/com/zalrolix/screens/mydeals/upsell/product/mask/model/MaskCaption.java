package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDMultiBaseCaption;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caption printed on a mask: text, colour, font name, align and its slot geometry.
 */
public class MaskCaption extends MDMultiBaseCaption {
    private boolean shown = true;

    public MaskCaption() {
        super();
    }

    public MaskCaption(JSONObject json) {
        super(json);
    }

    public MaskCaption copy() {
        MaskCaption copy = new MaskCaption(copyJson());
        copy.shown = shown;
        return copy;
    }

    public String getAlign() {
        return getAlignString();
    }

    public TextAlign getTextAlign() {
        TextAlign align = getAlignment();
        return align != null ? align : TextAlign.CENTER;
    }

    public String getFontName() {
        return data.optString("font_name");
    }

    public void setFontName(String name) throws JSONException {
        data.put("font_name", name);
    }

    public float getScale() {
        return getSlotScale();
    }

    public float getRotate() {
        return getSlotRotation();
    }

    /** True once the user typed or styled the caption. */
    public boolean isEdited() {
        return data.optBoolean("is_edited", false);
    }

    public void setEdited(boolean edited) throws JSONException {
        data.put("is_edited", edited);
    }

    /** A caption the user changed keeps its text when the template's default text changes. */
    public boolean isCustomized() {
        return isEdited();
    }

    /** The template's text: set only while the user has not edited the caption. */
    public void setDefaultText(String text) throws JSONException {
        if (!isEdited()) {
            setText(text);
        }
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) throws JSONException {
        this.shown = shown;
    }




}
