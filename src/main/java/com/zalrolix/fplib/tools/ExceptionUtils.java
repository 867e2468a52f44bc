package com.zalrolix.fplib.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalrolix.fplib.FPLibManager;

import java.io.File;

/** Small helpers of the photo picker: error locations for logs, cache dir, screen and bitmap settings. */
public final class ExceptionUtils {

    /** Longest side, in pixels, that photos are loaded at for editing. */
    private static final int PHOTO_BASE_SIZE = 2048;

    private ExceptionUtils() {
    }

    /** "Class.method(File:line): message" of where e was thrown. */
    public static String getExceptionLocationInfo(Exception e) {
        StackTraceElement[] trace = e.getStackTrace();
        String where = trace.length > 0 ? trace[0].toString() : "";
        return where + ": " + e.getMessage();
    }

    /** The app's external cache dir, or its internal one when there is no external storage. */
    public static File getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    public static Bitmap.Config getBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    public static int getPhotoBaseSize() {
        return PHOTO_BASE_SIZE;
    }

    public static int getScreenWidth(FragmentActivity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getColor(int colorResId) {
        return ContextCompat.getColor(FPLibManager.getInstance().getContext(), colorResId);
    }
}
