// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): signs the user in and out.
package com.onedrive.sdk.authentication;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

public interface IAuthenticator {
    void init(IExecutors executors, IHttpProvider httpProvider, Activity activity, ILogger logger);

    void login(String emailAddressHint, ICallback<IAccountInfo> callback);

    void loginSilent(ICallback<IAccountInfo> callback);

    void logout(ICallback<Void> callback);

    IAccountInfo getAccountInfo();
}
