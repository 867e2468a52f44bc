/*
 * Serializable holder of caption style values, read and written through public fields, with
 * defaults of empty text, "CENTER" alignment, black text color, a scale of 1 and zero padding,
 * line spacing and offsets.
 */
package com.zalrolix.screens.mydeals.upsell.base.basetemplate;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Style values of a template caption.
 */
public class CaptionStyle implements Serializable {
    public String slot;
    public String text = "";
    public String colorHex;
    public String alignString;
    public String fontUrl;
    public String fontFamily;
    public String shadowColor;
    public String italicStyle;
    public String outlineColor;
    public float paddingLeft = 0;
    public float paddingTop = 0;
    public float paddingRight = 0;
    public float paddingBottom = 0;
    public float lineSpacing = 0;
    /**
     * Held next to alignString as a separate field; nothing in this class keeps the two values in
     * step.
     */
    public String alignment = "CENTER";
    public boolean shadow;
    public boolean bold;
    public boolean underline;
    public int textColor = Color.BLACK;
    public float scale = 1.0f;
    public float offsetX = 0;
    public float offsetY = 0;
}
