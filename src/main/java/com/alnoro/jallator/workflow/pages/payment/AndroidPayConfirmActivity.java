/*
 * Hosts the wallet confirmation step of checkout. onCreate copies the order summary, product,
 * checkout way, original order id and upsell flag out of the launch extras, then puts an
 * AndroidPayConfirmFragment into R.id.frag. The fragment reads these values back through
 * getProduct, getCheckOut and getOriginalOrderId when it pays. The checkout it uses reports back
 * through processPreExecute and the process*Result callbacks, which hand over to the base
 * activity's dialog and payment outcome handlers. Activity results with wallet request codes are
 * passed down to the fragment, which holds the wallet state, and onResume and onPause pair the
 * promo receiver registration.
 */
package com.alnoro.jallator.workflow.pages.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.utilities.networking.PromoOverlayLogger;
import com.alnoro.jallator.utilities.networking.PromoOverlayController;
import com.alnoro.jallator.workflow.pages.account.AccountCallbacks;
import com.alnoro.jallator.workflow.pages.addressbook.ManageAddressActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.zalrolix.fptiles.ww.R;

import java.io.Serializable;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Confirmation screen for a wallet payment. It hosts AndroidPayConfirmFragment and routes wallet
 * request codes to it. Of the payment listener callbacks, only onPaymentSuccess does
 * anything here.
 */
public class AndroidPayConfirmActivity extends BasePaymentActivity implements AccountCallbacks.PaymentListener, IPayMethodObserver {

