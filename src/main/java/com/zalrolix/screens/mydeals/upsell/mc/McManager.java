/*
 * Decides whether the user is in an mc partner activity and which products it covers, reading
 * experiment models from AbTestManager. The running activity comes from getModel(null) and is
 * cached in currentModel until reset(); the per-product checks query their named experiments on
 * each call and take the first active one. Group and origin checks compare deep-link group codes
 * against the fixed PCU_FROM_DEEPLINK target, and trackEvents sends an event with a screen id and
 * a label.
 */
package com.zalrolix.screens.mydeals.upsell.mc;

import com.alnoro.wrenda.commonlibrary.api.TrackingManager;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.zalrolix.mug.AbTestManager;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The "mc" partner activities: experiments of AbTestManager.isMcAB whose variation is not the
 * baseline. Their offers reach the user through a deep link, so their group is the deep-link PCU
 * group. The running activity is looked up once and kept until reset().
 */
public class McManager {
    private static McManager instance;
    private McActivityModel currentModel;
    /**
     * Kept apart from currentModel being null, so a lookup that found no activity is cached too
     * and not repeated.
     */
    private boolean modelLoaded;

    public static synchronized McManager getInstance() {
        if (instance == null) {
            instance = new McManager();
        }
        return instance;
    }

    /** The named experiment's model; a null name gives the running mc activity, if any. */
    public McActivityModel getModel(String experimentName) {
        // Named lookups go straight to AbTestManager and never read or fill the cache.
        if (experimentName != null) {
            return AbTestManager.getMcActivityModel(experimentName);
        }
        if (!modelLoaded) {
            currentModel = AbTestManager.getMcActivityModel(null);
            modelLoaded = true;
        }
        return currentModel;
    }

    /**
     * Drops the cached activity; the next getModel(null) asks AbTestManager again.
     */
    public void reset() {
        currentModel = null;
        modelLoaded = false;
    }

    public boolean isMcProductEnabled() {
        McActivityModel model = getModel(null);
        return model != null && model.isActive();
    }

    public String getActivityName() {
        McActivityModel model = getModel(null);
        // Gives an empty string when no activity is found.
        return model != null ? model.getActivityName() : "";
    }

    public String getTrackingLabel() {
        return getActivityName();
    }

    public DeeplinkUtils getTargetGroup() {
        return DeeplinkUtils.PCU_FROM_DEEPLINK;
    }

    public DeeplinkUtils getCurrentGroup() {
        return getTargetGroup();
    }

    public boolean isGroupMatched(DeeplinkUtils group, DeeplinkUtils target) {
        // Compares codes rather than identity; a null on either side gives false.
        return group != null && target != null && group.getCode().equals(target.getCode());
    }

    public boolean matchesGroup(DeeplinkUtils group, DeeplinkUtils target) {
        return isGroupMatched(group, target);
    }

    public boolean isMcGroup(DeeplinkUtils group) {
        return isGroupMatched(group, getTargetGroup());
    }

    /** The deals' tracking origin (DealsManager.getOrigin) is the code of a group. */
    public boolean isMcOrigin(String origin) {
        // A null or any other origin gives false, since equals is called on the target's code.
        return getTargetGroup().getCode().equals(origin);
    }

    /**
     * Tries the names in order and returns the first experiment whose variation is not baseline;
     * e.g. if deluxe_new_1904 is "A" and deluxe_exp_1904 is "B", getMcRibDeluxeModel returns the
     * second one.
     */
    private static McActivityModel activeModel(String... experimentNames) {
        for (String name : experimentNames) {
            McActivityModel model = AbTestManager.getMcActivityModel(name);
            if (model != null && model.isActive()) {
                return model;
            }
        }
        return null;
    }

    public static McActivityModel getMcBlanketModel() {
        return activeModel("mcblanket_1907");
    }

    public static McActivityModel getMcRibDeluxeModel() {
        return activeModel("deluxe_new_1904", "deluxe_exp_1904");
    }

    public static McActivityModel getMcDreamyABTestModel() {
        return activeModel("mcdreamy_1911", "mcdreamy_1909");
    }

    public static boolean isMcBlanket() {
        return getMcBlanketModel() != null;
    }

    public static boolean isMcRibDeluxe() {
        return getMcRibDeluxeModel() != null;
    }

    public static boolean isMcDreamy() {
        return getMcDreamyABTestModel() != null;
    }

    public static boolean isShamrock() {
        return activeModel("shamrock_new_1903", "shamrock_exp_1903", "shamrock_friday_1911") != null;
    }

    /** Whether the product is shown in the mc activity's own designer. */
    public static boolean isMcUI(ProductType productType) {
        if (productType == null) {
            return false;
        }
        // Each listed product has its own experiments; CANVAS_SHIP and DYNAMIC share the deluxe
        // ones, and any other type falls back to the running activity from getModel(null).
        switch (productType) {
            case BLANKET:
                return isMcBlanket();
            case PILLOW:
                return isMcDreamy();
            case MUG:
                return isShamrock();
            case CANVAS_SHIP:
            case DYNAMIC:
                return isMcRibDeluxe();
            default:
                return getInstance().isMcProductEnabled();
        }
    }

    public static void trackEvents(String event, String screenId, String label) {
        // A null screen id or label is put into the params as it is.
        HashMap<String, Object> params = new HashMap<>();
        params.put("screen_id", screenId);
        params.put("label", label);
        TrackingManager.getInstance().trackEventWithParams(event, params, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(String error) {
            }

            @Override
            public void onFinish() {
            }
        });
    }
}
