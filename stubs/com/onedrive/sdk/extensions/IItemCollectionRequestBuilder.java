// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): builds a request for a page of children.
package com.onedrive.sdk.extensions;

public interface IItemCollectionRequestBuilder {
    IItemCollectionRequest buildRequest();
}
