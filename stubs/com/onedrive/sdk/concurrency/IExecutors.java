// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): runs request work off the main thread and hands results back on it.
package com.onedrive.sdk.concurrency;

public interface IExecutors {
    void performOnBackground(Runnable runnable);

    <Result> void performOnForeground(Result result, ICallback<Result> callback);

    <Result> void performOnForeground(com.onedrive.sdk.core.ClientException ex, ICallback<Result> callback);
}
