/*
 * FrameLayout that reports each size change to one optional observer; a later
 * setSizeChangedObserver call replaces the earlier observer, and null stops the reports.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DeskRootView extends FrameLayout {
    private SizeChangedObserver sizeChangedObserver;

    public interface SizeChangedObserver {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public DeskRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The observer runs before the superclass handler and receives the same new and old sizes.
        if (this.sizeChangedObserver != null) {
            this.sizeChangedObserver.onSizeChanged(w, h, oldw, oldh);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setSizeChangedObserver(SizeChangedObserver sizeChangedObserver) {
        this.sizeChangedObserver = sizeChangedObserver;
    }
}
