/*
 * Turns touch events into edits of one working matrix, which setImageMatrix writes back after each
 * pinch or pan step. The matrix copied on the first ACTION_DOWN is the baseline. isZoomed compares
 * against it, panning works only above it, and lifting the last finger at or below it snaps back
 * to it. lastX, lastY and lastSpacing carry the previous pointer position and finger distance
 * between events, so each MOVE applies only the change since the one before.
 */
package com.alnoro.jallator.workflow.pages.selectphoto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A page image of the full-screen browser: two fingers zoom it through its image matrix, one finger
 * pans it once it is zoomed in. While it pans or zooms it tells its OnMovingListener (the pager), so
 * the pager does not turn the page. Zooming out never goes below the matrix the browser fitted.
 */
public class MatrixImageView extends AppCompatImageView {

    /**
     * startDrag can arrive more than once in one gesture: on a zoomed ACTION_DOWN and again for
     * each extra finger. stopDrag comes once, on the final UP or on cancel.
     */
    public interface OnMovingListener {
        void startDrag();

        void stopDrag();
    }

    private OnMovingListener movingListener;
    /**
     * Reloaded from the view's current image matrix at each ACTION_DOWN, so a gesture starts from
     * what is on screen.
     */
    private final Matrix matrix = new Matrix();
    /** The fitted matrix, taken at the first touch. */
    private Matrix fitMatrix;
    private float lastX;
    private float lastY;
    private float lastSpacing;

    public MatrixImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public void setOnMovingListener(OnMovingListener listener) {
        movingListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (fitMatrix == null) {
                    fitMatrix = new Matrix(getImageMatrix());
                }
                matrix.set(getImageMatrix());
                lastX = event.getX();
                lastY = event.getY();
                if (isZoomed()) {
                    notifyDrag(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpacing = spacing(event);
                notifyDrag(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float spacing = spacing(event);
                    // Both distances must exceed 10 px, so a near-zero previous spacing cannot
                    // give a huge ratio. For example, fingers going from 100 to 150 px apart scale
                    // by 1.5 around their midpoint.
                    if (lastSpacing > 10f && spacing > 10f) {
                        float scale = spacing / lastSpacing;
                        matrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                        setImageMatrix(matrix);
                    }
                    lastSpacing = spacing;
                } else if (isZoomed()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left keeps panning from where it is.
                int left = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(left);
                lastY = event.getY(left);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A gesture that ends at or below the fitted scale restores the fitted matrix,
                // which keeps zoom-out bounded.
                if (fitMatrix != null && !isZoomed()) {
                    matrix.set(fitMatrix);
                    setImageMatrix(matrix);
                }
                notifyDrag(false);
                break;
            default:
                break;
        }
        // Accepting ACTION_DOWN is what makes the view receive the MOVE and UP events that follow.
        return true;
    }

    private boolean isZoomed() {
        // Only scale and translate are applied, so MSCALE_X alone is the zoom factor. The 0.0001
        // margin keeps float noise at fit size from counting as zoomed.
        return fitMatrix != null && scaleOf(matrix) > scaleOf(fitMatrix) + 0.0001f;
    }

    private void notifyDrag(boolean dragging) {
        if (movingListener == null) {
            return;
        }
        if (dragging) {
            movingListener.startDrag();
        } else {
            movingListener.stopDrag();
        }
    }

    private static float scaleOf(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private static float spacing(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
