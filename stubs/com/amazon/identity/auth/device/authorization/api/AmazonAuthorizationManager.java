// Stand-in for Login with Amazon (not served by any registry). There is no Amazon sign-in here: authorize() signs in
// the one local account of this machine at once and keeps a token in the app's preferences ("lwa_standin");
// clearAuthorizationState() signs it out. Answers arrive on a background thread, as the SDK's do.
package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.shared.APIListener;

import java.util.UUID;

public class AmazonAuthorizationManager {
    private static final String PREFS = "lwa_standin";
    private static final String KEY_TOKEN = "token";
    static final String LOCAL_NAME = "Local user";
    static final String LOCAL_EMAIL = "local.user@localhost";

    private final Context context;

    public AmazonAuthorizationManager(Context context, Bundle options) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The token of the signed-in account, null when signed out. */
    public String currentToken() {
        return prefs().getString(KEY_TOKEN, null);
    }

    public void authorize(String[] scopes, Bundle options, final AuthorizationListener listener) {
        final String token = "Atza|" + UUID.randomUUID();
        prefs().edit().putString(KEY_TOKEN, token).commit();
        answer(() -> {
            Bundle b = new Bundle();
            b.putString(AuthzConstants.BUNDLE_KEY.TOKEN.val, token);
            listener.onSuccess(b);
        });
    }

    public void getToken(String[] scopes, final APIListener listener) {
        final String token = currentToken();
        answer(() -> {
            Bundle b = new Bundle();
            b.putString(AuthzConstants.BUNDLE_KEY.TOKEN.val, token);
            listener.onSuccess(b);
        });
    }

    public void getProfile(final APIListener listener) {
        final boolean signedIn = currentToken() != null;
        answer(() -> {
            if (!signedIn) {
                listener.onError(new AuthError("not signed in"));
                return;
            }
            Bundle profile = new Bundle();
            profile.putString(AuthzConstants.PROFILE_KEY.NAME.val, LOCAL_NAME);
            profile.putString(AuthzConstants.PROFILE_KEY.EMAIL.val, LOCAL_EMAIL);
            Bundle b = new Bundle();
            b.putBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val, profile);
            listener.onSuccess(b);
        });
    }

    public void clearAuthorizationState(final APIListener listener) {
        prefs().edit().remove(KEY_TOKEN).commit();
        answer(() -> listener.onSuccess(new Bundle()));
    }

    private static void answer(Runnable r) {
        new Thread(r, "lwa-standin").start();
    }
}
