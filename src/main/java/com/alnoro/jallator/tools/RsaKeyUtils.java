/*
 * Builds an RSA public key from Base64 X.509 text, given either directly or as a PEM stream, and
 * encrypts bytes with it. The stream overload strips the armour lines and passes the body to the
 * string overload. Both report failures as plain Exceptions with short messages.
 */
package com.alnoro.jallator.tools;

import com.google.android.gms.common.util.Base64Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public final class RsaKeyUtils {

    /**
     * Any failure is printed and returned as null, so callers must check the result.
     */
    public static byte[] encryptData(byte[] data, PublicKey publicKey) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each caught failure is replaced by an Exception carrying only a message, without the
     * original cause attached.
     */
    public static PublicKey loadPublicKey(String pemKey) throws Exception {
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64Utils.decode(pemKey));
            KeyFactory factory = KeyFactory.getInstance(ALGORITHM);
            return (RSAPublicKey) factory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("No such algorithm");
        } catch (InvalidKeySpecException e) {
            throw new Exception("Invalid public key");
        } catch (NullPointerException e) {
            throw new Exception("Empty public key");
        }
    }

    /**
     * An IOException while reading becomes "Failed to read public key"; other exceptions from the
     * string overload pass through unchanged.
     */
    public static PublicKey loadPublicKey(InputStream in) throws Exception {
        try {
            return loadPublicKey(readPemBody(in));
        } catch (IOException e) {
            throw new Exception("Failed to read public key");
        } catch (NullPointerException e) {
            throw new Exception("Empty input stream");
        }
    }

    /**
     * Reads with the platform default charset and does not close the stream. Body lines are joined
     * with carriage returns, which reach the Base64 decoder as they are.
     */
    private static String readPemBody(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            // Skips blank lines and the PEM header/footer lines
            if (line.isEmpty() || line.charAt(0) == '-')
                continue;
            sb.append(line).append('\r');
        }

        return sb.toString();
    }

    /**
     * As a static field it is set when the class initializes, before any method here runs, even
     * though it is declared last.
     */
    private static String ALGORITHM = "RSA";
}
