/*
 * Builds and posts the checkout request for an upsell order, with one nested operator class per
 * payment method. Each public payBy method wraps its arguments in the matching operator and passes
 * it, with the observer, to the inherited checkout. The shared UpsellCartCheckOut.checkout asks
 * the subclass for its payment fields, adds the cart id, the finalize flag and the product's cart
 * JSON file, and sends them through JallaTorAPI.checkoutUpsell. The caller learns the outcome only
 * through the IPayMethodObserver callbacks, and the cart file is deleted after a successful post.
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
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class UpsellCheckoutFactory extends CheckoutFactory {
	/**
	 * Holds what every upsell payment shares: the order being paid onto, the repeat-payment flag
	 * and the product whose cart file is uploaded. Subclasses supply only the method-specific form
	 * fields.
	 */
	private static abstract class UpsellCartCheckOut implements IProductOperator{
		String originalOrderId;
		boolean payAgain;
		/**
		 * The constructor overwrites this default with the caller's value, null included.
		 */
		ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.UPSELL_FRAME_4x6;
		public UpsellCartCheckOut(String origOrderId, boolean payAgain, ProductCheckoutManager.PRODUCT product){
			originalOrderId = origOrderId;
			this.payAgain = payAgain;
			this.product = product;
		}
		/**
		 * Returns the payment-method form fields; checkout treats a null return as an empty map.
		 */
		public abstract HashMap<String, String> getPayMethodFields();
		
		/**
		 * Runs synchronously up to the network call, and the result arrives later through the API
		 * callback. Any exception while building or queuing the request is only logged, so the
		 * observer may get processPreExecute without any result callback.
		 */
		public void checkout(final IPayMethodObserver _observer) {
			try {
				if (_observer != null) {
					// The observer hears of the checkout before any fields are built.
					_observer.processPreExecute();
				}
				
				HashMap<String, String> mpPostParamters = getPayMethodFields();
				if(mpPostParamters == null){
					mpPostParamters = new HashMap<String, String>();
				}
				final String guid = Cart.getInstance().getGuid();
				
				// Written after the subclass fields, so it replaces any cartID key they contain.
				mpPostParamters.put("cartID", guid);
		
				// Finalization is deferred ("0") only when MyDeals is on and more than one upsell
				// product exists. For example, MyDeals on with 3 products gives "0", while 1
				// product, or MyDeals off, gives "1".
				if(UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().getUpsellProducts().size() > 1){
					mpPostParamters.put("real_finalize_order", "0");
				}else{
					mpPostParamters.put("real_finalize_order", "1");
				}
		
				// Pass the 'guid' variable and create a filename to attach to the cart
				final File JSONCartFile = new File(Cart.getInstance().toJSONFilePath(product));
				// Nothing is posted unless the product's cart file exists. Without it the
				// observer gets a failure callback.
				if(JSONCartFile.exists()){
					// The upload name is the cart guid plus .json, matching the cartID sent with
					// it.
					mpPostParamters.put("fileName", guid + ".json");
					
					HashMap<String, File> mpPostFilesParamters = new HashMap<String, File>();
					mpPostFilesParamters.put("Filedata", JSONCartFile);
					
					// Set before the request goes out, so it stays true whether the post succeeds
					// or fails.
					SavedOrderManager.setCheckoutClicked(true);
					// Placing the order with the cart file
					JallaTorAPI.getsInstance().checkoutUpsell(mpPostParamters,mpPostFilesParamters, new JallaTorAPI.APICallBack() {
						@Override
						public void onSuccess(JSONObject jsonObj) {
							// The cart file is removed only on success, so after a failure the
							// same file is still there for another attempt.
							JSONCartFile.delete();
							if (_observer != null){
								_observer.processSucceededResult(jsonObj);
							}
						}
						@Override
						public void onFailed(JSONObject jsonObj) {
							if (_observer != null) {
								// A failure gives the observer two callbacks in this order:
								// processNullResult, then processFailedResult.
								_observer.processNullResult();
								_observer.processFailedResult(jsonObj);
							}
						}
					});
				} else if (_observer != null) {
					// A missing cart file is reported as a failure with an empty JSON object, and
					// processNullResult is not called.
					_observer.processFailedResult(new JSONObject());
				}
			}
			catch (Exception e) {
				ErrorLog.error(e.toString());
			}
		}
	}
	/**
	 * Card payment: the base card fields come from the inherited getBaseCCParamters, and the
	 * original order and the repeat-payment flag are added to them.
	 */
	private static class CreditCardUpsellCartCheckout extends UpsellCartCheckOut {
		String sPayMethod;
		String sCreditCardNumber;
		String sExpDate;
		String sCvv2;
		boolean shouldRemember;
		boolean isZeroBalance;
		public CreditCardUpsellCartCheckout(String origOrderId, String sPayMethod, String sCreditCardNumber, String sExpDate,
                                            String sCvv2,
                                            boolean shouldRemember, boolean isZeroBalance, boolean payAgain, ProductCheckoutManager.PRODUCT product){
			super(origOrderId, payAgain, product);
			this.sPayMethod = sPayMethod;
			this.sCreditCardNumber = sCreditCardNumber;
			this.sExpDate = sExpDate;
			this.sCvv2 = sCvv2;
			this.shouldRemember = shouldRemember;
			this.isZeroBalance = isZeroBalance;
		}
		@Override
		public HashMap<String, String> getPayMethodFields() {
			// If the base call throws, this empty map is returned after the error is reported.
			HashMap<String, String> mpPostParamters = new HashMap<String, String>();
			try {
				mpPostParamters = getBaseCCParamters(sPayMethod, sCvv2,
						isZeroBalance, sCreditCardNumber,
						sExpDate, shouldRemember);
				mpPostParamters.put("orig_order", originalOrderId);
				mpPostParamters.put("pay_again", payAgain?"1":"0");
			} catch (Exception e) {
				ErrorLog.sendExceptionToGA(e);
			}
			return mpPostParamters;
		}
	}
	/**
	 * Wallet payment built on the card path. The superclass gets the fixed method "gw", no CVV and
	 * remember set to false, and this class adds the two wallet fields.
	 */
	private static class GWUpsellCartCheckout extends CreditCardUpsellCartCheckout {
		String sWalletAcount;
		String sWalletPaymentDescription;
		public GWUpsellCartCheckout(String origId,
				String paymentMethodId, String expMonth, String walletAcount,
				String walletPaymentDescription, boolean isZeroBalance, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
			super(origId, "gw", paymentMethodId, expMonth, null, false, isZeroBalance, payAgain, product);
			sWalletAcount = walletAcount;
			sWalletPaymentDescription = walletPaymentDescription;
			
		}
		@Override
		public HashMap<String, String> getPayMethodFields() {
			// Starts from the card fields, so orig_order and pay_again are already present.
			HashMap<String, String> params = super.getPayMethodFields();
			try {
				params.put("google_wallet_account", sWalletAcount);
				params.put("google_wallet_description", sWalletPaymentDescription);
			} catch (Exception e) {
				// If the card step returned null, the put throws, the error is reported and null
				// is returned, which checkout then replaces with an empty map.
				ErrorLog.sendExceptionToGA(e);
			}
			return params;
		}
	}
	/**
	 * Bank debit payment that passes the bank details unchanged to the inherited
	 * getBaseELVParamters.
	 */
	private static class ELVUpsellCartCheckout extends UpsellCartCheckOut {
		public ELVUpsellCartCheckout(String origOrderId,
				String accountHolderName, String bankAccountNumber, String bankLocation, 
				String bankLocationId, String bankName, String rechargeId, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
			super(origOrderId, payAgain, product);
			saccountHolderName = accountHolderName;
			sbankAccountNumber = bankAccountNumber;
			sbankLocation = bankLocation;
			sbankLocationId = bankLocationId;
			sbankName = bankName;
			sRechareid = rechargeId;
			this.payAgain = payAgain;
			// A null recharge id is sent as an empty string.
			if(sRechareid == null){
				sRechareid = "";
			}
		}
		/**
		 * This initializer runs after the super call and before the constructor body, so the
		 * method is "elv" by the time fields are built.
		 */
		String sPayMethod = "elv";
		String saccountHolderName;
		String sbankAccountNumber;
		String sbankLocation;
		String sbankLocationId;
		String sbankName;
		String sRechareid;
		@Override
		public HashMap<String, String> getPayMethodFields() {
			HashMap<String, String> mpPostParamters = new HashMap<String, String>();
			try{
				mpPostParamters = getBaseELVParamters(sPayMethod, saccountHolderName, sbankAccountNumber, 
		    			sbankLocation, sbankLocationId, sbankName, sRechareid);
				mpPostParamters.put("pay_again", payAgain?"1":"0");
				mpPostParamters.put("orig_order", originalOrderId);
			} catch (Exception e) {
				ErrorLog.sendExceptionToGA(e);
			}
			return mpPostParamters;
		}
		
	}
	

	/**
	 * Android Pay payment, which is always sent as a repeat payment because its constructor passes
	 * true for payAgain.
	 */
	private static class AndroidPayNormalCartCheckout extends UpsellCartCheckOut{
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
			HashMap<String, String> mpPostParamters = new HashMap<String, String>();
			try{
				mpPostParamters.put("orig_order", originalOrderId);
				mpPostParamters.put("pay_again", payAgain?"1":"0");
				mpPostParamters.put("rdoPaymentOption", "androidPay");
				
				mpPostParamters.put("paymentData", paymentData);
				// to_stage_pay is "FALSE" only when StagePayConfig.mode is exactly 1; any other
				// mode sends "TRUE".
				if(StagePayConfig.mode == 1){
					mpPostParamters.put("to_stage_pay", "FALSE");
				}else{
					mpPostParamters.put("to_stage_pay", "TRUE");
				}
			} catch (Exception e) {
				ErrorLog.sendExceptionToGA(e);
			}
			return mpPostParamters;
			
		}
	}
	/**
	 * Braintree payment, also always sent with pay_again "1", where the nonce carries the
	 * tokenized payment.
	 */
	private static class BrainTreeNormalCartCheckout extends UpsellCartCheckOut{
		boolean isZeroBalance;
		PaymentMethodNonce nonce;
		String  referenceOrderId;
		ProductCheckoutManager.PAYMENTMETHOD paymentmethod;
		public BrainTreeNormalCartCheckout(boolean isZeroBalance, String referenceOrderId, PaymentMethodNonce nonce, ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
			super(referenceOrderId, true, product);
			this.isZeroBalance = isZeroBalance;
			this.referenceOrderId = referenceOrderId;
			this.nonce = nonce;
			this.paymentmethod = paymentmethod;
		}
		
		@Override
		public HashMap<String, String> getPayMethodFields() {
			HashMap<String, String> mpPostParamters = new HashMap<String, String>();
			try{
				mpPostParamters.put("orig_order", originalOrderId);
				mpPostParamters.put("pay_again", payAgain?"1":"0");
				mpPostParamters.put("rdoPaymentOption", "bt");
				
				// With a null nonce only the three base fields are sent, with no payment_nonce or
				// nonceOption.
				if (null != nonce) {
					mpPostParamters.put("payment_nonce", nonce.getNonce());
					String nonceOption = null;
					// The nonce's concrete type picks the nonceOption code; any other nonce type
					// leaves it null and the field is left out.
					if (nonce instanceof GooglePaymentCardNonce){
						nonceOption = "GPAY";
					}
					else if (nonce instanceof SamsungPayNonce){
						nonceOption = "SAMS";
					}
					else if (nonce instanceof PayPalAccountNonce){
						nonceOption = "OTCH";
					}
					if (!TextUtils.isEmpty(nonceOption)){
						mpPostParamters.put("nonceOption", nonceOption);
					}
				}
			} catch (Exception e) {
				ErrorLog.sendExceptionToGA(e);
			}
			return mpPostParamters;
			
		}
	}
	
	@Override
	public void payByCreditCard(IPayMethodObserver observer, String methodId,
			String acctNumber, String acctExp, String acctCvv,
			boolean shouldRemember, boolean zeroBalance, String referenceOrderId, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
		// The payBy methods build no fields themselves; each wraps its arguments in the matching
		// operator and passes it to the inherited checkout.
		checkout(observer, new CreditCardUpsellCartCheckout(referenceOrderId, methodId, acctNumber, acctExp, acctCvv,
                shouldRemember, zeroBalance, payAgain, product));
	}
	@Override
	public void payByGoogleWallet(IPayMethodObserver observer,
			 String sPayMethod, String paymentMethodId,
			String walletAcount, String walletPaymentDescription, boolean isZeroBalance, String referenceOrderId, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
		checkout(observer, new GWUpsellCartCheckout(referenceOrderId, sPayMethod, paymentMethodId, walletAcount,
				walletPaymentDescription, isZeroBalance, payAgain, product));
	}
	@Override
	public void payByELV(IPayMethodObserver observer, String accountHolderName,
			String bankAccountNumber, String bankLocation, String bankLocationId,
			String bankName, String rechargeId, String referenceOrderId, boolean payAgain, ProductCheckoutManager.PRODUCT product) {
		checkout(observer, new ELVUpsellCartCheckout(referenceOrderId, accountHolderName, bankAccountNumber, bankLocation, bankLocationId, bankName, rechargeId, payAgain, product));
	}
	@Override
	public void payByAndroidPay(IPayMethodObserver observer,
			boolean isZeroBalance, String referenceOrderId, String paymentData, ProductCheckoutManager.PRODUCT product) {
		checkout(observer, new AndroidPayNormalCartCheckout(isZeroBalance, referenceOrderId, paymentData, product));
		
	}
	@Override
	public void payByBrainTree(IPayMethodObserver observer,
			boolean isZeroBalance, String referenceOrderId, PaymentMethodNonce nonce, ProductCheckoutManager.PRODUCT product, ProductCheckoutManager.PAYMENTMETHOD paymentmethod) {
		checkout(observer, new BrainTreeNormalCartCheckout(isZeroBalance, referenceOrderId, nonce, product, paymentmethod));
		
	}
	
}
