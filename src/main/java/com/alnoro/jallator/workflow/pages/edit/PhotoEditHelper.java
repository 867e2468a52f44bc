/*
 * Holds the edit state of one photo placed in a frame and derives the rectangles and transforms
 * used to draw it. Layout inputs set through the setters (container size, padding, view size,
 * bitmap size, frame name) flow through computeBaseRect, computeFrameRect and calcProperRect to
 * give the frame area and the default crop, from which computeDefaultMeta builds a starting
 * ImageMeta. User actions (rotate, move, scale, flip, filter, frame toggle) change the shared meta
 * in place, buildMatrix turns it into a drawing Matrix, and alignToCorner pulls it back so the
 * bitmap covers the frame again. Relative metas store the transform against the default so it can
 * be reapplied after the layout changes, and face data from a cart item can shift the default crop
 * toward a face. The layout setters must run before any compute method, because those read the
 * size fields without null checks.
 */
package com.alnoro.jallator.workflow.pages.edit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.mode.WDFace;

import java.math.BigDecimal;
import java.util.List;

public class PhotoEditHelper {
    // The bitmap actual size info in pixels.
    protected ImageSize bitmapSize;

    /**
     * Set only through setFrameSize, which accepts it only when both sides are positive;
     * setBitmapSize clears it back to null.
     */
    protected SizeF frameSize;

    /** Tolerance for computing float values. Usually only for rotation angle. */
    protected static float tolerance = 0.01f;

    /**
     * A width/height ratio within ±0.1 of 1 counts as square, so 1100x1000 (1.1) qualifies and
     * 1200x1000 does not.
     */
    private static float squareTolerance = 0.1f;

    public static int noFilter = -1;

    /**
     * Size of the whole editing area in layout units; computeBaseRect subtracts padding from it,
     * and face detection centres on it.
     */
    private SizeF containerSize;

    /**
     * Only its aspect ratio matters here: computeFrameRect and computeFitRect fit a rect of this
     * shape into the base rect.
     */
    private SizeF viewSize;

    /**
     * Insets subtracted from containerSize on each side to form the base rect.
     */
    private RectF padding;

    /**
     * Key passed to getPhotoFrameThickness when applyFrame enables the frame; it must be set
     * before that call.
     */
    private String frameName;

    /**
     * Written only as a side effect of computeFrameRect when a frame is on, so it holds the
     * thickness from the most recent frame computation.
     */
    private float frameThickness;

    // Face Detection code.
    private PointF focusPoint = new PointF(-1, -1);
    /**
     * Set by setFromCartItem; when non-null, getMetaWithFaceDetection reads its x, y, width and
     * height as fractions of the fitted bitmap rect.
     */
    private WDFace face;
    private List<WDFace> faces;

    /**
     * How a bitmap is scaled into a target rect.
     */
    public enum ScaleMode {
        Fit, // the whole bitmap is fit
        Fill, // the view is fully filled
    }

    /**
     * Consumed by calcProperRect after scaling: VTop moves the scaled rect so its top equals the
     * target's top, while VCenter leaves it centred as scaled.
     */
    public enum VerticalAnchor {
        VTop, // The vertical anchor for placing the scaled bitmap is at the top.
        VCenter, // Anchor at the center.
    }

    /** Transform information of one image. */
    public static class ImageMeta implements Parcelable {
        /**
         * These values are the ones stored in filterEffect; setFilterEffect stores any int without
         * checking it against them.
         */
        public static int filterNone = 0;
        public static int filterGray = 1;
        public static int filterSepia = 2;

        /**
         * Left null by the no-argument constructor and filled by computeDefaultMeta; the copy
         * constructor builds a new RectF from the other meta's rect.
         */
        public RectF cropRect;

        /** Offset x in pixels. */
        public float offsetX;
        /** Offset y in pixels. */
        public float offsetY;
        /** Zoom factor. */
        public float zoom;
        /** Rotation in radians. */
        public float rotate;
        /** Do we flip the photo? */
        public boolean flipped;

        /**
         * Vertical flip, applied in buildMatrix after the horizontal flip and before zoom,
         * rotation and offset.
         */
        public boolean flippedV;

        /** Use this for quick detecting whether frame is on. */
        public float frameWidth;

        /*
         * the filter value: 0: no filter 1: gray 2: sepia
         */
        public int filterEffect;

        /**
         * The identity transform: no offset, zoom 1, no rotation, flip, filter or frame.
         */
        public ImageMeta() {
            offsetX = 0;
            offsetY = 0;
            zoom = 1;
            rotate = 0;
            flipped = false;
            flippedV = false;
            frameWidth = 0;
            filterEffect = filterNone;
        }

        /**
         * Copies every field; cropRect gets its own RectF, so later changes to the copy's rect do
         * not reach the source.
         */
        public ImageMeta(ImageMeta other) {
            offsetX = other.offsetX;
            offsetY = other.offsetY;
            zoom = other.zoom;
            rotate = other.rotate;
            flipped = other.flipped;
            flippedV = other.flippedV;
            frameWidth = other.frameWidth;
            filterEffect = other.filterEffect;
            this.cropRect = new RectF(other.cropRect);
        }

        // This will return whether the imagemeta equals to the default value
        public boolean isDefault(boolean checkzoomrotateonly) {

            // Zoom is rounded half-up to two decimals before comparing, so a zoom of 0.996 rounds
            // to 1.00 and still counts as default; rotations smaller than 0.001 radians are
            // treated as zero. Neither branch looks at frameWidth.
            BigDecimal zoomdec = new BigDecimal(this.zoom);
            zoomdec = zoomdec.setScale(2, BigDecimal.ROUND_HALF_UP);
            float zoom = zoomdec.floatValue();
            float rotate = Float.compare(Math.abs(this.rotate), 0.001f) >= 0 ? this.rotate : 0;

            if (checkzoomrotateonly) {
                return (Float.compare(zoom, 1) == 0 && Float.compare(rotate, 0) == 0 && !flipped
                        && !flippedV && filterEffect == filterNone);
            } else {
                return (Math.abs(offsetX) < 0.001f && Math.abs(offsetY) < 0.001f
                        && Float.compare(zoom, 1) == 0 && Float.compare(rotate, 0) == 0 && !flipped
                        && !flippedV && filterEffect == filterNone);

            }
        }

