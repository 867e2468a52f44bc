/*
 * Turns incoming deep-link URLs into DeepLinkEntry records, stores them in AppPreferences, and
 * later sends the user to the screen that the current entry names. handleIntent, handleDeepLink
 * and appendParams all lead into processDeepLink. It reads the query parameters, checks ad-partner
 * priority and Branch click order, then makes the new entry the head of deepLinks and saves it.
 * Readers such as getPromoCode, getJumpType and getOverlayUrl all work from getCurrentEntry, the
 * first entry not marked applied. Promo, overlay and UTM data each carry an expiry time in
 * preferences, which the expiry checks and getUtm compare with the current clock.
 */
package com.alnoro.jallator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.account.OrderHistoryActivity;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.rewards.MyLockedRewardsFragment;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.jallator.workflow.pages.upsell.LoadingActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.GsonModule;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one shared set of deep-link state, reached through sharedController. The constructor is
 * public, so a second instance would load the same preferences but keep its own in-memory list.
 */
public class DeepLinkManager {
    private static final String TAG = "c";

    /**
     * Tells processDeepLink which partner label to derive. Its lower-cased name is also sent to
     * trackDeeplinkDetected, so BRANCH goes out as "branch".
     */
    public enum DeepLinkSource {
        BRANCH,
        FACEBOOK,
        OTHERS,
        PUSH,
        APPSFLYER           // appsflyer deep linking
    }

    // Ad partners in ascending priority; a partner never overrides one with a higher priority
    private final static List<String> PARTNER_PRIORITY = Arrays.asList("empty", "Branch", "Branch_Facebook",  "Appsflyer", "AppsFlyer_Facebook", "Facebook");

    /**
     * Jump types are stored in DeepLinkEntry.type and saved as plain integers in the persisted
     * JSON. Changing a value therefore changes how entries saved earlier are read back.
     * getJumpType returns TYPE_DEFAULT when no entry is pending.
     */
    public static int TYPE_DEFAULT = 1;
    public static int TYPE_ORDER_HISTORY = 2;
    public static int TYPE_SIGN_UP = 3;
    public static int TYPE_SIGN_IN = 4;
    public static int TYPE_SHOPPING_CART = 5;
    public static int TYPE_INVITE_AND_EARN = 6;
    public static int TYPE_CONTACT_US = 7;
    /**
     * Set by the overlay_url and override_newuser keys. openDeepLink has no branch for this type,
     * so such an entry opens no screen there.
     */
    public static int TYPE_OVERLAY = 8;
    public static int TYPE_MY_DEALS = 9;
    public static int TYPE_EARN_BONUS = 10;
    public static int TYPE_ACCOUNT_SETTINGS = 11;

    /**
     * Created on the first call. Because the constructor runs loadState, that first call also
     * reads the saved entries and Branch click state from preferences.
     */
    private static DeepLinkManager sInstance = null;
    public static DeepLinkManager sharedController() {
        if (sInstance == null) {
            sInstance = new DeepLinkManager();
        }
        return sInstance;
    }

    /**
     * Newest +click_timestamp accepted from a BRANCH link, kept in last_branch_click_timestamp.
     * processDeepLink rejects older clicks: with 1000 stored, an incoming 900 is refused, while
     * 1200 is accepted and stored.
     */
    public Long lastBranchClickTimestamp = 0L;
    /**
     * Advertising partner name of the last BRANCH link. When it was "Facebook", the next BRANCH
     * link skips the timestamp ordering check.
     */
    public String lastBranchPartner = null;

    // used to lunch different upell page
    public String pcu = "";

    /**
     * Restores the entries, referral, invite fields and Branch click state, so the getters work
     * right after construction.
     */
    public DeepLinkManager() {
        loadState();
    }

    /**
     * Rereads the preference on every call and copies it into the inviteCode field. A key removed
     * from preferences therefore gives an empty string, even if the field still held a value.
     */
    public String getInviteCode() {
        if (AppPreferences.instance().contains(PREF_INVITE_CODE)) {
            inviteCode = AppPreferences.instance().getString(PREF_INVITE_CODE, "");
        } else {
            inviteCode = "";
        }
        return inviteCode;
    }

    /**
     * Null or empty input is ignored, so a later link without a friend code never wipes a stored
     * one. In this class only clearInviteData removes the stored code.
     */
    public void setInviteCode(String value) {
        if (TextUtils.isEmpty(value)) return;

        inviteCode = value;
        if (!TextUtils.isEmpty(inviteCode)) {
            AppPreferences.instance().putString(PREF_INVITE_CODE, inviteCode);
        }
    }

    /**
     * Clears both the fields and their preference keys. Both steps are needed because the getters
     * read preferences rather than the fields.
     */
    public void clearInviteData() {
        inviteCode = "";
        inviteUrl = "";
        AppPreferences.instance().remove(PREF_INVITE_CODE);
        AppPreferences.instance().remove(PREF_INVITE_URL);
    }

    public String getInviteUrl() {
        if (AppPreferences.instance().contains(PREF_INVITE_URL)) {
            inviteUrl = AppPreferences.instance().getString(PREF_INVITE_URL, "");
        } else {
            inviteUrl = "";
        }
        return inviteUrl;
    }

    /**
     * processDeepLink passes the whole link URL here when the link carries a friend parameter.
     * Empty values are ignored, as in setInviteCode.
     */
    public void setInviteUrl(String inviteUrl) {
        if (TextUtils.isEmpty(inviteUrl)) return;

        this.inviteUrl = inviteUrl;
        if (!TextUtils.isEmpty(inviteUrl)) {
            AppPreferences.instance().putString(PREF_INVITE_URL, this.inviteUrl);
        }
    }

    /**
     * Returns the URL of the first unapplied entry. It returns an empty string when the list is
     * empty or every entry is applied.
     */
    public String getDeepLinkUrl() {
        DeepLinkEntry entry = getCurrentEntry();
        return entry != null ? entry.url : "";
    }


    /**
     * An expired promo hides the code while its entry stays in the list. Expiry is the
     * promo_expiry preference written by setPromoExpiry.
     */
    public String getPromoCode() {
        if (isPromoExpired()) {
            return "";
        }
        DeepLinkEntry entry = getCurrentEntry();
        return entry != null ? entry.promoCode : "";
    }

    public String getOverlayUrl() {
        DeepLinkEntry entry = getCurrentEntry();
        return entry != null ? entry.overlayUrl : "";
    }

    public boolean isOverrideNewUser() {
        DeepLinkEntry entry = getCurrentEntry();
        return entry != null ? entry.overrideNewUser : false;
    }

    /**
     * Unlike the other getters, this returns null rather than an empty string when there is no
     * current entry.
     */
    public String getUserSource() {
        DeepLinkEntry entry = getCurrentEntry();
        return entry != null ? entry.userSource : null;
    }

    /**
     * True only for a live code with the to_deeplink_ prefix, such as to_deeplink_abc. An expired
     * promo gives false because getPromoCode then returns an empty string.
     */
    public boolean isToDeepLink() {
        String promo = getPromoCode();
        return !TextUtils.isEmpty(promo) && promo.startsWith("to_deeplink_");
    }

    public String getReferral() {
        return referralCode;
    }

