/*
 * Chooses which supported country and locale the app runs in, and pushes that locale into the JVM
 * default and the Android resource configurations. initialize must run first: it stores the
 * Application, reads the device locale, and builds the countries list from substrings of the
 * language code. The country is then resolved lazily by getCurrentCountry, restored from saved
 * codes by initLocale, picked from the device by chooseDefaultCountry, or changed by selectCountry
 * and applyCountry, which push changes through applyLocale and updateSystemLocale. Subclasses
 * supply persistence and reactions through the abstract hooks. The Country enum constants hold the
 * per-country locale lists and current locale as process-wide mutable state.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alnoro.wrenda.commonlibrary.data.AppContext;

import java.util.ArrayList;
import java.util.Locale;

public abstract class LocaleManager {

	private static final String TAG = "o";

	public static String LANGUAGE_UPDATE_ACTION = "action.language.update";

	public static Locale spainLocale = new Locale("es", "ES");

	public static Locale irelandLocale = new Locale("en", "IE");

    public static Locale belgiumEnglishLocale = new Locale("en", "BE");

    public static Locale finlandLocale = new Locale("fi", "FI");

    public static Locale netherlandsLocale = new Locale("nl", "NL");

    public static Locale belgiumDutchLocale = new Locale("nl", "BE");

    public static Locale belgiumFrenchLocale = new Locale("fr", "BE");

    public static Locale indiaLocale = new Locale("en", "IN");

	public static Locale polandLocale = new Locale("pl", "PL");

	public static Locale austriaLocale = new Locale("de", "AT");

	/**
	 * Set by initialize; updateSystemLocale and getDeviceLocale read its resources, so they need
	 * initialize to have run.
	 */
	protected Application application;
	/**
	 * Built once by initialize, and every branch there adds at least one country, so the
	 * countries.get(0) fallbacks in findCountry, applyCountry and chooseDefaultCountry always find
	 * an element.
	 */
	protected ArrayList<Country> countries;

	/**
	 * Raw code passed to initialize; it is only tested with case-sensitive contains, so a code
	 * picks whichever branch tests a substring of it first.
	 */
	protected String languageCode;

	/**
	 * Null until resolved by getCurrentCountry, initLocale or applyCountry; applyLocaleToContext
	 * does nothing while it is null.
	 */
	protected Country country = null;

	/**
	 * Language and country of the device at initialize time, cached so that later locale changes
	 * made by this class do not alter it.
	 */
	protected Locale deviceLocale = null;

	/**
	 * Called with the country code (e.g. 'GB' for the UK) and the current locale's language
	 * whenever a country or locale is applied or restored.
	 */
	public abstract void onLocaleSaved(String countryCode, String languageCode);

	/**
	 * From applyLocale: restartActivity is true when the JVM default locale differed from the new
	 * one, reloadUser is true when the country changed, and forceChangeResource is true when no
	 * country code was saved yet.
	 */
	public abstract void onLocaleChanged(boolean restartActivity, boolean reloadUser, boolean forceChangeResource);

	public abstract void onLocaleReset();

	/**
	 * An empty or null result means no country was chosen yet; getCurrentCountry, applyCountry,
	 * initLocale and chooseDefaultCountry branch on that with TextUtils.isEmpty.
	 */
	public abstract String getSavedCountryCode();

	public abstract String getSavedLanguageCode();

	/**
	 * Receives 'UK' for the United Kingdom rather than its code 'GB'; every other country receives
	 * its code unchanged.
	 */
	public abstract void onCountrySaved(String countryCode);

	/**
	 * US_WITHOUT_SPANISH makes initialize drop the Spanish locale from COUNTRY_US in the 'us',
	 * 'pt' and 'et' branches; the other branches ignore the mode.
	 */
	public enum LocaleMode {
		US_WITH_SPANISH, US_WITHOUT_SPANISH,
	}

	/**
	 * Each constant lists the locales offered in that country, a default, and the code matched
	 * against device and saved codes. Because these are enum constants, the lists and
	 * currentLocale are shared by the whole process, so a removal or selection made through one
	 * manager is seen everywhere.
	 */
	public enum Country {
		COUNTRY_US(new ArrayList<Locale>() {{
			add(Locale.US);
			add(spainLocale);
		}}, Locale.US, "US"),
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
            add(irelandLocale);
        }}, irelandLocale, "IE"),
        COUNTRY_ES(new ArrayList<Locale>() {{
            add(spainLocale);
        }}, spainLocale, "ES"),
		COUNTRY_IT(new ArrayList<Locale>() {{
			add(Locale.ITALY);
		}}, Locale.ITALY, "IT"),
		COUNTRY_FI(new ArrayList<Locale>() {{
			add(finlandLocale);
		}}, finlandLocale, "FI"),
        COUNTRY_BE(new ArrayList<Locale>() {{
            add(belgiumDutchLocale);
			add(belgiumFrenchLocale);
        }}, belgiumDutchLocale, "BE"),
        COUNTRY_NL(new ArrayList<Locale>() {{
            add(netherlandsLocale);
        }}, netherlandsLocale, "NL"),
        COUNTRY_IN(new ArrayList<Locale>() {{
            add(indiaLocale);
        }}, indiaLocale, "IN"),
		COUNTRY_PL(new ArrayList<Locale>() {{
			add(polandLocale);
		}}, polandLocale, "PL"),
		COUNTRY_AT(new ArrayList<Locale>() {{
			add(austriaLocale);
		}}, austriaLocale, "AT");

		/**
		 * Mutable shared list: removeLocale changes it for every later reader, and
		 * applyLocaleToContext treats a size above one as a multi-language country.
		 */
		ArrayList<Locale> locales;
		Locale defaultLocale;
		/**
		 * Starts at defaultLocale and changes only through setCurrentLocale, and only to a locale
		 * in locales.
		 */
		Locale currentLocale;
		/**
		 * Two-letter country code; the United Kingdom uses 'GB', and selectCountry also accepts
		 * 'UK' for it.
		 */
		String code;

		Country(ArrayList<Locale> locales, Locale defaultLocale, String code) {
			this.locales = locales;
			this.defaultLocale = defaultLocale;
			currentLocale = defaultLocale;
			this.code = code;
		}

		public ArrayList<Locale> getLocales() {
			return locales;
		}

		public Locale getDefaultLocale() {
			return defaultLocale;
		}

		public Locale getCurrentLocale() {
			return currentLocale;
		}

		/**
		 * Exact match on language and country. For example, COUNTRY_BE accepts nl_BE or fr_BE but
		 * rejects fr_FR, returning false and keeping the current locale.
		 */
		public boolean setCurrentLocale(Locale pLocale) {
			boolean success = false;
			for (Locale locale : locales) {
				if (locale.equals(pLocale)) {
					currentLocale = pLocale;
					success = true;
				}
			}
			return success;
		}

		public boolean containsLocale(Locale pLocale) {
			for (Locale locale : locales) {
				if (locale.equals(pLocale)) return true;
			}
			return false;
		}

		/**
		 * Matches on language alone, ignoring case, and returns the first hit. For example,
		 * COUNTRY_BE given fr_FR returns fr_BE, and given de_DE returns the default nl_BE.
		 */
		public Locale findLocaleByLanguage(Locale pLocale) {
			for (Locale locale : locales) {
				if (locale.getLanguage().equalsIgnoreCase(pLocale.getLanguage())) return locale;
			}
			return defaultLocale;
		}

		public String getCode() {
			return code;
		}

		/**
		 * Removes the first equal locale. The break matters because continuing a for-each after
		 * removing from the list would make its iterator throw ConcurrentModificationException. A
		 * second call for the same locale finds nothing and does nothing.
		 */
		public void removeLocale(Locale pLocale) {
			for (Locale locale : locales) {
				if (locale.equals(pLocale)) { locales.remove(locale); break;}
			}
		}
	}

	/**
	 * Must run before any other method: it stores the application, which getDeviceLocale needs,
	 * registers this manager with AppContext, and fills countries.
	 */
	protected void initialize(Application application, String languageCode, LocaleMode pMode) {
		this.application = application;
		AppContext.setLocaleManager(this);

		// Runs after application is set, since getDeviceLocale reads the application's
		// configuration.
		deviceLocale = getDeviceLocale();

		this.languageCode = languageCode;
		final String stringLangCode = languageCode;
		final LocaleMode mode = pMode;

		// Branches are tried in order with case-sensitive contains, and the first match wins:
		// 'en_IE' gives only IE, 'de' gives DE then AT, and a code containing none of the tested
		// substrings gives only US. The first country added becomes the fallback wherever
		// countries.get(0) is used.
		countries = new ArrayList<Country>() {{
            if (stringLangCode.contains("_IE")) {
                add(Country.COUNTRY_IE);
            } else if (stringLangCode.contains("nl")) {
                add(Country.COUNTRY_NL);
                add(Country.COUNTRY_BE);
                add(Country.COUNTRY_PL);
            } else if (stringLangCode.contains("us")) {
				if (mode == LocaleMode.US_WITHOUT_SPANISH) {
					// Mutates the shared enum list, so COUNTRY_US keeps only Locale.US for the
					// rest of the process.
					Country.COUNTRY_US.removeLocale(spainLocale);
				}
				add(Country.COUNTRY_US);
			} else if (stringLangCode.contains("uk")) {
				add(Country.COUNTRY_UK);
			} else if (stringLangCode.contains("de")) {
                add(Country.COUNTRY_DE);
				add(Country.COUNTRY_AT);
            } else if (stringLangCode.contains("fr")) {
                add(Country.COUNTRY_FR);
            } else if (stringLangCode.contains("es")) {
                add(Country.COUNTRY_ES);
            } else if (stringLangCode.contains("it")) {
                add(Country.COUNTRY_IT);
            } else if (stringLangCode.contains("ca")) {
                add(Country.COUNTRY_CA);
            } else if (stringLangCode.contains("fi")) {
                add(Country.COUNTRY_FI);
            } else if (stringLangCode.contains("in")) {
                add(Country.COUNTRY_IN);
            }
            else if (stringLangCode.contains("pt")) {
				add(Country.COUNTRY_US);
				add(Country.COUNTRY_UK);
				add(Country.COUNTRY_IE);
				add(Country.COUNTRY_FR);
				add(Country.COUNTRY_IT);
				add(Country.COUNTRY_DE);
				add(Country.COUNTRY_ES);
				add(Country.COUNTRY_NL);
                add(Country.COUNTRY_BE);
				add(Country.COUNTRY_AT);
				add(Country.COUNTRY_PL);
				if(mode == LocaleMode.US_WITHOUT_SPANISH){
					Country.COUNTRY_US.removeLocale(spainLocale);
				}
			}else if (stringLangCode.contains("et")) {
					add(Country.COUNTRY_US);
					add(Country.COUNTRY_UK);
					if(mode == LocaleMode.US_WITHOUT_SPANISH){
						Country.COUNTRY_US.removeLocale(spainLocale);
					}
				}
			else {
				add(Country.COUNTRY_US);
			}
		}};
	}

	/**
	 * Resolves the country once and caches it in country. A single-entry list wins outright;
	 * otherwise the saved code, or the device's country when none is saved, goes through
	 * findCountry, which falls back to the first entry. Only the single-entry and saved-code paths
	 * publish the result to AppContext.
	 */
	public Country getCurrentCountry() {
		if (country == null) {
			if (countries.size() == 1) {
				country = countries.get(0);
				AppContext.setCountry(toCountryType(country));
			} else {
				if (TextUtils.isEmpty(getSavedCountryCode())) {
					country = findCountry(deviceLocale.getCountry());
				} else {
					country = findCountry(getSavedCountryCode());
					AppContext.setCountry(toCountryType(country));
				}
			}
		}
		return country;
	}

	/**
	 * Goes through getCurrentCountry, so it may trigger the lazy resolution; the result is the
	 * current locale's language, e.g. 'fr' for COUNTRY_BE set to fr_BE.
	 */
	public String getCurrentLanguage() {
		if (this.getCurrentCountry() != null) {
			return this.getCurrentCountry().getCurrentLocale().getLanguage();
		} else {
			return null;
		}
	}

	public ArrayList<Country> getCountries() {
		return countries;
	}

	/**
	 * Applies the current country's locale to the resources of the given context.
	 * @param context context
	 */
	public void applyLocaleToContext(Context context) {

		// Only codes containing one of these substrings are handled; any other code leaves the
		// context untouched.
		if (languageCode.contains("nl") || languageCode.contains("de") || languageCode.contains("us")
				|| languageCode.contains("pt") || languageCode.contains("et") || languageCode.contains("it")|| languageCode.contains("fr")) {

			if (country != null && country.getCurrentLocale() != null) {
				// The branch below is picked by the country part of the current locale, not by the
				// enum's code.
				String savedCode = country.getCurrentLocale().getCountry();
				Locale locale = country.getCurrentLocale();
				Resources resources = context.getResources();
				Configuration config = resources.getConfiguration();
				DisplayMetrics dm = resources.getDisplayMetrics();
				// A country with several locales has its current locale applied directly, e.g.
				// COUNTRY_BE set to fr_BE writes fr_BE. Each branch writes only when config.locale
				// differs, which avoids needless resource updates.
				if (country.locales.size()>1){
					if (!config.locale.equals(locale)) {
						setConfigurationLocale(config, locale);
						resources.updateConfiguration(config, dm);
						updateSystemLocale(config.locale);
					}
				}else if(savedCode.equalsIgnoreCase("GB") || savedCode.equalsIgnoreCase("UK")){
					if (!config.locale.equals(Locale.UK)) {
						setConfigurationLocale(config, Locale.UK);
						resources.updateConfiguration(config, dm);
						updateSystemLocale(config.locale);
					}
				}else if (savedCode.equalsIgnoreCase("IE")) {
					if (!config.locale.equals(irelandLocale)) {
						setConfigurationLocale(config, irelandLocale);
						resources.updateConfiguration(config, dm);
						updateSystemLocale(config.locale);
					}
				}
				else if (savedCode.equalsIgnoreCase("FR")) {
					if (!config.locale.equals(Locale.FRANCE)) {
						setConfigurationLocale(config, Locale.FRANCE);
						resources.updateConfiguration(config, dm);
						updateSystemLocale(config.locale);
					}
				} else if (savedCode.equalsIgnoreCase("IT")) {
					if (!config.locale.equals(Locale.ITALY)) {
						setConfigurationLocale(config, Locale.ITALY);
						resources.updateConfiguration(config, dm);
						updateSystemLocale(config.locale);
					}
				} else if (savedCode.equalsIgnoreCase("NL")) {
                    if (!config.locale.equals(netherlandsLocale)) {
                        setConfigurationLocale(config, netherlandsLocale);
                        resources.updateConfiguration(config, dm);
                        updateSystemLocale(config.locale);
                    }
                } else if (savedCode.equalsIgnoreCase("DE")) {
					if (!config.locale.equals(Locale.GERMANY)) {
						setConfigurationLocale(config, Locale.GERMANY);
						resources.updateConfiguration(config, dm);
						updateSystemLocale(config.locale);
					}
				}  else if (savedCode.equalsIgnoreCase("BE")) {
                    if (!config.locale.equals(locale)) {
                        setConfigurationLocale(config, locale);
                        resources.updateConfiguration(config, dm);
                        updateSystemLocale(config.locale);
                    }
                } else if (savedCode.equalsIgnoreCase("PL")) {
					if (!config.locale.equals(polandLocale)) {
						setConfigurationLocale(config, locale);
						resources.updateConfiguration(config, dm);
						updateSystemLocale(config.locale);
					}
				}else if (savedCode.equalsIgnoreCase("AT")) {
					if (!config.locale.equals(austriaLocale)) {
						setConfigurationLocale(config, locale);
						resources.updateConfiguration(config, dm);
						updateSystemLocale(config.locale);
					}
				}else if (savedCode.equalsIgnoreCase("ES")) {
					if (!config.locale.equals(spainLocale)) {
						setConfigurationLocale(config, spainLocale);
						resources.updateConfiguration(config, dm);
						updateSystemLocale(config.locale);
					}

				}  else {
					if (!config.locale.equals(Locale.US)) {
						setConfigurationLocale(config, Locale.US);
						resources.updateConfiguration(config, dm);
						updateSystemLocale(config.locale);
					}
				}
			}
		}
    }

	/**
	 * Unknown codes map to the US, and 'GB' and 'UK' both map to COUNTRY_UK. A switch on a null
	 * String throws NullPointerException.
	 */
	public void selectCountry(String pCountryCode, String pLanguageCode) {
		Country newCountry;

		switch (pCountryCode) {
			case "US":
				newCountry = Country.COUNTRY_US;
				break;
			case "GB":
			case "UK":
				newCountry = Country.COUNTRY_UK;
				break;
			case "DE":
				newCountry = Country.COUNTRY_DE;
				break;
			case "FR":
				newCountry = Country.COUNTRY_FR;
				break;
			case "ES":
				newCountry = Country.COUNTRY_ES;
				break;
			case "IE":
				newCountry = Country.COUNTRY_IE;
				break;
			case "CA":
				newCountry = Country.COUNTRY_CA;
				break;
			case "IT":
				newCountry = Country.COUNTRY_IT;
				break;
			case "FI":
				newCountry = Country.COUNTRY_FI;
				break;
            case "BE":
                newCountry = Country.COUNTRY_BE;
                break;
            case "NL":
                newCountry = Country.COUNTRY_NL;
                break;
			case "IN":
				newCountry = Country.COUNTRY_IN;
				break;
			case "AT":
				newCountry = Country.COUNTRY_AT;
				break;
			case "PL":
				newCountry = Country.COUNTRY_PL;
				break;
			default:
				newCountry = Country.COUNTRY_US;
				break;
		}

		// Takes the locale whose language equals pLanguageCode ignoring case, keeping the last
		// match, or else the default. For example, ('BE', 'fr') gives fr_BE and ('BE', 'de') gives
		// nl_BE.
		Locale newLocale = newCountry.defaultLocale;
		for (Locale locale : newCountry.getLocales()) {
			if (locale.getLanguage().equalsIgnoreCase(pLanguageCode)) {
				newLocale = locale;
			}
		}
		setCountry(newCountry, newLocale);
	}

	public void setCountry(Country pCountry, Locale pLocale) {
		applyCountry(pCountry, pLocale);
	}

	/**
	 * Resolves the target country, falls back to that country's default locale when pLocale is not
	 * offered, and applies the locale when it or the country changed. It then saves and publishes
	 * the result; any exception is logged and swallowed.
	 */
	public void applyCountry(Country pCountry, Locale pLocale) {
		// A null locale leaves everything unchanged and calls no hook.
		if (pLocale == null) return;

		try {
			boolean changed = false;
			// On first resolution, a country outside countries (or null) is replaced by the first
			// allowed one. changed is set so that applyLocale runs even if the locale already
			// matches.
			if (country == null) {
				if (countries.contains(pCountry)) {
					country = pCountry;
				} else {
					country = countries.get(0);
				}
				changed = true;
			}

			// Later calls switch only to a country in countries; otherwise the current one is
			// kept, and pLocale is then checked against that kept country.
			if (pCountry != null && !country.equals(pCountry) && countries.contains(pCountry)) {
				country = pCountry;
				changed = true;
			}

			// A locale the resolved country does not support is replaced by that country's default.
			if (!country.containsLocale(pLocale)) {
				pLocale = country.defaultLocale;
			}

			if (!pLocale.equals(country.getCurrentLocale()) || changed) {
				// The third argument tells onLocaleChanged whether no country code was saved yet.
				applyLocale(pLocale, changed, TextUtils.isEmpty(getSavedCountryCode()));
			}

			// Runs on every call with a non-null locale, even when nothing changed, so the saved
			// codes and AppContext are refreshed each time.
			onLocaleSaved(country.getCode(), country.getCurrentLocale().getLanguage());
			AppContext.setCountry(toCountryType(country));

			pCountry = country;
			// Compares codes, so COUNTRY_UK, whose code is 'GB', is saved as 'UK'.
			if (pCountry.getCode().equals(Country.COUNTRY_UK.getCode())) {
				onCountrySaved("UK");
			} else if (pCountry.getCode().equals(Country.COUNTRY_IE.getCode())) {
				onCountrySaved("IE");
			} else if (pCountry.getCode().equals(Country.COUNTRY_US.getCode())) {
				onCountrySaved("US");
			} else if (pCountry.getCode().equals(Country.COUNTRY_FR.getCode())) {
				onCountrySaved("FR");
			} else if (pCountry.getCode().equals(Country.COUNTRY_IT.getCode())) {
                onCountrySaved("IT");
            }else if (pCountry.getCode().equals(Country.COUNTRY_NL.getCode())) {
				onCountrySaved("NL");
			}else if (pCountry.getCode().equals(Country.COUNTRY_DE.getCode())) {
				onCountrySaved("DE");
			}else if (pCountry.getCode().equals(Country.COUNTRY_CA.getCode())) {
				onCountrySaved("CA");
			}else if (pCountry.getCode().equals(Country.COUNTRY_ES.getCode())) {
				onCountrySaved("ES");
			}else if (pCountry.getCode().equals(Country.COUNTRY_FI.getCode())) {
				onCountrySaved("FI");
			}else if (pCountry.getCode().equals(Country.COUNTRY_BE.getCode())) {
				onCountrySaved("BE");
			}else if (pCountry.getCode().equals(Country.COUNTRY_IN.getCode())) {
				onCountrySaved("IN");
			}else if (pCountry.getCode().equals(Country.COUNTRY_PL.getCode())) {
				onCountrySaved("PL");
			} else if (pCountry.getCode().equals(Country.COUNTRY_AT.getCode())) {
				onCountrySaved("AT");
			}



		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	/**
	 * Restores the saved country and language on first use, or re-pushes the current locale when
	 * it no longer matches the JVM default or the application configuration. Only runs for codes
	 * containing one of the tested substrings.
	 */
	public void initLocale() {

		if (languageCode.contains("nl")  || languageCode.contains("de") || languageCode.contains("fr")
				 || languageCode.contains("us")|| languageCode.contains("pt") || languageCode.contains("et")) {
			if (country == null) {
				String savedCountryCode = getSavedCountryCode();
				String savedLanguageCode = getSavedLanguageCode();

				if (!TextUtils.isEmpty(savedCountryCode)) {
					// findCountry falls back to the first country when the saved code is not in
					// countries.
					country = findCountry(savedCountryCode);
					Locale locale = country.getCurrentLocale();
					// The first locale whose language matches the saved language wins; with no
					// match, the country's current locale is kept.
					if (!TextUtils.isEmpty(savedLanguageCode)) {
						for (Locale l : country.getLocales()) {
							if (l.getLanguage().equalsIgnoreCase(savedLanguageCode)) {
								locale = l;
								break;
							}
						}
					}
					country.setCurrentLocale(locale);

					if (!Locale.getDefault().equals(country.getCurrentLocale())) {
						updateSystemLocale(country.getCurrentLocale());
					}

					onLocaleSaved(country.getCode(), country.getCurrentLocale().getLanguage());
					AppContext.setCountry(toCountryType(country));
				}

				// Called whenever country was unresolved on entry, even when nothing was saved and
				// country stays null.
				onLocaleReset();
			} else {
				// A mismatch in either the JVM default or the application configuration triggers a
				// full update of both.
				if (!Locale.getDefault().equals(country.getCurrentLocale())
						|| !country.getCurrentLocale().equals(application.getResources().getConfiguration().locale)) {
					updateSystemLocale(country.getCurrentLocale());
				}
			}
		}
	}

	/**
	 * Runs only when no country code is saved. Example: a de_AT device with countries [DE, AT]
	 * matches AT by code ignoring case, and its language 'de' picks de_AT; an en_FR device with
	 * [DE, AT] gets DE with its default de_DE.
	 */
	protected void chooseDefaultCountry() {
		if (!TextUtils.isEmpty(getSavedCountryCode())) return;

		Locale deviceLocale = this.deviceLocale;

		Country newCountry = null;
		for (Country country : countries) {
			if (deviceLocale.getCountry().equalsIgnoreCase(country.getCode())) {
				newCountry = country;
				break;
			}
		}
		if (newCountry == null) {
			newCountry = countries.get(0);
		}

		Locale newLocale = null;
		for (Locale locale : newCountry.getLocales()) {
			// The language comparison is case-sensitive, and the last matching locale wins.
			if (locale.getLanguage().equals(deviceLocale.getLanguage())) {
				newLocale = locale;
			}
		}

		if (newLocale == null) {
			newLocale = newCountry.getDefaultLocale();
		}

		applyCountry(newCountry, newLocale);
	}

	/**
	 * Order matters: restart is computed before updateSystemLocale changes Locale.getDefault,
	 * otherwise it would always be false.
	 */
	protected void applyLocale(Locale pLocale, boolean pReloadUser, boolean newCountry) {
		country.setCurrentLocale(pLocale);

		boolean restart = !Locale.getDefault().equals(pLocale);

		updateSystemLocale(pLocale);

		onLocaleSaved(country.getCode(), country.getCurrentLocale().getLanguage());
		AppContext.setCountry(toCountryType(country));
		onLocaleChanged(restart, pReloadUser, newCountry);
	}

	/**
	 * Matches codes ignoring case, e.g. 'gb' finds COUNTRY_UK; an unknown or null code returns the
	 * first entry.
	 */
	protected Country findCountry(String pCountryCode) {
		Country myCountry = null;
		for (Country country : countries) {
			if (country.getCode().equalsIgnoreCase(pCountryCode)) {
				myCountry = country;
				break;
			}
		}
		if (myCountry == null) {
			myCountry = countries.get(0);
		}
		return myCountry;
	}

	/**
	 * Sets the JVM default locale and writes the locale into the application's resources, plus the
	 * layout direction on API 17 and later. It then hands that same configuration to the system
	 * Resources.
	 */
	protected void updateSystemLocale(Locale locale) {
		Resources systemResources = application.getResources();
		Configuration systemConfig = systemResources.getConfiguration();

		Locale.setDefault(locale);
		setConfigurationLocale(systemConfig, locale);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			systemConfig.setLayoutDirection(locale);
			application.createConfigurationContext(systemConfig);
		}
		systemResources.updateConfiguration(systemConfig, systemResources.getDisplayMetrics());

		Resources staticResources = Resources.getSystem();
		Configuration staticConfig = staticResources.getConfiguration();

		setConfigurationLocale(staticConfig, locale);
		staticResources.updateConfiguration(systemConfig, systemResources.getDisplayMetrics());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			staticConfig.setLayoutDirection(locale);
		}
	}

	/**
	 * Below API 17 this does nothing.
	 */
	protected void setConfigurationLocale(Configuration configuration, Locale locale) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			configuration.setLocale(locale);
		}
	}

	/**
	 * Returns the cached value once set. Otherwise it builds a new Locale from only the language
	 * and country of the first configured locale (API 24 and later) or of the legacy locale field,
	 * so any variant or script is dropped.
	 */
	protected Locale getDeviceLocale() {
		Locale l = deviceLocale;
		if (l == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				l = new Locale(application.getResources().getConfiguration().getLocales().get(0).getLanguage(), application.getResources().getConfiguration().getLocales().get(0).getCountry());
			} else {
				l = new Locale(application.getResources().getConfiguration().locale.getLanguage(), application.getResources().getConfiguration().locale.getCountry());
			}
		}
		return l;
	}

    /**
     * Throws NullPointerException until initialize has set deviceLocale.
     */
    public String getDeviceLanguage() {
        return deviceLocale.getLanguage();
    }

	public String getDeviceCountry() { return deviceLocale.getCountry();}

	/**
	 * Maps each enum constant to the like-named model constant. For BE it also copies the current
	 * locale onto the shared model constant, so the chosen Belgian language travels with it. No
	 * current constant reaches the trailing US return, and a null argument throws
	 * NullPointerException at the switch.
	 */
	public com.alnoro.wrenda.commonlibrary.model.Country toCountryType(Country country) {
		switch (country) {
			case COUNTRY_CA:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_CA;
			case COUNTRY_DE:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_DE;
			case COUNTRY_AT:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_AT;
			case COUNTRY_ES:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_ES;
			case COUNTRY_FR:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_FR;
			case COUNTRY_IE:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_IE;
			case COUNTRY_IT:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_IT;
			case COUNTRY_UK:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_UK;
			case COUNTRY_US:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_US;
			case COUNTRY_FI:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_FI;
            case COUNTRY_BE:
                final com.alnoro.wrenda.commonlibrary.model.Country country1 = com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_BE;
                country1.setCurrentLocale(country.currentLocale);
                return country1;
            case COUNTRY_NL:
                return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_NL;
			case COUNTRY_IN:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_IN;
			case COUNTRY_PL:
				return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_PL;
        }
		return com.alnoro.wrenda.commonlibrary.model.Country.COUNTRY_US;
	}
}
