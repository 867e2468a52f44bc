package com.alnoro.jallator;

import java.util.Locale;

/**
 * RegionHelper under the name most screens use, with the locales of the photo date titles.
 */
public class AppResources extends RegionHelper {
    public static Locale localeEs = spanishLocale;
    public static Locale localeOther = Locale.UK;

    /**
     * The region code the server expects in "country" and "region" fields ("US", "UK", "FR"...).
     */
    public static String getRegionCode() {
        return getCountry();
    }
}
