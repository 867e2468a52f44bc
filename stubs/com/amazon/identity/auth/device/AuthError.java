// Stand-in for Login with Amazon (not served by any registry): the error a sign-in call reports.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
