/*
 * Computes where a photo sits on the editing canvas and keeps that placement within bounds.
 * computeDefaultMeta and computeFitMeta fit the image into a target rectangle. setMeta turns a
 * relative ImageMeta into absolute canvas coordinates: offsets are fractions of the default rect's
 * size and scale is a multiple of the default scale. invertMeta performs the reverse conversion.
 * toMatrix builds the drawing Matrix from currentMeta, and clampToBounds maps the image through
 * it, enlarges and shifts it to cover the bleed rect, then writes the result back into
 * currentMeta. setImageSize must run before the compute methods, because they all read imageSize.
 */
package com.zalrolix.fplib.workflow.edit;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.zalrolix.fplib.FPLibManager;

public class MaskHelper extends PhotoEditHelperBase {
    
    @SuppressWarnings("unused")
	private static final String TAG = "a";
    
    @Override
    public void setImageSize(ImageDimensions size) {
        this.imageSize = size;
        this.cache = null;
    }
    
    /**
     * Fits the image into the display rect without bleed insets. Both outcomes of the alignment
     * ternary are VCenter, so the result is always vertically centred. The offset is the fitted
     * rect's top-left corner, and the scale is the fitted width over the image width: a 2000 px
     * wide image fitted into 500 px gives a scale of 0.25.
     */
    public ImageMeta computeFitMeta() {
        RectF displayRect = getCenteredRect();
        RectF imageRect = new RectF(0, 0, imageSize.getWidth(), imageSize.getHeight());
        
        ImageMeta meta = new ImageMeta();
        FillMode mode = getFillMode();
        VerticalAlign alignment = PhotoEditHelperBase.VerticalAlign.VCenter;
        meta.rect = calcProperRect(displayRect, imageRect, mode, isSelectSuqareSize(imageRect) && displayRect.width() < displayRect.height() ? PhotoEditHelperBase.VerticalAlign.VCenter : alignment);
        meta.offsetX = meta.rect.left;
        meta.offsetY = meta.rect.top;
        meta.scale = meta.rect.width() / imageSize.getWidth();
        meta.rotation = 0f;
        meta.flipHorizontal = false;
        meta.flipVertical = false;
        meta.mode = ImageMeta.DEFAULT_MODE;
        meta.extra = 0f;
        return meta;
    }
    
    @Override
    public ImageMeta computeDefaultMeta() {
        RectF displayRect = getBaseRect();
        RectF imageRect = new RectF(0, 0, imageSize.getWidth(), imageSize.getHeight());
        
        ImageMeta meta = new ImageMeta();
        FillMode mode = getFillMode();
        VerticalAlign alignment = (FPLibManager.getInstance().getConfig().isCenterVertically() ? PhotoEditHelperBase.VerticalAlign.VCenter : PhotoEditHelperBase.VerticalAlign.VTop);
        meta.rect = calcProperRect(displayRect, imageRect, mode, isSelectSuqareSize(imageRect) && displayRect.width() < displayRect.height() ? PhotoEditHelperBase.VerticalAlign.VCenter : alignment);
        meta.offsetX = meta.rect.left;
        meta.offsetY = meta.rect.top;
        meta.scale = meta.rect.width() / imageSize.getWidth();
        meta.rotation = 0f;
        meta.flipHorizontal = false;
        meta.flipVertical = false;
        meta.mode = ImageMeta.DEFAULT_MODE;
        meta.extra = 0f;
        return meta;
    }
    
    @Override
	public Matrix toMatrix(ImageMeta meta) {
        Matrix transform = new Matrix();
        if (meta.flipHorizontal) {
        	// Scaling by -1 followed by a shift by the width keeps the flipped image in 0..width:
        	// x=0 maps to width and x=width maps to 0.
        	transform.postScale(-1f, 1f); 
        	transform.postTranslate(imageSize.getWidth(), 0f);
        } 
        if (meta.flipVertical) {
        	transform.postScale(1f, -1f);
        	transform.postTranslate(0f, imageSize.getHeight());
        }
        transform.postScale(meta.scale, meta.scale);
        transform.postRotate((float) Math.toDegrees(meta.rotation), 0f, 0f);
        transform.postTranslate(meta.offsetX, meta.offsetY);
        return transform;
    }
    
