package com.jallator.shippingaddress.data;

import com.google.gson.Gson;
import com.jallator.shippingaddress.entity.CorrectionalFacility;

import org.json.JSONObject;

/**
 * Holds the correctional facility page that comes with the app launch data; null until one
 * arrives.
 */
public class FacilityRepository {
    private static CorrectionalFacility correctionalFacility;

    public static CorrectionalFacility getCorrectionalFacilityData() {
        return correctionalFacility;
    }

    public static void setCorrectionalFacilityData(JSONObject json) {
        correctionalFacility = json == null ? null : new Gson().fromJson(json.toString(), CorrectionalFacility.class);
    }
}
