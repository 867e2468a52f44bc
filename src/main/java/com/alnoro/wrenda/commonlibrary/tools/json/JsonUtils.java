/*
 * Forwards optBoolean unchanged; GsonModule.JsonUtils forwards to the same DeviceUtils method, so
 * both give identical results.
 */
package com.alnoro.wrenda.commonlibrary.tools.json;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import org.json.JSONObject;

/**
 * JSON helpers; DeviceUtils does the work.
 */
public class JsonUtils {

    public static boolean optBoolean(JSONObject json, String name, boolean defaultValue) {
        return DeviceUtils.optBoolean(json, name, defaultValue);
    }
}
