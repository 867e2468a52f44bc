/*
 * Backs a hidden developer menu: checkStoragePermission either requests storage permissions or
 * shows a password prompt, and the ActionDialog opens, with this object as its listener, only for
 * a password whose trimmed SHA-256 matches the stored hash. The dialog then calls back into the
 * listener methods here, which log out, copy the install ID, wipe login data, deep links and
 * preference files, save debug flags or quit the process. applyExistingUserId separately reapplies
 * a stored install ID to crash reporting, analytics, auto-login, push and promo registration.
 */
package com.alnoro.jallator.tools;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.analytics.PushRegistrar;
import com.alnoro.jallator.push.PushRegistration;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.utilities.networking.FacebookAppUserIdManager;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.wrenda.commonlibrary.data.InstallIdStore;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.alnoro.wrenda.commonlibrary.view.ActionDialog;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;

import java.io.File;

/**
 * Developer specified action
 */
public class DeveloperActions implements ActionDialog.ActionListener {

    private final boolean enabled = false;
    /**
     * Both storage permissions are requested together, although only the write permission is
     * checked before asking.
     */
    private static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private FragmentActivity activity;

    public DeveloperActions(FragmentActivity activity) {
        this.activity = activity;

    }
    
    /**
     * When write permission is missing this only asks for it with request code 1 and does not show
     * the password prompt; the prompt appears only if this runs again after the grant, or if
     * showPasswordDialog is called directly.
     */
    public void checkStoragePermission() {

        if (!PermissionHelper.getInstance()
                .hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionHelper.getInstance().requestPermissions(activity, storagePermissions, 1, true);
        } else {
            showPasswordDialog();
        }
    }

    /**
     * Does nothing when no stored install ID exists or it is empty; otherwise the same ID becomes
     * the Crashlytics user ID, the Amplitude device ID and the auto-login ID before the push token
     * upload and promo registration. Returns this for chaining.
     */
    public DeveloperActions applyExistingUserId() {
        String installId;
        installId = InstallIdStore.checkOldIdExisted();
        if (!TextUtils.isEmpty(installId)) {
            FirebaseCrashlytics.getInstance().setUserId(installId);
            AmplitudeTracker.setDeviceId(installId);
            Account.setAutoLoginInstallId(installId);
            PushRegistrar.uploadPushTokenAndRemoveTempInstallId(PurpleRainApp.getLastInstance(), installId);
            PromoOverlayManager.getInstance().sendRegisterRequest();
        }
        return this;
    }

