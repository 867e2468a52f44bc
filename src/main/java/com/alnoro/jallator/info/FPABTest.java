/*
 * Keeps experiment (A/B) assignments in static state and answers which variation applies to a
 * named experiment. A lookup first checks the local defaultVariations map. After that it uses
 * developer preferences for three names, the bound_price_banner JSON saved from a run-experiment
 * reply, or the server JSON passed to setABTestJsonObject; both JSON objects are cached in static
 * fields and reloaded lazily from AppPreferences. The local defaults exist only after
 * setABTestJsonObject runs, since it is what fills them. trackABValue reports an experiment to
 * ServerApi with session, promo, project and account details, and the "preview" reply updates the
 * stored bound_price_banner block.
 */
package com.alnoro.jallator.info;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.LoadFailure;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool for ab
 */
public class FPABTest {

	/**
	 * Server experiment JSON keyed by experiment name; null until set or lazily parsed from the
	 * "promo_overlay_ab_test" preference.
	 */
	private static JSONObject promoOverlayAbTestJson;

	/**
	 * Cached bound_price_banner object from a run-experiment reply, mirrored in the
	 * "bound_price_banner" preference.
	 */
	private static JSONObject boundPriceBannerAbTestJson;

	/**
	 * Empty until initDefaultVariations runs; any name present here overrides server and developer
	 * values and is never reported by trackABValue.
	 */
	private static HashMap<String, String> defaultVariations = new HashMap<String, String>();

	private static void initDefaultVariations() {
		// Clearing first makes repeated calls end with exactly these eleven entries.
		defaultVariations.clear();
		defaultVariations.put("most_popular_badge", "A");
		defaultVariations.put("select_photo_layout", "B");
		defaultVariations.put("select_photo_layout2", "A");
		defaultVariations.put("free_shipping_badge", "A");
		defaultVariations.put("free_shipping_badge2", "A");
		defaultVariations.put("empty_placeholder", "A");
		defaultVariations.put("return_empty_placeholder", "A");
		defaultVariations.put("face_detection", "A");
		defaultVariations.put("single_row_preview", "B");
		defaultVariations.put("hide_total_tiles_subtotal", "A");
		defaultVariations.put("show_fake_placeholder", "A");
	}

	/**
	 * Baseline means a variation of "A", compared ignoring case; for example select_photo_layout
	 * maps to "B" in the defaults, so it returns false once they are loaded.
	 */
	public static boolean isVariationBaseline(String experimentName) {
		boolean isBaseline = true; // default value to true

		if (!TextUtils.isEmpty(experimentName) && defaultVariations.containsKey(experimentName)) {
			return "A".equalsIgnoreCase(defaultVariations.get(experimentName));
		}

		// values set in developer preferences
		if ("most_popular_badge".equals(experimentName) || "free_shipping_badge".equals(experimentName) || "select_photo_layout2".equals(experimentName)) {
			// These three names are also default entries, so developer preferences decide them
			// only while defaultVariations is still empty; a missing key counts as "A".
			JSONObject jsonObject = DeveloperPreferences.getAbTestJsonObject();
			if (jsonObject != null) {
				isBaseline = jsonObject.optString(experimentName, "A").equalsIgnoreCase("A");
			}
		} else if ("bound_price_banner".equals(experimentName)) {
			JSONObject jsonObject = getABTestJsonObjectFromRunExperiment();
			if (jsonObject != null) {
				// Reads ab_result from the stored bound_price_banner object; without that object
				// the result stays true.
				isBaseline = jsonObject.optString("ab_result", "A").equalsIgnoreCase("A");
			}
		} else {
			// get ab type

			ABTestModel abTestModel = getABTestModel(experimentName);
			if (abTestModel != null) {
				// No stored JSON, or no entry for the name, leaves the default of true.
				isBaseline = "A".equalsIgnoreCase(abTestModel.ab_result);
			}
		}

		return isBaseline;
	}

