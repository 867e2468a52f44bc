// Backend stand-in: tile creation flow tracking (layout choice, preview strip, select screen): accepted and kept.
package com.alnoro.backend;

final class TileMethods {
    private TileMethods() {
    }

    static void register() {
        for (String method : new String[]{"site.pt_layout_tracking", "site.Pt_preview_strip", "site.et_preview_strip",
                "site.track_select_screen"}) {
            BackendStandIn.on(method, TrackingMethods::keep);
        }
    }
}
