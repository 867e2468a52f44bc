package com.zalrolix.screens.mydeals;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;

import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.common.MDCart;

/**
 * The photo placement of the deal designers: the app's PhotoEditHelper on a slot of the product
 * canvas (display size = the slot in view pixels), with the meta kept relative to the default
 * crop so it survives a change of the slot size.
 */
public class MDPhotoEditHelper extends PhotoEditHelper {

    /** Pixel size of a bitmap. */
    public static class BitmapSize extends ImageSize {
        public BitmapSize(int width, int height) {
            super(width, height);
        }
    }

    public enum VerticalAlignment {
        VTop, VCenter
    }

    /** The placement of one photo in a slot, absolute and relative to the default crop. */
    public static class MDImageMeta extends ImageMeta {
        public static final int GRAYSCALE_FILTER = ImageMeta.filterGray;
        public static final int SEPIA_FILTER = ImageMeta.filterSepia;

        public float relativeZoom = 1.0f;
        public float relativeOffsetX;
        public float relativeOffsetY;
        /** Border (frame) width of the print. */
        public float bdr;
        /** The crop size in bitmap pixels. */
        public SizeF cropSize;
        /** Rotation in degrees, and the zoom over the default crop (scale; minScale = the least of it). */
        public float rotation;
        public float scale = 1.0f;
        public float minScale = 1.0f;

        public MDImageMeta() {
            super();
        }

        public MDImageMeta(ImageMeta other) {
            super(other);
            if (other instanceof MDImageMeta) {
                MDImageMeta md = (MDImageMeta) other;
                relativeZoom = md.relativeZoom;
                relativeOffsetX = md.relativeOffsetX;
                relativeOffsetY = md.relativeOffsetY;
                bdr = md.bdr;
                cropSize = md.cropSize == null ? null : new SizeF(md.cropSize.width, md.cropSize.height);
                rotation = md.rotation;
                scale = md.scale;
                minScale = md.minScale;
            } else {
                rotation = (float) Math.toDegrees(other.rotate);
            }
        }

        protected MDImageMeta(Parcel in) {
            super(in);
            relativeZoom = in.readFloat();
            relativeOffsetX = in.readFloat();
            relativeOffsetY = in.readFloat();
            bdr = in.readFloat();
            if (in.readByte() != 0) {
                cropSize = new SizeF(in.readFloat(), in.readFloat());
            }
            rotation = in.readFloat();
            scale = in.readFloat();
            minScale = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(relativeZoom);
            dest.writeFloat(relativeOffsetX);
            dest.writeFloat(relativeOffsetY);
            dest.writeFloat(bdr);
            dest.writeByte((byte) (cropSize != null ? 1 : 0));
            if (cropSize != null) {
                dest.writeFloat(cropSize.width);
                dest.writeFloat(cropSize.height);
            }
            dest.writeFloat(rotation);
            dest.writeFloat(scale);
            dest.writeFloat(minScale);
        }

        public static final Creator<MDImageMeta> CREATOR = new Creator<MDImageMeta>() {
            @Override
            public MDImageMeta createFromParcel(Parcel in) {
                return new MDImageMeta(in);
            }

            @Override
            public MDImageMeta[] newArray(int size) {
                return new MDImageMeta[size];
            }
        };
    }

    protected SizeF displaySize;
    protected BitmapSize originalBitmapSize;
    protected MDCart.MDCartItem cartItem;
    protected String sizeLabel;
    protected RectF cropRect;

    public MDPhotoEditHelper() {
        setPadding(new RectF());
    }

    protected VerticalAlignment getVerticalAlignment() {
        return VerticalAlignment.VTop;
    }

    @Override
    protected VerticalAnchor getAnchor() {
        return getVerticalAlignment() == VerticalAlignment.VCenter ? VerticalAnchor.VCenter : VerticalAnchor.VTop;
    }

    @Override
    protected ScaleMode getScaleMode() {
        return ScaleMode.Fill;
    }

    /** The slot in view pixels: the canvas the photo is placed in. A placed photo keeps its edit relative to the slot. */
    public void setDisplaySize(SizeF size) {
        ImageMeta relative = isReady() && meta.cropRect != null ? toRelativeMeta() : null;
        displaySize = size;
        setViewSize(size);
        setContainerSize(size);
        if (relative != null && isReady()) {
            applyRelativeMeta(relative);
        }
    }

    public void setLayoutSize(SizeF size) {
        setDisplaySize(size);
    }

    public void setMeasureSize(SizeF size) {
        setDisplaySize(size);
    }

    public void setBoundsSize(SizeF size) {
        setDisplaySize(size);
    }

    public void setMaskSize(SizeF size) {
        setDisplaySize(size);
    }

    public void setImageSize(SizeF size) {
        setBitmapSize(new BitmapSize((int) size.width, (int) size.height));
    }

    public void setInsets(RectF insets) {
        setPadding(insets != null ? insets : new RectF());
    }

