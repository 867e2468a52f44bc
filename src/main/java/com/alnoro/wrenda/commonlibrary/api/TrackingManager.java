package com.alnoro.wrenda.commonlibrary.api;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends tracking events to the server through FPApiStores. Each method builds its parameters and
 * passes them, together with the callback, to RetrofitManager.
 */
public class TrackingManager {
    /**
     * eventName is the value sent under "event" by trackItemEvent.
     */
    public enum EventType {
        ItemView("item_view"),
        ItemClick("item_click"),
        EnterScreen("enter_screen");

        public String eventName;

        EventType(String eventName) {
            this.eventName = eventName;
        }
    }

    /**
     * sourceName is sent under "screen_id" by trackItemEvent, not as a separate source key.
     */
    public enum TrackingSource {
        Left_Drawer("left_drawer"),
        MC_Product("mc_product"),
        PCU_Welcome("pcu_welcome"),
        My_Deals("my_deals"),
        My_Deals_BC_v2("mydeals_bc_v2");

        public String sourceName;

        TrackingSource(String sourceName) {
            this.sourceName = sourceName;
        }
    }

    private static TrackingManager instance;

    private TrackingManager() {

    }

    /**
     * Created lazily. The lock is taken only while instance is still null.
     */
    public static TrackingManager getInstance() {
        if (instance == null) {
            synchronized (TrackingManager.class) {
                if (instance == null) {
                    instance = new TrackingManager();
                }
            }
        }
        return instance;
    }

    /**
     * This function is used for tracking Mug items
     *
     * @param mugId
     * @param callback
     */
    public void trackMug(String mugId, ApiCallback<JSONObject> callback) {
        FPApiStores api = RetrofitManager.getService(FPApiStores.class);
        RetrofitManager.request(api.trackMugs(mugId), callback);
    }

    /**
     * Tracks a single event by name
     */
    public void trackEvent2(String event, ApiCallback<JSONObject> callback) {
        FPApiStores api = RetrofitManager.getService(FPApiStores.class);
        RetrofitManager.request(api.trackEvent(event), callback);
    }

    /**
     * Submit a post to server in order to track the APCU event (choice event for APCU popup view)
     *
     * @param choiceParams
     * @param callback
     */
    public void trackApcuChoice(HashMap<String, Object> choiceParams, ApiCallback<JSONObject> callback) {
        FPApiStores service = RetrofitManager.getService(FPApiStores.class);
        RetrofitManager.request(service.trackingFPAPCUChoice(choiceParams), callback);
    }

    /**
     * Common API for tracking event with parameters
     *
     * @param event
     * @param params
     * @param callback
     */
    public void trackEventWithParams(String event, HashMap<String, Object> params, ApiCallback<JSONObject> callback) {
        // "event" is put before params, and putAll overwrites existing keys. So a params entry
        // named "event" wins: event "a" with params {event: "b"} sends "b".
        HashMap<String, Object> p = new HashMap<>();
        p.put("event", event);

        // A null or empty params map sends only the event.
        if (params != null && params.size() > 0) {
            p.putAll(params);
        }
        FPApiStores service = RetrofitManager.getService(FPApiStores.class);
        RetrofitManager.request(service.trackEvents(p), callback);
    }

    /**
     * Common API for tracking event with current home screen status and parameters
     *
     * @param event
     * @param homeScreenStatus
     * @param params
     * @param callback
     */
    public void trackScreenStatusEvent(String event, String homeScreenStatus, HashMap<String, Object> params, ApiCallback<JSONObject> callback) {
        HashMap<String, Object> p = new HashMap<>();
        p.put("event", event);
        // Both keys are put even when null, and params can override either.
        p.put("home_screen_status", homeScreenStatus);
        if (params != null && params.size() > 0) {
            p.putAll(params);
        }
        FPApiStores service = RetrofitManager.getService(FPApiStores.class);
        RetrofitManager.request(service.trackEvents(p), callback);
    }

    /**
     * This is the api for tracking the enter_screen action and screen_id
     *
     * @param screenId
     * @param callback
     */
    public void trackEnterScreen(String screenId, ApiCallback<JSONObject> callback) {
        // An enter_screen event with no extras. A null callback is replaced downstream.
        trackEnterScreenWithExtras(screenId, (Map<String, Object>) null, callback);
    }

    public void trackEnterScreenWithExtras(String screenId, Map<String, Object> extras, ApiCallback<JSONObject> callback) {
        HashMap<String, Object> p = new HashMap<>();
        p.put("event", "enter_screen");
        p.put("screen_id", screenId);
        // extras can override "event" and "screen_id".
        if (extras != null && extras.size() > 0) {
            p.putAll(extras);
        }
        FPApiStores service = RetrofitManager.getService(FPApiStores.class);
        // A no-op callback replaces null so callers may omit one. trackEnterScreenWithParams and
        // trackEventWithScreenAndParams do the same. The other methods pass the callback on
        // unchanged.
        if (callback == null) {
            callback = new ApiCallback<JSONObject>() {
                @Override
                public void onFailure(String errorMsg) {
                }

                @Override
                public void onSuccess(JSONObject response) {
                }

                @Override
                public void onFinish() {

                }
            };
        }
        RetrofitManager.request(service.trackEvents(p), callback);
    }

