/*
 * Submits holiday orders to the server through four payment strategies, each a subclass of
 * HolidayBaseCheckout that only supplies buildParams. The outer overrides build a strategy from
 * the caller's payment data and hand it to the inherited checkout or preCheckout method. Both
 * submit paths start from the checkout parameters of the MDSelfInkStampCart singleton, merge in
 * the strategy's map and the upsell order id, set the saved-order checkout flag, and post with an
 * empty file map. Plain checkout uses JallaTorHolidayApi.uploadCheckout and pre-checkout uses
 * ServerApi.preCheckout, with results reported on the PaymentCallback.
 */
package com.alnoro.jallator.workflow.pages.payment.checkout;

import android.text.TextUtils;

import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.SamsungPayNonce;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.payment.PaymentCallback;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CartType;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.retrofit.JallaTorHolidayApi;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Unlike the standard flow, no cart file is attached and no cart type is stored, so the cart type
 * passed to the nonce and payment id strategies has no effect on the request.
 */
class HolidayCheckout extends CheckoutBase {
    /**
     * Shared submit logic for every holiday payment kind. Exceptions thrown while building or
     * sending are logged and reported to the PaymentCallback as a failure.
     */
    private abstract static class HolidayBaseCheckout implements CheckoutCallback {
        public HolidayBaseCheckout() {

        }

