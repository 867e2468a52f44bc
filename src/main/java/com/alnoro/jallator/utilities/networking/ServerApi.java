/*
 * Sends the app's requests to its server API as POST form data. Each public method builds a query
 * map of common device and app fields plus a "_method" entry naming the endpoint, fills a form
 * map, usually adds the session key, and passes both to one private sender. Most senders first
 * require a saved country code. Async senders enqueue a Retrofit call on IJallaTorService whose
 * ApiCallback decides between onSuccess and onError, and sync senders block the calling thread.
 * Requests that carry files run MultipartUploader on a background thread and post the result to
 * the UI thread. If the background executor rejects that task, they fall back to a Retrofit
 * multipart upload.
 */
package com.alnoro.jallator.utilities.networking;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.tools.AnalyticsTracker.CartChangeReason;
import com.alnoro.jallator.tools.AnalyticsTracker.CheckoutStep;
import com.alnoro.jallator.tools.AnalyticsTracker.LiveChatScreen;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.flow.UpsellFlow;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.AdTracker;
import com.alnoro.wrenda.commonlibrary.tools.AdvertisingIdHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServerApi {
    /**
     * Created on first use by getsInstance. ServerApi has no instance fields, so callers that
     * share this object share no request state.
     */
    private static ServerApi instance;
    /**
     * Multipart field name under which getPrice attaches its file, when one exists at the given
     * path.
     */
    private static String fileDataKey = "Filedata";

    /**
     * Synchronized so that two threads asking for the instance at the same time cannot each create
     * one.
     */
    public static synchronized ServerApi getsInstance() {
        if (instance == null) {
            instance = new ServerApi();
        }
        return instance;
    }

    /**
     * Builds a new map on each call, so callers may add keys without affecting other requests.
     * "_screen" is always present: it holds the simple class name of the activity that
     * FBYActivity.getLastPossibleActivity returns, for example "MainActivity", or the literal text
     * "null" when there is none.
     */
    public static HashMap<String, String> getQueryMap() {
        HashMap<String, String> query = new HashMap();
        query.put("_device", ServerUrls.getInstallID());
        query.put("_app", ServerUrls.getClientID());
        query.put("_full_version", ServerUrls.getVersionCode());
        query.put("_language", RegionHelper.getLocaleString());
        BaseActivity activity = FBYActivity.getLastPossibleActivity();
        if (activity != null) {
            query.put("_screen", activity.getClass().getSimpleName());
        } else {
            query.put("_screen", "null");
        }
        return query;
    }

    /**
     * Returns null for a null or empty method name instead of a map without "_method". Callers in
     * this class pass the result on as it is. Otherwise the common query map is returned with
     * "_method" added, for example "_method" set to whatever ServerUrls.urlLogout() returns.
     */
    public static HashMap<String, String> getMethodNameQueryMap(String methodName) {
        if (TextUtils.isEmpty(methodName)) {
            return null;
        }
        HashMap<String, String> query = getQueryMap();
        query.put("_method", methodName);
        return query;
    }

    /**
     * Writes the current session key into the given map under ServerUrls.sessionKeyParam,
     * replacing any value already under that key. With no session key the map is left as it was,
     * so a logged-out request simply has no session field. Callers call it before or after their
     * own puts; because the key names differ, the order does not change the result.
     */
    public static void addSessionKeyIfHave(HashMap<String, String> params) {
        if (!TextUtils.isEmpty(Account.getSessionKey())) {
            if (params == null) {
                params = new HashMap();
            }
            params.put(ServerUrls.sessionKeyParam, Account.getSessionKey());
        }
    }

    /**
     * Same flow as sendPost, but it also hands the list of option IDs to
     * postRequest_withOptionIDs. Only reprint uses it.
     */
    private void sendWithOptionIds(HashMap<String, String> queryMap, HashMap<String, String> formData, ArrayList<String> optionIds, ApiCallback callback) {
        // With no saved country code, no request is made and the callback gets the error JSON from
        // HttpHelper.handleJsonException at once, on the calling thread.
        if (TextUtils.isEmpty(LocaleManager.sharedManager().getSavedCountryCode())) {
            if (callback != null) {
                callback.onError(HttpHelper.handleJsonException());
            }
        } else {
            // A null callback is swapped for one that does nothing, so enqueue always has a target
            // and callers may pass null to send without waiting for the result.
            if (callback == null) {
                callback = new ApiCallback() {
                    public void onSuccess(JSONObject result) {
                    }

                    public void onError(JSONObject result) {
                    }
                };
            }
            // An exception while getting the service or building the call is printed and not
            // rethrown. In that case the callback receives neither onSuccess nor onError.
            try {
                Call<JSONObject> call = RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_Normal, IJallaTorService.class).postRequest_withOptionIDs(queryMap, formData, optionIds);
                if (call != null) {
                    call.enqueue(callback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The async POST path that most public methods end in. The result reaches the caller through
     * ApiCallback.onResponse or onFailure, which reduce it to onSuccess or onError.
     */
    private void sendPost(HashMap<String, String> queryMap, HashMap<String, String> formData, ApiCallback callback) {
        // Missing country code: error JSON is delivered synchronously and nothing is sent.
        if (TextUtils.isEmpty(LocaleManager.sharedManager().getSavedCountryCode())) {
            if (callback != null) {
                callback.onError(HttpHelper.handleJsonException());
            }
        } else {
            // Null callback becomes a no-op so that calls like track3dsError, which pass null, can
            // still enqueue.
            if (callback == null) {
                callback = new ApiCallback() {
                    public void onSuccess(JSONObject result) {
                    }

                    public void onError(JSONObject result) {
                    }
                };
            }
            // Any exception here is printed and swallowed, and the callback is not invoked.
            try {
                Call<JSONObject> call = RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_Normal, IJallaTorService.class).postRequest(queryMap, formData);
                if (call != null) {
                    call.enqueue(callback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks the calling thread with execute(), so Android requires it to run off the main thread.
     * Retrofit's body() is null for a non-2xx response, and result stays null when no call is
     * built, so callers can receive null as well as the error JSON. Only IOException is caught;
     * other exceptions propagate to the caller.
     */
    private JSONObject sendPostSync(HashMap<String, String> queryMap, HashMap<String, String> formData) {
        // Without a saved country code, the error JSON is returned without touching the network.
        if (TextUtils.isEmpty(LocaleManager.sharedManager().getSavedCountryCode())) {
            return HttpHelper.handleJsonException();
        }
        JSONObject result = null;
        try {
            Call<JSONObject> call = RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_Normal, IJallaTorService.class).postRequestSync(queryMap, formData);
            if (call != null) {
                result = call.execute().body();
            }
            return result;
        } catch (IOException e) {
            AppLogger.error(e.getLocalizedMessage());
            return HttpHelper.handleJsonException();
        }
    }

    /**
     * Same as sendPostSync, but the POST goes to the given URL while the query map still carries
     * the usual fields and "_method". serverUploadWithUrl uses it.
     */
    private JSONObject sendPostSyncToUrl(String url, HashMap<String, String> queryMap, HashMap<String, String> formData) {
        if (TextUtils.isEmpty(LocaleManager.sharedManager().getSavedCountryCode())) {
            return HttpHelper.handleJsonException();
        }
        JSONObject result = null;
        try {
            Call<JSONObject> call = RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_Normal, IJallaTorService.class).postRequestSync(url, queryMap, formData);
            if (call != null) {
                result = call.execute().body();
            }
            return result;
        } catch (IOException e) {
            AppLogger.error(e.getLocalizedMessage());
            return HttpHelper.handleJsonException();
        }
    }

    /**
     * Retrofit multipart upload with the query map, a map of named text bodies, and a list of file
     * parts. uploadAvatar calls it directly, and sendWithFilesAsync uses it as its fallback.
     */
    private void sendUpload(HashMap<String, String> queryMap, HashMap<String, RequestBody> requestBodyMap, List<MultipartBody.Part> partList, ApiCallback callback) {
        // Missing country code: error JSON goes to the callback if there is one, and the method
        // returns before anything is sent.
        if (TextUtils.isEmpty(LocaleManager.sharedManager().getSavedCountryCode())) {
            if (callback != null) {
                callback.onError(HttpHelper.handleJsonException());
            }
            return;
        }
        // Null callback becomes a no-op so the call can still be enqueued.
        if (callback == null) {
            callback = new ApiCallback() {
                public void onSuccess(JSONObject result) {
                }

                public void onError(JSONObject result) {
                }
            };
        }
        // Exceptions are printed and swallowed; the callback then never fires.
        try {
            Call<JSONObject> call = RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_Normal, IJallaTorService.class).postRequestUpload(queryMap, requestBodyMap, partList);
            if (call != null) {
                call.enqueue(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps one text field as a text/plain body; toRequestBodyMap uses it for each form value in
     * the fallback upload.
     */
    static RequestBody toTextRequestBody(String text) {
        return RequestBody.create(MediaType.parse("text/plain"), text);
    }

    /**
     * Wraps a whole file as the body of one part; toFileParts attaches the field name and file
     * name.
     */
    static RequestBody toFileRequestBody(File file) {
        return RequestBody.create(MediaType.parse("multipart/form-data"), file);
    }

    /**
     * Multipart path for requests with files. On the background thread the query map is turned
     * into the target URL by ServerUrls.urlMethod, instead of being sent as query parameters. Text
     * fields and files are streamed through MultipartUploader, and the response string is parsed
     * there. This path does not check the saved country code and does not send the session-expired
     * broadcast that ApiCallback does. The callback always runs on the UI thread.
     */
    private void sendWithFilesAsync(final HashMap<String, String> queryMap, final HashMap<String, String> formData, final HashMap<String, File> fileData, final ApiCallback callback) {
        try {
            PurpleRainApp.getLastInstance().runInBackground(new Runnable() {
                public void run() {
                    JSONObject resultJson;
                    // The whole query map, including "_method", becomes the URL here, which is how
                    // the endpoint is chosen on this path.
                    String urlMethod = ServerUrls.urlMethod(queryMap);
                    try {
                        MultipartUploader uploader = new MultipartUploader(urlMethod, null);
                        // Many callers have already added the session key. Adding it again writes
                        // the same value under the same key, so nothing changes in that case.
                        ServerApi.addSessionKeyIfHave(formData);

                        if (!(formData == null || formData.isEmpty())) {
                            for (Map.Entry<String, String> e : formData.entrySet()) {
                                // Entries with an empty key or value are skipped. For example,
                                // createFeedback sets "subject" to "" when it is null, and on this
                                // path that field is then left out of the upload.
                                if (!(TextUtils.isEmpty((CharSequence) e.getKey()) || TextUtils.isEmpty((CharSequence) e.getValue()))) {
                                    uploader.appendFormField(e.getKey(), e.getValue());
                                }
                            }
                        }

                        if (!(fileData == null || fileData.isEmpty())) {
                            for (Map.Entry<String, File> e2 : fileData.entrySet()) {
                                // A null file or a path that does not exist is skipped without
                                // error, and the request still goes out with the remaining fields.
                                if (!(e2.getValue() == null || !e2.getValue().exists())) {
                                    uploader.appendFileField(e2.getKey(), e2.getValue());
                                }
                            }
                        }

                        // Blocks this background thread until the server answers. A null or empty
                        // reply is mapped to the error JSON, as is text that is not a JSON object.
                        String jsonStr = uploader.readResponse();
                        if (TextUtils.isEmpty(jsonStr)) {
                            resultJson = HttpHelper.handleJsonException();
                        } else {
                            try {
                                resultJson = new JSONObject(jsonStr);
                            } catch (JSONException e3) {
                                e3.printStackTrace();
                                resultJson = HttpHelper.handleJsonException();
                            }
                        }
                    } catch (Exception e4) {
                        e4.printStackTrace();
                        resultJson = HttpHelper.handleJsonException();
                    }
                    // Copied into a final local so the UI-thread Runnable can capture it.
                    final JSONObject resultFinal = resultJson;
                    PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
                        public void run() {
                            // Success only when the boolean under HttpHelper.KEY_RESULT is true. A
                            // missing key reads as false through optBoolean, so a reply without it
                            // goes to onError.
                            if (resultFinal == null || !resultFinal.optBoolean(HttpHelper.KEY_RESULT)) {
                                if (resultFinal != null) {
                                    callback.onError(resultFinal);
                                }
                                return;
                            }
                            callback.onSuccess(resultFinal);
                        }
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            // Background executor refused the task: send the same data through the Retrofit upload instead
            PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
                // Runs on the UI thread because sendUpload enqueues with the callback.
                // toRequestBodyMap and toFileParts apply the same skipping rules as the uploader
                // loop, so the fallback sends the same fields and files. On this path the query
                // map travels as query parameters.
                public void run() {
                    ServerApi.this.sendUpload(queryMap, ServerApi.this.toRequestBodyMap(formData), ServerApi.this.toFileParts(fileData), callback);
                }
            });
        }
    }

    /**
     * Null or empty input gives an empty map, never null. An entry with an empty key or value is
     * dropped, matching the uploader loop so that both transports send the same text fields.
     */
    private HashMap<String, RequestBody> toRequestBodyMap(Map<String, String> stringParams) {
        HashMap<String, RequestBody> requestBodyHashMap = new HashMap();
        if (!(stringParams == null || stringParams.isEmpty())) {
            for (Map.Entry<String, String> e : stringParams.entrySet()) {
                if (!(TextUtils.isEmpty((CharSequence) e.getKey()) || TextUtils.isEmpty((CharSequence) e.getValue()))) {
                    requestBodyHashMap.put(e.getKey(), toTextRequestBody(e.getValue()));
                }
            }
        }
        return requestBodyHashMap;
    }

    /**
     * Each file that exists becomes one part: the map key is the part name and the file's own name
     * is the file name. For example, key "Filedata" with /tmp/a/code.png becomes part "Filedata"
     * with file name "code.png". Null entries and missing paths are skipped, and null input gives
     * an empty list.
     */
    private List<MultipartBody.Part> toFileParts(Map<String, File> fileParams) {
        List<MultipartBody.Part> partList = new ArrayList();
        if (!(fileParams == null || fileParams.isEmpty())) {
            for (Map.Entry<String, File> e : fileParams.entrySet()) {
                if (!(e.getValue() == null || !e.getValue().exists())) {
                    File file = e.getValue();
                    partList.add(MultipartBody.Part.createFormData(e.getKey(), file.getName(), toFileRequestBody(file)));
                }
            }
        }
        return partList;
    }

    /**
     * Adds device and attribution fields to the caller's form map, changing that map in place,
     * then sends it through the multipart path. formData must not be null.
     */
    private void sendWithDeviceInfo(String urlMethodName, HashMap<String, String> formData, HashMap<String, File> fileData, ApiCallback callback) {
        // The query is built before the form is filled; it depends only on urlMethodName and the
        // common query fields.
        HashMap<String, String> query = getMethodNameQueryMap(urlMethodName);
        UpsellManager.UpsellSource upsellSource = UpsellManager.getInstance().getUpsellSource();
        // Drawer and deeplink checks run in this order. If both matched, "source" would end as
        // "pcu_deeplink" because the second put replaces the first.
        if (UpsellManager.UpsellSource.isFromDrawer(upsellSource)) {
            formData.put("source", "drawer");
        }
        if (UpsellManager.UpsellSource.isFromDeeplink(upsellSource)) {
            formData.put("source", "pcu_deeplink");
        }
        // Android ID, advertising ID and the AdTracker attribution ID are each added only when
        // non-empty, so a device without one simply omits that field.
        if (!TextUtils.isEmpty(DeviceUtils.getAndroidID(PurpleRainApp.getLastInstance()))) {
            formData.put("android_id", DeviceUtils.getAndroidID(PurpleRainApp.getLastInstance()));
        }
        if (!TextUtils.isEmpty(AdvertisingIdHelper.getGoogleAdvertisingId())) {
            formData.put("aaid", AdvertisingIdHelper.getGoogleAdvertisingId());
        }
        if (!TextUtils.isEmpty(AdTracker.getAppsFlyerId(PurpleRainApp.getLastInstance()))) {
            formData.put("afid", AdTracker.getAppsFlyerId(PurpleRainApp.getLastInstance()));
        }
        // Always present, as "1" when AdvertisingIdHelper reports limited ad tracking and "0"
        // otherwise.
        formData.put("limit_ad_tracking", AdvertisingIdHelper.isIsLimitAdTracking() ? "1" : "0");
        // Runs after the "source" puts, so anything addSourceParam writes under the same key wins
        // over "drawer" or "pcu_deeplink".
        UpsellFlow.getInstance().addSourceParam(formData);
        addSessionKeyIfHave(formData);
        sendWithFilesAsync(query, formData, fileData, callback);
    }

    /**
     * Email and password are sent as given.
     */
    public void verifyAccount(String email, String password, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlAccountVerify());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("email", email);
        formData.put("password", password);
        sendPost(query, formData, callback);
    }

    /**
     * Invite code and link are added only when non-empty; the other fields are always put, even
     * when null.
     */
    public void createAccount(String first_name, String last_name, String email, String password, String invite_code, String invite_link, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlAccountCreate());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("first_name", first_name);
        formData.put("last_name", last_name);
        formData.put("email", email);
        formData.put("password", password);
        if (!TextUtils.isEmpty(invite_code)) {
            formData.put("invite_code", invite_code);
        }
        if (!TextUtils.isEmpty(invite_link)) {
            formData.put("invite_link", invite_link);
        }
        sendPost(query, formData, callback);
    }

    /**
     * "from" and "key" are put as given; the reply is handled by the caller's callback through
     * sendPost.
     */
    public void generateSessionKey(String from, String key, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlGenerateSessionKey());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("from", from);
        formData.put("key", key);
        sendPost(query, formData, callback);
    }

    /**
     * Uses the same account-create endpoint as createAccount; only the form fields differ. A null
     * name or email is sent as "" so those keys are always present, while the Google token is put
     * as given.
     */
    public void createAccountWithGoogle(String first_name, String last_name, String email, String id, String invite_code, String invite_link, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlAccountCreate());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        if (first_name == null) {
            first_name = "";
        }
        formData.put("first_name", first_name);
        if (last_name == null) {
            last_name = "";
        }
        formData.put("last_name", last_name);
        if (email == null) {
            email = "";
        }
        formData.put("email", email);
        formData.put("google_token", id);
        if (!TextUtils.isEmpty(invite_code)) {
            formData.put("invite_code", invite_code);
        }
        if (!TextUtils.isEmpty(invite_link)) {
            formData.put("invite_link", invite_link);
        }
        sendPost(query, formData, callback);
    }

    /**
     * Same endpoint and form layout as the Google variant, with a Facebook ID and access token
     * instead. A null ID becomes "".
     */
    public void createAccountWithFacebook(String first_name, String last_name, String email, String id, String invite_code, String invite_link, ApiCallback callback) {
        String token;
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlAccountCreate());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        // When there is no current access token, the call throws inside this try and the token is
        // sent as "".
        try {
            token = AccessToken.getCurrentAccessToken().getToken();
        } catch (Exception e) {
            e.printStackTrace();
            token = "";
        }
        if (first_name == null) {
            first_name = "";
        }
        formData.put("first_name", first_name);
        if (last_name == null) {
            last_name = "";
        }
        formData.put("last_name", last_name);
        if (email == null) {
            email = "";
        }
        formData.put("email", email);
        if (id == null) {
            id = "";
        }
        formData.put("facebook_id", id);
        formData.put("facebook_token", token);
        if (!TextUtils.isEmpty(invite_code)) {
            formData.put("invite_code", invite_code);
        }
        if (!TextUtils.isEmpty(invite_link)) {
            formData.put("invite_link", invite_link);
        }
        sendPost(query, formData, callback);
    }

    /**
     * Async form of inviteAndEarnSync, with the same two fields.
     */
    public void inviteAndEarn(String userEmail, String target, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlInviteAndEarn());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("email", userEmail);
        formData.put("target", target);
        sendPost(query, formData, callback);
    }

    /**
     * Blocks the calling thread. It skips the country-code check, and any exception becomes the
     * error JSON. A non-2xx reply gives a null body, which is returned as it is.
     */
    public JSONObject inviteAndEarnSync(String userEmail, String target) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlInviteAndEarn());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("email", userEmail);
        formData.put("target", target);
        try {
            Call<JSONObject> call = RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_Normal, IJallaTorService.class).postRequest(query, formData);
            if (call != null) {
                return call.execute().body();
            }
            return HttpHelper.handleJsonException();
        } catch (Exception e) {
            return HttpHelper.handleJsonException();
        }
    }

    /**
     * Current and new passwords go under "oldPassword" and "newPassword". Name, email and phone
     * are always put, even when null.
     */
    public void changeAccountInfo(String email, String current_password, String password, String first_name, String last_name, String phone, String invite_code, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlChangeInfo());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("email", email);
        formData.put("oldPassword", current_password);
        formData.put("newPassword", password);
        formData.put("first_name", first_name);
        formData.put("last_name", last_name);
        formData.put("phone", phone);
        if (!TextUtils.isEmpty(invite_code)) {
            formData.put("invite_code", invite_code);
        }
        sendPost(query, formData, callback);
    }

    /**
     * Sent through the multipart path so that files in fileData can be attached. A null subject or
     * priority, an empty order ID and a missing account email are each put as "". That path then
     * drops empty values, so those fields do not actually reach the server. "specificOrder" and
     * "tag" are added only when non-empty.
     */
    public void createFeedback(String requester, String email, String desc, String subject, String priority, String orderId, String platform, String specificProduct, String tag, HashMap<String, File> fileData, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlCreateFeedback());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("requester", requester);
        formData.put("email", email);
        formData.put("account", Account.getEmail() == null ? "" : Account.getEmail());
        formData.put("desc", desc);
        // Country code from RegionHelper, not the saved one that the senders check.
        formData.put("region", RegionHelper.getCountryCode());
        if (subject == null) {
            subject = "";
        }
        formData.put("subject", subject);
        if (priority == null) {
            priority = "";
        }
        formData.put("priority", priority);
        if (TextUtils.isEmpty(orderId)) {
            orderId = "";
        }
        formData.put("orderID", orderId);
        if (!(specificProduct == null || specificProduct.isEmpty())) {
            formData.put("specificOrder", specificProduct);
        }
        if (!TextUtils.isEmpty(tag)) {
            formData.put("tag", tag);
        }
        formData.put("platform", platform);
        formData.put("client", ServerUrls.getClientID());
        sendWithFilesAsync(query, formData, fileData, callback);
    }

    /**
     * Only the common query fields and the session key, if any, are sent.
     */
    public void logout(ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlLogout());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        sendPost(query, formData, callback);
    }

    /**
     * Sends only the email plus the session key when present.
     */
    public void forgetPassword(String email, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlForgetPasword());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("email", email);
        sendPost(query, formData, callback);
    }

    /**
     * Email is sent as given under "email".
     */
    public void getBonusHistory(String email, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlBonusHistory());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("email", email);
        sendPost(query, formData, callback);
    }

    /**
     * Order ID goes under "orderID".
     */
    public void getOrder(String orderId, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlOrder());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("orderID", orderId);
        sendPost(query, formData, callback);
    }

    /**
     * Cart ID goes under "cart_id", the same key that checkOrder uses.
     */
    public void cartStartOver(String cartId, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlCartStartOver());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("cart_id", cartId);
        sendPost(query, formData, callback);
    }

    /**
     * "bottom_last_id" is added only when non-empty. Order states are sent as one JSON array
     * string, for example a list of "shipped" and "done" becomes ["shipped","done"]. A null or
     * empty list leaves "order_state" out.
     */
    public void getOrderHistory(String email, String bottomLastId, ArrayList<String> orderStates, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlOrderHistory());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("email", email);
        if (!TextUtils.isEmpty(bottomLastId)) {
            formData.put("bottom_last_id", bottomLastId);
        }
        if (orderStates != null && orderStates.size() > 0) {
            formData.put("order_state", new JSONArray(orderStates).toString());
        }
        sendPost(query, formData, callback);
    }

    /**
     * The description goes under "msg" and only when non-empty; "reason" is always put.
     */
    public void cancelOrder(String orderId, String reason, String desc, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlCancelOrder());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("orderID", orderId);
        formData.put("reason", reason);
        if (!TextUtils.isEmpty(desc)) {
            formData.put("msg", desc);
        }
        sendPost(query, formData, callback);
    }

    /**
     * Order and address IDs go to the self-service change-address endpoint.
     */
    public void changeOrderAddress(String orderId, String addressId, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlSelfServiceChangeOrderAddress());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("orderID", orderId);
        formData.put("addressID", addressId);
        sendPost(query, formData, callback);
    }

    /**
     * Only the order ID and gift message are put into the form.
     */
    public void addGiftMessage(String orderId, String name, String giftMessage, String price, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlSelfServiceAddGiftMessage());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("orderID", orderId);
        formData.put("giftMessage", giftMessage);
        sendPost(query, formData, callback);
    }

    /**
     * The only caller of sendWithOptionIds; the option IDs go to the service separately from the
     * form map.
     */
    public void reprint(String orderId, ArrayList<String> optionIds, String addressId, String source, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlSelfServiceReprint());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("orderID", orderId);
        formData.put("addressID", addressId);
        formData.put("source", source);
        sendWithOptionIds(query, formData, optionIds, callback);
    }

    /**
     * Quantity is turned into text by string concatenation, so 2 is sent as "2" and a negative
     * value keeps its minus sign.
     */
    public void reprintAccessory(String orderId, String optionId, String addressId, String source, int qty, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlReprintAccessory());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("orderID", orderId);
        formData.put("optionID", optionId);
        formData.put("addressID", addressId);
        formData.put("source", source);
        formData.put("qty", "" + qty);
        sendPost(query, formData, callback);
    }

    /**
     * Module string goes under "from".
     */
    public void registerModule(String moduleStr, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlRegisterModule());
        HashMap<String, String> formData = new HashMap();
        formData.put("from", moduleStr);
        addSessionKeyIfHave(formData);
        sendPost(query, formData, callback);
    }

    /**
     * Perk ID is sent in decimal, for example 12 as "12".
     */
    public void redeemReward(int perkId, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlRedeemReward());
        HashMap<String, String> formData = new HashMap();
        formData.put("perk_id", String.valueOf(perkId));
        addSessionKeyIfHave(formData);
        sendPost(query, formData, callback);
    }

    /**
     * A negative perk ID is sent as an empty "perk_id", so -1 gives "" and 7 gives "7". The key
     * itself is always present.
     */
    public void trackCustomerViewed(int perkId, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlCustomerViewed());
        HashMap<String, String> formData = new HashMap();
        formData.put("perk_id", perkId < 0 ? "" : String.valueOf(perkId));
        addSessionKeyIfHave(formData);
        sendPost(query, formData, callback);
    }

    /**
     * "ab_test_ui_group" is added only when the group is non-empty.
     */
    public void trackInviteAndEarnViewed(String uiGroup, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlInviteAndEarnViewed());
        HashMap<String, String> formData = new HashMap();
        if (!TextUtils.isEmpty(uiGroup)) {
            formData.put("ab_test_ui_group", uiGroup);
        }
        addSessionKeyIfHave(formData);
        sendPost(query, formData, callback);
    }

    /**
     * Same form as trackInviteAndEarnViewed, sent to a different endpoint.
     */
    public void trackCustomerTypeInviteAndEarn(String uiGroup, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlCustomerTypeInviteAndEarn());
        HashMap<String, String> formData = new HashMap();
        if (!TextUtils.isEmpty(uiGroup)) {
            formData.put("ab_test_ui_group", uiGroup);
        }
        addSessionKeyIfHave(formData);
        sendPost(query, formData, callback);
    }

    /**
     * The session key goes into the query map here, because this upload has no text form map. The
     * three parts come from a MultipartBody.Builder: "fileSize" is file.length() in decimal,
     * "fileMD5" is the given hash, and "fileData" holds the file typed image/jpeg under the given
     * name. file must not be null.
     */
    public void uploadAvatar(String fileName, String md5, File file, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlUploadAvatar());
        addSessionKeyIfHave(query);
        List<MultipartBody.Part> partList = new MultipartBody.Builder().addFormDataPart("fileSize", "" + file.length()).addFormDataPart("fileMD5", md5).addFormDataPart("fileData", fileName, RequestBody.create(MediaType.parse("image/jpeg"), file)).build().parts();
        sendUpload(query, new HashMap<String, RequestBody>(), partList, callback);
    }

    /**
     * Uses the multipart path without sendWithDeviceInfo, so no device or ad IDs are added. Drawer
     * or deeplink source is set the same way as in sendWithDeviceInfo, and UpsellFlow may then
     * override it. When SelfServiceOrderHelper holds a cart order, its ID and tag are added if
     * non-empty.
     */
    public void getPrice(String email, String deeplinkCode, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlGetPrice());
        HashMap<String, String> formData = new HashMap();
        formData.put("email", email);
        UpsellManager.UpsellSource from = UpsellManager.getInstance().getUpsellSource();
        if (UpsellManager.UpsellSource.isFromDrawer(from)) {
            formData.put("source", "drawer");
        }
        if (UpsellManager.UpsellSource.isFromDeeplink(from)) {
            formData.put("source", "pcu_deeplink");
        }
        if (SelfServiceOrderHelper.getInstance().hasCartOrderId()) {
            if (!TextUtils.isEmpty(SelfServiceOrderHelper.getInstance().getCartOrderId())) {
                formData.put("pre_action", SelfServiceOrderHelper.getInstance().getCartOrderId());
            }
            if (!TextUtils.isEmpty(SelfServiceOrderHelper.getInstance().getCartTag())) {
                formData.put("pss_order_id", SelfServiceOrderHelper.getInstance().getCartTag());
            }
        }
        UpsellFlow.getInstance().addSourceParam(formData);
        addSessionKeyIfHave(formData);
        HashMap<String, File> filesData = new HashMap();
        // deeplinkCode is treated as a file path. If a file exists there, it is attached under
        // fileDataKey; otherwise the request goes without a file.
        if (deeplinkCode != null) {
            File file = new File(deeplinkCode);
            if (file.exists()) {
                filesData.put(fileDataKey, file);
            }
        }
        sendWithFilesAsync(query, formData, filesData, callback);
    }

    /**
     * Response type goes under "response_via" and the task ID under "task_id".
     */
    public void sendPayloadProtectionFeedback(String responseType, String taskId, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlPayloadProtectionFeedback());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("response_via", responseType);
        formData.put("task_id", taskId);
        sendPost(query, formData, callback);
    }

    /**
     * Facebook ID goes under "facebookID".
     */
    public void registerFacebookId(String fbId, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlRegisterFacebookId());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("facebookID", fbId);
        sendPost(query, formData, callback);
    }

    /**
     * "first_launch" is always "1" or "0". "cleanup_device_id" is added only when non-empty.
     */
    public void registerPushToken(String pushToken, String typeStr, boolean firstLaunch, String cleanupDeviceId, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlRegisterPushToken());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("pushToken", pushToken);
        formData.put("pushType", typeStr);
        formData.put("first_launch", firstLaunch ? "1" : "0");
        if (!TextUtils.isEmpty(cleanupDeviceId)) {
            formData.put("cleanup_device_id", cleanupDeviceId);
        }
        sendPost(query, formData, callback);
    }

    /**
     * Promo code and its URL are sent as given.
     */
    public void trackPromoOverlayDisplayed(String promoCode, String promoUrl, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.promoOverlayDisplayedUrl());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("promo", promoCode);
        formData.put("url", promoUrl);
        sendPost(query, formData, callback);
    }

    /**
     * Sends one email under "email" to the Facebook email endpoint.
     */
    public void uploadFacebookEmail(String friendEmail, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.uploadFacebookEmailUrl());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("email", friendEmail);
        sendPost(query, formData, callback);
    }

    /**
     * Same form as uploadFacebookEmail, sent to the Google email endpoint.
     */
    public void uploadGoogleEmail(String friendEmail, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.uploadGoogleEmailUrl());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("email", friendEmail);
        sendPost(query, formData, callback);
    }

    /**
     * include_album is always "0".
     */
    public JSONObject getAlbumInfo(String id, String from, String limit) {
        // Blocks through sendPostSync, so it must run off the main thread and may return null or
        // the error JSON. "from" and "limit" are sent as the given strings.
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlGetAlbumInfo());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("album_id", id);
        formData.put("include_album", "0");
        formData.put("from", from);
        formData.put("limit", limit);
        return sendPostSync(query, formData);
    }

    /**
     * Cart ID goes under "cart_id".
     */
    public void checkOrder(String id, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlCheckOrder());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("cart_id", id);
        sendPost(query, formData, callback);
    }

    /**
     * Sends the static Cart.cartVersion with the order ID.
     */
    public void reorder(String id, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlReorder());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("orderID", id);
        formData.put("cartVersion", Cart.cartVersion);
        sendPost(query, formData, callback);
    }

    /**
     * Picks the endpoint. With a self-service cart order, the order ID and tag are added to the
     * caller's form map and the self-service checkout URL is used. Otherwise the regular checkout
     * URL is used. Both go through sendWithDeviceInfo and the multipart path.
     */
    public void checkout(HashMap<String, String> formData, HashMap<String, File> filesData, ApiCallback callback) {
        if (SelfServiceOrderHelper.getInstance().hasCartOrderId()) {
            if (!TextUtils.isEmpty(SelfServiceOrderHelper.getInstance().getCartOrderId())) {
                formData.put("pre_action", SelfServiceOrderHelper.getInstance().getCartOrderId());
            }
            if (!TextUtils.isEmpty(SelfServiceOrderHelper.getInstance().getCartTag())) {
                formData.put("pss_order_id", SelfServiceOrderHelper.getInstance().getCartTag());
            }
            sendWithDeviceInfo(ServerUrls.urlSelfServiceCheckout(), formData, filesData, callback);
            return;
        }
        sendWithDeviceInfo(ServerUrls.urlCheckout(), formData, filesData, callback);
    }

    /**
     * Same device-info multipart path as checkout, aimed at the pre-checkout endpoint.
     */
    public void preCheckout(HashMap<String, String> formData, HashMap<String, File> filesData, ApiCallback callback) {
        sendWithDeviceInfo(ServerUrls.urlPreCheckout(), formData, filesData, callback);
    }

    /**
     * Blocking call that adds the session key to the caller's map and returns the parsed reply,
     * null, or the error JSON.
     */
    public JSONObject serverUpload(HashMap<String, String> formData) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlServerUpload());
        addSessionKeyIfHave(formData);
        return sendPostSync(query, formData);
    }

    /**
     * Same fields as serverUpload, including "_method", but posted to the given URL.
     */
    public JSONObject serverUploadWithUrl(String url, HashMap<String, String> formData) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlServerUpload());
        addSessionKeyIfHave(formData);
        return sendPostSyncToUrl(url, query, formData);
    }

    /**
     * Type string goes under "type".
     */
    public void trackMugs(String type, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlTrackMugs());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("type", type);
        sendPost(query, formData, callback);
    }

    /**
     * With a null callback, nothing is sent at all. Otherwise onStart runs synchronously before
     * the request is built, and the result arrives through the same callback.
     */
    public void finalizeOrder(String orderId, EmptyApiCallback callback) {
        if (callback != null) {
            callback.onStart();
            HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlFinalizeOrder());
            HashMap<String, String> formData = new HashMap();
            addSessionKeyIfHave(formData);
            formData.put("orig_order", orderId);
            // Drawer or deeplink source is set as in sendWithDeviceInfo, and addSourceParam may
            // then override it.
            UpsellManager.UpsellSource from = UpsellManager.getInstance().getUpsellSource();
            if (UpsellManager.UpsellSource.isFromDrawer(from)) {
                formData.put("source", "drawer");
            }
            if (UpsellManager.UpsellSource.isFromDeeplink(from)) {
                formData.put("source", "pcu_deeplink");
            }
            UpsellFlow.getInstance().addSourceParam(formData);
            sendPost(query, formData, callback);
        }
    }

    /**
     * Multipart with device info, aimed at the upsell checkout endpoint.
     */
    public void checkoutUpsell(HashMap<String, String> formData, HashMap<String, File> filesData, ApiCallback callback) {
        sendWithDeviceInfo(ServerUrls.urlCheckoutUpsell(), formData, filesData, callback);
    }

    /**
     * Multipart without device info or UpsellFlow params. Only the drawer or deeplink "source" is
     * added to the caller's map, with deeplink winning if both match.
     */
    public void updateCart(HashMap<String, String> formData, HashMap<String, File> filesData, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlUpdateCart());
        addSessionKeyIfHave(formData);
        UpsellManager.UpsellSource from = UpsellManager.getInstance().getUpsellSource();
        if (UpsellManager.UpsellSource.isFromDrawer(from)) {
            formData.put("source", "drawer");
        }
        if (UpsellManager.UpsellSource.isFromDeeplink(from)) {
            formData.put("source", "pcu_deeplink");
        }
        sendWithFilesAsync(query, formData, filesData, callback);
    }

    /**
     * Multipart with device info, aimed at the price-asking endpoint.
     */
    public void askPrice(HashMap<String, String> formData, HashMap<String, File> filesData, ApiCallback callback) {
        sendWithDeviceInfo(ServerUrls.urlAskPrice(), formData, filesData, callback);
    }

    /**
     * Takes a plain Retrofit Callback, so the reply is not checked for the result flag or a
     * session error. There is no country-code check, and an exception from getService reaches the
     * caller.
     */
    public void getContentFromUrl2(String url, Callback<JSONObject> callback) {
        Call<JSONObject> call = RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_Normal, IJallaTorService.class).getContentFromUrl(url);
        if (call != null) {
            call.enqueue(callback);
        }
    }

    /**
     * Sends only the common query fields and the session key, if any.
     */
    public void openSignUp(ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlOpenSignUp());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        sendPost(query, formData, callback);
    }

    /**
     * Passes the caller's query and form to sendPostSync as they are. No "_method" or session key
     * is added here.
     */
    public JSONObject postSync(HashMap<String, String> query, HashMap<String, String> formData) {
        return sendPostSync(query, formData);
    }

    /**
     * The event name is fixed. "result" is added only when non-empty.
     */
    public void trackMarketCollectResult(String result, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("event", "ab_timeout_result");
        if (!TextUtils.isEmpty(result)) {
            formData.put("result", result);
        }
        sendPost(query, formData, callback);
    }

    /**
     * Analysis text and its start and end values are sent as given under the "api_analysis_data"
     * event.
     */
    public void trackApiAnalysisData(String analysis, String start, String end, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("event", "api_analysis_data");
        formData.put("analysis_data", analysis);
        formData.put("analysis_begin_data", start);
        formData.put("analysis_end_data", end);
        sendPost(query, formData, callback);
    }

    /**
     * screenId must not be null because its label is read. The cart ID is sent as given.
     */
    public void trackScreen(String cartId, CheckoutStep screenId, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("event", "track");
        formData.put("cart_id", cartId);
        formData.put("screen_id", screenId.getLabel());
        sendPost(query, formData, callback);
    }

    /**
     * The session key to send depends on the reason. For a logout with no current session, the key
     * stored under "expired_sessionkey" is sent as the session field and then removed. For an
     * expired session with no current session, that stored key goes under "old_sessionkey" and is
     * removed. In either case, if nothing is stored, the event is not sent at all. Because the
     * stored key is removed after use, a second call for the same reason finds nothing and returns
     * early.
     */
    public void trackCartIdChange(String lastCartId, String newCartId, CartChangeReason reason, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> formData = new HashMap();
        // Only reached for the logout reason with no active session; every other case takes the
        // normal session-key path below.
        if (TextUtils.isEmpty(Account.getSessionKey()) && reason == CartChangeReason.REASON_FP_LOGOUT) {
            String sessionkey = AppPreferences.instance().getString("expired_sessionkey", null);
            if (TextUtils.isEmpty(sessionkey)) {
                ScreenLog.debug("", "trackMarketCollectScreen Reason--->sessionKey is null!");
                return;
            }
            formData.put(ServerUrls.sessionKeyParam, sessionkey);
            // Removed right after use, so the stored key is sent at most once.
            AppPreferences.instance().remove("expired_sessionkey");
        } else {
            addSessionKeyIfHave(formData);
        }
        formData.put("event", "change_cart_id");
        formData.put("old_cart_id", lastCartId);
        formData.put("cart_id", newCartId);
        formData.put("change_cart_reason", reason.getLabel());
        // Checked after the form is filled, so returning here discards the fields already put.
        if (TextUtils.isEmpty(Account.getSessionKey()) && reason == CartChangeReason.REASON_SESSIONEXPIRED) {
            String expiredSessionKey = AppPreferences.instance().getString("expired_sessionkey", null);
            if (TextUtils.isEmpty(expiredSessionKey)) {
                ScreenLog.debug("", "trackMarketCollectScreen Reason--->sessionKey is null!");
                return;
            }
            formData.put("old_sessionkey", expiredSessionKey);
            AppPreferences.instance().remove("expired_sessionkey");
        }
        sendPost(query, formData, callback);
    }

    /**
     * Both integers are sent in decimal under "act_ret" and "fail_type".
     */
    public void trackInvalidCard(String cartId, int type, int reason, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlTrackingInvalidCard());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("cart_id", cartId);
        formData.put("act_ret", String.valueOf(type));
        formData.put("fail_type", String.valueOf(reason));
        sendPost(query, formData, callback);
    }

    /**
     * "deeplink_url" is added only when non-empty; the promo code is always put.
     */
    public void trackDeeplinkOpenTime(String promoCode, String deeplinkUrl, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlTrackingDeeplinkOpentime());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("promo_code", promoCode);
        if (!TextUtils.isEmpty(deeplinkUrl)) {
            formData.put("deeplink_url", deeplinkUrl);
        }
        sendPost(query, formData, callback);
    }

    /**
     * Email goes under "email".
     */
    public void resendEmailVerification(String email, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlResendEmailVerification());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("email", email);
        sendPost(query, formData, callback);
    }

    /**
     * No form fields beyond the session key.
     */
    public void getBtToken(ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlGetBtToken());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        sendPost(query, formData, callback);
    }

    /**
     * Partner name and URL are sent as given.
     */
    public void trackDrawerPartnerClick(String partnerName, String url, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlTrackDrawerPartnerClick());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("partner_name", partnerName);
        formData.put("partner_url", url);
        sendPost(query, formData, callback);
    }

    /**
     * partners must not be null; it is sent as its JSON text.
     */
    public void trackDrawerPartnerImpression(JSONArray partners, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlTrackDrawerPartnerImpression());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("partners", partners.toString());
        sendPost(query, formData, callback);
    }

    /**
     * "utm_link" is added only when DeepLinkManager holds a non-empty value. The count is sent in
     * decimal.
     */
    public void getSelectPhotoNumbers(int count, String track, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlGetSelectPhotoNumbers());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        if (!TextUtils.isEmpty(DeepLinkManager.sharedController().getUtm())) {
            formData.put("utm_link", DeepLinkManager.sharedController().getUtm());
        }
        formData.put("photo_quantity", String.valueOf(count));
        formData.put("screen_name", track);
        sendPost(query, formData, callback);
    }

    /**
     * Builds and enqueues the call itself instead of using sendPost, so it does not need a saved
     * country code and can run before one exists. Exceptions are printed and the callback is then
     * not invoked.
     */
    public void getCountryFromServer(ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlGetCountryFromServer());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        try {
            Call<JSONObject> call = RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_Normal, IJallaTorService.class).postRequest(query, formData);
            if (call != null) {
                if (callback == null) {
                    callback = new ApiCallback() {
                        public void onSuccess(JSONObject result) {
                        }

                        public void onError(JSONObject result) {
                        }
                    };
                }
                call.enqueue(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overlay and deeplink values are added only when non-empty.
     */
    public void getPriceTable(String popup, String deeplink, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.fptUrlGetPriceTable());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        if (!TextUtils.isEmpty(popup)) {
            formData.put("promo_overlay", popup);
        }
        if (!TextUtils.isEmpty(deeplink)) {
            formData.put("promo_deeplink", deeplink);
        }
        sendPost(query, formData, callback);
    }

    /**
     * screen must not be null; its label goes under "screen".
     */
    public void trackLivechat(LiveChatScreen screen, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlLivechatTrack());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("screen", screen.getLabel());
        sendPost(query, formData, callback);
    }

    /**
     * The group ID is put into both the query map and the form map.
     */
    public void getLivechatGroupDetail(String group, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlLivechatGetGroupDetail());
        query.put("groupId", group);
        HashMap<String, String> formData = new HashMap();
        formData.put("groupId", group);
        addSessionKeyIfHave(formData);
        sendPost(query, formData, callback);
    }

    /**
     * "ab_select" is always "B". "select_photo_count" comes from preferences, and 0 is used when
     * it was never stored.
     */
    public void trackPtLayout(String templateId, String abTestBadge, String abTestSelect2, String abTestFreeShipping, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlPtLayoutTracking());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("template_id", templateId);
        formData.put("ab_badge", abTestBadge);
        formData.put("ab_select", "B");
        formData.put("ab_select2", abTestSelect2);
        formData.put("ab_free_shipping", abTestFreeShipping);
        formData.put("select_photo_count", String.valueOf(AppPreferences.instance().getInt("tracking_select_photo_count", 0)));
        sendPost(query, formData, callback);
    }

    /**
     * conditions must not be null; it is sent as JSON text.
     */
    public void runExperiment(JSONObject conditions, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlRunExperiment());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("conditions", conditions.toString());
        sendPost(query, formData, callback);
    }

    /**
     * A null or empty id is sent as "" so orig_order is always present.
     */
    public void getPostupsell(String originalOrderId, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlGetPostupsell());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        if (TextUtils.isEmpty(originalOrderId)) {
            originalOrderId = "";
        }
        formData.put("orig_order", originalOrderId);
        sendPost(query, formData, callback);
    }

    /**
     * No form fields beyond the session key.
     */
    public void getSiteProducts(ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlSiteGetProducts());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        sendPost(query, formData, callback);
    }

    /**
     * Sends nothing when the cart is empty. Otherwise it sends the cart GUID and the item ID of
     * the first cart item.
     */
    public void collectCartId(ApiCallback callback) {
        List<CartItem> items = Cart.getInstance().getItems();
        if (items != null && items.size() > 0) {
            HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlCollectCartId());
            HashMap<String, String> formData = new HashMap();
            addSessionKeyIfHave(formData);
            formData.put("cart_id", Cart.getInstance().getCartGuid());
            formData.put("first_photo_id", items.get(0).getItemId());
            sendPost(query, formData, callback);
        }
    }

    /**
     * No form fields beyond the session key.
     */
    public void trackSelectScreen(ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlTrackSelectScreen());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        sendPost(query, formData, callback);
    }

    /**
     * Promo code and link source are each added only when non-empty.
     */
    public void trackDeeplinkDetected(String promoCode, String deeplinkStr, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("event", "deeplink_detected");
        if (!TextUtils.isEmpty(promoCode)) {
            formData.put("deeplink", promoCode);
        }
        if (!TextUtils.isEmpty(deeplinkStr)) {
            formData.put("deeplink_source", deeplinkStr);
        }
        sendPost(query, formData, callback);
    }

    /**
     * Promo code goes under "deeplink" and the URL under "po_url", each only when non-empty.
     */
    public void trackPoBlockedByDeeplink(String promoCode, String url, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("event", "po_blocked_by_deeplink");
        if (!TextUtils.isEmpty(promoCode)) {
            formData.put("deeplink", promoCode);
        }
        if (!TextUtils.isEmpty(url)) {
            formData.put("po_url", url);
        }
        sendPost(query, formData, callback);
    }

    /**
     * The parsed URL goes under "parsed_deeplink_url" only when non-empty.
     */
    public void trackDeeplinkUrlDisplayed(String promoCode, String url, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("event", "deeplink_url_displayed");
        if (!TextUtils.isEmpty(promoCode)) {
            formData.put("deeplink", promoCode);
        }
        if (!TextUtils.isEmpty(url)) {
            formData.put("parsed_deeplink_url", url);
        }
        sendPost(query, formData, callback);
    }

    /**
     * Name, result and device value are sent as given.
     */
    public void trackAbResult(String name, String result, String deviceResult, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("event", "track_ab_result");
        formData.put("experiment_name", name);
        formData.put("experiment_result", result);
        formData.put("experiment_value", deviceResult);
        sendPost(query, formData, callback);
    }

    /**
     * Order ID goes under "order_id", unlike the "orderID" key used by the order methods above.
     */
    public void getPrintablePhotos(String orderId, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlGetPrintablePhotos());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("order_id", orderId);
        sendPost(query, formData, callback);
    }

    /**
     * "result" is added only when non-empty.
     */
    public void trackMarketEvent(String eventName, String result, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("event", eventName);
        if (!TextUtils.isEmpty(result)) {
            formData.put("result", result);
        }
        sendPost(query, formData, callback);
    }

    /**
     * The category is sent under "result", and "params" is added only when non-empty.
     */
    public void trackMarketEventWithParams(String name, String params, String category, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("event", name);
        if (!TextUtils.isEmpty(category)) {
            formData.put("result", category);
        }
        if (!TextUtils.isEmpty(params)) {
            formData.put("params", params);
        }
        sendPost(query, formData, callback);
    }

    /**
     * At most one promo field is added, checked in this order: an applied promo, then a promo
     * blocked by a deeplink, then a known promo not applied at launch. In the last case, a shown
     * promo whose popup window has elapsed is reported as expired in its valid window. If the
     * window has not elapsed but the promo is outside its valid window, it is reported as
     * display-expired. A promo that was never shown is reported as not displayed. A shown promo
     * that meets neither condition adds no promo field.
     */
    public void trackPoStatus(String status, String screen, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("event", status);
        if (!TextUtils.isEmpty(screen)) {
            formData.put("screen_id", screen);
        }
        if (PromoOverlayManager.getInstance().hasAppliedPromo()) {
            formData.put("po_applied", PromoOverlayManager.getInstance().getPromo());
        } else if (PromoOverlayManager.getInstance().isDeeplinkBlockingPromo()) {
            formData.put("po_blocked", DeepLinkManager.sharedController().getPromoCode());
        } else if (PromoOverlayManager.getInstance().getPromo() != null && !PromoOverlayManager.getInstance().isPromoAppliedOnLaunch()) {
            if (PromoOverlayManager.getInstance().hasShownPromo()) {
                if (PromoOverlayManager.getInstance().isPopupWindowElapsed()) {
                    formData.put("po_valid_window_expired", PromoOverlayManager.getInstance().getPromo());
                } else if (PromoOverlayManager.getInstance().isOutsideValidWindow()) {
                    formData.put("po_display_expired", PromoOverlayManager.getInstance().getPromo());
                }
            } else {
                formData.put("po_not_display", PromoOverlayManager.getInstance().getPromo());
            }
        }
        sendPost(query, formData, callback);
    }

    /**
     * Sends only when DeepLinkManager has a current entry, reporting that entry's URL and the
     * current promo code.
     */
    public void cleanDeadDeeplink(ApiCallback callback) {
        DeepLinkManager.DeepLinkEntry entry = DeepLinkManager.sharedController().getCurrentEntry();
        if (entry != null) {
            HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
            HashMap<String, String> formData = new HashMap();
            addSessionKeyIfHave(formData);
            formData.put("event", "clean_dead_deeplink");
            formData.put("deeplink_url", entry.url);
            formData.put("deeplink_promo", DeepLinkManager.sharedController().getPromoCode());
            sendPost(query, formData, callback);
        }
    }

    /**
     * The endpoint depends on the app edition: AppEdition.isET() picks the ET preview-strip URL,
     * otherwise the PT one.
     */
    public void trackPreviewStrip(String action, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(AppEdition.isET() ? ServerUrls.urlTrackingEtPreviewStrip() : ServerUrls.urlTrackingPtPreviewStrip());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("action", action);
        sendPost(query, formData, callback);
    }

    /**
     * Screen and order IDs are each added only when non-empty.
     */
    public void trackMarketEventWithOrder(String eventName, String screenId, String orderId, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("event", eventName);
        if (!TextUtils.isEmpty(screenId)) {
            formData.put("screen_id", screenId);
        }
        if (!TextUtils.isEmpty(orderId)) {
            formData.put("ext_order_id", orderId);
        }
        sendPost(query, formData, callback);
    }

    /**
     * The given value goes under "agreement_id".
     */
    public void getThreeDNonce(String threeDNonce, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlGetThreeDNonce());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("agreement_id", threeDNonce);
        sendPost(query, formData, callback);
    }

    /**
     * The payment nonce goes under "payment_nonce".
     */
    public void vaultCreditCard(String paymentNonce, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlVaultCreditCard());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("payment_nonce", paymentNonce);
        sendPost(query, formData, callback);
    }

    /**
     * Passes no callback, so sendPost swaps in its no-op and the result is ignored.
     */
    public void track3dsError(String failedReason) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("event", "3ds_error");
        if (!TextUtils.isEmpty(failedReason)) {
            formData.put("failed_result", failedReason);
        }
        sendPost(query, formData, null);
    }

    /**
     * Fire-and-forget like track3dsError; "message" is added only when non-empty.
     */
    public void track3dsDebugInfo(String message) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("event", "3ds_debug_info");
        if (!TextUtils.isEmpty(message)) {
            formData.put("message", message);
        }
        sendPost(query, formData, null);
    }

    /**
     * Values may be any objects, so this goes through sendCustomType. putAll runs last, so a key
     * in data named "event", or equal to the session parameter, replaces the value set before.
     * data must not be null.
     */
    public void trackCustomEvent(String eventName, HashMap<String, Object> data, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, Object> formDataCustomType = new HashMap();
        addSessionKeyAsCustomTypeIfHave(formDataCustomType);
        formDataCustomType.put("event", eventName);
        formDataCustomType.putAll(data);
        sendCustomType(query, formDataCustomType, callback);
    }

    /**
     * Object-valued version of addSessionKeyIfHave, with the same rule: the key is added only when
     * a session exists.
     */
    public static void addSessionKeyAsCustomTypeIfHave(HashMap<String, Object> params) {
        if (!TextUtils.isEmpty(Account.getSessionKey())) {
            if (params == null) {
                params = new HashMap();
            }
            params.put(ServerUrls.sessionKeyParam, Account.getSessionKey());
        }
    }

    /**
     * Same checks and no-op callback as sendPost, but the form map may hold non-string values and
     * goes to postRequestCustomType.
     */
    private void sendCustomType(HashMap<String, String> queryMap, HashMap<String, Object> formData, ApiCallback callback) {
        if (TextUtils.isEmpty(LocaleManager.sharedManager().getSavedCountryCode())) {
            if (callback != null) {
                callback.onError(HttpHelper.handleJsonException());
            }
            return;
        }
        if (callback == null) {
            callback = new ApiCallback() {
                public void onSuccess(JSONObject result) {
                }

                public void onError(JSONObject result) {
                }
            };
        }
        try {
            Call<JSONObject> call = RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_Normal, IJallaTorService.class).postRequestCustomType(queryMap, formData);
            if (call != null) {
                call.enqueue(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Screen ID and result are sent as given under the "crafty_clicks_experiment" event.
     */
    public void trackCraftyClicksExperiment(String screenId, String result, ApiCallback callback) {
        HashMap<String, String> query = getMethodNameQueryMap(ServerUrls.urlMarketCollect());
        HashMap<String, String> formData = new HashMap();
        addSessionKeyIfHave(formData);
        formData.put("event", "crafty_clicks_experiment");
        formData.put("screen_id", screenId);
        formData.put("analysis_data", result);
        sendPost(query, formData, callback);
    }

    /**
     * Blocks the calling thread. It returns null for a non-2xx reply or any exception, otherwise
     * the open body. The caller then owns that body and must read and close it, as OkHttp
     * requires.
     */
    public ResponseBody downloadFile2(String fileUrl) {
        try {
            Response<ResponseBody> response = RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_Normal, IJallaTorService.class).downloadFile(fileUrl).execute();
            if (response == null || !response.isSuccessful()) {
                return null;
            }
            return response.body();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Bridges Retrofit's two callbacks to onSuccess and onError. Every outcome ends in exactly one
     * of them, except when onSuccess itself throws.
     */
    public static abstract class ApiCallback implements Callback<JSONObject> {
        public abstract void onError(JSONObject result);

        public abstract void onSuccess(JSONObject result);

        /**
         * Order of checks: a non-2xx status or a null body gives the generic error. A true result
         * flag calls onSuccess. Anything else calls onError with the server's JSON, after a
         * session-expired broadcast when the error code calls for it.
         */
        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            if (response.isSuccessful()) {
                try {
                    JSONObject result = response.body();
                    if (result == null) {
                        notifyFailed();
                    } else if (result.optBoolean(HttpHelper.KEY_RESULT)) {
                        try {
                            // Caught separately so that an exception thrown by onSuccess is only
                            // printed, instead of reaching the outer catch and also triggering
                            // onError.
                            onSuccess(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Error code 3: the session is no longer valid
                        if (result.optInt("error") == 3) {
                            // The broadcast goes through LocalBroadcastManager with action
                            // HttpHelper.KEY_SESSION_EXPIRED. The email is attached only when the
                            // reply has a non-null "email". onError still runs afterwards with the
                            // same JSON.
                            Intent intent = new Intent(HttpHelper.KEY_SESSION_EXPIRED);
                            if (!result.isNull("email")) {
                                intent.putExtra("email", result.optString("email"));
                            }
                            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
                        }
                        onError(result);
                    }
                } catch (Exception e2) {
                    notifyFailed();
                }
            } else {
                notifyFailed();
            }
        }

        /**
         * Network errors and cancelled calls reach here and are reported as the generic error
         * JSON.
         */
        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            notifyFailed();
        }

        /**
         * Every failure that has no server JSON of its own goes through here, so onError always
         * receives a non-null object built by HttpHelper.
         */
        private void notifyFailed() {
            onError(HttpHelper.handleJsonException());
        }
    }

    /**
     * ApiCallback whose methods all do nothing. finalizeOrder calls onStart before sending, so
     * subclasses can override just the hooks they need.
     */
    public static class EmptyApiCallback extends ApiCallback {
        public void onStart() {
        }

        public void onSuccess(JSONObject result) {
        }

        public void onError(JSONObject result) {
        }
    }
}
