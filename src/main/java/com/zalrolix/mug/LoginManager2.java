/*
 * Keeps the signed-in session: the session key and login hash go to SecurePreferences, while the
 * user profile is held only in memory.
 */
package com.zalrolix.mug;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.zalrolix.UserInfo;

public class LoginManager2 {
    private final String sessionKeyName = "login_session";
    private final String hashKeyName= "login_hash";
    private static LoginManager2 instance;
    private LoginManager2() {}
    public static LoginManager2 getInstance() {
        if (instance == null) {
            synchronized (LoginManager2.class) {
                if (instance == null) {
                    instance = new LoginManager2();
                }
            }
        }
        return instance;
    }

    public void saveLogin(String sessionKey, String loginHash, String facebookId, String email, String userId) {
        AppContext.setSessionKey(sessionKey);
        // Each save replaces the in-memory user, so fields set by an earlier login are dropped.
        // Since user is never restored from storage, isLoggedIn can be true while hasUser is
        // false.
        user = new UserInfo();
        user.facebookId = facebookId;
        user.userId = userId;
        user.email = email;

        SecurePreferences.instance().putString(hashKeyName, loginHash);
        SecurePreferences.instance().putString(sessionKeyName, sessionKey);

        // Deals are refreshed only for a non-empty session key and an app whose name enables My
        // Deals.
        if (!TextUtils.isEmpty(sessionKey) && AppContext.getAppName() != null && AppContext.getAppName().isMyDealsEnabled()) {
            MyDealsManager.getInstance().refreshMyDeals();
        }
    }

    public String getSessionKey() {
        return SecurePreferences.instance().getString(sessionKeyName, (String) null);
    }

    public String getLoginHash() {
        return SecurePreferences.instance().getString(hashKeyName, (String) null);
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getSessionKey());
    }

    private UserInfo user;
    public UserInfo getUser() {
        return user;
    }
    public boolean hasUser() {
        return user != null;
    }
    public String getUserId() {
        return user != null ? user.userId : null;
    }

    /**
     * The host app's sign-in (DealsManager.login): an empty session key means signed out.
     */
    public void login(String sessionKey, String userId, String firstName, String email, String lastName) {
        // Keeps the previously stored login hash and clears facebookId; saveLogin must run first
        // because it creates the user object filled in below.
        saveLogin(sessionKey, getLoginHash(), null, email, userId);
        user.firstName = firstName;
        user.lastName = lastName;
        user.userEmail = email;
        user.loginName = email;
    }

    public UserInfo getUserInfo() {
        return user;
    }
}
