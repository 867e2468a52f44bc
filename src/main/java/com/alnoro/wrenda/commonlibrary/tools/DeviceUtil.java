package com.alnoro.wrenda.commonlibrary.tools;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * DeviceUtils under the name the older screens use, with the device footprint.
 */
public class DeviceUtil extends DeviceUtils {

    /**
     * A stable id of this device made from its build properties and its ANDROID_ID.
     */
    public static String getUniquePsuedoID(ContentResolver resolver) {
        String buildInfo = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        String androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        return new UUID(buildInfo.hashCode(), (androidId == null ? "" : androidId).hashCode()).toString();
    }
}