	/**
	 * Follows the same lookup order as isVariationBaseline but returns the raw variation string.
	 */
	public static String getVariationValue(String experimentName) {

		// default
		String value = "A"; // default

		if (!TextUtils.isEmpty(experimentName) && defaultVariations.containsKey(experimentName)) {
			return defaultVariations.get(experimentName);
		}

		// values set in developer preferences
		if ("most_popular_badge".equals(experimentName) || "free_shipping_badge".equals(experimentName) || "select_photo_layout2".equals(experimentName)) {
			JSONObject jsonObject = DeveloperPreferences.getAbTestJsonObject();
			if (jsonObject != null) {

				// Developer-preference fallbacks differ by name: select_photo_layout2 defaults to
				// "A" and the two badges to "Off", so a badge with no key reads "Off" here while
				// isVariationBaseline treats it as baseline.
				if ("select_photo_layout2".equals(experimentName)) {
					// default base line is A
					value = jsonObject.optString(experimentName, "A");

				} else {
					// default base line is OFF
					value = jsonObject.optString(experimentName, "Off");
				}
			} else {
				if ("select_photo_layout2".equals(experimentName)) {
					// default base line is A
					value = "A";

				} else {
					// default base line is OFF
					value = "Off";
				}
			}
		} else if ("bound_price_banner".equals(experimentName)) {
			JSONObject jsonObject = getABTestJsonObjectFromRunExperiment();
			if (jsonObject != null) {
				value = jsonObject.optString("ab_result", "A");
			}
		} else {

			// get ab type
			ABTestModel abTestModel = getABTestModel(experimentName);
			if (abTestModel != null) {
				// ABTestModel has a no-argument constructor, so Gson keeps its field initializers
				// for absent keys, and an entry without ab_result yields "A".
				value = abTestModel.ab_result;
			}
		}

		return value;
	}

	/**
	 * Field names match the JSON keys Gson fills them from; add_tile_ph and add_tile_ph_zoom_in
	 * have no setters and are set only by that parsing.
	 */
	public static class ABTestModel {
		private String experiment_name = "";
		private String ab_result = "A";
		private String promo_overlay = "";
		private String campaign_id;
		private double price_delta = 0.0f;
		private String add_tile_ph;
		private String add_tile_ph_zoom_in;
		private double total_price_for_3 = 0f;


		public String getExperiment_name() {
			return experiment_name;
		}

		public void setExperiment_name(String experiment_name) {
			this.experiment_name = experiment_name;
		}

		public String getAb_result() {
			return ab_result;
		}

		public void setAb_result(String ab_result) {
			this.ab_result = ab_result;
		}

		public String getPromo_overlay() {
			return promo_overlay;
		}

		public void setPromo_overlay(String promo_overlay) {
			this.promo_overlay = promo_overlay;
		}

		public String getCampaign_id() {
			return campaign_id;
		}

		public void setCampaign_id(String campaign_id) {
			this.campaign_id = campaign_id;
		}

		public double getPrice_delta() {
			return price_delta;
		}

		public void setPrice_delta(double price_delta) {
			this.price_delta = price_delta;
		}

		public String getAddtileUrl() {
			return add_tile_ph;
		}

		public String getAddtileZoomUrl() {
			return add_tile_ph_zoom_in;
		}

		public double getTotal_price_for_3() {
			return total_price_for_3;
		}

		public void setTotal_price_for_3(double total_price_for_3) {
			this.total_price_for_3 = total_price_for_3;
		}

	}

