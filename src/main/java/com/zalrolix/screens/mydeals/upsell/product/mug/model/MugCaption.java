package com.zalrolix.screens.mydeals.upsell.product.mug.model;

import android.text.TextUtils;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption.TextAlign;


import org.json.JSONObject;

/**
 * The text printed on a mug: its slot name, text (the template's default until the user types),
 * colour, font and alignment.
 */
public class MugCaption {
    /** Font families the caption editors know by name. */
    public enum FontFamily {
        Arial("Arial");

        private final String value;

        FontFamily(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return value;
        }

        /** The family of that name; Arial for an unknown or missing one. */
        public static FontFamily fromValue(String value) {
            for (FontFamily f : values()) {
                if (f.value.equalsIgnoreCase(String.valueOf(value))) {
                    return f;
                }
            }
            return Arial;
        }
    }

    protected String name;
    protected String text = "";
    protected String defaultText = "";
    protected String color = "#000000";
    protected FontFamily font = FontFamily.Arial;
    protected TextAlign align = TextAlign.CENTER;
    protected boolean fixed;
    protected boolean edited;

    public MugCaption() {
    }

    public MugCaption(JSONObject json) {
        name = json.optString("name", null);
        defaultText = json.optString("str", json.optString("text", ""));
        text = defaultText;
        color = json.optString("color", color);
        font = FontFamily.fromValue(json.optString("font", null));
        TextAlign a = TextAlign.fromString(json.optString("align", null));
        align = a != null ? a : TextAlign.CENTER;
        fixed = json.optBoolean("fixed", false);
    }

    public MugCaption copy() {
        MugCaption c = new MugCaption();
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
    public void setText(String text) {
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