    /**
     * Goes through getPromoCode, so an expired promo counts as absent here too.
     */
    public boolean hasPromoCode() {
        return this.isPromoPresent(0);
    }

    /**
     * Marks every entry whose code equals currentPromoCode, so getCurrentEntry moves past them.
     * When currentPromoCode is null, nothing is marked. The change stays in memory until saveState
     * runs.
     */
    public void markPromoApplied() {
        String promoCode = currentPromoCode;
        for (int i = 0; i < deepLinks.size(); i++) {
            DeepLinkEntry entry = deepLinks.get(i);
            if (promoCode != null && promoCode.equals(entry.promoCode)) {
                entry.applied = true;
            }
        }
    }

    /**
     * Flags only the current entry. The flag is written to preferences only when saveState runs
     * later.
     */
    public void markJumped() {
        DeepLinkEntry entry = getCurrentEntry();
        if (entry != null) {
            entry.jumped = true;
        }
    }

    /**
     * Returns false when no entry is pending, so callers cannot tell "not jumped" from "nothing to
     * jump to".
     */
    public boolean isJumped() {
        DeepLinkEntry entry = getCurrentEntry();
        if (entry != null) {
            return entry.jumped;
        }
        return false;
    }

    /**
     * Afterwards getCurrentEntry returns null, so every getter falls back to its empty value until
     * a new link arrives. The flags are persisted only by a later saveState.
     */
    public void markAllApplied() {
        for (int i = 0; i < deepLinks.size(); i++) {
            DeepLinkEntry entry = deepLinks.get(i);
            entry.applied = true;
        }
    }

    public void setReferral(String referral) {
        referralCode = referral;
    }

