/*
 * Full-screen image view whose touch listener handles one-finger drag, two-finger pinch zoom and
 * double-tap zoom toggling. Each event changes maskHelper's state, rebuilds imageMatrix from its
 * current meta, and applies the matrix to the view at the end of onTouch. When the finger lifts,
 * the helper clamps to bounds and the view animates to the corrected matrix if it changed.
 * Double-tap timing lives in the view's lastTapTime while the listener holds the first tap's
 * anchor; a pinch or a handled second tap resets both.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.workflow.edit.ImageTouchView;

public class FullScreenImageView extends ImageTouchView {

    private long lastTapTime = 0;
    /**
     * Reference zoom for double tap: a current x scale within 0.0001 of it counts as unzoomed.
     */
    private float baseScale = 1.0f;

    public FullScreenImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FullScreenImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void attachTouchListener() {
        setOnTouchListener(new FullScreenTouchListener());
        setParentForceInterceptTouchEvent(true);
    }

    /**
     * An inner class so it can read and reset the view's lastTapTime and baseScale.
     */
    public class FullScreenTouchListener extends ImageTouchView.TouchHandler {

        /**
         * Position of the first tap of a possible double tap. ACTION_DOWN stores a copy of
         * lastPoint, so later downs and drags do not move it.
         */
        private PointF anchor = null;

        public FullScreenTouchListener() {
            super();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Events are consumed but ignored until maskHelper exists or while an animation runs,
            // so the matrix is not changed mid-animation.
            if (maskHelper == null) {
                return true;
            }
            if (animating) {
                return true;
            }
            FullScreenImageView imgView = (FullScreenImageView) v;
            // Modes: 0 = none, 1 = drag, 2 = pinch zoom
            switch ( event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    spacing = getSpacing(event);
                    // A finger spacing of 10 px or less leaves the mode unchanged, which keeps
                    // later zoom ratios from dividing by a near-zero spacing.
                    if (spacing > 10f) {
                        getMidPoint(midPoint, event);
                        setMode(2);
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == 1) {
                        // With no anchor there is no drag; moves within 2 px of the anchor on both
                        // axes count as tap jitter, so a tap does not nudge the image.
                        if(null == anchor){
                            break;
                        }
                        if(Math.abs(event.getX()- anchor.x )<=2 && Math.abs(event.getY()- anchor.y )<=2){
                            break;
                        }
                        // Translation uses the delta from the previous point, then lastPoint
                        // advances, so each move applies only the new offset.
                        maskHelper.translate(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
                        imageMatrix = maskHelper.toMatrix(maskHelper.getCurrentMeta());
                        lastPoint = new PointF(event.getX(), event.getY());
                    } else if (mode == 2){

                        float newDistance = getSpacing(event);
                        if (newDistance > 10f) {
                            // Incremental factor: fingers going from 100 to 150 px apart give 1.5
                            // about the midpoint, and spacing then becomes 150 so the next move
                            // scales relative to that.
                            float scale = (newDistance / spacing) ;
                            maskHelper.scale(new PointF(midPoint.x, midPoint.y), scale);
                            imageMatrix = maskHelper.toMatrix(maskHelper.getCurrentMeta());
                            spacing = newDistance;
                        }
                        // A pinch cancels any pending double tap.
                        lastTapTime = 0;
                        anchor = null;
                    }
                    break;
                case MotionEvent.ACTION_UP: {
                    setMode(0);
                    // The view's current matrix is compared with the clamped one, so an animation
                    // runs only when clamping actually moved or rescaled the image.
                    Matrix oldMatrix = imgView.getImageMatrix();
                    maskHelper.clampToBounds();
                    Matrix newMatrix = maskHelper.toMatrix(maskHelper.getCurrentMeta());
                    if(!newMatrix.equals(oldMatrix)) {
                        animateMatrix(newMatrix, true, -1);
                    }
                }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Only a second finger lifting notifies imageChangeListener; a final ACTION_UP
                    // does not.
                    setMode(0);
                    if (imageChangeListener != null) {
                        imageChangeListener.imageChanged(v);
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Resyncs imageMatrix with the helper before any gesture starts from this
                    // touch.
                    imageMatrix.set(maskHelper.toMatrix(maskHelper.getCurrentMeta()));
                    lastPoint.set(event.getX(), event.getY());
                    // No pending tap: this is a first tap, which records its time and position and
                    // starts a drag.
                    if(lastTapTime == 0) {
                        lastTapTime = System.currentTimeMillis();
                        if(null == anchor){
                            anchor = new PointF(lastPoint.x, lastPoint.y);
                        }
                        lastPoint.set(event.getX(), event.getY());
                        setMode(1);
                    }else {
                        long interval = System.currentTimeMillis() - lastTapTime;
                        if(interval < 1000) {
                            // lastPoint was just set to this event, so this is the distance
                            // between the two taps; a second tap within 1000 ms and 30 px counts
                            // as a double tap.
                            float distance = (float)Math.sqrt((anchor.x - lastPoint.x)*(anchor.x - lastPoint.x) + (anchor.y - lastPoint.y)*(anchor.y - lastPoint.y));
                            if (distance < 30) {
                                float[] numbers = new float[9];
                                Matrix models = maskHelper.toMatrix(maskHelper.getCurrentMeta());
                                models.getValues(numbers);
                                // Element 0 is the x scale. Example with baseScale 1: at scale 1.0
                                // the factor is 2/1, giving 2.0; at 2.0 the factor is 1/2,
                                // returning to 1.0. Both zoom about the tapped point.
                                float scale = numbers[0];
                                if(Math.abs(scale - baseScale) > 0.0001)
                                {
                                    maskHelper.scale(new PointF(event.getX(), event.getY()), baseScale/scale);
                                    imageMatrix = maskHelper.toMatrix(maskHelper.getCurrentMeta());
                                }else
                                {
                                    maskHelper.scale(new PointF(event.getX(), event.getY()), baseScale*2/scale);
                                    imageMatrix = maskHelper.toMatrix(maskHelper.getCurrentMeta());
                                }

                                ScreenLog.debug("test", "zoom factor:" + (scale - baseScale));
                            }
                            // A quick second tap always clears the pending tap, even when it lands
                            // too far away to zoom, so the next tap starts over; the mode is not
                            // set here, so this touch does not drag.
                            lastTapTime = 0;
                            anchor = null;
                            ScreenLog.debug("test", "ACTION_DOWN less then second");
                        }else
                        {
                            // A late second tap replaces the pending double tap as a first tap
                            // and starts a fresh drag from this point.
                            lastTapTime = System.currentTimeMillis();
                            anchor = new PointF(event.getX(), event.getY());
                            setMode(0);
                            lastPoint.set(event.getX(), event.getY());
                            setMode(1);
                        }
                    }

                    break;
            }
            // Applied on every handled event, including ones that changed nothing.
            imgView.setImageMatrix(imageMatrix);
            return true;
        }
    }

}
