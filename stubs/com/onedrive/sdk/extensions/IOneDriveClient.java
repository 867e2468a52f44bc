// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): a signed-in client.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.IAuthenticator;

public interface IOneDriveClient {
    IDriveRequestBuilder getDrive();

    IAuthenticator getAuthenticator();
}
