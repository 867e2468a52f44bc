// Stand-in for Google Pay (play-services-wallet, not served): the payment token of a full wallet.
package com.google.android.gms.wallet;

public class PaymentMethodToken {
    private final String token;

    public PaymentMethodToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
