/*
 * Gives every RecyclerView item a fixed gap on its left and top, leaving right and bottom at zero,
 * so adjacent cells are separated once.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.common;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Gap in pixels, applied unchanged to every item.
     */
    private int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = space;
        outRect.top = space;

    }
}
