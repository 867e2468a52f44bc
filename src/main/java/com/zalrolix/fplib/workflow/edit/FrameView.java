/*
 * Draws a framing overlay for an editing area: a stroked border, masks over everything outside it,
 * and optionally an easel band and a warning icon. Callers set the content rectangle, widths,
 * colours and flags, and updateRects turns them into rectangles. onDraw calls updateRects only
 * while frameRect is still null, so after any later setter call the caller must run updateRects
 * again before redrawing. updateRects picks one of three layouts. Easel bleeding insets the border
 * inside the content and fills the gap, a photo frame keeps the border inside the content with
 * zero-area masks, and otherwise the border goes around the content.
 */
package com.zalrolix.fplib.workflow.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fplib.AppResources;

public class FrameView extends View {

    /**
     * contentRect holds the caller's object itself; frameRect is the centre line of the border
     * stroke.
     */
    private RectF contentRect, frameRect;
    private float borderWidth;
    private RectF maskTop, maskBottom, maskLeft, maskRight;
    /**
     * A border colour of 0 skips the border entirely, while a mask colour of 0 draws the masks
     * fully transparent.
     */
    private int maskColor, borderColor;
    private RectF innerRect, easelTop, easelBottom, easelLeft, easelRight;

    /**
     * Separate per-side insets, though setEaselBleeding gives all four the same value.
     */
    private float bleedLeft, bleedTop, bleedRight, bleedBottom;
    private int easelBleedingColor;
    private Bitmap warnIcon;
    private Rect warnSrcRect, warnDstRect;

    /**
     * Checked before hasPhotoFrame in updateRects, so when both flags are set the easel layout is
     * used.
     */
    private boolean needEaselBleeding = false;
    private boolean hasPhotoFrame = false;
    private Paint fillPaint = new Paint();
    private Paint warnPaint = new Paint();

    private boolean warnVisible = false;

    private Context context;

    public FrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public RectF getContentRect() {
        return contentRect;
    }

    public void setContentRect(RectF contentRect) {
        this.contentRect = contentRect;
    }

