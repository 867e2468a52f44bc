/*
 * Binds the size_and_quantity_square layout, whose root is a LinearLayout, to its ItemSquare size,
 * divider view and QtySquare qty. inflate creates the root unattached, adds it to the parent only
 * when asked, and hands it to bind. bind looks up the three children and throws as soon as any is
 * absent, so a holder never carries a null view. Callers that already hold the view can call bind
 * directly.
 */
package com.zalrolix.mydeaslib.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalrolix.mydeaslib.R;
import com.zalrolix.views.pcuview.ItemSquare;
import com.zalrolix.views.pcuview.QtySquare;

/**
 * Holds the size squares, the divider and the quantity square of the size_and_quantity_square layout.
 */
public final class SizeAndQuantitySquareBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ItemSquare size;

    @NonNull
    public final View sizeQtyDivider;

    @NonNull
    public final QtySquare qty;

    private SizeAndQuantitySquareBinding(@NonNull LinearLayout rootView, @NonNull ItemSquare size,
            @NonNull View sizeQtyDivider, @NonNull QtySquare qty) {
        this.rootView = rootView;
        this.size = size;
        this.sizeQtyDivider = sizeQtyDivider;
        this.qty = qty;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SizeAndQuantitySquareBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.size_and_quantity_square, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SizeAndQuantitySquareBinding bind(@NonNull View rootView) {
        ItemSquare size = rootView.findViewById(R.id.size);
        View divider = rootView.findViewById(R.id.size_qty_divider);
        QtySquare qty = rootView.findViewById(R.id.qty);
        if (size == null || divider == null || qty == null) {
            // Only the first missing view is named, tested in the order size, divider, qty; with
            // size present and both others absent, the message names size_qty_divider.
            int id = size == null ? R.id.size : divider == null ? R.id.size_qty_divider : R.id.qty;
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // The cast assumes the root is a LinearLayout; any other root type throws
        // ClassCastException here.
        return new SizeAndQuantitySquareBinding((LinearLayout) rootView, size, divider, qty);
    }
}
