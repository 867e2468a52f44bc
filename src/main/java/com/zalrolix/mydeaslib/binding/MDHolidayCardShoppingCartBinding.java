/*
 * Inflates the md_holiday_card_shopping_cart layout and keeps its root and the view with id
 * optional_section. The layout is always inflated unattached; attaching, when asked, is a separate
 * addView call, and the section is looked up on the new root without a presence check.
 */
package com.zalrolix.mydeaslib.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

/**
 * Holds the root of the md_holiday_card_shopping_cart layout and its optional section; the
 * greeting card cart fragment looks the other views up by id.
 */
public final class MDHolidayCardShoppingCartBinding implements ViewBinding {

    @NonNull
    private final View rootView;

    @NonNull
    public final View optionalSection;

    private MDHolidayCardShoppingCartBinding(@NonNull View rootView, @NonNull View optionalSection) {
        this.rootView = rootView;
        this.optionalSection = optionalSection;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static MDHolidayCardShoppingCartBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false and adding afterwards means the inflated layout root is what gets
        // bound, rather than the parent that inflate returns when it attaches.
        View root = inflater.inflate(com.zalrolix.mydeaslib.R.layout.md_holiday_card_shopping_cart, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new MDHolidayCardShoppingCartBinding(root, root.findViewById(com.zalrolix.mydeaslib.R.id.optional_section));
    }
}
