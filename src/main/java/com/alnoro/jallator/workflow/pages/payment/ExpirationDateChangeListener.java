package com.alnoro.jallator.workflow.pages.payment;

/**
 * Told by SpinnerDatePicker when the card expiration date changes.
 */
public interface ExpirationDateChangeListener {
    void onExpirationDateChanged(int year, int month);
}
