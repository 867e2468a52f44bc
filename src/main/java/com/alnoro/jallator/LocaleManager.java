/*
 * Keeps the app's chosen country and language, storing them in AppPreferences and caching them in
 * fields, and reacts to locale changes by clearing state tied to the old country. sharedManager
 * lazily builds one instance. Its constructor sets up the base locale manager and saves the
 * current country at once when at most one country exists and none is saved. detectCountry asks
 * the server for a region only while no country is saved, maps the region key to a Country and
 * locale through setCountry, then resumes a waiting StartActivity. onLocaleChanged resets
 * accounts, caches, A/B values and push ids, restarts app services and, when asked, broadcasts a
 * language update.
 */
package com.alnoro.jallator;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.analytics.PushRegistrar;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.info.FPABTestHelper;
import com.alnoro.jallator.info.PTSliderText;
import com.alnoro.jallator.push.PushRegistration;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.utilities.networking.FacebookAppUserIdManager;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutManager;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.zalrolix.DealsManager;
import com.zalrolix.mug.MyDealsManager;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;

import java.util.Locale;

import org.json.JSONObject;

public class LocaleManager extends com.alnoro.wrenda.commonlibrary.tools.LocaleManager {
    /**
     * Created on the first sharedManager call and returned by every later call.
     */
    private static LocaleManager instance = null;
    private static final String TAG = "j";
    /**
     * The first call runs the private constructor, so its setup and any default-country save
     * happen at that moment.
     */
    public static LocaleManager sharedManager() {
        if (instance == null) {
            instance = new LocaleManager();
        }
        return instance;
    }

    private LocaleManager() {
        // Runs the base-class setup with the app instance and US_WITHOUT_SPANISH mode before the
        // checks below read getCountries and getCurrentCountry.
        initialize(PurpleRainApp.getLastInstance(), "pt", LocaleMode.US_WITHOUT_SPANISH);

        // Only the default country is available and none is saved yet: select the default country.
        if (this.getCountries().size() <= 1 && TextUtils.isEmpty(this.getSavedCountryCode())) {
            // Saves the current country's code and its locale's language through onLocaleSaved.
            // getSavedCountryCode then returns that code, so detectCountry returns early.
            onLocaleSaved(this.getCurrentCountry().getCode(), this.getCurrentCountry().getCurrentLocale().getLanguage());
        }
    }

    /**
     * Activity waiting for country detection. Each detect callback calls requestMultiData(false)
     * on it once, then clears the field so it is neither called again nor kept.
     */
    private StartActivity startActivity = null;
    public void setStartActivity(StartActivity activity) {
        this.startActivity = activity;
    }

    @Override
    public void onCountrySaved(String code) {
        // Only sets the Firebase country property; the preferences are written in onLocaleSaved.
        TrackerHelper.setFireBaseCountryProperty(code);
    }

