/*
 * Forwards debug and error lines to android.util.Log under the caller's tag, with no filtering of
 * its own.
 */
package com.briretec.cloud.internal.util;

import android.util.Log;

/**
 * The SDK's log lines.
 */
public final class LogUtil {
    private LogUtil() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