    @Override
    public ImageMeta invertMeta() {
        ImageMeta meta = new ImageMeta();
        ImageMeta defaultMeta = computeDefaultMeta();
        meta.rect = currentMeta.rect;
        meta.offsetX = (currentMeta.offsetX - defaultMeta.offsetX) / defaultMeta.rect.width();
        meta.offsetY = (currentMeta.offsetY - defaultMeta.offsetY) / defaultMeta.rect.height();
        meta.scale = currentMeta.scale / defaultMeta.scale;
        meta.rotation = currentMeta.rotation;
        meta.flipHorizontal = currentMeta.flipHorizontal;
        meta.flipVertical = currentMeta.flipVertical;
        meta.mode = currentMeta.mode;
        meta.extra = currentMeta.extra;
        return meta;
    }
    
    @Override
    public void setMeta(ImageMeta meta) {
        if (meta == null) {
        	// With no stored meta, the placement falls back to the fit or default layout,
        	// depending on the same centre-vertically setting.
        	currentMeta = (FPLibManager.getInstance().getConfig().isCenterVertically()) ? computeFitMeta() : computeDefaultMeta();
        } else {
            currentMeta.extra = meta.extra;
            ImageMeta baseMeta = computeDefaultMeta();
            ImageMeta targetMeta = new ImageMeta();
            targetMeta.rect = baseMeta.rect;
            // Offsets are scaled by the default rect's size and added to the default offset,
            // undoing the division in invertMeta.
            targetMeta.offsetX = baseMeta.offsetX + meta.offsetX * baseMeta.rect.width();
            targetMeta.offsetY = baseMeta.offsetY + meta.offsetY * baseMeta.rect.height();
            targetMeta.scale = baseMeta.scale * meta.scale;
            // The angle goes through normalizeAngle before storage because clampToBounds compares
            // it against 0, π/2, π and 3π/2.
            targetMeta.rotation = normalizeAngle(meta.rotation);
            targetMeta.flipHorizontal = meta.flipHorizontal;
            targetMeta.flipVertical = meta.flipVertical;
            targetMeta.mode = meta.mode;
            targetMeta.extra = meta.extra;
            currentMeta = targetMeta;
        }
    }
    
    @Override
    public void clampToBounds() {
    	boolean isAlmostSquareBitmap = isAlmostSquareBitmap(imageSize.getWidth(), imageSize.getHeight());
    	RectF container = getBaseRect();
        RectF imageRect = new RectF(0f, 0f, imageSize.getWidth(), imageSize.getHeight());
        toMatrix(currentMeta).mapRect(imageRect);
        float factor = 1f;
        // For a near-square bitmap, a scale more than tolerance above the default is kept.
        // Otherwise the factor snaps the scale back to exactly the default, so the image cannot
        // shrink below it.
        if (isAlmostSquareBitmap) {
            ImageMeta defaultMeta = computeDefaultMeta();
            if (currentMeta.scale - defaultMeta.scale > tolerance) {
                factor = 1f;
            } else {
                factor = defaultMeta.scale / currentMeta.scale;
            }
        } else {
            float scaleRatio = calcScaleRatio(imageRect, container);
            // Other bitmaps are only ever enlarged, by the ratio that makes them cover the
            // container.
            factor = (scaleRatio > 1.0f) ? scaleRatio : 1f;
        }
        scaleRect(imageRect, factor);
        offsetInside(imageRect, container);
        
        // Because the rotation pivots on the image origin, that origin ends up at a different
        // corner of the mapped rect for each quarter turn: top-left, top-right, bottom-right,
        // bottom-left. A rotation matching none of the four leaves currentMeta untouched.
        if (angleEquals(currentMeta.rotation, (float) (Math.PI * 0f))) {
            currentMeta.offsetX = imageRect.left;
            currentMeta.offsetY = imageRect.top;
            currentMeta.scale *= factor;
        } else if (angleEquals(currentMeta.rotation, (float) (Math.PI * 0.5f))) {
            currentMeta.offsetX = imageRect.left + imageRect.width();
            currentMeta.offsetY = imageRect.top;
            currentMeta.scale *= factor;
        } else if (angleEquals(currentMeta.rotation, (float) (Math.PI * 1.0f))) {
            currentMeta.offsetX = imageRect.left + imageRect.width();
            currentMeta.offsetY = imageRect.top + imageRect.height();
            currentMeta.scale *= factor;
        } else if (angleEquals(currentMeta.rotation, (float) (Math.PI * 1.5f))) {
            currentMeta.offsetX = imageRect.left;
            currentMeta.offsetY = imageRect.top + imageRect.height();
            currentMeta.scale *= factor;
        }
    }
    
