/*
 * Sends a new order's checkout to the server. Each public entry point wraps its payment details in
 * a request object and hands it to the inherited checkout or preCheckout. The shared request base
 * merges the subclass's form fields with the cart id and a fixed pretend_post_upsell flag, then
 * attaches the cart JSON file for the chosen product type. It uploads both through the ServerApi
 * singleton. Results come back only through the PaymentCallback: success deletes the local cart
 * file and reports completion, and failure reports an error. Card, ELV and nonce requests differ
 * only in the fields they add, and the pre-checkout request sends just a payment id.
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
import com.alnoro.jallator.workflow.pages.payment.PaymentCallback;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CartType;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class NewOrderCheckout extends CheckoutBase {

    /**
     * Base for every request in this class. Subclasses supply only buildParams; execute and
     * executePreCheckout add the cart fields, pick the cart file by productType and run the
     * upload, so a new payment type needs just a subclass and a public method that wraps it.
     */
    private abstract static class CheckoutRequest2 implements CheckoutCallback {
        String orderId;
        boolean payAgain;
        /**
         * The constructor always replaces this initializer, even when the caller passes null.
         */
        CartType productType = CartType.UPSELL_FRAME_4x6;

        public CheckoutRequest2(String orderId, boolean payAgain, CartType prodCatId) {
            this.orderId = orderId;
            this.payAgain = payAgain;
            this.productType = prodCatId;
        }

        @Override
        public void execute(final PaymentCallback paymentCallback) {
            try {
                if (paymentCallback != null) {
                    paymentCallback.showSubmittingDialog();
                }
                // Subclasses catch their own exceptions and can return null, for example when a
                // base parameter helper returns null and the following put throws; an empty map
                // then lets the upload go ahead with only the cart fields.
                HashMap<String, String> formParams = buildParams();
                if (formParams == null) {
                    formParams = new HashMap<>();
                }
                String cartGuid = Cart.getInstance().getCartId();
                // These keys are put after buildParams, so they override any same-named key a
                // subclass returned.
                formParams.put("cartID", cartGuid);
                formParams.put("pretend_post_upsell", "1");
                // The file path depends on productType, so the request must carry the same cart
                // type the cart file was written for; any other type points at a file that may not
                // exist.
                final File file = new File(Cart.getInstance().getCartFilePath(this.productType));
                // Without the cart file nothing is uploaded and the callback is told the checkout
                // finished with an error. When an exception is caught below it gets no further event.
                if (file.exists()) {
                    // The uploaded name comes from the cart id, e.g. id abc gives abc.json,
                    // whatever the local file is called.
                    formParams.put("fileName", cartGuid + ".json");
                    HashMap<String, File> files = new HashMap();
                    files.put("Filedata", file);
                    ServerApi.getsInstance().checkout(formParams, files, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonData) {
                            // The local cart file is removed only after a successful response;
                            // after an error it stays on disk, so a later call still finds it. The
                            // result of delete is ignored.
                            file.delete();
                            if (paymentCallback != null) {
                                // Plain checkout reports no payment method; only the pre-checkout
                                // path passes one to onPaymentCompleted.
                                paymentCallback.onPaymentCompleted(jsonData, null);
                            }
                        }

                        @Override
                        public void onError(JSONObject json) {
                            if (paymentCallback != null) {
                                // onPaymentFinished comes before onPaymentError here. The
                                // pre-checkout failure path below sends only onPaymentError.
                                paymentCallback.onPaymentFinished();
                                paymentCallback.onPaymentError(json);
                            }
                        }
                    });
                } else if (paymentCallback != null) {
                    // No request was made, so an empty JSONObject is passed as the error body;
                    // handlers must cope with a body that has no fields.
                    paymentCallback.onPaymentFinished();
                    paymentCallback.onPaymentError(new JSONObject());
                }
            } catch (Exception e1) {
                AppLogger.error(e1.toString());
            }
        }

        /**
         * Returns the payment-specific form fields, called once per execute or executePreCheckout.
         * The caller writes the cart keys into the returned map, so an unmodifiable map would make
         * those puts throw and the request would only be logged.
         */
        public abstract HashMap<String, String> buildParams();

        /**
         * Same upload as execute but through ServerApi.preCheckout. There is no submitting dialog,
         * the connecting dialog appears only once the cart file is found, and success forwards
         * aPaymentMethod.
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
                formParams.put("pretend_post_upsell", "1");
                final File file = new File(Cart.getInstance().getCartFilePath(this.productType));
                if (file.exists()) {
                    formParams.put("fileName", cartGuid + ".json");
                    HashMap<String, File> files = new HashMap();
                    files.put("Filedata", file);
                    if (paymentCallback != null) {
                        // Shown after the file check, so a missing cart file fails without this
                        // method having opened any dialog.
                        paymentCallback.showConnectingDialog();
                    }
                    ServerApi.getsInstance().preCheckout(formParams, files, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonData) {
                            file.delete();
                            if (paymentCallback != null) {
                                // aPaymentMethod is passed through unchanged to the callback
                                // together with the server response.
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
            } catch (Exception e1) {
                AppLogger.error(e1.toString());
            }
        }
    }

    /**
     * Credit-card request: CheckoutBase.getBaseCCParamters formats the card fields, then order_id
     * and pay_again are added.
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
                // The helper's map replaces the empty one. If the helper throws, the empty map is
                // returned; if it returns null, the next put throws and null is returned, which
                // execute turns into an empty map.
                params = CheckoutBase.getBaseCCParamters(this.cardNumber, this.postalCode, this.billingSameAsShipping, this.expirationDate, this.cvv, this.saveCard, this.policyAccepted, this.optionFlag);
                params.put("order_id", this.orderId);
                // Booleans are sent as 1 or 0, e.g. payAgain true gives pay_again=1.
                params.put("pay_again", this.payAgain ? "1" : "0");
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
         * Fixed method code, passed as the first argument to getBaseELVParamters.
         */
        String paymentMethod = "elv";
        boolean optionFlag;

        public ElvCheckoutRequest(String orderId, String accountName, String bankCode, String accountNumber, String bankName, String address, String postalCode, boolean payAgain, boolean upsellCC, CartType prodCatId) {
            super(orderId, payAgain, prodCatId);
            this.accountName = accountName;
            this.bankCode = bankCode;
            this.accountNumber = accountNumber;
            this.bankName = bankName;
            this.address = address;
            this.postalCode = postalCode;
            this.payAgain = payAgain;
            // A null postal code becomes an empty string before it reaches getBaseELVParamters;
            // other null fields are passed on as they are.
            if (this.postalCode == null) {
                this.postalCode = "";
            }
            this.optionFlag = upsellCC;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap();
            try {
                params = CheckoutBase.getBaseELVParamters(this.paymentMethod, this.accountName, this.bankCode, this.accountNumber, this.bankName, this.address, this.postalCode, this.optionFlag);
                params.put("pay_again", this.payAgain ? "1" : "0");
                params.put("order_id", this.orderId);
            } catch (Exception e) {
                AppLogger.sendExceptionToGA(e);
            }
            return params;
        }
    }

    /**
     * Request for a payment-method nonce; buildParams maps the nonce's runtime type to a
     * nonceOption code.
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
            // The base payAgain is fixed to true, so buildParams always sends pay_again=1 whatever
            // payAgainFlag holds.
            super(orderId, true, prodCatId);
            this.payAgainFlag = payAgainFlag;
            this.rechargeAgreementId = recharge_agreement_id;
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
                params.put("pay_again", this.payAgain ? "1" : "0");
                params.put("order_id", this.orderId);
                params.put("rdoPaymentOption", "bt");
                // Stays null when there is no nonce, or when neither the nonce type nor the local
                // method matches a branch; no nonceOption key is then sent.
                String nonceOption = null;
                if (this.nonce != null) {
                    params.put("payment_nonce", this.nonce.getNonce());
                    // The instanceof checks run in this order and the first match wins, so the
                    // order decides the code for any nonce that is an instance of more than one
                    // listed type.
                    if (this.nonce instanceof GooglePaymentCardNonce) {
                        nonceOption = "GPAY";
                    } else if (this.nonce instanceof SamsungPayNonce) {
                        nonceOption = "SAMS";
                    } else if (this.nonce instanceof PayPalAccountNonce) {
                        nonceOption = "OTCH";
                    } else if (this.nonce instanceof LocalPaymentResult) {
                        // The same result type covers four codes, so localPaymentMethod picks one,
                        // e.g. P24 gives P24; any other method leaves nonceOption unset.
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
                        // Card-only extras: the last four digits, the recharge agreement id only
                        // when it is non-empty, and remembered_for_user as 1 or 0.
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

    private static class PreCheckoutRequest extends CheckoutRequest2 {
        private String paymentId;

        /**
         * Pre-checkout has no order yet: orderId is null and payAgain is false, and buildParams
         * reads neither.
         */
        public PreCheckoutRequest(CartType aProductType, String aPaymentId) {
            super(null,false, aProductType);
            this.paymentId = aPaymentId;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> params = new HashMap();
            try {
                // Only the payment id is sent besides the cart keys; a null id is stored as a null
                // value, since HashMap accepts nulls.
                params.put("paymentID", paymentId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params;
        }
    }

    /**
     * Each public entry point wraps its arguments in a request object and passes it to the
     * inherited checkout. Argument order differs between the public method and the request
     * constructor, e.g. orderIdToPayAgain moves to the front.
     */
    @Override
    public void checkoutWithCard(PaymentCallback paymentCallback, String cardNumber, String expirationDate, String cvv, String postalcode, boolean saveCredit, boolean billingSameAsShipping, String orderIdToPayAgain, boolean payAgain, boolean policyaccepted, CartType aProductType, boolean upsellCC) {
        checkout(paymentCallback, new CardCheckoutRequest(orderIdToPayAgain, cardNumber, expirationDate, cvv, postalcode, saveCredit, billingSameAsShipping, payAgain, policyaccepted, aProductType, upsellCC));
    }

    @Override
    public void checkoutWithElv(PaymentCallback paymentCallback, String accountName, String bankCode, String accountNumber, String bankName, String address, String postalCode, String orderIdToPayAgain, boolean payAgain, boolean upsellCC, CartType aProductType) {
        checkout(paymentCallback, new ElvCheckoutRequest(orderIdToPayAgain, accountName, bankCode, accountNumber, bankName, address, postalCode, payAgain, upsellCC, aProductType));
    }

    @Override
    public void checkoutWithNonce(PaymentCallback paymentCallback, String recharge_agreement_id, boolean payAgainFlag, String orderId, PaymentMethodNonce nonce, boolean flag, CartType aProductCategoryId, PaymentMethod aLocalPaymentMethod, boolean rememberCard) {
        // rememberCard and recharge_agreement_id reach the server only when the nonce is a
        // CardNonce.
        checkout(paymentCallback, new NonceCheckoutRequest(payAgainFlag, recharge_agreement_id, orderId, nonce, flag, aProductCategoryId, aLocalPaymentMethod, rememberCard));
    }

    @Override
    public void preCheckoutWithPaymentId(PaymentCallback aPaymentCallback, CartType aProductType, String aPaymentId, PaymentMethod aPaymentMethod){
        // The request carries only the cart type and the payment id; aPaymentMethod is passed to
        // preCheckout alongside it.
        preCheckout(aPaymentCallback, new PreCheckoutRequest(aProductType, aPaymentId), aPaymentMethod);
    }
}
