/*
 * Holds app settings delivered by the server as static fields and AppPreferences entries, and
 * exposes them through static getters that fall back to fixed or region defaults. A refresh starts
 * in requestUpdate, which hands the price callback to MergeApiRequest; onUpdateSuccess then runs
 * applyServerPreferences, may start holiday-card loading, loads prices and fetches site products
 * while the product registry is empty. Data fresh from the server is also written to a per-locale
 * JSON backup file, which restorePriceTable reads on a pool thread and applies only if no
 * preferences have been applied yet. isReady reports whether preferences, a price table and
 * products are all present. The statics are shared without locking; only the backup file reads and
 * writes hold the class lock.
 */
package com.alnoro.jallator.info;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;
import com.jallator.shippingaddress.AddressManager;
import com.jallator.shippingaddress.data.ReferralData;
import com.jallator.shippingaddress.entity.NameValue;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.helper.SmartyStreetsAPIHelper;
import com.alnoro.jallator.model.FontManager;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.MergeApiRequest;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.account.ThirdPartLoginConfig;
import com.alnoro.jallator.workflow.pages.edit.slot.TextSlotConfig;
import com.alnoro.jallator.workflow.pages.home.SweepstakesDrawerHelper;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutManager;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutTemplate;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ThreadPool;
import com.zalrolix.DealsManager;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardPriceLoader;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.menu.shapemenu.MDShapeItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DeveloperPreferences contains the default or not-very-frequently accessed settings. They are
 * retrieved from the server and stored in a local json file.
 */

public class DeveloperPreferences {
    /**
     * Order-screen link keys. applyServerPreferences copies each one from the server object into
     * AppPreferences under the same name, but only when the value is non-empty, so a blank or
     * missing server value keeps the link stored by an earlier run.
     */
    public static String fpMyOrderKey = "get_fp_my_order";
    public static String fcMyOrderKey = "get_fc_my_order";
    public static String inkMyOrderKey = "get_ink_my_order";
    public static String giftMyOrderKey = "get_gift_my_order";

    /**
     * The server sends the mug drawer name inside the consts object. Both the site-products
     * callback and applyServerPreferences store it under this same key, writing only when it
     * differs from the stored value, which defaults to the localized mug text.
     */
    public static String mugDrawerItemName = "mug_drawer_item_name";
    public static String mugDrawerItemExpiredTime = "mug_drawer_item_expired_time";

    public static String pillowDrawerItemName = "pillow_drawer_item_name";
    public static String pillowDrawerItemExpiredTime = "pillow_drawer_item_expired_time";

    public static String journalDrawerItemName = "journal_drawer_item_name";
    public static String journalDrawerItemExpiredTime = "journal_drawer_item_expired_time";
    /**
     * Stored as an int on every apply, taking the server value or 14 when the key is absent, so
     * dropping the key from the server resets it to 14 rather than keeping an old value.
     */
    public static String showRateDays = "show_rate_days";

    // ----------------------------------------------------------------
    // keys used to support smarty streets
    // ----------------------------------------------------------------
    public static String writeSmartyStreetsLog = "write_smartystreets_log";
    /**
     * Unlike the two SmartyStreets keys around it, freeform input is stored as false when the
     * server omits it; writeSmartyStreetsLog and checkSmartyStreetsApi are stored as true in that
     * case.
     */
    public static String smartyStreetsFreeformEnable = "smartystreets_freeform_enable";
    /**
     * Read by enableSmartystreets together with the local debug key below. A missing server value
     * is stored as true, so address checks stay on unless the server turns them off or the
     * developer switch does.
     */
    public static String checkSmartyStreetsApi = "check_smartystreets_api";

    // ----------------------------------------------------------------
    // key used locally for debugging
    // ----------------------------------------------------------------
    public static String debugDisableSmartyStreets = "debug_disable_smartystreets";

    // Enables the credit card luhn test
    public static String ccLuhnTestEnabled = "cc_luhn_test_enabled";

    // Show 'this Friday sales' event banner
    public static String isFridaySaleMydealsBanner = "is_friday_sale_mydeals_banner";
    /**
     * When present in the server object, the string is stored under this key and then pushed into
     * DealsManager as its source tag through getMyDealsSalesBanner; when absent, the previously
     * stored tag stays.
     */
    public static String fridaySaleMydealsBannerKey = "friday_sale_mydeals_banner";
    public static String reservedKey;

    /**
     * The three holiday-card keys are read from the consts object and stored in AppPreferences
     * under the same names; getNameForHCPCU reads the banner name back with the localized
     * restore-cart text as its fallback.
     */
    public static String hcNameKey = "hc_name";
    public static String hcDialogTitleKey = "hc_dialog_title";
    public static String hcDialogMessageKey = "hc_dialog_message";
    public static String preloadsKey = "preloads";
    /**
     * Names a server object whose arrays are keyed by device string: aspect_ratio_2 for PHONE_1x2,
     * ipad for PAD_3x4, other for any other type. Only the array for the running device is kept,
     * in preloadArray.
     */
    public static String preloadKey = "preload";
    public static String productsKey = "products";
    /**
     * When the server object sets this to true, onUpdateSuccess skips the holiday-card price
     * update and template download; a missing key counts as false, so holiday loading runs by
     * default.
     */
    public static String nonHolidayKey = "non_holiday";
    /**
     * Drawer link flags. applyServerPreferences stores each as false when the server omits it,
     * while the showXLinkInDrawer getters default to true, so the links show before the first
     * apply and hide after any apply that lacks the key.
     */
    public static String showPbLinkInDrawer = "show_pblink_in_drawer";
    public static String showFcLinkInDrawer = "show_fclink_in_drawer";
    private static String showFpLinkInDrawer = "show_fplink_in_drawer";
    private static String showInkLinkInDrawer = "show_inklink_in_drawer";
    private static String showGiftLinkInDrawer = "show_giftlink_in_drawer";
    private static JSONObject mugConfirmNoticeTexts;
    /**
     * Taken from the server's remind key on every apply and reset to false when the key is
     * missing; remind10PhotosDeeplink is separate and only changes through its setter.
     */
    private static boolean remind10PhotosServer;
    private static boolean remind10PhotosDeeplink;
    private static boolean enableEtusAllAddresses;

    public static String showPbLinkInMyOrder = "show_pblink_in_my_order";
    public static String showFpLinkInMyOrder = "show_fplink_in_my_order";
    public static String showFcLinkInMyOrder = "show_fclink_in_my_order";
    public static String showInkLinkInMyOrder = "show_inklink_in_my_order";
    public static String showGiftLinkInMyOrder = "show_giftlink_in_my_order";

    /**
     * Product link keys. A non-empty server value is stored under the same name; getPBLink,
     * getInkLink, getFPlink and getFGPCALink fall back to a region default from RegionHelper until
     * one is stored.
     */
    public static String pbLinkKey = "pblink";
    public static String fpLinkKey = "fplink";
    public static String fcLinkKey = "fclink";
    public static String inkLinkKey = "inklink";
    public static String giftLinkKey = "giftlink";

    public static String pbLinkMyOrderKey = "pblink_my_order";
    public static String fpLinkMyOrderKey = "fplink_my_order";
    public static String fcLinkMyOrderKey = "fclink_my_order";
    public static String inkLinkMyOrderKey = "inklink_my_order";
    public static String giftLinkMyOrderKey = "giftlink_my_order";
    public static String pbMyOrderKey = "get_pb_my_order";

    /**
     * In-memory drawer items, cleared and refilled only by saveDrawerItems. getDrawerList hands a
     * copy to SweepstakesDrawerHelper so the helper's changes to its list do not alter this one.
     */
    private static ArrayList<DrawerItem> drawerList = new ArrayList<>();
    /**
     * Built once at class load from the application's files directory; the two %s slots take the
     * saved language and country codes in getPreferenceFilePath, so each locale has its own backup
     * file. The application instance must already exist when this class is first touched, since
     * this initializer calls getFilesDir on it.
     */
    private static final String preferenceFilePattern = PurpleRainApp.getLastInstance().getFilesDir() + File.separator + "api_cache" + File.separator + "preference_%s-%s.json";

    /**
     * The server's select_layout_list object may hold two arrays: template_list fills templates
     * and tile_set_layout_list fills multiLayoutTemplates, both parsed in updateLayoutTemplate.
     */
    public static String selectLayoutListKey = "select_layout_list";
    public static String templateListKey = "template_list";
    public static String tileSetLayoutListKey = "tile_set_layout_list";

    private static JSONObject defaultConfigJson = null;
    private static HashMap<String, SortedMap<Integer, Float>> priceTables;
    /**
     * Maps a shipping type such as std, exp, elv_std or elv_exp to a min-max string like 3-5. Null
     * until a server object carries shippingEstimate, and while null getShippingDay returns -1 for
     * every type.
     */
    private static HashMap<String, String> shippingEstimate;
    /**
     * Address field name to maximum length, rebuilt only from a non-empty addressLimits object; an
     * empty object or a missing key keeps the previous map.
     */
    private static HashMap<String, Integer> addressLimits;
    private static ArrayList<String> blockZips;
    private static ArrayList<JSONObject> blockAddresses;
    /**
     * Payment method names from the server, lower-cased on parse, so PayPal is stored as paypal.
     * Null until the key first arrives, and kept when a later object omits it.
     */
    private static ArrayList<String> paymentMethods;
    /**
     * Replaced only when the server object carries sofort_provider, because optString falls back
     * to the current value; otherwise it stays an empty string.
     */
    public static String sofortProvider = "";
    /**
     * Both template lists are cleared and refilled in place, so callers holding the list returned
     * by getSelectLayoutTemplates see new contents after the next update.
     */
    private static ArrayList<LayoutTemplate> templates = new ArrayList<>();
    private static ArrayList<LayoutTemplate> multiLayoutTemplates = new ArrayList<>();
    /**
     * Replaced only when fp_space_color is present in the server object; otherwise the last value,
     * black at first, stays in use.
     */
    private static String spaceColor = "#000000";
    /**
     * Set to true near the end of a successful applyServerPreferences. isReady needs it, and
     * restorePriceTable skips the backup file once it is true, so server data is not overwritten
     * by older cached data.
     */
    private static boolean preferencesLoaded = false;
    /**
     * Raw referral array; each update that carries it converts it with
     * ReferralData.getKnownFromListByJson and hands the result to AddressManager.
     */
    private static JSONArray radialReferrals;
    /**
     * Parsed text slot settings. getPTCaptionSlot prefers the copy cached in AppPreferences and
     * falls back to this field only when that copy cannot be parsed.
     */
    private static JSONObject textSlotPreference;
    /**
     * Loaded lazily from AppPreferences in getShapeModelList when null, so shape masks from a
     * previous run are available before the server answers.
     */
    private static JSONArray shapeMaskList;

