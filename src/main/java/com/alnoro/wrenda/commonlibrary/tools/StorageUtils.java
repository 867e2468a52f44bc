package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;
import android.os.Environment;
import android.util.TypedValue;

import com.alnoro.wrenda.commonlibrary.data.AppContext;

import java.io.File;

/**
 * Cache folders and dp/px conversions against the application's display.
 */
public class StorageUtils {

    public static int dipToPixels(float dip) {
        return DeviceUtils.dipToPixels(AppContext.getApplication(), dip);
    }

    public static int px2dip(float px) {
        return Math.round(px / AppContext.getApplication().getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return DeviceUtils.getScreenWidth(AppContext.getApplication());
    }

    public static boolean isExternalStorageRemovable() {
        return DeviceUtils.isExternalStorageRemovable();
    }

    /**
     * The app's cache folder on external storage, or the internal one when there is none.
     */
    public static File getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    public static String getExternalAppCachePath() {
        return getExternalCacheDir(AppContext.getApplication()).getAbsolutePath();
    }

    /**
     * The external cache while external storage is mounted, else the internal cache.
     */
    public static File getCacheDirectory(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable()) {
            return getExternalCacheDir(context);
        }
        return context.getCacheDir();
    }

    public static int getAttributeColor(Context context, int attrId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }
}
