/*
 * Stores the promo overlay data the server sends, decides when a promo overlay may be shown, and
 * shows it either as a web dialog or as a full-screen activity. Server responses enter through
 * handlePromoResponse. It keeps the promo JSON in AppPreferences and in promoInfo, resets the
 * shown and applied flags when the promo changes, and applies A/B test and last-push data.
 * Activities call onActivityResumed or maybeShowPromo, which check start-up, deeplink and
 * promo-code conditions before showing either a deeplink overlay or the stored promo overlay. The
 * shown flag, the applied flag and the popup time live in preferences, while the applied-on-launch
 * flag and the current dialog are static and last only as long as the process. Rate-me prompts go
 * through the same gates and run only when no overlay is due or showing on StartActivity.
 */
package com.alnoro.jallator.utilities.networking;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallator.shippingaddress.view.ShippingAddressActivity;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.GCMIntentService;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.NotificationController;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.PushMessage;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.analytics.ExperimentConfig;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.info.PTBannerBase;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.workflow.pages.home.HomeFragment;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.WelcomeOverlayDialogActivity;
import com.alnoro.jallator.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single eagerly created instance that every caller shares. Callers reach it through
 * getInstance, because the constructor is private.
 */
public class PromoOverlayManager {

    /**
     * Created at class initialisation, so the constructor takes its context from
     * PurpleRainApp.getLastInstance() and reads preferences at that moment.
     */
    private static PromoOverlayManager instance = new PromoOverlayManager();
    /**
     * The parsed promo_overlay_info object. Null means no promo, and each getter below then
     * returns its default (0, false or null).
     */
    private JSONObject promoInfo;
    private PromoOverlayListener listener;

    private Context context;

    /**
     * Only set and read through its two accessors; nothing else in this class reads it.
     */
    private boolean pendingRefresh = false;

    /**
     * Wall-clock milliseconds of the first handled promo response. It is set once while still 0
     * and is used for time_from_request in reportPromoDisplayed.
     */
    public static long requestStartTime = 0L;
    /**
     * Milliseconds at which the last overlay was started. The dialog's onDismissed subtracts it to
     * report reading_po_time.
     */
    private static long overlayDisplayTime;

    /**
     * Static, so one dialog reference is shared by every activity. A new overlay dismisses the
     * previous one first, and the dismiss handlers set this back to null.
     */
    private static PromoOverlayDialog overlayDialog;
    /**
     * Held only in memory, so it is false again in every new process, unlike the applied flag kept
     * in preferences.
     */
    private static boolean promoAppliedOnLaunch = false;

    /**
     * Counts calls to handlePromoResponse. The count keys each failure or success reason logged in
     * PromoOverlayLogger.
     */
    private int requestCount = 0;

