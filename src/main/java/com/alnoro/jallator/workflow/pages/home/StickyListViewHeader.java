/*
 * Extends an ExpandableListView so it drives a separate sticky header view while the list scrolls.
 * setListsData flattens the adapter into one ListItemInfo per row: a header row per group,
 * followed by its children, with the last child flagged. On each scroll, onScroll looks up the
 * first visible row in that list and does two things. When that row is a group's last child, it
 * pushes the header up by changing its top margin; otherwise it pins the header to the top. It
 * also reports the current group through OnGroupChangeListener. setStickyHeaderView must be
 * called, with a view whose layout params are RelativeLayout.LayoutParams, before the first scroll
 * with data.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class StickyListViewHeader extends ExpandableListView
        implements AbsListView.OnScrollListener {
    private final static String TAG = StickyListViewHeader.class.getSimpleName();

    /**
     * One entry per flattened row; child entries leave groupPosition at 0, and only header entries
     * set it.
     */
    static class ListItemInfo {
        boolean isHeader;
        int groupPosition;
        boolean isLastChild;
    }

    View stickyHeaderView = null; //header view
    List<ListItemInfo> items = new ArrayList<>();
    private int stickyTop = 0;

    public StickyListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setStickyHeaderView(View v) {
        stickyHeaderView = v;
    }

    void init() {
        items.clear();
        setOnScrollListener(this);
    }

    /**
     * Appends without clearing, so a second call adds duplicate rows. For example, groups with 2
     * and 1 children give H0, C, C(last), H1, C(last). An empty adapter leaves the list untouched.
     */
    public void setListsData(ExpandableListAdapter adapter) {
        int groupCount = adapter.getGroupCount();
        if (groupCount == 0) {
            return;
        }

        for(int i = 0; i < groupCount; ++i) {
            ListItemInfo group = new ListItemInfo();
            group.isHeader = true;
            group.groupPosition = i;
            items.add(group);
            int childCount = adapter.getChildrenCount(i);
            for (int ii = 0; ii < childCount; ++ii) {
                int last = (ii == childCount - 1) ? 1 : 0;
                ListItemInfo child = new ListItemInfo();
                child.isHeader = false;
                child.isLastChild = (last == 1);
                items.add(child);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        View visibleItem = view.getChildAt(0);
        if (visibleItem == null || items.size() <= 0)
            return;
        if (stickyHeaderView.getVisibility() != View.VISIBLE) {
            stickyHeaderView.setVisibility(View.VISIBLE);
        }
        int top = visibleItem.getTop();
        int visibleItemHeight = visibleItem.getHeight();
        ListItemInfo info;
        int stickyHeaderHeight;
        stickyHeaderHeight = stickyHeaderView.getHeight();
        // items is indexed by the list's firstVisibleItem, so its order must match the rows the
        // list actually shows.
        info = items.get(firstVisibleItem);
        if(info.isLastChild) {
            // Example: with a row height of 120 and a header height of 40, shiftTop is 80. At top
            // = -100, the margin becomes -20, pushing the header up by 20 pixels.
            int shiftTop = visibleItemHeight -  stickyHeaderHeight;
            if (shiftTop >= 0 && Math.abs(top) >= shiftTop) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) stickyHeaderView.getLayoutParams();
                if (top <= 0) {
                    top = top + shiftTop;
                } else {
                    top = top - shiftTop;
                }
                lp.setMargins(0, top, 0, 0);
                stickyHeaderView.setLayoutParams(lp);
                // Refreshes the group shown in the header only when the new margin is not above
                // the top recorded on the previous scroll.
                if (stickyTop <= top) {
                    setStickyHeaderViewContent(firstVisibleItem);
                }
            }

        } else  if (stickyHeaderView != null) {
            // Resets the header to full width and aligned to the parent's top, with no margin.
            stickyHeaderView.setLayoutParams(getFragmentLayoutParams());
        }

        if (info.isHeader) {
            if (groupChangeListener != null) {
                groupChangeListener.onGroupChanged(info.groupPosition);
            }

            // stickyTop stores this scroll's top for the next comparison; it is reset to 0 when a
            // header row's top equals its own height.
            if (top == visibleItemHeight) {
                stickyTop = 0;
            } else {
                stickyTop = top;
            }
        } else {
            stickyTop = top;
        }
    }

    RelativeLayout.LayoutParams getFragmentLayoutParams() {

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        return lp;
    }

    private void setStickyHeaderViewContent(int firstVisibleItem) {
        ListItemInfo info;
        // Walks backward from the first visible row to the nearest header and reports that
        // header's group; if no header is found, nothing is reported.
        for (int i = firstVisibleItem; i >= 0; --i) {
            info = items.get(i);
            if (info.isHeader) {
                int groupPosition = info.groupPosition;

                if (groupChangeListener != null) {
                    groupChangeListener.onGroupChanged(groupPosition);
                } else {
                    Log.d(TAG, "need implement IStickyHeaderView interface");
                }
                break;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public interface OnGroupChangeListener {
        void onGroupChanged(int groupPosition);
    }

    /**
     * May stay null; onScroll checks for null before reporting a group change.
     */
    public OnGroupChangeListener groupChangeListener = null;
}
