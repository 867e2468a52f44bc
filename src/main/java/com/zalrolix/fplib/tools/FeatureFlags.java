/*
 * Keeps small values of the photo picker in one private SharedPreferences file, reached through a
 * single lazily created instance. instance() builds it the first time from FPLibManager's context.
 * Every getter and setter then goes through the same prefs object, and each setter writes with
 * apply().
 */
package com.zalrolix.fplib.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrolix.fplib.FPLibManager;

/** Values the photo picker keeps between runs (source logins, last albums...), in its own preferences file. */
public final class FeatureFlags {

    private static final String PREFS_NAME = "fplib_feature_flags";
    private static FeatureFlags instance;

    private final SharedPreferences prefs;

    private FeatureFlags(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; FPLibManager must
     * already hold a context by the time of the first call.
     */
    public static synchronized FeatureFlags instance() {
        if (instance == null) {
            instance = new FeatureFlags(FPLibManager.getInstance().getContext());
        }
        return instance;
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply() updates the in-memory value at once and writes the file in the background, so a
        // following getString sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Same as getString with the same key and default; saveString likewise just calls putString.
     */
    public String readString(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public void saveString(String key, String value) {
        putString(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
