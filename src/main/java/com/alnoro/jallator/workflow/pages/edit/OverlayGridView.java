/*
 * Gives the crop screen overlay the grid_shadow drawable as its background, and sets it in both
 * constructors so it applies however the view is created.
 */
package com.alnoro.jallator.workflow.pages.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalrolix.fptiles.ww.R;

/**
 * Overlay view for crop screen layout.
 *
 */
public class OverlayGridView extends FrameLayout {
    public OverlayGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBackground();
    }

    public OverlayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground();
    }

    private void initBackground() {
        // This runs after the super constructor, so it replaces any background that came from XML
        // attributes.
        setBackgroundResource(R.drawable.grid_shadow);
    }


    /* (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
