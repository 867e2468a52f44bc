package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.UserModel;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.Collections;

/**
 * Attribution ids of the ad SDKs that the backend is told about.
 */
public class AdTracker {

    /**
     * The AppsFlyer install id, or null before the SDK has one.
     */
    public static String getAppsFlyerId(Context context) {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

    /**
     * Reports a completed registration and how it was made.
     */
    public static void trackRegistration(UserModel.RegistrationInfo info) {
        AppsFlyerLib.getInstance().logEvent(AppContext.getApplication(), AFInAppEventType.COMPLETE_REGISTRATION,
                Collections.<String, Object>singletonMap("af_registration_method", info.name()));
    }
}