        /**
         * Same threshold as hasFrame: a width of 0.01 or less counts as no frame.
         */
        public boolean hasFrameThickness() {
            return frameWidth > tolerance;
        }

        /** Description. */
        @Override
        public String toString() {
            String retVal = "offsetX:" + offsetX + " offsetY:" + offsetY + " zoom:" + zoom
                    + " rotate:" + rotate + " flipped:" + flipped + " flippedV:" + flippedV
                    + " filterEffect:" + filterEffect + "frameW:" + frameWidth;
            return retVal;
        }

        /**
         * Rebuilds an instance through the Parcel constructor, which reads the fields in the order
         * writeToParcel writes them.
         */
        public static final Creator<ImageMeta> CREATOR = new Creator<ImageMeta>() {
            @Override
            public ImageMeta createFromParcel(Parcel in) {
                return new ImageMeta(in);
            }

            @Override
            public ImageMeta[] newArray(int size) {
                return new ImageMeta[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match the read order in ImageMeta(Parcel); booleans go out
            // as single bytes, 1 for true and 0 for false.
            dest.writeParcelable(cropRect, flags);
            dest.writeFloat(offsetX);
            dest.writeFloat(offsetY);
            dest.writeFloat(zoom);
            dest.writeFloat(rotate);
            dest.writeByte((byte) (flipped ? 1 : 0));
            dest.writeByte((byte) (flippedV ? 1 : 0));
            dest.writeFloat(frameWidth);
            dest.writeInt(filterEffect);
        }

        protected ImageMeta(Parcel in) {
            // Reads in exactly the order writeToParcel wrote; any nonzero byte is read as true.
            cropRect = (RectF) in.readParcelable(RectF.class.getClassLoader());
            offsetX = in.readFloat();
            offsetY = in.readFloat();
            zoom = in.readFloat();
            rotate = in.readFloat();
            flipped = in.readByte() != 0;
            flippedV = in.readByte() != 0;
            frameWidth = in.readFloat();
            filterEffect = in.readInt();
        }
    }

    /**
     * The current transform. Rotate, move, scale, flip, filter and frame calls change this object
     * in place, while resetMeta, applyRelativeMeta and applyFaceDetection replace it, so a
     * reference taken from getMeta earlier stops tracking edits after a replacement.
     */
    protected ImageMeta meta = new ImageMeta();

    /**
     * computeFrameRect treats this weight as a length in viewSize units and rescales it to the
     * frame rect by the ratio of the fitted rect's longer side to the view's longer side.
     */
    public static float getPhotoFrameThickness(String frameId) {
        return SizeCatalog.sharedController().getSizeWeight(frameId);
    }

    /**
     * Stored as given with no check; computeBaseRect and getMetaWithFaceDetection read it
     * directly.
     */
    public void setContainerSize(SizeF containerSizeInUnit) {
        containerSize = containerSizeInUnit;
    }

    public void setPadding(RectF paddingInUnit) {
        padding = paddingInUnit;
    }

    public void setViewSize(SizeF viewSize) {
        this.viewSize = viewSize;
    }

    public void setFrameName(String frameName) {
        this.frameName = frameName;
    }

    /**
     * Takes int pixel sizes but stores them as floats, because setFrameSize may later write a
     * non-integer width straight into the field.
     */
    public static class ImageSize {
        private float width = 0;
        private float height = 0;

        public ImageSize(int width, int height) {
            setWidth(width);
            setHeight(height);
        }

        public float getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public float getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    public ImageSize getBitmapSize() {
        return bitmapSize;
    }

    /**
     * Clearing frameSize means setFrameSize has to be called again after every new bitmap size.
     */
    public void setBitmapSize(ImageSize size) {
        bitmapSize = size;
        frameSize = null;
    }

    public void setFrameSize(SizeF frameSize) {
        // Only a frame size with both sides positive is accepted, and the bitmap width is then
        // forced to the frame's aspect. For a 4000x3000 bitmap and a 4x6 frame (ratio 0.667), the
        // width becomes 3000 × 0.667 = 2000. This changes the ImageSize object passed to
        // setBitmapSize.
        if (frameSize != null && 0 < Float.compare(frameSize.width, 0)
                && 0 < Float.compare(frameSize.height, 0)) {
            this.frameSize = frameSize;
            if (bitmapSize != null 
                    && Float.compare(bitmapSize.width, 0f) > 0
                    && Float.compare(bitmapSize.height, 0f) > 0) {
                float bitmapFrameRatio = bitmapSize.width / bitmapSize.height;
                float frameRatio = frameSize.width / frameSize.height;
                if (Float.compare(bitmapFrameRatio, frameRatio) != 0) {
                    // If the frame ratio differs from the bitmap ratio,
                    // adjust the bitmap width to match the frame ratio.
                    bitmapSize.width = bitmapSize.height * frameRatio;
                }
            }
        }
    }

    /**
     * Returns 0 when the frame is off; otherwise the value computeFrameRect last stored, which can
     * be stale if no frame rect has been computed since the frame was enabled.
     */
    public float getFrameThickness() {
        if (!hasFrame()) {
            return 0f;
        }
        return frameThickness;
    }

    public boolean hasFrame() {
        return (meta.frameWidth > tolerance);
    }

    public ImageMeta getMeta() {
        return meta;
    }

    /**
     * Recomputed on every call, which also refreshes frameThickness as a side effect.
     */
    public RectF getFrameRect() {
        return computeFrameRect();
    }

    public RectF getFitRect() {
        return computeFitRect();
    }

    /**
     * Build the default image meta.
     * <p />
     * This is not calculating the real meta for the current image. It's how
     * the image looks ideally fitting to the frame, with zero rotation, no
     * flipping, no filter and no frame.
     * 
     * @return Default image meta.
     */
    public ImageMeta computeDefaultMeta() {
        // The frame rect already includes the frame inset when meta.frameWidth is set, so the
        // default crop shrinks with the frame. Scale mode and anchor each recompute the frame rect
        // internally.
        RectF frameRect = computeFrameRect();
        RectF bmpRect = new RectF(0.0f, 0.0f, bitmapSize.getWidth(), bitmapSize.getHeight());

        ImageMeta retVal = new ImageMeta();
        retVal.cropRect = calcProperRect(frameRect, bmpRect, getScaleMode(), getAnchor());
        retVal.offsetX = retVal.cropRect.left;
        retVal.offsetY = retVal.cropRect.top;
        // Zoom is the crop width over the bitmap width; for a 2000-pixel bitmap filling a 500-wide
        // crop it is 0.25.
        retVal.zoom = retVal.cropRect.width() / bitmapSize.getWidth();
        retVal.rotate = 0;
        retVal.flipped = false;
        retVal.flippedV = false;
        retVal.filterEffect = ImageMeta.filterNone;
        retVal.frameWidth = 0;
        return retVal;
    }

    public void resetMeta() {
        meta = computeDefaultMeta();
    }

    /**
     * Compute the transform matrix from the meta info.
     * 
     * @param meta
     *            An ImageMeta.
     * @return The transform matrix for constructing a paint object.
     */
    public Matrix buildMatrix(ImageMeta meta) {
        // Steps are applied in order: flips, uniform zoom, rotation about the origin, then
        // translation. The offset is therefore where the bitmap's own (0,0) corner lands after
        // rotation, which is why alignToCorner writes a different corner for each quarter turn.
        Matrix m = new Matrix();

        if (meta.flipped) {
            // Mirroring about x = 0 moves the bitmap to negative x; translating by the bitmap
            // width puts it back into 0..width, so flipping does not change the offset.
            m.postScale(-1.0f, 1.0f);
            m.postTranslate(bitmapSize.getWidth(), 0);
        }
        if (meta.flippedV) {
            m.postScale(1.0f, -1.0f);
            m.postTranslate(0, bitmapSize.getHeight());
        }

        m.postScale(meta.zoom, meta.zoom);
        m.postRotate((float) Math.toDegrees(meta.rotate), 0.0f, 0.0f);
        m.postTranslate(meta.offsetX, meta.offsetY);
        return m;
    }

    /**
     * Convert the global meta to relative to the frame meta.
     * 
     * @return A new image meta that is relative.
     */
    public ImageMeta toRelativeMeta() {
        // Calulate everything relative to the default meta.
        ImageMeta relativeMeta = new ImageMeta();
        // Offsets become fractions of the default crop size and zoom a ratio to the default zoom.
        // With a default crop 400 wide at x = 50 and an offset of 90, relative offsetX is (90 −
        // 50) / 400 = 0.1. Rotation, flips, filter and frame width are copied unchanged.
        ImageMeta defaultMeta = computeDefaultMeta();

        relativeMeta.cropRect = meta.cropRect;
        relativeMeta.offsetX = (meta.offsetX - defaultMeta.offsetX) / defaultMeta.cropRect.width();
        relativeMeta.offsetY = (meta.offsetY - defaultMeta.offsetY) / defaultMeta.cropRect.height();
        relativeMeta.zoom = meta.zoom / defaultMeta.zoom;
        relativeMeta.rotate = meta.rotate;
        relativeMeta.flipped = meta.flipped;
        relativeMeta.flippedV = meta.flippedV;
        relativeMeta.filterEffect = meta.filterEffect;
        relativeMeta.frameWidth = meta.frameWidth;
        return relativeMeta;
    }

    /**
     * Apply a relative meta from the frame.
     * 
     * @param relativeMeta
     *            A meta that is relative to the frame meta.
     */
    public void applyRelativeMeta(ImageMeta relativeMeta) {
        // The frame width is set first because computeDefaultMeta reads it through hasFrame and
        // computeFrameRect; without this step the default would be computed for the previous frame
        // state.
        meta.frameWidth = relativeMeta.frameWidth;

        ImageMeta defaultMeta = computeDefaultMeta();
        ImageMeta trueMeta = new ImageMeta();

        trueMeta.cropRect = defaultMeta.cropRect;
        // Inverse of toRelativeMeta: a relative offsetX of 0.1 against a default crop 400 wide
        // starting at x = 50 gives 50 + 0.1 × 400 = 90.
        trueMeta.offsetX = defaultMeta.offsetX + relativeMeta.offsetX
                * defaultMeta.cropRect.width();
        trueMeta.offsetY = defaultMeta.offsetY + relativeMeta.offsetY
                * defaultMeta.cropRect.height();
        trueMeta.zoom = defaultMeta.zoom * relativeMeta.zoom;
        trueMeta.rotate = normalizeAngle(relativeMeta.rotate);
        trueMeta.flipped = relativeMeta.flipped;
        trueMeta.flippedV = relativeMeta.flippedV;
        trueMeta.filterEffect = relativeMeta.filterEffect;
        trueMeta.frameWidth = relativeMeta.frameWidth;
        // The whole meta is replaced, so references from an earlier getMeta call no longer follow
        // edits.
        meta = trueMeta;
    }

    public void rotateCounterClockwise() {
        // Compute rotation pivot point.
        RectF frame = computeFrameRect();
        PointF p = new PointF(frame.centerX(), frame.centerY());

        // Compute rotation.
        Matrix m = new Matrix();
        m.postTranslate(-p.x, -p.y);
        // In Android's y-down coordinates a negative angle turns counter-clockwise on screen; the
        // rotate field drops by π/2 to match, normalized into [0, 2π).
        m.postRotate(-90.0f);
        m.postTranslate(p.x, p.y);

        float[] pos = {meta.offsetX, meta.offsetY};
        m.mapPoints(pos);
        meta.offsetX = pos[0];
        meta.offsetY = pos[1];
        meta.rotate = normalizeAngle((float) (meta.rotate - Math.PI / 2.0));
    }

    public void rotateClockwise() {
        // Compute rotation pivot point.
        RectF frame = computeFrameRect();
        PointF p = new PointF(frame.centerX(), frame.centerY());

        // compute rotation.
        Matrix m = new Matrix();
        m.postTranslate(-p.x, -p.y);
        m.postRotate(90.0f);
        m.postTranslate(p.x, p.y);

        float[] pos = {meta.offsetX, meta.offsetY};
        m.mapPoints(pos);
        meta.offsetX = pos[0];
        meta.offsetY = pos[1];
        meta.rotate = normalizeAngle((float) (meta.rotate + Math.PI / 2.0));
    }

    //以frame的中心点为界，计算旋转后的偏移点
    public PointF getRotatedOffset(float radian) {
        // Only computes the point; meta is not changed. A positive radian turns counter-clockwise,
        // the same direction as rotateCounterClockwise.
        RectF frame = computeFrameRect();
        PointF p = new PointF(frame.centerX(), frame.centerY());

        Matrix m = new Matrix();
        m.postTranslate(-p.x, -p.y);
        m.postRotate((float) -Math.toDegrees(radian));
        m.postTranslate(p.x, p.y);

        float[] pos = {meta.offsetX, meta.offsetY};
        m.mapPoints(pos);
        return new PointF(pos[0], pos[1]);
    }

    public void moveBy(float dx, float dy) {
        // Deltas are in the same coordinate space as the offsets, which is the space of the frame
        // and base rects.
        meta.offsetX += dx;
        meta.offsetY += dy;
    }

    /**
     * Scale the photo around a pivot point as well as a scale factor.
     * 
     * @param pivot
     *            The pivot point to scale the bitmap.
     * @param sc
     *            Scale factor.
     */
    public void scaleAroundPoint(PointF pivot, float sc) {
        // Scale around the pivot point.
        Matrix m = new Matrix();
        // Keeps the pivot fixed on screen: with the pivot at (100,100), the offset at (0,0) and sc
        // = 2, the offset moves to (−100,−100) and zoom doubles.
        m.postTranslate(-pivot.x, -pivot.y);
        m.postScale(sc, sc);
        m.postTranslate(pivot.x, pivot.y);

        float pos[] = {meta.offsetX, meta.offsetY};

        m.mapPoints(pos);
        meta.offsetX = pos[0];
        meta.offsetY = pos[1];
        meta.zoom *= sc;
    }

    /**
     * Apply frame thickness or reset to no thickness.
     * 
     * @param enabled
     *            If it's true, apply the default frame thickness.
     * @return The applied frame thickness
     */
    public float applyFrame(boolean enabled) {
        if (enabled) {
            // frameName must already be set; the thickness comes from the size catalog weight for
            // that name.
            meta.frameWidth = getPhotoFrameThickness(frameName);
        } else {
            meta.frameWidth = 0;
        }
        // The returned rect is discarded; the call recomputes the frame rect so that
        // frameThickness matches the new frame state.
        getFrameRect();

        return meta.frameWidth;
    }

    /**
     * Align the bitmap to a corner. This is to check whether the image is still
     * fully within the frame and align it to the best corner.
     */
    public void alignToCorner() {
        // Works on the axis-aligned bounds of the transformed bitmap, so the rotation is already
        // folded into bmpRect.
        boolean isSquareBmp = isAlmostSquareBitmap(bitmapSize.getWidth(), bitmapSize.getHeight());

        RectF frameRect = computeFrameRect();
        RectF bmpRect = new RectF(0, 0, bitmapSize.getWidth(), bitmapSize.getHeight());
        Matrix mat = buildMatrix(meta);
        mat.mapRect(bmpRect);

        float scale = 1;
        if (isSquareBmp) {
            // Never zoom a square bitmap out below its default zoom.
            ImageMeta defaultMeta = computeDefaultMeta();
            // For a nearly square bitmap, any zoom not above the default by more than the
            // tolerance is set back to exactly the default zoom, so zooming out past the default
            // is undone.
            if (meta.zoom - defaultMeta.zoom > tolerance) {
                scale = 1;
            } else {
                scale = defaultMeta.zoom / meta.zoom;
            }
        } else {
            // Scale up only when the bitmap no longer covers the frame.
            scale = getFitScale(bmpRect, frameRect);
            if (!(scale > 1)) {
                scale = 1;
            }
        }
        // Sclae the rect to a new size and fit the frame rect.
        scaleRect(bmpRect, scale);

        // Scaling happens around the rect's centre, so clamping afterwards is needed to remove any
        // gap the scaling leaves between bitmap and frame.
        clampRectInside(bmpRect, frameRect);

        // The offset is the corner where the rotated bitmap's origin lands: top-left at 0,
        // top-right at π/2, bottom-right at π and bottom-left at 3π/2. Any other angle leaves meta
        // unchanged, including zoom.
        if (isNearlyEqual(meta.rotate, 0)) {
            meta.offsetX = bmpRect.left;
            meta.offsetY = bmpRect.top;
            meta.zoom *= scale;
        } else if (isNearlyEqual(meta.rotate, (float) (Math.PI / 2.0f))) {
            meta.offsetX = bmpRect.left + bmpRect.width();
            meta.offsetY = bmpRect.top;
            meta.zoom *= scale;
        } else if (isNearlyEqual(meta.rotate, (float) Math.PI)) {
            meta.offsetX = bmpRect.left + bmpRect.width();
            meta.offsetY = bmpRect.top + bmpRect.height();
            meta.zoom *= scale;
        } else if (isNearlyEqual(meta.rotate, (float) ((Math.PI * 3) / 2.0f))) {
            meta.offsetX = bmpRect.left;
            meta.offsetY = bmpRect.top + bmpRect.height();
            meta.zoom *= scale;
        }
    }

    public void flipHorizontal() {
        // Only the flag toggles; buildMatrix translates the flip back into place, so the offset
        // stays valid.
        meta.flipped = !meta.flipped;
    }

    public void flipVertical() {
        meta.flippedV = !meta.flippedV;
    }

    public void setFilterEffect(int effectNumber) {
        meta.filterEffect = effectNumber;
    }

    /**
     * A zero height gives an infinite or NaN ratio, which fails both bounds and returns false.
     */
    public static boolean isAlmostSquareBitmap(Bitmap bitmap) {
        float bitmapRatio = (float)bitmap.getWidth() / bitmap.getHeight();
        return bitmapRatio >= (1 - squareTolerance) && bitmapRatio <= (1 + squareTolerance);
    }

    public static boolean isAlmostSquareBitmap(float width, float height) {
        float bitmapRatio = width / height;
        return bitmapRatio >= (1 - squareTolerance) && bitmapRatio <= (1 + squareTolerance);
    }

    /**
     * The rect's width over its height, with the same ±0.1 square window as isAlmostSquareBitmap.
     */
    public static boolean isSelectSuqareSize(RectF selectedImageRect) {
        float selectedImageRatio = (selectedImageRect.right - selectedImageRect.left)/(selectedImageRect.bottom - selectedImageRect.top);
        return selectedImageRatio >= (1 - squareTolerance) && selectedImageRatio <= (1 + squareTolerance);
    }

    protected float getFitScale(RectF bmpRect, RectF frameRect) {
        float scale = 1;
        // Returns the uniform scale that makes bmpRect just cover frameRect. For a 300x100 rect
        // over a 200x200 frame the rect is relatively wider, so height decides: 200 / 100 = 2,
        // giving 600x200.
        float targetRatio = bmpRect.width() / bmpRect.height();
        float frameRatio = frameRect.width() / frameRect.height();

        if (targetRatio > frameRatio) {
            // Always scale the height here since it's being cropped.
            scale = frameRect.height() / bmpRect.height();
        } else {
            // Scale the width if the rect is vertical.
            scale = frameRect.width() / bmpRect.width();
        }
        return scale;
    }

    protected void scaleRect(RectF scaledRect, float scale) {
        // Scales about the rect's own centre, so the rect grows or shrinks equally on both sides
        // and its centre stays put.
        Matrix m = new Matrix();
        m.postTranslate(-scaledRect.centerX(), -scaledRect.centerY());
        m.postScale(scale, scale);
        m.postTranslate(scaledRect.centerX(), scaledRect.centerY());
        m.mapRect(scaledRect);
    }

    protected void clampRectInside(RectF rect, RectF frameRect) {
        float diff = 0;

        // Each axis is handled on its own. For a rect wider than the frame, if frame is 0..200 and
        // rect 50..350, the left edge gap is closed by shifting −50 to 0..300. A rect narrower
        // than the frame is instead pushed back inside it.
        if(frameRect.width() > rect.width()) {
            // A narrower rect is kept inside the frame.
            if (rect.right > frameRect.right) {
                diff = frameRect.right - rect.right;
                rect.offset(diff, 0);
            } else if (rect.left < frameRect.left) {
                diff = frameRect.left - rect.left;
                rect.offset(diff, 0);
            }
        }else{
            // A wider rect has to cover the frame.
            if (rect.right < frameRect.right) {
                diff = frameRect.right - rect.right;
                rect.offset(diff, 0);
            } else if (rect.left > frameRect.left) {
                diff = frameRect.left - rect.left;
                rect.offset(diff, 0);
            }
		}

        if(frameRect.height() > rect.height()){
            if (rect.bottom > frameRect.bottom) {
                diff = frameRect.bottom - rect.bottom;
                rect.offset(0, diff);
            } else if (rect.top < frameRect.top) {
                diff = frameRect.top - rect.top;
                rect.offset(0, diff);
            }
        }else{
            if (rect.bottom < frameRect.bottom) {
                diff = frameRect.bottom - rect.bottom;
                rect.offset(0, diff);
            } else if (rect.top > frameRect.top) {
                diff = frameRect.top - rect.top;
                rect.offset(0, diff);
            }
        }
    }

    public float normalizeAngle(float rot) {
        // Brings the angle into [0, 2π], then treats anything within tolerance of 2π as 0; for
        // example −π/2 becomes 3π/2.
        while (rot < 0) {
            rot = (float) (rot + Math.PI * 2.0f);
        }
        while (rot > Math.PI * 2.0f) {
            rot = (float) (rot - Math.PI * 2.0f);
        }
        if (isNearlyEqual(rot, (float) (Math.PI * 2))) {
            rot = 0;
        }
        return rot;
    }

    protected boolean isNearlyEqual(float p1, float p2) {
        // Absolute difference below 0.01, intended for comparing radians.
        return (Math.abs(p1 - p2) < tolerance) ? true : false;
    }

    protected RectF computeBaseRect() {
        // The container minus padding on all four sides; with no padding this is the full
        // container.
        return new RectF(padding.left, padding.top, containerSize.width - padding.right,
                containerSize.height - padding.bottom);
    }

    protected RectF computeFitRect() {
        // Same fit as the no-frame case of computeFrameRect, but it ignores any frame thickness.
        RectF targetRect = computeBaseRect();
        RectF bmpRect = new RectF(0.0f, 0.0f, viewSize.width, viewSize.height);

        RectF retVal = PhotoEditHelper.calcProperRect(targetRect, bmpRect, ScaleMode.Fit,
                VerticalAnchor.VCenter);
        return retVal;
    }

    /**
     * Compute frame rect. The frame rect has the frame width but hasn't
     * considered the 'rotation and swapping the width and the hight' case.
     * 
     * @return Frame rect. Aspect ratio is the same with target. As a rect, it
     *         enforce left <= right, top <= bottom.
     */
    protected RectF computeFrameRect() {
        RectF baseRect = computeBaseRect();
        RectF bmpRect = new RectF(0.0f, 0.0f, viewSize.width, viewSize.height);

        RectF retVal = PhotoEditHelper.calcProperRect(baseRect, bmpRect, ScaleMode.Fit,
                VerticalAnchor.VCenter);
        if (hasFrame()) {
            // The catalog frame width is in viewSize units, so it is rescaled to the fitted rect
            // by its longer side. With view 300x400 fitted to a 300x400 base rect and a weight of
            // 20, frameWidth is 400 × 20 / 400 = 20 and sideWidth is 300 × 20 / 400 = 15.
            float baseDim = Math.max(retVal.width(), retVal.height());
            float destSize = Math.min(viewSize.width, viewSize.height);
            float baseSize = Math.max(viewSize.width, viewSize.height);

            float frameWidth = baseDim * meta.frameWidth / baseSize;
            frameThickness = frameWidth;
            RectF rect;
            // A portrait bitmap that is not nearly square takes the thinner sideWidth on the left
            // and right and frameWidth on the top and bottom; otherwise left, right and top take
            // frameWidth and the bottom is inset by 2 × sideWidth − frameWidth.
            if (!(getBitmapSize().getWidth() > getBitmapSize().getHeight())
                    && !isAlmostSquareBitmap(bitmapSize.getWidth(), bitmapSize.getHeight())) {
                // vertical mode
                float sideWidth = destSize * frameWidth / baseSize;
                rect = new RectF(baseRect.left + sideWidth, baseRect.top + frameWidth,
                        baseRect.right - sideWidth, baseRect.bottom - frameWidth);
            } else {
                // landscape or almost square bitmap
                float sideWidth = destSize * frameWidth / baseSize;
                rect = new RectF(baseRect.left + frameWidth, baseRect.top + frameWidth,
                        baseRect.right - frameWidth,
                        (float) (baseRect.bottom - (sideWidth * 2.0 - frameWidth)));
            }
            // The inset rect is fitted again to the view's aspect ratio, so the returned frame
            // rect keeps the view shape.
            retVal = PhotoEditHelper.calcProperRect(rect, bmpRect, ScaleMode.Fit,
                    VerticalAnchor.VCenter);
        }
        return retVal;
    }

    /**
     * Calculate the rect that fits to the center of a target rect.
     * 
     * @param target
     *            Target rect to fit.
     * @param bmp
     *            The rect originally from a bitmap.
     * @param scaleMode
     *            Whether the bmp is fit inside or fills the target rect when
     *            the bmp size and target size are not matching.
     * @param anchor
     *            Vertical anchor to apply when the bmp size and the target size
     *            are not matching.
     * @return The new bmp with specified scale mode and anchor, fit to the
     *         target rect.
     */
    protected static RectF calcProperRect(RectF target, RectF bmp, ScaleMode scaleMode,
            VerticalAnchor anchor) {
        // Only bmp's aspect ratio is used; the result is sized from target. With a 400x200 target
        // and a square bmp, Fit insets 100 on each side to 200x200, while Fill gets a negative
        // inset of −100 vertically and grows to 400x400, overflowing top and bottom.
        RectF rect = new RectF(target);

        float ratio = target.width() / target.height();
        float bmpRatio = bmp.width() / bmp.height();
        switch (scaleMode) {
        case Fit:
            if (ratio > bmpRatio) {
                float hOffset = (target.width() - target.height() * bmpRatio) / 2.0f;
                rect.inset(hOffset, 0.0f); // Scale rect
            } else {
                float vOffset = (target.height() - target.width() / bmpRatio) / 2.0f;
                rect.inset(0.0f, vOffset); // Scale rect
            }
            break;
        case Fill:
            if (ratio < bmpRatio) {
                float hOffset = (target.width() - target.height() * bmpRatio) / 2.0f;
                rect.inset(hOffset, 0.0f); // Scale rect
            } else {
                float vOffset = (target.height() - target.width() / bmpRatio) / 2.0f;
                rect.inset(0.0f, vOffset); // Scale rect
            }
            break;
        default:
            ScreenLog.error("calcProperRect", "Invalid option");
            break;
        }
        float x = 0;
        float y = 0;
        switch (anchor) {
        case VTop:
            // Moves the scaled rect so its top matches the target's top; in the Fill example above
            // the rect moves down 100 so it spans 0..400.
            y = rect.top - target.top;
            rect.offset(x, -y);
            break;
        case VCenter:
            break;
        default:
            ScreenLog.error("calcProperRect", "Invalid anchor");
            break;
        }
        return rect;
    }

    /* Image filter APIs */

    public static BitmapDrawable grayBitmap(Resources res, BitmapDrawable drawable) {
        Bitmap bmp = drawable.getBitmap();
        // The filter goes on the new drawable as a colour filter; the pixels themselves are not
        // changed.
        Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);
        BitmapDrawable bmpnew = new BitmapDrawable(res, scaledBmp);

        ColorMatrix cm = new ColorMatrix();
        // 0 is greyscale, 1 is normal
        cm.setSaturation(0);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
        bmpnew.setColorFilter(colorFilter);
        return bmpnew;
    }

    public static BitmapDrawable sepiaBitmap(Resources res, BitmapDrawable drawable) {
        // Unlike grayBitmap, the sepia tone is written into the pixels by toSephia instead of
        // being applied as a colour filter.
        Bitmap bmp = toSephia(drawable);
        Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);
        return new BitmapDrawable(res, scaledBmp);
    }

