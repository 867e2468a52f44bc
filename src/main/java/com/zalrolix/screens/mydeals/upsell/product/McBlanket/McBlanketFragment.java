package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;

/**
 * The blanket design page: the blanket of the chosen design goes to the cart once it has photos.
 */
public class McBlanketFragment extends BaseDesignBlanketFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Button add = new Button(getActivity());
        add.setText(AppResources.StringIds.button_next);
        add.setOnClickListener(v -> {
            if (hasSelectedPhotos()) {
                ((MDUpsellTemplateActivity) getActivity()).addToCart();
            }
        });
        return add;
    }
}