    /**
     * Assigned in onCreate, which runs before any resume, so onResume and the result routing use
     * it without a null check.
     */
    AndroidPayConfirmFragment fragment = null;
    // The payment.sub checkout the fragment pays through: cart and checkout way of the launch intent.
    private ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.NORMAL_CART;
    /**
     * As with product, the default NORMAL stays when the launch extras lack
     * INTENT_PARAM_CHECKOUT_WAY, and both values are forwarded unchanged to the upsell cart page.
     */
    private ProductCheckoutManager.CHECKOUT checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
    /**
     * This never changes. It is passed to processPaymentResult as the method that completed the
     * payment.
     */
    private CheckoutFactory.PaymentMethod _payMethod = CheckoutFactory.PaymentMethod.ANDROID_PAY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing intent, or one without extras, skips all parsing, so the defaults above and
        // whatever orderSummary and originalOrderId already hold are kept.
        Bundle bundle = intent != null ? intent.getExtras() : null;
        if (bundle != null) {
            // Lets the Serializable extras (CartOrderInfo, PRODUCT, CHECKOUT) unmarshal with the
            // app's own class loader.
            bundle.setClassLoader(this.getClass().getClassLoader());
            // Order information
            Serializable order = bundle.getSerializable("OrderSummary");
            if (order != null) {
                // Each Serializable extra is cast only when present, so an absent key leaves its
                // field unchanged, while a value of another type would throw ClassCastException
                // here.
                orderSummary = (CartOrderInfo) order;
            }

            Serializable product = bundle.getSerializable("INTENT_PARAM_PRODUCT");
            if (product != null) {
                this.product = (ProductCheckoutManager.PRODUCT) product;
            }
            // Unlike the other extras this is assigned whether or not the key exists, so a missing
            // key sets originalOrderId to null.
            originalOrderId = bundle.getString("INTENT_PARAM_ORDER_ID");

            Serializable bundleObj = bundle.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
            if (bundleObj != null) {
                checkout = (ProductCheckoutManager.CHECKOUT) bundleObj;
            }

            // Defaults to false when the key is absent.
            upsellProceededAsNewOrder = bundle.getBoolean("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", false);

        }
        setContentView(R.layout.activity_android_pay_confirm);
        fragment = new AndroidPayConfirmFragment();
        // The commit runs asynchronously, so the fragment's onCreate, which reads the launch
        // intent on its own, happens after this method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.frag, fragment).commit();
        return;
    }
	

	/**
	 * These accessors are read by AndroidPayConfirmFragment.pay to choose the checkout and fill
	 * payByAndroidPay.
	 */
	public ProductCheckoutManager.PRODUCT getProduct(){
		return product;
	}
	public ProductCheckoutManager.CHECKOUT getCheckOut(){
		return checkout;
	}
	public String getOriginalOrderId(){
		return originalOrderId;
	}

    @Override
    protected void onResume() {
        // Tracking failures are caught and printed, so they never stop the promo overlay, the
        // receiver registration or super.onResume below.
        try {
            TrackerHelper.sendTaplyticsView(this, "CreateOrder-ShoppingCart");

            // The "TrackedShoppingCart" entry makes this view fire once per PromoOverlayLogger lifetime. The
            // other two tracking calls run on every resume.
            if(PromoOverlayLogger.getInstance().getValue("TrackedShoppingCart") == null){
                TrackerHelper.sendTaplyticsView(this, "CreateOrder-ShoppingCart-CartGUID-Only");
                PromoOverlayLogger.getInstance().putValue("TrackedShoppingCart", "true");
            }

            TrackerHelper.sendEvent(this, "Upsell", "CreateOrder-ShoppingCart", "CartGUID-Only", 1L);

        }catch(Exception e){
            e.printStackTrace();
        }

        PromoOverlayController.getInstance().showPromoOverlayDialog(this);
        registerPromoReceiver();
        super.onResume();
        // The new-user flag is read from the launch intent again and pushed to the fragment on
        // every resume.
        fragment.setNewUserFlag(isNewUser());
    }

    @Override
    protected void onPause() {

        // Pairs with registerPromoReceiver in onResume.
        unregisterPromoReceiver();

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Up button behaves like Back; other items return false, so they are not
        // consumed here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onPaymentSuccess(JSONObject result, String payMethod) {
        // The payMethod string is passed on as is, while _payMethod fixes ANDROID_PAY as the
        // method that completed the payment.
        processPaymentResult(result, payMethod, _payMethod);
        return;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    private static final int REQUEST_CODE_ANDROID_PAY_SDK = 998;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 998 stop here and reach neither the fragment nor
        // super.onActivityResult; every other code goes through onWalletActivityResult.
        if (requestCode != REQUEST_CODE_ANDROID_PAY_SDK) {
            onWalletActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onWalletActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1000, 1003 and 1004 match cases in AndroidPayConfirmFragment.onActivityResult,
        // while 201 and 1001 are forwarded too but only make the fragment hide its progress
        // dialog. Any other code goes to the base activity.
        if (requestCode != 201 && requestCode != 1000 && requestCode != 1001
                && requestCode != 1003 && requestCode != 1004) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // wallet request codes are handled by the wallet fragment
            getWalletFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    private Fragment getWalletFragment() {
        return fragment;
    }

    private ManageAddressActivity.Mode getMode() {
        ManageAddressActivity.Mode mode = ManageAddressActivity.Mode.ACTION_NORMAL;
        try {
            Intent intent = getIntent();
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(ManageAddressActivity.actionNormal)) {
                    mode = ManageAddressActivity.Mode.ACTION_NORMAL;
                } else if (intent.getAction().equals(ManageAddressActivity.actionDuplicate)) {
                    mode = ManageAddressActivity.Mode.ACTION_DUPLICATE;
                } else if (intent.getAction().equals(ManageAddressActivity.actionEditAddress)) {
                    mode = ManageAddressActivity.Mode.ACTION_EDITADDRESS;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugLog.d(ShoppingCartActivity.class.getSimpleName(), "Mode = " + mode.name());
        return mode;
    }

    private boolean isNewUser() {
        boolean isNewUser = false;
        try {
            Intent intent = getIntent();
            if (intent != null) {
                // Any exception while reading the extra is printed and leaves the default false.
                isNewUser = intent.getBooleanExtra("isNewUser", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugLog.d(ShoppingCartActivity.class.getSimpleName(), "isNewUser = " + isNewUser);
        return isNewUser;
    }

    final public void gotoUpsellShoppingCartPage() {
        Intent intent = new Intent(this, UpsellShoppingCartActivity.class);

        // The upsell page gets the same product, order id and checkout way this activity was
        // launched with, plus paymentMethod.
        intent.putExtra("INTENT_PARAM_PRODUCT", product);
        intent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkout);
        intent.putExtra("PayMethod", paymentMethod);

        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing upsell cart instance
        // instead of stacking another one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Results of the payment.sub checkout go to the payment callbacks of the base activity.
     */
    @Override
    public void processPreExecute() {
        // Shows the base activity's submitting dialog before the checkout submits.
        showSubmittingDialog();
    }
    @Override
    public void processSucceededResult(JSONObject result) {
        // Success is reported with _payMethod, so ANDROID_PAY is always recorded as the completed
        // method.
        onPaymentCompleted(result, _payMethod);
    }
    @Override
    public void processFailedResult(JSONObject result) {
        onPaymentError(result);
    }
    @Override
    public void processNullResult() {
        // A null result is treated as a network failure rather than a payment error.
        onPaymentNetworkError();
    }

    @Override
    public void onObservableUpdate(Observable observable, Object data) {
        
    }
    @Override
    public void onPaymentFinished() {
        
    }
    @Override
    public void onPaymentRetryNeeded() {
        
    }
    @Override
    public void onPaymentCancelled() {
        
    }
    @Override
    public void onPaymentResponse(JSONObject result) {
        
    }
    @Override
    public void completePayment(JSONObject result, CheckoutFactory.PaymentMethod paymentType) {

    }
    @Override
    public void goToOrderConfirmAfterUpsell() {

    }
    @Override
    public void onOrderPlaced() {

    }

}
