/*
 * Abstract base for the payment screens. It takes the result of a payment attempt and routes it by
 * `paymentFlow` and `cartType`. Depending on the route it records the order in `Cart`, sends
 * tracking, starts the upsell flow, or opens a confirmation, upload or error screen.
 * `onPaymentCompleted` and `onPaymentError` are the entry points, and `handlePaymentResult` does
 * most of the routing. The routing reads and writes shared fields: `cartType`, `paymentMethod`,
 * `orderSummary`, `payingInProgress`, `originalOrderId` and `retryCount`. Subclasses supply the
 * abstract hooks that show success, ask for a retry or leave the screen, and they share one
 * `progressDialog` for submit and connect states.
 */
package com.alnoro.jallator.workflow.pages.payment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.jallator.shippingaddress.AddressManager;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.CampaignSourceStore;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.Cart.OrderEntry;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.ExperimentConfig;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.NetConnectionChangedReceiver;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.utilities.networking.PromoManager;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.utilities.networking.UploadManager;
import com.alnoro.jallator.workflow.pages.account.ErrorDialogFragment;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.PTHolidayCardOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.home.FeedbackQuestionActivity;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CartType;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CheckoutType;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.jallator.workflow.pages.upsell.flow.UpsellFlow;
import com.alnoro.jallator.workflow.pages.upsell.stamp.finalize.PTSelfInkStampOrderConfirmActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.DealsManager;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardUploadActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.controller.HolidayCardController;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardPriceLoader;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.OrderInfo;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampHolidayConfig;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the payment callbacks, the class handles error-dialog dismissal, promo code results,
 * expiry date changes and `Observable` updates. `update` only forwards to the abstract
 * `onObservableUpdate`.
 */
public abstract class BasePaymentActivity extends FBYActivity implements ErrorDialogFragment.DialogActionListener, PromoCodeListener, PaymentCallback, ExpirationDateChangeListener, Observer {

    /**
     * Keys and `type` values for reading payment responses. `handlePaymentResult` compares the
     * value under `typeKey` against the PayPal, 3DSecure, Klarna, Sofort and SEPA auth types to
     * decide that the payment needs a further step.
     */
    protected static String threeDSecureType = "3DSecure";
    protected static String payAttemptType = "pay_attempt";
    protected static String resultKey = "result";
    protected static String typeKey = "type";
    protected static String merchantErrorKey = "merchantError";
    protected static String clientVersionIncorrectMessage = "Client version incorrect";
    protected static String missingPhotosErrorType = "missingPhotosError";
    protected static String priceErrorType = "priceError";
    protected static String paypalAuthType = "PaypalAuth";
    protected static String klarnaAuthType = "KlarnaAuth";
    protected static String sofortAuthType = "SofortAuth";
    protected static String sepaAuthType = "SEPAAuth";
    protected static String cancelType = "cancel";
    protected static String urlKey = "url";
    protected static String htmlKey = "html";


    protected TextView subtitleView;
    /**
     * Set in `handlePaymentResult` from `UpsellManager` after an order is recorded, and in
     * `processPaymentResult` from the response's `orderInfo`. It is the id sent with the
     * post-upsell requests and is included in the upsell failure tracking event.
     */
    protected String originalOrderId;

    /**
     * Shared summary of the current order. `saveOrderSummary` overwrites it from server responses.
     * It is passed to the promo dialog, the confirmation screens and tracking, and its total
     * drives `isNormalCartZeroTotal` and the region banner rule.
     */
    protected CartOrderInfo orderSummary = new CartOrderInfo();
    /**
     * One dialog serves both the submitting and connecting states. `dismissProgressDialog` sets it
     * back to null, so the next show builds a new dialog with a fresh title.
     */
    protected ProgressDialog progressDialog = null;
    /**
     * Refreshed from each payment or order response through `TrackerHelper.isTestCard` and passed
     * on to ecommerce tracking.
     */
    protected boolean isTestCard = false;
    /**
     * Set true when a response hands off to an auth step through `onPaymentResponse`. While true,
     * `onPaymentError` calls `onBackPressed` to leave that step. The success paths of
     * `handlePaymentResult` set it back to false.
     */
    protected boolean payingInProgress = false;
    protected JSONObject pendingResponse = null;
    protected NetConnectionChangedReceiver networkReceiver = new NetConnectionChangedReceiver();

    /**
     * `NORMAL_CART` is the plain checkout; any other value marks an upsell order. It selects the
     * branch in `dispatchPaymentResult`, the error handling and the confirmation screen.
     * `handlePaymentResult` itself switches it to `UPSELL_HOLIDAY_CARD` or `UPSELL_STAMP` after
     * those purchases.
     */
    protected CartType cartType = CartType.NORMAL_CART;
    /**
     * Selects the top-level branch of `handlePaymentResult`. `PRECHECK` also short-circuits both
     * error callbacks into `handlePrecheck(null)`.
     */
    protected CheckoutType paymentFlow = CheckoutType.NORMAL;
    /**
     * Distinct from the `paymentMethod` parameters of the callbacks. `handlePaymentResult` uses
     * this field for tracking and the banner rule, while the parameter goes to `completePayment`.
     * `processPaymentResult` copies its parameter into this field only on the variation C upsell
     * path.
     */
    protected PaymentMethod paymentMethod = PaymentMethod.CREDIT_CARD;
    /**
     * Cleared in the `can_upsell` branches. `handlePaymentResult` reads it when `can_upsell` is
     * false to decide whether an upsell order goes straight to confirmation, and it is reported in
     * the upsell failure event.
     */
    protected boolean upsellProceededAsNewOrder = false;
    /**
     * Counts failed account refreshes inside `completeOrder`. `onPaymentCompleted` resets it to 0
     * before each new `completeOrder`, so every order gets a fresh retry budget.
     */
    private int retryCount = 0;

    /**
     * `setupPromoCodeLongClick` does nothing while this is null, so a subclass has to assign it
     * before `onResume` for the hidden promo gesture to be installed.
     */
    protected ViewGroup contentView = null;

    /**
     * Created when the activity is constructed, so it posts to that thread's looper. It schedules
     * and cancels the delayed long-press runnable.
     */
    private final Handler handler = new Handler();


