package com.zalrolix.fplib.workflow.selectphoto.common.GridView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;

/**
 * Base of the picker's photo grid: a grid of adapter views whose item taps are reported with the
 * grid itself.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends GridView {

    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    public TwoWayAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null
                : (android.widget.AdapterView.OnItemClickListener) (parent, view, position, id) ->
                        listener.onItemClick(TwoWayAdapterView.this, view, position, id));
    }
}
