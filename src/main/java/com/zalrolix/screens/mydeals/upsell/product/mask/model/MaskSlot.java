package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;

import org.json.JSONObject;

/**
 * A text slot on a product: its area (x, y, width, height as fractions of the canvas), how much of
 * that height the text may fill, and the defaults a new caption in it starts with.
 */
public class MaskSlot {
    public float x;
    public float y;
    public float width;
    public float height;

    /** Share of the slot height the text may use (1 = all of it). */
    public float maxHeight = 1.0f;
    public float currentMaxHeight = 1.0f;
    /** Top offset that centres the used height in the slot. */
    public float verticalOffset;
    /** Space kept above and below the text, in pixels before scaling. */
    public float verticalPadding;
    /** Line spacing as a share of the font size. */
    public float lineSpacing;
    /** At most this many lines; 0 lets the text wrap freely. */
    public int maxLines;

    public String defaultStyle = "";
    public MDBaseCaption.TextAlign defaultAlignment = MDBaseCaption.TextAlign.CENTER;
    public float defaultFontSize;
    public float defaultLineSpacing;
    public int defaultMaxLines;
    public float defaultLetterSpacing;
    public String defaultText = "";

    public String name;
    /** The caption of the design this slot holds. */
    public String captionKey;
    /** The slot's text as the template gives it; placeholder is shown while it is empty. */
    public String text = "";
    public String placeholder = "";
    public String fontName;
    public String fontFamily;
    public String defaultColor;
    public int textColor = android.graphics.Color.BLACK;
    public boolean editable = true;
    public float letterSpacing;
    public float lineSpacingFactor = 1.0f;
    public float paddingScale;
    public float topRatio;
    /** Picture masking the slot (photo slots of the dynamic layouts). */
    public String maskPath;
    /** The slot area as fractions of the canvas (x, y, x + width, y + height). */
    public NormalizedRect normalizedRect;

    /** An area as fractions of the view: x, y, width, height. */
    public static class NormalizedRect {
        public float x;
        public float y;
        public float width;
        public float height;

        public NormalizedRect(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
    public boolean fixedWidth;
    /** The slot's key and font as the dynamic text page names them; centered = always centred text. */
    public String key;
    public String font;
    public String defaultFont;
    public boolean centered;
    /** Most characters the caption takes. */
    public int maxLength = 30;

    public MaskSlot() {
    }

    /** A slot of a template: "x", "y", "width", "height" (fractions) and the caption settings. */
    public MaskSlot(JSONObject json) {
        name = json.optString("name", null);
        captionKey = json.optString("caption_key", name);
        x = (float) json.optDouble("x", 0);
        y = (float) json.optDouble("y", 0);
        width = (float) json.optDouble("width", 1);
        height = (float) json.optDouble("height", 1);
        normalizedRect = new NormalizedRect(x, y, width, height);
        topRatio = y;
        text = json.optString("text", "");
        defaultText = text;
        placeholder = json.optString("placeholder", "");
        fontName = json.optString("font", null);
        fontFamily = fontName;
        defaultColor = json.optString("color", null);
        textColor = defaultColor != null ? android.graphics.Color.parseColor(defaultColor) : textColor;
        editable = json.optBoolean("editable", true);
        maxLines = json.optInt("max_lines", 0);
        lineSpacing = (float) json.optDouble("line_spacing", 0);
        letterSpacing = (float) json.optDouble("letter_spacing", 0);
        maskPath = json.optString("mask", null);
        fixedWidth = json.optBoolean("fixed_width", false);
        maxLength = json.optInt("max_length", maxLength);
        key = captionKey;
        font = fontName;
        defaultFont = fontName;
        centered = json.optBoolean("centered", false);
    }

    public boolean isFixedWidth() {
        return fixedWidth;
    }

    /** A slot that is not held to a single line. */
    public boolean isMultiLine() {
        return maxLines != 1;
    }
}
