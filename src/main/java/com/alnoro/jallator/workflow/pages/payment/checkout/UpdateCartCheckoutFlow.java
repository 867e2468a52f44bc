/*
 * Sends card, ELV, nonce or payment-id details for a cart being updated. Each kind uses a request
 * object whose buildParams adds orig_order and pay_again to its payment fields, except the
 * payment-id request, which sends only paymentID. UpdateBaseCheckout's execute uploads the cart
 * file through ServerApi.updateCart, and executePreCheckout uploads it through
 * ServerApi.preCheckout. Both pick the file by the request's cartType and report to the
 * PaymentCallback. execute shows a submitting dialog before doing anything else, while
 * executePreCheckout shows a connecting dialog only after the cart file is found.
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
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.utilities.networking.ServerApi.ApiCallback;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.payment.PaymentCallback;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CartType;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Checkout flow for updating an existing cart. execute posts to updateCart, and executePreCheckout
 * posts to preCheckout. Only cartID is added on top of the subclass fields, with no upsell or
 * square-photo flags.
 */
class UpdateCartCheckoutFlow extends CheckoutBase {

    /**
     * Subclasses supply buildParams, and the base then puts cartID, so that key replaces any
     * cartID a subclass returns.
     */
    private static abstract class UpdateBaseCheckout implements CheckoutCallback {

        /**
         * The constructor always overwrites the UPSELL_FRAME_4x6 default with its argument, null
         * included, and that value selects the cart file path.
         */
        CartType cartType = CartType.UPSELL_FRAME_4x6;
        /**
         * Order id and pay-again flag, which the card and ELV subclasses put into their requests.
         */
        String origOrder;
        boolean payAgain;

        public UpdateBaseCheckout(String origOrder, boolean payAgain, CartType cartType) {
            this.origOrder = origOrder;
            this.payAgain = payAgain;
            this.cartType = cartType;
        }

        public abstract HashMap<String, String> buildParams();

