/*
 * A lazily created, process-wide map from template id to the MugItem being designed. Pages share
 * edits by asking for the same id; getOrCreateItem is the only method here that creates items, and
 * clearItem and reset drop them.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.model;

import java.util.HashMap;

/**
 * The mugs being designed in this session, one per design (template id).
 */
public class MugItemManager {
    private static MugItemManager instance;
    private final HashMap<String, MugItem> items = new HashMap<>();

    public static MugItemManager getInstance() {
        if (instance == null) {
            instance = new MugItemManager();
        }
        return instance;
    }

    public MugItem getItem(String templateId) {
        return items.get(templateId);
    }

    public MugItem get(String templateId) {
        return getItem(templateId);
    }

    /**
     * Replaces any item already stored under that id.
     */
    public void put(String templateId, MugItem item) {
        items.put(templateId, item);
    }

    public MugItem getOrCreateItem(String templateId) {
        // Repeated calls with the same id return the same instance, so text and photo edits carry
        // across pages.
        MugItem item = items.get(templateId);
        if (item == null) {
            item = new MugItem(templateId);
            items.put(templateId, item);
        }
        return item;
    }

    public void clearItem(String templateId) {
        items.remove(templateId);
    }

    public void reset() {
        items.clear();
    }
}