    @Override
    protected float calcScaleRatio(RectF imageRect, RectF containerRect) {
    	// Matches heights when the image is relatively wider than the container, and widths
    	// otherwise. Example: a 200x200 image in a 400x300 container has aspect 1 < 1.33, so the
    	// ratio is 400/200 = 2, giving 400x400, which covers both axes.
    	return (imageRect.width() / imageRect.height()) > (containerRect.width() / containerRect.height()) ? (containerRect.height() / imageRect.height()) : (containerRect.width() / imageRect.width());
    }
    
    @Override
    protected void scaleRect(RectF rect, float factor) {
        Matrix m = new Matrix();
        // Scales about the rect's centre; offsetInside then corrects the position.
        m.postTranslate(-rect.centerX(), -rect.centerY());
        m.postScale(factor, factor);
        m.postTranslate(rect.centerX(), rect.centerY());
        // mapRect writes the scaled bounds back into the passed rect in place.
        m.mapRect(rect);
    }
    
    @Override
    protected void offsetInside(RectF rect, RectF container) {
        if (rect.width() < container.width()) {
            if (rect.right > container.right) {
                rect.offset(container.right - rect.right, 0);
            } else if (rect.left < container.left) {
                rect.offset(container.left - rect.left, 0);
            }
        } else {
            if (rect.right < container.right) {
                rect.offset(container.right - rect.right, 0);
            } else if (rect.left > container.left) {
                rect.offset(container.left - rect.left, 0);
            }
        }
        if (rect.height() < container.height()) {
            if (rect.bottom > container.bottom) {
                rect.offset(0, container.bottom - rect.bottom);
            } else if (rect.top < container.top) {
                rect.offset(0, container.top - rect.top);
            }
        } else {
            if (rect.bottom < container.bottom) {
                rect.offset(0, container.bottom - rect.bottom);
            } else if (rect.top > container.top) {
                rect.offset(0, container.top - rect.top);
            }
        }
    }
    
    @Override
    protected RectF getBaseRect() {
        return getBleedRect();
    }
    
    @Override
    protected FillMode getFillMode() {
        getBaseRect();
        FillMode fillMode = FillMode.Fit;
        if(imageSize == null){
        	return fillMode;
        }
        return isAlmostSquareBitmap(imageSize.getWidth(), imageSize.getHeight()) ? FillMode.Fill : FillMode.Fill;
    }
    
    @Override
    protected RectF getBleedRect() {
        return new RectF((canvasSize.width - displaySize.width) / 2f + bleed.left, (canvasSize.height - displaySize.height) / 2f + bleed.top, (canvasSize.width - displaySize.width) / 2f + displaySize.width - bleed.right, (canvasSize.height - displaySize.height) / 2f + displaySize.height - bleed.bottom);
    }
    
    protected RectF getCenteredRect() {
        return new RectF((canvasSize.width - displaySize.width) / 2f, (canvasSize.height - displaySize.height) / 2f, (canvasSize.width - displaySize.width) / 2f + displaySize.width, (canvasSize.height - displaySize.height) / 2f + displaySize.height);
    }
}
