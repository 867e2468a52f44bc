/*
 * Routes taps on the rows of a RecyclerView to one OnItemClickListener and tells a single tap from
 * a double tap. addTo keeps at most one helper per RecyclerView by storing it in the view's tag.
 * The constructor registers an attach listener that gives each attached row the shared
 * DoubleTapClickListener. Each click first records the row's adapter position. The delayed single
 * tap is then checked against that position, while a double tap is reported at once.
 */
package com.alnoro.jallator.tools.RecycleView;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.fptiles.ww.R;

import java.util.HashMap;

public class ItemClickSupport2 {
    private final RecyclerView recyclerView;
    private OnItemClickListener listener;
    // Adapter position of each tapped row when it was tapped, until its single tap is delivered.
    private final HashMap<View, Integer> tappedPositions = new HashMap<>();

    private DoubleTapClickListener clickListener = new DoubleTapClickListener() {
        @Override
        public void onClick(View v) {
            // Recorded before super.onClick so the delayed onSingleTap can compare it; a second
            // click on the same row overwrites the entry with the position at that moment.
            tappedPositions.put(v, recyclerView.getChildViewHolder(v).getAdapterPosition());
            super.onClick(v);
        }

        @Override
        public void onSingleTap(View v) {
            Integer tapped = tappedPositions.remove(v);
            if (listener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // The tap is delivered after the delay. It is reported only while the row still
                // holds the position it was tapped at: a row rebound to another item meanwhile,
                // or whose item left the adapter (NO_POSITION), reports nothing.
                int position = holder.getAdapterPosition();
                if (tapped != null && tapped == position && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(recyclerView, position, v);
                }
            }
        }

        @Override
        public void onDoubleTap(View v) {
            if (listener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // A double tap goes to onItemLongClick, with the position the row holds when the
                // second click arrives.
                listener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };
    private RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View v) {
            // Rows that attach while no listener is set get no click listener, so
            // setOnItemClickListener has to be called before rows attach for them to respond.
            if (listener != null) {
                v.setOnClickListener(clickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View v) {
        }
    };

    private ItemClickSupport2(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport2 addTo(RecyclerView v) {
        // Reusing the tagged instance means repeated addTo calls on the same RecyclerView share
        // one helper and do not register a second attach listener.
        ItemClickSupport2 support = (ItemClickSupport2)v.getTag(R.id.item_click_support);

        if (support == null) {
            support = new ItemClickSupport2(v);
        }

        return support;
    }

    public ItemClickSupport2 setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
        void onItemLongClick(RecyclerView recyclerView, int position, View v);
    }
}
