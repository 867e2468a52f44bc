/*
 * Wraps one PreferenceStore behind an app-wide accessor. Each typed getter and setter, and the
 * remove, contains and clear calls, pass their key and value unchanged to that store and return
 * its result, with no caching, key prefixes or checks of their own. Getters take the value to use
 * for an absent key from the caller.
 */
package com.alnoro.jallator.tools;

import java.util.Set;

public class AppPreferences {
    private PreferenceStore prefs = null;
    private static AppPreferences sInstance;

    private AppPreferences() {
        prefs = PreferenceStore.instance();
    }

    /**
     * Built on the first call and reused after that, so the store is looked up once per process
     * and every caller shares it.
     */
    static public AppPreferences instance() {
        if (sInstance == null) {
            sInstance = new AppPreferences();
        }

        return sInstance;
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return prefs.getStringSet(key, defaultValue);
    }

    public void putStringSet(String key, Set<String> value) {
        prefs.putStringSet(key, value);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        prefs.putInt(key, value);
    }

    public Long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        prefs.putLong(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.putBoolean(key, value);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.putString(key, value);
    }

    public void remove(String key) {
        prefs.remove(key);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void clear() {
        prefs.clear();
    }
}
