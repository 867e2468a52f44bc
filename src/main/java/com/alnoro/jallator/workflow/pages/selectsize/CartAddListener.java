package com.alnoro.jallator.workflow.pages.selectsize;

/**
 * Host of QuantityPickerDialog: told the size, quantity and finish picked for the item at index.
 * useQuantityRecord is min(quantity, the quantity recorded before).
 */
public interface CartAddListener {
    void onCartAdd(String size, int quantity, String finish, int index, int useQuantityRecord);
}