    /**
     * This is the api for tracking the enter_screen action and screen_id
     *
     * @param screenId
     * @param params
     * @param extras
     * @param callback
     */
    public void trackEnterScreenWithParams(String screenId, String params, HashMap<String, Object> extras, ApiCallback<JSONObject> callback) {
        HashMap<String, Object> p = new HashMap<>();
        p.put("event", "enter_screen");
        p.put("screen_id", screenId);
        // params is sent only when non-null and non-empty. trackEventWithScreenAndParams always
        // puts it.
        if (!TextUtils.isEmpty(params)) {
            p.put("params", params);
        }
        if (extras != null && extras.size() > 0) {
            p.putAll(extras);
        }
        FPApiStores service = RetrofitManager.getService(FPApiStores.class);
        if (callback == null) {
            callback = new ApiCallback<JSONObject>() {
                @Override
                public void onFailure(String errorMsg) {
                }

                @Override
                public void onSuccess(JSONObject response) {
                }

                @Override
                public void onFinish() {

                }
            };
        }
        RetrofitManager.request(service.trackEvents(p), callback);
    }

    /**
     * Tracks an event together with its result value
     *
     * @param event
     * @param result
     * @param callback
     */
    public void trackResultEvent(String event, String result, ApiCallback<JSONObject> callback) {
        HashMap<String, Object> p = new HashMap<>();
        p.put("event", event);
        // Neither value is checked, so null values go into the map as given.
        p.put("result", result);
        FPApiStores service = RetrofitManager.getService(FPApiStores.class);
        RetrofitManager.request(service.trackEvents(p), callback);
    }

    /**
     * This API is used for track holidaycard choice event
     *
     * @param choiceParams
     * @param callback
     */
    public void trackHolidayCardChoice(HashMap<String, String> choiceParams, ApiCallback<JSONObject> callback) {
        FPApiStores service = RetrofitManager.getService(FPApiStores.class);
        RetrofitManager.request(service.trackingHolidayCardChoice(choiceParams), callback);
    }

    /**
     * This API is used for track holiday card view
     *
     * @param holidayId
     * @param source
     * @param callback
     */
    public void trackHolidayCardView(String holidayId, String source, ApiCallback<JSONObject> callback) {
        FPApiStores service = RetrofitManager.getService(FPApiStores.class);
        RetrofitManager.request(service.trackingHolidayCardView(holidayId, source), callback);
    }

    /**
     * This is a generic API for tracking the item event, including item click, item view, enter screen
     *
     * @param eventType
     * @param itemSource
     * @param params
     * @param callback
     */
    public void trackItemEvent(EventType eventType, TrackingSource itemSource, String params, ApiCallback<JSONObject> callback) {
        // eventType and itemSource must be non-null, since their fields are read. The source goes
        // in as screen_id.
        trackEventWithScreenAndParams(eventType.eventName, itemSource.sourceName, params, callback);
    }

    /**
     * This is a generic API for tracking the event, including any events
     *
     * @param event
     * @param screenId
     * @param jsonParams
     * @param callback
     */
    public void trackEventWithScreenAndParams(String event, String screenId, String jsonParams, ApiCallback<JSONObject> callback) {
        HashMap<String, Object> p = new HashMap<>();
        p.put("event", event);
        p.put("screen_id", screenId);
        // Put even when jsonParams is null or empty.
        p.put("params", jsonParams);
        FPApiStores service = RetrofitManager.getService(FPApiStores.class);
        if (callback == null) {
            callback = new ApiCallback<JSONObject>() {
                @Override
                public void onFailure(String errorMsg) {
                }

                @Override
                public void onSuccess(JSONObject response) {
                }

                @Override
                public void onFinish() {

                }
            };
        }
        RetrofitManager.request(service.trackEvents(p), callback);
    }

    /**
     * This is a utility to build the params string order info for tracking purpose
     *
     * @param source
     * @param orderId
     * @param productName
     * @param skuCode
     * @return the JSON string of the non-empty values
     */
    public String buildOrderInfo(final String source, final String orderId, final String productName, final String skuCode) {
        // Only non-empty arguments become keys. All empty gives "{}". ("app", "", null, "S1")
        // gives an object with just source "app" and sku_code "S1".
        JSONObject orderObj = new JSONObject();
        try {
            if (!TextUtils.isEmpty(source)) {
                orderObj.put("source", source);
            }
            if (!TextUtils.isEmpty(orderId)) {
                // orderId is sent under the key orig_order.
                orderObj.put("orig_order", orderId);
            }
            if (!TextUtils.isEmpty(productName)) {
                orderObj.put("product_name", productName);
            }
            if (!TextUtils.isEmpty(skuCode)) {
                orderObj.put("sku_code", skuCode);
            }
        } catch (JSONException e) {
            // put declares JSONException. With literal keys and String values it should not occur,
            // and the partly built object is returned anyway.
            e.printStackTrace();
        }
        return orderObj.toString();
    }
}
