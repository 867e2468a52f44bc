package com.zalrolix.screens.mydeals.upsell.product.popsocket.template;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;

/**
 * The pop socket templates by design key. The app ships one: the round grip with one photo
 * filling it ("photo_0").
 */
public class PopSocketTemplateManager {
    public static final String DEFAULT_KEY = "default";
    private static PopSocketTemplateManager instance;
    private final HashMap<String, PopSocketTemplate> templates = new HashMap<>();

    private PopSocketTemplateManager() {
        templates.put(DEFAULT_KEY, new PopSocketTemplate("popsocket_round",
                Collections.singletonList(new PopSocketSlot("photo_0", 0f, 0f, 1f, 1f, 1f, 1f))));
    }

    public static PopSocketTemplateManager getInstance() {
        if (instance == null) {
            instance = new PopSocketTemplateManager();
        }
        return instance;
    }

    /** null for an empty or unknown key */
    public PopSocketTemplate getTemplate(String key) {
        return TextUtils.isEmpty(key) ? null : templates.get(key);
    }
}
