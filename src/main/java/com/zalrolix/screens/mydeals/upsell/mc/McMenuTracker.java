/*
 * Sends upsell tracking events for the Mc product screens, either to the app's tracking API or to
 * Amplitude. Each screen or click method asks buildRequest for an event name, data string and
 * parameter map, and sends only when the name is non-empty. Screen views go through
 * trackEnterScreenWithParams with the data string, clicks through trackEventWithParams without it.
 * buildRequest picks a fixed product event name when the Mc product is enabled and the group
 * matches the target, else the caller's activity name. The Amplitude methods make their own checks
 * against the same managers.
 */
package com.zalrolix.screens.mydeals.upsell.mc;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.api.TrackingManager;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class McMenuTracker {
    /**
     * On the product path the event is mcproduct_buymore_po_show; otherwise activityName itself
     * becomes the event name, so a null or empty activityName sends nothing.
     */
    public static void trackMcMenuBuyMorePOShow(String activityName) {
        TrackingRequest request = buildRequest(activityName, true, "mcproduct_buymore_po_show", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.eventName)) {
            TrackingManager.getInstance().trackEnterScreenWithParams(request.eventName, request.data, request.params, new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject)response);
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {
                }

                public void handleResponse(JSONObject response) {
                }
            });
        }
    }

    public static void trackMcMenuBuyMorePOAddAnotherClick(String activityName) {
        TrackingRequest request = buildRequest(activityName, true, "click_buymore_po_add_another", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.eventName)) {
            // Click events pass no data string, so template JSON that buildRequest may attach on
            // the fallback path is not sent.
            TrackingManager.getInstance().trackEventWithParams(request.eventName, request.params, new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject)response);
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {
                }

                public void handleResponse(JSONObject response) {
                }
            });
        }
    }

    public static void trackMcMenuBuyMorePONoThanksClick(String activityName) {
        TrackingRequest request = buildRequest(activityName, true, "click_buymore_po_nothanks", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.eventName)) {
            TrackingManager.getInstance().trackEventWithParams(request.eventName, request.params, new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject)response);
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {
                }

                public void handleResponse(JSONObject response) {
                }
            });
        }
    }
    /**
     * Follows the same flow as the other screen views, with design_mcproduct as the product event
     * name.
     */
    public static void trackMcMenuDesignView(String activityName) {
        TrackingRequest request = buildRequest(activityName, true, "design_mcproduct", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.eventName)) {
            TrackingManager.getInstance().trackEnterScreenWithParams(request.eventName, request.data, request.params, new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject)response);
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {
                }

                public void handleResponse(JSONObject response) {
                }
            });
        }
    }
    public static void trackMcMenuDesignSizeView(String activityName) {
        TrackingRequest request = buildRequest(activityName, true, "design_mcproduct_size", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.eventName)) {
            TrackingManager.getInstance().trackEnterScreenWithParams(request.eventName, request.data, request.params, new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject)response);
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {
                }

                public void handleResponse(JSONObject response) {
                }
            });
        }
    }

    public static void trackMcMenuDesignDepthView(String activityName) {
        TrackingRequest request = buildRequest(activityName, true, "design_mcproduct_depth", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.eventName)) {
            TrackingManager.getInstance().trackEnterScreenWithParams(request.eventName, request.data, request.params, new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject)response);
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {
                }

                public void handleResponse(JSONObject response) {
                }
            });
        }
    }
    
    public static void trackMcMenuTemplateView(String activityName) {
        TrackingRequest request = buildRequest(activityName, true, "template_mcproduct", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.eventName)) {
            TrackingManager.getInstance().trackEnterScreenWithParams(request.eventName, request.data, request.params, new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject)response);
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {
                }

                public void handleResponse(JSONObject response) {
                }
            });
        }
    }
    
    public static void trackMcMenuAddAnother(String activityName) {
        TrackingRequest request = buildRequest(activityName, true, "click_add_another_mcproduct", new HashMap<String, Object>());
        if (!TextUtils.isEmpty(request.eventName)) {
            TrackingManager.getInstance().trackEventWithParams(request.eventName, request.params, new ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject)response);
                }

                @Override
                public void onFailure(String error) {
                }

                @Override
                public void onFinish() {
                }

                public void handleResponse(JSONObject response) {
                }
            });
        }
    }

    /**
     * Passes no TrackingContext, so only McManager and the upsell group decide the path.
     */
    private static TrackingRequest buildRequest(String fallbackEventName, boolean forceRibEventOnly, String ribEventName, HashMap<String, Object> params) {
        return buildRequest(fallbackEventName, forceRibEventOnly, ribEventName, params, null);
    }

    /**
     * Product analytics applies when the context is enabled, or when the Mc product is enabled and
     * either forceRibEventOnly is false or the upsell group matches the target group. Every
     * tracker here passes true, so both McManager checks must pass. Example: product enabled and
     * group matched gives design_mcproduct with {activity_name: McManager's activity name};
     * product disabled gives the fallback name with the caller's empty map.
     */
    private static TrackingRequest buildRequest(String fallbackEventName, boolean forceRibEventOnly, String ribEventName, HashMap<String, Object> params, TrackingContext context) {
        TrackingRequest request = new TrackingRequest();
        boolean useProductAnalytics = (context != null && context.isEnabled())
                || (McManager.getInstance().isMcProductEnabled()
                        && (!forceRibEventOnly || McManager.getInstance().isGroupMatched(MyDealsUpsellManager.getInstance().getGroup(), McManager.getInstance().getTargetGroup())));

        if (useProductAnalytics) {
            request.eventName = ribEventName;
            // Product events carry an empty data string.
            request.data = "";
            // A null map is replaced so activity_name can still be added.
            if (params == null) {
                params = new HashMap<String, Object>();
            }

            String activityName = context != null && context.isEnabled() ? context.getActivityName() : McManager.getInstance().getActivityName();
            params.put("activity_name", activityName);

            request.params = params;
        } else {
            // On the fallback path, data gets the dynamic template's analytics JSON only when the
            // group is an Mc group and a template id is set; otherwise it keeps its empty default.
            if (McManager.getInstance().isMcGroup(MyDealsUpsellManager.getInstance().getGroup()) && !TextUtils.isEmpty(DynamicTemplateManager.getInstance().getTemplateId())) {
                request.data = DynamicTemplateManager.getInstance().buildAnalyticsJson();
            }

            request.eventName = fallbackEventName;
            request.params = params;
        }

        return request;
    }

    /**
     * When enabled, forces the product path in buildRequest and supplies the activity_name value
     * in place of McManager's.
     */
    public static class TrackingContext {
        private boolean enabled;
        private String activityName;

        public boolean isEnabled() {
            return enabled;
        }

        public String getActivityName() {
            return activityName;
        }
    }

    /**
     * Result of buildRequest; the empty data default keeps the screen-view call from receiving
     * null on the fallback path.
     */
    private static class TrackingRequest {
        public String eventName = null;
        public String data = "";
        public HashMap<String, Object> params = null;
    }

    // Amplitude events
    public static void ampTrackMcMenuCarouselView() {
        // Sends only for users in the target group: the product carousel event with activity_name
        // when the Mc product is enabled, else the McMug A/B event in Shamrock mode, else nothing.
        if (McManager.getInstance().isGroupMatched(MyDealsUpsellManager.getInstance().getGroup(), McManager.getInstance().getTargetGroup())) {
            if (McManager.getInstance().isMcProductEnabled()) {
                AmplitudeTracker.sendAmplitudeEvent("McProduct.Carousel.View", buildActivityJson());
            } else if (McManager.isShamrock()) {
                AmplitudeTracker.McABTracking("McMug.Carousel.View");
            }
        }
    }

    public static void ampTrackMcMenuDesignView() {
        // The deluxe check comes first, so a deluxe user gets the canvas designer event even when
        // inside the target group.
        if (McRibDeluxeManager.getInstance().shouldShowDeluxe()) {
            AmplitudeTracker.mcCanvasDesignerView();
        } else if (McManager.getInstance().isGroupMatched(MyDealsUpsellManager.getInstance().getGroup(), McManager.getInstance().getTargetGroup())) {
            if (McManager.getInstance().isMcProductEnabled()) {
                AmplitudeTracker.sendAmplitudeEvent("McProduct.Designer.View", buildActivityJson());
            } else if (McManager.isShamrock()) {
                AmplitudeTracker.McABTracking("McMug.Designer.View");
            }
        }
    }

    /**
     * Unlike the carousel and designer views there is no Shamrock branch, so outside the deluxe
     * and product cases nothing is sent.
     */
    public static void ampTrackMcMenuSizeView() {
        if (McRibDeluxeManager.getInstance().shouldShowDeluxe()) {
            AmplitudeTracker.mcCanvasSizeView();
        } else if (McManager.getInstance().isGroupMatched(MyDealsUpsellManager.getInstance().getGroup(), McManager.getInstance().getTargetGroup())) {
            if (McManager.getInstance().isMcProductEnabled()) {
                AmplitudeTracker.sendAmplitudeEvent("McProduct.Size.View", buildActivityJson());
            }
        }
    }
    
    /**
     * Carries McManager's current activity name; if put throws, the empty object is still returned
     * and sent.
     */
    private static JSONObject buildActivityJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("activity_name", McManager.getInstance().getActivityName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return data;
    }

    /**
     * Logs the response text on success, skipping a null response, and the error text on failure.
     */
    static final class TrackEventsLogCallback extends ApiCallback {
        @Override
        public void onSuccess(Object response) {
            if(response != null) {
                ScreenLog.info("trackEvents success", response.toString());
            }
        }
        @Override
        public void onFailure(String error) {
            ScreenLog.info("trackEvents failure", error);
        }
        @Override
        public void onFinish() {

        }

    }
}
