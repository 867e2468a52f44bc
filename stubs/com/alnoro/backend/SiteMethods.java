// Backend stand-in: site.* and app.launch methods of the app's backend stand-in (launch data, region, promo overlay, push registration).
package com.alnoro.backend;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SiteMethods {
    /** Countries the shop sells in, by the region part of the app's language tag (GB is sold as UK). */
    private static final List<String> COUNTRIES = Arrays.asList("US", "UK", "IE", "FR", "IT", "DE", "ES", "NL", "BE", "AT", "PL", "FI");

    private SiteMethods() {
    }

    static void register() {
        BackendStandIn.on("site.get_region", SiteMethods::region);
        BackendStandIn.on("app.launch", SiteMethods::launch);
        BackendStandIn.on("site.register", r -> register(r, r.json("client_params")));
        BackendStandIn.on("site.register_push", SiteMethods::registerPush);
        BackendStandIn.on("site.promo_overlay_displayed", r -> {
            r.store().device(r.device()).promosDisplayed.add(r.param("promo", ""));
            r.store().keep("promo_overlay_displayed", new JSONObject(r.params()));
            return ApiRequest.ok();
        });
    }

    /** {"region":"PTUS"}: edition from _app ("Android-ET..."), country from the region of _language. */
    static JSONObject region(ApiRequest r) throws JSONException {
        String edition = r.param("_app", "").startsWith("Android-ET") ? "ET" : "PT";
        return ApiRequest.ok().put("region", edition + country(r));
    }

    static String country(ApiRequest r) {
        String language = r.param("_language", "").replace('_', '-');
        String country = language.contains("-") ? language.substring(language.lastIndexOf('-') + 1).toUpperCase(Locale.US) : "";
        if (country.equals("GB")) {
            country = "UK";
        }
        return COUNTRIES.contains(country) ? country : "US";
    }

    /**
     * app.launch: one answer part per key of multiple_data ("register", "ab", "preferences", "customer"),
     * as MergeApiRequest hands them to PromoOverlayManager, FPABTestHelper, DeveloperPreferences and Account.
     */
    static JSONObject launch(ApiRequest r) throws Exception {
        JSONObject wanted = r.json("multiple_data");
        JSONObject clientParams = r.json("client_params");
        JSONObject answer = ApiRequest.ok();
        if (wanted.has("register")) {
            answer.put("register", register(r, clientParams));
        }
        if (wanted.has("ab")) {
            answer.put("ab", new JSONObject().put("ab_test", experiments(r.device(), r.params().get("experiment_names"))));
        }
        if (wanted.has("preferences")) {
            // the payment methods sold in the customer's country, and how Sofort is paid
            JSONObject methods = CheckoutMethods.config().getJSONObject("payment_methods");
            answer.put("preferences", preferences(r).put("sofort_provider", CheckoutMethods.config().getString("sofort_provider"))
                    .put("paymentMethods", methods.getJSONArray(methods.has(country(r)) ? country(r) : "other")));
        }
        if (wanted.has("customer")) {
            Store.Account account = r.account();
            if (account == null) {
                answer.put("customer", ApiRequest.error(3, "session expired"));
            } else {
                answer.put("customer", account.toJson().put("sessionKey", r.sessionKey()));
            }
        }
        return answer;
    }

    /** The device registers at launch and gets the promo overlay that fits it. */
    static JSONObject register(ApiRequest r, JSONObject clientParams) throws Exception {
        Store.Device device = r.store().device(r.device());
        device.launches++;
        if (clientParams.optString("customer_code").length() > 0) {
            device.customerCode = clientParams.optString("customer_code");
        }
        JSONObject answer = ApiRequest.ok();
        answer.put("ts", System.currentTimeMillis() / 1000);
        answer.put("promo_overlay_info", promoFor(r, "1".equals(clientParams.optString("first_launch"))));
        if (device.lastPush != null) {
            answer.put("last_push", device.lastPush);
        }
        return answer;
    }

    /**
     * Picks the campaign of campaigns.json for this audience: "first_launch" (first launch of the install),
     * "new_customer" (no order yet) or "returning"; an empty promo when none is running.
     */
    static JSONObject promoFor(ApiRequest r, boolean firstLaunch) throws Exception {
        Store.Account account = r.account();
        boolean newCustomer = account == null || account.orders.isEmpty();
        String audience = firstLaunch ? "first_launch" : newCustomer ? "new_customer" : "returning";
        JSONArray campaigns = new JSONArray(BackendStandIn.data("campaigns.json"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date now = new Date();
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject c = campaigns.getJSONObject(i);
            if (!audience.equals(c.getString("audience"))
                    || now.before(format.parse(c.getString("start"))) || now.after(format.parse(c.getString("end")))) {
                continue;
            }
            String base = r.baseUrl();
            JSONObject info = new JSONObject();
            info.put("promo", c.getString("promo"));
            info.put("url", base + "/po/" + c.getString("promo"));
            info.put("start", c.getString("start"));
            info.put("end", c.getString("end"));
            info.put("valid_window", c.optInt("valid_window", 0));
            info.put("first_launch", firstLaunch ? 1 : 0);
            info.put("new_customer", newCustomer ? 1 : 0);
            info.put("fullscreen_ab", c.optString("fullscreen_ab", "A"));
            if (c.has("to_deeplink")) {
                info.put("to_deeplink", c.getString("to_deeplink"));
            }
            return info;
        }
        return new JSONObject().put("promo", "");
    }

    /** The overlay page of a campaign (its offer and the links the app's overlay dialog routes) or of the sweepstakes (their rules), or an in-app page's text (pages.json). */
    static String page(ApiRequest r) {
        try {
            String path = r.pagePath();
            JSONObject pages = new JSONObject(BackendStandIn.data("pages.json"));
            if (pages.has(path)) {
                return "<html><body><p>" + pages.getString(path) + "</p></body></html>";
            }
            if (path.startsWith("/pay/")) {
                // a web payment's page (Sofort, SEPA): the provider is not rebuilt, so nothing is paid
                return "<html><body><p>" + path.split("/")[2] + ": " + CheckoutMethods.config().getString("declined_message") + "</p></body></html>";
            }
            if (!path.startsWith("/po/")) {
                return null;
            }
            JSONObject sweepstakes = new JSONObject(BackendStandIn.data("sweepstakes.json"));
            if (path.equals(sweepstakes.getString("sweepstakes_info_po"))) {
                JSONObject info = sweepstakes.getJSONObject("info_page");
                return "<html><body><h1>" + info.getString("title") + "</h1><p>" + info.getString("text") + "</p>"
                        + "<a href=\"freeprintsapp://exit\">Close</a></body></html>";
            }
            JSONArray campaigns = new JSONArray(BackendStandIn.data("campaigns.json"));
            for (int i = 0; i < campaigns.length(); i++) {
                JSONObject c = campaigns.getJSONObject(i);
                if (path.equals("/po/" + c.getString("promo"))) {
                    return "<html><body><h1>" + c.getString("title") + "</h1><p>Code " + c.getString("promo") + "</p>"
                            + "<a href=\"fptilesapp://open?jump=select_photo\">Get started</a> "
                            + "<a href=\"freeprintsapp://exit\">No thanks</a></body></html>";
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /** {"name":{"ab_result":"A"|"B"}} for each asked experiment; a device keeps its variant. */
    static JSONObject experiments(String device, String namesJson) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray names = namesJson == null || namesJson.isEmpty() ? new JSONArray() : new JSONArray(namesJson);
        for (int i = 0; i < names.length(); i++) {
            result.put(names.getString(i), new JSONObject().put("ab_result", variant(device, names.getString(i))));
        }
        return result;
    }

    static String variant(String device, String experiment) {
        return (Store.hash(device + "/" + experiment).charAt(0) % 2 == 0) ? "A" : "B";
    }

    /** The account data's "ab_test" ({"name":variant}): experiments.json lists each experiment's variants, customer N has variant N mod their count. */
    static JSONObject accountExperiments(int customerId) throws JSONException {
        try {
            JSONObject experiments = new JSONObject(BackendStandIn.data("experiments.json")).getJSONObject("account");
            JSONObject result = new JSONObject();
            for (java.util.Iterator<String> names = experiments.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONArray variants = experiments.getJSONArray(name);
                result.put(name, variants.getString(customerId % variants.length()));
            }
            return result;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Remote settings for DeveloperPreferences (preferences.json); the rewards welcome image is served by the stand-in. */
    static JSONObject preferences(ApiRequest r) throws Exception {
        JSONObject prefs = new JSONObject(BackendStandIn.data("preferences.json"));
        return prefs.put("reward_welcome_url", r.baseUrl() + prefs.getString("reward_welcome_url"));
    }

    static JSONObject registerPush(ApiRequest r) throws Exception {
        String token = r.param("pushToken");
        if (token == null || token.isEmpty()) {
            return ApiRequest.error(2, "pushToken missing");
        }
        Store.Device device = r.store().device(r.device());
        device.pushToken = token;
        device.pushType = r.param("pushType", "");
        String cleanup = r.param("cleanup_device_id");
        if (cleanup != null && !cleanup.isEmpty() && !cleanup.equals(device.id)) {
            r.store().device(cleanup).pushToken = null;
        }
        return ApiRequest.ok();
    }
}
