// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): a request for a page of children.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;

public interface IItemCollectionRequest {
    IItemCollectionRequest expand(String value);

    IItemCollectionPage get();

    void get(ICallback<IItemCollectionPage> callback);
}
