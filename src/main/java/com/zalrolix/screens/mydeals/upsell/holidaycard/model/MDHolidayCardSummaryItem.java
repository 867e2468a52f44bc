package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import java.io.Serializable;

/**
 * One line of a paid greeting card order as the confirmation lists it.
 */
public class MDHolidayCardSummaryItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String item_description;
    public int item_qty;
    public float item_price;
    public float item_amount;
    public boolean is_discount;
}
