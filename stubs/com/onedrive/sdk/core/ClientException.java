// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): a failed request.
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
