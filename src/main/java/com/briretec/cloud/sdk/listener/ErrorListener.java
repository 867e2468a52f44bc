package com.briretec.cloud.sdk.listener;

import com.briretec.cloud.sdk.exception.CloudAPIException;

/**
 * Told when a cloud request fails.
 */
public interface ErrorListener {
    void onError(CloudAPIException cloudAPIException);
}
