package com.alnoro.wrenda.commonlibrary.tools;

/**
 * String helpers.
 */
public class StringUtils {

    /** The number the string holds, 0 when it is empty or holds none ("8.5" -> 8.5f). */
    public static float stringToFloat(String value) {
        if (value == null) {
            return 0f;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
