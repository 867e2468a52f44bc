// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): the transport of the requests (here: the local folder, see extensions.OneDriveClient).
package com.onedrive.sdk.http;

public interface IHttpProvider {
}