    /**
     * Writes each entry as one JSON object in an array stored under PREF_PROMO_DATA. The field
     * keys are the PREF_ constants that loadState reads back, so the two methods must name the
     * same fields.
     */
    public void saveState() {
        try {
            JSONArray jsonArr = new JSONArray();
            for (int i = 0; i < deepLinks.size(); i++) {
                DeepLinkEntry entry = deepLinks.get(i);
                JSONObject jsonObj = new JSONObject();
                jsonObj.put(PREF_PROMO_URL, entry.url);
                jsonObj.put(PREF_PROMO_TYPE, entry.type);
                jsonObj.put(PREF_PROMO_BODY, entry.promoCode);
                jsonObj.put(PREF_PROMO_APPLIED, entry.applied);
                jsonObj.put(PREF_OVERLAY_URL, entry.overlayUrl);
                jsonObj.put(PREF_OVERRIDE_NEW_USER, entry.overrideNewUser);
                jsonObj.put(PREF_USER_SOURCE, entry.userSource);
                jsonObj.put(PREF_JUMPED, entry.jumped);
                jsonArr.put(jsonObj);
            }
            String arrStr = jsonArr.toString();
            AppPreferences.instance().putString(PREF_PROMO_DATA, arrStr);
            // Empty referral, invite code and invite URL are not written, so saving never erases a
            // value stored earlier.
            if (!TextUtils.isEmpty(referralCode)) {
                AppPreferences.instance().putString(PREF_REFERRAL, referralCode);
            }
            if (!TextUtils.isEmpty(inviteCode)) {
                AppPreferences.instance().putString(PREF_INVITE_CODE, inviteCode);
            }
            if (!TextUtils.isEmpty(inviteUrl)) {
                AppPreferences.instance().putString(PREF_INVITE_URL, inviteUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the Branch click state and the referral first. Entries and invite fields are replaced
     * only when PREF_PROMO_DATA holds a non-empty string. A parse failure leaves deepLinks
     * unchanged but keeps the values already read.
     */
    private void loadState() {
        try {
            lastBranchClickTimestamp = AppPreferences.instance().getLong("last_branch_click_timestamp", 0);
            lastBranchPartner = AppPreferences.instance().getString("last_branch_partner", "");

            referralCode = AppPreferences.instance().getString(PREF_REFERRAL, "");
            String arrStr = AppPreferences.instance().getString(PREF_PROMO_DATA, null);
            if (arrStr != null && !arrStr.isEmpty()) {
                List<DeepLinkEntry> entries = new ArrayList<DeepLinkEntry>();
                JSONArray jsonArr = new JSONArray(arrStr);
                for (int i = 0; i < jsonArr.length(); i++) {
                    DeepLinkEntry entry = new DeepLinkEntry();
                    JSONObject jsonObj = (JSONObject) jsonArr.get(i);
                    entry.url = jsonObj.optString(PREF_PROMO_URL);
                    // A missing type falls back to TYPE_DEFAULT. Through the opt getters, a
                    // missing string comes back as an empty string and a missing flag as false.
                    entry.type = jsonObj.optInt(PREF_PROMO_TYPE, TYPE_DEFAULT);
                    entry.promoCode = jsonObj.optString(PREF_PROMO_BODY);
                    entry.applied = jsonObj.optBoolean(PREF_PROMO_APPLIED);
                    entry.overlayUrl = jsonObj.optString(PREF_OVERLAY_URL);
                    entry.overrideNewUser = jsonObj.optBoolean(PREF_OVERRIDE_NEW_USER);
                    entry.userSource = jsonObj.optString(PREF_USER_SOURCE);
                    entry.jumped = jsonObj.optBoolean(PREF_JUMPED);
                    entries.add(entry);
                }

                inviteCode = AppPreferences.instance().getString(PREF_INVITE_CODE, "");
                inviteUrl = AppPreferences.instance().getString(PREF_INVITE_URL, "");

                // The list is swapped in only after every element has parsed, so a bad element
                // never leaves a half-filled list.
                deepLinks = entries;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the in-memory and saved entries, the saved referral, the overlay launch history and
     * the saved invite URL. The invite code, UTM data, expiries, and the referralCode and
     * inviteUrl fields keep their values.
     */
    public void clearAll() {
        if (deepLinks != null) {
            deepLinks.clear();
        }
        AppPreferences.instance().remove(PREF_PROMO_DATA);
        AppPreferences.instance().remove(PREF_REFERRAL);

        AppPreferences.instance().remove("lauchedoverlayurl_history");
        AppPreferences.instance().remove(PREF_INVITE_URL);
    }

    /**
     * Newest entry first. getCurrentEntry scans from index 0 for the first entry whose applied
     * flag is false.
     */
    private List<DeepLinkEntry> deepLinks = new ArrayList<>();

    /**
     * Refuses, and reports Unapplied, while a live promo already exists. Otherwise it replaces the
     * list with one unapplied entry carrying only this code and saves it. It sets no URL or type
     * and leaves promo_expiry untouched, so an earlier expiry still governs the new code.
     */
    public boolean applyPromoCode(String deeplink) {
        if (this.hasPromoCode()) {
            ScreenLog.debug("PO_DEEPLINK", "Unapplied-" + this.getPromoCode());
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PO_DEEPLINK", "Unapplied", ServerUrls.getInstallID() + ": exist deeplink " + this.getPromoCode() + "; PO deeplink " + deeplink, 1L);
            return false;
        }

        DeepLinkEntry entry = new DeepLinkEntry();
        entry.promoCode = deeplink;
        entry.applied = false;
        List<DeepLinkEntry> entries = new ArrayList<DeepLinkEntry>();
        for (int i = 0; i < entries.size(); i++) {
            DeepLinkEntry item = entries.get(i);
            if (item.promoCode.compareTo(deeplink) != 0) {
                entries.add(item);
            }
        }
        // Index 0 makes the new entry the one that getCurrentEntry returns.
        entries.add(0, entry);
        deepLinks = entries;
        this.saveState();

        ScreenLog.debug("PO_DEEPLINK", "Applied-" + deeplink);
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PO_DEEPLINK", "Applied", ServerUrls.getInstallID() + ": PO deeplink " + deeplink, 1L);

        return true;
    }

    /**
     * Appends each non-empty value in data to the URL as an encoded query pair. It then hands the
     * rebuilt URL and the merged parameters to processDeepLink. The rebuilt URL is returned
     * whether or not processDeepLink accepted the link.
     */
    public String appendParams(String deepLinkUrl, JSONObject data, DeepLinkSource fromSource) {
        StringBuffer buf = new StringBuffer();
        if (!TextUtils.isEmpty(deepLinkUrl)) {
            buf.append(deepLinkUrl);
        }

        // Parameters already in the URL come first; data values with the same key overwrite them
        // below.
        HashMap<String, String> parameters = GsonModule.UrlHelper.urlGetParameters(deepLinkUrl);

        if (data != null && data.length() > 0) {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = data.optString(key);
                if (!TextUtils.isEmpty(value)) {
                    String encoded;
                    try {
                        encoded = URLEncoder.encode(value, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                        encoded = value;
                    }
                    // kDeepLinkUrl and af_dp are kept out of the URL text but still go into
                    // parameters, where processDeepLink can see them.
                    if (!key.equals("kDeepLinkUrl") && !key.equals("af_dp")) {
                        if (buf.indexOf("?") >= 0) {
                            buf.append(String.format("&%1$s=%2$s", key, encoded));
                        } else {
                            buf.append(String.format("?%1$s=%2$s", key, encoded));
                        }
                    }

                    // The map gets the decoded value, so a%20b reaches processDeepLink as "a b".
                    // If decoding fails, the raw value is kept.
                    try {
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    parameters.put(key, value);
                }
            }
        }

        String urlStr = buf.toString();
        this.processDeepLink(urlStr, parameters, fromSource);

        return urlStr;
    }

    /**
     * A null or empty URL returns false without touching any state.
     */
    public boolean handleDeepLink(String deeplinkURLStr, DeepLinkSource fromSource) {
        if (deeplinkURLStr != null && !deeplinkURLStr.isEmpty()) {
            HashMap<String, String> parameters = GsonModule.UrlHelper.urlGetParameters(deeplinkURLStr);
            return processDeepLink(deeplinkURLStr, parameters, fromSource);
        }

        return false;
    }

    /**
     * Returns true only when the link has at least one recognised key, passes the partner,
     * Branch-order and overlay-domain checks, and yields a non-empty entry. On true, the new entry
     * replaces every previous entry and the promo expiry and UTM data are refreshed.
     */
    private boolean processDeepLink(String deeplinkUrl,
                                    HashMap<String, String> parameters,
                                    DeepLinkSource fromSource) {
        if (parameters == null || parameters.size() == 0) {
            return false;
        }

        List<DeepLinkEntry> entries = new ArrayList<DeepLinkEntry>();
        DeepLinkEntry entry = new DeepLinkEntry();
        entry.url = deeplinkUrl;
        boolean success = false;

        JSONObject jsonObject = null;
        // Read before the loop because partner selection after the loop needs it.
        String branchAdvertisingPartnerName = parameters.get("~advertising_partner_name");
        // Keys match case-insensitively. HashMap order is unspecified, so when several keys set
        // entry.type, the key visited last decides it.
        for (String key : parameters.keySet()) {
            if (key.compareToIgnoreCase("promo") == 0) {
                entry.promoCode = parameters.get(key);
                entry.applied = false;
                success = true;
            } else if (key.compareToIgnoreCase("ten_photo_overlay") == 0) {
                // Only the value "1" (any case) turns the reminder on; every other value turns it
                // off.
                DeveloperPreferences.setRemind10PhotosDeeplink(parameters.get(key).equalsIgnoreCase("1"));
                success = true;
            } else if (key.compareToIgnoreCase("referral") == 0) {
                this.setReferral(parameters.get(key));
                success = true;
            } else if (key.compareToIgnoreCase("pcu") == 0) {
                pcu = parameters.get(key);
                success = true;
            } else if (key.compareToIgnoreCase("products") == 0) {
                // The value is split on "|", so "mug|poster" becomes the array ["mug","poster"].
                String productList = parameters.get(key);
                JSONArray products = new JSONArray();
                String[] labels = productList.split("\\|");
                for (String label : labels) {
                    products.put(label);
                }
                if (jsonObject == null) {
                    jsonObject = new JSONObject();
                }
                try {
                    jsonObject.put("products", products);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                success = true;
            } else if (key.compareToIgnoreCase("banner") == 0) {
                // A "%@" placeholder is filled with a device-specific suffix, and both the welcome
                // and non-welcome variants are preloaded. On PAD_3x4, "b%@.png" gives b_ipad.png
                // and b_welcome_ipad.png; on other device types it gives b.png and b_welcome.png.
                String bannerUrl = parameters.get(key);
                try {
                    if (jsonObject == null) {
                        jsonObject = new JSONObject();
                    }

                    // preload banners
                    if (bannerUrl.contains("%@")) {
                        String paramWelcome = "";
                        String paramNoWelcome = "";
                        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                            case PHONE_1x2:
                                paramNoWelcome = "_aspect_ratio_2";
                                paramWelcome = "_welcome_aspect_ratio_2";
                                break;
                            case PAD_3x4:
                                paramNoWelcome = "_ipad";
                                paramWelcome = "_welcome_ipad";
                                break;
                            default:
                                paramNoWelcome = "";
                                paramWelcome = "_welcome";
                                break;

                        }

                        JSONArray preloadList = new JSONArray();
                        String urlNoWelcome = bannerUrl.replace("%@", paramNoWelcome);
                        String urlWelcome = bannerUrl.replace("%@", paramWelcome);
                        preloadList.put(urlNoWelcome);
                        preloadList.put(urlWelcome);

                        BannerLoader.getInstance().preloadBanners(preloadList);
                    }

                    // The raw template, placeholder included, is what goes into the upsell object.
                    jsonObject.put("banner", bannerUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                success = true;
            } else if (key.compareToIgnoreCase("overlay_url") == 0) {
                // An overlay URL whose domain fails isOverlayUrlValidDomain makes the whole link
                // return false before anything is saved.
                entry.type = TYPE_OVERLAY;
                entry.overlayUrl = parameters.get(key);

                if (!TextUtils.isEmpty(entry.overlayUrl)) {
                    if (!DeviceUtils.isOverlayUrlValidDomain(entry.overlayUrl)) {
                        try {
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink not support!", "url=" + entry.overlayUrl + ", " + ServerUrls.getInstallID(), 1L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                    // Sets overlay_expiry from the overlay_expiry parameter in hours, or two days
                    // when it is absent or not a number.
                    setOverlayExpiry(parameters);
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink is coming!", "url=" + entry.overlayUrl + ", " + ServerUrls.getInstallID(), 1L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                success = true;
            } else if (key.compareToIgnoreCase("override_newuser") == 0) {
                entry.type = TYPE_OVERLAY;
                // Only the exact string "1" sets the flag.
                entry.overrideNewUser = parameters.get(key).equals("1");
                success = true;
            } else if (key.compareToIgnoreCase("user_source") == 0) {
                // This key does not set success, so a link whose only key is user_source is
                // rejected.
                entry.userSource = parameters.get(key);
            } else if (key.equalsIgnoreCase("jump") && parameters.get(key).contains("signup")) {
                entry.type = TYPE_SIGN_UP;
                String[] jumpParams = parameters.get(key).split("\\|");
                if (jumpParams.length>1) {
                    entry.jumpParam = jumpParams[1];
                }
                success = true;
            } else if (key.equalsIgnoreCase("jump") && parameters.get(key).contains("signin")) {
                entry.type = TYPE_SIGN_IN;
                String[] jumpParams = parameters.get(key).split("\\|");
                if (jumpParams.length>1) {
                    entry.jumpParam = jumpParams[1];
                }
                success = true;
            } else if (key.equalsIgnoreCase("jump") && parameters.get(key).contains("shoppingcart")) {
                entry.type = TYPE_SHOPPING_CART;
                String[] jumpParams = parameters.get(key).split("\\|");
                if (jumpParams.length>1) {
                    entry.jumpParam = jumpParams[1];
                }
                success = true;
            } else if (key.compareToIgnoreCase("jump") == 0 && parameters.get(key).contains("orderhistory")) {
                entry.type = TYPE_ORDER_HISTORY;
                String[] jumpParams = parameters.get(key).split("\\|");
                if (jumpParams.length>1) {
                    entry.jumpParam = jumpParams[1];
                }
                success = true;
            }
            else if (key.compareToIgnoreCase("jump") == 0 && parameters.get(key).contains("invite_and_earn")) {
                entry.type = TYPE_INVITE_AND_EARN;
                String[] jumpParams = parameters.get(key).split("\\|");
                if (jumpParams.length>1) {
                    entry.jumpParam = jumpParams[1];
                }
                success = true;
            }
            else if (key.compareToIgnoreCase("jump") == 0 && parameters.get(key).contains("earn_bonus_prints")) {
                entry.type = TYPE_EARN_BONUS;
                String[] jumpParams = parameters.get(key).split("\\|");
                if (jumpParams.length>1) {
                    entry.jumpParam = jumpParams[1];
                }
                success = true;
            }
            else if (key.compareToIgnoreCase("jump") == 0 && parameters.get(key).contains("contact_us")) {
                entry.type = TYPE_CONTACT_US;
                String[] jumpParams = parameters.get(key).split("\\|");
                if (jumpParams.length>1) {
                    entry.jumpParam = jumpParams[1];
                }
                success = true;
            }
            else if (key.compareToIgnoreCase("jump") == 0 && parameters.get(key).contains("mydeals")) {
                entry.type = TYPE_MY_DEALS;
                String[] jumpParams = parameters.get(key).split("\\|");
                if (jumpParams.length>1) {
                    entry.jumpParam = jumpParams[1];
                }
                success = true;
            }
            else if (key.compareToIgnoreCase("jump") == 0 && parameters.get(key).contains("account_settings")) {
                entry.type = TYPE_ACCOUNT_SETTINGS;
                String[] jumpParams = parameters.get(key).split("\\|");
                if (jumpParams.length>1) {
                    entry.jumpParam = jumpParams[1];
                }
                success = true;
            }
            else if (key.equalsIgnoreCase("friend")) {
                String invite_code =  parameters.get(key);
                if (!TextUtils.isEmpty(invite_code)) {
                    setInviteCode(invite_code);
                    setInviteUrl(deeplinkUrl);
                }
                success = true;
            } else if (key.equalsIgnoreCase("~advertising_partner_name") || key.contains("utm")) {
                success = true;
            }
        }

        // Keys already handled in the loop keep their effects even when this or a later check
        // returns false. These include the referral, pcu, invite data, the ten-photo flag and
        // banner preloads.
        if (!success) {
            return false;
        }

        // Maps the source to a label in PARTNER_PRIORITY. PUSH and OTHERS both map to "empty". For
        // APPSFLYER, a media_source such as "Facebook_Ads" gives AppsFlyer_Facebook, because the
        // value is lower-cased and searched for "facebook".
        String appPartner = "empty";
        if (DeepLinkSource.FACEBOOK == fromSource) {
            appPartner = "Facebook";
        } else if (DeepLinkSource.BRANCH == fromSource) {
            if (!TextUtils.isEmpty(branchAdvertisingPartnerName) && branchAdvertisingPartnerName.equalsIgnoreCase("Facebook")) {
                appPartner = "Branch_Facebook";
            } else {
                appPartner = "Branch";
            }
        } else if (DeepLinkSource.APPSFLYER == fromSource) {
            String campaign = parameters.get("campaign");
            String media_source = parameters.get("media_source");
            if ((!TextUtils.isEmpty(campaign) && campaign.toLowerCase().contains("facebook")) || (!TextUtils.isEmpty(media_source) && media_source.toLowerCase().contains("facebook"))) {
                appPartner = "AppsFlyer_Facebook";
            } else {
                appPartner = "Appsflyer";
            }
        } else {
            appPartner = "empty";
        }

        // Rejects the link when the stored last_ad_partner ranks higher. For example, a stored
        // "Facebook" (index 5) blocks "Branch" (index 1); an equal rank passes.
        if (!isPartnerAllowed(appPartner)) {
            return false;
        }

        // Applies only when neither this link nor the previous BRANCH link came from "Facebook". A
        // click older than the stored one is rejected. An unparsable timestamp counts as 0, so it
        // is rejected whenever a positive timestamp is stored.
        if (DeepLinkSource.BRANCH == fromSource) {
            if ((TextUtils.isEmpty(branchAdvertisingPartnerName) || !branchAdvertisingPartnerName.equalsIgnoreCase("Facebook")) &&
                    (TextUtils.isEmpty(lastBranchPartner) || !lastBranchPartner.equalsIgnoreCase("Facebook"))
                   ) {
                if (parameters.containsKey("+click_timestamp")) {
                    Long timestamp = 0L;
                    try {
                        timestamp = Long.parseLong(parameters.get("+click_timestamp"));
                    } catch (NumberFormatException e) {
                    }
                    if (timestamp < lastBranchClickTimestamp) {
                        return false;
                    }
                    lastBranchClickTimestamp = timestamp;
                    AppPreferences.instance().putLong("last_branch_click_timestamp", lastBranchClickTimestamp);
                }
            }
            // Recorded for every BRANCH link that gets this far, including null when the link has
            // no partner name.
            lastBranchPartner = branchAdvertisingPartnerName;
            AppPreferences.instance().putString("last_branch_partner", lastBranchPartner);
        }

        // The overlay domain and expiry are handled again after the partner checks. A rejected
        // domain still returns false before anything is saved.
        if (!TextUtils.isEmpty(entry.overlayUrl)) {
            if (!DeviceUtils.isOverlayUrlValidDomain(entry.overlayUrl)) {
                try {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink not support!", "url=" + entry.overlayUrl + ", " + ServerUrls.getInstallID(), 1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
            setOverlayExpiry(parameters);
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink is coming!", "url=" + entry.overlayUrl + ", " + ServerUrls.getInstallID(), 1L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // entry.url holds deeplinkUrl, so any non-empty URL makes the entry non-empty and passes
        // here.
        if (entry.isEmpty()) {
            return false;
        }

        // Reported to the server asynchronously. The callbacks only log, so the server's answer
        // never changes the result.
        ServerApi.getsInstance().trackDeeplinkDetected(deeplinkUrl, fromSource.name().toLowerCase(), new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                ScreenLog.debug("trackDeeplinkDetected", result==null ? "" : result.toString());
            }

            @Override
            public void onError(JSONObject error) {
                ScreenLog.debug("trackDeeplinkDetected", error==null ? "" : error.toString());
            }
        });

        // entries started empty, so after the swap below the stored list holds only this link.
        entries.add(0, entry);

        // Built only when products or banner were present. Without a default, the first product
        // label becomes the default, so "mug|poster" gives "mug".
        if (jsonObject != null) {
            if (!jsonObject.has("default") && jsonObject.has("products")) {
                try {
                    jsonObject.put("default", jsonObject.getJSONArray("products").optString(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // For pcu "mug" with a non-empty URL, a logged-in user who has a promo code also has
            // the promo's open time tracked with the link URL.
            if ("mug".equalsIgnoreCase(pcu) && !TextUtils.isEmpty(deeplinkUrl)) {
                if (!deeplinkUrl.contains("promo=") && !TextUtils.isEmpty(entry.promoCode)) {
                    if (deeplinkUrl.contains("?")) {
                        String promoCode = entry.promoCode;
                    } else {
                        String promoCode = entry.promoCode;
                    }
                }
                // track promo code + landing page
                if (Account.hasLogin() && !TextUtils.isEmpty(entry.promoCode)) {
                    ServerApi.getsInstance().trackDeeplinkOpenTime(entry.promoCode, entry.url, new ServerApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            ScreenLog.debug("trackingDeeplinkOpentime-onSuccess", result!=null?result.toString():"");
                        }

                        @Override
                        public void onError(JSONObject error) {
                            ScreenLog.debug("trackingDeeplinkOpentime-onFailed", error!=null?error.toString():"");
                        }
                    });
                }
            }
            // Kept for openPendingUpsell, which launches it and then clears it.
            upsellObject = jsonObject;

            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", deeplinkUrl, "handle deeplink", 1L);
        }

        // Saving after the swap persists only the new link. The promo expiry is then reset to
        // promo_expiry hours, or 48 hours by default; promo_expiry=24 makes getPromoCode empty 24
        // hours later.
        this.deepLinks = entries;
        this.saveState();
        try {
            setPromoExpiry(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The whole link URL is passed in; saveUtm keeps it only if it contains utm anywhere.
        saveUtm(deeplinkUrl, appPartner);

        // Prices reload while a live promo exists. A user_source starts device registration.
        if (!TextUtils.isEmpty(getPromoCode())) {
            Price.getInstance().loadPrices(null);
        }

        if (!TextUtils.isEmpty(getUserSource())) {
            PurpleRainApp.deviceRegisterAndGetPromo();
        }

        return true;
    }

    /**
     * An intent without data gives a null string, which handleDeepLink treats as no link and
     * returns false.
     */
    public boolean handleIntent(Intent intent) {
        String deeplinkURLStr = intent.getDataString();
        return this.handleDeepLink(deeplinkURLStr, DeepLinkSource.OTHERS);
    }

    /**
     * Compares the whole URL, ignoring case, with the current entry's URL. A null on either side
     * gives false.
     */
    public boolean isCurrentDeepLink(String deeplink) {
        DeepLinkEntry entry = this.getCurrentEntry();
        if (entry != null) {
            String url = entry.url;
            return (deeplink != null && url != null && deeplink.compareToIgnoreCase(url) == 0);
        }
        return false;
    }

    public int getJumpType() {
        int type = DeepLinkManager.TYPE_DEFAULT;
        DeepLinkEntry entry = this.getCurrentEntry();
        return entry != null ? entry.type : type;
    }

    /**
     * Linear scan that looks only at the applied flag, not jumped. It returns null when the list
     * is empty or every entry is applied.
     */
    public DeepLinkEntry getCurrentEntry() {
        for (int i = 0; i < deepLinks.size(); i++) {
            DeepLinkEntry entry = deepLinks.get(i);
            if (!entry.applied) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Same as the three-argument form with needStart true.
     */
    public void openPendingUpsell(Activity activity, UpsellManager.UpsellSource from) {
        this.openPendingUpsell(activity, from, true);
    }

    /**
     * Does nothing without pcu. "holidaycard" needs a logged-in user with a last order number;
     * otherwise pcu stays set and a later call can try again. Any other pcu needs upsellObject.
     * With needStart false the intent is built but not started, yet pcu and upsellObject are still
     * cleared.
     */
    public void openPendingUpsell(Activity activity, UpsellManager.UpsellSource from, boolean needStart) {
        if (TextUtils.isEmpty(pcu)) {
            return;
        }

        if (sharedController().pcu.compareToIgnoreCase("holidaycard") == 0) {
            if (Account.hasLogin() && !TextUtils.isEmpty(Account.getLastOrderNo())) {
                MDCardCacheManager.getInstance().setHolidaySource(MyDealsSource.pcu_deeplink);

                Intent intent = new Intent(activity, MDHolidayCardActivity.class);
                intent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
                if (needStart) {
                    activity.startActivity(intent);
                }

                pcu = null;
            }
        } else if (upsellObject != null) {
            // The tracking label is the current entry's URL when there is one, else the upsell
            // JSON. Tracking errors are swallowed so navigation still happens.
            try {
                DeepLinkEntry deepLinkEntry = getCurrentEntry();
                if (deepLinkEntry != null) {
                    String url = deepLinkEntry.url;
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", url, "go to loading page", 1L);
                } else {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", upsellObject.toString(), "go to loading page", 1L);
                }
            } catch (Exception e) {

            }

            Intent intent = new Intent(activity, LoadingActivity.class);
            // The upsell object travels to LoadingActivity as a JSON string extra.
            intent.putExtra("PARAM_UPSELL_OBJ", upsellObject.toString());
            intent.putExtra("PARAM_FROM", from);
            if (needStart) {
                activity.startActivity(intent);
            }

            upsellObject = null;
            pcu = null;
        }
    }

    /**
     * URLs with the app's own scheme are handled in place. A promo parameter replaces the entry
     * list with one unapplied promo entry, which is not saved here. pcu and jump values then open
     * their screens. Any other URL goes to the system viewer, and a missing handler is ignored.
     */
    public void openUrl(Activity activity, String urlStr, RewardsManager.RewardsEntryPoint entryPoint) {
        if (urlStr.startsWith("freeprintsapp://")) {
            List<String> removeKeys = new ArrayList<>();
            // Only the text after the scheme prefix is parsed into parameters.
            String paramsStr = urlStr.replaceFirst("freeprintsapp://", "");
            HashMap<String, String> parameters = GsonModule.UrlHelper.urlGetParameters(paramsStr);
            if (parameters != null && parameters.size() > 0) {
                for (String key : parameters.keySet()) {
                    if (key.compareToIgnoreCase("promo") == 0) {
                        DeepLinkEntry entry = new DeepLinkEntry();
                        entry.promoCode = parameters.get(key);
                        entry.applied = false;
                        List<DeepLinkEntry> entries = new ArrayList<DeepLinkEntry>();
                        for (int i = 0; i < entries.size(); i++) {
                            DeepLinkEntry item = entries.get(i);
                            if (item.promoCode.compareTo(parameters.get(key)) != 0) {
                                entries.add(item);
                            }
                        }
                        entries.add(0, entry);
                        deepLinks = entries;

                        // Promo keys are removed after the loop, because removing them during the
                        // keySet iteration would throw ConcurrentModificationException.
                        removeKeys.add(key);
                    }
                }
            }
            for (String k : removeKeys) {
                parameters.remove(k);
            }
            // When no parameters remain, as with a URL that carries only promo, navigation falls
            // back to navigateFromRewards.
            if (parameters != null && parameters.size() > 0) {
                for (String key : parameters.keySet()) {
                    if (key.compareToIgnoreCase("pcu") == 0 && parameters.get(key).contains("holidaycard")) {
                        MDCardCacheManager.getInstance().setHolidaySource(MyDealsSource.pcu_deeplink);
                        Intent intent = new Intent(ActivityNavigator.getCurrentContext(), MDHolidayCardActivity.class);
                        intent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
                        activity.startActivity(intent);
                    } else if (key.equalsIgnoreCase("jump") && parameters.get(key).contains("invite_and_earn")) {
                        RewardsManager.getInstance().openRewards(activity, entryPoint, "");
                    } else if (key.equalsIgnoreCase("jump") && parameters.get(key).contains("earn_bonus_prints")) {
                        RewardsManager.getInstance().openInviteAndEarn(activity, entryPoint);
                    }
                    else if (key.equalsIgnoreCase("jump") && parameters.get(key).contains("account_settings")) {
                        // The account is refreshed first. Settings open only on success, and
                        // errors are dropped.
                        Account.requestUpdate(new ServerApi.ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                openAccountSettings(activity);
                            }

                            @Override
                            public void onError(JSONObject error) {
                            }
                        });
                    }
                    else if (key.equalsIgnoreCase("jump") && parameters.get(key).contains("shoppingcart")) {
                        // Without login, an address or cart items, the user leaves through
                        // navigateFromRewards and the method returns, skipping any remaining keys.
                        // With items, invalid photos route to the upload progress screen instead
                        // of the cart.
                        if (Account.hasLogin() && Account.hasAddress()){
                            List<CartItem> items = Cart.getInstance().getItems();
                            if  (items!=null && items.size()>0) {
                                Account.setPreSelectedAddress();
                                if (!Cart.getInstance().allPhotosValid()) {
                                    Intent intent = new Intent(activity, FBYUploadingProgressActivity.class);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                                }
                                else {
                                    Intent intent = new Intent(activity, ShoppingCartActivity.class);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                }
                            } else {
                                navigateFromRewards(activity, entryPoint);
                                return;
                            }
                        } else {
                            navigateFromRewards(activity, entryPoint);
                            return;
                        }
                    }
                    else if (key.compareToIgnoreCase("jump") == 0 && parameters.get(key).contains("orderhistory")) {
                        if (Account.hasLogin()) {
                            Intent intent = new Intent(activity, OrderHistoryActivity.class);
                            intent.putExtra("from_where", "from_my_orders");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        }
                    }
                }
            } else {
                navigateFromRewards(activity, entryPoint);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {

            }
        }
    }

    /**
     * DRAWER opens rewards in place on StartActivity or finishes with resultDone. ORDER_SUMMARY
     * logs the cart change, resets back navigation and returns to StartActivity, clearing the
     * activities above it. DEEP_LINK finishes with resultDone. Any other entry point does nothing.
     */
    private void navigateFromRewards(Activity activity, RewardsManager.RewardsEntryPoint entryPoint) {
        if (entryPoint == RewardsManager.RewardsEntryPoint.DRAWER) {
            if (activity instanceof StartActivity) {
                ((StartActivity) activity).openRewards();
            } else {
                activity.setResult(MyLockedRewardsFragment.resultDone);
                activity.finish();
            }
        } else if (entryPoint == RewardsManager.RewardsEntryPoint.ORDER_SUMMARY) {
            AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_DEEPLINK_JUMPFROM_ORDERSUMMARY);

            PurpleRainApp.getLastInstance().handleBackNavigation(PurpleRainApp.BackNavigationAction.BacktoHome);

            Intent intent = new Intent(activity, StartActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);

            activity.finish();
        } else if (entryPoint == RewardsManager.RewardsEntryPoint.DEEP_LINK) {
            activity.setResult(MyLockedRewardsFragment.resultDone);
            activity.finish();
        }
    }

    /**
     * Acts only when the URL matches the current entry's URL, then branches on its jump type.
     * Nothing here marks the entry applied or jumped, so calling again with the same URL repeats
     * the navigation.
     */
    public void openDeepLink(Activity activity, String deeplinkUrl) {
        if (!isCurrentDeepLink(deeplinkUrl)) return;

        if (getJumpType() == TYPE_ORDER_HISTORY) {
            if (Account.hasLogin()) {
                Intent intent = new Intent(activity, OrderHistoryActivity.class);
                intent.putExtra("from_where", "from_my_orders");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        } else if (getJumpType() == TYPE_SIGN_UP) {
            if (Account.hasLogin()) {
                return;
            }

            Intent intent = new Intent(activity, SigninActivity.class);
            intent.putExtra("SelectPage", 0);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else if (getJumpType() == TYPE_SIGN_IN) {
            if (Account.hasLogin()) {
                return;
            }
            Intent intent = new Intent(activity, SigninActivity.class);
            intent.putExtra("SelectPage", 1);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else if (getJumpType() == TYPE_SHOPPING_CART) {
            if (Account.hasLogin() && Account.hasAddress()) {
                List<CartItem> items = Cart.getInstance().getItems();
                if  (items!=null && items.size()>0) {
                    Account.setPreSelectedAddress();
                    if (!Cart.getInstance().allPhotosValid()) {
                        Intent intent = new Intent(activity, FBYUploadingProgressActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    }
                    else {
                        Intent intent = new Intent(activity, ShoppingCartActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                }
            }
            // When login, an address or cart items are missing, nothing opens.
            return;
        } else if (getJumpType() == TYPE_INVITE_AND_EARN) {
            if (!Account.hasLogin()) {
                return;
            }

            // perk_name is read from the link URL and is null when absent.
            HashMap<String, String> parameters = GsonModule.UrlHelper.urlGetParameters(deeplinkUrl);
            String perkName = parameters.get("perk_name");
            RewardsManager.getInstance().openRewards(activity, RewardsManager.RewardsEntryPoint.DEEP_LINK, perkName);
        } else if (getJumpType() == TYPE_EARN_BONUS) {
            if (!Account.hasLogin()) {
                return;
            }
            RewardsManager.getInstance().openInviteAndEarn(activity, RewardsManager.RewardsEntryPoint.DEEP_LINK);
        } else if (getJumpType() == TYPE_CONTACT_US) {
            // The cast fails for any activity other than StartActivity, and that exception is only
            // logged. Otherwise the feedback screen opens 500 ms later through the app instance.
            try {
                StartActivity startActivity = (StartActivity) activity;
                PurpleRainApp.getLastInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity.openFeedback();
                    }
                }, 500L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (getJumpType() == TYPE_MY_DEALS) {
            // Marks the deals source first. Logged-out users go to sign-in with ForwardPage set to
            // the class name minus its package prefix, so
            // com.alnoro.jallator.workflow.pages.upsell.LoadingActivity becomes
            // workflow.pages.upsell.LoadingActivity. The upsell source is bundled under jumpParam.
            UpsellManager.getInstance().markShowMyDealsFromDeeplink();
            if (Account.hasLogin()) {
                Intent intent = new Intent(activity, LoadingActivity.class);
                intent.putExtra("PARAM_FROM", UpsellManager.UpsellSource.DEALS_FROM_DEEPLINK);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, SigninActivity.class);
                intent.putExtra("SelectPage", 1);
                intent.putExtra("ForwardPage", LoadingActivity.class.getName().replace("com.alnoro.jallator.", ""));
                intent.putExtra("fromDeepLink", true);
                Bundle bundle = new Bundle();
                bundle.putSerializable("PARAM_FROM", UpsellManager.UpsellSource.DEALS_FROM_DEEPLINK);
                intent.putExtra("jumpParam", bundle);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        } else if (getJumpType() == TYPE_ACCOUNT_SETTINGS) {
            // Logged-in users get a refreshed account before settings open, and a failed refresh
            // opens nothing. Logged-out users go to the sign-in page.
            if (Account.hasLogin()) {
                Account.requestUpdate(new ServerApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        openAccountSettings(activity);
                    }

                    @Override
                    public void onError(JSONObject error) {
                    }
                });
            } else {
                Intent intent = new Intent(activity, SigninActivity.class);
                intent.putExtra("SelectPage", 1);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Same result as getDeepLinkUrl; it scans the list twice.
     */
    public String getCurrentDeepLinkUrl() {
        return this.getCurrentEntry() != null ? this.getCurrentEntry().url : "";
    }

    private boolean isPromoPresent(int days) {
        String promoCode = this.getPromoCode();
        if (!TextUtils.isEmpty(promoCode)) {
            return true;
        }

        return false;
    }

    /**
     * Stores now plus promo_expiry hours (48 by default) in milliseconds. A non-numeric value
     * throws inside the try, so no new expiry is written and any earlier one stays. Negative hours
     * give an expiry that has already passed.
     */
    public void setPromoExpiry(HashMap<String, String> parameters) {
        Calendar calendar = Calendar.getInstance();
        try {
            int hours = 48;
            if (parameters.containsKey("promo_expiry")) {
                hours = Integer.parseInt(parameters.get("promo_expiry"));
            }
            calendar.add(Calendar.HOUR, hours);
            Date tomorrow = calendar.getTime();
            AppPreferences.instance().putLong("promo_expiry", tomorrow.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing expiry (-1) counts as not expired. Otherwise the promo is expired once now is
     * strictly after the stored time.
     */
    public boolean isPromoExpired() {
        long defaultValue = -1;
        long expiryValue = AppPreferences.instance().getLong("promo_expiry", defaultValue);
        if (expiryValue == defaultValue) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        Date theDate = calendar.getTime();
        calendar.setTimeInMillis(expiryValue);
        if (theDate.after(calendar.getTime())) {
            return true;
        }

        return false;
    }

    /**
     * A stored label that is not in PARTNER_PRIORITY has index -1, so every partner passes it.
     */
    private boolean isPartnerAllowed(String appPartner) {
        String lastPartner = AppPreferences.instance().getString("last_ad_partner", "");
        if (TextUtils.isEmpty(lastPartner)) {
            return true;
        }

        int lastIndex = PARTNER_PRIORITY.indexOf(lastPartner);
        int index = PARTNER_PRIORITY.indexOf(appPartner);
        if (index < lastIndex) {
            return false;
        }
        return true;
    }

    /**
     * Stores the whole URL as the UTM string with an expiry. The expiry is utm_expiry hours when
     * given, or 3 days if that fails to parse. Otherwise it is 7 days for "Facebook", 3 for
     * "empty" and 2 for other labels, so AppsFlyer_Facebook gets 2. The partner is recorded for
     * later priority checks, and the first UTM string ever saved is kept under initiate_utm.
     */
    public void saveUtm(String utmString, String partner) {
        ScreenLog.info("campaign", "Receive: " + utmString);
        if (!isPartnerAllowed(partner)) {
            return;
        }

        // Strings without utm are skipped, so links that are not campaigns never replace saved
        // attribution or last_ad_partner.
        if (TextUtils.isEmpty(utmString) || !utmString.contains("utm")) {
            return;
        }

        HashMap<String, String> parameters = GsonModule.UrlHelper.urlGetParameters(utmString);
        if (parameters==null || parameters.isEmpty()) {
            return;
        }

        int defaultDays = 2;
        if (partner!=null && partner.equalsIgnoreCase("Facebook")) {
            defaultDays = 7;
        }
        else if (partner!=null && partner.equalsIgnoreCase("empty")) {
            defaultDays = 3;
        }

        Calendar calendar = Calendar.getInstance();
        try {
            if (parameters.containsKey("utm_expiry")) {
                try {
                    int hours = Integer.parseInt(parameters.get("utm_expiry"));
                    calendar.add(Calendar.HOUR, hours);
                } catch (Exception e) {
                    e.printStackTrace();
                    calendar.add(Calendar.DAY_OF_MONTH, 3);
                }
            } else {
                calendar.add(Calendar.DAY_OF_MONTH, defaultDays);
            }
            Date tomorrow = calendar.getTime();

            AppPreferences.instance().putLong("utm_expiry", tomorrow.getTime());
            AppPreferences.instance().putString("utm", utmString);
            if (!TextUtils.isEmpty(partner)) {
                AppPreferences.instance().putString("last_ad_partner", partner);
            }
            if (!AppPreferences.instance().contains("initiate_utm")) {
                AppPreferences.instance().putString("initiate_utm", utmString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no expiry, no value, or the expiry has passed. The stored value
     * itself is not removed.
     */
    public String getUtm() {
        String utmValue = null;
        long defaultValue = -1;
        long expiryValue = AppPreferences.instance().getLong("utm_expiry", defaultValue);
        utmValue = AppPreferences.instance().getString("utm", null);
        if (expiryValue == defaultValue || TextUtils.isEmpty(utmValue)) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        Date theDate = calendar.getTime();
        calendar.setTimeInMillis(expiryValue);
        if (theDate.after(calendar.getTime())) {
            return null;
        }

        return utmValue;
    }

    /**
     * Has no expiry, and clearAttribution leaves it in place.
     */
    public String getInitiateUtm() {
        return AppPreferences.instance().getString("initiate_utm", null);
    }

    /**
     * Also resets the in-memory Branch fields, so the next BRANCH link passes the timestamp check
     * whatever its click time.
     */
    public void clearAttribution() {
        AppPreferences.instance().remove("utm");
        AppPreferences.instance().remove("utm_expiry");
        AppPreferences.instance().remove("last_branch_click_timestamp");
        AppPreferences.instance().remove("last_branch_partner");
        AppPreferences.instance().remove("last_ad_partner");

        lastBranchClickTimestamp = 0L;
        lastBranchPartner = null;
    }

    /**
     * Stores now plus overlay_expiry hours. When the value is absent or not a number, it stores
     * now plus two days.
     */
    public void setOverlayExpiry(HashMap<String, String> parameters) {
        Calendar calendar = Calendar.getInstance();
        try {
            if (parameters.containsKey("overlay_expiry")) {
                try {
                    int hours = Integer.parseInt(parameters.get("overlay_expiry"));
                    calendar.add(Calendar.HOUR, hours);
                } catch (Exception e) {
                    e.printStackTrace();
                    calendar.add(Calendar.DAY_OF_MONTH, 2);
                }
            } else {
                calendar.add(Calendar.DAY_OF_MONTH, 2);
            }
            Date tomorrow = calendar.getTime();
            AppPreferences.instance().putLong("overlay_expiry", tomorrow.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rule as isPromoExpired, applied to overlay_expiry.
     */
    public boolean isOverlayExpired() {
        long defaultValue = -1;
        long expiryValue = AppPreferences.instance().getLong("overlay_expiry", defaultValue);
        if (expiryValue == defaultValue) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        Date theDate = calendar.getTime();
        calendar.setTimeInMillis(expiryValue);
        if (theDate.after(calendar.getTime())) {
            return true;
        }

        return false;
    }

    /**
     * An expired overlay removes its expiry and calls clearAll, which also drops every entry and
     * any pending promo, and then returns false.
     */
    public boolean shouldShowOverlay() {
        if (isOverlayExpired()) {
            AppPreferences.instance().remove("overlay_expiry");
            this.clearAll();
            return false;
        }

        String overlayUrl = this.getOverlayUrl();
        return !TextUtils.isEmpty(overlayUrl);
    }

    /**
     * Because of short-circuiting, shouldShowOverlay and its clearing side effect run only when
     * there is no live promo. With override_newuser set, only new customers who pass
     * isEligibleForOverlay get true; returning customers get false.
     */
    public boolean shouldShowPrompt() {
         boolean needShow = this.hasPromoCode() || this.shouldShowOverlay();
         if (needShow) {
             if (!this.isOverrideNewUser()) {
                 return true;
             }
             PromoOverlayManager promoOverlay = PromoOverlayManager.getInstance();
             if (promoOverlay.isNewCustomer()) {
                 return promoOverlay.isEligibleForOverlay();
             }
         }
         return false;
    }

    /**
     * Appends on every call without checking for duplicates. The history grows until clearAll
     * removes the key.
     */
    public void saveLaunchedOverlayUrl(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            ScreenLog.error(TAG, "saveLaunchedOverlayUrl--->url==null!");
            return;
        }

        try {
            String historyStr = AppPreferences.instance().getString("lauchedoverlayurl_history", null);
            JSONArray jsonArr = null;
            if (historyStr == null || historyStr.isEmpty()) {
                jsonArr = new JSONArray();
            } else {
                jsonArr = new JSONArray(historyStr);
            }

            JSONObject item = new JSONObject();
            item.put("url", urlStr);

            jsonArr.put(item);

            AppPreferences.instance().putString("lauchedoverlayurl_history", jsonArr.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches URLs ignoring case. Missing or unreadable history gives false. A match is also sent
     * as a tracking event.
     */
    public boolean isLaunchedOverlayExisted(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            ScreenLog.error(TAG, "isLaunchedOverlayExisted--->url==null!");
            return false;
        }

        boolean found = false;

        try {
            String historyStr = AppPreferences.instance().getString("lauchedoverlayurl_history", null);
            if (historyStr == null || historyStr.isEmpty()) {
                return found;
            } else {
                JSONArray jsonArr = new JSONArray(historyStr);
                for (int i=0; i<jsonArr.length(); ++i) {
                    JSONObject item = (JSONObject) jsonArr.opt(i);
                    if (item != null) {
                        String uStr = item.optString("url");
                        if (!TextUtils.isEmpty(uStr) && uStr.equalsIgnoreCase(urlStr)) {
                            found = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (found) {
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Lunchmeat", "Android-Deeplink existed!", "url=" + urlStr + ", " + ServerUrls.getInstallID(), 1L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return found;
    }

    /**
     * On StartActivity the settings open in place. Otherwise StartActivity is relaunched, clearing
     * the activities above it, with JUMP_TO_PAGE 1.
     */
    private void openAccountSettings(Activity activity) {
        if (activity instanceof StartActivity) {
            ((StartActivity) activity).showAccountSettings();
        } else {
            Intent intent = new Intent(activity, StartActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("JUMP_TO_PAGE", 1);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * A non-static inner class, so each instance is tied to a DeepLinkManager. Its public fields
     * are set directly by processDeepLink, loadState, applyPromoCode and openUrl.
     */
    public class DeepLinkEntry {
        public String url;
        public int type;
        public String promoCode;
        public boolean applied;
        public String jumpParam;
        public String overlayUrl;
        public boolean overrideNewUser;
        public String userSource;
        public boolean jumped = false;

        /**
         * Ignores type and the boolean flags, so an entry with only a jump type and no strings
         * counts as empty.
         */
        public boolean isEmpty() {
            return TextUtils.isEmpty(url) && TextUtils.isEmpty(promoCode) && TextUtils.isEmpty(jumpParam) && TextUtils.isEmpty(overlayUrl) && TextUtils.isEmpty(userSource);
        }
    }

    /**
     * Used as preference keys and as field names inside each saved JSON entry. Renaming one leaves
     * previously saved data under the old key, where loadState no longer finds it.
     */
    public static String PREF_PROMO_DATA = "kDeepLink_PromoCode_Data";
    public static String PREF_PROMO_URL = "kDeepLink_PromoCode_Url";
    public static String PREF_PROMO_TYPE = "kDeepLink_PromoCode_Type";
    public static String PREF_PROMO_BODY = "kDeepLink_PromoCode_Body";
    public static String PREF_PROMO_APPLIED = "kDeelLink_PromoCode_Applied";
    public static String PREF_REFERRAL = "kDeepLink_Referral";
    public static String PREF_OVERLAY_URL = "kDeelLink_Overlay_Url";
    public static String PREF_OVERRIDE_NEW_USER = "kDeelLink_OverrideNewUser";
    public static String PREF_USER_SOURCE = "kDeelLink_User_Source";
    public static String PREF_INVITE_CODE = "kDeelLink_Invite_Code";
    public static String PREF_INVITE_URL = "kDeelLink_Invite_URL";
    public static String PREF_JUMPED = "kDeelLink_Jumped";

    /**
     * Set by processDeepLink when products or banner arrive, and cleared by openPendingUpsell
     * after launch.
     */
    public JSONObject upsellObject;
    /**
     * Read by markPromoApplied to decide which entries to mark as applied.
     */
    public String currentPromoCode;
    /**
     * Written to preferences by saveState only when non-empty, and reloaded by loadState.
     */
    public String referralCode = "";
    public String inviteCode = "";
    public String inviteUrl = "";

    private static boolean sInitialized = false;
}
