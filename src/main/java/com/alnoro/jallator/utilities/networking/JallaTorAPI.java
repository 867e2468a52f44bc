/*
 * Wraps the app's JSON-over-HTTP server API: most public methods build a query map and a form map,
 * and many also add the stored session key. The query map carries the device, app, version,
 * current screen and the endpoint name in _method. The maps then go to one of a few senders.
 * Asynchronous senders enqueue Retrofit calls whose outcomes reach APICallBack, which turns the
 * server's result flag into onSuccess or onFailed, while synchronous senders block and return the
 * JSON. File uploads run through a multipart uploader on a background queue and report on the main
 * queue, falling back to a Retrofit upload when the queue refuses the task. One shared instance
 * holds a 30-second and a 600-second service and is rebuilt when the country changes.
 */
package com.alnoro.jallator.utilities.networking;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.network.interceptor.AppContextInterceptor;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.AppSettings;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.Preference;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Retrofit;

public class JallaTorAPI {
    /**
     * The shared instance handed out by getsInstance; it is replaced whenever the country it was
     * built for no longer matches AppResources.getCountry().
     */
    private static JallaTorAPI instance;
    /**
     * Form field name under which getPrice attaches its optional file.
     */
    private static String fileDataKey = "Filedata";
    /**
     * Country captured when this instance is built; getsInstance compares it with the current
     * country to decide whether a rebuild is needed, because both services below are created once
     * per instance.
     */
    private String country = AppResources.getCountry();
    /**
     * Service on a client with 30-second connect, read and write timeouts; used by postAsync,
     * postWithOptionIds, inviteAndEarnSync and getCountryFromServer.
     */
    private IJallaTorService shortTimeoutService;
    /**
     * Service on a client with 600-second timeouts, used by the blocking senders, the Retrofit
     * upload path and getContentFromUrl, where a request may take a long time.
     */
    private IJallaTorService longTimeoutService;

    /**
     * Retrofit callback that folds every outcome into the two abstract methods: HTTP errors,
     * transport errors, a null body and a false result flag all end in onFailed, and only a body
     * whose result flag is true reaches onSuccess.
     */
    public static abstract class APICallBack implements Callback<JSONObject> {
        public abstract void onFailed(JSONObject jSONObject);

        public abstract void onSuccess(JSONObject jSONObject);

        @Override
        public void onResponse(Call<JSONObject> call, retrofit2.Response<JSONObject> response) {
            // Non-2xx responses have no parsed body here, so they go straight to the generic
            // error.
            if (response.isSuccessful()) {
                try {
                    JSONObject json = response.body();
                    // JsonConvertFactory returns null when the body is not valid JSON, and that
                    // case arrives here.
                    if (json == null) {
                        handleError();
                    } else if (json.optBoolean(HttpHelper.KEY_RESULT)) {
                        // An exception thrown by onSuccess is printed and swallowed here, so it
                        // does not also trigger onFailed.
                        try {
                            onSuccess(json);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Error code 3 means the session key has expired
                        if (json.optInt("error") == 3) {
                            // Receivers registered on the local broadcast manager for
                            // HttpHelper.KEY_SESSION_EXPIRED get this intent, with the server's
                            // email as an extra only when the response has a non-null email.
                            Intent intent = new Intent(HttpHelper.KEY_SESSION_EXPIRED);
                            if (!json.isNull("email")) {
                                intent.putExtra("email", json.optString("email"));
                            }
                            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
                        }
                        // onFailed still runs after the broadcast, so the caller sees the failed
                        // JSON whether or not the session expired.
                        onFailed(json);
                    }
                } catch (Exception e2) {
                    // Any exception in the branches above lands here, including one thrown by
                    // onFailed or by sending the broadcast. In that case onFailed is called again
                    // with the generic error object, so it can run twice for one response.
                    handleError();
                }
            } else {
                handleError();
            }
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            // Retrofit reports transport errors, timeouts, cancellation and IOExceptions raised
            // while converting the body here, and all of them become the generic error.
            handleError();
        }

        private void handleError() {
            // Replaces the missing or unusable response with the object built by
            // HttpHelper.handleJsonException, so onFailed receives that object rather than a
            // server reply.
            onFailed(HttpHelper.handleJsonException());
        }
    }

