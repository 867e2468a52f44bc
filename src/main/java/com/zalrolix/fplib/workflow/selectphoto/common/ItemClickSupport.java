/*
 * Adds item click and long-click callbacks to a RecyclerView without changing its adapter. The
 * support stores itself as a tag on the RecyclerView, so addTo returns the same instance on
 * repeated calls, and removeFrom takes it off again. Each child view gets the two shared listeners
 * when it is attached to the window. These look up the child's view holder and pass its adapter
 * position to whatever listener the chainable setters last stored.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Click and long-click listeners for the items of a RecyclerView, attached to the view itself. */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View view);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    /**
     * One listener is shared by all children and does nothing until setOnItemClickListener
     * supplies a callback. The position passed on can be NO_POSITION (-1) for a view whose item is
     * no longer in the adapter.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                onItemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (onItemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return onItemLongClickListener.onItemLongClicked(recyclerView, holder.getAdapterPosition(), v);
            }
            // With no long-click callback, the long press is reported as unhandled.
            return false;
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // The listeners are set on every attach, so recycled views get them too. They replace
            // any click listener set on the item view itself.
            view.setOnClickListener(onClickListener);
            view.setOnLongClickListener(onLongClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag under this key lets addTo find an existing support instead of registering a
        // second attach listener.
        recyclerView.setTag(AppTag.KEY, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    /** The support of recyclerView, made on first use. */
    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(AppTag.KEY);
        return support != null ? support : new ItemClickSupport(recyclerView);
    }

    public static ItemClickSupport removeFrom(RecyclerView recyclerView) {
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(AppTag.KEY);
        // Returns the detached support, or null when none was attached.
        if (support != null) {
            recyclerView.removeOnChildAttachStateChangeListener(support.attachListener);
            recyclerView.setTag(AppTag.KEY, null);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }

    private static final class AppTag {
        /**
         * The key is a resource id, so this tag cannot clash with other keyed tags on the same
         * view.
         */
        static final int KEY = com.zalrolix.fplib.R.id.item_click_support;
    }
}