    //--------------------------------------------------------------------------------------------
    // Activity Lifecycle & UI
    //--------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No setup of its own beyond the superclass; subclasses build their views.
        super.onCreate(savedInstanceState);
    }

    /**
     * If the dialog is already showing, for example in the connecting state, its title and message
     * stay unchanged. Every `Throwable` from building or showing the dialog is swallowed, so a
     * failed show never interrupts the payment flow.
     */
    @Override
    public void showSubmittingDialog() {
        try {
            // show submitting progress dialog
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Same reuse and exception rules as `showSubmittingDialog`; only the title differs, and the
     * message is the same string.
     */
    @Override
    public void showConnectingDialog() {
        try {
            // show connecting progress dialog
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.setTitle(R.string.TXT_IDEAL_CONNECTING);
                progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Restores up navigation and sets the toolbar title's left padding back to 0, the opposite of
     * `hideActionBarNav`. `onPaymentError` calls it to undo the hidden state left by a SEPA or
     * Sofort auth step. `invalidateOptionsMenu` rebuilds the menu for the new state.
     */
    protected void showActionBarNav() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        TextView title = (TextView) getToolbar().findViewById(titleId);
        if (title != null)
            title.setPadding(0, title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom());

        invalidateOptionsMenu();
    }

    /**
     * Used when a SEPA or Sofort auth step starts, so the user cannot navigate up
     * mid-authentication. Without the home arrow, the title gets 10dp of left padding instead.
     */
    protected void hideActionBarNav() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        TextView title = (TextView) getToolbar().findViewById(titleId);
        if (title != null)
            title.setPadding(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F), title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom());

        invalidateOptionsMenu();
    }

    //--------------------------------------------------------------------------------------------
    // Payment Listener
    //--------------------------------------------------------------------------------------------

    @Override
    public void onPaymentCompleted(final JSONObject response, PaymentMethod paymentMethod) {
        // Every completed payment first stores the cart token from
        // `order_confirm_my_deals_drawer_po`; `optString` yields an empty string when the key is
        // absent. Three outcomes follow. A normal cart with pending deals goes into the upsell
        // flow. A top-level `orderID` or `duplicateOrderID` goes to `completeOrder`. Anything else
        // goes to `handlePaymentResult`.
        DealsManager.getInstance().setCartToken(response.optString("order_confirm_my_deals_drawer_po"));

        // reset the shipping address when the customer is not a returning user
        if (!Account.isReturningUser()) {
            AddressManager.getInstance().setShippingAddress((ShippingAddress) null);
        }

        // Read on the next launch to know an order was placed in the previous session.
        AppPreferences.instance().putBoolean("has_new_order_last_launch", true);

        // Pending deals on a normal cart skip every completion step below. The promo code is
        // cleared, the order id is read from `orderInfo` (left empty when missing or null), the
        // upsell request is sent, and the upsell starts from the cart.
        if (cartType == CartType.NORMAL_CART && DealsManager.getInstance().hasPendingDeals()) {
            SavedOrderManager.setCheckoutClicked(true);
            Cart.getInstance().setPromoCode((String) null);
            String orderId = "";
            JSONObject orderInfo = response.optJSONObject("orderInfo");
            if (orderInfo != null && !orderInfo.isNull("orderID")) {
                orderId = orderInfo.optString("orderID");
            }
            DealsManager.getInstance().setDealsCode(orderId);
            UpsellFlow.getInstance().sendRequest(orderId, new ServerApi.EmptyApiCallback());
            UpsellFlow.getInstance().addCreditCardOrder(response);
            UpsellFlow.getInstance().startUpsellFromCart(this);
            return;
        }
        FPABTest.placeholderValue = "";

        // Both ids are read from the top level, not from `orderInfo`. For example,
        // `{"orderID":"","duplicateOrderID":"A7"}` leads to `completeOrder("A7")`, and when both
        // are set `orderID` wins.
        String orderID = response.optString("orderID");
        String duplicateOrderID = response.optString("duplicateOrderID");

        if (!TextUtils.isEmpty(orderID) || !TextUtils.isEmpty(duplicateOrderID)) {
            retryCount = 0;
            completeOrder(TextUtils.isEmpty(orderID) ? duplicateOrderID : orderID);
        } else {
            handlePaymentResult(response, paymentMethod);
        }
    }

    /**
     * The gesture is set up again on each resume, but only when the deals group came from a
     * deeplink or the drawer. `setOnTouchListener` replaces any earlier listener, so repeated
     * resumes do not stack gestures.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup()) || DeeplinkUtils.isFromDrawer(MyDealsUpsellManager.getInstance().getGroup())) {
            setupPromoCodeLongClick();
        }
    }

    /**
     * Installs a hidden gesture on the toolbar subtitle: holding it for 5000 ms can open the promo
     * code dialog. It returns quietly when `contentView`, the toolbar or the subtitle view is
     * missing.
     */
    public void setupPromoCodeLongClick() {
        if (!(this instanceof FBYActivity) || contentView == null)
            return;

        Toolbar toolBar = getToolbar();
        if (toolBar == null)
            return;

        TextView subtitleView = (TextView) toolBar.findViewById(R.id.home_subtitle);
        if (subtitleView == null)
            return;

        setLongPressListener(handler, subtitleView, 5000, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // This path runs only when the developer promo toggle is off and the group came
                // from the drawer. That is the reverse of `isPromoCodeEnabled`, which needs the
                // toggle on.
                if (!DeveloperPreferences.getPCUTogglePromoCode() && DeeplinkUtils.isFromDrawer(MyDealsUpsellManager.getInstance().getGroup())) {
                    showPromoCodeDialog();
                }
                return false;
            }
        });
    }

    /**
     * True only when the developer toggle is on and the deals group came from either a deeplink or
     * the drawer.
     */
    protected boolean isPromoCodeEnabled() {
        return DeveloperPreferences.getPCUTogglePromoCode() && (DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup()) || DeeplinkUtils.isFromDrawer(MyDealsUpsellManager.getInstance().getGroup()));
    }

    /**
     * The dialog reports back through this activity as its `PromoCodeListener`. Its arguments
     * carry the serialized order summary and whether the cart already holds a non-empty promo
     * code.
     */
    public void showPromoCodeDialog() {
        PromoCodeDialog dialog = new PromoCodeDialog();
        dialog.listener = this;
        Bundle args = new Bundle();
        args.putSerializable("OrderSummary", orderSummary);
        args.putBoolean("hasPromoCode", !Cart.getInstance().getPromoCode().isEmpty());
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "PromoCodeDialog");
    }

    /**
     * A long press with a caller-chosen duration instead of the platform timeout. `onTouch`
     * returns true for every event, so the view's own touch and click handling never sees them.
     */
    private void setLongPressListener(final Handler handler, View view, final long duration, final View.OnLongClickListener listener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            // Movement tolerance in raw pixels, not scaled by density. For example, a press at
            // (100,100) that moves to (160,100) is 60 px away, which exceeds 50 and cancels the
            // press.
            private int touchSlop = 50;
            private int downX, downY;

            private Runnable longPressRunnable = () -> invokeLongClick(listener, view);

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Any runnable still pending from an earlier press is removed before a new
                        // one is posted, so one gesture can never fire twice.
                        handler.removeCallbacks(longPressRunnable);
                        downX = x;
                        downY = y;
                        handler.postDelayed(longPressRunnable, duration);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Distance is measured from the down point, not the previous move. Once
                        // the press is cancelled it stays cancelled until the next `ACTION_DOWN`.
                        if (Math.abs(downX - x) > touchSlop || Math.abs(downY - y) > touchSlop) {
                            handler.removeCallbacks(longPressRunnable);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Lifting the finger or a cancelled gesture before the 5000 ms elapse
                        // removes the runnable, so the callback never runs.
                        handler.removeCallbacks(longPressRunnable);
                        break;
                }
                return true;
            }

            private void invokeLongClick(View.OnLongClickListener listener, View view) {
                if (listener != null) listener.onLongClick(view);
            }
        });
    }

    /**
     * Main router for a payment response that carries no top-level order id. `PRECHECK`,
     * `UPSELL_ASK_PRICE` and `UPDATE_CART` have their own branches. Otherwise the response is a
     * logged payment, an auth step, or a placed order to record, track and dispatch. Any
     * `Throwable` falls into the catch block, which still dispatches the result.
     */
    private void handlePaymentResult(final JSONObject response, PaymentMethod paymentMethod) {
        try {
            // The first-order flag is read before requesting the account refresh, so it reflects
            // the account as it was before this order.
            boolean isFirstOrder = TextUtils.isEmpty(Account.getLastOrderNo());
            Account.requestUpdate();

            isTestCard = TrackerHelper.isTestCard(response);
            if (paymentFlow == CheckoutType.PRECHECK) {
                handlePrecheck(response);
            } else if (paymentFlow == CheckoutType.UPSELL_ASK_PRICE) {
                // A new-order upsell always goes to `onUpsellResult`, whatever `can_upsell` says.
                if (UpsellManager.getInstance().getOrderType() == UpsellManager.OrderType.NEW_ORDER) {
                    onUpsellResult(response);
                    return;
                }
                // Here a missing `can_upsell` counts as false. The normal order path below
                // defaults it to true.
                if (LegacyUtils.optBoolean(response, "can_upsell", false)) {
                    onUpsellResult(response);
                    upsellProceededAsNewOrder = false;
                    UpsellManager.getInstance().setRemoveInvalid(false);
                } else {
                    // update the order change here
                    CartOrderInfo orderInfo = new CartOrderInfo();
                    // The order is recorded only if the conversion succeeds. Its id field holds
                    // the whole response JSON text under key `cc`, and the same pattern is used
                    // for every `OrderEntry` in this method.
                    if (CartOrderInfo.convertPayResponseToOrderInfo(response, orderInfo)) {
                        OrderEntry singleOrder = new OrderEntry();
                        singleOrder.setOrderId(response.toString());
                        singleOrder.setOrderKey("cc");
                        singleOrder.setShoppingCartItem(orderInfo);
                        Cart.getInstance().addOrder(singleOrder);
                    }
                    goToOrderConfirmAfterUpsell();
                }
            } else if (paymentFlow == CheckoutType.UPDATE_CART) {
                // For a new-order upsell the current upsell product is accepted, the theme token
                // is stored, and the upsell continues without recording an order here.
                if (UpsellManager.getInstance().getOrderType() == UpsellManager.OrderType.NEW_ORDER) {
                    UpsellManager.getInstance().addAcceptedProduct(UpsellManager.getInstance().getUpsellProduct());
                    UpsellManager.getInstance().setTheme(response.optString("order_confirm_my_deals_drawer_po"));
                    launchUpsell();
                } else if (LegacyUtils.optBoolean(response, "can_upsell", false)) {
                    UpsellManager.getInstance().addAcceptedProduct(UpsellManager.getInstance().getUpsellProduct());
                    UpsellManager.getInstance().setTheme(response.optString("order_confirm_my_deals_drawer_po"));
                    launchUpsell();
                    upsellProceededAsNewOrder = false;
                    UpsellManager.getInstance().setRemoveInvalid(false);
                } else {
                    // update the order change here
                    CartOrderInfo orderInfo = new CartOrderInfo();
                    // Unlike the `UPSELL_ASK_PRICE` branch, the order is added even when the
                    // conversion returns false.
                    CartOrderInfo.convertPayResponseToOrderInfo(response, orderInfo);
                    OrderEntry singleOrder = new OrderEntry();
                    singleOrder.setOrderId(response.toString());
                    singleOrder.setOrderKey("cc");
                    singleOrder.setShoppingCartItem(orderInfo);
                    Cart.getInstance().addOrder(singleOrder);
                    goToOrderConfirmAfterUpsell();
                }
            } else {
                //check payment sucessfully and display UI
                if (!TextUtils.isEmpty(response.optString("payment_log_id"))) {
                    dismissProgressDialog();
                    completePayment(response, paymentMethod);
                } else if (response.has(typeKey) &&
                        (paypalAuthType.compareTo(response.getString(typeKey)) == 0 ||
                                threeDSecureType.compareTo(response.getString(typeKey)) == 0
                                || klarnaAuthType.compareToIgnoreCase(response.getString(typeKey)) == 0 ||
                                sofortAuthType.compareToIgnoreCase(response.optString(typeKey)) == 0)
                        || sepaAuthType.compareToIgnoreCase(response.optString(typeKey)) == 0
                        ) {
                    // Auth types hand off to `onPaymentResponse`. Only SEPA and Sofort also hide
                    // navigation; `onPaymentError` brings it back through `showActionBarNav`.
                    payingInProgress = true;
                    if (sepaAuthType.compareToIgnoreCase(response.optString(typeKey)) == 0 ||
                            sofortAuthType.compareToIgnoreCase(response.optString(typeKey)) == 0) {
                        hideActionBarNav();
                    }
                    onPaymentResponse(response);
                } else {
                    // Prices are reset before the order type is examined, so every branch below
                    // starts from a fresh cart price state.
                    Cart.getInstance().resetPrices();
                    Log.e("result", response.toString());

                    // handle holiday card purchase (Free or paid)
                    if (paymentFlow == CheckoutType.HOLIDAY_CARD) {
                        // `getJSONObject` throws when `orderInfo` is missing. That lands in the
                        // catch block, which still calls `dispatchPaymentResult`.
                        MDCardCacheManager.clearCardItems();
                        MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 3);

                        AppPreferences.instance().putBoolean("holidaycard_notice", false);

                        JSONObject orderInfo = response.getJSONObject("orderInfo");
                        if (!orderInfo.isNull("orderID")) {
                            String orderId_2 = orderInfo.getString("orderID");

                            //add "Purchase" type GA event to Product Upsell Category
                            cartType = CartType.UPSELL_HOLIDAY_CARD;
                            // Purchase events are sent only for the `CHECKOUT` and `LEFT_DRAWER`
                            // sources; any other source sends none.
                            switch (MDHolidayCardActivity.getComeFrom()) {
                                case CHECKOUT:
                                    TrackerHelper.sendEvent(this, "Holiday Card", "Purchase from PCU", orderId_2, 1L, false);
                                    break;
                                case LEFT_DRAWER:
                                    TrackerHelper.sendEvent(this, "Holiday Card", "Purchase from Drawer", orderId_2, 1L, false);
                                    break;
                            }

                            MDHolidayCardSummary orderInfo_2 = new MDHolidayCardSummary();
                            MDHolidayCardSummary.convertPayResponseToOrderInfo(response, orderInfo_2);
                            OrderEntry singleOrder = new OrderEntry();
                            singleOrder.setOrderId(response.toString());
                            singleOrder.setOrderKey("cc");
                            singleOrder.setHolidayFlag(true);
                            singleOrder.setHolidaySummary(orderInfo_2);
                            Cart.getInstance().addOrder(singleOrder);

                            TrackerHelper.sendoutEcommerceTracking(this, orderInfo_2, orderId_2, cartType, MDHolidayCardActivity.getComeFrom(), isTestCard);
                        }

                        UpsellManager.getInstance().addAcceptedProduct(UpsellManager.getInstance().getUpsellProduct());
                        UpsellManager.getInstance().setTheme(response.optString("order_confirm_my_deals_drawer_po"));
                        // The upsell is launched only when the deals manager has an upsell flow
                        // and the upsell manager allows showing after a declined post-checkout
                        // upsell; otherwise the subclass handles success.
                        if (DealsManager.getInstance().hasUpsellFlow() && UpsellManager.getInstance().isShowAfterPcuNoThanks())
                            launchUpsell();
                        else {
                            onPaymentSuccess(response, "CC");
                        }
                        payingInProgress = false;
                        dismissProgressDialog();
                    } else if (paymentFlow == CheckoutType.SELF_INK_STAMP) {
                        InkStampManager.clearCardItems();
                        InkStampManager.getInstance().recordChoice(InkStampHolidayConfig.getHolidayId(), 3);

                        JSONObject orderInfo = response.getJSONObject("orderInfo");
                        if (!orderInfo.isNull("orderID")) {
                            orderInfo.getString("orderID");

                            // As with the holiday card, the cart type becomes an upsell type, so
                            // later dispatch and confirmation treat it as an upsell order.
                            cartType = CartType.UPSELL_STAMP;

                            OrderInfo orderInfo_2 = new OrderInfo();
                            OrderInfo.convertPayResponseToOrderInfo(response, orderInfo_2);
                            OrderEntry singleOrder = new OrderEntry();
                            singleOrder.setOrderId(response.toString());
                            singleOrder.setOrderKey("cc");
                            singleOrder.setInkStampFlag(true);
                            singleOrder.setInkStampModel(orderInfo_2);
                            Cart.getInstance().addOrder(singleOrder);
                        }

                        // The upsell item is handed back as the deals callback, and the drawer
                        // token is stored again from this response.
                        DealsManager.getInstance().setUpsellCallback(DealsManager.getInstance().getUpsellItem());
                        DealsManager.getInstance().setCartToken(response.optString("order_confirm_my_deals_drawer_po"));

                        if (DealsManager.getInstance().hasUpsellFlow() && UpsellManager.getInstance().isShowAfterPcuNoThanks()) {
                            navigateUpsellOrder(true);
                        } else {
                            onPaymentSuccess(response, "CC");
                        }
                        payingInProgress = false;
                        dismissProgressDialog();
                    } else if (cartType != CartType.NORMAL_CART && response.optBoolean("duplicateOrder", false)) {
                        Cart.getInstance().createNewCart();
                        onOrderPlaced();
                    } else {
                        // The "Order Placed" view, the cart-purchased change and the A/B test
                        // cleanup are sent only for the `NORMAL` flow.
                        if (paymentFlow == CheckoutType.NORMAL) {
                            TrackerHelper.sendView(this, "Order Placed");
                            AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_PURCHASED);
                            AnalyticsTracker.getInstance().trackCartIdChange();
                            FPABTest.clearABTestJsonObjectFromRunExperiment();
                        }

                        // reset campaign source for next tracking.
                        CampaignSourceStore.getInstance().clear();
                        // Promo, campaign and deep-link state are cleared before the order is
                        // recorded, so they do not carry into the next cart.
                        PromoManager.RemovePromoAfterPayment();

                        // After payment, clear the deep-link attribution
                        Cart.getInstance().clearDeepLinkAttribution();

                        // The promo code is copied into the summary before the response is
                        // converted into it.
                        orderSummary.promoCode = Cart.getInstance().getPromoCode();
                        saveOrderSummary(response);
                        JSONObject orderInfo = response.getJSONObject("orderInfo");
                        if (!orderInfo.isNull("orderID")) {
                            String orderId = orderInfo.getString("orderID");

                            // Banner rule for new or split-first orders. In the six listed
                            // regions, with a remembered user paying by credit card, a total of at
                            // least 0.001 turns the banner off. For example, a UK card order of
                            // 12.99 disables it, while a 0.00 order leaves it unchanged and skips
                            // the drawer setting. Outside those conditions,
                            // `post_upsell_mydeals_drawer.pay_again` sets it.
                            if (UpsellManager.getInstance().getOrderType() == UpsellManager.OrderType.NEW_ORDER || UpsellManager.getInstance().isSplitFirstOrder()) {
                                if ((RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isBE() || RegionHelper.isFI() || RegionHelper.isNL() || RegionHelper.isPL())
                                        && Account.getRememberForUser()
                                        && this.paymentMethod == PaymentMethod.CREDIT_CARD
                                ) {
                                    if (orderSummary != null && orderSummary.total >= 0.001f) {
                                        UpsellManager.getInstance().setBannerEnabled(false);
                                    }
                                } else if (response.has("post_upsell_mydeals_drawer")) {
                                    JSONObject postUpsellMyDealsDrawer = response.optJSONObject("post_upsell_mydeals_drawer");
                                    if (postUpsellMyDealsDrawer != null) {
                                        UpsellManager.getInstance().setBannerEnabled(postUpsellMyDealsDrawer.optBoolean("pay_again"));
                                    }
                                }
                            }

                            // The id is stored in `UpsellManager` first and read back, so
                            // `originalOrderId` holds whatever the manager keeps.
                            UpsellManager.getInstance().setUpsellOrderId(orderId);
                            originalOrderId = UpsellManager.getInstance().getUpsellOrderId();
                            Cart.getInstance().markCopyOrderStored();
                            CartOrderInfo orderInfo_2 = new CartOrderInfo();
                            CartOrderInfo.convertPayResponseToOrderInfo(response, orderInfo_2);
                            OrderEntry singleOrder = new OrderEntry();
                            singleOrder.setOrderId(response.toString());
                            singleOrder.setOrderKey("cc");
                            singleOrder.setShoppingCartItem(orderInfo_2);
                            Cart.getInstance().addOrder(singleOrder);
                            TrackerHelper.sendoutEcommerceTracking(this, orderSummary, orderId, cartType, isTestCard, isFirstOrder, this.paymentMethod);
                        } else {
                            // A missing order id is only reported; checkout completion and
                            // dispatch below still run.
                            AppLogger.sendExceptionToGA("order id is null from server!");
                        }

                        Cart.getInstance().completeCheckout();

                        // Here a missing `can_upsell` counts as true, so the result is dispatched.
                        if (LegacyUtils.optBoolean(response, "can_upsell", true)) {
                            // A split-first order is finalized on the server before dispatching.
                            // Success and error both dispatch, and an empty id dispatches at once.
                            if (UpsellManager.getInstance().getOrderType() == UpsellManager.OrderType.SPLIT_FIRST_ORDER) {
                                String orderId = null;
                                try {
                                    orderId = response.getJSONObject("orderInfo").getString("orderID");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (!TextUtils.isEmpty(orderId)) {
                                    ServerApi.getsInstance().finalizeOrder(orderId, new ServerApi.EmptyApiCallback() {
                                        @Override
                                        public void onSuccess(JSONObject responseBody) {
                                            dismissProgressDialog();
                                            dispatchPaymentResult(response, "CC");
                                        }

                                        @Override
                                        public void onError(JSONObject responseBody) {
                                            dismissProgressDialog();
                                            dispatchPaymentResult(response, "CC");
                                        }

                                        @Override
                                        public void onStart() {
                                        }
                                    });
                                } else dispatchPaymentResult(response, "CC");

                            } else dispatchPaymentResult(response, "CC");
                        } else if (!upsellProceededAsNewOrder && cartType != CartType.NORMAL_CART) {
                            // only if this is not a new-order-upsell, we will go to order-confirm.
                            payingInProgress = false;
                            // The early return skips both the accepted-product bookkeeping and the
                            // final `payingInProgress` reset below.
                            if (!UpsellManager.getInstance().isUpsellTypeActive(cartType)
                                    && UpsellManager.getInstance().getOrderType() != UpsellManager.OrderType.NEW_ORDER && !UpsellManager.getInstance().isSplitFirstOrder()) {
                                goToOrderConfirmAfterUpsell();
                                dismissProgressDialog();
                                return;
                            } else {
                                dispatchPaymentResult(response, "CC");
                            }
                        } else {
                            dispatchPaymentResult(response, "CC");
                        }
                        // For upsell carts the accepted product and theme token are recorded after
                        // dispatch.
                        if (cartType != CartType.NORMAL_CART) {
                            UpsellManager.getInstance().addAcceptedProduct(UpsellManager.getInstance().getUpsellProduct());
                            UpsellManager.getInstance().setTheme(response.optString("order_confirm_my_deals_drawer_po"));
                        }

                        payingInProgress = false;
                    }
                }
            }
        } catch (Throwable e) {
            // Even a failed route tries to show the result. If dispatch also fails, a
            // `PaymentException2` event is sent. A `PaymentException1` event follows in every
            // case, and each send sits in its own try because `optJSONObject` can return null.
            e.printStackTrace();
            try {
                dispatchPaymentResult(response, "CC");
            } catch (Throwable t) {
                try {
                    JSONObject orderInfo = response.optJSONObject("orderInfo");
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "PaymentException2", orderInfo.optString("orderID"), t.toString(), 1L);
                } catch (Throwable t2) {
                }
            }
            try {
                JSONObject orderInfo = response.optJSONObject("orderInfo");
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "PaymentException1", orderInfo.optString("orderID"), e.toString(), 1L);
            } catch (Throwable t) {
            }
            dismissProgressDialog();
        }
    }

    /**
     * A normal cart reports success directly. An upsell cart without further offers is finalized
     * and confirmed through `fetchOrderThenContinue`. One with offers continues the upsell.
     */
    private void dispatchPaymentResult(final JSONObject response, String modeString) {
        if (cartType == CartType.NORMAL_CART)
            onPaymentSuccess(response, modeString);
        else if (!UpsellManager.getInstance().hasUpsellOffers()) {
            fetchOrderThenContinue(response, modeString);
        } else
            launchUpsell();
    }

    /**
     * Sets the deals upsell flag before starting the upsell flow from the cart with this activity.
     */
    public final void launchUpsell() {
        DealsManager.getInstance().setUpsellFlag(true);
        if (DealsManager.getInstance().hasPendingDeals()) {
            UpsellFlow.getInstance().startUpsellFromCart(this);
        } else {
            UpsellFlow.getInstance().startUpsellFromCart(this);
        }
    }

    public final void navigateUpsellOrder(boolean launchUpsell) {
        UpsellFlow.getInstance().startUpsellFromCart(this);
    }

    /**
     * In the `PRECHECK` flow a network error is treated as having no upsell, and
     * `handlePrecheck(null)` goes to `onOrderPlaced`. Otherwise it records a checkout failure for
     * normal carts, shows a long toast, and lets the subclass cancel.
     */
    @Override
    public void onPaymentNetworkError() {
        if (paymentFlow == CheckoutType.PRECHECK) {
            handlePrecheck(null);
            return;
        }

        if (cartType == CartType.NORMAL_CART) {
            com.alnoro.jallator.analytics.AnalyticsTracker.checkOutPaymentFailure(com.alnoro.jallator.analytics.AnalyticsTracker.getOrder(orderSummary, null));
        }

        ToastMessage.makeText(this, RegionHelper.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
        onPaymentCancelled();
        dismissProgressDialog();
    }

    /**
     * The failure analytics run before the try block, so they are sent even in the `PRECHECK` flow
     * and even if later steps throw. After undoing any auth-step state, every non-precheck error
     * calls `onPaymentFinished`.
     */
    @Override
    public void onPaymentError(JSONObject result) {
        if (cartType == CartType.NORMAL_CART) {
            com.alnoro.jallator.analytics.AnalyticsTracker.checkOutPaymentFailure(com.alnoro.jallator.analytics.AnalyticsTracker.getOrder(orderSummary, null));
        }

        try {
            if (paymentFlow == CheckoutType.PRECHECK) {
                handlePrecheck(null);
                return;
            }

            showActionBarNav();
            if (payingInProgress) {
                onBackPressed();
            }
            dismissProgressDialog();
            onPaymentFinished();

            // A `customerInfo` block in the error response still updates the account's free count.
            if (result.has("customerInfo")) {
                JSONObject customerInfo = result.getJSONObject("customerInfo");
                if (customerInfo != null && customerInfo.has(Account.freeNumKey)) {
                    Account.updateFreeCount(customerInfo.getInt(Account.freeNumKey));
                }
            }

            if (result.has("error")) {
                if (cartType != CartType.NORMAL_CART) {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "failed to pay2", "Error message" + " " + result.optString("message") + ", isUpsellProceededAsNewOrder:" + upsellProceededAsNewOrder + ", original_orderid:" + ((originalOrderId == null) ? "" : originalOrderId), 1L);
                }
                // Codes 11, 12 and 15 each trigger their own action first: the upload screen, the
                // subclass retry hook, or recreating the holiday card cart and reopening its
                // upload screen. Code 15's screen change happens asynchronously in the callback.
                int error_code = result.getInt("error");
                if (11 == error_code) {
                    openUploadingScreen();
                } else if (12 == error_code) {
                    onPaymentRetryNeeded();
                } else if (15 == error_code) {
                    MDHolidayCardCart.resetAndRecreateCartGUID(new MDHolidayCardCart.OnCartCreatedListener() {
                        @Override
                        public void onSuccess() {
                            HolidayCardController.sharedController().reset();
                            Intent intent = new Intent();
                            intent.setClass(BasePaymentActivity.this, MDHolidayCardUploadActivity.class);
                            intent.putExtra("templateID", MDHolidayCardCart.getInstance().getSelectedCardItem().getTemplateId());
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                            finish();
                        }

                        @Override
                        public void onFailed() {
                            finish();
                        }
                    });
                }

                // After any code-specific action a dialog is still shown: 23 gets the feedback
                // dialog, and every other code, including 11, 12 and 15, gets the payment-failed
                // dialog.
                if(23 == error_code) {
                    showErrorWithFeedback(result);
                }else
                    showPaymentFailedDialog(result);
            } else if (!TextUtils.isEmpty(result.optString("message"))) {
                showPaymentFailedDialog(result);
            }
        } catch (Exception e) {
            // `getInt` throws if `error` is not numeric; the exception is only reported.
            AppLogger.sendExceptionToGA(e);
        }
    }

    /**
     * The `buttons` array supplies the negative label at index 0 and the positive label at index
     * 1. A missing or empty label becomes null, and `AlertDialog` leaves that button out. The
     * positive button opens a high-priority feedback form about the order.
     */
    protected void showErrorWithFeedback(final JSONObject response){
        final String title = response.optString("title");
        final String msg = response.optString("message");

        final JSONArray butttonArray = response.optJSONArray("buttons");
        String negativeButtonText = null;
        String positiveButtonText = null;
        if(butttonArray != null) {
            negativeButtonText = !TextUtils.isEmpty(butttonArray.optString(0)) ? butttonArray.optString(0) : null;
            positiveButtonText = !TextUtils.isEmpty(butttonArray.optString(1)) ? butttonArray.optString(1) : null;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(BasePaymentActivity.this);
        builder.setTitle(title).setMessage(msg)
            .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(BasePaymentActivity.this, FeedbackQuestionActivity.class);
                    intent.putExtra("title", RegionHelper.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
                    intent.putExtra("priority", "High");
                    intent.putExtra("subject", "Problem with the order");
                    intent.putExtra("type", "inquiry");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                }
            });
        builder.create().show();
    }

    /**
     * Completion path for responses that carry a top-level order id. It clears campaign, promo and
     * deep-link state and completes checkout, then refreshes the account. After a successful
     * refresh it finalizes the order and opens confirmation, while separately fetching the order
     * for tracking.
     */
    private void completeOrder(final String orderId) {
        if (TextUtils.isEmpty(orderId))
            return;

        final boolean isFirstOrder = TextUtils.isEmpty(Account.getLastOrderNo());
        // reset campaign source for next tracking.
        CampaignSourceStore.getInstance().clear();
        PromoManager.RemovePromoAfterPayment();

        // After payment, clear the deep-link attribution
        Cart.getInstance().clearDeepLinkAttribution();

        orderSummary.promoCode = Cart.getInstance().getPromoCode();
        Cart.getInstance().completeCheckout();
        // Finalizing waits for the account refresh. The retry path in `onError` re-runs this whole
        // method.
        Account.requestUpdate(new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject responseBody) {
                try {
                    ServerApi.getsInstance().finalizeOrder(orderId, new ServerApi.EmptyApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            openOrderConfirm(true, response, orderId);
                        }

                        @Override
                        public void onError(JSONObject response) {
                            openOrderConfirm(false, response, orderId);
                        }
                    });
                } catch (Exception e) {
                    AppLogger.sendExceptionToGA(e);
                }
                // This runs alongside finalization, without waiting for it. The confirmation
                // screen can therefore open before `saveOrderSummary` and tracking have run here.
                ServerApi.getsInstance().getOrder(orderId, new ServerApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        BasePaymentActivity.this.isTestCard = TrackerHelper.isTestCard(response);
                        saveOrderSummary(response);
                        TrackerHelper.sendoutEcommerceTracking(BasePaymentActivity.this, orderSummary, orderId, cartType, isTestCard, isFirstOrder, paymentMethod);
                    }

                    @Override
                    public void onError(JSONObject responseBody) {

                    }
                });
            }

            @Override
            public void onError(JSONObject responseBody) {
                // retry up to three times
                if (retryCount++ < 3) {
                    // retryCount++ < 3 lets counts 0, 1 and 2 through. That gives three retries
                    // and at most four account refreshes for one order. Each retry repeats the
                    // whole method, including clearing the campaign source, removing the promo and
                    // calling completeCheckout. Once the retries are used up, the order is
                    // finalized anyway.
                    completeOrder(orderId);
                } else {
                    onSuccess(responseBody);
                }
            }
        });
    }

    /**
     * Open order confirmation UI, show order complete details/summary here
     *
     * @param isFinished   true if order finalized ok, false if order finalized failed.
     */
    private void openOrderConfirm(boolean isFinished, JSONObject response, String orderId) {
        // The finalize response's summary is used only when finalizing succeeded and the
        // conversion returned true. Otherwise the confirmation shows the activity's own
        // `orderSummary`.
        CartOrderInfo orderInfo = new CartOrderInfo();
        boolean orderInfoConverted = CartOrderInfo.convertPayResponseToOrderInfo(response, orderInfo);
        if (isFinished && orderInfoConverted) {
            Intent intent = new Intent(BasePaymentActivity.this, OrderConfirmActivity.class);
            intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
            intent.putExtra("INTENT_PARAM_PRODUCT", cartType);
            intent.putExtra("OrderSummary", orderInfo);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            openOrderConfirmWithoutSummary(orderId);
        }
    }

    /**
     * Fallback confirmation that passes the summary held in `orderSummary` at the time of the
     * call.
     */
    private void openOrderConfirmWithoutSummary(String orderId) {
        Intent intent = new Intent(BasePaymentActivity.this, OrderConfirmActivity.class);
        intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
        intent.putExtra("INTENT_PARAM_PRODUCT", cartType);
        intent.putExtra("OrderSummary", orderSummary);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    //--------------------------------------------------------------------------------------------
    // Data
    //--------------------------------------------------------------------------------------------

    @Override
    public void update(Observable observable, Object o) {
        onObservableUpdate(observable, o);
    }

    //--------------------------------------------------------------------------------------------
    // ErrorDialogFragment.DialogActionListener
    //--------------------------------------------------------------------------------------------

    @Override
    public void onDismissRequested(DialogFragment dialog) {
        dialog.dismiss();
    }

    //--------------------------------------------------------------------------------------------
    // Helpers
    //--------------------------------------------------------------------------------------------

    public boolean isNormalCartZeroTotal() {
        // An exact float comparison, so only a total of exactly 0 counts; a total of 0.001 does
        // not.
        return cartType == CartType.NORMAL_CART && orderSummary.total == 0.00f;
    }

    protected void saveOrderSummary(JSONObject result) {
        // The conversion's return value is ignored, and the result overwrites the shared summary
        // used by later screens and tracking.
        CartOrderInfo.convertPayResponseToOrderInfo(result, orderSummary);
    }

    /**
     * The field is set to null only when the dialog was showing. A dialog that exists but is
     * hidden is kept and reused by the next show call.
     */
    protected void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Chooses the confirmation screen from the first entry in the order list. A holiday card cart
     * whose first entry is a holiday card, or whose list is empty, gets the holiday card screen. A
     * first entry that is an ink stamp gets the stamp screen whatever the cart type. Everything
     * else gets the general screen with the response text, summary, shipping method and pay
     * method.
     */
    protected void openOrderConfirmActivity(JSONObject response, String payMethod) {
        LinkedList<OrderEntry> allOrders = Cart.getInstance().getOrderList();
        OrderEntry orderEntry = (allOrders != null && allOrders.size() > 0) ? allOrders.get(0) : null;
        if (cartType == CartType.UPSELL_HOLIDAY_CARD && (orderEntry == null || orderEntry.isHolidayCard())) {
            openHolidayCardConfirm(response);
            return;
        } else if (orderEntry != null && orderEntry.isInkStamp()) {
            openSelfInkStampConfirm(response != null ? response.toString() : null);
            return;
        }
        try {
            final String shippingMethod = Cart.getInstance().getShippingMethod();
            Intent intent = new Intent(BasePaymentActivity.this, OrderConfirmActivity.class);
            intent.putExtra("orderInfo", response != null ? response.toString() : null);
            intent.putExtra("OrderSummary", orderSummary);
            intent.putExtra("ShippingMethod", shippingMethod);
            intent.putExtra("PayMethod", payMethod);
            intent.putExtra("INTENT_PARAM_PRODUCT", cartType);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    /**
     * The response is passed as JSON text, or null when there is none.
     */
    protected void openHolidayCardConfirm(JSONObject response) {
        try {
            Intent intent = new Intent(BasePaymentActivity.this, PTHolidayCardOrderConfirmActivity.class);
            intent.putExtra("orderInfo", response != null ? response.toString() : null);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    protected void openSelfInkStampConfirm(String response) {
        PTSelfInkStampOrderConfirmActivity.actionStart(this, response);
    }

    /**
     * Upload states are reset before the uploader opens, so every item is uploaded again. Holiday
     * card carts use their own cart and upload screen, and other carts reset each cart item's
     * photo and the shared `UploadManager`.
     */
    protected void openUploadingScreen() {
        if (cartType == CartType.UPSELL_HOLIDAY_CARD) {
            MDHolidayCardCart.clearCartiItemUploadStatus();
            HolidayCardController.sharedController().reset();
            Intent intent = new Intent();
            intent.setClass(this, MDHolidayCardUploadActivity.class);
            intent.putExtra("templateID", MDHolidayCardCart.getInstance().getSelectedCardItem().getTemplateId());
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        } else {
            for (CartItem item : Cart.getInstance().getItems()) {
                item.getSelectedPhoto().resetUploadStatus();
            }
            UploadManager.sharedController().reset();
            Intent intent = new Intent();
            intent.setClass(this, FBYUploadingProgressActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        }
    }

    /**
     * Error 10 on an upsell cart refreshes prices and closes the screen without a dialog: holiday
     * card prices for holiday cards, developer preferences otherwise. On a normal cart, error 10
     * shows the dialog, and its OK button does the same refresh and finish. Other errors just
     * close the dialog. An empty `title` falls back to the generic failure title.
     */
    public void showPaymentFailedDialog(final JSONObject response) {
        if (10 == response.optInt("error") && cartType != CartType.NORMAL_CART) {
            // if error is requiring update cart/price , and this is upsell order, just quit the upsell.
            if (cartType == CartType.UPSELL_HOLIDAY_CARD) {
                HolidayCardPriceLoader.update();
            } else
                DeveloperPreferences.requestUpdate(null, null);

            finish();
        } else {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(BasePaymentActivity.this);
                String title = response.optString("title");
                builder.setTitle((TextUtils.isEmpty(title)) ? getString(R.string.DLG_TITLE_PAYMENT_FAILED) : title);
                builder.setMessage(response.optString("message"))
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (response.has("error") &&
                                10 == response.optInt("error")) {
                                if (cartType == CartType.UPSELL_HOLIDAY_CARD) {
                                    HolidayCardPriceLoader.update();
                                } else
                                    DeveloperPreferences.requestUpdate(null, null);
                                finish();
                            }
                        }
                    });

                builder.create().show();
            } catch (Exception e) {
                AppLogger.sendExceptionToGA(e);
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way to close it.
     */
    public void showNetworkErrorDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(BasePaymentActivity.this);
            builder.setTitle(RegionHelper.getString(R.string.DLG_TITLE_PAYMENT_FAILED));
            builder.setMessage(RegionHelper.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT))
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setCancelable(false);
            builder.create().show();
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    /**
     * The parameter hides the `orderSummary` field. Every path ends in exactly one
     * `onOrderPlaced`, including a null response and an empty or missing `post_upsell.products`. A
     * gift box anywhere in the products turns off square-photo filtering, and a non-null `ab`
     * entry clears the experiment timeout.
     */
    protected void handlePrecheck(JSONObject orderSummary) {
        if (orderSummary == null) {
            onOrderPlaced();
        } else {
            JSONObject postUpsell = orderSummary.optJSONObject("post_upsell");
            JSONArray upsellItems = postUpsell == null ? null : postUpsell.optJSONArray("products");
            if (upsellItems == null || upsellItems.length() <= 0) {
                onOrderPlaced();
            } else {
                for (int i = 0; i < upsellItems.length(); i++) {
                    String productKey = upsellItems.optString(i);
                    if (UpsellProductRegistry.getInstance().isGiftBox(productKey)) {
                        CheckoutFactory.setFilterSquarePhotos(false);
                        break;
                    }
                }

                if (postUpsell.has("ab") && (!postUpsell.isNull("ab"))) {
                    ExperimentConfig.setIsExperimentTimeout(false);
                    onOrderPlaced();
                } else {
                    onOrderPlaced();
                }
            }
        }
    }

    /**
     * Keeps only the last four characters behind a fixed run of mask characters; shorter input is
     * kept whole behind the same mask. `%S` upper-cases the kept part. For example,
     * `4111111111111234` keeps `1234`. An empty string is returned as is, and the input must not
     * be null.
     */
    protected String maskCardNumber(String secureCardNumber) {
        if (!secureCardNumber.isEmpty()) {
            int number_length = secureCardNumber.length();
            if (number_length >= 4) {
                String last_4_number = secureCardNumber.substring(number_length - 4, number_length);
                secureCardNumber = String.format("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022%S", last_4_number);
            } else {
                secureCardNumber = String.format("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022%S", secureCardNumber);
            }
        }
        return secureCardNumber;
    }

    /**
     * Entry point for showing a finished payment. Self-service orders, a null response and upsell
     * carts go straight to confirmation. For a normal cart it records the order id and deals data,
     * then asks the server for post-checkout upsells and branches on the answer.
     */
    protected final void processPaymentResult(final JSONObject response, final String payMethod, final PaymentMethod paymentMethod) {
        PhotoPicker.removeSelectPhotoPickerListener();

        if (SelfServiceOrderHelper.getInstance().hasCartOrderId()) {
            openOrderConfirmActivity(response, payMethod);
        } else if (response == null || cartType != CartType.NORMAL_CART) {
            openOrderConfirmActivity(response, payMethod);
        } else {
            if (response.optJSONObject("orderInfo") != null) {
                JSONObject orderInfo = response.optJSONObject("orderInfo");
                if (orderInfo != null) {
                    originalOrderId = orderInfo.optString("orderID");
                }
            }
            // This may send the value kept from earlier when the response has no `orderInfo`.
            UpsellFlow.getInstance().sendRequest(originalOrderId, new ServerApi.EmptyApiCallback());
            // A theme of `holiday`, in any letter case, sets the deals flag; a missing theme
            // counts as `normal`.
            String theme = response.optString("mydeals_theme", "normal");
            DealsManager.getInstance().setDealsFlag(theme.equalsIgnoreCase("holiday"));
            DealsManager.getInstance().applyDealsJson(response);
            ServerApi.getsInstance().getPostupsell(originalOrderId, new ServerApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject orderSummary) {

                    // A false or missing `result` in the post-upsell response goes straight to
                    // confirmation.
                    if (!orderSummary.optBoolean("result")) {
                        openOrderConfirmActivity(response, payMethod);
                        return;
                    }
                    UpsellManager.getInstance().loadAbTestConfig(orderSummary);
                    JSONObject postUpsell = orderSummary.optJSONObject("post_upsell");
                    boolean hasUpsell = postUpsell != null && postUpsell.has("products") && !postUpsell.isNull("products");

                    if (hasUpsell) {
                        // `pay_again` sets the banner first, then the same region rule as in
                        // `handlePaymentResult` can turn it off. That rule uses the method
                        // parameter, not the field.
                        UpsellManager.getInstance().setBannerEnabled(postUpsell.optBoolean("pay_again"));

                        if ((RegionHelper.isUK()
                                || RegionHelper.isIE()
                                || RegionHelper.isBE()
                                || RegionHelper.isFI()
                                || RegionHelper.isNL()
                                || RegionHelper.isPL()
                                ) && Account.getRememberForUser()
                                && PaymentMethod.CREDIT_CARD == paymentMethod
                                && BasePaymentActivity.this.orderSummary != null
                                && BasePaymentActivity.this.orderSummary.total >= 0.001f
                        ) {
                            UpsellManager.getInstance().setBannerEnabled(false);
                        }

                        // Only variation C checks for offers first and may skip the upsell. The
                        // other variations, and responses without products, always start the
                        // after-order upsell.
                        if (UpsellManager.getInstance().getAbTestVariation() == UpsellManager.AbTestVariation.VARIATION_C) {
                            // display upsell, if there is deals code
                            if (UpsellManager.getInstance().hasUpsellOffers()) {
                                try {
                                    originalOrderId = response.getJSONObject("orderInfo").getString("orderID");
                                    BasePaymentActivity.this.paymentMethod = paymentMethod;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                UpsellFlow.getInstance().startUpsellAfterOrder(BasePaymentActivity.this, orderSummary);
                            } else {
                                openOrderConfirmActivity(response, payMethod);
                            }
                        } else {
                            UpsellFlow.getInstance().startUpsellAfterOrder(BasePaymentActivity.this, orderSummary);
                        }

                    } else {
                        UpsellFlow.getInstance().startUpsellAfterOrder(BasePaymentActivity.this, orderSummary);
                    }

                }

                @Override
                public void onError(JSONObject responseBody) {
                    // A failed post-upsell request falls back to the upsell flow from the cart,
                    // not to confirmation.
                    UpsellFlow.getInstance().startUpsellFromCart(BasePaymentActivity.this);
                }
            });

        }
    }

    /**
     * Finalizes an upsell order before showing confirmation; success and error both confirm. A
     * missing or empty order id confirms at once without a server call.
     */
    private void fetchOrderThenContinue(final JSONObject response, final String payMethod) {
        String orderId;
        try {
            JSONObject orderInfo = response.getJSONObject("orderInfo");
            orderId = orderInfo.getString("orderID");
        } catch (JSONException e) {
            openOrderConfirmActivity(response, payMethod);
            return;
        }

        if (TextUtils.isEmpty(orderId)) {
            openOrderConfirmActivity(response, payMethod);
            return;
        }

        ServerApi.getsInstance().finalizeOrder(orderId, new ServerApi.EmptyApiCallback() {
            @Override
            public void onSuccess(JSONObject responseBody) {
                dismissProgressDialog();
                openOrderConfirmActivity(response, payMethod);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onError(JSONObject responseBody) {
                dismissProgressDialog();
                openOrderConfirmActivity(response, payMethod);
            }
        });
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod method) {
        paymentMethod = method;
    }

    //--------------------------------------------------------------------------------------------
    // Abstract methods and default behaviors
    //--------------------------------------------------------------------------------------------

    @Override
    public void onStateChanged(boolean updated) {
        // do nothing here
    }

    /**
     * Default no-op that subclasses can override.
     */
    public void onPaymentViewReset() {
    }

    @Override
    public void onExpirationDateChanged(int year, int month) {
    }

    public abstract void onObservableUpdate(Observable observable, Object o);

    /**
     * Called when the response has a `payment_log_id`, after the progress dialog is dismissed.
     */
    public abstract void completePayment(final JSONObject response, PaymentMethod paymentType);

    /**
     * Receives the normal-cart result from `dispatchPaymentResult`, and holiday card or stamp
     * purchases that do not continue into an upsell.
     */
    public abstract void onPaymentSuccess(final JSONObject response, String modeString);

    /**
     * Receives responses that need an auth step (PayPal, 3DSecure, Klarna, Sofort or SEPA), with
     * `payingInProgress` already true.
     */
    public abstract void onPaymentResponse(final JSONObject result);

    /**
     * Called in the `UPSELL_ASK_PRICE` flow for new-order upsells or when `can_upsell` is true;
     * the default does nothing.
     */
    protected void onUpsellResult(JSONObject response) {
    }

    /**
     * Called for error code 12, before the failure dialog is shown.
     */
    public abstract void onPaymentRetryNeeded();

    /**
     * Called after a network error outside the `PRECHECK` flow.
     */
    public abstract void onPaymentCancelled();

    /**
     * Called for every payment error outside the `PRECHECK` flow, after the dialog is dismissed.
     */
    public abstract void onPaymentFinished();

    /**
     * Reached from the upsell flows when the order cannot be upsold further and confirmation
     * should follow.
     */
    public abstract void goToOrderConfirmAfterUpsell();

    /**
     * Called at the end of every `handlePrecheck` path and for duplicate orders on upsell carts.
     */
    public abstract void onOrderPlaced();

    public boolean shouldRememberCard() { return false; }
}
