/*
 * A RecyclerView that ignores touch input: dispatchTouchEvent returns false without calling the
 * superclass, so touches neither scroll the list nor reach its item views.
 */
package com.alnoro.jallator.workflow.pages.selectlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class NoTouchRecycleView extends RecyclerView {
    public NoTouchRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoTouchRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Swallow every touch event.
        return false;
    }
}
