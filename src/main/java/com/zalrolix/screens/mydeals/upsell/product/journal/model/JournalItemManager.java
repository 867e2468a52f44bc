/*
 * Keeps the session's journal items in one shared map keyed by template id, so each design has at
 * most one item. put replaces an item, clearItem drops one and reset drops them all.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.model;

import java.util.HashMap;

/**
 * The journals being designed in this session, one per design (template id).
 */
public class JournalItemManager {
    private static JournalItemManager instance;
    private final HashMap<String, JournalItem> items = new HashMap<>();

    public static JournalItemManager getInstance() {
        if (instance == null) {
            instance = new JournalItemManager();
        }
        return instance;
    }

    public JournalItem getItem(String templateId) {
        // Null when no item was made for the id; get does the same lookup.
        return items.get(templateId);
    }

    public JournalItem get(String templateId) {
        return getItem(templateId);
    }

    public void put(String templateId, JournalItem item) {
        items.put(templateId, item);
    }

    public JournalItem getOrCreateItem(String templateId) {
        // The item made here is stored, so later getItem calls for the same id find it.
        JournalItem item = items.get(templateId);
        if (item == null) {
            item = new JournalItem(templateId);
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
