/*
 * Base for template-screen fragments that records a menu template view through McMenuTracker, with
 * a null argument, whenever the fragment becomes visible.
 */
package com.zalrolix.screens;

import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;

public abstract class MDBaseTemplateFragment extends MDBaseFragment {
    @Override
    protected void onBecomeVisible() {
        McMenuTracker.trackMcMenuTemplateView(null);
    }
}