	/**
	 * Default entries yield a fresh model holding only the name and result, with promo_overlay
	 * empty and campaign_id null. Otherwise the nested object under the experiment name is parsed,
	 * and null comes back when no JSON is stored or the key is missing or not an object.
	 */
	public static ABTestModel getABTestModel(String experimentName) {
		if (!TextUtils.isEmpty(experimentName) && defaultVariations.containsKey(experimentName)) {
			String jsonValue = defaultVariations.get(experimentName);
			ABTestModel abTestModel = new ABTestModel();
			abTestModel.setExperiment_name(experimentName);
			abTestModel.setAb_result(jsonValue);
			return abTestModel;
		}

		ABTestModel abTestModel = null;
		JSONObject jsonObject = getAbTestJsonObject();
		if (jsonObject != null) {
			JSONObject abTestResult = jsonObject.optJSONObject(experimentName);
			if (abTestResult != null) {
				abTestModel = new Gson().fromJson(abTestResult.toString(), ABTestModel.class);
			}
		}
		return abTestModel;
	}

	public static String placeholderValue = "";
	/**
	 * Order matters: defaults are rebuilt and the field is replaced before preloading and
	 * tracking, because both read the new JSON through getABTestModel. A null argument removes the
	 * stored copy and resets the cart's one-tile overlay flag.
	 */
	public static void setABTestJsonObject(JSONObject jsonObject) {

		initDefaultVariations();

		promoOverlayAbTestJson = jsonObject;

		if (promoOverlayAbTestJson != null) {
			AppPreferences.instance().putString("promo_overlay_ab_test", promoOverlayAbTestJson.toString());
			preloadAddTileImages();
		} else {
			AppPreferences.instance().remove("promo_overlay_ab_test");
			Cart.getInstance().setOneTileOverlayShown(false);
		}

		// Set all ab types to user properties
		trackAbTestUserProperties(jsonObject);

	}

	public static JSONObject getAbTestJsonObject() {
		loadPromoOverlayAbTestJson();
		return promoOverlayAbTestJson;
	}

