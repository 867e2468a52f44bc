package com.alnoro.wrenda.commonlibrary.tools.text;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cleans user text (captions, gift messages) of what the print fonts cannot render.
 */
public class TextSanitizer {

    public static String removeEmoji(String text) {
        return DeviceUtils.removeEmoji(text);
    }

    public static String removeIllegalCharactor(String text) {
        return DeviceUtils.removeIllegalCharactor(text);
    }

    /**
     * Appends to strInput each character of input that is not in blackList and lies in one of
     * the supported ranges ({"start": first, "end": last} code points, inclusive). With no ranges
     * every character not black-listed is kept.
     */
    public static String filterBaseOnCodePoint(String strInput, String blackList, String input, ArrayList<HashMap<String, Integer>> supportedRanges) {
        StringBuilder sb = new StringBuilder(strInput == null ? "" : strInput);
        if (input == null) {
            return sb.toString();
        }
        for (int i = 0; i < input.length(); ) {
            int cp = input.codePointAt(i);
            i += Character.charCount(cp);
            if (blackList != null && blackList.indexOf(cp) >= 0) {
                continue;
            }
            boolean supported = supportedRanges == null || supportedRanges.isEmpty();
            if (!supported) {
                for (HashMap<String, Integer> range : supportedRanges) {
                    Integer start = range.get("start");
                    Integer end = range.get("end");
                    if (start != null && end != null && cp >= start && cp <= end) {
                        supported = true;
                        break;
                    }
                }
            }
            if (supported) {
                sb.appendCodePoint(cp);
            }
        }
        return sb.toString();
    }
}
