/*
 * Reads the current country and language from LocaleManager.sharedManager() and turns them into
 * currency codes, locale tags, country codes, formatted prices and per-country links. The isXX
 * predicates are the base: each compares the current country's code with one two-letter code and
 * returns false when no country is set. Most other methods are if/else chains over them, so the
 * first match wins, and an unmatched or missing country falls to a US value or an empty string.
 * Every call reads LocaleManager afresh.
 */
package com.alnoro.jallator;

import android.text.TextUtils;


import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class RegionHelper {
    /**
     * Locale has no built-in constants for these countries, so they are built from language and
     * country codes; getRegionPrice uses the Spanish, Irish, Finnish and Dutch ones.
     */
    public static Locale spanishLocale = new Locale("es", "ES");
    public static Locale irishLocale = new Locale("en", "IE");
    public static Locale belgianLocale = new Locale("en", "BE");
    public static Locale finnishLocale = new Locale("fi", "FI");
    public static Locale dutchLocale = new Locale("nl", "NL");

    /**
     * A missing current country returns false before getCode() is reached. The comparison is
     * case-sensitive, so the stored code must be upper case, such as FR.
     */
    public static boolean isFR() {
        if (LocaleManager.sharedManager().getCurrentCountry() == null || !LocaleManager.sharedManager().getCurrentCountry().getCode().equals("FR")) {
            return false;
        }
        return true;
    }

    public static boolean isUS() {
        if (LocaleManager.sharedManager().getCurrentCountry() == null || !LocaleManager.sharedManager().getCurrentCountry().getCode().equals("US")) {
            return false;
        }
        return true;
    }

    /**
     * The United Kingdom is matched by the code GB, not UK.
     */
    public static boolean isUK() {
        if (LocaleManager.sharedManager().getCurrentCountry() == null || !LocaleManager.sharedManager().getCurrentCountry().getCode().equals("GB")) {
            return false;
        }
        return true;
    }

    public static boolean isDE() {
        if (LocaleManager.sharedManager().getCurrentCountry() == null || !LocaleManager.sharedManager().getCurrentCountry().getCode().equals("DE")) {
            return false;
        }
        return true;
    }

    public static boolean isIT() {
        if (LocaleManager.sharedManager().getCurrentCountry() == null || !LocaleManager.sharedManager().getCurrentCountry().getCode().equals("IT")) {
            return false;
        }
        return true;
    }

    public static boolean isCA() {
        if (LocaleManager.sharedManager().getCurrentCountry() == null || !LocaleManager.sharedManager().getCurrentCountry().getCode().equals("CA")) {
            return false;
        }
        return true;
    }

    public static boolean isES() {
        if (LocaleManager.sharedManager().getCurrentCountry() == null || !LocaleManager.sharedManager().getCurrentCountry().getCode().equals("ES")) {
            return false;
        }
        return true;
    }

    public static boolean isIE() {
        if (LocaleManager.sharedManager().getCurrentCountry() == null || !LocaleManager.sharedManager().getCurrentCountry().getCode().equals("IE")) {
            return false;
        }
        return true;
    }

    public static boolean isBE() {
        if (LocaleManager.sharedManager().getCurrentCountry() == null || !LocaleManager.sharedManager().getCurrentCountry().getCode().equals("BE")) {
            return false;
        }
        return true;
    }

    public static boolean isFI() {
        if (LocaleManager.sharedManager().getCurrentCountry() == null || !LocaleManager.sharedManager().getCurrentCountry().getCode().equals("FI")) {
            return false;
        }
        return true;
    }

    public static boolean isNL() {
        if (LocaleManager.sharedManager().getCurrentCountry() == null || !LocaleManager.sharedManager().getCurrentCountry().getCode().equals("NL")) {
            return false;
        }
        return true;
    }

    public static boolean isPL() {
        if (LocaleManager.sharedManager().getCurrentCountry() == null || !LocaleManager.sharedManager().getCurrentCountry().getCode().equals("PL")) {
            return false;
        }
        return true;
    }

    public static boolean isAT() {
        if (LocaleManager.sharedManager().getCurrentCountry() == null || !LocaleManager.sharedManager().getCurrentCountry().getCode().equals("AT")) {
            return false;
        }
        return true;
    }

    public static boolean isCountryForEasyTile() {
        if (isBE() || isFI() || isNL()) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the country checks, the language checks ignore case, so FR and fr both match; an
     * empty or null language gives false.
     */
    public static boolean isLaunguageFR() {
        if (!TextUtils.isEmpty(LocaleManager.sharedManager().getCurrentLanguage()) && LocaleManager.sharedManager().getCurrentLanguage().equalsIgnoreCase("fr")) {
            return true;
        }
        return false;
    }

    public static boolean isLaunguageDE() {
        if (!TextUtils.isEmpty(LocaleManager.sharedManager().getCurrentLanguage()) && LocaleManager.sharedManager().getCurrentLanguage().equalsIgnoreCase("de")) {
            return true;
        }
        return false;
    }

    public static boolean isLaunguageIT() {
        if (!TextUtils.isEmpty(LocaleManager.sharedManager().getCurrentLanguage()) && LocaleManager.sharedManager().getCurrentLanguage().equalsIgnoreCase("it")) {
            return true;
        }
        return false;
    }

    public static boolean isLaunguageES() {
        if (!TextUtils.isEmpty(LocaleManager.sharedManager().getCurrentLanguage()) && LocaleManager.sharedManager().getCurrentLanguage().equalsIgnoreCase("es")) {
            return true;
        }
        return false;
    }

    public static boolean isLaunguageNL() {
        if (!TextUtils.isEmpty(LocaleManager.sharedManager().getCurrentLanguage()) && LocaleManager.sharedManager().getCurrentLanguage().equalsIgnoreCase("nl")) {
            return true;
        }
        return false;
    }

    public static boolean isLaunguagePL() {
        if (!TextUtils.isEmpty(LocaleManager.sharedManager().getCurrentLanguage()) && LocaleManager.sharedManager().getCurrentLanguage().equalsIgnoreCase("pl")) {
            return true;
        }
        return false;
    }

    /**
     * Requires a current country, because it dereferences getCurrentCountry() without the null
     * check that the isXX methods make. getRegionPrice calls it only after isBE() has confirmed a
     * country is set.
     */
    public static Locale getCurrentLocale() {
        return LocaleManager.sharedManager().getCurrentCountry().getCurrentLocale();
    }

    /**
     * Resolves a string resource through the PurpleRainApp instance, so callers such as
     * ActivityNavigator's menu builder need no Context.
     */
    public static String getString(int resId) {
        return PurpleRainApp.getLastInstance().getString(resId);
    }

    /**
     * The euro group is tested first. Finland is not in the explicit list but reaches EUR through
     * isCountryForEasyTile. Any uncovered country, or no country, gives USD.
     */
    public static String getCurrencyCode() {
        if (isFR() || isDE() || isIT() || isES() || isIE() || isNL() || isBE() || isAT() || isCountryForEasyTile()) {
            return "EUR";
        }
        if (isUS()) {
            return "USD";
        }
        if (isUK()) {
            return "GBP";
        }
        if (isCA()) {
            return "CAD";
        }
        if (isPL()) {
            return "PLN";
        }
        return "USD";
    }

    /**
     * Each country maps to one fixed tag except Belgium, which gives fr_BE when the language is
     * French and nl_BE otherwise.
     */
    public static String localIdentifier() {
        if (isFR()) {
            return "fr_FR";
        }
        if (isUK()) {
            return "en_GB";
        }
        if (isDE()) {
            return "de_DE";
        }
        if (isIT()) {
            return "it_IT";
        }
        if (isCA()) {
            return "en_CA";
        }
        if (isES()) {
            return "es_ES";
        }
        if (isIE()) {
            return "en_IE";
        }
        if (isFI()) {
            return "fi_FI";
        }
        if (isNL()) {
            return "nl_NL";
        }
        if (isAT()) {
            return "de_AT";
        }
        if(isPL()) {
            return "pl_PL";
        }
        if (isBE()) {
            return isLaunguageFR() ? "fr_BE" : "nl_BE";
        }

        // Reached only when no earlier country matched. es_US needs both the US country and the
        // language es; every other case, including no current country, gives en_US.
        if (!isUS() || !isLaunguageES()) {
            return "en_US";
        }
        return "es_US";
    }

    /**
     * Returns lower-case codes: the United Kingdom gives gb, and anything unmatched, including no
     * country, gives us.
     */
    public static String getCountryCode() {
        return isFR() ? "fr" : isUK() ? "gb" : isDE() ? "de" : isIT() ? "it" : isCA() ? "ca" : isES() ? "es" : isIE() ? "ie" : isBE() ? "be" : isFI() ?
                "fi" : isNL() ? "nl" : isAT() ? "at" : isPL() ? "pl" : "us";
    }

    /**
     * Without a saved code it falls back to the device country. gb becomes UK, a code found among
     * LocaleManager's countries is returned in the device's own case (fr stays fr), and anything
     * else gives US. With a saved code it reports the current country in upper case, again
     * spelling GB as UK.
     */
    public static String getCountry() {
        if (TextUtils.isEmpty(LocaleManager.sharedManager().getSavedCountryCode())) {
            String deviceCountryCode = LocaleManager.sharedManager().getDeviceCountry();
            if (!TextUtils.isEmpty(deviceCountryCode)) {
                if (deviceCountryCode.equalsIgnoreCase("gb")) {
                    return "UK";
                }
                // The match ignores case, so a device code de matches a country coded DE.
                for (LocaleManager.Country country : LocaleManager.sharedManager().getCountries()) {
                    if (country.getCode().equalsIgnoreCase(deviceCountryCode)) {
                        return deviceCountryCode;
                    }
                }
            }
            return "US";
        } else if (isFR()) {
            return "FR";
        } else {
            if (isUK()) {
                return "UK";
            }
            if (isDE()) {
                return "DE";
            }
            if (isIT()) {
                return "IT";
            }
            if (isCA()) {
                return "CA";
            }
            if (isES()) {
                return "ES";
            }
            if (isIE()) {
                return "IE";
            }
            if (isBE()) {
                return "BE";
            }
            if (isFI()) {
                return "FI";
            }
            if (isNL()) {
                return "NL";
            }
            if (isAT()) {
                return "AT";
            }
            if (isPL()) {
                return "PL";
            }
            return "US";
        }
    }

    /**
     * %S upper-cases the country while the language is written as given, so language en with
     * device country gb gives en-GB. With a saved code the current language and country are used,
     * which needs a current country to be set.
     */
    public static String getLocaleString() {
        if (TextUtils.isEmpty(LocaleManager.sharedManager().getSavedCountryCode()))
            return String.format("%s-%S", LocaleManager.sharedManager().getDeviceLanguage(), LocaleManager.sharedManager().getDeviceCountry());
        else
            return String.format("%s-%S", LocaleManager.sharedManager().getCurrentLanguage(), LocaleManager.sharedManager().getCurrentCountry().getCode());
    }

    /**
     * Takes the whole-number path when the cents are zero. 12.0f gives 1200 % 100 = 0, so
     * getRegionPrice(12) shows $12 in the US. 12.5f gives 50, so the float overload shows $12.50.
     * The int cast drops anything below a cent, so 12.004f also takes the whole-number path.
     */
    static public String wellFormPrice(float cost) {
        int intPrice = (int)(cost * 100);
        int mod = intPrice % 100;
        if (mod == 0)
            return getRegionPrice((int)cost);
        return getRegionPrice(cost);
    }

    /**
     * Picks a Locale from the current country, defaulting to Locale.US, and formats the amount
     * with no fraction digits.
     */
    public static String getRegionPrice(int price) {
        Locale mLocale = Locale.US;
        if (isFR()) {
            mLocale = Locale.FRANCE;
        } else if (isUK()) {
            mLocale = Locale.UK;
            // When both the country and the device default locale are UK, the amount is formatted
            // by hand with the symbol first and comma grouping, so 1234 gives £1,234.
            if (Locale.getDefault().equals(Locale.UK)) {
                String symbol = NumberFormat.getCurrencyInstance(mLocale).getCurrency().getSymbol();
                DecimalFormat df = new DecimalFormat("#,##0");
                DecimalFormatSymbols fmtSymbols = new DecimalFormatSymbols(mLocale);
                fmtSymbols.setDecimalSeparator('.');
                fmtSymbols.setGroupingSeparator(',');
                df.setDecimalFormatSymbols(fmtSymbols);
                return symbol + df.format(price);
            }
        } else if (isDE()) {
            mLocale = Locale.GERMANY;
        } else if (isIT()) {
            mLocale = Locale.ITALY;
            // Italy with an Italian default locale is handled the same way, but the symbol follows
            // and dots group thousands, so 1234 gives 1.234€.
            if (Locale.getDefault().equals(Locale.ITALY)) {
                String symbol = NumberFormat.getCurrencyInstance(mLocale).getCurrency().getSymbol();
                DecimalFormat df = new DecimalFormat("#,##0");
                DecimalFormatSymbols its = new DecimalFormatSymbols(mLocale);
                its.setDecimalSeparator(',');
                its.setGroupingSeparator('.');
                df.setDecimalFormatSymbols(its);
                return df.format(price) + symbol;
            }
        } else if (isCA()) {
            mLocale = Locale.CANADA;
        } else if (isES()) {
            mLocale = spanishLocale;
        } else if (isIE()) {
            mLocale = irishLocale;
        } else if (isBE()) {
            // Belgium takes the current country's locale from LocaleManager rather than a fixed
            // one.
            mLocale = getCurrentLocale();
        } else if (isFI()) {
            mLocale = finnishLocale;
        } else if (isNL()) {
            mLocale = dutchLocale;
        } else if (isAT()) {
            mLocale = LocaleManager.austriaLocale;
        } else if (isPL()) {
            mLocale = LocaleManager.polandLocale;
        }
        NumberFormat mCurrencyFormatter = NumberFormat.getCurrencyInstance(mLocale);
        mCurrencyFormatter.setMaximumFractionDigits(0);
        // Zero fraction digits keeps the output at $12 rather than $12.00. replaceAll removes
        // every character that \s matches, such as a space between number and symbol.
        return mCurrencyFormatter.format(price).replaceAll("\\s*", "");
    }

    //美国 美元	$
    //法国 欧元  €
    //意大利 欧元 €
    //德国 欧元 €
    //英国  英镑  £
    //西班牙 欧元 €
    public static String getRegionPrice(float price) {
        // Mirrors the int overload but keeps the currency's default fraction digits, so 12.5 in
        // the US gives $12.50. Only Italy has a hand-built path here: with an Italian default
        // locale, 1234.5 gives 1.234,50€. The UK always uses the standard formatter.
        Locale mLocale = Locale.US;
        if (isFR()) {
            mLocale = Locale.FRANCE;
        } else if (isUK()) {
            mLocale = Locale.UK;
        } else if (isDE()) {
            mLocale = Locale.GERMANY;
        } else if (isIT()) {
            mLocale = Locale.ITALY;
            if (Locale.getDefault().equals(Locale.ITALY)) {
                String currSymbol = NumberFormat.getCurrencyInstance(mLocale)
                        .getCurrency().getSymbol();
                DecimalFormat df = new DecimalFormat("#,##0.00");
                DecimalFormatSymbols its = new DecimalFormatSymbols(mLocale);
                its.setDecimalSeparator(',');
                its.setGroupingSeparator('.');
                df.setDecimalFormatSymbols(its);
                return df.format(price) + currSymbol;
            }
        } else if (isCA()) {
            mLocale = Locale.CANADA;
        } else if (isES()) {
            mLocale = spanishLocale;
        } else if (isIE()) {
            mLocale = irishLocale;
        } else if (isBE()) {
            mLocale = getCurrentLocale();
        } else if (isFI()) {
            mLocale = finnishLocale;
        } else if (isNL()) {
            mLocale = dutchLocale;
        } else if (isAT()) {
            mLocale = LocaleManager.austriaLocale;
        } else if (isPL()) {
            mLocale = LocaleManager.polandLocale;
        }
        NumberFormat mCurrencyFormatter = NumberFormat
                .getCurrencyInstance(mLocale);
        return mCurrencyFormatter.format(price).replaceAll("\\s*", "");
    }

    /**
     * Only the UK gets a default link; every other country, or no country, gets an empty string.
     */
    public static String getDefaultFCLinkClassifiedByLocale(){
        if(isUK()){
            return "https://link-one.example/springboard";
        }
        return "";
    }

    /**
     * Only the US gets a link here; all others get an empty string.
     */
    public static String getDefaultFGLinkClassifiedByLocale(){
        if(isUS()){
            return "https://link-two.example/springboard";
        }
        return "";
    }

    /**
     * Ten countries are covered, with Austria sharing Germany's link. Canada, Finland, Poland or
     * no country give an empty string.
     */
    public static String getDefaultFPLinkClassifiedByLocale(){
        if(isUS()){
            return "https://link-three.example/a/us";
        }else if(isUK()){
            return "https://link-three.example/a/uk";
        }else if(isFR()){
            return "https://link-three.example/a/fr";
        }else if(isIT()){
            return "https://link-three.example/a/it";
        }else if(isES()){
            return "https://link-three.example/a/es";
        }else if(isDE()){
            return "https://link-three.example/a/de";
        }else if(isBE()){
            return "https://link-three.example/a/be";
        }else if(isAT()){
            return "https://link-three.example/a/de";
        }else if(isIE()){
            return "https://link-three.example/a/ie";
        }else if(isNL()){
            return "https://link-three.example/a/nl";
        }
        return "";
    }

    public static String getDefaultINKLinkClassifiedByLocale(){
        if(isUS()){
            return "https://link-four.example/springboard";
        }
        return "";
    }

    /**
     * Covers the same ten countries in the same order, but here Austria has its own link; all
     * others give an empty string.
     */
    public static String getDefaultPBLinkClassifiedByLocale(){
        if(isUS()){
            return "https://link-three.example/b/us";
        }else if(isUK()){
            return "https://link-three.example/b/uk";
        }else if(isFR()){
            return "https://link-three.example/b/fr";
        }else if(isIT()){
            return "https://link-three.example/b/it";
        }else if(isES()){
            return "https://link-three.example/b/es";
        }else if(isDE()){
            return "https://link-three.example/b/de";
        }else if(isBE()){
            return "https://link-three.example/b/be";
        }else if(isAT()){
            return "https://link-three.example/b/at";
        }else if(isIE()){
            return "https://link-three.example/b/ie";
        }else if(isNL()){
            return "https://link-three.example/b/nl";
        }
        return "";
    }

    /**
     * Equals the package from which ActivityNavigator imports R.
     */
    public static String getPTPackageName() {
        return "com.zalrolix.fptiles.ww";
    }


}
