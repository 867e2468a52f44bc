/*
 * Builds one Gson when the class loads and returns that same instance on every call.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import com.google.gson.Gson;

/**
 * The shared Gson instance.
 */
public class GsonProvider {
    private static final Gson gson = new Gson();

    public static Gson getGsonInstance() {
        return gson;
    }
}
