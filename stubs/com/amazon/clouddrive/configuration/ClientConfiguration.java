// Stand-in for the Amazon Drive SDK (not served by any registry): client settings (kept; the folder drive needs none).
package com.amazon.clouddrive.configuration;

public class ClientConfiguration {
    private final String userAgent;
    private int maxErrorRetry;
    private int readTimeOutMillis;

    public ClientConfiguration(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }

    public void setReadTimeOutMillis(int readTimeOutMillis) {
        this.readTimeOutMillis = readTimeOutMillis;
    }
}
