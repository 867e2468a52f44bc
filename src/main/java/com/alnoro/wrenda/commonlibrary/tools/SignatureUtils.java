/*
 * Sorting through a TreeMap makes the signature independent of the map's own iteration order, e.g.
 * {b=2, a=1} is signed as "a=1&b=2". The instance keeps no state, so one is shared.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request parameters: HMAC-SHA256, keyed with the app's sign key, over the parameters
 * sorted by name and joined as "name=value&amp;name=value", in lower-case hex.
 */
public class SignatureUtils {
    private static final SignatureUtils instance = new SignatureUtils();

    public static SignatureUtils getInstance() {
        return instance;
    }

    public String generateSign(Map<String, String> params, String signKey) {
        StringBuilder sb = new StringBuilder();
        // TreeMap rejects a null params map and a null key, so those throw here, outside the catch
        // below.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value is signed as an empty one, so name=null and name="" give the same
            // signature.
            sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HashUtils.toHex(mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any failure inside the try, including a null signKey reaching getBytes, is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
