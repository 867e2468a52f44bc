/*
 * Drives Google sign-in for the account pages and turns a Google ID token into an app login
 * through Account.tryLoginUsingGoogleSignToken. The constructor builds a GoogleSignInClient and
 * asks for extra scopes only when the last signed-in account lacks them. setup stores the bundle
 * and LoginCallback, and connectWithActivity stores the Activity used by signOut and by the
 * connection-failure screens. signIn reuses a cached account's ID token when one exists; otherwise
 * it launches the sign-in screen with request code 291, whose result the host must pass back
 * through onActivityResult. Both paths can end in loginWithGoogleToken, which reports to the
 * callback, while the static logoutByUser signs out without an instance.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.wrenda.commonlibrary.model.UserModel;
import com.alnoro.wrenda.commonlibrary.tools.AdTracker;
import com.alnoro.wrenda.commonlibrary.tools.AppEventTracker;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;

import org.json.JSONObject;

/**
 * The helper class to start Google login and sign out activities in context.
 *
 */
public class GoogleLoginHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    //----------------------------------------------
    // MARK: - Login callback
    //----------------------------------------------
    interface LoginCallback
    {
        /**
         * Called first in onActivityResult for request 291, before the sign-in result is read, so
         * the caller hears back as soon as the sign-in screen returns, even when sign-in failed.
         */
        void onResultReceived();
        /**
         * loginWithGoogleToken passes false for verified in both outcomes; on success the names
         * and token are null, and on failure they carry the Google values.
         */
        void onLoginResult(boolean verified, String firstName, String lastName, String signToken, JSONObject data);
    }

    /**
     * Must be set through setup before signIn or onActivityResult runs, because both paths call
     * it.
     */
    private LoginCallback callback;

    /**
     * Built in the constructor, where the two variants differ only in whether extra scopes are
     * requested; signIn does nothing while it is null.
     */
    GoogleSignInClient signInClient;
    /**
     * Stored by connectWithActivity; it hosts the sign-out listener and the error or resolution
     * screens shown in onConnectionFailed.
     */
    private Activity activity;

    /**
     * Replaced on each connectGoogleApi call after the previous client is disconnected, and
     * disconnected again once onConnected fires.
     */
    private GoogleApiClient mClient;

    public Context context;
    public Bundle loginBundle;

    //----------------------------------------------
    // MARK: - Initialization
    //----------------------------------------------
    /**
     * Constructor
     * @param context The context
     */
    public GoogleLoginHelper(Context context)
    {
        this.context = context;
        // The check uses the last signed-in account, so which options are built depends on any
        // earlier sign-in on this device.
        if(hasRequiredScopes(context, GoogleAPIProvider.getGoogleScopes())){
            // Both variants request an ID token for the configured client id plus the email; that
            // ID token is what loginWithGoogleToken sends to the server.
            signInClient = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(FPLibManager.getInstance().getConfig().getGoogleClientId())
                    .requestEmail().build());
        }else {
            // The required scopes are not granted yet, so request them together with sign-in
            signInClient = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(FPLibManager.getInstance().getConfig().getGoogleClientId())
                    .requestScopes(new Scope("https://www.googleapis.com/auth/appstate"), GoogleAPIProvider.getGoogleScopes())
                    .requestEmail().build());
        }



    }

    public void setup(Bundle bundle, LoginCallback callback) {
        this.loginBundle = bundle;
        this.callback = callback;
    }

    /**
     * Must run before signOut or any connection failure, since both use the stored activity.
     */
    public void connectWithActivity(Activity activity) {
        this.activity = activity;
        connectGoogleApi(activity);
    }
    private boolean isSignedIn(Context context) {
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }
    private void connectGoogleApi(Activity activity) {
        // A plain option set with no ID token or extra scopes, used only by this GoogleApiClient
        // and separate from signInClient.
        GoogleSignInOptions gso= new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Disconnecting the old client first keeps repeated calls from leaving earlier clients
        // connected.
        if (mClient != null) {
            mClient.disconnect();
        }
        mClient = new GoogleApiClient.Builder(activity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this )
                .addOnConnectionFailedListener(this)

                .build();

        // connect returns at once; the outcome arrives later in onConnected, onConnectionSuspended
        // or onConnectionFailed.
        mClient.connect();
    }

    //----------------------------------------------
    // MARK: - Google login
    //----------------------------------------------


    public void signIn(Context context) {
        // With no client nothing happens, and the callback is not called.
        if (signInClient != null) {
            // Fast path: a cached account with a non-empty ID token logs in at once, without any
            // Google screen and without the registration tracking done in onActivityResult.
            if (isSignedIn(context)) {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

                if (account!=null) {
                    String name = account.getDisplayName();
                    String first = account.getGivenName();
                    String lastAccount = account.getFamilyName();
                    String email = account.getEmail();
                    String id = account.getId();
                    String idToken = account.getIdToken();
                    Uri photoUrl=account.getPhotoUrl();
                    String inviteCode = DeepLinkManager.sharedController().getInviteCode();
                    String inviteUrl = "";
                    // An empty invite code becomes an empty string, and the invite URL is fetched
                    // only when a code exists, so the code sent on is never null.
                    if (TextUtils.isEmpty(inviteCode)==true) {
                        inviteCode = "";
                    } else {
                        inviteUrl = DeepLinkManager.sharedController().getInviteUrl();
                    }
                    if (TextUtils.isEmpty(idToken)==false) {
                        loginWithGoogleToken(email, first, lastAccount, idToken, inviteCode, inviteUrl,context);
                        return;
                    }
                }
            }

            // Reached when nobody is signed in, no account is cached or its ID token is empty. The
            // cast requires the context to be an Activity, and 291 is the code onActivityResult
            // checks for.
            Intent signInIntent = signInClient.getSignInIntent();
            ((Activity)context).startActivityForResult(signInIntent, 291);
        }
    }

    /**
     * Must be forwarded from the host Activity's onActivityResult; any request code other than 291
     * is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data,Context context) {
        if (requestCode == 291) {
            callback.onResultReceived();
            // getResult throws ApiException when sign-in fails or is cancelled; that case is only
            // logged, so the callback gets onResultReceived but no login result.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);

                if (account!=null) {
                    String name = account.getDisplayName();
                    String first = account.getGivenName();
                    String lastAccount = account.getFamilyName();
                    String email = account.getEmail();
                    String id = account.getId();
                    String idToken = account.getIdToken();
                    Uri photoUrl=account.getPhotoUrl();
                    String inviteCode = DeepLinkManager.sharedController().getInviteCode();
                    String inviteUrl = "";
                    if (TextUtils.isEmpty(inviteCode)==true) {
                        inviteCode = "";
                    } else {
                        inviteUrl = DeepLinkManager.sharedController().getInviteUrl();
                    }

                    // Registration is tracked on every interactive sign-in, before the server
                    // login outcome is known.
                    AppEventTracker.trackRegistration(UserModel.RegistrationInfo.Google);
                    AdTracker.trackRegistration(UserModel.RegistrationInfo.Google);
                    loginWithGoogleToken(email, first, lastAccount, idToken, inviteCode, inviteUrl, context);
                    // The email upload starts alongside the login request rather than after it,
                    // and its outcome only reaches the log.
                    uploadGoogleEmail(email);
                }
                // The same result is also handed to GoogleAPIProvider, including when account is
                // null.
                GoogleAPIProvider.getInstance().handleGoogleSignAccount(requestCode,data);

            } catch (ApiException e) {
                ScreenLog.warn("LoginByGoogle", "signInResult:failed code=" + e.getStatusCode());
            }
        }
    }
    /**
     * Both server outcomes go to LoginCallback.onLoginResult; only the failure path keeps the
     * Google names and token for the caller.
     */
    private void loginWithGoogleToken(String email, final String firstName, String lastName, final String signToken, String inviteCode, String inviteUrl, Context context) {
        Account.tryLoginUsingGoogleSignToken(email, firstName, lastName, signToken, inviteCode, inviteUrl, new Account.AccountCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                callback.onLoginResult(false, null, null, null, data);
            }
            @Override
            public void onFailure(JSONObject data) {
                callback.onLoginResult(false, firstName, lastName, signToken, data);
            }
        });

    }



    /**
     * True only when the last signed-in account already holds every scope given.
     */
    public boolean hasRequiredScopes(Context context,Scope[] scopes){
        GoogleSignInAccount googleaccount=GoogleSignIn.getLastSignedInAccount(context);
        if (!GoogleSignIn.hasPermissions(googleaccount, scopes)) {
            return false;
        }else
            return true;
    }

    /**
     * Runs without waiting; success and failure each write a single debug log line.
     */
    public void uploadGoogleEmail(String userEmail) {
        ServerApi.getsInstance().uploadGoogleEmail(userEmail, new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                ScreenLog.debug("upload_google_email", "SUCCESS");
            }

            @Override
            public void onError(JSONObject error) {
                ScreenLog.debug("upload_google_email", "FAILED");
            }
        });
    }

    /**
     * Uses the instance client and the Activity from connectWithActivity; the completion listener
     * does nothing.
     */
    public void signOut() {
        signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
            }
        });
    }
    /**
     * Static sign-out that needs no helper instance. It signs out only when a cached account has
     * an ID token, and any exception is logged rather than thrown. Its client uses
     * GoogleAPIProvider.kGoogleClientId instead of the configured id that the constructor uses.
     */
    public static void logoutByUser(Activity activity) {
        try{
            if (hasIdToken(activity)) {
                GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(GoogleAPIProvider.kGoogleClientId).requestEmail().build());
                if (googleSignInClient != null) {
                    googleSignInClient.signOut();
                }
            }

        }catch (Exception e){
            AppLogger.error(e.toString());
        }
    }
    /**
     * False when no account is cached, when the token is empty, or when reading it throws.
     */
    private static boolean hasIdToken(Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null) {
            try {
                String idToken = account.getIdToken();
                return (TextUtils.isEmpty(idToken) == false);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }


    //----------------------------------------------
    // MARK: - Google connection callbacks
    //----------------------------------------------
    @Override
    public void onConnected(Bundle bundle) {
        // The connection is dropped as soon as it succeeds, and nothing else is done with it.
        if (mClient != null) {
            mClient.disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        ScreenLog.info("LoginByGoogle", "GoogleApiClient connection suspended");
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        ScreenLog.info("LoginByGoogle", "GoogleApiClient connection failed: " + connectionResult.toString());
        // Without a resolution, the Google Play services error dialog is shown on the stored
        // activity, and any failure to show it is only printed.
        if (!connectionResult.hasResolution()) {
            // show the localized error dialog.
            try {
                int errCode = connectionResult.getErrorCode();
                GoogleApiAvailability.getInstance().getErrorDialog(activity, errCode, 0).show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }
        // The failure has a resolution. Resolve it.
        // Called typically when the app is not yet authorized, and an authorization
        // dialog is displayed to the user.
        try {
            // The resolution screen returns with request code 3, which this class's
            // onActivityResult does not handle, because it only checks 291.
            connectionResult.startResolutionForResult(activity, 3);
        } catch (IntentSender.SendIntentException e) {
            ScreenLog.error("LoginByGoogle", "Exception while starting resolution activity", e);
        }
    }
}
