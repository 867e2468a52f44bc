/*
 * Passes each size change of the frame layout on to one optional observer, after the frame has
 * handled it.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Root view of a picker source page; tells an observer when its size changes. */
public class SelectPhotoRootView extends FrameLayout {

    public interface SizeChangedObserver {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * There is only one observer: setting another replaces it, and null stops the calls.
     */
    private SizeChangedObserver sizeChangedObserver;

    public SelectPhotoRootView(Context context) {
        super(context);
    }

    public SelectPhotoRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSizeChangedObserver(SizeChangedObserver observer) {
        this.sizeChangedObserver = observer;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Super runs first, so the layout's own size handling is done before the observer is
        // called.
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedObserver != null) {
            sizeChangedObserver.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
