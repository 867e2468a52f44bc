package com.briretec.cloud.internal.auth.listener;

import com.briretec.cloud.sdk.exception.CloudAPIException;

/**
 * Result of exchanging an authorization code for tokens.
 */
public interface AuthTokenListener {
    void onTokensReceived(String accessToken, String accessSecret);

    void onTokenError(CloudAPIException err);
}
