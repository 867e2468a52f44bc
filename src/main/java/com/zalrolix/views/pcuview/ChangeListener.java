package com.zalrolix.views.pcuview;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.slot.DynamicSlot;

import java.util.ArrayList;

/**
 * Told when the slots of a page change (moved, swapped, resized).
 */
public interface ChangeListener {
    void onSlotsChanged(ArrayList<DynamicSlot> slots);
}
