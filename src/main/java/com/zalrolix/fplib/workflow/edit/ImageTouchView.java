/*
 * Shows an image whose placement comes from a MaskHelper, and lets the user drag, pinch-zoom,
 * two-finger rotate and flip it. Touch events go to TouchHandler, which writes translations and
 * scales into the helper's current meta and passes helper.toMatrix(...) to setImageMatrix. Each
 * setImageMatrix call also rebuilds the face rectangles in view coordinates. When fingers lift,
 * the helper is clamped and the view animates from the on-screen matrix to the helper's matrix
 * with animateMatrix or animateRotation; these set the shared animating flag, which makes the
 * handler swallow input. A helper must be supplied through one of the setInitialMaskHelper methods
 * before touches, rotateRight or the flips take effect.
 */
package com.zalrolix.fplib.workflow.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.MotionEventCompat;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.edit.download.ScaleDetector;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Two separate drag trackers live here: downRaw/lastRaw feed the touch handler's own drag
 * detection, and downPoint/dragging let dispatchTouchEvent claim single-finger drags when
 * interceptAllowed is false.
 */
public class ImageTouchView extends AppCompatImageView {

    private static final String TAG = "ImageTouchView";
    /**
     * Starts as a yellow 1dp stroke; updateFaceRects switches its colour and style to match the
     * kind of face marker it last built.
     */
    private Paint paint;
    /**
     * Built by whichever flip method runs first, then reused by both; only its target matrix and
     * axes change per call.
     */
    protected FlipAnimation flipAnimation;
    private ScaleDetector scaleDetector;
    protected MaskHelper maskHelper;

