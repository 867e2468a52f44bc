/*
 * Binds the size_picker_square_unit layout, whose root is a ConstraintLayout, to its title and
 * subtitle text views. inflate builds the root unattached, adds it to the parent only when asked,
 * then passes it to bind. bind checks that both views exist before building the holder.
 */
package com.zalrolix.mydeaslib.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.zalrolix.mydeaslib.R;

/**
 * Holds the title and subtitle of the size_picker_square_unit layout.
 */
public final class SizePickerSquareUnitBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView subtitle;

    private SizePickerSquareUnitBinding(@NonNull ConstraintLayout rootView, @NonNull TextView title,
            @NonNull TextView subtitle) {
        this.rootView = rootView;
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SizePickerSquareUnitBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.size_picker_square_unit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SizePickerSquareUnitBinding bind(@NonNull View rootView) {
        TextView title = rootView.findViewById(R.id.title);
        TextView subtitle = rootView.findViewById(R.id.subtitle);
        if (title == null || subtitle == null) {
            // When both are missing, title is reported, since it is tested first.
            int id = title == null ? R.id.title : R.id.subtitle;
            // getResourceName turns the numeric id into its full resource name, so the error names
            // the missing view.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // A root that is not a ConstraintLayout fails this cast.
        return new SizePickerSquareUnitBinding((ConstraintLayout) rootView, title, subtitle);
    }
}
