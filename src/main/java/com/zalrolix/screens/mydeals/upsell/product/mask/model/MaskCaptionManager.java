package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The masks of the deal: those added to the order (items), the one being designed (current) and
 * those being edited again (pending). The first mask of the deal is free.
 */
public class MaskCaptionManager {
    private static MaskCaptionManager instance;
    private final List<MaskItem> items = new ArrayList<>();
    private final List<MaskItem> pendingItems = new ArrayList<>();
    private MaskItem currentItem;
    private boolean editing;
    /** The mask deal was opened from the cart (its items are the cart's). */
    private boolean active;

    public static MaskCaptionManager getInstance() {
        if (instance == null) {
            instance = new MaskCaptionManager();
        }
        return instance;
    }

    public List<MaskItem> getItems() {
        return items;
    }

    public List<MaskItem> getPendingItems() {
        return pendingItems;
    }

    /** The added mask of that design, null when none. */
    public MaskItem getItem(String templateId) {
        for (MaskItem item : items) {
            if (android.text.TextUtils.equals(item.getTemplateId(), templateId)) {
                return item;
            }
        }
        return null;
    }

    /** The caption of the added mask of that design (null when none). */
    public MaskCaption getCaption(String templateId) {
        MaskItem item = getItem(templateId);
        return item != null ? item.getCaption() : null;
    }

    public MaskItem getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(MaskItem item) {
        currentItem = item;
    }

    public MaskItem getMaskItem() {
        return currentItem;
    }

    /** Adds the mask to the order once. */
    public void saveItem(MaskItem item) {
        if (item != null && !items.contains(item)) {
            items.add(item);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public boolean isEditing() {
        return editing;
    }

    public int getMaskCount() {
        return items.size();
    }

    /** Masks beyond the free first one. */
    public int getPaidCount() {
        return Math.max(0, items.size() - 1);
    }

    public boolean isPaid() {
        return getPaidCount() > 0;
    }

    /** The next mask added is the free one. */
    public boolean isFree() {
        return items.isEmpty();
    }

    public boolean isEdited() {
        return currentItem != null && (currentItem.isEdited() || !currentItem.getPhotos().isEmpty());
    }

    public void reset() {
        items.clear();
        pendingItems.clear();
        currentItem = null;
        editing = false;
    }
}