    /**
     * True from the moment animateMatrix or animateRotation posts its first frame until the final
     * frame sets the target matrix; the touch handler consumes every event while it is true.
     */
    protected boolean animating = false;
    /**
     * Raw screen coordinates of the latest handled event; hasMoved compares them with downRaw
     * against touchSlop, so drag detection does not depend on the view's own offset.
     */
    private int lastRawX, lastRawY;
    private int downRawX, downRawY;
    /**
     * Source quad for the warped drawing path; it must be non-null, and dstMargins must hold eight
     * values, whenever onDraw runs with polyEnabled true.
     */
    private RectF srcRect;
    /**
     * Eight offsets added index by index to the view's corners, ordered as x,y pairs for top-left,
     * top-right, bottom-right and bottom-left.
     */
    private float[] dstMargins;
    /**
     * Only setImageBitmap updates this, so the filtered drawables installed with setImageDrawable
     * do not replace it; the setInitialMaskHelper methods put it back before deciding on a filter.
     */
    protected BitmapDrawable drawable = null;
    private boolean scaleEnabled = false;
    /**
     * Degrees accumulated by ScaleListener during a two-finger gesture; it drives the rotate
     * preview and the snapping on pointer-up, and it is reset to 0 there.
     */
    private float rotation = 0;
    /**
     * Time of the last ACTION_DOWN; a tap that includes moves counts as a click only if it ends
     * within 200 ms of this.
     */
    long lastClickTime = 0;
    private Context context = null;
    protected TouchHandler touchHandler = new TouchHandler();
    protected OnGestureStateListener gestureListener = null;
    /**
     * Stays -1 until the first onSizeChanged, and the warped drawing path draws nothing while
     * either dimension is -1.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    /**
     * When true, onDraw warps the canvas from srcRect onto the margin-shifted view corners instead
     * of drawing normally.
     */
    private boolean polyEnabled = false;
    /**
     * When false, every two-pointer event is consumed without moving the image.
     */
    private boolean multiTouchAllowed = true;
    /**
     * When false, dispatchTouchEvent consumes single-pointer drags that have passed the touch
     * slop, so they never reach the listener or onTouchEvent.
     */
    private boolean interceptAllowed = true;
    /**
     * Gates only the single-finger translation; zoom and rotate still work when this is false.
     */
    private boolean dragEnabled = true;
    /**
     * Clears no flags and sets anti-aliasing and bitmap filtering, so the perspective-warped
     * bitmap is smoothed.
     */
    private final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);
    protected OnImageChangeListener imageChangeListener = null;
    protected OnImageClickListener imageClickListener = null;
    /**
     * Filled from ViewConfiguration in initView; used as the threshold for starting a drag, for
     * starting a zoom, and, multiplied by 1.5, for locking a pinch against rotation.
     */
    private int touchSlop = 0;
    /**
     * All face rectangles, already mapped into view coordinates by the helper's matrix; rebuilt on
     * every setImageMatrix call.
     */
    private List<RectF> faceRects = null;
    /**
     * Main face last read from the helper; clearFaces resets it, and updateFaceRects does not
     * clear it when no main face is present.
     */
    private WDFace face = null;
    /**
     * Main face box, padded and clamped in image space, then mapped into view coordinates.
     */
    private RectF faceRect = null;

    public ImageTouchView(Context context) {
        super(context);
        this.context = context;
        initView(this.context);
    }

    public ImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(this.context);
    }

    public ImageTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView(this.context);
    }

    public interface OnGestureStateListener {
        void onGestureStateChanged(boolean isGesturing);
    }

    public void setGestureListener(OnGestureStateListener listener) {
        this.gestureListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        drawable = (BitmapDrawable) getDrawable();
    }

    /**
     * Filter last applied by a setInitialMaskHelper method; setInitialMaskHelper re-applies a
     * filter only when the meta's filter differs from this.
     */
    int lastFilterMode = PhotoEditHelperBase.ImageMeta.FILTER_NONE;
    /**
     * When true, dispatchTouchEvent leaves the parent free to intercept touches.
     */
    private boolean parentForceIntercept = false;

    private void initView(Context context) {
        // The listener only accumulates rotation, so this detector matters only for two-finger
        // rotation and only while scaleEnabled is true.
        this.scaleDetector = new ScaleDetector(context, new ScaleListener());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(0xFFFFFF00);
        this.paint.setStrokeWidth(DeviceUtils.dipToPixels(context, 1));
    }


    @Override
    public void setImageMatrix(Matrix matrix) {
        // Face rectangles are rebuilt before the matrix is applied, and they come from the
        // helper's current meta rather than from the matrix argument, so during animations they
        // already show the target placement.
        updateFaceRects();
        super.setImageMatrix(matrix);
    }

    /**
     * Does nothing without a helper or image size. Face boxes are stored as fractions of the image
     * size: with face.x 0.25, face.width 0.5 and an 800px-wide image, the box spans 200 to 600
     * before it is mapped into view coordinates.
     */
    private void updateFaceRects() {

        if (maskHelper != null && maskHelper.getImageSize() != null) {
            PhotoEditHelperBase.ImageMeta imageMeta = maskHelper.getCurrentMeta();
            Matrix m = maskHelper.toMatrix(imageMeta);
            faceRects = null;
            faceRect = null;
            // Per-face boxes and the main-face box are built only when the helper reports a face
            // center and says faces should be shown; otherwise a single corner marker may be built
            // instead.
            if (maskHelper.getFaceCenter() != null && maskHelper.shouldShowFaces()) {
                paint.setStyle(Paint.Style.STROKE);
                if (maskHelper.getFaces() != null && maskHelper.getFaces().size() > 0) {
                    faceRects = new ArrayList<>();
                    for (WDFace face : maskHelper.getFaces()) {
                        int w = maskHelper.getImageSize().getWidth();
                        int h = maskHelper.getImageSize().getHeight();
                        RectF rectF = new RectF((float) face.x * w, (float) face.y * h,
                                (float) (face.x * w + face.width * w),
                                (float) (face.y * h + face.height * h));
                        m.mapRect(rectF);
                        faceRects.add(rectF);
                    }
                    paint.setColor(0xFFFFFF00);
                }

                if (maskHelper.getMainFace() != null) {
                    face = maskHelper.getMainFace();
                    int w = maskHelper.getImageSize().getWidth();
                    int h = maskHelper.getImageSize().getHeight();
                    // Pads each side by 1dp plus one pixel and clamps to the image bounds before
                    // mapping; with 1dp equal to 3px and face.x 0, the left edge is max(-4, 0) =
                    // 0.
                    faceRect = new RectF(Math.max((float) face.x * w - DeviceUtils.dipToPixels(context, 1) - 1, 0),
                            Math.max((float) face.y * h - DeviceUtils.dipToPixels(context, 1) - 1, 0),
                            Math.min((float) (face.x * w + face.width * w + DeviceUtils.dipToPixels(context, 1) + 1), w),
                            Math.min((float) (face.y * h + face.height * h + DeviceUtils.dipToPixels(context, 1) + 1), h));
                    m.mapRect(faceRect);
                }

            } else {
                // The marker list starts empty here, so it stays empty when neither center
                // coordinate is -1 or -2.
                faceRects = new ArrayList<>();
                PointF faceCenterPoint = maskHelper.getFaceCenter();
                int w = maskHelper.getImageSize().getWidth();
                int h = maskHelper.getImageSize().getHeight();
                // If either center coordinate is -1 the marker is a filled yellow box; otherwise,
                // if either is -2, it is filled red; any other center gives no marker.
                if (faceCenterPoint.x != -1 && faceCenterPoint.y != -1) {
                    if (faceCenterPoint.x == -2 || faceCenterPoint.y == -2) {
                        paint.setColor(0xFFFF0000);
                        paint.setStyle(Paint.Style.FILL);
                        // The marker covers the image's top-left tenth in each axis; for a
                        // 1000x600 image that is 0,0 to 100,60 before mapping.
                        RectF rectF = new RectF(0, 0, w * 0.1f, h * 0.1f);
                        m.mapRect(rectF);
                        faceRects.add(rectF);

                    }
                } else {
                    paint.setColor(0xFFFFFF00);
                    paint.setStyle(Paint.Style.FILL);
                    RectF rectF = new RectF(0, 0, w * 0.1f, h * 0.1f);
                    m.mapRect(rectF);
                    faceRects.add(rectF);
                }

            }
        }
    }

    public void setSrcRect(RectF rect) {
        srcRect = rect;
    }

    public void setDstMargins(float[] margins) {
        this.dstMargins = margins;
    }


    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * In the warped path the source corners are mapped onto the view corners plus margins: a
     * srcRect of 0,0,100,100 in a 200x200 view with zero margins gives a uniform 2x scale. Any
     * exception while drawing is printed and swallowed, so that frame simply draws less.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (polyEnabled) {
                // map the source rect onto the view bounds shifted by the margins
                if (viewWidth != -1 && viewHeight != -1 && getDrawable() != null) {
                    float[] src = new float[8];
                    src[0] = srcRect.left;
                    src[1] = srcRect.top;
                    src[2] = srcRect.right;
                    src[3] = srcRect.top;
                    src[4] = srcRect.right;
                    src[5] = srcRect.bottom;
                    src[6] = srcRect.left;
                    src[7] = srcRect.bottom;

                    float[] orign = new float[8];
                    orign[0] = 0;
                    orign[1] = 0;
                    orign[2] = viewWidth;
                    orign[3] = 0;
                    orign[4] = viewWidth;
                    orign[5] = viewHeight;
                    orign[6] = 0;
                    orign[7] = viewHeight;

                    float[] dst = new float[8];
                    for (int i = 0; i < 8; i++) {
                        dst[i] = orign[i] + dstMargins[i];
                    }

                    Matrix m = new Matrix();
                    // Four point pairs define a full perspective transform, so a non-rectangular
                    // destination quad tilts the image.
                    m.setPolyToPoly(src, 0, dst, 0, 4);
                    if (canvas.getMatrix() == null) {
                        canvas.setMatrix(m);
                    } else {
                        // Concatenating keeps whatever transform the canvas already carries and
                        // applies the warp beneath it.
                        canvas.concat(m);
                    }
                    canvas.setDrawFilter(drawFilter);

                    // The image matrix is applied inside the warped canvas, so gestures still move
                    // the image within the warped frame.
                    super.onDraw(canvas);
                }
            } else {
                super.onDraw(canvas);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setImageChangeListener(OnImageChangeListener listener) {
        this.imageChangeListener = listener;
    }

    public void setImageOnClickListener(OnImageClickListener listener) {
        this.imageClickListener = listener;
    }

    /**
     * Sets the mask helper, restores the drawable and matrix, and applies the filter if it changed.
     */
    public void setInitialMaskHelper(MaskHelper maskHelper) {
        // Face data is cleared before the new helper is read, so no boxes from a previous helper
        // survive if the new one yields none.
        clearFaces();
        this.maskHelper = maskHelper;
        PhotoEditHelperBase.ImageMeta imageMeta = maskHelper.getCurrentMeta();

        // Puts back the bitmap last given to setImageBitmap before any filter decision is made.
        setImageDrawable(drawable);
        // Triggers updateFaceRects, which reads the helper just assigned.
        setImageMatrix(this.maskHelper.toMatrix(imageMeta));
        // Gray and sepia are built from the drawable just restored; any other value installs no
        // filter, but lastFilterMode is still updated.
        if (imageMeta.filter != lastFilterMode) {
            if (imageMeta.filter == PhotoEditHelperBase.ImageMeta.FILTER_GRAY)
                this.setImageDrawable(PhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable) getDrawable()));
            else if (imageMeta.filter == PhotoEditHelperBase.ImageMeta.FILTER_SEPIA)
                this.setImageDrawable(PhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable) getDrawable()));

            lastFilterMode = imageMeta.filter;
        }
    }

    /**
     * Only drops cached face data; the next setImageMatrix rebuilds it from the helper.
     */
    public void clearFaces() {
        face = null;
        faceRect = null;
        faceRects = null;
    }

    /**
     * Same steps as setInitialMaskHelper, except that gray or sepia is applied whatever the last
     * filter was.
     */
    public void setInitialMaskHelper_AlwaysApplyFilter(MaskHelper maskHelper) {
        clearFaces();
        this.maskHelper = maskHelper;
        PhotoEditHelperBase.ImageMeta imageMeta = maskHelper.getCurrentMeta();

        setImageDrawable(drawable);
        setImageMatrix(this.maskHelper.toMatrix(imageMeta));

        if (imageMeta.filter == PhotoEditHelperBase.ImageMeta.FILTER_GRAY)
            this.setImageDrawable(PhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable) getDrawable()));
        else if (imageMeta.filter == PhotoEditHelperBase.ImageMeta.FILTER_SEPIA)
            this.setImageDrawable(PhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable) getDrawable()));

        lastFilterMode = imageMeta.filter;

    }

    public MaskHelper getMaskHelper() {
        return maskHelper;
    }

    /**
     * The helper turns and clamps first; then the view animates there, rotating by (meta rotation
     * + 90) mod 360 degrees on the way, so a meta rotation of 0 yields a 90-degree turn before the
     * final frame snaps to the helper's matrix.
     */
    public void rotateRight() {
        if (maskHelper == null) return;
        maskHelper.rotateRight();
        maskHelper.clampToBounds();
        Matrix m = maskHelper.toMatrix(maskHelper.getCurrentMeta());
        animateMatrix(m, true, (int) (maskHelper.getCurrentMeta().rotation + 90) % 360);
    }

    public void flipHorizontal() {
        if (maskHelper == null) return;
        PhotoEditHelperBase.ImageMeta imageMeta = maskHelper.getCurrentMeta();
        // Rotation is compared in radians: within 0.5 of a quarter or three-quarter turn the image
        // lies on its side, so a horizontal flip on screen becomes a vertical flip in helper
        // terms.
        if (Math.abs(imageMeta.rotation - Math.PI / 2) < 0.5 || Math.abs(imageMeta.rotation - Math.PI * 3 / 2) < 0.5) {
            applyFlipY();
        } else {
            applyFlipX();
        }
        if (flipAnimation == null) {
            flipAnimation = new FlipAnimation();
            flipAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Re-applies the helper's matrix when the flip ends, which also rebuilds the
                    // face rectangles for the final placement.
                    setImageMatrix(maskHelper.toMatrix(maskHelper.getCurrentMeta()));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            flipAnimation.setDuration(500);
        }
        // The helper already holds the flipped state here; the animation swaps this matrix in
        // halfway, when the image is edge-on.
        flipAnimation.setTargetMatrix(maskHelper.toMatrix(maskHelper.getCurrentMeta()));
        // Horizontal flips spin the camera around the X axis.
        flipAnimation.setAxes(true, false, false);
        startAnimation(flipAnimation);
    }

    private void applyFlipX() {
        maskHelper.flipHorizontal();
        maskHelper.clampToBounds();
    }

    /**
     * Mirrors flipHorizontal: on a side-lying image the helper flips horizontally, otherwise
     * vertically.
     */
    public void flipVertical() {
        if (maskHelper == null) return;
        PhotoEditHelperBase.ImageMeta imageMeta = maskHelper.getCurrentMeta();
        if (Math.abs(imageMeta.rotation - Math.PI / 2) < 0.5 || Math.abs(imageMeta.rotation - Math.PI * 3 / 2) < 0.5) {
            applyFlipX();
        } else {
            applyFlipY();
        }
        if (flipAnimation == null) {
            flipAnimation = new FlipAnimation();
            flipAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    setImageMatrix(maskHelper.toMatrix(maskHelper.getCurrentMeta()));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            flipAnimation.setDuration(500);
        }
        flipAnimation.setTargetMatrix(maskHelper.toMatrix(maskHelper.getCurrentMeta()));
        // Vertical flips spin the camera around the Y axis.
        flipAnimation.setAxes(false, true, false);
        startAnimation(flipAnimation);
    }

    private void applyFlipY() {
        maskHelper.flipVertical();
        maskHelper.clampToBounds();
    }

    /**
     * Only while this is true does the scale detector see events, so two-finger rotation
     * accumulates only then.
     */
    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    /**
     * Needed for single-pointer events; multi-pointer events reach the handler through
     * dispatchTouchEvent even without it.
     */
    public void attachTouchListener() {
        this.setOnTouchListener(touchHandler);
    }

    public void setParentForceInterceptTouchEvent(boolean forceIntercept) {
        parentForceIntercept = forceIntercept;
    }

    /**
     * Asks the parent not to intercept unless forced, sends every multi-pointer event straight to
     * the touch handler (bypassing any listener and onTouchEvent), and, when interceptAllowed is
     * false, consumes single-pointer drags once they pass the slop.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getParent() != null && !parentForceIntercept) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (ev.getPointerCount() > 1) {
            return touchHandler.onTouch(this, ev);
        } else if (interceptAllowed == false) {
            if (shouldInterceptDrag(ev)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    protected void animateMatrix(Matrix targetMatrix, boolean letterbox, int rotateTo) {
        animateMatrix(targetMatrix, letterbox, null, rotateTo);
    }

    /**
     * Builds the delta matrix target times inverse(current), which maps current on-screen
     * positions to target ones. Its scale is the length of the mapped unit x vector: if the target
     * is the current matrix scaled 2x, (1,0) maps to (2,0), giving 2. Its shift is how far the
     * view center moves. Frames run on the UI thread for 300 ms, and the last frame snaps to the
     * exact target.
     */
    private void animateMatrix(final Matrix targetMatrix, final boolean letterbox,
                               final Animation.AnimationListener listener, int rotateTo) {
        final Matrix m = new Matrix(getImageMatrix());

        int w = getWidth();
        int h = getHeight();
        final PointF p_vc = new PointF(w / 2.0f, h / 2.0f);

        final Matrix mInverse = new Matrix();
        final Matrix mCommon = new Matrix(targetMatrix);

        m.invert(mInverse);
        mCommon.preConcat(mInverse);

        float[] pts0 = {0, 0, 1, 0, 0, 1};
        float[] pts1 = new float[6];
        mCommon.mapPoints(pts1, pts0);

        final float scale = (float) (Math.sqrt((pts1[2] - pts1[0]) * (pts1[2] - pts1[0]) + (pts1[3] - pts1[1])
                * (pts1[3] - pts1[1])) / Math.sqrt((pts0[2] - pts0[0]) * (pts0[2] - pts0[0]) + (pts0[3] - pts0[1])
                * (pts0[3] - pts0[1])));
        // -1 means no in-between rotation; any other value is a rotation in degrees, applied
        // progressively around the moving center.
        final float rotationDegrees = rotateTo == -1 ? 0 : rotateTo;

        float[] pts_vc = {p_vc.x, p_vc.y};
        mCommon.mapPoints(pts_vc);
        final float dx = pts_vc[0] - p_vc.x;
        final float dy = pts_vc[1] - p_vc.y;

        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final long startTime = System.currentTimeMillis();

        animating = true;
        final ImageTouchView self = this;
        final float duration = 300f;
        self.post(new Runnable() {

            public void run() {
                // Elapsed fraction clamped to 1; at 150 ms t is 0.5 and the accelerate-decelerate
                // curve also gives 0.5.
                float t = System.currentTimeMillis() - startTime;
                t /= duration;
                if (t > 1.0f) {
                    t = 1.0f;
                }
                float i = interpolator.getInterpolation(t);

                float delta_x = dx * i;
                float delta_y = dy * i;
                // Eases the scale from 1 to the full factor; with scale 2 and i 0.5 the frame uses
                // 1.5.
                float scale_factors = (scale - 1) * i + 1;
                float rotationDelta = rotationDegrees * i;

                Matrix m_local = new Matrix();
                m_local.postTranslate(delta_x, delta_y);
                m_local.postScale(scale_factors, scale_factors, p_vc.x + delta_x, p_vc.y + delta_y);
                if (rotationDegrees != 0) {
                    m_local.postRotate(rotationDelta, p_vc.x + delta_x, p_vc.y + delta_y);
                }
                // The step transform is applied on top of the starting matrix, so each frame is
                // computed from the same base and errors do not build up.
                m_local.preConcat(m);
                // Frames re-post themselves until t reaches 1; the last one sets the exact target
                // and clears animating.
                if (t < 1.0f) {
                    self.setImageMatrix(m_local);
                    self.post(this);
                } else {
                    self.setImageMatrix(targetMatrix);
                    self.invalidate();
                    animating = false;
                }
                float[] pts_test = {0, 0};
                m_local.mapPoints(pts_test);
                ScreenLog.debug("adjust-top", pts_test[0] + "," + pts_test[1]);

                // The listener fires once, after the final frame, with a null animation.
                if (!animating && listener != null) {
                    listener.onAnimationEnd(null);
                }
            }
        });
    }

    /**
     * Works like animateMatrix, but runs 500 ms and always rotates, taking the angle from the
     * delta matrix: the acos of the mapped unit x vector's x share gives an unsigned angle whose
     * sign comes from letterbox. If (1,0) maps to (0,1), that share is 0 and the angle is 90
     * degrees.
     */
    private void animateRotation(final Matrix targetMatrix, final boolean letterbox) {
        final Matrix m = new Matrix(getImageMatrix());

        int w = getWidth();
        int h = getHeight();
        final PointF p_vc = new PointF(w / 2.0f, h / 2.0f);

        final Matrix mInverse = new Matrix();
        final Matrix mCommon = new Matrix(targetMatrix);

        m.invert(mInverse);
        mCommon.preConcat(mInverse);

        float[] pts0 = {0, 0, 1, 0, 0, 1};
        float[] pts1 = new float[6];
        mCommon.mapPoints(pts1, pts0);

        double dist = Math.sqrt((pts1[2] - pts1[0]) * (pts1[2] - pts1[0]) + (pts1[3] - pts1[1]) * (pts1[3] - pts1[1]));
        final float scale = (float) (dist / Math.sqrt((pts0[2] - pts0[0]) * (pts0[2] - pts0[0]) + (pts0[3] - pts0[1])
                * (pts0[3] - pts0[1])));

        double in = (pts1[2] - pts1[0]) / dist;
        // Written as !(in < 1) so that a NaN ratio, from a zero-length mapped vector, also becomes
        // 1, keeping acos defined and the angle 0.
        if (!(in < 1)) {
            in = 1;
        }
        final float rotationDegrees;
        if (letterbox) {
            rotationDegrees = (float) (Math.acos(in) / Math.PI * 180);
        } else {
            rotationDegrees = -(float) (Math.acos(in) / Math.PI * 180);
        }

        float[] pts_vc = {p_vc.x, p_vc.y};
        mCommon.mapPoints(pts_vc);
        final float dx = pts_vc[0] - p_vc.x;
        final float dy = pts_vc[1] - p_vc.y;

        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final long startTime = System.currentTimeMillis();

        animating = true;
        final ImageTouchView self = this;
        final float duration = 500f;
        self.post(new Runnable() {

            public void run() {
                float t = System.currentTimeMillis() - startTime;
                t /= duration;
                if (t > 1.0f) {
                    t = 1.0f;
                }
                float i = interpolator.getInterpolation(t);

                float delta_x = dx * i;
                float delta_y = dy * i;
                float scale_factors = (scale - 1) * i + 1;
                float rotationDelta = rotationDegrees * i;

                Matrix m_local = new Matrix();
                m_local.postTranslate(delta_x, delta_y);
                m_local.postScale(scale_factors, scale_factors, p_vc.x + delta_x, p_vc.y + delta_y);
                m_local.postRotate(rotationDelta, p_vc.x + delta_x, p_vc.y + delta_y);
                m_local.preConcat(m);
                if (t < 1.0f) {
                    self.setImageMatrix(m_local);
                    self.post(this);
                } else {
                    self.setImageMatrix(targetMatrix);
                    animating = false;
                }
                float[] pts_test = {0, 0};
                m_local.mapPoints(pts_test);
                ScreenLog.debug("adjust-top", pts_test[0] + "," + pts_test[1]);
                ScreenLog.debug("adjust", dx * i + "," + dy * i);
            }
        });
    }

    /**
     * Exceptions from the base handling are swallowed and reported as an unhandled event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A mode machine (none, drag, zoom, rotate) driven by masked actions; drag and zoom write into
     * the helper, rotate only previews, and the view matrix is pushed after most events.
     */
    public class TouchHandler implements OnTouchListener {

        /**
         * Matrix pushed to the view at the end of each fully handled event; rebuilt from the
         * helper after every change, plus the rotate preview in rotate mode.
         */
        protected Matrix imageMatrix = new Matrix();

        protected int mode = 0;
        protected static final int MODE_NONE = 0;
        protected static final int MODE_DRAG = 1;
        protected static final int MODE_ZOOM = 2;
        protected static final int MODE_ROTATE = 3;

        protected PointF lastPoint = new PointF();
        protected PointF midPoint = new PointF();

        /**
         * Finger distance at the previous zoom step; the ratio of new to old spacing gives each
         * incremental scale.
         */
        protected float spacing = 1f;
        /**
         * Masked action of the previous handled event; it tells a plain tap (DOWN then UP) from
         * one with moves, and lets the first event after a pointer-up be skipped.
         */
        int lastAction;

        boolean moved = false;
        /**
         * Finger distance when the second pointer went down; 0 means unset, and resetDrag clears
         * it so each gesture records a fresh value.
         */
        private float startSpacing = 0;
        /**
         * Set once a zoom changes the spacing by more than 1.5 times the slop from its start;
         * while set and zooming, accumulated rotation cannot switch to rotate mode.
         */
        private boolean rotateStarted = false;
        private PointF clickPoint = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Without a helper the event is not consumed, so it can go elsewhere.
            if (maskHelper == null) {
                this.copyPoint(lastPoint, event);
                return false;
            }
            if (animating) {
                this.copyPoint(lastPoint, event);
                return true;
            }
            // if multi touch not allowed, we let layout consume all touches
            if (!multiTouchAllowed && (event.getPointerCount() == 2)) {
                return true;
            }

            // Feeding the detector before the switch makes the rotation total current for this
            // event's mode decisions.
            if (scaleEnabled) {
                scaleDetector.onTouchEvent(event);
            }
            lastRawX = (int) event.getRawX();
            lastRawY = (int) event.getRawY();
            ImageTouchView view = (ImageTouchView) v;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    ScreenLog.debug(TAG, "ImageTouchView - onTouch--->>>ACTION_DOWN count = " + event.getPointerCount());
                    downRawX = (int) event.getRawX();
                    downRawY = (int) event.getRawY();
                    // Starting from the helper's matrix discards any leftover rotate preview.
                    imageMatrix.set(maskHelper.toMatrix(maskHelper.getCurrentMeta()));
                    lastPoint.set(event.getX(), event.getY());
                    if (event.getPointerCount() > 1) {
                        this.setMode(MODE_DRAG);
                    }
                    lastClickTime = System.currentTimeMillis();
                    // Aliases lastPoint's object, so it keeps the down position only until a move
                    // assigns lastPoint a new PointF; zoom-mode moves mutate the shared object
                    // instead.
                    clickPoint = lastPoint;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    resetDrag();
                    // After a pointer-up the final UP only records its point; the snap animation
                    // has already run.
                    if (this.lastAction == MotionEvent.ACTION_POINTER_UP) {
                        this.lastAction = MotionEvent.ACTION_UP;
                        this.copyPoint(lastPoint, event);
                        ScreenLog.debug(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = "
                                + event.getPointerCount());
                        return true;
                    }

                    ScreenLog.debug(TAG, "ImageTouchView - onTouch--->>>ACTION_UP count = " + event.getPointerCount());
                    // Clamps the helper and, if the bounds changed the placement, animates from
                    // what is on screen to the clamped matrix.
                    Matrix starting = view.getImageMatrix();
                    if (maskHelper.getCurrentMeta() != null) {
                        maskHelper.clampToBounds();
                    }
                    Matrix ending = maskHelper.toMatrix(maskHelper.getCurrentMeta());
                    if (!ending.equals(starting)) {
                        animateRotation(ending, true);
                    }
                    this.setMode(MODE_NONE);

                    // A DOWN followed directly by UP clicks at once. After moves, a click needs UP
                    // within 200 ms of DOWN and at most 80px from the down point: down at 100,100
                    // and up at 150,160 gives a distance of about 78, which counts.
                    if (imageClickListener != null && lastAction != MotionEvent.ACTION_DOWN) {
                        if (lastAction == MotionEvent.ACTION_MOVE
                                && System.currentTimeMillis() - lastClickTime <= 200) {
                            float xDiff = clickPoint.x - lastPoint.x;
                            float yDiff = clickPoint.y - lastPoint.y;
                            if ((float) Math.sqrt((xDiff * xDiff + yDiff * yDiff)) <= 80f) {
                                imageClickListener.onImageClick(v);
                            }
                        }
                    } else if (imageClickListener != null) {
                        imageClickListener.onImageClick(v);
                    }
                    // intentional fall-through
                }
                // Reached by fall-through from UP with one pointer: any count other than two only
                // records the point, notifies the change listener and returns. The count includes
                // the lifting pointer, so two means going from two fingers to one.
                case MotionEvent.ACTION_POINTER_UP: {
                    if (event.getPointerCount() != 2) {
                        this.copyPoint(lastPoint, event);
                        if (imageChangeListener != null) {
                            imageChangeListener.imageChanged(v);
                        }
                        return true;
                    }
                    if (event.getPointerCount() == 2) {
                        resetDrag();
                    }
                    ScreenLog.debug(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
                    int mode = this.mode;
                    this.setMode(MODE_NONE);
                    Matrix starting = view.getImageMatrix();
                    int tempoff = 0;
                    ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate before--->>> " + tempoff);
                    boolean letterbox = true;
                    // rotate is normalised into (-360, 0]: a rotation of -70 gives -70, lands in
                    // (-90, -50], commits one quarter turn with rotateLeft and animates a residual
                    // of -(-70 + 90) = -20 degrees; a rotation of 30 gives -330 and a residual of
                    // -30 with no quarter turn.
                    if (mode == MODE_ROTATE) {
                        int rotate = (int) rotation % 360;
                        rotate = (rotate - 360) % 360;
                        if (rotate > -50 && rotate <= 0) {
                            ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> -45");
                            tempoff = 0;
                            tempoff = -1 * (rotate % 360);
                        } else if (rotate > -360 && rotate <= -315) {
                            ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> --360 -315");
                            tempoff = -1 * (rotate % 360 + 360);
                            letterbox = false;
                        } else if (rotate > -90 && rotate <= -50) {
                            ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> --90 -50");
                            maskHelper.rotateLeft();
                            tempoff = -1 * (rotate % 360 + 90);
                            letterbox = false;
                        } else if (rotate > -135 && rotate <= -90) {
                            ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> ---135 -50");
                            maskHelper.rotateLeft();
                            tempoff = rotate % 360 + 135;
                        } else if (rotate > -180 && rotate <= -135) {
                            ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> ---180 -135");
                            maskHelper.rotateLeft();
                            maskHelper.rotateLeft();
                            tempoff = -1 * (rotate % 360 + 270);
                            letterbox = false;
                        } else if (rotate > -225 && rotate <= -180) {
                            ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> ---225 -180");
                            tempoff = rotate % 360;
                        } else if (rotate > -270 && rotate <= -225) {
                            ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> ---270 -225");
                            maskHelper.rotateLeft();
                            maskHelper.rotateLeft();
                            maskHelper.rotateLeft();
                            tempoff = -1 * (rotate % 360 + 270);
                        } else if (rotate > -315 && rotate <= -270) {
                            ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> ---315 -270");
                            maskHelper.rotateLeft();
                            maskHelper.rotateLeft();
                            maskHelper.rotateLeft();
                            tempoff = -1 * (rotate % 360 + 270);
                        }
                    }

                    ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate after--->>> " + tempoff);
                    // After snapping, the helper is clamped and its zoom capped, and the view
                    // animates from the on-screen matrix, which still includes the rotate preview,
                    // to the helper's matrix.
                    maskHelper.clampToBounds();
                    resetZoom();
                    Matrix ending = maskHelper.toMatrix(maskHelper.getCurrentMeta());

                    // Cleared so the next gesture starts counting rotation from zero.
                    rotation = 0;
                    if (!ending.equals(starting)) {
                        animateMatrix(ending, letterbox, null, tempoff);
                    }
                    moved = false;
                    // Recording POINTER_UP makes the first drag move from the remaining finger
                    // only re-base lastPoint, so the translation does not use a point left from
                    // the two-finger position.
                    this.lastAction = event.getAction() & MotionEvent.ACTION_MASK;
                    this.copyPoint(lastPoint, event);
                    if (imageChangeListener != null) {
                        imageChangeListener.imageChanged(v);
                    }

                    return true;
                }
                // Start spacing is captured once per gesture, the spacing and midpoint are
                // refreshed, and the mode is set to none so the next moves decide between zoom and
                // rotate.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    if (event.getPointerCount() == 2 && startSpacing == 0) {
                        startSpacing = getSpacing(event);
                    }
                    this.updateSpacing(event);
                    this.setMode(MODE_NONE);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {

                    // Mode choice: one finger past the slop drags; several fingers whose spacing
                    // changed by more than the slop zoom, unless rotating. With a slop of 8px,
                    // zoom starts at a 9px change and locks against rotation once the spacing is
                    // more than 12px from its start. More than 5 degrees of rotation switches to
                    // rotate unless the zoom is locked.
                    float newSpacing = this.getSpacing(event);
                    if (this.hasMovedFromDown() && event.getPointerCount() == 1) {
                        this.setMode(MODE_DRAG);
                    } else if (mode != MODE_ROTATE && event.getPointerCount() > 1
                            && Math.abs(spacing - newSpacing) > touchSlop) {
                        this.startZoom(event);
                    }

                    if (mode == MODE_ZOOM && Math.abs(startSpacing - newSpacing) > touchSlop * 1.5f) {
                        rotateStarted = true;
                    }
                    if (event.getPointerCount() > 1 && (Math.abs(rotation) > 5.0f)
                            && (rotateStarted == false || mode != MODE_ZOOM)) {
                        rotateStarted = false;
                        beginRotateMode();
                    }

                    if (mode == MODE_DRAG && dragEnabled) {
                        if (this.lastAction == MotionEvent.ACTION_POINTER_UP) {
                            this.lastAction = MotionEvent.ACTION_UP;
                            this.copyPoint(lastPoint, event);
                            ScreenLog.debug(TAG,
                                    "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
                            return true;
                        }
                        ScreenLog.debug(TAG,
                                "ImageTouchView - onTouch--->>>ACTION_MOVE --- DRAG , count = " + event.getPointerCount());
                        // Moves the image by the finger's shift since the previous event.
                        maskHelper.translate(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                        imageMatrix = maskHelper.toMatrix(maskHelper.getCurrentMeta());
                        lastPoint = new PointF(event.getX(), event.getY());
                    } else if (mode == MODE_ZOOM) {
                        ScreenLog.debug(TAG,
                                "ImageTouchView - onTouch--->>>ACTION_MOVE --- ZOOM , count = " + event.getPointerCount());
                        newSpacing = getSpacing(event);

                        // Spacing above 10px keeps the ratio meaningful; going from 250 to 300
                        // scales by 1.2 about the previous midpoint, and then the midpoint and
                        // spacing move on.
                        if (newSpacing > 10f) {
                            PointF fixedPoint = new PointF(midPoint.x, midPoint.y);
                            float scale = newSpacing / spacing;
                            maskHelper.scale(fixedPoint, scale);
                            this.getMidPoint(midPoint, event);
                            imageMatrix = maskHelper.toMatrix(maskHelper.getCurrentMeta());
                            spacing = newSpacing;
                        }
                    } else if (mode == MODE_ROTATE) {
                        // Rotation is not written to the helper here; it is drawn as a preview
                        // about the view center on top of the helper's matrix and committed on
                        // pointer-up.
                        this.getMidPoint(midPoint, event);
                        imageMatrix = maskHelper.toMatrix(maskHelper.getCurrentMeta());
                        lastPoint = new PointF(event.getX(), event.getY());
                        float centerx = getWidth() / 2;
                        float centery = getHeight() / 2;
                        imageMatrix.postRotate(rotation, centerx, centery);
                        view.setImageMatrix(imageMatrix);
                    } else if (mode == MODE_NONE) {
                        imageMatrix = maskHelper.toMatrix(maskHelper.getCurrentMeta());
                        lastPoint = new PointF(event.getX(), event.getY());
                    }

                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    resetDrag();
                    ScreenLog.debug(TAG, "ImageTouchView - onTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());
                    break;
                }
                default: {
                    break;
                }
            }
            // Pushed for every event that reaches here, which also rebuilds the face rectangles
            // each time.
            view.setImageMatrix(imageMatrix);
            this.lastAction = event.getAction() & MotionEvent.ACTION_MASK;
            this.copyPoint(lastPoint, event);
            return true;
        }

        private boolean hasMovedFromDown() {
            return hasMoved();
        }

        private void copyPoint(PointF point, MotionEvent event) {
            point.set(event.getX(), event.getY());
        }

        /**
         * Returns 1 with fewer than two pointers, so spacing ratios stay finite.
         */
        protected float getSpacing(MotionEvent event) {
            if (event.getPointerCount() < 2) {
                return 1f;
            }
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * With one pointer the result is half that pointer's coordinates; with two it is the sum
         * of both minus the view's getX/getY, then halved.
         */
        protected void getMidPoint(PointF point, MotionEvent event) {
            if (event.getPointerCount() < 2) {
                point.set(event.getX(0) / 2, event.getY(0) / 2);
                return;
            }
            float x = event.getX(0) + event.getX(1) - getX();
            float y = event.getY(0) + event.getY(1) - getY();
            point.set(x / 2, y / 2);
        }

        private void updateSpacing(MotionEvent event) {
            spacing = this.getSpacing(event);
            // The midpoint is kept from before when the fingers are 10px apart or less.
            if (spacing > 10f) {
                this.getMidPoint(midPoint, event);
            }
        }

        private void startZoom(MotionEvent event) {
            this.setMode(MODE_ZOOM);
        }

        private void beginRotateMode() {
            this.setMode(MODE_ROTATE);
        }

        /**
         * Notifies the listener on every call, even when the mode does not change, with whether
         * any gesture mode is active.
         */
        protected void setMode(int mode) {
            this.mode = mode;
            if (gestureListener != null) {
                gestureListener.onGestureStateChanged(mode != MODE_NONE);
            }
        }

        /**
         * Clears the rotate lock and the start spacing so the next two-finger gesture measures
         * from its own start.
         */
        private void resetDrag() {
            rotateStarted = false;
            startSpacing = 0;
        }
    }

    /**
     * Fakes a 3D flip with a Camera about the view center; fillAfter keeps the last frame's
     * transform once the run ends.
     */
    public class FlipAnimation extends Animation {

        private Camera camera;

        private float pivotX, pivotY;

        private boolean rotateX = false;
        private boolean rotateY = true;
        private boolean rotateZ = false;
        private Matrix targetMatrix;
        private boolean matrixApplied;

        private boolean flipped = false;

        public FlipAnimation() {
            this.setFillAfter(true);
        }

        /**
         * Clearing matrixApplied lets each run swap its target matrix in exactly once.
         */
        public void setTargetMatrix(Matrix matrix) {
            this.targetMatrix = matrix;
            matrixApplied = false;
        }

        public void setAxes(boolean x, boolean y, boolean z) {
            this.rotateX = x;
            this.rotateY = y;
            this.rotateZ = z;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            camera = new Camera();
            // Integer halves, so on odd sizes the pivot sits half a pixel to the top-left of the
            // true center.
            pivotX = width / 2;
            pivotY = height / 2;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The angle runs 0 to 180 degrees over the run; from the halfway point it is shifted
            // by 180, so t 0.75 gives -45 and the second half comes back face-on from edge-on. The
            // flipped flag reverses the direction.
            double rads = interpolatedTime * Math.PI;
            float degs = (float) (180 * rads / Math.PI);

            if (flipped) {
                degs = -degs;
            }

            if (interpolatedTime >= 0.5f) {
                if (flipped) {
                    degs += 180;
                } else {
                    degs -= 180;
                }

                // swap in the target matrix once the image is edge-on
                if (!matrixApplied) {
                    // Calls the enclosing view's setImageMatrix, so the flipped placement appears
                    // while the image is edge-on.
                    setImageMatrix(targetMatrix);
                    matrixApplied = true;
                }
            }

            final Matrix matrix = t.getMatrix();
            camera.save();
            // Pushes the image away by up to 150 units, the most at the halfway point, so the flip
            // appears to recede.
            camera.translate(0.0f, 0.0f, (float) (Math.sin(rads) * 150.0));
            camera.rotateX(this.rotateX ? degs : 0);
            camera.rotateY(this.rotateY ? degs : 0);
            camera.rotateZ(this.rotateZ ? degs : 0);
            camera.getMatrix(matrix);
            camera.restore();
            // Moves the pivot to the origin before the camera transform and back after it, so the
            // flip turns about the view center.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }
    }

    private class ScaleListener extends ScaleDetector.ScaleDetectorListener {
        @Override
        public boolean onScale(ScaleDetector detector) {
            // Subtracting the detector's delta sets the sign convention that the rotate preview
            // and the pointer-up snapping ranges rely on.
            rotation -= detector.getRotationDelta();
            return true;
        }
    }

    /**
     * Caps zoom at 3x the default meta scale: with a default of 0.5 and a current scale of 2.0 the
     * ratio is 4, so the helper is asked to scale by 0.5 * 3 / 2 = 0.75 about the view center. A
     * ratio of exactly 3 gives a factor of 1.
     */
    private void resetZoom() {
        PhotoEditHelperBase.ImageMeta meta = this.maskHelper.computeDefaultMeta();
        PhotoEditHelperBase.ImageMeta current = this.maskHelper.getCurrentMeta();
        float currentScale = current.scale / meta.scale;
        float centerX = getWidth() / 2;
        float centerY = getHeight() / 2;
        float maxScale = 3f;
        if (currentScale >= maxScale) {
            float scale = meta.scale * maxScale / current.scale;
            this.maskHelper.scale(new PointF(centerX, centerY), scale);
            this.maskHelper.clampToBounds();
        }
    }

    /**
     * True once either raw axis has moved more than the slop from the down point.
     */
    private boolean hasMoved() {
        return Math.abs(downRawX - lastRawX) > touchSlop || Math.abs(downRawY - lastRawY) > touchSlop;
    }

    public interface OnImageChangeListener {

        void imageChanged(View view);
    }

    public interface OnImageClickListener {

        void onImageClick(View view);
    }


    /**
     * Afterwards the touch handler stops consuming events, and rotateRight and the flips return
     * without doing anything.
     */
    public void releaseMaskHelper() {
        maskHelper = null;
    }

    private boolean dragging = false;
    private Point downPoint = new Point();

    /**
     * Once a single-pointer move passes the slop in either axis, every later move and the closing
     * UP or CANCEL are claimed; with a slop of 8px, a 10px horizontal move starts the claim. DOWN
     * always re-arms it and is never claimed.
     */
    private boolean shouldInterceptDrag(MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    return true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downPoint.x = (int) event.getRawX();
                downPoint.y = (int) event.getRawY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    return true;
                } else {
                    int xDis = (int) Math.abs(event.getRawX() - downPoint.x);
                    int yDis = (int) Math.abs(event.getRawY() - downPoint.y);
                    if (xDis > touchSlop || yDis > touchSlop) {
                        dragging = true;
                        return true;
                    }
                }
                break;
        }
        return false;
    }
}
