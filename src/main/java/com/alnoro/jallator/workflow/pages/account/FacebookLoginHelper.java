/*
 * Runs Facebook sign-in for the app: an SDK login result leads to a Graph profile request, and the
 * profile then drives the app's own Facebook-token login, with the outcome reported through
 * LoginCallback. The constructor registers a FacebookCallback on the SDK's LoginManager through
 * this helper's CallbackManager. That is why the host must forward activity results to
 * handleActivityResult, and init must set the context and callback before login is used. login
 * skips the SDK dialog when the current token already grants email. A login that declines email
 * gets one re-request of permissions; once email is no longer declined, the profile is fetched.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.wrenda.commonlibrary.model.UserModel;
import com.alnoro.wrenda.commonlibrary.tools.AdTracker;
import com.alnoro.wrenda.commonlibrary.tools.AppEventTracker;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.fptiles.ww.R;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Handles Facebook login and signs the user in with the Facebook profile.
 */

public class FacebookLoginHelper {
    /**
     * Asked for on the first login and on the single re-request; the email grant is what
     * isLoggedInWithEmail and handleLoginResult check.
     */
    public static final List<String> READ_PERMISSIONS = Arrays.asList("email","user_photos");
    static final List<String> EMAIL_PERMISSIONS = Arrays.asList("email");

    public Bundle bundle;
    public Context context;

    private Activity activity;
    private Fragment fragment;
    private LoginCallback callback;
    CallbackManager callbackManager;
    private JSONObject userInfo;

    /**
     * Counts email re-requests. Once it is 1, a further declined email ends the flow with no
     * profile request and no callback.
     */
    public int loginAttempts = 0;

    public FacebookLoginHelper() {

        // Register for a login callback...
        callbackManager = CallbackManager.Factory.create();
        // LoginManager is an SDK singleton, so results go to the callback registered here. They
        // only arrive when handleActivityResult feeds them to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handleLoginResult(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        TrackerHelper.sendEvent(context, "Facebook", "Facebook Login Cancelled", "", 1L);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        AnalyticsTracker.accountLogInLogInReceivedFailure();
                        TrackerHelper.sendEvent(context, "Facebook", "Facebook Login Failed", "", 1L);
                    }

