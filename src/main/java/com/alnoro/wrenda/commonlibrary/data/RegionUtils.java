/*
 * Maps the country held by AppContext to regional values: per-country checks, the currency symbol
 * and ISO currency code, country strings, and price text. Every check reads AppContext again on
 * each call, so results follow any change of country. The lookup chains test countries in a fixed
 * order and fall back to US values, except the currency symbol. Prices are formatted by
 * NumberFormat with a locale chosen per country; for Italy, and for UK whole amounts, a hand-built
 * DecimalFormat is used when the device default locale matches.
 */
package com.alnoro.wrenda.commonlibrary.data;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.R;
import com.alnoro.wrenda.commonlibrary.tools.LocaleManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class RegionUtils {

    public static Locale spanishLocale = new Locale("es","ES");
    /**
     * Locales for Spain, Ireland and the Netherlands, which have no java.util.Locale constant; the
     * price methods use them for ES, IE and NL.
     */
    public static Locale irishLocale = new Locale("en","IE");

    public static Locale dutchLocale = new Locale("nl","NL");

    //check country
    public static boolean isFR() {
        // True only when a country is set and its code is exactly "FR". Each check below follows
        // the same pattern: the comparison is case-sensitive, and the result is false when
        // AppContext has no country.
        return AppContext.getCountry() != null && AppContext.getCountry().getCode().equals("FR");
    }

    public static boolean isUS() {
        return AppContext.getCountry() != null && AppContext.getCountry().getCode().equals("US");
    }

    public static boolean isUK() {
        // Britain is matched by the ISO code "GB", not "UK".
        return AppContext.getCountry() != null && AppContext.getCountry().getCode().equals("GB");
    }

    public static boolean isDE() {
        return AppContext.getCountry() != null && AppContext.getCountry().getCode().equals("DE");
    }

    public static boolean isIT() {
        return AppContext.getCountry() != null && AppContext.getCountry().getCode().equals("IT");
    }

    public static boolean isCA() {
        return AppContext.getCountry() != null && AppContext.getCountry().getCode().equals("CA");
    }

    public static boolean isES() {
        return AppContext.getCountry() != null && AppContext.getCountry().getCode().equals("ES");
    }

    public static boolean isIE() {
        return AppContext.getCountry() != null && AppContext.getCountry().getCode().equals("IE");
    }

    public static boolean isBE() {
        return AppContext.getCountry() != null && AppContext.getCountry().getCode().equals("BE");
    }

    public static boolean isNL() {
        return AppContext.getCountry() != null && AppContext.getCountry().getCode().equals("NL");
    }
    public static boolean isPL() {
        return AppContext.getCountry() != null && AppContext.getCountry().getCode().equals("PL");
    }
    public static boolean isAT() {
        return AppContext.getCountry() != null && AppContext.getCountry().getCode().equals("AT");
    }

    public static boolean isFI() {
        // FI and IN are checked here, but the currency, country and price chains below do not
        // handle them, so those countries get each method's default.
        return AppContext.getCountry() != null && AppContext.getCountry().getCode().equals("FI");
    }

    public static boolean isIN() {
        return AppContext.getCountry() != null && AppContext.getCountry().getCode().equals("IN");
    }
    //if language is FR
    public static boolean isLaunguageFR(){
        // Compares only the language of the country's current locale, ignoring case, so "fr" and
        // "FR" both match; it assumes a country is set.
        return !TextUtils.isEmpty(AppContext.getCountry().getCurrentLocale().getLanguage()) && AppContext.getCountry().getCurrentLocale().getLanguage().equalsIgnoreCase("fr");
    }

    public static Locale getCurrentLocale() {
        return AppContext.getCountry().getCurrentLocale();
    }

    public static String getCurrencySymbol() {
        // The eight euro countries share one branch; a country that no branch matches, such as IN
        // or FI, or no country at all, keeps the placeholder "TBD".
        String currencySymbol = "TBD";

        if (isFR() || isDE() || isIT() || isES() || isIE() || isNL()|| isBE()|| isAT()){
            currencySymbol = "€";
        }else if (isUS()) {
            currencySymbol = "$";
        }else if (isUK()) {
            currencySymbol = "£";
        }else if (isCA()){
            currencySymbol = "$";
        }else if (isPL()){
            currencySymbol = "zł";
        }

        return currencySymbol;
    }

    public static String getCurrencyCode() {
        // USD is both the default and the US result, so IN, FI or an unset country all yield USD.
        String currencyCode = "USD";
        if (isFR() || isDE() || isIT() || isES() || isIE() || isNL()|| isBE()|| isAT()){
            currencyCode = "EUR";
        }else if (isUS()) {
            currencyCode = "USD";
        }else if (isUK()) {
            currencyCode = "GBP";
        }else if (isCA()){
            currencyCode = "CAD";
        }else if (isPL()){
            currencyCode = "PLN";
        }
        return currencyCode;
    }

    /**
     * Returns an upper-case label that differs from the stored code for Britain: "UK" here,
     * against "GB" in AppContext and "gb" in getCountryCode. US, IN, FI and an unset country all
     * give "US".
     */
    public static String getCountry(){
        //default return US
        String countryCode = "US";
        if (isFR()) {
            countryCode = "FR";
        } else if (isUK()) {
            countryCode = "UK";
        } else if (isDE()) {
            countryCode = "DE";
        } else if (isIT()) {
            countryCode = "IT";
        } else if (isCA()) {
            countryCode = "CA";
        } else if (isES()) {
            countryCode = "ES";
        } else if (isIE()) {
            countryCode = "IE";
        } else if (isNL()) {
            countryCode = "NL";
        } else if (isBE()) {
            countryCode = "BE";
        } else if (isPL()) {
            countryCode = "PL";
        } else if (isAT()) {
            countryCode = "AT";
        }
        return countryCode;
    }

    /**
     * Lower-case counterpart of getCountry(), except that Britain is "gb" rather than "uk";
     * unmatched countries give "us".
     */
    public static String getCountryCode(){
        //default return us
        //country code:ISO 3166-1 Alpha-2 Code
        String countryCode = "us";
        if (isFR()) {
            countryCode = "fr";
        }else if (isUK()) {
            countryCode = "gb";
        }else if (isDE()) {
            countryCode = "de";
        }else if (isIT()) {
            countryCode = "it";
        }else if (isCA()) {
            countryCode = "ca";
        }else if (isES()) {
            countryCode = "es";
        }else if (isIE()) {
            countryCode = "ie";
        }else if (isNL()) {
            countryCode = "nl";
        }else if (isBE()) {
            countryCode = "be";
        }else if (isPL()) {
            countryCode = "pl";
        }else if (isAT()) {
            countryCode = "at";
        }
        return countryCode;
    }

    /**
     * Returns null when AppContext has no application yet, so getRegionPrice can return null for
     * the zero-price case.
     */
    public static String getString(int stringId) {
        String s = null;
        if(AppContext.getApplication() != null) {
            s = AppContext.getApplication().getString(stringId);
        }

        return s;
    }

    /**
     * Never substitutes the zero-price text, so 0 is formatted like any other amount, e.g. "$0" in
     * the US.
     */
    public static String getRegionPrice(int price) {
        return getRegionPrice(price, false);
    }


    public static String getRegionPrice(int price, boolean showFreeForZero) {
        // Zero becomes the zero_price resource only when the caller asks for it; all other values
        // go through locale formatting.
        if (price == 0 && showFreeForZero) {
            return getString(R.string.zero_price);
        }

        String regionPrice = "";

        Locale locale = Locale.US;

        if (isFR()) {
            locale = Locale.FRANCE;
        }else if (isUK()) {
            locale = Locale.UK;
            // When the device default locale is also the UK, the symbol is put before a grouped
            // number with no decimals: 1234 gives the symbol followed by "1,234". Any other
            // default locale falls through to the generic formatter with Locale.UK.
            if (Locale.getDefault().equals(Locale.UK)) {
                NumberFormat format = NumberFormat.getCurrencyInstance(locale);
                String currency = format.getCurrency().getSymbol();
                DecimalFormat clGBP = new DecimalFormat("#,##0");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
                symbols.setDecimalSeparator('.');
                symbols.setGroupingSeparator(',');
                clGBP.setDecimalFormatSymbols(symbols);
                regionPrice =  currency + clGBP.format(price);
                return regionPrice;
            }
        }else if (isDE()) {
            locale = Locale.GERMANY;
        }else if (isIT()) {
            locale = Locale.ITALY;
            // With an Italian default locale, the amount is grouped with dots and followed by a
            // space and the symbol: 1234 gives "1.234 " plus the symbol. The pattern has no
            // fraction part, so the decimal separator set here never shows.
            if (Locale.getDefault().equals(Locale.ITALY)) {
                NumberFormat format = NumberFormat.getCurrencyInstance(locale);
                String currency = format.getCurrency().getSymbol();
                DecimalFormat clGBP = new DecimalFormat("#,##0");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator('.');
                clGBP.setDecimalFormatSymbols(symbols);
                regionPrice = clGBP.format(price) + " " + currency;
                return regionPrice;
            }
        }else if (isCA()){
            locale = Locale.CANADA;
        }else if (isES()){
            locale = spanishLocale;
        }else if (isIE()){
            locale = irishLocale;
        }else if (isNL()){
            locale = dutchLocale;
        }else if (isBE()){
            // Belgium uses the country's current locale instead of a fixed one, so the layout
            // follows the selected language.
            locale = getCurrentLocale();
        }else if (isPL()){
            locale = LocaleManager.polandLocale;
        }else if (isAT()){
            locale = LocaleManager.austriaLocale;
        }
        NumberFormat format2 = NumberFormat.getCurrencyInstance(locale);
        // Limits fraction digits to zero so amounts print without cents, e.g. 5 in Locale.US gives
        // "$5" rather than "$5.00".
        format2.setMaximumFractionDigits(0);
        regionPrice = format2.format(price);
        return regionPrice;
    }

    /**
     * Whole amounts without decimals ("$5"), others with them ("$2.50"); only the first two
     * decimals count.
     */
    public static String getRegionPrice_EffectiveInteger(float price) {
        // Multiplying by 100 and casting truncates to whole cents. For 5.0 this gives 500,
        // remainder 0, so the int overload formats 5 without the zero-price text. For 2.5 it gives
        // 250, remainder 50, so the float overload keeps the decimals.
        int cents = (int) (price * 100);
        return cents % 100 == 0 ? getRegionPrice((int) price) : getRegionPrice(price);
    }

   /**
    * Unlike the int overload, this has no zero-price text and no UK special case, and NumberFormat
    * keeps the locale's usual fraction digits, e.g. 2.5 in Locale.US gives "$2.50".
    */
   public static String getRegionPrice(float price) {
        String regionPrice = "";

        Locale locale = Locale.US;
        if (isFR()) {
            locale = Locale.FRANCE;
        }else if (isUK()) {
            locale = Locale.UK;
        }else if (isDE()) {
            locale = Locale.GERMANY;
        }else if (isIT()) {
            locale = Locale.ITALY;
            // With an Italian default locale, a two-decimal pattern is used: 1234.5 becomes
            // "1.234,50", then a space and the symbol.
            if (Locale.getDefault().equals(Locale.ITALY)) {
                NumberFormat format = NumberFormat.getCurrencyInstance(locale);
                String currency = format.getCurrency().getSymbol();
                DecimalFormat clGBP = new DecimalFormat("#,##0.00");
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
                symbols.setDecimalSeparator(',');
                symbols.setGroupingSeparator('.');
                clGBP.setDecimalFormatSymbols(symbols);
                regionPrice = clGBP.format(price) + " " + currency;
                return regionPrice;
            }
        }else if (isCA()){
            locale = Locale.CANADA;
        }else if (isES()){
            locale = spanishLocale;
        }else if (isIE()){
            locale = irishLocale;
        }else if (isNL()){
            locale = dutchLocale;
        }else if (isBE()){
            locale = getCurrentLocale();
        }else if (isPL()){
            locale = LocaleManager.polandLocale;
        }else if (isAT()){
            locale = LocaleManager.austriaLocale;
        }

        NumberFormat format2 = NumberFormat.getCurrencyInstance(locale);
        regionPrice = format2.format(price);
        return regionPrice;
    }
}
