/*
 * Reads three Twitter fields from a server JSON config, uses the twkey value as the key to
 * AES-decrypt the twapi and twsec values, and falls back to the plain twapi_txt and twsec_txt
 * fields when decryption fails or gives nothing. Non-empty results are saved in AppPreferences
 * under twapi_txt and twsec_txt, where the two getters read them. The getters return null until an
 * update has stored a value.
 */
package com.alnoro.jallator.info;

import android.text.TextUtils;

import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.wrenda.commonlibrary.tools.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class TwitterConfig {
    public static void update(JSONObject twitterConfig) {


        String twkey = null;
        String twapi = null;
        String twsec = null;
        // All three keys must be present, or the method does nothing and earlier stored values
        // stay in place.
        if (twitterConfig.has("twapi") && twitterConfig.has("twsec") && twitterConfig.has("twkey")) {
            twapi = twitterConfig.optString("twapi");
            twsec = twitterConfig.optString("twsec");
            twkey = twitterConfig.optString("twkey");

            // Each listed crypto failure is reported to TrackerHelper under its exception name and
            // clears twapi so the plain-text fallback applies. Exceptions not listed here
            // propagate to the caller.
            try {
                twapi = CryptoUtils.AESDecrypt(twapi, twkey);
            }
            catch (InvalidKeyException e) {
                TrackerHelper.sendExceptionToFirebase("InvalidKeyException", true);
                e.printStackTrace();
                twapi = null;
            } catch (IllegalBlockSizeException e) {
                TrackerHelper.sendExceptionToFirebase("IllegalBlockSizeException", true);
                e.printStackTrace();
                twapi = null;
            } catch (BadPaddingException e) {
                TrackerHelper.sendExceptionToFirebase("BadPaddingException", true);
                e.printStackTrace();
                twapi = null;
            } catch (InvalidAlgorithmParameterException e) {
                TrackerHelper.sendExceptionToFirebase("InvalidAlgorithmParameterException", true);
                e.printStackTrace();
                twapi = null;
            } catch (NoSuchPaddingException e) {
                TrackerHelper.sendExceptionToFirebase("NoSuchPaddingException", true);
                e.printStackTrace();
                twapi = null;
            } catch (NoSuchAlgorithmException e) {
                TrackerHelper.sendExceptionToFirebase("NoSuchAlgorithmException", true);
                e.printStackTrace();
                twapi = null;
            }
            // twsec is decrypted independently, so one value can fall back while the other
            // decrypts.
            try {
                twsec = CryptoUtils.AESDecrypt(twsec, twkey);
            }
            catch (InvalidKeyException e) {
                TrackerHelper.sendExceptionToFirebase("InvalidKeyException", true);
                e.printStackTrace();
                twsec = null;
            } catch (IllegalBlockSizeException e) {
                TrackerHelper.sendExceptionToFirebase("IllegalBlockSizeException", true);
                e.printStackTrace();
                twsec = null;
            } catch (BadPaddingException e) {
                TrackerHelper.sendExceptionToFirebase("BadPaddingException", true);
                e.printStackTrace();
                twsec = null;
            } catch (InvalidAlgorithmParameterException e) {
                TrackerHelper.sendExceptionToFirebase("InvalidAlgorithmParameterException", true);
                e.printStackTrace();
                twsec = null;
            } catch (NoSuchPaddingException e) {
                TrackerHelper.sendExceptionToFirebase("NoSuchPaddingException", true);
                e.printStackTrace();
                twsec = null;
            } catch (NoSuchAlgorithmException e) {
                TrackerHelper.sendExceptionToFirebase("NoSuchAlgorithmException", true);
                e.printStackTrace();
                twsec = null;
            }

            // optString returns "" for a missing fallback key, which leaves the value empty.
            if (TextUtils.isEmpty(twapi)) {
                twapi = twitterConfig.optString("twapi_txt");
            }
            if (TextUtils.isEmpty(twsec)) {
                twsec = twitterConfig.optString("twsec_txt");
            }

            // Only non-empty values are written, so a failed update keeps the previously stored
            // credential.
            if (!TextUtils.isEmpty(twapi)) {
                AppPreferences.instance().putString("twapi_txt", twapi);
            }
            if (!TextUtils.isEmpty(twsec)) {
                AppPreferences.instance().putString("twsec_txt", twsec);
            }
        }
    }

    /**
     * Reads the stored value, or null if update never saved one.
     */
    public static String getTwitterAappKey() {
        return AppPreferences.instance().getString("twapi_txt",null);
    }

    public static String getTwitterAppSecret() {
        return AppPreferences.instance().getString("twsec_txt",null);
    }
}
