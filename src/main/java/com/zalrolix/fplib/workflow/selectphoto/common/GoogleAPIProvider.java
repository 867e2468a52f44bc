package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleRefreshTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.zalrolix.fplib.FPLibManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The Google account behind Google Photos and Google Drive: sign-in through Google Sign-In (a
 * server auth code exchanged for OAuth tokens), the stored tokens and their refresh, and the Drive
 * client built on them. Tokens live in the "google_account_pref" preferences.
 */
public class GoogleAPIProvider {
    private static final String TAG = "GoogleAPIProvider";
    private static final String kGooglePrefName = "google_account_pref";
    private static final String kAccessToken = "access_token";
    private static final String kRefreshToken = "refresh_token";
    private static final String kExpiresAt = "expires_at";
    private static final String kUserID = "id";
    private static final String kUserName = "name";
    private static final String kGoogleRedirectURL = "";
    public static final int RC_SIGN_IN = 291;

    public static String kGoogleClientId;
    private static String kGoogleClientSecret;
    private static String kAppName;

    private static GoogleAPIProvider instance;
    private final HttpTransport transport = new NetHttpTransport();
    private GoogleDriveService googleDriveService;

    private GoogleAPIProvider() {
    }

    /** Called once by FPLibManager.init with the app's Google console settings. */
    public static void init(String clientId, String clientSecret, String appName) {
        kGoogleClientId = clientId;
        kGoogleClientSecret = clientSecret;
        kAppName = appName;
    }

    public static synchronized GoogleAPIProvider getInstance() {
        if (instance == null)
            instance = new GoogleAPIProvider();
        return instance;
    }

    /** Drive and Google Photos, read by the pickers. */
    public static Scope[] getGoogleScopes() {
        return new Scope[]{new Scope("https://www.googleapis.com/auth/drive"),
                new Scope("https://www.googleapis.com/auth/photoslibrary.readonly")};
    }

    private static SharedPreferences prefs() {
        return FPLibManager.getInstance().getContext().getSharedPreferences(kGooglePrefName, Context.MODE_PRIVATE);
    }

    public String getUserId() {
        return prefs().getString(kUserID, null);
    }

    public String getUserToken() {
        return prefs().getString(kAccessToken, null);
    }

    /** Signed in means an access token and a user id are stored; their expiry is not checked. */
    public static boolean getSignStatus() {
        return !TextUtils.isEmpty(prefs().getString(kAccessToken, null)) && !TextUtils.isEmpty(prefs().getString(kUserID, null));
    }

    public boolean isTokenValid() {
        return !TextUtils.isEmpty(getUserToken()) && System.currentTimeMillis() < prefs().getLong(kExpiresAt, 0);
    }

    /** Blocking: trades the stored refresh token for a new access token. */
    public boolean refreshToken() {
        String refreshToken = prefs().getString(kRefreshToken, null);
        if (TextUtils.isEmpty(refreshToken))
            return false;
        try {
            GoogleTokenResponse response = new GoogleRefreshTokenRequest(transport, GsonFactory.getDefaultInstance(),
                    refreshToken, kGoogleClientId, kGoogleClientSecret).execute();
            saveToken(response);
            return true;
        } catch (IOException e) {
            ScreenLog.error(TAG, "refreshToken: " + e);
            return false;
        }
    }

    public void generateNewAccessToken() {
        refreshToken();
    }

    /** Forgets the stored account, so the next page view asks for a sign-in again. */
    public static void resetLoginStatus() {
        prefs().edit().clear().commit();
        getInstance().googleDriveService = null;
    }

