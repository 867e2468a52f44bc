package com.zalrolix;

import androidx.collection.ArrayMap;

import com.zalrolix.fptiles.ww.R;

/**
 * Page templates of the products.
 */
public class PageTemplate {

    /**
     * Thumbnail drawable per product type id; a type ordered twice is keyed by minus type times
     * two (5 -> -10). Every type shows the plain placeholder until product art exists.
     */
    public static final ArrayMap<Integer, Integer> productDrawables = new ArrayMap<>();

    static {
        for (int type : new int[] {1, 2, 5, 35, 41, -10, -70, -82}) {
            productDrawables.put(type, R.drawable.ic_empty);
        }
    }
}
