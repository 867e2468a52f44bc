/*
 * Answers A/B experiment questions from a JSON object stored in preferences under
 * promo_overlay_ab_test. In that object, each experiment name maps to an object that Gson turns
 * into a model with an abResult. Entries in the static overrides map take precedence over the JSON
 * in each named lookup, and a missing experiment falls back to variation A. The JSON is parsed on
 * first use and kept in a static field; while the stored string is empty or unparsable, the field
 * stays null and each call retries.
 */
package com.zalrolix.mug;

import android.text.TextUtils;

import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.wrenda.commonlibrary.tools.GsonProvider;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* AbTestManager :
*  1.缓存AB测试参数
*  2.根据Key获取AB测试Variation信息
* */
public class AbTestManager {
    private static JSONObject abTestJson = null;
    private static boolean abTestLoaded = false;
    private static HashMap<String,String> overrides = new HashMap<>();

    public static JSONObject getAbTestJsonObject(){
        loadAbTestJson();
        return abTestJson;
    }

    private static void loadAbTestJson() {
        // Once parsed, the object is never reloaded, so later changes to the stored string are not
        // seen in this process.
        if(abTestJson == null){
            String abTestJsonStr = AppPreferences.instance().getString("promo_overlay_ab_test", "");
            if(!TextUtils.isEmpty(abTestJsonStr)){
                try {
                    abTestJson = new JSONObject(abTestJsonStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Baseline means the variation A or defaultA, compared ignoring case; a null variation counts
     * as not baseline.
     */
    public static boolean isVariationBaseline(String experimentName){
        String value = getVariationValue(experimentName);
        String value_A = "A";
        String value_defaultA = "defaultA";
        String baseline = value_defaultA;
        return value_A.equalsIgnoreCase(value) || baseline.equalsIgnoreCase(value);
    }

    public static String getVariationValue(String experimentName){
        String result = "A";
        // An override is returned as stored, even if null; a JSON model's abResult is likewise
        // returned with no fallback to A.
        if(!TextUtils.isEmpty(experimentName) && overrides.containsKey(experimentName)){
            return overrides.get(experimentName);
        }else if(!TextUtils.isEmpty(experimentName)) {
            AbTestModel model = getABTestModel(experimentName);
            if (model != null) {
                result = model.getAbResult();
            }
        }
        return result;
    }

    /**
     * Gson fills weight and label from matching JSON keys; the defaults of 1 and an empty label
     * remain when those keys are absent.
     */
    public static class AbTestModel extends McActivityModel{
        private float weight = 1;
        private String label = "";

    }

    /**
     * Returns null when the experiment is neither overridden nor present in the stored JSON, or
     * when the JSON is unavailable.
     */
    public static AbTestModel getABTestModel(String experimentName){
        if(!TextUtils.isEmpty(experimentName) && overrides.containsKey(experimentName)) {
            String result = overrides.get(experimentName);
            AbTestModel model = new AbTestModel();
            model.setExperimentName(experimentName);
            model.setAbResult(result);
            return model;
        } else {
            JSONObject object = getAbTestJsonObject();
            if(object != null){
                JSONObject jsonObject = object.optJSONObject(experimentName);
                if(jsonObject != null){
                    return GsonProvider.getGsonInstance().fromJson(jsonObject.toString(), AbTestModel.class);
                }
            }
        }
        return null;
    }

    /***
     * 根据AB test 名称 获取AB模型，若不存在则返回NULL
     *  @param experimentName ab test key值
     *  @Return ab test的模型
     */
    public static McActivityModel getMcActivityModel(String experimentName){

        if(!TextUtils.isEmpty(experimentName) && overrides.containsKey(experimentName)) {
            String result = overrides.get(experimentName);
            // Unlike the JSON branch below, override models get no JSON string.
            McActivityModel model = new McActivityModel();
            model.setExperimentName(experimentName);
            model.setAbResult(result);
            return model;
        } else {
            JSONObject object = getAbTestJsonObject();
            if(object != null){
                if(!TextUtils.isEmpty(experimentName)){
                    JSONObject jsonObject = object.optJSONObject(experimentName);
                    if(jsonObject != null){
                        McActivityModel model = GsonProvider.getGsonInstance().fromJson(jsonObject.toString(), McActivityModel.class);
                        // The raw JSON of the experiment is kept on the model alongside the parsed
                        // fields.
                        model.setJsonString(jsonObject.toString());
                        return model;
                    }
                }
                else{
                    // With no name given, this returns the first listed experiment, in the JSON's
                    // key order, whose variation is anything but A. Here defaultA counts as a
                    // non-A variation, although isVariationBaseline treats it as baseline.
                    // Overrides apply only to keys present in the JSON.
                    Iterator<String> keys = object.keys();
                    while(keys.hasNext()){
                        String key = keys.next();
                        if(isMcAB(key)){
                            AbTestModel abTestModel = getABTestModel(key);
                            if (abTestModel != null) {
                                String variation = abTestModel.getAbResult();
                                if(!"A".equalsIgnoreCase(variation)){
                                    return abTestModel;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against a fixed list of 21 experiment names, rebuilt on each
     * call; a null key never matches.
     */
    public static boolean isMcAB(String key){
        boolean ret = false;
        JSONArray expirementNameArray = new JSONArray();
        expirementNameArray.put("mcrib_exp_1902");
        expirementNameArray.put("mcrib_new_1902");
        expirementNameArray.put("deluxe_exp_1904");
        expirementNameArray.put("deluxe_new_1904");
        expirementNameArray.put("shamrock_exp_1903");
        expirementNameArray.put("shamrock_new_1903");
        expirementNameArray.put("mccard_exp_1904");
        expirementNameArray.put("mccard_father_1906");
        expirementNameArray.put("mccard_christmas_1911");
        expirementNameArray.put("mctiles_1907");
        expirementNameArray.put("mcink_1907");
        expirementNameArray.put("mcbooks_1907");
        expirementNameArray.put("mcblanket_1907");
        expirementNameArray.put("mcfg_202006");
        expirementNameArray.put("mcmask_2006");
        expirementNameArray.put("mcpopsocket_2006");
        expirementNameArray.put("mcdreamy_1909");
        expirementNameArray.put("mcgiftcard");
        expirementNameArray.put("shamrock_friday_1911");
        expirementNameArray.put("mcdreamy_1911");
        expirementNameArray.put("mcmagnet_bday");
        try {
            for (int i = 0; i < expirementNameArray.length(); i++) {
                if(((String) expirementNameArray.get(i)).equals(key)){
                    ret = true;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
