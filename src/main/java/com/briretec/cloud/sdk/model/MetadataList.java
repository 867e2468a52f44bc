/*
 * Wraps one page's items as a count plus index lookup. getItem throws for any index outside 0 to
 * getCount() minus one.
 */
package com.briretec.cloud.sdk.model;

import java.util.List;

/**
 * One page of a metadata listing.
 */
public class MetadataList<T> {
    private final List<T> items;

    public MetadataList(List<T> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public T getItem(int index) {
        return items.get(index);
    }
}