    /**
     * The lookup is asynchronous and the country is set in one of the callbacks below, so it may
     * still be unset when this method returns.
     */
    public void detectCountry() {
        // A country is already saved, nothing to detect.
        if (!TextUtils.isEmpty(LocaleManager.sharedManager().getSavedCountryCode())) {
            return;
        }

        boolean isExistingUser = this.getCountries().size() > 1;

        // No saved country, fetch it from the server
        ServerApi.getsInstance().getCountryFromServer(new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // A response without a result entry falls back to the default country. A response
                // with result but no region changes no country, yet the StartActivity and
                // DealsManager steps below still run.
                if (result.has("result")) {
                    if (result.has("region")) {
                        try {

                            String key = result.getString("region");
                            if (!TextUtils.isEmpty(key)) {
                                // Keys are compared ignoring case, e.g. "ptuk" selects COUNTRY_UK
                                // with Locale.UK. US, NL, BE, AT and PL take the locale from the
                                // country's own list that matches the device language; the other
                                // keys use a fixed locale.
                                if (key.equalsIgnoreCase("PTUS") || key.equalsIgnoreCase("ETUS")) {
                                    LocaleManager.this.setCountry(Country.COUNTRY_US, Country.COUNTRY_US.findLocaleByLanguage(deviceLocale));
                                }
                                else if (key.equalsIgnoreCase("PTUK") || key.equalsIgnoreCase("ETUK")) {
                                    LocaleManager.this.setCountry(Country.COUNTRY_UK, Locale.UK);
                                }
                                else if (key.equalsIgnoreCase("PTIE")) {
                                    LocaleManager.this.setCountry(Country.COUNTRY_IE, RegionHelper.irishLocale);
                                }
                                else if (key.equalsIgnoreCase("PTFR")) {
                                    LocaleManager.this.setCountry(Country.COUNTRY_FR, Locale.FRANCE);
                                }
                                else if (key.equalsIgnoreCase("PTIT")) {
                                    LocaleManager.this.setCountry(Country.COUNTRY_IT, Locale.ITALY);
                                }
                                else if (key.equalsIgnoreCase("PTDE")) {
                                    LocaleManager.this.setCountry(Country.COUNTRY_DE, Locale.GERMANY);
                                }
                                else if (key.equalsIgnoreCase("PTES")) {
                                    LocaleManager.this.setCountry(Country.COUNTRY_ES, RegionHelper.spanishLocale);
                                }
                                else if (key.equalsIgnoreCase("PTNL")) {
                                    Locale otherLocale = Country.COUNTRY_NL.findLocaleByLanguage(deviceLocale);
                                    LocaleManager.this.setCountry(Country.COUNTRY_NL, otherLocale);
                                }
                                else if (key.equalsIgnoreCase("PTBE")) {
                                    Locale otherLocale = Country.COUNTRY_BE.findLocaleByLanguage(deviceLocale);
                                    LocaleManager.this.setCountry(Country.COUNTRY_BE, otherLocale);
                                }
                                else if (key.equalsIgnoreCase("PTAT")) {
                                    Locale otherLocale = Country.COUNTRY_AT.findLocaleByLanguage(deviceLocale);
                                    LocaleManager.this.setCountry(Country.COUNTRY_AT, otherLocale);
                                }
                                else if (key.equalsIgnoreCase("PTPL")) {
                                    Locale otherLocale = Country.COUNTRY_PL.findLocaleByLanguage(deviceLocale);
                                    LocaleManager.this.setCountry(Country.COUNTRY_PL, otherLocale);
                                }
                                else {
                                    // Any other non-empty key falls back to the default country;
                                    // an empty key selects nothing.
                                    chooseDefaultCountry();
                                }
                            }
                        } catch (Exception e) {
                            // A JSON or setCountry failure is only printed and leaves the country
                            // as it was; the steps after the try still run.
                            e.printStackTrace();
                        }
                    }
                } else {
                    chooseDefaultCountry();
                }

                if (startActivity != null) {
                    startActivity.requestMultiData(false);
                    startActivity = null;
                }

                // DealsManager is rebuilt with the edition's AppName and the country AppContext
                // reports at this point, then its session is cleared.
                DealsManager.getInstance().initialize(PurpleRainApp.getLastInstance(),
                        AppEdition.isET() ? AppName.EasyTitle : AppName.PhotoTitles, AppContext.getCountry())
                        .setFplibConfig(PurpleRainApp.getFPLibConfig());
                DealsManager.getInstance().clearSession();
            }
            @Override
            public void onError(JSONObject result) {
                // When the request fails, the default country is chosen and any waiting
                // StartActivity is resumed.
                chooseDefaultCountry();
                if (startActivity != null) {
                    startActivity.requestMultiData(false);
                    startActivity = null;
                }
            }
        });
    }

    /**
     * In-memory copy of the saved country code; null or empty means the preference still has to be
     * read.
     */
    private String currentCountry;
    @Override
    public String getSavedCountryCode() {
        // The preference is read only while the cache is empty, so an empty stored value is read
        // again on every call; the result is "" when nothing is stored.
        if (TextUtils.isEmpty(currentCountry)) {
            currentCountry = AppPreferences.instance().getString("APP_CURRENT_COUNTRY", "");
        }
        return currentCountry;
    }

    private String currentLanguage;
    @Override
    public String getSavedLanguageCode() {
        // Same caching rule as the country code, applied to the language preference.
        if (TextUtils.isEmpty(currentLanguage)) {
            currentLanguage = AppPreferences.instance().getString("APP_CURRENT_LANGUAGE", "");
        }
        return currentLanguage;
    }

    @Override
    public void onLocaleSaved(String coutry, String language) {
        AppPreferences.instance().putString("APP_CURRENT_COUNTRY", country.getCode());
        AppPreferences.instance().putString("APP_CURRENT_LANGUAGE", country.getCurrentLocale().getLanguage());

        // After both preferences are written, the caches take the arguments, so later getSaved
        // calls return them without reading preferences.
        currentCountry = coutry;
        currentLanguage = language;
    }

    @Override
    public void onLocaleReset() {
    }


    @Override
    public void onLocaleChanged(boolean update, boolean clearDeals, boolean keepSessionToken) {
        // Session-ending cleanup runs only when deals are cleared and the session token is not
        // kept. It logs the account out for the locale, resets back navigation to Default and
        // clears the promo overlay and deep links.
        if (clearDeals && !keepSessionToken) {
            Account.logoutByUserByLocale();
            PurpleRainApp.getLastInstance().handleBackNavigation(PurpleRainApp.BackNavigationAction.Default);
            PromoOverlayManager.getInstance().clearPromoOverlay();

            DeepLinkManager.sharedController().clearAll();
        }

        // Everything from here on runs on every change. Auto-login is pointed at the new country
        // and language, and slides, A/B values, prices, deal caches, push and Facebook ids,
        // overlay flags and holiday data are dropped.
        PromoOverlayManager.getInstance().setPendingRefresh(true);
        Account.setAutoLoginCountry(RegionHelper.getCountry(), getCurrentLanguage());
        TrackerHelper.setFireBaseCountryProperty(RegionHelper.getCountry());
        PTSliderText.removeSavedSlides();
        FPABTest.clearABValues();
        FPABTestHelper.clearABValues();
        PriceManager.getInstance().clearPrices();
        MyDealsManager.getInstance().clearCache();

        PurpleRainApp.getLastInstance().clearShownPromoOverlayUrl();
        PushRegistration.setRegisterID(null);
        FacebookAppUserIdManager.shareInstance().saveUserId(null);
        Cart.getInstance().clearOverlayFlags();
        MDCardCacheManager.clearAllHolidayData();
        // reset select style option.
        AppPreferences.instance().remove("client_selectstyle_disable");

        // Called after all the resets, so the resumed API calls and push registration start from
        // the cleared state.
        resumeAppServices();

        // With update set, the stored default layout template is removed, LANGUAGE_UPDATE_ACTION
        // is broadcast locally and LayoutManager is reset.
        if (update) {
            final Intent localIntent = new Intent();
            localIntent.setAction(com.alnoro.wrenda.commonlibrary.tools.LocaleManager.LANGUAGE_UPDATE_ACTION);
            AppPreferences.instance().remove("layout_template_default");
            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(localIntent);
            LayoutManager.getInstance().reset();
        }

        // Clear mydeals !!
        DealsManager.getInstance().initialize(PurpleRainApp.getLastInstance(),
                AppEdition.isET() ? AppName.EasyTitle : AppName.PhotoTitles, AppContext.getCountry())
                .setFplibConfig(PurpleRainApp.getFPLibConfig());
        // DealsManager is rebuilt for the current country on every locale change, whatever the
        // flags.
        DealsManager.getInstance().clearSession();
    }

    /**
     * True only when the app's current resource configuration reports landscape orientation.
     */
    public boolean isLandscape() {
        return PurpleRainApp.getLastInstance().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Runs the app's resume API calls, then starts push registration with the application context;
     * onLocaleChanged calls it after its resets.
     */
    public void resumeAppServices() {
        PurpleRainApp.invokeAPIsOnAppResume();
        PushRegistrar.StartRegistryGCM(PurpleRainApp.getLastInstance().getApplicationContext());
    }

    @Override
    public String getDeviceLanguage() {
        // Both device getters read deviceLocale from the base class, not the saved country or
        // language.
        return deviceLocale.getLanguage();
    }
    @Override
    public String getDeviceCountry() {
        return deviceLocale.getCountry();
    }

}
