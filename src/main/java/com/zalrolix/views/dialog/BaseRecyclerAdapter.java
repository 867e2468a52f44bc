/*
 * Keeps the context and the data list for subclasses, binds each row by handing its position and
 * item to the row's BaseViewHolder, and counts rows from the list. Subclasses supply
 * onCreateViewHolder, which must return BaseViewHolder instances for both binding and
 * createDialogHolder to work.
 */
package com.zalrolix.views.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A list adapter over a list of items: each row's holder binds its item (BaseViewHolder.bind). Subclasses
 * create the holders.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Context context;
    protected List<T> data;

    public BaseRecyclerAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    protected View inflate(int layoutId, ViewGroup parent, boolean attachToRoot) {
        return LayoutInflater.from(context).inflate(layoutId, parent, attachToRoot);
    }

    /** The holder of a row; the adapter's onCreateViewHolder. */
    public BaseViewHolder createDialogHolder(ViewGroup parent, int viewType) {
        // The cast throws ClassCastException if the subclass's holder is not a BaseViewHolder.
        return (BaseViewHolder) onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((BaseViewHolder<T>) holder).bind(position, data.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder never reads it.
        return data == null ? 0 : data.size();
    }

    public abstract static class BaseViewHolder<T> extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(int position, T item);
    }
}
