// Stand-in for the Amazon Drive SDK (not served by any registry): the account the client works for.
package com.amazon.clouddrive.configuration;

import com.amazon.clouddrive.auth.AuthenticatedURLConnectionFactory;

public class AccountConfiguration {
    private final AuthenticatedURLConnectionFactory factory;

    public AccountConfiguration(AuthenticatedURLConnectionFactory factory) {
        this.factory = factory;
    }

    public AuthenticatedURLConnectionFactory getAuthenticatedURLConnectionFactory() {
        return factory;
    }
}
