/*
 * Checks network availability through the application instance and, when there is none, shows the
 * shared network error dialog on the given context and returns false.
 */
package com.alnoro.jallator.analytics;

import android.content.Context;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.LegacyUtils;

public class ConnectivityChecker {
    public static boolean checkNetworkAvailableAndAlert(Context ctx) {
        boolean result = true;
        if(!LegacyUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            ErrorDialogController.sharedController().showNetworkErrorDialog(ctx);
            result = false;
        }

        return result;
    }
}
