/*
 * Forwards the bar's own visibility changes to one optional listener; a later
 * setVisibilityChangeListener call replaces the earlier one, and null stops forwarding.
 */
package com.zalrolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

/**
 * A ProgressBar that tells a listener when its visibility changes (the deals list shows a row's
 * badge once the row's loading spinner goes away).
 */
public class VisibilityWatchableProgressBar extends ProgressBar {

    public interface VisibilityChangeListener {
        void onVisibilityChanged(View changedView, int visibility);
    }

    private VisibilityChangeListener visibilityChangeListener;

    public VisibilityWatchableProgressBar(Context context) {
        super(context);
    }

    public VisibilityWatchableProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisibilityWatchableProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVisibilityChangeListener(VisibilityChangeListener listener) {
        this.visibilityChangeListener = listener;
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        // The base handling runs first, before the listener is told.
        super.onVisibilityChanged(changedView, visibility);
        // This method also runs when an ancestor's visibility changes, with that ancestor as
        // changedView; comparing with this passes on only changes made on the bar itself. The null
        // check also covers calls made during construction, before any listener can be set.
        if (visibilityChangeListener != null && changedView == this) {
            visibilityChangeListener.onVisibilityChanged(changedView, visibility);
        }
    }
}
