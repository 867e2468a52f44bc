/*
 * Keeps one process-wide copy of the holiday card price table and serves the tiers, switches and
 * colours read from it. update requests the table, keeps the response only when it carries a
 * prices array and result is not false, and then notifies each registered listener. Every getter
 * reads the stored table, so each one returns null, false or an empty list until a response has
 * been kept. A failed or rejected request leaves the previous table in place.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayPriceEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The price table of the greeting cards and self-inking stamps (padesign.get_price_table on the
 * holiday card server), with the switches and colours of the offer screens that come with it.
 */
public class HolidayCardPriceLoader {

    public interface PriceListener {
        void onPriceReady();
    }

    public interface PriceReadyListener extends PriceListener {
    }

    /**
     * Registering the same listener twice is ignored; a listener stays here until unregListener is
     * called.
     */
    private static final List<PriceListener> listeners = new ArrayList<>();
    /**
     * Stays null until the first accepted response; each later accepted response replaces it
     * whole.
     */
    private static JSONObject table;
    /**
     * Set while a request is in flight; cleared in onFinish, or when starting the request throws.
     */
    private static boolean loading;

    public static boolean isReady() {
        return table != null;
    }

    public static void regListener(PriceListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregListener(PriceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Loads the table again; the listeners hear of it once it is in.
     */
    public static void update() {
        // A call made while a request is in flight does nothing; its caller learns the result only
        // through a registered listener.
        if (loading) {
            return;
        }
        loading = true;
        try {
            RetrofitManager.request(RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_HolidayCard, FPApiStores.class)
                    .getStampPriceTable(new java.util.HashMap<String, String>()), new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A missing "result" counts as true. A response with result false or no prices
                    // array is dropped without notifying anyone.
                    if (response.optBoolean("result", true) && response.optJSONArray("prices") != null) {
                        table = response;
                        // Iterates over a copy, so a listener may unregister itself inside
                        // onPriceReady.
                        for (PriceListener listener : new ArrayList<>(listeners)) {
                            listener.onPriceReady();
                        }
                    }
                }

                @Override
                public void onFailure(String msg) {
                }

                @Override
                public void onFinish() {
                    // Clearing the flag here lets the next update start a fresh request.
                    loading = false;
                }
            });
        } catch (Exception e) {
            // Resets the flag when building the request fails, so a later update can try again.
            loading = false;
            e.printStackTrace();
        }
    }

    /**
     * The tiers of a price option and die-cut, lowest quantity first. An empty die-cut matches
     * the tiers that have none. Empty while the table is not loaded.
     */
    public static MDBaseHolidayPriceEntry[] getPriceList(String optionId, String dieCutId) {
        List<MDBaseHolidayPriceEntry> list = new ArrayList<>();
        JSONArray prices = table == null ? null : table.optJSONArray("prices");
        for (int i = 0; prices != null && i < prices.length(); i++) {
            JSONObject p = prices.optJSONObject(i);
            // A null die-cut is matched as "", and optString gives "" for a tier without
            // die_cut_id. So with option "A" and a null die-cut, only the tiers of "A" that have
            // no die-cut match.
            if (p.optString("option_id").equals(optionId)
                    && p.optString("die_cut_id").equals(dieCutId == null ? "" : dieCutId)) {
                MDBaseHolidayPriceEntry entry = new MDBaseHolidayPriceEntry();
                entry.qty = p.optInt("qty");
                entry.retailPrice = p.optDouble("retail_price", 0);
                list.add(entry);
            }
        }
        // Sorts by quantity in ascending order: tiers with qty 50, 10 and 25 come back as 10, 25,
        // 50.
        Collections.sort(list, (a, b) -> Integer.compare(a.qty, b.qty));
        return list.toArray(new MDBaseHolidayPriceEntry[0]);
    }

    /**
     * Returns null both before the table loads and when the key is absent.
     */
    private static String opt(String key) {
        return table == null ? null : table.optString(key, null);
    }

    public static boolean isHCStampEnableSwitch() {
        // Returns false until the table loads, and also when the flag is missing from it.
        return table != null && table.optBoolean("hc_stamp_enable");
    }

    public static boolean isHCRAEnableSwitch() {
        return table != null && table.optBoolean("hc_ra_enable");
    }

    public static String getStampOverlayUrl() {
        return opt("stamp_overlay_url");
    }

    public static String getRaOverlayUrl() {
        return opt("ra_overlay_url");
    }

    public static String getPcu_welcome_btn_color() {
        return opt("pcu_welcome_btn_color");
    }

    public static String getPcu_welcome_btn_text_color() {
        return opt("pcu_welcome_btn_text_color");
    }

    public static String getPcu_welcome_no_thanks_color() {
        return opt("pcu_welcome_no_thanks_color");
    }

    public static String getPcu_infoImageUrl() {
        return opt("pcu_info_image_url");
    }

    public static String getPcu_nothanksImageUrl() {
        return opt("pcu_nothanks_image_url");
    }
}
