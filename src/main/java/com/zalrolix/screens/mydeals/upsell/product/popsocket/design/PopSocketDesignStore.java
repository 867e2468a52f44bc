package com.zalrolix.screens.mydeals.upsell.product.popsocket.design;

import android.text.TextUtils;

import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketTemplateManager;

import java.util.HashMap;

/**
 * The pop socket designs by key and the page layouts by name. The app ships the default design
 * (its template) shown on the "portrait" layout, a square page with the grip filling it.
 */
public class PopSocketDesignStore {
    private static PopSocketDesignStore instance;
    private final HashMap<String, PopSocketDesign> designs = new HashMap<>();
    private final HashMap<String, PopSocketLayout> layouts = new HashMap<>();

    private PopSocketDesignStore() {
        designs.put(PopSocketTemplateManager.DEFAULT_KEY, new PopSocketDesign(PopSocketTemplateManager.DEFAULT_KEY));
        layouts.put("portrait", new PopSocketLayout(PopSocketTemplateManager.DEFAULT_KEY, 1000, 1000, 0, 0, 1000, 1000));
    }

    public static PopSocketDesignStore getInstance() {
        if (instance == null) {
            instance = new PopSocketDesignStore();
        }
        return instance;
    }

    public String getDefaultDesignKey() {
        return PopSocketTemplateManager.DEFAULT_KEY;
    }

    /** null for an empty or unknown key */
    public PopSocketDesign getDesign(String key) {
        return TextUtils.isEmpty(key) ? null : designs.get(key);
    }

    public PopSocketLayout getLayout(String name) {
        return layouts.get(name);
    }
}
