package com.alnoro.wrenda.commonlibrary.data;

import android.content.Context;

/**
 * The application and its version, for views and settings screens.
 */
public class AppInfo {

    public static BaseApplication getApplication() {
        return AppContext.getApplication();
    }

    public static class VersionHelper {
        public static String getAppFullVersion(Context context) {
            return AppContext.getAppFullVersion();
        }
    }
}
