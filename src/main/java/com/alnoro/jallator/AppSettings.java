package com.alnoro.jallator;

import android.content.Context;

/**
 * The locale settings as the older network and picker code reaches them; LocaleManager does the work.
 */
public class AppSettings {
    private static final AppSettings instance = new AppSettings();

    public static AppSettings sharedManager() {
        return instance;
    }

    /**
     * The saved country code, empty while no country has been chosen.
     */
    public String LoadCurrentCountry() {
        return LocaleManager.sharedManager().getSavedCountryCode();
    }

    public void initLanguage(Context context) {
        LocaleManager.sharedManager().applyLocaleToContext(context);
    }

    public void RetainCurrentAppLanguage() {
        LocaleManager.sharedManager().initLocale();
    }
}
