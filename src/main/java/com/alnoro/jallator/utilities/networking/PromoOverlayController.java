/*
 * Keeps the server-sent promo overlay in one process-wide instance. requestPromoOverlayAsync
 * retries requestSync on a background thread. requestSync registers the device and passes the
 * reply to applyPromoOverlayInfo, which caches the promo JSON in memory and in PreferenceStore and
 * marks the promo unseen and unapplied when the code or reset code changes. A local broadcast then
 * lets PromoOverlayReceiver ask for the overlay on the main thread, where tryShowPromoOverlay
 * checks deeplink, notification and state gates before showing a web dialog or a fullscreen
 * activity. Showing stamps a popup time, and for promos with a valid window isActiveForApply
 * counts hours from that stamp.
 */
package com.alnoro.jallator.utilities.networking;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.AppSettings;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.GCMIntentService;
import com.alnoro.jallator.NotificationController;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.PushMessage;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.helper.AorBTestHelper;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.info.PTBannerBase;
import com.alnoro.jallator.info.Preference;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.jallator.workflow.pages.addressbook.ReviewAddressActivity;
import com.alnoro.jallator.workflow.pages.home.HomeFragment;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.WelcomeOverlayDialogActivity;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.jallator.workflow.pages.selectsize.SelectSizeActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.mug.model.MugDeeplinkManager;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoOverlayController {

    /**
     * Created eagerly when the class loads, so the constructor's preference read runs on the first
     * access to getInstance, on whichever thread makes it.
     */
    private static PromoOverlayController instance = new PromoOverlayController();

    /**
     * Application context taken at construction; used for system services, tracking events and
     * local broadcasts.
     */
    private Context context;
    /**
     * Counts requestSync calls for the life of the process; each value is the attempt index under
     * which that attempt's outcome is logged.
     */
    private int requestCount = 0;

    /**
     * In-memory copy of the JSON persisted under promo_overlay_info. It is null when nothing was
     * stored, parsing failed or the server sent an empty code, and every getter below treats null
     * as no promo.
     */
    private JSONObject promoInfo;
    /**
     * Non-null while a background request loop runs; requestPromoOverlayAsync checks it so it
     * doesn't start a second loop.
     */
    private Thread requestThread;
    private PromoOverlayListener listener;
    /**
     * Sent to the server by requestSync through registerDeviceSync, so setIsFirstLaunch must run
     * before the request for the value to count.
     */
    private boolean firstLaunch = false;
    /**
     * Static and never persisted, so it is false again after every process restart; it blocks a
     * second overlay or apply within one launch.
     */
    private static boolean appliedOnCurrentLaunch = false;

    public static PromoOverlayController getInstance() {
        return instance;
    }

    /**
     * One overlay dialog is tracked at a time; both dialog paths dismiss the previous one before
     * replacing it, and isPODialogShowingOn inspects it.
     */
    private static PromoOverlayDialog promoDialog;
    /**
     * Holds a single listener; a new call replaces the old one.
     */
    public void setOnPromoDialogVisibleChangedListener(PromoOverlayListener listener) {
        this.listener = listener;
    }

    private PromoOverlayController() {
        // Restores the last saved promo so checks work before any network reply; a stored value
        // that cannot be parsed ends in the catch and leaves promoInfo null.
        context = PurpleRainApp.getLastInstance();

        try {
            String promoOverlayStr = PreferenceStore.instance().getString("promo_overlay_info", null);
            promoInfo = new JSONObject(promoOverlayStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when no promo is cached or the cached object has no keys; the async request checks it
     * before logging.
     */
    public boolean isEmpty() {
        return promoInfo == null || promoInfo.length() == 0;
    }

    /**
     * first_launch equal to 1 marks a promo for the first launch; any other value or a missing key
     * reads as false.
     */
    public boolean isFirstLaunch() {
        if (promoInfo != null) {
            if (promoInfo.optInt("first_launch", 0) == 1) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    // 0 is for old users (backward compatible)
    public int getValidWindowInHours() {
        // Hours past the end date, and past the popup time, during which a shown promo can still
        // be applied; a missing key gives 0.
        if (promoInfo != null) {
            return promoInfo.optInt("valid_window", 0);
        } else {
            return 0;
        }
    }

    /**
     * new_customer equal to 1 marks a new-customer promo; isActiveForDisplay and isActiveForApply
     * reject it once Account has a last order number.
     */
    public boolean isNewCustomer() {
        if (promoInfo != null) {
            if (promoInfo.optInt("new_customer", 0) == 1) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns null rather than an empty string when the key is missing, so callers check for both.
     */
    public String getPromoCode() {
        if (promoInfo != null) {
            return promoInfo.optString("promo", null);
        }

        return null;
    }

    public String getResetCode() {
        // The isNull check makes an explicit JSON null count as no reset code instead of being
        // read as text. applyPromoOverlayInfo compares this code, so the server can re-issue the
        // same promo code and still restart the promo.
        if (promoInfo != null && !promoInfo.isNull("reset_code")) {
            return promoInfo.optString("reset_code", null);
        }

        return null;
    }

    public String getPromoUrl() {
        if (promoInfo != null) {
            return promoInfo.optString("url", null);
        }

        return null;
    }

    /**
     * An unparsable start string comes back as null from parseDate, and isWithinWindow then treats
     * the promo as inactive.
     */
    public Date getStarDate() {
        String startDate = null;
        if (promoInfo != null) {
            startDate = promoInfo.optString("start", null);
        }

        if (startDate != null) {
            return parseDate(startDate);
        }

        return null;
    }

    /**
     * Same handling as the start date; a missing or unparsable end makes the promo inactive for
     * display and apply.
     */
    public Date getEndDate() {
        String endDate = null;
        if (promoInfo != null) {
            endDate = promoInfo.optString("end", null);
        }

        if (endDate != null) {
            return parseDate(endDate);
        }

        return null;
    }

    /**
     * Server ts saved by applyPromoOverlayInfo when a new promo arrives; -1 until one has been
     * stored.
     */
    public long getRequestTimeStamp() { return PreferenceStore.instance().getLong("request_time_stamp", -1);}

    /**
     * A non-empty value is passed to DeepLinkManager with the prefix to_deeplink_ when a new promo
     * is stored.
     */
    private String getToDeeplink() {
        if (promoInfo != null) {
            return promoInfo.optString("to_deeplink", null);
        }

        return null;
    }

    /**
     * Get fullscreen ab variation from server side.
     *
     * @return if it's fullscreen variant
     */
    private boolean isFullscreenVariant() {
        // Any value other than B, including the default A for a missing key, selects the in-app
        // web dialog instead of the fullscreen activity.
        if (promoInfo != null) {
            String abVal = promoInfo.optString("fullscreen_ab", "A");
            return abVal.equalsIgnoreCase("B");
        }

        return false;
    }

    /**
     * A URL-encoded drawer parameter; applyPromoOverlayInfo decodes it to choose between the mug
     * notice and the my-deals upsell.
     */
    private String getShowInDrawer() {
        if (promoInfo != null) {
            return promoInfo.optString("show_in_drawer", null);
        }

        return null;
    }

    /**
     * Moves the local popup time onto the server clock. The server request ts minus the local
     * request time, both saved together in applyPromoOverlayInfo, is the clock offset. Example:
     * server ts 5000, local request 4900, popup 5100 gives 5000 - 4900 + 5100 = 5200.
     */
    private long getPromoElapsedTime() {
        long promRequestTimeStamp = getRequestTimeStamp();
        long promoRequestLocalTimestamp = PreferenceStore.instance().getLong("request_time_stamp_local", -1);
        long promoOverlayPopupTimestamp = getTimestampOfPromoOverlayPopup();
        // When only the popup time is known it is returned without adjustment; with no popup time
        // the result is -1.
        if (promRequestTimeStamp <= 0 || promoRequestLocalTimestamp <= 0 || promoOverlayPopupTimestamp <= 0) {
            // something is wrong...
            if (promoOverlayPopupTimestamp > 0)
                return promoOverlayPopupTimestamp;

            return -1;
        }

        // promo elapsed time = promo time stamp - promo request local time stamp + promo overlay popup time stamp.
        return promRequestTimeStamp - promoRequestLocalTimestamp + promoOverlayPopupTimestamp;
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss in the device's default time zone and locale; a malformed string
     * prints the trace and returns null.
     */
    private Date parseDate(String dateStr) {
        Date date = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            date = formatter.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Customers with a non-empty last order number are excluded from first-launch and new-customer
     * promos. Everyone else is judged only by the code and the start and end dates, with no extra
     * hours.
     */
    public boolean isActiveForDisplay() {
        if (Account.getLastOrderNo() != null && !Account.getLastOrderNo().isEmpty()) {
            if (isFirstLaunch() || isNewCustomer())
                return false;
        }

        return isWithinWindow(0); // either for new or old customers
    }

    /**
     * Requires a non-empty code and both dates, or the promo counts as inactive.
     */
    private boolean isWithinWindow(int validWindowInHours) {
        String code = getPromoCode();
        if (code == null || code.isEmpty())
            return false;

        Date currentDate = new Date();
        Date promoStartDate = getStarDate();
        Date promoEndDate = getEndDate();
        if (promoStartDate == null || promoEndDate == null)
            return false;

        // check date
        Date windowedEndDate = new Date(promoEndDate.getTime() + validWindowInHours * 3600L * 1000);// add validWindowInHours to the end date
        // Both bounds are exclusive. With a 48 hour window the end date above moves by 48 * 3600L
        // * 1000 = 172,800,000 ms; the long literal keeps that product from overflowing int.
        if (currentDate.after(promoStartDate) && currentDate.before(windowedEndDate)) {
            return true;
        }

        return false;
    }

    /**
     * For promos with a valid window, adds a time-since-popup test to the display rules. The date
     * range is widened by the same hours, so a code shown near the end can still be used.
     */
    public boolean isActiveForApply() {
        if (Account.getLastOrderNo() != null && !Account.getLastOrderNo().isEmpty()) {
            if (isFirstLaunch() || isNewCustomer())
                return false;
        }

        if (getValidWindowInHours() == 0) {
            // validWindowInHours is not set, it's an old user, they can always apply as long as they didn't cancel this before.
            return isActiveForDisplay();
        }

        // check if it's within the window.
        if (!isWithinWindow(getValidWindowInHours())) {
            return false;
        }

        // check timestamp
        long popupTimestamp = getTimestampOfPromoOverlayPopup();
        // Without a recorded popup the window never started, so a windowed promo can't be applied;
        // a newly arrived promo has its timestamp cleared through
        // setHasShownCurrentPromoOverlay(false).
        if (popupTimestamp == -1) {
            return false;
        }

        long currentTimestamp = new Date().getTime() / 1000;
        // Seconds since the popup divided by 3600 gives hours. Example: popup at 1,000,000 s and
        // now 1,090,000 s gives 90,000 / 3600 = 25 hours, which exceeds a 24 hour window, so the
        // result is false.
        if ((double)((currentTimestamp - popupTimestamp) / 3600.0f) > getValidWindowInHours()) {
            // the valid window since the popup was shown has passed.
            return false;
        }

        return true;
    }

    /**
     * Blocking network call. It returns true once the server answered with result true and the
     * promo, A/B test and last-push parts of the reply have been handled. Each outcome is logged
     * under the current requestCount.
     */
    public boolean requestSync() {
        PromoOverlayLogger.getInstance().setRequestedTimes(++requestCount);

        boolean success = false; // becomes true once the server accepted the request
        try {
            // Language setup runs before every register attempt.
            AppSettings.sharedManager().initLanguage(context);
            JSONObject response = JallaTorAPI.getsInstance().registerDeviceSync(firstLaunch, DeepLinkManager.sharedController().getUserSource());
            // A null response is a failure. The logged reason tells a missing connection apart
            // from other errors, and the _1 reasons are used if the first network check throws.
            if (response == null) {
                try {
                    if (!BrowserInfo.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                        PromoOverlayLogger.getInstance().addFailedReason(requestCount, "no_connection_2");
                    } else {
                        PromoOverlayLogger.getInstance().addFailedReason(requestCount, "unknown_error_2");
                    }
                } catch (Exception ex) {
                    try {
                        if (!BrowserInfo.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                            PromoOverlayLogger.getInstance().addFailedReason(requestCount, "no_connection_1");
                        } else {
                            PromoOverlayLogger.getInstance().addFailedReason(requestCount, "unknown_error_1");
                            TrackerHelper.sendEvent(context, "Promo Overlay Logging", "request promo overlay failed!", ex.toString(), 1L);
                        }
                    } catch (Exception e) {
                    }
                }
                return false;
            }

            try {
                // getBoolean throws JSONException when result is missing, and the inner catch then
                // returns false because success has not been set.
                if (!response.getBoolean("result")) {
                    success = false;

                    // in case that session key is expired.
                    if (response.optInt("error") == 3) {
                        // Error code 3 sends the session-expired broadcast, with the email added
                        // when the server sent one.
                        Intent intent = new Intent(HttpHelper.KEY_SESSION_EXPIRED);

                        if (!response.isNull("email")) {
                            intent.putExtra("email", response.optString("email"));
                        }

                        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
                    }
                    PromoOverlayLogger.getInstance().addFailedReason(requestCount, "server_return_false");
                    TrackerHelper.sendEvent(context, "Promo Overlay Logging", "request promo overlay failed!", response.toString(), 1L);
                    return false;
                }

                success = true;

                // The promo is stored before success is logged and before the A/B and push
                // handling, so those steps already see the new promo.
                applyPromoOverlayInfo(response);

                PromoOverlayLogger.getInstance().addFailedReason(requestCount, "success");

                PromoOverlayLogger.getInstance().setLastServerResponse(response);

                // set ab_test_result
                FPABTest.setABTestJsonObject(response.optJSONObject("ab_test"));

                // Only the first key from the iterator that starts with et_bundle_any is recorded
                // in FPABTest.placeholderValue and applied; later matches are ignored.
                if (response.has("ab_test")) {
                    // see if there is an ET_BUNDLE_ANY available in ab tests response.
                    JSONObject abTestResult = response.optJSONObject("ab_test");
                    Iterator<String> iter = abTestResult.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        if (key != null && key.startsWith("et_bundle_any")) {
                            FPABTest.placeholderValue = key;
                            applyAbTestBundle(abTestResult.optJSONObject(key), key);
                            break;
                        }
                    }
                }

                // process push message, if there is last push in the response.
                if (response.opt("last_push") != null) {
                    // optJSONObject returns null when last_push is not an object, so such a value
                    // is skipped.
                    JSONObject lastPushJSONObj = response.optJSONObject("last_push");
                    if (lastPushJSONObj != null) {
                        // Notification id 999 is cancelled before the last push is processed
                        // again.
                        NotificationManager notificationManager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
                        if (notificationManager != null) {
                            // cancel last push, if there is one
                            notificationManager.cancel(999);
                        }

                        PushMessage pushMessage = PushMessage.fromJsonString(lastPushJSONObj.toString());
                        boolean startActivityVisible = FBYActivity.getLastPossibleActivity() != null && FBYActivity.getLastPossibleActivity() instanceof StartActivity;
                        boolean hasPromoCode = pushMessage != null && !TextUtils.isEmpty(pushMessage.notificationPromo);
                        boolean processLastPush = pushMessage != null;
                        // A push carrying a promo code is processed only while StartActivity is
                        // the last activity; a push without one is processed from anywhere. In
                        // both cases NotificationController must not have acknowledged it.
                        if (processLastPush && (hasPromoCode && startActivityVisible || !hasPromoCode)) {
                            if (!NotificationController.sharedController().isAcknowledged(pushMessage)) {
                                // Falls back to the application context when there is no last
                                // activity.
                                GCMIntentService.processLastPushinPO(FBYActivity.getLastPossibleActivity() != null ? FBYActivity.getLastPossibleActivity() : PurpleRainApp.getLastInstance(), lastPushJSONObj, pushMessage.message);
                            }
                        }
                    }
                }

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON error after the result check returns true, because success is already
                // set.
                return success;
            }
        } catch (Exception ex) {
            try {
                PromoOverlayLogger.getInstance().addFailedReason(requestCount, "unknown_error_3");
            } catch (Exception e) {
            }
        }

        // Reached after the outer catch; success is true there if the exception came after the
        // server accepted the request.
        return success;
    }

    /**
     * Applies an et_bundle_any variation unless FPABTest marks its key as the baseline. Layout
     * templates and select-photo banners are updated only when their keys are present.
     */
    private void applyAbTestBundle(JSONObject varJsonObj, String key) {
        if (varJsonObj == null) {
            return;
        }
        DebugLog.info("ET_BUNDLE_ANY", varJsonObj.toString());

        if (FPABTest.isVariationBaseline(key)) {
            return;
        }
        // apply layout templates
        if (varJsonObj.has(DeveloperPreferences.selectLayoutListKey)) {
            DeveloperPreferences.updateLayoutTemplate(varJsonObj);
        }

        // apply banners for select photo page.
        if (varJsonObj.has("banners_on_select")) {
            PTBannerBase.update(varJsonObj.optJSONObject("banners_on_select"));
        }
    }

    private void applyPromoOverlayInfo(JSONObject response) {
        try {
            // When promo_overlay_info is missing, getJSONObject throws, and the catch leaves the
            // current promo untouched.
            JSONObject promoInfo = response.getJSONObject("promo_overlay_info");
            String code = null;
            if (promoInfo != null) {
                // optString without a default turns a missing promo into an empty string, which
                // clears the stored promo below.
                code = promoInfo.optString("promo");
            }

            // These checks still read the old cached promo, since this.promoInfo has not been
            // replaced yet. While a first-launch promo is applicable and unused, an incoming
            // new-customer promo is ignored.
            if (promoInfo != null && isFirstLaunch() && isActiveForApply() && !hasAppliedCurrentPromoOverlay()) {
                if (promoInfo.optInt("new_customer", 0) == 1) {
                    return;
                }
            }

            // An empty code removes both the stored and the cached promo; the shown and applied
            // flags are left as they are.
            if (code == null || code.isEmpty()) {
                PreferenceStore.instance().remove("promo_overlay_info");
                this.promoInfo = null;
                return;
            }

            // compare promo code only, save if not equal
            String oldCode = getPromoCode();
            // The old codes must be read before this.promoInfo is overwritten below, because both
            // getters read the cached object.
            String oldRCode = getResetCode();

            String newRCode = null;

            if (promoInfo != null && !promoInfo.isNull("reset_code")) {
                newRCode = promoInfo.optString("reset_code", null);
            }

            // override promo info
            this.promoInfo = promoInfo;
            // The new object is cached and persisted even when the code is unchanged, so other
            // fields from the server stay current.
            PreferenceStore.instance().putString("promo_overlay_info", promoInfo.toString());



            // The same promo code with no new reset code, or with the same reset code, keeps the
            // existing timestamps and flags. A changed code or a new reset code falls through and
            // restarts the promo as unseen and unapplied.
            if (oldCode != null && oldCode.equals(code) && (TextUtils.isEmpty(newRCode) || newRCode.equals(oldRCode))) {
                return;
            }

            if (!TextUtils.isEmpty(getToDeeplink())) {
                DeepLinkManager.sharedController().applyPromoCode("to_deeplink_" + getToDeeplink());
            }

            // Server ts and local time in seconds are saved together; getPromoElapsedTime uses
            // their difference as the clock offset.
            PreferenceStore.instance().putLong("request_time_stamp", response.optLong("ts", -1L));
            PreferenceStore.instance().putLong("request_time_stamp_local", (new Date().getTime() / 1000));

            // Clearing the shown flag also removes the popup timestamp, so a windowed promo can't
            // be applied until it has been shown again.
            setHasShownCurrentPromoOverlay(false);
            setHasAppliedCurrentPromoOverlay(false);

            // check mug notice
            if (!TextUtils.isEmpty(getShowInDrawer())) {
                String showInDrawerParam = getShowInDrawer();

                try {
                    // If decoding fails, the raw value is kept.
                    showInDrawerParam = URLDecoder.decode(showInDrawerParam, "UTF-8");
                } catch (Exception ex) {}

                // A pcu=mug parameter sets the mug notice and passes the still-encoded value to
                // MugDeeplinkManager; a mydeals parameter marks the upsell instead.
                if (showInDrawerParam.contains("pcu=mug")) {
                    PreferenceStore.instance().putBoolean("mug_notice", true);
                    // let mug deeplink manager handle this param.
                    MugDeeplinkManager.getInstance().updateDeeplinkData(getShowInDrawer());
                } else if (showInDrawerParam.contains("mydeals")) {
                    UpsellManager.getInstance().markShowMyDealsFromDeeplink();
                }
            }



            // log for analytics
            PromoOverlayLogger.PromoType promoType = getPromoOverlyType();

            AorBTestHelper.setUserAttributes();

            // Logged with shown false, since the new promo has just been reset to unseen.
            PromoOverlayLogger.getInstance().logPromoOverlay(false, getRequestTimeStamp(), getPromoElapsedTime(), getValidWindowInHours(), getPromoCode(),
                    promoType, null, null, this.promoInfo,
                    isActiveForDisplay(), hasShownCurrentPromoOverlay(), hasAppliedCurrentPromoOverlay(), hasAppliedPromoOverlayOnCurrentLaunch());

            TrackerHelper.sendEvent(context, "Promo Overlay", code, "set a new promo overlay" + this.promoInfo.toString(), 1L);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * first_launch wins over new_customer, and any other promo counts as a returning customer; the
     * initial value is always overwritten.
     */
    public PromoOverlayLogger.PromoType getPromoOverlyType() {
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
     * Sets both the persisted flag and the per-launch flag. Together they stop
     * tryShowPromoOverlay, willbeApplied and the async logging from treating the promo as open.
     */
    public void markPromoOverlayApplied() {
        setHasAppliedCurrentPromoOverlay(true);
        setHasAppliedPromoOverlayOnCurrentLaunch(true);
    }

    /**
     * Drops the promo from memory and preferences and resets both applied flags.
     */
    public void clearPromoOverlay() {
        PreferenceStore.instance().remove("promo_overlay_info");
        this.promoInfo = null;
        setHasAppliedCurrentPromoOverlay(false);
        setHasAppliedPromoOverlayOnCurrentLaunch(false);
    }

    /**
     * Values saved under these preference keys persist across launches, so the key strings must
     * keep their exact spelling.
     */
    public boolean hasAppliedCurrentPromoOverlay() {
        return PreferenceStore.instance().getBoolean("hasApplicaedPromoOverlay", false);
    }

    public void setHasAppliedCurrentPromoOverlay(boolean hasApplied) {
        PreferenceStore.instance().putBoolean("hasApplicaedPromoOverlay", hasApplied);
    }

    public boolean hasShownCurrentPromoOverlay() {
        return PreferenceStore.instance().getBoolean("hasShowPromoOverlay", false);
    }

    /**
     * Shown true stamps the popup time and starts the apply window; false removes the timestamp.
     */
    public void setHasShownCurrentPromoOverlay(boolean hasShown) {
        PreferenceStore.instance().putBoolean("hasShowPromoOverlay", hasShown);
        setTimestampOfPromoOverlayPopup(hasShown ? new Date() : null);
    }

    public boolean hasAppliedPromoOverlayOnCurrentLaunch() {
        return appliedOnCurrentLaunch;
    }

    public void setHasAppliedPromoOverlayOnCurrentLaunch(boolean hasApplied) {
        appliedOnCurrentLaunch = hasApplied;
    }

    /**
     * Stored in milliseconds and returned in whole seconds; -1 when nothing was stored.
     */
    public long getTimestampOfPromoOverlayPopup() {
        long ts = PreferenceStore.instance().getLong("timestampOfPromoOverlayPopup", -1);
        if (ts == -1)
            return -1;

        return ts / 1000;
    }

    public void setTimestampOfPromoOverlayPopup(Date popupDate) {
        if (popupDate != null) {
            PreferenceStore.instance().putLong("timestampOfPromoOverlayPopup", popupDate.getTime());
        } else {
            PreferenceStore.instance().remove("timestampOfPromoOverlayPopup");
        }

    }

    /**
     * Read by requestSync and sent to the server through registerDeviceSync.
     */
    public void setIsFirstLaunch(boolean isFirstLaunch) {
        this.firstLaunch = isFirstLaunch;
    }

    private void showPromoDialog(final Activity owner) {
        // With no promo URL nothing is shown, but the display is still reported with an empty URL,
        // and tryShowPromoOverlay then marks the promo shown.
        if (TextUtils.isEmpty(PromoOverlayController.getInstance().getPromoUrl())) {
            reportPromoDisplayed(getPromoCode(),"");
            return;
        }

        // The fullscreen variant opens an activity instead, so promoDialog, the listeners and the
        // home slide handling are not involved.
        if (isFullscreenVariant()) {
            Intent intent = new Intent(owner, WelcomeOverlayDialogActivity.class);
            owner.startActivity(intent);
        } else {
            // A failure to dismiss is ignored, and the reference is replaced below either way.
            if (promoDialog != null) {
                try {
                    promoDialog.dismiss();
                    promoDialog = null;
                } catch (Exception es) {
                }
            }

            // getUrl appends device and session parameters to the server promo URL each time the
            // dialog asks for it.
            promoDialog = new PromoOverlayDialog(owner, false) {
                @Override
                protected String getUrl() {
                    return appendPromoParams(PromoOverlayController.getInstance().getPromoUrl());
                }
            };
            promoDialog.setOnShowListener((dialog)-> {
                onDialogShown(dialog);
            });

            boolean resumeHomeSlide = false;
            final HomeFragment homeFragment ;
            // Home auto-scroll is paused while the dialog covers a visible home fragment;
            // onDialogClosed restarts it whenever the owner is a StartActivity with a home
            // fragment.
            if (owner instanceof StartActivity && ((StartActivity)owner).getHomeFragment() != null){
                homeFragment = ((StartActivity)owner).getHomeFragment();
                resumeHomeSlide = homeFragment.getUserVisibleHint();
                if (resumeHomeSlide)
                    homeFragment.stopAutoScroll();
            }
            promoDialog.setOnDismissListener((dialog -> {onDialogClosed(owner, dialog);}));
            // Back press can't cancel the dialog. The owner activity set here is what
            // isPODialogShowingOn compares against.
            promoDialog.setCancelable(false);
            promoDialog.setOwnerActivity(owner);
            promoDialog.show();
        }

        // Reported after the fullscreen activity starts or after the dialog is shown.
        reportPromoDisplayed(getPromoCode(), getPromoUrl());
    }

    private void onDialogShown(DialogInterface dialog) {
        if ( listener != null) {
            listener.onShown();
        }
    }

    /**
     * Restarts home scrolling before the listener hears that the overlay closed.
     */
    private void onDialogClosed(Activity activity, DialogInterface dialog) {
        if (activity instanceof StartActivity && ((StartActivity)activity).getHomeFragment() != null) {
            ((StartActivity)activity).getHomeFragment().restartAutoScroll();
        }
        if (listener != null) {
            listener.onClosed();
        }
    }

    /**
     * Shows the overlay URL from a deeplink instead of the server promo, then reports the deeplink
     * display to the server for either variant.
     */
    private void showPromoDialogWithTracking(final Activity activity) {
        if (isFullscreenVariant()) {
            Intent intent = new Intent(activity, WelcomeOverlayDialogActivity.class);
            activity.startActivity(intent);
        } else {
            if (promoDialog != null) {
                try {
                    promoDialog.dismiss();
                    promoDialog = null;
                } catch (Exception es) {
                }
            }

            promoDialog = new PromoOverlayDialog(activity, false) {
                @Override
                protected String getUrl() {
                    return appendPromoParams(DeepLinkManager.sharedController().getOverlayUrl());
                }
            };

            promoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onShown();
                    }
                }
            });

            // Replaced below when home slides were paused, so that closing both restarts scrolling
            // and notifies the listener.
            promoDialog.setOnDismissListener((dialog -> notifyDialogClosed(dialog)));
            promoDialog.setCancelable(false);
            promoDialog.show();

            boolean resumeHomeSlide = false;
            final HomeFragment homeFragment ;
            if (activity instanceof StartActivity && ((StartActivity)activity).getHomeFragment() != null){
                homeFragment = ((StartActivity)activity).getHomeFragment();
                resumeHomeSlide = homeFragment.getUserVisibleHint();
                if (resumeHomeSlide) {
                    homeFragment.stopAutoScroll();
                    promoDialog.setOnDismissListener(dialog -> {
                        resumeHomeSlides(homeFragment, dialog);
                        notifyDialogClosed(dialog);
                    });
                }


            }

        }

        // The result is only logged for debugging.
        JallaTorAPI.getsInstance().trackDeeplinkUrlDisplayed(DeepLinkManager.sharedController().getCurrentDeepLinkUrl(), DeepLinkManager.sharedController().getOverlayUrl(),
                new JallaTorAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                DebugLog.debug("trackDeeplinkUrlDisplayed", response == null ? "" : response.toString());
            }

            @Override
            public void onFailed(JSONObject response) {
                DebugLog.debug("trackDeeplinkUrlDisplayed", response == null ? "" : response.toString());
            }
        });
    }

    private void notifyDialogClosed(DialogInterface dialog) {
        if (listener != null) {
            listener.onClosed();
        }
    }

    private static void resumeHomeSlides(HomeFragment homeFragment, DialogInterface dialog) {
        homeFragment.restartAutoScroll();
    }

    /**
     * Adds the user agent, install id, client id and, when present, the session key as query
     * parameters, starting with ? or & depending on whether the URL already has a query. A null
     * URL is returned unchanged.
     */
    private static String appendPromoParams(String url) {
        if (url == null) {
            return url;
        }

        if (url.contains("?")) {
            url = url + "&" + Preference.userAgent() + "&po_device="
                    + Preference.getInstallID() + "&_app="
                    + Preference.getClientID();
            if (!TextUtils.isEmpty(Account.getSessionKey())) {
                url = url + "&po_session_key=" + Account.getSessionKey();
            }
        } else {
            url = url + "?" + Preference.userAgent() + "&po_device="
                    + Preference.getInstallID() + "&_app="
                    + Preference.getClientID();
            if (!TextUtils.isEmpty(Account.getSessionKey())) {
                url = url + "&po_session_key=" + Account.getSessionKey();
            }
        }

        return url;
    }

    public boolean isPODialogShowingOn(Activity activity) {
        boolean isShowingDialogOnThisActivity = false;

        // True only when the tracked dialog belongs to the given activity and is visible.
        if (promoDialog != null && activity == promoDialog.getOwnerActivity()) {
            isShowingDialogOnThisActivity = promoDialog.isShowing();
        }

        return isShowingDialogOnThisActivity;
    }

    /**
     * Sends two independent display reports; both results are only logged.
     */
    private void reportPromoDisplayed(final String promoCode, final String promoUrl) {
        JallaTorAPI.getsInstance().promoOverlayDisplayed(promoCode, promoUrl, new JallaTorAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                DebugLog.debug("postDisplayed", "SUCCESS");
            }

            @Override
            public void onFailed(JSONObject response) {
                DebugLog.debug("postDisplayed", "FAILED");
            }
        });

        JallaTorAPI.getsInstance().trackNormalPoDisplayed(promoCode, promoUrl,  new JallaTorAPI.APICallBack(){
            @Override
            public void onSuccess(JSONObject response) {
                DebugLog.debug("trackNormalPoDisplayed", "SUCCESS");
            }

            @Override
            public void onFailed(JSONObject response) {
                DebugLog.debug("trackNormalPoDisplayed", "FAILED");
            }
        });
    }



    /**
     * Direct show path that always requires Branch readiness.
     */
    private void showPromoOverlayNow(Activity activity) {
        tryShowPromoOverlay(activity, true);
    }

    public void showPromoOverlayDialog(final Activity activity) {
        // Posts to the main thread; Branch readiness is required, as in showPromoOverlayNow.
        PurpleRainApp.getLastInstance().postInMainQuery(()-> {showPromoOverlayNow(activity);});
    }

    private void showPromoOverlayChecked(Activity activity, boolean checkBranch) {
        tryShowPromoOverlay(activity, checkBranch);
    }

    public void showPromoOverlayOnMainThread(Activity activity, boolean checkBranch) {
        // Main-thread variant in which the caller decides whether Branch readiness is checked.
        PurpleRainApp.getLastInstance().postInMainQuery(()-> {showPromoOverlayChecked(activity, checkBranch);});
    }

    /**
     * Runs its gates in order and returns at the first one that blocks. The gates are Branch
     * readiness when checkBranch is set, or the welcome screen; a StartActivity away from its home
     * page or with an unjumped account-settings deeplink; a deeplink overlay; deeplink or
     * notification promo codes; and finally the server promo's own display and shown or applied
     * state. The inputs to each gate are written to the logger first.
     */
    private void tryShowPromoOverlay(Activity activity, boolean checkBranch) {
        PromoOverlayLogger.getInstance().putValue("isBranchReady", String.valueOf(StartActivity.isBranchReady));
        PromoOverlayLogger.getInstance().putValue("sIsWelcomeScreenDisplaying", String.valueOf(StartActivity.isWelcomeScreenDisplaying));

        boolean hasOverlayUrl = false;
        boolean PopupDisplayedBefore = true;
        if ((!StartActivity.isBranchReady && checkBranch) || StartActivity.isWelcomeScreenDisplaying) {
            return;
        }

        if (activity instanceof StartActivity && !((StartActivity) activity).isAtHomePage()) {
            return;
        } else if (activity instanceof StartActivity
                && DeepLinkManager.sharedController().getCurrentEntry() != null
                && DeepLinkManager.sharedController().getJumpType() == DeepLinkManager.TYPE_ACCOUNT_SETTINGS
                && !DeepLinkManager.sharedController().isJumped()) {
            return;
        }

        boolean shouldOverride = DeepLinkManager.sharedController().isOverrideNewUser();
        PromoOverlayLogger.getInstance().putValue("shouldOverride", String.valueOf(shouldOverride));
        // When a deeplink overrides the new-user promo, its overlay is shown once per URL. The
        // saved URL makes isLaunchedOverlayExisted true on later launches.
        if (shouldOverride) {
            hasOverlayUrl = !TextUtils.isEmpty(DeepLinkManager.sharedController().getOverlayUrl());
            PopupDisplayedBefore = DeepLinkManager.sharedController().isLaunchedOverlayExisted(DeepLinkManager.sharedController().getOverlayUrl());
            if (hasOverlayUrl && !PopupDisplayedBefore) {
                try {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink display!",
                            "url=" + DeepLinkManager.sharedController().getOverlayUrl() + ", " + Preference.getInstallID(), 1L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // show promo dialog with url of deeplink
                showPromoDialogWithTracking(activity);
                // save url to prevent showing popup next time
                DeepLinkManager.sharedController().saveLaunchedOverlayUrl(DeepLinkManager.sharedController().getOverlayUrl());
            }

            PromoOverlayLogger.getInstance().putValue("isOverlayUrlExpired", String.valueOf(DeepLinkManager.sharedController().isOverlayExpired()));
            PromoOverlayLogger.getInstance().putValue("hasOverlayUrlFromDeeplink", String.valueOf(hasOverlayUrl));
            // The server promo may still show only when the deeplink overlay has expired or there
            // was none. Otherwise the blocked overlay is reported and the method stops.
            if (DeepLinkManager.sharedController().isOverlayExpired() || !hasOverlayUrl) {
                // pass to show
            } else {
                // not pass
                reportPromoBlockedByDeeplink();
                return;
            }
        }

        // deeplink and notification promo codes are never blocked by the popup,
        // except a promo code from the last push.
        PromoOverlayLogger.getInstance().putValue("hasActiveDeepLinkPromoCode", String.valueOf(DeepLinkManager.sharedController().hasPromoCode()));
        PromoOverlayLogger.getInstance().putValue("hasActiveNotificationPromoCode", String.valueOf(PromoCodeController.sharedController().isAvailable()));
        PromoOverlayLogger.getInstance().putValue("isPromoCodeFromPushPO", String.valueOf(DeepLinkManager.sharedController().isToDeepLink()));
        // When isToDeepLink is true the overlay is still allowed; otherwise
        // reportPromoBlockedByDeeplink runs and the method returns.
        if (DeepLinkManager.sharedController().hasPromoCode() || PromoCodeController.sharedController().isAvailable()) {

            // shouldn't block last push from notification
            if (!DeepLinkManager.sharedController().isToDeepLink()) {
                reportPromoBlockedByDeeplink();
                return;
            }
        }

        // debug info
        DebugLog.debug("PromoOverlay", "isActiveForDisplay: " + (isActiveForDisplay() ? "true" : "false") + " hasShownCurrentPromoOverlay: " + (hasShownCurrentPromoOverlay() ? "true" : "false") + " hasAppliedCurrentPromoOverlay: " + (hasAppliedCurrentPromoOverlay() ? "true" : "false") + " hasAppliedPromoOverlayOnCurrentLaunch: "
                + (hasAppliedPromoOverlayOnCurrentLaunch() ? "true" : "false"));

        // These four conditions match the ones reportPromoBlockedByDeeplink checks. The per-launch
        // flag prevents a second show in this process.
        if (isActiveForDisplay() && !hasShownCurrentPromoOverlay() && !hasAppliedCurrentPromoOverlay() && !hasAppliedPromoOverlayOnCurrentLaunch()) {
            try {
                showPromoDialog(activity);

                // update status
                setHasShownCurrentPromoOverlay(true);

                // Marking the promo shown records the popup time that starts the apply window in
                // isActiveForApply. The type chosen here follows the same rules as
                // getPromoOverlyType.
                PromoOverlayLogger.PromoType promoType = PromoOverlayLogger.PromoType.FIRST_LAUNCH;
                if (PromoOverlayController.getInstance().isFirstLaunch()) {
                    promoType = PromoOverlayLogger.PromoType.FIRST_LAUNCH;
                } else if (PromoOverlayController.getInstance().isNewCustomer()) {
                    promoType = PromoOverlayLogger.PromoType.NEW_CUSTOMER;
                } else {
                    promoType = PromoOverlayLogger.PromoType.RETURN_CUSTOMER;
                }

                // Activities not listed keep the HOME place.
                PromoOverlayLogger.ShownPlace promoSource = PromoOverlayLogger.ShownPlace.HOME;
                if (activity instanceof StartActivity) {
                    promoSource = PromoOverlayLogger.ShownPlace.HOME;
                } else if (activity instanceof SelectPhotoActivity) {
                    promoSource = PromoOverlayLogger.ShownPlace.SELECT_PHOTO;
                } else if (activity instanceof SelectSizeActivity) {
                    promoSource = PromoOverlayLogger.ShownPlace.SELECT_SIZE;
                } else if (activity instanceof EditAddressActivity) {
                    promoSource = PromoOverlayLogger.ShownPlace.EDIT_ADDRESS;
                } else if (activity instanceof ReviewAddressActivity) {
                    promoSource = PromoOverlayLogger.ShownPlace.REVIEW_ADDRESS;
                } else if (activity instanceof ShoppingCartActivity) {
                    promoSource = PromoOverlayLogger.ShownPlace.SHOPPING_CART;
                }

                PromoOverlayLogger.getInstance().logPromoOverlay(true, getRequestTimeStamp(), getPromoElapsedTime(), getValidWindowInHours(), getPromoCode(),
                        promoType, promoSource, null, this.promoInfo, null, null, null, null);
            } catch (Exception ex) {
                // Only the message of a failure while showing or logging is recorded; whether
                // shown was set depends on where the exception occurred.
                PromoOverlayLogger.getInstance().putValue("exception_show_po", ex.getMessage());
            }
        }
    }

    /**
     * Starts at most one background loop at a time. The finally block clears requestThread, so a
     * later call can start a new loop.
     */
    public void requestPromoOverlayAsync() {
        if (requestThread != null) {
            // already in requesting
        } else {
            requestThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            // Logs the current promo state before the first request, but only
                            // while the logger has no isShown value and an unapplied promo is
                            // cached.
                            if (TextUtils.isEmpty(PromoOverlayLogger.getInstance().getValue("isShown")) && !PromoOverlayController.getInstance().isEmpty() && !PromoOverlayController.getInstance().hasAppliedCurrentPromoOverlay() && !PromoOverlayController.getInstance().hasAppliedPromoOverlayOnCurrentLaunch()) {
                                PromoOverlayLogger.PromoType promoType = PromoOverlayLogger.PromoType.FIRST_LAUNCH;
                                if (PromoOverlayController.getInstance().isFirstLaunch()) {
                                    promoType = PromoOverlayLogger.PromoType.FIRST_LAUNCH;
                                } else if (PromoOverlayController.getInstance().isNewCustomer()) {
                                    promoType = PromoOverlayLogger.PromoType.NEW_CUSTOMER;
                                } else {
                                    promoType = PromoOverlayLogger.PromoType.RETURN_CUSTOMER;
                                }

                                PromoOverlayLogger.getInstance().logPromoOverlay(PromoOverlayController.getInstance().hasShownCurrentPromoOverlay(), PromoOverlayController.getInstance().getRequestTimeStamp(),
                                        PromoOverlayController.getInstance().getPromoElapsedTime(), PromoOverlayController.getInstance().getValidWindowInHours(), PromoOverlayController.getInstance().getPromoCode(),
                                        promoType, null, null, promoInfo, isActiveForDisplay(), hasShownCurrentPromoOverlay(), hasAppliedCurrentPromoOverlay(), hasAppliedPromoOverlayOnCurrentLaunch());
                            }

                        } catch (Exception e) {
                        }

                        // Makes up to 22 attempts. After each failure it sleeps 2 s the first time
                        // and 30 s afterwards, so sleeping alone can reach 2 + 21 * 30 = 632 s. It
                        // stops early when the app is shutting down.
                        int retry = 0;
                        boolean succeed = false;
                        while (!succeed && retry < 22) {
                            try {
                                succeed = requestSync();
                            } catch (Exception e) {
                            }

                            if (!succeed) {
                                try {
                                    Thread.sleep(1000 * (retry == 0 ? 2 : 30));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (PurpleRainApp.isShuttingDown) { return; }
                            }

                            retry++;
                        }

                        // Only success is broadcast; registered PromoOverlayReceivers react by
                        // trying to show the overlay.
                        if (succeed) {
                            Intent intent = new Intent();
                            intent.setAction("action.get.promooverlay.success");
                            // Send broadcast
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }

                    } finally {
                        requestThread = null;
                    }
                };
            });
            // Runs one step above normal thread priority.
            requestThread.setPriority(Thread.NORM_PRIORITY + 1);
            requestThread.start();
        }
    }

    /**
     * Receivers registered here get the success broadcast from requestPromoOverlayAsync. Each must
     * be removed through unregisterPromoOverlayReceiver, which uses the same
     * LocalBroadcastManager.
     */
    public static void registerPromoOverlayReceiver(Context context, PromoOverlayReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("action.get.promooverlay.success"));
    }

    public static void unregisterPromoOverlayReceiver(Context context, PromoOverlayReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Holds the activity the overlay should appear on. After a successful request it posts the
     * show call, refreshes the cart on the shopping cart page and asks DeveloperPreferences to
     * update.
     */
    public static class PromoOverlayReceiver extends BroadcastReceiver {
        private Activity activity;
        public PromoOverlayReceiver(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.get.promooverlay.success")) {
                PromoOverlayController.getInstance().showPromoOverlayDialog(activity);
                if (activity instanceof ShoppingCartActivity) {
                    // we should have a new price update request;
                    ((ShoppingCartActivity)activity).refreshCart();
                }
                // force update the developer preference
                DeveloperPreferences.requestUpdate(null, null);
            }
        }
    }

    /**
     * Mirrors the gates of tryShowPromoOverlay on the apply side but ends with isActiveForApply,
     * so a windowed promo counts only within its hours since the popup. It changes no state.
     */
    public boolean willbeApplied() {
        boolean shouldOverride = DeepLinkManager.sharedController().isOverrideNewUser();
        if (shouldOverride) {
            boolean hasDisplayed = DeepLinkManager.sharedController().isLaunchedOverlayExisted(DeepLinkManager.sharedController().getOverlayUrl());
            // Unlike the show path, an override deeplink blocks here only while its overlay has
            // been displayed and has not expired.
            if (DeepLinkManager.sharedController().isOverlayExpired() || !hasDisplayed) {
                // pass to show
            } else {
                // not pass
                return false;
            }
        }

        // deeplink and notification promo codes take precedence,
        // except a promo code from the last push.
        if (DeepLinkManager.sharedController().hasPromoCode() || PromoCodeController.sharedController().isAvailable()) {

            // shouldn't block last push from notification
            if (!DeepLinkManager.sharedController().isToDeepLink()) {
                return false;
            }
        }

        return (isActiveForApply() && !hasAppliedCurrentPromoOverlay() && !hasAppliedPromoOverlayOnCurrentLaunch());
    }

    private void reportPromoBlockedByDeeplink() {
        // Reports only when the server promo would otherwise have been shown, using the same four
        // conditions as tryShowPromoOverlay.
        if (isActiveForDisplay() && !hasShownCurrentPromoOverlay() && !hasAppliedCurrentPromoOverlay() && !hasAppliedPromoOverlayOnCurrentLaunch()) {
            JallaTorAPI.getsInstance().trackPoBlockedByDeeplink(DeepLinkManager.sharedController().getCurrentDeepLinkUrl(), getPromoUrl(), new JallaTorAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    DebugLog.debug("POBlockedByDeeplink", response == null ? "" : response.toString());
                }

                @Override
                public void onFailed(JSONObject response) {
                    DebugLog.debug("POBlockedByDeeplink", response == null ? "" : response.toString());
                }
            });
        }
    }

    /**
     * This controller calls these methods only from the dialog listeners: onShown from the show
     * listener and onClosed from the dismiss listener.
     */
    public interface PromoOverlayListener {
        void onShown();
        void onClosed();
    }

}
