package com.alnoro.jallator;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alnoro.jallator.info.FPABTestHelper;
import com.alnoro.jallator.info.Preference;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.secure.preferences.SecureDatabaseHelper;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.PromoCodeController;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.leakcanary.RefWatcher;
import com.zalrolix.DealsManager;
import com.zalrolix.fplib.FPLibConfig;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.imageloader.ImageOptions;

import org.json.JSONObject;

/**
 * The application: sets up the common library, fplib, the locale, the image loaders and the
 * notification channels at start, keeps the process-wide flags and offers main-thread and
 * background helpers to the rest of the app.
 */
public class PurpleRainApp extends BaseApplication {

    /**
     * What a return to the home screen resets: Default and BacktoHome start the order over,
     * BacktoHome_ResetUpsell also leaves the upsell mode.
     */
    public enum BackNavigationAction {
        Default, BacktoHome, BacktoHome_ResetUpsell
    }

    public enum ClearScope {
        Default
    }

    public enum CartType {
        Default
    }

    private static PurpleRainApp lastInstance;

    public static long startTimeMillis = System.currentTimeMillis();
    public static boolean lowMemoryMode = false;
    public static boolean lowMemory = false;
    public static boolean useSmallImageSize = false;
    public static boolean appFlag = false;
    public static boolean inBackground = true;
    public static boolean appInitialized = false;
    public static boolean stopRetry = false;
    public static boolean notifyOnUpload = true;
    public static boolean needsMergeApi = false;
    public static boolean isShuttingDown = false;
    public static boolean isDebug = false;

    /**
     * True when this run is the first one after the install: no version code was saved before.
     * Sent as first_launch; firstLaunch and isFirstLaunch hold the same fact.
     */
    public boolean versionChecked = false;
    public boolean isFirstLaunch = false;
    public boolean firstLaunch = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int startedActivities = 0;
    private Exception facebookInitFailure;
    private boolean facebookInitReported = false;
    private boolean googlePaySupported = false;
    private boolean samsungPaySupported = false;
    private String shownPromoOverlayUrl;
    private long savedPosition = 0;

    public static PurpleRainApp getLastInstance() {
        return lastInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lastInstance = this;
        startTimeMillis = System.currentTimeMillis();
        isDebug = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        AppContext.init(this, getAppName());
        // The older API clients send the full version (_full_version) that the others read from AppContext.
        ServerUrls.setVersionCode(AppContext.getAppFullVersion());
        Preference.setVersionCode(AppContext.getAppFullVersion());
        // A server saved in the developer menu's list (CUSTOM) is used from the first request on,
        // by the older client (JallaTorAPI, through Preference) too.
        ServerConfig.setServerInfo();
        Preference.restoreServerKind();
        checkMemoryClass();
        checkVersion();
        trackForeground();

        com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                .init(ImageLoaderConfiguration.createDefault(this));
        try {
            FPLibManager.getInstance().init(this, getFPLibConfig());
        } catch (Exception e) {
            // The photo sources' SDK could not start; FBYActivity reports it once.
            facebookInitFailure = e;
        }
        LocaleManager.sharedManager();
        DealsManager.getInstance().initialize(this, getAppName(), AppContext.getCountry())
                .setFplibConfig(getFPLibConfig());

        NotificationController.sharedController().ensureOffersPromotionsChannel();
        appInitialized = true;
    }

    private static AppName getAppName() {
        return AppEdition.isET() ? AppName.EasyTitle : AppName.PhotoTitles;
    }

