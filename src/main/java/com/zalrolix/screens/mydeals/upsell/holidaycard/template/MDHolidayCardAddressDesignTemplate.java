package com.zalrolix.screens.mydeals.upsell.holidaycard.template;

import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayTemplate;

import org.json.JSONObject;

/**
 * A design of the returning-address labels sold with the cards.
 */
public class MDHolidayCardAddressDesignTemplate extends MDBaseHolidayTemplate {
    public MDHolidayCardAddressDesignTemplate(JSONObject json) {
        super(json);
    }
}
