/*
 * Adapts photo editing for upsell products on top of PhotoEditHelper. The constructors fit the
 * container to an aspect ratio and store the container, padding, view size, frame name and bitmap
 * size. They call resetMeta last, after all of these are set. computeDefaultMeta anchors the
 * default crop at the top of the bitmap. productType selects Fit for TSHIRT and Fill otherwise,
 * and that choice drives getFitScale and the TSHIRT branch of alignToCorner.
 */
package com.alnoro.jallator.workflow.pages.edit;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.alnoro.jallator.workflow.pages.upsell.UpsellProductRegistry.UpsellProductType;
import com.alnoro.wrenda.commonlibrary.model.SizeF;

public class TshirtPhotoEditHelper extends PhotoEditHelper {
    private UpsellProductType productType;

    public TshirtPhotoEditHelper() {
        super();
    }

    public TshirtPhotoEditHelper(String frameName, SizeF viewSize, SizeF containerSize, RectF padding, ImageSize bitmapSize) {
        float viewWidth = viewSize.width, viewHeight = viewSize.height;
        float containerWidth, containerHeight;

        // One container side is kept and the other is derived from the view ratio. A 1000x500
        // container is wider than a 300x300 view, so the width stays 1000 and the height becomes
        // 300*1000/300 = 1000.
        if (containerSize.width / containerSize.height > viewWidth / viewHeight) {
            containerWidth = containerSize.width;
            containerHeight = viewHeight * containerWidth / viewWidth;
        } else {
            containerHeight = containerSize.height;
            containerWidth = viewWidth * containerHeight / viewHeight;
        }
        setContainerSize(new SizeF(containerWidth, containerHeight));

        setPadding(padding);
        setViewSize(viewSize);
        setFrameName(frameName);

        setBitmapSize(bitmapSize);
        resetMeta();
    }

    public TshirtPhotoEditHelper(String frameName, float iw, float ih, SizeF containerSize, RectF padding, ImageSize bitmapSize) {
        // Matches the requested image orientation to the bitmap. A 20x10 bitmap with iw 8 and ih
        // 10 swaps them to 10x8.
        if ((bitmapSize.getWidth() > bitmapSize.getHeight() && iw < ih) ||
                (bitmapSize.getWidth() < bitmapSize.getHeight() && iw > ih)) {
            // Exchange width and height if bitmap is landscape and image is portrait, or bitmap is portrait and image is landscape.
            float tmp = ih;
            ih = iw;
            iw = tmp;
        }
        // Near-square bitmaps are forced to portrait, so 10x8 becomes 8x10, while 8x10 stays as it
        // is.
        if (isAlmostSquareBitmap(bitmapSize.getWidth(), bitmapSize.getHeight())) {
            if (iw > ih) {
                float temp = iw;
                iw = ih;
                ih = temp;
            }
        }
        float containerWidth, containerHeight;

        // This is the same fitting as the other constructor, using the possibly swapped iw and ih
        // as the target ratio.
        if (containerSize.width / containerSize.height > iw / ih) {
            containerWidth = containerSize.width;
            containerHeight = ih * containerWidth / iw;
        } else {
            containerHeight = containerSize.height;
            containerWidth = iw * containerHeight / ih;
        }
        setContainerSize(new SizeF(containerWidth, containerHeight));

        setPadding(padding);
        setViewSize(new SizeF(iw, ih));
        setFrameName(frameName);
        setBitmapSize(bitmapSize);
        resetMeta();
    }

    @Override
    public ImageMeta computeDefaultMeta() {
        RectF rectF = computeBaseRect();
        // The full bitmap bounds in bitmap pixels, which the crop is placed against.
        RectF safeRect = new RectF(0, 0, bitmapSize.getWidth(), bitmapSize.getHeight());
        ImageMeta m = new ImageMeta();
        m.cropRect = calcProperRect(rectF, safeRect, getScaleMode(), VerticalAnchor.VTop);
        m.offsetX = m.cropRect.left;
        m.offsetY = m.cropRect.top;
        // The zoom is the crop width relative to the bitmap. A 500-wide crop of a 2000-wide bitmap
        // gives 0.25.
        m.zoom = m.cropRect.width() / bitmapSize.getWidth();
        m.rotate = 0.0f;
        m.flipped = false;
        m.flippedV = false;
        m.filterEffect = ImageMeta.filterNone;
        m.frameWidth = 0.0f;
        return m;
    }

    @Override
    protected ScaleMode getScaleMode() {
        if (productType == UpsellProductType.TSHIRT) {
            return ScaleMode.Fit;
        }
        return ScaleMode.Fill;
    }