    public static Bitmap toSephia(BitmapDrawable drawable) {
        int width, height;

        Bitmap bmp = drawable.getBitmap();
        height = bmp.getHeight();
        width = bmp.getWidth();
        Bitmap sepiaImg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Two int buffers of width × height pixels are held at once, so memory grows with the
        // bitmap's area.
        int[] pix = new int[width * height];
        int[] newPixels = new int[width * height];
        bmp.getPixels(pix, 0, width, 0, 0, width, height);
        for (int i = 0; i < width * height; i++) {
            int col = pix[i];
            int R = Color.red(col);
            int G = Color.green(col);
            int B = Color.blue(col);

            // With lambda 1, lerp returns the weighted sum alone. A white pixel gives green 0.89 ×
            // 255 → 226 and blue 0.693 × 255 → 176; red can exceed 255 only by rounding, and the
            // clamps below cap all three channels.
            int outputRed = (int) lerp(R, (int) (0.291 * R + 0.569 * G + 0.14 * B), 1.0f);
            int outputGreen = (int) lerp(G, (int) (0.258 * R + 0.508 * G + 0.124 * B), 1.0f);
            int outputBlue = (int) lerp(B, (int) (R * 0.201 + G * 0.395 + B * 0.097), 1.0f);

            if (outputRed > 255)
                outputRed = 255;
            if (outputBlue > 255)
                outputBlue = 255;
            if (outputGreen > 255)
                outputGreen = 255;

            // Color.rgb builds an opaque pixel, so source alpha is not carried over.
            newPixels[i] = Color.rgb(outputRed, outputGreen, outputBlue);

        }
        sepiaImg.setPixels(newPixels, 0, width, 0, 0, width, height);

        return sepiaImg;
    }

