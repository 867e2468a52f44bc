package com.zalrolix.screens.mydeals.upsell;

/**
 * Checkout kinds handed between the deal screens as intent extras.
 */
public final class Checkout {

    public enum PayMethod {}

    public enum CheckoutWay {UPSELL}

    private Checkout() {
    }
}
