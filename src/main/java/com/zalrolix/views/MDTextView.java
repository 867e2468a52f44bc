package com.zalrolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;

/**
 * A TextView that draws in a caption font: the font's typeface and letter spacing, a fixed line
 * height and padding around the text slot.
 */
public class MDTextView extends AppCompatTextView {

    protected FontStyle wdFont;
    protected float lineHeight;
    protected float slotPadding;

    public MDTextView(Context context) {
        super(context);
    }

    public MDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWdFont(FontStyle font) {
        wdFont = font;
        if (font != null) {
            setTypeface(font.getTypeface());
        }
    }

    public FontStyle getWdFont() {
        return wdFont;
    }

    /** Letter spacing in ems. */
    public void setMyLetterSpacing(float spacing) {
        setLetterSpacing(spacing);
    }

    /** Height of one line in pixels; 0 leaves the font's own height. */
    public void setLineHeight(float height) {
        lineHeight = height;
        if (height > 0) {
            setLineSpacing(0f, 1f);
            float fontHeight = getPaint().getFontMetrics(null);
            if (fontHeight > 0) {
                setLineSpacing(height - fontHeight, 1f);
            }
        }
    }

    public float getLineHeightPx() {
        return lineHeight;
    }

    /** Gravity of the text, as Gravity flags. */
    public void setTextAlign(int gravity) {
        setGravity(gravity);
    }

    /** Padding in pixels on the left and right of the text. */
    public void setTextSlotPadding(float padding) {
        slotPadding = padding;
        setPadding((int) padding, getPaddingTop(), (int) padding, getPaddingBottom());
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