    public SizeF getViewSize() {
        return displaySize;
    }

    public void setOriginalBitmapSize(BitmapSize size) {
        originalBitmapSize = size;
        if (getBitmapSize() == null) {
            setBitmapSize(size);
        }
    }

    public void setCartItem(MDCart.MDCartItem item) {
        cartItem = item;
    }

    public void setSizeLabel(String label) {
        sizeLabel = label;
    }

    public void setCropRect(RectF rect) {
        cropRect = rect;
    }

    private boolean isReady() {
        return displaySize != null && displaySize.width > 0 && displaySize.height > 0
                && getBitmapSize() != null && getBitmapSize().getWidth() > 0 && getBitmapSize().getHeight() > 0;
    }

    public Matrix getMatrix(ImageMeta meta) {
        return isReady() && meta != null ? buildMatrix(meta) : new Matrix();
    }

    public Matrix getTransform() {
        return getMatrix(meta);
    }

    /** Takes over a placement given as the matrix getTransform builds (a mirrored one as a horizontal flip). */
    public void setTransform(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        ImageMeta m = new ImageMeta();
        m.filterEffect = meta.filterEffect;
        m.flipped = v[Matrix.MSCALE_X] * v[Matrix.MSCALE_Y] - v[Matrix.MSKEW_X] * v[Matrix.MSKEW_Y] < 0;
        float sign = m.flipped ? -1 : 1;
        m.zoom = (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
        m.rotate = (float) Math.atan2(sign * v[Matrix.MSKEW_Y], sign * v[Matrix.MSCALE_X]);
        // buildMatrix shifts a mirrored bitmap back by its width before zoom and rotation.
        float shift = m.flipped ? getBitmapSize().getWidth() : 0;
        m.offsetX = v[Matrix.MTRANS_X] + shift * v[Matrix.MSCALE_X];
        m.offsetY = v[Matrix.MTRANS_Y] + shift * v[Matrix.MSKEW_Y];
        m.cropRect = new RectF(0, 0, getBitmapSize().getWidth(), getBitmapSize().getHeight());
        matrix.mapRect(m.cropRect);
        meta = m;
    }

    /** The current placement with its values relative to the default crop. */
    public MDImageMeta getImageMeta() {
        MDImageMeta result = new MDImageMeta(meta);
        if (isReady()) {
            ImageMeta relative = toRelativeMeta();
            result.relativeZoom = relative.zoom;
            result.relativeOffsetX = relative.offsetX;
            result.relativeOffsetY = relative.offsetY;
            result.scale = relative.zoom;
            result.minScale = relative.zoom;
        }
        result.rotation = (float) Math.toDegrees(meta.rotate);
        result.cropSize = getCropSize();
        return result;
    }

    public MDImageMeta getRelativeMeta() {
        return getImageMeta();
    }

    public MDImageMeta getCurrentMeta() {
        return getImageMeta();
    }

    public MDImageMeta getOriginMeta() {
        return new MDImageMeta(isReady() ? computeDefaultMeta() : meta);
    }

    /** The part of the bitmap (pixels) that the slot shows. */
    public SizeF getCropSize() {
        if (!isReady() || meta.zoom <= 0) {
            return null;
        }
        return new SizeF(displaySize.width / meta.zoom, displaySize.height / meta.zoom);
    }

    /** Applies a placement given relative to the default crop (a restored edit). */
    public void applyMeta(MDImageMeta relative) {
        setRelativeMeta(relative);
    }

    public void setRelativeMeta(MDImageMeta relative) {
        if (relative == null || !isReady()) {
            return;
        }
        ImageMeta rel = new ImageMeta(relative);
        rel.zoom = relative.relativeZoom;
        rel.offsetX = relative.relativeOffsetX;
        rel.offsetY = relative.relativeOffsetY;
        applyRelativeMeta(rel);
    }

    /** The default crop: the photo fills the slot. */
    public void applyInitialCrop() {
        if (isReady()) {
            resetMeta();
        }
    }

    public void resetToDefault() {
        applyInitialCrop();
    }

    public void resetTransform() {
        applyInitialCrop();
    }

    public void centerPhoto() {
        applyInitialCrop();
    }

    /** Puts the detected faces of the cart item's photo in the crop. */
    public void applyFace(MDCart.MDCartItem item) {
        if (isReady() && item != null && item.hasFace()) {
            meta = getMetaWithFaceDetection(meta, true);
        }
    }

    /** Places the photo at the default crop when it has no placement yet. */
    public void refresh() {
        if (isReady() && meta.cropRect == null) {
            resetMeta();
        }
    }

    public void refreshLayout() {
        refresh();
    }

    public void update() {
        refresh();
    }

    public void updateMeta() {
        refresh();
    }

    /** True while the placement differs from the default crop. */
    public boolean getEditState() {
        return isReady() && meta.cropRect != null && !getImageMeta().isDefault(false);
    }
}
