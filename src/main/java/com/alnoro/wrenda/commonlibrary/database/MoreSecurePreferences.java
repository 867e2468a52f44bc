package com.alnoro.wrenda.commonlibrary.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps SharedPreferences and stores values AES encrypted. Keys are encrypted too when requested.
 */

public class MoreSecurePreferences {

    /**
     * Unchecked, so encrypt and decrypt can fail without declaring checked exceptions; every
     * caller in this class catches Throwable and falls back to a default or the plain key.
     */
    public static class SecurePreferencesException extends RuntimeException {
        public SecurePreferencesException(Throwable e) {
            super(e);
        }
    }

    private final SharedPreferences prefs;
    private final boolean encryptValues;
    /**
     * Stays false if cipher setup fails. In that case encrypt and decrypt return their input
     * unchanged, and storage keys are kept as given.
     */
    private boolean initialized;
    private Cipher encryptCipher;
    private Cipher decryptCipher;
    private Cipher keyCipher;

    /**
     * Each key is encrypted at most once. Reusing the result works because the key cipher has no
     * IV and gives the same output for the same input.
     */
    private HashMap<String, String> storageKeyCache = new HashMap<>();

    public MoreSecurePreferences(Context context, String name, boolean encryptedValues) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.encryptValues = encryptedValues;
        try {
            // define some type of encryption, set up required variables
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // No IV here, so a given key name always maps to the same stored name, which every
            // lookup depends on.
            keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            String key = PersistentSecretStore.getPersistentSecretElement(context,
                    ENCRYPTION_KEYS_NAME,
                    CRYPTO_KEY_PREFERENCE_NAME,
                    8
            );
            // The IV string is requested at twice the block size, but createIvSpec keeps only the
            // first block (16 bytes for AES) of its bytes.
            String iv = PersistentSecretStore.getPersistentSecretElement(context,
                    ENCRYPTION_KEYS_NAME,
                    CRYPTO_IV_PREFERENCE_NAME,
                    encryptCipher.getBlockSize() * 2
            );
            // If any step above throws, initialized keeps its default of false.
            this.initCiphers(key, iv);
            initialized = true;
        } catch (GeneralSecurityException e) {
            // there was an error while creating or initialising a Cipher.
            initialized = false;
        } catch (UnsupportedEncodingException e) {
            initialized = false;
        } catch (IOException e) {
            // These branches also leave initialized false, so the instance works in pass-through
            // mode.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String CRYPTO_KEY_PREFERENCE_NAME = "__jallator_security_crypto_encrypted_prefs_keyset__";
    private static final String CRYPTO_IV_PREFERENCE_NAME = "__jallator_security_crypto_encrypted_prefs_iv__";
    private static final String ENCRYPTION_KEYS_NAME = "__jallator_security_keyset__";

    private void initCiphers(String secretKey, String ivString) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {

        IvParameterSpec ivSpec = createIvSpec(ivString);
        SecretKeySpec secretKeySpec = createKeySpec(secretKey);

        // Both value ciphers share one key and IV. If the stored secret or IV changes, existing
        // values no longer decrypt and the getters return their defaults.
        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
        decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);

        keyCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
    }

    /**
     * Creates the Initialization Vector (IV) from the first block of the given string's bytes
     */
    private IvParameterSpec createIvSpec(String ivString) {
        // If the string's bytes are shorter than one block, arraycopy throws and the constructor
        // leaves the instance uninitialized. The bytes use the platform default charset.
        byte[] iv = new byte[encryptCipher.getBlockSize()];
        System.arraycopy(ivString.getBytes(), 0, iv, 0, encryptCipher.getBlockSize());

        return new IvParameterSpec(iv);
    }

    private SecretKeySpec createKeySpec(String rawPassword) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        byte[] keyBytes;

        // SHA-256 always yields 32 bytes, so the AES key is 256 bits no matter how long the secret
        // string is.
        keyBytes = sha256(rawPassword);