    /**
     * Base upload URLs, set only when upload_local_url or upload_remote_url is present; the link
     * getters return an empty string until then.
     */
    private static String localUploadUrl;
    private static String remoteUploadUrl;

    private static boolean switchCraftyClicks;
    private static boolean conductPolicyOn;
    private static String conductPolicyUrl;

    /**
     * The sweepstakes switch and terms URL keep their previous values when the server omits them;
     * the URL stays null until first received.
     */
    private static boolean sweepStakeSwitchOn;
    private static String sweepStakeTermsUrl;

    /**
     * Appends /api/ to the base, so a base of host becomes host/api/. A null or empty base gives
     * an empty string, letting callers test for a missing URL with one emptiness check.
     */
    public static String getLocalPhotoUploadLink() {
        if (TextUtils.isEmpty(localUploadUrl)) {
            return "";
        }
        return localUploadUrl + "/api/";
    }

    /**
     * Same rule as the local link: an unset remote base yields an empty string, otherwise the base
     * with /api/ appended.
     */
    public static String getRemotePhotoUploadLink() {
        if (TextUtils.isEmpty(remoteUploadUrl)) {
            return "";
        }
        return remoteUploadUrl + "/api/";
    }

    /**
     * Only changed when conduct_policy_switch is present, so the last server value stays in force;
     * false before any server data arrives. The URL follows the same rule and is null until first
     * sent.
     */
    public static boolean isConductPolicyOn() {
        return conductPolicyOn;
    }

    public static String getConductPolicyUrl() {
        return conductPolicyUrl;
    }

//---------------------------------------------------------------

    /**
     * The multi tiles workflow, decided by PTSelectMultiActivity.enterMultiTilesWorkflow(), uses
     * the tile set layouts.
     */
    public static ArrayList<LayoutTemplate> getSelectLayoutTemplates() {
        // Returns the live list, not a copy. Which list depends on
        // PTSelectMultiActivity.enterMultiTilesWorkflow at call time, so two calls may return
        // different lists if that answer changes between them.
        return PTSelectMultiActivity.enterMultiTilesWorkflow() ? multiLayoutTemplates : templates;
    }

    public static ArrayList<LayoutTemplate> getMultiLayoutTemplates() {
        return multiLayoutTemplates;
    }

    public static void setRemind10PhotosDeeplink(boolean tmp) {
        remind10PhotosDeeplink = tmp;
    }

    public static boolean iskSweepStakeSwitchOn() {
        return sweepStakeSwitchOn;
    }

    public static String getSweepStakeTermsUrl() {
        return sweepStakeTermsUrl;
    }

    /**
     * Returns only the flag set through setRemind10PhotosDeeplink; the server-driven value is kept
     * apart in getRemind10PhotosServer.
     */
    public static boolean getRemind10PhotosDeeplink() {
        return remind10PhotosDeeplink;
    }

    public static boolean getRemind10PhotosServer() {
        return remind10PhotosServer;
    }

