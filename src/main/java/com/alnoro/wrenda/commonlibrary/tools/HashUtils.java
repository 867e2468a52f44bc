package com.alnoro.wrenda.commonlibrary.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lower-case hex digests of strings, streams and files (cache keys, upload checksums).
 */
public class HashUtils {

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static String digest(String text, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return toHex(md.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * MD5 of the text, used as a file name for cached downloads.
     */
    public static String getStringHash(String text) {
        return digest(text, "MD5");
    }

    public static String getSHA256(String text) {
        return digest(text, "SHA-256");
    }

    /**
     * Digest of what is left in the stream; the stream is read to its end but not closed.
     */
    public static String getStreamHash(InputStream in, String algorithm) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            md.update(buffer, 0, read);
        }
        return toHex(md.digest());
    }

    public static String getFileHash(String path, String algorithm) throws IOException, NoSuchAlgorithmException {
        try (FileInputStream in = new FileInputStream(path)) {
            return getStreamHash(in, algorithm);
        }
    }

    /**
     * MD5 of the file, or null when it cannot be read.
     */
    public static String getFileHash(String path) {
        try {
            return getFileHash(path, "MD5");
        } catch (Exception e) {
            return null;
        }
    }
}