    public static BitmapDrawable colorBitmap(Resources res, BitmapDrawable drawable) {
        Bitmap bmp = drawable.getBitmap();
        Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);
        BitmapDrawable bmpnew = new BitmapDrawable(res, scaledBmp);

        // Clearing the colour filter on the new drawable shows the bitmap's own colours, which
        // undoes a gray filter but not the pixel-level sepia.
        bmpnew.setColorFilter(null);
        return bmpnew;
    }

    /** Calculate a value in between. */
    private static float lerp(float from, float to, float lambda) {
        // Lambda 0 returns from and lambda 1 returns to; for example from 10, to 20 and lambda 0.5
        // give 15.
        return from * (1 - lambda) + to * lambda;
    }

    // --------------------Face Detection code---------------------

    public PointF getFocusPoint() {
        // Stays (−1,−1) until setFromCartItem copies the cart item's face coordinates.
        return focusPoint;
    }

    public WDFace getFace() {
        return face;
    }

    public List<WDFace> getFaces() {
        return faces;
    }
    
    public void setFromCartItem(CartItem item) {
        // Overwrites focus point, face and face list together from the cart item.
        this.focusPoint = new PointF((float) item.getFaceX(), (float) item.getFaceY());
        this.face = item.getFace();
        this.faces = item.getFaces();
    }

