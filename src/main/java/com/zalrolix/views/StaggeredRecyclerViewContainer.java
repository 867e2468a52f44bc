package com.zalrolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * A list of options laid out in a number of columns (one row of size choices when the columns are
 * as many as the options).
 */
public class StaggeredRecyclerViewContainer extends FrameLayout {
    private final RecyclerView recyclerView;
    private final StaggeredGridLayoutManager layoutManager;

    public StaggeredRecyclerViewContainer(Context context) {
        this(context, null);
    }

    public StaggeredRecyclerViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(layoutManager);
        addView(recyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** At least one column. */
    public void setColumns(int columns) {
        layoutManager.setSpanCount(Math.max(1, columns));
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
    }
}
