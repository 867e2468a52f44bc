// Stand-in for the Amazon Drive SDK (not served by any registry): what signs the client's requests.
package com.amazon.clouddrive.auth;

import android.content.Context;

public interface AuthenticatedURLConnectionFactory {
    /** The app the signed-in account belongs to (the stand-in's drive folder lives there). */
    Context getContext();

    /** False once the account has signed out. */
    boolean isAuthenticated();
}
