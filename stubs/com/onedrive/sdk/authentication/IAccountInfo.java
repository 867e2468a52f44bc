// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): the signed-in account.
package com.onedrive.sdk.authentication;

public interface IAccountInfo {
    String getAccessToken();
}
