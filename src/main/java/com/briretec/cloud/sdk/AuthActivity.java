/*
 * Runs an authorization flow inside a WebView and turns the returned code into tokens. A caller
 * first stores the app key, secret, redirect URI and listeners in static slots through
 * createIntent or setPendingParams, and only then starts the activity. onCreate moves those values
 * into the instance and loads the authorize page. Each URL the page navigates to is checked for an
 * "access_denied" error or for a "code" parameter on the redirect URI. A code is sent to
 * TokenRequestTask, whose result comes back through onTokensReceived or onTokenError; both forward
 * it to the caller's listener and close the activity.
 */
package com.briretec.cloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.briretec.cloud.internal.auth.TokenRequestTask;
import com.briretec.cloud.internal.auth.listener.AuthTokenListener;
import com.briretec.cloud.internal.util.DeviceUtils;
import com.briretec.cloud.internal.util.LogUtil;
import com.briretec.cloud.sdk.exception.CloudAPIException;
import com.briretec.cloud.sdk.listener.ErrorListener;
import com.zalrolix.fptiles.ww.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Activity that contains a WebView and loads the authorization page.
 */
public class AuthActivity extends Activity implements AuthTokenListener {

    // Keys for parameters of interest
    final static private String KEY_CODE = "code";

    /**
     * Static hand-off slots shared by every instance; they hold values only from setPendingParams
     * until the next onCreate copies and clears them.
     */
    private static String pendingAppKey;
    private static String pendingAppSecret;
    private static String pendingRedirectUri;
    private static AuthTokenListener pendingAuthTokenListener;
    private static ErrorListener pendingErrorListener;

    /**
     * Per-instance copies taken in onCreate, so the flow no longer depends on the static slots
     * once it has started.
     */
    private String redirectUri;
    private String appKey;
    private String appSecret;
    private AuthTokenListener authTokenListener;
    private ErrorListener errorListener;

    /**
     * Set once an authorization code is caught; while true, page progress no longer moves or hides
     * the progress bar.
     */
    private boolean codeReceived;

    /**
     * Set the app key and secret before starting the activity
     *
     * @param appKey  The application key
     * @param appSecret  The application secret
     * @param redirectUri  The redirect URI
     */
    public static void setPendingParams(String appKey, String appSecret, String redirectUri, AuthTokenListener authTokenListener, ErrorListener errorListener) {
        // Stores values without checking them; null checks happen in createIntent and in onCreate.
        pendingAppKey = appKey;
        pendingAppSecret = appSecret;
        pendingRedirectUri = redirectUri;
        pendingAuthTokenListener = authTokenListener;
        pendingErrorListener = errorListener;
    }

    /**
     * The Intent carries no extras, because all parameters travel through the static slots.
     * redirectUri and errorListener may be null here; a null redirectUri makes onCreate finish at
     * once.
     */
    public static Intent createIntent(Context context, String appKey, String appSecret, String redirectUri, AuthTokenListener authTokenListener, ErrorListener errorListener){
        if(appKey == null)
            throw new IllegalArgumentException("'appKey' can't be null");
        if(appSecret == null)
            throw new IllegalArgumentException("'appSecret' can't be null");
        if(authTokenListener == null)
            throw new IllegalArgumentException("'authTokenListener' can't be null");

        setPendingParams(appKey, appSecret, redirectUri, authTokenListener, errorListener);

        return new Intent(context, AuthActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Copying must come before the slots are cleared on the next step, or every value would be
        // lost.
        appKey = pendingAppKey;
        appSecret = pendingAppSecret;
        redirectUri = pendingRedirectUri;
        authTokenListener = pendingAuthTokenListener;
        errorListener = pendingErrorListener;
        // The slots are cleared right after copying. An instance recreated for a configuration
        // change finds them filled again by onRetainNonConfigurationInstance.
        setPendingParams(null, null, null, null, null);

        // errorListener may be null (createIntent accepts it): a denial then only closes the page.
        // The encoding-error path calls it directly.
        if (appKey == null || appSecret == null || redirectUri == null) {
            finish();
        } else {
            initWebView();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Refills the static slots from this instance and returns null, so nothing else is carried
        // over to the recreated activity.
        setPendingParams(appKey, appSecret, redirectUri, authTokenListener, errorListener);
        return null;
    }

    private void initWebView() {
        setContentView(R.layout.activity_authorization);
        WebView webView = (WebView) findViewById(R.id.webView);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if(!codeReceived) {
                    // WebView reports progress from 0 to 100 and it is multiplied by 100, so 50
                    // becomes 5000.
                    progressBar.setProgress(newProgress * 100);
                    if (newProgress == 100)
                        progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Verify if the user denied the authorization
                String error = Uri.parse(url).getQueryParameter("error");
                // A denial is reported only through errorListener, when there is one, as
                // REQUEST_DENIED; authTokenListener is not called on this path.
                if (!TextUtils.isEmpty(error) && "access_denied".equalsIgnoreCase(error)) {
                    // Stops the denial page and tears down the WebView before closing; the same
                    // WebView is not used again afterwards.
                    view.stopLoading();
                    LogUtil.e("AuthorizationActivity", "Request denied - User denied the app to access the cloud");
                    if (errorListener != null) {
                        errorListener.onError(new CloudAPIException(CloudAPIException.ErrorCode.REQUEST_DENIED, "Request Denied"));
                    }

                    view.destroy();
                    finish();
                    return false;
                }

                // display progress bar
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);

                // check if we are being redirected to our callback url
                String code = Uri.parse(url).getQueryParameter(KEY_CODE);
                // The redirect is recognised by a code parameter together with the URL containing
                // redirectUri as a substring, not by an exact match.
                if (code != null && url.contains(redirectUri)) {
                    codeReceived = true;

                    // stop loading
                    view.stopLoading();
                    // Progress is set to a fixed 1000 here, and because codeReceived is now true,
                    // later progress events leave the bar alone.
                    progressBar.setProgress(1000);

                    // request tokens
                    requestTokens(code);
                }
                // Returning false lets the WebView go on loading the URL itself; the code path has
                // already called stopLoading.
                return false;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Clears the WebView cache, disk files included, after every finished page.
                view.clearCache(true);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                String error;
                if(!DeviceUtils.isNetworkAvailable(AuthActivity.this)){
                    error = "<HTML><BODY><center><H4>" + AuthActivity.this.getString(R.string.error_message_no_network) + "</H4></center></BODY></HTML>";
                } else{
                    error = "<HTML><BODY><center><H4>" + AuthActivity.this.getString(R.string.error_message_generic) + "</H4></center></BODY></HTML>";
                }

                view.loadData(error, "text/html", "utf-8");
            }
        });

