/*
 * Keeps the cloud session in a private SharedPreferences file and sends JSON requests to the cloud
 * server through the static call method. authorize starts the sign-in activity and, once tokens
 * arrive, stores them before telling the caller. getMetadata and createShare read the stored
 * access token through token, which fails with USER_UNAUTHORIZED when none is stored, and send it
 * as a bearer header. call does blocking network I/O, so the methods that use it belong off the
 * main thread. logout erases the stored tokens.
 */
package com.briretec.cloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.briretec.cloud.internal.auth.listener.AuthTokenListener;
import com.briretec.cloud.sdk.exception.CloudAPIException;
import com.briretec.cloud.sdk.listener.AuthorizationListener;
import com.briretec.cloud.sdk.model.MediaMetadata;
import com.briretec.cloud.sdk.model.MetadataList;
import com.briretec.cloud.sdk.model.Share;
import com.briretec.cloud.sdk.model.ShareItem;
import com.briretec.cloud.sdk.model.SortKey;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the cloud: signs the user in (AuthActivity), keeps the tokens in the app's preferences
 * and asks the cloud server for folder listings and shares. The server is the one the setting
 * R.string.BRIRETEC_SERVER_URL names; requests carry the access token as a bearer token.
 */
public class CloudAPI {
    private static final String PREFS = "briretec_cloud";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_ACCESS_SECRET = "access_secret";

    private final String appKey;
    private final String appSecret;
    private final String redirectUri;

    public CloudAPI(String appKey, String appSecret, String redirectUri) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.redirectUri = redirectUri;
    }

    private static SharedPreferences prefs(Context context) {
        // Always uses the application context's preferences, so activity and service contexts read
        // and write the same file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean hasAuthorization(Context context) {
        // Signed in means an access token is stored; a null context counts as not signed in.
        return context != null && prefs(context).getString(KEY_ACCESS_TOKEN, null) != null;
    }

    /** Opens the sign-in page; the listener hears the result once the tokens are stored. */
    public void authorize(final Activity activity, final AuthorizationListener listener) {
        // The token callback keeps only the application context, which outlives the sign-in
        // activity.
        final Context app = activity.getApplicationContext();
        activity.startActivity(AuthActivity.createIntent(activity, appKey, appSecret, redirectUri, new AuthTokenListener() {
            @Override
            public void onTokensReceived(String accessToken, String accessSecret) {
                // commit writes synchronously, so hasAuthorization already returns true when
                // onSuccess runs.
                prefs(app).edit().putString(KEY_ACCESS_TOKEN, accessToken).putString(KEY_ACCESS_SECRET, accessSecret).commit();
                listener.onSuccess();
            }

            @Override
            public void onTokenError(CloudAPIException err) {
                listener.onError(err);
            }
        }, listener));
    }

    public void logout(Context context) {
        // Clears the whole preferences file, which removes both tokens.
        prefs(context).edit().clear().commit();
    }

    /**
     * One page of the items in the folder at path (page counts from 1). mediaType keeps only one
     * kind ("image", "video"...; null for all), includeDeleted also lists items in the trash.
     */
    public MetadataList<MediaMetadata> getMetadata(Context context, String path, SortKey sortKey, int page, int count,
                                                   String mediaType, boolean includeDeleted) {
        // For example, page 2, count 50, SortKey.NAME, no type and no trash give a query ending in
        // sort=name&page=2&count=50&deleted=false, with the path parameter encoded before them.
        Uri.Builder uri = Uri.parse(context.getString(R.string.BRIRETEC_SERVER_URL) + "/cloud/1/metadata").buildUpon()
                .appendQueryParameter("path", path)
                .appendQueryParameter("sort", sortKey.value)
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("count", String.valueOf(count))
                .appendQueryParameter("deleted", String.valueOf(includeDeleted));
        if (mediaType != null) {
            uri.appendQueryParameter("type", mediaType);
        }
        // An answer with no "items" array yields an empty list, not an error.
        JSONArray items = call("GET", uri.build().toString(), token(context), null, null).optJSONArray("items");
        List<MediaMetadata> list = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            list.add(new MediaMetadata(items.optJSONObject(i)));
        }
        return new MetadataList<>(list);
    }

    /** Shares the files under the name given; expiryDays 0 keeps the share until it is removed. */
    public Share createShare(Context context, String name, int expiryDays, List<ShareItem> items) {
        try {
            JSONArray files = new JSONArray();
            for (ShareItem item : items) {
                files.put(new JSONObject().put("name", item.getName()).put("location", item.getLocation()).put("size", item.getSize()));
            }
            JSONObject body = new JSONObject().put("name", name).put("expiryDays", expiryDays).put("items", files);
            JSONObject answer = call("POST", context.getString(R.string.BRIRETEC_SERVER_URL) + "/cloud/1/shares",
                    token(context), "application/json", body.toString());
            // A missing publicInviteKey gives a Share with an empty key, because optString
            // defaults to an empty string.
            return new Share(answer.optString("publicInviteKey"));
        } catch (JSONException e) {
            // JSONObject.put declares JSONException, so building the body is wrapped and any such
            // failure becomes ERROR_GENERIC.
            throw new CloudAPIException(CloudAPIException.ErrorCode.ERROR_GENERIC, e);
        }
    }

    private static String token(Context context) {
        String token = prefs(context).getString(KEY_ACCESS_TOKEN, null);
        if (token == null) {
            throw new CloudAPIException(CloudAPIException.ErrorCode.USER_UNAUTHORIZED, "not signed in");
        }
        return token;
    }

    /**
     * One request to the cloud server, answered with its JSON. 401 is USER_UNAUTHORIZED, other
     * HTTP errors ERROR_HTTP_CODE, no connection ERROR_NETWORK.
     */
    public static JSONObject call(String method, String url, String bearer, String contentType, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // Waits up to 15 seconds to connect and 30 seconds between reads. A timeout is an
            // IOException, so it becomes ERROR_NETWORK.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (bearer != null) {
                conn.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            // Only requests with a body switch to output mode and set the content type; GET calls
            // pass null for both.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int status = conn.getResponseCode();
            // 401 is checked before the general status test, so a rejected token gets its own
            // error code.
            if (status == 401) {
                throw new CloudAPIException(CloudAPIException.ErrorCode.USER_UNAUTHORIZED, status, conn.getResponseMessage());
            }
            // Any status from 300 up, such as 404 or 500, becomes an HTTP error carrying the
            // status and the reason phrase.
            if (status >= 300) {
                throw new CloudAPIException(CloudAPIException.ErrorCode.ERROR_HTTP_CODE, status, conn.getResponseMessage());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole response into memory. An empty body, as with 204, fails JSON
                // parsing and becomes ERROR_GENERIC.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                return new JSONObject(text.toString("UTF-8"));
            }
        } catch (IOException e) {
            throw new CloudAPIException(CloudAPIException.ErrorCode.ERROR_NETWORK, e);
        } catch (JSONException e) {
            throw new CloudAPIException(CloudAPIException.ErrorCode.ERROR_GENERIC, e);
        } finally {
            if (conn != null) {
                // Runs on every path, thrown CloudAPIExceptions included, so the connection is
                // always released.
                conn.disconnect();
            }
        }
    }
}
