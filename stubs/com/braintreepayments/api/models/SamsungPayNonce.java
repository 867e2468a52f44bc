// Stand-in for Braintree's samsung-pay module (not served): the Samsung Pay nonce type the checkout tells apart.
package com.braintreepayments.api.models;

public class SamsungPayNonce extends PaymentMethodNonce {
    @Override
    public String getTypeLabel() {
        return "Samsung Pay";
    }
}
