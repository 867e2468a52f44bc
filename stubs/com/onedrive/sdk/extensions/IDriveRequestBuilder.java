// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): builds requests about the drive.
package com.onedrive.sdk.extensions;

public interface IDriveRequestBuilder {
    IItemRequestBuilder getItems(String id);
}
