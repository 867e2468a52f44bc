package com.zalrolix.screens.mydeals.upsell.base.holiday;

/**
 * The returning-address line of a holiday order: printed return-address labels, priced per unit.
 */
public class RAHolidayOrderItem extends MDBaseHolidayOrderItem {
    private final double price;

    public RAHolidayOrderItem(double price) {
        this.price = price;
    }

    public double getPrice() {
        return price;
    }

    @Override
    public boolean isReturningAddressOrderItem() {
        return true;
    }
}
