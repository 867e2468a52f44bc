// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): the result callback of a request.
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {
    void success(Result result);

    void failure(ClientException ex);
}
