package com.alnoro.jallator.workflow.pages.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Class that's responsible for showing the photo crop frame.
 *
 */
public class FrameView extends View {

    // Frame border width in pixel.
    private float borderWidth;

    // Outside mask color.
    private int maskColor;

    // Frame border color.
    private int borderColor;

    // Flag that indicates if the easel bleeding is needed.
    // If it's needed, the frame is drawn inside the content rect, inset by the easel bleeding width.
    private boolean needEaselBleeding = false;

    // The easel bleeding width.
    private float easelBleeding;

    // The easel bleeding frame color.
    private int easelBleedingColor;

    // The content area to be matted and framed.
    private RectF contentRect;

    // The rect the frame border is drawn on.
    private RectF frameRect;

    // The four surrounding mask areas.
    private RectF topRect;
    private RectF bottomRect;
    private RectF leftRect;
    private RectF rightRect;

    // The content rect inset by the easel bleeding width.
    private RectF bleedRect;

    // Flag that the photo has its own frame, so the border is drawn inside the content rect.
    private boolean hasPhotoFrame = false;

    // Grid settings.
    private int row = 0;
    /**
     * Row and column counts of the guide grid. A value of 0 or 1 draws no lines in that direction.
     */
    private int column = 0;

    // The paint used to draw border and masks.
    private Paint paint = new Paint();

    public FrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Gets the content rect. The content area is to be matted and framed.
     *
     * @return The content rect.
     */
    public RectF getContentRect() {
        return contentRect;
    }

    /**
     * Sets the content rect. The content area is to be matted and framed.
     *
     * @param contentRect
     *            The content rect.
     */
    public void setContentRect(RectF contentRect) {
        // Only stores the caller's rect object. The frame and mask rects are not rebuilt here, and
        // the view is not redrawn.
        this.contentRect = contentRect;
    }

    /**
     * Sets the hasPhotoFrame flag. This is a known photo frame, so the frame should show just around the image.
     */
    public void setHasPhotoFrameFlag(boolean hasFrame) {
        hasPhotoFrame = hasFrame;
    }

    /**
     * Gets the border width in pixel.
     *
     * @return The border width in pixel.
     */
    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * Sets the border width in pixel.
     *
     * @param borderWidth
     *            The border width in pixel.
     */
    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    /**
     * Gets the mask color.
     *
     * @return The mask color.
     */
    public int getMaskColor() {
        return maskColor;
    }

    /**
     * Sets the mask color.
     *
     * @param maskColor
     *            The mask color.
     */
    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    /**
     * Gets the border color.
     *
     * @return The border color.
     */
    public int getBorderColor() {
        return borderColor;
    }

    /**
     * Sets the border color.
     *
     * @param borderColor
     *            The border color.
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    /**
     * Sets the flag that indicates if the easel bleeding is needed. If it's needed, the frame is drawn inside the
     * content rect, inset by the easel bleeding width.
     *
     * @param needEaselBleeding
     *            The flag that indicates if the easel bleeding is needed.
     */
    public void setNeedEaselBleeding(boolean needEaselBleeding) {
        this.needEaselBleeding = needEaselBleeding;
    }

    /**
     * Sets the easel bleeding width.
     *
     * @param easelBleeding
     *            The easel bleeding width.
     */
    public void setEaselBleeding(float easelBleeding) {
        this.easelBleeding = easelBleeding;
    }

    /**
     * Sets the easel bleeding frame color.
     *
     * @param easelBleedingColor
     *            The easel bleeding frame color to set.
     */
    public void setEaselBleedingColor(int easelBleedingColor) {
        this.easelBleedingColor = easelBleedingColor;
    }

    /**
     * Gets the grid row count.
     *
     * @return The grid row count.
     */
    public int getRow() {
        return row;
    }

    /**
     * Sets the grid row count.
     *
     * @param row
     *            The grid row count to set.
     */
    public void setRow(int row) {
        this.row = row;
    }

    /**
     * Gets the grid column count.
     *
     * @return The grid column count.
     */
    public int getColumn() {
        return column;
    }

    /**
     * Sets the grid column.
     *
     * @param column
     *            The grid column count to set.
     */
    public void setColumn(int column) {
        this.column = column;
    }

