/*
 * Holds the app-wide backend settings and builds every server address from them. The chosen
 * environment sits in a static field that starts as LIVE and changes only through
 * restoreServerKind or setServerKind. Both methods use a JSON file under external storage and a
 * stored preference string. urlServer and serverName turn that environment plus the current
 * country into a base host. The urlFor*, urlMethod and web-pay builders add paths and query
 * parameters to it, and the many small getters return dotted API method names. Install ID and
 * footprint are computed once and cached, while the client ID is rebuilt on every call from
 * version_name, so setVersionName should run first.
 */
package com.alnoro.jallator.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.tools.StagePayConfig;
import com.alnoro.wrenda.commonlibrary.database.JsonFiles;
import com.alnoro.jallator.tools.InstallIdHelper;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.JallaTorAPI;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtil;
import com.zalrolix.fptiles.ww.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class Preference {
	/**
	 * CUSTOM is the only kind that can use a stored full server URL; every other kind maps to a
	 * fixed host in serverName.
	 */
	public enum SERVER_KIND {
		STAGE, PRE, LIVE, PATCH, CUSTOM
	}

	public static final int RETRY_TIME = 3;

	/**
	 * Stays null until setVersionCode is called, because nothing in this class gives it a default.
	 */
	private static String versionCode;

	public static String getVersionCode() {
		return versionCode;
	}

	public static void setVersionCode(String versionCode) {
		Preference.versionCode = versionCode;
	}

	// server
	private static SERVER_KIND ServerKind = SERVER_KIND.LIVE;

	/**
	 * Only returns the cached field and never reads storage, so it reports LIVE until
	 * restoreServerKind or setServerKind has run.
	 */
	public static SERVER_KIND serverKind() {
		return ServerKind;
	}

	/**
	 * Resets to LIVE first, so any failure below leaves LIVE in place. The JSON file wins, and the
	 * "dev_server" preference is read only when the file yields null. A missing or malformed
	 * preference string is swallowed by the inner catch. A name that is not a SERVER_KIND constant
	 * makes valueOf throw, and the outer catch keeps LIVE.
	 */
	public static SERVER_KIND restoreServerKind() {
		ServerKind = SERVER_KIND.LIVE;
		try {
			// This path must match the one written by both setServerKind overloads, or a stored
			// choice will not be found.
			String extPath = Environment.getExternalStorageDirectory() + "/.dev";
			String filePath = extPath + "/.developer.txt";
			JSONObject json = JsonFiles.getJSONFormFile(filePath);
			if (null == json) {
				try {
					String serverKindBody = PreferenceStore.instance().getString("dev_server", null);
					json = new JSONObject(serverKindBody);
				} catch (Exception e) {
				}
			}
			// For example, {"SERVER_KIND":"PATCH"} restores PATCH, while JSON without that key
			// leaves LIVE.
			if (null != json && json.has("SERVER_KIND")) {
				ServerKind = SERVER_KIND.valueOf(json.getString("SERVER_KIND"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ServerKind;
	}

	/**
	 * Writes the same JSON to both the file and the preference, so restoreServerKind finds it
	 * through either source. The field is updated even if building the JSON throws, so the
	 * in-memory kind can differ from what was saved.
	 */
	public static SERVER_KIND setServerKind(SERVER_KIND kind) {
		try {
			// file storage
			JSONObject json = new JSONObject();
			json.put("SERVER_KIND", kind.name());
			String extPath = Environment.getExternalStorageDirectory() + "/.dev";
			String filePath = extPath + "/.developer.txt";
			JsonFiles.saveJSONToFile(filePath, json);
			// preference storage
			PreferenceStore.instance().putString("dev_server", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ServerKind = kind;
		return kind;
	}

	private static String stageServerDomain = "fpholidaycard";

	// set custom server
	public static SERVER_KIND setServerKind(SERVER_KIND kind, String host) {
		// Stores SERVER_URL beside the kind and writes a third copy to .custom_developer.txt.
		// getCustomServerURL reads only that copy, while getServerURL and urlServer read only the
		// preference copy.
		try {
			// file storage
			JSONObject json = new JSONObject();
			json.put("SERVER_KIND", kind.name());
			json.put("SERVER_URL", host);
			String extPath = Environment.getExternalStorageDirectory() + "/.dev";
			String filePath = extPath + "/.developer.txt";
			JsonFiles.saveJSONToFile(filePath, json);
			// preference storage
			PreferenceStore.instance().putString("dev_server", json.toString());
			// different from above two
			filePath = Environment.getExternalStorageDirectory() + "/.dev/.custom_developer.txt";
			// Overwrites the custom file with the same object that already went to .developer.txt.
			JsonFiles.saveJSONToFile(filePath, json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ServerKind = kind;
		return kind;
	}

	/**
	 * Returns an empty string when the custom file is missing, unreadable or has no SERVER_URL.
	 */
	public static String getCustomServerURL() {
		String serverUrl = "";
		try {
			String filePath = Environment.getExternalStorageDirectory() + "/.dev/.custom_developer.txt";
			JSONObject json = JsonFiles.getJSONFormFile(filePath);
			if (null != json && json.has("SERVER_URL")) {
				serverUrl = json.getString("SERVER_URL");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serverUrl;
	}

	/**
	 * Reads SERVER_URL from the "dev_server" preference alone. A null or malformed string gives an
	 * empty result, which urlServer treats as "no custom URL".
	 */
	public static String getServerURL() {
		String ret = "";
		try {
			JSONObject json = null;
			try {
				String serverKindBody = PreferenceStore.instance().getString("dev_server", null);
				json = new JSONObject(serverKindBody);
			} catch (Exception e) {
			}
			if (null != json && json.has("SERVER_URL")) {
				ret = json.getString("SERVER_URL");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ret;
		}
		return ret;
	}

	// client
	private static String installID = null;
	/**
	 * Rewritten on every getClientID call, so it holds only the last value built.
	 */
	private static String clientID = null;
	private static String footPrint = null;
	private static String version_name = null;
	public static void setVersionName(String name){
		version_name = name;
	}
	/**
	 * Fetched lazily and cached. If InstallIdHelper returns null, the lookup is repeated on the
	 * next call, and setInstallID overrides the cache outright.
	 */
	public static String getInstallID() {
		if (null == installID) {
			installID = InstallIdHelper.getInstalledId();
		}

		return installID;
	}

	public static void setInstallID(String val) {
		installID = val;
	}

	public static String getClientID() {
		// The prefix and the country are joined with no separator. For example, ET with country
		// "us" and version "5.2" gives "Android-ETUS-5.2". If setVersionName was never called, the
		// text ends in "-null".
		clientID = (StagePayConfig.isET() ? "Android-ET" : "Android-PT") + AppResources.getCountry().toUpperCase() + "-" + version_name;
		return clientID;
	}

	public static String getFootPrint() {
		// Computed once from the content resolver of PurpleRainApp.getLastInstance(), so that
		// instance must exist on the first call.
		if (null == footPrint) {
			footPrint = DeviceUtil.getUniquePsuedoID(PurpleRainApp.getLastInstance().getContentResolver());
		}
		return footPrint;
	}

	/**
	 * Used in urlByWebPayInsertingStaff as the query parameter name when stripping the session key
	 * from the tracked URL.
	 */
	public static String sessionKey = "_sessionKey";

	public static String S3_FOLDER_URL = "https://s3.amazonaws.com/client-bucket.example/debug";

	/**
	 * Returns the same method name as urlGetPrice, so both requests hit one server method.
	 */
	public static String urlGetShippingAndTax() {
		return Preference.urlGetPrice();
	}

	public static String urlFAQ() {
		return urlForStaticPage("FAQs.php");
	}

	public static String urlServer(boolean ssl) {
		if (serverKind() == SERVER_KIND.CUSTOM && !TextUtils.isEmpty(getServerURL())) {
			return getServerURL();
		}
		if (serverKind() == SERVER_KIND.STAGE) {
			return "http://" + serverName();
		} else {
			return "http" + (ssl ? "s" : "") + "://" + serverName();
		}
	}

	/**
	 * Kinds are checked in the order STAGE, LIVE, PATCH, and the final else covers both PRE and
	 * CUSTOM. Under LIVE, ET builds split only on UK. Other builds send US to one host, the listed
	 * European countries to the intl host and everything else to main.
	 */
	public static String serverName() {
		if (serverKind() == SERVER_KIND.STAGE) {
			return "stage.service-host.example";
		} else if (serverKind() == SERVER_KIND.LIVE) {
			if (StagePayConfig.isET()) {
				if (AppResources.isUK()) {
					return "alt-intl.service-host.example";
				} else {
					return "alt.service-host.example";
				}
			} else {
				if (AppResources.isUS()) {
					return "us.service-host.example";
				} else if (AppResources.isFR()) {
					return "intl.service-host.example";
				} else if (AppResources.isUK()) {
					return "intl.service-host.example";
				} else if (AppResources.isDE()) {
					return "intl.service-host.example";
				} else if (AppResources.isIT()) {
					return "intl.service-host.example";
				} else if (AppResources.isES()) {
					return "intl.service-host.example";
				} else if (AppResources.isIE()) {
					return "intl.service-host.example";
				} else if (AppResources.isBE()) {
					return "intl.service-host.example";
				} else if (AppResources.isFI()) {
					return "intl.service-host.example";
				} else if (AppResources.isNL()) {
					return "intl.service-host.example";
				} else {
					return "main.service-host.example";
				}
			}

		} else if (serverKind() == SERVER_KIND.PATCH) {
			if (AppResources.isUS()) {
				return "patch.service-host.example";
			} else {
				return "patch-intl.service-host.example";
			}
		} else {
			if (AppResources.isUS()) {
				return "pre.service-host.example";
			} else {
				return "pre-intl.service-host.example";
			}
		}
	}

	/**
	 * Only STAGE differs; every other kind, CUSTOM included, uses the sepa host.
	 */
	public static String sepaServerName() {
		if (serverKind() == SERVER_KIND.STAGE) {
			return "stage.service-host.example";
		}
		return "sepa.service-host.example";
	}

	/**
	 * urlForStaticPage already adds "?", so the tracking values are joined with "&".
	 * urlByInsertingLocalId then finds ".php?" and puts locale first, e.g.
	 * "tracking_order.php?locale=X&_device=...&deliveryNo=D&orderID=O". The values are inserted as
	 * given.
	 */
	public static String getTrackShipmentUrl(String deliveryNo, String orderId) {
		String url = String.format("%s&deliveryNo=%s&orderID=%s", urlForStaticPage("tracking_order.php"), deliveryNo, orderId);
		url = urlByInsertingLocalId(url);

		return url;
	}

	public static String urlfullBellyPAIntroUrl() {
		return AppResources.getString(R.string.LINK_TITLE_BAR_LOGO);
	}

	/**
	 * Builds a query of locale, android_version and each non-empty entry of onlineShopUrlParmas,
	 * followed by the common parameters. Every pair ends with "&". A link without "?" gets "?"
	 * plus the query. Otherwise the query goes right after the first "?", so the link's own
	 * parameters follow it, e.g. "pay?x=1" becomes "pay?locale=L&android_version=V&...&x=1". When
	 * params are given, tracking events record the link before and the result after.
	 */
	public static String urlByWebPayInsertingStaff(String link, JSONObject onlineShopUrlParmas) {
		if (null != onlineShopUrlParmas) {
			try {
				TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "urlByWebPayInsertingStaff", "url_without_fp_param", link, 1L);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		String localeId = AppResources.localIdentifier();

		String androidVersion = null;
		PackageManager manager = PurpleRainApp.getLastInstance().getPackageManager();
		PackageInfo info = null;
		try {
			// If the package lookup fails, info stays null and the fixed fallback version below is
			// used.
			info = manager.getPackageInfo(PurpleRainApp.getLastInstance().getPackageName(), PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (info != null && info.versionName != null) {
			androidVersion = info.versionName;
		} else {
			androidVersion = "1.6.4.0";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("locale=");
		sb.append(localeId);
		sb.append("&");
		sb.append("android_version=").append(androidVersion);
		sb.append("&");
		if (null != onlineShopUrlParmas) {
			Iterator<String> keys = onlineShopUrlParmas.keys();
			while (keys.hasNext()) {
				String paramName = keys.next();
				if (!TextUtils.isEmpty(onlineShopUrlParmas.optString(paramName))) {
					sb.append(paramName);
					sb.append("=");
					sb.append(onlineShopUrlParmas.optString(paramName));
					sb.append("&");
				}
			}
		}

		String commonQueryParam = addCommonQueryParam(sb);
		String result;
		if (link.indexOf("?") == -1) {
			result = String.format("%s?%s", link, commonQueryParam);
		} else {
			// The "?" is escaped because replaceFirst takes a regex. quoteReplacement stops "$" or
			// "\" in the query from being read as group references.
			result = link.replaceFirst("\\?", Matcher.quoteReplacement("?" + commonQueryParam));
		}

		if (null != onlineShopUrlParmas) {
			try {
				// Removes the session key pair only when it appears exactly as
				// "_sessionKey=<current key>&". Any other form stays in the tracked URL.
				String trackedResult = result.replace(sessionKey + "=" + Account.getSessionKey() + "&", "");
				TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "urlByWebPayInsertingStaff", "url_with_fp_param", trackedResult, 2L);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * append common query param to provided querys
	 */
	private static String addCommonQueryParam(StringBuilder sb) {
		// Appends to the caller's builder in place and returns its full text. The session key is
		// added to the map before appending, and empty values are skipped. Because the map is a
		// HashMap, the order of the parameters is not fixed.
		HashMap<String, String> queryMap = JallaTorAPI.getQueryMap();
		JallaTorAPI.addSessionKeyIfHave(queryMap);
		if (queryMap != null && queryMap.size() > 0) {
			for (Map.Entry<String, String> entry : queryMap.entrySet()) {
				String paramName = entry.getKey();
				String paramValue = entry.getValue();
				if (!TextUtils.isEmpty(paramValue)) {
					sb.append(paramName);
					sb.append("=");
					sb.append(paramValue);
					sb.append("&");
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Three cases. With ".php?", locale becomes the first parameter followed by "&". With ".php"
	 * but no "?", every ".php" becomes ".php?locale=ID". With neither, the link comes back
	 * unchanged. Since String.replace changes every match, a link containing the pattern twice
	 * gets locale twice.
	 */
	public static String urlByInsertingLocalId(String link) {
		String localeId = AppResources.localIdentifier();

		if (link.indexOf(".php?") == -1) {
			if (link.indexOf(".php") != -1) {
				link = link.replace(".php", ".php?locale=" + localeId);
			}
		} else {
			link = link.replace(".php?", ".php?locale=" + localeId + "&");
		}
		return link;
	}

	public static String urlGetBrowerInfo() {
		// Always plain http on serverName, so a CUSTOM stored URL is ignored here.
		return "http://" + serverName() + "/services/webview_info.php";
	}

	public static String urlGetPaymentCancel() {
		return urlForServiceMethod("payment_cancelled.php");
	}

	public static String urlSelectPhotoOverlay() {
		return urlForStaticPage("reminder.php");
	}

	public static String userAgent() {
		return "user-agent=JallaTor";
	}

	/**
	 * The result of Account.getSessionKey() is not used here. The URL is the base with ssl
	 * requested plus "/services/" and the name, followed by _device and _app, e.g.
	 * ".../services/payment_cancelled.php?_device=I&_app=C".
	 */
	public static String urlForServiceMethod(String serviceName) {
		// Account info
		Account.getSessionKey();

		String serviceURL = urlServer(true) + "/services/" + serviceName + "?_device=" + getInstallID() + "&_app=" + getClientID();

		DebugLog.s("", serviceName);

		return serviceURL;
	}

	/**
	 * Same shape as urlForServiceMethod, but under "/services/inapp/", which urlFAQ,
	 * urlSelectPhotoOverlay and getTrackShipmentUrl rely on.
	 */
	public static String urlForStaticPage(String fileName) {
		// Account info
		Account.getSessionKey();

		String serviceURL = urlServer(true) + "/services/inapp/" + fileName + "?_device=" + getInstallID() + "&_app=" + getClientID();

		DebugLog.s("", fileName);

		return serviceURL;
	}

	/**
	 * A constant false that no URL builder in this class consults, since they pass ssl themselves.
	 */
	public static boolean useSSL() {
		return false;
	}

	/**
	 * From here on, the getters return dotted module.action method names rather than URLs, so
	 * callers must send them to the API endpoint themselves.
	 */
	public static String urlGetBtToken() {
		return "prints.get_bt_token";
	}

	public static String urlGetPostupsell() {
		return "products.get_postupsell";
	}

	public static String urlMethod(HashMap<String, String> params) {
		// The endpoint ends in "/api/" with no "?", so the first parameter gets "?" and the rest
		// "&", e.g. {"method":"prints.get_price"} gives ".../api/?method=prints.get_price". Order
		// follows the HashMap, values are appended raw, a null value appears as "null", and params
		// must not be null.
		StringBuffer urlMethod = new StringBuffer(urlEndPoint());

		for (String name : params.keySet()) {
			if (urlMethod.indexOf("?") < 0) {
				urlMethod.append("?");
			} else {
				urlMethod.append("&");
			}
			urlMethod.append(name);
			urlMethod.append("=");
			urlMethod.append(params.get(name));
		}
		DebugLog.s("", urlMethod.toString());
		return urlMethod.toString();
	}

	public static String urlMethodForNewUpload(HashMap<String, String> params) {
		// Same joining as urlMethod, but on the developer upload link. If that link already has
		// "?", every parameter is joined with "&".
		StringBuffer urlMethod = new StringBuffer(DeveloperPreferences.getLocalPhotoUploadLink());

		for (String name : params.keySet()) {
			if (urlMethod.indexOf("?") < 0) {
				urlMethod.append("?");
			} else {
				urlMethod.append("&");
			}
			urlMethod.append(name);
			urlMethod.append("=");
			urlMethod.append(params.get(name));
		}
		DebugLog.s("", urlMethod.toString());
		return urlMethod.toString();
	}

	private static String urlEndPoint() {
		// Always requests ssl, so https is used for every kind except STAGE and CUSTOM.
		return urlServer(true) + "/api/";
	}

	/**
	 * A fixed version string; nothing in this class adds it to a URL.
	 */
	public static String apiVer() {
		return "v1.7";
	}

	public static String urlSiteGetProducts() {
		return "site.get_products";
	}

	public static String urlGetPrice() {
		return "prints.get_price";
	}

	public static String urlGetPrintablePhotos() {
		return "customer.get_printable_photos";
	}

	public static String urlWriteSmartystreetsLog() {
		return "customer.write_smartystreets_log";
	}

	public static String urlGetSelectPhotoNumbers() {
		return "site.get_select_photo_numbers";
	}

	public static String urlCheckout() {
		return "products.checkout";
	}

	public static String urlCheckOrder() {
		return "site.query_order";
	}

	public static String urlGetMyDealsList() {
		return "site.get_mydeals_drawer";
	}

	public static String urlInviteAndEarn() {
		return "customer.shared";
	}

	public static String urlNoThanksCall() {
		return "products.finalize_order";
	}

	public static String urlReorder() {
		return "customer.reorder";
	}

	public static String urlCancelOrder() {
		return "selfservice.cancel_order";
	}

	public static String urlResendEmailVerification() {
		return "customer.resend_email_verification";
	}

	public static String urlTrackingAddressValidation() {
		return "customer.tracking_address_validation";
	}

	public static String urlTrackAddressVerificationAB() {
		return "customer.track_address_verification_ab";
	}

	public static String uploadFacebookEmailUrl() {
		return "site.upload_facebook_email";
	}

	public static String uploadGoogleEmailUrl() {
		return "site.upload_google_email";
	}

	public static String deleteAddressUrl() {
		return "customer.delete_address";
	}

	public static String saveAddressUrl() {
		return "customer.update_address";
	}

	public static String getAddressUrl() {
		return "customer.get_all_addresses";
	}

	// smarty streets address validation
	public static String urlSmartStreetValidate() {
		return "customer.smartystreets_addr_validate";
	}

	public static String urlRunExperiment() {
		return "site.run_experiment";
	}

	public static String urlGetLockedAndEarned() {
		return "perks.get_locked_and_earned";
	}

	public static String urlRegisterModule() {
		return "perks.register_module";
	}

	public static String urlCollectCartId() {
		return "customer.track_cart_abandon";
	}

	public static String urlSetReferredFrom() {
		return "customer.set_referred_from";
	}

	public static String urlTrackSelectScreen() {
		return "site.track_select_screen";
	}

	public static String urlGetAccountInfo() {
		return "customer.get_info";
	}

	public static String urlChangeInfo() {
		return "customer.change_info";
	}

	public static String urlGetCountryFromServer() {
		return "site.get_region";
	}

	public static String urlInviteAndEarnViewed() {
		return "perks.customer_viewed_ie";
	}

	public static String urlCustomerViewed() {
		return "perks.customer_viewed";
	}

	public static String urlRedeemReward() {
		return "perks.redeem_reward";
	}

	public static String promoOverlayDisplayedUrl() {
		return "site.promo_overlay_displayed";
	}

	public static String urlGPSBounds() {
		return "service.gps_bounds";
	}

	/**
	 * The padesign.* names below serve the holiday card templates and prices, separate from the
	 * price.* and site.* price tables.
	 */
	public static String urlHCPriceTable() {
		return "padesign.get_price_table";
	}

	public static String fptUrlGetPriceTable() {
		return "price.get_price_table";
	}

	public static String urlGetPriceTable() {
		return "site.get_preferences";
	}

	public static String urlHCTemplate() {
		return "padesign.get_templates_v2";
	}

	/**
	 * The local and remote upload names differ only in their last segment, so the two must not be
	 * swapped.
	 */
	public static String urlLocalUpload() {
		return "prints.upload.local";
	}

	public static String urlServerUpload() {
		return "prints.upload.remote";
	}

	public static String urlPtLayoutTracking() {
		return "site.pt_layout_tracking";
	}

	public static String urlTrackingInvalidCard() {
		return "customer.tracking_invalid_card";
	}
	public static String urlTrackingEtPreviewStrip() {
		return "site.et_preview_strip";
	}

	public static String urlTrackingPtPreviewStrip(){
		return "site.Pt_preview_strip";
	}
	
	public static String urlTrackingDeeplinkOpentime() {
		return "customer.tracking_deeplink_opentime";
	}

	public static String urlPayloadProtectionFeedback() {
		return "site.push_notification_echo";
	}

	public static String urlMarketCollect() {
		return "site.track_events";
	}

	public static String urlTrackingPCUChoice() {
		return "customer.tracking_pcu_event";
	}

	public static String urlUpdatePCUChoice() {
		return "customer.update_pcu_choice";
	}

	public static String urlUpdatePBPCUChoice() {
		return "customer.update_pb_pcu_choice";
	}

	public static String urlTrackMugs() {
		return "site.deeplink_tracking";
	}

	public static String urlHolidayCardViewTracking() {
		return "customer.holidaycard_view_tracking";
	}

	public static String urlCheckoutUpsell() {
		return "prints.checkout_upsell";
	}

	public static String urlTrackDrawerPartnerImpression() {
		return "site.track_drawer_partner_impression";
	}

	public static String urlTrackDrawerPartnerClick() {
		return "site.track_drawer_partner_click";
	}

	public static String urlUpdateCart() {
		return "prints.update_cart";
	}

	public static String urlOrder() {
		return "customer.get_order";
	}

	public static String urlNoUpsell() {
		return "prints.no_upsell";
	}

	public static String urlFlickrCallAPI() {
		return "flickr.call_api";
	}

	public static String urlFlickrObtainRequestToken() {
		return "flickr.obtain_request_token";
	}

	public static String urlFlickrObtainAccessToken() {
		return "flickr.obtain_access_token";
	}

	/**
	 * The account.* names are used for creating an account, logging in and resetting a password;
	 * urlAccountVerify maps to the login method.
	 */
	public static String urlAccountCreate() {
		return "account.create";
	}

	public static String urlAccountVerify() {
		return "account.login";
	}

	public static String urlForgetPasword() {
		return "account.forgot_password";
	}

	public static String urlRegisterSnapfish() {
		return "site.register_snapfish";
	}

	public static String urlRegisterDevice() {
		return "site.register";
	}

	public static String urlRegisterFacebookId() {
		return "site.register_facebook";
	}

	public static String urlGenerateSessionKey() {
		return "site.generate_session_key";
	}

	public static String urlRestoreDeviceId() {
		return "site.restore_device_id";
	}

	public static String urlOrderHistory() {
		return "customer.get_orders";
	}

	public static String urlOpenSignUp() {
		return "site.open_sign_up";
	}

	public static String urlUploadAvatar() {
		return "perks.upload_avatar";
	}

	public static String urlAllocateAB() {
		return "customer.allocate_ab";
	}

	public static String urlGetAB() {
		return "site.get_ab";
	}

	public static String urlBonusHistory() {
		return "customer.earn_history";
	}

	// feedback
	public static String urlCreateFeedback() {
		return "site.create_feedback";
	}

	public static String urlLogout() {
		return "customer.logout";
	}

	public static String urlCartStartOver() {
		return "site.cart_start_over";
	}

	public static String urlGetAlbumList() {
		return "albums.list";
	}

	public static String urlGetAlbumInfo() {
		return "albums.album";
	}

	public static String urlRegisterPushToken() {
		return "site.register_push";
	}

	public static String urlRegisterSocialToken() {
		return "site.register_social_token";
	}

	/**
	 * Self service apis
	 */
	public static String urlSelfServiceReprint() {
		// The selfservice.* names act on orders that already exist, as does urlCancelOrder above.
		return "selfservice.reprint";
	}

	public static String urlSelfServiceChangeOrderAddress() {
		return "selfservice.change_order_address";
	}

	public static String urlCustomerTypeInviteAndEarn() {
		return "perks.customer_tapped_invite_button";
	}

	public static String urlTrackMyDeals(){
		return "prints.mydeals_tracking";
	}
	
	/**
	 * The livechat.* names are grouped at the end of the class.
	 */
	public static String urlLivechatGetGroupDetail() {
		return "livechat.get_group_detail";
	}
	
	public static String urlLivechatTrack() {
		return "livechat.track_screen";
	}
}