    private static GoogleSignInClient signInClient(Context context) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode(kGoogleClientId, true)
                .requestScopes(getGoogleScopes()[0], getGoogleScopes()[1])
                .build();
        return GoogleSignIn.getClient(context, options);
    }

    /** Opens the Google sign-in; the result comes back to fragment's onActivityResult with RC_SIGN_IN. */
    public void startGoogleSignIn(Fragment fragment) {
        fragment.startActivityForResult(signInClient(fragment.requireContext()).getSignInIntent(), RC_SIGN_IN);
    }

    /** The result of a sign-in started here: exchanges the auth code and tells receiver how it went. */
    public void handleGoogleSignInResult(int requestCode, Intent data, final IGalleryReceiver receiver) {
        if (requestCode != RC_SIGN_IN)
            return;
        final GoogleSignInAccount account = signedInAccount(data);
        if (account == null) {
            receiver.loginFailed();
            return;
        }
        new Thread(() -> {
            final boolean ok = exchangeCode(account);
            FPLibManager.getInstance().post(() -> {
                if (ok)
                    receiver.loginSuccess();
                else
                    receiver.loginFailed();
            });
        }).start();
    }

    /** The result of the app's own Google sign-in (GoogleLoginHelper): keeps its tokens for the pickers. */
    public void handleGoogleSignAccount(int requestCode, Intent data) {
        final GoogleSignInAccount account = signedInAccount(data);
        if (account != null)
            new Thread(() -> exchangeCode(account)).start();
    }

    private static GoogleSignInAccount signedInAccount(Intent data) {
        try {
            return GoogleSignIn.getSignedInAccountFromIntent(data).getResult(com.google.android.gms.common.api.ApiException.class);
        } catch (Exception e) {
            ScreenLog.error(TAG, "sign-in failed: " + e);
            return null;
        }
    }

    private boolean exchangeCode(GoogleSignInAccount account) {
        if (TextUtils.isEmpty(account.getServerAuthCode()))
            return false;
        try {
            GoogleTokenResponse response = new GoogleAuthorizationCodeTokenRequest(transport, GsonFactory.getDefaultInstance(),
                    kGoogleClientId, kGoogleClientSecret, account.getServerAuthCode(), kGoogleRedirectURL).execute();
            saveToken(response);
            prefs().edit().putString(kUserID, account.getId()).putString(kUserName, account.getDisplayName()).commit();
            return true;
        } catch (IOException e) {
            ScreenLog.error(TAG, "token exchange failed: " + e);
            return false;
        }
    }

    private void saveToken(GoogleTokenResponse response) {
        SharedPreferences.Editor edit = prefs().edit().putString(kAccessToken, response.getAccessToken());
        if (response.getRefreshToken() != null)
            edit.putString(kRefreshToken, response.getRefreshToken());
        Long expiresIn = response.getExpiresInSeconds();
        edit.putLong(kExpiresAt, System.currentTimeMillis() + (expiresIn == null ? 3600 : expiresIn) * 1000);
        edit.commit();
        googleDriveService = null;
    }

    /** Signs out of the Google account used by the pickers (settings' photo-source sign-out). */
    public static void signout(Fragment fragment) {
        if (!getSignStatus())
            return;
        resetLoginStatus();
        if (fragment != null && fragment.getContext() != null)
            signInClient(fragment.getContext()).signOut();
    }

    /** The Drive client of the signed-in account; its mService stays null while signed out. */
    public synchronized GoogleDriveService getGoogleDriveService() {
        if (googleDriveService == null)
            googleDriveService = new GoogleDriveService();
        if (googleDriveService.mService == null && getSignStatus()) {
            googleDriveService.mService = new Drive.Builder(transport, GsonFactory.getDefaultInstance(),
                    request -> request.getHeaders().setAuthorization("Bearer " + getUserToken()))
                    .setApplicationName(kAppName).build();
        }
        return googleDriveService;
    }

    public class GoogleDriveService {
        public Drive mService;

        public void signout() {
            resetLoginStatus();
        }

        /**
         * Downloads file fileId to targetPath. When md5 is given, the file is kept only if its MD5
         * matches.
         */
        public boolean downloadFile(String fileId, String md5, String targetPath) {
            if (!getSignStatus() || mService == null || TextUtils.isEmpty(fileId))
                return false;
            try {
                File tempFile = File.createTempFile("gdrive-", null, FPLibManager.getInstance().getContext().getCacheDir());
                try (FileOutputStream out = new FileOutputStream(tempFile)) {
                    mService.files().get(fileId).executeMediaAndDownloadTo(out);
                }
                if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(HashUtils.getFileHash(tempFile.getAbsolutePath()))) {
                    tempFile.delete();
                    return false;
                }
                return tempFile.renameTo(new File(targetPath));
            } catch (IOException e) {
                ScreenLog.error(TAG, "downloadFile: " + e);
                return false;
            }
        }
    }
}
