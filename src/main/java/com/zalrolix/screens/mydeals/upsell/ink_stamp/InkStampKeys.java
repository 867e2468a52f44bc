package com.zalrolix.screens.mydeals.upsell.ink_stamp;

/**
 * Names the self-inking stamp keeps its preferences and files under, apart from the greeting
 * card's: every key and file name carries the stamp prefix.
 */
public class InkStampKeys {
    private static final String PREFIX = "sis_";
    private static final InkStampKeys instance = new InkStampKeys();

    public static InkStampKeys getInstance() {
        return instance;
    }

    public String getKey(String key) {
        return PREFIX + key;
    }

    /**
     * "HolidayCardItems", "sis_", "" gives "sis_HolidayCardItems".
     */
    public String buildFileName(String name, String prefix, String suffix) {
        return prefix + name + suffix;
    }
}
