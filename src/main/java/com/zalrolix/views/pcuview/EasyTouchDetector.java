/*
 * Passes each touch event first to the listener's onEasyTouch, whose result is returned, then to a
 * platform GestureDetector whose callbacks are mapped onto the listener. A long press sets
 * longPressing, keeps a copy of its event and posts a main-looper Runnable that reports the long
 * stage one long-press timeout later if the press is still held. The ACTION_UP or ACTION_CANCEL
 * that ends a held press cancels that Runnable, reports the release and recycles the copy. Flings
 * count as page swipes only while no long press is active.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Hands every touch of a page to its listener and reads the gestures in them: single and double
 * taps, a long press (short, then long after twice the long-press time, then its release) and a
 * horizontal swipe.
 */
public class EasyTouchDetector {

    public interface GestureListener {
        boolean onEasyTouch(View view, MotionEvent event);

        void onSingleTap(MotionEvent event);

        void onDoubleTap(int x, int y);

        void onLongPressShort(MotionEvent event);

        void onLongPressLong(MotionEvent event);

        void onLongPressUp(MotionEvent event);

        void onPageLeftSwipe();

        void onPageRightSwipe();
    }

    private final GestureListener listener;
    private final GestureDetector detector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int swipeDistance;
    /**
     * True from onLongPress until the up or cancel that ends it; it gates both the delayed long
     * stage and swipe detection.
     */
    private boolean longPressing;
    /**
     * Own copy made with MotionEvent.obtain, because the detector's event may be reused after the
     * callback returns; recycled in onTouchEvent when the press ends.
     */
    private MotionEvent longPressEvent;

    private final Runnable longPressLong = new Runnable() {
        @Override
        public void run() {
            // Reports nothing once the press has ended and the copy has been released.
            if (longPressing && longPressEvent != null) {
                listener.onLongPressLong(longPressEvent);
            }
        }
    };

    public EasyTouchDetector(Context context, GestureListener gestureListener) {
        this.listener = gestureListener;
        // Swipe threshold is four touch slops: a slop of 8 px means a fling counts only past 32 px
        // of horizontal travel.
        this.swipeDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
        this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                listener.onSingleTap(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onDoubleTap((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPressing = true;
                longPressEvent = MotionEvent.obtain(e);
                listener.onLongPressShort(e);
                // The detector sends onLongPress after one timeout of holding, so the long stage
                // comes one more timeout after that.
                handler.postDelayed(longPressLong, ViewConfiguration.getLongPressTimeout());
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A null start event or an active long press yields no swipe, so dragging after a
                // hold never turns the page.
                if (e1 == null || longPressing) return false;
                float dx = e2.getX() - e1.getX();
                // Needs both enough horizontal travel and a mostly horizontal velocity: dx of -50,
                // vx of -900 and vy of 200 with a 32 px threshold give a left swipe.
                if (Math.abs(dx) > swipeDistance && Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (dx < 0) {
                        listener.onPageLeftSwipe();
                    } else {
                        listener.onPageRightSwipe();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public boolean onTouchEvent(View view, MotionEvent event) {
        boolean handled = listener.onEasyTouch(view, event);
        // The detector sees every event whatever onEasyTouch returned, and its own result is
        // ignored.
        detector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Ends only a press that onLongPress started; the up of a plain tap passes through
        // untouched.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && longPressing) {
            longPressing = false;
            handler.removeCallbacks(longPressLong);
            listener.onLongPressUp(event);
            if (longPressEvent != null) {
                longPressEvent.recycle();
                longPressEvent = null;
            }
        }
        return handled;
    }
}
