/*
 * Draws a border around a content rectangle widened by a per-side bleed and darkens the rest of
 * the view with four half-transparent rectangles. setContentRect and setBleed only store values,
 * and onDraw recomputes every rectangle through updateRects on each pass. Callers must therefore
 * invalidate to see a change, and nothing is drawn until a content rectangle is set. getFrameRect
 * returns the border rectangle from the latest computation and is null before the first draw.
 */
package com.zalrolix.fplib.workflow.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FPLibManager;

public class EasierEditBorderView extends FrameLayout {
    /**
     * Computed once from the library's global context when the class loads, so all instances share
     * the same stroke width.
     */
    public static final float borderStroke = DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 4);
    public static final float defaultBleed = DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 50);
    private RectF contentRect, frameRect, topRect, bottomRect, leftRect, rightRect;
    /**
     * Zero on every side by default; setBleed stores the given object itself, so later changes to
     * that object show on the next draw.
     */
    private RectF bleed = new RectF(0,0,0,0);
    private Paint paint = new Paint();

    public EasierEditBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default, and this turns drawing back on.
        setWillNotDraw(false);
        invalidate();
    }

    public EasierEditBorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        invalidate();
    }

    public void setContentRect(RectF contentRect) { this.contentRect = contentRect; }

    public void setBleed(RectF bleed) { this.bleed = bleed; }

    // Computes the border around the content (plus bleed) and the four dimmed areas outside it.
    public void updateRects() {
        // The stroke is centred on this rectangle, so half the stroke is added outward to keep the
        // line's inner edge on the bled content edge. Example: content left 100, bleed 10 and
        // stroke 8 px give a frame left of 100 - 4 - 10 = 86, with the line spanning 82 to 90.
        frameRect = new RectF(
                contentRect.left - borderStroke/2 - bleed.left,
                contentRect.top - borderStroke/2 - bleed.top,
                contentRect.right + borderStroke/2 + bleed.right,
                contentRect.bottom + borderStroke/2 + bleed.bottom
        );
        RectF viewRect = new RectF(getLeft(), getTop(), getRight(), getBottom());
        // Outer edge of the stroke; continuing the example, its left is 100 - 8 - 10 = 82, which
        // is where the left mask stops.
        RectF innerBorderRect = new RectF(
               contentRect.left - borderStroke - bleed.left,
               contentRect.top - borderStroke - bleed.top,
               contentRect.right + borderStroke + bleed.right,
               contentRect.bottom + borderStroke + bleed.bottom
               );

        // The top and bottom masks span the full width, while the left and right ones fill only
        // the band between them, so the four never overlap.
        topRect = new RectF(
                viewRect.left,
                viewRect.top,
                viewRect.right,
                innerBorderRect.top
        );
        bottomRect = new RectF(
                viewRect.left,
                innerBorderRect.bottom,
                viewRect.right,
                viewRect.bottom
        );
        leftRect = new RectF(
                viewRect.left,
                innerBorderRect.top,
                innerBorderRect.left,
                innerBorderRect.bottom
        );
        rightRect = new RectF(
                innerBorderRect.right,
                innerBorderRect.top,
                viewRect.right,
                innerBorderRect.bottom
        );

    }

    public RectF getFrameRect() { return frameRect; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (contentRect == null) {
            return;
        }
        // Recomputed on every draw, so new content, bleed or view bounds take effect without a
        // separate call.
        updateRects();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(AppResources.color.edit_border));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderStroke);
        canvas.drawRect(frameRect, paint);

        // Black at half opacity.
        paint.setColor(Color.argb(128, 0, 0, 0));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(topRect, paint);
        canvas.drawRect(bottomRect, paint);
        canvas.drawRect(leftRect, paint);
        canvas.drawRect(rightRect, paint);
    }
}
