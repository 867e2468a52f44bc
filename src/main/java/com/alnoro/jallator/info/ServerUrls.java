/*
 * Builds the server host names and full URLs the app calls, and holds the fixed API method names
 * it sends. The host is chosen from the server kind and stored custom URL in AppContext, the app
 * edition and the region. urlServer joins a scheme with serverName. urlForStaticPage, apiBaseUrl,
 * urlMethod and urlMethodForNewUpload build on that base. urlByInsertingLocalId and
 * urlByWebPayInsertingStaff rewrite finished URLs to add locale, version and shared query
 * parameters. getClientID reads the static versionName, so setVersionName must run first, or the
 * text "null" ends up in every _app parameter.
 */
package com.alnoro.jallator.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.InstallIdStore;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * Full URL to the server.
 *
 */
public class ServerUrls {


    public static String sessionKeyParam = "_sessionKey";

    public static String debugUrl
            = "https://s3.amazonaws.com/client.demoapp.example/debug";

    private static String cachedServerName;
    private static String cachedInstallId;
    /**
     * versionName feeds getClientID and is set only through setVersionName; versionCode is only
     * stored and returned by its accessors.
     */
    private static String versionName, versionCode;

    /**
     * Overwritten on every getClientID call; nothing in this class reads it back.
     */
    private static String clientId;

    public static String getVersionCode() {
        return ServerUrls.versionCode;
    }

    public static void setVersionCode(String versionCode) {
        ServerUrls.versionCode = versionCode;
    }


    public static ServerKind serverKind() {
        return AppContext.getServerKind();
    }

    public static String getServerURL() {
        return AppContext.getServerUrl();
    }

    public static void setVersionName(String vName) {
        versionName = vName;
    }

    public static String getInstallID() {
        return InstallIdStore.getInstalledId();
    }

    public static String getClientID() {
        // Edition tag, upper-cased country and version are joined with no separator between tag
        // and country. For example, the ET edition, country "de" and version "5.1" give
        // "Android-ETDE-5.1".
        return clientId = (AppEdition.isET() ? "Android-ET" : "Android-PT")  + RegionHelper.getCountry().toUpperCase() + "-" + versionName;
    }

