package com.zalrolix.fplib.session;

import com.facebook.AccessToken;

/**
 * The picker's Facebook session: after a sign-in, refresh brings the access token (and the
 * permissions it grants) up to date.
 */
public class SessionManager {
    private static final SessionManager instance = new SessionManager();

    public static SessionManager shareInstance() {
        return instance;
    }

    public void refresh() {
        if (AccessToken.getCurrentAccessToken() != null)
            AccessToken.refreshCurrentAccessTokenAsync();
    }
}
