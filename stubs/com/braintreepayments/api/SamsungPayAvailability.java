// Stand-in for Braintree's samsung-pay module (not served): the Samsung Pay availability answer.
package com.braintreepayments.api;

public class SamsungPayAvailability {
    private final int status;
    private final int reason;

    public SamsungPayAvailability(int status, int reason) {
        this.status = status;
        this.reason = reason;
    }

    /** 0 not supported, 1 not ready (see getReason), 2 ready. */
    public int getStatus() {
        return status;
    }

    public int getReason() {
        return reason;
    }
}
