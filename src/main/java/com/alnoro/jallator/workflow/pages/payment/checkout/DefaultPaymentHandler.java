/*
 * Checkout handler that sends every payment kind as a holiday-card cart upload. Each public method
 * wraps its arguments in a request class whose buildParams supplies the payment fields. The shared
 * execute and executePreCheckout in HolidayCardCheckout merge these over the cart's own
 * parameters, add the upsell order id, attach the cart preview image as "Filedata", set the
 * checkout-clicked flag and send. Replies come back through PaymentCallback, and the preview file
 * is deleted after either outcome. None of the request classes is a
 * StandardCheckout.StandardBaseCheckout, so checkout runs them without waiting for device data.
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
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.payment.PaymentCallback;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.retrofit.JallaTorHolidayApi;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class DefaultPaymentHandler extends CheckoutBase {

    /**
     * Arguments pass by position: onlyCheckout lands in CardRequest.savedCard and isBarclayPay in
     * unusedFlag. Both go on in the same positions to getBaseCCParamters, as its onlyCheckout and
     * isBarclayPay.
     */
    @Override
    public void checkoutWithCard(PaymentCallback callback, String paymentOption, String cardNumber, String expDate, String cvv, boolean rememberCard,
                            boolean onlyCheckout, String paymentNonce, boolean shouldRecalculateTax,
                            boolean isBarclayPay, CheckoutFactory.CartType cartType, boolean hasRechargeAgreement) {
        checkout(callback, new CardRequest(paymentOption, cardNumber, expDate, cvv, rememberCard, onlyCheckout, isBarclayPay, hasRechargeAgreement));
    }

    /**
     * ELV payments always use the option "elv", which ElvRequest sets rather than taking it as an
     * argument.
     */
    @Override
    public void checkoutWithElv(PaymentCallback callback, String accountHolderName, String accountNumber, String bankLocation, String bankLocationId, String bankName, String rechargeAgreementId, String lang, boolean onlyCheckout, boolean rememberCC, CheckoutFactory.CartType cartType) {
        checkout(callback, new ElvRequest(accountHolderName, accountNumber, bankLocation, bankLocationId, bankName, rechargeAgreementId, rememberCC));
    }

    /**
     * NonceRequest uses paymentMethodType only to pick the code for a local payment method.
     */
    @Override
    public void checkoutWithNonce(PaymentCallback callback, String paymentOption, boolean onlyCheckout, String cardNumberLast4, PaymentMethodNonce paymentMethodNonce, boolean rememberCC, CheckoutFactory.CartType cartType, CheckoutFactory.PaymentMethod paymentMethodType, boolean hasRechargeAgreement) {
        checkout(callback, new NonceRequest(onlyCheckout, paymentOption, cardNumberLast4, paymentMethodNonce, rememberCC, cartType, paymentMethodType, hasRechargeAgreement));
    }

    /**
     * The pre-checkout carries only the payment id as its own field; everything else comes from
     * the cart in executePreCheckout.
     */
    @Override
    public void preCheckoutWithPaymentId(PaymentCallback callback, CheckoutFactory.CartType cartType, String paymentId, CheckoutFactory.PaymentMethod paymentMethod) {
        preCheckout(callback, new PaymentIdRequest(cartType, paymentId), paymentMethod);
    }

    /**
     * Contributes just paymentID, which is merged over the cart parameters.
     */
    private static class PaymentIdRequest extends HolidayCardCheckout {
        private String paymentId;
        public PaymentIdRequest(CheckoutFactory.CartType cartType, String paymentId) {
            super();
            this.paymentId = paymentId;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> postParams = new HashMap<String, String>();
            try {
                postParams.put("paymentID", paymentId);
            }catch (Exception ex) {
                ex.printStackTrace();
            }

            return postParams;
        }
    }

    private static class NonceRequest extends HolidayCardCheckout {
        boolean onlyCheckout; String paymentOption; String cardNumberLast4; PaymentMethodNonce paymentMethodNonce;
        boolean rememberCC; CheckoutFactory.PaymentMethod paymentMethodType;
        boolean hasRechargeAgreement;

        public NonceRequest(boolean onlyCheckout, String paymentOption, String cardNumberLast4, PaymentMethodNonce paymentMethodNonce,
                            boolean rememberCC, CheckoutFactory.CartType cartType, CheckoutFactory.PaymentMethod paymentMethodType, boolean hasRechargeAgreement) {
            super();
            this.onlyCheckout = onlyCheckout;
            this.paymentOption = paymentOption;
            this.cardNumberLast4 = cardNumberLast4;
            this.paymentMethodNonce = paymentMethodNonce;
            this.rememberCC = rememberCC;
            this.paymentMethodType = paymentMethodType;
            this.hasRechargeAgreement = hasRechargeAgreement;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> postParams = new HashMap<String, String>();
            try {
                postParams.put("rdoPaymentOption", "bt");

                if (paymentMethodNonce != null) {
                    String nonceOption = null;
                    postParams.put("payment_nonce", paymentMethodNonce.getNonce());

                    if (paymentMethodNonce instanceof GooglePaymentCardNonce) {
                        nonceOption = "GPAY";
                    } else if (paymentMethodNonce instanceof SamsungPayNonce) {
                        nonceOption = "SAMS";
                    } else if (paymentMethodNonce instanceof PayPalAccountNonce) {
                        nonceOption = "OTCH";
                    } else if (paymentMethodNonce instanceof LocalPaymentResult){
                        if (paymentMethodType == CheckoutFactory.PaymentMethod.IDEAL)
                            nonceOption = "IDEL";
                        else if (paymentMethodType == CheckoutFactory.PaymentMethod.BANCONTACT)
                            nonceOption = "BNCT";
                        else if (paymentMethodType == CheckoutFactory.PaymentMethod.P24)
                            nonceOption = "P24";
                        else if (paymentMethodType == CheckoutFactory.PaymentMethod.SOFORT_BRAIN_TREE) {
                            nonceOption = "KPNS";
                        }
                    } else if (paymentMethodNonce instanceof CardNonce) {
                        // Card nonces add the last four digits. paymentOption, when not empty, is
                        // sent as recharge_agreement_id, and remembered_for_user follows
                        // hasRechargeAgreement.
                        nonceOption = "CC";
                        postParams.put("cc_num_last4", ((CardNonce) paymentMethodNonce).getLastFour());
                        if (!TextUtils.isEmpty(paymentOption)) {
                            postParams.put("recharge_agreement_id", paymentOption);
                        }
                        if (hasRechargeAgreement) {
                            postParams.put("remembered_for_user", "1");
                        } else {
                            postParams.put("remembered_for_user", "0");
                        }
                    }
                    // TextUtils.isEmpty also covers null, so an unset code adds no nonceOption
                    // key.
                    if (!TextUtils.isEmpty(nonceOption)) {
                        postParams.put("nonceOption", nonceOption);
                    }
                }
            }catch (Exception ex) {
                AppLogger.sendExceptionToGA(ex);
            }

            return postParams;
        }
    }

    /**
     * ELV request whose option is fixed to "elv" by the field initializer.
     */
    private static class ElvRequest extends HolidayCardCheckout {
        String accountHolderName; String accountNumber; String bankLocation; String bankLocationId; String bankName; String rechargeAgreementId;
        boolean rememberCC;
        String paymentOption = "elv";

        public ElvRequest(String accountHolderName, String accountNumber, String bankLocation, String bankLocationId,
                          String bankName, String rechargeAgreementId, boolean rememberCC) {
            super();
            this.accountHolderName = accountHolderName;
            this.accountNumber = accountNumber;
            this.bankLocation = bankLocation;
            this.bankLocationId = bankLocationId;
            this.bankName = bankName;
            this.rechargeAgreementId = rechargeAgreementId;
            // A null agreement id becomes an empty string, so the parameter is sent empty rather
            // than as null.
            if (this.rechargeAgreementId == null) {
                this.rechargeAgreementId = "";
            }
            this.rememberCC = rememberCC;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> postParams = new HashMap<String, String>();
            try {
                postParams = CheckoutBase.getBaseELVParamters(paymentOption, accountHolderName, accountNumber,
                        bankLocation, bankLocationId, bankName, rechargeAgreementId, rememberCC);
            }catch (Exception ex) {
                AppLogger.sendExceptionToGA(ex);
            }

            return postParams;
        }
    }

    private static class CardRequest extends HolidayCardCheckout {
        String paymentOption; String cardNumber; String expiration; String cvv; boolean rememberCard; boolean savedCard; boolean unusedFlag;
        /**
         * Defaults to false, but the constructor always sets it from its last argument.
         */
        boolean rechargeAgreement = false;
        public CardRequest(String paymentOption, String cardNumber, String expiration, String cvv, boolean rememberCard,
                           boolean savedCard, boolean unusedFlag, boolean rechargeAgreement) {
            super();
            this.paymentOption = paymentOption;
            this.cardNumber = cardNumber;
            this.expiration = expiration;
            this.cvv = cvv;
            this.rememberCard = rememberCard;
            this.savedCard = savedCard;
            this.unusedFlag = unusedFlag;
            this.rechargeAgreement = rechargeAgreement;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> postParams = new HashMap<String, String>();
            try {
                postParams = CheckoutBase.getBaseCCParamters(paymentOption, cvv, savedCard, cardNumber, expiration, rememberCard, unusedFlag, rechargeAgreement);
            }catch (Exception ex) {
                AppLogger.sendExceptionToGA(ex);
            }

            return postParams;
        }
    }

    /**
     * Subclasses only build their payment fields. Sending, the file upload and callback handling
     * are shared here, and the two paths differ in dialogs, cancel calls and the method passed on
     * completion.
     */
    private static abstract class HolidayCardCheckout implements CheckoutCallback {

        public abstract HashMap<String, String> buildParams();

        /**
         * Uploads through JallaTorHolidayApi. Completion passes a null payment method, and a
         * failure reports a cancel before the error.
         */
        @Override
        public void execute(final PaymentCallback callback) {
            try {
                if (callback != null) {
                    // The dialog is requested before anything can fail, so even an early exception
                    // is followed by a cancel and an error for the shown dialog.
                    callback.showSubmittingDialog();
                }
                // Reads the cart singleton, so the cart must be filled before checkout starts; its
                // parameters form the base map.
                MDHolidayCardCart holidayCardCart = MDHolidayCardCart.getInstance();
                HashMap<String, String> postParams = holidayCardCart.toPostParams();
                // Order matters: payment fields from buildParams overwrite cart keys of the same
                // name, and original_order_id, put last, overwrites both.
                postParams.putAll(buildParams());
                postParams.put("original_order_id", UpsellManager.getInstance().getUpsellOrderId());

                // A null path makes new File throw; that is caught below and reported to the callback.
                String previewPath = MDHolidayCardCart.getInstance().convertPreviewBitmapToFile();
                final File previewFile = new File(previewPath);
                HashMap<String, File> uploadFilesMap = new HashMap<>();
                uploadFilesMap.put("Filedata", previewFile);

                // Set before sending, and not cleared on either outcome in this class.
                SavedOrderManager.setCheckoutClicked(true);
                // Only the parameter names are logged; the values hold card and bank data
                ScreenLog.debug("Holiday-Checkout", postParams.keySet().toString());
                JallaTorHolidayApi.getInstance().uploadCheckout(postParams, uploadFilesMap, new JallaTorHolidayApi.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        // The preview file is deleted after success and after failure.
                        previewFile.delete();

                        if (callback != null) {
                            callback.onPaymentCompleted(object, null);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject object) {
                        previewFile.delete();
                        if (callback != null) {
                            // A failure calls onPaymentCancelled first, then onPaymentError with
                            // the server JSON.
                            callback.onPaymentCancelled();
                            callback.onPaymentError(object);
                        }
                    }
                });
            }catch (Exception ex) {
                // An exception before sending is logged and reported like a failed upload.
                AppLogger.error(ex.toString());
                // The error call gets an empty JSONObject, since no server reply exists on this
                // path.
                if (callback != null) {
                    callback.onPaymentCancelled();
                    callback.onPaymentError(new JSONObject());
                }
            }
        }

        /**
         * Builds and uploads the request as execute does, but through ServerApi.preCheckout.
         * Completion carries paymentMethod, and errors call only onPaymentError, with no cancel.
         */
        @Override
        public void executePreCheckout(final PaymentCallback callback, final CheckoutFactory.PaymentMethod paymentMethod) {
            try {
                MDHolidayCardCart holidayCardCart = MDHolidayCardCart.getInstance();
                HashMap<String, String> postParams = holidayCardCart.toPostParams();
                postParams.putAll(buildParams());
                postParams.put("original_order_id", UpsellManager.getInstance().getUpsellOrderId());

                String previewPath = MDHolidayCardCart.getInstance().convertPreviewBitmapToFile();
                // As in execute, a null preview path throws here and lands in the catch.
                final File previewFile = new File(previewPath);
                HashMap<String, File> uploadFilesMap = new HashMap<>();
                uploadFilesMap.put("Filedata", previewFile);

                SavedOrderManager.setCheckoutClicked(true);
                // Only the parameter names are logged; the values hold card and bank data
                ScreenLog.debug("Holiday-Checkout", postParams.keySet().toString());

                // Loading is hidden before the request is sent, and showSubmittingDialog is not called on
                // this path.
                if (callback != null) {
                    callback.onPaymentFinished();
                }
                ServerApi.getsInstance().preCheckout(postParams, uploadFilesMap, new ServerApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        // Deleted after success and after an error, as in execute().
                        previewFile.delete();
                        if (callback != null) {
                            callback.onPaymentCompleted(object, paymentMethod);
                        }
                    }

                    @Override
                    public void onError(JSONObject object) {
                        previewFile.delete();
                        if (callback != null) {
                            callback.onPaymentError(object);
                        }

                    }
                });
            }catch (Exception ex) {
                AppLogger.error(ex.toString());
                // An exception before sending reports an empty JSONObject error, again without a
                // cancel.
                if (callback != null) {
                    callback.onPaymentError(new JSONObject());
                }
            }
        }
    }
}