    @Override
    public void alignToCorner() {
        // T-shirts use their own alignment; other products use the default one.
        if (productType == UpsellProductType.TSHIRT) {
            RectF baseRect = computeBaseRect();

            float imageWidth = bitmapSize.getWidth(), imageHeight = bitmapSize.getHeight();
            RectF safeRect = new RectF(0, 0, imageWidth, imageHeight);

            // Get current matrix.
            Matrix m = buildMatrix(meta);
            // Maps the bitmap bounds through the current meta transform into base-rect space.
            m.mapRect(safeRect);

            ScaleMode scaleMode = getScaleMode();
            float zoom = 1.0f;
            // The one-pixel margin on both sides keeps rounding noise from triggering a re-zoom.
            if (scaleMode == ScaleMode.Fit
                    && baseRect.width() > safeRect.width() + 1.0f && baseRect.height() > safeRect.height() + 1.0f) {
                // Zoom to cover corner.
                RectF newSafeRect = calcProperRect(baseRect, safeRect, scaleMode, VerticalAnchor.VTop);
                zoom = getFitScale(safeRect, newSafeRect);
                safeRect = newSafeRect;
            } else {
                // Zoom only ever grows here. An areaScale of 1.5 zooms by 1.5, while 0.8 leaves
                // the zoom at 1.
                float areaScale = getFitScale(safeRect, baseRect);
                if (areaScale > 1.0f) {
                    zoom = areaScale;
                }
                scaleRect(safeRect, zoom);
                alignInside(safeRect, baseRect);
            }

            // The rotation is in radians. The offset goes to the corner of safeRect that matches
            // the rotation. An angle other than these four leaves meta untouched, and zoom
            // multiplies the existing meta.zoom.
            if (isNearlyEqual(meta.rotate, 0.0f)) {
                // Move to top-left.
                meta.offsetX = safeRect.left;
                meta.offsetY = safeRect.top;
                meta.zoom = meta.zoom * zoom;
            } else if (isNearlyEqual(meta.rotate, (float) (Math.PI / 2.0f))) {
                // Move to top-right.
                meta.offsetX = safeRect.left + safeRect.width();
                meta.offsetY = safeRect.top;
                meta.zoom = meta.zoom * zoom;
            } else if (isNearlyEqual(meta.rotate, (float) Math.PI)) {
                // Move to bottom-right.
                meta.offsetX = safeRect.left + safeRect.width();
                meta.offsetY = safeRect.top + safeRect.height();
                meta.zoom = meta.zoom * zoom;
            } else if (isNearlyEqual(meta.rotate, (float) (Math.PI * 3.0f / 2.0f))) {
                // Move to bottom-left.
                meta.offsetX = safeRect.left;
                meta.offsetY = safeRect.top + safeRect.height();
                meta.zoom = meta.zoom * zoom;
            }
        } else {
            super.alignToCorner();
        }
    }

    @Override
    protected float getFitScale(RectF safeRect, RectF rect) {
        float scale, safeAspect, rectAspect;
        safeAspect = safeRect.width() / safeRect.height();
        rectAspect = rect.width() / rect.height();
        if (getScaleMode() == ScaleMode.Fill) {
            if (safeAspect < rectAspect) {
                scale = rect.width() / safeRect.width();
            } else {
                scale = rect.height() / safeRect.height();
            }
        } else {
            if (safeAspect > rectAspect) {
                scale = rect.width() / safeRect.width();
            } else {
                scale = rect.height() / safeRect.height();
            }
        }
        return scale;
    }

    /**
     * Moves safeRect in place. When it is narrower than rect it is centred horizontally; when it
     * is shorter it is aligned to the top. Otherwise any edge gap is closed. A width of 100 inside
     * rect 0..300 moves its left edge to 100.
     */
    protected void alignInside(RectF safeRect, RectF rect) {
        if (safeRect.width() < rect.width()) {
            // align center
            float deltaX = (rect.width() - safeRect.width()) / 2;
            safeRect.offset(rect.left - safeRect.left + deltaX, 0);
        } else {
            if (safeRect.right < rect.right) {
                safeRect.offset(rect.right - safeRect.right, 0);
            } else if (safeRect.left > rect.left) {
                safeRect.offset(rect.left - safeRect.left, 0);
            }
        }

        if (safeRect.height() < rect.height()) {
            safeRect.offset(0, rect.top - safeRect.top);
        } else {
            if (safeRect.bottom < rect.bottom) {
                safeRect.offset(0, rect.bottom - safeRect.bottom);
            } else if (safeRect.top > rect.top) {
                safeRect.offset(0, rect.top - safeRect.top);
            }
        }
    }
}
