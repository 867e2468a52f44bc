/*
 * Builds the country entries for a picker from LocaleManager's country list, and maps the saved
 * country code back to a 1-based position in that same list. CountryList numbers the entries from
 * "1" in list order and gives each one a localized name. getCurrentCountryID walks the same list,
 * so the number it returns matches an entry's position. The built list is held in a static field
 * that each CountryList call replaces.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.text.TextUtils;

import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.RegionHelper;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.List;

public class CountryItem {

    public String position;
    public String displayName;
    public ArrayList<String> options;
    /**
     * Replaced on every CountryList call. The returned list is this same object, so callers share
     * it until the next call.
     */
    private static ArrayList<CountryItem> countries;

    private CountryItem(String position, String displayName, ArrayList<String> options) {
        this.position = position;
        this.displayName = displayName;
        this.options = options;
    }

    /**
     * Each entry's position is its index plus one. For example, the third country gets "3".
     * Options are left null.
     */
    public static List<CountryItem> CountryList(String selectedValue) {
        countries = new ArrayList<>();
        for (int i = 0; i < LocaleManager.sharedManager().getCountries().size(); i++) {
            countries.add(i, new CountryItem(String.valueOf(i + 1), getDisplayName(LocaleManager.sharedManager().getCountries().get(i).getCode()), null));
        }
        return countries;
    }

    /**
     * Any code not listed, "US" included, falls through to the US text. "GB" maps to the UK
     * string. A null code throws NullPointerException from the string switch.
     */
    protected static String getDisplayName(String code){
        switch (code){
            case "AT":
                return RegionHelper.getString(R.string.TXT_COUNTRY_AT);
            case "BE":
                return RegionHelper.getString(R.string.TXT_COUNTRY_BE);
            case "DE":
                return RegionHelper.getString(R.string.TXT_COUNTRY_DE);
            case "ES":
                return RegionHelper.getString(R.string.TXT_COUNTRY_ES);
            case "FR":
                return RegionHelper.getString(R.string.TXT_COUNTRY_FR);
            case "GB":
                return RegionHelper.getString(R.string.TXT_COUNTRY_UK);
            case "IE":
                return RegionHelper.getString(R.string.TXT_COUNTRY_IE);
            case "IT":
                return RegionHelper.getString(R.string.TXT_COUNTRY_IT);
            case "NL":
                return RegionHelper.getString(R.string.TXT_COUNTRY_NL);
            case "PL":
                return RegionHelper.getString(R.string.TXT_COUNTRY_PL);
            case "US":
            default:
                return RegionHelper.getString(R.string.TXT_COUNTRY_US);
        }
    }

    /**
     * Returns 1 when no code is saved or no country matches. The match ignores case, so a saved
     * "de" that matches the third country returns 3.
     */
    public static int getCurrentCountryID(){
        String code = LocaleManager.sharedManager().getSavedCountryCode();
        if (TextUtils.isEmpty(code))
            return 1;

        LocaleManager.sharedManager().getCurrentCountry();

        for (int i = 0; i < LocaleManager.sharedManager().getCountries().size(); i++) {
            if (code.equalsIgnoreCase(LocaleManager.sharedManager().getCountries().get(i).getCode())) {
                return i+1;
            }
        }
        return 1;
    }
}
