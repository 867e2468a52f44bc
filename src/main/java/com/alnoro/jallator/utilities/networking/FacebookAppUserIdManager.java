/*
 * Fetches the Facebook custom-audience third-party ID for the app user and registers it with the
 * app's server, keeping the accepted value in AppPreferences under "FB_AppUserID". checkAndUpload
 * records a tracking event and hands off to fetchAppUserId, which works on its own thread. There,
 * a stored ID is registered again directly; otherwise a Graph request asks for the ID and
 * registers it when it is new or differs from the stored one. registerUserId writes the ID to
 * preferences only after the server reports success, so a stored value marks an ID the server has
 * already accepted.
 */
package com.alnoro.jallator.utilities.networking;

import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

import org.json.JSONObject;

public class FacebookAppUserIdManager {

    private FacebookAppUserIdManager() {
    }

    private static FacebookAppUserIdManager instance;

    /**
     * Creates the single instance on the first call and returns that same object on later calls.
     */
    public static FacebookAppUserIdManager shareInstance() {
        if(instance == null) {
            instance = new FacebookAppUserIdManager();
        }
        return instance;
    }

    public void checkAndUpload() {
        try{
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "Facebook", "Facebook App User ID", "Check and Upload", 1L);
            fetchAppUserId();
        }
        catch (Exception ex) {
            AppLogger.error(ex.toString());
        }
    }

    /**
     * Runs on a new thread because executeAndWait blocks until the Graph response arrives;
     * exceptions inside the thread are swallowed.
     */
    private void fetchAppUserId() {
        Thread appUserIdGetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // A stored ID has already passed registration once, so it is sent again
                    // without asking Facebook.
                    if (hasStoredUserId()) {
                        registerUserId(getUserId());
                        return;
                    }
                    GraphRequest request = GraphRequest.newCustomAudienceThirdPartyIdRequest(null, PurpleRainApp.getLastInstance().getApplicationContext(), new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse graphResponse) {

                            String appUserID = null;

                            if (graphResponse != null) {
                                try{
                                    JSONObject json = graphResponse.getJSONObject();
                                    // A response without this field, or without a JSON body,
                                    // leaves appUserID null and nothing is registered.
                                    if (json.has("custom_audience_third_party_id")) {
                                        appUserID = json.optString("custom_audience_third_party_id");
                                    }
                                }
                                catch (Exception ex) {
                                }
                            }

                            if (appUserID != null) {
                                // Registers when nothing is stored or when the stored ID differs,
                                // e.g. stored "a" and fetched "b"; an equal ID is not sent again.
                                if (!hasStoredUserId() || (hasStoredUserId() && !getUserId().equals(appUserID))) {
                                    registerUserId(appUserID);
                                }
                            }

                            ScreenLog.info("MyApp", "FacebookAppUserID: " + appUserID);
                        }
                    });
                    Bundle params = new Bundle();
                    params.putString("fields", "custom_audience_third_party_id");
                    request.setParameters(params);
                    request.executeAndWait();
                }
                catch (Exception ex) {

                }
            }
        });
        appUserIdGetThread.setPriority(Thread.NORM_PRIORITY);
        appUserIdGetThread.start();
    }

    /**
     * Only onSuccess saves the ID. After a server error the preference keeps its previous content,
     * so a first-time ID is looked up again on the next checkAndUpload.
     */
    private void registerUserId(String userId) {
        ScreenLog.appendLog("Action", "FB User ID");
        try{
            ServerApi.getsInstance().registerFacebookId(userId, new ServerApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject responseObj) {
                    saveUserId(userId);
                }

                @Override
                public void onError(JSONObject errorObj) {
                    AppLogger.error(errorObj.optString(HttpHelper.KEY_MESSAGE));
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An empty string counts as not stored, the same as a missing key.
     */
    public boolean hasStoredUserId() {
        if (AppPreferences.instance().contains("FB_AppUserID")) {
            String appUserID = AppPreferences.instance().getString("FB_AppUserID", null);
            if (appUserID != null && !appUserID.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null removes the key instead of storing it, so hasStoredUserId then returns false.
     */
    public void saveUserId(String userId) {
        if (userId == null) {
            AppPreferences.instance().remove("FB_AppUserID");
        }
        else {
            AppPreferences.instance().putString("FB_AppUserID", userId);
        }
    }

    public String getUserId() {
        return AppPreferences.instance().getString("FB_AppUserID", null);
    }
}
