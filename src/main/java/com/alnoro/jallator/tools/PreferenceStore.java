/*
 * Wraps two stores under one name: a secure store named "secure_" plus the name, and a plain
 * SharedPreferences file. Scalar values are written only to the secure store, and reads migrate
 * each key lazily: if only the plain file has it, the value is copied to the secure store, removed
 * from the plain file, and then returned from the secure store. String sets stay in the plain
 * file, while remove, clear and contains cover both stores.
 */
package com.alnoro.jallator.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.secure.preferences.SecureDatabaseHelper;

import java.util.Set;

public class PreferenceStore {

    private SecureDatabaseHelper securePrefs = null;
    private SharedPreferences prefs = null;
    private static PreferenceStore sInstance;

    /**
     * The app's main store, the one AppPreferences wraps.
     */
    public static synchronized PreferenceStore instance() {
        if (sInstance == null) {
            // The name gives the stores purlerain_perferences and secure_purlerain_perferences,
            // both matched by DeveloperActions when it deletes preference files.
            sInstance = new PreferenceStore("purlerain_perferences");
        }
        return sInstance;
    }


    public PreferenceStore(String name) {
        securePrefs = PurpleRainApp.getLastInstance().getSecurePreferences("secure_" + name);
        prefs = PurpleRainApp.getLastInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Set<String> getStringSet(String key, Set<String> defValue) {
        return prefs.getStringSet(key, defValue);
    }

    /**
     * String sets live only in the plain file; an existing key is removed and committed before the
     * new set is written.
     */
    public void putStringSet(String key, Set<String> value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.contains(key)) {
            editor.remove(key);
            editor.commit();
        }
        editor.putStringSet(key, value);
        editor.commit();
    }

    /**
     * Example: a key held only in the plain file as 5 is copied to the secure store as 5 and
     * deleted from the plain file, and 5 is returned; later calls read the secure store directly.
     * A key in neither store returns def. The long, boolean and string getters follow the same
     * steps.
     */
    public int getInt(String key, int def) {
        if (securePrefs.contains(key)) {
            return securePrefs.getInt(key, def);
        } else {
            if (prefs.contains(key)) {
                securePrefs.putInt(key, prefs.getInt(key, def));
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(key);
                editor.commit();
            }
            return securePrefs.getInt(key, def);
        }
    }

    /**
     * Writes never touch the plain file, so once the secure store holds the key, any plain value
     * for it is ignored.
     */
    public void putInt(String key, int value) {
        securePrefs.putInt(key, value);
    }

    public Long getLong(String key, long def) {
        if (securePrefs.contains(key)) {
            return securePrefs.getLong(key, def);
        } else {
            if (prefs.contains(key)) {
                securePrefs.putLong(key, prefs.getLong(key, def));
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(key);
                editor.commit();
            }
            return securePrefs.getLong(key, def);
        }
    }

    public void putLong(String key, long value) {
        securePrefs.putLong(key, value);
    }

    public boolean getBoolean(String key, boolean def) {
        if (securePrefs.contains(key)) {
            return securePrefs.getBoolean(key, def);
        } else {
            if (prefs.contains(key)) {
                securePrefs.putBoolean(key, prefs.getBoolean(key, def));
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(key);
                editor.commit();
            }
            return securePrefs.getBoolean(key, def);
        }
    }

    public void putBoolean(String key, boolean value) {
        securePrefs.putBoolean(key, value);
    }

    public String getString(String key, String def) {
        if (securePrefs.contains(key)) {
            return securePrefs.getString(key, def);
        } else {
            if (prefs.contains(key)) {
                securePrefs.putString(key, prefs.getString(key, def));
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(key);
                editor.commit();
            }
            return securePrefs.getString(key, def);
        }
    }

    public void putString(String key, String value) {
        securePrefs.putString(key, value);
    }

    /**
     * Removes the key from each store that holds it.
     */
    public void remove(String key) {
        if (prefs.contains(key)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        }

        if (securePrefs.contains(key)) {
            securePrefs.remove(key);
        }
    }

    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();

        securePrefs.clear();
    }

    /**
     * True if either store holds the key, including a plain value that has not been migrated yet.
     */
    public boolean contains(String key) {
        return securePrefs.contains(key) || prefs.contains(key);
    }

}
