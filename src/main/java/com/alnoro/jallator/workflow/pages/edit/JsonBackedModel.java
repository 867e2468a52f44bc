package com.alnoro.jallator.workflow.pages.edit;

import org.json.JSONObject;

public abstract class JsonBackedModel {

    /** The internal JSONObject used by the model. */
    private JSONObject json;

    @Override
    public String toString() {
        if (json != null) {
            return json.toString();
        } else {
            return null;
        }
    }
}
