/*
 * Keeps one JSON diagnostics record about the promo overlay and writes it to preferences under
 * "promo_overlay_logging" after each change. The eagerly created singleton loads the saved record,
 * or starts an empty one, and drops per-launch keys so request counts and failure reasons start
 * fresh in each process. logPromoOverlay writes a full snapshot of one overlay attempt, the
 * setters add single keys, and reset empties both memory and storage. A failed logPromoOverlay
 * leaves logData null; the single-key setters then do nothing until getLogData or logPromoOverlay
 * recreates it.
 */
package com.alnoro.jallator.utilities.networking;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.tools.AppPreferences;

public class PromoOverlayLogger {
    public enum PromoType {
        FIRST_LAUNCH,
        NEW_CUSTOMER,
        RETURN_CUSTOMER;
    }

    public enum ShownPlace {
        /**
         * Each code equals the constant's ordinal (0 to 5), and logPromoOverlay logs ordinal().
         */
        HOME(0), SELECT_PHOTO(1), SELECT_SIZE(2), EDIT_ADDRESS(3),
        REVIEW_ADDRESS(4), SHOPPING_CART(5);
        private ShownPlace(int intShownPlace) {
            this.code = intShownPlace;
        }
        private int code = 0;
    }

    /**
     * Created when the class is first used, so the constructor's preference reads happen then.
     */
    private static PromoOverlayLogger instance = new PromoOverlayLogger();

    private JSONObject logData = null;
    private String installId = null;

    private PromoOverlayLogger() {
        try {
            installId = ServerUrls.getInstallID();
            String data = AppPreferences.instance().getString("promo_overlay_logging", (String) null);
            if (data != null) {
                logData = new JSONObject(data);
            } else {
                logData = new JSONObject();
            }
        } catch (Exception e) {
            logData = new JSONObject();
        }

        try {
            // Removed only from the loaded copy; the stored string keeps these keys until the next
            // write.
            logData.remove("hasRequestedTimesForCurrentLaunch");
            // 20 matches the modulo in addFailedReason, so every slot it can write is cleared.
            for (int i = 0; i < 20; ++i) {
                logData.remove("failedReason_" + i);
            }
        } catch (Exception e2) {

        }
    }

    public static PromoOverlayLogger getInstance() {
        return instance;
    }

    /**
     * Fills an empty log with the current overlay state before returning it.
     * @return the log data
     */
    public JSONObject getLogData() {
        if (logData == null) {
            logData = new JSONObject();
        }

        // Only an empty log is filled, with four current state flags; these are not saved to
        // preferences.
        if (logData.length() <= 0) {
            try {
                logData.put("isActiveForDisplay", PromoOverlayManager.getInstance().isActiveForDisplay());
                logData.put("hasShownCurrentPromoOverlay", PromoOverlayManager.getInstance().hasShownPromo());
                logData.put("hasAppliedCurrentPromoOverlay", PromoOverlayManager.getInstance().hasAppliedPromo());
                logData.put("hasAppliedPromoOverlayOnCurrentLaunch", PromoOverlayManager.getInstance().isPromoAppliedOnLaunch());
            } catch (Exception e) {
            }
        }

        return logData;
    }

