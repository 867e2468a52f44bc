/*
 * Keeps the app's A/B test assignments: the ab_test object from a server response is cached in
 * memory and in AppPreferences, and lookups by test id resolve against it. setABTestJsonObject
 * stores a new set. It first restores the hard-coded overrides in fixedVariations, then caches and
 * persists the JSON, then pushes each test's result to Firebase and Amplitude user properties.
 * Reads go through getAbTestJsonObject, which reloads the saved copy when memory is empty, for
 * example after a process restart. onUpdateSuccess and onUpdateFailed record how the fetch ended
 * in the awaitingUpdate, updateFailed and ready flags.
 */
package com.alnoro.jallator.info;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class FPABTestHelper {
  private static JSONObject cachedAbTestJson;
  /**
   * Per-test results that override the server JSON. The map starts empty and is filled only by
   * resetFixedVariations, which runs at the start of every setABTestJsonObject, so the
   * remove_home_video override takes effect only after a set of tests has been stored in this
   * process.
   */
  private static HashMap<String, String> fixedVariations = new HashMap<>();
  private static boolean ready = false;
  /**
   * True until the first fetch result arrives; onUpdateFailed reads it so that updateFailed is set
   * only when a failure comes before any success.
   */
  public static boolean awaitingUpdate = true;
  public static boolean updateFailed = false;
  private static void resetFixedVariations() {
    fixedVariations.clear();
    fixedVariations.put("remove_home_video", "A");
  }

  public static boolean isHomeVideoBaseline() {
    return RegionHelper.isUS() || RegionHelper.isUK() || RegionHelper.isFR();
  }
  public static boolean isMultiTileWorkflowBaseline() {
    return false;
  }

  /**
   * Resolves a result in three steps: a fixed override, then the ab_result of the cached model,
   * then the literal defaultA when the test is unknown. A model parsed from JSON without an
   * ab_result key keeps its field default of A.
   */
  public static String getVariationValue(String aTestId) {
    if (!TextUtils.isEmpty(aTestId) && fixedVariations.containsKey(aTestId)) {
      return fixedVariations.get(aTestId);
    }

    FPABTestHelper.ABTestModel theModel = getABTestModel(aTestId);
    if (theModel != null) {
      return theModel.getAb_result();
    }

    return "defaultA";
  }

  /**
   * For overridden ids this builds a model that carries only the result; otherwise Gson
   * deserializes the test's JSON object, matching snake_case keys to the ABTestModel fields by
   * name. Returns null when nothing is cached or when the id's value is not a JSON object.
   */
  public static ABTestModel getABTestModel(String aTestId) {

    if (!TextUtils.isEmpty(aTestId) && fixedVariations.containsKey(aTestId)) {
      String theValue = fixedVariations.get(aTestId);
      FPABTestHelper.ABTestModel theModel = new FPABTestHelper.ABTestModel();
      theModel.setAb_result(theValue);
      return theModel;
    }

    JSONObject theJSONObject = getAbTestJsonObject();
    if (theJSONObject != null) {
      JSONObject theJSONModel = theJSONObject.optJSONObject(aTestId);
      if (theJSONModel != null)
        return new Gson().fromJson(theJSONModel.toString(), ABTestModel.class);
    }
    return null;
  }

  public static boolean isReady() {
    return ready;
  }

  public static void setIsReady(boolean isOn) {
    ready = isOn;
  }

  public static void onUpdateSuccess(JSONObject apiResponse) {
    awaitingUpdate = false;
    // A response without an ab_test object passes null, which clears both the cache and the saved
    // copy.
    setABTestJsonObject(apiResponse.optJSONObject("ab_test"));
    FPABTestHelper.setIsReady(true);
  }

  public static void onUpdateFailed() {
    if (awaitingUpdate) {
      updateFailed = true;
    }
    awaitingUpdate = false;
  }

  public static void setABTestJsonObject(JSONObject aJSONObject) {
    // Overrides are restored before syncing, so syncUserProperties reports them instead of the
    // server value: if the response contains remove_home_video, it is still sent as A.
    resetFixedVariations();
    cachedAbTestJson = aJSONObject;
    if (cachedAbTestJson != null) {
      AppPreferences.instance().putString("normal_ab_test", cachedAbTestJson.toString());
    } else {
      AppPreferences.instance().remove("normal_ab_test");
    }
    syncUserProperties(aJSONObject);
  }

  private static void syncUserProperties(JSONObject aJSONObject) {

    if (aJSONObject == null) {
      return;
    }

    // Only keys present in the response are reported; a key whose value is not an object yields a
    // null model and is skipped.
    Iterator<String> iterator = aJSONObject.keys();
    while (iterator.hasNext()) {
      String testId = iterator.next();

      ABTestModel model = getABTestModel(testId);
      if (model != null) {
        TrackerHelper.setFireBaseUserProperty("ab_" + testId, model.getAb_result());
        AmplitudeTracker.setUserProperty("ABTest." + testId, model.getAb_result());
      }
    }
  }

  public static JSONObject getAbTestJsonObject() {
    loadCachedAbTest();
    return cachedAbTestJson;
  }

  private static void loadCachedAbTest() {
    // The saved copy is reloaded only when memory is empty; if parsing fails the cache stays null,
    // so the next call tries again.
    if (cachedAbTestJson == null) {
      String theSave = AppPreferences.instance().getString("normal_ab_test", "");
      if (!TextUtils.isEmpty(theSave)) {
        try {
          cachedAbTestJson = new JSONObject(theSave);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Unlike setABTestJsonObject(null), this leaves fixedVariations and the user properties already
   * sent as they are.
   */
  public static void clearABValues() {
    cachedAbTestJson = null;
    AppPreferences.instance().remove("normal_ab_test");

  }

  static
  public class ABTestModel {
    private String fp_cta_link;
    private String pb_cta_link;
    private String pt_cta_link;


    public String getFp_cta_link() {
      return fp_cta_link;
    }

    public void setFp_cta_link(String fp_cta_link) {
      this.fp_cta_link = fp_cta_link;
    }

    public String getPb_cta_link() {
      return pb_cta_link;
    }

    public void setPb_cta_link(String pb_cta_link) {
      this.pb_cta_link = pb_cta_link;
    }

    public String getPt_cta_link() {
      return pt_cta_link;
    }

    public void setPt_cta_link(String pt_cta_link) {
      this.pt_cta_link = pt_cta_link;
    }

    public String getAb_result() {
      return ab_result;
    }

    public void setAb_result(String ab_result) {
      this.ab_result = ab_result;
    }

    private String ab_result = "A";
  }

}
