/*
 * Keeps downloaded template data for the upsell products in a singleton plus static tables.
 * updateTemplates parses journal templates and overlay strings from a "templates" JSON block into
 * static maps and asks FontCache to load each caption font. restoreSnapshot then copies those maps
 * into the instance maps when the current product is a journal, and reads the product's last
 * edited template id from SecurePreferences. saveAllTemplates collects the image, preview and
 * overlay URLs of mug, pillow and journal templates and passes them to BannerLoader for
 * preloading.
 */
package com.zalrolix.screens.mydeals.upsell.base.basetemplate;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.FontCache;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mug.template.MugTemplate;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowTemplate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateCache {
	private final static String TAG = TemplateCache.class.getSimpleName();

	/**
	 * Created eagerly, so every caller shares this one instance and its maps.
	 */
	private static TemplateCache INSTANCE = new TemplateCache();

	// Save current edit transient status
	private HashMap<String, Object> templateObjects = new HashMap<String, Object>();
	// Overlay (journal)
	private HashMap<String, String> templateStrings = new HashMap<String, String>();

	// Save last edit template id
	private String lastEditTemplateId = "";

	private TemplateCache() {}

	public static TemplateCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Filled from the static savedJsonState, and only on the journal path of restoreSnapshot.
	 */
	private JSONObject savedState;
	private static JSONObject savedJsonState;

	/**
	 * Relies on updateTemplates having filled the static maps first. For non-journal products the
	 * instance maps keep their earlier contents, and only the last edited id is reloaded.
	 */
	public void restoreSnapshot() {
		// Load the templates of the current product and its last edited template id
		if(MyDealsUpsellManager.getInstance( ).getCurrentProduct( ) != null) {
			switch (MyDealsUpsellManager.getInstance( ).getCurrentProduct( ).getProductType( )) {
				case JOURNAL:
					templateObjects.clear( );
					templateObjects.putAll(journalTemplates);
					templateStrings.clear( );
					templateStrings.putAll(journalOverlays);

					savedState = savedJsonState;

					break;
				default:
					break;
			}
			// The preference key is the product type's value plus "_last_edit_template_id"; a
			// missing entry reads as "".
			lastEditTemplateId = SecurePreferences.instance( ).getString(MyDealsUpsellManager.getInstance( ).getCurrentProduct( ).getProductType( ).getValue( ) + "_last_edit_template_id", "");
		}
	}

	public String getLastEditTemplateId() {
		return lastEditTemplateId;
	}

	/**
	 * The key comes from the current product's type, and the argument is stored as the value.
	 */
	public void saveLastEditTemplateId(String productId) {
		SecurePreferences.instance( ).putString(MyDealsUpsellManager.getInstance( ).getCurrentProduct( ).getProductType( ).getValue( ) + "_last_edit_template_id", productId);
	}

	/**
	 * The key is built from the argument, so it matches a saved entry only when given the same
	 * type value that saveLastEditTemplateId used.
	 */
	public void clearLastEditTemplateId(String productId) {
		SecurePreferences.instance( ).remove(productId + "_last_edit_template_id");
	}

	/**
	 * Returns the live map under an unchecked cast, so writes change the cache, and a wrong T
	 * shows up as a ClassCastException where the caller uses the values.
	 */
	@SuppressWarnings("unchecked")
	public <T> HashMap<String, T> getTemplateObjects() {
		return (HashMap<String, T>)templateObjects;
	}

	@SuppressWarnings("unchecked")
	public <T> T getTemplateObject(String productId) {
		if (!TextUtils.isEmpty(productId) && templateObjects != null && templateObjects.size() > 0) {
			return (T) templateObjects.get(productId);
		}
		return null;
	}

	public HashMap<String, String> getTemplateStrings() {
		return templateStrings;
	}

	private static String templatesKey = "templates";
	private static String journalKey = "journal";
	private static HashMap<String, JournalTemplate> journalTemplates = new HashMap<>();
	private static String journalOverlaysKey = "journal_overlays";
	private static HashMap<String, String> journalOverlays = new HashMap<>();

	public static Map<String, JournalTemplate> getJournalTemplates() {
		return journalTemplates;
	}

	public static JournalTemplate getJournalTemplate(String id) {
		return id != null ? journalTemplates.get(id) : null;
	}

	/**
	 * Without a "templates" block nothing changes. Each section is cleared only when it is
	 * present, so a missing section keeps its previous entries.
	 */
	public static void updateTemplates(JSONObject json) {
		JSONObject templates = json.optJSONObject(templatesKey);
		if (templates == null) {
			return;
		}

		// journal templates
		JSONObject journal = templates.optJSONObject(journalKey);
		if (journal != null) {
			journalTemplates.clear();
			for (Iterator i = journal.keys(); i.hasNext(); ) {
				String id = (String) i.next();

				// JSON null entries are skipped rather than parsed.
				if (!journal.isNull(id)) {
					ScreenLog.debug("JournalTemplate", String.format("template id--->%s", id));
					JournalTemplate temp = new JournalTemplate(journal.optJSONObject(id));
					temp.setId(id);
					journalTemplates.put(id, temp);
					for (CaptionStyle c : temp.getCaptionStyles()) {
						FontCache.getInstance().loadFont(c.fontUrl);
					}
				}
			}
		}

		// journal overlays
		JSONObject overlays = templates.optJSONObject(journalOverlaysKey);
		if (overlays != null) {
			journalOverlays.clear();
			JSONArray keys = overlays.names();
			// names() returns null for an empty object, which the loop condition checks before
			// reading the length.
			for (int i = 0; keys != null && i < keys.length(); ++i) {
				try {
					String key = keys.get(i).toString();
					String value = overlays.optString(key);
					journalOverlays.put(key, value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each template adds its image URL and then its preview URL, followed by that product's
	 * overlay URLs; null or empty maps add nothing.
	 */
	public void saveAllTemplates() {
		JSONArray templates = new JSONArray();

		// Mug templates and overlays
		Map<String, MugTemplate> mugTemplates = PriceManager.getInstance().getMugTemplates();
		if(mugTemplates != null && mugTemplates.size() > 0) {
			for (MugTemplate temp : mugTemplates.values()) {
				templates.put(temp.getImageUrl());
				templates.put(temp.getPreviewUrl());
			}
		}
		Map<String, String> mugOverlays = PriceManager.getInstance().getMugOverlays();
		if(mugOverlays != null && mugOverlays.size() > 0) {
			for (String overlay : mugOverlays.values()) {
				templates.put(overlay);
			}
		}

		// Pillow templates and overlays
		Map<String, PillowTemplate> pillowTemplates = PriceManager.getInstance().getPillowTemplates();
		if(pillowTemplates != null && pillowTemplates.size() > 0) {
			for (PillowTemplate temp : pillowTemplates.values()) {
				templates.put(temp.getImageUrl());
				templates.put(temp.getPreviewUrl());
			}
		}
		Map<String, String> pillowOverlays = PriceManager.getInstance().getPillowOverlays();
		if(pillowOverlays != null && pillowOverlays.size() > 0) {
			for (String overlay : pillowOverlays.values()) {
				templates.put(overlay);
			}
		}

		// Journal templates and overlays
		if (journalTemplates != null && journalTemplates.size() > 0) {
			for (JournalTemplate temp : journalTemplates.values()) {
				templates.put(temp.getImageUrl());
				templates.put(temp.getPreviewUrl());
			}
		}
		if (journalOverlays != null && journalOverlays.size() > 0) {
			for (String overlay : journalOverlays.values()) {
				templates.put(overlay);
			}
		}

		// The collected list goes to BannerLoader in one call.
		BannerLoader.getInstance().preloadBanners(templates);
	}
}
