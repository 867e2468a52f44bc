package com.zalrolix.screens.mydeals.upsell.mc;

/**
 * One "mc" partner-activity experiment as the ab test answer carries it (AbTestManager reads it
 * with Gson: the field names are the JSON keys), plus the raw JSON for keys it does not map.
 */
public class McActivityModel {
    private String experiment_name;
    private String ab_result = "A";
    private String activity_name;
    private boolean has_free;
    private boolean has_free_deluxe_canvas;
    private transient String jsonString;

    public String getExperimentName() {
        return experiment_name;
    }

    public void setExperimentName(String experimentName) {
        this.experiment_name = experimentName;
    }

    public String getAbResult() {
        return ab_result;
    }

    public void setAbResult(String abResult) {
        this.ab_result = abResult;
    }

    /** The activity's name for tracking; the experiment name when the answer names none. */
    public String getActivityName() {
        return activity_name != null ? activity_name : experiment_name;
    }

    public boolean isHasFree() {
        return has_free;
    }

    public boolean isHasFreeDeluxeCanvas() {
        return has_free_deluxe_canvas;
    }

    public String getJsonString() {
        return jsonString;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    /** Baseline "A" (or "defaultA") means the user is not in the activity. */
    public boolean isActive() {
        return ab_result != null && !"A".equalsIgnoreCase(ab_result) && !"defaultA".equalsIgnoreCase(ab_result);
    }
}