    /**
     * Falls back to the localized restore-holiday-cart text until the consts object has stored a
     * name.
     */
    public static String getNameForHCPCU() {
        return AppPreferences.instance().getString(hcNameKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_RESTORE_HOLIDAY_CART));
    }

    /**
     * Defaults to 2 local and 10 server uploads. applyServerPreferences overwrites these only when
     * LocalUploadNum or ServerUploadNum is present, so the last server value persists across
     * launches.
     */
    public static int getLocalUploadNumber() {
        return AppPreferences.instance().getInt("LocalUploadNum", 2);
    }

    public static int getServerUploadNumber() {
        return AppPreferences.instance().getInt("ServerUploadNum", 10);
    }

    public static void setLocalUploadNumber(int number) {
        AppPreferences.instance().putInt("LocalUploadNum", number);
    }

    public static void setServerUploadNumber(int number) {
        AppPreferences.instance().putInt("ServerUploadNum", number);
    }

    /**
     * Null whenever the last applied object lacked list_cancel_reason, since the field is
     * reassigned from optJSONArray on every apply.
     */
    public static JSONArray getCancelReasons() {
        return cancelReasons;
    }

    /**
     * Password rule fields keep their old values when a later object omits them; the message is
     * null until first received.
     */
    public static String getPasswordRequirementErrMsg() {
        return passwordRequirementErrMsg;
    }

    public static JSONArray getPasswordRequirement() {
        return passwordRequirement;
    }

    /**
     * Empty string when order_aov is missing, because optString returns an empty string for an
     * absent key; reassigned on every apply.
     */
    public static String getOrderAov() {
        return orderAov;
    }

    /**
     * In-memory photo sources from this run, null until the server sends photoSourceArray;
     * getCachedPhotoSources reads the copy saved by an earlier apply.
     */
    public static JSONArray getPhotoSources() {
        return photoSources;
    }

    /**
     * Parses the saved photo sources. With nothing saved, the default empty string is not valid
     * JSON, so the parse throws, the error is logged and null is returned.
     */
    public static JSONArray getCachedPhotoSources() {
        String jsonString = AppPreferences.instance().getString("cached_photo_sources", "");
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            return jsonArray;
        } catch (Exception e) {
            AppLogger.error(e.toString());
            return null;
        }
    }

    /**
     * Preloads banners only when preloadArray holds at least one entry; it is null until a preload
     * object supplies an array for this device type.
     */
    public static void cachePreLoadList() {
        if (preloadArray != null && preloadArray.length() > 0) {
            BannerLoader.getInstance().preloadBanners(preloadArray);
        }
    }

    /**
     * True only after applyServerPreferences has finished, Price has a price table and
     * UpsellProductRegistry has products; a failed apply or a product fetch that never succeeds
     * keeps this false.
     */
    public static boolean isReady() {
        return preferencesLoaded && Price.getInstance().hasPriceTable() && UpsellProductRegistry.getInstance().hasProducts();
    }

    public static float getSinglePrice(String productType) {
        return Price.getInstance().getDefaultUnitPriceNoCode();
    }

    /**
     * Refills the in-memory list from the drawer_list string in AppPreferences when it is null or
     * empty, then gives a copy to SweepstakesDrawerHelper and returns whatever that helper
     * returns.
     */
    public static ArrayList<DrawerItem> getDrawerList() {
        if (drawerList == null || drawerList.isEmpty()) {
            if (drawerList == null) {
                drawerList = new ArrayList<>();
            }
            try {
                // With nothing stored, the empty default fails to parse as a JSONArray; the
                // exception is caught, so the method goes on with an empty list.
                String drawerListString = AppPreferences.instance().getString("drawer_list", "");
                JSONArray jsonArray = new JSONArray(drawerListString);
                if (jsonArray.length() > 0) {
                    saveDrawerItems(jsonArray);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Copying first keeps drawerList unchanged by whatever processDrawerItems does to the list
        // it receives.
        ArrayList<DrawerItem> tempList = new ArrayList<>();
        tempList.addAll(drawerList);
        return SweepstakesDrawerHelper.instance.processDrawerItems(tempList);
    }

    public static int getFreeNumbers(String productType, int totalNum) {
        return Price.getInstance().getDefaultFreeNum();
    }

    public static float getPrintPrice(String productType, int totalNum) {
        return Price.getInstance().getDefaultChargeNoCode(totalNum);
    }

    public static ArrayList<String> getPaymentMethods() {
        return paymentMethods;
    }

    /**
     * One value per bound read by getShippingDay: standard and express min and max from std and
     * exp, the elv variants from elv_std and elv_exp, and an extra-day count from elv_extra_days.
     */
    public enum ShippingDayType {
        FBYShippingDayStdMin,       // Std min
        FBYShippingDayStdMax,       // Std max
        FBYShippingDayExpMin,        // Exp min
        FBYShippingDayExpMax,        // Exp max
        FBYShippingDayElvStdMin,    //Elv std min
        FBYShippingDayElvStdMax,    //Elv std max
        FBYShippingDayElvExpMin,    //Elv exp min
        FBYShippingDayElvExpMax,    //Elv exp max
        FBYShippingDayElvExtraDay   //Elv extra days
    }

    /**
     * Splits the stored min-max string on a hyphen and parses the chosen side: with std set to
     * 3-5, StdMin gives 3 and StdMax gives 5. A missing std or exp entry, a max asked of a value
     * without a hyphen, or a non-number is caught and gives -1, as does a null map.
     */
    public static int getShippingDay(ShippingDayType shippingDayType) {
        if (shippingEstimate == null) {
            return -1;
        }

        try {
            if (shippingDayType == ShippingDayType.FBYShippingDayStdMin)
                return Integer.parseInt(shippingEstimate.get("std").split("-")[0]);
            else if (shippingDayType == ShippingDayType.FBYShippingDayStdMax)
                return Integer.parseInt(shippingEstimate.get("std").split("-")[1]);
            else if (shippingDayType == ShippingDayType.FBYShippingDayExpMin)
                return Integer.parseInt(shippingEstimate.get("exp").split("-")[0]);
            else if (shippingDayType == ShippingDayType.FBYShippingDayExpMax)
                return Integer.parseInt(shippingEstimate.get("exp").split("-")[1]);
            else if (shippingDayType == ShippingDayType.FBYShippingDayElvStdMin) {
                String s = shippingEstimate.get("elv_std");
                // The elv values fall back to fixed ranges when missing or empty: 5-10 for
                // standard and 7-12 for express, so ElvStdMax gives 10 with no server entry.
                String[] array = s == null || s.isEmpty() ? new String[]{"5", "10"} : s.split("-");
                return Integer.parseInt(array[0]);
            } else if (shippingDayType == ShippingDayType.FBYShippingDayElvStdMax) {
                String s = shippingEstimate.get("elv_std");
                String[] array = s == null || s.isEmpty() ? new String[]{"5", "10"} : s.split("-");
                return Integer.parseInt(array[1]);
            } else if (shippingDayType == ShippingDayType.FBYShippingDayElvExpMin) {
                String s = shippingEstimate.get("elv_exp");
                String[] array = s == null || s.isEmpty() ? new String[]{"7", "12"} : s.split("-");
                return Integer.parseInt(array[0]);
            } else if (shippingDayType == ShippingDayType.FBYShippingDayElvExpMax) {
                String s = shippingEstimate.get("elv_exp");
                String[] array = s == null || s.isEmpty() ? new String[]{"7", "12"} : s.split("-");
                return Integer.parseInt(array[1]);
            } else if (shippingDayType == ShippingDayType.FBYShippingDayElvExtraDay) {
                // An absent elv_extra_days gives 7; a present but non-numeric value throws, is
                // caught below and yields -1.
                String s = shippingEstimate.containsKey("elv_extra_days") ? shippingEstimate.get("elv_extra_days") : "7";
                return Integer.parseInt(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    // Invite and earn feature
    private static JSONObject inviteLinkRule = null;

    /**
     * Returns the invite_earn text only when buyPhoto is true and the rule object has that key; a
     * null rule, buyPhoto false or a JSON read error all give an empty string.
     */
    public static String getInviteAndEarnRule(boolean buyPhoto) {
        if (null == inviteLinkRule) {
            return "";
        }
        if (buyPhoto && inviteLinkRule.has("invite_earn")) {
            try {
                return inviteLinkRule.getString("invite_earn");
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }
        else {
            return "";
        }
    }

    /**
     * Registers the price callback on MergeApiRequest before sending the merged request, asking
     * only for the preferences option; both flags are passed as false and apiCallback receives the
     * request outcome.
     */
    public static void requestUpdate(PriceLoadCallback priceCallback, ServerApi.ApiCallback apiCallback) {
        List<String> options = new ArrayList<>();
        options.add("preferences");
        MergeApiRequest.getInstance().setPreferences(priceCallback);
        MergeApiRequest.getInstance().requestMerged(false, false, options, apiCallback);
    }

    /**
     * Order matters: preferences are applied first, so non_holiday and the preload and consts data
     * are in place before holiday, price and product loading start. Called with fromServer false
     * when restoring the backup file, which keeps that file from being rewritten with its own
     * contents.
     */
    public static void onUpdateSuccess(boolean fromServer, JSONObject prefs, PriceLoadCallback priceCallback) {
        applyServerPreferences(fromServer, prefs);
        if (!LegacyUtils.optBoolean(prefs, DeveloperPreferences.nonHolidayKey, false)) {
            HolidayCardPriceLoader.update();
            // The observer is added before updateFromServer so it cannot miss the result, and it
            // removes itself after caching images, so a successful template load is handled once.
            // Each holiday-enabled update adds another observer.
            MDHolidayCardTemplateManager.getInstance().addObserver(new MDHolidayCardTemplateManager.IHolidayCardTemplateObserver() {
                @Override
                public void LayoutTemplateSucceeded() {
                    final MDHolidayCardTemplateManager.IHolidayCardTemplateObserver observer = this;
                    // Image caching runs on a new thread so the observer callback returns at once.
                    // Removal happens only after caching ends, and a failed load leaves the
                    // observer registered, since LayoutTemplateFailed only logs.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            MDHolidayCardTemplateManager.getInstance().cacheAllTemplateImage();
                            MDHolidayCardTemplateManager.getInstance().removeObserver(observer);
                        }
                    }.start();
                }
                @Override
                public void LayoutTemplateFailed(final String errMsg) {
                    ScreenLog.debug("zzzzz","StartActivity--->LayoutTemplateFailed, TemplateFailed!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
            });
            MDHolidayCardTemplateManager.getInstance().updateFromServer();
        }

        // parse price configuration
        Price.getInstance().loadPrices(priceCallback);

        // Prices load on every call, but site products are fetched only while the registry is
        // empty, so later updates reuse the products already parsed or restored.
        if (UpsellProductRegistry.getInstance().hasProducts()) {
            return;
        }

        // The callback parses the product JSON and saves it for later runs, then applies the same
        // preload and consts handling that applyServerPreferences uses, reading them from the
        // products response. onError ignores failures, so isReady stays false until a later fetch
        // succeeds.
        ServerApi.getsInstance().getSiteProducts(new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A response without result true is ignored entirely, including its preload and
                // consts parts.
                if (!response.optBoolean("result")) {
                    return;
                }

                // Parsing comes before saving, so a product object that fails to parse throws
                // before it is written to the cache.
                if (response.has(DeveloperPreferences.productsKey)) {
                    try {
                        JSONObject json = response.getJSONObject(DeveloperPreferences.productsKey);
                        // parse the product information
                        UpsellProductRegistry.getInstance().parseProducts(json);
                        // write to cache
                        UpsellProductRegistry.getInstance().saveProducts(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Device string chosen as in applyServerPreferences; when the preload object lacks
                // an array for this device, preloadArray is set to null.
                if (response.has(DeveloperPreferences.preloadKey)) {
                    DeviceUtils.DeviceType deviceType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                    String deviceStr;
                    switch (deviceType) {
                        case PHONE_1x2:
                            deviceStr = "aspect_ratio_2";
                            break;
                        case PAD_3x4:
                            deviceStr = "ipad";
                            break;
                        default:
                            deviceStr = "other";
                            break;
                    }

                    try {
                        JSONObject preloadObj = response.optJSONObject(DeveloperPreferences.preloadKey);
                        if (preloadObj != null) {
                            preloadArray = preloadObj.optJSONArray(deviceStr);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Each consts entry is written in its own try block, so one failure does not stop
                // the rest. A value is written only when it differs from the stored one, and an
                // entry missing from consts resets a differing stored value to the localized
                // default.
                if (response.has(DeveloperPreferences.constsKey)) {
                    JSONObject constsObj = response.optJSONObject(DeveloperPreferences.constsKey);
                    try {
                        // update hc banner name
                        String hcName = constsObj.optString(hcNameKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_RESTORE_HOLIDAY_CART));
                        // The comparison uses the same localized fallback on both sides, so with
                        // nothing stored and no server value nothing is written.
                        if (!AppPreferences.instance().getString(hcNameKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_RESTORE_HOLIDAY_CART)).equals(hcName)) {
                            AppPreferences.instance().putString(hcNameKey, hcName);
                        }
                    } catch (Exception exp) {
                    }

                    try {
                        // update hc dialog title
                        String hcTitle = constsObj.optString(hcDialogTitleKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_HC_HOLIDAYCARD));
                        if (!AppPreferences.instance().getString(hcDialogTitleKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_HC_HOLIDAYCARD)).equals(hcTitle)) {
                            AppPreferences.instance().putString(hcDialogTitleKey, hcTitle);
                        }
                    } catch (Exception exp) {
                    }

                    try {
                        // update hc dialog message
                        String hcMessage = constsObj.optString(hcDialogMessageKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_HC_HOLIDAYCARD).toLowerCase());
                        if (!AppPreferences.instance().getString(hcDialogMessageKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_HC_HOLIDAYCARD).toLowerCase()).equals(hcMessage)) {
                            AppPreferences.instance().putString(hcDialogMessageKey, hcMessage);
                        }
                    } catch (Exception exp) {
                    }

                    // update mug drawer item name
                    try {
                        String mugName = constsObj.optString(mugDrawerItemName, PurpleRainApp.getLastInstance().getString(R.string.TXT_MUG));
                        if (!AppPreferences.instance().getString(mugDrawerItemName, PurpleRainApp.getLastInstance().getString(R.string.TXT_MUG)).equals(mugName)) {
                            AppPreferences.instance().putString(mugDrawerItemName, mugName);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onError(JSONObject errorResponse) {
            }
        });
    }

    /**
     * Failures change nothing here; values from earlier applies or the backup file remain in
     * effect.
     */
    public static void onUpdateFailed(JSONObject error) {
    }

    /**
     * Parses one preferences object into statics and AppPreferences. When their key is absent,
     * some settings reset to a default: amplitude on, firebase and appsflyer not disabled, email
     * check off, select style disabled, 3DS off, both promo toggles off, live chat off, crafty
     * clicks off, remind off, invite rule null, cancel reasons null, order AOV empty. Others keep
     * their previous value: password rules, upload URLs, conduct policy, sweepstakes, shipping
     * estimate, block lists, payment methods, drawer list, rewards welcome image. A null prefs does nothing.
     */
    private static void applyServerPreferences(boolean fromServer, JSONObject prefs) {
        // Restored or fetched data may be null; returning at once leaves every setting as it was
        // and preferencesLoaded unchanged.
        if (prefs == null) {
            return;
        }
        // Only JSONException is caught here. A get call on a missing or mistyped value, such as
        // blockZips not being an array, ends the rest of the method, so this call does not set
        // preferencesLoaded and writes nothing to the backup file.
        try {
            // Banner blocks are stored as JSON text, and a missing key removes the stored copy, so
            // a block the server withdraws leaves nothing behind.
            if (prefs.has("banners_on_home")) {
                JSONObject homeBanner = prefs.optJSONObject("banners_on_home");
                AppPreferences.instance().putString("homeBanner", homeBanner.toString());
            } else {
                AppPreferences.instance().remove("homeBanner");
            }

            if (prefs.has("banners_on_order_page")) {
                JSONObject orderBanner = prefs.optJSONObject("banners_on_order_page");
                AppPreferences.instance().putString("banners_on_order_page", orderBanner.toString());
            } else {
                AppPreferences.instance().remove("banners_on_order_page");
            }

            if (prefs.has("banners_on_contact_page")) {
                JSONObject bannerContact = prefs.optJSONObject("banners_on_contact_page");
                AppPreferences.instance().putString("banners_on_contact_page", bannerContact.toString());
            } else {
                AppPreferences.instance().remove("banners_on_contact_page");
            }

            if (prefs.has("none_bleed_option")) {
                JSONObject bannerContact = prefs.optJSONObject("none_bleed_option");
                AppPreferences.instance().putString("none_bleed_option", bannerContact.toString());
            } else {
                AppPreferences.instance().remove("none_bleed_option");
            }
            // The broadcast goes out after all four banner entries are stored, so receivers of
            // showHomeBanner read the new values; it is sent on each apply that gets this far,
            // even when no banner changed.
            Intent intent = new Intent();
            intent.setAction("showHomeBanner");
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);

            // The field is replaced directly; when the key is absent the stored copy is removed
            // too, so getAbTestJsonObject finds nothing to reload and returns null.
            abTestJson = prefs.optJSONObject("ab_test");
            if (abTestJson != null) {
                AppPreferences.instance().putString("preference_ab_test", abTestJson.toString());

            } else {
                AppPreferences.instance().remove("preference_ab_test");
            }

            // Reassigned unconditionally, so an object without list_cancel_reason clears the list
            // to null.
            cancelReasons = prefs.optJSONArray("list_cancel_reason");

            if(prefs.has("passwordRequirement")){
                passwordRequirement = prefs.optJSONArray("passwordRequirement");
            }

            ThirdPartLoginConfig.INSTANCE.updateFromJson(prefs);

            if(prefs.has("passwordRequirementErrMsg")){
                passwordRequirementErrMsg = prefs.optString("passwordRequirementErrMsg");
            }

            if(prefs.has("passwordRequirementMin")){
                passwordRequirementMin = prefs.optInt("passwordRequirementMin");
            }

            // setAmplitudeEnable also switches AnalyticsTracker, so a missing key turns tracking
            // back on rather than keeping an earlier off.
            if (prefs.has("switch_amplitude")) {
                setAmplitudeEnable(LegacyUtils.optBoolean(prefs, "switch_amplitude", true));
            } else {
                setAmplitudeEnable(true);
            }

            TwitterConfig.update(prefs);

            // Missing keys reset Firebase and AppsFlyer to not disabled; setClientFirebaseDisable
            // turns collection on again in that case.
            if (prefs.has("client_firebase_disable")) {
                setClientFirebaseDisable(LegacyUtils.optBoolean(prefs, "client_firebase_disable", false));
            } else {
                setClientFirebaseDisable(false);
            }

            if (prefs.has("client_appsflyer_disable")) {
                setClientAppsFlyerDisable(LegacyUtils.optBoolean(prefs, "client_appsflyer_disable", false));
            } else {
                setClientAppsFlyerDisable(false);
            }

            // Written only when present, so an omitted key keeps the last stored value;
            // isClientAppsFlyerPurchaseEventEnable returns it, true before any is stored, unless
            // AppsFlyer is disabled.
            if (prefs.has("client_appsflyer_s2s_disable")) {
                AppPreferences.instance().putBoolean("client_appsflyer_s2s_disable", LegacyUtils.optBoolean(prefs, "client_appsflyer_s2s_disable", true));
            }

            // Add email validation
            if (prefs.has("email_check_switch")) {
                setToggleEmailCheck(LegacyUtils.optBoolean(prefs, "email_check_switch", false));
            } else {
                setToggleEmailCheck(false);
            }

            // Select style is stored as disabled when the server says nothing, the reverse of the
            // other client switches.
            if (prefs.has("client_selectstyle_disable")) {
                setClientSelectStyleDisable(LegacyUtils.optBoolean(prefs, "client_selectstyle_disable", true));
            } else {
                setClientSelectStyleDisable(true);
            }

            if (prefs.has("switch_3ds")) {
                set3DSEnabled(LegacyUtils.optBoolean(prefs, "switch_3ds", false));
            } else {
                set3DSEnabled(false);
            }

            // Read without a has check, so every apply sets live chat from the server value or
            // false.
            liveChatEnabled = LegacyUtils.optBoolean(prefs, "switch_enable_livechat", false);

            // The server sends an int and only 1 enables the toggle, so 0, 2 or a missing key all
            // store false.
            if (prefs.has("toggle_promo_code")) {
                setTogglePromoCode(prefs.optInt("toggle_promo_code", 0));
            } else {
                setTogglePromoCode(0);
            }

            if (prefs.has("pcu_toggle_promo_code")) {
                setPCUTogglePromoCode(prefs.optInt("pcu_toggle_promo_code", 0));
            } else {
                setPCUTogglePromoCode(0);
            }

            if (prefs.has("live_chat_group_id")) {
                AppPreferences.instance().putString("live_chat_group_id", prefs.optString("live_chat_group_id"));
            }

            if (prefs.has("pb_live_chat_group_id")) {
                AppPreferences.instance().putString("pb_live_chat_group_id", prefs.optString("pb_live_chat_group_id"));
            }

            if (prefs.has("reward_welcome_url")) {
                AppPreferences.instance().putString("reward_welcome_url", prefs.optString("reward_welcome_url"));
            }

            // Business address support follows the server on every apply, false when absent.
            AddressManager.getInstance().setBusinessAddressEnabled(LegacyUtils.optBoolean(prefs, "ss_business_address", false));

            // These flags are rewritten on every apply; a missing key stores false, overriding the
            // getters' default of true.
            AppPreferences.instance().putBoolean(ccLuhnTestEnabled, LegacyUtils.optBoolean(prefs, ccLuhnTestEnabled, false));
            AppPreferences.instance().putBoolean(showPbLinkInDrawer, LegacyUtils.optBoolean(prefs, showPbLinkInDrawer, false));
            AppPreferences.instance().putBoolean(showFcLinkInDrawer, LegacyUtils.optBoolean(prefs, showFcLinkInDrawer, false));

            AppPreferences.instance().putBoolean(showFpLinkInDrawer, LegacyUtils.optBoolean(prefs, showFpLinkInDrawer, false));
            AppPreferences.instance().putBoolean(showInkLinkInDrawer, LegacyUtils.optBoolean(prefs, showInkLinkInDrawer, false));
            AppPreferences.instance().putBoolean(showGiftLinkInDrawer, LegacyUtils.optBoolean(prefs, showGiftLinkInDrawer, false));

            AppPreferences.instance().putInt(showRateDays, prefs.optInt(showRateDays, 14));
            AppPreferences.instance().putBoolean(isFridaySaleMydealsBanner, LegacyUtils.optBoolean(prefs, isFridaySaleMydealsBanner, false));
            // Called after the Friday flag is stored so DealsManager receives the new value; its
            // return value is not used here.
            displayMyDealsSalesBanner();
            //--------------------------------------------------------------------------
            // Smarty Streets related
            //--------------------------------------------------------------------------
            AppPreferences.instance().putBoolean(writeSmartyStreetsLog, LegacyUtils.optBoolean(prefs, writeSmartyStreetsLog, true));
            // A missing key stores true, so address checks run by default; see enableSmartystreets
            // for the local override.
            AppPreferences.instance().putBoolean(checkSmartyStreetsApi, LegacyUtils.optBoolean(prefs, checkSmartyStreetsApi, true));

            AppPreferences.instance().putBoolean(smartyStreetsFreeformEnable, LegacyUtils.optBoolean(prefs, smartyStreetsFreeformEnable, false));
            /* Face detection purposes */
            setFaceDetectionEnabled(LegacyUtils.optBoolean(prefs, Cart.fpFaceDetectionKey, false));

            AppPreferences.instance().putBoolean(showPbLinkInMyOrder, LegacyUtils.optBoolean(prefs, showPbLinkInMyOrder, false));
            AppPreferences.instance().putBoolean(showFpLinkInMyOrder, LegacyUtils.optBoolean(prefs, showFpLinkInMyOrder, false));
            AppPreferences.instance().putBoolean(showInkLinkInMyOrder, LegacyUtils.optBoolean(prefs, showInkLinkInMyOrder, false));
            AppPreferences.instance().putBoolean(showFcLinkInMyOrder, LegacyUtils.optBoolean(prefs, showFcLinkInMyOrder, false));
            AppPreferences.instance().putBoolean(showGiftLinkInMyOrder, LegacyUtils.optBoolean(prefs, showGiftLinkInMyOrder, false));

            // The has check plus the non-empty check mean an empty server string leaves the stored
            // link untouched, so the getters keep returning the previous link or the region
            // default.
            if (prefs.has(pbLinkKey) && !TextUtils.isEmpty(prefs.optString(pbLinkKey))) {
                AppPreferences.instance().putString(pbLinkKey, prefs.optString(pbLinkKey));
            }
            if (prefs.has(fpLinkKey) && !TextUtils.isEmpty(prefs.optString(fpLinkKey))) {
                AppPreferences.instance().putString(fpLinkKey, prefs.optString(fpLinkKey));
            }
            if (prefs.has(fcLinkKey) && !TextUtils.isEmpty(prefs.optString(fcLinkKey))) {
                AppPreferences.instance().putString(fcLinkKey, prefs.optString(fcLinkKey));
            }
            if (prefs.has(inkLinkKey) && !TextUtils.isEmpty(prefs.optString(inkLinkKey))) {
                AppPreferences.instance().putString(inkLinkKey, prefs.optString(inkLinkKey));
            }
            if (prefs.has(giftLinkKey) && !TextUtils.isEmpty(prefs.optString(giftLinkKey))) {
                AppPreferences.instance().putString(giftLinkKey, prefs.optString(giftLinkKey));
            }

            //For My orders
            if (prefs.has(pbLinkMyOrderKey) && !TextUtils.isEmpty(prefs.optString(pbLinkMyOrderKey))) {
                AppPreferences.instance().putString(pbLinkMyOrderKey, prefs.optString(pbLinkMyOrderKey));
            }
            if (prefs.has(fpLinkMyOrderKey) && !TextUtils.isEmpty(prefs.optString(fpLinkMyOrderKey))) {
                AppPreferences.instance().putString(fpLinkMyOrderKey, prefs.optString(fpLinkMyOrderKey));
            }
            if (prefs.has(inkLinkMyOrderKey) && !TextUtils.isEmpty(prefs.optString(inkLinkMyOrderKey))) {
                AppPreferences.instance().putString(inkLinkMyOrderKey, prefs.optString(inkLinkMyOrderKey));
            }
            if (prefs.has(giftLinkMyOrderKey) && !TextUtils.isEmpty(prefs.optString(giftLinkMyOrderKey))) {
                AppPreferences.instance().putString(giftLinkMyOrderKey, prefs.optString(giftLinkMyOrderKey));
            }
            if (prefs.has(fcLinkMyOrderKey) && !TextUtils.isEmpty(prefs.optString(fcLinkMyOrderKey))) {
                AppPreferences.instance().putString(fcLinkMyOrderKey, prefs.optString(fcLinkMyOrderKey));
            }

            if (prefs.has(pbMyOrderKey) && !TextUtils.isEmpty(prefs.optString(pbMyOrderKey))) {
                AppPreferences.instance().putString(pbMyOrderKey, prefs.optString(pbMyOrderKey));
            }
            if (prefs.has(fpMyOrderKey) && !TextUtils.isEmpty(prefs.optString(fpMyOrderKey))) {
                AppPreferences.instance().putString(fpMyOrderKey, prefs.optString(fpMyOrderKey));
            }
            if (prefs.has(fcMyOrderKey) && !TextUtils.isEmpty(prefs.optString(fcMyOrderKey))) {
                AppPreferences.instance().putString(fcMyOrderKey, prefs.optString(fcMyOrderKey));
            }
            if (prefs.has(inkMyOrderKey) && !TextUtils.isEmpty(prefs.optString(inkMyOrderKey))) {
                AppPreferences.instance().putString(inkMyOrderKey, prefs.optString(inkMyOrderKey));
            }
            if (prefs.has(giftMyOrderKey) && !TextUtils.isEmpty(prefs.optString(giftMyOrderKey))) {
                AppPreferences.instance().putString(giftMyOrderKey, prefs.optString(giftMyOrderKey));
            }

            // getMyDealsSalesBanner is called for its side effect of passing the stored tag to
            // DealsManager.
            if (prefs.has(fridaySaleMydealsBannerKey)) {
                AppPreferences.instance().putString(fridaySaleMydealsBannerKey, prefs.optString(fridaySaleMydealsBannerKey));
                getMyDealsSalesBanner();
            }



            HashMap<String, SortedMap<Integer, Float>> priceTablesLocal = new HashMap<>();
            // Passes the raw version string to VersionChecker only when present.
            if (prefs.has(minimalVersionKey)) {
                String minimalVersionStr = prefs.optString(minimalVersionKey);
                VersionChecker.setSupportedMininumVersion(minimalVersionStr);
            }
            if (prefs.has(spaceColorKey)) {
                spaceColor = prefs.optString(spaceColorKey, "#000000");
            }

            // Missing keys keep the stored counts instead of resetting them to 2 and 10.
            if (prefs.has("LocalUploadNum")) {
                setLocalUploadNumber(prefs.optInt("LocalUploadNum"));
            }

            if (prefs.has("ServerUploadNum")) {
                setServerUploadNumber(prefs.optInt("ServerUploadNum"));
            }
            // A new map replaces the old one, so ship types the server drops are no longer found
            // by getShippingDay.
            if (prefs.has(shippingEstimateKey)) {
                JSONObject shipEstimate = prefs.optJSONObject(shippingEstimateKey);
                shippingEstimate = new HashMap<>();
                JSONArray names = shipEstimate.names();
                for (int i = 0; i < names.length(); i++) {
                    String shipType = (String) names.get(i);
                    String days = shipEstimate.getString(shipType);
                    shippingEstimate.put(shipType, days);
                }
            }

            // Layout templates, and the select banners further down, are updated only while the
            // select_photo_layout2 test is on its baseline; other variations keep the lists from
            // before.
            if (FPABTest.isVariationBaseline("select_photo_layout2")) {
                updateLayoutTemplate(prefs);
            }

            // A JSONException from getJSONObject is swallowed here, unlike most keys, so a
            // malformed addressLimits does not stop the rest of the apply.
            if (prefs.has(addressLimitsKey)) {
                try {
                    JSONObject addressLimitObj = prefs.getJSONObject(addressLimitsKey);
                    if (addressLimitObj != null && addressLimitObj.length() > 0) {
                        addressLimits = new HashMap<>();
                        JSONArray names = addressLimitObj.names();
                        for (int i = 0; i < names.length(); i++) {
                            try {
                                String addressFieldName = (String) names.get(i);
                                // Integer.decode accepts hex and octal forms, so 35 gives 35, 0x20
                                // gives 32 and 040 gives 32; an entry that fails to parse is
                                // skipped and the others are kept.
                                Integer limit = Integer.decode(addressLimitObj.getString(addressFieldName));
                                addressLimits.put(addressFieldName, limit);
                            } catch (Exception exp) {
                                exp.printStackTrace();
                            }
                        }
                    }
                } catch (Exception exp) {
                }
            }

            // Rebuilt from scratch when present; getJSONArray and getString throw on a wrong type,
            // which ends the apply through the outer catch.
            if (prefs.has(blockZipsKey)) {
                JSONArray blockZipsJsonArray = prefs.getJSONArray(blockZipsKey);
                blockZips = new ArrayList<>();
                for (int i = 0; i < blockZipsJsonArray.length(); i++) {
                    String blockZip = blockZipsJsonArray.getString(i);
                    blockZips.add(blockZip);
                }
            }

            // The field is assigned from optJSONObject, so a value that is not an object passes
            // null to AddressManager.
            if (prefs.has("country_list")) {
                try {
                    countryList = prefs.optJSONObject("country_list");
                    AddressManager.getInstance().setCountryList(countryList);
                } catch (Exception e) {
                    AddressManager.getInstance().setCountryList(null);
                }
            }

            // optJSONArray means a missing or non-array value keeps the previous list; an element
            // that is not an object throws and ends the apply.
            JSONArray blockAddressJsonArray = prefs.optJSONArray(blockAddressKey);
            if (blockAddressJsonArray != null) {
                blockAddresses = new ArrayList<>();
                for (int i = 0; i < blockAddressJsonArray.length(); i++) {
                    JSONObject blockAddress = blockAddressJsonArray.getJSONObject(i);
                    blockAddresses.add(blockAddress);
                }
            }

            if(prefs.has(paymentMethodsKey)){
                JSONArray paymentMethodsJsonArray = prefs.getJSONArray(paymentMethodsKey);
                paymentMethods = new ArrayList<>();
                for(int i = 0; i < paymentMethodsJsonArray.length(); i++){
                    String paymentMethod = paymentMethodsJsonArray.getString(i).toLowerCase();
                    paymentMethods.add(paymentMethod);
                }
            }

            // When absent, klarnaSwitchValue keeps its value, which starts as bt; getString throws
            // on a null value, ending the apply.
            if (prefs.has(klarnaSwitchKey)) {
                klarnaSwitchValue = prefs.getString(klarnaSwitchKey);
            }
            // Sofort runs as a web checkout with the "bc" provider, as a Braintree local payment otherwise.
            sofortProvider = prefs.optString("sofort_provider", sofortProvider);

            // Only a non-empty array replaces the drawer; an empty or missing array keeps both the
            // stored string and the in-memory items.
            JSONArray drawerItemsArray = prefs.optJSONArray("drawer_list");

            if (drawerItemsArray != null && drawerItemsArray.length() > 0) {
                AppPreferences.instance().putString("drawer_list", drawerItemsArray.toString());
                saveDrawerItems(drawerItemsArray);
            }


            if (prefs.has("enable_etus_all_addresses")) {
                enableEtusAllAddresses = LegacyUtils.optBoolean(prefs, "enable_etus_all_addresses", false);
            }


            // Reset to false whenever the remind key is missing.
            remind10PhotosServer = LegacyUtils.optBoolean(prefs, remindKey, false);

            // The same object goes to AddressManager and to SmartyStreetsAPIHelper, so both hold
            // matching validation settings.
            if (prefs.has("address_validation_action")) {
                AddressManager.getInstance().setAddressValidationAction(prefs.optJSONObject("address_validation_action"));
                SmartyStreetsAPIHelper.getsInstance().updateAddressValidationMap(prefs.optJSONObject("address_validation_action"));
            }

            if (prefs.has("address_validation_dpv")) {
                AddressManager.getInstance().setAddressValidationDpv(prefs.optJSONObject("address_validation_dpv"));
                SmartyStreetsAPIHelper.getsInstance().updateAddressValidationDpvMap(prefs.optJSONObject("address_validation_dpv"));
            }

            if (prefs.has("upload_local_url")) {
                localUploadUrl = prefs.optString("upload_local_url");
            }

            if (prefs.has("upload_remote_url")) {
                remoteUploadUrl = prefs.optString("upload_remote_url");
            }

            priceTables = priceTablesLocal;

            // getJSONArray throws on a non-array value, ending the apply; the raw array is kept
            // and also converted into name-value pairs for AddressManager.
            if (prefs.has(radialReferralsKey)) {
                radialReferrals = prefs.getJSONArray(radialReferralsKey);

                List<NameValue> array = ReferralData.getKnownFromListByJson(radialReferrals);
                AddressManager.getInstance().setReferralList(array);
            }
            // A non-empty inAppMsg object is shown as a dialog. Expected shape: timestamp as a
            // decimal string, title, message, cancelButton, an optional block flag and a buttons
            // array of objects with name and url. Any parse error, including a stale timestamp, is
            // caught below and only logged.
            if (prefs.has(inAppMsgKey) && !prefs.get(inAppMsgKey).toString().isEmpty()) {
                try {
                    JSONObject inAppMsgObj = null;
                    inAppMsgObj = prefs.getJSONObject(inAppMsgKey);
                    String oldStamp = AppPreferences.instance().getString(timestampKey, "0");
                    String newStamp = inAppMsgObj.getString(timestampKey);
                    // a blocking message is shown even when its time stamp is not newer
                    boolean exitAppWhenDismissed = inAppMsgObj.has(blockKey) && inAppMsgObj.getBoolean(blockKey);
                    // With stored 5 and incoming 5 the message is refused; with incoming 6 it is
                    // shown and 6 is stored. A blocking message skips this test, so it is shown
                    // again on every apply that carries it.
                    if (Long.parseLong(newStamp) <= Long.parseLong(oldStamp) && !exitAppWhenDismissed) {
                        throw new IllegalArgumentException("In App message time stamp is not correct!");
                    }

                    // The stamp is saved before the dialog is built, so when there is no activity
                    // to show it on, the same message is not tried again unless it blocks.
                    AppPreferences.instance().putString(timestampKey, newStamp);
                    JSONArray tmpArray = inAppMsgObj.getJSONArray(buttonsKey);
                    // One slot more than the server buttons holds the cancel name; linkArray has
                    // the same length and its last slot stays null, meaning no link.
                    int buttonsLength = tmpArray.length() + 1;
                    final String[] buttonNameArray = new String[buttonsLength];
                    final String[] linkArray = new String[tmpArray.length() + 1];
                    for (int i = 0; i < tmpArray.length(); i++) {
                        buttonNameArray[i] = tmpArray.getJSONObject(i).getString(nameKey);
                        linkArray[i] = tmpArray.getJSONObject(i).getString(urlKey);
                    }

                    buttonNameArray[tmpArray.length()] = inAppMsgObj.getString(cancelButtonKey);
                    // Without a current activity the dialog is skipped.
                    Activity activity = FBYActivity.getLastPossibleActivity();
                    if (activity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setCancelable(false);
                        // Up to two server buttons fit the standard dialog buttons. Positive is
                        // button 0, neutral is button 1, and negative is always cancel. With zero
                        // server buttons only cancel is shown. Three or more switch to a list,
                        // headed by the message in place of the title.
                        if (buttonsLength <= 3) {
                            builder.setTitle(inAppMsgObj.getString(titleKey));
                            builder.setMessage(inAppMsgObj.getString(messageKey));
                            builder.setNegativeButton(buttonNameArray[buttonsLength - 1], new UpdateClickListener(exitAppWhenDismissed));
                            if (buttonsLength >= 2) {
                                builder.setPositiveButton(buttonNameArray[0], new UpdateClickListener(linkArray[0]));
                            }
                            if (buttonsLength == 3) {
                                builder.setNeutralButton(buttonNameArray[1], new UpdateClickListener(linkArray[1]));
                            }
                        } else {
                            builder.setTitle(inAppMsgObj.getString(messageKey));
                            // Tapping an item with a link opens it with ACTION_VIEW. With three
                            // server buttons the list has four items; item 3 is cancel with a null
                            // link, so it opens nothing.
                            builder.setItems(buttonNameArray, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (!(linkArray[which] == null)) {
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            String url = linkArray[which];
                                            i.setData(Uri.parse(url));
                                            try {
                                                activity.startActivity(i);
                                            } catch (Exception e) {
                                            }
                                        }
                                        // Only the last item, cancel, exits, and only for a
                                        // blocking message; for example item 3 of 4 with block
                                        // true calls System.exit(0).
                                        if ((which == linkArray.length - 1) && (exitAppWhenDismissed)) {
                                            System.exit(0);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // Showing is posted to the UI thread so this apply can run on any thread;
                        // a failure to show is ignored.
                        PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    builder.create().show();
                                } catch (Exception e) {

                                }
                            }
                        });
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            // getJSONObject throws on a value that is not an object, ending the apply.
            if (prefs.has(statesKey)) {
                AddressManager.getInstance().setStates(prefs.getJSONObject(statesKey));
            }
            if (prefs.has("font_list")) {
                FontManager.getInstance().updateFontList(prefs.optJSONArray("font_list"));
            }

            //-------------------------------------------------------------------------------------
            // load Text Slot preference data
            //-------------------------------------------------------------------------------------
            if (prefs.has("text_slot_preference")) {
                // A value that does not parse as a JSON object is skipped, leaving the previous
                // slot settings and their cached copy.
                String tmpStr = prefs.optString("text_slot_preference");
                try {
                    JSONObject tmpObj = new JSONObject(tmpStr);
                    textSlotPreference = tmpObj;
                    AppPreferences.instance().putString("text_slot_preference", textSlotPreference.toString());
                } catch (Exception e) {
                }
            }

            //-------------------------------------------------------------------------------------
            // load shape mask data
            //-------------------------------------------------------------------------------------
            if (prefs.has("shape_mask_list")) {
                // Kept in memory and cached as text so getShapeModelList can rebuild it in a later
                // run before the server answers.
                shapeMaskList = prefs.optJSONArray("shape_mask_list");
                if (shapeMaskList != null) {
                    AppPreferences.instance().putString("shape_mask_list", shapeMaskList.toString());
                }
            }

            // Reassigned on every apply; empty when order_aov is missing.
            orderAov = prefs.optString("order_aov");

            // Same device mapping as the products callback, aspect_ratio_2, ipad or other; an
            // object without this device's array sets preloadArray to null.
            if (prefs.has(preloadKey)) {

                DeviceUtils.DeviceType deviceType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                String deviceStr = "other";
                switch (deviceType) {
                    case PHONE_1x2:
                        deviceStr = "aspect_ratio_2";
                        break;
                    case PAD_3x4:
                        deviceStr = "ipad";
                        break;
                    default:
                        break;
                }
                try {
                    JSONObject preloadObj = prefs.optJSONObject(preloadKey);
                    if (preloadObj != null) {
                        preloadArray = preloadObj.optJSONArray(deviceStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Same consts handling as the site-products callback, applied here from the
            // preferences object, so whichever arrives later wins.
            if (prefs.has(DeveloperPreferences.constsKey)) {
                JSONObject constsObj = prefs.optJSONObject(DeveloperPreferences.constsKey);
                try {
                    // update hc banner name
                    String hcName = constsObj.optString(DeveloperPreferences.hcNameKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_RESTORE_HOLIDAY_CART));
                    if (!AppPreferences.instance().getString(DeveloperPreferences.hcNameKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_RESTORE_HOLIDAY_CART)).equals(hcName)) {
                        AppPreferences.instance().putString(DeveloperPreferences.hcNameKey, hcName);
                    }
                } catch (Exception exp) {
                }

                try {
                    // update hc dialog title
                    String hcTitle = constsObj.optString(DeveloperPreferences.hcDialogTitleKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_HC_HOLIDAYCARD));
                    if (!AppPreferences.instance().getString(DeveloperPreferences.hcDialogTitleKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_HC_HOLIDAYCARD)).equals(hcTitle)) {
                        AppPreferences.instance().putString(DeveloperPreferences.hcDialogTitleKey, hcTitle);
                    }
                } catch (Exception exp) {
                }

                try {
                    // update hc dialog message
                    String hcMessage = constsObj.optString(DeveloperPreferences.hcDialogMessageKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_HC_HOLIDAYCARD).toLowerCase());
                    if (!AppPreferences.instance().getString(DeveloperPreferences.hcDialogMessageKey, PurpleRainApp.getLastInstance().getString(R.string.TXT_HC_HOLIDAYCARD).toLowerCase()).equals(hcMessage)) {
                        AppPreferences.instance().putString(DeveloperPreferences.hcDialogMessageKey, hcMessage);
                    }
                } catch (Exception exp) {
                }

                try {
                    // update mug drawer item name
                    String mugName = constsObj.optString(DeveloperPreferences.mugDrawerItemName, PurpleRainApp.getLastInstance().getString(R.string.TXT_MUG));
                    if (!AppPreferences.instance().getString(DeveloperPreferences.mugDrawerItemName, PurpleRainApp.getLastInstance().getString(R.string.TXT_MUG)).equals(mugName)) {
                        AppPreferences.instance().putString(DeveloperPreferences.mugDrawerItemName, mugName);
                    }
                } catch (Exception e) {
                }
            }

            //-------------------------------------------------------------------------------------
            // photo sources
            //-------------------------------------------------------------------------------------
            if (prefs.has("photoSourceArray")) {
                // Only a non-empty array is cached and handed to FPLibManager; an empty array
                // still replaces the in-memory field.
                photoSources = prefs.optJSONArray("photoSourceArray");
                if (photoSources != null && photoSources.length() >= 1) {
                    AppPreferences.instance().putString("cached_photo_sources", photoSources.toString());
                    FPLibManager.getInstance().setJsonArray(photoSources);
                }
            }

            // ----------------------------------------------------------------
            // crafty clicks switch
            // ----------------------------------------------------------------
            if (prefs.has("switch_crafty_clicks")) {
                switchCraftyClicks = LegacyUtils.optBoolean(prefs, "switch_crafty_clicks", false);
            } else {
                switchCraftyClicks = false;
            }

            // ----------------------------------------------------------------
            // Conduct Policy switch and url
            // ----------------------------------------------------------------
            if (prefs.has("conduct_policy_switch")) {
                conductPolicyOn = LegacyUtils.optBoolean(prefs, "conduct_policy_switch", false);
            }

            if (prefs.has("conduct_policy_url")) {
                conductPolicyUrl = prefs.getString("conduct_policy_url");
            }


            // ----------------------------------------------------------------
            // Invite Link Rule
            // ----------------------------------------------------------------
            if (prefs.has("invite_link_rule")) {
                // Cleared to null when absent, which makes getInviteAndEarnRule return an empty
                // string; a value that is not an object throws and ends the apply.
                inviteLinkRule = prefs.getJSONObject("invite_link_rule");
            } else {
                inviteLinkRule = null;
            }

            // ----------------------------------------------------------------
            // correctional facility page
            // ----------------------------------------------------------------
            if (prefs.has("correctional_facility_page")) {
                AddressManager.getInstance().setCorrectionalFacilityPage(prefs.optJSONObject("correctional_facility_page"));
            }

            // ----------------------------------------------------------------
            // Sweepstakes Terms of Use switch and url
            // ----------------------------------------------------------------
            if (prefs.has("sweepstakes_tou_switch")) {
                sweepStakeSwitchOn = LegacyUtils.optBoolean(prefs, "sweepstakes_tou_switch", false);
            }
            if (prefs.has("sweepstakes_tou_url")) {
                sweepStakeTermsUrl = prefs.getString("sweepstakes_tou_url");
            }

            //--------------------------------------------------------------------------------------------
            // Update the slider configuration
            //--------------------------------------------------------------------------------------------
            PTSliderText.update(prefs.optJSONObject("sliders"));

            //--------------------------------------------------------------------------------------------
            // Update the banner configuration
            //--------------------------------------------------------------------------------------------
            if (FPABTest.isVariationBaseline("select_photo_layout2")) {
                PTBannerBase.update(prefs.optJSONObject("banners_on_select"));
            }

            // Set only after every earlier step completed without a JSONException; isReady and
            // restorePriceTable read it.
            preferencesLoaded = true;

            // PriceManager receives the whole object after the loaded flag is set.
            PriceManager.getInstance().updatePreferences(prefs);

            // only preferences fresh from the server are written to the backup file
            if (fromServer) {
                // The file is written on a pool thread, so this returns before the write finishes.
                writePreferenceFile(prefs);
            }
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public static void updateLayoutTemplate(JSONObject prefs) {
        if (prefs.has(selectLayoutListKey)) {
            JSONObject layoutListObj = prefs.optJSONObject(selectLayoutListKey);
            if (layoutListObj.has(templateListKey)) {
                JSONArray layoutTemplateArray = layoutListObj.optJSONArray(templateListKey);
                if (layoutTemplateArray != null) {
                    // Clearing happens only when the array is present, so a template_list that is
                    // not an array keeps the old templates.
                    templates.clear();
                    for (int i = 0; i < layoutTemplateArray.length(); ++i) {
                        JSONObject json = (JSONObject) layoutTemplateArray.opt(i);
                        LayoutTemplate template = LayoutTemplate.fromJson(json);
                        templates.add(template);
                    }
                }
                // The whole layout object is cached through LayoutManager only when at least one
                // template was parsed, so an empty server list does not replace the cached one.
                if (templates != null && templates.size() > 0) {
                    LayoutManager.getInstance().saveLayoutList(layoutListObj.toString());
                }
            }

            if (layoutListObj.has(tileSetLayoutListKey)) {
                JSONArray multiTilesTemplateArray = layoutListObj.optJSONArray(tileSetLayoutListKey);
                if (multiTilesTemplateArray != null) {
                    multiLayoutTemplates.clear();
                    for (int i = 0; i < multiTilesTemplateArray.length(); ++i) {
                        JSONObject json = (JSONObject) multiTilesTemplateArray.opt(i);
                        LayoutTemplate template = LayoutTemplate.fromJson(json);
                        multiLayoutTemplates.add(template);
                    }
                }
                if (multiLayoutTemplates != null && multiLayoutTemplates.size() > 0) {
                    LayoutManager.getInstance().saveLayoutList(layoutListObj.toString());
                }
            }
        }
    }

    /**
     * Rebuilds drawerList from the array and collects every non-empty icon URL, normal and tapped,
     * into one preload request.
     */
    private static void saveDrawerItems(JSONArray jsonArray) {
        drawerList.clear();
        JSONArray tempArray = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.optJSONObject(i);

            if (obj != null) {
                try {
                    DrawerItem drawerItem = new DrawerItem();
                    // An item without an id throws before it is added, so it is dropped; the other
                    // fields are optional and fall back to empty strings.
                    drawerItem.setId(obj.getString("id"));
                    drawerItem.setType(obj.optString("type"));
                    drawerItem.setIcon_url_new(obj.optString("icon_url_new"));
                    drawerItem.setIcon_url_tapped(obj.optString("icon_url_tapped"));
                    drawerItem.setText(obj.optString("text"));
                    drawerItem.setTarget_url(obj.optString("target_url"));

                    drawerList.add(drawerItem);
                    if (!TextUtils.isEmpty(drawerItem.getIcon_url_new())) {
                        tempArray.put(drawerItem.getIcon_url_new());
                    }
                    if (!TextUtils.isEmpty(drawerItem.getIcon_url_tapped())) {
                        tempArray.put(drawerItem.getIcon_url_tapped());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Preload runs even when no icon was collected, with an empty array.
        BannerLoader.getInstance().preloadBanners(tempArray);
    }

    /**
     * Picks a device-specific default image and returns the server's reward_welcome_url instead
     * once an apply has stored one; nothing in this class clears that stored URL.
     */
    public static String getRewardsWelcomeUrl() {
        DeviceUtils.DeviceType deviceType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
        String defaultImagePath = "http://cdn.photostore.example/images/backend/app_assets/reward_screen_0_iphone.jpg";
        switch (deviceType) {
            case PHONE_1x2:
                defaultImagePath = "http://cdn.photostore.example/images/backend/app_assets/reward_screen_0_aspect_ratio_2.jpg";
                break;
            case PAD_3x4:
                defaultImagePath = "http://cdn.photostore.example/images/backend/app_assets/reward_screen_0_ipad.jpg";
                break;
            default:
                defaultImagePath = "http://cdn.photostore.example/images/backend/app_assets/reward_screen_0_iphone.jpg";
                break;
        }
        return AppPreferences.instance().getString("reward_welcome_url", defaultImagePath);

    }

    /**
     * When the field is null, reloads it from the cached string; with nothing cached it stays null
     * and MDShapeItem.parseShapeList receives null.
     */
    public static ArrayList<MDShapeItem> getShapeModelList() {
        if (shapeMaskList == null) {
            try {
                String shapeString = AppPreferences.instance().getString("shape_mask_list", "");
                if (!TextUtils.isEmpty(shapeString)) {
                    shapeMaskList = new JSONArray(shapeString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return MDShapeItem.parseShapeList(shapeMaskList);
    }

    //-------------------------------------------------------------------------------------
    // face detection control
    //-------------------------------------------------------------------------------------
    public static boolean isFaceDetectionEnabled() {
        // Stored by setFaceDetectionEnabled on every apply from the key named by
        // Cart.fpFaceDetectionKey, false when absent.
        boolean result = false;
        result = AppPreferences.instance().getBoolean("FaceDetectionEnable", false);
        return result;
    }

    private static void setFaceDetectionEnabled(boolean enable) {
        AppPreferences.instance().putBoolean("FaceDetectionEnable", enable);
    }

    //-------------------------------------------------------------------------------------
    // space bkg color
    //-------------------------------------------------------------------------------------
    public static String getSpaceColor() {
        return spaceColor;
    }

    /**
     * The cached string is never null, since the default is empty; an empty or bad string fails to
     * parse and falls back to the in-memory textSlotPreference, which may itself be null.
     */
    public static TextSlotConfig getPTCaptionSlot() {
        try {
            String configString = AppPreferences.instance().getString("text_slot_preference", "");
            if (configString != null) {
                JSONObject obj = new JSONObject(configString);
                return new TextSlotConfig(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new TextSlotConfig(textSlotPreference);
    }

    /**
     * Default true only until the first apply stores a value for this key.
     */
    public static boolean showPBLinkInDrawer() {
        return AppPreferences.instance().getBoolean(showPbLinkInDrawer, true);
    }

    public static boolean showFCLinkInDrawer() {
        return AppPreferences.instance().getBoolean(showFcLinkInDrawer, true);
    }

    public static boolean showFPLinkInDrawer() {
        return AppPreferences.instance().getBoolean(showFpLinkInDrawer, true);
    }

    public static boolean showInkLinkInDrawer() {
        return AppPreferences.instance().getBoolean(showInkLinkInDrawer, true);
    }

    public static boolean showGiftLinkInDrawer() {
        return AppPreferences.instance().getBoolean(showGiftLinkInDrawer, true);
    }

    /**
     * The my-order flags follow the same rule: true before any apply, then the server value or
     * false.
     */
    public static boolean showPBLinkInMyOrder() {
        return AppPreferences.instance().getBoolean(showPbLinkInMyOrder, true);
    }

    public static boolean showFPLinkInMyOrder() {
        return AppPreferences.instance().getBoolean(showFpLinkInMyOrder, true);
    }

    public static boolean showFCLinkInMyOrder() {
        return AppPreferences.instance().getBoolean(showFcLinkInMyOrder, true);
    }

    public static boolean showInkLinkInMyOrder() {
        return AppPreferences.instance().getBoolean(showInkLinkInMyOrder, true);
    }

    public static boolean showGiftLinkInMyOrder() {
        return AppPreferences.instance().getBoolean(showGiftLinkInMyOrder, true);
    }

    /**
     * Empty string until the server has sent a non-empty link for this key.
     */
    public static String getGiftLinkInMyOrder() {
        return AppPreferences.instance().getString(giftLinkMyOrderKey, "");
    }

    public static String getPBLinkInMyOrder() {
        return AppPreferences.instance().getString(pbLinkMyOrderKey, "");
    }

    public static String getFPLinkInMyOrder() {
        return AppPreferences.instance().getString(fpLinkMyOrderKey, "");
    }

    public static String getFCLinkInMyOrder() {
        return AppPreferences.instance().getString(fcLinkMyOrderKey, "");
    }

    public static String getInkLinkInMyOrder() {
        return AppPreferences.instance().getString(inkLinkMyOrderKey, "");
    }

    public static JSONObject getmMugConfirmNoticeTexts() {
        return mugConfirmNoticeTexts;
    }

    //-------------------------------------------------------------------------------------
    // credit card luhn check switch
    //-------------------------------------------------------------------------------------
    public static boolean enableCreditCardLuhnCheck() {
        // The Luhn check runs only when neither local switch, DisableCCLuhnTest nor
        // DisableBraintree, is set and the server flag is true; either switch alone forces false.
        boolean disableLocalCCTest = AppPreferences.instance().getBoolean("DisableCCLuhnTest", false);
        boolean disableBraintree = AppPreferences.instance().getBoolean("DisableBraintree", false);
        return (!disableLocalCCTest && !disableBraintree) ? AppPreferences.instance().getBoolean(ccLuhnTestEnabled, false) : false;
    }

    /**
     * Pushes the stored flag into DealsManager each time it is called, then returns the same flag.
     */
    public static boolean displayMyDealsSalesBanner() {
        DealsManager.getInstance().setEnabled(AppPreferences.instance().getBoolean(isFridaySaleMydealsBanner, false));
        return AppPreferences.instance().getBoolean(isFridaySaleMydealsBanner, false);
    }

    /**
     * Also updates DealsManager's source tag from the stored value; an unset key gives an empty
     * tag.
     */
    public static String getMyDealsSalesBanner() {
        DealsManager.getInstance().setSourceTag(AppPreferences.instance().getString(fridaySaleMydealsBannerKey, ""));
        return AppPreferences.instance().getString(fridaySaleMydealsBannerKey, "");
    }

    //-------------------------------------------------------------------------------------
    // ab test json object
    //-------------------------------------------------------------------------------------
    private static JSONObject abTestJson;

    /**
     * Reloads from the cached text only while the field is null, so after the first success the
     * in-memory object is returned even if the stored copy changes.
     */
    public static JSONObject getAbTestJsonObject() {
        loadAbTestJson();
        return abTestJson;
    }

    private static void loadAbTestJson() {
        if (abTestJson == null) {
            String jsonStr = AppPreferences.instance().getString("preference_ab_test", "");
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    abTestJson = new JSONObject(jsonStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //---------------------------------------------------------------------------
    // promo code toggle
    //---------------------------------------------------------------------------
    public static boolean getTogglePromoCode() {
        // Stored as a boolean converted from the server's int by setTogglePromoCode.
        return AppPreferences.instance().getBoolean("toggle_promo_code", false);
    }

    public static void setTogglePromoCode(int value) {
        AppPreferences.instance().putBoolean("toggle_promo_code", (value == 1));
    }

    public static boolean getPCUTogglePromoCode() {
        return AppPreferences.instance().getBoolean("pcu_toggle_promo_code", false);
    }

    public static void setPCUTogglePromoCode(int value) {
        AppPreferences.instance().putBoolean("pcu_toggle_promo_code", (value == 1));
    }

    //---------------------------------------------------------------------------
    // live chat feature
    //---------------------------------------------------------------------------
    public static boolean liveChatEnabled = false;

    /**
     * Falls back to the region's group id from RegionHelper until the server supplies one; a
     * stored value is not cleared when later omitted.
     */
    public static String getPTLiveChatId() {
        return AppPreferences.instance().getString("live_chat_group_id", RegionHelper.getString(R.string.live_chat_group_id));
    }

    //---------------------------------------------------------
    // CLIENT FIREBASE DISABLE PREFERENCE
    //---------------------------------------------------------
    public static boolean isClientFirebaseDisable() {
        return AppPreferences.instance().getBoolean("client_firebase_disable", false);
    }

    /**
     * Collection is switched off only on a change from enabled to disabled, and switched on
     * whenever disable is false. The old flag is read before the new one is stored, so these steps
     * must stay in this order.
     */
    public static void setClientFirebaseDisable(boolean disable) {
        if (!isClientFirebaseDisable() && disable) {
            FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setAnalyticsCollectionEnabled(false);
        }
        if (!disable) {
            FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setAnalyticsCollectionEnabled(true);
        }
        AppPreferences.instance().putBoolean("client_firebase_disable", disable);
    }

    //---------------------------------------------------------
    // CLIENT APPSFLYER DISABLE PREFERENCE
    //---------------------------------------------------------
    public static boolean isClientAppsFlyerDisable() {
        return AppPreferences.instance().getBoolean("client_appsflyer_disable", false);
    }

    /**
     * Returns false while AppsFlyer is disabled; otherwise the value stored under
     * client_appsflyer_s2s_disable, true by default.
     */
    public static boolean isClientAppsFlyerPurchaseEventEnable(){
        if(isClientAppsFlyerDisable()){
            return false;
        }
        return AppPreferences.instance().getBoolean("client_appsflyer_s2s_disable", true);
    }

    // ----------------------------------------------------------------
    // set the Amplitude event track enable flag, set when Backend returns the
    // config data. By default the value is set to true.
    // ----------------------------------------------------------------
    public static void setAmplitudeEnable(boolean enable) {
        // The tracker is switched before the flag is stored; isAmplitudeEnable reads the stored
        // flag, true by default.
        AnalyticsTracker.setAmplitudeTrackOpen(enable);
        AppPreferences.instance().putBoolean("switch_amplitude", enable);
    }

    public static boolean isAmplitudeEnable() {
        return AppPreferences.instance().getBoolean("switch_amplitude", true);
    }

    /**
     * anonymizeUser(true) is called only on a change from enabled to disabled; setting disable to
     * false only stores the flag.
     */
    public static void setClientAppsFlyerDisable(boolean disable) {
        if (!isClientAppsFlyerDisable() && disable) {
            if (AppsFlyerLib.getInstance() != null) {
                AppsFlyerLib.getInstance().anonymizeUser(disable);
            }
        }

        AppPreferences.instance().putBoolean("client_appsflyer_disable", disable);
    }

    //-----------------------------------------------------
    // CLIENT SELECT STYLE DISABLE PREFERENCE
    //-----------------------------------------------------



    public static boolean isClientSelectStyleDisable() {
        // Reads as disabled when nothing is stored yet.
        boolean selectMyStyleCfgFromServerDisable = AppPreferences.instance().getBoolean("client_selectstyle_disable", true);
        if (selectMyStyleCfgFromServerDisable) {

            return true;
        }

        return false;
    }

    public static void setClientSelectStyleDisable(boolean disable) {
        isClientSelectStyleDisable();
        AppPreferences.instance().putBoolean("client_selectstyle_disable", disable);
    }

    /**
     * Always false in the US region regardless of the stored switch; elsewhere the server's
     * switch_3ds, false by default.
     */
    public static boolean is3DSEnabled() {
        if (RegionHelper.isUS()) {
            return false;
        }

        return AppPreferences.instance().getBoolean("switch_3ds", false);
    }

    public static void set3DSEnabled(boolean enable) {
        AppPreferences.instance().putBoolean("switch_3ds", enable);
    }

    public static String getPBLink() {
        return AppPreferences.instance().getString(pbLinkKey, RegionHelper.getDefaultPBLinkClassifiedByLocale());
    }

    /**
     * Reads the key held in Price.fcLinkKey, not this class's fcLinkKey, and falls back to the
     * region default FC link.
     */
    public static String getFCLink() {
        return AppPreferences.instance().getString(Price.fcLinkKey, RegionHelper.getDefaultFCLinkClassifiedByLocale());
    }

    public static String getInkLink() {
        return AppPreferences.instance().getString(inkLinkKey, RegionHelper.getDefaultINKLinkClassifiedByLocale());
    }

    public static String getFPlink() {
        return AppPreferences.instance().getString(fpLinkKey, RegionHelper.getDefaultFPLinkClassifiedByLocale());
    }

    public static String getFGPCALink() {
        return AppPreferences.instance().getString(giftLinkKey, RegionHelper.getDefaultFGLinkClassifiedByLocale());
    }

    //Add Email validation
    public static void setToggleEmailCheck(boolean bBoolean) {
        AppPreferences.instance().putBoolean("email_check_switch", bBoolean);
    }

    public static boolean getToggleEmailCheck() {
        return AppPreferences.instance().getBoolean("email_check_switch", false);
    }

    /**
     * Local debug switch; when true, enableSmartystreets returns false whatever the server sent.
     */
    public static void setDisableSmartyStreetsFeature(boolean bBoolean) {
        AppPreferences.instance().putBoolean(debugDisableSmartyStreets, bBoolean);
    }

    /**
     * Address correction runs while the server's check_smartystreets_api allows it and the
     * developer menu has not turned it off.
     */
    public static boolean enableSmartystreets() {
        return AppPreferences.instance().getBoolean(checkSmartyStreetsApi, true)
                && !AppPreferences.instance().getBoolean(debugDisableSmartyStreets, false);
    }

    //-------------------------------------------------------------------------------------
    // restore preferences from the backup file
    //-------------------------------------------------------------------------------------
    public static void restorePriceTable() {
        // Reads the current locale's backup on a pool thread and applies it on the UI thread. A
        // missing file does nothing; a file that is not valid JSON is logged and ignored.
        ThreadPool.execute(new Runnable() {
            public void run() {
                File file = new File(getPreferenceFilePath());
                if (file.exists()) {
                    FileInputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(file);
                        // Reading holds the class lock, the same lock writePreferenceFile holds
                        // while writing, so a read does not interleave with a write from this
                        // class.
                        synchronized (DeveloperPreferences.class) {
                            String preferenceData = IOUtils.toString(inputStream);
                            final JSONObject prefs = new JSONObject(preferenceData);
                            ScreenLog.debug(" test preference save ", " preference good!");
                            PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
                                public void run() {
                                    // The check runs on the UI thread at apply time, not at read
                                    // time, so server data that arrived during the read still
                                    // wins.
                                    if (!preferencesLoaded) {
                                        ScreenLog.debug(" test preference save ", " try use restored preference ");
                                        // fromServer is false so the file is not rewritten, and no
                                        // price callback is passed.
                                        onUpdateSuccess(false, prefs, null);
                                    } else {
                                        ScreenLog.debug(" test preference save ", " restored preference not used !");
                                    }
                                }
                            });
                        }
                    } catch (JSONException json) {
                        ScreenLog.error(" test preference save ", " preference illegal");
                        json.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            IOUtils.closeQuietly(inputStream);
                        }
                    }
                }
            }
        });
    }

    //-------------------------------------------------------------------------------------
    // write updating content to backup file
    //-------------------------------------------------------------------------------------
    private static void writePreferenceFile(final JSONObject preferences) {
        // Creates the api_cache directory and the file when missing; if creating the file fails,
        // nothing is written. FileOutputStream replaces the old contents rather than appending.
        ThreadPool.execute(new Runnable() {
            public void run() {
                FileOutputStream fileOutputStream = null;
                try {
                    File file = new File(getPreferenceFilePath());
                    fileOutputStream = null;
                    File parentFile = file.getParentFile();
                    if (parentFile != null) {
                        if (!parentFile.exists()) {
                            ScreenLog.error(" test preference save ", " create dir ");
                            parentFile.mkdirs();
                        }
                        boolean success = file.exists();
                        if (!success) {
                            ScreenLog.error(" test preference save ", " create file ");
                            success = file.createNewFile();
                        }
                        if (success) {
                            // Held while opening, writing and flushing, matching the lock taken in
                            // restorePriceTable.
                            synchronized (DeveloperPreferences.class) {
                                fileOutputStream = new FileOutputStream(getPreferenceFilePath());
                                ScreenLog.error(" test preference save ", " write content ");
                                IOUtils.write(preferences.toString(), fileOutputStream);
                                fileOutputStream.flush();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fileOutputStream != null) {
                        IOUtils.closeQuietly(fileOutputStream);
                    }
                }
            }
        });
    }

    //-------------------------------------------------------------------------------------
    // get current backup file path
    //-------------------------------------------------------------------------------------
    private static final String getPreferenceFilePath() {
        // With saved language en and country US the path ends in preference_en-US.json; changing
        // locale points at a different file, so a backup written for one locale is not applied to
        // another.
        return String.format(preferenceFilePattern, LocaleManager.sharedManager().getSavedLanguageCode(), LocaleManager.sharedManager().getSavedCountryCode());
    }

    // Fields for server preferences
    public static String constsKey = "consts";
    /**
     * The consts object carries the holiday-card texts and the mug drawer name; the states object
     * goes to AddressManager.
     */
    public static String statesKey = "states";
    private static JSONObject countryList;
    private static JSONArray cancelReasons;
    private static JSONArray passwordRequirement;
    private static String passwordRequirementErrMsg;
    /**
     * SHA-256 of the developer menu password (DeveloperActions compares against it). Nothing
     * fills it in the app, so the password prompt never opens the menu.
     */
    public static String passwordHash;

    /**
     * Minimum password length, 4 until a server object carries passwordRequirementMin, and kept
     * when later omitted.
     */
    public static int passwordRequirementMin =4;
    private static String orderAov;
    public static int defaultCacheLimit = 300;
    private static String minimalVersionKey = "MinimalVersion";
    public static JSONArray preloadArray = null;
    public static JSONArray photoSources = null;

    private static String stdShippingPriceTableKey = "stdShippingPriceTable";
    private static String epdShippingPriceTableKey = "epdShippingPriceTable";
    private static String shippingEstimateKey = "shippingEstimate";
    private static String blockZipsKey = "blockZips";
    private static String blockAddressKey = "blockAddress";
    public static String priceTableKey = "priceTable";
    public static String easelsKey = "easels";
    private static String sizeTypeKey = "sizeType";
    private static String itemsKey = "items";
    private static String lowNumKey = "lowNum";
    private static String highNumKey = "highNum";
    private static String freeNumKey = "freeNum";
    private static String priceKey = "price";
    public static String versionKey = "version";
    public static String stdShippingKey = "stdShipping";
    public static String epdShippingKey = "epdShipping";
    public static String elvStdKey = "elv_std";
    public static String elvExpKey = "elv_exp";
    private static String addressLimitsKey = "addressLimits";
    private static String zipKey = "zip";
    private static String addr1Key = "addr1";
    private static String addr2Key = "addr2";
    private static String addr3Key = "addr3";
    private static String cityKey = "city";

    private static String minimalVersionIntKey = "MinimalVersionInt";
    private static String radialReferralsKey = "radialReferals";

    private static String inAppMsgKey = "inAppMsg";
    private static String titleKey = "title";
    private static String messageKey = "message";
    private static String timestampKey = "timestamp";
    private static String cancelButtonKey = "cancelButton";
    private static String buttonsKey = "buttons";
    private static String nameKey = "name";
    private static String urlKey = "url";
    private static String blockKey = "block";

    private static String spaceColorKey = "fp_space_color";
    private static String remindKey = "remind";
    private static String paymentMethodsKey = "paymentMethods";
    private static String klarnaSwitchKey ="bc_or_bt_klarna_switch";
    private static float defaultScale = 1.0f;

    public static String klarnaSwitchValue = "bt";

    public enum AddressField {
        FieldAddr1,
        FieldAddr2,
        FieldAddr3,
        FieldCity,
        FieldZip
    }

    /**
     * Plain holder for one drawer entry, filled only by saveDrawerItems from the server's
     * drawer_list objects; field names match the JSON keys.
     */
    public static class DrawerItem {
        private String id;
        private String icon_url_new;
        private String icon_url_tapped;
        private String text;
        private String target_url;
        private String type;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getIcon_url_new() {
            return icon_url_new;
        }

        public void setIcon_url_new(String icon_url_new) {
            this.icon_url_new = icon_url_new;
        }

        public String getIcon_url_tapped() {
            return icon_url_tapped;
        }

        public void setIcon_url_tapped(String icon_url_tapped) {
            this.icon_url_tapped = icon_url_tapped;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTarget_url() {
            return target_url;
        }

        public void setTarget_url(String target_url) {
            this.target_url = target_url;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
