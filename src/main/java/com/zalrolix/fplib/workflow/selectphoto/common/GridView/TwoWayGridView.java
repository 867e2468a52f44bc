package com.zalrolix.fplib.workflow.selectphoto.common.GridView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * The photo grid: columns of equal cells, scrolled vertically. Row count, row height and the scroll
 * direction per orientation are kept as set; the cells size themselves (BasePhotoAdapter).
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {
    private int numRows = -1;
    private int rowHeight;
    private int scrollDirectionPortrait;
    private int scrollDirectionLandscape;

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumRows(int numRows) {
        this.numRows = numRows;
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    public void setScrollDirectionPortrait(int direction) {
        this.scrollDirectionPortrait = direction;
    }

    public void setScrollDirectionLandscape(int direction) {
        this.scrollDirectionLandscape = direction;
    }
}
