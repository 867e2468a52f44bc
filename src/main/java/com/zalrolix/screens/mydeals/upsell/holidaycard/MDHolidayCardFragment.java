/*
 * Builds the list of card designs from MDHolidayCardTemplateManager. Each row shows the template
 * in a CardView 240 dp tall, its product name and the retail price of the first entry of the
 * design's price list from HolidayCardPriceLoader; tapping a row passes the template id to the
 * host activity's selectTemplate. The No Thanks button leaves through
 * AppNavigator.myDealsNoThanks, and refreshPcuState shows it only while the host activity reports
 * the post-checkout offer as shown; the activity can call it again when that changes.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolix.AppNavigator;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayPriceEntry;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardView;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;

/**
 * The card designs of the holiday, each with its lowest price; tapping one opens it for
 * personalizing.
 */
public class MDHolidayCardFragment extends MDBaseHolidayCardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_md_holiday_card, container, false);
        LinearLayout list = fragmentView.findViewById(R.id.holiday_card_list);
        // Converts 240 dp to pixels: with a density of 2.0 this gives 480 px, with 1.5 it gives
        // 360; the int cast drops any fraction.
        int cardHeight = (int) (240 * getResources().getDisplayMetrics().density);
        for (final MDHolidayCardTemplate template : MDHolidayCardTemplateManager.getInstance().getTemplates()) {
            View row = inflater.inflate(R.layout.item_md_holiday_card, list, false);
            CardView cardView = row.findViewById(R.id.holiday_card_view);
            cardView.getLayoutParams().height = cardHeight;
            cardView.setTemplate(template);
            ((TextView) row.findViewById(R.id.holiday_card_name)).setText(template.getProductName());
            // Only the first entry of the list is shown; an empty list leaves the price text blank
            // instead of failing on prices[0].
            MDBaseHolidayPriceEntry[] prices = HolidayCardPriceLoader.getPriceList(template.getOptionID(), "");
            ((TextView) row.findViewById(R.id.holiday_card_price)).setText(prices.length > 0
                    ? formatPrice((float) prices[0].retailPrice) : "");
            row.setOnClickListener(v -> ((MDHolidayCardActivity) getActivity()).selectTemplate(template.getTemplateId()));
            list.addView(row);
        }
        fragmentView.findViewById(R.id.holiday_card_no_thanks).setOnClickListener(v -> AppNavigator.myDealsNoThanks(getActivity()));
        // Applied here because the button was just inflated; called before onCreateView, the
        // method does nothing since fragmentView is still null.
        refreshPcuState();
        return fragmentView;
    }

    /**
     * While the card offer shows as the post-checkout offer, the list ends with its No Thanks.
     */
    public void refreshPcuState() {
        // Both checks make the method a no-op when the view is not created or the fragment is not
        // attached to an MDHolidayCardActivity.
        if (fragmentView != null && getActivity() instanceof MDHolidayCardActivity) {
            fragmentView.findViewById(R.id.holiday_card_no_thanks).setVisibility(
                    ((MDHolidayCardActivity) getActivity()).isPcuShown() ? View.VISIBLE : View.GONE);
        }
    }
}
