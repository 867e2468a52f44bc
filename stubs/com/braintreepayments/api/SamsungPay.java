// Stand-in for Braintree's samsung-pay module (not served): Samsung Pay is not on this machine, so it answers
// "not supported" and never hands out a nonce (no payment is made).
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.SamsungPayCustomTransactionUpdateListener;
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;

public final class SamsungPay {
    public static final int SPAY_NOT_SUPPORTED = 0;

    private SamsungPay() {
    }

    public static void isReadyToPay(BraintreeFragment fragment, BraintreeResponseListener<SamsungPayAvailability> listener) {
        listener.onResponse(new SamsungPayAvailability(SPAY_NOT_SUPPORTED, 0));
    }

    public static void goToUpdatePage(BraintreeFragment fragment) {
    }

    public static void activateSamsungPay(BraintreeFragment fragment) {
    }

    public static void createPaymentManager(BraintreeFragment fragment, BraintreeResponseListener<PaymentManager> listener) {
        listener.onResponse(new PaymentManager());
    }

    public static void createPaymentInfo(BraintreeFragment fragment, BraintreeResponseListener<CustomSheetPaymentInfo.Builder> listener) {
        listener.onResponse(new CustomSheetPaymentInfo.Builder());
    }

    /**
     * Returns without doing anything or calling the listener; Braintree's version opens the
     * Samsung Pay payment sheet.
     */
    public static void requestPayment(BraintreeFragment fragment, PaymentManager paymentManager, CustomSheetPaymentInfo paymentInfo,
                                      SamsungPayCustomTransactionUpdateListener listener) {
    }
}
