/*
 * Wraps the Amplitude Android SDK in static calls that log named app events, revenue and user
 * properties. init sets up the shared Amplitude instance and registers lifecycle callbacks. These
 * count started activities to log foreground and background events, and they record the current
 * and previous activity names; appLaunched then logs a single launch event. Static flags hold the
 * shared state: trackOpen gates init, event, revenue and user-property calls, launchPending makes
 * init and appLaunched one-shot, and initialized guards user-property and device-ID calls.
 * setAmplitudeTrackOpen has to run before init, and init before appLaunched, because appLaunched
 * clears launchPending and later init calls then return at once.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import com.amplitude.api.Revenue;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AmplitudeTracker {
    /**
     * Master switch set by setAmplitudeTrackOpen. While false, init, appLaunched, setUserProperty,
     * sendUserProperty, trackRevenue and both sendAmplitudeEvent overloads return without touching
     * the SDK; setUserId, setDeviceId and resetUser do not read it.
     */
    static private boolean trackOpen = true;
    /**
     * Starts true and is cleared only by appLaunched, and only when tracking is on. Both init and
     * appLaunched return early once it is false, so init only sets up the SDK if it runs before
     * the launch event is logged.
     */
    static private boolean launchPending = true;

    /**
     * Invoked by the lifecycle callbacks when the started-activity count rises from 0 to 1.
     */
    static void onAppForegrounded() {
        sendAppForegroundedEvent();
    }

    /**
     * Invoked by the lifecycle callbacks when the started-activity count falls back to 0.
     */
    static void onAppBackgrounded() {
        sendAppBackgroundedEvent();
    }

    /**
     * Affects only calls made afterwards; switching it off after init leaves the SDK initialized
     * and the callbacks registered, but their events are then dropped inside sendAmplitudeEvent.
     */
    public static void setAmplitudeTrackOpen(boolean open) {
        trackOpen = open;
    }

    /**
     * Sends one user property through an Identify update. Returns silently when tracking is off,
     * when either argument is null, or when init has not run yet, so properties set before init
     * are lost rather than queued.
     */
    static public void setUserProperty(String name, String value) {
        if (!trackOpen) {
            return;
        }
        if (name == null || value == null) {
            return;
        }

        if (!initialized) {
            return;
        }
        JSONObject jsonProperties = new JSONObject();
        try {
            jsonProperties.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // What the SDK's truncate returns is what gets sent; if it has no keys, no identify call
        // is made.
        JSONObject properties = Amplitude.getInstance().truncate(jsonProperties);
        if (properties.length() == 0)
            return;
        Identify userProperties = new Identify();

        // The loop covers the single key put above; a value that cannot be read as a String is
        // skipped by the empty catch below.
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                String val = (String) properties.get(key);

                userProperties.set(key, val);
            } catch (JSONException e) {
            }
        }
        // The true argument is the SDK's outOfSession flag, so this update is logged without
        // starting or extending a session.
        Amplitude.getInstance().identify(userProperties, true);
    }

    /**
     * Set by init once the SDK has been initialized and never reset. setUserProperty and
     * setDeviceId do nothing while it is false; the event methods do not check it.
     */
    private static boolean initialized = false;

    /**
     * Sets up the shared Amplitude instance, unless tracking is off or appLaunched has already
     * run. An empty or null surpriseType selects the two-argument initialize; otherwise it goes in
     * as the third argument, which the SDK takes as the user ID. Foreground tracking is enabled on
     * mainApplication, and the session timeout works out to 30 × 60 × 1000 = 1,800,000 ms.
     */
    static public void init(String apiKey, Context context, Application mainApplication, String surpriseType) {
        if (!trackOpen) {
            return;
        }
        if (!launchPending) {
            return;
        }
        if (TextUtils.isEmpty(surpriseType)) {
            Amplitude.getInstance().initialize(context, apiKey).enableForegroundTracking(mainApplication);
        } else {
            Amplitude.getInstance().initialize(context, apiKey, surpriseType).enableForegroundTracking(mainApplication);
        }
        // Set only after initialize has returned, so the guards in setUserProperty and setDeviceId
        // open once the instance is usable.
        initialized = true;
        // 30 minutes
        Amplitude.getInstance().setSessionTimeoutMillis(30 * 60 * 1000L);
        // These callbacks drive App.Foregrounded/App.Backgrounded and the activity-name getters;
        // each init call that gets this far registers another set.
        mainApplication.registerActivityLifecycleCallbacks(createActivityLifecycleCallbacks());
    }

    /**
     * Goes straight to the SDK without checking trackOpen or initialized; resetUser makes the same
     * call with null.
     */
    static public void setUserId(String userId) {

        Amplitude.getInstance().setUserId(userId);
    }

    /**
     * Ignored until init has run, so a device ID set earlier has no effect.
     */
    static public void setDeviceId(String deviceId) {
        if (!initialized) {
            return;
        }

        Amplitude.getInstance().setDeviceId(deviceId);
    }

    static public void resetUser() {
        Amplitude.getInstance().setUserId(null);
    }
    /**
     * Each call returns a new callbacks object whose started counter and previous-name field
     * belong to that one registration.
     */
    private static Application.ActivityLifecycleCallbacks createActivityLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            private int startedCount = 0;
            private String previousActivityName;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // nothing
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counts started activities so that moving between screens does not read as
                // leaving the app: A starts (count 1, foreground event), B starts (2), A stops
                // (1), B stops (0, background event).
                if (++startedCount == 1) {
                    AmplitudeTracker.onAppForegrounded();
                }
                // getSimpleName drops the package, so two activity classes with the same simple
                // name in different packages look identical here.
                String name = activity.getClass().getSimpleName();
                // previousActivityName holds the last paused activity. If A pauses and then B
                // starts, lastActivityName becomes A and thisActivityName becomes B. If A pauses
                // and A starts again, both stay unchanged. On the very first start
                // previousActivityName is null, so lastActivityName becomes null and
                // thisActivityName is set.
                if (!name.equals(previousActivityName)) {
                    lastActivityName = previousActivityName;
                    thisActivityName = name;
                }

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // nothing
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Recorded on pause rather than on stop, so the name is already in place when the
                // next activity's onActivityStarted runs.
                previousActivityName = activity.getClass().getSimpleName();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Mirrors the increment in onActivityStarted; only the drop to zero logs the
                // background event.
                if (--startedCount == 0) {
                    AmplitudeTracker.onAppBackgrounded();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // nothing
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // nothing
            }
        };
    }

    /**
     * Both are written only by the registered callbacks in onActivityStarted and stay null until
     * an activity starts after init has registered them.
     */
    static private String lastActivityName = null;
    static private String thisActivityName = null;
    /**
     * Activity shown before the current one, or null if none has been recorded yet.
     */
    static public String getLastActivityName() {
        return lastActivityName;
    }

    static public String getThisActivityName() {
        return thisActivityName;
    }

    /**
     * Logs an event with no properties. Only trackOpen is checked, so calls made before init still
     * reach the SDK.
     */
    static protected void sendAmplitudeEvent(String event) {
        if (!trackOpen) {
            return;
        }
        Amplitude.getInstance().logEvent(event);
    }

    /**
     * Overload used by every event method that attaches properties; the JSONObject goes to the SDK
     * after the trackOpen check.
     */
    static public void sendAmplitudeEvent(String event, JSONObject properties) {
        if (!trackOpen) {
            return;
        }
        Amplitude.getInstance().logEvent(event, properties);
    }


    /**
     * Logs one unit at priceUnit, so the revenue amount equals priceUnit; for example, a cart
     * total of 12.5 gives revenue 12.5 with the order properties attached. Its only caller is
     * checkOutPaymentReceivedSuccess.
     */
    static private void trackRevenue(float priceUnit, JSONObject properties) {
        if (!trackOpen) {
            return;
        }
        Revenue revenue = new Revenue().setPrice(priceUnit).setQuantity(1).setEventProperties(properties);

        Amplitude.getInstance().logRevenueV2(revenue);

        return;
    }

    // ================================================
    //  send
    static public void sendUserProperty(String countryCode, String userType, String languageCode) {
        // Each of the three values goes through setUserProperty, so a null one is skipped on its
        // own and none are sent before init.
        if (!trackOpen) {
            return;
        }
        setUserProperty("CountryCode", countryCode);
        setUserProperty("UserType", userType);
        setUserProperty("LanguageCode", languageCode);
    }

    /**
     * Filled in by callers and read by addCartInfo. The strings are sent only when non-null and
     * non-empty; the three prices are always sent.
     */
    public static class CartInfo {
        public String shippingSpeed;
        public String promoCode;
        public String paymentMethod;
        public String currency;
        public float subtotal;
        public float shippingPrice;
        public float totalPrice;
        /**
         * Entries are written as top-level keys after the fixed CurrentOrder keys, so a key such
         * as CurrentOrder.TotalPrice here overwrites the value from totalPrice.
         */
        public HashMap<String, Boolean> boolProperties;
        public HashMap<String, Integer> intProperties;
    }

    /**
     * Logs App.Launched at most once per process; a second call returns early.
     */
    public static void appLaunched(boolean isFirstTimeOpening, String cartID) {
        if (!trackOpen || !launchPending) {
            return;
        }
        // Cleared before the event is built, so repeat calls and any later init return early. When
        // tracking is off it stays set, and a later call can still log the launch.
        launchPending = false;
        JSONObject properties = new JSONObject();
        try {
            properties.put("FirstLaunchOnDevice", isFirstTimeOpening);
            // A null cartID makes put leave the key out, so the event then carries only
            // FirstLaunchOnDevice.
            properties.put("CurrentOrder.CartID", cartID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("App.Launched", properties);
    }

    /**
     * Both senders are reached only through onAppForegrounded/onAppBackgrounded, once per zero
     * crossing of the started-activity count.
     */
    private static void sendAppForegroundedEvent() {
        sendAmplitudeEvent("App.Foregrounded");
    }

    private static void sendAppBackgroundedEvent() {
        sendAmplitudeEvent("App.Backgrounded");
    }


    /**
     * This and every parameterless event method below pass a fixed event name to the
     * single-argument sendAmplitudeEvent, so trackOpen is their only gate.
     */
    public static void firstLaunchOverlayDisplayed() {
        sendAmplitudeEvent("FirstLaunchOverlay.Displayed");
    }

    public static void firstLaunchOverlayXButtonTapped() {
        sendAmplitudeEvent("FirstLaunchOverlay.XButton.Tapped");
    }

    public static void firstLaunchOverlayHidden() {
        sendAmplitudeEvent("FirstLaunchOverlay.Hidden");
    }

    public static void newUserOverlayDisplayed() {
        sendAmplitudeEvent("NewUserOverlay.Displayed");
    }

    public static void newUserOverlayXButtonTapped() {
        sendAmplitudeEvent("NewUserOverlay.XButton.Tapped");
    }

    public static void newUserOverlayHidden() {
        sendAmplitudeEvent("NewUserOverlay.Hidden");
    }

    public static void returningUserOverlayDisplayed() {
        sendAmplitudeEvent("ReturningUserOverlay.Displayed");
    }

    public static void returningUserOverlayXButtonTapped() {
        sendAmplitudeEvent("ReturningUserOverlay.XButton.Tapped");
    }

    public static void returningUserOverlayHidden() {
        sendAmplitudeEvent("ReturningUserOverlay.Hidden");
    }

    public static void onboardingVideoDisplayed() {
        sendAmplitudeEvent("OnboardingVideo.Displayed");
    }

    public static void subsidizedShippingOverlayDisplayed() {
        sendAmplitudeEvent("SubsidizedShippingOverlay.Displayed");
    }

    public static void subsidizedShippingOverlayXButtonTapped() {
        sendAmplitudeEvent("SubsidizedShippingOverlay.XButton.Tapped");
    }

    public static void subsidizedShippingOverlayHidden() {
        sendAmplitudeEvent("SubsidizedShippingOverlay.Hidden");
    }

    
    public static void homeScreenDisplayed() {
        sendAmplitudeEvent("Home.Screen.Displayed");
    }

    public static void mcCanvasDesignerView() {
        sendAmplitudeEvent("McCanvas.Designer.View");
    }

    public static void mcCanvasSizeView() {
        sendAmplitudeEvent("McCanvas.Size.View");
    }

    public static void pbPCADisplayed() {
        sendAmplitudeEvent("PBPCA.Displayed");
    }

    public static void pbPCACTATapped() {
        sendAmplitudeEvent("PBPCA.CTA.Tapped");
    }
    public static void pbPCANoThanksTapped() {
        sendAmplitudeEvent("PBPCA.NoThanks.Tapped");
    }

    /**
     * As in the other single-property events below, a null argument makes put leave the key out,
     * and the event is still logged without it.
     */
    public static void homeScreenButtonTapped(String buttonName) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("ButtonName", buttonName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("Home.Screen.Button.Tapped", properties);
    }

    public static void homeScreenHidden() {
        sendAmplitudeEvent("Home.Screen.Hidden");
    }

    public static void photoSelectionScreenDisplayed(String source) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("PhotoSelection.Screen.Displayed", properties);
    }

    public static void photoSelectionScreenHomeButtonTapped() {
        sendAmplitudeEvent("PhotoSelection.Screen.HomeButton.Tapped");
    }

    public static void photoSelectionScreenNextButtonTapped() {
        sendAmplitudeEvent("PhotoSelection.Screen.NextButton.Tapped");
    }

    /**
     * Per-source photo counts filled in by the caller. totalPhotos is private and is overwritten
     * by the two methods that take this type, so a value left from an earlier call never survives.
     */
    public static class PhotoCounts {
        public int localPhotos;
        public int facebookPhotos;
        public int googlePhotos;
        public int instagramPhotos;
        public int dropboxPhotos;
        public int freePrintPhotos;
        public int googleDrivePhotos;
        public int verizonPhotos;
        public int oneDrivePhotos;
        private int totalPhotos;
    }

    /**
     * Sums every source into totalPhotos and sends it with each non-zero source count. With
     * localPhotos 3, googlePhotos 2 and the rest 0, the event carries NumOfPhotosSelected.Total 5,
     * NumOfPhotosSelected.LocalPhotos 3 and NumOfPhotosSelected.GooglePhotos 2.
     */
    public static void photoSelectionPhotosConfirmed(PhotoCounts photoCounts) {
        JSONObject properties = new JSONObject();
        try {
            photoCounts.totalPhotos = photoCounts.localPhotos + photoCounts.googlePhotos + photoCounts.facebookPhotos + photoCounts.instagramPhotos + photoCounts.dropboxPhotos + photoCounts.freePrintPhotos + photoCounts.googleDrivePhotos + photoCounts.verizonPhotos + photoCounts.oneDrivePhotos;
            properties.put("NumOfPhotosSelected.Total", photoCounts.totalPhotos);

            // A source with a count of zero is left out; a negative count is still written because
            // the test is != 0.
            if (photoCounts.localPhotos != 0)
            properties.put("NumOfPhotosSelected.LocalPhotos", photoCounts.localPhotos);
            if (photoCounts.googlePhotos != 0)
                properties.put("NumOfPhotosSelected.GooglePhotos", photoCounts.googlePhotos);
            if (photoCounts.facebookPhotos != 0)
                properties.put("NumOfPhotosSelected.Facebook", photoCounts.facebookPhotos);
            if (photoCounts.instagramPhotos != 0)
                properties.put("NumOfPhotosSelected.Instagram", photoCounts.instagramPhotos);
            if (photoCounts.dropboxPhotos != 0)
                properties.put("NumOfPhotosSelected.Dropbox", photoCounts.dropboxPhotos);
            if (photoCounts.freePrintPhotos != 0)
                properties.put("NumOfPhotosSelected.JallaTor", photoCounts.freePrintPhotos);
            if (photoCounts.googleDrivePhotos != 0)
                properties.put("NumOfPhotosSelected.GoogleDrive", photoCounts.googleDrivePhotos);
            if (photoCounts.verizonPhotos != 0)
                properties.put("NumOfPhotosSelected.Verizon", photoCounts.verizonPhotos);
            if (photoCounts.oneDrivePhotos != 0)
                properties.put("NumOfPhotosSelected.OneDrive", photoCounts.oneDrivePhotos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("PhotoSelection.PhotosConfirmed", properties);
    }

    public static void photoSelectionScreenHidden() {
        sendAmplitudeEvent("PhotoSelection.Screen.Hidden");
    }

    public static void layoutSelectionScreenDisplayed(String source) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("LayoutSelection.Screen.Displayed", properties);
    }

    /**
     * A null layout logs the same event with no properties instead of an empty property set.
     */
    public static void layoutSelectionLayoutConfirmed(String layout) {
        if (layout == null) {
            sendAmplitudeEvent("LayoutSelection.LayoutConfirmed");
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("CurrentOrder.Layout", layout);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("LayoutSelection.LayoutConfirmed", properties);
    }

    public static void layoutSelectionScreenBackButtonTapped() {
        sendAmplitudeEvent("LayoutSelection.Screen.BackButton.Tapped");
    }

    public static void layoutSelectionScreenHidden() {
        sendAmplitudeEvent("LayoutSelection.Screen.Hidden");
    }

    public static void previewScreenDisplayed(String source) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("Preview.Screen.Displayed", properties);
    }

    public static void previewScreenBackButtonTapped() {
        sendAmplitudeEvent("Preview.Screen.BackButton.Tapped");
    }

    /**
     * Same pattern as layoutSelectionLayoutConfirmed: with no layout, the tap is logged without
     * properties.
     */
    public static void previewScreenLayoutsButtonTapped(String layout) {
        if (layout == null) {
            sendAmplitudeEvent("Preview.Screen.LayoutsButton.Tapped");
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("CurrentOrder.Layout", layout);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("Preview.Screen.LayoutsButton.Tapped", properties);
    }

    /**
     * Computes the same total as photoSelectionPhotosConfirmed, but its keys have no dot
     * separators and different spellings, so the two events report counts under different property
     * names.
     */
    public static void previewScreenAddTileButtonTapped(PhotoCounts photoCounts) {
        JSONObject properties = new JSONObject();
        try {
            photoCounts.totalPhotos = photoCounts.localPhotos + photoCounts.googlePhotos + photoCounts.facebookPhotos + photoCounts.instagramPhotos + photoCounts.dropboxPhotos + photoCounts.freePrintPhotos + photoCounts.googleDrivePhotos + photoCounts.verizonPhotos + photoCounts.oneDrivePhotos;

            properties.put("NumOfPhotosSelectedTotal", photoCounts.totalPhotos);
            if (photoCounts.localPhotos != 0)
                properties.put("NumOfPhotosSelectedLoacl", photoCounts.localPhotos);
            if (photoCounts.googlePhotos != 0)
                properties.put("NumOfPhotosSelectedGoogle", photoCounts.googlePhotos);
            if (photoCounts.facebookPhotos != 0)
                properties.put("NumOfPhotosSelectedFacebook", photoCounts.facebookPhotos);
            if (photoCounts.instagramPhotos != 0)
                properties.put("NumOfPhotosSelectedInstafram", photoCounts.instagramPhotos);
            if (photoCounts.dropboxPhotos != 0)
                properties.put("NumOfPhotosSelectedDropbox", photoCounts.dropboxPhotos);
            if (photoCounts.freePrintPhotos != 0)
                properties.put("NumOfPhotosSelectedJallaTor", photoCounts.freePrintPhotos);
            if (photoCounts.googleDrivePhotos != 0)
                properties.put("NumOfPhotosSelectedDrive", photoCounts.googleDrivePhotos);
            if (photoCounts.verizonPhotos != 0)
                properties.put("NumOfPhotosSelectedVerizon", photoCounts.verizonPhotos);
            if (photoCounts.oneDrivePhotos != 0)
                properties.put("NumOfPhotosSelectedOneDrive", photoCounts.oneDrivePhotos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("Preview.Screen.AddTileButton.Tapped", properties);
    }

    public static void previewScreenDeleteButtonTapped() {
        sendAmplitudeEvent("Preview.Screen.DeleteButton.Tapped");
    }

    public static void previewScreenCheckoutButtonTapped() {
        sendAmplitudeEvent("Preview.Screen.CheckoutButton.Tapped");
    }

    public static void previewScreenHidden() {
        sendAmplitudeEvent("Preview.Screen.Hidden");
    }

    public static void styleSelectionScreenDisplayed(String source) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("StyleSelection.Screen.Displayed", properties);
    }

    public static void styleSelectionScreenBackButtonTapped() {
        sendAmplitudeEvent("StyleSelection.Screen.BackButton.Tapped");
    }

    /**
     * A null style logs the selection with no properties.
     */
    public static void styleSelectionScreenTileTypeSelected(String style) {
        if (style == null) {
            sendAmplitudeEvent("StyleSelection.Screen.TileType.Selected");
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("CurrentOrder.Style", style);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("StyleSelection.Screen.TileType.Selected", properties);
    }

    public static void styleSelectionScreenNextButtonTapped() {
        sendAmplitudeEvent("StyleSelection.Screen.NextButton.Tapped");
    }

    public static void styleSelectionScreenHidden() {
        sendAmplitudeEvent("StyleSelection.Screen.Hidden");
    }

    public static void accountSignUpScreenDisplayed(String source) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("AccountSignUp.Screen.Displayed", properties);
    }

    public static void accountSignUpScreenCancelButtonTapped() {
        sendAmplitudeEvent("AccountSignUp.Screen.CancelButton.Tapped");
    }

    public static void accountSignUpScreenSignUpButtonTapped() {
        sendAmplitudeEvent("AccountSignUp.Screen.SignUpButton.Tapped");
    }

    public static void accountSignUpScreenLogInButtonTapped() {
        sendAmplitudeEvent("AccountSignUp.Screen.LogInButton.Tapped");
    }

    public static void accountSignUpScreenHidden() {
        sendAmplitudeEvent("AccountSignUp.Screen.Hidden");
    }

    public static void accountSignUpSignUpRequested() {
        sendAmplitudeEvent("AccountSignUp.SignUp.Requested");
    }

    /**
     * LoginType is set to Manual before the event; before init, setUserProperty drops it while the
     * event is still logged.
     */
    public static void accountSignUpSignUpReceivedSuccessful() {
        setUserProperty("LoginType", "Manual");
        sendAmplitudeEvent("AccountSignUp.SignUp.Received.Successful");
    }

    public static void accountSignUpSignUpReceivedFailure() {
        sendAmplitudeEvent("AccountSignUp.SignUp.Received.Failure");
    }

    public static void accountLogInScreenDisplayed(String source) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("AccountLogIn.Screen.Displayed", properties);
    }

    public static void accountLogInScreenCancelButtonTapped() {
        sendAmplitudeEvent("AccountLogIn.Screen.CancelButton.Tapped");
    }

    public static void accountLogInScreenCreateAnAccountButtonTapped() {
        sendAmplitudeEvent("AccountLogIn.Screen.CreateAnAccountButton.Tapped");
    }

    public static void accountLogInScreenLogInButtonTapped() {
        sendAmplitudeEvent("AccountLogIn.Screen.LogInButton.Tapped");
    }

    public static void accountLogInScreenHidden() {
        sendAmplitudeEvent("AccountLogIn.Screen.Hidden");
    }

    public static void accountLogInLogInRequested() {
        sendAmplitudeEvent("AccountLogIn.LogIn.Requested");
    }

    /**
     * A null loginType makes setUserProperty return, so only the event is logged.
     */
    public static void accountLogInLogInReceivedSuccess(String loginType) {
        setUserProperty("LoginType", loginType);
        sendAmplitudeEvent("AccountLogIn.LogIn.Received.Success");
    }

    public static void accountLogInLogInReceivedFailure() {
        sendAmplitudeEvent("AccountLogIn.LogIn.Received.Failure");
    }

    public static void shoppingCartScreenDisplayed(String source) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("ShoppingCart.Screen.Displayed", properties);
    }

    public static void shoppingCartScreenContinueButtonTapped() {
        sendAmplitudeEvent("ShoppingCart.Screen.ContinueButton.Tapped");
    }

    public static void shoppingCartScreenBackButtonTapped() {
        sendAmplitudeEvent("ShoppingCart.Screen.BackButton.Tapped");
    }

    public static void shoppingCartScreenNextButtonTapped() {
        sendAmplitudeEvent("ShoppingCart.Screen.NextButton.Tapped");
    }

    public static void shoppingCartScreenHidden() {
        sendAmplitudeEvent("ShoppingCart.Screen.Hidden");
    }

    /**
     * If addCartInfo throws partway through, the exception is printed and the event is sent with
     * whatever keys were added before the failure.
     */
    public static void shoppingCartScreenCartConfirmed(CartInfo cartInfo) {
        JSONObject properties = new JSONObject();
        try {
            addCartInfo(cartInfo, properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("ShoppingCart.CartConfirmed", properties);
    }

    public static void checkOutScreenDisplayed(String source) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Source", source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("CheckOut.Screen.Displayed", properties);
    }

    public static void checkOutScreenConfirmOrderButtonTapped(String buttonName) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("ButtonName", buttonName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("CheckOut.Screen.ConfirmOrderButton.Tapped", properties);
    }

    public static void checkOutScreenAlternatePaymentButtonTapped(String paymentType) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("AlternatePaymentType", paymentType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("CheckOut.Screen.AlternatePaymentButton.Tapped", properties);
    }

    /**
     * Adds the cart properties and a Requested status. If addCartInfo throws, the status put is
     * skipped and the event goes out without it.
     */
    public static void checkOutPaymentRequested(CartInfo cartInfo) {
        JSONObject properties = new JSONObject();
        try {
            addCartInfo(cartInfo, properties);
            properties.put("CurrentOrder.Status", "Requested");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("CheckOut.Payment.Requested", properties);
    }

    /**
     * Adds cart, order and revenue data for a completed payment. premadebook_num is sent only when
     * hasPhotosPrints is true, and the revenue entry uses cartInfo.totalPrice.
     */
    public static void checkOutPaymentReceivedSuccess(CartInfo cartInfo, String orderId, boolean firstOrder, int photosPrintsCount, boolean hasPhotosPrints) {
        JSONObject properties = new JSONObject();
        try {
            addCartInfo(cartInfo, properties);
            properties.put("CurrentOrder.ID", orderId);
            properties.put("CurrentOrder.FirstOrder", firstOrder);
            if (hasPhotosPrints) {
                properties.put("premadebook_num", photosPrintsCount);
            }
            // Runs before the Success status is put on the same properties object.
            trackRevenue(cartInfo.totalPrice, properties);
            properties.put("CurrentOrder.Status", "Success");
        } catch (Exception ex) {
            // Catches every exception, including a NullPointerException from a null cartInfo. The
            // message, or "" when it has none, is posted through apiStore.trackEvents under the
            // event name AmpRevenueExceptionLog. This report does not check trackOpen.
            HashMap<String, Object> map = new HashMap<>();
            map.put("event", "AmpRevenueExceptionLog");
            map.put("Exception", (ex.getMessage() != null) ? ex.getMessage() : "");

            FPApiStores apiStore = RetrofitManager.getService(FPApiStores.class);
            // All three callbacks are empty, so the outcome of the report request is ignored.
            RetrofitManager.request(apiStore.trackEvents(map), new ApiCallback() {
                @Override
                public void onFailure(String errorMsg) {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess(Object response) {

                }
            });
        }
        // Reached whether or not the try block failed, so the success event is logged with
        // whatever properties were set before any exception.
        sendAmplitudeEvent("CheckOut.Payment.Received.Success", properties);
    }

    /**
     * Convenience overload for orders with no photo-print count: passes 0 and false, so
     * premadebook_num is never added.
     */
    public static void checkOutPaymentReceivedSuccess(CartInfo cartInfo, String orderId, boolean firstOrder) {
        checkOutPaymentReceivedSuccess(cartInfo, orderId, firstOrder, 0, false);
    }

    /**
     * Same cart properties as the other checkout events, plus Fail status; the event name is
     * CheckOut.Payment.Received.Failure.
     */
    public static void checkOutPaymentFailure(CartInfo cartInfo) {
        JSONObject properties = new JSONObject();
        try {
            addCartInfo(cartInfo, properties);
            properties.put("CurrentOrder.Status", "Fail");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("CheckOut.Payment.Received.Failure", properties);
    }

    public static void checkOutScreenHidden() {
        sendAmplitudeEvent("CheckOut.Screen.Hidden");
    }

    public static void orderSummaryScreenDisplayed() {
        sendAmplitudeEvent("OrderSummary.Screen.Displayed");
    }

    public static void orderSummaryScreenAppButtonTapped(String appName) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("AppName", appName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("OrderSummary.Screen.AppButton.Tapped", properties);
    }

    public static void orderSummaryScreenDoneButtonTapped() {
        sendAmplitudeEvent("OrderSummary.Screen.DoneButton.Tapped");
    }

    public static void orderSummaryScreenHidden() {
        sendAmplitudeEvent("OrderSummary.Screen.Hidden");
    }

    public static void orderSummaryScreenCopyButtonTapped() {
        sendAmplitudeEvent("OrderSummary.Screen.CopyButton.Tapped");
    }

    /**
     * Either argument may be null; put then leaves that key out and the event is still sent.
     */
    public static void PCADisplayed(String PCAType, String PCATypeVariation) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("PCA.Type", PCAType);
            properties.put("PCA.Type.Variation", PCATypeVariation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendAmplitudeEvent("PCA.Displayed", properties);
    }

    public static void PCAGetOurNewFreeAppButtonTapped() {
        sendAmplitudeEvent("PCA.GetOurNewFreeAppButton.Tapped");
    }

    public static void PCANoThanksButtonTapped() {
        sendAmplitudeEvent("PCA.NoThanksButton.Tapped");
    }

    public static void PCAHidden() {
        sendAmplitudeEvent("PCA.Hidden");
    }

    /**
     * TextUtils.isEmpty covers both null and "", so only a non-empty eventName is logged, with no
     * properties.
     */
    public static void McABTracking(String eventName) {
        if (!TextUtils.isEmpty(eventName)) sendAmplitudeEvent(eventName);
    }

    // All checkout events use some common properties from the cart, so they can be added all into the passed in properties
    private static void addCartInfo(CartInfo cartInfo, JSONObject properties) throws JSONException {
        // Throws JSONException to the caller, which catches it, so keys already put stay in
        // properties. The optional strings are checked one by one and a missing one does not stop
        // the rest.
        if (cartInfo.shippingSpeed != null && !cartInfo.shippingSpeed.isEmpty())
            properties.put("CurrentOrder.ShippingSpeed", cartInfo.shippingSpeed);
        if (cartInfo.promoCode != null && !cartInfo.promoCode.isEmpty())
            properties.put("CurrentOrder.PromoCode", cartInfo.promoCode);
        if (cartInfo.paymentMethod != null && !cartInfo.paymentMethod.isEmpty())
            properties.put("CurrentOrder.PaymentMethod", cartInfo.paymentMethod);
        if (cartInfo.currency != null && !cartInfo.currency.isEmpty())
            properties.put("CurrentOrder.Currency", cartInfo.currency);
        // The floats widen to double for put, so 9.99f is stored as 9.989999771118164. A NaN or
        // infinite price makes put throw, and every key after it is then missing.
        properties.put("CurrentOrder.Subtotal", cartInfo.subtotal);
        properties.put("CurrentOrder.ShippingPrice", cartInfo.shippingPrice);
        properties.put("CurrentOrder.TotalPrice", cartInfo.totalPrice);
        // Map values go through put(String, Object); a null Boolean or Integer value removes that
        // key instead of storing null.
        if (cartInfo.boolProperties != null) {
            for (Map.Entry<String, Boolean> entry : cartInfo.boolProperties.entrySet()) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
        if (cartInfo.intProperties != null) {
            for (Map.Entry<String, Integer> entry : cartInfo.intProperties.entrySet()) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