                    // Declined permissions are read from the SDK's current token, which holds the
                    // token from this login once it succeeds.
                    public void handleLoginResult(LoginResult loginResult) {
                        //Ask user for email permission explicitly if it is not provided by the user
                        Set<String> decPermission = AccessToken.getCurrentAccessToken().getDeclinedPermissions();
                        if (decPermission.size() > 0 && decPermission.contains("email")) {
                            if (loginAttempts < 1) {
                                loginAttempts++;
                                TrackerHelper.sendEvent(context, "Facebook", "Login By Facebook", "Request permission", 1L);
                                requestEmailPermission();
                            }
                        } else {
                            fetchUserInfo();
                        }
                    }
                }
        );

        // An existing token is refreshed in the background so that grants and expiry are current
        // when isLoggedInWithEmail reads them.
        if (AccessToken.getCurrentAccessToken() != null){
            AccessToken.refreshCurrentAccessTokenAsync();
        }
    }

    /**
     * Call from the host's onActivityResult; without it none of the FacebookCallback methods above
     * run.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stores the context used for tracking, toasts and the failure dialog, and the callback that
     * fetchUserInfo calls; it must run before login.
     */
    public void init(Context acitivityOrFragment, Bundle userData, final LoginCallback callback) {
        this.context = acitivityOrFragment;
        this.bundle = userData;
        this.callback = callback;
    }

    /**
     * The activity is kept so requestEmailPermission can reopen the dialog. An unexpired token
     * with email goes straight to the profile request.
     */
    public void login(Activity activity) {
        this.activity = activity;

        if (isLoggedInWithEmail() ) {
            fetchUserInfo();
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
        }
    }

    /**
     * The stored activity is used first, then the fragment; with neither set nothing is requested
     * and the flow stops.
     */
    private void requestEmailPermission() {
        if (activity != null) {
            LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
        } else if (fragment != null) {
            LoginManager.getInstance().logInWithReadPermissions(fragment, READ_PERMISSIONS);
        }
    }

    private void fetchUserInfo() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // onLoading fires before the asynchronous request is sent; the outcome arrives later in
        // onCompleted.
        callback.onLoading();

        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A null object means the Graph request failed. The else branch reports onResult
                // with isCancelled false and no data, then shows the response's error message as a
                // toast if there is one.
                if (object != null) {
                    userInfo = object;
                    try {
                        final String email = userInfo.optString("email");
                        ScreenLog.debug("facebookid", userInfo.optString("id"));
                        ScreenLog.debug("email", email);
                        ScreenLog.debug("firstName", userInfo.optString("first_name"));
                        ScreenLog.debug("lastName", userInfo.optString("last_name"));
                        String invitationCode = DeepLinkManager.sharedController().getInviteCode();
                        String referral;

                        // Without an invite code, both the invitation and the referral go to the
                        // server as empty strings; the referral is read only when a code exists.
                        if (TextUtils.isEmpty(invitationCode)) {
                            invitationCode = "";
                            referral = "";
                        } else {
                            referral = DeepLinkManager.sharedController().getReferral();
                        }
                        // optString returns an empty string for a missing key, so a profile
                        // without email still proceeds, with an empty email. The email upload
                        // starts right after, without waiting for the login result.
                        loginWithFacebookToken(userInfo.optString("id"), email, userInfo.optString("first_name"),
                                userInfo.optString("last_name"), invitationCode, referral);
                        uploadFacebookEmail(email);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception here shows the failure dialog and reports onResult with
                        // isCancelled true.
                        showLoginFailureDialog();
                        callback.onResult(true, null, null, null, null);
                    }
                } else {
                    callback.onResult(false, null, null, null, null);
                    if(response.getError() != null){
                        ToastMessage.makeText(context, response.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,first_name,last_name, email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * True only for an unexpired current token whose granted permissions include email.
     */
    public boolean isLoggedInWithEmail() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("email") && !accessToken.isExpired();
    }

    // Login with Facebook token
    private void loginWithFacebookToken(final String facebookId, final String email, final String firstName, final String lastName, final String invitationCode, final String referral) {
        // Success reports only the server result; failure also passes the profile names and the
        // Facebook id to the caller.
        Account.tryLoginUsingFacebookToken(facebookId, email, firstName, lastName,
                invitationCode, referral, new Account.AccountCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        callback.onResult(false, null, null, null, result);
                    }

                    @Override
                    public void onFailure(JSONObject result) {
                        AnalyticsTracker.accountLogInLogInReceivedFailure();
                        callback.onResult(false, firstName, lastName, facebookId, result);
                    }
                });

        // Registration is tracked as soon as the server login starts, whatever its outcome.
        AppEventTracker.trackRegistration(UserModel.RegistrationInfo.Facebook);
        AdTracker.trackRegistration(UserModel.RegistrationInfo.Facebook);
    }

    private void showLoginFailureDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.DLG_TITLE_UNABLE_SIGN_IN);
            builder.setMessage(R.string.DLG_TITLE_UNABLE_SIGN_IN_FACEBOOK).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        dialogInterface.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                // Any dismissal, by the OK button or otherwise, calls
                // FacebookGalleryProvider.signout.
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    FacebookGalleryProvider.signout();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The server result is only logged; nothing reaches the caller.
     */
    public static void uploadFacebookEmail(String email) {
        ServerApi.getsInstance().uploadFacebookEmail(email, new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                ScreenLog.debug("upload_facebook_email", "SUCCESS");
            }

            @Override
            public void onError(JSONObject jsonObject) {
                ScreenLog.debug("upload_facebook_email", "FAILED");
            }
        });
    }

    interface LoginCallback {
        /**
         * Within this class, isCancelled is true only on the exception path of the profile
         * request, and the names and id are non-null only when the server login fails.
         */
        void onResult(boolean isCancelled, String firstName, String lastName, String facebookId, JSONObject result);
        void onLoading();
    }
}
