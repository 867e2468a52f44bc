package com.zalrolix.screens.mydeals.upsell.base.holiday;

/**
 * One tier of a holiday product price table: the quantity it applies to and the retail price of
 * one unit at that quantity.
 */
public class MDBaseHolidayPriceEntry {
    public int qty;
    public double retailPrice;
}
