package com.alnoro.wrenda.commonlibrary.tools;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts values that the server sends encrypted together with their key (Twitter config).
 */
public class CryptoUtils {

    /**
     * cipherText: Base64 of a 16-byte IV followed by the AES/CBC/PKCS5 cipher text; key: the AES
     * key as text (16, 24 or 32 bytes in UTF-8).
     */
    public static String AESDecrypt(String cipherText, String key) throws InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException {
        byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
        if (data.length <= 16) {
            throw new IllegalBlockSizeException("no cipher text");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
