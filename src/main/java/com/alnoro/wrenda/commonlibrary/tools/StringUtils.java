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

    /** The number the string holds, 0 when it is empty or holds none. */
    public static double stringToDouble(String value) {
        if (value == null) {
            return 0d;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0d;
        }
    }
}
