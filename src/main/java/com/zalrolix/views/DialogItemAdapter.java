/*
 * Shows a list of DialogItem rows, each a vertical stack of icon, title, subtitle and price built
 * in code, and keeps one row highlighted by its position in selectedIndex. Binding reads
 * selectedIndex to color each row. A tap stores the row's position there, rebinds every row so the
 * old highlight clears, then hands the tapped item to the listener if one is set.
 */
package com.zalrolix.views;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.views.dialog.DialogItem;

import java.util.List;

/**
 * The rows of a size/option choice (DialogItem: icon, title, subtitle, price); one row is selected,
 * a tap tells the listener.
 */
public class DialogItemAdapter extends RecyclerView.Adapter<DialogItemAdapter.ItemHolder> {

    public interface OnItemClickListener {
        void onItemClick(DialogItem item);
    }

    private List<DialogItem> items;
    /**
     * Position of the highlighted row; it starts at the first row and is not checked against the
     * list size, so a value past the end highlights nothing.
     */
    private int selectedIndex = 0;
    private OnItemClickListener listener;

    public DialogItemAdapter(List<DialogItem> items) {
        this.items = items;
    }

    public void setItems(List<DialogItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Only stores the index; rows already on screen keep their old highlight until they are bound
     * again, for example after setItems.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        final DialogItem item = items.get(position);
        holder.icon.setImageResource(item.getIconRes());
        holder.title.setText(item.getTitle());
        holder.subtitle.setText(item.getSubtitle());
        holder.price.setText(item.getPrice());
        // Both the selected state and the background follow selectedIndex, so a recycled row that
        // was highlighted is reset to transparent here.
        holder.itemView.setSelected(position == selectedIndex);
        holder.itemView.setBackgroundColor(position == selectedIndex ? Color.parseColor("#C5CAE9") : Color.TRANSPARENT);
        final int index = position;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with row 0 selected, a tap on row 2 sets selectedIndex to 2 and
                // notifyDataSetChanged rebinds all rows, so row 0 turns transparent and row 2
                // highlighted before the listener gets row 2's item.
                selectedIndex = index;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound and items.get is never reached.
        return items == null ? 0 : items.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView subtitle;
        final TextView price;

        ItemHolder(LinearLayout row) {
            super(row);
            icon = new ImageView(row.getContext());
            title = new TextView(row.getContext());
            subtitle = new TextView(row.getContext());
            price = new TextView(row.getContext());
            // Added in this order, so the vertical row draws the icon above the title, subtitle
            // and price.
            for (View v : new View[] {icon, title, subtitle, price}) {
                row.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            title.setTextColor(Color.parseColor("#212121"));
            subtitle.setTextColor(Color.parseColor("#616161"));
            price.setTextColor(Color.parseColor("#212121"));
        }
    }
}
