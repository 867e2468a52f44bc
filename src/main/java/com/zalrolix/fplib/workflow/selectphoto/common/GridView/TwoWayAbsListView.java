package com.zalrolix.fplib.workflow.selectphoto.common.GridView;

import androidx.recyclerview.widget.RecyclerView;

/** Holds the layout params of the picker's grid cells. */
public class TwoWayAbsListView {

    public static class LayoutParams extends RecyclerView.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