    public boolean hasFace() {
        return !(null == this.face);
    }

    public void applyFaceDetection() {
        // Always starts again from the default meta, so earlier user edits are discarded; face
        // adjustment runs only when the developer preference is on.
        meta = computeDefaultMeta();
        if (DeveloperPreferences.isFaceDetectionEnabled()) {
            meta = getMetaWithFaceDetection(meta, false);
        }
    }

    /**
     * get the meta after doing auto crop
     * @param meta meta to update
     * @param forceNewMeta not used
     * @return the updated meta
     */
    public ImageMeta getMetaWithFaceDetection(ImageMeta meta, boolean forceNewMeta) {
        ScreenLog.debug("face_detect", "getMetaWithFaceDetection");
        // Fit mode leaves the default meta as it is; only Fill has room to shift the crop.
        ScaleMode mode = getScaleMode();
        if (mode == ScaleMode.Fit) {
            return meta;
        }
        
        VerticalAnchor anchor = getAnchor();
        RectF fitRect0 = computeBaseRect();
        RectF bmpRect = new RectF(0, 0, bitmapSize.getWidth(), bitmapSize.getHeight());
        // The fit is made against the base rect, not the frame rect, so any frame inset is ignored
        // here. The passed meta's offsets are overwritten and the same object is returned; zoom is
        // left as it is.
        RectF fitRect = calcProperRect(fitRect0, bmpRect, mode, anchor);
        float fitW = fitRect.width();
        float fitH = fitRect.height();
        PointF focus = new PointF(0, 0);
        focus.x = fitRect.width() / 2.0f;
        focus.y = fitRect.height() / 2.0f;

        RectF containerRect = new RectF(0, 0, this.containerSize.width, this.containerSize.height);
        PointF containerFocus = new PointF(0, 0);
        containerFocus.x = containerRect.width() / 2.0f;
        containerFocus.y = containerRect.height() / 2.0f;
        boolean markFlag = (this.hasFace() && (this.face != null));
        if (markFlag) {  // has face
            // Face coordinates are fractions of the fitted rect; a face at x 0.25 in a 400-wide
            // rect starting at 0 begins at 100.
            RectF rect = new RectF((float) (this.face.x * fitRect.width() + fitRect.left),
                    (float) (this.face.y * fitRect.height() + fitRect.top),
                    (float) (this.face.x * fitRect.width() + fitRect.left + this.face.width
                            * fitRect.width()),
                    (float) (this.face.y * fitRect.height() + fitRect.top + this.face.height
                            * fitRect.height()));
            ScreenLog.debug("face_detect", rect.toString());


            PointF pt = new PointF(0, 0);
            pt.x = (float) (this.face.x * fitRect.width() + fitRect.left + this.face.width
                    * fitRect.width() / 2.0);
            pt.y = (float) (this.face.y * fitRect.height() + fitRect.top + this.face.height
                    * fitRect.height() / 2.0);
            if (mode == ScaleMode.Fit) {
                return meta;
            } else if (mode == ScaleMode.Fill) {
                
                // Normally the face centre is moved to the container's vertical centre. When the
                // face top sits above the container top, the crop is instead shifted down by the
                // size of that overshoot.
                if (rect.height() > containerRect.height()) {
                    float diff = containerFocus.y - pt.y;
                    fitRect.top += diff;
                    fitRect.bottom = fitRect.top + fitH; 
                } else if (topOf(rect) < containerRect.top) {
                    float diffy = Math.abs(topOf(rect));
                    fitRect.top += diffy;
                    fitRect.bottom = fitRect.top + fitH;
                } else {
                    float diff = containerFocus.y - pt.y;
                    fitRect.top += diff;
                    fitRect.bottom = fitRect.top + fitH;
                }

                // These two checks keep the crop covering the base rect vertically. If its bottom
                // rose above the base bottom, it is moved back down; if its top sank below the
                // base top, its top is reset to the base top.
                if (bottomOf(fitRect) < bottomOf(fitRect0)) {
                    float diff = bottomOf(fitRect0) - heightOf(fitRect);
                    fitRect.top = diff;
                    fitRect.bottom = fitRect.top + fitH;
                }
 
                if (topOf(fitRect) > topOf(fitRect0)) {
                    float diff = topOf(fitRect0);
                    fitRect.top = diff;
                    fitRect.bottom = fitRect.top + fitH;
                }
                
                // Both branches centre the face horizontally in the container; the two checks that
                // follow keep the crop covering the base rect horizontally, just as for the
                // vertical axis.
                if (rect.width() > containerRect.width()) {
                    float diff = containerFocus.x - pt.x;
                    fitRect.left += diff;
                    fitRect.right = fitRect.left + fitW;
                } else {
                    float diff = containerFocus.x - pt.x;
                    fitRect.left += diff;
                    fitRect.right = fitRect.left + fitW;
                }

                if (rightOf(fitRect) < rightOf(fitRect0)) {
                    float diff = rightOf(fitRect0) - widthOf(fitRect);
                    fitRect.left = diff;
                    fitRect.right = fitRect.left + fitW;
                }
 
                if (leftOf(fitRect) > leftOf(fitRect0)) {
                    float diff = leftOf(fitRect0);
                    fitRect.left = diff;
                    fitRect.right = fitRect.left + fitW;
                }
            } else {
                ScreenLog.error("PhotoEditHelper", "We only add code to deal with FIT and FILL option. If there are new options, we need to add codes for them.");
            }

            // Only the offsets take the shifted crop position; the meta's cropRect still holds its
            // earlier value.
            meta.offsetX = leftOf(fitRect);
            meta.offsetY = topOf(fitRect);
            return meta;
        }
        
        // no face
        if (mode == ScaleMode.Fill) {
            // set top, bottom
            float fr = fitW / fitH;
            // Only a crop relatively narrower than the container, which overflows vertically, is
            // shifted. The shift is half the container height minus half the crop height; with a
            // container 400 high and a crop 600 high, the crop moves up 100.
            float cr = containerRect.width() / containerRect.height();
            if (fr < cr) {
                float diff = containerFocus.y - focus.y;
                fitRect.top = fitRect.top + diff;
                fitRect.bottom = fitRect.top + fitH;
                meta.offsetY = topOf(fitRect);
            }
        }
        return meta;
    }

