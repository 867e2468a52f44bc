package com.zalrolix.screens.mydeals.upsell.ink_stamp.template;

import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;

/**
 * The season the stamps are offered for: the same holiday as the greeting cards.
 */
public class InkStampHolidayConfig {
    public static String getHolidayId() {
        return MDHolidayCardTemplateManager.getHolidayId();
    }
}
