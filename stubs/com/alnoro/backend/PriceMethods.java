// Backend stand-in: price.get_price_table of the app's backend stand-in (tile prices per tile type and material from prices.json, promo codes from campaigns.json).
package com.alnoro.backend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PriceMethods {
    private PriceMethods() {
    }

    static void register() {
        BackendStandIn.on("price.get_price_table", PriceMethods::priceTable);
    }

    /**
     * {"priceTable":{tileType:{material:{...,"items":[tiers]}}}, "priceTable_without_code":{...}}, as
     * Price.loadPrices reads them. The with-code table takes the deep-link promo, else the overlay promo.
     */
    static JSONObject priceTable(ApiRequest r) throws Exception {
        JSONObject prices = new JSONObject(BackendStandIn.data("prices.json"));
        String code = r.param("promo_deeplink", r.param("promo_overlay", ""));
        int percentOff = percentOff(code);
        JSONObject withCode = new JSONObject();
        JSONObject withoutCode = new JSONObject();
        JSONArray tileTypes = prices.getJSONArray("tile_types");
        for (int i = 0; i < tileTypes.length(); i++) {
            withCode.put(tileTypes.getString(i), materials(prices.getJSONObject("materials"), percentOff));
            withoutCode.put(tileTypes.getString(i), materials(prices.getJSONObject("materials"), 0));
        }
        return ApiRequest.ok().put("priceTable", withCode).put("priceTable_without_code", withoutCode)
                .put("promo_code", percentOff > 0 ? code : "");
    }

    /** Each material with its tiers; origin_price is the tier's list price, price the price after percentOff. */
    private static JSONObject materials(JSONObject materials, int percentOff) throws JSONException {
        JSONObject result = new JSONObject();
        Iterator<String> keys = materials.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject m = new JSONObject(materials.getJSONObject(key).toString());
            m.put("type", key);
            JSONArray items = m.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject tier = items.getJSONObject(i);
                double list = tier.getDouble("price");
                tier.put("origin_price", list);
                tier.put("price", Math.round(list * (100 - percentOff)) / 100.0);
            }
            result.put(key, m);
        }
        return result;
    }

    /** The percent off of a running campaign's promo code (case-insensitive); 0 for no or an unknown code. */
    static int percentOff(String code) throws Exception {
        if (code == null || code.isEmpty()) {
            return 0;
        }
        JSONArray campaigns = new JSONArray(BackendStandIn.data("campaigns.json"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date now = new Date();
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject c = campaigns.getJSONObject(i);
            if (c.getString("promo").equalsIgnoreCase(code)
                    && !now.before(format.parse(c.getString("start"))) && !now.after(format.parse(c.getString("end")))) {
                return c.optInt("percent_off", 0);
            }
        }
        return 0;
    }
}
