/*
 * Sends a changed cart for an existing order through the API's update-cart call, together with
 * payment fields for the method the user chose. Each payBy method wraps its arguments in one of
 * the nested operator classes and passes it to the inherited checkout(observer, operator). The
 * shared base class does the work: it asks the subclass for form fields through
 * getPayMethodFields, adds the cart id and the product's cart JSON file, sends the request and
 * reports progress to the observer. The subclasses differ only in which fields they put in the
 * map. Every one of them adds orig_order and pay_again.
 */
package com.alnoro.jallator.workflow.pages.payment.sub;

import android.text.TextUtils;

import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.SamsungPayNonce;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.StagePayConfig;
import com.alnoro.jallator.utilities.networking.JallaTorAPI;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.payment.IPayMethodObserver;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class UpdateCartCheckoutFactory extends CheckoutFactory {

    /**
     * Template for one payment-method checkout. checkout() handles the upload and the observer
     * callbacks, and subclasses supply only the payment fields. originalOrderId and payAgain end
     * up as the orig_order and pay_again fields.
     */
    private abstract static class UpsellCartCheckOut implements IProductOperator {
        String originalOrderId;
        boolean payAgain;
        /**
         * The constructor always replaces this initial value with its argument, even when that
         * argument is null. The product decides which cart JSON file is uploaded.
         */
        ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.UPSELL_FRAME_4x6;

        public UpsellCartCheckOut(String orderId, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
            this.originalOrderId = orderId;
            this.payAgain = payAgain;
            this.product = product;
        }

        /**
         * The observer sees processPreExecute first. It then gets one of three endings:
         * processFailedResult alone when the cart file is missing, processSucceededResult when the
         * server accepts, or processNullResult followed by processFailedResult when the server
         * rejects. A null observer is allowed because every callback is guarded. An exception
         * while preparing or sending is logged with ErrorLog.error, and no result callback follows
         * it.
         */
        @Override
        public void checkout(final IPayMethodObserver observer) {
            try {
                if (observer != null) {
                    observer.processPreExecute();
                }
                HashMap<String, String> otherFields = getPayMethodFields();
                // A subclass returns null when building its fields fails, as traced in the card
                // classes below. An empty map lets the request go out with only the cart data.
                if (otherFields == null) {
                    otherFields = new HashMap<>();
                }
                // cartID, and fileName below, are put after the subclass fields, so they overwrite
                // any subclass key with the same name.
                String cartID = Cart.getInstance().getGuid();
                otherFields.put("cartID", cartID);
                // The path depends on the product. The cart must already be written to JSON for
                // this product, or the branch below ends the checkout before any request is made.
                final File fCart = new File(Cart.getInstance().toJSONFilePath(product));
                if (!fCart.exists()) {
                    if (observer != null) {
                        // The empty JSON object stands in because there is no server response.
                        // Unlike the server-failure path, processNullResult is not called here.
                        observer.processFailedResult(new JSONObject());
                    }
                    return;
                }
                // The upload name comes from the cart GUID, not from the local file. For example,
                // GUID abc gives abc.json.
                otherFields.put("fileName", cartID + ".json");
                HashMap<String, File> fileFields = new HashMap<>();
                // The cart file travels under the key Filedata, kept separate from the text fields
                // map.
                fileFields.put("Filedata", fCart);
                // The flag is set before the request goes out, and nothing here clears it if the
                // request later fails.
                SavedOrderManager.setCheckoutClicked(true);
                JallaTorAPI.getsInstance().urlUpdateCart(otherFields, fileFields, new JallaTorAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // The local cart file is deleted only on success. On failure it stays on
                        // disk, so a later attempt can upload it again.
                        fCart.delete();
                        if (observer != null) {
                            observer.processSucceededResult(jsonObject);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject jsonObject) {
                        if (observer != null) {
                            // For a failure reported by the server, both callbacks fire in this
                            // order.
                            observer.processNullResult();
                            observer.processFailedResult(jsonObject);
                        }
                    }
                });
            } catch (Exception e) {
                ErrorLog.error(e.toString());
            }
        }

        public abstract HashMap<String, String> getPayMethodFields();
    }

    /**
     * Android Pay checkout. The constructor fixes payAgain to true, so pay_again is always 1, and
     * the payment token string is sent as paymentData.
     */
    private static class AndroidPayNormalCartCheckout extends UpsellCartCheckOut {
        boolean isZeroBalance;
        String paymentData;
        String referenceOrderId;

        public AndroidPayNormalCartCheckout(boolean isZeroBalance, String referenceOrderId, String paymentData, ProductCheckoutManager.PRODUCT product) {
            super(referenceOrderId, true, product);
            this.isZeroBalance = isZeroBalance;
            this.referenceOrderId = referenceOrderId;
            this.paymentData = paymentData;
        }

        @Override
        public HashMap<String, String> getPayMethodFields() {
            HashMap<String, String> result = new HashMap<>();
            try {
                result.put("orig_order", originalOrderId);
                result.put("pay_again", payAgain ? "1" : "0");
                result.put("rdoPaymentOption", "androidPay");
                result.put("paymentData", paymentData);
                // A stagePayMode of 1 sends to_stage_pay FALSE. Any other value, for example 0,
                // sends TRUE.
                if (StagePayConfig.stagePayMode == 1) {
                    result.put("to_stage_pay", "FALSE");
                } else {
                    result.put("to_stage_pay", "TRUE");
                }
            } catch (Exception e) {
                ErrorLog.sendExceptionToGA(e);
            }
            return result;
        }
    }

    /**
     * Braintree checkout, also with payAgain fixed to true. The nonce string from the Braintree
     * SDK is sent as payment_nonce.
     */
    private static class BrainTreeNormalCartCheckout extends UpsellCartCheckOut {
        boolean isZeroBalance;
        String referenceOrderId;
        ProductCheckoutManager.PAYMENTMETHOD paymentmethod;
        PaymentMethodNonce nonce;

        public BrainTreeNormalCartCheckout(boolean isZeroBalance, String referenceOrderId, PaymentMethodNonce nonce, ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD method) {
            super(referenceOrderId, true, product);
            this.isZeroBalance = isZeroBalance;
            this.referenceOrderId = referenceOrderId;
            this.nonce = nonce;
            this.paymentmethod = method;
        }

        @Override
        public HashMap<String, String> getPayMethodFields() {
            HashMap<String, String> result = new HashMap<>();
            try {
                result.put("orig_order", originalOrderId);
                result.put("pay_again", payAgain ? "1" : "0");
                result.put("rdoPaymentOption", "bt");
                // With a null nonce the request carries neither payment_nonce nor nonceOption,
                // only the order reference and rdoPaymentOption bt.
                if(nonce != null) {
                    result.put("payment_nonce", nonce.getNonce());
                    String nonceOption = null;
                    // The nonce subtype picks the code: a Google Pay card nonce gives GPAY, a
                    // Samsung Pay nonce gives SAMS and a PayPal account nonce gives OTCH. Any
                    // other subtype leaves the code null, and the isEmpty check then omits the
                    // field.
                    if(nonce instanceof GooglePaymentCardNonce) {
                        nonceOption = "GPAY";
                    } else if(nonce instanceof SamsungPayNonce) {
                        nonceOption = "SAMS";
                    } else if(nonce instanceof PayPalAccountNonce) {
                        nonceOption = "OTCH";
                    }
                    if(!TextUtils.isEmpty(nonceOption)) {
                        result.put("nonceOption", nonceOption);
                    }
                }
            } catch (Exception e) {
                ErrorLog.sendExceptionToGA(e);
            }
            return result;
        }
    }

    /**
     * Card checkout built from CheckoutFactory's base credit-card parameters plus the order
     * reference. Unlike the Android Pay and Braintree classes, payAgain comes from the caller.
     */
    private static class CreditCardUpsellCartCheckout extends UpsellCartCheckOut {
        String sPayMethod;
        String sCreditCardNumber;
        String sExpDate;
        String sCvv2;
        boolean shouldRemember;
        boolean isZeroBalance;

        public CreditCardUpsellCartCheckout(String orderId, String sPayMethod, String sCreditCardNumber, String sExpDate, String sCvv2,
                boolean shouldRemember, boolean isZeroBalance, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
            super(orderId, payAgain, product);
            this.sPayMethod = sPayMethod;
            this.sCreditCardNumber = sCreditCardNumber;
            this.sExpDate = sExpDate;
            this.sCvv2 = sCvv2;
            this.shouldRemember = shouldRemember;
            this.isZeroBalance = isZeroBalance;

        }

        @Override
        public HashMap<String, String> getPayMethodFields() {
            HashMap<String, String> result = new HashMap<>();
            try {
                // The helper's map replaces the empty one. If the helper throws, the empty map is
                // returned. If it returns null, the next put throws, so null is returned and
                // checkout substitutes an empty map.
                result = getBaseCCParamters(sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember);
                result.put("orig_order", originalOrderId);
                result.put("pay_again", payAgain ? "1" : "0");
            } catch (Exception e) {
                ErrorLog.sendExceptionToGA(e);
            }
            return result;
        }
    }

    /**
     * Google Wallet checkout. It reuses the card path with pay method gw, a null CVV and remember
     * set to false, then adds the wallet account and description.
     */
    private static class GWUpsellCartCheckout extends CreditCardUpsellCartCheckout {

        String sWalletAcount;
        String sWalletPaymentDescription;

        public GWUpsellCartCheckout(String orderId, String sCreditCardNumber, String sExpDate, String walletAccount, String walletDescription,
                boolean isZeroBalance, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
            super(orderId, "gw", sCreditCardNumber, sExpDate, null, false, isZeroBalance, payAgain, product);
            sWalletAcount = walletAccount;
            sWalletPaymentDescription = walletDescription;
        }

        @Override
        public HashMap<String, String> getPayMethodFields() {
            // The parent supplies the base card fields, orig_order and pay_again first, and the
            // wallet keys are added on top. If the parent returns null, these puts throw, the
            // error is logged and null is returned.
            HashMap<String, String> result = super.getPayMethodFields();
            try {
                result.put("google_wallet_account", sWalletAcount);
                result.put("google_wallet_description", sWalletPaymentDescription);
            } catch (Exception e) {
                ErrorLog.sendExceptionToGA(e);
            }
            return result;
        }
    }

    /**
     * Bank-account checkout with the fixed pay method elv. Its fields come from
     * CheckoutFactory.getBaseELVParamters.
     */
    private static class ELVUpsellCartCheckout extends UpsellCartCheckOut {
        String sPayMethod = "elv";
        String saccountHolderName;
        String sbankAccountNumber;
        String sbankLocation;
        String sbankLocationId;
        String sbankName;
        String sRechareid;

        public ELVUpsellCartCheckout(String orderId, String sBillingHLM, String sBillingBankAccount, String sBillingBankbankLocation,
                String sBillingBankRutaNu, String sBillingBankName, String sRecharID, boolean payAgain,
                ProductCheckoutManager.PRODUCT product) {
            super(orderId, payAgain, product);
            this.saccountHolderName = sBillingHLM;
            this.sbankAccountNumber = sBillingBankAccount;
            this.sbankLocation = sBillingBankbankLocation;
            this.sbankLocationId = sBillingBankRutaNu;
            this.sbankName = sBillingBankName;
            this.sRechareid = sRecharID;
            this.payAgain = payAgain;
            // A null recharge id becomes an empty string, so getBaseELVParamters is never handed
            // null for it.
            if (this.sRechareid == null) {
                this.sRechareid = "";
            }
        }

        @Override
        public HashMap<String, String> getPayMethodFields() {
            HashMap<String, String> result = new HashMap<>();
            try {
                // As in the card class, a failure here leaves either the initial empty map or a
                // null result, and checkout handles the null.
                result = CheckoutFactory.getBaseELVParamters(sPayMethod, saccountHolderName, sbankAccountNumber, sbankLocation, sbankLocationId,
                        sbankName, sRechareid);
                result.put("pay_again", payAgain ? "1" : "0");
                result.put("orig_order", originalOrderId);
            } catch (Exception e) {
                ErrorLog.sendExceptionToGA(e);
            }
            return result;
        }
    }

    /**
     * Each payBy method only builds the matching operator and hands it to the inherited checkout.
     * Here payPlace becomes the pay method string passed to getBaseCCParamters.
     */
    @Override
    public void payByCreditCard(IPayMethodObserver observer, String payPlace, String sCreditCardNumber, String sExpDate, String sCvv2,
            boolean shouldRemember, boolean isZeroBalance, String originOrderId, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
        checkout(observer, new CreditCardUpsellCartCheckout(originOrderId, payPlace, sCreditCardNumber, sExpDate, sCvv2, shouldRemember, isZeroBalance, payAgain, product));

    }

    @Override
    public void payByGoogleWallet(IPayMethodObserver observer, String sCreditCardNumber, String sExpDate, String walletAccount,
            String walletDescription, boolean isZeroBalance, String origOrderId,
            boolean payAgain, ProductCheckoutManager.PRODUCT product) {
        // The wallet path takes no CVV or remember flag, because GWUpsellCartCheckout fixes both.
        checkout(observer, new GWUpsellCartCheckout(origOrderId, sCreditCardNumber, sExpDate, walletAccount, walletDescription, isZeroBalance,payAgain, product));
    }

    @Override
    public void payByELV(IPayMethodObserver observer, String sBillingHLM, String sBillingBankAccount,
            String sBillingBankbankLocation, String sBillingBankRutaNu, String sBillingBankName, String sRecharID, String origOrderId, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
        // The bank arguments are passed on in constructor order, and origOrderId becomes
        // orig_order.
        checkout(observer, new ELVUpsellCartCheckout(origOrderId, sBillingHLM, sBillingBankAccount, sBillingBankbankLocation, sBillingBankRutaNu, sBillingBankName, sRecharID, payAgain, product));

    }

    @Override
    public void payByAndroidPay(IPayMethodObserver observer, boolean isZeroBalance, String originalOrderId, String paymentData, ProductCheckoutManager.PRODUCT product) {
        // There is no payAgain argument, because this operator always sends pay_again 1.
        checkout(observer,new AndroidPayNormalCartCheckout(isZeroBalance, originalOrderId, paymentData, product));
    }

    @Override
    public void payByBrainTree(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, PaymentMethodNonce nonce, ProductCheckoutManager.PRODUCT product,
            ProductCheckoutManager.PAYMENTMETHOD method) {
        // pay_again is again always 1. The nonce alone decides whether payment_nonce and
        // nonceOption are sent.
        checkout(observer,new BrainTreeNormalCartCheckout(isZeroBalance, referenceOrderId, nonce, product, method));
    }
}
