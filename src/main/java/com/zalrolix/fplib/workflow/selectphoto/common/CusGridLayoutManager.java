/*
 * A GridLayoutManager that adds no behaviour; its one constructor passes the context, span count,
 * orientation and reverse-layout flag to the base class.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/** The photo grid's layout manager. */
public class CusGridLayoutManager extends GridLayoutManager {

    public CusGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
