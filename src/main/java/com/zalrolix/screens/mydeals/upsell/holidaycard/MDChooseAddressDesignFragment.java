/*
 * Lists the returning-address label designs that MDHolidayCardTemplateManager holds, one inflated
 * row per design with its caption and, when the design has one, its picture. A tap on a row hands
 * that design's template id to the host MDHolidayCardActivity, which opens the address editor for
 * it.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardAddressDesignTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;

/**
 * The designs of the returning-address labels; tapping one opens it for the address.
 */
public class MDChooseAddressDesignFragment extends MDBaseHolidayCardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_md_choose_address_design, container, false);
        LinearLayout list = fragmentView.findViewById(R.id.address_design_list);
        // The rows are built once, while the view is created, so designs the manager gets later
        // show only when the view is created again.
        for (final MDHolidayCardAddressDesignTemplate design : MDHolidayCardTemplateManager.getInstance().getReturningAddressTemplates()) {
            View row = inflater.inflate(R.layout.item_md_address_design, list, false);
            ((TextView) row.findViewById(R.id.address_design_caption)).setText(design.getCaption());
            // A design without an image URL keeps whatever the row layout shows in its image view;
            // imageOptions is inherited from MDBaseHolidayCardFragment.
            if (design.getImageUrl() != null) {
                ImageLoader.getInstance().displayIntoView(design.getImageUrl(), (ImageView) row.findViewById(R.id.address_design_image), imageOptions);
            }
            // The cast requires the fragment to be hosted by MDHolidayCardActivity; any other host
            // makes the tap throw a ClassCastException.
            row.setOnClickListener(v -> ((MDHolidayCardActivity) getActivity()).showEditReturningAddressFor(design.getTemplateId()));
            list.addView(row);
        }
        return fragmentView;
    }
}