    /**
     * The text field sits in a wrapper layout with 10dp side margins; the dialog is not
     * cancelable, so Ok is the only way to close it.
     */
    public void showPasswordDialog() {
        ActionDialog dlg = new ActionDialog(activity);
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        LinearLayout layout = new LinearLayout(activity);
        final EditText input = new EditText(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = LegacyUtils.dipToPixels(10);
        lp.rightMargin = LegacyUtils.dipToPixels(10);
        input.setLayoutParams(lp);
        layout.addView(input);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        alert.setTitle("Please input your password")
                .setCancelable(false)
                .setView(layout)
                .setPositiveButton("Ok", (dialog, whichButton) -> {
                    StatusBarUtils.hideSoftKeyboard(activity);
                    dialog.dismiss();

                    //input pwd and check
                    if (input.getText().length() > 0) {
                        if (!TextUtils.isEmpty(DeveloperPreferences.passwordHash) &&
                                HashUtils.getSHA256(input.getText().toString().trim()).equals(DeveloperPreferences.passwordHash)) {

                            dlg.setActionListener(DeveloperActions.this);
                            dlg.showDialog();
                        }
                    }
                }).create().show();

    }

    /**
     * Logs out and blanks the install ID, push ID, Facebook user ID and referral, and removes the
     * cached promo and version-code entries, so on the next launch those components find no stored
     * values.
     */
    private void clearLoginData() {
        Account.logoutByUser();
        AppPreferences.instance().remove("promo_overlay_info");
        InstallIdStore.writeInstalledId("");
        PushRegistration.setRegisterID(null);
        FacebookAppUserIdManager.shareInstance().saveUserId(null);

        DeepLinkManager.sharedController().setReferral("");
        AppPreferences.instance().putString(DeepLinkManager.PREF_REFERRAL, "");
        AppPreferences.instance().remove("app_version_code");

        MDCardCacheManager.getInstance().setPCUShown(false);

        AmplitudeTracker.resetUser();
    }

    @Override
    public void onLogout(ProductType productType, String code) {
        Account.logoutByUser();
        PushRegistration.setRegisterID(null);
        FacebookAppUserIdManager.shareInstance().saveUserId(null);
    }

    @Override
    public void copyInstallId() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("UUID", ServerUrls.getInstallID());
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void resetAll() {
        // Login data is cleared first because it writes to AppPreferences; clearPreferences runs
        // last and then wipes that store and its files.
        clearLoginData();
        clearDeepLinks();
        clearPreferences();
    }

    @Override
    public void clearPreferences() {
        InstallIdStore.writeInstalledId("");
        try {
            File sharedPreferenceFile;
            // Scans both shared_prefs and the app data directory itself (the parent of the files
            // dir), since matching files may sit in either one.
            sharedPreferenceFile = new File(PurpleRainApp.getLastInstance().getBaseContext().getFilesDir().getParent() + "/shared_prefs/");
            File appFile;
            appFile = new File(PurpleRainApp.getLastInstance().getBaseContext().getFilesDir().getParent());
            File[] listFiles;
            listFiles = sharedPreferenceFile.listFiles();
            // If a directory is missing, listFiles returns null and the loop throws; the catch
            // logs it, and the in-memory clear below still runs.
            for (File file : listFiles) {
                deleteIfPrefFile(file);
            }
            listFiles = appFile.listFiles();
            for (File file : listFiles) {
                deleteIfPrefFile(file);
            }
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }
        // Runs after the file deletion, so the AppPreferences store is emptied even when no files
        // matched or the listing failed.
        AppPreferences.instance().clear();
    }

    /**
     * Deletes only regular files whose name contains one of the listed fragments, such as the main
     * store and the secure_ store that PreferenceStore creates; directories and all other files
     * are left alone.
     */
    private void deleteIfPrefFile(File file) {
        String name = file.getName();
        if (name.contains("purlerain_perferences") || name.contains("secure_")
                || name.contains("pref_autologin")
                || name.contains("onedrive--pref")
                || name.contains("clouddrive_pref")) {
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }
    }

    @Override
    public void clearDeepLinks() {
        DeepLinkManager.sharedController().clearAll();
    }

    @Override
    public void saveDisplayOptions(boolean ifShowFaceRectOption,
                  boolean disableSpeedWarning,
                  boolean useProEditor,
                  boolean useDebugAppUrl,
                  boolean alwaysUseProd,
                  boolean ifShowAddressDebugDialog) {
        AppPreferences.instance().putBoolean("ShowFaceRectOption", ifShowFaceRectOption);
        AppPreferences.instance().putBoolean("ShowAddressDebugDialog", ifShowAddressDebugDialog);
    }

    @Override
    public void saveCheckoutOptions(boolean disableCCLuhnTest,
                  boolean useAlternateFPPurchaseEventShow,
                  boolean disableSmartyStreetsFeature,
                  boolean disableDynamicPrice,
                  boolean disableBraintree) {
        AppPreferences.instance().putBoolean("DisableCCLuhnTest", disableCCLuhnTest);

        AppPreferences.instance().putBoolean("FPPurchaseEventShowEnable", useAlternateFPPurchaseEventShow);

        DeveloperPreferences.setDisableSmartyStreetsFeature(disableSmartyStreetsFeature);

        AppPreferences.instance().putBoolean("DisableBraintree", disableBraintree);

    }

    @Override
    public void quitApp() {
        Handler splashHandler = new Handler();
        splashHandler.post(DeveloperActions::exitApp);
    }

    @Override
    public void hideKeyboard() {
        StatusBarUtils.hideSoftKeyboard(activity);
    }

    private static void exitApp() {
        System.exit(0);
    }

}
