package com.zalrolix.views;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDMultiBaseCaption;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskSlot;

import java.util.ArrayList;

/**
 * The caption text on a canvas: it shows the caption's text with its line breaks and, once touch
 * is enabled, follows a finger, moving the caption's slot with it. With limitOutOfBounds it stops
 * at the caption's area and reports the hit.
 */
public class TextTouchView extends MDTextView {

    public interface TextChangeListener {
        void textChanged(View view);
    }

    public interface TouchBoundsListener {
        void onTouchBounds();
    }

    /** A tap or long press on the caption. */
    public interface OnCaptionGestureListener {
        void onTap(View view);

        void onLongPress(View view);
    }

    /** The caption was pushed against the edge of its area (a haptic tick). */
    public interface OnHapticListener {
        void onHaptic();
    }

    /** Start, end and cancel of a touch on the caption. */
    public interface TouchActionListener {
        void onTouchStart();

        void onTouchEnd();

        void onTouchCancel();
    }

    private TouchActionListener touchActionListener;
    /** Extra line spacing of the font (a share of the line height). */
    private float fontLineSpace;

    public void setTouchActionListener(TouchActionListener listener) {
        touchActionListener = listener;
    }

    public void setFontLineSpace(float space) {
        fontLineSpace = space;
    }

    public float getFontLineSpace() {
        return fontLineSpace;
    }

    public boolean isMultiLine() {
        return slot != null && slot.isMultiLine();
    }

    /** The caption's own text laid out in its slot with its font. */
    public com.zalrolix.screens.mydeals.upsell.product.mask.CaptionLayout.CaptionLayoutResult getDefaultCaptionWidth() {
        return measureCaption(caption, getText() == null ? "" : getText().toString(), getWdFont());
    }

    private MDMultiBaseCaption caption;
    private MaskSlot slot;
    private float slotHeight;
    private ArrayList<Integer> lineBreaks;
    private boolean touchEnabled;
    private boolean limitOutOfBounds;
    private TextChangeListener textChangeListener;
    private TouchBoundsListener touchBoundsListener;
    private float lastX;
    private float lastY;

    public TextTouchView(Context context) {
        super(context);
    }

    public TextTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditCaption(MDMultiBaseCaption caption) {
        this.caption = caption;
        if (caption != null) {
            setLineBreaks(caption.getLineBreaks());
            refreshText();
        }
    }

    public void setSlot(MaskSlot slot) {
        this.slot = slot;
    }

    public MaskSlot getSlot() {
        return slot;
    }

    /** The height of one line slot in pixels: the text is drawn at that size, with the line height kept. */
    public void setSlotHeight(float slotHeight) {
        this.slotHeight = slotHeight;
        if (slotHeight > 0) {
            setTextSize(slotHeight);
            setLineHeight(getLineHeightPx());
        }
    }

    /** Character indices at which a new line starts. */
    public void setLineBreaks(ArrayList<Integer> lineBreaks) {
        this.lineBreaks = lineBreaks;
        refreshText();
    }

    public void setText(String text) {
        super.setText(withBreaks(text));
    }

    /** Shows the caption's text again with the current line breaks. */
    public void refreshText() {
        if (caption != null) {
            super.setText(withBreaks(caption.getText()));
        }
    }

    private String withBreaks(String text) {
        if (text == null || lineBreaks == null || lineBreaks.isEmpty()) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int start = 0;
        for (int end : lineBreaks) {
            if (end <= start || end > text.length()) continue;
            sb.append(text, start, end).append('\n');
            start = end;
        }
        return sb.append(text.substring(start)).toString();
    }

    /** Lays text out in the caption's slot with that font: the part that fits, and whether some was cut. */
    public com.zalrolix.screens.mydeals.upsell.product.mask.CaptionLayout.CaptionLayoutResult measureCaption(
            MDMultiBaseCaption caption, String text,
            com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle font) {
        com.zalrolix.screens.mydeals.upsell.product.mask.CaptionLayout layout = new com.zalrolix.screens.mydeals.upsell.product.mask.CaptionLayout();
        layout.text = text;
        layout.font = font;
        layout.fontSize = getTextSize();
        layout.config = slot;
        RectF area = caption != null ? caption.getSlotRect() : null;
        layout.bounds = area != null && area.width() > 0 ? area : new RectF(0, 0, getWidth(), getHeight());
        layout.autoFit = true;
        return layout.layout();
    }

    /** Width and height the current text takes with the current paint. */
    public SizeF measureText() {
        String text = getText() == null ? "" : getText().toString();
        float width = 0;
        for (String line : text.split("\n", -1)) {
            width = Math.max(width, getPaint().measureText(line));
        }
        int lines = TextUtils.isEmpty(text) ? 1 : text.split("\n", -1).length;
        float lineHeight = getLineHeightPx() > 0 ? getLineHeightPx() : getPaint().getFontSpacing();
        return new SizeF(width + getPaddingLeft() + getPaddingRight(), lines * lineHeight);
    }

    /** Measures and lays the view out at its text's size, so it can be drawn onto a canvas without a parent. */
    public void prepareLayout() {
        SizeF size = measureText();
        int width = (int) Math.ceil(size.width);
        int height = (int) Math.ceil(size.height);
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        layout(0, 0, width, height);
    }

    public void enableTouch() {
        touchEnabled = true;
    }

    public void disableTouch() {
        touchEnabled = false;
    }

    public void setLimitOutOfBounds(boolean limit) {
        limitOutOfBounds = limit;
    }

    public void setTextChangeListener(TextChangeListener listener) {
        textChangeListener = listener;
    }

    public void setTouchBoundsListener(TouchBoundsListener listener) {
        touchBoundsListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (touchActionListener != null) {
                    touchActionListener.onTouchStart();
                }
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                moveBy(event.getRawX() - lastX, event.getRawY() - lastY);
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                if (touchActionListener != null) {
                    touchActionListener.onTouchEnd();
                }
                if (textChangeListener != null) {
                    textChangeListener.textChanged(this);
                }
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (touchActionListener != null) {
                    touchActionListener.onTouchCancel();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Moves the view and the caption's slot; with limitOutOfBounds the move stops at the caption area. */
    private void moveBy(float dx, float dy) {
        if (caption == null || caption.getSlotRect() == null) {
            return;
        }
        RectF slotRect = caption.getSlotRect();
        RectF area = caption.getBaseRect();
        if (limitOutOfBounds && area != null && !area.isEmpty()) {
            float clampedX = Math.max(area.left - slotRect.left, Math.min(dx, area.right - slotRect.right));
            float clampedY = Math.max(area.top - slotRect.top, Math.min(dy, area.bottom - slotRect.bottom));
            if ((clampedX != dx || clampedY != dy) && touchBoundsListener != null) {
                touchBoundsListener.onTouchBounds();
            }
            dx = clampedX;
            dy = clampedY;
        }
        if (dx == 0 && dy == 0) {
            return;
        }
        caption.translateSlot(dx, dy);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            margins.leftMargin += Math.round(dx);
            margins.topMargin += Math.round(dy);
            setLayoutParams(margins);
        }
    }
}
