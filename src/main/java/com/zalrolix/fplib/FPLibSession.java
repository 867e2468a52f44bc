package com.zalrolix.fplib;

/**
 * Sign-in state the host app hands to the photo library (DealsManager.login).
 */
public class FPLibSession {
    private static boolean hasLogin = false;

    public static void setHasLogin(boolean login) {
        hasLogin = login;
    }

    public static boolean hasLogin() {
        return hasLogin;
    }
}