    /**
     * Builds a per-month debug URL: base, then the UTC month as yyyyMM, "_", then the first 16 hex
     * characters of a SHA-256 over a fixed prefix plus the UTC month as yyyy-MM. Both formatters
     * use UTC, so the value changes at the UTC month boundary, not the local one.
     */
    public static String getDebugPWUrl(){
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String baseUrl = "https://cdn.demoapp.example/client/dbg_";
        String month = sdf.format(date.getTime());

        SimpleDateFormat smft = new SimpleDateFormat("yyyy-MM");
        smft.setTimeZone(TimeZone.getTimeZone("UTC"));
        String month_sha256 = smft.format(date.getTime());
        String sha256hex="";
        // Any failure in hashing or in the 16-character substring is caught, leaving sha256hex
        // empty, so the URL then ends in "_".
        try {
            String paddedCipherText = "DEBUG_URL_SALT" + String.valueOf(month_sha256);

            sha256hex = HashUtils.getSHA256(paddedCipherText).substring(0,16);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return  baseUrl + month + "_" + sha256hex ;
    }

    public static String urlFAQ(){
        return urlForStaticPage("FAQs.php");
    }
    public static String urlImprint(){
        return urlForStaticPage("impressum.php");
    }

    /**
     * ************************************************************************************************************************
     * Static Pages with Server list and path
     * ***********************************************************************************************************************
     */

    public static String urlServer(boolean isHttps) {
        String url = "";
        if (serverKind() == ServerKind.CUSTOM && !TextUtils.isEmpty(getServerURL())) {
            return getServerURL();
        } else {
            if (serverKind() == ServerKind.STAGE) {
                url = "http://" + serverName();
            } else {
                url += "http" + (isHttps ? "s" : "") + "://" + serverName();
            }
        }
        return url;
    }

    /**
     * Each branch re-reads the server kind from AppContext, so a change there takes effect on the
     * next call. Any kind other than STAGE, LIVE and CUSTOM falls to the final branch, which picks
     * the US or EU pre host.
     */
    public static String serverName() {
        if (serverKind() == ServerKind.STAGE) {
            if (RegionHelper.isUS()) {
                return "api.stage-us.demoapp.example";
            }
            return "api.stage-eu.demoapp.example";
        } else if (serverKind() == ServerKind.LIVE) {

            // In LIVE, the ET edition splits only on UK versus everything else. The other edition
            // sends the listed European countries to the EU host, and the US and all unlisted
            // countries to the US host.
            if (AppEdition.isET()) {
                if (RegionHelper.isUK()) {
                    return "api-eu.wallart.example";
                } else {
                    return "api.wallart.example";
                }
            } else {
                if (RegionHelper.isUS()) {
                    return "pt.demoapp-us.example";
                } else if (RegionHelper.isFR()) {
                    return "pt.demoapp-eu.example";
                } else if (RegionHelper.isUK()) {
                    return "pt.demoapp-eu.example";
                } else if (RegionHelper.isDE()) {
                    return "pt.demoapp-eu.example";
                } else if (RegionHelper.isIT()) {
                    return "pt.demoapp-eu.example";
                } else if (RegionHelper.isES()) {
                    return "pt.demoapp-eu.example";
                } else if (RegionHelper.isIE()) {
                    return "pt.demoapp-eu.example";
                }
                else if (RegionHelper.isBE()) {
                    return "pt.demoapp-eu.example";
                }
                else if (RegionHelper.isFI()) {
                    return "pt.demoapp-eu.example";
                }
                else if (RegionHelper.isNL()) {
                    return "pt.demoapp-eu.example";
                }
                else if (RegionHelper.isAT()) {
                    return "pt.demoapp-eu.example";
                }
                else if (RegionHelper.isPL()) {
                    return "pt.demoapp-eu.example";
                }
                else {
                    return "pt.demoapp-us.example";
                }
            }
        } else if (serverKind() == ServerKind.CUSTOM) {
            // For CUSTOM, only the host part of the stored URL is returned; an unparsable URL
            // yields "".
            URL url = null;
            try {
                url = new URL(getServerURL());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (url != null) {
                return url.getHost();
            }
            return "";
        } else {
            if (RegionHelper.isUS()) {
                return "pre-us.demoapp.example";
            } else {
                return "pre-eu.demoapp.example";
            }
        }
    }

    /**
     * Region is ignored here: STAGE gets the stage EU host, and every other kind gets one fixed EU
     * host.
     */
    public static String sepaServerName() {
        if (serverKind() == ServerKind.STAGE) {
            return "api.stage-eu.demoapp.example";
        } else {
            return "demoapp-eu.example";
        }
    }

    /**
     * ************************************************************************************************************************
     * URL Methods
     * ***********************************************************************************************************************
     */
    public static String getTrackShipmentUrl(String deliveryCode, String deliveryNo) {
        // The static-page URL already carries "?", so these two parameters follow with "&". The
        // first argument fills deliveryNo and the second fills orderID. urlByInsertingLocalId then
        // finds ".php?" and puts locale first.
        return urlByInsertingLocalId(String.format("%s&deliveryNo=%s&orderID=%s", urlForStaticPage("tracking_order.php"), deliveryCode, deliveryNo));
    }

    /**
     * Puts locale, android_version, every non-empty JSON value and the shared ServerApi query
     * parameters directly after the URL's first "?". They therefore precede any existing
     * parameters. Keys and values are appended as given, and the parameter string always ends in
     * "&". When json is non-null, the URL is reported to TrackerHelper before the change (value 1)
     * and after it (value 2).
     */
    public static String urlByWebPayInsertingStaff(String url, JSONObject json) {

        if(null != json) {
            // Tracking is wrapped so a failure there only prints a trace and never stops the URL
            // from being built.
            try {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "urlByWebPayInsertingStaff", "url_without_fp_param", url, 1L);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

        String localeId = RegionHelper.localIdentifier();
        PackageInfo pInfo = null;
        PackageManager manager = PurpleRainApp.getLastInstance().getPackageManager();
        try {
            pInfo = manager.getPackageInfo(
                    PurpleRainApp.getLastInstance().getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Fallback used when the package lookup fails or reports no version name.
        String versionName = "1.6.4.0";
        if (pInfo != null && pInfo.versionName != null) {
            versionName = pInfo.versionName ;
        }

        StringBuilder parameters = new StringBuilder();
        parameters.append("locale=").append(localeId).append("&").append("android_version=").append(versionName).append("&");
        if(null != json) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString converts non-string values to text, and empty results are skipped, so
                // blank fields add no "key=" pair.
                if (!TextUtils.isEmpty(json.optString(key))) {
                    parameters.append(key).append("=")
                            .append(json.optString(key)).append("&");
                }

            }
        }

        parameters.append(appendQueryParams(new StringBuilder()));

        // With no "?", the parameters start a new query. For example, "page" becomes
        // "page?locale=L&android_version=V&" with its trailing "&".
        if (url.indexOf("?") == -1) {
            url = String.format("%s?%s", url, parameters.toString());
        } else {
            // The pattern escapes "?" because it is a regex quantifier. quoteReplacement keeps any
            // "$" or "\" in the parameters from being read as group references. For example,
            // "a?x=1" becomes "a?locale=L&...&x=1".
            url = url.replaceFirst("\\?", Matcher.quoteReplacement("?" + parameters.toString()));
        }
        if(null != json) {
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "urlByWebPayInsertingStaff", "url_with_fp_param", url, 2L);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Fetches the shared query map from ServerApi, lets it add the session key, then appends each
     * non-empty entry as "key=value&". Order follows HashMap iteration, so it is not fixed. The
     * returned string includes whatever the passed builder already held.
     */
    private static String appendQueryParams(StringBuilder parameters) {
        HashMap<String, String> queryParams = ServerApi.getQueryMap();
        ServerApi.addSessionKeyIfHave(queryParams);
        if (queryParams != null && queryParams.size() > 0) {
            for (Map.Entry<String, String> param : queryParams.entrySet()) {
                if (!TextUtils.isEmpty(param.getValue())) {
                    parameters.append(param.getKey()).append("=")
                            .append(param.getValue()).append("&");
                }
            }
        }
        return parameters.toString();
    }

    /**
     * Three cases. If ".php?" is present, locale becomes the first parameter: "page.php?a=1"
     * becomes "page.php?locale=L&a=1". If only ".php" is present, "page.php" becomes
     * "page.php?locale=L". If neither is present, the URL is returned unchanged. String.replace
     * changes every occurrence, not just the first.
     */
    public static String urlByInsertingLocalId(String url) {
        String localeId = RegionHelper.localIdentifier();
        if (-1 == url.indexOf(".php?")) {
            if (-1 != url.indexOf(".php")) { // just in case
                String temp = ".php?locale=";
                temp += localeId;
                url = url.replace(".php", temp);
            }
        } else { // insert the locale id right after ".php?".
            String temp = ".php?locale=";
            temp += localeId;
            temp += "&";
            url = url.replace(".php?", temp);
        }

        return url;
    }


    public static String urlSelectPhotoOverlay() {
        return urlForStaticPage("reminder.php");
    }

    /**
     * Return url from a static page
     */
    public static String urlForStaticPage(String staticPage) {
        String url = "";
        Account.getSessionKey();
        url = urlServer(true);
        {
            url += "/services/inapp/" + staticPage + "?_device" + "=" + getInstallID() + "&_app" + "=" + getClientID()
                    + "&_language=" + RegionHelper.getLocaleString();
        }
        ScreenLog.appendLog("", staticPage);
        return url;
    }

    /**
     * Adds only _app and _language, with no _device, choosing "&" or "?" by whether the base
     * already has a query.
     */
    public static String appendAdditionalParams(String baseUrl) {
        String url = baseUrl;

        if (baseUrl.contains("?")) {

            url = url + "&_app" + "=" + getClientID()
                    + "&_language=" + RegionHelper.getLocaleString();
        } else {

            url = url + "?_app" + "=" + getClientID()
                    + "&_language=" + RegionHelper.getLocaleString();
        }

        return url;
    }

    /**
     * Returns the full url with parameters stringified.
     */
    public static String urlMethod(HashMap<String, String> pParams) {
        StringBuffer urlBuffer = new StringBuffer(apiBaseUrl());
        for (String key : pParams.keySet()) {
            if (urlBuffer.indexOf("?") < 0) {
                urlBuffer.append("?");
            } else {
                urlBuffer.append("&");
            }
            urlBuffer.append(key);
            urlBuffer.append("=");
            urlBuffer.append(pParams.get(key));
        }
        ScreenLog.appendLog("", urlBuffer.toString());
        return urlBuffer.toString();
    }

    /**
     * Same joining as urlMethod, but on the developer-set local upload link. If that link already
     * contains "?", the first pair joins with "&".
     */
    public static String urlMethodForNewUpload(HashMap<String, String> pParams) {
        StringBuffer urlBuffer = new StringBuffer(DeveloperPreferences.getLocalPhotoUploadLink());
        for (String key : pParams.keySet()) {
            if (urlBuffer.indexOf("?") < 0) {
                urlBuffer.append("?");
            } else {
                urlBuffer.append("&");
            }
            urlBuffer.append(key);
            urlBuffer.append("=");
            urlBuffer.append(pParams.get(key));
        }
        ScreenLog.appendLog("", urlBuffer.toString());
        return urlBuffer.toString();
    }


    /**
     * Return server url for /api menthod
     */
    private static String apiBaseUrl() {
        return urlServer(true) + "/api/";
    }

    /**
     * ************************************************************************************************************************
     * All URL ENDPREFIX
     * ***********************************************************************************************************************
     */

    public static String fptUrlGetPriceTable(){
        return "price.get_price_table";
    }

    public static String promoOverlayDisplayedUrl(){
        return "site.promo_overlay_displayed";
    }

    public static String uploadFacebookEmailUrl(){
        return "site.upload_facebook_email";
    }

    public static String uploadGoogleEmailUrl(){
        return "site.upload_google_email";
    }
public static String urlAccountCreate() {
        return "account.create";
        }

public static String urlAccountVerify() {
        return "account.login";
        }

public static String urlAskPrice() {
        return "products.get_upsell_price";
        }

public static String urlBonusHistory() {
        return "customer.earn_history";
        }

public static String urlCancelOrder() {
        return "selfservice.cancel_order";
        }

public static String urlCartStartOver() {
        return "site.cart_start_over";
        }

public static String urlChangeInfo() {
        return "customer.change_info";
        }

public static String urlCheckOrder() {
        return "site.query_order";
        }

public static String urlCheckout() {
        return "products.checkout";
        }
public static String urlCheckoutUpsell() {
        return "products.checkout_upsell";
        }

public static String urlCollectCartId() {
        return "customer.track_cart_abandon";
        }


public static String urlCreateFeedback() {
        return "site.create_feedback";
        }

public static String urlCustomerTypeInviteAndEarn() {
        return  "perks.customer_tapped_invite_button";
        }

public static String urlCustomerViewed() {
        return "perks.customer_viewed";
        }

public static String urlFinalizeOrder() {
        return "products.finalize_order";
        }

public static String urlForgetPasword() {
        return "account.forgot_password";
        }

public static String urlGenerateSessionKey() {
        return "site.generate_session_key";
        }

public static String urlGetAlbumInfo() {
        return "albums.album";
        }

public static String urlGetBtToken() {
        return "prints.get_bt_token";
        }

public static String urlGetCountryFromServer() {
        return "site.get_region";
        }

public static String urlGetMultiData() {
        return "app.launch";
        }

public static String urlGetPostupsell() {
        return "products.get_postupsell";
    }

public static String urlGetPrice() {
        return "prints.get_price";
        }

public static String urlGetPrintablePhotos() {
        return "customer.get_printable_photos";
        }

public static String urlGetSelectPhotoNumbers() {
        return "site.get_select_photo_numbers";
    }



public static String urlGetThreeDNonce() {
        return "prints.get_bt_3ds_nonce";
    }

public static String urlInviteAndEarn() {
        return "customer.shared";
    }

public static String urlInviteAndEarnViewed() {
        return "perks.customer_viewed_ie";
    }

public static String urlLivechatGetGroupDetail() {
        return  "livechat.get_group_detail";
    }


public static String urlLivechatTrack() {
        return  "livechat.track_screen";
    }

/**
 * Local and remote upload names differ only in their last segment; see urlServerUpload.
 */
public static String urlLocalUpload() {
        return "prints.upload.local";
    }

public static String urlLogout() {
        return "customer.logout";
    }

public static String urlMarketCollect() {
        return "site.track_events";
    }

public static String urlOpenSignUp() {
        return "site.open_sign_up";
    }


public static String urlOrder() {
        return "customer.get_order";
    }

public static String urlOrderHistory() {
        return "customer.get_orders";
    }

public static String urlPayloadProtectionFeedback() {
        return "site.push_notification_echo";
    }

public static String urlPreCheckout() {
        return "prints.pre_checkout";
    }

public static String urlPtLayoutTracking() {
        return "site.pt_layout_tracking";
    }

public static String urlRedeemReward() {
        return  "perks.redeem_reward";
    }

public static String urlRegisterFacebookId() {
        return "site.register_facebook";
    }

public static String urlRegisterModule() {
        return "perks.register_module";
    }

public static String urlRegisterPushToken() {
        return "site.register_push";
    }

public static String urlReorder() {
        return "customer.reorder";
    }

public static String urlReprintAccessory() {
        return "selfservice.reprint_accessory";
    }

public static String urlResendEmailVerification() {
        return "customer.resend_email_verification";
    }

public static String urlRunExperiment() {
        return "site.run_experiment";
    }

public static String urlSelfServiceAddGiftMessage() {
        return "selfservice.add_gift_message";
    }

public static String urlSelfServiceChangeOrderAddress() {
        return "selfservice.change_order_address";
    }

public static String urlSelfServiceCheckout() {
        return "products.checkout_pss";
    }

public static String urlSelfServiceReprint() {
        return "selfservice.reprint";
    }

public static String urlServerUpload() {
        return "prints.upload.remote";
    }

public static String urlSiteGetProducts() {
        return "site.get_products";
    }

public static String urlTrackDrawerPartnerClick() {
        return "site.track_drawer_partner_click";
    }

public static String urlTrackDrawerPartnerImpression() {
        return "site.track_drawer_partner_impression";
    }

public static String urlTrackMugs() {
        return "site.deeplink_tracking";
    }

public static String urlTrackSelectScreen() {
        return "site.track_select_screen";
    }

public static String urlTrackingDeeplinkOpentime() {
        return "customer.tracking_deeplink_opentime";
    }

public static String urlTrackingEtPreviewStrip() {
        return "site.et_preview_strip";
    }

public static String urlTrackingInvalidCard() {
        return "customer.tracking_invalid_card";
    }

public static String urlTrackingPtPreviewStrip() {
        return "site.Pt_preview_strip";
    }

public static String urlUpdateCart() {
        return "prints.update_cart";
    }

public static String urlUploadAvatar() {
        return "perks.upload_avatar";
    }

public static String urlVaultCreditCard() {
        return "prints.vault_credit_card";
    }

    private static String holidayCardProductName = "fpholidaycard";

    /**
     * Returns a "user-agent=" key-value string, not a bare agent name.
     */
    public static String userAgent() {
        return "user-agent=DemoApp";
    }
}
