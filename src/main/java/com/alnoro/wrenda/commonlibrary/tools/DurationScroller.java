/*
 * Makes every scroll last the duration given to setDuration, ignoring any duration a caller passes
 * to startScroll.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller {
    /**
     * Scroll time in milliseconds; stays 0 until setDuration is called.
     */
    private int duration;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDuration(int duration){
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // Without this, the four-argument form would use the Scroller's default duration instead
        // of the fixed one.
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Ignore received duration, use fixed one instead
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
