/*
 * An ImageTouchView that holds its photo model and slot, can clip its picture to a mask bitmap,
 * and builds an animator that moves the shown image from its current matrix to another edit
 * helper's matrix. With no mask, onDraw draws normally; with one, it composites the image against
 * the mask in an offscreen layer. createAdjustAnimator reduces the two matrices to one translation
 * and one uniform scale, interpolates both, and sets the inherited animating flag while it runs.
 */
package com.zalrolix.views.pcuview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.slot.DynamicSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;

public class WDImageTouchView extends ImageTouchView {
    private DynamicPhoto photo;
    private DynamicSlot photoSlot;
    private String slotName = null;

    /**
     * Constructor
     */
    public WDImageTouchView(Context context) {
        super(context);
    }

    /**
     * Constructor
     */
    public WDImageTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * Constructor
     */
    public WDImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhoto(DynamicPhoto photo) { this.photo = photo; }
    public void setPhotoSlot(DynamicSlot slot) { this.photoSlot = slot; }

    public DynamicPhoto getPhoto(){ return this.photo; }
    public DynamicSlot getPhotoSlot() { return this.photoSlot; }

    /**
     * animating is inherited; the listener added in createAdjustAnimator sets it at start and
     * clears it at end.
     */
    public boolean isAnimating() { return this.animating; }

    private android.graphics.Bitmap maskBitmap;

    /** The photo shows only where the mask picture is opaque (a linked slot's shape). */
    public void setMaskBitmap(android.graphics.Bitmap mask) {
        maskBitmap = mask;
        invalidate();
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        if (maskBitmap == null) {
            super.onDraw(canvas);
            return;
        }
        // The offscreen layer lets DST_IN keep only image pixels under opaque mask pixels without
        // cutting into what is already behind the view. The mask is stretched to the view's full
        // size.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(maskBitmap, null, new android.graphics.Rect(0, 0, getWidth(), getHeight()), paint);
        // Restoring to the saved count composites the masked layer back onto the canvas.
        canvas.restoreToCount(layer);
    }

    /** The slot's photo placement (PageView gives every slot view an MDPhotoEditHelper). */
    @Override
    public MDPhotoEditHelper getMaskHelper() {
        return (MDPhotoEditHelper) super.getMaskHelper();
    }

    /** -- helper function -- **/

    public Animator createAdjustAnimator(com.zalrolix.screens.mydeals.MDPhotoEditHelper editHelper, final boolean animate) {
        // getMaskHelper() belongs to the superclass. Without either helper there is no animator.
        if (editHelper == null || getMaskHelper() == null) return null;

        Matrix matrixToView = editHelper.getMatrix(editHelper.getImageMeta());

        // With animate, the start is this view's own helper matrix and helper view size; without
        // it, the start is the matrix now on the view and its measured size.
        final Matrix startMatrix = new Matrix(animate ? getMaskHelper().getMatrix(getMaskHelper().getImageMeta()) : getImageMatrix());
        final int width = !animate ? getWidth() : (int)getMaskHelper().getViewSize().getWidth();
        final int height = !animate ? getHeight() : (int)getMaskHelper().getViewSize().getHeight();

        final PointF center = new PointF((float)(width)/2, (float)(height)/2);

        Matrix startToFinal_none_scale_matrix = new Matrix();
        Matrix matrixStartToView = new Matrix(matrixToView);
        // matrixStartToView ends up as the target matrix times the inverse of the start matrix,
        // carrying the current placement to the target. If start can't be inverted, invert returns
        // false and the inverse stays identity.
        startMatrix.invert(startToFinal_none_scale_matrix);
        matrixStartToView.preConcat(startToFinal_none_scale_matrix);

        // The scale is how far the unit segment from (0,0) to (1,0) stretches under that
        // transform; a mapping to (10,10) and (12,10) gives 2, and the source length is 1.
        float[] scaleTestSrcPoints = new float[]{0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f};
        float[] scaleTestToPoints = new float[6];
        matrixStartToView.mapPoints(scaleTestToPoints, scaleTestSrcPoints);
        double oriScale = Math.sqrt((scaleTestSrcPoints[2] - scaleTestSrcPoints[0]) * (scaleTestSrcPoints[2] - scaleTestSrcPoints[0]) + (scaleTestSrcPoints[3] - scaleTestSrcPoints[1]) * (scaleTestSrcPoints[3] - scaleTestSrcPoints[1]));
        double toScale = Math.sqrt((scaleTestToPoints[2] - scaleTestToPoints[0]) * (scaleTestToPoints[2] - scaleTestToPoints[0]) + (scaleTestToPoints[3] - scaleTestToPoints[1]) * (scaleTestToPoints[3] - scaleTestToPoints[1]));

        final float scale = (float)(toScale / oriScale);

        // The view centre's displacement gives the translation; centre (200,300) mapped to
        // (230,280) gives dx 30 and dy -20.
        float[] startCenter = {center.x, center.y};
        matrixStartToView.mapPoints(startCenter);

        final float dx = startCenter[0] - center.x;
        final float dy = startCenter[1] - center.y;

        ValueAnimator va = ValueAnimator.ofFloat(0, 1);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // At fraction v the image moves by v of the offset and scales about the moved
                // centre by 1 + v(scale-1), after the start matrix. At v = 1 this scales uniformly
                // by scale about the centre and shifts it by dx, dy.
                float v = animation.getAnimatedFraction();
                float ndx = dx * v;
                float ndy = dy * v;

                Matrix matrix = new Matrix();
                matrix.postTranslate(ndx, ndy);
                matrix.postScale(1 + v * (scale - 1), 1 + v * (scale - 1), center.x + ndx, center.y + ndy);

                matrix.preConcat(startMatrix);
                setScaleType(ImageView.ScaleType.MATRIX);
                setImageMatrix(matrix);
                float[] zeroPoint = new float[2];
                zeroPoint[0] = 0;
                zeroPoint[1] = 0;

                // zeroPoint is where the image origin lands on screen, logged each frame under
                // adjust-top.
                matrix.mapPoints(zeroPoint);
                Log.d("adjust-top", "" + zeroPoint[0] + "," + zeroPoint[1]);

                setScaleType(ImageView.ScaleType.MATRIX);
            }
        });

        // The caller must start the returned animator; animating is true only between its start
        // and end callbacks.
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }
        });

        return va;
    }

    public void setSlotName(String slotName) {
        this.slotName = slotName;
    }

    public void clearTouchListener() {
        setOnTouchListener(null);
    }
}