    /**
     * Converter factory installed on both services; it answers for every declared return type and
     * parses the whole body text into a JSONObject.
     */
    public static class JsonConvertFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, JSONObject> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            return new Converter<ResponseBody, JSONObject>() {
                @Override
                public JSONObject convert(ResponseBody responseBody) throws IOException {
                    try {
                        // string() reads the entire body into memory; an IOException from that
                        // read is not caught here and propagates to Retrofit.
                        return new JSONObject(responseBody.string());
                    } catch (JSONException e) {
                        ErrorLog.error(e.getLocalizedMessage());
                        // A null result reaches APICallBack as a null body and becomes onFailed
                        // there; the blocking senders pass it back to their callers as null.
                        return null;
                    }
                }
            };
        }
    }

    /**
     * SSLSocketFactory wrapper that forwards every socket creation to the delegate and then limits
     * each SSL socket to TLS 1.2 alone; only enableTls12OnPreLollipop installs it.
     */
    public static class Tls12SocketFactory extends SSLSocketFactory {
        private static final String[] TLS_V12_ONLY = new String[]{"TLSv1.2"};
        /**
         * Factory that actually creates the sockets; every method of this class forwards to it.
         */
        final SSLSocketFactory delegate;

        public Tls12SocketFactory(SSLSocketFactory base) {
            this.delegate = base;
        }

        public String[] getDefaultCipherSuites() {
            return this.delegate.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return this.delegate.getSupportedCipherSuites();
        }

        /**
         * Layers SSL over an existing socket s; the layered socket is restricted the same way as
         * freshly opened ones.
         */
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return patch(this.delegate.createSocket(s, host, port, autoClose));
        }

        public Socket createSocket(String host, int port) throws IOException {
            return patch(this.delegate.createSocket(host, port));
        }

        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return patch(this.delegate.createSocket(host, port, localHost, localPort));
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            return patch(this.delegate.createSocket(host, port));
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return patch(this.delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Non-SSL sockets are returned unchanged. SSL sockets have their enabled protocol list
         * replaced outright, so any other protocol the delegate enabled by default is switched
         * off.
         */
        private Socket patch(Socket s) {
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).setEnabledProtocols(TLS_V12_ONLY);
            }
            return s;
        }
    }

    /**
     * Only API levels 16 to 20 are changed, because those Android releases support TLS 1.2 but do
     * not enable it by default. For example, an SDK 19 device gets the patched factory and specs,
     * while SDK 15 or SDK 21 and above get the builder back untouched.
     */
    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT >= 21) {
            return client;
        }
        try {
            // A TLSv1.2 SSLContext initialised with nulls, so it uses the platform's default key
            // managers, trust managers and random source.
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, null);
            client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));
            // OkHttp tries connection specs in list order: first the modern spec narrowed to TLS
            // 1.2 only, then the broader compatible spec, then cleartext so plain HTTP URLs remain
            // allowed.
            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(new TlsVersion[]{TlsVersion.TLS_1_2}).build();
            List<ConnectionSpec> specs = new ArrayList();
            specs.add(cs);
            specs.add(ConnectionSpec.COMPATIBLE_TLS);
            specs.add(ConnectionSpec.CLEARTEXT);
            client.connectionSpecs(specs);
            return client;
        } catch (Exception exc) {
            exc.printStackTrace();
            DebugLog.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            return client;
        }
    }

    /**
     * Returns the shared instance, building one on first use or when the country has changed since
     * the current one was built. Callers that already hold the old instance keep using it.
     */
    public static synchronized JallaTorAPI getsInstance() {
        JallaTorAPI jallaTorAPI;
        synchronized (JallaTorAPI.class) {
            if (instance != null) {
                // A country switch also rereads the server base URL, because createService reads
                // it only while an instance is being constructed.
                if (!instance.country.equals(AppResources.getCountry())) {
                    instance = new JallaTorAPI();
                }
                jallaTorAPI = instance;
            } else {
                instance = new JallaTorAPI();
                jallaTorAPI = instance;
            }
        }
        return jallaTorAPI;
    }

    /**
     * Private, so instances come only from getsInstance. Both services get the same two
     * interceptors and converter and differ only in their timeouts.
     */
    private JallaTorAPI() {
        Interceptor userAgentInterceptor = new Interceptor() {
            public Response intercept(Interceptor.Chain chain) throws IOException {
                // Adds a User-Agent header, made of a fixed product token followed by
                // HttpHelper.getVersionName(), to every request either service sends.
                return chain.proceed(chain.request().newBuilder().addHeader("User-Agent", "FREEPRINT Android/" + HttpHelper.getVersionName()).build());
            }
        };
        // Interceptors run in the order they were added, User-Agent first and then the app-context
        // interceptor. The TLS patch is applied to the builder before build().
        this.shortTimeoutService = createService(enableTls12OnPreLollipop(new OkHttpClient.Builder().addInterceptor(userAgentInterceptor).addInterceptor(new AppContextInterceptor(PurpleRainApp.getLastInstance())).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS)).build());
        this.longTimeoutService = createService(enableTls12OnPreLollipop(new OkHttpClient.Builder().addInterceptor(userAgentInterceptor).addInterceptor(new AppContextInterceptor(PurpleRainApp.getLastInstance())).connectTimeout(600, TimeUnit.SECONDS).readTimeout(600, TimeUnit.SECONDS).writeTimeout(600, TimeUnit.SECONDS)).build());
    }

    /**
     * The base URL from Preference.urlServer(true) is read once here, so a later change to it
     * needs a new JallaTorAPI.
     */
    private IJallaTorService createService(OkHttpClient httpClient) {
        return new Retrofit.Builder().addConverterFactory(new JsonConvertFactory()).client(httpClient).baseUrl(Preference.urlServer(true)).build().create(IJallaTorService.class);
    }

    /**
     * Builds the base query parameters for every endpoint: install id, client id, version code and
     * the simple class name of the last activity. When no activity is known, _screen holds the
     * literal text null. A new map is made on each call, so callers may add to it freely.
     */
    public static HashMap<String, String> getQueryMap() {
        HashMap<String, String> queryMap = new HashMap();
        queryMap.put("_device", Preference.getInstallID());
        queryMap.put("_app", Preference.getClientID());
        queryMap.put("_full_version", Preference.getVersionCode());
        Activity activity = FBYActivity.getLastPossibleActivity();
        if (activity != null) {
            queryMap.put("_screen", activity.getClass().getSimpleName());
        } else {
            queryMap.put("_screen", "null");
        }
        return queryMap;
    }

    /**
     * Returns null for a null or empty method name; otherwise it returns the base query map plus
     * _method. For example, a method name of x yields the four base keys plus _method=x.
     */
    public static HashMap<String, String> getMethodNameQueryMap(String methodName) {
        if (TextUtils.isEmpty(methodName)) {
            return null;
        }
        HashMap<String, String> queryMap = getQueryMap();
        queryMap.put("_method", methodName);
        return queryMap;
    }

    /**
     * Puts the stored session key under Preference.sessionKey only when one exists, and leaves the
     * map as it is for logged-out users. Callers pass the map they go on to send, which is usually
     * the form map and sometimes the query map.
     */
    public static void addSessionKeyIfHave(HashMap<String, String> postMap) {
        if (!TextUtils.isEmpty(Account.getSessionKey())) {
            if (postMap == null) {
                postMap = new HashMap();
            }
            postMap.put(Preference.sessionKey, Account.getSessionKey());
        }
    }

    /**
     * Same flow as postAsync, but it also sends the optionIds list through
     * postRequest_withOptionIDs on the short-timeout service.
     */
    private void postWithOptionIds(HashMap<String, String> queryMap, HashMap<String, String> postMap, ArrayList<String> optionIds, APICallBack callBack) {
        if (TextUtils.isEmpty(AppSettings.sharedManager().LoadCurrentCountry())) {
            if (callBack != null) {
                callBack.onFailed(HttpHelper.handleJsonException());
            }
            return;
        }
        try {
            Call<JSONObject> call = this.shortTimeoutService.postRequest_withOptionIDs(queryMap, postMap, optionIds);
            if (call != null) {
                if (callBack == null) {
                    callBack = new APICallBack() {
                        public void onFailed(JSONObject object) {
                        }

                        public void onSuccess(JSONObject object) {
                        }
                    };
                }
                call.enqueue(callBack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Main asynchronous sender. With no stored current country it fails at once: onFailed runs
     * synchronously on the calling thread and nothing is sent. Otherwise the call runs on
     * Retrofit's executor and the callback receives the outcome later.
     */
    private void postAsync(HashMap<String, String> queryMap, HashMap<String, String> postMap, APICallBack callBack) {
        if (TextUtils.isEmpty(AppSettings.sharedManager().LoadCurrentCountry())) {
            if (callBack != null) {
                callBack.onFailed(HttpHelper.handleJsonException());
            }
            return;
        }
        try {
            Call<JSONObject> call = this.shortTimeoutService.postRequest(queryMap, postMap);
            if (call != null) {
                // A null callback is replaced by one that ignores both outcomes, so the request is
                // still sent and APICallBack's session-expiry broadcast still fires.
                if (callBack == null) {
                    callBack = new APICallBack() {
                        public void onFailed(JSONObject object) {
                        }

                        public void onSuccess(JSONObject object) {
                        }
                    };
                }
                call.enqueue(callBack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking sender on the long-timeout service, so it has to run off the main thread. It
     * returns the generic error when no country is stored or an IOException occurs. It returns
     * null when the service gives no call, or when the body is null, as for non-2xx responses and
     * unparsable JSON. Only IOException is caught.
     */
    private JSONObject postSync(HashMap<String, String> queryMap, HashMap<String, String> postMap) {
        JSONObject result = null;
        if (TextUtils.isEmpty(AppSettings.sharedManager().LoadCurrentCountry())) {
            return HttpHelper.handleJsonException();
        }
        try {
            Call<JSONObject> call = this.longTimeoutService.postRequestSync(queryMap, postMap);
            if (call != null) {
                result = call.execute().body();
            }
        } catch (IOException e) {
            ErrorLog.error(e.getLocalizedMessage());
            result = HttpHelper.handleJsonException();
        }
        return result;
    }

    /**
     * Same as postSync, except that urlString is passed to the postRequestSync overload together
     * with the two maps.
     */
    private JSONObject postSyncToUrl(String urlString, HashMap<String, String> queryMap, HashMap<String, String> postMap) {
        JSONObject result = null;
        if (TextUtils.isEmpty(AppSettings.sharedManager().LoadCurrentCountry())) {
            return HttpHelper.handleJsonException();
        }
        try {
            Call<JSONObject> call = this.longTimeoutService.postRequestSync(urlString, queryMap, postMap);
            if (call != null) {
                result = call.execute().body();
            }
        } catch (IOException e) {
            ErrorLog.error(e.getLocalizedMessage());
            result = HttpHelper.handleJsonException();
        }
        return result;
    }

    /**
     * Asynchronous multipart sender on the long-timeout service, with the same country check and
     * null-callback handling as postAsync. uploadAvatar uses it, and so does the fallback in
     * postMultipartInBackground.
     */
    private void postUpload(HashMap<String, String> queryMap, HashMap<String, RequestBody> postMap, List<MultipartBody.Part> fileList, APICallBack callBack) {
        if (TextUtils.isEmpty(AppSettings.sharedManager().LoadCurrentCountry())) {
            if (callBack != null) {
                callBack.onFailed(HttpHelper.handleJsonException());
            }
            return;
        }
        try {
            Call<JSONObject> call = this.longTimeoutService.postRequestUpload(queryMap, postMap, fileList);
            if (call != null) {
                if (callBack == null) {
                    callBack = new APICallBack() {
                        public void onFailed(JSONObject object) {
                        }

                        public void onSuccess(JSONObject object) {
                        }
                    };
                }
                call.enqueue(callBack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a form value as a text/plain part body.
     */
    static RequestBody textBody(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    /**
     * Wraps a file as a part body; OkHttp reads the file when the request is written, not when
     * this body is created.
     */
    static RequestBody fileBody(File file) {
        return RequestBody.create(MediaType.parse("multipart/form-data"), file);
    }

    /**
     * Uploads fields and files through MultipartUploader on the app's urgent background queue,
     * then delivers the parsed JSON on the main queue. A true result flag calls onSuccess, and
     * anything else calls onFailed. callBack must be non-null because it is called without a
     * check, and this path has no country check.
     */
    private void postMultipartInBackground(final HashMap<String, String> queryMap, final HashMap<String, String> fieldMap, final HashMap<String, File> fileMap, final APICallBack callBack) {
        try {
            PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {
                public void run() {
                    JSONObject returnJson;
                    // The endpoint URL is built from the query map, so the query parameters travel
                    // in the upload's URL.
                    String url = Preference.urlMethod(queryMap);
                    try {
                        MultipartUploader multipart = new MultipartUploader(url, null);
                        // The session key is added again on the worker thread; callers have
                        // usually added it already, and putting the same key twice still leaves
                        // one entry.
                        JallaTorAPI.addSessionKeyIfHave(fieldMap);
                        if (!(fieldMap == null || fieldMap.isEmpty())) {
                            for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                                // Entries with an empty key or value are skipped, matching
                                // toRequestBodies, so both upload paths send the same fields.
                                if (!(TextUtils.isEmpty((CharSequence) entry.getKey()) || TextUtils.isEmpty((CharSequence) entry.getValue()))) {
                                    multipart.appendFormField(entry.getKey(), entry.getValue());
                                }
                            }
                        }
                        if (!(fileMap == null || fileMap.isEmpty())) {
                            for (Map.Entry<String, File> entry2 : fileMap.entrySet()) {
                                // Null or non-existent files are skipped rather than failing the
                                // whole upload.
                                if (!(entry2.getValue() == null || !entry2.getValue().exists())) {
                                    multipart.appendFileField(entry2.getKey(), entry2.getValue());
                                }
                            }
                        }
                        // Blocks this background thread until the server replies.
                        String res = multipart.readResponse();
                        if (TextUtils.isEmpty(res)) {
                            returnJson = HttpHelper.handleJsonException();
                        } else {
                            try {
                                returnJson = new JSONObject(res);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                returnJson = HttpHelper.handleJsonException();
                            }
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        returnJson = HttpHelper.handleJsonException();
                    }
                    final JSONObject finalResult = returnJson;
                    // The callback is posted to the main queue, so UI code in it runs on the main
                    // thread, just as Retrofit callbacks do on Android.
                    PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                        public void run() {
                            // A null result triggers no callback at all; a non-null result whose
                            // result flag is false or missing goes to onFailed.
                            if (finalResult == null || !finalResult.optBoolean(HttpHelper.KEY_RESULT)) {
                                if (finalResult != null) {
                                    callBack.onFailed(finalResult);
                                }
                            } else {
                                callBack.onSuccess(finalResult);
                            }
                        }
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            // The background queue refused the task, so upload through Retrofit instead
            PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                // The fallback runs from the main queue. postUpload then applies its own country
                // check and enqueues on the long-timeout service with the converted fields and
                // file parts.
                public void run() {
                    JallaTorAPI.this.postUpload(queryMap, JallaTorAPI.this.toRequestBodies(fieldMap), JallaTorAPI.this.toFilePartList(fileMap), callBack);
                }
            });
        }
    }

    /**
     * Turns the string fields into text/plain part bodies, skipping entries with an empty key or
     * value; a null or empty map yields an empty map.
     */
    private HashMap<String, RequestBody> toRequestBodies(Map<String, String> fieldMap) {
        HashMap<String, RequestBody> result = new HashMap();
        if (!(fieldMap == null || fieldMap.isEmpty())) {
            for (Map.Entry<String, String> field : fieldMap.entrySet()) {
                if (!(TextUtils.isEmpty((CharSequence) field.getKey()) || TextUtils.isEmpty((CharSequence) field.getValue()))) {
                    result.put(field.getKey(), textBody(field.getValue()));
                }
            }
        }
        return result;
    }

    /**
     * Turns existing files into form-data parts, each named by its map key and using the file's
     * own name as the filename; null or missing files are left out.
     */
    private List<MultipartBody.Part> toFilePartList(Map<String, File> fileMap) {
        List<MultipartBody.Part> result = new ArrayList();
        if (!(fileMap == null || fileMap.isEmpty())) {
            for (Map.Entry<String, File> file : fileMap.entrySet()) {
                if (!(file.getValue() == null || !file.getValue().exists())) {
                    File theFile = file.getValue();
                    result.add(MultipartBody.Part.createFormData(file.getKey(), theFile.getName(), fileBody(theFile)));
                }
            }
        }
        return result;
    }

    /**
     * Shared path for checkout and checkoutUpsell. fieldMap must be non-null because the source
     * tag and session key are written into it. If both upsell checks match, the later put wins, so
     * source ends up as pcu_deeplink.
     */
    private void postMethodWithFiles(String method, HashMap<String, String> fieldMap, HashMap<String, File> fileMap, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(method);
        UpsellManager.UpsellSource upsellFlow = UpsellManager.getInstance().getUpsellSource();
        if (UpsellManager.UpsellSource.isFromDrawer(upsellFlow)) {
            fieldMap.put("source", "drawer");
        }
        if (UpsellManager.UpsellSource.isFromDeeplink(upsellFlow)) {
            fieldMap.put("source", "pcu_deeplink");
        }
        addSessionKeyIfHave(fieldMap);
        postMultipartInBackground(queryMap, fieldMap, fileMap, callBack);
    }

    /**
     * Posts to the price-table endpoint, with first_launch set to 1 or 0 from the application's
     * firstLaunch flag.
     */
    public void developerPreferences(APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGetPriceTable());
        HashMap<String, String> postMap = new HashMap();
        postMap.put("first_launch", PurpleRainApp.getLastInstance().firstLaunch ? "1" : "0");
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Sends email and password together with any existing session key.
     */
    public void accountVerify(String emailAddress, String password, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlAccountVerify());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("email", emailAddress);
        postMap.put("password", password);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * invite_code and invite_link are sent only when non-empty; the name, email and password
     * fields are put exactly as given.
     */
    public void accountCreate(String first_name, String last_name, String emailAddress, String password, String invite_code, String invite_link, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlAccountCreate());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("first_name", first_name);
        postMap.put("last_name", last_name);
        postMap.put("email", emailAddress);
        postMap.put("password", password);
        if (!TextUtils.isEmpty(invite_code)) {
            postMap.put("invite_code", invite_code);
        }
        if (!TextUtils.isEmpty(invite_link)) {
            postMap.put("invite_link", invite_link);
        }
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Sends the from and key values together with any current session key.
     */
    public void generateSessionKey(String from, String key, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGenerateSessionKey());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("from", from);
        postMap.put("key", key);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Uses the same account-create endpoint as accountCreate, with google_token in place of a
     * password. Null first name, last name or email is sent as an empty string.
     */
    public void loginUsingGoogleToken(String first_name, String last_name, String emailAddress, String google_token, String invite_code, String invite_link, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlAccountCreate());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        if (first_name == null) {
            first_name = "";
        }
        postMap.put("first_name", first_name);
        if (last_name == null) {
            last_name = "";
        }
        postMap.put("last_name", last_name);
        postMap.put("email", emailAddress == null ? "" : emailAddress);
        postMap.put("google_token", google_token);
        if (!TextUtils.isEmpty(invite_code)) {
            postMap.put("invite_code", invite_code);
        }
        if (!TextUtils.isEmpty(invite_link)) {
            postMap.put("invite_link", invite_link);
        }
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Also uses the account-create endpoint. The token comes from the Facebook SDK's current
     * access token; if there is none, the exception is caught and an empty facebook_token is sent.
     * Null names, email and id become empty strings.
     */
    public void loginUsingFacebookToken(String first_name, String last_name, String email, String facebookId, String invite_code, String invite_link, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlAccountCreate());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        String facebookToken = "";
        try {
            facebookToken = AccessToken.getCurrentAccessToken().getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (first_name == null) {
            first_name = "";
        }
        postMap.put("first_name", first_name);
        if (last_name == null) {
            last_name = "";
        }
        postMap.put("last_name", last_name);
        if (email == null) {
            email = "";
        }
        postMap.put("email", email);
        if (facebookId == null) {
            facebookId = "";
        }
        postMap.put("facebook_id", facebookId);
        postMap.put("facebook_token", facebookToken);
        if (!TextUtils.isEmpty(invite_code)) {
            postMap.put("invite_code", invite_code);
        }
        if (!TextUtils.isEmpty(invite_link)) {
            postMap.put("invite_link", invite_link);
        }
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Asynchronous form of the invite request; inviteAndEarnSync sends the same fields but blocks.
     */
    public void inviteAndEarn(String emailAddress, String target, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlInviteAndEarn());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("email", emailAddress);
        postMap.put("target", target);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Blocking variant that calls the short-timeout service directly and skips postSync's country
     * check. Any exception becomes the generic error, while a null body from a non-2xx response or
     * unparsable JSON is returned as null.
     */
    public JSONObject inviteAndEarnSync(String emailAddress, String target) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlInviteAndEarn());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("email", emailAddress);
        postMap.put("target", target);
        try {
            Call<JSONObject> call = this.shortTimeoutService.postRequest(queryMap, postMap);
            if (call != null) {
                return call.execute().body();
            }
            return HttpHelper.handleJsonException();
        } catch (Exception e) {
            return HttpHelper.handleJsonException();
        }
    }

    /**
     * Sends the old and new passwords together with the profile fields; invite_code is added only
     * when non-empty.
     */
    public void changeInfo(String email, String oldPassword, String newPassword, String firstName, String lastName, String phone, String inviteCode, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlChangeInfo());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("email", email);
        postMap.put("oldPassword", oldPassword);
        postMap.put("newPassword", newPassword);
        postMap.put("first_name", firstName);
        postMap.put("last_name", lastName);
        postMap.put("phone", phone);
        if (!TextUtils.isEmpty(inviteCode)) {
            postMap.put("invite_code", inviteCode);
        }
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Goes through the multipart path so that attachments in fileMap travel with the report.
     * subject and priority default to empty strings, and specificOrder is added only when jsonStr
     * is non-empty.
     */
    public void createFeedback(String requester, String emailAddress, String plainTextContent, String subject, String priority, String orderId, String platform, String jsonStr, HashMap<String, File> fileMap, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlCreateFeedback());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("requester", requester);
        postMap.put("email", emailAddress);
        // account holds the logged-in email, or an empty string when none is stored.
        postMap.put("account", Account.getEmail() == null ? "" : Account.getEmail());
        postMap.put("desc", plainTextContent);
        postMap.put("region", AppResources.getRegionCode());
        postMap.put("subject", subject == null ? "" : subject);
        postMap.put("priority", priority == null ? "" : priority);
        // orderID is empty when orderId is null or empty.
        postMap.put("orderID", !TextUtils.isEmpty(orderId) ? orderId : "");
        if (jsonStr != null && !jsonStr.isEmpty()) {
            postMap.put("specificOrder", jsonStr);
        }
        postMap.put("platform", platform);
        postMap.put("client", Preference.getClientID());
        postMultipartInBackground(queryMap, postMap, fileMap, callBack);
    }

    /**
     * Sends only the base query and any session key.
     */
    public void getAccountInfo(APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGetAccountInfo());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    public void logout(APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlLogout());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    public void forgetPasword(String emailAddress, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlForgetPasword());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("email", emailAddress);
        postAsync(queryMap, postMap, callBack);
    }

    public void bonusHistory(String emailAddress, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlBonusHistory());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("email", emailAddress);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * orderID is sent exactly as given.
     */
    public void orderInfo(String orderId, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlOrder());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("orderID", orderId);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * cart_id identifies the cart to reset on the server.
     */
    public void urlCartStartOver(String cartID, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlCartStartOver());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("cart_id", cartID);
        postAsync(queryMap, postMap, callBack);
    }

    public void orderHistory(String emailAddress, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlOrderHistory());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("email", emailAddress);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * reason is always sent, while msg is omitted when cancelMessage is empty.
     */
    public void cancelOrder(String orderId, String cancelReason, String cancelMessage, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlCancelOrder());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("orderID", orderId);
        postMap.put("reason", cancelReason);
        if (!TextUtils.isEmpty(cancelMessage)) {
            postMap.put("msg", cancelMessage);
        }
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Sends the order and the new address id together.
     */
    public void selfServiceChangeOrderAddress(String orderId, String addressId, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlSelfServiceChangeOrderAddress());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("orderID", orderId);
        postMap.put("addressID", addressId);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * imageIds travel as the option-id list through postWithOptionIds, which is the only sender
     * that takes a list; source carries orderType.
     */
    public void selfServiceReprint(String orderId, ArrayList<String> imageIds, String addressId, String orderType, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlSelfServiceReprint());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("orderID", orderId);
        postMap.put("addressID", addressId);
        postMap.put("source", orderType);
        postWithOptionIds(queryMap, postMap, imageIds, callBack);
    }

    /**
     * from is put before the session key; the order does not matter because the keys differ.
     */
    public void registerModule(String fromStr, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlRegisterModule());
        HashMap<String, String> postMap = new HashMap();
        postMap.put("from", fromStr);
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * The numeric reward id is sent as decimal text, so 12 becomes perk_id=12.
     */
    public void redeemReward(int rewardId, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlRedeemReward());
        HashMap<String, String> postMap = new HashMap();
        postMap.put("perk_id", String.valueOf(rewardId));
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Negative ids are sent as an empty perk_id, so -1 gives an empty value, while 7 gives
     * perk_id=7.
     */
    public void customerViewed(int rewardContent, APICallBack callBack) {
        Object perkId = "";
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlCustomerViewed());
        HashMap<String, String> postMap = new HashMap();
        if (rewardContent >= 0) {
            perkId = Integer.valueOf(rewardContent);
        }
        postMap.put("perk_id", String.valueOf(perkId));
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * ab_test_ui_group is sent only when it is non-empty.
     */
    public void inviteAndEarnViewed(String abTestUiGroup, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlInviteAndEarnViewed());
        HashMap<String, String> postMap = new HashMap();
        if (!TextUtils.isEmpty(abTestUiGroup)) {
            postMap.put("ab_test_ui_group", abTestUiGroup);
        }
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Same optional ab_test_ui_group rule as inviteAndEarnViewed, for a different endpoint.
     */
    public void customerTypeInviteAndEarn(String abTestUiGroup, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlCustomerTypeInviteAndEarn());
        HashMap<String, String> postMap = new HashMap();
        if (!TextUtils.isEmpty(abTestUiGroup)) {
            postMap.put("ab_test_ui_group", abTestUiGroup);
        }
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * A MultipartBody.Builder is used only to produce its parts. fileSize is the decimal file
     * length, so a 2048-byte file gives 2048, and fileMD5 is passed as supplied. fileData is an
     * image/jpeg part named fName. The session key rides in the query map, and the form map is
     * empty.
     */
    public void uploadAvatar(String fName, String md5Str, File uploadFile, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlUploadAvatar());
        addSessionKeyIfHave(queryMap);
        List<MultipartBody.Part> list = new MultipartBody.Builder().addFormDataPart("fileSize", uploadFile.length() + "").addFormDataPart("fileMD5", md5Str).addFormDataPart("fileData", fName, RequestBody.create(MediaType.parse("image/jpeg"), uploadFile)).build().parts();
        postUpload(queryMap, new HashMap(), list, callBack);
    }

    /**
     * Sends only the base query and any session key.
     */
    public void urlGPSBounds(APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGPSBounds());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * The optional file is attached under fileDataKey only when filePath names an existing file;
     * otherwise only the form fields are sent. The source tag follows the same drawer and deeplink
     * rule as postMethodWithFiles.
     */
    public void getPrice(String email, String filePath, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGetPrice());
        HashMap<String, String> postMap = new HashMap();
        postMap.put("email", email);
        UpsellManager.UpsellSource upsellFlow = UpsellManager.getInstance().getUpsellSource();
        if (UpsellManager.UpsellSource.isFromDrawer(upsellFlow)) {
            postMap.put("source", "drawer");
        }
        if (UpsellManager.UpsellSource.isFromDeeplink(upsellFlow)) {
            postMap.put("source", "pcu_deeplink");
        }
        addSessionKeyIfHave(postMap);
        HashMap<String, File> fileMap = new HashMap();
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                fileMap.put(fileDataKey, file);
            }
        }
        postMultipartInBackground(queryMap, postMap, fileMap, callBack);
    }

    /**
     * Blocking registration on the long-timeout service. customer_code and deeplink_url are added
     * only when non-empty, and the deeplink URL is taken from DeepLinkManager's current entry when
     * one exists.
     */
    public JSONObject registerDeviceSync(boolean firstLaunch, String customerCode) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlRegisterDevice());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("first_launch", firstLaunch ? "1" : "0");
        if (!TextUtils.isEmpty(customerCode)) {
            postMap.put("customer_code", customerCode);
        }
        if (DeepLinkManager.sharedController().getCurrentEntry() != null) {
            String deeplinkUrl = DeepLinkManager.sharedController().getCurrentEntry().url;
            if (!TextUtils.isEmpty(deeplinkUrl)) {
                postMap.put("deeplink_url", deeplinkUrl);
            }
        }
        return postSync(queryMap, postMap);
    }

    /**
     * response_via carries the user's choice for the given task_id.
     */
    public void feedbackPayloadProtection(String task_id, String choice, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlPayloadProtectionFeedback());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("response_via", choice);
        postMap.put("task_id", task_id);
        postAsync(queryMap, postMap, callBack);
    }

    public void registerFacebookId(String id, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlRegisterFacebookId());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("facebookID", id);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * cleanup_device_id is sent only when oldDeviceId is non-empty; first_launch is sent as 1 or
     * 0.
     */
    public void registerPushToken(String pushToken, String pushType, boolean bFirstLaunch, String oldDeviceId, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlRegisterPushToken());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("pushToken", pushToken);
        postMap.put("pushType", pushType);
        postMap.put("first_launch", bFirstLaunch ? "1" : "0");
        if (!TextUtils.isEmpty(oldDeviceId)) {
            postMap.put("cleanup_device_id", oldDeviceId);
        }
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * The caller's map gains the session key in place and is sent as the form body.
     */
    public void saveAddressUrl(HashMap<String, String> fieldMap, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.saveAddressUrl());
        addSessionKeyIfHave(fieldMap);
        postAsync(queryMap, fieldMap, callBack);
    }

    public void getAddressUrl(APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.getAddressUrl());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        // country holds the region code from AppResources, not the value held in this object's
        // country field.
        postMap.put("country", AppResources.getRegionCode());
        postAsync(queryMap, postMap, callBack);
    }

    public void deleteAddressUrl(String id, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.deleteAddressUrl());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("id", id);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Sends the displayed promo code and its URL.
     */
    public void promoOverlayDisplayed(String promoCode, String url, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.promoOverlayDisplayedUrl());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("promo", promoCode);
        postMap.put("url", url);
        postAsync(queryMap, postMap, callBack);
    }

    public void uploadFacebookEmailUrl(String email, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.uploadFacebookEmailUrl());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("email", email);
        postAsync(queryMap, postMap, callBack);
    }

    public void uploadGoogleEmailUrl(String email, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.uploadGoogleEmailUrl());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("email", email);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Blocking album page fetch; from and limit are passed through as text.
     */
    public JSONObject getAlbumList(String from, String limit) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGetAlbumList());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("from", from);
        postMap.put("limit", limit);
        return postSync(queryMap, postMap);
    }

    /**
     * Blocking album detail fetch; include_album is always 0 here.
     */
    public JSONObject getAlbumInfo(String albumId, String from, String limit) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGetAlbumInfo());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("album_id", albumId);
        postMap.put("include_album", "0");
        postMap.put("from", from);
        postMap.put("limit", limit);
        return postSync(queryMap, postMap);
    }

    /**
     * Sends the cart id for the server-side order check.
     */
    public void checkOrder(String cartID, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlCheckOrder());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("cart_id", cartID);
        postAsync(queryMap, postMap, callBack);
    }

    public void reorderInfo(String cartID, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlReorder());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("orderID", cartID);
        // cartID is sent as orderID, together with Cart.cartVersion.
        postMap.put("cartVersion", Cart.cartVersion);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Multipart checkout through postMethodWithFiles; postMap is owned by the caller and gains the
     * source tag and session key.
     */
    public void checkout(HashMap<String, String> postMap, HashMap<String, File> fileMap, APICallBack callBack) {
        postMethodWithFiles(Preference.urlCheckout(), postMap, fileMap, callBack);
    }

    /**
     * Blocking call that adds the session key to the caller's map in place before sending it.
     */
    public JSONObject serverUpload(HashMap<String, String> postMap) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlServerUpload());
        addSessionKeyIfHave(postMap);
        return postSync(queryMap, postMap);
    }

    /**
     * Builds the same query map as the other overload but sends through postSyncToUrl, with
     * catalogId as its first argument.
     */
    public JSONObject serverUpload(String catalogId, HashMap<String, String> postMap) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlServerUpload());
        addSessionKeyIfHave(postMap);
        return postSyncToUrl(catalogId, queryMap, postMap);
    }

    /**
     * type is the only field besides the session key.
     */
    public void urlTrackMugs(String type, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlTrackMugs());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("type", type);
        postAsync(queryMap, postMap, callBack);
    }

    public void updatePBPCUChoice(String choice, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlUpdatePBPCUChoice());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("choice_type", choice);
        postAsync(queryMap, postMap, callBack);
    }

    public void trackingPCUChoice(String type, String eventType, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlTrackingPCUChoice());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("pcu_type", type);
        postMap.put("event_type", eventType);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * The caller's map gains the session key in place and is sent as the form body.
     */
    public void updatePCUChoice(HashMap<String, String> postMap, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlUpdatePCUChoice());
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * source is the name() of the MyDealsSource constant.
     */
    public void trackHolidayCard(String cardTemplateID, MyDealsSource src, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlHolidayCardViewTracking());
        HashMap<String, String> postMap = new HashMap();
        postMap.put("holiday_id", cardTemplateID);
        postMap.put("source", src.name());
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * source follows the same rule as postMethodWithFiles: when both upsell checks match, the
     * deeplink tag overrides the drawer tag.
     */
    public void noUpsellCheckout(String orig_order, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlNoThanksCall());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("orig_order", orig_order);
        UpsellManager.UpsellSource upsellFlow = UpsellManager.getInstance().getUpsellSource();
        if (UpsellManager.UpsellSource.isFromDrawer(upsellFlow)) {
            postMap.put("source", "drawer");
        }
        if (UpsellManager.UpsellSource.isFromDeeplink(upsellFlow)) {
            postMap.put("source", "pcu_deeplink");
        }
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Multipart path shared with checkout, for the upsell checkout endpoint.
     */
    public void checkoutUpsell(HashMap<String, String> postMap, HashMap<String, File> fileMap, APICallBack callBack) {
        postMethodWithFiles(Preference.urlCheckoutUpsell(), postMap, fileMap, callBack);
    }

    /**
     * Same steps as postMethodWithFiles, but for the update-cart endpoint; postMap must be
     * non-null because it is written to.
     */
    public void urlUpdateCart(HashMap<String, String> postMap, HashMap<String, File> fileMap, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlUpdateCart());
        addSessionKeyIfHave(postMap);
        UpsellManager.UpsellSource upsellFlow = UpsellManager.getInstance().getUpsellSource();
        if (UpsellManager.UpsellSource.isFromDrawer(upsellFlow)) {
            postMap.put("source", "drawer");
        }
        if (UpsellManager.UpsellSource.isFromDeeplink(upsellFlow)) {
            postMap.put("source", "pcu_deeplink");
        }
        postMultipartInBackground(queryMap, postMap, fileMap, callBack);
    }

    /**
     * Fetches an arbitrary URL on the long-timeout service without the country check. callBack
     * goes straight to enqueue with no replacement, so it must be non-null.
     */
    public void getContentFromUrl(String url, APICallBack callBack) {
        Call<JSONObject> call = this.longTimeoutService.getContentFromUrl(url);
        if (call != null) {
            call.enqueue(callBack);
        }
    }

    /**
     * Sends the social network type and its token.
     */
    public void registerSocialToken(String socialType, String token, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlRegisterSocialToken());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("social_type", socialType);
        postMap.put("token", token);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * The session key is placed in the query map, and the form body is empty.
     */
    public void registerSnapfish(APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlRegisterSnapfish());
        addSessionKeyIfHave(queryMap);
        postAsync(queryMap, new HashMap(), callBack);
    }

    /**
     * Sends only the base query and any session key.
     */
    public void getHCPriceTable(APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlHCPriceTable());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Blocking template fetch that adds the session key to the caller's map in place.
     */
    public JSONObject urlHCTemplate(HashMap<String, String> postMap) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlHCTemplate());
        addSessionKeyIfHave(postMap);
        return postSync(queryMap, postMap);
    }

    /**
     * Sends only the base query and any session key.
     */
    public void openSignUp(APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlOpenSignUp());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * The caller's log map gains the session key in place and is sent as is.
     */
    public void writeSmartystreetsLog(HashMap<String, String> postMap, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlWriteSmartystreetsLog());
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Records a checkout screen on the market-collect endpoint; event=track tells it apart from
     * the other events sent to the same endpoint.
     */
    public void trackMarketCollectScreen(String cartId, AnalyticsTracker.CheckoutStep screenName, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("event", "track");
        postMap.put("cart_id", cartId);
        postMap.put("screen_id", screenName.getLabel());
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Records a cart id change. When no session key is current, the reason decides how the stored
     * expired key is used. For a logout it becomes the session key itself, and for an expired
     * session it is sent as old_sessionkey. Either way the stored key is removed once read, and
     * the event is dropped without calling callBack if none is stored.
     */
    public void trackMarketCollectScreen(String oldCartId, String cartId, AnalyticsTracker.CartChangeReason reason, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> postMap = new HashMap();
        if (TextUtils.isEmpty(Account.getSessionKey()) && reason == AnalyticsTracker.CartChangeReason.REASON_FP_LOGOUT) {
            String lastKey = PreferenceStore.instance().getString("expired_sessionkey", null);
            if (TextUtils.isEmpty(lastKey)) {
                DebugLog.d("", "trackMarketCollectScreen Reason--->sessionKey is null!");
                return;
            } else {
                postMap.put(Preference.sessionKey, lastKey);
                // Removed so that the expired key is reported at most once; a second logout event
                // with no current key finds nothing and returns early.
                PreferenceStore.instance().remove("expired_sessionkey");
            }
        } else {
            // This branch covers a current session key, or any reason other than logout.
            addSessionKeyIfHave(postMap);
        }
        postMap.put("event", "change_cart_id");
        postMap.put("old_cart_id", oldCartId);
        postMap.put("cart_id", cartId);
        postMap.put("change_cart_reason", reason.getLabel());
        // For reasons other than logout or expiry with no current key, the event goes out without
        // any key.
        if (TextUtils.isEmpty(Account.getSessionKey()) && reason == AnalyticsTracker.CartChangeReason.REASON_SESSIONEXPIRED) {
            String oldKey = PreferenceStore.instance().getString("expired_sessionkey", null);
            if (TextUtils.isEmpty(oldKey)) {
                DebugLog.d("", "trackMarketCollectScreen Reason--->sessionKey is null!");
                return;
            } else {
                postMap.put("old_sessionkey", oldKey);
                PreferenceStore.instance().remove("expired_sessionkey");
            }
        }
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * result and failedType are sent as decimal text, so 0 and 2 become act_ret=0 and fail_type=2.
     */
    public void trackCreditCard(String cartId, int result, int failedType, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlTrackingInvalidCard());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("cart_id", cartId);
        postMap.put("act_ret", String.valueOf(result));
        postMap.put("fail_type", String.valueOf(failedType));
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * deeplink_url is added only when non-empty, while promo_code is always sent.
     */
    public void trackingDeeplinkOpentime(String promoCode, String deeplinkUrl, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlTrackingDeeplinkOpentime());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("promo_code", promoCode);
        if (!TextUtils.isEmpty(deeplinkUrl)) {
            postMap.put("deeplink_url", deeplinkUrl);
        }
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * The A/B test id goes out as campaign_id.
     */
    public void getAllocteAB(String abtestId, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlAllocateAB());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("campaign_id", abtestId);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Sends the A/B result, whether the address was updated or verified, and the cart id.
     */
    public void trackAddressVerificationAB(String res, String mode, String cartId, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlTrackAddressVerificationAB());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("ab", res);
        postMap.put("update_or_verify", mode);
        postMap.put("cart_id", cartId);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Sends the email address that should receive a new verification message.
     */
    public void resendEmailVerification(String email, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlResendEmailVerification());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("email", email);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Sends only the base query and any session key.
     */
    public void getBtToken(APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGetBtToken());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    public void trackDrawerPartnerClick(String name, String url, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlTrackDrawerPartnerClick());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("partner_name", name);
        postMap.put("partner_url", url);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * The selected partners are sent as the JSON array's text.
     */
    public void trackDrawerPartnerImpression(JSONArray selPartners, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlTrackDrawerPartnerImpression());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("partners", selPartners.toString());
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * utm_link comes from DeepLinkManager and is sent only when non-empty; photo_quantity is the
     * count as decimal text.
     */
    public void trackGetSelectPhotoNumbers(int number, String fromScreenName, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGetSelectPhotoNumbers());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        if (!TextUtils.isEmpty(DeepLinkManager.sharedController().getUtm())) {
            postMap.put("utm_link", DeepLinkManager.sharedController().getUtm());
        }
        postMap.put("photo_quantity", String.valueOf(number));
        postMap.put("screen_name", fromScreenName);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Unlike postAsync, this has no check of the stored current country, so the request is sent
     * even when none is stored; in every other respect it matches postAsync.
     */
    public void getCountryFromServer(APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGetCountryFromServer());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        try {
            Call<JSONObject> call = this.shortTimeoutService.postRequest(queryMap, postMap);
            if (call != null) {
                if (callBack == null) {
                    callBack = new APICallBack() {
                        public void onFailed(JSONObject object) {
                        }

                        public void onSuccess(JSONObject object) {
                        }
                    };
                }
                call.enqueue(callBack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a different price-table URL from developerPreferences; promo_overlay and promo_deeplink
     * are each sent only when non-empty.
     */
    public void getPriceTable(String promoOverlay, String deeplink, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.fptUrlGetPriceTable());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        if (!TextUtils.isEmpty(promoOverlay)) {
            postMap.put("promo_overlay", promoOverlay);
        }
        if (!TextUtils.isEmpty(deeplink)) {
            postMap.put("promo_deeplink", deeplink);
        }
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * screen is the label of the LiveChatScreen value.
     */
    public void trackLiveChatScreen(AnalyticsTracker.LiveChatScreen screen, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlLivechatTrack());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("screen", screen.getLabel());
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * groupId is sent both in the query string and in the form body.
     */
    public void isLiveChatAvailable(String groupId, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlLivechatGetGroupDetail());
        queryMap.put("groupId", groupId);
        HashMap<String, String> postMap = new HashMap();
        postMap.put("groupId", groupId);
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * other is added only when otherValue is non-empty.
     */
    public void setReferredFrom(String selectedId, String otherValue, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlSetReferredFrom());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("referred_from_id", selectedId);
        if (!TextUtils.isEmpty(otherValue)) {
            postMap.put("other", otherValue);
        }
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * ab_select is always B. select_photo_count comes from the stored tracking_select_photo_count
     * and defaults to 0 when nothing is stored.
     */
    public void trackPTLayoutAB(String optimalTemplate, String ab_badge, String detail, String ab_free_shipping, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlPtLayoutTracking());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("template_id", optimalTemplate);
        postMap.put("ab_badge", ab_badge);
        postMap.put("ab_select", "B");
        postMap.put("ab_select2", detail);
        postMap.put("ab_free_shipping", ab_free_shipping);
        postMap.put("select_photo_count", String.valueOf(PreferenceStore.instance().getInt("tracking_select_photo_count", 0)));
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * conditions is sent as the JSON object's text.
     */
    public void runExperiment(JSONObject conditions, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlRunExperiment());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postMap.put("conditions", conditions.toString());
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * A null or empty origOrder is sent as an empty orig_order.
     */
    public void getPostUpsells(String origOrder, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGetPostupsell());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        if (TextUtils.isEmpty(origOrder)) {
            origOrder = "";
        }
        postMap.put("orig_order", origOrder);
        postAsync(queryMap, postMap, callBack);
    }

    public void siteGetProducts(APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlSiteGetProducts());
        HashMap<String, String> postMap = new HashMap();
        addSessionKeyIfHave(postMap);
        postAsync(queryMap, postMap, callBack);
    }

    /**
     * Blocking request for a token; the form holds only any session key.
     */
    public JSONObject flickrObtainRequestTokenSync() {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlFlickrObtainRequestToken());
        HashMap<String, String> map = new HashMap();
        addSessionKeyIfHave(map);
        return postSync(queryMap, map);
    }

    /**
     * Blocking exchange of the request token, its secret and the verifier for an access token.
     */
    public JSONObject flickrObtainAccessTokenSync(String requestToken, String tokenSecret, String oauthVerifier) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlFlickrObtainAccessToken());
        HashMap<String, String> map = new HashMap();
        map.put("oauth_token", requestToken);
        map.put("oauth_token_secret", tokenSecret);
        map.put("oauth_verifier", oauthVerifier);
        addSessionKeyIfHave(map);
        return postSync(queryMap, map);
    }

    /**
     * Blocking passthrough: methodInvoked and params are forwarded as given, together with the
     * token pair.
     */
    public JSONObject flickrCallAPI(String methodInvoked, String accessToken, String oauthTokenSecret, String params) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlFlickrCallAPI());
        HashMap<String, String> map = new HashMap();
        map.put("method", methodInvoked);
        map.put("oauth_token", accessToken);
        map.put("oauth_token_secret", oauthTokenSecret);
        map.put("params", params);
        addSessionKeyIfHave(map);
        return postSync(queryMap, map);
    }

    /**
     * Sends nothing, and never calls callBack, when the cart's item list is null or empty.
     * Otherwise it sends the cart guid and the first item's id.
     */
    public void collectCartId(APICallBack callBack) {
        List<CartItem> currentCartItems = Cart.getInstance().getItems();
        if (currentCartItems != null && currentCartItems.size() > 0) {
            HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlCollectCartId());
            HashMap<String, String> map = new HashMap();
            addSessionKeyIfHave(map);
            map.put("cart_id", Cart.getInstance().getGuid());
            map.put("first_photo_id", currentCartItems.get(0).getItemId());
            postAsync(queryMap, map, callBack);
        }
    }

    /**
     * client_params and experiment_names are sent as JSON text. For example, on a device with a
     * supported pay method and firstLaunch false, client_params holds device_pay_ability 1 and
     * first_launch 0. experiment_names lists the six names below in the order added.
     */
    public void getAB(boolean firstLaunch, String sessionKey, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGetAB());
        HashMap<String, String> map = new HashMap();
        addSessionKeyIfHave(map);
        JSONObject clientParams = new JSONObject();
        JSONArray experimentNames = new JSONArray();
        try {
            clientParams.put("device_pay_ability", (PurpleRainApp.getLastInstance().isGooglePaySupportted() || PurpleRainApp.getLastInstance().isSamsungPaySupported()) ? "1" : "0");
            clientParams.put("first_launch", firstLaunch ? "1" : "0");
            experimentNames.put("show_device_pay");
            experimentNames.put("skip_select_photos_ab");
            experimentNames.put("glass_upsell_improvements");
            experimentNames.put("address_validation_level");
            experimentNames.put("pt_preview_screen");
            experimentNames.put("pt_preview_strip");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        map.put("client_params", clientParams.toString());
        map.put("experiment_names", experimentNames.toString());
        postAsync(queryMap, map, callBack);
    }

    public void trackSelectScreen(APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlTrackSelectScreen());
        HashMap<String, String> map = new HashMap();
        addSessionKeyIfHave(map);
        postAsync(queryMap, map, callBack);
    }

    /**
     * Sends the new and old device ids together.
     */
    public void restoreDeviceId(String newID, String oldID, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlRestoreDeviceId());
        HashMap<String, String> map = new HashMap();
        addSessionKeyIfHave(map);
        map.put("new_id", newID);
        map.put("old_id", oldID);
        postAsync(queryMap, map, callBack);
    }

    /**
     * This and the next several tracking methods share the market-collect endpoint and differ by
     * the event field; their optional fields are omitted when empty.
     */
    public void trackDeeplinkDetected(String deeplink, String deeplink_source, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> map = new HashMap();
        addSessionKeyIfHave(map);
        map.put("event", "deeplink_detected");
        if (!TextUtils.isEmpty(deeplink)) {
            map.put("deeplink", deeplink);
        }
        if (!TextUtils.isEmpty(deeplink_source)) {
            map.put("deeplink_source", deeplink_source);
        }
        postAsync(queryMap, map, callBack);
    }

    /**
     * Records a promo overlay suppressed by a deeplink; deeplink and po_url are each optional.
     */
    public void trackPoBlockedByDeeplink(String deeplink, String po_url, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> map = new HashMap();
        addSessionKeyIfHave(map);
        map.put("event", "po_blocked_by_deeplink");
        if (!TextUtils.isEmpty(deeplink)) {
            map.put("deeplink", deeplink);
        }
        if (!TextUtils.isEmpty(po_url)) {
            map.put("po_url", po_url);
        }
        postAsync(queryMap, map, callBack);
    }

    /**
     * po_code and url are each sent only when non-empty, and url goes out under po_url.
     */
    public void trackNormalPoDisplayed(String po_code, String url, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> map = new HashMap();
        addSessionKeyIfHave(map);
        map.put("event", "normal_po_displayed");
        if (!TextUtils.isEmpty(po_code)) {
            map.put("po_code", po_code);
        }
        if (!TextUtils.isEmpty(url)) {
            map.put("po_url", url);
        }
        postAsync(queryMap, map, callBack);
    }

    /**
     * parsed_deeplink_url carries the parsed form alongside the raw deeplink when each is
     * non-empty.
     */
    public void trackDeeplinkUrlDisplayed(String deeplink, String parsedDeeplink, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> map = new HashMap();
        addSessionKeyIfHave(map);
        map.put("event", "deeplink_url_displayed");
        if (!TextUtils.isEmpty(deeplink)) {
            map.put("deeplink", deeplink);
        }
        if (!TextUtils.isEmpty(parsedDeeplink)) {
            map.put("parsed_deeplink_url", parsedDeeplink);
        }
        postAsync(queryMap, map, callBack);
    }

    /**
     * Reports one experiment's result; both values are sent as given.
     */
    public void trackABResult(String ab_name, String ab_result, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlMarketCollect());
        HashMap<String, String> map = new HashMap();
        addSessionKeyIfHave(map);
        map.put("event", "track_ab_result");
        map.put("experiment_name", ab_name);
        map.put("experiment_result", ab_result);
        postAsync(queryMap, map, callBack);
    }

    /**
     * is_accept is passed through as given.
     */
    public void trackingAddressValidation(String is_accept, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlTrackingAddressValidation());
        HashMap<String, String> map = new HashMap();
        addSessionKeyIfHave(map);
        map.put("is_accept", is_accept);
        postAsync(queryMap, map, callBack);
    }

    /**
     * order_id names the order whose printable photos are requested.
     */
    public void getPrintablePhotos(String order_id, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlGetPrintablePhotos());
        HashMap<String, String> map = new HashMap();
        addSessionKeyIfHave(map);
        map.put("order_id", order_id);
        postAsync(queryMap, map, callBack);
    }

    /**
     * action is passed through as given, together with any session key.
     */
    public void trackingPtPreviewStrip(String action, APICallBack callBack) {
        HashMap<String, String> queryMap = getMethodNameQueryMap(Preference.urlTrackingPtPreviewStrip());
        HashMap<String, String> map = new HashMap();
        addSessionKeyIfHave(map);
        map.put("action", action);
        postAsync(queryMap, map, callBack);
    }
}
