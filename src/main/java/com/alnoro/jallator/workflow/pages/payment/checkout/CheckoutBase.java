/*
 * Base for checkout handlers. Subclasses implement the four entry points for card, nonce, ELV and
 * payment-id pre-checkout, and wrap each in a CheckoutCallback that is run through checkout or
 * preCheckout. The static helpers build form parameter maps from their arguments plus Account
 * data. checkout waits for Braintree device data first only when the callback is a
 * StandardCheckout.StandardBaseCheckout; every other callback, and every preCheckout, runs at
 * once. submitRequest loads a URL and maps its JSON reply onto PaymentCallback calls.
 */
package com.alnoro.jallator.workflow.pages.payment.checkout;

import com.braintreepayments.api.models.PaymentMethodNonce;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.payment.PaymentCallback;
import com.zalrolix.ui.BrainTreeDeviceData;

import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Callback;

public abstract class CheckoutBase {

    /**
     * The work a handler runs for a payment: execute sends a checkout, and executePreCheckout
     * sends a pre-checkout tagged with the payment method.
     */
    public static interface CheckoutCallback {
        void execute(PaymentCallback callback);
        void executePreCheckout(PaymentCallback callback, CheckoutFactory.PaymentMethod paymentMethod);
    }

    /**
     * Adds card fields by rule: the CVV only outside the US and only when not null; the card
     * number, expiry, remember flag and recharge agreement only when onlyCheckout is false; the
     * browser headers only when both are non-null. For example, a US call with onlyCheckout true
     * holds just the option, the email and possibly the headers. On any exception the map built so
     * far is returned.
     */
    protected static HashMap<String, String> getBaseCCParamters(String payOption, String CVV, boolean onlyCheckout, String cardNumber,
                                                                String expDate, boolean rememberCard, boolean isBarclayPay, boolean hasRechargeAgreement) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        try {
            postParams.put("rdoPaymentOption", payOption);
            postParams.put("email", Account.getEmail());

            if(!RegionHelper.isUS()) {
                if (CVV != null) {
                    postParams.put("cc_cvv2", CVV);
                }
            }
            if (!onlyCheckout) {
                postParams.put("cc_num", cardNumber);
                postParams.put("cc_exp", expDate);

                if (rememberCard) {
                    postParams.put("remembered_for_user", "1");
                } else {
                    postParams.put("remembered_for_user", "0");
                }

                // Uses the agreement id stored on Account, not a value passed in.
                if (hasRechargeAgreement) {
                    postParams.put("recharge_agreement_id", Account.getRechargeAgreementId());
                }
            }

            if (LegacyUtils.getBrowserInfoAcceptHeader() != null && LegacyUtils.getBrowserInfoUserAgent() != null) {
                postParams.put("barclay_browser_acceptHeader", LegacyUtils.getBrowserInfoAcceptHeader());
                postParams.put("barclay_browser_userAgent", LegacyUtils.getBrowserInfoUserAgent());
            }
        }catch (Exception ex) {
            AppLogger.sendExceptionToGA(ex);
        }
        return postParams;
    }

    /**
     * Copies each argument under its ELV key, with the account number going in as cc_num; HashMap
     * keeps null arguments as null values. remembered_for_user is sent as "1" on every call.
     */
    protected static HashMap<String, String> getBaseELVParamters(String paymentOption, String accountHolderName,
                                                                 String accountNumber, String bankLocation, String bankLocationId,
                                                                 String bankName, String rechargeAgreementId, boolean rememberCC) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        try {
            postParams.put("rdoPaymentOption", paymentOption);
            postParams.put("email", Account.getEmail());
            postParams.put("elv_accountHolderName", accountHolderName);
            postParams.put("cc_num", accountNumber);
            postParams.put("elv_bankLocation", bankLocation);
            postParams.put("elv_bankLocationId", bankLocationId);
            postParams.put("elv_bankName", bankName);

            postParams.put("remembered_for_user", "1");
            postParams.put("recharge_agreement_id", rechargeAgreementId);
        }catch (Exception ex) {
            AppLogger.sendExceptionToGA(ex);
        }
        return postParams;
    }

    protected static void checkout(final PaymentCallback callback, final CheckoutCallback checkoutCallback){

        if (checkoutCallback instanceof StandardCheckout.StandardBaseCheckout) {
            BrainTreeDeviceData.waitDeviceData(new BrainTreeDeviceData.DeviceDataCallback() {
                @Override
                public void onDeviceDataReady() {
                    checkoutCallback.execute(callback);
                }
            });
        } else {
            checkoutCallback.execute(callback);
        }
    }

    /**
     * Runs executePreCheckout directly, with no device-data wait.
     */
    protected static void preCheckout(final PaymentCallback callback, final CheckoutCallback checkoutCallback, final CheckoutFactory.PaymentMethod paymentMethod){
        checkoutCallback.executePreCheckout(callback, paymentMethod);
    }

    public abstract void preCheckoutWithPaymentId(PaymentCallback callback, CheckoutFactory.CartType cartType, String paymentId, CheckoutFactory.PaymentMethod paymentMethod);

    public abstract void checkoutWithCard(PaymentCallback callback, String paymentOption, String cardNumber, String expDate, String CVV, boolean rememberCard,
                                     boolean onlyCheckout, String expDate2, boolean shouldRecalculateTax, boolean isBarclayPay, CheckoutFactory.CartType cartType, boolean hasRechargeAgreement);

    public abstract void checkoutWithNonce(PaymentCallback callback, String paymentOption, boolean onlyCheckout, String cardNumberLast4, PaymentMethodNonce paymentMethodNonce,
                                      boolean rememberCC, CheckoutFactory.CartType cartType, CheckoutFactory.PaymentMethod paymentMethodType, boolean hasRechargeAgreement);

    public abstract void checkoutWithElv(PaymentCallback callback, String accountHolderName, String accountNumber, String bankLocation,
                                    String bankLocationId, String bankName, String rechargeAgreementId, String lang, boolean onlyCheckout, boolean rememberCC,
                                    CheckoutFactory.CartType cartType);

    /**
     * Shows the submitting dialog, then loads url; a success passes the JSON to onPaymentCompleted
     * with a null payment method.
     */
    public void submitRequest(final PaymentCallback callback, String url) {
        if (callback != null) {
            callback.showSubmittingDialog();
        }
        ServerApi.getsInstance().getContentFromUrl2(url, (Callback) new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    if (callback != null) {
                        callback.onPaymentCompleted(object, null);
                    }
                }catch (Exception ex) {
                    AppLogger.sendExceptionToGA(ex);
                }

            }

            @Override
            public void onError(JSONObject object) {
                // Clears the checkout-clicked flag only for replies that carry "result" without a
                // network or server error key, so those two errors leave it set.
                if (object != null && object.has("result")) {
                    if (!object.has(HttpHelper.KEY_NETWORK_ERROR)
                            && !object.has(HttpHelper.KEY_FRSERVER_ERROR)) {
                        SavedOrderManager.setCheckoutClicked(false);
                    }
                }
                try {
                    // A null reply counts as a cancel. With a null callback it falls through,
                    // getBoolean on null throws, and the catch logs it.
                    if (object == null) {
                        if (callback != null) {
                            callback.onPaymentCancelled();
                            return;
                        }
                    }

                    // Only result false reaches onPaymentError. Result true calls nothing, and a
                    // reply without "result" throws a JSONException that is only logged.
                    if (!object.getBoolean("result")) {
                        if (callback != null) {
                            callback.onPaymentError(object);
                        }
                    }
                }catch (Exception ex) {
                    AppLogger.sendExceptionToGA(ex);
                }
            }
        });
    }
}
