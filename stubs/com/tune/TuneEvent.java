// Stand-in for the TUNE attribution SDK (not served by any registry): an event with revenue and currency.
package com.tune;

public class TuneEvent {
    private final String name;
    private double revenue;
    private String currencyCode;

    public TuneEvent(String name) {
        this.name = name;
    }

    public TuneEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public TuneEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }
}
