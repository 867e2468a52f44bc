// Stand-in for the Amazon Drive SDK (not served by any registry): requests signed by the Login with Amazon stand-in.
package com.amazon.clouddrive.auth;

import android.content.Context;

import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;

public class LoginWithAmazonAuthenticatedURLConnectionFactory implements AuthenticatedURLConnectionFactory {
    private final AmazonAuthorizationManager manager;

    public LoginWithAmazonAuthenticatedURLConnectionFactory(AmazonAuthorizationManager manager, String[] scopes) {
        this.manager = manager;
    }

    @Override
    public Context getContext() {
        return manager.getContext();
    }

    @Override
    public boolean isAuthenticated() {
        return manager.currentToken() != null;
    }
}
