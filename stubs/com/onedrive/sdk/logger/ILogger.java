// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): the SDK's logger.
package com.onedrive.sdk.logger;

public interface ILogger {
    void setLoggingLevel(LoggerLevel level);

    LoggerLevel getLoggingLevel();

    void logDebug(String message);
}