    public void setHasPhotoFrameFlag(boolean hasPhotoFrameFlag) {
        hasPhotoFrame = hasPhotoFrameFlag;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public int getMaskColor() {
        return maskColor;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setNeedEaselBleeding(boolean needEaselBleeding) {
        this.needEaselBleeding = needEaselBleeding;
    }

    /**
     * These insets are read only when needEaselBleeding is set.
     */
    public void setEaselBleeding(float easelBleeding) {
        this.bleedLeft = easelBleeding;
        this.bleedTop = easelBleeding;
        this.bleedRight = easelBleeding;
        this.bleedBottom = easelBleeding;
    }

    public void setWarnVisible(boolean warnVisible) {
        this.warnVisible = warnVisible;
    }

    public void setEaselBleedingColor(int easelBleedingColor) {
        this.easelBleedingColor = easelBleedingColor;
    }

    /**
     * contentRect must be non-null, since every branch reads it.
     */
    public void updateRects() {
        RectF viewRect;
        RectF innerBorderRect;
        if (needEaselBleeding) {
            // Example: content 0,0,400,300 with bleed 20 and border 4 gives inner 20,20,380,280,
            // frame 18,18,382,282 and outer stroke edge 16,16,384,284. The easel bands fill from
            // the content edge to that outer edge, and the masks, drawn later, cover everything
            // outside it, including those bands.
            innerRect = new RectF(contentRect.left + bleedLeft, contentRect.top + bleedTop, contentRect.right - bleedRight, contentRect.bottom - bleedBottom);
            frameRect = new RectF(innerRect.left - borderWidth / 2, innerRect.top - borderWidth / 2,
                    innerRect.right + borderWidth / 2, innerRect.bottom + borderWidth / 2);

            viewRect = new RectF(getLeft(), getTop(), getRight(), getBottom());
            innerBorderRect = new RectF(innerRect.left - borderWidth, innerRect.top - borderWidth,
                    innerRect.right + borderWidth, innerRect.bottom + borderWidth);

            // The top and bottom bands span the content width, and the side bands fill only
            // between them.
            easelTop = new RectF(contentRect.left, contentRect.top, contentRect.right, innerBorderRect.top);
            easelBottom = new RectF(contentRect.left, innerBorderRect.bottom, contentRect.right, contentRect.bottom);
            easelLeft = new RectF(contentRect.left, innerBorderRect.top, innerBorderRect.left, innerBorderRect.bottom);
            easelRight = new RectF(innerBorderRect.right, innerBorderRect.top, contentRect.right, innerBorderRect.bottom);

        } else if (hasPhotoFrame) {
            // The border is drawn inside the content; the masks collapse onto the content edges.
            frameRect =  new RectF(contentRect.left + borderWidth / 2, contentRect.top + borderWidth / 2,
                contentRect.right - borderWidth / 2, contentRect.bottom - borderWidth / 2);
            viewRect = contentRect;
            innerBorderRect = viewRect;
        } else {
            // Same arithmetic as the easel case without the inset: content left 100 with border 4
            // gives a frame left of 98 and an outer stroke edge of 96.
            frameRect = new RectF(contentRect.left - borderWidth / 2, contentRect.top - borderWidth / 2,
                    contentRect.right + borderWidth / 2, contentRect.bottom + borderWidth / 2);
            viewRect = new RectF(getLeft(), getTop(), getRight(), getBottom());
            innerBorderRect = new RectF(contentRect.left - borderWidth, contentRect.top - borderWidth,
                    contentRect.right + borderWidth, contentRect.bottom + borderWidth);
        }

        // The top and bottom masks span the full width, and the left and right ones fill only the
        // band between, so the four do not overlap.
        maskTop = new RectF(viewRect.left, viewRect.top, viewRect.right, innerBorderRect.top);
        maskBottom = new RectF(viewRect.left, innerBorderRect.bottom, viewRect.right, viewRect.bottom);
        maskLeft = new RectF(viewRect.left, innerBorderRect.top, innerBorderRect.left, innerBorderRect.bottom);
        maskRight = new RectF(innerBorderRect.right, innerBorderRect.top, viewRect.right, innerBorderRect.bottom);

        // Loaded once and kept, so later calls reuse the same bitmap.
        if (warnIcon == null) {
            warnIcon = ((BitmapDrawable) getResources().getDrawable(AppResources.drawable.frame_warning)).getBitmap();
        }
        // Warning icon sits in the bottom-right corner of the frame.
        warnSrcRect = new Rect(0, 0, warnIcon.getWidth(), warnIcon.getHeight());
        // A 20 dp square set 4 dp in from the frame's right and bottom edges, into which the whole
        // bitmap is scaled.
        warnDstRect = new Rect((int) (frameRect.right - DeviceUtils.dipToPixels(context, 20)) - DeviceUtils.dipToPixels(context, 4),
                (int) (frameRect.bottom - DeviceUtils.dipToPixels(context, 20)) - DeviceUtils.dipToPixels(context, 4),
                (int) (frameRect.right) - DeviceUtils.dipToPixels(context, 4) ,
                (int) (frameRect.bottom) - DeviceUtils.dipToPixels(context, 4));
    }

    public RectF getFrameRect() { return frameRect; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (contentRect == null) {
            return;
        }

        // The rectangles are computed only on the first draw after setup; later draws reuse them.
        if (frameRect == null) {
            updateRects();
        }

        if (borderColor != 0) {
            fillPaint.setColor(borderColor);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(borderWidth);
            canvas.drawRect(frameRect, fillPaint);
        }

        // The easel bands are drawn after the border and before the masks.
        if (needEaselBleeding) {
            fillPaint.setColor(easelBleedingColor);
            fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(easelTop, fillPaint);
            canvas.drawRect(easelBottom, fillPaint);
            canvas.drawRect(easelLeft, fillPaint);
            canvas.drawRect(easelRight, fillPaint);
        }

        // Drawn last, so the masks paint over the easel bands where they overlap.
        fillPaint.setColor(maskColor);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(maskTop, fillPaint);
        canvas.drawRect(maskBottom, fillPaint);
        canvas.drawRect(maskLeft, fillPaint);
        canvas.drawRect(maskRight, fillPaint);

        // warnIcon and its rectangles exist here because updateRects has run at least once before
        // this point.
        if (warnVisible) {
            canvas.drawBitmap(warnIcon, warnSrcRect, warnDstRect, warnPaint);
        }
    }
}
