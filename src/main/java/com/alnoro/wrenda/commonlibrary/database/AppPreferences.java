package com.alnoro.wrenda.commonlibrary.database;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.alnoro.wrenda.commonlibrary.data.AppContext;

import java.util.HashMap;
import java.util.Set;

/**
 * Chooses one of two backends per instance. They use different file names ("enc_" or
 * "more_secure_" prefix), so values written under one setting are not visible under the other.
 */
public class AppPreferences {
    private MoreSecurePreferences secureStore = null;
    private SharedPreferences prefs = null;
    private final boolean useEncryptedPrefs;

    /**
     * Keyed by the prefixed file name, so all instances for one name in a process share a single
     * backend.
     */
    private static final HashMap<String, MoreSecurePreferences> secureCache = new HashMap<>();
    private static final HashMap<String, SharedPreferences> prefsCache = new HashMap<>();

    /**
     * Instantiates a new app preferences.
     *
     * @param context           the context
     * @param preferenceName    the name of the new preference created
     */
    public AppPreferences(Context context, String preferenceName) {
        // Read once at construction. An existing instance keeps its backend even if the setting
        // changes later.
        useEncryptedPrefs = AppContext.isApplyGoogleEncryptedSharedPref();
        if (useEncryptedPrefs) {
            String encryptedName = "enc_" + preferenceName;
            if (prefsCache.containsKey(encryptedName)) {
                prefs = prefsCache.get(encryptedName);
            } else {
                try {
                    // The master key lives in the Android Keystore, and the file is encrypted with
                    // it.
                    MasterKey masterKey = new MasterKey.Builder(context)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                            .build();
                    prefs = EncryptedSharedPreferences.create(
                            context,
                            encryptedName,
                            masterKey,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );
                    // Only successful creations are cached, so a failed creation is retried by the
                    // next constructor call.
                    prefsCache.put(encryptedName, prefs);
                } catch (Exception e) {
                    // fall back to the plain preferences under the original name
                    prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
                }
            }
        } else {
            preferenceName = "more_secure_" + preferenceName;
            if (secureCache.containsKey(preferenceName)) {
                secureStore = secureCache.get(preferenceName);
            } else {
                // Passing true also encrypts storage keys, so the stored names differ from the ids
                // callers pass.
                secureStore = new MoreSecurePreferences(context, preferenceName, true);
                secureCache.put(preferenceName, secureStore);
            }
        }
    }

    /**
     * Instantiates a new app preferences.
     *
     * @param context        the context
     * @param preferenceName the name of the new preference created
     * @param password       the password for the preference storage
     */
    @Deprecated
    public AppPreferences(Context context, String preferenceName, String password, boolean setPassword, boolean setEncrypt) {
        // The password and both flags are ignored.
        this(context, preferenceName);
    }

    /**
     * Puts the string value.
     *
     * @param id    the id
     * @param value the value
     * @return the app preferences
     */
    public AppPreferences putString(String id, String value) {
        // In this branch values keep their native type. A getter of a different type for the same
        // id throws ClassCastException. The other branch stores everything as encrypted strings
        // and parses on read.
        if(useEncryptedPrefs){
            if(prefs != null) {
                prefs.edit().putString(id, value).commit();
            }
        } else if (secureStore != null) {
            secureStore.putString(id, value);
        }
        return this;
    }

    /**
     * Puts the int value.
     *
     * @param id    the id
     * @param value the value
     * @return the app preferences
     */
    public AppPreferences putInt(String id, int value) {
        if(useEncryptedPrefs){
            if(prefs != null) {
                prefs.edit().putInt(id, value).commit();
            }
        } else if (secureStore != null) {
            secureStore.putInt(id, value);
        }
        return this;
    }

    /**
     * Puts the long value.
     *
     * @param id    the id
     * @param value the value
     * @return the app preferences
     */
    public AppPreferences putLong(String id, long value) {
        if(useEncryptedPrefs){
            if(prefs != null) {
                prefs.edit().putLong(id, value).commit();
            }
        } else if (secureStore != null) {
            secureStore.putLong(id, value);
        }
        return this;
    }

