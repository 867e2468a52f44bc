/*
 * Sends a reorder's checkout to the server, using the same request-object pattern as a new order
 * but with different form fields. Each public method wraps its payment details in a request and
 * hands it to the inherited checkout or preCheckout. The shared base adds the cart id and a
 * real_finalize_order flag derived from the UpsellManager singleton. It marks checkout as clicked
 * in SavedOrderManager, then uploads the cart JSON file for the chosen product type through
 * ServerApi. Results come back only through the PaymentCallback, a successful upload removes the
 * local cart file, and the earlier order goes to the server as orig_order rather than order_id.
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
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.utilities.networking.ServerApi.ApiCallback;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.payment.PaymentCallback;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CartType;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reorder checkout.
 */
class ReorderCheckout extends CheckoutBase {

    /* Nested classes */
    private abstract static class CheckoutRequest2 implements CheckoutCallback {
        /** Order id : We're reordering.*/
        String orderId;
        /**
         * Every subclass's buildParams sends this as 1 or 0 in pay_again.
         */
        boolean payAgain;
        /** Product cat id. */
        CartType productType = CartType.UPSELL_FRAME_4x6;

        /**
         * Always overwrites the productType initializer, including with null.
         */
        public CheckoutRequest2(String orderId, boolean payAgain, CartType aProductType) {
            this.orderId = orderId;
            this.payAgain = payAgain;
            this.productType = aProductType;
        }

