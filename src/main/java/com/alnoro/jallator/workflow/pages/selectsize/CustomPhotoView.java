/*
 * Displays an edited photo in one of three modes and can overlay detected faces for debugging. In
 * NORMAL_MODE the image draws as usual, optionally with a print-frame stroke sized from the ratio
 * of view size to the chosen size description; in EASEL_MODE and FRAME_MODE the canvas is warped
 * with setPolyToPoly so the four corners of srcRect land on the view corners shifted by
 * dstMargins. setPhoto sets mode, source rectangle and margins, then setEditedPhoto loads the
 * bitmap, applies the helper's matrix (which also recomputes face rectangles) and an optional gray
 * or sepia filter. onSizeChanged derives the target corners and easel scales from the new size and
 * then notifies sizeChangedListener.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.zalrolix.fplib.mode.WDFace;

import java.util.ArrayList;
import java.util.List;

public class CustomPhotoView extends AppCompatImageView {
    /**
     * Static, so shared by every instance; onDraw sets its colour, style and width before each
     * use.
     */
    private static Paint framePaint;
    /**
     * Eight offsets, added element by element to the view corners in onSizeChanged, in the same
     * corner order as srcPoints.
     */
    private float[] dstMargins;
    private RectF srcRect;
    private SizeCatalog.SizeDescription sizeDescription;
    private PhotoEditHelper photoEditHelper;
    private ViewMode mode;
    private Paint strokePaint;
    /**
     * These four are set in onSizeChanged in EASEL_MODE only: view size divided by the easel mask
     * size (easel scales) and by the default frame rect for the photo orientation (photo scales).
     */
    public float easelScaleX = 1.0f;
    public float easelScaleY = 1.0f;
    public float photoScaleX = 1.0f;
    public float photoScaleY = 1.0f;
    /**
     * Only read in NORMAL_MODE, where it turns on the frame stroke.
     */
    public boolean drawFrame = false;
    public SizeChangedListener sizeChangedListener = null;
    /**
     * Holds the drawable from the last setImageBitmap; setImageDrawable, used for the gray and
     * sepia filters, leaves it unchanged.
     */
    public BitmapDrawable bitmapDrawable = null;
    private List<RectF> faceRects = null;
    private WDFace mainFace = null;
    private RectF mainFaceRect = null;
    /**
     * srcPoints and targetPoints are x,y pairs for top-left, top-right, bottom-right and
     * bottom-left; they stay empty until setSrcRect and onSizeChanged fill them.
     */
    private float[] srcPoints = new float[0];
    private float[] viewCorners = new float[0];
    private float[] targetPoints = new float[0];
    private Matrix polyMatrix = new Matrix();
    /**
     * -1 until the first onSizeChanged; onDraw's warped path and getScaleFactor treat that as not
     * yet measured.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;

    public static enum ViewMode {
        FRAME_MODE,
        EASEL_MODE,
        NORMAL_MODE
    }

    public static interface SizeChangedListener {
        void onSizeChanged2(int w, int h, int oldw, int oldh);
    }

    public CustomPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomPhotoView(Context context) {
        super(context);
        init();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Relies on the drawable set by the superclass being a BitmapDrawable.
        this.bitmapDrawable = (BitmapDrawable) getDrawable();
    }

    private void init() {
        if (framePaint == null) {
            framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            framePaint.setFilterBitmap(true);
        }
        if (this.strokePaint == null) {
            this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        this.strokePaint.setStyle(Paint.Style.STROKE);
        // computeFaceRects and onDraw later change this colour and style, and onDraw picks its colour
        // based on the current style.
        this.strokePaint.setColor(Color.YELLOW);
        this.strokePaint.setStrokeWidth((float) LegacyUtils.dipToPixels(1));
        this.mode = ViewMode.NORMAL_MODE;
    }

    public void setCustomPhotoViewMode(ViewMode mode) {
        this.mode = mode;
        switch (mode) {
            case NORMAL_MODE:
                // The colour string comes from developer preferences and is parsed on each call;
                // the easel and frame modes use a transparent background instead.
                setBackgroundColor(Color.parseColor(DeveloperPreferences.getSpaceColor()));
                return;
            case EASEL_MODE:
            case FRAME_MODE:
                setBackgroundColor(Color.TRANSPARENT);
                return;
            default:
                return;
        }
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        // Face rectangles are rebuilt from the helper's own matrix, not from the matrix passed in,
        // before the superclass applies the new one.
        computeFaceRects();
        super.setImageMatrix(matrix);
    }

    private void computeFaceRects() {
        PhotoEditHelper currentHelper = this.photoEditHelper;
        // Without a helper or a bitmap size, the earlier face rectangles and marker are left as
        // they were.
        if (currentHelper != null && currentHelper.getBitmapSize() != null) {
            Matrix matrix = currentHelper.buildMatrix(currentHelper.getMeta());
            this.faceRects = null;
            this.mainFaceRect = null;
            // Face path: every detected face becomes a stroked rectangle in view coordinates, and
            // the main face gets a separate rectangle.
            if (currentHelper.getFocusPoint() != null && currentHelper.hasFace()) {
                this.strokePaint.setStyle(Paint.Style.STROKE);
                if (currentHelper.getFaces() != null && currentHelper.getFaces().size() > 0) {
                    this.faceRects = new ArrayList<>();
                    for (WDFace face : currentHelper.getFaces()) {
                        int width = (int) currentHelper.getBitmapSize().getWidth();
                        int height = (int) currentHelper.getBitmapSize().getHeight();
                        double bitmapWidth = width;
                        double bitmapHeight = height;
                        // Face coordinates are fractions of the bitmap size. Example: x 0.25 and
                        // width 0.1 on a 2000 px wide bitmap give left 500 and right 700 before
                        // the matrix maps them into the view.
                        RectF rect = new RectF((float) face.x * width, (float) face.y * height, (float) (face.x * bitmapWidth + face.width * bitmapWidth), (float) (face.y * bitmapHeight + face.height * bitmapHeight));
                        matrix.mapRect(rect);
                        this.faceRects.add(rect);
                    }
                    this.strokePaint.setColor(Color.YELLOW);
                }
                if (currentHelper.getFace() != null) {
                    this.mainFace = currentHelper.getFace();
                    int width = (int) currentHelper.getBitmapSize().getWidth();
                    int height = (int) currentHelper.getBitmapSize().getHeight();
                    float bitmapWidth = width;
                    float bitmapHeight = height;
                    double widthD = width;
                    double heightD = height;
                    // Main face rectangle, grown slightly and clamped to the bitmap bounds
                    this.mainFaceRect = new RectF(Math.max((float) this.mainFace.x * bitmapWidth - LegacyUtils.dipToPixels(1) - 1.0f, 0.0f), Math.max((float) this.mainFace.y * bitmapHeight - LegacyUtils.dipToPixels(1) - 1.0f, 0.0f), Math.min((float) (this.mainFace.x * widthD + this.mainFace.width * widthD + LegacyUtils.dipToPixels(1) + 1.0d), bitmapWidth), Math.min((float) (this.mainFace.y * heightD + this.mainFace.height * heightD + LegacyUtils.dipToPixels(1) + 1.0d), bitmapHeight));
                    // The clamping above happens in bitmap pixels, before this maps the rect into
                    // view space; the growth per side is 1 dp plus 1 px.
                    matrix.mapRect(this.mainFaceRect);
                }
            } else {
                // No-face path: faceRects ends up with at most one marker covering the top-left
                // tenth of the bitmap's width and height.
                this.faceRects = new ArrayList<>();
                PointF focusPoint = currentHelper.getFocusPoint();
                int width = (int) currentHelper.getBitmapSize().getWidth();
                int height = (int) currentHelper.getBitmapSize().getHeight();
                // Special focus point values are marked by a filled square in the top-left corner
                if (focusPoint == null || (focusPoint.x != -1.0f && focusPoint.y != -1.0f)) {
                    // A -2 in either coordinate adds a red filled marker; a null focus point or
                    // ordinary coordinates add nothing.
                    if (focusPoint != null && (focusPoint.x == -2.0f || focusPoint.y == -2.0f)) {
                        this.strokePaint.setColor(Color.RED);
                        this.strokePaint.setStyle(Paint.Style.FILL);
                        RectF r = new RectF(0.0f, 0.0f, ((float) width) * 0.1f, ((float) height) * 0.1f);
                        matrix.mapRect(r);
                        this.faceRects.add(r);
                    }
                } else {
                    // Reached when either coordinate is -1; -1 wins over -2 because it is tested
                    // first, so x -1 with y -2 gives a yellow marker.
                    this.strokePaint.setColor(Color.YELLOW);
                    this.strokePaint.setStyle(Paint.Style.FILL);
                    RectF r = new RectF(0.0f, 0.0f, ((float) width) * 0.1f, ((float) height) * 0.1f);
                    matrix.mapRect(r);
                    this.faceRects.add(r);
                }
            }
        }
    }

    public void setSizeDescription(SizeCatalog.SizeDescription description) {
        this.sizeDescription = description;
    }

    public SizeCatalog.SizeDescription getSizeDescription() {
        return this.sizeDescription;
    }

    public void setSrcRect(RectF rect) {
        this.srcRect = rect;
        // Clockwise from the top-left, matching viewCorners in onSizeChanged, so setPolyToPoly
        // pairs each source corner with its view corner.
        this.srcPoints = new float[]{rect.left, this.srcRect.top, this.srcRect.right, this.srcRect.top, this.srcRect.right, this.srcRect.bottom, this.srcRect.left, this.srcRect.bottom};
    }

    public void setDstMargins(float[] dstMargins) {
        this.dstMargins = dstMargins;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            switch (this.mode) {
                case NORMAL_MODE:
                    // The frame stroke is drawn after the image so it lies on top of it.
                    super.onDraw(canvas);
                    float scale = getScaleFactor(this.sizeDescription);
                    if (scale > 0.0f && this.drawFrame) {
                        framePaint.setColor(PhotoEditHelper.noFilter);
                        framePaint.setStyle(Paint.Style.STROKE);
                        // With a scale of 100 and a frame thickness of 0.5 the stroke is 50.3 px.
                        // Because 0.3 is added before the positive check, a thickness of 0 still
                        // draws a thin stroke.
                        float frameThickness = (float) ((((double) scale) * PhotoEditHelper.getPhotoFrameThickness(this.sizeDescription.name)) + 0.3d);
                        if (frameThickness > 0.0f) {
                            framePaint.setStrokeWidth(frameThickness);
                            // Strokes are centred on the rectangle's edges, so insetting by half
                            // the width keeps the whole stroke inside the view.
                            float offset = framePaint.getStrokeWidth() / 2.0f;
                            canvas.drawRect(new RectF(offset, offset, this.viewWidth - offset, this.viewHeight - offset), framePaint);
                        }
                    }
                    break;
                case EASEL_MODE:
                case FRAME_MODE:
                    // Until the view is measured and has a drawable, nothing at all is drawn in
                    // these modes.
                    if (this.viewWidth != -1 && this.viewHeight != -1 && getDrawable() != null) {
                        // Map the source rectangle onto the view corners shifted by the destination margins
                        this.polyMatrix.reset();
                        // Four point pairs are used, so srcPoints and targetPoints must each hold
                        // eight values.
                        this.polyMatrix.setPolyToPoly(this.srcPoints, 0, this.targetPoints, 0, 4);
                        if (canvas.getMatrix() == null) {
                            canvas.setMatrix(this.polyMatrix);
                        } else {
                            canvas.concat(this.polyMatrix);
                        }
                        super.onDraw(canvas);
                    }
                    break;
                default:
                    super.onDraw(canvas);
                    break;
            }
        } catch (Exception e) {
            // A drawing failure is logged and swallowed, so the face overlay below still runs.
            e.printStackTrace();
        }
        // Debug overlay for detected faces
        if (AppPreferences.instance().getBoolean("ShowFaceRectOption", false)) {
            if (this.faceRects != null && this.faceRects.size() > 0) {
                // A filled marker keeps the colour chosen in computeFaceRects. Stroked rectangles
                // always get the default colour.
                if (this.strokePaint.getStyle() != Paint.Style.FILL) {
                    this.strokePaint.setColor(Color.YELLOW);
                }
                for (RectF r : this.faceRects) {
                    canvas.drawRect(r, this.strokePaint);
                }
            }
            // The main face is drawn last, in red, over the other rectangles, with whatever paint
            // style computeFaceRects left.
            if (this.mainFaceRect != null && this.mainFaceRect.width() > 0.0f && this.mainFaceRect.height() > 0.0f) {
                this.strokePaint.setColor(Color.RED);
                canvas.drawRect(this.mainFaceRect, this.strokePaint);
            }
        }
    }

    public float getScaleFactor(SizeCatalog.SizeDescription sizeDescription) {
        // Returns view pixels per size unit, comparing long sides; -1 means there is no size
        // description or the view has not been measured yet.
        if (sizeDescription == null || this.viewWidth <= 0 || this.viewHeight <= 0) {
            return -1.0f;
        }
        // Example: a 10 by 8 size in a 1000 by 750 view gives 1000 / 10 = 100.
        float longSide = Math.max(sizeDescription.height, sizeDescription.width);
        float viewSize = (float) Math.max(this.viewWidth, this.viewHeight);
        if (viewSize > 0.0f) {
            return viewSize / longSide;
        }
        return -1.0f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
        // Same corner order as srcPoints.
        this.viewCorners = new float[]{0.0f, 0.0f, (float) w, 0.0f, (float) w, (float) h, 0.0f, (float) h};
        this.targetPoints = new float[this.viewCorners.length];
        for (int i = 0; i < this.viewCorners.length; i++) {
            // While dstMargins is still null, targetPoints keeps Java's default zeros, and margins
            // set afterwards are only applied on the next size change.
            if (this.dstMargins != null) {
                this.targetPoints[i] = this.viewCorners[i] + this.dstMargins[i];
            }
        }
        try {
            // The easel scales need a BitmapDrawable and a size description; an exception here
            // also skips the listener call below, since both share this try block.
            if (this.mode == ViewMode.EASEL_MODE && getDrawable() != null) {
                BitmapDrawable drawable = (BitmapDrawable) getDrawable();
                EaselTemplate.PhotoOrientation orientation = EaselTemplate.checkPhotoSize(this.sizeDescription, drawable.getBitmap());
                Rect rect = EaselImageCache.getEaselMaskImageCommon(orientation, this.sizeDescription.name);
                this.easelScaleX = ((float) this.viewWidth) / ((float) rect.width());
                this.easelScaleY = ((float) this.viewHeight) / ((float) rect.height());
                this.photoScaleX = this.viewWidth / EaselTemplate.defaultFrameRects[orientation.ordinal()].width();
                this.photoScaleY = this.viewHeight / EaselTemplate.defaultFrameRects[orientation.ordinal()].height();
            }
            // The listener is only told about sizes with both sides positive.
            if (this.viewWidth > 0 && this.viewHeight > 0 && this.sizeChangedListener != null) {
                this.sizeChangedListener.onSizeChanged2(w, h, oldw, oldh);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEditedPhoto(PhotoEditHelper photoEditHelper, Bitmap originalBitmap) {
        this.photoEditHelper = photoEditHelper;
        PhotoEditHelper.ImageMeta photoMeta = photoEditHelper.getMeta();
        // photoEditHelper is assigned first so that setImageMatrix can rebuild the face rectangles
        // from it.
        setImageBitmap(originalBitmap);
        setImageMatrix(photoEditHelper.buildMatrix(photoMeta));
        // For gray or sepia the drawable is replaced with the one returned by grayBitmap or
        // sepiaBitmap; any other filter value keeps the original bitmap.
        if (photoMeta.filterEffect == PhotoEditHelper.ImageMeta.filterGray) {
            setImageDrawable(PhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable) getDrawable()));
        } else if (photoMeta.filterEffect == PhotoEditHelper.ImageMeta.filterSepia) {
            setImageDrawable(PhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable) getDrawable()));
        }
    }

    /** The My Deals screens: the edited photo, its source rect drawn onto the view corners moved by dstMargins. */
    public void setPhoto(PhotoEditHelper photoEditHelper, Bitmap originalBitmap, RectF srcRect, float[] dstMargins, ViewMode mode) {
        setCustomPhotoViewMode(mode);
        setSrcRect(srcRect);
        // Margins must be in place before the view's next size change to reach targetPoints.
        setDstMargins(dstMargins);
        setEditedPhoto(photoEditHelper, originalBitmap);
    }

    /** As setPhoto, the frame turned by rotation degrees. */
    public void setupPhoto(PhotoEditHelper photoEditHelper, Bitmap originalBitmap, RectF srcRect, float rotation, float[] dstMargins, ViewMode mode) {
        // setRotation turns the whole view, so the photo and its background rotate together.
        setRotation(rotation);
        setPhoto(photoEditHelper, originalBitmap, srcRect, dstMargins, mode);
    }
}
