package com.alnoro.jallator.workflow.pages.payment;

/**
 * Receives the year and month picked in YearMonthPickerDialog.
 */
public interface YearMonthSelectionListener {
    void onYearMonthSelected(int year, int month);
}
