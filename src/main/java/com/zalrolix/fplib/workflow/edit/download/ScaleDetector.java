package com.zalrolix.fplib.workflow.edit.download;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the angle of the line between the first two fingers and reports each change to its
 * listener as a rotation delta in degrees.
 */
public class ScaleDetector {

    public static class ScaleDetectorListener {
        /** Returns true when the delta was used; the next delta then starts from this angle. */
        public boolean onScale(ScaleDetector detector) {
            return false;
        }
    }

    private final ScaleDetectorListener listener;
    private boolean active;
    private float previousAngle;
    private float currentAngle;

    public ScaleDetector(Context context, ScaleDetectorListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    previousAngle = currentAngle = angle(event);
                    active = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (active && event.getPointerCount() >= 2) {
                    currentAngle = angle(event);
                    if (listener.onScale(this)) {
                        previousAngle = currentAngle;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() <= 2) {
                    active = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                break;
            default:
                break;
        }
        return true;
    }

    /** Degrees from the last used angle to the current one, counter-clockwise on screen positive, in (-180, 180]. */
    public float getRotationDelta() {
        float delta = previousAngle - currentAngle;
        while (delta > 180f) delta -= 360f;
        while (delta <= -180f) delta += 360f;
        return delta;
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
