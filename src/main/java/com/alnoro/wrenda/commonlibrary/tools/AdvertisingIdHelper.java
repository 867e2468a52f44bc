package com.alnoro.wrenda.commonlibrary.tools;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The Google advertising id and the limit-ad-tracking choice, read once in the background from Play
 * services; empty / false until read (or when Play services are not there).
 */
public class AdvertisingIdHelper {

    private static volatile String advertisingId = "";
    private static volatile boolean limitAdTracking;
    private static volatile boolean requested;

    public static String getGoogleAdvertisingId() {
        load();
        return advertisingId;
    }

    public static boolean isIsLimitAdTracking() {
        load();
        return limitAdTracking;
    }

    private static synchronized void load() {
        if (requested || AppContext.getApplication() == null) {
            return;
        }
        requested = true;
        AppContext.getApplication().runInBackground(() -> {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(AppContext.getApplication());
                limitAdTracking = info.isLimitAdTrackingEnabled();
                advertisingId = info.getId() == null ? "" : info.getId();
            } catch (Exception e) {
                ScreenLog.w("AdvertisingIdHelper", "no advertising id: " + e);
            }
        });
    }
}
