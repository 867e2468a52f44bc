package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;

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

    /** A slot that is not held to a single line. */
    public boolean isMultiLine() {
        return maxLines != 1;
    }
}
