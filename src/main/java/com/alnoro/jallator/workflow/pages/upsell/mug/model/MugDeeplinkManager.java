package com.alnoro.jallator.workflow.pages.upsell.mug.model;

import com.alnoro.jallator.tools.PreferenceStore;

/**
 * Keeps the mug offer's deep link that the promo overlay named (its show_in_drawer parameter), so
 * the mug screens can tell whether they were opened by that link.
 */
public class MugDeeplinkManager {
    private static final String KEY_LAST_DEEPLINK = "mug_last_deeplink";
    private static final MugDeeplinkManager instance = new MugDeeplinkManager();

    public static MugDeeplinkManager getInstance() {
        return instance;
    }

    public void updateDeeplinkData(String deeplink) {
        PreferenceStore.instance().putString(KEY_LAST_DEEPLINK, deeplink);
    }

    public String getLastDeeplinkData() {
        return PreferenceStore.instance().getString(KEY_LAST_DEEPLINK, "");
    }
}