    /**
     * @param shownAt null is logged as shown place -1
     */
    public void logPromoOverlay(boolean didShow, long requestedAt, long readyForDisplayAt, int promoDuration, String promoCode, PromoType promoType, ShownPlace shownAt, String adid, JSONObject serverResponse,
            Boolean isActiveForDisplay, Boolean hasShownCurrentPromoOverlay, Boolean hasAppliedCurrentPromoOverlay, Boolean hasAppliedPromoOverlayOnCurrentLaunch) {
        if (logData == null) {
            logData = new JSONObject();
        }

        // Fields are overwritten in place, so keys from earlier calls, such as failure reasons,
        // stay in the record.
        try {
            logData.put("isShown", didShow);
            logData.put("requestTimeStamp", requestedAt);
            logData.put("shownTimeStamp", readyForDisplayAt);
            logData.put("promoCode", promoCode);
            logData.put("expireHours", promoDuration);
            // type and ADID are skipped when null, keeping any earlier value, while shownPlace is
            // written either way.
            if (promoType != null) {
                logData.put("type", promoType.ordinal());
            }

            if (shownAt != null) {
                logData.put("shownPlace", shownAt.ordinal());
            } else {
                logData.put("shownPlace", -1);
            }

            if (adid != null) {
                logData.put("ADID", adid);
            }

            if (null == installId) {
                // The random UUID is only the default for this read; it stays in the field but is
                // never written to preferences.
                installId = AppPreferences.instance().getString("client_uuid", UUID.randomUUID().toString().toUpperCase(Locale.US));
            }
            logData.put("installID", installId);

            if (serverResponse != null) {
                logData.put("serverResponse", serverResponse);
            }
            // Seconds, not milliseconds: 1,700,000,000,123 ms is logged as 1,700,000,000.
            long deviceLocalTime = (new Date()).getTime() / 1000;
            logData.put("deviceLocalTime", deviceLocalTime);

            // Null flags leave earlier values, such as those filled in by getLogData, untouched.
            if (isActiveForDisplay != null) {
                logData.put("isActiveForDisplay", isActiveForDisplay);
            }
            if (hasShownCurrentPromoOverlay != null) {
                logData.put("hasShownCurrentPromoOverlay", hasShownCurrentPromoOverlay);
            }
            if (hasAppliedCurrentPromoOverlay != null) {
                logData.put("hasAppliedCurrentPromoOverlay", hasAppliedCurrentPromoOverlay);
            }
            if (hasAppliedPromoOverlayOnCurrentLaunch != null) {
                logData.put("hasAppliedPromoOverlayOnCurrentLaunch", hasAppliedPromoOverlayOnCurrentLaunch);
            }
            AppPreferences.instance().putString("promo_overlay_logging", logData.toString());
        } catch (Exception e) {
            // On failure only the in-memory record is dropped; storage keeps the last string
            // written.
            logData = null;
        }
    }

    public void reset() {
        // An empty object rather than null, so the setters keep working and getLogData fills it
        // again.
        logData = new JSONObject();
        AppPreferences.instance().remove("promo_overlay_logging");
    }

    public void setRequestedTimes(int times) {
        if (logData == null) {
            return;
        }

        try {
            logData.put("hasRequestedTimesForCurrentLaunch", times);
            AppPreferences.instance().putString("promo_overlay_logging", logData.toString());
        } catch (Exception e) {
        }
    }

    public void setLastServerResponse(JSONObject serverResponse) {
        if (logData == null) {
            return;
        }

        try {
            if (serverResponse != null) {
                logData.put("lastServerResponse", serverResponse);
            }
            AppPreferences.instance().putString("promo_overlay_logging", logData.toString());
        } catch (Exception e) {

        }
    }

    public void addFailedReason(int requestTimes, String reason) {
        if (logData == null) {
            return;
        }

        try {
            // Slots wrap every 20 requests: request 23 writes failedReason_3 as "23,<reason>",
            // replacing request 3.
            logData.put("failedReason_" + (requestTimes % 20), requestTimes + "," + reason);
            AppPreferences.instance().putString("promo_overlay_logging", logData.toString());
        } catch (Exception e) {
        }
    }

    public void putValue(String key, String value) {
        if (logData == null) {
            return;
        }

        try {
            logData.put(key, value);
            AppPreferences.instance().putString("promo_overlay_logging", logData.toString());
        } catch (Exception e) {
        }
    }

    public String getValue(String key) {
        if (logData == null) {
            return null;
        }

        try {
            // optString returns an empty string for a missing key, so null here means there is no
            // record.
            return logData.optString(key);
        } catch (Exception e) {
        }

        return null;
    }
}
