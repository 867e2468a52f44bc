/*
 * Shows the shopping cart inside a ShoppingCartFragment, but first checks that the cart has a
 * shipping address. onCreate sets up the action bar and reads the intent extra. It then either
 * finishes, when the address check opened the address form, or attaches the fragment and reports
 * the cart count to the server. onStart and the address picker callbacks call refreshCart, which
 * passes a state change to the fragment. Most payment hooks from BasePaymentActivity are empty
 * here. submitCreditCardPayment shows a progress dialog and starts card checkout through
 * CheckoutFactory, and onPaymentSuccess picks a payment type code before processPaymentResult.
 */
package com.alnoro.jallator.workflow.pages.shoppingcart;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jallator.shippingaddress.AddressManager;
import com.jallator.shippingaddress.ShippingAddressActions;
import com.jallator.shippingaddress.ShippingAddressListener;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.ExperimentConfig;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.AnalyticsTracker.CheckoutStep;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.utilities.networking.PromoOverlayLogger;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.account.ErrorDialogFragment;
import com.alnoro.jallator.workflow.pages.payment.BasePaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CartType;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CheckoutType;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.flow.UpsellFlow;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.DealsManager;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

import java.util.Observable;

import org.json.JSONObject;

/**
 * Displays the contents of the shopping cart.
 */
public class ShoppingCartActivity extends BasePaymentActivity implements ErrorDialogFragment.DialogActionListener {
  private ActionBar actionBar;
  private boolean isNewUser = false;
  /**
   * Stays null until onCreate passes the address check. refreshCart catches the exception that a
   * null value would raise.
   */
  ShoppingCartFragment cartFragment = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ExperimentConfig.getInstance().reset();
    setContentView(R.layout.activity_shoppingcart);

    LocaleManager.sharedManager().initLocale();
    ActivityNavigator.CommonSetActionbarIcon(this);

    actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    setTitle(R.string.shopping_cart);

    DeveloperPreferences.cachePreLoadList();
    DealsManager.cachePreLoadList();

    Intent intent = getIntent();
    // isNewUser keeps false when there is no intent or the extra is absent.
    if (intent != null) {
      isNewUser = intent.getBooleanExtra("isNewUser", false);
    }

    // A true result means the new-address form was opened, so this screen closes and the fragment
    // is never created. A false result also covers the case where the cart was just given the
    // selected address.
    if (ensureValidAddress()) {
      finish();
      return;
    }

    cartFragment = new ShoppingCartFragment();
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction ft = fragmentManager.beginTransaction();
    // commit schedules the transaction rather than running it at once, so the fragment's views may
    // not exist right after this line.
    ft.replace(R.id.frag, cartFragment).commit();

    AnalyticsTracker.getInstance().trackMarketCollectScreen(CheckoutStep.INDEX_SHOPPINGCART);

