// Backend stand-in: tracking methods of the app's backend stand-in (events, deep links, push echoes): accepted and kept.
package com.alnoro.backend;

import org.json.JSONObject;

final class TrackingMethods {
    private TrackingMethods() {
    }

    static void register() {
        for (String method : new String[]{"site.track_events", "customer.tracking_deeplink_opentime", "site.deeplink_tracking",
                "site.push_notification_echo", "livechat.track_screen"}) {
            BackendStandIn.on(method, TrackingMethods::keep);
        }
    }

    /** Keeps the request's fields (less the client's own parameters) under the method name. */
    static JSONObject keep(ApiRequest r) throws Exception {
        JSONObject record = new JSONObject();
        for (java.util.Map.Entry<String, String> e : r.params().entrySet()) {
            if (!e.getKey().startsWith("_") || e.getKey().equals("_device")) {
                record.put(e.getKey(), e.getValue());
            }
        }
        Store.Account account = r.account();
        if (account != null) {
            record.put("customer", account.email);
        }
        r.store().keep(r.method(), record);
        return ApiRequest.ok();
    }
}
