/*
 * Defines the countries the app supports: each enum constant holds the locales it offers, a
 * default locale and a two-letter region code. The current locale starts as the default and is
 * changed through setCurrentLocale. Enum constants are single shared objects, so that choice is
 * global state seen by every reader of the constant. Locales that Locale does not predefine come
 * from the nested CountryLocales holder.
 */
package com.alnoro.wrenda.commonlibrary.model;

import java.util.ArrayList;
import java.util.Locale;

public enum Country {
  /**
   * The US list offers Spanish alongside US English, but the default and starting current locale
   * is Locale.US.
   */
  COUNTRY_US(new ArrayList<Locale>() {{
    add(Locale.US);
    add(CountryLocales.spain);
  }}, Locale.US, "US"),
  /**
   * The code is GB rather than UK; RetrofitManager uses it as the region half of the _language
   * query parameter.
   */
  COUNTRY_UK(new ArrayList<Locale>() {{
    add(Locale.UK);
  }}, Locale.UK, "GB"),
  COUNTRY_DE(new ArrayList<Locale>() {{
    add(Locale.GERMANY);
  }}, Locale.GERMANY, "DE"),
  COUNTRY_FR(new ArrayList<Locale>() {{
    add(Locale.FRANCE);
  }}, Locale.FRANCE, "FR"),
  COUNTRY_CA(new ArrayList<Locale>() {{
    add(Locale.CANADA);
  }}, Locale.CANADA, "CA"),
  COUNTRY_IE(new ArrayList<Locale>() {{
    add(CountryLocales.ireland);
  }}, CountryLocales.ireland, "IE"),
  COUNTRY_ES(new ArrayList<Locale>() {{
    add(CountryLocales.spain);
  }}, CountryLocales.spain, "ES"),
  COUNTRY_IT(new ArrayList<Locale>() {{
    add(Locale.ITALY);
  }}, Locale.ITALY, "IT"),
  COUNTRY_FI(new ArrayList<Locale>() {{
    add(CountryLocales.finland);
  }}, CountryLocales.finland, "FI"),
  COUNTRY_BE(new ArrayList<Locale>() {{
    add(CountryLocales.belgiumNl);
    add(CountryLocales.belgiumFr);
  }}, CountryLocales.belgiumNl, "BE"),
  COUNTRY_NL(new ArrayList<Locale>() {{
    add(CountryLocales.netherlands);
  }}, CountryLocales.netherlands, "NL"),
  COUNTRY_IN(new ArrayList<Locale>() {{
    add(CountryLocales.india);
  }}, CountryLocales.india, "IN"),
  COUNTRY_PL(new ArrayList<Locale>() {{
    add(CountryLocales.poland);
  }}, CountryLocales.poland, "PL"),
  COUNTRY_AT(new ArrayList<Locale>() {{
    add(CountryLocales.austria);
  }}, CountryLocales.austria, "AT");

  /**
   * currentLocale is seeded from defaultLocale, so getCurrentLocale returns a non-null locale
   * unless setCurrentLocale is later given null.
   */
  Country(ArrayList<Locale> locales, Locale defaultLocale, String code) {
    this.locales = locales;
    this.defaultLocale = defaultLocale;
    this.currentLocale = defaultLocale;
    this.code = code;
  }

  private ArrayList<Locale> locales;
  private Locale defaultLocale;
  private Locale currentLocale;
  private String code;

  public Locale getCurrentLocale() {
    return currentLocale;
  }

  public String getCode() {
    return code;
  }

  /**
   * Accepts any locale, including one outside this country's list, and the value stays until set
   * again.
   */
  public void setCurrentLocale(Locale locale) {
    currentLocale = locale;
  }

  /**
   * These fields are built when the class is first touched, which happens while the Country
   * constants fill their lists.
   */
  public static class CountryLocales {
    public static Locale spain = new Locale("es", "ES");
    public static Locale ireland = new Locale("en", "IE");
    public static Locale belgiumEn = new Locale("en", "BE");
    public static Locale finland = new Locale("fi", "FI");
    public static Locale netherlands = new Locale("nl", "NL");
    public static Locale belgiumNl = new Locale("nl", "BE");
    public static Locale belgiumFr = new Locale("fr", "BE");
    public static Locale india = new Locale("en", "IN");
    public static Locale poland = new Locale("pl", "PL");
    public static Locale austria = new Locale("de", "AT");
    public static Locale netherlandsAlt = new Locale("nl", "NL");
  }
}