    //when user enter shopping cart page
    String orderId = Cart.getInstance().getOrderId();
    // Sends the current cart count with the "shopping_cart" source. Both callbacks only log, and
    // they log an empty string when the response is null.
    ServerApi.getsInstance().getSelectPhotoNumbers(Cart.getInstance().getCount(), "shopping_cart", new ServerApi.ApiCallback() {
      @Override public void onSuccess(JSONObject result) {
        ScreenLog.debug("trackGetSelectPhotoNumbers-onSuccess", result != null ? result.toString() : "");
      }

      @Override public void onError(JSONObject error) {
        ScreenLog.debug("trackGetSelectPhotoNumbers-onFailed", error != null ? error.toString() : "");
      }
    });
  }

  /**
   * Does nothing and returns false when the cart already has a valid address. Otherwise, if the
   * address book has no selected address, it opens the address form and returns true, and the
   * caller must finish. If there is a selected address, it is copied into the cart without a
   * validity check, and the method returns false. For example, with a null cart address and
   * selected address A, the cart gets A and the result is false. Each tracking call is wrapped so
   * that a failure there cannot stop the address logic.
   */
  private boolean ensureValidAddress() {
    if (Cart.getInstance().getShippingAddress() == null || !Cart.getInstance().getShippingAddress().isValid()) {
      try {
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty address",
                "Enter", ServerUrls.getInstallID(), Long.valueOf(1), true);
      } catch (Exception e) {}

      if (Account.getAddressBook().getSelectedAddress() == null) {
        Account.getAddressBook().showAddressForm(this);
        try {
          TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty address",
                  "Jump to New Address", ServerUrls.getInstallID(), Long.valueOf(1), true);
        } catch (Exception e) {}

        return true;
      } else {
        Cart.getInstance().setShippingAddress(Account.getAddressBook().getSelectedAddress());

        try {
          TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty address",
                  "Get selected address: " + Account.getAddressBook().getSelectedAddress().toString(), ServerUrls.getInstallID(), Long.valueOf(1), true);
        } catch (Exception e) {}
      }
    }

    return false;
  }

  @Override
  protected void onStart() {
    super.onStart();
    com.alnoro.jallator.analytics.AnalyticsTracker.shoppingCartScreenDisplayed(com.alnoro.jallator.analytics.AnalyticsTracker.getSource());
    // The cart is refreshed on every start, including a return from another activity.
    refreshCart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    com.alnoro.jallator.analytics.AnalyticsTracker.shoppingCartScreenHidden();
  }

  /**
   * Hands the selected shipping address to the deals upsell before the base handling.
   */
  @Override
  public void onPaymentCompleted(JSONObject result, PaymentMethod method) {
    // Closes the dialog opened by submitCreditCardPayment before handing the address on.
    dismissProgressDialog();
    // Only a logged-in account passes its selected address, and a null address is skipped.
    if (Account.hasLogin()) {
      ShippingAddress address = Account.getAddressBook().getSelectedAddress();
      if (address != null) {
        MyDealsUpsellManager.getInstance().setShippingAddress(address);
      }
    }
    super.onPaymentCompleted(result, method);
  }

  @Override
  public void onDismissRequested(DialogFragment fragment) {
    fragment.dismiss();
  }

  public void refreshCart() {
    try {
      // Any exception, including one from a null cartFragment, is reported through AppLogger
      // instead of propagating.
      cartFragment.onStateChanged(false);
    } catch (Exception ex) {
      AppLogger.sendExceptionToGA(ex);
    }
  }

  public void showShippingAddressPicker() {

    // Users who are not returning users go back instead of seeing the picker. Returning users get
    // the picker preset to the address book's selected id, or to null when nothing is selected.
    if (!Account.isReturningUser()) {
      onBackPressed();
    } else {
      String addressId = null;
      if (Account.getAddressBook().getSelectedAddress() != null) {
        addressId = Account.getAddressBook().getSelectedAddress().id;
      }
      AddressManager.getInstance().showAddressPicker(this, addressId, true,
              createShippingAddressCallback());
    }
  }

  private ShippingAddressListener createShippingAddressCallback() {
    return new ShippingAddressListener() {
      @Override
      public ShippingAddressActions getAddressActions() {
        // Extra actions are offered only when deals are ready and the region is the US; otherwise
        // null is returned. Continue shopping starts the upsell flow when the group is a deals
        // group, and goes home otherwise. The secondary action does nothing.
        return DealsManager.getInstance().isDealsReady()
                && RegionHelper.isUS() ? new ShippingAddressActions() {
          @Override
          public void onContinueShopping() {
            if (DeeplinkUtils.isDeals(MyDealsUpsellManager.getInstance().getGroup())) {
              UpsellFlow.getInstance().startUpsellFromCart(ShoppingCartActivity.this);
            } else {
              SelfServiceOrderHelper.getInstance().navigateToHome(ShoppingCartActivity.this);
            }
          }

          @Override
          public void onSecondaryAction() {
          }
        } : null;
      }

      @Override
      public void onAddressSelected(final ShippingAddress address) {
        // Selecting and creating an address run the same steps in the same order. The address is
        // stored in the cart and marked as selected in the address book, then the picker closes,
        // and then the fragment's address and the cart are refreshed.
        Cart.getInstance().setShippingAddress(address);
        Account.getAddressBook().setSelectedAddressId(address.id);
        AddressManager.getInstance().dismissAddressPicker(ShoppingCartActivity.this);
        cartFragment.refreshShippingAddress();
        refreshCart();
      }

      @Override
      public void onAddressCreated(final ShippingAddress address) {
        Cart.getInstance().setShippingAddress(address);
        Account.getAddressBook().setSelectedAddressId(address.id);
        AddressManager.getInstance().dismissAddressPicker(ShoppingCartActivity.this);
        cartFragment.refreshShippingAddress();
        refreshCart();
      }
    };
  }

  @Override
  public void completePayment(JSONObject paymentData, PaymentMethod paymentMethod) {

  }

  public CheckoutType getPaymentFlow() {
    return paymentFlow;
  }

  /**
   * The checkout token is the originalOrderId field from the base class, and the cart data below
   * is its orderSummary.
   */
  public String getCheckoutToken() {
    return originalOrderId;
  }

  public CartType getCartType() {
    return cartType;
  }

  public CartOrderInfo getCartData() {
    return orderSummary;
  }

  /**
   * Tracks the shopping cart screen and may show a promo overlay.
   */
  @Override
  protected void onResume() {
    // A tracking failure is only printed, so the promo check and super.onResume still run.
    try {
      TrackerHelper.sendTaplyticsView(this,
              "CreateOrder-ShoppingCart");

      TrackerHelper.sendView(this, "and_shopping_cart");
      TrackerHelper.sendView(this, "com_shopping_cart");

      // tracking view cart guid only once in shopping cart
      if (PromoOverlayLogger.getInstance().getValue("TrackedShoppingCart") == null) {
        TrackerHelper.sendTaplyticsView(this,
                "CreateOrder-ShoppingCart-CartGUID-Only");
        PromoOverlayLogger.getInstance().putValue("TrackedShoppingCart",
                "true");
      }

      TrackerHelper.sendEvent(this, "Upsell",
              "CreateOrder-ShoppingCart", "CartGUID-Only",
              Long.valueOf(1));
      // This sends a server enter_screen event on each resume.
      this.trackEnterScreen();
    } catch (Exception e) {
      e.printStackTrace();
    }
    PromoOverlayManager.getInstance().maybeShowPromo(this);

    super.onResume();
  }

  @Override
  protected void onPause() {
    // Pausing closes any progress dialog, so it is not left over the screen.
    dismissProgressDialog();
    super.onPause();
  }

  @Override
  public void onObservableUpdate(final Observable observable, final Object data) {
    // NOOP
  }

  @Override
  public void onBackPressed() {
    // The upsell is refreshed before the base back handling, and the analytics tap event is sent
    // after it.
    UpsellFlow.getInstance().refreshUpsell();
    super.onBackPressed();

    // Track!
    com.alnoro.jallator.analytics.AnalyticsTracker.shoppingCartScreenBackButtonTapped();
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    addHelpMenuItem(menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Returns true if the user wants to go back
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Home calls both onBackPressed and finish. Item 10001 shows the help sheet, but that branch
    // still returns false.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      finish();
      return true;

    } else if (item.getItemId() == 10001) {
      showDefaultHelpSheet();

    }

    return false;
  }

  @Override
  public void onPaymentRetryNeeded() {

  }

  @Override
  public void onPaymentResponse(final JSONObject paymentData) {
    // NOOP
  }

  @Override
  public void onPaymentCancelled() {

  }

  @Override
  public void onPaymentSuccess(JSONObject paymentData, String paymentType) {
    // The caller's paymentType is replaced only while payingInProgress. PayPal becomes "PPAL" and
    // CAB becomes "cab". Klarna, Sofort and SEPA use their stored auth types, and any other method
    // becomes "cc". For example, CREDIT_CARD while paying gives "cc". When no payment is in
    // progress, the given type passes through unchanged.
    if (payingInProgress) {
      if (paymentMethod == PaymentMethod.PAYPAL) {
        paymentType = "PPAL";
      } else if (paymentMethod == PaymentMethod.CAB) {
        paymentType = "cab";
      } else if (paymentMethod == PaymentMethod.KLARNA) {
        paymentType = klarnaAuthType;
      }else if (paymentMethod == PaymentMethod.SOFORT) {
        paymentType = sofortAuthType;
      }else if (paymentMethod == PaymentMethod.SEPA) {
        paymentType = sepaAuthType;
      } else {
        paymentType = "cc";
      }
    }
    processPaymentResult(paymentData, paymentType, paymentMethod);
  }

  public void submitCreditCardPayment() {

    try {

      // The dialog is created once and reused on later calls. It cannot be cancelled by the user;
      // onPaymentCompleted and onPause close it.
      if (progressDialog == null) {
        progressDialog = new ProgressDialog(ShoppingCartActivity.this);
      }

      progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
      progressDialog.setMessage(RegionHelper
              .getString(R.string.TXT_GETTING_HISTORY_MSG));
      progressDialog.setCancelable(false);
      progressDialog.show();
      // paymentMethod is set before the Amplitude call, so the tracked order carries the credit
      // card method. onPaymentSuccess later reads the same field.
      paymentMethod = PaymentMethod.CREDIT_CARD;
      // tracker for amplitude
      AmplitudeTracker.checkOutPaymentRequested(com.alnoro.jallator.analytics.AnalyticsTracker.getOrder(
              orderSummary, paymentMethod));

      // The checkout implementation is chosen by paymentFlow, and the card checkout is started
      // with "cc", the original order id, the banner flag and the cart type. Any exception in this
      // method is only printed.
      CheckoutFactory
              .getCheckoutFactory(paymentFlow)
              .checkoutWithCard(this, "cc", "", "", "", false,
                      true, originalOrderId,
                      UpsellManager.getInstance().isBannerEnabled(),
                      false, cartType, false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void goToOrderConfirmAfterUpsell() {
  }

  @Override public void onPaymentFinished() {

  }

  @Override public void onOrderPlaced() {

  }
  public void trackEnterScreen() {

    // Both callbacks only log the response under the "trackEvent" tag.
    ServerApi.getsInstance().trackMarketEvent("enter_screen", "shoppingcart", new ServerApi.ApiCallback() {
      @Override
      public void onSuccess(JSONObject result) {
        ScreenLog.debug("trackEvent", "shoppingcart" + result.toString());
      }

      @Override
      public void onError(JSONObject error) {
        ScreenLog.debug("trackEvent", "shoppingcart" + error.toString());
      }
    });
  }
}
