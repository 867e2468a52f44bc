// Backend stand-in: tracking methods of the app's backend stand-in (events, deep links, push echoes): accepted and kept.
package com.alnoro.backend;

import org.json.JSONObject;

final class TrackingMethods {
    private TrackingMethods() {
    }

    static void register() {
        for (String method : new String[]{"site.track_events", "customer.tracking_deeplink_opentime", "site.deeplink_tracking",
                "livechat.track_screen"}) {
            BackendStandIn.on(method, TrackingMethods::keep);
        }
        BackendStandIn.on("site.push_notification_echo", TrackingMethods::pushEcho);
    }

    /** The app confirms a push (by task_id): kept, and the device's last push is no longer handed out at launch. */
    static JSONObject pushEcho(ApiRequest r) throws Exception {
        Store.Device device = r.store().device(r.device());
        JSONObject push = device.lastPush;
        if (push != null && push.optString("task_id").equals(r.param("task_id", ""))) {
            device.lastPush = null;
        }
        return keep(r);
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