    private void checkMemoryClass() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        lowMemory = am.isLowRamDevice();
        lowMemoryMode = memoryClass <= 64;
        useSmallImageSize = lowMemoryMode || lowMemory;
    }

    /**
     * Compares the saved version code with the installed one: none saved means the first launch,
     * another one means the app was updated. The older API clients take the installed version name for their
     * client id (_app).
     */
    private void checkVersion() {
        String current = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            current = String.valueOf(info.getLongVersionCode());
            ServerUrls.setVersionName(info.versionName);
            Preference.setVersionName(info.versionName);
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }
        String saved = PreferenceStore.instance().getString("app_version_code", "");
        versionChecked = isFirstLaunch = firstLaunch = TextUtils.isEmpty(saved);
        if (!TextUtils.isEmpty(saved) && !saved.equals(current)) {
            PreferenceStore.instance().putBoolean("app_version_updated", true);
        }
        PreferenceStore.instance().putString("app_version_code", current);
    }

    private void trackForeground() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                inBackground = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                inBackground = startedActivities <= 0;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    // ---------------- start-up services ----------------

    public static FPLibConfig getFPLibConfig() {
        // Google sign-in needs the app's Google client id (the same the legacy picker's GoogleAPIProvider reads).
        return new FPLibConfig()
                .setAppType(AppEdition.isET() ? FPLibConfig.AppType.EASYTILES : FPLibConfig.AppType.PHOTOTILES)
                .setGoogle(getLastInstance().getString(com.zalrolix.fptiles.ww.R.string.googleconsole_api_key),
                        getLastInstance().getString(com.zalrolix.fptiles.ww.R.string.googleconsole_client_secret),
                        getLastInstance().getString(com.zalrolix.fptiles.ww.R.string.app_name));
    }

    public static ImageOptions getThumbnailDisplayOptions() {
        return FPLibManager.getThumbnailDisplayOptions(true);
    }

    /**
     * Leak watching is a debugging aid that this build does not install.
     */
    public static RefWatcher getRefWatcher() {
        return RefWatcher.DISABLED;
    }

    /**
     * A link brought a user source: register the device and ask for its promo overlay.
     */
    public static void deviceRegisterAndGetPromo() {
        PromoOverlayManager.getInstance().sendRegisterRequest();
    }

    /**
     * Runs the start-up calls again (register, A/B, preferences, customer) once the country is
     * known.
     */
    public static void invokeAPIsOnAppResume() {
        StartActivity.requestMultiData(true);
    }

    public static void onUserLeaveHint() {
        inBackground = true;
    }

    public void reportFacebookInitFailure() {
        if (facebookInitFailure != null && !facebookInitReported) {
            facebookInitReported = true;
            AppLogger.sendExceptionToGA(facebookInitFailure, "facebook_init");
        }
    }

    // ---------------- order state ----------------

    public void handleBackNavigation(BackNavigationAction action) {
        SavedOrderManager.getInstance().discardSavedOrder();
        if (action == BackNavigationAction.BacktoHome_ResetUpsell) {
            UpsellManager.getInstance().leaveUpsellMode();
            UpsellManager.getInstance().reset();
        }
    }

    public void ClearCartItems(ClearScope scope) {
        SavedOrderManager.getInstance().discardSavedOrder();
    }

    public void ClearCartItems(CartType type) {
        SavedOrderManager.getInstance().discardSavedOrder();
    }

    public boolean isFirstLaunch() {
        return isFirstLaunch;
    }

    public boolean isUsWithPromo() {
        return RegionHelper.isUS() && PromoCodeController.sharedController().isAvailable();
    }

    public boolean isGooglePaySupportted() {
        return googlePaySupported;
    }

    public boolean isSamsungPaySupported() {
        return samsungPaySupported;
    }

    public void clearWalletAccountName() {
        PreferenceStore.instance().remove("google_wallet_account");
    }

    // ---------------- promo overlay shown in this session ----------------

    public String getShownPromoOverlayUrl() {
        return shownPromoOverlayUrl;
    }

    public void clearShownPromoOverlayUrl() {
        shownPromoOverlayUrl = null;
    }

    /**
     * True when the given overlay URL is not the one already shown in this session.
     */
    public boolean canShowOverlay(String url) {
        return !TextUtils.equals(url, shownPromoOverlayUrl);
    }

    public void markOverlayShown(String url) {
        shownPromoOverlayUrl = url;
    }

    // ---------------- timing ----------------

    /**
     * Keeps the onboarding video position in ms and returns it; read back with getVideoPosition.
     */
    public long saveVideoPosition(long position) {
        savedPosition = position;
        return position;
    }

    public int getVideoPosition() {
        return (int) savedPosition;
    }

    public long timeSince(long start) {
        return System.currentTimeMillis() - start;
    }

    public String getAbTestInfo() {
        JSONObject ab = FPABTestHelper.getAbTestJsonObject();
        return ab == null ? "" : ab.toString();
    }

    // ---------------- storage ----------------

    public SecureDatabaseHelper getSecurePreferences(String name) {
        return new SecureDatabaseHelper(this, name, DeviceUtils.getSecKey(this), true);
    }

    public String getCachePath() {
        return getCacheDir().getPath();
    }

    public String getItemCachePath() {
        return getFilesDir().getPath();
    }

    /**
     * The folder of the saved carts' *.psl files, one sub-folder per cart guid.
     */
    public String getCartItemsPath() {
        return getFileStreamPath("CartItems").getPath();
    }

    // ---------------- device ----------------

    public boolean isTablet() {
        return DeviceUtils.isPossibleTabletDevice(this);
    }

    public double getScreenDiagonalInches() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        double width = dm.widthPixels / (double) dm.xdpi;
        double height = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    // ---------------- threads ----------------

    public void postInMainQuery(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void postInMainQueryDelay(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public void postInUrgentQuery(Runnable runnable) {
        mainHandler.postAtFrontOfQueue(runnable);
    }

    public void postRunnable(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void runOnUiThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public void runDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public void runOnBackgroundThread(Runnable runnable) {
        runInBackground(runnable);
    }

    public void runTask(Runnable runnable) {
        runInBackground(runnable);
    }
}
