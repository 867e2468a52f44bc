/*
 * Registers the device's push token with the app's push backend through
 * PushRegistration.AsyncRegister. StartRegistryGCM fetches an FCM token on a background thread and
 * registers it when it differs from the stored ID, or registers an empty token when none was
 * obtained. startRegistryFCM does the same comparison for a token it is given. The upload methods
 * resend the stored token, one of them together with a temporary install ID.
 */
package com.alnoro.jallator.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.push.PushRegistration;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

import java.io.IOException;

public class PushRegistrar {
    public static void StartRegistryGCM(final Context ctx) {
        try {
            PurpleRainApp.getLastInstance().runInBackground(new Runnable() {
                public void run() {
                    String regiId = null;

                    try {
                        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                        // getToken blocks, which is why this runs in the background runnable; an
                        // IOException leaves regiId null.
                        regiId = instanceId.getToken("YOUR_FCM_SENDER_ID", "FCM");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    ScreenLog.i("FCM", "token received = " + !TextUtils.isEmpty(regiId));
                    if(TextUtils.isEmpty(regiId)) {
                        // With no token, an empty ID is still registered, whatever is stored.
                        PushRegistration.AsyncRegister(ctx, "", null, false);
                    } else if(!TextUtils.equals(PushRegistration.getRegisterID(), regiId)) {
                        PushRegistration.AsyncRegister(ctx, regiId, null, false);
                    }

                }
            });
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }

    }

    public static void startRegistryFCM(final Context context, String regId) {
        // TextUtils.equals treats two nulls as equal, so nothing is sent then; only a changed
        // token is registered.
        if(!TextUtils.equals(PushRegistration.getRegisterID(), regId)) {
            PushRegistration.AsyncRegister(context, regId, null, false);
        }

    }

    public static void uploadPushTokenDirectly(Context ctx) {
        String token = PushRegistration.getRegisterID();
        // Nothing is sent when no token has been stored yet.
        if(token != null && !token.isEmpty()) {
            PushRegistration.AsyncRegister(ctx, token, null, false);
        }

    }

    public static void uploadPushTokenAndRemoveTempInstallId(Context ctx, String temporaryInstallId) {
        String token = PushRegistration.getRegisterID();
        if(token != null && !token.isEmpty()) {
            PushRegistration.AsyncRegister(ctx, token, temporaryInstallId, false);
        }
    }
}
