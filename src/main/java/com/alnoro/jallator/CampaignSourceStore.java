/*
 * Keeps one campaign source record as a JSON object mirrored in app preferences under one key,
 * loaded once when the eagerly built singleton is constructed. saveSource overwrites the record
 * and writes it back, getSourceInfo exposes it until its expiry one calendar month after saving,
 * and clear drops both the in-memory and the stored copy.
 */
package com.alnoro.jallator;

import com.alnoro.jallator.tools.AppPreferences;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignSourceStore {

	private static CampaignSourceStore instance = new CampaignSourceStore();

	private JSONObject persistData = null;
	/**
	 * If the stored string fails to parse, the exception is swallowed and persistData stays null
	 * until saveSource or clear recreates it.
	 */
	private CampaignSourceStore() {
		try {
            String value = AppPreferences.instance().getString("GCMSourceInPersistData", null);
            if (value != null) {
                persistData = new JSONObject(value);
            } else {
                persistData = new JSONObject();
            }

		} catch (Exception e) {
		}
	}

	public static CampaignSourceStore getInstance() {
		return instance;
	}

	public String getCampaignTypeName() {
		if (persistData != null) {
			try {
				if (persistData.has("CampaignTypeName"))
					return persistData.getString("CampaignTypeName");
			} catch (Exception e) {
			}
		}
		return null;
	}

	public void saveSource(String sourceValue, String campaignTypeName) {
		if (persistData == null) {
			persistData = new JSONObject();
		}
		try {
			persistData.put("CampaignTypeName", campaignTypeName);
			persistData.put("SourceKey", "src");
			persistData.put("SourceValue", sourceValue);
			Calendar cal = Calendar.getInstance();
			Date now = cal.getTime();
			persistData.put("ReceiveTime", now.getTime());
			// Calendar.add clamps the day of month, so a record saved on January 31 expires on the
			// last day of February.
			cal.add(Calendar.MONTH, 1);
			Date next = cal.getTime();
			persistData.put("ExpiryTime", next.getTime());

            AppPreferences.instance().putString("GCMSourceInPersistData", persistData.toString());
		} catch (Exception e) {
		}
	}

	public JSONObject getSourceInfo() {
		Calendar cal = Calendar.getInstance();
		Date now = cal.getTime();
		try {
			// A record without ExpiryTime never expires; once now is after the expiry, the whole
			// record is hidden by returning null.
			if (persistData.has("ExpiryTime")) {
				Date expiryTime = new Date(persistData.getLong("ExpiryTime"));
				if (now.after(expiryTime)) {
					return null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject data = new JSONObject();
		try {
			// Builds {"src": value, "ReceiveTime": date text}; a missing field stops the filling
			// at that point, so an empty or partial object is returned rather than null.
			data.put(persistData.getString("SourceKey"), persistData.getString("SourceValue"));
			data.put("ReceiveTime", (new Date(persistData.getLong("ReceiveTime"))).toString());
		} catch (JSONException e) {
		}
		return data;
	}

	public void clear() {
		persistData = new JSONObject();
        AppPreferences.instance().remove("GCMSourceInPersistData");
	}
}
