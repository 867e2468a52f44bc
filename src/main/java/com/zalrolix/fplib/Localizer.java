package com.zalrolix.fplib;

/** Texts of the photo picker in the app's current language. */
public final class Localizer {

    private Localizer() {
    }

    public static String getString(int resId) {
        return FPLibManager.getInstance().getContext().getString(resId);
    }
}
