package com.alnoro.jallator.variant;

/**
 * The store build this app is. This build is the Google Play one: push registers as GCM
 * (PushRegistrar always passes isAmazon = false), so the Amazon-store source order is off.
 */
public final class AppVariant {
    private static final boolean AMAZON = false;

    private AppVariant() {
    }

    public static boolean ISAMAZON() {
        return AMAZON;
    }
}
