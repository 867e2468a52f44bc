/*
 * Submits standard cart orders through four payment strategies that extend StandardBaseCheckout
 * and differ only in buildParams. The outer overrides build a strategy, including the cart type,
 * and pass it to the inherited checkout or preCheckout method. StandardBaseCheckout adds cart-wide
 * fields from the Cart singleton, attaches the cart's JSON file under Filedata, and posts through
 * ServerApi.checkout or ServerApi.preCheckout. A missing cart file ends the call with an empty
 * error JSON, a success deletes the file and returns the result, and a failed normal-cart response
 * can clear the saved-order checkout flag.
 */
package com.alnoro.jallator.workflow.pages.payment.checkout;

import android.text.TextUtils;

import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.SamsungPayNonce;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.payment.PaymentCallback;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CartType;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.ui.BrainTreeDeviceData;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class StandardCheckout extends CheckoutBase {

    /**
     * Supplies only the payment id; cartID, the upsell flags and the cart file are added by the
     * base class.
     */
    private static class StandardPaymentIdCheckout extends StandardBaseCheckout {
        private String paymentId;

        public StandardPaymentIdCheckout(CartType cartType, String paymentId) {
            super(cartType);
            this.paymentId = paymentId;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                // A null paymentId is stored as a null value, which HashMap accepts.
                params.put("paymentID", paymentId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return params;
        }
    }

    /**
     * Builds the same nonce fields as the holiday nonce strategy; the card-only entries are put in
     * a different order, which gives the same map.
     */
    private static class StandardNonceCheckout extends StandardBaseCheckout {
        String merchantId;
        PaymentMethodNonce nonce;
        boolean isDefault;
        PaymentMethod localPaymentType;
        boolean hasRecharge;
        String rechargeAgreementId;
        boolean rememberForUser;

        public StandardNonceCheckout(final boolean hasRecharge, final String rechargeAgreementId, String merchantId, PaymentMethodNonce nonce, boolean isDefault, final CartType cartType, final PaymentMethod localPaymentType, final boolean rememberForUser) {
            super(cartType);

            this.rechargeAgreementId = rechargeAgreementId;
            this.hasRecharge = hasRecharge;
            this.merchantId = merchantId;
            this.nonce = nonce;
            this.isDefault = isDefault;
            this.localPaymentType = localPaymentType;
            this.rememberForUser = rememberForUser;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                String paymentOption = "bt";

                params.put("rdoPaymentOption", paymentOption);

                String nonceOption = null;
                // A null nonce leaves only rdoPaymentOption=bt, and the base class still adds the
                // cart fields and file.
                if (nonce != null) {
                    params.put("payment_nonce", nonce.getNonce());

                    // The first matching instanceof branch wins; for example a PayPalAccountNonce
                    // yields OTCH.
                    if (nonce instanceof GooglePaymentCardNonce) {
                        nonceOption = "GPAY";
                    } else if (nonce instanceof SamsungPayNonce) {
                        nonceOption = "SAMS";
                    } else if (nonce instanceof PayPalAccountNonce) {
                        nonceOption = "OTCH";
                    } else if (nonce instanceof LocalPaymentResult) {
                        // The local payment code depends on localPaymentType, and an unlisted or
                        // null value leaves nonceOption null, so no nonceOption key is sent.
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
                        // A null or empty agreement id is left out rather than sent blank.
                        if (!TextUtils.isEmpty(rechargeAgreementId)) {
                            params.put("recharge_agreement_id", rechargeAgreementId);
                        }

                        params.put("cc_num_last4", ((CardNonce) nonce).getLastFour());

                        // Sent for every card nonce, as 1 when the card is remembered and 0
                        // otherwise.
                        if (rememberForUser) {
                            params.put("remembered_for_user", "1");
                        } else {
                            params.put("remembered_for_user", "0");
                        }
                    }

                    if (!TextUtils.isEmpty(nonceOption)) {
                        params.put("nonceOption", nonceOption);
                    }
                }
            } catch (Exception e) {
                // Entries put before an exception stay in the returned map.
                AppLogger.sendExceptionToGA(e);
            }
            return params;
        }

    }

    /**
     * The payment type is fixed to elv, and the fields are converted by getBaseELVParamters when
     * buildParams runs.
     */
    private static class StandardElvCheckout extends StandardBaseCheckout {
        String paymentType = "elv";
        String holderName;
        String accountNumber;
        String bankCode;
        String bankName;
        String iban;
        String reference;
        boolean saveForUser;

        public StandardElvCheckout(String holderName, String accountNumber, String bankCode, String bankName, String iban, String reference, final boolean saveForUser, CartType cartType) {
            super(cartType);
            this.holderName = holderName;
            this.accountNumber = accountNumber;
            this.bankCode = bankCode;
            this.bankName = bankName;
            this.iban = iban;
            this.reference = reference;
            // A null reference becomes an empty string before it reaches the helper.
            if (reference == null) {
                this.reference = "";
            }

            this.saveForUser = saveForUser;
        }

        @Override
        public HashMap<String, String> buildParams() {
            // There is no try/catch here. An exception reaches execute's handler after
            // showSubmittingDialog has already fired, and it is only logged.
            return getBaseELVParamters(paymentType, holderName, accountNumber, bankCode, bankName, iban, reference, saveForUser);
        }

    }

    /**
     * Unlike the holiday card strategy, this one also stores the cart type, which selects the cart
     * file that is uploaded.
     */
    private static class StandardCardCheckout extends StandardBaseCheckout {
        String cardNumber;
        String expirationMonth;
        String expirationYear;
        String cardholderName;
        boolean rememberCard;
        boolean skipValidation;
        boolean useSavedCard;
        boolean forceRefresh;

        public StandardCardCheckout(String cardNumber, String expirationMonth, String expirationYear, String cardholderName, boolean rememberCard, boolean skipValidation, boolean useSavedCard, CartType cartType, boolean forceRefresh) {
            super(cartType);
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
            // Exceptions from the helper are not caught here and reach the handler of execute or
            // executePreCheckout, which logs them without calling the callback.
            return getBaseCCParamters(cardNumber, cardholderName, skipValidation, expirationMonth, expirationYear, rememberCard, useSavedCard, forceRefresh);
        }

    }


    /**
     * Holds the cart type that selects the cart file, and runs both submit paths for every
     * standard strategy.
     */
    public static abstract class StandardBaseCheckout implements CheckoutCallback {

        /**
         * The constructor always replaces this default with its argument, so a null cart type
         * passed in stays null.
         */
        CartType cartType = CartType.NORMAL_CART;
        protected PaymentCallback view = null;

        public StandardBaseCheckout(CartType cartType) {
            this.cartType = cartType;
        }

        @Override
        public void execute(final PaymentCallback callback) {
            try {
                //post to server
                if (callback != null) {
                    // This start callback fires before the cart file is checked. A missing file
                    // ends it with an error callback.
                    callback.showSubmittingDialog();
                }
                // A null map from buildParams is replaced, so the cart fields below can still be
                // added.
                HashMap<String, String> params = buildParams();
                if (params == null) {
                    params = new HashMap<String, String>();
                }
                // The cart GUID serves as cartID and as the base of the uploaded file name; a GUID
                // of abc gives fileName abc.json.
                String orderGuid = Cart.getInstance().getCartGuid();
                params.put("cartID", orderGuid);

                // These cart-wide puts come after buildParams, so they overwrite any strategy
                // entry with the same key; both upsell flags are always sent as 0.
                params.put("support_post_upsell", "0");
                params.put("pretend_post_upsell", "0");

                // 1 only when the cart reports all counted items as square, otherwise 0.
                params.put("is_all_square_photos", Cart.getInstance().areAllCountedItemsSquare() ? "1" : "0");

                // Only the checkout path sends Braintree device data; executePreCheckout does not
                // add it.
                params.put("device_data", BrainTreeDeviceData.getBrainTreeCorrelationId());

                // The path depends on cartType, so each cart type uploads its own file.
                final File cartFile = new File(Cart.getInstance().getCartFilePath(cartType));
                // No file means no request, only an error callback. The exception handler is not
                // reached either.
                if (cartFile.exists()) {
                    params.put("fileName", orderGuid + ".json");

                    HashMap<String, File> files = new HashMap<String, File>();
                    // The cart file goes up as the Filedata part alongside the form fields.
                    files.put("Filedata", cartFile);
                    // Set only when a request is about to be sent; the missing-file branch leaves
                    // the flag unchanged.
                    SavedOrderManager.setCheckoutClicked(true);
                    ServerApi.getsInstance().checkout(params, files, new ServerApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject orderResultJson) {
                            // The file is deleted only after success, so after an error it stays
                            // on disk for the next attempt.
                            if (cartFile.exists()) {
                                cartFile.delete();
                            }
                            if (callback != null) {
                                callback.onPaymentCompleted(orderResultJson, null);
                            }
                        }

                        @Override
                        public void onError(JSONObject orderResultJson) {
                            // Clears the flag only for a normal cart whose error JSON has a result
                            // key that optBoolean reads as false; {"result":false} clears it,
                            // while a null response or one without result keeps it set.
                            if (orderResultJson != null && orderResultJson.has("result") && !orderResultJson.optBoolean("result") && cartType == CartType.NORMAL_CART) {
                                SavedOrderManager.setCheckoutClicked(false);
                            }
                            if (callback != null) {
                                callback.onPaymentError(orderResultJson);
                            }
                        }
                    });
                } else if (callback != null) {
                    // An empty JSON object stands in for the error because no request was made.
                    callback.onPaymentError(new JSONObject());
                }
            } catch (Exception e) {
                // The callback is not called here, so after showSubmittingDialog an exception in
                // this block is followed by no completion or error callback.
                AppLogger.error(e.toString());
            }
        }

        @Override
        public void executePreCheckout(final PaymentCallback callback, final PaymentMethod paymentMethod) {
            // Same flow as execute, minus device data. Here the start callback waits until
            // the cart file is known to exist.
            ScreenLog.debug("payment log", "preCheckout: before execute 1");
            try {
                //post to server
                HashMap<String, String> params = buildParams();
                if (params == null) {
                    params = new HashMap<String, String>();
                }
                String orderGuid = Cart.getInstance().getCartGuid();
                params.put("cartID", orderGuid);

                params.put("support_post_upsell", "0");
                params.put("pretend_post_upsell", "0");

                params.put("is_all_square_photos", Cart.getInstance().areAllCountedItemsSquare() ? "1" : "0");

                // Same cart file lookup as execute, keyed by the strategy's cart type.
                final File cartFile = new File(Cart.getInstance().getCartFilePath(cartType));
                // A missing cart file means no request, only an error callback.
                if (cartFile.exists()) {
                    params.put("fileName", orderGuid + ".json");

                    HashMap<String, File> files = new HashMap<String, File>();
                    files.put("Filedata", cartFile);
                    // The flag is set before the connecting dialog, as soon as the file is known
                    // to exist.
                    SavedOrderManager.setCheckoutClicked(true);

                    if (callback != null) {
                        callback.showConnectingDialog();
                    }

                    ScreenLog.debug("payment log", "preCheckout: before execute 2");
                    // On success the caller's paymentMethod is returned with the result, whereas
                    // execute passes null.
                    ServerApi.getsInstance().preCheckout(params, files, new ServerApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject orderResultJson) {
                            ScreenLog.debug("payment log", "preCheckout: success " + orderResultJson);
                            // The file is kept on error, as in execute.
                            if (cartFile.exists()) {
                                cartFile.delete();
                            }
                            if (callback != null) {
                                callback.onPaymentCompleted(orderResultJson, paymentMethod);
                            }
                        }

                        @Override
                        public void onError(JSONObject orderResultJson) {

                            ScreenLog.debug("payment log", "preCheckout: failed " + orderResultJson);
                            // Same rule as execute: only a normal cart whose result reads as false
                            // gets the flag cleared.
                            if (orderResultJson != null && orderResultJson.has("result") && !orderResultJson.optBoolean("result") && cartType == CartType.NORMAL_CART) {
                                SavedOrderManager.setCheckoutClicked(false);
                            }
                            if (callback != null) {
                                callback.onPaymentError(orderResultJson);
                            }
                        }
                    });
                } else if (callback != null) {
                    // An empty JSON object is the error because no request was sent.
                    callback.onPaymentError(new JSONObject());
                }
            } catch (Exception e) {
                // The stack trace and message are logged; the callback gets nothing from this
                // path.
                e.printStackTrace();
                AppLogger.error(e.toString());
            }
        }

        /**
         * Returns the strategy's payment fields; a null result is tolerated and treated as an
         * empty map by both submit paths.
         */
        abstract public HashMap<String, String> buildParams();
    }


    @Override
    public void checkoutWithCard(PaymentCallback callback, String cardNumber, String expirationMonth, String expirationYear, String cardholderName, boolean rememberCard, boolean skipValidation, String merchantId, boolean countryChanged, boolean useSavedCard, CartType cartType, boolean forceRefresh) {
        // The cart type is passed in, so the base class can find the cart file to upload.
        CheckoutCallback checkoutCallback =
                new StandardCardCheckout(cardNumber, expirationMonth, expirationYear, cardholderName, rememberCard, skipValidation, useSavedCard, cartType, forceRefresh);

        checkout(callback, checkoutCallback);
    }

    @Override
    public void checkoutWithElv(PaymentCallback callback, String holderName, String accountNumber, String bankCode, String bankName, String iban, String reference, String merchantId, boolean countryChanged, boolean saveForUser, CartType cartType) {
        // The cart type goes to the strategy for the cart file lookup; merchant id and country
        // flag are not used.
        CheckoutCallback checkoutCallback =
                new StandardElvCheckout(holderName, accountNumber, bankCode, bankName, iban, reference, saveForUser, cartType);

        checkout(callback, checkoutCallback);
    }

    @Override
    public void checkoutWithNonce(PaymentCallback callback, String rechargeAgreementId, boolean hasRecharge, String merchantId, PaymentMethodNonce nonce, boolean isDefault, CartType cartType, PaymentMethod localPaymentType, boolean rememberForUser) {
        // The cart type is stored through the base constructor, unlike the holiday nonce strategy.
        CheckoutCallback checkoutCallback =
                new StandardNonceCheckout(hasRecharge, rechargeAgreementId, merchantId, nonce, isDefault, cartType, localPaymentType, rememberForUser);

        checkout(callback, checkoutCallback);
    }

    @Override
    public void preCheckoutWithPaymentId(PaymentCallback callback, CartType cartType, String paymentId, PaymentMethod paymentMethod) {
        CheckoutCallback checkoutCallback =
                new StandardPaymentIdCheckout(cartType, paymentId);

        // Hands the strategy and payment method to the inherited preCheckout; on success
        // executePreCheckout returns that method with the result.
        preCheckout(callback, checkoutCallback, paymentMethod);
    }



}
