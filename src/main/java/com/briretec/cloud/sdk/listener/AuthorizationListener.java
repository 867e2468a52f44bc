package com.briretec.cloud.sdk.listener;

/**
 * Result of CloudAPI#authorize: success once the tokens are stored, onError otherwise.
 */
public interface AuthorizationListener extends ErrorListener {
    void onSuccess();
}
