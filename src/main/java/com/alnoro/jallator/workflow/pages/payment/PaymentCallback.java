/*
 * Receives payment outcomes: completion with the server JSON and method, an error JSON, a network
 * failure, cancellation and the end of loading, plus requests to show the submitting or connecting
 * dialogs.
 */
package com.alnoro.jallator.workflow.pages.payment;

import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;

import org.json.JSONObject;

public interface PaymentCallback {
     void onPaymentCompleted(JSONObject object, CheckoutFactory.PaymentMethod paymentMethod);
     void onPaymentError(JSONObject object);
     void onPaymentNetworkError();
     void showSubmittingDialog();
     void showConnectingDialog();
     void onPaymentCancelled();
     void onPaymentFinished();
}
