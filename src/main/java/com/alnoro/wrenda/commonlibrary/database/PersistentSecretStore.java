package com.alnoro.wrenda.commonlibrary.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * Random secrets made once per installation and kept in a private preference file, for the
 * encrypted preferences' key and IV.
 */
public class PersistentSecretStore {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * The secret stored under the key, made of the given number of random characters on first use.
     */
    public static synchronized String getPersistentSecretElement(Context context, String storeName, String key, int length) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        String secret = prefs.getString(key, null);
        if (TextUtils.isEmpty(secret)) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            }
            secret = sb.toString();
            if (!prefs.edit().putString(key, secret).commit()) {
                throw new IOException("cannot store " + key);
            }
        }
        return secret;
    }
}
