package com.zalrolix.views.pcuview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A layer of a product canvas drawn in perspective: its content, laid out in the source rect, is
 * drawn onto the quad given by this view's corners moved by the corner offsets
 * (x0, y0, x1, y1, x2, y2, x3, y3 for top-left, top-right, bottom-right, bottom-left).
 */
public class DistortFrameLayout extends FrameLayout {

    private float[] cornerOffsets;
    private RectF sourceRect;
    private boolean needInterceptTouchEvent;

    public DistortFrameLayout(Context context) {
        super(context);
    }

    public void setDistortion(float[] cornerOffsets, RectF sourceRect) {
        this.cornerOffsets = cornerOffsets;
        this.sourceRect = sourceRect;
        invalidate();
    }

    /** Whether this layer takes the touches instead of its children. */
    public void setNeedInterceptTouchEvent(boolean intercept) {
        needInterceptTouchEvent = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return needInterceptTouchEvent || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (cornerOffsets == null || cornerOffsets.length < 8 || sourceRect == null || sourceRect.isEmpty()) {
            super.dispatchDraw(canvas);
            return;
        }
        float w = getWidth();
        float h = getHeight();
        float[] src = {sourceRect.left, sourceRect.top, sourceRect.right, sourceRect.top,
                sourceRect.right, sourceRect.bottom, sourceRect.left, sourceRect.bottom};
        float[] dst = {0, 0, w, 0, w, h, 0, h};
        for (int i = 0; i < dst.length; i++) {
            dst[i] += cornerOffsets[i];
        }
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        int save = canvas.save();
        canvas.concat(matrix);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