        @Override
        public void execute(final PaymentCallback callback) {
            try {
                //post to server
                if (callback != null) {
                    // This fires before any parameter is built. If a later step throws, the caller
                    // gets a failure call.
                    callback.showSubmittingDialog();
                }

                // The cart's checkout parameters form the base, and putAll then writes the
                // strategy's entries over any key they share, so a payment field from buildParams
                // wins over a cart field with the same name.
                HashMap<String, String> params = MDSelfInkStampCart.getInstance().getCheckoutParams();
                params.putAll(buildParams());


                //from upsell
                params.put("original_order_id", UpsellManager.getInstance().getUpsellOrderId());

                // Left empty because the holiday request sends form fields only, with no uploaded
                // file.
                HashMap<String, File> files = new HashMap<String, File>();
                    // Set just before the request is sent; nothing in this class sets it back to
                    // false on failure.
                    SavedOrderManager.setCheckoutClicked(true);
                    // only the parameter names are logged, the values hold payment data
                    ScreenLog.debug("Holiday-Checkout", params.keySet().toString());
                    // The response callbacks run when the request finishes, after execute has
                    // returned, so the surrounding try/catch does not cover exceptions thrown
                    // inside them.
                    JallaTorHolidayApi.getInstance().uploadCheckout(params, files, new JallaTorHolidayApi.ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (callback != null) {
                                // A plain checkout passes no payment method, unlike
                                // executePreCheckout.
                                callback.onPaymentCompleted(response, null);
                            }
                        }

                        @Override
                        public void onFailed(JSONObject error) {
                            if (callback != null) {
                                // On a server failure the caller gets the cancel callback first
                                // and then the error JSON from the server.
                                callback.onPaymentCancelled();
                                callback.onPaymentError(error);
                            }
                        }
                    });
            } catch (Exception e) {
                // Any exception while building or sending becomes a cancel call plus an error with
                // an empty JSON object, so a non-null callback still learns that the attempt
                // ended.
                AppLogger.error(e.toString());
                if (callback != null) {
                    callback.onPaymentCancelled();
                    callback.onPaymentError(new JSONObject());
                }
            }
        }

        @Override
        public void executePreCheckout(final PaymentCallback callback, final PaymentMethod paymentMethod) {
            try {
                //post to server

                HashMap<String, String> params = MDSelfInkStampCart.getInstance().getCheckoutParams();
                // Same merge order as execute: cart parameters, then the strategy's map, then the
                // upsell id last.
                params.putAll(buildParams());

                //from upsell
                params.put("original_order_id", UpsellManager.getInstance().getUpsellOrderId());

                HashMap<String, File> files = new HashMap<String, File>();
                    SavedOrderManager.setCheckoutClicked(true);

                    // only the parameter names are logged, the values hold payment data
                    ScreenLog.debug("Holiday-Checkout", params.keySet().toString());

                    // Unlike execute, the start callback fires only after the parameters
                    // are built. An exception while merging therefore produces only the error callback.
                    if (callback != null) {
                        callback.showConnectingDialog();
                    }
                    // Pre-checkout goes through ServerApi rather than the holiday API that execute
                    // uses.
                    ServerApi.getsInstance().preCheckout(params, files, new ServerApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (callback != null) {
                                // The caller's payment method is handed back unchanged, so the
                                // receiver knows which method this pre-checkout result belongs to.
                                callback.onPaymentCompleted(response, paymentMethod);
                            }
                        }

                        @Override
                        public void onError(JSONObject error) {
                            if (callback != null) {
                                // Only the error is reported here, with no cancel call, unlike the
                                // failure path in execute.
                                callback.onPaymentError(error);
                            }
                        }
                    });
            } catch (Exception e) {
                AppLogger.error(e.toString());
                if (callback != null) {
                    // Exceptions end in an error with an empty JSON object and, unlike execute, no
                    // cancel call.
                    callback.onPaymentError(new JSONObject());
                }
            }
        }

        /**
         * The result must be non-null. A null map makes putAll throw, and the checkout then
         * fails.
         */
        public abstract HashMap<String, String> buildParams();
    }

    /**
     * Card details are kept as given and turned into request fields by the inherited
     * getBaseCCParamters only when the checkout runs.
     */
    private static class HolidayCardCheckout extends HolidayBaseCheckout {
        String cardNumber;
        String expirationMonth;
        String expirationYear;
        String cardholderName;
        boolean rememberCard;
        boolean skipValidation;
        boolean useSavedCard;
        boolean forceRefresh = false;

        public HolidayCardCheckout(String cardNumber, String expirationMonth, String expirationYear, String cardholderName, boolean rememberCard, boolean skipValidation, boolean useSavedCard, boolean forceRefresh) {
            this.cardNumber = cardNumber;
            this.expirationMonth = expirationMonth;
            this.expirationYear = expirationYear;
            this.cardholderName = cardholderName;
            this.rememberCard = rememberCard;
            this.skipValidation = skipValidation;
            this.useSavedCard = useSavedCard;
            this.forceRefresh = forceRefresh;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<>();
            try {
                // If the helper throws, the exception is reported and the empty map created above
                // is returned, so the request still goes out with the cart parameters but without
                // card fields.
                params = getBaseCCParamters(cardNumber, cardholderName, skipValidation, expirationMonth, expirationYear, rememberCard, useSavedCard, forceRefresh);
            } catch (Exception e) {
                AppLogger.sendExceptionToGA(e);
            }

            return params;
        }

    }

    /**
     * The payment type is fixed to elv, and all fields are passed through getBaseELVParamters when
     * buildParams runs.
     */
    private static class HolidayElvCheckout extends HolidayBaseCheckout {
        String paymentType = "elv";
        String holderName;
        String accountNumber;
        String bankCode;
        String bankName;
        String iban;
        String reference;
        boolean saveForUser;

        public HolidayElvCheckout(String holderName, String accountNumber, String bankCode, String bankName, String iban, String reference, final boolean saveForUser) {
            this.holderName = holderName;
            this.accountNumber = accountNumber;
            this.bankCode = bankCode;
            this.bankName = bankName;
            this.iban = iban;
            this.reference = reference;
            // A null reference is replaced by an empty string, so the helper receives a non-null
            // reference.
            if (reference == null) {
                this.reference = "";
            }

            this.saveForUser = saveForUser;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<>();
            try {
                 // On an exception the empty map is returned, so the holiday request carries no
                 // bank fields.
                 params = getBaseELVParamters(paymentType, holderName, accountNumber, bankCode, bankName, iban, reference, saveForUser);
            } catch (Exception e) {
                AppLogger.sendExceptionToGA(e);
            }

            return params;
        }
    }

    /**
     * Carries a Braintree payment nonce, and buildParams maps the nonce's concrete type to the
     * nonceOption code sent to the server.
     */
    private static class HolidayNonceCheckout extends HolidayBaseCheckout {
        String merchantId;
        PaymentMethodNonce nonce;
        boolean isDefault;
        PaymentMethod localPaymentType;
        boolean hasRecharge;
        String rechargeAgreementId;
        boolean rememberForUser;

        public HolidayNonceCheckout(final boolean hasRecharge, final String rechargeAgreementId, String merchantId, PaymentMethodNonce nonce, boolean isDefault, final CartType cartType, final PaymentMethod localPaymentType, final boolean rememberForUser) {
            this.hasRecharge = hasRecharge;
            this.rechargeAgreementId = rechargeAgreementId;
            this.merchantId = merchantId;
            this.nonce = nonce;
            this.isDefault = isDefault;
            this.localPaymentType = localPaymentType;
            this.rememberForUser = rememberForUser;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<>();
            try {
                // rdoPaymentOption is bt for every nonce payment, including a null nonce.
                String paymentOption = "bt";

                params.put("rdoPaymentOption", paymentOption);

                String nonceOption = null;
                // With a null nonce the map holds only rdoPaymentOption and no nonce fields.
                if (nonce != null) {
                    params.put("payment_nonce", nonce.getNonce());

                    // The instanceof chain is tested in order and the first match wins; for
                    // example a GooglePaymentCardNonce yields GPAY and never reaches the CardNonce
                    // branch.
                    if (nonce instanceof GooglePaymentCardNonce) {
                        nonceOption = "GPAY";
                    } else if (nonce instanceof SamsungPayNonce) {
                        nonceOption = "SAMS";
                    } else if (nonce instanceof PayPalAccountNonce) {
                        nonceOption = "OTCH";
                    } else if (nonce instanceof LocalPaymentResult) {
                        // For local payments the code comes from the caller's localPaymentType;
                        // any other value, including null, leaves nonceOption null.
                        if (localPaymentType == PaymentMethod.IDEAL) {
                            nonceOption = "IDEL";
                        } else if (localPaymentType == PaymentMethod.BANCONTACT) {
                            nonceOption = "BNCT";
                        } else if (localPaymentType == PaymentMethod.P24) {
                            nonceOption = "P24";
                        } else if (localPaymentType == PaymentMethod.SOFORT_BRAIN_TREE) {
                            nonceOption = "KPNS";
                        }
                    } else if (nonce instanceof CardNonce) {
                        nonceOption = "CC";

                        // Only card nonces add the last four digits, the recharge agreement id and
                        // the remember flag.
                        params.put("cc_num_last4", ((CardNonce) nonce).getLastFour());

                        // A null or empty agreement id is left out rather than sent blank.
                        if (!TextUtils.isEmpty(rechargeAgreementId)) {
                            params.put("recharge_agreement_id", rechargeAgreementId);
                        }

                        // The remember flag is sent for every card nonce, as 1 or 0.
                        if (rememberForUser) {
                            params.put("remembered_for_user", "1");
                        } else {
                            params.put("remembered_for_user", "0");
                        }
                    }

                    // Skips the key when no branch set a code, for example a LocalPaymentResult
                    // with an unlisted localPaymentType.
                    if (!TextUtils.isEmpty(nonceOption)) {
                        params.put("nonceOption", nonceOption);
                    }
                }
            } catch (Exception e) {
                // An exception keeps the entries already put, so the request can go out with a
                // partial map, such as rdoPaymentOption and payment_nonce without nonceOption.
                AppLogger.sendExceptionToGA(e);
            }
            return params;
        }
    }

    /**
     * In this class it is created only by preCheckoutWithPaymentId, where the server receives the
     * payment id instead of card or bank details.
     */
    private static class HolidayPaymentIdCheckout extends HolidayBaseCheckout {
        private String paymentId;

        public HolidayPaymentIdCheckout(CartType cartType, String paymentId) {
            this.paymentId = paymentId;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<>();
            try {
                // A null paymentId is stored as a null value, which HashMap accepts.
                params.put("paymentID", paymentId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return params;
        }
    }

    @Override
    public void checkoutWithCard(PaymentCallback callback, String cardNumber, String expirationMonth, String expirationYear, String cardholderName, boolean rememberCard, boolean skipValidation, String merchantId, boolean countryChanged, boolean useSavedCard, CartType cartType, boolean forceRefresh) {
        // Merchant id, country change flag and cart type are not passed on; the holiday card
        // strategy uses only the card fields.
        CheckoutCallback checkoutCallback =
                new HolidayCardCheckout(cardNumber, expirationMonth, expirationYear, cardholderName, rememberCard, skipValidation, useSavedCard, forceRefresh);

        checkout(callback, checkoutCallback);
    }

    @Override
    public void checkoutWithElv(PaymentCallback callback, String holderName, String accountNumber, String bankCode, String bankName, String iban, String reference, String merchantId, boolean countryChanged, boolean saveForUser, CartType cartType) {
        // The ELV strategy gets only the bank fields and the save flag; merchant id, country flag
        // and cart type are not passed on.
        CheckoutCallback checkoutCallback =
                new HolidayElvCheckout(holderName, accountNumber, bankCode, bankName, iban, reference, saveForUser);

        checkout(callback, checkoutCallback);
    }

    @Override
    public void checkoutWithNonce(PaymentCallback callback, String rechargeAgreementId, boolean hasRecharge, String merchantId, PaymentMethodNonce nonce, boolean isDefault, CartType cartType, PaymentMethod localPaymentType, boolean rememberForUser) {
        // The cart type is passed in but not stored by the holiday nonce strategy.
        CheckoutCallback checkoutCallback =
                new HolidayNonceCheckout(hasRecharge, rechargeAgreementId, merchantId, nonce, isDefault, cartType, localPaymentType, rememberForUser);

        checkout(callback, checkoutCallback);
    }

    @Override
    public void preCheckoutWithPaymentId(PaymentCallback callback, CartType cartType, String paymentId, PaymentMethod paymentMethod) {
        CheckoutCallback checkoutCallback =
                new HolidayPaymentIdCheckout(cartType, paymentId);

        // Hands the strategy and the payment method to the inherited preCheckout;
        // executePreCheckout is the path that returns paymentMethod on success.
        preCheckout(callback, checkoutCallback, paymentMethod);
    }


}
