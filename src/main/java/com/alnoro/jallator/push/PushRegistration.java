/*
 * Registers a push token with the server. AsyncRegister posts the work through the app instance,
 * register logs and calls registerWithServer, and the request's success callback saves the token
 * in preferences under register_push_id. The token type sent is GCM, or AMAZON when isAmazon is
 * set. getRegisterID returns an empty string when nothing is stored.
 */
package com.alnoro.jallator.push;

import android.content.Context;
import android.os.AsyncTask;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

import java.util.Random;

import org.json.JSONObject;

/**
 * A helper class to register push key.
 */
public final class PushRegistration {
	static AsyncTask<Void, Void, Void> registerTask = null;

    /**
     * Defers registration through the app's post method. The parameters are final so the Runnable
     * can capture them.
     */
    public static void AsyncRegister(final Context context, final String regId, final String cleanupDeviceId, final boolean isAmazon) {
        PurpleRainApp.getLastInstance().post(new Runnable() {
            @Override
            public void run() {
                register(context, regId, cleanupDeviceId, isAmazon);
            }
        });
    }

	/**
	 * Returns true once the request has been issued. registerWithServer catches its own exceptions
	 * and the outcome arrives later through the callback, so true does not mean the server
	 * accepted the token.
	 */
	public static boolean register(final Context context, final String regId, final String cleanupDeviceId, final boolean isAmazon) {
		ScreenLog.i("GCMDemo", "registering device (regId = " + regId + ")");

		try {
			registerWithServer(regId, cleanupDeviceId, isAmazon);
			return true;
		} catch (Exception e) {

		}
		return false;
	}

    /**
     * Register the push token with the server. <br>
     *
     */
    private static void registerWithServer(final String regId, final String cleanupDeviceId, final boolean isAmazon) {
        ScreenLog.appendLog("Action", "Register push token");
        String type = "GCM";
        if (isAmazon) {
            type = "AMAZON";
        }
        try {
			boolean firstLaunch = PurpleRainApp.getLastInstance().versionChecked;
            ServerApi.getsInstance()
                    .registerPushToken(regId, type, firstLaunch, cleanupDeviceId, new ServerApi.ApiCallback() {
						@Override
						public void onSuccess(JSONObject object) {
							// The token is saved only on success. On error, only the message field
							// of the response is logged, and no retry follows.
							setRegisterID(regId);
							// save device token
						}
                        @Override
                        public void onError(JSONObject object) {
							AppLogger.error(object.optString(HttpHelper.KEY_MESSAGE));
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	/**
	 * A null id removes the key, so getRegisterID falls back to an empty string.
	 */
	public static void setRegisterID(String registrationId) {
		if(registrationId == null){
			AppPreferences.instance().remove("register_push_id");
		} else {
			AppPreferences.instance().putString("register_push_id", registrationId);
		}
	}

	public static String getRegisterID(){
		return AppPreferences.instance().getString("register_push_id", "");
	}

    private static final Random random = new Random();
}
