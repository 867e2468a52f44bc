/*
 * Holds a failure reason taken from a fixed five-value enum, readable only through its getter.
 */
package com.zalrolix.imageloader;

public class LoadFailure {
    public enum FailReason {
        IO_ERROR,
        DECODING_ERROR,
        NETWORK_DENIED,
        OUT_OF_MEMORY,
        UNKNOWN
    }

    private FailReason reason;

    public FailReason getReason() {
        return reason;
    }
}
