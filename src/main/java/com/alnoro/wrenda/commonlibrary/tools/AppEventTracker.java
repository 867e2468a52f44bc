/*
 * Logs a completed registration through the app-events logger, tagged with how the user
 * registered, built fresh from the application context on each call.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.os.Bundle;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.UserModel;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

/**
 * App events reported to Facebook.
 */
public class AppEventTracker {

    public static void trackRegistration(UserModel.RegistrationInfo info) {
        Bundle params = new Bundle();
        // The method is sent as the enum constant's name, so renaming a constant changes the value
        // reported.
        params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, info.name());
        AppEventsLogger.newLogger(AppContext.getApplication()).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);
    }
}
