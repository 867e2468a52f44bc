/*
 * Base for design-screen fragments that records a menu design view through McMenuTracker, with a
 * null argument, each time the fragment becomes visible.
 */
package com.zalrolix.screens;

import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;

public abstract class MDBaseDesignFragment extends MDBaseUpsellFragment {
    @Override
    protected void onBecomeVisible() {
        McMenuTracker.trackMcMenuDesignView(null);
    }
}
