/*
 * Mirrors scrolling from one RecyclerView onto a linked one set with setOther, by replaying each
 * scroll delta while this view is being scrolled.
 */
package com.alnoro.jallator.tools.RecycleView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class SyncRecycleView extends RecyclerView {
    private SyncRecycleView linkedView = null;

    public SyncRecycleView(Context context, AttributeSet atts) {
        super(context, atts);
    }

    public SyncRecycleView(Context context, AttributeSet atts, int defaultStyle) {
        super(context, atts, defaultStyle);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Forwarding only while this view is dragged or settling keeps the linked view's scrollBy,
        // made while that view is idle, from being echoed back.
        if (getScrollState() != RecyclerView.SCROLL_STATE_IDLE && linkedView != null) {
            linkedView.scrollBy(dx, dy);
        }
    }

    public SyncRecycleView getOther() {
        return linkedView;
    }

    public void setOther(SyncRecycleView v) {
        linkedView = v;
    }
}
