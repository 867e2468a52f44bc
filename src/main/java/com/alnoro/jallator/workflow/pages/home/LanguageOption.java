/*
 * Builds the language choices for a country's spinner and maps the saved language back to one of
 * those choices. Each option's id is its one-based position in the country's locale list, so
 * LanguageList and getCurrentLanguageID agree when they are given the same country. Display names
 * are localized strings chosen by language code.
 */
package com.alnoro.jallator.workflow.pages.home;

import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.wrenda.commonlibrary.tools.LocaleManager.Country;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Language model class. Defines options in the Language Spinner
 */
public class LanguageOption {
    /**
     * Language ID (e.g. 1, 2, 3, ..) - corresponding to the position in the
     * dropdown menu.
     */
    public int languageId;

    /**
     * Display name of the language
     */
    public String displayName;

    /**
     * Replaced by a new list on every LanguageList call, and that same list object is what the
     * call returns.
     */
    private static ArrayList<LanguageOption> cachedOptions;

    private LanguageOption(int id, String name) {
        languageId = id;
        displayName = name;
    }

    public static List<LanguageOption> LanguageList(Country country) {
        cachedOptions = new ArrayList<LanguageOption>();
        for (int i = 0; i < country.getLocales().size(); i++) {
            // One-based: the first locale gets id 1 and the third gets id 3.
            int languageId = i + 1;
            String languageName = getDisplayName(country.getLocales().get(i).getLanguage());
            cachedOptions.add(new LanguageOption(languageId, languageName));
        }
        return cachedOptions;
    }

    /**
     * Return the language display name for the specified language code.
     */
    protected static String getDisplayName(String shortName) {
        // Codes are matched case-sensitively. "at" shares the German label, and any code not
        // listed falls back to the English label. A null code makes the switch throw a
        // NullPointerException.
        switch (shortName) {
            case "be":
                return RegionHelper.getString(R.string.TXT_COUNTRY_BE);
            case "gb":
                return RegionHelper.getString(R.string.TXT_COUNTRY_UK);
            case "ie":
                return RegionHelper.getString(R.string.TXT_LANGUAGE_IE);
            case "us":
                return RegionHelper.getString(R.string.TXT_LANGUAGE_EN);
            case "de":
                return RegionHelper.getString(R.string.TXT_LANGUAGE_DE);
            case "es":
                return RegionHelper.getString(R.string.TXT_LANGUAGE_ES);
            case "it":
                return RegionHelper.getString(R.string.TXT_LANGUAGE_IT);
            case "fr":
                return RegionHelper.getString(R.string.TXT_LANGUAGE_FR);
            case "at":
                return RegionHelper.getString(R.string.TXT_LANGUAGE_DE);
            case "nl":
                return RegionHelper.getString(R.string.TXT_LANGUAGE_NL);
            case "pl":
                return RegionHelper.getString(R.string.TXT_LANGUAGE_PL);
            default:
                return RegionHelper.getString(R.string.TXT_LANGUAGE_EN);
        }
    }

    public static int getCurrentLanguageID(Country country) {
        LocaleManager localeManager = LocaleManager.sharedManager();
        String localeLangCode = localeManager.getSavedLanguageCode();
        // Kept when the saved code matches none of the country's locales, which selects the first
        // option.
        int languageId = 1; //default
        for (int i = 0; i < country.getLocales().size(); i++) {
            // Compared ignoring case, and the first match wins. Example: for locales en and de
            // with saved code "DE", the loop stops at i = 1 and returns 2.
            if (localeLangCode.equalsIgnoreCase(country.getLocales().get(i).getLanguage())) {
                languageId = i + 1;
                break;
            }
        }
        return languageId;
    }
}