        return new SecretKeySpec(keyBytes, "AES/CBC/PKCS5Padding");
    }

    private byte[] sha256(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        return digest.digest(s.getBytes("UTF-8"));
    }

    /**
     * Inserts a String value in this preferences after encrypting it.
     *
     * @param key the key reference to the secure preferences
     * @param value the value that should be secured; null removes the entry
     * @return the modified SecurePreferences
     */
    public MoreSecurePreferences putString(String key, String value) {
        if (value == null) {
            // a null value removes the entry
            this.prefs.edit().remove(this.getStorageKey(key)).commit();
        } else {
            // putEncrypted swallows every failure, so a write can be skipped without any signal.
            this.putEncrypted(this.getStorageKey(key), value);
        }
        return this;
    }

    /**
     * Inserts an int value in this preferences after encrypting it. For this purpose,
     * it is encoded as String.
     *
     * @param key the key reference to the secure preferences
     * @param value the value that should be secured
     * @return the modified SecurePreferences
     */
    public MoreSecurePreferences putInt(String key, int value) {
        this.putString(key, Integer.toString(value));
        return this;
    }

    /**
     * Inserts a long value in this preferences after encrypting it. For this purpose,
     * it is encoded as String.
     *
     * @param key the key reference to the secure preferences
     * @param value the value that should be secured
     * @return the modified SecurePreferences
     */
    public MoreSecurePreferences putLong(String key, long value) {
        this.putString(key, Long.toString(value));
        return this;
    }

    /**
     * Inserts a boolean value in this preferences after encrypting it. For this purpose,
     * it is encoded as String.
     *
     * @param key the key reference to the secure preferences
     * @param value the value that should be secured
     * @return the modified SecurePreferences
     */
    public MoreSecurePreferences putBoolean(String key, boolean value) {
        this.putString(key, Boolean.toString(value));
        return this;
    }

    public boolean contains(String key) {
        // The check uses the encrypted form of the key, so it only matches entries written through
        // getStorageKey.
        return this.prefs.contains(this.getStorageKey(key));
    }

    /**
     * Deletes the key from this preferences.
     */
    public MoreSecurePreferences remove(String key) {
        this.prefs.edit().remove(this.getStorageKey(key)).commit();
        return this;
    }

    /**
     * Retrieves a stored and decrypted value from this preferences.
     */
    public String getString(String key, String defValue) {
        String v = this.prefs.getString(this.getStorageKey(key), null);
        if (v == null) {
            return defValue;
        } else {
            try {
                // Bad Base64, bad padding or a key change all land in the catch and return
                // defValue.
                return this.decrypt(v);
            } catch (Throwable t) {
                return defValue;
            }
        }
    }

    /**
     * Retrieves a stored and decrypted value from this preferences. For this purpose, it is assumed, that
     * the encrypted value represents an integer and, therefore, parses the String value accordingly.
     */
    public int getInt(String key, int defValue) {
        String v = this.prefs.getString(this.getStorageKey(key), null);
        // An empty stored string counts as absent here. getString would instead try to decrypt it.
        if (TextUtils.isEmpty(v)) {
            return defValue;
        } else {
            try {
                return Integer.parseInt(this.decrypt(v));
            } catch (Throwable t) {
                return defValue;
            }
        }
    }

    /**
     * Retrieves a stored and decrypted value from this preferences. For this purpose, it is assumed, that
     * the encrypted value represents a long and, therefore, parses the String value accordingly.
     */
    public long getLong(String key, long defValue) {
        String v = this.prefs.getString(this.getStorageKey(key), null);
        if (TextUtils.isEmpty(v)) {
            return defValue;
        } else {
            try {
                return Long.parseLong(this.decrypt(v));
            } catch (Throwable t) {
                return defValue;
            }
        }
    }

    /**
     * Retrieves a stored and decrypted value from this preferences. For this purpose, it is assumed, that
     * the encrypted value represents a boolean and, therefore, parses the String value accordingly.
     */
    public boolean getBoolean(String key, boolean defValue) {
        String v = this.prefs.getString(this.getStorageKey(key), null);
        if (TextUtils.isEmpty(v)) {
            return defValue;
        } else {
            try {
                return Boolean.parseBoolean(this.decrypt(v));
            } catch (Throwable t) {
                return defValue;
            }
        }
    }

    public Set<String> getStringSet(String key, Set<String> defValues) {
        return this.prefs.getStringSet(key, defValues);
    }

    /**
     * The key and values are stored as given. This bypasses getStorageKey and encryption, so
     * contains and remove with the same key look up a different entry.
     */
    public void putStringSet(String key, Set<String> values) {
        SharedPreferences.Editor edit = this.prefs.edit();
        if (this.prefs.contains(key)) {
            edit.remove(key);
            edit.commit();
        }

        edit.putStringSet(key, values);
        edit.commit();
    }

    /**
     * Removes the whole content of this preferences
     */
    public MoreSecurePreferences clear() {
        // This also removes string sets. The key cache stays valid because the key mapping does
        // not depend on stored content.
        this.prefs.edit().clear().commit();
        return this;
    }

    private String getStorageKey(String key) {
        String storageKey;
        if (storageKeyCache != null && storageKeyCache.containsKey(key)) {
            storageKey = storageKeyCache.get(key);
        } else {
            storageKey = this.encryptStorageKey(key);
            storageKeyCache.put(key, storageKey);
        }
        return storageKey;
    }

    private String encryptStorageKey(String key) {
        // encryptValues only controls key encryption. putEncrypted still encrypts values whenever
        // initialized is true.
        if (!this.encryptValues || !this.initialized) {
            return key;
        }

        try {
            // If encryption fails, the plain key is used and cached.
            key = this.encrypt(key, this.keyCipher);
        } catch (Throwable t) {
        }
        return key;
    }

    private void putEncrypted(String key, String value) {
        try {
            String v = this.encrypt(value, this.encryptCipher);
            this.prefs.edit().putString(key, v).commit();
        } catch (Throwable e) {
        }
    }

    /**
     * Synchronized because the Cipher objects are shared and stateful. doFinal returns each cipher
     * to its initial key and IV, so every call starts from the same state.
     */
    protected synchronized String encrypt(String property, Cipher cipher) throws MoreSecurePreferences.SecurePreferencesException {
        if (!initialized){
            return property;
        }
        byte[] data;
        try {
            data = property.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MoreSecurePreferences.SecurePreferencesException(e);
        }
        // NO_WRAP keeps the result on one line. decrypt decodes it with the same flag.
        return Base64.encodeToString(doCipher(cipher,data), Base64.NO_WRAP);
    }

    /**
     * Decodes a Base64 value and decrypts it; returns it unchanged if the ciphers are not set up.
     *
     * @param value the value that should be unencrypted
     * @return the decrypted value
     */
    protected synchronized String decrypt(String value) {
        if (!initialized){
            return value;
        }

        byte[] securedEncodedValue;
        try {
            securedEncodedValue = Base64.decode(value.getBytes("US-ASCII"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // Base64 text is pure ASCII and US-ASCII is always supported, so this is not expected
            // to happen.
            throw new AssertionError(e);
        }

        byte[] securedValue = doCipher(decryptCipher, securedEncodedValue);
        try {
            return new String(securedValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new MoreSecurePreferences.SecurePreferencesException(e);
        }
    }

    // Runs the cipher over the bytes, wrapping any failure
    private static byte[] doCipher(Cipher cipher, byte[] bytes) throws MoreSecurePreferences.SecurePreferencesException {
        try {
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new MoreSecurePreferences.SecurePreferencesException(e);
        }
    }

}