        // Only redirectUri is URL-encoded; appKey and the device ID are appended as they are.
        // prompt=login is part of the query.
        try {
            //Load authentication page with prompt=login
            String urlString = this.getString(R.string.BRIRETEC_SERVER_URL) +
                    "/cloud/1/oauth2/authorize?prompt=login&response_type=code&redirect_uri=" +
                    URLEncoder.encode(redirectUri, "UTF-8") +
                    "&client_id=" + appKey +
                    "&deviceid=" + DeviceUtils.getDeviceId(this);

            // The user agent is set just after loadUrl is called, on the same settings object.
            webView.loadUrl(urlString);
            //Build userAgent and set UserAgentString
            String userAgent = buildUserAgent();
            webView.getSettings().setUserAgentString(userAgent);
            LogUtil.d("AuthorizationActivity", "Loading authorization page...");
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        } catch (UnsupportedEncodingException e) {
            // should never happen
           LogUtil.e("AuthorizationActivity", "UnsupportedEncodingException: " + e);
            errorListener.onError(new CloudAPIException(CloudAPIException.ErrorCode.ERROR_NETWORK, e));
        }
    }

    private void requestTokens(String code){
        LogUtil.d("AuthorizationActivity", "Retrieving tokens");

        // The activity is passed twice, as the Context and as the listener that receives the
        // result.
        TokenRequestTask authRequest = new TokenRequestTask(code, appKey, appSecret, redirectUri, this, this);
        authRequest.execute();
    }

    @Override
    public void onTokensReceived(String accessToken, String accessSecret) {
        // Resets the flag before the result is forwarded and the activity closes.
        codeReceived = false;
        authTokenListener.onTokensReceived(accessToken, accessSecret);
        finish();
    }

    @Override
    public void onTokenError(CloudAPIException err) {
        // Errors from the token request go to authTokenListener, not errorListener; codeReceived
        // stays set.
        authTokenListener.onTokenError(err);
        finish();
    }

    /*
     * User-Agent Header:
     * appName(appVersion;Android;osVersion;deviceId;model;manufacturer)/VerizonCloudAPI(appKey;Android;1.10)
     */
    private String buildUserAgent(){
        String appName = "";
        String appVersion = "";
        String selectedValue = "";
        String deviceId;
        String model;
        String manufacturer;

        try {
            ApplicationInfo applicationInfo = getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // A labelRes of 0 means the label is stored as nonLocalizedLabel; if that is also
            // null, toString throws, the catch below runs, and appName stays "".
            appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
        }catch(Exception e){
            LogUtil.d("AuthorizationActivity", "app name could not be retrieved");
        }

        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

            // versionName can be null, so it is replaced with "" to keep the literal "null" out of
            // the header.
            if(appVersion == null)
                appVersion = "";

        }catch(Exception e){
            LogUtil.d("AuthorizationActivity", "app version could not be retrieved");
        }

        selectedValue = Build.VERSION.RELEASE;
        if(selectedValue == null)
            selectedValue = "";
        deviceId = DeviceUtils.getDeviceId(this);
        if(deviceId == null)
            deviceId = "";
        model = Build.MODEL;
        if(model == null)
            model = "";
        manufacturer = Build.MANUFACTURER;
        if(manufacturer == null)
            manufacturer = "";

        return appName+ "("+appVersion+";Android;"+selectedValue+";"+deviceId+";"+model+";"+
                manufacturer + ")/VerizonCloudAPI("+appKey+";Android;1.10)";
    }
}
