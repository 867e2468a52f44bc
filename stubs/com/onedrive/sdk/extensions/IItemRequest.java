// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): a request for one item.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;

public interface IItemRequest {
    Item get();

    void get(ICallback<Item> callback);
}
