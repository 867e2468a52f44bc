// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): the Microsoft account sign-in. Sign-in services
// are not rebuilt: on this machine there is one local account, so a login always succeeds and a logout forgets it.
package com.onedrive.sdk.authentication;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

public abstract class MSAAuthenticator implements IAuthenticator {
    private IExecutors executors;
    private boolean initialized;
    private IAccountInfo accountInfo;

    public abstract String getClientId();

    public abstract String[] getScopes();

    @Override
    public synchronized void init(IExecutors executors, IHttpProvider httpProvider, Activity activity, ILogger logger) {
        this.executors = executors;
        initialized = true;
    }

    @Override
    public void login(String emailAddressHint, ICallback<IAccountInfo> callback) {
        if (!initialized) {
            executors.performOnForeground(new ClientException("Authenticator not initialized", null), callback);
            return;
        }
        accountInfo = () -> "local-" + getClientId();
        executors.performOnForeground(accountInfo, callback);
    }

    @Override
    public void loginSilent(ICallback<IAccountInfo> callback) {
        if (accountInfo == null)
            executors.performOnForeground(new ClientException("Not signed in", null), callback);
        else
            executors.performOnForeground(accountInfo, callback);
    }

    @Override
    public void logout(ICallback<Void> callback) {
        accountInfo = null;
        executors.performOnForeground((Void) null, callback);
    }

    @Override
    public IAccountInfo getAccountInfo() {
        return accountInfo;
    }
}
