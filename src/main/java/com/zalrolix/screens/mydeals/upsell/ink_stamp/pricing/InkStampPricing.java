package com.zalrolix.screens.mydeals.upsell.ink_stamp.pricing;

import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayPriceEntry;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardPriceLoader;

/**
 * Unit prices of the self-inking stamps. They come with the greeting cards' price table
 * (padesign.get_price_table), keyed by the stamp's price option and die-cut option.
 */
public class InkStampPricing {

    public static class PriceEntry extends MDBaseHolidayPriceEntry {
    }

    /**
     * The tiers of the option, lowest quantity first; empty while the table is not loaded.
     */
    public static PriceEntry[] getPriceList(String optionId, String dieCutId) {
        MDBaseHolidayPriceEntry[] tiers = HolidayCardPriceLoader.getPriceList(optionId, dieCutId);
        PriceEntry[] list = new PriceEntry[tiers.length];
        for (int i = 0; i < tiers.length; i++) {
            list[i] = new PriceEntry();
            list[i].qty = tiers[i].qty;
            list[i].retailPrice = tiers[i].retailPrice;
        }
        return list;
    }
}
