/*
 * Keeps one notification promo code and whether it has been consumed, stored as a JSON string
 * under a single preference key. The constructor loads the stored JSON, so the shared instance
 * starts with the last saved state. setPromoCode resets the consumed flag and the applied code,
 * then saves right away. markConsumed changes only memory, so callers must call save afterwards
 * for the flag to persist. appliedPromoCode is never written to storage.
 */
package com.alnoro.jallator.utilities.networking;

import com.alnoro.jallator.tools.AppPreferences;

import org.json.JSONObject;

public class PromoCodeController {

    private static String DATA_KEY = "kNotification_PromoCode_Data";

    public static String NOTIFICATION_BODY_KEY = "kNotification_PromoCode_Body";
    public static String NOTIFICATION_APPLIED_KEY = "kNotification_PromoCode_Applied";

    public String promoCode;
    public String appliedPromoCode;
    public boolean consumed;

    private static PromoCodeController sharedInstance;
    /**
     * Creates the shared instance on first call, which loads stored state through the constructor.
     */
    public static PromoCodeController sharedController() {
        if (sharedInstance == null) {
            sharedInstance = new PromoCodeController();
        }

        return sharedInstance;
    }

    public PromoCodeController() {
        load();
    }

    /**
     * True only for a non-empty code that is not consumed; code "X" with consumed true gives
     * false.
     */
    public boolean isAvailable() {
        return promoCode != null && !promoCode.isEmpty() && !consumed;
    }

    public void setPromoCode(String code) {
        promoCode = code;
        consumed = false;
        appliedPromoCode = null;
        save();
    }

    public String getPromoCode() {
        return promoCode;
    }

    /**
     * Memory only; updatePromoStatus calls save right after this so the flag survives a restart.
     */
    public void markConsumed() {
        consumed = true;
    }

    public void clear() {
        promoCode = null;
        appliedPromoCode = null;
        AppPreferences.instance().remove(DATA_KEY);
    }

    /**
     * A missing or empty entry leaves the fields at their defaults. A parse failure is printed and
     * keeps any field already set.
     */
    private void load() {
        try {
            String string = AppPreferences.instance().getString(DATA_KEY, "");
            if (string == null || string.isEmpty()) {
                return;
            }

            JSONObject jsonObject = new JSONObject(string);
            // opt gives null for an absent key, so a missing entry leaves the field as it was.
            if (jsonObject.opt(NOTIFICATION_BODY_KEY) != null) {
                promoCode = jsonObject.getString(NOTIFICATION_BODY_KEY);
            }

            if (jsonObject.opt(NOTIFICATION_APPLIED_KEY) != null) {
                consumed = jsonObject.getBoolean(NOTIFICATION_APPLIED_KEY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save() {
        try {
            JSONObject jsonObject = new JSONObject();
            // A null promoCode removes the key, so a later load leaves promoCode null.
            jsonObject.put(NOTIFICATION_BODY_KEY, promoCode);
            jsonObject.put(NOTIFICATION_APPLIED_KEY, consumed);
            String string = jsonObject.toString();
            AppPreferences.instance().putString(DATA_KEY, string);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
