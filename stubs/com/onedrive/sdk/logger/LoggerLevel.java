// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): how much the SDK logs.
package com.onedrive.sdk.logger;

public enum LoggerLevel {
    Error, Debug
}