    /**
     * Restores the last stored promo. When the preference is missing, building a JSONObject from
     * null throws, and the catch leaves promoInfo null, the no-promo state.
     */
    private PromoOverlayManager() {
        context = PurpleRainApp.getLastInstance();

        try {
            String infoJson = AppPreferences.instance().getString("promo_overlay_info", null);
            promoInfo = new JSONObject(infoJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static PromoOverlayManager getInstance() {
        return instance;
    }

    public JSONObject getPromoInfo() {
        return promoInfo;
    }

    /**
     * Flags arrive as integers. Only the value 1 counts as set, and a missing key reads as 0.
     */
    public boolean isFirstLaunch() {
        return promoInfo != null && promoInfo.optInt("first_launch", 0) == 1;
    }

    /**
     * Hours added past the end date while a shown promo stays eligible, used by
     * isEligibleForOverlay and isOutsideValidWindow. 0 means no extension.
     */
    public int getValidWindow() {
        return promoInfo != null ? promoInfo.optInt("valid_window", 0) : 0;
    }

    public boolean isNewCustomer() {
        return promoInfo != null && promoInfo.optInt("new_customer", 0) == 1;
    }

    public String getPromo() {
        return promoInfo != null ? promoInfo.optString("promo", null) : null;
    }

    /**
     * An explicit JSON null in reset_code is handled like a missing key and yields null, which
     * storePromoInfo then reads as no reset code.
     */
    public String getResetCode() {
        return promoInfo != null && !promoInfo.isNull("reset_code")
                ? promoInfo.optString("reset_code", null) : null;
    }

    public String getUrl() {
        return promoInfo != null ? promoInfo.optString("url", null) : null;
    }

    /**
     * Null when there is no promo, no start field, or a value parseDate cannot read.
     */
    public Date getStartDate() {
        String start = promoInfo != null ? promoInfo.optString("start", null) : null;

        return start != null ? parseDate(start) : null;
    }

    public Date getEndDate() {
        String end = promoInfo != null ? promoInfo.optString("end", null) : null;

        return end != null ? parseDate(end) : null;
    }

    /**
     * The ts value of the response that last changed the promo, stored next to a local time in
     * seconds, or -1 if nothing was ever stored.
     */
    public long getRequestTimeStamp() {
        return AppPreferences.instance().getLong("request_time_stamp", -1);
    }

    private String getToDeeplink() {
        return promoInfo != null ? promoInfo.optString("to_deeplink", null) : null;
    }

    /**
     * The full-screen layout is chosen only when fullscreen_ab equals "B" in any letter case. A
     * missing value defaults to "A", the dialog layout.
     */
    private boolean isFullscreenVariant() {
        return promoInfo != null && promoInfo.optString("fullscreen_ab", "A").equalsIgnoreCase("B");
    }

    private String getShowInDrawer() {
        return promoInfo != null ? promoInfo.optString("show_in_drawer", null) : null;
    }

    /**
     * Moves the popup time from the device clock onto the server clock by adding the
     * server-minus-local offset recorded when the promo was stored. Example: server ts 1000, local
     * 990 and popup 995 give 1000 - 990 + 995 = 1005. Without both request stamps it returns the
     * raw popup time, and it returns -1 when no popup was recorded.
     */
    private long getPromoExpiryTimestamp() {
        long server_time_stamp = getRequestTimeStamp();
        long local_time_stamp = AppPreferences.instance().getLong("request_time_stamp_local", -1);
        long ts = getPopupTimestamp();

        if (server_time_stamp > 0 && local_time_stamp > 0 && ts > 0) {
            return server_time_stamp - local_time_stamp + ts;
        } else if (ts > 0) {
            return ts;
        } else  {
            return -1;
        }

    }


    /**
     * The pattern "yyyy-MM-dd HH:mm:ss" is read in the default locale and time zone. A parse
     * failure is printed and returns null, which the period checks treat as no valid period.
     */
    private Date parseDate(String dateTimeString) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {
            return format.parse(dateTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;

    }


    /**
     * Ignores valid_window. A customer who already has an order number never gets a first-launch
     * or new-customer promo; otherwise only the plain start-to-end period counts.
     */
    public boolean isActiveForDisplay() {

        // ignore validWindow field
        if (Account.getLastOrderNo() != null
            && !Account.getLastOrderNo().isEmpty()
            && (isFirstLaunch() || isNewCustomer())) {
            return false;
        }

        return isWithinPromoPeriod(0);
    }

    /**
     * Extends the end by the given hours before comparing, and both bounds are exclusive. Example:
     * an end of 12:00:00 with hours 2 gives a window that closes at 14:00:00. A missing promo code
     * or either date yields false.
     */
    private boolean isWithinPromoPeriod(int hours) {
        String currentPromo = getPromo();

        if (currentPromo == null || currentPromo.isEmpty()) return false;

        Date now = new Date();
        Date start = getStartDate();
        Date end = getEndDate();

        if (start != null && end != null) {
            end = new Date(end.getTime() + hours * 3600 * 1000);
            return now.after(start) && now.before(end);
        }

        return false;

    }

    /**
     * Like isActiveForDisplay when valid_window is 0. A nonzero valid_window keeps the promo
     * eligible past its end date by that many hours, but only once it has been shown and only for
     * that many hours since the popup.
     */
    public boolean isEligibleForOverlay() {
        if (Account.getLastOrderNo() != null
            && !Account.getLastOrderNo().isEmpty()
            && (isFirstLaunch() || isNewCustomer())) {
            return false;
        }

        if (getValidWindow() == 0) {
            return isActiveForDisplay();
        } else {
            // must be within begin/end date period
            boolean withinEndDate = isWithinPromoPeriod(getValidWindow());

            if (!withinEndDate) {
                return false;
            }

            // -1 means no popup time is recorded: never shown, or cleared by setPromoShown(false).
            // The window has then not started and the promo is not eligible.
            long popupTimestamp = getPopupTimestamp();

            if (popupTimestamp == -1) return false;

            // Whole seconds since the popup divided by 3600 gives hours. Example: a popup 5400 s
            // ago gives 1.5, which passes a valid_window of 2 and fails one of 1.
            double diff = (new Date().getTime() / 1000 - popupTimestamp) / 3600f;

            return  !(diff > getValidWindow());

        }

    }

    /**
     * True once the end date plus valid_window hours has passed. It is also true when there is no
     * promo code or a date is missing.
     */
    public boolean isOutsideValidWindow() {
        return !isWithinPromoPeriod(getValidWindow());
    }

    /**
     * Same hour computation as isEligibleForOverlay, with a strict comparison. A popup never
     * recorded is never elapsed, and with valid_window 0 any positive elapsed time counts.
     */
    public boolean isPopupWindowElapsed() {
        long st = getPopupTimestamp();

        if (st == -1) return false;

        double diff = (System.currentTimeMillis() / 1000 - st) / 3600f;

        return diff > getValidWindow();
    }

    /**
     * Returns true only when the response is accepted and fully processed. A null response or
     * result=false returns false, and so does a missing result key, because getBoolean throws
     * before resultAccepted is set. Once result is true, later failures still return true.
     */
    public boolean handlePromoResponse(JSONObject json) {
        // Pre-increment, so the first call is numbered 1. Every reason logged during this call
        // uses the same number.
        PromoOverlayLogger.getInstance().setRequestedTimes(++requestCount);
        // becomes true once the server accepted the request, and is returned even if later processing fails
        boolean resultAccepted = false;
        try {
            LocaleManager.sharedManager().applyLocaleToContext(context);

            // Only the first handled response sets this; later calls leave it unchanged.
            if (requestStartTime == 0) {
                requestStartTime = System.currentTimeMillis();
            }

            // A null response logs no_connection_2 or unknown_error_2, depending on the current
            // network state. The inner catch runs only if that logging throws, and then retries
            // with the _1 reasons plus a tracker event.
            if (json == null) {
                try {
                    if (!LegacyUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                        PromoOverlayLogger.getInstance().addFailedReason(requestCount, "no_connection_2");
                    } else {
                        PromoOverlayLogger.getInstance().addFailedReason(requestCount, "unknown_error_2");
                    }
                } catch (Exception e) {
                    try {
                        if (!LegacyUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                            PromoOverlayLogger.getInstance().addFailedReason(requestCount, "no_connection_1");
                        } else {
                            PromoOverlayLogger.getInstance().addFailedReason(requestCount, "unknown_error_1");
                            TrackerHelper.sendEvent(context, "Promo Overlay Logging", "request promo overlay failed!", e.toString(), (long) 1);
                        }
                    } catch (Exception exception) {
                    }
                }

                return false;
            }

            ScreenLog.d("=================", "PO received :" + (System.currentTimeMillis() - PurpleRainApp.startTimeMillis));

            try {
                if (!json.getBoolean("result")) {
                    // Error code 3 sends a local session-expired broadcast, carrying the server's
                    // email when present, before the failure is logged.
                    if (json.optInt("error") == 3) {
                        Intent i = new Intent(HttpHelper.KEY_SESSION_EXPIRED);
                        if (!json.isNull("email")) {
                            i.putExtra("email", json.optString("email"));
                        }
                        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(i);
                    }

                    PromoOverlayLogger.getInstance().addFailedReason(requestCount, "server_return_false");

                    TrackerHelper.sendEvent(context, "Promo Overlay Logging", "request promo overlay failed!", json.toString(), (long) 1);

                    return false;
                }
                // Set before storePromoInfo, so any exception raised after this point still
                // reports the request as accepted.
                resultAccepted = true;
                storePromoInfo(json);

                PromoOverlayLogger.getInstance().addFailedReason(requestCount, "success");
                PromoOverlayLogger.getInstance().setLastServerResponse(json);

                // apply bundle A/B test
                FPABTest.setABTestJsonObject(json.optJSONObject("ab_test"));

                // Only the first key starting with "et_bundle_any" that the iterator yields is
                // recorded and applied; the loop stops after it.
                if (json.has("ab_test")) {
                    for (Iterator<String> iterator = json.optJSONObject("ab_test").keys(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        if (key != null && key.startsWith("et_bundle_any")) {
                            FPABTest.placeholderValue = key;
                            applyBundleAbTest(json.optJSONObject("ab_test").optJSONObject(key), key);
                            break;
                        }
                    }
                }

                // opt gives null for a missing key, and optJSONObject below also gives null for a
                // value that is not an object, so either case skips the block.
                if (json.opt("last_push") != null) {
                    JSONObject lastPush = json.optJSONObject("last_push");

                    if (lastPush != null) {
                        // Any shown notification with id 999 is cancelled before the last push is
                        // handled.
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(999);
                        }

                        PushMessage msg = PushMessage.fromJsonString(lastPush.toString());

                        // Counts as resumed only when the last known activity is a StartActivity.
                        boolean isActivityResumed = FBYActivity.getLastPossibleActivity() != null
                                                    && FBYActivity.getLastPossibleActivity() instanceof StartActivity;

                        boolean canBeProcessed = msg != null && !TextUtils.isEmpty(msg.pushUri);

                        // A push with a URI is processed only while StartActivity is the last
                        // activity, and a push without one is processed anywhere. A push the
                        // controller has already acknowledged is skipped.
                        if (msg != null
                            && ((canBeProcessed && isActivityResumed) || !canBeProcessed)
                            && !NotificationController.sharedController().isAcknowledged(msg)) {
                            // Prefers the last activity as context and falls back to the
                            // application object.
                            Context pushContext = FBYActivity.getLastPossibleActivity() != null
                                    ? FBYActivity.getLastPossibleActivity() : PurpleRainApp.getLastInstance();

                            GCMIntentService.processLastPushinPO(pushContext, lastPush, msg.message);
                        }

                    }
                }

                // Receivers of action.get.promooverlay.success are told only when the whole
                // response was handled.
                broadcastPromoSuccess();
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                return resultAccepted;
            }
        } catch (Exception e) {

        }

        // Reached only when an exception other than JSONException escaped the block above. It is
        // logged as unknown_error_3, and the result still reflects whether the server accepted the
        // request.
        try {
            PromoOverlayLogger.getInstance().addFailedReason(requestCount, "unknown_error_3");
        } catch (Exception e) {
        }

        return resultAccepted;
    }

    /**
     * Does nothing for a null object or a baseline variation. Otherwise a layout list key updates
     * the layout template, and banners_on_select is passed to PTBannerBase.update.
     */
    private void applyBundleAbTest(JSONObject abObj, String task) {
        if (abObj == null) {
            return;
        }

        ScreenLog.i("ET_BUNDLE_ANY", abObj.toString());
        if (FPABTest.isVariationBaseline(task)) {
            return;
        }

        if (abObj.has(DeveloperPreferences.selectLayoutListKey)) {
            DeveloperPreferences.updateLayoutTemplate(abObj);
        }

        if (abObj.has("banners_on_select")) {
            PTBannerBase.update(abObj.optJSONObject("banners_on_select"));
        }
    }

    /**
     * Replaces the stored promo with the response's promo_overlay_info object. If that key is
     * missing, getJSONObject throws and the catch leaves everything unchanged. The shown and
     * applied flags and the timestamps are reset only when the promo or reset code changes.
     */
    private void storePromoInfo(JSONObject json) {
        try {
            JSONObject newInfo = json.getJSONObject("promo_overlay_info");

            String newPromo = newInfo != null ? newInfo.optString("promo") : null;

            // While a first-launch promo is still due (eligible and not applied), an incoming
            // new-customer promo is dropped and the first-launch promo is kept.
            if (newInfo != null && isFirstLaunch() && isEligibleForOverlay() && !hasAppliedPromo() && newInfo.optInt("new_customer", 0) == 1) {
                return;
            }
            // An empty promo code removes the stored promo from both memory and preferences.
            if (newPromo == null || newPromo.isEmpty()) {
                AppPreferences.instance().remove("promo_overlay_info");
                promoInfo = null;
            } else {
                String oldPromo = getPromo();
                String oldResetCode = getResetCode();
                String resetCode = newInfo != null && !newInfo.isNull("reset_code")
                        ? newInfo.optString("reset_code", null) : null;


                // Stored before the change check, so fields such as the URL or the dates are
                // updated even when the promo code stays the same.
                promoInfo = newInfo;
                AppPreferences.instance().putString("promo_overlay_info", newInfo.toString());

                // With the same code and either no new reset code or an equal one, returns before
                // any reset. Example: old "A"/"r1" with new "A"/"r2" counts as a change and resets
                // the flags, while new "A" with no reset code does not.
                if (oldPromo != null
                    && oldPromo.equals(newPromo)
                    && (TextUtils.isEmpty(resetCode) || resetCode.equals(oldResetCode))) {
                    // no need to update date if promo not changed
                    return;
                }

                // The to_deeplink value is applied as a promo code with the prefix "to_deeplink_".
                if (!TextUtils.isEmpty(getToDeeplink())) {
                    DeepLinkManager.sharedController().applyPromoCode("to_deeplink_" + getToDeeplink());
                }

                // Records the server ts (or -1) next to the local time in seconds and in
                // milliseconds. getPromoExpiryTimestamp later uses the seconds pair as the clock
                // offset.
                long timeStamp = json.optLong("ts", -1);
                AppPreferences.instance().putLong("request_time_stamp", timeStamp);
                AppPreferences.instance().putLong("request_time_stamp_local", new Date().getTime() / 1000);
                AppPreferences.instance().putLong("request_time_stamp_local_ms", System.currentTimeMillis());
                // A changed promo is treated as unseen and unapplied. setPromoShown(false) also
                // removes the popup timestamp, which restarts the valid_window clock.
                setPromoShown(false);
                setPromoApplied(false);

                if (!TextUtils.isEmpty(getShowInDrawer())) {
                    String showInDrawer = getShowInDrawer();
                    try {
                        // show_in_drawer may be URL-encoded. If decoding throws, the raw text is
                        // matched instead.
                        showInDrawer = URLDecoder.decode(showInDrawer, "UTF-8");
                    } catch (Exception ex) {

                    }

                    // Checked in this order, so a value containing both markers only sets
                    // mug_notice.
                    if (showInDrawer.contains("pcu=mug")) {
                        AppPreferences.instance().putBoolean("mug_notice", true);
                    } else if (showInDrawer.contains("mydeals")) {
                        UpsellManager.getInstance().markShowMyDealsFromDeeplink();
                    }
                }

                // logging params
                PromoOverlayLogger.PromoType promoType = getCustomerType();
                ExperimentConfig.setUserAttributes();

                // This log passes false and a null place. The display log in maybeShowPromo passes
                // true and the activity where the promo appeared.
                PromoOverlayLogger.getInstance().logPromoOverlay(false,
                                                                 getRequestTimeStamp(),
                                                                 getPromoExpiryTimestamp(),
                                                                 getValidWindow(),
                                                                 getPromo(),
                                                                 promoType,
                                                                 null,
                                                                 null,
                                                                 promoInfo,
                                                                 isActiveForDisplay(),
                                                                 hasShownPromo(),
                                                                 hasAppliedPromo(),
                                                                 isPromoAppliedOnLaunch());

                TrackerHelper.sendEvent(context, "Promo Overlay", newPromo, "set a new promo overlay" + promoInfo.toString(), (long) 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * First launch wins over new customer, and anything else is a returning customer. The initial
     * value is always replaced by one of the branches.
     */
    public PromoOverlayLogger.PromoType getCustomerType() {
        PromoOverlayLogger.PromoType promoType = PromoOverlayLogger.PromoType.FIRST_LAUNCH;

        if (isFirstLaunch()) {
            promoType = PromoOverlayLogger.PromoType.FIRST_LAUNCH;
        } else if (isNewCustomer()) {
            promoType = PromoOverlayLogger.PromoType.NEW_CUSTOMER;
        } else {
            promoType = PromoOverlayLogger.PromoType.RETURN_CUSTOMER;
        }

        return promoType;
    }

    /**
     * Sets both the stored applied flag and the process-wide applied-on-launch flag. For the rest
     * of the process, maybeShowPromo then stops before showing and sendRegisterRequest returns
     * early.
     */
    public void markPromoApplied() {
        setPromoApplied(true);
        setPromoAppliedOnLaunch(true);
    }

    /**
     * Removes the promo and resets both applied flags. The shown flag and the popup timestamp are
     * left as they are.
     */
    public void clearPromoOverlay() {
        AppPreferences.instance().remove("promo_overlay_info");
        promoInfo = null;
        setPromoApplied(false);
        setPromoAppliedOnLaunch(false);
    }

    public boolean hasAppliedPromo() {
        // Values already stored on devices are read under this exact key text; a different key
        // would read them as false.
        boolean hasAppliedPromo = AppPreferences.instance().getBoolean("hasApplicaedPromoOverlay", false);

        return hasAppliedPromo;
    }

    public void setPromoApplied(boolean hasAppliedPromo) {
        AppPreferences.instance().putBoolean("hasApplicaedPromoOverlay", hasAppliedPromo);
    }

    public boolean hasShownPromo() {
        return AppPreferences.instance().getBoolean("hasShowPromoOverlay", false);

    }

    /**
     * Showing records the current time as the popup timestamp, and clearing removes it. This
     * starts or resets the valid_window clock.
     */
    public void setPromoShown(boolean hasShownPromo) {
        AppPreferences.instance().putBoolean("hasShowPromoOverlay", hasShownPromo);

        setPopupTimestamp(hasShownPromo ? new Date() : null);
    }

    public boolean isPromoAppliedOnLaunch() {
        return promoAppliedOnLaunch;
    }

    public void setPromoAppliedOnLaunch(boolean promoAppliedOnLaunch) {
        PromoOverlayManager.promoAppliedOnLaunch = promoAppliedOnLaunch;
    }

    /**
     * Stored in milliseconds but returned in whole seconds. Example: a stored 5000123 returns
     * 5000. -1 means no popup time was recorded.
     */
    public long getPopupTimestamp() {
        long timestamp = AppPreferences.instance().getLong("timestampOfPromoOverlayPopup", -1);

        if (timestamp == -1) return -1;

        return timestamp / 1000;
    }

    public void setPopupTimestamp(Date date) {
        if (date != null) {
            AppPreferences.instance().putLong("timestampOfPromoOverlayPopup",
                                              date.getTime());
        } else {
            AppPreferences.instance().remove("timestampOfPromoOverlayPopup");
        }
    }

    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    public boolean isPendingRefresh() {
        return pendingRefresh;
    }

    /**
     * With no URL, only the display report is sent and nothing appears. Variant B starts
     * WelcomeOverlayDialogActivity; otherwise any previous dialog is dismissed and a new web
     * dialog is shown. The display time, server report and analytics follow for both layouts.
     */
    private void showPromoOverlay(final Activity ownerActivity) {
        if (TextUtils.isEmpty(PromoOverlayManager.getInstance().getUrl())) {
            reportPromoDisplayed(PromoOverlayManager.getInstance().getPromo(), "");
            return;
        }

        if (isFullscreenVariant()) {
            ownerActivity.startActivity(new Intent(ownerActivity, WelcomeOverlayDialogActivity.class));
        } else {
            // Errors from dismiss are ignored. If it throws, the old reference stays until it is
            // replaced just below.
            if (overlayDialog != null) {
                try {
                    overlayDialog.dismiss();
                    overlayDialog = null;
                } catch (Exception ex) {

                }
            }

            overlayDialog = new PromoOverlayDialog(ownerActivity, false) {


                // The dialog loads the promo URL with the device and session parameters that
                // buildOverlayUrl adds.
                @Override
                protected String getUrl() {
                    return buildOverlayUrl(getInstance().getUrl());
                }

                // Tracks the close with times in seconds since launch and since the overlay
                // started. The analytics event is chosen in the same customer-type order as
                // elsewhere in this class.
                @Override
                protected void onDismissed() {
                    super.onDismissed();
                    trackOverLayInfo("close", null);

                    HashMap<String, Object> adjustParams = new HashMap<>();
                    adjustParams.put("first_launch", PurpleRainApp.getLastInstance().versionChecked);
                    adjustParams.put("time_from_launch", (System.currentTimeMillis() - PurpleRainApp.startTimeMillis) / 1000f);
                    adjustParams.put("reading_po_time", (System.currentTimeMillis() - overlayDisplayTime) / 1000f);
                    ServerApi.getsInstance().trackCustomEvent("close_po", adjustParams, null);

                    if (isFirstLaunch() && isNewCustomer()) {
                        AnalyticsTracker.firstLaunchOverlayXButtonTapped();
                    } else if (isNewCustomer()) {
                        AnalyticsTracker.newUserOverlayXButtonTapped();
                    } else {
                        AnalyticsTracker.returningUserOverlayXButtonTapped();
                    }
                    overlayDialog = null;
                }
            };

            overlayDialog.setOnShowListener(dialog -> onOverlayShown(dialog));

            // Home auto-scroll is paused only when the home fragment is visible to the user.
            // onOverlayDismissed restarts it.
            if (ownerActivity instanceof StartActivity && ((StartActivity) ownerActivity).getHomeFragment() != null) {
                HomeFragment b = ((StartActivity) ownerActivity).getHomeFragment();
                if (b.getUserVisibleHint()) {
                    b.stopAutoScroll();
                }

            }


            overlayDialog.setOnDismissListener(dialog -> onOverlayDismissed(ownerActivity, dialog));


            // Not cancelable, so a back press does not close it. The owner activity is recorded
            // for isOverlayShownOn and isOverlayOnStartActivity.
            overlayDialog.setCancelable(false);
            overlayDialog.setOwnerActivity(ownerActivity);
            overlayDialog.show();
            ScreenLog.d("=================", "PO show :" + (System.currentTimeMillis() - PurpleRainApp.startTimeMillis));

        }

        // Set for both layouts once the overlay has been started. The dialog's onDismissed reads
        // it for reading_po_time.
        overlayDisplayTime = System.currentTimeMillis();
        PromoOverlayManager.getInstance().reportPromoDisplayed(PromoOverlayManager.getInstance().getPromo(), PromoOverlayManager.getInstance().getUrl());


        PromoOverlayDialog.trackOverLayInfo("display", null);
        if (isFirstLaunch() && isNewCustomer()) {
            AnalyticsTracker.firstLaunchOverlayDisplayed();
        } else if (isNewCustomer()) {
            AnalyticsTracker.newUserOverlayDisplayed();
        } else {
            AnalyticsTracker.returningUserOverlayDisplayed();
        }

    }

    /**
     * The market event is sent only for a first-launch new-customer promo. The listener is told
     * for every promo.
     */
    private void onOverlayShown(DialogInterface dialog) {
        if (isFirstLaunch() && isNewCustomer()) {
            ServerApi.getsInstance().trackMarketEvent("po_dialog_show", "", null);
        }

        if (listener != null) {
            listener.onShown();
        }
        ScreenLog.d("=================", "PO shown :" + (System.currentTimeMillis() - PurpleRainApp.startTimeMillis));
    }

    /**
     * On StartActivity it restarts the home auto-scroll and offers the rate-me prompt. It
     * refreshes the cart when the owner is ShoppingCartActivity, then notifies the listener and
     * analytics and drops the dialog reference.
     */
    private void onOverlayDismissed(Activity ownerActivity, DialogInterface dialog) {
        if (isFirstLaunch() && isNewCustomer()) {
            ServerApi.getsInstance().trackMarketEvent("po_dialog_dismiss", "", null);
        }

        if (ownerActivity instanceof StartActivity && ((StartActivity) ownerActivity).getHomeFragment() != null) {
            ((StartActivity) ownerActivity).getHomeFragment().restartAutoScroll();
            showRateMeIfEligible((StartActivity) ownerActivity);
        }
        // after closing promo overlay, should refresh custom cart screen, if any
        try {
            if (ownerActivity instanceof ShoppingCartActivity) {
                ((ShoppingCartActivity) ownerActivity).refreshCart();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (listener != null) {
            listener.onDismissed();
        }

        if (isFirstLaunch() && isNewCustomer()) {
            AnalyticsTracker.firstLaunchOverlayHidden();
        } else if (isNewCustomer()) {
            AnalyticsTracker.newUserOverlayHidden();
        } else {
            AnalyticsTracker.returningUserOverlayHidden();
        }
        overlayDialog = null;
    }

    /**
     * Same layout choice as showPromoOverlay, but the URL comes from DeepLinkManager and no owner
     * activity is set. The display is reported through trackDeeplinkUrlDisplayed for both layouts.
     */
    private void showDeeplinkOverlay(final Activity a) {
        if (isFullscreenVariant()) {
            a.startActivity(new Intent(a, WelcomeOverlayDialogActivity.class));
        } else {
            if (overlayDialog != null) {
                try {
                    overlayDialog.dismiss();
                    overlayDialog = null;
                } catch (Exception ex) {

                }
            }

            overlayDialog = new PromoOverlayDialog(a, false) {

                @Override
                protected String getUrl() {
                    return buildOverlayUrl(DeepLinkManager.sharedController().getOverlayUrl());
                }

            };

            overlayDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onShown();
                    }
                }
            });

            overlayDialog.setOnDismissListener(dialog -> onDeeplinkDismissed(dialog));

            overlayDialog.setCancelable(false);
            // Shown before the home-fragment check, so the replacement dismiss listener below is
            // attached to a dialog already on screen.
            overlayDialog.show();

            if (a instanceof StartActivity && ((StartActivity) a).getHomeFragment() != null) {
                final HomeFragment b = ((StartActivity) a).getHomeFragment();
                if (b.getUserVisibleHint()) {
                    b.stopAutoScroll();

                    // Replaces the listener set above. It still ends in onDeeplinkDismissed, and
                    // first adds the rate-me check and the auto-scroll restart.
                    overlayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            if (a instanceof StartActivity && ((StartActivity) a).getHomeFragment() != null) {
                                showRateMeIfEligible((StartActivity) a);

                            }
                            b.restartAutoScroll();
                            onDeeplinkDismissed(arg0);

                        }
                    });
                }
            }
        }

        // report deeplink overlay displayed
        ServerApi.getsInstance().trackDeeplinkUrlDisplayed(DeepLinkManager.sharedController().getCurrentDeepLinkUrl(), DeepLinkManager.sharedController()
                .getOverlayUrl(), new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                ScreenLog.d("trackDeeplinkUrlDisplayed", response == null ? "" : response.toString());

            }

            @Override
            public void onError(JSONObject response) {
                ScreenLog.d("trackDeeplinkUrlDisplayed", response == null ? "" : response.toString());
            }
        });

    }

    /**
     * Notifies the listener and drops the dialog reference. Unlike the promo dismissal, it sends
     * no analytics.
     */
    private void onDeeplinkDismissed(DialogInterface dialog) {

        if (listener != null) {
            listener.onDismissed();
        }
        overlayDialog = null;

    }

    /**
     * Appends the user agent text, po_device and _app, plus po_session_key when a session key
     * exists. It joins with "&" when the URL already has a "?" and with "?" otherwise. Example:
     * "p?a=1" becomes "p?a=1&<user agent>&po_device=…", while "p" becomes "p?<user
     * agent>&po_device=…". Null stays null.
     */
    private static String buildOverlayUrl(String url) {
        if (url == null) {
            return url;
        }
        String overlayUrl = url;

        if (url.contains("?")) {
            overlayUrl = overlayUrl + "&" + ServerUrls.userAgent() + "&po_device=" + ServerUrls.getInstallID()
                    + "&_app=" + ServerUrls.getClientID();
            if (!TextUtils.isEmpty(Account.getSessionKey())) {
                overlayUrl += ("&po_session_key=" + Account.getSessionKey());
            }
        } else {
            overlayUrl = overlayUrl + "?" + ServerUrls.userAgent() + "&po_device=" + ServerUrls.getInstallID()
                    + "&_app=" + ServerUrls.getClientID();
            if (!TextUtils.isEmpty(Account.getSessionKey())) {
                overlayUrl += ("&po_session_key=" + Account.getSessionKey());
            }
        }

        return overlayUrl;
    }

    /**
     * True only when the current dialog belongs to this exact activity and is on screen.
     */
    public boolean isOverlayShownOn(Activity ownerActivity) {
        if (overlayDialog != null && ownerActivity == overlayDialog.getOwnerActivity()) {
            return overlayDialog.isShowing();
        }

        return false;
    }

    /**
     * Checks only that a dialog reference exists, not that it is showing, for a first-launch or
     * new-customer promo owned by a StartActivity.
     */
    public boolean isOverlayOnStartActivity() {
        if (overlayDialog != null
            && (isFirstLaunch() || isNewCustomer())
            && (overlayDialog.getOwnerActivity() != null)
            && (overlayDialog.getOwnerActivity() instanceof StartActivity)) {
            return true;
        }

        return false;
    }

    /**
     * Reports the display to the server and sends a normal_po_displayed event. An empty code or
     * URL is left out, and the times are float seconds since launch, since home and since the
     * first promo response.
     */
    private void reportPromoDisplayed(String promoCode, String promoUrl) {
        ServerApi.getsInstance().trackPromoOverlayDisplayed(promoCode, promoUrl, new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                ScreenLog.d("postDisplayed", "SUCCESS");
            }

            @Override
            public void onError(JSONObject response) {
                ScreenLog.d("postDisplayed", "FAILED");
            }
        });

