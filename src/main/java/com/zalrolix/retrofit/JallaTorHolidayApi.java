/*
 * Sends the holiday-card requests to one Retrofit service through a shared singleton. Each public
 * call puts the operation name into a query map under _method and adds the logged-in session key
 * to the form fields when one exists. It then either enqueues the call with a ResponseCallback or
 * runs it synchronously and returns the JSON. File uploads first go through a URL connection on a
 * thread pool; back on the main looper, they fall back to a Retrofit multipart upload when that
 * attempt does not report success. ResponseCallback turns every outcome into onSuccess or
 * onFailed, building a local error object for transport failures and broadcasting a
 * session-expired intent for server error code 3.
 */
package com.zalrolix.retrofit;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.data.ApplicationHolder;
import com.alnoro.jallator.utilities.networking.IJallaTorService;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.retrofit.UrlConnectionUploader;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ThreadPool;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.mug.LoginManager2;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardUrls;
import com.zalrolix.screens.upload.network.ApiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.RejectedExecutionException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JallaTorHolidayApi {
    /**
     * Created eagerly when the class loads; the class has no instance fields, so every caller
     * shares this one object.
     */
    private static JallaTorHolidayApi instance = new JallaTorHolidayApi();

    public static JallaTorHolidayApi getInstance() {
        return instance;
    }

    private static String fileDataField = "Filedata";

    /**
     * Keys of the error object built by handleJsonException, where result is false and one of the
     * two error flags is set to true.
     */
    public static String resultKey = "result";
    public static String messageKey = "message";
    public static String reasonKey = "reason";
    public static String networkErrorKey = "network_error";
    public static String frServerErrorKey = "frserver_error";
    /**
     * Form field name under which addSessionKeyIfHave puts the session key.
     */
    public static String sessionKeyParam = "_sessionKey";

    /**
     * Runs asynchronously: callback hears back only when the service produced a call and it was
     * enqueued; an exception while building the call is printed and no callback follows.
     */
    private void enqueueRequest(HashMap<String, String> map,
            HashMap<String, String> fieldMap,
            ResponseCallback callback) {
        try {
            Call<JSONObject> call =
                    RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_HolidayCard, IJallaTorService.class)
                            .postRequest(map, fieldMap);
            if (call != null) {
                call.enqueue(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread on execute(). methodName goes to the service as its own argument
     * besides the query map. An IOException becomes the ApiUtils error object, while a response
     * without a body yields null.
     */
    private JSONObject postSyncMethod(String methodName,
            HashMap<String, String> map,
            HashMap<String, String> fieldMap) {
        JSONObject jsonObject = null;
        try {
            Call<JSONObject> call =
                    RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_HolidayCard, IJallaTorService.class)
                            .postRequestSync(methodName, map, fieldMap);
            if (call != null) {
                jsonObject = call.execute().body();
            }
        } catch (IOException e) {
            jsonObject = ApiUtils.handleJsonException();
        }
        return jsonObject;
    }

    /**
     * Same blocking flow as postSyncMethod, but without a separate method name argument.
     */
    private JSONObject postSync(HashMap<String, String> map,
            HashMap<String, String> fieldMap) {
        JSONObject jsonObject = null;
        try {
            Call<JSONObject> call =
                    RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_HolidayCard, IJallaTorService.class)
                            .postRequestSync(map, fieldMap);
            if (call != null) {
                jsonObject = call.execute().body();
            }
        } catch (IOException e) {
            e.printStackTrace();
            jsonObject = ApiUtils.handleJsonException();
        }
        return jsonObject;
    }

    // Uploads through a URL connection first and falls back to a Retrofit multipart upload on failure.
    private void uploadWithUrlConnection(final HashMap<String, String> queryMap,
            final HashMap<String, String> formFields,
            final HashMap<String, File> files,
            final ResponseCallback callback) {
        // A RejectedExecutionException from the pool skips the connection attempt and goes
        // straight to the Retrofit fallback on the main looper.
        try {
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonResult = null;
                    String url = HolidayCardUrls.urlMethod(queryMap);
                    String urlResult = null;
                    try {
                        UrlConnectionUploader uploader = new UrlConnectionUploader(url, null);
                        // The session key is put into formFields before they are copied into the
                        // uploader, so both the connection attempt and the later fallback send it;
                        // putting it again only overwrites the same entry.
                        JallaTorHolidayApi.addSessionKeyIfHave(formFields);
                        if (null != formFields && !formFields.isEmpty()) {
                            Iterator<Entry<String, String>> iterator = formFields.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Entry<String, String> entry = iterator.next();
                                // Entries with an empty key or value are dropped, as
                                // toRequestBodies also does for the fallback.
                                if (!TextUtils.isEmpty(entry.getKey()) &&
                                        !TextUtils.isEmpty(entry.getValue())) {
                                    uploader.addField(entry.getKey(), entry.getValue());
                                }
                            }
                        }
                        if (null != files && !files.isEmpty()) {
                            Iterator<Entry<String, File>> iterator = files.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Entry<String, File> entry = iterator.next();
                                // Only files that exist on disk are attached; a null or missing
                                // file is skipped without error.
                                if (entry.getValue() != null && entry.getValue().exists()) {
                                    uploader.addFile(entry.getKey(), entry.getValue());
                                }
                            }
                        }
                        urlResult = uploader.upload();
                        // An empty reply, unparseable JSON or any thrown exception all produce the
                        // ApiUtils error object instead of a server reply.
                        if (TextUtils.isEmpty(urlResult)) {
                            jsonResult = ApiUtils.handleJsonException();
                        } else {
                            try {
                                jsonResult = new JSONObject(urlResult);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                jsonResult = ApiUtils.handleJsonException();
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        jsonResult = ApiUtils.handleJsonException();
                    }
                    final JSONObject result = jsonResult;
                    // The outcome is handed to the main looper, so the fallback is started and
                    // onSuccess is called on the main thread.
                    new Handler(ApplicationHolder.getApplication().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A reply whose result flag is false also counts as failure, so
                            // server-side rejections are sent again through Retrofit. Only a true
                            // result reaches onSuccess, and it is called directly, without the
                            // session-expired check in ResponseCallback.onResponse.
                            if (result == null || !result.optBoolean(ApiUtils.resultKey)) {
                                ScreenLog.error("JallaTorHolidayAPI",
                                        "urlconnection upload failed, retry upload using Retrofit");
                                uploadMultipart(queryMap,
                                        toRequestBodies(formFields),
                                        toFileParts(files),
                                        callback
                                );
                            } else {
                                callback.onSuccess(result);
                            }
                        }
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            new Handler(ApplicationHolder.getApplication().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ScreenLog.error("JallaTorHolidayAPI",
                            "urlconnection upload failed, retry upload using Retrofit");
                    uploadMultipart(queryMap,
                            toRequestBodies(formFields),
                            toFileParts(files),
                            callback
                    );
                }
            });
        }
    }

    /**
     * Converts form fields to text/plain bodies for the multipart fallback; null or empty input
     * gives an empty map.
     */
    private HashMap<String, RequestBody> toRequestBodies(Map<String, String> formFields) {
        HashMap<String, RequestBody> result = new HashMap<>();
        if (null != formFields && !formFields.isEmpty()) {
            Iterator<Entry<String, String>> iterator = formFields.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, String> entry = iterator.next();
                if (!TextUtils.isEmpty(entry.getKey()) &&
                        !TextUtils.isEmpty(entry.getValue())) {
                    result.put(entry.getKey(), toTextBody(entry.getValue()));
                }
            }
        }
        return result;
    }

    /**
     * Each existing file becomes a form-data part named by its map key that carries the file's own
     * name; for example, key image with /x/card.jpg gives a part named image with filename
     * card.jpg.
     */
    private List<MultipartBody.Part> toFileParts(Map<String, File> files) {
        ArrayList<MultipartBody.Part> result = new ArrayList<>();
        if (null != files && !files.isEmpty()) {
            Iterator<Entry<String, File>> iterator = files.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, File> entry = iterator.next();
                if (entry.getValue() != null && entry.getValue().exists()) {
                    File file = entry.getValue();
                    result.add(
                            MultipartBody.Part.createFormData(
                                    entry.getKey(),
                                    file.getName(),
                                    toFileBody(file)
                            )
                    );
                }
            }
        }
        return result;
    }

    /**
     * Enqueues the multipart Retrofit call; as in enqueueRequest, a failure to build the call is
     * only printed.
     */
    private void uploadMultipart(HashMap<String, String> map,
            HashMap<String, RequestBody> fieldMap,
            List<MultipartBody.Part> parts,
            ResponseCallback callback) {
        try {
            Call<JSONObject> call =
                    RetrofitManager.getService(RetrofitManager.ApiType.OldAPI_HolidayCard, IJallaTorService.class)
                            .postRequestUpload(map, fieldMap, parts);
            if (call != null) {
                call.enqueue(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns methodName into the _method query map and adds the session key before handing off to
     * the connection upload with its Retrofit fallback.
     */
    private void uploadMethodWithFiles(String methodName,
            HashMap<String, String> formFields,
            HashMap<String, File> files,
            ResponseCallback callback) {
        HashMap<String, String> map = getMethodNameQueryMap(methodName);
        addSessionKeyIfHave(formFields);
        uploadWithUrlConnection(map, formFields, files, callback);
    }

    public void uploadCheckout(HashMap<String, String> fieldMap,
            HashMap<String, File> files,
            ResponseCallback callback) {
        uploadMethodWithFiles(HolidayCardUrls.urlCheckout(), fieldMap, files, callback);
    }

    /**
     * Plain-text body used for each non-file form field in the multipart fallback.
     */
    static RequestBody toTextBody(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    /**
     * The file body is labeled multipart/form-data; toFileParts wraps it in a part that carries
     * the field name and file name.
     */
    static RequestBody toFileBody(File file) {
        return RequestBody.create(MediaType.parse("multipart/form-data"), file);
    }

    /**
     * The _method query value is always the upload-remote method, while methodName is passed to
     * the service separately; the call blocks until the reply arrives.
     */
    public JSONObject uploadRemoteFor(String methodName, HashMap<String, String> formFields) {
        HashMap<String, String> map = getMethodNameQueryMap(HolidayCardUrls.urlUploadRemote());
        addSessionKeyIfHave(formFields);
        return postSyncMethod(methodName, map, formFields);
    }

    /**
     * Blocking variant that has only the upload-remote method in the query map.
     */
    public JSONObject uploadRemote(HashMap<String, String> fieldMap) {
        HashMap<String, String> map = getMethodNameQueryMap(HolidayCardUrls.urlUploadRemote());
        addSessionKeyIfHave(fieldMap);
        return postSync(map, fieldMap);
    }

    /**
     * Sends a form holding nothing but the session key, or an empty form when no session key
     * exists.
     */
    public void createCart(ResponseCallback callback) {
        HashMap<String, String> map = getMethodNameQueryMap(HolidayCardUrls.urlCreateCart());
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        enqueueRequest(map, fieldMap, callback);
    }

    /**
     * The map named formFields here holds the query parameters with _method, and fieldMap is the
     * form body.
     */
    public void getPrice(HashMap<String, String> fieldMap, ResponseCallback callback) {
        HashMap<String, String> formFields = getMethodNameQueryMap(HolidayCardUrls.urlGetPrice());
        addSessionKeyIfHave(fieldMap);
        enqueueRequest(formFields, fieldMap, callback);
    }

    /**
     * Same shape as getPrice, with the text-rendering method name.
     */
    public void renderText(HashMap<String, String> fieldMap, ResponseCallback callback) {
        HashMap<String, String> formFields = getMethodNameQueryMap(HolidayCardUrls.urlTextRendering());
        addSessionKeyIfHave(fieldMap);
        enqueueRequest(formFields, fieldMap, callback);
    }

    /**
     * Network availability picks the flag. Offline gives result false, network_error true and the
     * network message in both message and reason; online gives frserver_error true with the server
     * message instead. If building the object fails, an empty object is returned.
     */
    public static JSONObject handleJsonException() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject errorObject;
            if (!DeviceUtils.isNetworkAvailable(ApplicationHolder.getApplication())) {
                errorObject = new JSONObject();
                errorObject.put(resultKey, false);
                errorObject.put(networkErrorKey, true);
                String reason = Localizer.getString(AppResources.StringIds.network_error_message);
                errorObject.put(messageKey, reason);
                errorObject.put(reasonKey, reason);
            } else {
                errorObject = new JSONObject();
                errorObject.put(resultKey, false);
                errorObject.put(frServerErrorKey, true);
                String reason = Localizer.getString(AppResources.StringIds.server_error_message);
                errorObject.put(messageKey, reason);
                errorObject.put(reasonKey, reason);
            }
            jsonObject = errorObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Reads the session key from LoginManager2 and puts it under _sessionKey only when it is
     * non-empty, changing the caller's map in place.
     */
    public static void addSessionKeyIfHave(HashMap<String, String> params) {
        if (!TextUtils.isEmpty(LoginManager2.getInstance().getSessionKey())) {
            if (null == params) {
                params = new HashMap<String, String>();
            }
            params.put(sessionKeyParam, LoginManager2.getInstance().getSessionKey());
        }
    }

    /**
     * Returns null for an empty method name; otherwise adds _method to the map from
     * ApiUtils.getQueryMap.
     */
    public static HashMap<String, String> getMethodNameQueryMap(String method) {
        if (TextUtils.isEmpty(method)) {
            return null;
        }
        HashMap<String, String> params = ApiUtils.getQueryMap();
        params.put("_method", method);
        return params;
    }

    /**
     * Adapts Retrofit's two-way callback to onSuccess and onFailed, which are the only two methods
     * subclasses implement.
     */
    public abstract static class ResponseCallback implements Callback<JSONObject> {
        public abstract void onSuccess(JSONObject response);

        public abstract void onFailed(JSONObject response);

        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            if (response.isSuccessful()) {
                // The network call was a success and we got a response
                try {
                    JSONObject jsonObject = response.body();
                    if (null == jsonObject) {
                        // A successful HTTP status with no body is treated like a transport
                        // failure.
                        handleError();
                        return;
                    }
                    boolean success = jsonObject.optBoolean(ApiUtils.resultKey);
                    if (!success) {
                        // Error code 3 signals an expired session. A local broadcast with the
                        // session-expired action is sent, carrying the email when the reply has
                        // one, and onFailed still receives the reply afterwards.
                        if (jsonObject.optInt("error") == 3) {
                            Intent intent = new Intent(ApiUtils.sessionExpiredAction);
                            if (!jsonObject.isNull("email")) {
                                intent.putExtra("email", jsonObject.optString("email"));
                            }
                            LocalBroadcastManager.getInstance(ApplicationHolder.getApplication()).sendBroadcast(intent);
                        }
                        onFailed(jsonObject);
                    } else {
                        // Exceptions thrown by onSuccess are printed here, so they do not reach
                        // the outer catch and turn into an onFailed call.
                        try {
                            onSuccess(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Any other exception while reading the reply ends in onFailed with a locally
                    // built error object.
                    handleError();
                }
            } else {
                // the network call was not successful (think 404 or 500)
                handleError();
            }
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            // Network errors, cancellations and other throwables all produce the same locally
            // built error object, whose flag depends on whether the device is online.
            handleError();
        }

        private void handleError() {
            // Uses this class's handleJsonException, not the ApiUtils one used by the upload and
            // sync paths.
            onFailed(JallaTorHolidayApi.handleJsonException());
        }
    }
}