    /**
     * Rebuilds the frame rect and the four mask rects from the current settings, so contentRect
     * must be set first. The stroke is centred on frameRect. As a result the border lies just
     * outside the content (or bleed) rect, and the masks start at its outer edge. Example: content
     * left 100 and border 4 give frameRect left 98, a stroke covering 96 to 100, and a masked edge
     * at 96. Call this again after changing any setting, because onDraw only computes these once.
     */
    public void computeFrameRects() {
        RectF contentAreaRect = null, maskedRect = null;

        if (needEaselBleeding) {
            // Store the easel bleeding area.
            bleedRect = new RectF(
                    contentRect.left + easelBleeding,
                    contentRect.top + easelBleeding,
                    contentRect.right - easelBleeding,
                    contentRect.bottom - easelBleeding
            );

            // The frame rect is centered on the edge of the bleed rect.
            frameRect = new RectF(
                    bleedRect.left - borderWidth / 2,
                    bleedRect.top - borderWidth / 2,
                    bleedRect.right + borderWidth / 2,
                    bleedRect.bottom + borderWidth / 2
            );

            // The mask rectangles extend to the view bounds.
            contentAreaRect = new RectF(0, 0, getWidth(), getHeight());

            // The area left unmasked, including the border.
            maskedRect = new RectF(
                    bleedRect.left - borderWidth,
                    bleedRect.top - borderWidth,
                    bleedRect.right + borderWidth,
                    bleedRect.bottom + borderWidth
            );
        } else if (hasPhotoFrame) {
            // The frame is inset by half the border width, so the whole stroke stays inside
            // contentRect. Both the mask bounds and the unmasked area are contentRect, so all four
            // mask rects have zero size and no mask shows.
            frameRect = new RectF(
                    contentRect.left + (borderWidth / 2),
                    contentRect.top + (borderWidth / 2),
                    contentRect.right - (borderWidth / 2),
                    contentRect.bottom - (borderWidth / 2)
            );

            // The mask rectangles are limited to the content rect.
            contentAreaRect = contentRect;

            // Nothing is left unmasked outside the content rect.
            maskedRect = contentAreaRect;
        } else {
            // The frame rect is centered on the edge of the content rect.
            frameRect = new RectF(
                    contentRect.left - (borderWidth / 2),
                    contentRect.top - (borderWidth / 2),
                    contentRect.right + (borderWidth / 2),
                    contentRect.bottom + (borderWidth / 2)
            );

            // The mask rectangles extend to the view bounds.
            contentAreaRect = new RectF(0, 0, getWidth(), getHeight());

            // The area left unmasked, including the border.
            maskedRect = new RectF(
                    contentRect.left - borderWidth,
                    contentRect.top - borderWidth,
                    contentRect.right + borderWidth,
                    contentRect.bottom + borderWidth
            );
        }

        // The top mask rectangle.
        topRect = new RectF(
                contentAreaRect.left,
                contentAreaRect.top,
                contentAreaRect.right,
                maskedRect.top
        );

        // The bottom mask rectangle.
        bottomRect = new RectF(
                contentAreaRect.left,
                maskedRect.bottom,
                contentAreaRect.right,
                contentAreaRect.bottom
        );

        // The left mask rectangle.
        leftRect = new RectF(contentAreaRect.left, maskedRect.top, maskedRect.left, maskedRect.bottom);

        // The right mask rectangle.
        rightRect = new RectF(
                maskedRect.right,
                maskedRect.top,
                contentAreaRect.right,
                maskedRect.bottom
        );
    }

    /**
     * Null until computeFrameRects has run, either directly or on the first draw after a content
     * rect is set.
     */
    public RectF getFrameRect() {
        return frameRect;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
  protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn, not even the mask, until a content rect is set.
        if (contentRect == null) {
            return;
        }

        // Rects are computed lazily and only once. While frameRect is non-null, later setter
        // changes are not picked up here.
        if (frameRect == null) {
            computeFrameRects();
        }

        // Draw the frame area.
        paint.setColor(borderColor);
        // The stroke straddles the frameRect edges, with half its width on each side.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        canvas.drawRect(frameRect, paint);

        // Drawing the grid.
        if (column > 0) {
            float rowWidth;
            for (int i = 1; i < column; i++) {
                rowWidth = frameRect.width() / column;
                RectF crossLine = new RectF(frameRect.left + (rowWidth * i) - borderWidth / 2, frameRect.top,
                        frameRect.left + (rowWidth * i) + borderWidth / 2, frameRect.bottom);
                canvas.drawRect(crossLine, paint);
            }
        }

        if (row > 0) {
            float columnHeight;
            // Rows work the same way: row - 1 horizontal lines at equal heights.
            for (int i = 1; i < row; i++) {
                columnHeight = frameRect.height() / row;
                RectF crossLine = new RectF(frameRect.left, frameRect.top + (columnHeight * i) - borderWidth / 2,
                        frameRect.right, frameRect.top + (columnHeight * i) + borderWidth / 2);
                canvas.drawRect(crossLine, paint);
            }
        }

        // Draw a mask around the matte area to give the illusion of a photo frame.
        paint.setStyle(Paint.Style.FILL);
        // Masks are drawn after the border and grid, so they cover anything drawn outside the
        // unmasked area.
        paint.setColor(maskColor);
        // Draw the top mask rectangle.
        canvas.drawRect(topRect, paint);

        // Draw the bottom mask rectangle.
        canvas.drawRect(bottomRect, paint);

        // Draw the left mask rectangle.
        canvas.drawRect(leftRect, paint);

        // Draw the right mask rectangle.
        canvas.drawRect(rightRect, paint);
    }
}
