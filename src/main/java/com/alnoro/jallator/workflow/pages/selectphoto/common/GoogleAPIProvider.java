/*
 * Manages Google sign-in and OAuth tokens for the photo picker as one shared instance, and builds
 * a Drive client from the stored tokens. startGoogleSignIn connects a GoogleApiClient, and
 * onConnected then launches the sign-in intent. The activity result goes to
 * handleGoogleSignInResult, which passes the server auth code to getAccessTokenByCode; that method
 * swaps the code for tokens on one background task and fetches the user profile on a second one.
 * Tokens, expiry, save time, user id and name live in the "google_account_pref" store, and the
 * static userToken and userId hold the latest values read or received. getGoogleDriveService turns
 * the stored tokens into a Credential and a Drive instance, which downloadFile uses.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.common;

import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.library.common.io.IoUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.AppResources;
import com.zalrolix.fplib.network.NetworkClient;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoActivity;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.fptiles.ww.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class registers itself as both the connection listener and the failure listener of each
 * client it builds, so every connect started by startGoogleSignIn ends in onConnected or
 * onConnectionFailed.
 */
public class GoogleAPIProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Set in the static initializer from a string resource and sent as client_secret in both token
     * requests and to GoogleAuthorizationCodeFlow.
     */
    protected static final String kGoogleClientSecret;

    private static final String TAG;

    /**
     * Created lazily by getInstance, so the activity, client and Drive holder fields are shared by
     * every caller in the process.
     */
    private static GoogleAPIProvider instance;

    /**
     * Name of the preference store that every token and user-info read or write opens, so they all
     * see one set of keys.
     */
    private static final String kGooglePrefName = "google_account_pref";
    /**
     * These key names serve both as JSON field names in token responses and as preference keys;
     * kRefreshToken is also sent as the grant_type value when refreshing.
     */
    protected static final String kRefreshToken = "refresh_token";

    protected static final String kTokenType = "token_type";
    protected static final String kExpiresIn = "expires_in";
    private static final String kAccessToken = "access_token";
    private static final String kUserID = "id";
    private static final String kUserName = "name";
    private static final String kCode = "code";

    /**
     * Stored through PreferenceStore.instance() in saveUserIcon, not in the named Google store.
     */
    public static final String kPicture = "picture";


    public static final String kGoogleClientId = AppResources.getString(R.string.googleconsole_api_key);
    private static final String kGoogleAuthorizationURL = "https://accounts.google.com/o/oauth2/auth";
    public static final String kGoogleRedirectURL = "http://localhost/google_redirect_url";
    private static final String kGoogleRevocationURL = "https://accounts.google.com/o/oauth2/revoke";
    /**
     * In the query built by getLoginURL, a '+' decodes to a space, which separates scopes in an
     * OAuth scope list.
     */
    private static final String kGoogleScope = "https://www.googleapis.com/auth/drive" + "+" + "https://www.googleapis.com/auth/photoslibrary.readonly";
    protected static final String kGoogleTokenURL = "https://accounts.google.com/o/oauth2/token";
    private static final String kGoogleUserInfoURL = "https://www.googleapis.com/oauth2/v1/userinfo";

    /**
     * Reads the same string resource as kGoogleClientId; it is passed to requestServerAuthCode and
     * sent as client_id when the auth code is exchanged.
     */
    protected static final String kServerAuthCode = AppResources.getString(R.string.googleconsole_api_key);

    public String getUserId() {
        return userId;
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * Holds the local time at which the token was saved; isTokenValid measures the expiry window
     * from it.
     */
    protected static final String kTokenDate = "token_date";

    /**
     * Overwritten whenever getUserOAuthInfo reads the store and whenever a token response arrives,
     * so it reflects the last read or write.
     */
    protected static String userToken = null;
    protected static String userId;

    /**
     * Only results that carry this request code are handled by the two sign-in result methods.
     */
    public final static int RC_SIGN_IN = 291;
    /**
     * Created on the first getGoogleDriveService call; clearDriveServiceCredential nulls its
     * fields so the next call rebuilds them from the stored tokens.
     */
    private GoogleDriveService googleDriveService;

    public interface GoogleDriveFetcherCallBack {
        void downloadFileContentCallBack(final String fileData, final Error error);
    }


    static {
        // Runs at class load, like the field initializers that call AppResources, so those
        // resources must be readable the first time this class is used.
        kGoogleClientSecret = AppResources.getString(R.string.googleconsole_client_secret);
        TAG = GoogleAPIProvider.class.getSimpleName();

    }

    //region sign in relative
    private GoogleApiClient mGoogleApiClient;

    /**
     * Remembered from the last startGoogleSignIn call. onConnected uses it both to choose between
     * launching sign-in and revoking access and to host dialogs, and the no-argument signout
     * reuses it.
     */
    private FragmentActivity activity;
    //endregion


    private GoogleAPIProvider() {
    }

    /**
     * Synchronized so that two first calls at the same moment cannot each create an instance.
     */
    public static synchronized GoogleAPIProvider getInstance() {
        if (instance == null)
            instance = new GoogleAPIProvider();

        return instance;
    }

    /**
     * Requested in startGoogleSignIn together with the appstate scope; the code flow in
     * createDriveServiceIfEmpty lists only the drive scope.
     */
    private Scope[] mScope = new Scope[] {
            new Scope("https://www.googleapis.com/auth/drive"),
            new Scope("https://www.googleapis.com/auth/photoslibrary.readonly"),
    };

    /**
     * Builds the browser authorization URL by plain concatenation, with no value encoded. For
     * example, it starts with kGoogleAuthorizationURL followed by "?scope=" and the joined scopes.
     * The response goes to kGoogleRedirectURL, which GoogleGalleryProvider.pageFinished checks.
     */
    public String getLoginURL() {
        StringBuffer sb = new StringBuffer(kGoogleAuthorizationURL);
        sb.append("?");
        sb.append("scope").append("=").append(kGoogleScope);
        sb.append("&").append("state").append("=").append("google");
        sb.append("&").append("redirect_uri").append("=").append(kGoogleRedirectURL);
        sb.append("&").append("response_type").append("=").append("code");
        sb.append("&").append("client_id").append("=").append(kGoogleClientId);
        sb.append("&").append("approval_prompt").append("=").append("force");

        return sb.toString();
    }


    /**
     * Returns true only while the time since the stored token date is shorter than expires_in. For
     * example, with expires_in 3600 the limit is 3,600,000 ms; a token saved 30 minutes ago has
     * 1,800,000 ms elapsed, so the result is true. Any exception, including the one thrown when
     * getUserOAuthInfo returns null, is logged and gives false.
     */
    public boolean isTokenValid() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:sss");
        Date currentDate = new Date(System.currentTimeMillis());

        try {
            HashMap info = getUserOAuthInfo();
            String tokenDate = (String) info.get(kTokenDate);

            if (TextUtils.isEmpty(tokenDate)) {
                return false;
            }

            // expires_in is stored with putLong and returned as a Long by createGoogleTokenInfo;
            // multiplying by 1000 turns seconds into milliseconds.
            long expiresIn = ((Long) info.get(kExpiresIn)) * 1000;
            Date startDate = sdf.parse(tokenDate);

            if (currentDate.getTime() - startDate.getTime() < expiresIn) {
                return true;
            }
        } catch (Exception e) {
            ErrorLog.error(e.toString());
        }

        return false;
    }

    /**
     * Posts a refresh_token grant using the stored refresh token. On success it updates userToken
     * and saves the new access token, type and expiry while keeping the old refresh token. It
     * returns false when the user is not signed in, when there is no response, or when getString
     * throws because a field is missing.
     */
    public boolean refreshToken() {
        HashMap refreshTokenMap = getUserOAuthInfo();

        if (refreshTokenMap != null) {
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("alt", "json");
            args.put(kRefreshToken, (String)refreshTokenMap.get(kRefreshToken));
            args.put("client_id", kGoogleClientId);
            args.put("client_secret", kGoogleClientSecret);
            args.put("grant_type", kRefreshToken);
            JSONObject result = NetworkClient.ask(kGoogleTokenURL, args);

            if (result == null) {
                return false;
            } else {
                try {
                    String accessToken = result.getString(kAccessToken);
                    userToken = accessToken;
                    int expiresIn = result.getInt(kExpiresIn);
                    String tokenType = result.getString(kTokenType);

                    // Passing null as code overwrites the stored auth code, and the save also
                    // resets the token date to now, so isTokenValid starts a new window.
                    saveOAuthToken(kGooglePrefName, null, tokenType, accessToken, (String) refreshTokenMap.get(kRefreshToken), expiresIn);

                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        return false;
    }

    /**
     * Works like handleGoogleSignInResult but reports to no receiver, and it starts the exchange
     * only when the auth code is non-empty. Other request codes and any exception are ignored
     * apart from a debug log.
     */
    public void handleGoogleSignAccount(int requestCode, Intent data) {
        try {
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                if (result != null && result.isSuccess()) {
                    GoogleSignInAccount acct = result.getSignInAccount();

                    if (acct != null) {
                        String code = acct.getServerAuthCode();

                        if (!TextUtils.isEmpty(code)) {
                            getAccessTokenByCode(code, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Disconnects any earlier client before building a new one, so that only the newest client
     * stays connected. connect() returns at once, and the flow continues in onConnected or
     * onConnectionFailed.
     */
    public void startGoogleSignIn(FragmentActivity act) {
        activity = act;
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestServerAuthCode(kServerAuthCode)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/appstate"), mScope).build();

            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
            }

            mGoogleApiClient = new GoogleApiClient.Builder(act)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            mGoogleApiClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A successful account hands its code to getAccessTokenByCode, which tells the receiver later.
     * A failed result, a null account or an exception calls loginFailed at once. Other request
     * codes return without any callback.
     */
    public void handleGoogleSignInResult(int requestCode, Intent data, final IGalleryReceiver receiver) {
        try {
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                if (result != null && result.isSuccess()) {
                    GoogleSignInAccount acct = result.getSignInAccount();

                    if (acct != null) {
                        String code = acct.getServerAuthCode();
                        getAccessTokenByCode(code, receiver);
                        return;
                    }
                }

                if (receiver != null) {
                    receiver.loginFailed();
                }
            }
        } catch (Exception e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
            if (receiver != null) {
                receiver.loginFailed();
            }
        }
    }

    /**
     * Chains two AsyncTasks. The first exchanges the code for tokens and saves them. Its
     * onPostExecute, which runs on the main thread, starts the second task, which fetches and
     * saves the profile. The second task's onPostExecute reports success or failure to the
     * receiver if one was given.
     */
    public void getAccessTokenByCode(final String code, final IGalleryReceiver receiver) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                HashMap<String, String> args = new HashMap<String, String>();
                args.put("client_id", kServerAuthCode);
                args.put("client_secret", kGoogleClientSecret);
                args.put("redirect_uri", kGoogleRedirectURL);
                args.put("grant_type", "authorization_code");
                args.put("code", code);

                JSONObject result = NetworkClient.ask(kGoogleTokenURL, args);

                if (result != null) {
                    try {
                        // The opt getters return "" or 0 for missing fields instead of throwing.
                        // For example, a response without expires_in saves 0, and isTokenValid
                        // then checks elapsed < 0 and returns false.
                        String tokenType = result.optString(kTokenType);
                        int expiresIn = result.optInt(kExpiresIn);
                        String accessToken = result.optString(kAccessToken);
                        userToken = accessToken;

                        String refreshToken = result.optString(kRefreshToken);

                        saveOAuthToken(kGooglePrefName, code, tokenType, accessToken, refreshToken, expiresIn);
                        return accessToken;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    DebugLog.e(TAG, "getAccessToken response json = null ");
                    return null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(final String accessToken) {
                super.onPostExecute(accessToken);

                // Started from onPostExecute because AsyncTask.execute must be called on the main
                // thread.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean success = false;

                        HashMap<String, String> args = new HashMap<String, String>();
                        args.put("alt", "json");
                        args.put("access_token", accessToken);

                        JSONObject userInfoJson = null;

                        try {
                            // The access token is sent in the URL query of a GET request.
                            String getUserInfoUrl = kGoogleUserInfoURL + "?alt=json&access_token=" + accessToken;
                            userInfoJson = NetworkClient.get(getUserInfoUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (userInfoJson != null) {
                            try {
                                // optString yields "" for absent fields, so success becomes true
                                // whenever any JSON came back and saving did not throw, even if
                                // the fields were empty.
                                String userId = userInfoJson.optString(kUserID);
                                GoogleAPIProvider.userId = userId;
                                String userName = userInfoJson.optString(kUserName);

                                saveUserInfo(kGooglePrefName, userId, userName);

                                saveUserIcon(userInfoJson.optString(kPicture));
                                success = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        if (receiver != null) {
                            if (success) {
                                receiver.loginSuccess();
                            } else {
                                receiver.loginFailed();
                            }
                        }
                    }

                }.execute();

            }

        }.execute();

    }


    //Get user oauth information
    protected static HashMap getUserOAuthInfo() {
        // As a side effect this sets the static userToken and userId from the store. It returns
        // null if either is missing; otherwise it returns a map of all eight stored values.
        PreferenceStore prefs = new PreferenceStore(kGooglePrefName);

        try {
            userToken = prefs.getString(kAccessToken, null);
            userId = prefs.getString(kUserID, null);

            if (userToken == null || userId == null) {
                DebugLog.w("google_login", "No oauth token retrieved");
                return null;
            }

            return createGoogleTokenInfo(prefs);
        } catch (Exception e) {
            // Any read failure removes all eight keys and clears the static fields, so the user
            // then counts as signed out.
            try {
                prefs.remove(kAccessToken);
                prefs.remove(kTokenType);
                prefs.remove(kRefreshToken);
                prefs.remove(kExpiresIn);
                prefs.remove(kTokenDate);
                prefs.remove(kCode);
                prefs.remove(kUserID);
                prefs.remove(kUserName);

            } catch (Exception e1) {
            }

            userToken = null;
            userId = null;

        }

        return null;
    }

    /**
     * Missing strings default to "" and expires_in to 0L; the value is boxed as a Long, the type
     * that isTokenValid and createTokenResponse cast to.
     */
    private static HashMap createGoogleTokenInfo(PreferenceStore prefs) {
        HashMap info = new HashMap();
        info.put(kAccessToken, prefs.getString(kAccessToken, ""));
        info.put(kTokenType, prefs.getString(kTokenType, ""));
        info.put(kRefreshToken, prefs.getString(kRefreshToken, ""));
        info.put(kExpiresIn, prefs.getLong(kExpiresIn, 0L));
        info.put(kTokenDate, prefs.getString(kTokenDate, ""));
        info.put(kCode, prefs.getString(kCode, ""));
        info.put(kUserID, prefs.getString(kUserID, ""));
        info.put(kUserName, prefs.getString(kUserName, ""));

        return info;
    }


    /**
     * Also used by both signout methods with nulls and 0, which overwrites every token field
     * instead of removing it.
     */
    private static void saveOAuthToken(String prefName, String code, String type, String token, String refreshToken, long expiresIn) {
        PreferenceStore prefs = new PreferenceStore(prefName);

        prefs.putString(kAccessToken, token);
        prefs.putString(kTokenType, type);
        prefs.putString(kRefreshToken, refreshToken);
        prefs.putLong(kExpiresIn, expiresIn);

        // isTokenValid parses this saved string back to compute elapsed time.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date dt = new Date(System.currentTimeMillis());
        String dateString = sdfDate.format(dt);
        prefs.putString(kTokenDate, dateString);

        prefs.putString(kCode, code);
    }

    /**
     * Written only after the profile fetch, separately from the tokens; the signout methods pass
     * nulls here.
     */
    private static void saveUserInfo(String prefName, String userId, String userName) {
        PreferenceStore prefs = new PreferenceStore(prefName);
        prefs.putString(kUserID, userId);
        prefs.putString(kUserName, userName);
    }

    private static void saveUserIcon(String headPic) {
        PreferenceStore.instance().putString(kPicture, headPic);
    }


    /**
     * Signed in means both an access token and a user id are stored; token expiry is not checked.
     * It also refreshes the static fields as a side effect.
     */
    public static boolean getSignStatus() {
        return getUserOAuthInfo() != null;
    }

    /**
     * Nulls both fields so the next getGoogleDriveService call rebuilds them from whatever tokens
     * are stored at that time.
     */
    public void clearDriveServiceCredential() {
        if (googleDriveService != null) {
            googleDriveService.mService = null;
            googleDriveService.mCredential = null;
        }
    }

    /**
     * Does nothing unless the user is signed in. It drops the Drive client, clears browser cookies
     * and blanks the stored values. If an activity was remembered, it then restarts sign-in, so
     * onConnected either shows the sign-in screen (SelectPhotoActivity) or revokes access.
     */
    public static void signout() {
        if (getSignStatus()) {
            getInstance().clearDriveServiceCredential();

            BrowserInfo.deleteAllCookies();
            GoogleAPIProvider.saveOAuthToken(GoogleAPIProvider.kGooglePrefName, null, null, null, null, 0);
            saveUserInfo(GoogleAPIProvider.kGooglePrefName, null, null);
            saveUserIcon(null);

            if (getInstance().activity != null) {
                getInstance().startGoogleSignIn(getInstance().activity);
            }
        }
    }

    /**
     * Same steps as signout(), but sign-in is always restarted with the given activity, which also
     * becomes the remembered one.
     */
    public static void signout(FragmentActivity activity) {
        if (getSignStatus()) {
            getInstance().clearDriveServiceCredential();

            BrowserInfo.deleteAllCookies();
            GoogleAPIProvider.saveOAuthToken(GoogleAPIProvider.kGooglePrefName, null, null, null, null, 0);
            saveUserInfo(GoogleAPIProvider.kGooglePrefName, null, null);
            saveUserIcon(null);
            getInstance().startGoogleSignIn(activity);
        }
    }

    /**
     * Posts to the UI thread. From SelectPhotoActivity it launches the sign-in intent with
     * RC_SIGN_IN; from any other activity it revokes the app's access and only logs the outcome.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (activity == null) {
            DebugLog.i(TAG, "activity is null");
            return;
        }

        DebugLog.i(TAG, "API client connected.");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the field can be replaced or cleared before the posted
                // runnable runs.
                if (activity != null) {
                    if (activity instanceof SelectPhotoActivity) {
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
                    } else {
                        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                if (status.isSuccess()) {
                                    DebugLog.e(TAG, "GoogleApiClient sign out sucess");
                                } else {
                                    DebugLog.e(TAG, "GoogleApiClient sign out failed");
                                }
                            }
                        });
                    }
                }

            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        DebugLog.i(TAG, "GoogleApiClient connection suspended");
    }

    /**
     * With no resolution it shows the Play services error dialog on the remembered activity.
     * Otherwise it starts the resolution with request code 3, whose result is delivered to that
     * activity.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        DebugLog.i(TAG, "GoogleApiClient connection failed: " + connectionResult.toString());
        if (!connectionResult.hasResolution()) {
            // show the localized error dialog.
            try {
                GoogleApiAvailability.getInstance().getErrorDialog(activity, connectionResult.getErrorCode(), 0).show();
            } catch (Exception x) {
                x.printStackTrace();
            }
            return;
        }
        try {
            connectionResult.startResolutionForResult(activity, 3);

        } catch (IntentSender.SendIntentException e) {
            DebugLog.e(TAG, "Exception while starting resolution activity", e);
        }
    }

    /**
     * Hashes the file's bytes through HashUtils with the MD5 algorithm. Any failure gives "", and
     * the stream is closed in finally on every path.
     */
    private String getMD5String(String filePath) {

        String md5Str = "";

        FileInputStream f = null;
        try {
            f = new FileInputStream(filePath);
            md5Str = HashUtils.getStreamHash(f, "MD5");

        } catch (Exception e) {
            return "";
        } finally {
            IoUtils.closeSilently(f);
        }

        return md5Str;
    }


    /**
     * Synchronized so that concurrent callers share one holder. Each call tries to fill a missing
     * credential or service, so the returned holder's mService is still null if no tokens are
     * stored.
     */
    public synchronized GoogleDriveService getGoogleDriveService() {
        if (googleDriveService == null) {
            googleDriveService = new GoogleDriveService();
        }
        createDriveServiceIfEmpty();
        return googleDriveService;
    }

    /**
     * Builds a credential only if none exists and stored tokens are present, keyed by the current
     * userId; an IOException leaves it null. The Drive client is built only when a credential
     * exists and no client has been built yet.
     */
    private void createDriveServiceIfEmpty() {
        if (googleDriveService.mCredential == null) {
            TokenResponse tokenResponse = createTokenResponse();

            if (tokenResponse != null) {
                GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), kGoogleClientId, GoogleAPIProvider.kGoogleClientSecret, Arrays.asList("https://www.googleapis.com/auth/drive"))
                        .build();
                try {
                    googleDriveService.mCredential = flow.createAndStoreCredential(tokenResponse, GoogleAPIProvider.userId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (googleDriveService.mService == null && googleDriveService.mCredential != null) {
            googleDriveService.mService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), googleDriveService.mCredential).build();
        }
    }

    /**
     * getUserOAuthInfo refreshes userToken before it is read here, so the access token matches the
     * store; it returns null when the user is not signed in.
     */
    private TokenResponse createTokenResponse() {
        HashMap oauthInfo = getUserOAuthInfo();
        if (oauthInfo == null) {
            return null;
        }

        TokenResponse tokenResponse = new TokenResponse();
        tokenResponse.setAccessToken(GoogleAPIProvider.userToken);
        tokenResponse.setTokenType((String) oauthInfo.get(GoogleAPIProvider.kTokenType));
        tokenResponse.setExpiresInSeconds((Long) oauthInfo.get(GoogleAPIProvider.kExpiresIn));
        tokenResponse.setRefreshToken((String) oauthInfo.get(GoogleAPIProvider.kRefreshToken));

        return tokenResponse;

    }

    /**
     * Inner class, so each holder belongs to the provider instance; its credential and client are
     * filled by createDriveServiceIfEmpty.
     */
    public class GoogleDriveService {
        public Credential mCredential;
        public Drive mService;

        public GoogleDriveService() {

        }

        public void signout() {
            GoogleAPIProvider.signout();
        }


        /**
         * Downloads into a temp file in the app cache and renames it to targetPath. With an empty
         * md5 a successful rename is enough; otherwise the getMD5String result must equal md5
         * exactly, so case and format must match. An IOException or a failed check returns false.
         */
        public boolean downloadFile(String fileId, String md5, String targetPath) {
            if (!getSignStatus()) {
                return false;
            }

            if (fileId == null || fileId.length() <= 0) {
                return false;
            }

            FileOutputStream fr = null;
            try {
                File tempFile = File.createTempFile("gdrive-", null, PurpleRainApp.getLastInstance().getCacheDir());
                fr = new FileOutputStream(tempFile);
                // Uses the Drive client set up by getGoogleDriveService, writing the file's media
                // bytes straight into the temp stream.
                mService.files().get(fileId).executeMediaAndDownloadTo(fr);
                if (TextUtils.isEmpty(md5) && tempFile.renameTo(new File(targetPath))) {
                    return true;
                }
                String fileMd5 = GoogleAPIProvider.this.getMD5String(tempFile.getAbsolutePath());
                if (fileMd5.equals(md5) && tempFile.renameTo(new File(targetPath))) {
                    return true;
                }
                return false;

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                IoUtils.closeSilently(fr);
            }
        }


    }

    /**
     * 判断手机中是否安装有谷歌服务
     */
    public static boolean isGooglePlayServiceAvailable() {
        // Any status other than SUCCESS, such as a service that needs an update, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(PurpleRainApp.getLastInstance().getApplicationContext()) == ConnectionResult.SUCCESS;
    }
}
