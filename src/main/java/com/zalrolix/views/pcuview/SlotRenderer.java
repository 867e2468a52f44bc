package com.zalrolix.views.pcuview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.content.res.Resources;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.slot.DynamicSlot;

/**
 * Draws the border of the selected photo slot of a page: the slot rect (left, top, width, height
 * are fractions of the page) outlined, with the edges that line up with another slot in the
 * highlight colour.
 */
public class SlotRenderer {

    /** Which edges of the slot line up with another slot's edge. */
    public static class BorderStyle {
        public boolean left;
        public boolean top;
        public boolean right;
        public boolean bottom;

        public void reset() {
            left = false;
            top = false;
            right = false;
            bottom = false;
        }
    }

    private static final int BORDER_COLOR = Color.WHITE;
    private static final int ALIGNED_COLOR = 0xFF00B0FF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SlotRenderer() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * Resources.getSystem().getDisplayMetrics().density);
    }

    public void drawBorder(Canvas canvas, DynamicSlot slot, int width, int height, BorderStyle style) {
        if (slot == null || width <= 0 || height <= 0) {
            return;
        }
        RectF r = new RectF(slot.left * width, slot.top * height,
                (slot.left + slot.width) * width, (slot.top + slot.height) * height);
        edge(canvas, r.left, r.top, r.left, r.bottom, style != null && style.left);
        edge(canvas, r.left, r.top, r.right, r.top, style != null && style.top);
        edge(canvas, r.right, r.top, r.right, r.bottom, style != null && style.right);
        edge(canvas, r.left, r.bottom, r.right, r.bottom, style != null && style.bottom);
    }

    private void edge(Canvas canvas, float x0, float y0, float x1, float y1, boolean aligned) {
        paint.setColor(aligned ? ALIGNED_COLOR : BORDER_COLOR);
        canvas.drawLine(x0, y0, x1, y1, paint);
    }
}