    /**
     * Puts the boolean value.
     *
     * @param id    the id
     * @param value the value
     * @return the app preferences
     */
    public AppPreferences putBoolean(String id, boolean value) {
        if(useEncryptedPrefs){
            if(prefs != null) {
                prefs.edit().putBoolean(id, value).commit();
            }
        } else if (secureStore != null) {
            secureStore.putBoolean(id, value);
        }
        return this;
    }

    /**
     * Checks if the passed key is is in the Preference.
     *
     * @param key The key you are looking for in the SharedPreferences.
     * @return True if the key exists, false if not.
     */

    public boolean contains(String key) {
        // Only the active backend is asked, so an entry held by the other backend is reported as
        // absent.
        if ((useEncryptedPrefs && prefs != null && prefs.contains(key)) || (!useEncryptedPrefs && secureStore != null && secureStore.contains(key))) {
            return true;
        }
        return false;
    }

    /**
     * Removes the value.
     *
     * @param id the id
     * @return the app preferences
     */
    public AppPreferences remove(String id) {
        if(useEncryptedPrefs){
            if(prefs != null) {
                prefs.edit().remove(id).commit();
            }
        } else if (secureStore != null) {
            secureStore.remove(id);
        }
        return this;
    }

    /**
     * Gets the string value by id
     *
     * @param id  the id
     * @param def the default if the data doesn't exist in preference
     * @return the string
     */
    public String getString(String id, String def) {
        if(useEncryptedPrefs){
            if(prefs != null) {
                return prefs.getString(id, def);
            }
        } else if (secureStore != null) {
            return secureStore.getString(id, def);
        }
        return def;
    }

    /**
     * Gets the int value by id.
     *
     * @param id  the id
     * @param def the def
     * @return the int
     */
    public int getInt(String id, int def) {
        if(useEncryptedPrefs){
            if(prefs != null) {
                return prefs.getInt(id, def);
            }
        } else if (secureStore != null) {
            return secureStore.getInt(id, def);
        }
        return def;
    }

    /**
     * Gets the long value by id.
     *
     * @param id  the id
     * @param def the def
     * @return the long
     */
    public long getLong(String id, long def) {
        if(useEncryptedPrefs){
            if(prefs != null) {
                return prefs.getLong(id, def);
            }
        } else if (secureStore != null) {
            return secureStore.getLong(id, def);
        }
        return def;
    }

    /**
     * Gets the boolean value by id.
     *
     * @param id  the id
     * @param def the def
     * @return the boolean
     */
    public boolean getBoolean(String id, boolean def) {
        if(useEncryptedPrefs){
            if(prefs != null) {
                return prefs.getBoolean(id, def);
            }
        } else if (secureStore != null) {
            return secureStore.getBoolean(id, def);
        }
        return def;
    }

    public Set<String> getStringSet(final String key, final Set<String> def) {
        if(useEncryptedPrefs){
            if(prefs != null) {
                return prefs.getStringSet(key, def);
            }
        } else if (secureStore != null) {
            return secureStore.getStringSet(key, def);
        }
        return def;
    }

    public void putStringSet(final String key, final Set<String> values) {
        if(useEncryptedPrefs){
            if(prefs != null) {
                prefs.edit().putStringSet(key, values).commit();
            }
        } else if (secureStore != null) {
            // In the non-encrypted branch the set is stored under the raw key, unencrypted, and
            // outside the key mapping used by contains and remove.
            secureStore.putStringSet(key, values);
        }
    }

    /**
     * clear the preferences content
     *
     * @return the app preferences
     */
    public AppPreferences clear() {
        if(useEncryptedPrefs){
            if(prefs != null) {
                prefs.edit().clear().commit();
            }
        } else if (secureStore != null) {
            // Clears the whole underlying file, which may be shared with other instances that use
            // the same preference name.
            secureStore.clear();
        }
        return this;
    }
}
