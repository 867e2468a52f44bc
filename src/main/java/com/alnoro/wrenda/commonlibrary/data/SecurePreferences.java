/*
 * Gives the app one lazily created store of typed key-value settings. It is backed by a single
 * AppPreferences opened with the preference name, the key from DeviceUtils.getSecKey and the RC4
 * flag, all taken from AppContext. instance() uses double-checked locking on a volatile field, so
 * concurrent first calls still build only one wrapper. Every get and put then passes the caller's
 * key and default straight to that backing store.
 */
package com.alnoro.wrenda.commonlibrary.data;

import com.alnoro.wrenda.commonlibrary.database.AppPreferences;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.Set;

public class SecurePreferences {

    private static volatile SecurePreferences sharedInstance = null;
    private AppPreferences securePrefs;

    public static SecurePreferences instance() {
        if (sharedInstance == null) {
            synchronized (SecurePreferences.class) {
                if (sharedInstance == null) {
                    sharedInstance = new SecurePreferences();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Runs once, on the first instance() call, so AppContext must already hold the application by
     * then; later changes to the name, key or flag in AppContext are not picked up.
     */
    private SecurePreferences() {
        securePrefs = new AppPreferences(AppContext.getApplication(),
                AppContext.getSecurePreferenceName(),
                DeviceUtils.getSecKey(AppContext.getApplication()),
                true,
                AppContext.isSecurePreferenceUseRc4());

    }

    public int getInt(final String key, int defaultValue) {
        return securePrefs.getInt(key, defaultValue);
    }

    public void putInt(final String key, int value) {
        securePrefs.putInt(key, value);
    }

    /**
     * Returns a boxed Long, although the default passed in is a primitive long.
     */
    public Long getLong(final String key, long defaultValue) {
        return securePrefs.getLong(key, defaultValue);
    }

    public void putLong(final String key, long value) {
        securePrefs.putLong(key, value);
    }


    public boolean getBoolean(final String key, boolean defaultValue) {
        return securePrefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(final String key, boolean value) {
        securePrefs.putBoolean(key, value);
    }

    public String getString(final String key, final String defaultValue) {
        return securePrefs.getString(key, defaultValue);
    }
    public void putString(final String key, final String value) {
        securePrefs.putString(key, value);
    }

    public Set<String> getStringSet(final String key, Set<String> defaultValue) {
        return securePrefs.getStringSet(key, defaultValue);
    }

    public void putStringSet(final String key, Set<String> value) {
        securePrefs.putStringSet(key, value);
    }

    public void remove(final String key) {
        securePrefs.remove(key);
    }
}
