package com.alnoro.wrenda.commonlibrary.data;

import android.content.pm.PackageInfo;

import com.alnoro.wrenda.commonlibrary.R;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.model.DeviceCategory;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.LocaleManager;

/**
 * Process-wide state of the common library: the application, which app it is, the selected
 * country, the server it talks to and the session. The app fills it through init at start-up.
 */
public class AppContext {
    private static BaseApplication application;
    public static AppName appName;
    private static Country country;
    private static ServerKind serverKind = ServerKind.LIVE;
    private static String sessionKey;
    private static LocaleManager localeManager;

    private static final String AUTO_LOGIN_CUSTOMER_ID = "auto_login_customer_id";

    public static void init(BaseApplication app, AppName name) {
        application = app;
        appName = name;
    }

    public static BaseApplication getApplication() {
        return application;
    }

    public static AppName getAppName() {
        return appName;
    }

    public static Country getCountry() {
        return country;
    }

    public static void setCountry(Country pCountry) {
        country = pCountry;
    }

    public static LocaleManager getLocaleManager() {
        return localeManager;
    }

    public static void setLocaleManager(LocaleManager manager) {
        localeManager = manager;
    }

    // ---------------- server ----------------

    public static ServerKind getServerKind() {
        return serverKind;
    }

    public static void setServerKind(ServerKind kind) {
        serverKind = kind == null ? ServerKind.LIVE : kind;
    }

    /**
     * The base URL of the app's backend for the current server kind; for CUSTOM, the active entry
     * of the saved server list.
     */
    public static String getServerUrl() {
        return ServerConfig.getUrl(serverKind);
    }

    public static String getHolidayCardServerUrl() {
        return ServerConfig.getHolidayCardUrl(serverKind);
    }

    /**
     * The debug menu's branch list is served by the same backend.
     */
    public static String getDebugMenuBranchUrl() {
        return getServerUrl();
    }

    // ---------------- session and identity ----------------

    public static String getSessionKey() {
        return sessionKey;
    }

    public static void setSessionKey(String key) {
        sessionKey = key;
    }

    public static void setAutoLoginCustomerId(String customerId) {
        SecurePreferences.instance().putString(AUTO_LOGIN_CUSTOMER_ID, customerId);
    }

    public static String getAutoLoginCustomerId() {
        return SecurePreferences.instance().getString(AUTO_LOGIN_CUSTOMER_ID, null);
    }

    public static void removeAutoLoginCustomerId() {
        SecurePreferences.instance().remove(AUTO_LOGIN_CUSTOMER_ID);
    }

    public static String getInstallId() {
        return InstallIdStore.getInstalledId();
    }

    /**
     * "Android-" + app short name + region + "-" + version name, e.g. "Android-PTUS-3.2.1".
     */
    public static String getClientId() {
        String region = country == null ? "" : (country == Country.COUNTRY_UK ? "UK" : country.getCode());
        return "Android-" + (appName == null ? "" : appName.shortName) + region + "-" + getVersionName();
    }

    /**
     * Version name and version code of the installed package, e.g. "3.2.1.321".
     */
    public static String getAppFullVersion() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : getVersionName() + "." + info.getLongVersionCode();
    }

    public static String getUserAgent() {
        return (appName == null ? "App" : appName.name()) + " Android/" + getVersionName();
    }

    private static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo() {
        if (application == null) {
            return null;
        }
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The key that signs requests to the backend (RetrofitManager.getSign).
     */
    public static String getSignKey() {
        return application == null ? null : application.getString(R.string.api_sign_key);
    }

    public static String getThisActivityName() {
        return AmplitudeTracker.getThisActivityName();
    }

    public static DeviceCategory getDeviceType() {
        return DeviceCategory.valueOf(DeviceUtils.checkDeviceType(application).name());
    }

    // ---------------- preference settings ----------------

    public static String getSecurePreferenceName() {
        return (appName == null ? "" : appName.shortName) + "_secure_prefs";
    }

    public static boolean isSecurePreferenceUseRc4() {
        return false;
    }

    /** Off: the preferences keep every value as an encrypted string, so a flag is also read back as text. */
    public static boolean isApplyGoogleEncryptedSharedPref() {
        return false;
    }

}