        @Override
        public void execute(final PaymentCallback callback) {
            // An exception anywhere in this block is only logged, and the callback is not told.
            try {
                if (callback != null) {
                    // Shown before parameters are built, so the dialog is already up when the
                    // missing-file branch calls onPaymentFinished.
                    callback.showSubmittingDialog();
                }
                HashMap<String, String> params = buildParams();
                if (params == null) {
                    params = new HashMap<String, String>();
                }
                String cartGuid = Cart.getInstance().getCartGuid();
                params.put("cartID", cartGuid);
                // If no cart file exists for cartType, nothing is sent and the callback gets an
                // error.
                final File file = new File(Cart.getInstance().getCartFilePath(cartType));
                if (file.exists()) {
                    // The name sent is the cart GUID plus .json, whatever the local file is
                    // called.
                    params.put("fileName", cartGuid + ".json");
                    HashMap<String, File> files = new HashMap<String, File>();
                    files.put("Filedata", file);
                    SavedOrderManager.setCheckoutClicked(true);
                    ServerApi.getsInstance().updateCart(params, files, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // The file is deleted only on success, so after an error it is still
                            // on disk for another attempt.
                            file.delete();
                            if (callback != null) {
                                // No payment method is passed on this path. executePreCheckout
                                // passes the caller's method instead.
                                callback.onPaymentCompleted(response, null);
                            }
                        }

                        @Override
                        public void onError(JSONObject error) {
                            if (callback != null) {
                                // Loading is hidden before the error is reported. The
                                // executePreCheckout error path only reports the error.
                                callback.onPaymentFinished();
                                callback.onPaymentError(error);
                            }
                        }
                    });
                } else if (callback != null) {
                    // Missing cart file: no request is made, and the error is an empty JSONObject.
                    callback.onPaymentFinished();
                    callback.onPaymentError(new JSONObject());
                }
            } catch (Exception e) {
                AppLogger.error(e.toString());
            }
        }

        @Override
        public void executePreCheckout(final PaymentCallback callback, final PaymentMethod paymentMethod) {
            try {
                HashMap<String, String> params = buildParams();
                if (params == null) {
                    params = new HashMap<String, String>();
                }
                String cartGuid = Cart.getInstance().getCartGuid();
                params.put("cartID", cartGuid);
                final File file = new File(Cart.getInstance().getCartFilePath(cartType));
                if (file.exists()) {
                    params.put("fileName", cartGuid + ".json");
                    HashMap<String, File> files = new HashMap<String, File>();
                    files.put("Filedata", file);
                    if (callback != null) {
                        callback.showConnectingDialog();
                    }
                    SavedOrderManager.setCheckoutClicked(true);
                    ServerApi.getsInstance().preCheckout(params, files, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            file.delete();
                            if (callback != null) {
                                callback.onPaymentCompleted(response, paymentMethod);
                            }
                        }

                        @Override
                        public void onError(JSONObject error) {
                            if (callback != null) {
                                callback.onPaymentError(error);
                            }
                        }
                    });
                } else if (callback != null) {
                    // With no cart file, only onPaymentError is called, with an empty JSONObject,
                    // and no dialog has been shown.
                    callback.onPaymentError(new JSONObject());
                }
            } catch (Exception e) {
                AppLogger.error(e.toString());
            }
        }
    }

    /**
     * Class for Credit Card Checkout operation
     */
    private static class UpdateCreditCardCheckout extends UpdateBaseCheckout {

        /**
         * Card fields are kept as given until buildParams passes them to the shared card-parameter
         * helper.
         */
        String cardNumber;
        String expiryMonth;
        String expiryYear;
        String cvv;
        boolean isPrimary;
        boolean rememberCard;
        boolean useSavedCard;
        boolean saveCard;

        public UpdateCreditCardCheckout(String origOrder, String cardNumber, String expiryMonth,
                                        String expiryYear, String cvv, boolean isPrimary, boolean rememberCard, boolean payAgain,
                                        boolean useSavedCard, CartType cartType, boolean saveCard) {
            super(origOrder, payAgain, cartType);
            this.cardNumber = cardNumber;
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
            this.cvv = cvv;
            this.isPrimary = isPrimary;
            this.rememberCard = rememberCard;
            this.useSavedCard = useSavedCard;
            this.saveCard = saveCard;
        }

        @Override
        public HashMap<String, String> buildParams() {
            // Starts as an empty map, so if the helper throws, an empty map is returned rather
            // than null, and orig_order is not added.
            HashMap<String, String> postParams = new HashMap<>();
            try {
                postParams = getBaseCCParamters(cardNumber, cvv, rememberCard,
                        expiryMonth, expiryYear, isPrimary, useSavedCard, saveCard);
                // The order fields are put after the helper's fields and replace any with the same
                // name. A payAgain of true sends 1, and false sends 0.
                postParams.put("orig_order", origOrder);
                postParams.put("pay_again", payAgain ? "1" : "0");
            } catch (Exception e) {
                AppLogger.sendExceptionToGA(e);
            }
            return postParams;
        }

    }

    /**
     * Class for ELV checkout operation
     */
    private static class UpdateElvCheckout extends UpdateBaseCheckout {
        /**
         * Always elv. It is passed to the ELV helper as the payment type.
         */
        String paymentType = "elv";
        String accountHolder;
        String bankCode;
        String accountNumber;
        String bankName;
        String city;
        String rechargeAgreementId;
        boolean saveForUser;

        public UpdateElvCheckout(String origOrder, String accountHolder, String bankCode,
                                 String accountNumber, String bankName, String city, String rechargeAgreementId,
                                 boolean payAgain, boolean saveForUser, CartType cartType) {
            super(origOrder, payAgain, cartType);
            this.accountHolder = accountHolder;
            this.bankCode = bankCode;
            this.accountNumber = accountNumber;
            this.bankName = bankName;
            this.city = city;
            this.rechargeAgreementId = rechargeAgreementId;
            this.payAgain = payAgain;
            // A null agreement id is stored as an empty string, so the helper never receives null
            // for it.
            if (rechargeAgreementId == null) {
                this.rechargeAgreementId = "";
            }
            this.saveForUser = saveForUser;
        }

        @Override
        public HashMap<String, String> buildParams() {
            // If the helper throws, this empty map is what gets returned, without the order
            // fields.
            HashMap<String, String> postParams = new HashMap<>();
            try {
                postParams = getBaseELVParamters(paymentType, accountHolder, bankCode,
                        accountNumber, bankName, city, rechargeAgreementId, saveForUser);
                postParams.put("pay_again", payAgain ? "1" : "0");
                postParams.put("orig_order", origOrder);
            } catch (Exception e) {
                AppLogger.sendExceptionToGA(e);
            }
            return postParams;
        }
    }

    /**
     * Class for Payment Nonce Checkout operation
     */
    private static class UpdateNonceCheckout extends UpdateBaseCheckout {
        boolean payAgain2;
        String rechargeAgreementId;
        /**
         * This field is separate from UpdateBaseCheckout's origOrder. The constructor sets both
         * from the same argument, so they start equal.
         */
        String origOrder;
        PaymentMethodNonce paymentNonce;
        boolean useSavedNonce;
        PaymentMethod paymentMethod;
        boolean rememberForUser;

        public UpdateNonceCheckout(boolean payAgain, String rechargeAgreementId, String origOrder,
                                   PaymentMethodNonce paymentNonce, boolean useSavedNonce, CartType cartType,
                                   PaymentMethod paymentMethod, boolean rememberForUser) {
            super(origOrder, true, cartType);
            this.rechargeAgreementId = rechargeAgreementId;
            this.payAgain2 = payAgain;
            this.origOrder = origOrder;
            this.paymentNonce = paymentNonce;
            this.useSavedNonce = useSavedNonce;
            this.paymentMethod = paymentMethod;
            this.rememberForUser = rememberForUser;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> postParams = new HashMap<>();
            try {
                postParams.put("orig_order", origOrder);
                postParams.put("pay_again", payAgain ? "1" : "0");

                // Every request carries rdoPaymentOption set to bt. The nonce fields below are
                // added only when a nonce is present.
                postParams.put("rdoPaymentOption", "bt"); // brain tree
                String nonceOption = null;
                if (paymentNonce != null) {
                    postParams.put("payment_nonce", paymentNonce.getNonce());

                    // The nonce's class picks nonceOption, and the first matching branch wins. For
                    // example, a SamsungPayNonce gives SAMS.
                    if (paymentNonce instanceof GooglePaymentCardNonce) {
                        nonceOption = "GPAY";
                    } else if (paymentNonce instanceof SamsungPayNonce) {
                        nonceOption = "SAMS";
                    } else if (paymentNonce instanceof PayPalAccountNonce) {
                        nonceOption = "OTCH";
                    } else if (paymentNonce instanceof LocalPaymentResult) {
                        // Local payments are coded by the caller's PaymentMethod, for example
                        // IDEAL gives IDEL and BANCONTACT gives BNCT. A method outside the four
                        // listed leaves nonceOption null.
                        if (paymentMethod == PaymentMethod.IDEAL) {
                            nonceOption = "IDEL";
                        } else if (paymentMethod == PaymentMethod.BANCONTACT) {
                            nonceOption = "BNCT";
                        } else if (paymentMethod == PaymentMethod.P24) {
                            nonceOption = "P24";
                        } else if (paymentMethod == PaymentMethod.SOFORT_BRAIN_TREE) {
                            nonceOption = "KPNS";
                        }
                    } else if (paymentNonce instanceof CardNonce) {
                        // Only card nonces add the last four digits, the agreement id when it is
                        // non-empty, and remembered_for_user as 1 or 0.
                        nonceOption = "CC";
                        CardNonce cardNonce = (CardNonce) paymentNonce;
                        postParams.put("cc_num_last4", cardNonce.getLastFour());
                        if (!TextUtils.isEmpty(rechargeAgreementId)) {
                            postParams.put("recharge_agreement_id", rechargeAgreementId);
                        }
                        if (rememberForUser) {
                            postParams.put("remembered_for_user", "1");
                        } else {
                            postParams.put("remembered_for_user", "0");
                        }
                    }

                }

                // The key is left out when no code was chosen, which includes every request with a
                // null nonce.
                if (!TextUtils.isEmpty(nonceOption)) {
                    postParams.put("nonceOption", nonceOption);
                }
            } catch (Exception e) {
                // Keys put before a failure stay in the map that is returned and sent.
                AppLogger.sendExceptionToGA(e);
            }

            return postParams;
        }

    }

    /**
     * Class for Payment ID Checkout operation
     */
    private static class UpdatePaymentIdCheckout extends UpdateBaseCheckout {
        /**
         * The only field this request adds before the base puts cartID and fileName.
         */
        private String paymentId;

        public UpdatePaymentIdCheckout(CartType cartType, String paymentId) {
            // No order id and a false payAgain are passed, since buildParams sends only paymentID.
            super(null, false, cartType);
            this.paymentId = paymentId;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> postParams = new HashMap<>();
            try {
                postParams.put("paymentID", paymentId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return postParams;
        }
    }

    @Override
    public void checkoutWithCard(PaymentCallback callback, String cardNumber, String expiryMonth,
                                   String expiryYear, String cvv, boolean isPrimary, boolean rememberCard, String origOrder,
                                   boolean payAgain, boolean useSavedCard, CartType cartType, boolean saveCard) {

        // origOrder and payAgain go into UpdateCreditCardCheckout, which adds them to the card
        // fields. The inherited checkout then receives it with the callback.
        UpdateCreditCardCheckout creditCardCheckout = new UpdateCreditCardCheckout(origOrder, cardNumber, expiryMonth,
                expiryYear, cvv, isPrimary, rememberCard, payAgain, useSavedCard, cartType, saveCard);
        checkout(callback, creditCardCheckout);

    }

    @Override
    public void checkoutWithNonce(PaymentCallback callback,
                              String rechargeAgreementId, boolean payAgain, String origOrder, PaymentMethodNonce nonce,
                              boolean useSavedNonce, CartType cartType, PaymentMethod paymentMethod,
                              boolean rememberForUser) {
        // The PaymentMethod travels with the nonce, so buildParams can code local-payment nonces.
        UpdateNonceCheckout nonceCheckout = new UpdateNonceCheckout(payAgain, rechargeAgreementId, origOrder, nonce,
                useSavedNonce, cartType, paymentMethod, rememberForUser);
        checkout(callback, nonceCheckout);
    }

    @Override
    public void checkoutWithElv(PaymentCallback callback, String accountHolder,
                            String bankCode, String accountNumber, String bankName, String city, String rechargeAgreementId,
                            String origOrder, boolean payAgain, boolean saveForUser, CartType cartType) {
        // The ELV details and order fields go to UpdateElvCheckout. A null agreement id becomes an
        // empty string there.
        UpdateElvCheckout elvCheckout = new UpdateElvCheckout(origOrder, accountHolder, bankCode,
                accountNumber, bankName, city, rechargeAgreementId, payAgain, saveForUser, cartType);
        checkout(callback, elvCheckout);
    }

    @Override
    public void preCheckoutWithPaymentId(PaymentCallback callback, CartType cartType, String paymentId,
                                 PaymentMethod paymentMethod) {
        // Payment-id requests use preCheckout, and the paymentMethod is given separately so it can
        // be handed back in onPaymentCompleted.
        preCheckout(callback, new UpdatePaymentIdCheckout(cartType, paymentId), paymentMethod);
    }

}
