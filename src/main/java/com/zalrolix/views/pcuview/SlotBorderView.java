/*
 * A transparent frame that draws a slot border on its own canvas. setSlot stores the slot, size
 * and style, then invalidates, and each onDraw passes those values to a SlotRenderer.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.slot.DynamicSlot;

public class SlotBorderView extends FrameLayout {
    private static final String TAG = "SlotBorderView";
    /**
     * One renderer per view, reused on every draw.
     */
    private SlotRenderer borderRenderer = new SlotRenderer();
    private int width, height;
    private DynamicSlot slot;
    private SlotRenderer.BorderStyle borderStyle;

    /****************************** Constructor ************************************/
    public SlotBorderView(Context context) {
        this(context, null);
    }

    public SlotBorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlotBorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /********************************** Props **************************************/
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        setBackgroundResource(android.R.color.transparent);
        setLayoutTransition(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // slot and borderStyle stay null until setSlot is called; the renderer receives them as
        // they are.
        borderRenderer.drawBorder(canvas, slot, width, height, borderStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    public void setSlot(DynamicSlot slot, int width, int height,
                        SlotRenderer.BorderStyle borderStyle) {
        this.width = width;
        this.height = height;
        this.slot = slot;
        this.borderStyle = borderStyle;
        // Schedules a redraw so the new border is painted.
        invalidate();
    }
}