        @Override
        public void execute(final PaymentCallback paymentCallback) {
            try {
                if (paymentCallback != null) {
                    paymentCallback.showSubmittingDialog();
                }

                // A subclass returns null only when its own exception handling leaves it so; the
                // empty map then lets the upload go ahead with just the cart keys.
                HashMap<String, String> formParams = buildParams();
                if (formParams == null) {
                    formParams = new HashMap();
                }

                String cartGuid = Cart.getInstance().getCartId();
                formParams.put("cartID", cartGuid);

                // Finalizing is held back only when upsell offers exist and more than one upsell
                // product is listed. Offers with 2 products give 0; offers with 1 product, or no
                // offers, give 1. executePreCheckout repeats the same rule, so both must change
                // together.
                if(UpsellManager.getInstance().hasUpsellOffers() && UpsellManager.getInstance().getUpsellProducts().size() > 1)
                {
                    formParams.put("real_finalize_order", "0");
                }
                else
                {
                    formParams.put("real_finalize_order", "1");
                }

                // The file path comes from productType, so it must match the cart type the cart
                // file was saved under.
                final File file = new File(Cart.getInstance().getCartFilePath(this.productType));

                // Without the cart file there is no upload and no checkout-clicked mark; the
                // callback gets the same finished and error events as a failed upload. A caught
                // exception below still sends the callback nothing.
                if (file.exists()) {
                    // The server-side name is the cart id plus .json, whatever the local file is
                    // called.
                    formParams.put("fileName", cartGuid + ".json");
                    HashMap<String, File> files = new HashMap();
                    files.put("Filedata", file);

                    // Set only after the cart file is found and before the request starts, so it
                    // stays true even if the upload later fails.
                    SavedOrderManager.setCheckoutClicked(true);

                    ServerApi.getsInstance().checkout(formParams, files, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonData) {
                            // Deleted only on success; after an error the file stays, so a retry
                            // still finds it.
                            file.delete();
                            if (paymentCallback != null) {
                                // The payment method is null here; only the pre-checkout path
                                // forwards one.
                                paymentCallback.onPaymentCompleted(jsonData, null);
                            }
                        }

                        @Override
                        public void onError(JSONObject json) {
                            if (paymentCallback != null) {
                                // Plain checkout sends onPaymentFinished before onPaymentError.
                                // The pre-checkout failure path sends only onPaymentError.
                                paymentCallback.onPaymentFinished();
                                paymentCallback.onPaymentError(json);
                            }
                        }
                    });
                } else if (paymentCallback != null) {
                    // No request was made, so an empty JSONObject stands in as the error body.
                    paymentCallback.onPaymentFinished();
                    paymentCallback.onPaymentError(new JSONObject());
                }

            } catch (Exception e) {
                AppLogger.error(e.toString());
            }
        }

        /**
         * Returns the payment-specific fields. The caller then writes cartID, real_finalize_order
         * and fileName into the same map, overriding any same-named keys.
         */
        public abstract HashMap<String, String> buildParams();

        /**
         * Mirrors execute but goes through preCheckout. There is no submitting dialog, the
         * connecting dialog appears only once the cart file exists, and aPaymentMethod is
         * forwarded on success.
         */
        @Override
        public void executePreCheckout(final PaymentCallback paymentCallback, final PaymentMethod aPaymentMethod) {
            try {
                HashMap<String, String> formParams = buildParams();
                if (formParams == null) {
                    formParams = new HashMap();
                }

                String cartGuid = Cart.getInstance().getCartId();
                formParams.put("cartID", cartGuid);

                if (UpsellManager.getInstance().hasUpsellOffers() && UpsellManager.getInstance().getUpsellProducts().size() > 1) {
                    formParams.put("real_finalize_order", "0");
                } else {
                    formParams.put("real_finalize_order", "1");
                }

                final File file = new File(Cart.getInstance().getCartFilePath(this.productType));

                if (file.exists()) {
                    formParams.put("fileName", cartGuid + ".json");
                    HashMap<String, File> files = new HashMap();
                    files.put("Filedata", file);

                    SavedOrderManager.setCheckoutClicked(true);

                    if (paymentCallback != null) {
                        paymentCallback.showConnectingDialog();
                    }

                    ServerApi.getsInstance().preCheckout(formParams, files, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonData) {
                            // Unlike the other success handlers, this one checks that the file
                            // exists before deleting it; delete on a missing file returns false,
                            // so the check only skips that call.
                            if (file.exists()) {
                                file.delete();
                            }
                            if (paymentCallback != null) {
                                paymentCallback.onPaymentCompleted(jsonData, aPaymentMethod);
                            }
                        }

                        @Override
                        public void onError(JSONObject json) {
                            if (paymentCallback != null) {
                                paymentCallback.onPaymentError(json);
                            }
                        }
                    });
                } else if (paymentCallback != null) {
                    paymentCallback.onPaymentError(new JSONObject());
                }
            } catch (Exception e) {
                AppLogger.error(e.toString());
            }
        }
    }

    /**
     * Credit-card reorder request; the order reference goes in orig_order.
     */
    private static class CardCheckoutRequest extends CheckoutRequest2 {
        String cardNumber;
        String cvv;
        String expirationDate;
        boolean optionFlag = false;
        String postalCode;
        boolean billingSameAsShipping;
        boolean policyAccepted;
        boolean saveCard;

        public CardCheckoutRequest(String orderId, String cardNumber, String expirationDate, String cvv, String postalcode, boolean saveCredit, boolean billingSameAsShipping, boolean payagain, boolean policyaccepted, CartType prodCatId, boolean upsellCC) {
            super(orderId, payagain, prodCatId);
            this.cardNumber = cardNumber;
            this.expirationDate = expirationDate;
            this.cvv = cvv;
            this.postalCode = postalcode;
            this.saveCard = saveCredit;
            this.billingSameAsShipping = billingSameAsShipping;
            this.policyAccepted = policyaccepted;
            this.optionFlag = upsellCC;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap();
            try {
                // The policy flag is read from Account when the params are built, so the
                // policyAccepted field set in the constructor never reaches the server. If the
                // helper throws, the empty map is returned; if it returns null, the put below
                // throws and null is returned.
                params = CheckoutBase.getBaseCCParamters(this.cardNumber, this.postalCode, this.billingSameAsShipping, this.expirationDate, this.cvv, this.saveCard, Account.isPolicyAccepted(), this.optionFlag);
                params.put("orig_order", orderId);
                params.put("pay_again", payAgain ? "1" : "0");
            } catch (Exception e) {
                AppLogger.sendExceptionToGA(e);
            }
            return params;
        }
    }

    private static class ElvCheckoutRequest extends CheckoutRequest2 {
        String accountName;
        String accountNumber;
        String bankCode;
        String bankName;
        String address;
        String postalCode;
        /**
         * Fixed method code, passed first to getBaseELVParamters.
         */
        String paymentMethod = "elv";
        boolean optionFlag;

        public ElvCheckoutRequest(String orderId, String accountName, String bankCode, String accountNumber, String bankName, String address, String postalCode, boolean payAgain, boolean upsellCC,CartType aProductType) {
            super(orderId, payAgain,aProductType);
            this.accountName = accountName;
            this.bankCode = bankCode;
            this.accountNumber = accountNumber;
            this.bankName = bankName;
            this.address = address;
            this.postalCode = postalCode;
            this.optionFlag = upsellCC;
            // A null postal code is replaced with an empty string; other fields may still be null.
            if (this.postalCode == null) {
                this.postalCode = "";
            }
            this.payAgain = payAgain;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap();
            try {
                params = CheckoutBase.getBaseELVParamters(this.paymentMethod, this.accountName, this.bankCode, this.accountNumber, this.bankName, this.address, this.postalCode, this.optionFlag);
                params.put("pay_again", payAgain ? "1" : "0");
                params.put("orig_order", orderId);
            } catch (Exception e) {
                AppLogger.sendExceptionToGA(e);
            }
            return params;
        }
    }

    /**
     * Nonce-based reorder; buildParams turns the nonce's runtime class into a nonceOption code.
     */
    private static class NonceCheckoutRequest extends CheckoutRequest2 {
        boolean payAgainFlag;
        String orderId2;
        PaymentMethodNonce nonce;
        boolean paymentFlag;
        boolean rememberCard;
        String rechargeAgreementId;
        PaymentMethod localPaymentMethod;

        public NonceCheckoutRequest(boolean payAgainFlag, String recharge_agreement_id, String orderId, PaymentMethodNonce nonce, boolean flag, CartType prodCatId, PaymentMethod aLocalPaymentMethod, boolean rememberCard) {
            // payAgain is fixed to true, so nonce reorders always send pay_again=1; the payagain
            // argument is kept only in payAgainFlag.
            super(orderId, true, prodCatId);
            this.rechargeAgreementId = recharge_agreement_id;
            this.payAgainFlag = payAgainFlag;
            this.orderId2 = orderId;
            this.nonce = nonce;
            this.paymentFlag = flag;
            this.localPaymentMethod = aLocalPaymentMethod;
            this.rememberCard = rememberCard;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap();
            try {
                params.put("orig_order", orderId);
                params.put("pay_again", payAgain ? "1" : "0");
                params.put("rdoPaymentOption", "bt");
                // Left null, and nonceOption then omitted, when there is no nonce or no branch
                // matches.
                String nonceOption = null;
                if (this.nonce != null) {
                    params.put("payment_nonce", this.nonce.getNonce());
                    // Checked in this order, and the first match wins.
                    if (this.nonce instanceof GooglePaymentCardNonce) {
                        nonceOption = "GPAY";
                    } else if (this.nonce instanceof SamsungPayNonce) {
                        nonceOption = "SAMS";
                    } else if (this.nonce instanceof PayPalAccountNonce) {
                        nonceOption = "OTCH";
                    } else if (this.nonce instanceof LocalPaymentResult) {
                        // The same result type covers four codes, so localPaymentMethod picks one,
                        // e.g. IDEAL gives IDEL and BANCONTACT gives BNCT; a method not listed
                        // leaves nonceOption unset.
                        if (this.localPaymentMethod == PaymentMethod.IDEAL) {
                            nonceOption = "IDEL";
                        } else if (this.localPaymentMethod == PaymentMethod.BANCONTACT) {
                            nonceOption = "BNCT";
                        } else if (this.localPaymentMethod == PaymentMethod.P24) {
                            nonceOption = "P24";
                        } else if (this.localPaymentMethod == PaymentMethod.SOFORT_BRAIN_TREE) {
                            nonceOption = "KPNS";
                        }
                    } else if (this.nonce instanceof CardNonce) {
                        nonceOption = "CC";
                        // Card extras: the last four digits, the recharge agreement id only when
                        // it is non-empty, and remembered_for_user as 1 or 0.
                        params.put("cc_num_last4", ((CardNonce) this.nonce).getLastFour());
                        if (!TextUtils.isEmpty(this.rechargeAgreementId)) {
                            params.put("recharge_agreement_id", this.rechargeAgreementId);
                        }

                        if (rememberCard) {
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
                AppLogger.sendExceptionToGA(e);
            }
            return params;
        }
    }

    /**
     * Pre-checkout request with no order reference and payAgain false; buildParams sends neither.
     */
    private static class PreCheckoutRequest extends CheckoutRequest2 {
        private String paymentId;

        public PreCheckoutRequest(CartType aProductType, String aPaymentId) {
            super(null,false, aProductType);
            this.paymentId = aPaymentId;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap();
            try {
                // Sends only paymentID; the base adds cartID, real_finalize_order and fileName.
                params.put("paymentID", paymentId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params;
        }
    }

    /**
     * Reorder with credit card. The policy flag is taken from the account, not from {@code policyAccepted}.
     */
    @Override
    public void checkoutWithCard(PaymentCallback callback, String cardNumber, String expirationDate, String cvv, String postalCode, boolean saveCardForFutureUsage, boolean billingAddressAsShippingAddress, String orderIdToPayAgain, boolean payAgain, boolean policyAccepted, CartType aProductCategoryId, boolean upsellCCOption ) {
        // The policy value passed here is read from Account again inside
        // CardCheckoutRequest.buildParams, and that later read is the one sent.
        checkout(callback, new CardCheckoutRequest(orderIdToPayAgain, cardNumber,expirationDate, cvv, postalCode, saveCardForFutureUsage, billingAddressAsShippingAddress, payAgain, Account.isPolicyAccepted(), aProductCategoryId, upsellCCOption));
    }

    /**
     * Reorder with elv.
     */
    @Override
    public void checkoutWithElv(PaymentCallback callback, String accountName, String bankCode, String accountNumber, String bankName, String address, String postalCode, String orderIdToPayAgain, boolean payAgain, boolean upsellCC, CartType aProductCategoryId) {
        // Argument order changes between this method and the ElvCheckoutRequest constructor;
        // orderIdToPayAgain becomes the first constructor argument.
        checkout(callback, new ElvCheckoutRequest(orderIdToPayAgain, accountName, bankCode, accountNumber, bankName, address, postalCode, payAgain, upsellCC, aProductCategoryId));
    }

    /**
     * Reorder with token
     */
    @Override
    public void checkoutWithNonce(PaymentCallback callback, String rechargeAgreementId, boolean payagain, String order_id, PaymentMethodNonce nonce, boolean flag, CartType prodCatId, PaymentMethod localPaymentMethod, boolean rememberCard) {
        // rememberCard and rechargeAgreementId reach the server only for a CardNonce.
        checkout(callback, new NonceCheckoutRequest(payagain, rechargeAgreementId, order_id, nonce, flag, prodCatId, localPaymentMethod, rememberCard));
    }

    /**
     * The request carries only the cart type and the payment id; aPaymentMethod is passed to
     * preCheckout alongside it.
     */
    @Override
    public void preCheckoutWithPaymentId(PaymentCallback aPaymentCallback, CartType aProductType, String aPaymentId, PaymentMethod aPaymentMethod){
        preCheckout(aPaymentCallback, new PreCheckoutRequest(aProductType, aPaymentId), aPaymentMethod);
    }
}
