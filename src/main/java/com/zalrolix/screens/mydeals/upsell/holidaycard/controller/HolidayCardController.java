package com.zalrolix.screens.mydeals.upsell.holidaycard.controller;

import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps which card photos changed since the cart was last uploaded: a changed photo waits for
 * upload again; reset forgets them (after checkout, or when the design server lost the cart).
 */
public class HolidayCardController {
    private static final HolidayCardController instance = new HolidayCardController();
    private final Set<String> changedItems = new LinkedHashSet<>();

    public static HolidayCardController sharedController() {
        return instance;
    }

    public void updateItem(String photoItemId) {
        if (photoItemId == null) {
            return;
        }
        changedItems.add(photoItemId);
        MDHolidayCardCart.PhotoItem photoItem = MDHolidayCardCart.getInstance().getPhotoItemByItemId(photoItemId);
        if (photoItem != null) {
            photoItem.uploadCompleted = false;
            photoItem.uploadStatus = 0;
            photoItem.uploadProgress = 0;
        }
    }

    public Set<String> getChangedItems() {
        return changedItems;
    }

    public void reset() {
        changedItems.clear();
    }
}
