/*
 * Defines the payment entry points a product-specific checkout must implement, plus shared helpers
 * for them. HolidayCardCheckoutFactory wraps each payment's inputs in an IProductOperator and
 * passes it to checkout, which calls the operator with the observer. payByPaypal is the one
 * concrete payment path: it loads a URL through the JallaTorAPI singleton and passes the JSON
 * outcome to the observer. The two static builders produce the common credit-card and ELV request
 * parameters. Each logs any exception through AppLogger and returns whatever map was filled up to
 * that point.
 */
package com.alnoro.jallator.workflow.pages.payment.sub;

import com.braintreepayments.api.models.PaymentMethodNonce;
import com.alnoro.jallator.RegionConfig;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.utilities.networking.JallaTorAPI;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.payment.IPayMethodObserver;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class CheckoutFactory {

    public abstract void payByAndroidPay(IPayMethodObserver payoberver, boolean isEmailRew, String referenceId, String paymentData, ProductCheckoutManager.PRODUCT orderType);

    public abstract void payByELV(IPayMethodObserver payoberver, String sAccountHolderName, String sbankAccountNumber,
                                  String sbankLocation, String sbankLocationId, String sbankName, String sRechareid,
                                  String sMobileField, boolean shouldRemember,ProductCheckoutManager.PRODUCT orderType);

    public abstract void payByCreditCard(IPayMethodObserver payoberver, String sPayMethod, String sCreditCardNumber, String sExpDate,
                                         String sCvv2, boolean shouldRemember, boolean isEmailRew,
                                         String sMobileField, boolean useOpoleFlag, ProductCheckoutManager.PRODUCT orderType);

    public abstract void payByGoogleWallet(IPayMethodObserver payoberver, String sPayMethod, String sExpDate, String sWalletAcount,
                                           String sWalletPaymentDescription, boolean isEmailRew,
                                           String sMobilePhone, boolean canSaveCard, ProductCheckoutManager.PRODUCT orderType);

    public abstract void payByBrainTree(IPayMethodObserver payoberver, boolean isEmailRew, String referenceOrderId, PaymentMethodNonce nonce, ProductCheckoutManager.PRODUCT orderType, ProductCheckoutManager.PAYMENTMETHOD paymentmethod);


   /**
    * There is no null check, so a null operator throws NullPointerException back to the caller.
    */
   protected static void checkout(IPayMethodObserver payoberver, IProductOperator productOperators) {
        productOperators.checkout(payoberver);
    }

    /**
     *  pay by paypal.
     * @param payoberver  call back Observer
     * @param url  url to load
     */
    public  void payByPaypal(final IPayMethodObserver payoberver, String url){
       // The observer is optional, and each observer call in this method is guarded, so passing
       // null still performs the request but notifies no one.
       if(payoberver != null){
           payoberver.processPreExecute();
       }
        JallaTorAPI api = JallaTorAPI.getsInstance();
        api.getContentFromUrl(url, new JallaTorAPI.APICallBack(){
            @Override
            public void onSuccess(JSONObject result) {
             try {

           if(payoberver != null){
               payoberver.processSucceededResult(result);
            }
          }catch (Exception e){
            AppLogger.sendExceptionToGA(e);
          }
        }

            @Override
            public void onFailed(JSONObject result) {
                // The checkout-clicked flag is cleared only when the server answered with a
                // "result" field and neither error marker is present. For example,
                // {"result":false} clears it, while a response carrying the network-error key
                // leaves it set.
                if(result != null && result.has("result")
                        && !result.has(HttpHelper.KEY_NETWORK_ERROR)
                        && !result.has(HttpHelper.KEY_FRSERVER_ERROR)) {
                    SavedOrderManager.setCheckoutClicked(false);
                }
                // A null result goes to processNullResult, and a false "result" goes to
                // processFailedResult. A true "result" notifies nothing. If "result" is missing or
                // not a boolean, getBoolean throws, the exception is logged, and no observer
                // method runs.
                try{
                    if(result == null && payoberver != null){
                        payoberver.processNullResult();
                    }else if(!result.getBoolean("result") && payoberver != null){
                        payoberver.processFailedResult(result);
                    }
                }catch (Exception e){
                    AppLogger.sendExceptionToGA(e);
                }
            }
        });

    }

    /**
     * A strategy for one product's checkout: each implementation builds and sends the request and
     * reports progress through the given observer.
     */
    public interface IProductOperator {
        void checkout(IPayMethodObserver payoberver);
    }

    /**
     * The CVV is sent only outside the US and only if it is non-null. When isEmailRew is true, the
     * card number, expiry and remember flag are all left out. A card number containing the "•"
     * mask character also carries the account's recharge agreement id, whatever shouldRemember is.
     * Example: shouldRemember false with "•••• 1234" yields remembered_for_user "0" plus
     * recharge_agreement_id.
     */
    protected static HashMap<String, String> getBaseCCParamters(String sPayMethod, String sCvv2,boolean isEmailRew
                    , String sCreditCardNumber, String sExpDate, boolean shouldRemember){
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                params.put("rdoPaymentOption", sPayMethod);
                params.put("email", Account.getEmail());
                if(!RegionConfig.isUS())
                {
                    if (sCvv2 != null) {
                        params.put("cc_cvv2", sCvv2);
                    }
                }

                if(!isEmailRew) {
                    params.put("cc_num", sCreditCardNumber);
                    params.put("cc_exp", sExpDate);

                    if (shouldRemember) {
                        params.put("remembered_for_user", "1");
                            if(sCreditCardNumber.contains("•")){
                                params.put("recharge_agreement_id", Account.getRechargeAgreementId());
                            }
                    } else {
                        params.put("remembered_for_user", "0");
                        if(sCreditCardNumber.contains("•")){
                            params.put("recharge_agreement_id", Account.getRechargeAgreementId());
                        }
                    }
                }

                // The browser headers are added as a pair, and only when both the accept header
                // and the user agent are available.
                if(BrowserInfo.getBrowserInfoAcceptHeader() != null && BrowserInfo.getBrowserInfoUserAgent() != null){
                    params.put("barclay_browser_acceptHeader",BrowserInfo.getBrowserInfoAcceptHeader());
                    params.put("barclay_browser_userAgent",BrowserInfo.getBrowserInfoUserAgent());
                }
            }catch(Exception e){
                // If anything throws, such as a null card number reaching contains, the partly
                // filled map is still returned.
                AppLogger.sendExceptionToGA(e);
            }

            return params;

        }

    /**
     * The bank account number travels under the cc_num key, remembered_for_user is always "1", and
     * the recharge id is passed through as given.
     */
    protected static HashMap<String, String> getBaseELVParamters(String sPayMethod, String sAccountHolderName, String sbankAccountNumber,
                                                                 String sbankLocation, String sbankLocationId, String sbankName, String sRechareid){
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            params.put("rdoPaymentOption", sPayMethod);
            params.put("email", Account.getEmail());

            params.put("elv_accountHolderName", sAccountHolderName);
            params.put("cc_num", sbankAccountNumber);
            params.put("elv_bankLocation", sbankLocation);
            params.put("elv_bankLocationId", sbankLocationId);
            params.put("elv_bankName", sbankName);


            params.put("remembered_for_user", "1");
            params.put("recharge_agreement_id", sRechareid);

        }catch(Exception e) {
          AppLogger.sendExceptionToGA(e);
        }
        return params;
    }
}
