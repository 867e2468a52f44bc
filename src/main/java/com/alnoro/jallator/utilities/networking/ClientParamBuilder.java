/*
 * Builds the client_params JSON sent with the merged request: an optional request id, a foreground
 * flag, launch and payment flags, which companion apps are installed, an optional customer code
 * and the notification setting. Every flag is a string, "1"/"0" or "on"/"off", not a JSON boolean.
 */
package com.alnoro.jallator.utilities.networking;

import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.tools.LegacyUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientParamBuilder {
  /**
   * Return the client params of the app. The requestId is added only when it
   * is not empty.
   *
   * @return Return the client params of the app.
   */
  public static JSONObject getClientParam(String requestId, boolean isForeground) {
    JSONObject params = new JSONObject();
    try {
      if (!TextUtils.isEmpty(requestId)) {
        params.put("request_id", requestId);
      }
      params.put("is_app_enter_foreground", isForeground ? "1" : "0");
      params.put("device_pay_ability", (PurpleRainApp.getLastInstance().isFirstLaunch() || PurpleRainApp.getLastInstance().isUsWithPromo()) ? "1" : "0");
      params.put("first_launch", PurpleRainApp.getLastInstance().versionChecked ? "1" : "0");
      // True only when PT, PB and FP are installed, plus Ink and Gift when the region is US, plus
      // FC when the region is UK; other regions skip the region checks. For example, a US device
      // missing only Gift gives false, so has_uninstalled_apps becomes "1".
      boolean isAllAppInstalled = LegacyUtils.isPTInstalled(PurpleRainApp.getLastInstance()) &&
              LegacyUtils.isPBInstalled(PurpleRainApp.getLastInstance()) &&
              LegacyUtils.isFPInstalled(PurpleRainApp.getLastInstance()) &&
              (!RegionHelper.isUS() || (LegacyUtils.isInkUSInstalled(PurpleRainApp.getLastInstance()) && LegacyUtils.isGiftUSInstalled(PurpleRainApp.getLastInstance()))) &&
              (!RegionHelper.isUK() || LegacyUtils.isFCUKInstalled(PurpleRainApp.getLastInstance()));
      params.put("has_uninstalled_apps", !isAllAppInstalled ? "1" : "0");
      params.put("has_fp_install", LegacyUtils.isFPInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
      params.put("has_pb_install", LegacyUtils.isPBInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
      params.put("has_pt_install", LegacyUtils.isPTInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
      params.put("has_ink_install", LegacyUtils.isInkUSInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
      params.put("has_fc_install", LegacyUtils.isFCUKInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
      params.put("has_fg_install", LegacyUtils.isGiftUSInstalled(PurpleRainApp.getLastInstance()) ? "1" : "0");
      // customer_code is left out entirely when the user source is null or empty.
      if (!TextUtils.isEmpty(DeepLinkManager.sharedController().getUserSource())) {
        params.put("customer_code", DeepLinkManager.sharedController().getUserSource());
      }
      boolean isPushOn = NotificationManagerCompat.from(PurpleRainApp.getLastInstance()).areNotificationsEnabled();
      params.put("push_notif_onoff", isPushOn ? "on" : "off");

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return params;
  }

  /**
   * Return the list of experiment names sent with the merged request.
   *
   * @return Return the list of experiment names.
   */
  public static JSONArray getExperimentNames(boolean needResetRequest) {
    // A new one-element array is built on each call, so callers may change it freely.
    JSONArray ex = new JSONArray();
    ex.put("address_validation_level");
    return ex;
  }
}
