/*
 * Keeps the session's PillowItem for each template id in one shared instance, created on first
 * use. The design, text and view code that use the same id all see the same item until clearItem
 * or reset removes it.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.model;

import java.util.HashMap;

/**
 * The pillows being designed in this session, one per design (template id).
 */
public class PillowItemManager {
    private static PillowItemManager instance;
    private final HashMap<String, PillowItem> items = new HashMap<>();

    public static PillowItemManager getInstance() {
        if (instance == null) {
            instance = new PillowItemManager();
        }
        return instance;
    }

    public PillowItem getItem(String templateId) {
        return items.get(templateId);
    }

    public PillowItem get(String templateId) {
        return getItem(templateId);
    }

    public void put(String templateId, PillowItem item) {
        items.put(templateId, item);
    }

    /**
     * Stores the new item at once, so a later getItem for that id finds it.
     */
    public PillowItem getOrCreateItem(String templateId) {
        PillowItem item = items.get(templateId);
        if (item == null) {
            item = new PillowItem(templateId);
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