        HashMap<String, Object> adjustParams = new HashMap<>();

        if (!TextUtils.isEmpty(promoCode)) {
            adjustParams.put("po_code", promoCode);
        }
        if (!TextUtils.isEmpty(promoUrl)) {
            adjustParams.put("po_url", promoUrl);
        }

        long ts = System.currentTimeMillis();

        adjustParams.put("first_launch", PurpleRainApp.getLastInstance().versionChecked);
        adjustParams.put("time_from_launch", (ts - PurpleRainApp.startTimeMillis) / 1000f);
        adjustParams.put("time_from_home", (ts - StartActivity.launchTimeMillis) / 1000f);
        adjustParams.put("time_from_request", (ts - PromoOverlayManager.requestStartTime) / 1000f);
        ServerApi.getsInstance().trackCustomEvent("normal_po_displayed", adjustParams, null);

    }

    /**
     * Runs a fixed chain of gates and returns at the first that fails: tracking ready and no
     * welcome screen; not a paused StartActivity with a first-launch new-customer promo; overlay
     * allowed; no pending account-settings jump. Deeplink overlays and deeplink or notification
     * codes come next, and only a promo that is active, unshown and unapplied reaches
     * showPromoOverlay.
     */
    public void maybeShowPromo(Activity ownerActivity) {
        PromoOverlayLogger.getInstance().putValue("isAppsflyerReady", String.valueOf(StartActivity.isAppsflyerReady));
        PromoOverlayLogger.getInstance().putValue("sIsWelcomeScreenDisplaying", String.valueOf(StartActivity.suppressStopEvents));

        if (!StartActivity.isAppsflyerReady || StartActivity.suppressStopEvents) {
            return;
        }

        if (ownerActivity instanceof StartActivity
            && StartActivity.paused
            && isFirstLaunch() && isNewCustomer()) {
            return;
        }

        if (ownerActivity instanceof StartActivity && !((StartActivity) ownerActivity).isOverlayAllowed()) {
            return;
        }

        if (ownerActivity instanceof StartActivity
            && DeepLinkManager.sharedController().getCurrentEntry() != null
            && DeepLinkManager.sharedController().getJumpType() == DeepLinkManager.TYPE_ACCOUNT_SETTINGS
            && !DeepLinkManager.sharedController().isJumped()) {
            return;
        }

        // The deeplink overlay appears at most once per URL, because saveLaunchedOverlayUrl
        // records the URL right after it is shown.
        boolean shouldOverride = DeepLinkManager.sharedController().shouldShowPrompt();
        PromoOverlayLogger.getInstance().putValue("shouldOverride", String.valueOf(shouldOverride));
        if (shouldOverride) {
            // deeplink: show promo overlay url
            boolean shouldShowOverlay = DeepLinkManager.sharedController().shouldShowOverlay();
            boolean hasDisplayed = DeepLinkManager.sharedController().isLaunchedOverlayExisted(DeepLinkManager.sharedController().getOverlayUrl());

            if (shouldShowOverlay && !hasDisplayed) {
                try {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink display!", "url="
                                                                                                                      + DeepLinkManager.sharedController()
                            .getOverlayUrl() + ", "
                                            + ServerUrls.getInstallID(), (long) 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                showDeeplinkOverlay(ownerActivity);
                DeepLinkManager.sharedController().saveLaunchedOverlayUrl(DeepLinkManager.sharedController().getOverlayUrl());

            }

            PromoOverlayLogger.getInstance().putValue("isOverlayUrlExpired",
                                                      String.valueOf(DeepLinkManager.sharedController().isOverlayExpired()));
            PromoOverlayLogger.getInstance().putValue("hasOverlayUrlFromDeeplink",
                                                      String.valueOf(shouldShowOverlay));
            // An unexpired deeplink overlay blocks the promo, even when it was shown on an earlier
            // call. An expired one falls through to the promo checks below.
            if (!DeepLinkManager.sharedController().isOverlayExpired() && shouldShowOverlay) {
                reportPromoBlockedByDeeplink();
                return;
            }
        }

        PromoOverlayLogger.getInstance().putValue("hasActiveDeepLinkPromoCode", String.valueOf(
                DeepLinkManager.sharedController().hasPromoCode()));
        PromoOverlayLogger.getInstance().putValue("hasActiveNotificationPromoCode", String.valueOf(
                PromoCodeController.sharedController().isAvailable()));
        PromoOverlayLogger.getInstance().putValue("isPromoCodeFromPushPO", String.valueOf(
                DeepLinkManager.sharedController().isToDeepLink()));
        // A promo code from a deeplink or a notification blocks the promo, unless it came from
        // to_deeplink.
        if ((DeepLinkManager.sharedController().hasPromoCode() || PromoCodeController.sharedController().isAvailable())
            && !DeepLinkManager.sharedController().isToDeepLink()) {
            reportPromoBlockedByDeeplink();
            return;
        }

        ScreenLog.d("PromoOverlay", "isActiveForDisplay: "
                                    + (isActiveForDisplay() ? "true" :
                                       "false") + " hasShownCurrentPromoOverlay: "
                                    + (hasShownPromo() ? "true" :
                                       "false") + " hasAppliedCurrentPromoOverlay: "
                                    + (hasAppliedPromo() ? "true" :
                                       "false") + " hasAppliedPromoOverlayOnCurrentLaunch: "
                                    + (isPromoAppliedOnLaunch() ? "true" : "false"));

        // All four conditions must hold. Example: a promo already shown stops here even while its
        // period is still running.
        if (!(isActiveForDisplay() && !hasShownPromo() && !hasAppliedPromo() && !isPromoAppliedOnLaunch())) {
            return;
        }

        try {
            showPromoOverlay(ownerActivity);

            // Runs only if showPromoOverlay returned normally. The no-URL path returns normally,
            // so such a promo is still marked shown.
            setPromoShown(true);

            PromoOverlayLogger.PromoType promoType = PromoOverlayLogger.PromoType.FIRST_LAUNCH;

            if (PromoOverlayManager.getInstance().isFirstLaunch()) {
                promoType = PromoOverlayLogger.PromoType.FIRST_LAUNCH;
            } else if (PromoOverlayManager.getInstance().isNewCustomer()) {
                promoType = PromoOverlayLogger.PromoType.NEW_CUSTOMER;
            } else {
                promoType = PromoOverlayLogger.PromoType.RETURN_CUSTOMER;
            }

            // Activities not listed below are logged as HOME.
            PromoOverlayLogger.ShownPlace place = PromoOverlayLogger.ShownPlace.HOME;

            if (ownerActivity instanceof StartActivity) {
                place = PromoOverlayLogger.ShownPlace.HOME;
            } else if (ownerActivity instanceof SelectPhotoActivity) {
                place = PromoOverlayLogger.ShownPlace.SELECT_PHOTO;
            } else if (ownerActivity instanceof SelectSizeActivity) {
                place = PromoOverlayLogger.ShownPlace.SELECT_SIZE;
            } else if (ownerActivity instanceof ShippingAddressActivity) {
                place = PromoOverlayLogger.ShownPlace.EDIT_ADDRESS;
            } else if (ownerActivity instanceof ShoppingCartActivity) {
                place = PromoOverlayLogger.ShownPlace.SHOPPING_CART;
            }

            PromoOverlayLogger.getInstance().logPromoOverlay(true,
                                                             PromoOverlayManager.getInstance().getRequestTimeStamp(),
                                                             PromoOverlayManager.getInstance().getPromoExpiryTimestamp(),
                                                             PromoOverlayManager.getInstance().getValidWindow(),
                                                             PromoOverlayManager.getInstance().getPromo(),
                                                             promoType,
                                                             place,
                                                             null,
                                                             promoInfo,
                                                             null,
                                                             null,
                                                             null,
                                                             null);
        } catch (Exception ex) {
            // Exceptions from showing or logging are recorded under exception_show_po rather than
            // rethrown.
            PromoOverlayLogger.getInstance().putValue("exception_show_po", ex.getMessage());
        }
    }

    /**
     * Skipped once a promo has been applied in this process. Otherwise it sends a merged request
     * containing only "register" and ignores the result.
     */
    public void sendRegisterRequest() {
        ScreenLog.d("test register time", "request");

        if (isPromoAppliedOnLaunch()) {
            return;
        }

        List<String> apis = new ArrayList<>();
        apis.add("register");
        MergeApiRequest.getInstance().requestMerged(false, false, apis, new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(JSONObject response) {

            }
        });
    }

    /**
     * A local broadcast, so only receivers registered in this process get it.
     */
    public void broadcastPromoSuccess() {
        Intent i = new Intent().setAction("action.get.promooverlay.success");

        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * The rate-me check runs before maybeShowPromo, so its hasPOCode test still sees the promo as
     * unshown and holds the prompt back. The cart refresh and the developer-preferences update run
     * on every resume.
     */
    public void onActivityResumed(Activity a) {

        showRateMeDialog(a);
        PromoOverlayManager.getInstance().maybeShowPromo(a);

        if (a instanceof ShoppingCartActivity) {
            ((ShoppingCartActivity) a).refreshCart();
        }

        DeveloperPreferences.requestUpdate(null, null);
    }

    /**
     * Offers the rate-me prompt on StartActivity only, after the same start-up and deeplink gates
     * as maybeShowPromo. It then requires that no blocking promo code is present, no promo is due
     * and no overlay is showing on this activity.
     */
    public static void showRateMeDialog(Activity ownerActivity) {

        // check whether po or other dialog shown
        if (!(ownerActivity instanceof StartActivity)) {
            return;
        }

        if (!PurpleRainApp.appInitialized) {
            return;
        }

        if (!StartActivity.isAppsflyerReady || StartActivity.suppressStopEvents) {
            return;
        }

        if (ownerActivity instanceof StartActivity
            && !((StartActivity) ownerActivity).isOverlayAllowed()) {
            return;
        }

        if (ownerActivity instanceof StartActivity
            && DeepLinkManager.sharedController().getCurrentEntry() != null
            && DeepLinkManager.sharedController().getJumpType() == DeepLinkManager.TYPE_ACCOUNT_SETTINGS
            && !DeepLinkManager.sharedController().isJumped()) {
            return;
        }

        boolean shouldOverride = DeepLinkManager.sharedController().shouldShowPrompt();
        if (shouldOverride) {
            // deeplink: show promo overlay url
            boolean shouldShowOverlay = DeepLinkManager.sharedController().shouldShowOverlay();
            boolean hasDisplayed = DeepLinkManager.sharedController().isLaunchedOverlayExisted(DeepLinkManager.sharedController().getOverlayUrl());

            // A deeplink overlay still due, or one that has not expired, suppresses the prompt.
            if (shouldShowOverlay && !hasDisplayed) {
                return;
            }

            if (!DeepLinkManager.sharedController().isOverlayExpired() && shouldShowOverlay) {
                return;
            }
        }

        boolean hasDeepLinkPromoCode = DeepLinkManager.sharedController().hasPromoCode() || PromoCodeController.sharedController().isAvailable();
        boolean isToDeepLink = DeepLinkManager.sharedController().isToDeepLink();
        // Example: a deeplink promo code not from to_deeplink makes this false, so no prompt is
        // offered.
        boolean canShowPO = !hasDeepLinkPromoCode || isToDeepLink;

        boolean hasPOCode = PromoOverlayManager.getInstance().isActiveForDisplay()
                            && !PromoOverlayManager.getInstance().hasShownPromo()
                            && !PromoOverlayManager.getInstance().hasAppliedPromo()
                            && !PromoOverlayManager.getInstance().isPromoAppliedOnLaunch();

        // The prompt needs a showable state, no promo waiting and no overlay on screen for this
        // activity.
        boolean canShowRatemaybe =
                canShowPO && !hasPOCode && !PromoOverlayManager.getInstance().isOverlayShownOn(ownerActivity);

        if (PurpleRainApp.appInitialized && canShowRatemaybe) {
            new com.kopfgeldjaeger.ratememaybe.RateMeMaybe((StartActivity) ownerActivity, false).run();
        }

    }

    /**
     * Used after an overlay closes. It skips the deeplink and promo checks of showRateMeDialog and
     * keeps only the activity, initialisation and start-up checks.
     */
    private static void showRateMeIfEligible(Activity ownerActivity) {

        if (!(ownerActivity instanceof StartActivity)) {
            return;
        }

        if (!PurpleRainApp.appInitialized) {
            return;
        }

        if (!StartActivity.isAppsflyerReady || StartActivity.suppressStopEvents) {
            return;
        }

        new com.kopfgeldjaeger.ratememaybe.RateMeMaybe((StartActivity) ownerActivity, false).run();

    }

    /**
     * Uses isEligibleForOverlay, so with a nonzero valid_window a promo shown within its window
     * still counts as pending; the shown flag is not checked. It is blocked by the same deeplink
     * conditions as maybeShowPromo.
     */
    public boolean isPromoPendingDisplay() {
        boolean shouldOverride = DeepLinkManager.sharedController().shouldShowPrompt();
        if (shouldOverride) {

            boolean shouldShowOverlay = DeepLinkManager.sharedController().shouldShowOverlay();

            if (!DeepLinkManager.sharedController().isOverlayExpired() && shouldShowOverlay) {
                return false;
            }
        }

        boolean hasDeepLinkPromoCode = DeepLinkManager.sharedController().hasPromoCode() || PromoCodeController.sharedController().isAvailable();
        boolean isDeeplinkPoCode = DeepLinkManager.sharedController().isToDeepLink();

        if ((hasDeepLinkPromoCode && !isDeeplinkPoCode)) {
            return false;
        } else {
            return isEligibleForOverlay() && !hasAppliedPromo() && !isPromoAppliedOnLaunch();
        }
    }

    /**
     * True under the two conditions that stop maybeShowPromo before the promo: an unexpired
     * deeplink overlay, or a promo code not from to_deeplink.
     */
    public boolean isDeeplinkBlockingPromo() {
        boolean shouldOverride = DeepLinkManager.sharedController().shouldShowPrompt();
        if (shouldOverride) {
            boolean shouldShowOverlay = DeepLinkManager.sharedController().shouldShowOverlay();

            if (!DeepLinkManager.sharedController().isOverlayExpired() && shouldShowOverlay) {
                return true;
            }
        }

        boolean hasDeepLinkPromoCode = DeepLinkManager.sharedController().hasPromoCode() || PromoCodeController.sharedController().isAvailable();
        boolean isDeeplinkPoCode = DeepLinkManager.sharedController().isToDeepLink();

        return (hasDeepLinkPromoCode && !isDeeplinkPoCode);

    }

    /**
     * Reports only when the promo would otherwise have been shown, that is when it is active,
     * unshown and unapplied. The server response is only logged.
     */
    private void reportPromoBlockedByDeeplink() {
        if (!isActiveForDisplay()
            || hasShownPromo()
            || hasAppliedPromo()
            || isPromoAppliedOnLaunch()) {
            return;
        }

        // report that a deeplink blocked the promo overlay
        ServerApi.getsInstance().trackPoBlockedByDeeplink(DeepLinkManager.sharedController().getCurrentDeepLinkUrl(), getUrl(),
                                                          new ServerApi.ApiCallback() {
                                                              @Override
                                                              public void onSuccess(JSONObject response) {
                                                                  ScreenLog.d(
                                                                          "POBlockedByDeeplink", response == null ? "" :
                                                                                                 response.toString());
                                                              }

                                                              @Override
                                                              public void onError(JSONObject response) {
                                                                  ScreenLog.d(
                                                                          "POBlockedByDeeplink", response == null ? "" :
                                                                                                 response.toString());
                                                              }
                                                          });

    }

    /**
     * onShown is called from the show listeners of both dialog kinds, and onDismissed from their
     * dismiss handlers.
     */
    public interface PromoOverlayListener {
        void onShown();

        void onDismissed();
    }

}
