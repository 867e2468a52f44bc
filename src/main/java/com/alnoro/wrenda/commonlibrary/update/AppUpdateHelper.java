/*
 * Drives Play in-app updates for the running app. checkoutUpdate asks the Play update manager for
 * update info; when an update is available, it reads the app's Play Store page for the listed
 * version on an IO thread. That version is then sent to the app's own API, whose answer decides
 * between no prompt, a flexible update or an immediate one. One static AppUpdateManager and one
 * install-state listener are shared by every call, and a status of 11 raises a snackbar offering
 * to finish installing. The activity result for request code 100 comes back through
 * onUpdateStatusResult, which stores a per-version ignore flag that suppresses later flexible
 * prompts.
 */
package com.alnoro.wrenda.commonlibrary.update;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.wrenda.commonlibrary.AppResources;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

public class AppUpdateHelper {
    /**
     * Created once when the class loads, from AppContext's application, so that application must
     * already be set before any member here is first touched.
     */
    private static AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(AppContext.getApplication());

    /**
     * Shared by every checkoutUpdate call. It logs each install-state change and raises the
     * completion snackbar when the status is 11, the same value checked on the initial update
     * info.
     */
    private static final InstallStateUpdatedListener installStateListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState installState) {
            Log.i(AppUpdateHelper.class.getSimpleName(), "onStateUpdate   installState" + installState.installStatus());
            if (installState.installStatus() == 11) {
                AppUpdateHelper.popupSnackbarForCompleteUpdate();
            }
        }
    };

    /**
     * Anchors on the content view of BaseActivity's last possible activity and stays up for 6000
     * ms. Any exception thrown while building or showing the snackbar is printed and swallowed, so
     * no snackbar appears.
     */
    public static void popupSnackbarForCompleteUpdate() {
        try {
            Snackbar snackbar = Snackbar.make(BaseActivity.getLastPossibleActivity().findViewById(android.R.id.content), AppResources.string.update_downloaded, 6000);
            snackbar.setAction(AppResources.string.complete_update, actionView -> onSnackbarAction(actionView));
            View view = snackbar.getView();
            View textView = view.findViewById(com.google.android.material.R.id.snackbar_text);
            // Allows up to three lines so a longer message can wrap instead of being cut off.
            if (textView instanceof TextView) {
                ((TextView) textView).setMaxLines(3);
            }
            snackbar.setActionTextColor(BaseActivity.getLastPossibleActivity().getResources().getColor(AppResources.color.snackbar_action));
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onSnackbarAction(View view) {
        completeUpdate();
    }

    /**
     * Asks the shared manager to install an already downloaded update; this is reached from the
     * snackbar action.
     */
    public static void completeUpdate() {
        Log.i(AppUpdateHelper.class.getSimpleName(), "completeUpdate");
        appUpdateManager.completeUpdate();
    }


    /**
     * The Play flow reports its outcome through the activity result, which reaches this helper
     * only if the host activity passes it here. Only a cancel of request 100 sets the flag, keyed
     * by the full version string followed by "Ignore". For a version string V the key is
     * "VIgnore", so a newer app version starts with no flag.
     */
    public static void onUpdateStatusResult(int requestCode, int resultCode) {
        Log.i(AppUpdateHelper.class.getSimpleName(), "resultCode　" + resultCode);
        if (requestCode == 100 && resultCode == Activity.RESULT_CANCELED) {
            SecurePreferences.instance().putBoolean(AppContext.getAppFullVersion() + "Ignore", true);
        }
    }

    /**
     * Registers the shared listener before querying so install progress is observed; each call
     * registers it again.
     */
    public static void checkoutUpdate(final Activity activity) {
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        AppUpdateHelper.appUpdateManager.registerListener(installStateListener);
        // Covers a download that finished earlier but was never installed: the snackbar is shown
        // straight away.
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.installStatus() == 11) {
                    AppUpdateHelper.popupSnackbarForCompleteUpdate();
                }


            }
        });
        appUpdateInfoTask.addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
            @Override
            public void onComplete(Task<AppUpdateInfo> task) {

                // Only UPDATE_AVAILABLE goes further; other availability values end silently, and
                // a failed task only logs.
                if (task.isSuccessful()) {
                    final AppUpdateInfo result = task.getResult();
                    if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        //check upgrade dialog  1 optional    2 force

                        Observable.just(String.format("https://play.google.com/store/apps/details?id=%s", activity.getPackageName())).map(new Function<String, String>() {
                            @Override
                            public String apply(String s) throws Exception {
                                // Runs on the IO scheduler because it blocks on an HTTP read. If
                                // it returns null, RxJava 2 rejects the null mapper result, and
                                // the error consumer below logs instead of checkUpgradeDialog
                                // being called.
                                return fetchPlayStoreVersion(s);
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String appVersion) throws Exception {
                                Log.i(AppUpdateHelper.class.getSimpleName(), "appVersion　" + appVersion);
                                // Delivered on the main thread, so the update flow is started from
                                // the UI thread with the captured activity.
                                checkUpgradeDialog(result, activity, appVersion);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e("appUpdateInfoTask", "getPlayStoreAppVersion failure");
                            }
                        });

                    }
                } else {
                    Log.e("appUpdateInfoTask", "task failure");
                }


            }
        });


    }


    /**
     * Sends the store version to the app API and lets its upgrade_dialog field choose the flow. A
     * missing or JSON-null field, or any value other than 1 or 2, starts nothing. onFailure and
     * onFinish do nothing.
     */
    private static void checkUpgradeDialog(final AppUpdateInfo result, final Activity activity, String appVersion) {

        RetrofitManager.request(RetrofitManager.getService(FPApiStores.class).getAppUpdateInfo(appVersion), new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                JSONObject jr = (JSONObject) data;

                if (!jr.isNull("upgrade_dialog")) {

                    int upgradeDialog = jr.optInt("upgrade_dialog");
                    Log.i(AppUpdateHelper.class.getSimpleName(), "upgrade_dialog　" + upgradeDialog);

                    //check upgrade dialog  1 optional    2 force
                    if (upgradeDialog == 2) {
                        //force
                        startUpdateFlow(result, activity, AppUpdateType.IMMEDIATE);

                    } else if (upgradeDialog == 1) {
                        //check ignore
                        boolean isIgnore = SecurePreferences.instance().getBoolean(AppContext.getAppFullVersion() + "Ignore", false);
                        // The ignore flag suppresses only flexible prompts; a response of 2 still
                        // starts the immediate flow.
                        if (isIgnore) {

                        } else {
                            startUpdateFlow(result, activity, AppUpdateType.FLEXIBLE);
                        }
                    }
                }


            }


            @Override
            public void onFailure(String status) {

            }

            @Override
            public void onFinish() {

            }
        });
    }


    /**
     * Request code 100 is the value onUpdateStatusResult checks, so the two must change together.
     * A SendIntentException is printed and the flow simply does not start.
     */
    private static void startUpdateFlow(final AppUpdateInfo result, Activity activity, int type) {
        try {
            appUpdateManager.startUpdateFlowForResult(result,
                    type,
                    activity,
                    100);

        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the connection is null, the page has no matching block, or reading throws
     * IOException. Otherwise it returns the text captured by the second pattern, which may itself
     * be null.
     */
    private static String fetchPlayStoreVersion(String playStoreUrl) {

        StringBuilder buffer = new StringBuilder();
        String appCurVersion = null;

        try {
            URL googlePlayStore = new URL(playStoreUrl);
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(googlePlayStore.openConnection());

            if (connection == null)
                return appCurVersion;

            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");

            // readLine drops line terminators, so the whole page becomes one line and the patterns
            // never need to match across newlines. try-with-resources closes the reader.
            try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String s;
                while ((s = streamReader.readLine()) != null)
                    buffer.append(s);
            }

            // The match has two stages. This pattern's first group is the text after the span that
            // follows the "Current Version" label, up to a '>' that precedes a div. The second
            // pattern then takes the characters between an htlgb"> marker and the next "</s"
            // inside that text.
            String regex = "<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>";
            String versionString = matchFirstGroup(regex, buffer.toString());

            if (versionString == null)
                return appCurVersion;

            return matchFirstGroup("htlgb\">([^<]*)</s", versionString);
        } catch (IOException ignored) {
        }

        return appCurVersion;
    }


    /**
     * Returns group 1 of the first match anywhere in content. It returns null if nothing matches,
     * or if the pattern fails to compile, in which case the trace is printed.
     */
    private static String matchFirstGroup(String pattern, String content) {
        try {

            Pattern compPtn = Pattern.compile(pattern);
            if (compPtn == null)
                return null;

            Matcher matcher = compPtn.matcher(content);
            if (matcher != null && matcher.find()) {
                return matcher.group(1);
            }
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

}
