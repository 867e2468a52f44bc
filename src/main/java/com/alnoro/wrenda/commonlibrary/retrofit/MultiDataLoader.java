/*
 * Requests customer data, preferences data or both from the app.launch endpoint in one call,
 * asking the server to refresh each named scope. getDataFromService builds a request-id JSON and a
 * scope JSON. Results reach the caller's callback on a background thread for preference requests
 * and on the main thread otherwise.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiDataLoader {
    private static final MutableLiveData<List<String>> liveData = new MutableLiveData<>();

    public static final List<String> preferenceScope = new ArrayList<String>() {{
        add("preferences");
    }};

    public static final List<String> customerScope = new ArrayList<String>() {{
        add("customer");
    }};

    public static final List<String> fullScope = new ArrayList<String>() {{
        add("customer");
        add("preferences");
    }};

    /**
     * scope must not be null, because contains is called on it directly. A scope with preferences
     * is subscribed and delivered on io threads, bypassing RetrofitManager.request and its
     * null-country check.
     */
    public static LiveData<List<String>> getDataFromService(List<String> scope, ApiCallback<JSONObject> callback) {
        Observable<JSONObject> observable = RetrofitManager.getService(FPApiStores.class).getMultiData(buildRequestId(), null, buildMultiDataParams(scope));
        if (scope.contains("preferences")) {
            observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(callback);
        } else {
            RetrofitManager.request(observable, callback);
        }
        return liveData;
    }

    private static String buildRequestId() {
        JSONObject paramsObject = new JSONObject();
        try {
            // Produces client_params such as {"request_id":"<uppercase UUID>"}, with a fresh value
            // on every call.
            paramsObject.put("request_id", UUID.randomUUID().toString().toUpperCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paramsObject.toString();
    }

    /**
     * For fullScope, the result maps both customer and preferences to {"refresh":true}; a null or
     * empty scope yields "{}", and a repeated name overwrites its own key.
     */
    private static String buildMultiDataParams(List<String> scope) {
        JSONObject paramsObject = new JSONObject();
        if (scope == null || scope.isEmpty()) {
            return paramsObject.toString();
        }

        for (String str : scope) {
            JSONObject subObject = new JSONObject();
            try {
                subObject.put("refresh", true);
                paramsObject.put(str, subObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return paramsObject.toString();
    }
}
