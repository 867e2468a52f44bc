/*
 * Holds two process-wide switches behind a lazily created shared instance. The first is flag,
 * which DynamicTemplateManager.setPreviewEnabled keeps in step with the preview state. The second
 * is mcRibFlag, which counts only while the current upsell group is an Mc group. A product choice
 * reaches McRibDeluxeManager only when McManager reports deluxe mode.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.mc.McManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeManager;

public class DynamicSettings {

    private static DynamicSettings instance = null;

    private boolean flag = false;
    private boolean mcRibFlag = false;

    private DynamicSettings() {

    }

    public static DynamicSettings getInstance() {
        if (instance == null) {
            instance = new DynamicSettings();
        }
        return instance;
    }

    public void onMcRibSelected(UpsellProductFactory.ProductConfig productConfig) {

        if (McManager.isMcRibDeluxe()) {
            McRibDeluxeManager.getInstance().setSelectedSku(productConfig);
        }
    }

    public void setFlag(boolean b) {
        flag = b;
    }

    public boolean getFlag() {
        return flag;
    }

    /**
     * Returns false for any non-Mc group, whatever mcRibFlag holds.
     */
    public boolean isMcRibEnabled() {
        if (!McManager.getInstance().isMcGroup(MyDealsUpsellManager.getInstance().getGroup()))
            return false;

        return mcRibFlag;
    }
}
