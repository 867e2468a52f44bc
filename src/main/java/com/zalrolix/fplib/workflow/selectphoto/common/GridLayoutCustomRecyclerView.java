/*
 * Turns a sideways drag that begins on a grid item into a range selection. onInterceptTouchEvent
 * records where the finger went down and which item is there, then takes over the gesture once a
 * move is longer than the touch slop and more horizontal than vertical. From then on onTouchEvent
 * reports each new item under the finger, with the farthest positions reached, to the listener. On
 * up or cancel it clears the drag state and calls cancelSelectRange. Drag-select needs both a
 * listener and setEnableSwipeMove(true); otherwise every event goes to the RecyclerView as usual.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The photo grid. With swipe-move on, a sideways drag that starts on an item selects the range of items the
 * finger passes (drag-select), reported to the OnSwipeMoveListener.
 */
public class GridLayoutCustomRecyclerView extends RecyclerView {

    public interface OnSwipeMoveListener {
        int getRowCount();
        int getLatestPosition();
        /** Drag from oldPos now at curPos; minPos/maxPos are the farthest positions reached (-1 unset). */
        void onSelectRange(int oldPos, int curPos, int minPos, int maxPos);
        void cancelSelectRange();
    }

    private OnSwipeMoveListener swipeMoveListener;
    private boolean enableSwipeMove = false;
    /**
     * Set when the drag is taken over; while true, onTouchEvent handles the drag instead of
     * scrolling, until up or cancel.
     */
    private boolean dragSelectActive = false;
    /**
     * Adapter position under ACTION_DOWN; NO_POSITION when the finger landed between items, and
     * then a drag-select cannot start.
     */
    private int beginPosition = NO_POSITION;
    private int lastPosition = NO_POSITION;
    /**
     * These bounds only widen. A drag from 4 through 5, 6 and 7 and back to 5 ends with
     * onSelectRange(4, 5, 4, 7), so the listener can still see that 6 and 7 were crossed.
     */
    private int minPosition = NO_POSITION;
    private int maxPosition = NO_POSITION;
    private float downX;
    private float downY;
    /**
     * Distance in pixels, scaled by the system for the screen, that a finger must travel before a
     * move counts as a drag.
     */
    private final int touchSlop;

    public GridLayoutCustomRecyclerView(Context context) {
        this(context, null);
    }

    public GridLayoutCustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeMoveListener(OnSwipeMoveListener listener) {
        this.swipeMoveListener = listener;
    }

    public void setEnableSwipeMove(boolean enable) {
        this.enableSwipeMove = enable;
    }

    public boolean ismDragSelectActive() {
        return dragSelectActive;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (enableSwipeMove && swipeMoveListener != null) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downY = e.getY();
                    beginPosition = positionAt(e);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(e.getX() - downX);
                    float dy = Math.abs(e.getY() - downY);
                    // Requiring dx > dy leaves vertical drags to normal scrolling. With a slop of
                    // 8, a move of dx 30 and dy 10 starts drag-select, but dx 5 does not.
                    if (beginPosition != NO_POSITION && dx > touchSlop && dx > dy) {
                        dragSelectActive = true;
                        // Starting all positions at the begin item means the first onSelectRange
                        // call comes only when the finger reaches a different item.
                        lastPosition = minPosition = maxPosition = beginPosition;
                        // Returning true intercepts the gesture, so the children get ACTION_CANCEL
                        // and later events come to onTouchEvent.
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!dragSelectActive) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = positionAt(e);
                // Gaps between cells and repeat moves over the same item are skipped, so the
                // listener is called once per change of item.
                if (position != NO_POSITION && position != lastPosition) {
                    minPosition = Math.min(minPosition, position);
                    maxPosition = Math.max(maxPosition, position);
                    lastPosition = position;
                    swipeMoveListener.onSelectRange(beginPosition, position, minPosition, maxPosition);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragSelectActive = false;
                // Clearing every position makes the next gesture start from its own ACTION_DOWN
                // item.
                beginPosition = lastPosition = minPosition = maxPosition = NO_POSITION;
                swipeMoveListener.cancelSelectRange();
                return true;
            default:
                // Other actions, such as extra pointers, are consumed so the grid does not scroll
                // in the middle of a drag-select.
                return true;
        }
    }

    private int positionAt(MotionEvent e) {
        View child = findChildViewUnder(e.getX(), e.getY());
        // Coordinates are relative to this view; the position can also be NO_POSITION for a child
        // that is no longer bound in the adapter.
        return child != null ? getChildAdapterPosition(child) : NO_POSITION;
    }
}
