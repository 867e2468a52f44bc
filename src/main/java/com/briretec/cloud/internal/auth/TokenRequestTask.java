/*
 * Builds a form-encoded authorization-code grant and posts it on a background thread to the token
 * endpoint of the server named by R.string.BRIRETEC_SERVER_URL. It then reports the outcome to the
 * AuthTokenListener on the main thread. A failed request travels as the task result rather than as
 * a thrown exception, and onPostExecute tells it apart from a JSON answer.
 */
package com.briretec.cloud.internal.auth;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.briretec.cloud.internal.auth.listener.AuthTokenListener;
import com.briretec.cloud.sdk.CloudAPI;
import com.briretec.cloud.sdk.exception.CloudAPIException;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONObject;

/**
 * Exchanges the authorization code of the sign-in page for the access token and its secret
 * (OAuth 2 token request to the cloud server), off the main thread.
 */
public class TokenRequestTask extends AsyncTask<Void, Void, Object> {
    private final String code;
    private final String appKey;
    private final String appSecret;
    private final String redirectUri;
    private final String serverUrl;
    private final AuthTokenListener listener;

    public TokenRequestTask(String code, String appKey, String appSecret, String redirectUri, Context context, AuthTokenListener listener) {
        this.code = code;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.redirectUri = redirectUri;
        // The URL is read here, so the task keeps no reference to the Context.
        this.serverUrl = context.getString(R.string.BRIRETEC_SERVER_URL);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        // A Uri.Builder holding only query parameters yields the percent-encoded
        // "grant_type=authorization_code&code=...&redirect_uri=..." string that is sent as the
        // POST body.
        String form = new Uri.Builder()
                .appendQueryParameter("grant_type", "authorization_code")
                .appendQueryParameter("code", code)
                .appendQueryParameter("client_id", appKey)
                .appendQueryParameter("client_secret", appSecret)
                .appendQueryParameter("redirect_uri", redirectUri)
                .build().getEncodedQuery();
        try {
            return CloudAPI.call("POST", serverUrl + "/cloud/1/oauth2/token", null, "application/x-www-form-urlencoded", form);
        } catch (CloudAPIException e) {
            // AsyncTask cannot pass a thrown exception on to onPostExecute, so the exception is
            // returned as the result instead.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof CloudAPIException) {
            listener.onTokenError((CloudAPIException) result);
            return;
        }
        JSONObject json = (JSONObject) result;
        String accessToken = json.optString("access_token", null);
        // An answer without access_token becomes ERROR_INVALID_LOGIN. Otherwise the refresh_token
        // value, or null, goes as the second argument.
        if (accessToken == null) {
            listener.onTokenError(new CloudAPIException(CloudAPIException.ErrorCode.ERROR_INVALID_LOGIN, "no access token"));
        } else {
            listener.onTokensReceived(accessToken, json.optString("refresh_token", null));
        }
    }
}
