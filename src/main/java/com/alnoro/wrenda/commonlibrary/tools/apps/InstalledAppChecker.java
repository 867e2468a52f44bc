/*
 * Each check asks PackageManager about each name in a fixed group, in turn, and reports whether
 * any is present. The is...Installed methods differ only in which names they pass.
 */
package com.alnoro.wrenda.commonlibrary.tools.apps;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Which of the maker's sister apps are installed on the device (the same packages MatchedPackage
 * opens).
 */
public class InstalledAppChecker {
    /**
     * Both arrays are tried in order and a hit on any entry counts, so adding a name here widens
     * the matching check.
     */
    private static final String[] FP_PACKAGES = {"com.alnoro.jallator", "com.zalrolix.fpuk", "com.zalrolix.fpie",
            "com.zalrolix.fpfr", "com.zalrolix.fpde", "com.zalrolix.fpit", "com.zalrolix.fpes", "com.zalrolix.fpnl"};
    private static final String[] PB_PACKAGES = {"com.alnoro.wrendaus", "com.zalrolix.wrendauk", "com.zalrolix.wrendaie",
            "com.zalrolix.wrendafr", "com.zalrolix.wrendade", "com.zalrolix.wrendait", "com.zalrolix.wrendaes", "com.zalrolix.wrendanl"};

    public static boolean isInstalled(Context context, String... packageNames) {
        PackageManager pm = context.getPackageManager();
        for (String packageName : packageNames) {
            try {
                // Flag 0 asks only for the basic package info. Reaching the next line means the
                // package exists, so the search ends at the first one found.
                pm.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // try the next one
            }
        }
        // Reached when no name was found, including when no names were passed at all.
        return false;
    }

    public static boolean isFPInstalled(Context context) {
        return isInstalled(context, FP_PACKAGES);
    }

    public static boolean isPBInstalled(Context context) {
        return isInstalled(context, PB_PACKAGES);
    }

    public static boolean isPTInstalled(Context context) {
        return isInstalled(context, "com.zalrolix.fptiles.ww");
    }

    public static boolean isFCUKInstalled(Context context) {
        return isInstalled(context, "com.zalrolix.fpcards.ww");
    }

    public static boolean isInkUSInstalled(Context context) {
        return isInstalled(context, "com.sincerely.android.ink");
    }

    public static boolean isGiftInstalled(Context context) {
        return isInstalled(context, "com.zalrolix.fpgifts.ww");
    }
}
