/*
 * Builds and submits holiday-card upsell checkouts for each supported payment type. Each payBy
 * method wraps its inputs in an UpsellCartCheckOut subclass and hands it to the inherited checkout
 * helper, which invokes it with the observer. UpsellCartCheckOut.checkout does the shared work: it
 * merges the holiday-card cart's post parameters with the subclass's getPayMethodFields and stamps
 * the upsell order id. It then renders the card preview to a file and uploads everything through
 * JallaTorAPI. The subclasses differ only in the payment fields they contribute, and
 * GWUpsellCartCheckout builds on the credit-card variant by adding wallet fields.
 */
package com.alnoro.jallator.workflow.pages.payment.sub;

import android.text.TextUtils;

import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.SamsungPayNonce;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.PaymentEnvironment;
import com.alnoro.jallator.utilities.networking.JallaTorAPI;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.payment.IPayMethodObserver;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class HolidayCardCheckoutFactory extends CheckoutFactory {
    @Override
    public void payByAndroidPay(IPayMethodObserver payoberver, boolean isEmailRew, String referenceId,
                                String paymentData, ProductCheckoutManager.PRODUCT orderType) {
        checkout(payoberver, new AndroidPayNormalCartCheckout(isEmailRew, referenceId, paymentData, orderType));
    }
    @Override
    public void payByBrainTree(IPayMethodObserver payoberver, boolean isEmailRew, String referenceOrderId, PaymentMethodNonce nonce, ProductCheckoutManager.PRODUCT orderType, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
        checkout(payoberver, new BrainTreeNormalCartCheckout(isEmailRew, referenceOrderId, nonce, orderType, paymentmethod));
    }

    @Override
    public void payByELV(IPayMethodObserver payoberver, String sAccountHolderName, String sbankAccountNumber, String sbankLocation, String sbankLocationId, String sbankName, String sRechareid, String sMobileField, boolean shouldRemember,ProductCheckoutManager.PRODUCT orderType) {
        // getBaseELVParamters always sends remembered_for_user as "1" for this path.
        checkout(payoberver, new ELVUpsellCartCheckout(sAccountHolderName, sbankAccountNumber, sbankLocation, sbankLocationId, sbankName,sRechareid));
    }

    @Override
    public void payByCreditCard(IPayMethodObserver payoberver, String sPayMethod, String sCreditCardNumber, String sExpDate, String sCvv2, boolean shouldRemember, boolean isEmailRew, String sMobileField, boolean useOpoleFlag, ProductCheckoutManager.PRODUCT orderType) {
        checkout(payoberver, new CreditCardUpsellCartCheckout(sPayMethod, sCreditCardNumber, sExpDate, sCvv2, shouldRemember, isEmailRew));
    }

    @Override
    public void payByGoogleWallet(IPayMethodObserver payoberver, String sPayMethod, String sExpDate, String sWalletAcount, String sWalletPaymentDescription, boolean isEmailRew, String sMobilePhone, boolean canSaveCard, ProductCheckoutManager.PRODUCT orderType) {
        checkout(payoberver, new GWUpsellCartCheckout(sPayMethod,  sExpDate, sWalletAcount, sWalletPaymentDescription, isEmailRew));
    }

    /**
     * Sends a Braintree nonce; only the nonce string and its type label are added to the request
     * fields.
     */
    private static class BrainTreeNormalCartCheckout extends UpsellCartCheckOut{
        PaymentMethodNonce nonce;
        boolean isZeroBalance;
        ProductCheckoutManager.PAYMENTMETHOD paymentmethod;
        String referenceOrderId;
        public BrainTreeNormalCartCheckout(boolean isEmailRew,String referenceOrderId,  PaymentMethodNonce nonce,
                                           ProductCheckoutManager.PRODUCT orderType, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
            super();
            isZeroBalance = isEmailRew;
            this.referenceOrderId = referenceOrderId;
            this.nonce = nonce;
            this.paymentmethod = paymentmethod;
        }
        @Override
        public HashMap<String, String> getPayMethodFields() {
            HashMap<String, String> fields = new HashMap<String, String>();
            try{
                // rdoPaymentOption is always "bt"; with a null nonce it is the only field
                // returned.
                fields.put("rdoPaymentOption", "bt");
                String nononceOption = null;
                if(nonce != null){
                    fields.put("payment_nonce", nonce.getNonce());
                    // Maps the nonce subclass to a label: a Google Payment card gives "GPAY",
                    // Samsung Pay gives "SAMS" and a PayPal account gives "OTCH". Any other nonce
                    // type still sends payment_nonce, but the label stays null, so
                    // TextUtils.isEmpty skips nonceOption.
                    if(nonce instanceof GooglePaymentCardNonce){
                        nononceOption = "GPAY";
                    }
                    else if(nonce instanceof SamsungPayNonce){
                        nononceOption = "SAMS";
                    }
                    else if(nonce instanceof PayPalAccountNonce){
                        nononceOption = "OTCH";
                    }
                    if(!TextUtils.isEmpty(nononceOption)){
                        fields.put("nonceOption", nononceOption);
                    }
                }
            }catch(Exception e){
                AppLogger.sendExceptionToGA(e);
            }
            return fields;
        }
    }

    private static class AndroidPayNormalCartCheckout extends UpsellCartCheckOut{
        boolean isZeroBalance;
        String referenceOrderId;
        String paymentData;

        public AndroidPayNormalCartCheckout(boolean isEmailRew,String referenceOrderId,  String paymentData,
                                            ProductCheckoutManager.PRODUCT orderType) {
            super();
            isZeroBalance = isEmailRew;
            this.referenceOrderId = referenceOrderId;
            this.paymentData = paymentData;
        }
        @Override
        public HashMap<String, String> getPayMethodFields() {
            HashMap<String, String> fields = new HashMap<String, String>();
            try{
                fields.put("rdoPaymentOption", "androidPay");
                fields.put("paymentData", paymentData);
                // to_stage_pay is "FALSE" only when PaymentEnvironment.stagePayMode equals 1; any
                // other value, including 0, sends "TRUE".
                if(PaymentEnvironment.stagePayMode == 1){
                    fields.put("to_stage_pay", "FALSE");
                }else{
                    fields.put("to_stage_pay", "TRUE");
                }
            }catch(Exception e){
                AppLogger.sendExceptionToGA(e);
            }
            return fields;
        }
    }

    private static class ELVUpsellCartCheckout extends UpsellCartCheckOut{
        String sAccountHolderName;
        String sbankAccountNumber;
        String sbankLocation;
        String sbankLocationId;
        String sbankName;
        String sRechareid;
        String sPayMethod = "elv";

        public ELVUpsellCartCheckout(String sAccountHolderName, String sbankAccountNumber,
                                     String sbankLocation,String sbankLocationId,String sbankName,String sRechareid ){
            super();
            this.sAccountHolderName = sAccountHolderName;
            this.sbankAccountNumber = sbankAccountNumber;
            this.sbankLocation = sbankLocation;
            this.sbankLocationId = sbankLocationId;
            this.sbankName = sbankName;
            this.sRechareid = sRechareid;

            // A null recharge id becomes an empty string, so recharge_agreement_id always holds a
            // non-null value in the map.
            if(this.sRechareid == null){
                this.sRechareid = "";
            }
        }

        @Override
        public HashMap<String, String> getPayMethodFields(){
            HashMap<String, String> fields = new HashMap<String, String>();
            try{
                // getBaseELVParamters catches its own exceptions, so this assignment takes its
                // result even when that map is only partly filled.
                fields = getBaseELVParamters(sPayMethod, sAccountHolderName, sbankAccountNumber,
                        sbankLocation, sbankLocationId, sbankName,sRechareid);
            }catch(Exception e){
                AppLogger.sendExceptionToGA(e);
            }

            return fields;
        }
    }

    /**
     * The Google Wallet variant reuses the credit-card field set and appends the wallet account
     * and description.
     */
    private static class GWUpsellCartCheckout extends CreditCardUpsellCartCheckout{
        String sWalletAcount;
        String sWalletPaymentDescription;
        public GWUpsellCartCheckout(String sCreditCardNumber, String sExpDate,  String sWalletAcount, String sWalletPaymentDescription,
                                    boolean isEmaiOnly){
            // Fixes the payment option to "gw" and passes no CVV, so cc_cvv2 is never added. It
            // also passes shouldRemember as false, so remembered_for_user is "0" whenever
            // isEmaiOnly is false.
            super("gw", sCreditCardNumber, sExpDate, null, false, isEmaiOnly);
            this.sWalletAcount = sWalletAcount;
            this.sWalletPaymentDescription =  sWalletPaymentDescription;
        }
        @Override
        public HashMap<String, String> getPayMethodFields(){
            // Starts from the parent's map, so the wallet keys are added after the card fields.
            // HashMap accepts null values, so null wallet inputs are still stored under their
            // keys.
            HashMap<String,String> fields =  super.getPayMethodFields();
            try{
                fields.put("google_wallet_account", sWalletAcount);
                fields.put("google_wallet_description", sWalletPaymentDescription);
            }catch(Exception e){
                AppLogger.sendExceptionToGA(e);
            }
            return fields;

        }

    }

    /**
     * isZeroBalance is passed as the isEmailRew argument of getBaseCCParamters, so when it is true
     * the card number, expiry and remember fields are omitted.
     */
    private static class CreditCardUpsellCartCheckout extends UpsellCartCheckOut{
        String sPayMethod;
        String sCreditCardNumber;
        String sExpDate;
        String sCvv2;
        boolean shouldRemember;
        boolean isZeroBalance;

        public CreditCardUpsellCartCheckout(String sPayMethod, String sCreditCardNumber, String sExpDate,
                                            String sCvv2,boolean shouldRemember, boolean isEmailRew ){
            super();
            this.sPayMethod = sPayMethod;
            this.sCreditCardNumber = sCreditCardNumber;
            this.sExpDate = sExpDate;
            this.sCvv2 = sCvv2;
            this.shouldRemember = shouldRemember;
            this.isZeroBalance = isEmailRew;
        }

        @Override
        public HashMap<String, String> getPayMethodFields(){
            HashMap<String, String> fields = new HashMap<String, String>();
            try{
                fields = getBaseCCParamters(sPayMethod,sCvv2,isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember);
            }catch(Exception e){
                AppLogger.sendExceptionToGA(e);
            }

            return fields;
        }
    }

    /**
     * Subclasses supply only getPayMethodFields; checkout assembles the cart, payment and order-id
     * parameters and sends the request with the preview file.
     */
    private abstract static class UpsellCartCheckOut implements IProductOperator {
        /**
         * the logic for checkoout the upsell cart
         * @param payoberver  calback Interface
         */
        @Override
        public void checkout(final IPayMethodObserver payoberver) {
            try {
                if (payoberver != null) {
                    payoberver.processPreExecute();
                }

                HashMap<String, String> urlParameters = null;
                MDHolidayCardCart cart = MDHolidayCardCart.getInstance();

                    // The cart parameters go in first so that any payment field with the same key
                    // overwrites them. original_order_id is put after both, so it wins over either
                    // source.
                    urlParameters = cart.toPostParams();
                    HashMap<String, String> payMethodParams = getPayMethodFields();
                    // Override/Add original_order_id to makesure overwrite current cart
                    urlParameters.putAll(payMethodParams);

                    urlParameters.put("original_order_id", UpsellManager.getInstance().getUpsellOrderId());
                    // Prepare file
                    final File fCart = new File(cart.convertPreviewBitmapToFile());
                    // Prepare all files for uploading
                    final HashMap<String, File> fileHashMap = new HashMap<>();
                    fileHashMap.put("Filedata", fCart);

                    // Set before sending; neither callback here resets it.
                    SavedOrderManager.setCheckoutClicked(true);
                    // Only the keys are logged, the values hold payment data
                    DebugLog.d("Holiday-Checkout",urlParameters.keySet().toString());
                    JallaTorAPI.getsInstance().checkout(urlParameters, fileHashMap, new JallaTorAPI.APICallBack(){

                        @Override
                        public void onSuccess(JSONObject result) {
                            // The file is deleted before the observer is notified, so the observer
                            // cannot rely on the preview file still existing.
                            fCart.delete();
                            if(payoberver != null){
                                payoberver.processSucceededResult(result);
                            }
                        }

                        @Override
                        public void onFailed(JSONObject result) {
                            fCart.delete();
                            if(payoberver != null){
                                // On failure the observer always receives processNullResult
                                // followed by processFailedResult, whether or not result is null.
                                payoberver.processNullResult();
                                payoberver.processFailedResult(result);
                            }
                        }
                    });

            } catch (Exception e) {
                // Any exception while building the request is logged and reported to the
                // observer as a failed request.
                AppLogger.error(e.toString());
                // If the exception came after processPreExecute, the observer sees its pre-execute
                // call followed by this empty failure result.
                if (payoberver != null) {
                    payoberver.processFailedResult(new JSONObject());
                }
            }
        }

        /**
         * Each implementation shown returns a non-null map, which the putAll in checkout depends
         * on, and catches its own exceptions instead of throwing.
         */
        public abstract HashMap<String, String> getPayMethodFields();
    }



}
