// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): builds requests about one item.
package com.onedrive.sdk.extensions;

public interface IItemRequestBuilder {
    IItemRequest buildRequest();

    IItemCollectionRequestBuilder getChildren();
}
