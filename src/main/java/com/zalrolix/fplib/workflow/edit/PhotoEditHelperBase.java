package com.zalrolix.fplib.workflow.edit;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.mode.WDPhoto;

import java.util.List;

/**
 * The state of one photo in the fplib editor: the canvas (view) size, the display area centred in
 * it with its bleed, the image size, and the current placement (ImageMeta: offset, scale, rotation
 * in radians, flips, filter). Subclasses decide the default placement, the matrix and the clamping.
 */
public abstract class PhotoEditHelperBase {

    public enum FillMode {
        Fit, Fill
    }

    public enum VerticalAlign {
        VTop, VCenter
    }

    /** Pixel size of the decoded image and the orientation it was read with. */
    public static class ImageDimensions {
        private final int orientation;
        private final int width;
        private final int height;

        public ImageDimensions(int orientation, int width, int height) {
            this.orientation = orientation;
            this.width = width;
            this.height = height;
        }

        public int getOrientation() {
            return orientation;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /** Where the image sits: offset of its origin, scale, rotation (radians), flips and filter. */
    public static class ImageMeta implements Parcelable {
        public static final int DEFAULT_MODE = 0;
        public static final int FILTER_NONE = 0;
        public static final int FILTER_GRAY = 1;
        public static final int FILTER_SEPIA = 2;

        public RectF rect = new RectF();
        public float offsetX;
        public float offsetY;
        public float scale = 1f;
        public float rotation;
        public boolean flipHorizontal;
        public boolean flipVertical;
        public int mode = DEFAULT_MODE;
        public float extra;
        public int filter = FILTER_NONE;

        public ImageMeta() {
        }

        protected ImageMeta(Parcel in) {
            rect = in.readParcelable(RectF.class.getClassLoader());
            offsetX = in.readFloat();
            offsetY = in.readFloat();
            scale = in.readFloat();
            rotation = in.readFloat();
            flipHorizontal = in.readInt() == 1;
            flipVertical = in.readInt() == 1;
            mode = in.readInt();
            extra = in.readFloat();
            filter = in.readInt();
        }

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
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(rect, flags);
            dest.writeFloat(offsetX);
            dest.writeFloat(offsetY);
            dest.writeFloat(scale);
            dest.writeFloat(rotation);
            dest.writeInt(flipHorizontal ? 1 : 0);
            dest.writeInt(flipVertical ? 1 : 0);
            dest.writeInt(mode);
            dest.writeFloat(extra);
            dest.writeInt(filter);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    private static final float SQUARE_TOLERANCE = 0.1f;
    protected static float tolerance = 0.01f;

    protected ImageDimensions imageSize;
    /** Derived data of the current image size; subclasses drop it when the size changes. */
    protected Object cache;
    protected ImageMeta currentMeta = new ImageMeta();
    protected SizeF canvasSize = new SizeF(0, 0);
    protected SizeF displaySize = new SizeF(0, 0);
    protected RectF bleed = new RectF();
    protected String imageUri;
    protected boolean interactive;
    protected WDPhoto photoInfo;

    public abstract ImageMeta computeDefaultMeta();

    public abstract Matrix toMatrix(ImageMeta meta);

    public abstract ImageMeta invertMeta();

    public abstract void setMeta(ImageMeta meta);

    public abstract void clampToBounds();

    protected abstract float calcScaleRatio(RectF imageRect, RectF containerRect);

    protected abstract void scaleRect(RectF rect, float factor);

    protected abstract void offsetInside(RectF rect, RectF container);

    protected abstract RectF getBaseRect();

    protected abstract FillMode getFillMode();

    protected abstract RectF getBleedRect();

    public void setImageSize(ImageDimensions size) {
        imageSize = size;
    }

    public ImageDimensions getImageSize() {
        return imageSize;
    }

    /** Size of the whole editing canvas. */
    public void setViewSize(SizeF size) {
        canvasSize = size;
    }

    /** Size of the print area, centred in the canvas. */
    public void setDisplaySize(SizeF size) {
        displaySize = size;
    }

    /** Bleed cut off each side of the display area. */
    public void setBleedRect(RectF rect) {
        bleed = rect != null ? rect : new RectF();
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setImageUri(String uri) {
        imageUri = uri;
    }

    public String getImageUri() {
        return imageUri;
    }

    /** The display area centred in the canvas, bleed included. */
    public RectF getContentRect() {
        float left = (canvasSize.width - displaySize.width) / 2f;
        float top = (canvasSize.height - displaySize.height) / 2f;
        return new RectF(left, top, left + displaySize.width, top + displaySize.height);
    }

    public ImageMeta getCurrentMeta() {
        return currentMeta;
    }

    /** The photo being edited: its stored edit and its faces. */
    public void setPhotoInfo(WDPhoto photo) {
        photoInfo = photo;
    }

    public WDPhoto getPhotoInfo() {
        return photoInfo;
    }

    /** Places the image as the photo's stored edit says (default placement without one) and clamps it. */
    public void setup() {
        setMeta(photoInfo != null ? photoInfo.getEditMeta() : null);
        clampToBounds();
    }

    public void translate(float dx, float dy) {
        currentMeta.offsetX += dx;
        currentMeta.offsetY += dy;
    }

    /** Scales the image by factor keeping pivot where it is on screen. */
    public void scale(PointF pivot, float factor) {
        float[] pos = {currentMeta.offsetX, currentMeta.offsetY};
        Matrix m = new Matrix();
        m.postScale(factor, factor, pivot.x, pivot.y);
        m.mapPoints(pos);
        currentMeta.offsetX = pos[0];
        currentMeta.offsetY = pos[1];
        currentMeta.scale *= factor;
    }

    /** A quarter turn clockwise about the centre of the display area. */
    public void rotateRight() {
        rotateBy(90f);
    }

    /** A quarter turn counter-clockwise about the centre of the display area. */
    public void rotateLeft() {
        rotateBy(-90f);
    }

    private void rotateBy(float degrees) {
        RectF content = getContentRect();
        float[] pos = {currentMeta.offsetX, currentMeta.offsetY};
        Matrix m = new Matrix();
        m.postRotate(degrees, content.centerX(), content.centerY());
        m.mapPoints(pos);
        currentMeta.offsetX = pos[0];
        currentMeta.offsetY = pos[1];
        currentMeta.rotation = normalizeAngle((float) (currentMeta.rotation + Math.toRadians(degrees)));
    }

    /** Mirrors the image left to right in place. */
    public void flipHorizontal() {
        currentMeta.flipHorizontal = !currentMeta.flipHorizontal;
    }

    /** Mirrors the image top to bottom in place. */
    public void flipVertical() {
        currentMeta.flipVertical = !currentMeta.flipVertical;
    }

    public List<WDFace> getFaces() {
        return photoInfo != null ? photoInfo.getFaces() : null;
    }

    public WDFace getMainFace() {
        return photoInfo != null ? photoInfo.getFaceRect() : null;
    }

    /** Centre of the main face as fractions of the image, or (-1, -1) without one. */
    public PointF getFaceCenter() {
        WDFace face = getMainFace();
        return face == null ? new PointF(-1, -1) : new PointF((float) (face.x + face.width / 2), (float) (face.y + face.height / 2));
    }

    public boolean shouldShowFaces() {
        return getMainFace() != null;
    }

    /** The rect of bmp's shape fitted into (Fit) or covering (Fill) target, aligned as anchor says. */
    protected static RectF calcProperRect(RectF target, RectF bmp, FillMode mode, VerticalAlign anchor) {
        RectF rect = new RectF(target);
        float ratio = target.width() / target.height();
        float bmpRatio = bmp.width() / bmp.height();
        boolean insetWidth = mode == FillMode.Fit ? ratio > bmpRatio : ratio < bmpRatio;
        if (insetWidth) {
            rect.inset((target.width() - target.height() * bmpRatio) / 2f, 0f);
        } else {
            rect.inset(0f, (target.height() - target.width() / bmpRatio) / 2f);
        }
        if (anchor == VerticalAlign.VTop) {
            rect.offset(0f, target.top - rect.top);
        }
        return rect;
    }

    /** A rect whose sides differ by at most 10%. */
    protected static boolean isSelectSuqareSize(RectF rect) {
        float ratio = rect.width() / rect.height();
        return ratio >= 1 - SQUARE_TOLERANCE && ratio <= 1 + SQUARE_TOLERANCE;
    }

    protected static boolean isAlmostSquareBitmap(float width, float height) {
        return isSelectSuqareSize(new RectF(0, 0, width, height));
    }

    /** The angle in [0, 2π). */
    protected float normalizeAngle(float rad) {
        double full = Math.PI * 2;
        double r = rad % full;
        if (r < 0) r += full;
        if (Math.abs(r - full) < tolerance) r = 0;
        return (float) r;
    }

    protected boolean angleEquals(float a, float b) {
        return Math.abs(normalizeAngle(a) - normalizeAngle(b)) < tolerance;
    }
}
