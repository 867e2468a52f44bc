package com.zalrolix.screens.mydeals.upsell.product.pillow.model;

import android.text.TextUtils;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption.TextAlign;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption.FontFamily;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The text printed on a pillow: its slot name, text (the template's default until the user types),
 * colour, font and alignment.
 */
public class PillowCaption implements Serializable {

    protected String name;
    protected String text = "";
    protected String defaultText = "";
    protected String color = "#000000";
    protected FontFamily font = FontFamily.Arial;
    protected TextAlign align = TextAlign.CENTER;
    protected boolean fixed;
    protected boolean edited;

    public PillowCaption() {
    }

    public PillowCaption(JSONObject json) {
        name = json.optString("name", null);
        defaultText = json.optString("str", json.optString("text", ""));
        text = defaultText;
        color = json.optString("color", color);
        font = FontFamily.fromValue(json.optString("font", null));
        TextAlign a = TextAlign.fromString(json.optString("align", null));
        align = a != null ? a : TextAlign.CENTER;
        fixed = json.optBoolean("fixed", false);
    }

    public PillowCaption copy() {
        PillowCaption c = new PillowCaption();
        c.name = name;
        c.text = text;
        c.defaultText = defaultText;
        c.color = color;
        c.font = font;
        c.align = align;
        c.fixed = fixed;
        c.edited = edited;
        return c;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    /** The user's text; the caption counts as edited from then on. */
    public void setText(String text) throws JSONException {
        this.text = text == null ? "" : text;
        edited = true;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public FontFamily getFont() {
        return font;
    }

    public void setFont(FontFamily font) {
        this.font = font;
    }

    public TextAlign getAlign() {
        return align;
    }

    public void setAlign(TextAlign align) {
        this.align = align;
    }

    /** A fixed caption is printed as the template has it; the user cannot change it. */
    public boolean isFixed() {
        return fixed;
    }

    /** True while the text is still the template's (the user has not typed another). */
    public boolean isDefaultText() {
        return !edited || TextUtils.equals(text, defaultText);
    }

    public boolean isPlaceholder() {
        return isDefaultText();
    }
}
