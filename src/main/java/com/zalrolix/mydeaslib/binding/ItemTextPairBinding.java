/*
 * Gives typed access to a row layout holding two text views. inflate builds the layout from its
 * resource and passes the root to bind, which looks up both views by id. An instance exists only
 * after both views were found, so its fields are non-null.
 */
package com.zalrolix.mydeaslib.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.zalrolix.mydeaslib.AppResources;

public final class ItemTextPairBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AppCompatTextView firstText;

    @NonNull
    public final AppCompatTextView secondText;

    private ItemTextPairBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppCompatTextView firstText, @NonNull AppCompatTextView secondText) {
        this.rootView = rootView;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public ConstraintLayout getRootLayout() {
        return rootView;
    }

    @NonNull
    public static ItemTextPairBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false still lets the parent supply layout params; the root
        // is added to the parent separately, and only when attachToParent is true.
        View root = inflater.inflate(AppResources.LayoutIds.item_text_pair, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTextPairBinding bind(@NonNull View rootView) {
        // id always holds the id of the most recent lookup, so the exception names the view that
        // was missing: if first_text is found but second_text is not, the message carries the
        // resource name of second_text.
        int id;
        missingId:
        {
            id = AppResources.Ids.first_text;
            AppCompatTextView firstText = (AppCompatTextView) rootView.findViewById(id);
            if (firstText != null) {
                id = AppResources.Ids.second_text;
                AppCompatTextView secondText = (AppCompatTextView) rootView.findViewById(id);
                if (secondText != null) {
                    // The root is cast to ConstraintLayout, so a root of any other view type fails
                    // here with a ClassCastException rather than the missing-id message.
                    return new ItemTextPairBinding((ConstraintLayout) rootView, firstText,
                            secondText);
                }
            } else {
                break missingId;
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
