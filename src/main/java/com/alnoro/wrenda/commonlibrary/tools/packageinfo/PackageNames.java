package com.alnoro.wrenda.commonlibrary.tools.packageinfo;

import com.alnoro.wrenda.commonlibrary.data.AppContext;

/**
 * Package names of this app and of its sister gift app (MatchedPackage probes the same one).
 */
public class PackageNames {
    private static final String GIFT_PACKAGE = "com.zalrolix.fpgifts.ww";

    /** The package of the running app (its files live under this name). */
    public static String getFPPackageName() {
        return AppContext.getApplication().getPackageName();
    }

    public static String getGiftPackageName() {
        return GIFT_PACKAGE;
    }
}