    /**
     * This helper and the ones below return 0 for a null rect instead of throwing.
     */
    private float leftOf(RectF rect) {
        if (rect == null) {
            return 0;
        }
        return rect.left;
    }

    private float topOf(RectF rect) {
        if (rect == null) {
            return 0;
        }
        return rect.top;
    }

    private float rightOf(RectF rect) {
        if (rect == null) {
            return 0;
        }
        return rect.right;
    }

    private float bottomOf(RectF rect) {
        if (rect == null) {
            return 0;
        }
        return rect.bottom;
    }

    private float widthOf(RectF rect) {
        if (rect == null) {
            return 0;
        }
        return rect.width();
    }
    
    private float heightOf(RectF rect) {
        if (rect == null) {
            return 0;
        }
        return rect.height();
    }
    
    /**
     * Get the proper scaling mode for the <code>frameRect</code>.
     * 
     * @return The proper scaling mode for the frame.
     */
    protected ScaleMode getScaleMode() {
        // The frame rect is computed before the null check, so viewSize, containerSize and padding
        // must be set even when bitmapSize is not.
        RectF frameRect = computeFrameRect();
        ScaleMode scaleMode = ScaleMode.Fit;
        if (bitmapSize == null) {
            return scaleMode;
        }
        // A nearly square bitmap fills when the cart is pending or the frame is nearly square, and
        // fits otherwise; every other bitmap fills.
        if (isAlmostSquareBitmap(bitmapSize.getWidth(), bitmapSize.getHeight())) {
            if (Cart.getInstance().isPending()) {
                scaleMode = ScaleMode.Fill;
            } else {
                if (isSelectSuqareSize(frameRect)) {
                    scaleMode = ScaleMode.Fill;
                } else {
                    scaleMode = ScaleMode.Fit;
                }
            }
        } else {
            scaleMode = ScaleMode.Fill;
        }

        return scaleMode;
    }

    /**
     * Get the anchor for the frame.
     * 
     * @return Proper anchor for the <code>calcProperRect</code> call.
     */
    protected VerticalAnchor getAnchor() {
        RectF frameRect = computeFrameRect();
        RectF bmpRect = new RectF(0, 0, bitmapSize.getWidth(), bitmapSize.getHeight());
        // Top-anchored unless the bitmap is nearly square and relatively wider than the frame; for
        // example a 1000x1000 bitmap in a 300x400 frame (ratio 0.75) is centred.
        VerticalAnchor anchor = VerticalAnchor.VTop;

        float currentImageRatio = bmpRect.width() / bmpRect.height();
        float frameRatio = frameRect.width() / frameRect.height();
        if (isSelectSuqareSize(bmpRect)) {
            if (currentImageRatio > frameRatio) {
                anchor = VerticalAnchor.VCenter;
            }
        }

        return anchor;
    }

}
