/*
 * Sends the pre-checkout request for each payment method, using operators that build their fields
 * the same way as in NormalCheckoutFactory. Each payBy override wraps its arguments in an operator
 * and passes it to the inherited checkout method. NormalCartCheckOut.checkout adds the shared cart
 * fields, attaches the product's cart JSON file and posts through JallaTorAPI. Unlike the normal
 * flow, it sends pretend_post_upsell as "1" and never calls processPreExecute. It also clears
 * SavedOrderManager's checkout-clicked flag after every success, and on failure calls
 * processNullResult before processFailedResult.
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

class PreCheckoutFactory extends CheckoutFactory {

    @Override
    public void payByCreditCard(IPayMethodObserver observer, String sPayMethod,
                                String sCreditCardNumber, String sExpDate, String sCvv2,
                                boolean shouldRemember, boolean isZeroBalance, String paystaion_paymentToken, boolean isTest, ProductCheckoutManager.PRODUCT product) {
        // Card inputs are stored unchanged and turned into request fields only when checkout runs.
        checkout(observer, new CreditCardNormalCartCheckout(sPayMethod, sCreditCardNumber, sExpDate,
                sCvv2, shouldRemember, isZeroBalance, product));
    }

    @Override
    public void payByGoogleWallet(IPayMethodObserver observer, String sCreditCardNumber, String sExpDate,
                                  String sWalletAcount, String sWalletPaymentDescription, boolean isZeroBalance, String paystaion_paymentToken, boolean isTest, ProductCheckoutManager.PRODUCT product) {
        // Wallet payments go through the card operator with pay method "gw" plus two wallet
        // fields.
        checkout(observer, new GWNormalCartCheckout(sCreditCardNumber, sExpDate,
                sWalletAcount, sWalletPaymentDescription, isZeroBalance, product));
    }

    @Override
    public void payByELV(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber,
                         String sbankLocation, String sbankLocationId,
                         String sbankName, String sRechareid, String paystaion_paymentToken, boolean isTest, ProductCheckoutManager.PRODUCT product) {
        // A null recharge id becomes an empty string inside the ELV operator.
        checkout(observer, new ELVNormalCartCheckout(saccountHolderName, sbankAccountNumber, sbankLocation,
                sbankLocationId, sbankName, sRechareid, product));
    }

    @Override
    public void payByAndroidPay(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, String paymentData, ProductCheckoutManager.PRODUCT product) {
        checkout(observer, new AndroidPayNormalCartCheckout(isZeroBalance, referenceOrderId, paymentData, product));
    }

    @Override
    public void payByBrainTree(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, PaymentMethodNonce nonce, ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
        // The nonce type picks the nonceOption sent alongside payment_nonce.
        checkout(observer, new BrainTreeNormalCartCheckout(isZeroBalance, referenceOrderId, nonce, product, paymentmethod));
    }

    private static class CreditCardNormalCartCheckout extends NormalCartCheckOut {

        boolean shouldRemember = false;

        boolean isZeroBalance = false;

        String sPayMethod = null;

        String sCreditCardNumber;
        String sExpDate;
        String sCvv2;

        public CreditCardNormalCartCheckout(String sPayMethod, String sCreditCardNumber, String sExpDate,
                                            String sCvv2, boolean shouldRemember, boolean isZeroBalance, ProductCheckoutManager.PRODUCT product) {
            super(product);

            this.sPayMethod = sPayMethod;
            this.sCreditCardNumber = sCreditCardNumber;
            this.sExpDate = sExpDate;
            this.sCvv2 = sCvv2;

            this.shouldRemember = shouldRemember;
            this.isZeroBalance = isZeroBalance;
        }

        @Override
        public HashMap<String, String> getPayMethodFields() {
            // The helper's argument order (method, CVV, zero-balance, number, expiry, remember)
            // differs from the field order, and mixing up two Strings would still compile.
            return CheckoutFactory.getBaseCCParamters(sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember);
        }
    }

    /**
     * Card operator variant with the CVV fixed to null, remember fixed to false, and wallet
     * account and description added.
     */
    private static class GWNormalCartCheckout extends CreditCardNormalCartCheckout {

        String sWalletAcount = null;
        String sWalletPaymentDescription = null;

        public GWNormalCartCheckout(String sCreditCardNumber, String sExpDate,
                                    String sWalletAcount, String sWalletPaymentDescription, boolean isZeroBalance, ProductCheckoutManager.PRODUCT product) {
            super("gw", sCreditCardNumber, sExpDate, null, false, isZeroBalance, product);
            this.sWalletAcount = sWalletAcount;
            this.sWalletPaymentDescription = sWalletPaymentDescription;
        }

        @Override
        public HashMap<String, String> getPayMethodFields() {

            // The wallet keys are added onto the parent's card map rather than a new one.
            HashMap<String, String> result = super.getPayMethodFields();

            // A failed put is logged and the map is still returned; a null map would come back as
            // null and be replaced by checkout.
            try {
                result.put("google_wallet_account", this.sWalletAcount);
                result.put("google_wallet_description", this.sWalletPaymentDescription);
            } catch (Exception e) {
                ErrorLog.sendExceptionToGA(e);
            }
            return result;
        }
    }

    private static class ELVNormalCartCheckout extends NormalCartCheckOut {

        /**
         * Fixed pay-method code for every bank-account checkout in this flow.
         */
        String sPayMethod = "elv";

        String saccountHolderName;
        String sbankAccountNumber;
        String sbankLocation;
        String sbankLocationId;
        String sbankName;
        String sRechareid;

        public ELVNormalCartCheckout(String saccountHolderName, String sbankAccountNumber,
                                     String sbankLocation, String sbankLocationId,
                                     String sbankName, String sRechareid, ProductCheckoutManager.PRODUCT product) {
            super(product);

            this.saccountHolderName = saccountHolderName;
            this.sbankAccountNumber = sbankAccountNumber;
            this.sbankLocation = sbankLocation;
            this.sbankLocationId = sbankLocationId;
            this.sbankName = sbankName;
            this.sRechareid = sRechareid;

            // Guarantees the helper never receives a null recharge id.
            if (this.sRechareid == null) {
                this.sRechareid = "";
            }
        }

        @Override
        public HashMap<String, String> getPayMethodFields() {
            return CheckoutFactory.getBaseELVParamters(sPayMethod, saccountHolderName, sbankAccountNumber, sbankLocation, sbankLocationId, sbankName, sRechareid);
        }
    }

    private static class AndroidPayNormalCartCheckout extends NormalCartCheckOut {

        String referenceOrderId;
        String paymentData;
        boolean isZeroBalance = false;

        public AndroidPayNormalCartCheckout(boolean isZeroBalance, String referenceOrderId, String paymentData, ProductCheckoutManager.PRODUCT product) {
            super(product);
            this.isZeroBalance = isZeroBalance;
            this.referenceOrderId = referenceOrderId;
            this.paymentData = paymentData;
        }

        @Override
        public HashMap<String, String> getPayMethodFields() {
            HashMap<String, String> parameters = new HashMap<String, String>();

            try {
                parameters.put("rdoPaymentOption", "androidPay");
                parameters.put("paymentData", this.paymentData);

                // Only exactly 1 yields "FALSE"; 0, 2 or any other value yields "TRUE".
                if (StagePayConfig.stagePayMode == 1) {
                    parameters.put("to_stage_pay", "FALSE");
                } else {
                    parameters.put("to_stage_pay", "TRUE");
                }
            } catch (Exception e) {
                // The partly filled map is returned after logging, so checkout may send it without
                // paymentData or to_stage_pay.
                ErrorLog.sendExceptionToGA(e);
            }

            return parameters;
        }
    }

    private static class BrainTreeNormalCartCheckout extends NormalCartCheckOut {
        boolean isZeroBalance = false;
        String referenceOrderId;
        PaymentMethodNonce nonce;
        ProductCheckoutManager.PAYMENTMETHOD paymentmethod;

        public BrainTreeNormalCartCheckout(boolean isZeroBalance, String referenceOrderId, PaymentMethodNonce nonce,
                                           ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            super(product);
            this.isZeroBalance = isZeroBalance;
            this.referenceOrderId = referenceOrderId;
            this.nonce = nonce;
            this.paymentmethod = paymentmethod;
        }

        @Override
        public HashMap<String, String> getPayMethodFields() {
            HashMap<String, String> parameters = new HashMap<String, String>();

            try {
                parameters.put("rdoPaymentOption", "bt");

                String nonceOption = null;
                // With no nonce the request carries only rdoPaymentOption "bt".
                if (nonce != null) {
                    parameters.put("payment_nonce", nonce.getNonce());

                    // First match wins; a nonce of any other type sends payment_nonce with no
                    // nonceOption key.
                    if (nonce instanceof GooglePaymentCardNonce) {
                        nonceOption = "GPAY";
                    } else if (nonce instanceof SamsungPayNonce) {
                        nonceOption = "SAMS";
                    } else if (nonce instanceof PayPalAccountNonce) {
                        nonceOption = "OTCH";
                    }

                    if (!TextUtils.isEmpty(nonceOption)) {
                        parameters.put("nonceOption", nonceOption);
                    }
                }

            } catch (Exception e) {
                ErrorLog.sendExceptionToGA(e);
            }

            return parameters;
        }
    }


    /**
     * Private here, with only the product constructor, so every operator in this file carries the
     * product given to its payBy call.
     */
    private abstract static class NormalCartCheckOut implements IProductOperator {

        /**
         * Overwritten by the constructor; it picks the cart file path in checkout.
         */
        ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.NORMAL_CART;

        public NormalCartCheckOut(ProductCheckoutManager.PRODUCT product) {
            this.product = product;
        }

        @Override
        public void checkout(final IPayMethodObserver _observer) {
            try {
                // With no processPreExecute call, the first observer callback here is success or
                // failure.
                HashMap<String, String> parameters = this.getPayMethodFields();
                // A null map becomes empty so the cart fields below can still be added.
                if (parameters == null) {
                    parameters = new HashMap<String, String>();
                }

                String cartID = Cart.getInstance().getGuid();
                parameters.put("cartID", cartID);
                parameters.put("support_post_upsell", "0");
                // Pre-checkout sends "1" here, while the normal flow sends "0".
                parameters.put("pretend_post_upsell", "1");
                parameters.put("is_all_square_photos", Cart.getInstance().isAllSquare() ? "1" : "0");

                // Prepare attachments
                final File fCart = new File(Cart.getInstance().toJSONFilePath(this.product));
                // Without the cart file nothing is sent, and the observer gets processFailedResult.
                if (fCart.exists()) {
                    // The file name sent is the cart guid plus ".json", matching the attached
                    // file's role.
                    parameters.put("fileName", cartID + ".json");

                    HashMap<String, File> attachments = new HashMap<String, File>();
                    attachments.put("Filedata", fCart);

                    // Make call for pre-checkout
                    SavedOrderManager.setCheckoutClicked(true);
                    JallaTorAPI.getsInstance().checkout(parameters, attachments, new JallaTorAPI.APICallBack() {

                        @Override
                        public void onSuccess(JSONObject weJSONObject) {
                            // Deletes without an exists check; File.delete just returns false if
                            // the file is already gone.
                            fCart.delete();

                            if (_observer != null) {
                                _observer.processSucceededResult(weJSONObject);
                            }
                            // Cleared only after the observer returns, so the flag is still set
                            // while processSucceededResult runs.
                            SavedOrderManager.setCheckoutClicked(false);
                        }

                        @Override
                        public void onFailed(JSONObject weJSONObject) {
                            // The checkout-clicked flag stays set after a failure. The observer
                            // gets processNullResult first, then processFailedResult with the same
                            // response, which may be null.
                            if (_observer != null) {
                                _observer.processNullResult();
                                _observer.processFailedResult(weJSONObject);
                            }
                        }
                    });
                } else if (_observer != null) {
                    // Here only processFailedResult is called, with an empty JSON object, and the
                    // flag is not touched.
                    _observer.processFailedResult(new JSONObject());
                }

            } catch (Exception ex) {
                // Exceptions are only logged, and the observer gets no callback for them.
                ErrorLog.error(ex.toString());
            }
        }

        public abstract HashMap<String, String> getPayMethodFields();
    }
}