	private static void loadPromoOverlayAbTestJson() {
		// Reads the preference only while the field is null; a parse failure leaves it null, so
		// the next call retries.
		if (promoOverlayAbTestJson == null) {
			String str = AppPreferences.instance().getString("promo_overlay_ab_test", "");
			if (!TextUtils.isEmpty(str)) { // parse
				try {
					promoOverlayAbTestJson = new JSONObject(str);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Leaves defaultVariations and the bound_price_banner state untouched.
	 */
	public static void clearABValues() {
		promoOverlayAbTestJson = null;
		AppPreferences.instance().remove("promo_overlay_ab_test");
	}

	private static void trackAbTestUserProperties(JSONObject ab_test) {

		if (ab_test == null) {
			return;
		}

		// For each top-level key the property name is the model's experiment_name, or the key when
		// that is empty. For example, key "preview" with no experiment_name gives "ab_preview" for
		// Firebase and "ABTest.preview" for Amplitude. Keys that are default entries report the
		// local result, not the server's.
		Iterator<String> keys = ab_test.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			ABTestModel abTestModel = getABTestModel(key);
			if (abTestModel != null) {
				// FireBase tracker
				TrackerHelper.setFireBaseUserProperty("ab_" + (TextUtils.isEmpty(abTestModel.getExperiment_name()) ? key : abTestModel.getExperiment_name()), abTestModel.getAb_result());

				AmplitudeTracker.setUserProperty("ABTest." + (TextUtils.isEmpty(abTestModel.getExperiment_name()) ? key : abTestModel.getExperiment_name()), abTestModel.getAb_result());
			}
		}
	}

	public static void trackABValue(String experimentName) {
		trackABValue(experimentName, false);
	}

	/**
	 * Sends nothing for default entries or when no model exists; otherwise it posts the built body
	 * and handles the reply asynchronously.
	 */
	public static void trackABValue(final String abName, boolean isCheckout) {

		// local default variations are not tracked
		if (!TextUtils.isEmpty(abName) && defaultVariations.containsKey(abName)) {
			return;
		}

		ABTestModel abTestModel = getABTestModel(abName);
		if (abTestModel == null) {
			return;
		}

		JSONObject jsonBody = buildExperimentJson(abTestModel, isCheckout);
		ServerApi.getsInstance().runExperiment(jsonBody, new ServerApi.ApiCallback() {

			@Override
			public void onSuccess(JSONObject jsonObject) {
				ScreenLog.debug("getOnePhotoABValue", "onSuccess");

				// Only a "preview" reply touches the bound price state: an
				// ab_test.bound_price_banner object is saved, and its absence clears any saved
				// one.
				if (abName.equalsIgnoreCase("preview")) {
					// Is the key exist ?
					boolean isKeyExist = false;

					// ab_test
					JSONObject ab_test = jsonObject.optJSONObject("ab_test");
					if (ab_test != null) {
						// bound price
						JSONObject bound_price_banner = ab_test.optJSONObject("bound_price_banner");
						if (bound_price_banner != null) {
							isKeyExist = true;
							setABTestJsonObjectFromRunExperiment(bound_price_banner);
						}
					}

					if (!isKeyExist) {
						clearABTestJsonObjectFromRunExperiment();
					}
				}

			}

			@Override
			public void onError(JSONObject errorJsonObject) {
				ScreenLog.debug("getOnePhotoABValue", "onFailed");

			}
		});
	}

	/**
	 * Optional model fields are added only when non-empty; on a JSONException the stack trace is
	 * printed and the body built so far is returned.
	 */
	private static JSONObject buildExperimentJson(ABTestModel abTestModel, boolean isCheckout) {

		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("is_checkout", isCheckout);

			if (!TextUtils.isEmpty(abTestModel.experiment_name)) {
				jsonBody.put("experiment_name", abTestModel.experiment_name);
			}

			if (!TextUtils.isEmpty(abTestModel.ab_result)) {
				jsonBody.put("experiment_ab_result", abTestModel.ab_result);
			}

			if (!TextUtils.isEmpty(abTestModel.promo_overlay)) {
				jsonBody.put("experiment_promo_url", abTestModel.promo_overlay);
			}

			if (!TextUtils.isEmpty(abTestModel.campaign_id)) {
				jsonBody.put("experiment_campaign_id", abTestModel.campaign_id);
			}

			if (!TextUtils.isEmpty(PurpleRainApp.getLastInstance().getShownPromoOverlayUrl())) {
				jsonBody.put("promo_url_shown_in_session", PurpleRainApp.getLastInstance().getShownPromoOverlayUrl());
			}

			generateExperimentJson(jsonBody);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonBody;
	}

	/**
	 * Adds promo overlay state, the current project's counts and template, account flags and the
	 * stored no-face item data to jsonBody, returning the same object.
	 */
	public static JSONObject generateExperimentJson(JSONObject jsonBody) throws JSONException {

		if (!TextUtils.isEmpty(PromoOverlayManager.getInstance().getPromo())) {
			jsonBody.put("po_promocode", PromoOverlayManager.getInstance().getPromo());
		}
		jsonBody.put("is_po_available", PromoOverlayManager.getInstance().isPromoPendingDisplay());
		jsonBody.put("is_po_1st_launch", PromoOverlayManager.getInstance().isFirstLaunch());
		jsonBody.put("is_po_1st_new_customer", PromoOverlayManager.getInstance().isNewCustomer());

		if (TileProjectManager.getInstance().getCurrentProject() != null) {
			jsonBody.put("selected_photo_count", TileProjectManager.getInstance().getCurrentProject().getSelectedPhotoCount());
			jsonBody.put("layout_tiles_count", TileProjectManager.getInstance().getCurrentProject().getLayoutTilesCount());
		}

		jsonBody.put("account_is_login", Account.hasLogin());
		jsonBody.put("account_free_number", Account.getFreeCount());
		jsonBody.put("account_is_returning_customer", Account.isReturningUser());
		if (TileProjectManager.getInstance().getCurrentProject() != null && TileProjectManager.getInstance().getCurrentProject().getTemplateId() != null) {
			jsonBody.put("template_id", TileProjectManager.getInstance().getCurrentProject().getTemplateId());
		}

		int itemCountWithoutFace = AppPreferences.instance().getInt("itemCountWithoutFace", 0);
		// A zero count is omitted rather than sent.
		if (itemCountWithoutFace > 0) {
			jsonBody.put("item_count_noface", itemCountWithoutFace);
		}

		String itemWithoutFace = AppPreferences.instance().getString("itemWithoutFace", "");
		if (!TextUtils.isEmpty(itemWithoutFace)) {
			// The stored string must be JSON array text; otherwise JSONException propagates, and
			// buildExperimentJson still sends every field added before this one.
			jsonBody.put("item_list_noface", new JSONArray(itemWithoutFace));
		}

		return jsonBody;
	}

	/**
	 * Shared by every preload: caches on disk and in memory, center-crops, and decodes at
	 * power-of-two sample sizes in ARGB_8888.
	 */
	private static final ImageOptions imageDisplayOptions = new ImageOptions.Builder()
			.setCacheOnDisk(true)
			.setCacheInMemory(true)
			.setCenterCrop(true)
			.setPreview(true)
			.setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.setBitmapConfig(Bitmap.Config.ARGB_8888)
			.setDisplayer(new BitmapDisplayer())
			.build();
	private static void preloadAddTileImages() {

		// Both add-tile image URLs come from the "preview" entry; empty URLs are skipped.
		ABTestModel abModel = getABTestModel("preview");

		if (abModel != null) {
			if (!TextUtils.isEmpty(abModel.getAddtileUrl())) {
				preloadImage(abModel.getAddtileUrl());
			}

			if (!TextUtils.isEmpty(abModel.getAddtileZoomUrl())) {
				preloadImage(abModel.getAddtileZoomUrl());
			}
		}
	}

	private static void preloadImage(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// The listener's callbacks are empty, so the load outcome is not acted on.
		ImageLoader.getInstance().displayImageWithOptions(url, imageDisplayOptions, new ImageLoadingListener2() {

			@Override
			public void onLoadingStarted(String imageUrl, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUrl, View view, LoadFailure failure) {

			}

			@Override
			public void onLoadingComplete(String imageUrl, View view, Bitmap bitmap) {

			}
		});
	}

	public static void setABTestJsonObjectFromRunExperiment(JSONObject jsonObject) {

		// The field is set before getVariationValue runs, so the Firebase property reflects the
		// new ab_result. For example, {"ab_result":"B"} sets ab_bound_price_banner to "B", and a
		// missing ab_result gives "A".
		boundPriceBannerAbTestJson = jsonObject;

		if (boundPriceBannerAbTestJson != null) {
			AppPreferences.instance().putString("bound_price_banner", boundPriceBannerAbTestJson.toString());
			TrackerHelper.setFireBaseUserProperty("ab_bound_price_banner", FPABTest.getVariationValue("bound_price_banner"));
		} else {
			AppPreferences.instance().remove("bound_price_banner");
		}

	}

	public static JSONObject getABTestJsonObjectFromRunExperiment() {
		loadBoundPriceBannerAbTestJson();
		return boundPriceBannerAbTestJson;
	}

	private static void loadBoundPriceBannerAbTestJson() {
		// Same lazy pattern as loadPromoOverlayAbTestJson, against the "bound_price_banner"
		// preference.
		if (boundPriceBannerAbTestJson == null) {
			String str = AppPreferences.instance().getString("bound_price_banner", "");
			if (!TextUtils.isEmpty(str)) { // parse
				try {
					boundPriceBannerAbTestJson = new JSONObject(str);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void clearABTestJsonObjectFromRunExperiment() {
		// Clearing removes the preference too, so the lazy loader finds nothing and the field
		// stays null.
		setABTestJsonObjectFromRunExperiment(null);
	}
}
