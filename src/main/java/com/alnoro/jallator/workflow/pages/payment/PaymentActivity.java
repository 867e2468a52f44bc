/*
 * Runs the checkout payment screen. onCreate reads the order summary, cart type, order id and
 * checkout flow from the launching intent, then from saved state. It checks the matching cart and
 * builds a region-specific form with card fields and buttons for PayPal, Google Pay, Samsung Pay,
 * SOFORT, SEPA and the local methods. Most button paths fetch a Braintree client token from
 * ServerApi, build a fresh BraintreeFragment in initBraintreeFragment, and pass the resulting
 * nonce or payment id to the CheckoutFactory object chosen by paymentFlow. Pages returned for
 * PayPal, KLARNA, SOFORT and SEPA load into an embedded WebView whose client forwards checkout
 * URLs or reads their body. The shared field paymentMethod steers the WebView client, the menu and
 * the result callbacks, so every start method sets it before its asynchronous work begins.
 */
package com.alnoro.jallator.workflow.pages.payment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.widget.SwitchCompat;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.GooglePayment;
import com.braintreepayments.api.LocalPayment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.SamsungPay;
import com.braintreepayments.api.SamsungPayAvailability;
import com.braintreepayments.api.ThreeDSecure;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PayPalApprovalCallback;
import com.braintreepayments.api.interfaces.PayPalApprovalHandler;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.interfaces.SamsungPayCustomTransactionUpdateListener;
import com.braintreepayments.api.interfaces.ThreeDSecureLookupListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.BraintreeRequestCodes;
import com.braintreepayments.api.models.GooglePaymentRequest;
import com.braintreepayments.api.models.LocalPaymentRequest;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.PostalAddress;
import com.braintreepayments.api.models.ThreeDSecureAdditionalInformation;
import com.braintreepayments.api.models.ThreeDSecureInfo;
import com.braintreepayments.api.models.ThreeDSecureLookup;
import com.braintreepayments.api.models.ThreeDSecurePostalAddress;
import com.braintreepayments.api.models.ThreeDSecureRequest;
import com.braintreepayments.cardform.utils.CardType;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;
import com.paypal.android.sdk.onetouch.core.BillingAgreementRequest;
import com.paypal.android.sdk.onetouch.core.CheckoutRequest;
import com.paypal.android.sdk.onetouch.core.PayPalOneTouchCore;
import com.paypal.android.sdk.onetouch.core.Request;
import com.paypal.android.sdk.onetouch.core.enums.RequestTarget;
import com.paypal.android.sdk.onetouch.core.sdk.PendingRequest;
import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.PTBannerBase;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.payment.SpinnerDatePicker;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.utilities.networking.ServerApi.ApiCallback;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CartType;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CheckoutType;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.flow.UpsellFlow;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.DealsManager;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardUrls;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.ui.BrainTreeDeviceData;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.validation.CardFormatter;
import com.samsung.android.sdk.samsungpay.v2.payment.CardInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.AmountBoxControl;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener only to log a failed Google API connection; the payment
 * callbacks further down (onPaymentResponse, onPaymentSuccess, onPaymentFinished and others)
 * override methods of BasePaymentActivity.
 */
public class PaymentActivity extends BasePaymentActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * These method keys are looked up in DeveloperPreferences.getPaymentMethods() to decide which
     * regional buttons appear. They are public and not final, so assigning them anywhere changes
     * which buttons the next onCreate shows.
     */
    public static String SEPA_METHOD = "sepa";
    public static String SOFORT_METHOD = "sofort";
    public static String BANCONTACT_METHOD = "bancontact";
    public static String IDEAL_METHOD = "ideal";

    /**
     * Holds "month/year" with an unpadded month, matching the format built in
     * onExpirationDateChanged. getExpiryDate copies the picker's date into it, and
     * setupPaymentForm sets it to the current month while a saved card is shown masked. An empty
     * value means no date; validateCardForm parses it.
     */
    private String expiryDate = "";
    /**
     * Digits of the card being charged: the typed number, or Account.getCCNumber() when the field
     * shows the masked saved card. maskedCardNumber reads it, so it must be set before a masked
     * label is built.
     */
    private String cardNumber;
    private TextView loadingMessage;
    /**
     * False while the form shows a saved card in masked form. The first user edit goes through
     * handleCardInput or onExpirationDateChanged, which set it true and clear the masked fields
     * once. While it is true, the card-number watcher reformats input and every later edit is left
     * alone.
     */
    private boolean formFilling = false;
    private EditText cardNumberEdit;

    private EditText cvvEdit;
    private String cvv;// cvv for credit card payments
    private SpinnerDatePicker datePicker;
    private SwitchCompat rememberSwitch;
    private final List<SizeCatalog.SizeDescription> paymentItems = SizeCatalog.sharedController().getAllSizes();

    private MenuItem submitMenuItem = null;
    private ViewGroup creditCardButton, payPalButton, sofortButton, payPalWithAndroidButton;
    private Button sepaButton, elvButton;
    private ImageButton secondaryButton;
    private TextView titleBanner;
    /**
     * Created when the activity is constructed, so it posts to the main thread; PayPal and the
     * alternate payments use it to delay their token request by 800 ms.
     */
    private Handler handler2 = new Handler();
    /**
     * The "parameters" object of the last onPaymentResponse. handleCheckoutUrl passes it to
     * ServerUrls.urlByWebPayInsertingStaff only for SEPA, and startSepa resets it so a previous
     * response's values are not reused.
     */
    private JSONObject paymentParameters = null;

    private TextView subtotalText, shippingText, grandTotalText, discountText;
    private RelativeLayout discountLayout;
    /**
     * Text colour captured in onCreate. validateCardForm paints the number red on a Luhn failure,
     * and the card watcher restores this colour on the next edit.
     */
    private int cardTextColor;
    private RelativeLayout googlePayLayout,samsungPayLayout;
    /**
     * Replaced on every initBraintreeFragment call. Its listeners route nonces to handleNonce,
     * errors to handleError and cancellations to onThreeDSecureCancelled, so card tokenizing, 3-D
     * Secure and the wallets must run against the latest instance.
     */
    private BraintreeFragment braintreeFragment;
    /**
     * Last answer of GooglePayment.isReadyToPay. showPayButtons reads it and forces it false for
     * holiday-card and stamp upsell carts.
     */
    private boolean googlePayReady = false;
    private View idealButton, bancontactButton, p24Button;
    /**
     * Request returned by LocalPayment.startPayment, kept so that completePayment can approve that
     * same payment after the server pre-checkout.
     */
    private LocalPaymentRequest localPaymentRequest;
    /**
     * Null until the first SamsungPay.isReadyToPay answer, which is requested only in the US;
     * showPayButtons treats null as "do not show".
     */
    private SamsungPayAvailability samsungPayAvailability;

    /**
     * True when the saved, masked card is being charged. handleNonce then skips vaulting and 3-D
     * Secure, and sends Account.getRechargeAgreementId() with a card nonce. The value survives
     * recreation through onSaveInstanceState.
     */
    boolean threeDsRecharge = false;
    /**
     * Set in the 3-D Secure lookup callback, before verification continues. The verified nonce
     * that comes back to handleNonce then goes straight to checkout instead of being vaulted and
     * verified again.
     */
    private boolean threeDsVerified = false;

    /**
     * Upsell prices from the intent; startPayPal sends them as the PayPal amount instead of
     * orderSummary.total when cartType is a holiday card or stamp cart.
     */
    private double holidayCardPrice = 0.0;
    private double selfInkStampPrice = 0.0;

    private TextView termsText;
    private FrameLayout termsContainer;

    CardFormatter cardFormatter = new CardFormatter();

    /**
     * Builds the screen in a fixed order: intent extras, cart check, saved state, layout, region
     * buttons, card fields, WebView, default address, then setupPaymentForm. The whole body sits
     * in one try, so an exception part way leaves later views unbound and is only reported through
     * AppLogger.
     */
    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // get data from extras
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The bundle must resolve the app's own Serializable classes (CartOrderInfo and
                // the CheckoutFactory enums) when it unparcels, so it is given this class's loader
                // before any getSerializable call.
                extras.setClassLoader(getClass().getClassLoader());
                Serializable cartinFo = extras.getSerializable("OrderSummary");
                if (cartinFo != null) {
                    orderSummary = (CartOrderInfo) cartinFo;
                }

                Serializable product = extras.getSerializable("INTENT_PARAM_PRODUCT");
                if (product != null) {
                    cartType = (CartType) product;
                }

                // May be null here; the saved-state block fills it only when the intent supplied
                // none.
                originalOrderId = extras.getString("INTENT_PARAM_ORDER_ID");

                Serializable checkoutType = extras.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
                if (checkoutType != null) {
                    paymentFlow = (CheckoutType) checkoutType;
                }

                holidayCardPrice = extras.getDouble("INTENT_PARAM_HOLIDAY_CARD_PRICE", 0);
                selfInkStampPrice = extras.getDouble("INTENT_PARAM_SELF_INK_STAMP_PRICE", 0);
                upsellProceededAsNewOrder = extras.getBoolean("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", false);
            }

            // check params
            if (cartType == CartType.UPSELL_HOLIDAY_CARD) {
                checkHolidayCardCart();
            } else if (cartType == CartType.UPSELL_STAMP) {
                checkSelfInkStampCart();
            } else {
                checkShoppingCart();
            }

            // Saved state wins over the intent for checkout flow, cart type and payment method.
            // The order id is taken from saved state only when the intent had none, and the 3-D
            // Secure flags are always restored.
            if (savedInstanceState != null) {
                threeDsRecharge = savedInstanceState.getBoolean("is3DSRecharge");
                threeDsVerified = savedInstanceState.getBoolean("is3DSVerified");
                if (TextUtils.isEmpty(originalOrderId)) {
                    originalOrderId = savedInstanceState.getString("originalId");
                }

                if (savedInstanceState.containsKey("checkout")) {
                    paymentFlow = (CheckoutType) savedInstanceState.getSerializable("checkout");
                }

                if (savedInstanceState.containsKey("product")) {
                    cartType = (CartType) savedInstanceState.getSerializable("product");
                }

                if(savedInstanceState.containsKey("payment_method")){
                    paymentMethod = (PaymentMethod) savedInstanceState.getSerializable("payment_method");
                }
            }

            setContentView(R.layout.activity_payment);
            ActivityNavigator.CommonSetActionbarIcon(this);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.title_activity_payment);

            CheckoutFactory.setFilterSquarePhotos(true);


            LinearLayout paymentDetailParent = findViewById(R.id.payment_detail_layout_parent);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Outside the US a white background is used and either the DE/AT detail layout or the
            // generic EU layout is inserted. The US branch further down inserts the common layout,
            // the only one that wires a Samsung Pay button.
            if (!RegionHelper.isUS()) {
                View layout = (View) paymentDetailParent.getParent();
                layout.setBackgroundResource(R.color.clrWhite);
                LinearLayout paymentDetail;

                if (RegionHelper.isDE() || RegionHelper.isAT()) { // DE layout
                    assert layoutInflater != null;
                    paymentDetail = (LinearLayout) layoutInflater.inflate(R.layout.de_payment_detail, null);
                } else { // EU layout
                    assert layoutInflater != null;
                    paymentDetail = (LinearLayout) layoutInflater.inflate(R.layout.eu_payment_detail, null);
                }
                paymentDetailParent.addView(paymentDetail);

                View banner = findViewById(R.id.layout_banner);
                titleBanner = findViewById(R.id.paymentTitleBanner);
                if (banner != null) {
                    banner.setVisibility(View.VISIBLE);
                    titleBanner.setTextSize(16);
                    PTBannerBase.PTBanner ptBanner = PTBannerBase.getBanner("payment_page");
                    PTBannerBase.UpdateBannerStyle(banner, titleBanner, ptBanner);
                }

                payPalButton = findViewById(R.id.btnPayPayPal);

                elvButton = paymentDetailParent.findViewById(R.id.imagebtn_elv_payment);
                sofortButton = findViewById(R.id.btnSofort);
                sepaButton = findViewById(R.id.imagebtn_sepa_payment);
                // payment methods enabled for this region
                ArrayList<String> methods = DeveloperPreferences.getPaymentMethods();
                if (RegionHelper.isDE() || RegionHelper.isAT()) {

                    LinearLayout payment_per_mock = findViewById(R.id.payment_per_mock);
                    View payment_divider_up_title = findViewById(R.id.divider_up_title);
                    if (payment_per_mock != null) {
                        payment_per_mock.setVisibility(View.VISIBLE);
                        if (payment_divider_up_title != null) {
                            payment_divider_up_title.setVisibility(View.GONE);
                        }
                        // get all price textviews for the easy assignment
                        subtotalText = findViewById(R.id.payment_subtotal);
                        shippingText = findViewById(R.id.payment_shipping_price);
                        grandTotalText = findViewById(R.id.payment_grand_total);
                        discountText = findViewById(R.id.payment_discount);
                        discountLayout = findViewById(R.id.payment_discount_relative);
                    }

                    elvButton.setVisibility(View.GONE);
                    paymentDetail.findViewById(R.id.btnPayPayPaltv).setVisibility(View.GONE);
                    // The 4 dp right margin separates the SOFORT button from its neighbour. When
                    // sofortProvider equals "bc" the web-page flow in startSofort runs; any other
                    // value uses a Braintree local payment with SOFORT_BRAIN_TREE.
                    if (methods.contains(SOFORT_METHOD)) {
                        LinearLayout.LayoutParams sofortParams = (LinearLayout.LayoutParams) sofortButton.getLayoutParams();
                        sofortParams.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 4);
                        sofortButton.setLayoutParams(sofortParams);
                        sofortButton.setVisibility(View.VISIBLE);
                        sofortButton.setOnClickListener(v -> {
                            TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "Sofort", "enter", 1L);
                            if (!DeveloperPreferences.sofortProvider.equals("bc")) {
                                startAlternatePayment(PaymentMethod.SOFORT_BRAIN_TREE);
                            } else {
                                startSofort();
                            }
                        });
                    } else {
                        if (sofortButton != null)
                            sofortButton.setVisibility(View.GONE);
                    }
                    // SEPA has only the web-page flow; startSepa submits through CheckoutFactory,
                    // and the server's page later opens in the WebView.
                    if (methods.contains(SEPA_METHOD)) {
                        sepaButton.setVisibility(View.VISIBLE);
                        sepaButton.setOnClickListener(v -> {
                            ScreenLog.debug(FBYActivity.TAG, "onClick: ");
                            TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "Sepa", "enter", 1L);
                            startSepa();
                        });
                    } else {
                        if (sepaButton != null)
                            sepaButton.setVisibility(View.GONE);
                    }
                } else {
                    // PL hides PayPal; every other non-DE/AT region shows the PayPal caption view
                    // inside the detail layout.
                    if (RegionHelper.isPL()) { // don't show paypal!!
                        if (payPalButton != null)
                            payPalButton.setVisibility(View.GONE);
                    } else {
                        paymentDetail.findViewById(R.id.btnPayPayPaltv).setVisibility(View.VISIBLE);
                    }

                    elvButton.setVisibility(View.GONE);
                    if (sepaButton != null)
                        sepaButton.setVisibility(View.GONE);
                    if (sofortButton != null)
                        sofortButton.setVisibility(View.GONE);
                    idealButton = findViewById(R.id.btnIdeals);
                    // iDEAL appears only in NL and only when the method list enables it.
                    // startAlternatePayment just posts delayed work, so the button is enabled
                    // again as soon as the click returns.
                    if (RegionHelper.isNL()) {
                        if (methods.contains(IDEAL_METHOD)) {
                            idealButton.setVisibility(View.VISIBLE);
                            if (idealButton != null) {
                                idealButton.setOnClickListener(v -> {
                                    v.setEnabled(false);
                                    startAlternatePayment(PaymentMethod.IDEAL);
                                    v.setEnabled(true);
                                });
                            }
                        }
                    }
                    bancontactButton = findViewById(R.id.btnBancontact);
                    // Bancontact follows the same pattern for BE, guarded by the method list and a
                    // null check on the button.
                    if (RegionHelper.isBE()) {
                        if (methods.contains(BANCONTACT_METHOD) && bancontactButton != null) {
                            bancontactButton.setVisibility(View.VISIBLE);
                            bancontactButton.setOnClickListener(v -> {
                                v.setEnabled(false);
                                startAlternatePayment(PaymentMethod.BANCONTACT);
                                v.setEnabled(true);
                            });
                        }
                    }
                    // In the non-DE/AT layouts the PayPal button gets a 15 dp left margin.
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) payPalButton.getLayoutParams();
                    params.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15);
                    payPalButton.setLayoutParams(params);

                    p24Button = findViewById(R.id.btnP24);
                    // P24 is PL-only and gets a 15 sp caption when its label view exists.
                    if (RegionHelper.isPL()) {
                        if(p24Button != null) {
                            p24Button.setVisibility(View.VISIBLE);
                            p24Button.setOnClickListener(v -> {
                                v.setEnabled(false);
                                startAlternatePayment(PaymentMethod.P24);
                                v.setEnabled(true);
                            });
                            if(findViewById(R.id.txt_p24_paywith) != null){
                                TextView text = findViewById(R.id.txt_p24_paywith);
                                text.setTextSize(15);
                            }
                        }
                    }
                }
            } else {
                assert layoutInflater != null;
                LinearLayout paymentDetail = (LinearLayout) layoutInflater.inflate(R.layout.common_payment_detail_items, null);
                paymentDetailParent.addView(paymentDetail);

                View banner = findViewById(R.id.layout_banner);
                titleBanner = findViewById(R.id.paymentTitleBanner);
                if (banner != null) {
                    banner.setVisibility(View.VISIBLE);
                    titleBanner.setTextSize(16);
                    PTBannerBase.PTBanner ptBanner = PTBannerBase.getBanner("payment_page");
                    PTBannerBase.UpdateBannerStyle(banner, titleBanner, ptBanner);
                }

                payPalButton = findViewById(R.id.btnPayPayPal);
                // Only the US layout binds Samsung Pay, and onSamsungPayAvailability only runs for
                // the US, so elsewhere the layout stays as inflated.
                samsungPayLayout = findViewById(R.id.btnSamsungPay);
                if(samsungPayLayout != null){
                    samsungPayLayout.setOnClickListener(this::startSamsungPay);
                }
            }

            ImageView satisfactionGuarantee = findViewById(R.id.satisfaction_guarantee);
            if (satisfactionGuarantee != null) {
                satisfactionGuarantee.setVisibility(View.GONE);
            }

            loadingMessage = findViewById(R.id.loading_message);
            datePicker = findViewById(R.id.payment_btnShowDatePicker);
            // The picker calls back into this activity (onExpirationDateChanged) when the user
            // picks a month and year.
            datePicker.listener = this;

            creditCardButton = findViewById(R.id.btnCreditCardPay);
            if (creditCardButton != null) {
                // The card button goes through submitOrder, which validates the form before
                // showing a dialog or disabling the button.
                creditCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTracker.checkOutScreenConfirmOrderButtonTapped("Submit Order");
                        TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "CredictCardPay", "enter", 1L);
                        submitOrder();
                    }
                });
            }

            if (payPalButton != null) {
                payPalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "PayPal", "enter", 1L);
                        ScreenLog.debug("paypal", " paypal onClick: ");
                        AnalyticsTracker.checkOutScreenAlternatePaymentButtonTapped("PayPal");
                        try {
                            // The dialog is shown before the delay and stays visible. startPayPal
                            // sees it showing and keeps it without retitling, and the PayPal
                            // approval handler dismisses it.
                            if (progressDialog == null)
                                progressDialog = new ProgressDialog(PaymentActivity.this);
                            progressDialog.setTitle(R.string.TXT_PAYPAL_CONNECTING);
                            progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // startPayPal posts its own 800 ms delay as well, so the token request
                        // starts about 1.6 s after the tap (800 + 800 ms).
                        handler2.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                startPayPal(v);
                            }
                        }, 800);
                    }
                });
            }

            // The token is fetched right away so that Google Pay and, in the US, Samsung Pay
            // readiness can set button visibility before any tap.
            googlePayLayout = findViewById(R.id.btnGooglePay);
            initGooglePayButton();


            cardNumberEdit = findViewById(R.id.edtCreditCartNumber);

            // init terms string for de and at
            if (RegionHelper.isDE() || RegionHelper.isAT()) {
                termsContainer = findViewById(R.id.containerTermsAndPrivacy);
                termsText = findViewById(R.id.tvTermsAndPrivacy);
                if( termsText != null){
                    termsText.setText(buildTermsText());
                    // LinkMovementMethod is what makes the ClickableSpan from buildTermsText
                    // respond to taps.
                    termsText.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }

            cvvEdit = findViewById(R.id.payment_cvv_edt);
            ImageButton btnCardIOScan = findViewById(R.id.btnCardIOScan);
            if (btnCardIOScan != null) {
                btnCardIOScan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCardIOScanPress(v);
                    }
                });
            }
            ImageButton btnCVVHelp = findViewById(R.id.btnCVVHelp);
            if (btnCVVHelp != null) {
                btnCVVHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Builder alertDialogBuilder = new Builder(PaymentActivity.this);
                        alertDialogBuilder.setTitle(getResources().getString(R.string.CCV_HELP_TITLE));
                        alertDialogBuilder.setPositiveButton(R.string.TXT_OK, null);
                        alertDialogBuilder.setMessage(getResources().getString(R.string.TXT_CCV_HELP_MSG));
                        Dialog ccvHelp = alertDialogBuilder.create();
                        ccvHelp.show();
                    }
                });
            }

            RelativeLayout cvvLayout = findViewById(R.id.payment_cvv_linearlayout);
            // Outside the US the CVV row is shown and the three inputs shrink by 1 sp (2 sp in
            // ES), converted to pixels so they fit one row. For example, a 48 px number field at a
            // 3x text scale becomes 45 px, or 42 px in ES.
            if (!RegionHelper.isUS()) {
                cvvLayout.setVisibility(View.VISIBLE); // in US we don't need to show cvv input on screen.
                float fontSize = cardNumberEdit.getTextSize() - StatusBarUtils.sp2px(1);
                if (RegionHelper.isES()) {
                    fontSize = fontSize - StatusBarUtils.sp2px(1);
                }
                datePicker.setTextSize(fontSize);
                cardNumberEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                cvvEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            } else {
                cvvLayout.setVisibility(View.GONE);
            }

            if (cardNumberEdit != null) {

                // The starting text colour is captured here, before any validation can turn it
                // red.
                cardNumberEdit.setSelected(false);
                cardTextColor = cardNumberEdit.getCurrentTextColor();
            }

            rememberSwitch = findViewById(R.id.payment_btnRemberPaymentmethod);

            // set up web view
            WebView webView = findViewById(R.id.web);
            // JavaScript must be on because onPageFinished injects a javascript: URL that passes
            // the page body to window.handler.show.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                // Set when shouldOverrideUrlLoading has already forwarded a checkout URL, so the
                // onPageStarted that may follow for the same navigation does not forward it twice.
                // onPageStarted and onPageFinished clear it.
                private boolean skipLoad = false;
                // True while a checkout page's body must be read in onPageFinished; this applies
                // to ThreeDSecure, PayPal, SOFORT and SEPA.
                private boolean awaitResponse = false;

                // Titles the shared dialog "cancelling" when the URL contains paypal_cancel.php,
                // otherwise "submitting". It adds the stored parameters to the URL for SEPA only
                // and submits through the CheckoutFactory object for the current paymentFlow. For
                // SEPA both URLs are tracked, so the two events can be compared.
                public void handleCheckoutUrl(String url) {
                    try {
                        boolean cancelledPayment = (url.contains("paypal_cancel.php"));
                        if (progressDialog == null) progressDialog = new ProgressDialog(PaymentActivity.this);
                        progressDialog.setTitle(cancelledPayment ? R.string.TXT_PAYPAL_CANCELLING : R.string.TXT_PAYPAL_SUBMITTING);
                        progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        String urlWithFpParam = ServerUrls.urlByWebPayInsertingStaff(url,
                                paymentMethod == PaymentMethod.SEPA ? paymentParameters : null);
                        if (paymentMethod == PaymentMethod.SEPA) {
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "SEPA_PAY_URL", "url_without_fp_param", url, 1L);
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "SEPA_PAY_URL", "url_with_fp_param", urlWithFpParam, 1L);
                        }
                        CheckoutFactory.getCheckoutFactory(paymentFlow).submitRequest(PaymentActivity.this, urlWithFpParam);
                    } catch (Exception e) {
                        AppLogger.error(e.toString());
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "onPageStarted_" + (paymentMethod != null ? paymentMethod.name() : "null"), url, 1L);
                        if (isCheckoutUrl(url)) {
                            if (paymentMethod == PaymentMethod.ThreeDSecure) { // response in onPageFinished
                                awaitResponse = true;

                            } else if (paymentMethod != PaymentMethod.PAYPAL && paymentMethod != PaymentMethod.SOFORT && paymentMethod != PaymentMethod.SEPA) {
                                if (!skipLoad) {
                                    String originalUrl = url;
                                    if (paymentMethod == PaymentMethod.KLARNA) {
                                        originalUrl = url.replaceFirst("klarna", "payment");
                                    }
                                    handleCheckoutUrl(originalUrl);
                                } else {
                                    skipLoad = false;
                                }
                            } else { // response also in onPageFinished
                                if (!skipLoad) {
                                    awaitResponse = true;
                                } else {
                                    skipLoad = false;
                                    awaitResponse = false;
                                }

                            }

                            // SOFORT and SEPA keep the loading message hidden; their pages stay in
                            // view while the response loads.
                            if (!(paymentMethod == PaymentMethod.SOFORT || paymentMethod == PaymentMethod.SEPA)) {
                                loadingMessage.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.sendExceptionToGA(e);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "onPageFinished_" + (paymentMethod != null ? paymentMethod.name() : "null"), url, 1L);
                        if (!isCheckoutUrl(url)) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } else if ((paymentMethod == PaymentMethod.ThreeDSecure || paymentMethod == PaymentMethod.PAYPAL || paymentMethod == PaymentMethod.SOFORT || paymentMethod == PaymentMethod.SEPA ) && awaitResponse) {
                            ScreenLog.info("cart", "Read Response");

                            view.loadUrl("javascript:window.handler.show(document.body.innerHTML);");
                        }
                    } catch (Exception e) {
                        AppLogger.sendExceptionToGA(e);
                        e.printStackTrace();
                    }
                    // Reset after every finished page, so a forward flag cannot carry over to the
                    // next navigation.
                    skipLoad = false;
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    ScreenLog.info("Cart", url);
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "payment_webview", "shouldOverrideUrlLoading_" + (paymentMethod != null ? paymentMethod.name() : "null"), url, 1L);
                    if (isCheckoutUrl(url)) {
                        if (paymentMethod == PaymentMethod.ThreeDSecure) {
                            awaitResponse = true;
                            ScreenLog.info("cart", "shouldOverrideUrlLoading 3D");
                            return super.shouldOverrideUrlLoading(view, url);
                        } else {
                            skipLoad = true;
                            awaitResponse = false;

                            String finalUrl = url;
                            if (paymentMethod == PaymentMethod.KLARNA) {
                                finalUrl = url.replaceFirst("klarna", "payment");
                            }
                            handleCheckoutUrl(finalUrl);
                            return true;
                        }
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {

                    Builder dlg = new Builder(PaymentActivity.this);
                    dlg.setTitle(url);
                    dlg.setMessage(message);
                    dlg.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
                    dlg.setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
                    dlg.create().show();
                    return true;
                }

                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {

                    if (result != null) result.confirm();
                    return true;
                }
            });
            webView.requestFocusFromTouch();
            webView.requestFocus(View.FOCUS_DOWN);
            // Requesting focus on down and up lets input fields inside the payment page raise the
            // keyboard. Returning false leaves the touch to the WebView.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

            // load default address
            if (Account.hasLogin()) {
                ShippingAddress defaultShippingAddress = Account.getAddressBook().getDefaultAddress();
                if (defaultShippingAddress != null)
                    MyDealsUpsellManager.getInstance().setDefaultAddress(defaultShippingAddress);
            }

            com.alnoro.jallator.tools.AnalyticsTracker.getInstance().trackMarketCollectScreen(com.alnoro.jallator.tools.AnalyticsTracker.CheckoutStep.INDEX_PAYMENT);

            // The same read repeats at the start of setupPaymentForm, which also binds the switch
            // to this value.
            Cart.rememberSwitchValue = Account.getRememberSwitchValue();
            setupPaymentForm();

        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.sendExceptionToGA(e);
        }

    }

    /**
     * Uses a local dialog, not the shared progressDialog field; onSamsungPayAvailability dismisses
     * it. An empty token or a false result dismisses it without a message, while a request error
     * shows the server's failure dialog.
     */
    private void startSamsungPay(View v) {
        paymentMethod = PaymentMethod.SAMSUNG_PAY;
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
        progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.setCancelable(false);
        progressDialog.show();
        ServerApi.getsInstance().getBtToken(new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                String token = result.optString("token");
                if (TextUtils.isEmpty(token) || !result.optBoolean(HttpHelper.KEY_RESULT)) {
                    progressDialog.dismiss();
                    return;
                }
                initBraintreeFragment(token, true, progressDialog, PaymentMethod.SAMSUNG_PAY);
            }

            @Override
            public void onError(JSONObject error) {
                progressDialog.dismiss();
                if (error != null) {
                    showPaymentFailedDialog(error);
                }
            }
        });
    }

    /**
     * No dialog and autoRequestPayment false, so the fragment built here only feeds readiness into
     * googlePayReady and the button layout. Request errors are sent to track3dsError.
     */
    private void initGooglePayButton() {
        ServerApi.getsInstance().getBtToken(new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                ScreenLog.debug(FBYActivity.TAG, "initGooglePayButton: got token on payment screen ");
                if (LegacyUtils.optBoolean(result, HttpHelper.KEY_RESULT, false) && !TextUtils.isEmpty(result.optString("token"))) {
                    String token = result.optString("token");
                    initBraintreeFragment(token, false, null, PaymentMethod.GOOGLE_PAY);
                }
            }

            @Override
            public void onError(JSONObject error) {
                if (error != null)
                    ServerApi.getsInstance().track3dsError(error.toString());
            }
        });
    }

    /**
     * Builds a new fragment for every payment attempt and attaches the nonce, error and cancel
     * listeners. It then asks Google Pay, and in the US Samsung Pay, for readiness. For matching
     * region and method pairs it starts a local payment at once when autoRequestPayment is set.
     * Device data is collected after the try, even when building the fragment failed.
     */
    private void initBraintreeFragment(String token, boolean autoRequestPayment, ProgressDialog progressDialog, PaymentMethod payMethod) {
        try {
            braintreeFragment = BraintreeFragment.newInstance(this, token);
            if (braintreeFragment != null) {
                ScreenLog.debug("pay button", "initBrainTreeFragment: fragment before update = " + braintreeFragment);
                braintreeFragment.addListener((PaymentMethodNonceCreatedListener)
                        paymentMethodNonce -> handleNonce(paymentMethodNonce));
            }
            braintreeFragment.addListener((BraintreeErrorListener) error -> handleError(error));
            braintreeFragment.addListener((BraintreeCancelListener) requestCode -> onThreeDSecureCancelled(requestCode));
            if (braintreeFragment != null) {

                GooglePayment.isReadyToPay(braintreeFragment, new BraintreeResponseListener<Boolean>() {

                    @Override
                    public void onResponse(Boolean isReadyToPay) {
                        handleReadyToPay(isReadyToPay);
                    }

                    // Every answer updates googlePayReady, but only the GOOGLE_PAY path dismisses
                    // the dialog and acts on it. Other paths, such as PayPal, keep their dialog
                    // for their own handlers.
                    public void handleReadyToPay(Boolean isReadyToPay) {
                        googlePayReady = isReadyToPay;
                        if (payMethod == PaymentMethod.GOOGLE_PAY) {
                            try {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ScreenLog.debug("pay button", "Google pay onResponse " + isReadyToPay);
                            if (isReadyToPay) {
                                // autoRequestPayment alone is not enough: the shared paymentMethod
                                // must also still be GOOGLE_PAY. The readiness call from
                                // initGooglePayButton passes false and so only refreshes the
                                // buttons.
                                if (autoRequestPayment && paymentMethod == PaymentMethod.GOOGLE_PAY) {
                                    requestGooglePayment();
                                } else {
                                    showPayButtons();
                                }
                            } else {
                                //  unable to use Google Pay
                                ScreenLog.debug(FBYActivity.TAG, "onComplete: google pay error ");
                            }
                        }
                    }
                });
                try {
                    if (RegionHelper.isUS()) {
                        SamsungPay.isReadyToPay(braintreeFragment, availability -> onSamsungPayAvailability(payMethod, progressDialog, autoRequestPayment, availability));
                    }

                    // Each local method runs only in its own region: iDEAL in NL, Bancontact in
                    // BE, P24 in PL, and Braintree SOFORT in DE or AT. For example, NL with IDEAL
                    // and autoRequestPayment true calls startLocalPayment, while the same method
                    // in BE does nothing here.
                    if ((RegionHelper.isNL() && payMethod == PaymentMethod.IDEAL)
                            || (RegionHelper.isBE() && payMethod == PaymentMethod.BANCONTACT)
                            || (RegionHelper.isPL() && payMethod == PaymentMethod.P24)
                            || ((RegionHelper.isDE() || RegionHelper.isAT()) && payMethod == PaymentMethod.SOFORT_BRAIN_TREE)) {

                        if (autoRequestPayment)
                            startLocalPayment(payMethod);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ServerApi.getsInstance().track3dsError("Third party payment exception " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ServerApi.getsInstance().track3dsError("InitBrainTreeFragment exception " + e.getMessage());
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        BrainTreeDeviceData.getDeviceDataCustom(braintreeFragment);
    }


    /**
     * Sends the nonce straight to checkout when 3-D Secure is off, already verified, a saved-card
     * recharge, or the nonce is not a card (PayPal, Google Pay and similar). Otherwise the card is
     * vaulted on the server. A returned "3ds_nonce" goes through performThreeDSecure, whose
     * verified nonce comes back here with threeDsVerified true and takes the first branch.
     */
    private void handleNonce(PaymentMethodNonce paymentMethodNonce) {
        if (!DeveloperPreferences.is3DSEnabled() || threeDsVerified || threeDsRecharge || !(paymentMethodNonce instanceof CardNonce)) {
            boolean paymentWithOriginalCard = false;
            if (paymentMethodNonce instanceof CardNonce) {
                paymentWithOriginalCard = true;
                ThreeDSecureInfo threeDSecureInfo = ((CardNonce) paymentMethodNonce).getThreeDSecureInfo();
                if (threeDSecureInfo != null) ScreenLog.debug("3ds", "3ds version = " + threeDSecureInfo.getThreeDSecureVersion());
            }
            // The recharge agreement id is sent only for a card nonce during a recharge; every
            // other case sends an empty string.
            CheckoutFactory.getCheckoutFactory(paymentFlow).checkoutWithNonce(PaymentActivity.this,
                    threeDsRecharge && paymentWithOriginalCard ? Account.getRechargeAgreementId() : "",
                    false, originalOrderId, paymentMethodNonce, false, cartType, paymentMethod,
                    shouldRememberCard());
        } else if (paymentMethodNonce != null && !TextUtils.isEmpty(paymentMethodNonce.getNonce())) { // verification option
            ServerApi.getsInstance().vaultCreditCard(paymentMethodNonce.getNonce(), new ServerApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject result) {

                    String threeds_nonce = result.optString("3ds_nonce");
                    if (!TextUtils.isEmpty(threeds_nonce)) {
                        performThreeDSecure(threeds_nonce);
                    } else {
                        handlePaymentResponse(result);
                    }
                }

                @Override
                public void onError(JSONObject error) {
                    handlePaymentResponse(error);
                }
            });
        }
    }

    /**
     * Reports the error, dismisses the dialog and resets the payment view through
     * onPaymentFinished. It shows the message in a dialog only when there is text and the activity
     * is not finishing.
     */
    private void handleError(Exception error) {
        if (error != null) {
            ServerApi.getsInstance().track3dsError(error.getMessage());
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        onPaymentFinished();
        if (error != null && !TextUtils.isEmpty(error.getMessage()) && !isFinishing()) {
            new Builder(this)
                    .setTitle(R.string.DLG_TITLE_CART_ERROR)
                    .setMessage(error.getMessage())
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
            ScreenLog.debug(TAG, "onError: " + error.getMessage());
        }
    }

    /**
     * Registered for every Braintree cancel, whatever the request code, so a cancelled PayPal or
     * wallet sheet also dismisses the dialog and re-enables the card button.
     */
    private void onThreeDSecureCancelled(int requestCode) {
        ServerApi.getsInstance().track3dsDebugInfo("3DS verifying cancelled.");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        creditCardButton.setEnabled(true);

    }

    /**
     * Stores the answer and refreshes the buttons, then acts only when the user chose Samsung Pay
     * with autoRequestPayment. With status 1, reason -357 opens the update page, and -356 or
     * -10000 start activation. With status 2 a payment manager and a payment sheet are built. Any
     * other status only changes the buttons.
     */
    private void onSamsungPayAvailability(PaymentMethod payMethod, ProgressDialog progressDialog, boolean autoRequestPayment, SamsungPayAvailability availability) {
        ScreenLog.debug("pay button", "Samsung pay onResponse " + availability);
        try {
            if (payMethod == PaymentMethod.SAMSUNG_PAY && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        samsungPayAvailability = availability;
        showPayButtons();
        if (samsungPayAvailability != null) {
            switch (samsungPayAvailability.getStatus()) {
                case 1: {
                    if (paymentMethod == PaymentMethod.SAMSUNG_PAY && autoRequestPayment) {
                        if (this.samsungPayAvailability.getReason() == -357) {
                            SamsungPay.goToUpdatePage(braintreeFragment);
                        } else if (this.samsungPayAvailability.getReason() == -356
                                || this.samsungPayAvailability.getReason() == -10000
                        ) {
                            SamsungPay.activateSamsungPay(braintreeFragment);
                        }
                    }
                }
                break;

                case 2: {
                    if (paymentMethod == PaymentMethod.SAMSUNG_PAY && availability.getStatus() == 2
                            && autoRequestPayment) {

                        SamsungPay.createPaymentManager(braintreeFragment, new BraintreeResponseListener<PaymentManager>() {
                            @Override
                            public void onResponse(PaymentManager paymentManager) {
                                handlePaymentManager(paymentManager);
                            }

                            public void handlePaymentManager(PaymentManager paymentManager) {
                                ScreenLog.debug(FBYActivity.TAG, "onResponse: payment manager" + paymentManager);

                                SamsungPay.createPaymentInfo(braintreeFragment, new BraintreeResponseListener<CustomSheetPaymentInfo.Builder>() {
                                    @Override
                                    public void onResponse(CustomSheetPaymentInfo.Builder builder) {
                                        handlePaymentInfo(builder);

                                    }

                                    // The sheet has one amount control, "amountID", set to
                                    // orderSummary.total in the region's currency. The cart GUID
                                    // is the order number and the address is hidden.
                                    // onCardInfoUpdated sends the sheet back to the payment
                                    // manager as it is.
                                    public void handlePaymentInfo(CustomSheetPaymentInfo.Builder builder) {
                                        CustomSheet customSheet = new CustomSheet();
                                        AmountBoxControl amountBoxControl = new AmountBoxControl("amountID", RegionHelper.getCurrencyCode());
                                        amountBoxControl.setAmountTotal(orderSummary.total, "_price_only_");
                                        amountBoxControl.setCurrencyCode(RegionHelper.getCurrencyCode());
                                        customSheet.addControl(amountBoxControl);

                                        // Create a payment info builder.
                                        // Pass the custom sheet and order number for the transaction.
                                        CustomSheetPaymentInfo paymentInfo = builder
                                                .setOrderNumber(Cart.getInstance().getCartGuid())
                                                .setAddressInPaymentSheet(CustomSheetPaymentInfo
                                                        .AddressInPaymentSheet.DO_NOT_SHOW)
                                                .setMerchantCountryCode(RegionHelper.getCountry())
                                                .setCustomSheet(customSheet)
                                                .build();

                                        SamsungPay.requestPayment(braintreeFragment, paymentManager, paymentInfo, new SamsungPayCustomTransactionUpdateListener() {
                                            @Override
                                            public void onCardInfoUpdated(CardInfo cardInfo, CustomSheet customSheet) {
                                                AmountBoxControl amountBoxControl = (AmountBoxControl)
                                                        customSheet.getSheetControl("amountID");
                                                paymentManager.updateSheet(customSheet);
                                            }

                                            @Override
                                            public void onSuccess(CustomSheetPaymentInfo customSheetPaymentInfo, Bundle bundle) {

                                            }

                                        });
                                    }
                                });
                            }
                        });
                    }
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns at once in PL, so none of these buttons change there. Samsung Pay counts as shown
     * for status 2, or for status 1 with one of the reasons onSamsungPayAvailability can act on,
     * and never for upsell carts. When exactly one wallet is shown, the compact PayPal button
     * replaces the full one; with both wallets or neither, the full PayPal button stays.
     */
    private void showPayButtons() {
        if (RegionHelper.isPL()) return;
        payPalWithAndroidButton = findViewById(R.id.btnPayPalWithAndroid);

        boolean showSamsung = false;
        if (samsungPayAvailability != null && samsungPayAvailability.getStatus() != 0) {

            switch (samsungPayAvailability.getStatus()) {
                case 2:
                    showSamsung = true;
                    break;
                case 1:
                    if (this.samsungPayAvailability.getReason() == -357
                            || this.samsungPayAvailability.getReason() == -356
                            || this.samsungPayAvailability.getReason() == -10000
                    ) {
                        showSamsung = true;
                    } else {
                        showSamsung = false;
                    }
                    break;
            }
        }
        if (cartType == CartType.UPSELL_HOLIDAY_CARD || cartType == CartType.UPSELL_STAMP) {
            googlePayReady = false;
            showSamsung = false;
        }
        ScreenLog.debug("pay button", "showPayButton: show google pay" + googlePayReady + "  show samsung pay " + showSamsung);

        if (googlePayReady && showSamsung) {

            googlePayLayout.setVisibility(View.VISIBLE);
            if (samsungPayLayout != null) {
                samsungPayLayout.setVisibility(View.VISIBLE);
            }
            if (payPalWithAndroidButton != null) {
                payPalWithAndroidButton.setVisibility(View.GONE);
            }
            payPalButton.setVisibility(View.VISIBLE);
        } else if (googlePayReady && !showSamsung) {
            googlePayLayout.setVisibility(View.VISIBLE);
            if (samsungPayLayout != null) {
                samsungPayLayout.setVisibility(View.GONE);
            }
            if (payPalWithAndroidButton != null) {
                payPalWithAndroidButton.setVisibility(View.VISIBLE);
            }
            payPalButton.setVisibility(View.GONE);
        } else if (!googlePayReady && showSamsung) {
            googlePayLayout.setVisibility(View.GONE);
            if (samsungPayLayout != null) {
                samsungPayLayout.setVisibility(View.VISIBLE);
            }
            if (payPalWithAndroidButton != null) {
                payPalWithAndroidButton.setVisibility(View.VISIBLE);
            }
            payPalButton.setVisibility(View.GONE);
        } else {
            // restore to normal
            googlePayLayout.setVisibility(View.GONE);
            if (samsungPayLayout != null)
                samsungPayLayout.setVisibility(View.GONE);
            if (payPalWithAndroidButton != null) {
                payPalWithAndroidButton.setVisibility(View.GONE);
            }
            payPalButton.setVisibility(View.VISIBLE);
        }


        if (googlePayLayout != null) {
            googlePayLayout.requestLayout();
            googlePayLayout.invalidate();
        }

        // Copies the full PayPal button's enabled state, so buttons shown now match an earlier
        // offline disable done through setPayButtonsEnabled.
        setPayButtonsEnabled(payPalButton.isEnabled());
        if (payPalWithAndroidButton != null)
            payPalWithAndroidButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerHelper.sendEvent(PaymentActivity.this, PaymentActivity.class.getName(), "PayPal", "enter", 1L);
                    AnalyticsTracker.checkOutScreenAlternatePaymentButtonTapped("PayPal");
                    startPayPal(v);
                }
            });
        ScreenLog.debug(TAG, "google pay ok");
        // Listeners are set again on every refresh; setOnClickListener replaces the earlier one,
        // so repeated readiness answers do not stack clicks.
        googlePayLayout.setOnClickListener(this::startGooglePay);
    }

    /**
     * Sets GOOGLE_PAY before the token request, because the readiness callback checks the field
     * before calling requestGooglePayment. The chain is token, initBraintreeFragment with
     * autoRequestPayment, readiness, then the payment sheet.
     */
    private void startGooglePay(View view) {
        AnalyticsTracker.checkOutScreenAlternatePaymentButtonTapped("GooglePay");
        paymentMethod = PaymentMethod.GOOGLE_PAY;
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
        progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.setCancelable(false);
        progressDialog.show();
        AnalyticsTracker.checkOutPaymentRequested(AnalyticsTracker.getOrder(orderSummary, paymentMethod));
        ServerApi.getsInstance().getBtToken(new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                String token = result.optString("token");
                if (TextUtils.isEmpty(token) || !result.optBoolean(HttpHelper.KEY_RESULT)) {
                    progressDialog.dismiss();
                    return;
                }
                initBraintreeFragment(token, true, progressDialog, PaymentMethod.GOOGLE_PAY);
            }

            @Override
            public void onError(JSONObject error) {
                progressDialog.dismiss();
                if (error != null) {
                    showPaymentFailedDialog(error);
                }
            }
        });
    }

    /**
     * Google Pay is hidden for upsell carts, so orderSummary.total is always the amount here. The
     * total becomes a string by concatenation, for example 12.5 gives "12.5", and is marked final.
     */
    private void requestGooglePayment() {
        GooglePaymentRequest googlePaymentRequest = new GooglePaymentRequest()
                .transactionInfo(TransactionInfo.newBuilder()
                        .setTotalPrice("" + orderSummary.total)
                        .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                        .setCurrencyCode(RegionHelper.getCurrencyCode())
                        .build());

        GooglePayment.requestPayment(braintreeFragment, googlePaymentRequest);
    }

    /**
     * The scanner must return an expiry but no CVV or postal code. Request code 999 is the one
     * onActivityResult matches to read the scan result.
     */
    public void onCardIOScanPress(View v) {
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra("io.card.payment.hideLogo", true);
        scanIntent.putExtra(CardIOActivity.EXTRA_LANGUAGE_OR_LOCALE, RegionHelper.getCountryCode());

        startActivityForResult(scanIntent, 999);
    }

    /**
     * Builds one request per method with a fixed payment type and country: NL for iDEAL, BE for
     * Bancontact, PL for P24, and DE or AT for Braintree SOFORT. The amount is orderSummary.total
     * as text and no shipping address is needed. The response's payment id goes to
     * preCheckoutWithPaymentId, and completePayment approves the stored request later.
     */
    private void startLocalPayment(PaymentMethod payMethod) {
        LocalPaymentRequest localPaymentRequest = null;
        PostalAddress postalAddress = new PostalAddress();

        if (payMethod == PaymentMethod.IDEAL) {
            postalAddress.countryCodeAlpha2("NL");

            localPaymentRequest = new LocalPaymentRequest()
                    .paymentType("ideal")
                    .currencyCode(RegionHelper.getCurrencyCode())
                    .amount("" + orderSummary.total)
                    .shippingAddressRequired(false)
                    .address(postalAddress);
        } else if (payMethod == PaymentMethod.BANCONTACT) {
            postalAddress.countryCodeAlpha2("BE");

            localPaymentRequest = new LocalPaymentRequest()
                    .paymentType("bancontact")
                    .currencyCode(RegionHelper.getCurrencyCode())
                    .amount("" + orderSummary.total)
                    .shippingAddressRequired(false)
                    .address(postalAddress);
        } else if (payMethod == PaymentMethod.P24) {
            postalAddress.countryCodeAlpha2("PL");

            localPaymentRequest = new LocalPaymentRequest()
                    .paymentType("p24")
                    .currencyCode(RegionHelper.getCurrencyCode())
                    .amount("" + orderSummary.total)
                    .shippingAddressRequired(false)
                    .address(postalAddress);
        } else if (payMethod == PaymentMethod.SOFORT_BRAIN_TREE) {
            if (RegionHelper.isDE()) {
                postalAddress.countryCodeAlpha2("DE");
            } else if (RegionHelper.isAT()) {
                postalAddress.countryCodeAlpha2("AT");
            }

            localPaymentRequest = new LocalPaymentRequest()
                    .paymentType("sofort")
                    .currencyCode(RegionHelper.getCurrencyCode())
                    .amount("" + orderSummary.total)
                    .shippingAddressRequired(false)
                    .address(postalAddress);
        }


        LocalPayment.startPayment(braintreeFragment, localPaymentRequest, new BraintreeResponseListener<LocalPaymentRequest>() {
            @Override
            public void onResponse(LocalPaymentRequest paymentRequest) {
                handleLocalPayment(paymentRequest);
            }

            public void handleLocalPayment(LocalPaymentRequest paymentRequest) {
                PaymentActivity.this.localPaymentRequest = paymentRequest;
                CheckoutFactory.getCheckoutFactory(paymentFlow).preCheckoutWithPaymentId(PaymentActivity.this, cartType, paymentRequest.getPaymentId(), payMethod);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so the Braintree fragment gets its own results (PayPal, 3-D Secure).
        // The checks that follow only send tracking when no fragment or no listener is there to
        // receive them.
        super.onActivityResult(requestCode, resultCode, data);

        if (braintreeFragment == null)
            ServerApi.getsInstance().track3dsDebugInfo("mBraintreeFragment instance is null.");
        else if (braintreeFragment.getListeners() == null || braintreeFragment.getListeners().size() == 0)
            ServerApi.getsInstance().track3dsDebugInfo("There is no any valid braintree listener to handle response.");

        // formFilling is set before the fields are cleared, so the watchers' handleCardInput calls
        // do nothing. The scanned number is set already formatted, and the expiry is applied only
        // when card.io marks it valid.
        if (requestCode == 999 && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            if (!formFilling) {
                formFilling = true;
            }
            cardNumberEdit.setText("");
            datePicker.clearDate();
            cvvEdit.setText("");
            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            String card = formatCardNumber(scanResult.cardNumber);
            cardNumberEdit.setText(card);
            if (scanResult.isExpiryValid()) {
                datePicker.onYearMonthSelected(scanResult.expiryYear, scanResult.expiryMonth);
                datePicker.invalidate();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys match those read back in onCreate: "is3DSVerified", "is3DSRecharge",
        // "originalId", "checkout", "product" and "payment_method".
        if (outState != null) {
            outState.putBoolean("is3DSVerified", threeDsVerified);
            outState.putBoolean("is3DSRecharge", threeDsRecharge);

            outState.putString("originalId", originalOrderId);
            outState.putSerializable("checkout", paymentFlow);
            outState.putSerializable("product", cartType);
            outState.putSerializable("payment_method", paymentMethod);
        }
    }

    /**
     * For SEPA only the SEPA server's name marks a checkout URL. For every other method, including
     * null, the main server or the holiday-card server does. Empty or null URLs never match.
     */
    private boolean isCheckoutUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        return ((paymentMethod != null && paymentMethod == PaymentMethod.SEPA && url.contains(ServerUrls.sepaServerName()))
                || ((paymentMethod == null || paymentMethod != PaymentMethod.SEPA) && (url.contains(ServerUrls.serverName()) || url.contains(HolidayCardUrls.serverName()))
        ));
    }

    /**
     * Disables the tapped view until the approval handler finishes (v is null when onOrderPlaced
     * restarts PayPal). It sets PAYPAL and, after 800 ms, fetches a token and builds the fragment.
     * That call gets autoRequestPayment true, but PAYPAL matches neither the Google Pay nor the
     * local-payment branches. A missing token only dismisses the dialog.
     */
    private void startPayPal(final View v) {
        if (v != null) v.setEnabled(false);
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PaymentActivity.this);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.setTitle(R.string.TXT_PAYPAL_CONNECTING);
                progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isTestCard = false;
        paymentMethod = PaymentMethod.PAYPAL;

        handler2.postDelayed(new Runnable() {

            @Override
            public void run() {
                ServerApi.getsInstance().getBtToken(new ServerApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        String token = result.optString("token");
                        if (TextUtils.isEmpty(token) || !result.optBoolean(HttpHelper.KEY_RESULT)) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            return;
                        }

                        initBraintreeFragment(token, true, progressDialog, paymentMethod);
                        if (braintreeFragment != null) {
                            AnalyticsTracker.checkOutPaymentRequested(AnalyticsTracker.getOrder(orderSummary, paymentMethod));
                            boolean holidayCardUpsell = (cartType == CartType.UPSELL_HOLIDAY_CARD);
                            boolean selfInkStamp = (cartType == CartType.UPSELL_STAMP);
                            // The upsell price replaces the cart total. For example, a
                            // holiday-card cart with holidayCardPrice 19.99 requests "19.99"
                            // whatever orderSummary.total holds.
                            double totalPrice = (holidayCardUpsell ? holidayCardPrice : (selfInkStamp ? selfInkStampPrice : orderSummary.total));

                            PayPalRequest request = new PayPalRequest("" + totalPrice)
                                    .currencyCode(RegionHelper.getCurrencyCode())
                                    .intent(PayPalRequest.INTENT_AUTHORIZE);

                            // A custom approval handler switches to the PayPal wallet app or the
                            // browser itself and logs which one. It re-enables the view and
                            // dismisses the dialog whichever target was chosen or failed.
                            PayPal.requestOneTimePayment(braintreeFragment, request, new PayPalApprovalHandler() {
                                @Override
                                public void handleApproval(Request approvalRequest, PayPalApprovalCallback approvalCallback) {
                                    PendingRequest btPayment =
                                            PayPalOneTouchCore.getStartIntent(getApplicationContext(), approvalRequest);
                                    if (braintreeFragment != null) {
                                        try {
                                            if (btPayment.isSuccess() && btPayment.getRequestTarget() == RequestTarget.wallet) {
                                                sendPayPalSwitchEvent(braintreeFragment, approvalRequest, true, RequestTarget.wallet);
                                                braintreeFragment.startActivityForResult(btPayment.getIntent(), BraintreeRequestCodes.PAYPAL);
                                                ScreenLog.debug("ontouch", "handleApproval: wallet");
                                            } else if (btPayment.isSuccess() && btPayment.getRequestTarget() == RequestTarget.browser) {
                                                sendPayPalSwitchEvent(braintreeFragment, approvalRequest, true, RequestTarget.browser);
                                                braintreeFragment.browserSwitch(BraintreeRequestCodes.PAYPAL, btPayment.getIntent());
                                                ScreenLog.debug("ontouch", "handleApproval: browser");
                                            } else {
                                                sendPayPalSwitchEvent(braintreeFragment, approvalRequest, false, null);
                                                ScreenLog.debug("ontouch", "handleApproval: error");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (v != null) v.setEnabled(true);
                                    try {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (error != null) {
                            showPaymentFailedDialog(error);
                        }
                    }
                });
            }
        }, 800);
    }

    /**
     * Names the event from the request type and the switch. For example, a CheckoutRequest sent to
     * the browser logs "paypal-single-payment.webswitch.started", and a failure logs
     * "paypal-single-payment.initiate.failed" without using switchType.
     */
    private static void sendPayPalSwitchEvent(BraintreeFragment fragment, Request request, boolean started, RequestTarget switchType) {
        String flowName = flowName(request);

        String switchName = switchType == RequestTarget.wallet ? "appswitch" : "webswitch";
        String eventName = started ? String.format("%s.%s.started", flowName, switchName) : String.format("%s.initiate.failed", flowName);

        fragment.sendAnalyticsEvent(eventName);
    }

    /**
     * Billing-agreement and checkout requests get their own names; any other Request type counts
     * as future payments.
     */
    private static String flowName(Request request) {
        if (request instanceof BillingAgreementRequest) {
            return "paypal-billing-agreement";
        } else if (request instanceof CheckoutRequest) {
            return "paypal-single-payment";
        } else {
            return "paypal-future-payments";
        }
    }

    /**
     * Web-page SOFORT: submits a "sofort" checkout with empty card fields. onPaymentResponse
     * handles SOFORT by loading the returned URL into the WebView, and the WebView client reads
     * the result page.
     */
    private void startSofort() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(PaymentActivity.this);
        }
        progressDialog.setTitle(R.string.TXT_KLARNA_CONNECTING);
        progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.setCancelable(false);
        progressDialog.show();
        isTestCard = false;
        paymentMethod = PaymentMethod.SOFORT;
        CheckoutFactory.getCheckoutFactory(paymentFlow).checkoutWithCard(PaymentActivity.this, "sofort", "", "", "", false, false, originalOrderId, UpsellManager.getInstance().isBannerEnabled(), false, cartType, false);

    }

    /**
     * Clears the stored parameters first, so a previous response's values are never added to the
     * new SEPA URL. The request is otherwise the same as SOFORT's, with the method key "sepa".
     */
    private void startSepa() {
        paymentParameters = null;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(PaymentActivity.this);
        }
        progressDialog.setTitle(R.string.TXT_SEPA_CONNECTING);
        progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.setCancelable(false);
        progressDialog.show();
        isTestCard = false;
        paymentMethod = PaymentMethod.SEPA;
        CheckoutFactory.getCheckoutFactory(paymentFlow).checkoutWithCard(PaymentActivity.this, "sepa", "", "", "", false, false, originalOrderId, UpsellManager.getInstance().isBannerEnabled(), false, cartType, false);

    }

    /**
     * Used by onResume when the total is near zero: sends a "cc" checkout with no card data. Its
     * sixth argument is true, the slot where the card paths pass isNormalCartZeroTotal().
     */
    private void startCreditCardCheckout() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PaymentActivity.this);
            }
            progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.setCancelable(false);
            progressDialog.show();
            paymentMethod = PaymentMethod.CREDIT_CARD;
            CheckoutFactory.getCheckoutFactory(paymentFlow).checkoutWithCard(PaymentActivity.this, "cc", "", "", "", false, true, originalOrderId, UpsellManager.getInstance().isBannerEnabled(), false, cartType, false);
            if (creditCardButton != null) {
                creditCardButton.setEnabled(false);
            }
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }

    }

    /**
     * Clears any pending response, then stops on a failed validation before any dialog appears.
     * The path depends on DeveloperPreferences.is3DSEnabled(). The card button stays disabled
     * until a finish, cancel, retry or error callback enables it again.
     */
    private void submitOrder() {
        try {
            clearPendingOrder();

            if (!validateCardForm()) {
                return;
            }

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PaymentActivity.this);
            }
            progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.setCancelable(false);
            progressDialog.show();
            paymentMethod = PaymentMethod.CREDIT_CARD;
            if (!DeveloperPreferences.is3DSEnabled()) {
                submitCreditCard();
            } else {
                submitWith3DSecure();
            }
            if (creditCardButton != null) {
                creditCardButton.setEnabled(false);
            }
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows a method-specific title, then after 800 ms fetches a token and builds the fragment
     * with autoRequestPayment. initBraintreeFragment starts the local payment only for the region
     * that fits the method. An empty token or a false result dismisses the dialog without a
     * message.
     */
    private void startAlternatePayment(PaymentMethod method) {
        paymentMethod = method;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(PaymentActivity.this);
        }
        if (method == PaymentMethod.IDEAL) {
            progressDialog.setTitle(R.string.TXT_IDEAL_CONNECTING);
        } else if (method == PaymentMethod.BANCONTACT) {
            progressDialog.setTitle(R.string.TXT_BANCONTACT_CONNECTING);
        } else if (method == PaymentMethod.P24) {
            progressDialog.setTitle(R.string.TXT_P24_CONNECTING);
        } else if (method == PaymentMethod.SOFORT_BRAIN_TREE) {
            progressDialog.setTitle(R.string.TXT_KLARNA_CONNECTING);
        }
        progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.setCancelable(false);
        progressDialog.show();
        handler2.postDelayed(new Runnable() {

            @Override
            public void run() {
                ServerApi.getsInstance().getBtToken(new ServerApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        String token = result.optString("token");
                        ScreenLog.debug("payment log", "on get token, empty = " + TextUtils.isEmpty(token));
                        if (TextUtils.isEmpty(token) || !result.optBoolean(HttpHelper.KEY_RESULT)) {
                            progressDialog.dismiss();
                            return;
                        }
                        initBraintreeFragment(token, true, progressDialog, method);


                    }

                    @Override
                    public void onError(JSONObject error) {

                        progressDialog.dismiss();
                        if (error != null) {
                            showPaymentFailedDialog(error);
                        }
                    }
                });
            }
        }, 800);
    }

    /**
     * A "•" in the field means the masked saved card. Then the stored number is charged, the
     * masked label is sent as the card text and threeDsRecharge is set. For example, "•••• ••••
     * •••• 1234" contains "•" once its spaces are removed. Saved cards, the literal test values
     * and the DisableBraintree preference go straight to checkoutWithCard; any other number is
     * tokenized.
     */
    private void submitCreditCard(){
        String cardText = cardNumberEdit.getText().toString();
        cardText = cardText.replaceAll(" ","");
        boolean useCard = false;
        if (cardText.contains("•")) {
            useCard = true;
            cardNumber = Account.getCCNumber();
            cardText = !cardNumber.isEmpty() ? maskedCardNumber() : "";
        }else{
            cardNumber = cardText;
        }
        isTestCard = (cardNumber.equals("11223344") || cardNumber.equals("44332211") || cardNumber.equalsIgnoreCase("TEST") || AppPreferences.instance().getBoolean("DisableBraintree", false));
        String cvvPlaceHolder = getCvvText();
        // A masked or empty CVV keeps whatever cvv held before, so the typed value is only taken
        // when it is real input.
        if (!cvvPlaceHolder.contains("•") && cvvPlaceHolder.length() > 0) {
            cvv = cvvPlaceHolder;
        }
        threeDsRecharge = useCard;
        if (useCard || isTestCard) {
            CheckoutFactory.getCheckoutFactory(paymentFlow).checkoutWithCard(PaymentActivity.this, "cc", cardText, expiryDate, cvv, shouldRememberCard(), isNormalCartZeroTotal(), originalOrderId, UpsellManager.getInstance().isBannerEnabled(), false, cartType, useCard);
        } else {
            final String cardStr = cardText;
            ServerApi.getsInstance().getBtToken(new ServerApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    String token = result.optString("token");
                    if (TextUtils.isEmpty(token) || !result.optBoolean(HttpHelper.KEY_RESULT)) {
                        progressDialog.dismiss();
                        return;
                    }
                    initBraintreeFragment(token, false, progressDialog, PaymentMethod.CREDIT_CARD);
                    // Runs right after the fragment is built, so tokenizing uses the new instance,
                    // and its nonce reaches handleNonce.
                    tokenizeCard(cardStr, getExpiryDate(), cvv);

                }

                @Override
                public void onError(JSONObject error) {
                    if (error != null) {
                        dismissProgressDialog();
                        showPaymentFailedDialog(error);
                    }
                }
            });
        }
    }

    private String getCvvText() {
        return cvvEdit.getEditableText().toString();
    }

    /**
     * Copies the picker's date into expiryDate only when it is unmasked, but always returns the
     * picker's raw date. A masked date therefore leaves the current-month value from
     * setupPaymentForm in expiryDate.
     */
    private String getExpiryDate() {
        if (datePicker.date != null && !datePicker.date.contains("•")) {
            expiryDate = datePicker.date;
        }
        return datePicker.date;
    }

    /**
     * 3-D Secure path. A saved card asks the server for a 3-D Secure nonce for its recharge
     * agreement, unless Account.isTestCC(). A new number goes through checkoutWithCardNumber.
     * threeDsVerified is reset so an earlier verification cannot skip the new one.
     */
    private void submitWith3DSecure() {
        String cardText = cardNumberEdit.getText().toString();
        cardText = cardText.replaceAll(" ", "");
        boolean useCard = false;
        if (cardText.contains("•")) {
            useCard = true;
            cardNumber = Account.getCCNumber();
            cardText = !cardNumber.isEmpty() ? maskedCardNumber() : "";
        } else {
            cardNumber = cardText;
        }
        if (!RegionHelper.isUS()) {
            String cvvPlaceHolder = (RegionHelper.isUS() ? "" : getCvvText());
            if (!TextUtils.isEmpty(cvvPlaceHolder)) {
                cvv = cvvPlaceHolder;
            }
        }

        threeDsRecharge = useCard;
        threeDsVerified = false;
        if (useCard) {
            isTestCard = Account.isTestCC(); // test number if testcc setting
            if (Account.isTestCC()) {
                CheckoutFactory.getCheckoutFactory(paymentFlow).checkoutWithCard(PaymentActivity.this, "cc", cardText, expiryDate, cvv, shouldRememberCard(), isNormalCartZeroTotal(),
                        originalOrderId, UpsellManager.getInstance().isBannerEnabled(), false, cartType, useCard);
            } else {
                ServerApi.getsInstance().getThreeDNonce(Account.getRechargeAgreementId(), new ServerApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        if (result == null) {
                            handlePaymentResponse(result);
                            return;
                        }

                        String nonce = result.optString("3ds_nonce", "");
                        // An available nonce needs an existing fragment, which exists only if an
                        // earlier initBraintreeFragment ran, such as the readiness check from
                        // onCreate. Without a fragment the network error dialog is shown. With no
                        // nonce available, the dialog is dismissed and the plain recharge path
                        // submitCreditCard runs.
                        if (result.optBoolean("3ds_nonce_available", false)) {
                            if (braintreeFragment != null) {
                                performThreeDSecure(nonce);
                            } else {
                                handlePaymentResponse(null);
                            }
                        } else {
                            progressDialog.dismiss();
                            submitCreditCard();
                            ServerApi.getsInstance().track3dsError("3D Secure nonce is not available");
                        }
                    }

                    @Override
                    public void onError(JSONObject error) {
                        handlePaymentResponse(error);
                        ServerApi.getsInstance().track3dsError(error + "");
                    }
                });
            }

        } else {
            checkoutWithCardNumber(cardNumber);
        }
    }

    /**
     * Same test-card rule as submitCreditCard, but an empty token goes through
     * handlePaymentResponse, so the user sees the server message or a network error instead of a
     * silent dismiss.
     */
    private void checkoutWithCardNumber(String cardText) {
        if (!cardText.contains("•")) {
            cardNumber = cardText;
        } else {
            cardNumber = Account.getCCNumber();
        }
        isTestCard = (cardNumber.equals("11223344") || cardNumber.equals("44332211") || cardNumber.equalsIgnoreCase("TEST") || AppPreferences.instance().getBoolean("DisableBraintree", false));
        if (isTestCard) {
            CheckoutFactory.getCheckoutFactory(paymentFlow).checkoutWithCard(PaymentActivity.this, "cc", cardText, expiryDate, cvv, shouldRememberCard(), isNormalCartZeroTotal(), originalOrderId, UpsellManager.getInstance().isBannerEnabled(), false, cartType, false);
        } else {
            final String cardStr = cardText;
            ServerApi.getsInstance().getBtToken(new ServerApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    String token = result.optString("token");
                    if (TextUtils.isEmpty(token) || !result.optBoolean(HttpHelper.KEY_RESULT)) {
                        handlePaymentResponse(result);
                        return;
                    }
                    initBraintreeFragment(token, false, progressDialog, PaymentMethod.CREDIT_CARD);
                    tokenizeCard(cardStr, getExpiryDate(), cvv);
                }

                @Override
                public void onError(JSONObject error) {
                    handlePaymentResponse(error);
                }
            });
        }
    }

    /**
     * validate(false) leaves the checks to the server. The CVV is added only outside the US,
     * matching the CVV row that onCreate hides in the US.
     */
    private void tokenizeCard(String cardNumber, String expiryDate, String cvv) {
        CardBuilder cardBuilder = new CardBuilder()
                .cardNumber(cardNumber)
                .validate(false)
                .expirationDate(expiryDate);
        if (!RegionHelper.isUS()) cardBuilder.cvv(cvv);
        Card.tokenize(braintreeFragment, cardBuilder);
    }

    /**
     * Checks run in this order: a zero-total normal cart passes at once; then an empty number, the
     * Luhn check, the expiry, a required CVV and an expired card each fail it. The Luhn check
     * skips masked input and the literal test values. A failure reports code 0 with 2 for nine or
     * more digits, else 1, and turns the number red.
     */
    private boolean validateCardForm() {
        // Credit card number is invalid or required fields are not complete
        String ccNumber = cardNumberEdit.getText().toString().replaceAll(" ", "");
        if (isNormalCartZeroTotal())
            return true;
        if (!TextUtils.isEmpty(ccNumber)) {
            if (DeveloperPreferences.enableCreditCardLuhnCheck()
                    && ccNumber != null && !ccNumber.contains("•") && !ccNumber.equalsIgnoreCase("TEST")
                    && !ccNumber.equalsIgnoreCase("11223344") && !ccNumber.equalsIgnoreCase("44332211")) {
                if (!DeviceUtils.isValidLuhnCreditCard(ccNumber)) {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Credit Card Luhn Validation", "Failed", "Validation", 1L);
                    ServerApi.getsInstance().trackInvalidCard(Cart.getInstance().getCartGuid(), 0, ccNumber.length() >= 9 ? 2 : 1, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            ScreenLog.debug("trackCreditCard", "onSuccess: " + (result == null ? "" : result.toString()));
                        }

                        @Override
                        public void onError(JSONObject error) {
                            ScreenLog.debug("trackCreditCard", "onFailed: " + (error == null ? "" : error.toString()));
                        }
                    });
                    cardNumberEdit.setTextColor(getResources().getColor(R.color.accent_colors_red));
                    Builder invalidAlert = new Builder(this);
                    invalidAlert.setPositiveButton(R.string.TXT_OK, null);
                    invalidAlert.setTitle(R.string.INVALID_CREDIT_CARD_TITLE);
                    invalidAlert.setMessage(R.string.INVALID_CREDIT_CARD_MESSAGE);
                    Dialog inv = invalidAlert.create();
                    inv.show();
                    return false;
                }
            }
            // Success tracking is also sent when the Luhn check is turned off or skipped for
            // masked and test input.
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Credit Card Luhn Validation", "Success", "Validation", 1L);
            ServerApi.getsInstance().trackInvalidCard(Cart.getInstance().getCartGuid(), 1, 0, new ApiCallback() {

                @Override
                public void onSuccess(JSONObject result) {
                    ScreenLog.debug("trackCreditCard", "onSuccess: " + (result == null ? "" : result.toString()));

                }

                @Override
                public void onError(JSONObject error) {
                    ScreenLog.debug("trackCreditCard", "onFailed: " + (error == null ? "" : error.toString()));

                }
            });
            // Expiration date is invalid
            if (datePicker.date == null || datePicker.date.length() == 0 || datePicker.date.equalsIgnoreCase(RegionHelper.getString(R.string.TXT_EXPIRATION_DATE))) {
                ToastMessage.makeText(this, RegionHelper.getString(R.string.DLG_TEXT_EXPIRATION_DATE_INVALID),
                        Toast.LENGTH_SHORT).show();
                return false;
            }

            // Check CCV input control value
            if (RegionHelper.isUK() || RegionHelper.isIE()
                    || RegionHelper.isFR() || RegionHelper.isIT()
                    || RegionHelper.isES() || RegionHelper.isBE() || RegionHelper.isFI() || RegionHelper.isNL() || RegionHelper.isPL()) {
                String cvv = getCvvText();
                if (cvv == null || cvv.length() == 0) {
                    ToastMessage.makeText(this, RegionHelper.getString(R.string.DLG_TEXT_CVV_INVALID),
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            // Expired credit card
            try {
                // Refreshes expiryDate from the picker first. For input "3/Y" the slash sits at
                // index 1, so userMonth is 3 and userYear is Y. In year Y a current month of 3
                // passes and 4 fails. A masked date keeps the current month and always passes.
                // Text that cannot be parsed is logged and does not block submission.
                getExpiryDate();// check latest date
                Calendar date = Calendar.getInstance();
                int currentYear = date.get(Calendar.YEAR);
                int currentMonth = date.get(Calendar.MONTH) + 1;
                // Get the user input in credit card
                String dateExp = expiryDate;
                int dueDateIndex = dateExp.indexOf("/");
                int userYear = Integer.valueOf(dateExp.substring(dueDateIndex + 1, dateExp.length()));
                int userMonth = Integer.valueOf(dateExp.substring(0, dueDateIndex));

                // Check if credit card has expired
                if (userYear < currentYear || (userYear == currentYear && userMonth < currentMonth)) {
                    ToastMessage.makeText(this, RegionHelper.getString(R.string.TXT_CREDIT_CARD_EXPIRED),
                            Toast.LENGTH_SHORT).show();
                    // Reset expiration date date picker
                    if (datePicker != null) {
                        datePicker.setSpinnerDate(RegionHelper.getString(R.string.TXT_EXPIRATION_DATE));
                    }

                    return false;
                }
            } catch (Exception e) {
                AppLogger.sendExceptionToGA(e);
            }

            // Validation passed
            return true;
        } else {
            ToastMessage.makeText(this, RegionHelper.getString(R.string.DLG_TEXT_CREDIT_CARD_INVALID),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Sends an empty postal address as both billing and shipping address and requests version 2
     * for orderSummary.total. threeDsVerified is set before continuing, so the nonce returned to
     * handleNonce goes to checkout.
     */
    private void performThreeDSecure(String nonce) {


        ScreenLog.debug("3ds", "amount = " + orderSummary.total);
        ThreeDSecurePostalAddress address = new ThreeDSecurePostalAddress();

        ThreeDSecureAdditionalInformation additionalInformation = new ThreeDSecureAdditionalInformation()
                .shippingAddress(address);

        ThreeDSecureRequest threeDSecureRequest = new ThreeDSecureRequest()
                .amount("" + orderSummary.total)
                .email(Account.getEmail())
                .nonce(nonce) // 3ds nonce from backend.
                .billingAddress(address)
                .versionRequested("2")
                .additionalInformation(additionalInformation);

        ThreeDSecure.performVerification(braintreeFragment, threeDSecureRequest, new ThreeDSecureLookupListener() {
            @Override
            public void onLookupComplete(ThreeDSecureRequest request, ThreeDSecureLookup lookup) {
                // use the result to continue
                threeDsVerified = true;
                ThreeDSecure.continuePerformVerification(braintreeFragment, request, lookup);
            }
        });
    }

    /**
     * Submit is hidden while a web-based method (PayPal, CAB, 3-D Secure, KLARNA, SOFORT, SEPA) is
     * in progress. onPaymentResponse and onPaymentViewReset invalidate the menu so this runs
     * again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        submitMenuItem = ActivityNavigator.CommonMenuCreation(menu, R.string.TXT_FEEDBACKQUESTION_SUBMIT, -1);
        if (paymentMethod == PaymentMethod.PAYPAL ||
                paymentMethod == PaymentMethod.CAB ||
                paymentMethod == PaymentMethod.ThreeDSecure || paymentMethod == PaymentMethod.KLARNA
                || paymentMethod == PaymentMethod.SOFORT || paymentMethod == PaymentMethod.SEPA) {
            submitMenuItem.setVisible(false);
        } else {
            submitMenuItem.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While a SOFORT or SEPA payment page is visible and a payment is in progress, every
        // key-up, back included, is consumed so the page response is not interrupted.
        if (payingInProgress && (paymentMethod == PaymentMethod.SEPA || paymentMethod == PaymentMethod.SOFORT) &&
        findViewById(R.id.web).getVisibility() == View.VISIBLE){ // disable back if http response in progress for sepa and sofort.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // During a payment the first back resets the form instead of leaving; a second back, with
        // payingInProgress now false, leaves as usual.
        if (payingInProgress) {
            payingInProgress = false;
            onPaymentViewReset();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Hides the WebView and loading message, clears the page and resets paymentMethod to
     * CREDIT_CARD so the menu shows Submit again. The card button is re-enabled only when the
     * network is available.
     */
    @Override
    public void onPaymentViewReset() {

        super.onPaymentViewReset();
        setTitle(R.string.title_activity_payment);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            supportInvalidateOptionsMenu();
        } else {
            invalidateOptionsMenu();
        }
        if (LegacyUtils.isNetworkAvailable(PaymentActivity.this))
            if (creditCardButton != null) {
                creditCardButton.setEnabled(true);
            }
        findViewById(R.id.web).setVisibility(View.INVISIBLE);
        loadingMessage.setVisibility(View.INVISIBLE);
        WebView webView = findViewById(R.id.web);
        webView.clearView();
        paymentMethod = PaymentMethod.CREDIT_CARD;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu's next item submits through submitOrder, like the card button; home behaves
        // like back.
        if (item.getItemId() == R.id.navigate_next) {
            submitOrder();
            AnalyticsTracker.checkOutScreenConfirmOrderButtonTapped("Submit");
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            ActivityNavigator.CommangMenuOperation(PaymentActivity.this, this, 0, item);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // The screen stays portrait after every configuration change.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }
    }

    /**
     * Binds the remember switch to Cart.rememberSwitchValue. With a stored card it shows a masked
     * number, "••••" for the CVV and a masked date, and sets expiryDate to today's month and year
     * (for example "7/" plus the year in July). The network receiver and the CVV watcher are
     * registered only on the remembered path. With the switch off the date is cleared.
     */
    private void setupPaymentForm() {
        // set switch button value
        Cart.rememberSwitchValue = Account.getRememberSwitchValue();
        if (rememberSwitch != null) {
            rememberSwitch.setChecked(Cart.rememberSwitchValue);
            rememberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Cart.rememberSwitchValue = isChecked;
                }
            });
        }

        if (Cart.rememberSwitchValue) {
            cardNumber = Account.getCCNumber();
            if (!cardNumber.isEmpty()) {
                String cardNumberLabel = maskedCardNumber();
                // prevstate records whether this call turned formFilling on, so filling the masked
                // fields does not count as the user's first edit and the flag goes back to false
                // afterwards.
                boolean prevstate = false;
                if (!formFilling) {
                    formFilling = true;
                    prevstate = true;
                }
                cardNumberEdit.setText(cardNumberLabel);
                cvvEdit.setText("••••");
                if (prevstate) {
                    formFilling = false;
                }
                if (datePicker != null) {
                    Calendar today = Calendar.getInstance();
                    expiryDate = String.format("%s/%s", String.valueOf(today.get(Calendar.MONTH) + 1), String.valueOf(today.get(Calendar.YEAR)));
                    datePicker.setSpinnerDate("••/••••");
                    datePicker.invalidate();

                }
            }


            if (networkReceiver != null) {
                networkReceiver.getConnectionObservable().addObserver(this);// get notified on net connection changed
                registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } else {
            datePicker.clearDate();
            expiryDate = "";
        }

        // With a saved card shown, any CVV change is a first edit: handleCardInput(null) clears
        // the masked number and date once.
        if (Cart.rememberSwitchValue) {
            cvvEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    handleCardInput(null);
                }
            });
        }

        // Each edit restores the normal colour, lets handleCardInput clear a masked saved card,
        // and then reformats the text once formFilling is on. The listener is removed around clear
        // and append so that the replacement does not start this watcher again.
        cardNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if(cardNumberEdit != null)
                    cardNumberEdit.setTextColor(cardTextColor);
                handleCardInput(s);

                if (formFilling) {
                    String cardText = s.toString();
                    String formattedText = formatCardNumber(cardText);
                    if (!cardText.equals(formattedText)) {
                        cardNumberEdit.removeTextChangedListener(this);
                        s.clear();
                        s.append(formattedText);
                        cardNumberEdit.addTextChangedListener(this);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

    }

    /**
     * Spaces are removed only to detect the card type; the formatter gets the raw text. AMEX input
     * is cut to 18 characters when it has more than 16 digits; other cards are cut to 22 when they
     * have more than 19. For example, a 20-digit number typed with four spaces (24 characters) is
     * cut to its first 22 characters before formatting.
     */
    private String formatCardNumber(String cardText) {
        String ss = cardText.replaceAll(" ", "");
        CardType cardType = CardType.forCardNumber(ss);
        if (cardType.equals(CardType.AMEX)) {
            if (ss.length() > 16 && cardText.length() >= 18) {
                cardText = cardText.substring(0, 18);
            }
            ss = cardFormatter.format(cardText, "ccFormatAM");
        } else {
            if (ss.length() > 19 && cardText.length() >= 22) {
                cardText = cardText.substring(0, 22);
            }
            ss = cardFormatter.format(cardText, "ccFormatEU");
        }
        return ss;
    }

    // returns the card number masked except for its last four digits
    private String maskedCardNumber() {
        String cardNumberLabel;
        // Only the last four digits are kept, for example "4111111111111111" becomes "•••• ••••
        // •••• 1111". Numbers shorter than four are shown whole after the dots, and %S upper-cases
        // them, which leaves digits unchanged.
        if (cardNumber.length() >= 4) {
            cardNumberLabel = String.format("•••• •••• •••• %S", cardNumber.substring(cardNumber.length() - 4, cardNumber.length()));
        } else {
            cardNumberLabel = String.format("•••• •••• •••• %S", cardNumber);
        }
        return cardNumberLabel;

    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.checkOutScreenDisplayed("ShoppingCart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.checkOutScreenHidden();
    }

    /**
     * On every resume it sends view tracking, refreshes prices, hides the keyboard and sets every
     * pay control's enabled state from the network. It may then start the zero-total checkout. An
     * open dialog blocks that checkout, so an earlier submission is not repeated when the user
     * returns to the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            TrackerHelper.sendTaplyticsView(this, "CreateOrder-Payment");
            TrackerHelper.sendView(PaymentActivity.this, "and_payment");
            TrackerHelper.sendView(PaymentActivity.this, "com_payment");
            trackShoppingCartView();
            AppPreferences.instance().getBoolean("pament_upgrade_shipping", false);
            updatePriceViews();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            if (!LegacyUtils.isNetworkAvailable(this)) {
                if (creditCardButton != null) {
                    creditCardButton.setEnabled(false);
                }
                setPayButtonsEnabled(false);
                if (submitMenuItem != null) {
                    submitMenuItem.setEnabled(false);
                }
                if (RegionHelper.isDE() || RegionHelper.isAT()) {
                    if (elvButton != null) {
                        elvButton.setEnabled(false);
                    }
                }
                if (RegionHelper.isDE() || RegionHelper.isAT()) {
                    if (secondaryButton != null) {
                        secondaryButton.setEnabled(false);
                    }
                }
            } else {
                if (creditCardButton != null) {
                    creditCardButton.setEnabled(true);
                }
                setPayButtonsEnabled(true);
                if (submitMenuItem != null) {
                    submitMenuItem.setEnabled(true);
                }
                if (RegionHelper.isDE() || RegionHelper.isAT()) {
                    if (elvButton != null) {
                        elvButton.setEnabled(true);
                    }
                }
                if (RegionHelper.isDE() || RegionHelper.isAT()) {
                    if (secondaryButton != null) {
                        secondaryButton.setEnabled(true);
                    }
                }
            }
            // a near-zero total is checked out directly
            if (cartType != CartType.UPSELL_HOLIDAY_CARD && cartType != CartType.UPSELL_STAMP && orderSummary.total < 0.001F
                    && (progressDialog == null || !progressDialog.isShowing())) {
                startCreditCardCheckout();
            }

            // An empty number field means no saved card is shown, so typing is formatted right
            // away and never clears fields as a first edit.
            if (TextUtils.isEmpty(cardNumberEdit.getText().toString())) {
                formFilling = true;
            }
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Acts only on the first edit after a masked saved card, and sets formFilling first so that
     * the nested setText calls below return at once. It clears the CVV, the date and expiryDate.
     * From the number field it keeps just the character before the cursor, and only when the text
     * is at least as long as the mask and no field is masked; otherwise the field is emptied.
     */
    private void handleCardInput(Editable s) {
        if (!formFilling) {
            formFilling = true;
            cvvEdit.setText("");
            if (s != null) {
                String cardNumberLabel = maskedCardNumber();
                String ss = s.toString();
                int selectionIndex = cardNumberEdit.getSelectionEnd();
                if (ss.length() >= cardNumberLabel.length() && !hasMaskedCardInput()) {
                    // The index is clamped to the text. A cursor at 0 or 1 keeps the first
                    // character, and a cursor past the end keeps the last one.
                    int mark = selectionIndex - 1;
                    if (mark <= 0) {
                        mark = 0;
                    } else if (mark >= ss.length()) {
                        mark = ss.length() - 1;
                    }
                    ss = "" + ss.charAt(mark);

                } else {
                    ss = "";
                }
                cardNumberEdit.setText(ss);
                try {
                    cardNumberEdit.setSelection(ss.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                cardNumberEdit.setText("");
            }
            datePicker.clearDate();
            expiryDate = "";
        }
    }

    /**
     * Checks the CVV, date and number fields for "•". The two getExpiryDate calls also refresh
     * expiryDate as a side effect.
     */
    private boolean hasMaskedCardInput() {
        return cvvEdit.getText().toString().contains("•") || (!TextUtils.isEmpty(getExpiryDate()) && getExpiryDate().contains("•")) || cardNumberEdit.getText().toString().contains("•");
    }

    @Override
    protected void onPause() {

        try {
            // The receiver is registered only when a saved card was shown; unregistering one that
            // was never registered throws and is caught here.
            networkReceiver.getConnectionObservable().deleteObserver(this);
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }

        // Hide soft keyboard
        if (cardNumberEdit != null) {
            LegacyUtils.hideSoftKeyboard(PaymentActivity.this, cardNumberEdit);
        } else {
            LegacyUtils.hideSoftKeyboard(PaymentActivity.this, getCurrentFocus());
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // reset listeners
        try {
            // Detaches every listener, so Braintree callbacks that arrive after destruction do not
            // reach this activity's views.
            if (braintreeFragment != null) {
                List<BraintreeListener> listeners = braintreeFragment.getListeners();
                if (listeners != null && !listeners.isEmpty()) {
                    for (int i = 0; i < listeners.size(); i++) {
                        braintreeFragment.removeListener(listeners.get(i));
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }

        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed and cleared first.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Fills the DE/AT summary: amounts under 0.01 show the "free" text, for example shipping 0.0
     * shows free and 4.95 shows the price. The discount row shows only at 0.01 or more. A normal
     * cart with a near-zero total then disables all inputs and pay buttons and returns; every
     * other cart enables them.
     */
    private void updatePriceViews() {
        if ((RegionHelper.isDE() || RegionHelper.isAT()) && orderSummary != null) {
            if (subtotalText != null) {
                if (Float.compare(orderSummary.subtotal, 0.01F) >= 0) {
                    subtotalText.setText(RegionHelper.getRegionPrice(orderSummary.subtotal));
                } else {
                    subtotalText.setText(RegionHelper.getString(R.string.TXT_PAYMENT_SUBTOTAL_FREE));
                }
            }
            if (shippingText != null) {
                if (Float.compare(orderSummary.shipping, 0.01F) >= 0) {
                    shippingText.setText(RegionHelper.getRegionPrice(orderSummary.shipping));
                } else {
                    shippingText.setText(RegionHelper.getString(R.string.TXT_PAYMENT_SUBTOTAL_FREE));
                }
            }
            float discount = CartOrderInfo.getDisocunt(orderSummary);
            if (Float.compare(discount, 0.01F) >= 0 && discountLayout != null && discountText != null) {
                discountLayout.setVisibility(View.VISIBLE);
                discountText.setText("-" + RegionHelper.getRegionPrice(discount));
            } else {
                assert discountLayout != null;
                discountLayout.setVisibility(View.GONE);
            }
            if (grandTotalText != null) {
                grandTotalText.setText(RegionHelper.getRegionPrice(orderSummary.total));
            }
        }
        if (cartType == CartType.NORMAL_CART && orderSummary.total < 0.001F) {
            cardNumberEdit.setEnabled(false);
            datePicker.setEnabled(false);
            rememberSwitch.setEnabled(false);
            setPayButtonsEnabled(false);
            if (RegionHelper.isDE() || RegionHelper.isAT()) {
                if (elvButton != null) {
                    elvButton.setEnabled(false);
                }
                if (secondaryButton != null) {
                    secondaryButton.setEnabled(false);
                }
            }
            return;
        }
        cardNumberEdit.setEnabled(true);
        datePicker.setEnabled(true);
        rememberSwitch.setEnabled(true);
        setPayButtonsEnabled(true);
        if (RegionHelper.isDE() || RegionHelper.isAT()) {
            if (elvButton != null) {
                elvButton.setEnabled(true);
            }
        }
        if (RegionHelper.isDE() || RegionHelper.isAT()) {
            if (secondaryButton != null) {
                secondaryButton.setEnabled(true);
            }
        }
    }

    /**
     * Removes the "is_continue" preference, opens photo selection and finishes with RESULT_OK.
     */
    private void returnToPhotoSelection() {
        try {
            AppPreferences.instance().remove("is_continue");
            HomeBaseFragment.startSelectPhotoLayout(this);
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    /**
     * CLEAR_TOP brings an existing holiday-card screen forward; this activity finishes with
     * RESULT_OK so the caller knows it left on purpose.
     */
    private void openHolidayCardScreen() {
        try {
            Intent intent = new Intent(this, MDHolidayCardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    /**
     * In deals mode only upsell items are checked. Otherwise quantities are summed over every item
     * and size, so two items whose size counts are all zero still count as an empty cart. An empty
     * cart returns to photo selection; a missing shipping address goes back a screen.
     */
    private void checkShoppingCart() {
        try {
            Cart cart = Cart.getInstance();
            String message = "";
            if (DealsManager.getInstance().isDealsMode()) {
                if (!UpsellFlow.getInstance().hasUpsellItems()) {
                    message = RegionHelper.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
                }
            } else {
                if (cart == null) {
                    message = RegionHelper.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
                }
                List<CartItem> items = cart.getCartItems();
                int quantity = 0;
                for (int i = 0; i < items.size(); i++) {
                    CartItem item = items.get(i);
                    for (String key : item.getSizeKeys()) {
                        quantity += item.getSizeCount(key);
                    }
                }
                if (items.size() == 0 || quantity == 0) {
                    message = message + RegionHelper.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
                }
                if (!message.isEmpty()) {
                    ToastMessage.makeText(this, message, Toast.LENGTH_LONG).show();
                    returnToPhotoSelection();
                    return;
                }
            }
            if (cart.getShippingAddress() == null) {
                message = message + RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
            }
            if (!message.isEmpty()) {
                ToastMessage.makeText(this, message, Toast.LENGTH_LONG).show();
                super.onBackPressed();
            }
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    /**
     * A missing selected card sends the user back to the holiday-card screen. An empty address
     * list goes back a screen, like the normal cart.
     */
    private void checkHolidayCardCart() {
        try {
            String message = "";
            if (MDHolidayCardCart.getInstance() == null) {
                message = RegionHelper.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
            }
            if (MDHolidayCardCart.getInstance().getSelectedCardItem() == null) {
                message = message + RegionHelper.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
            }
            if (!message.isEmpty()) {
                ToastMessage.makeText(this, message, Toast.LENGTH_LONG).show();
                openHolidayCardScreen();
                return;
            }
            if (MDHolidayCardCart.getInstance().getShippingAddress() == null
                    || MDHolidayCardCart.getInstance().getShippingAddress().size() == 0) {
                message = message + RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
            }
            if (!message.isEmpty()) {
                ToastMessage.makeText(this, message, Toast.LENGTH_LONG).show();
                super.onBackPressed();
            }
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Same rules as the holiday-card check, applied to the stamp cart and its stamp screen.
     */
    protected void checkSelfInkStampCart() {
        try {
            String message = "";
            if (MDSelfInkStampCart.getInstance() == null) {
                message = RegionHelper.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
            }
            if (MDSelfInkStampCart.getInstance().getSelectedStampItem() == null) {
                message = message + RegionHelper.getString(R.string.TXT_SHOPPING_CART_EMPTY) + "\r\n";
            }
            if (!message.isEmpty()) {
                ToastMessage.makeText(this, message, Toast.LENGTH_LONG).show();
                openSelfInkStampScreen();
                return;
            }
            if (MDSelfInkStampCart.getInstance().getShippingAddresses() == null
                    || MDSelfInkStampCart.getInstance().getShippingAddresses().size() == 0) {
                message = message + RegionHelper.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS);
            }
            if (!message.isEmpty()) {
                ToastMessage.makeText(this, message, Toast.LENGTH_LONG).show();
                super.onBackPressed();
            }
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    @Override
    public void onExpirationDateChanged(int year, int month) {
        // Joined as "month/year", the shape expiryDate has.
        // A different value, or any masked field, clears the card and CVV fields once.
        String date = String.format("%s/%s", month, year);
        // Both sides use unpadded months, so picking 7 and Y against an expiryDate of "7/Y" clears
        // nothing unless a field is masked.
        if ((expiryDate != null && date.compareToIgnoreCase(expiryDate) != 0) || hasMaskedCardInput()) {
            if (!formFilling) {
                formFilling = true;
                cvvEdit.setText("");
                cardNumberEdit.setText("");
            }
        }
    }

    /**
     * A checked remember switch saves the card.
     */
    @Override
    public boolean shouldRememberCard() {
        return rememberSwitch.isChecked();
    }

    @Override
    public void onPaymentNetworkError() {
        // Resets the payment view and dialog after a network failure; the card button is
        // re-enabled only once the network is back.
        ToastMessage.makeText(this, RegionHelper.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
        findViewById(R.id.web).setVisibility(View.INVISIBLE);
        loadingMessage.setVisibility(View.INVISIBLE);
        dismissProgressDialog();
        if (LegacyUtils.isNetworkAvailable(this))
            if (creditCardButton != null) {
                creditCardButton.setEnabled(true);
            }
    }

    /**
     * Always dismisses the dialog and re-enables the card button. A non-empty "message" shows the
     * failure dialog; a missing message or a null result shows the network error dialog.
     */
    private void handlePaymentResponse(JSONObject result) {
        dismissProgressDialog();
        if (creditCardButton != null) {
            creditCardButton.setEnabled(true);
        }
        if (result != null) {
            if (!TextUtils.isEmpty(result.optString("message"))) {
                showPaymentFailedDialog(result);
            } else {
                showNetworkErrorDialog();
            }
        } else {
            showNetworkErrorDialog();
        }

    }

    /**
     * A dialog already showing keeps its title, so an earlier "connecting" title is not replaced
     * part way through.
     */
    @Override
    public void showSubmittingDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
            progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Shows the WebView and loads the returned URL. PAYPAL and KLARNA require the key, and a
     * missing one throws and is logged. SOFORT and SEPA fall back to "", and other methods load
     * "". The "parameters" object is stored for the SEPA URL rewrite in handleCheckoutUrl.
     */
    @Override
    public void onPaymentResponse(JSONObject result) {
        try {
            invalidateOptionsMenu();
            findViewById(R.id.web).setVisibility(View.VISIBLE);
            loadingMessage.setVisibility(View.INVISIBLE);

            String webPayUrlString = "";
            if (paymentMethod == PaymentMethod.PAYPAL) {
                setTitle(R.string.PaywithPaypal);
                webPayUrlString = result.getString(urlKey);
            } else if (paymentMethod == PaymentMethod.KLARNA) {
                setTitle(R.string.PaywithKlarna);
                webPayUrlString = result.getString(urlKey);
            } else if (paymentMethod == PaymentMethod.SOFORT) {
                setTitle(R.string.PaywithKlarna);
                webPayUrlString = result.optString(urlKey);
            } else if (paymentMethod == PaymentMethod.SEPA) {
                setTitle(R.string.PaywithSepa);
                webPayUrlString = result.optString(urlKey);
            }

            paymentParameters = result.optJSONObject("parameters");
            WebView webview = findViewById(R.id.web);

            webview.loadUrl(webPayUrlString);
            SavedOrderManager.setCheckoutClicked(true);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.error(e.toString());
        }
    }


    @Override
    public void onPaymentRetryNeeded() {// clears the card fields
        if (cvvEdit != null) {
            cvvEdit.setText("");
        }
        if (cardNumberEdit != null) {
            cardNumberEdit.setText("");
        }

        // The card button comes back only when the network is available, as in the other reset
        // callbacks.
        if (LegacyUtils.isNetworkAvailable(this)) {
            if (creditCardButton != null) {
                creditCardButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onPaymentCancelled() {
        // Hides the page and loading message without clearing a pending response or resetting
        // paymentMethod, unlike onPaymentFinished and onPaymentViewReset.
        if (findViewById(R.id.web) != null)
            findViewById(R.id.web).setVisibility(View.INVISIBLE);
        loadingMessage.setVisibility(View.INVISIBLE);

        if (LegacyUtils.isNetworkAvailable(this)) {
            if (creditCardButton != null) {
                creditCardButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onPaymentFinished() {
        findViewById(R.id.web).setVisibility(View.INVISIBLE);
        loadingMessage.setVisibility(View.INVISIBLE);
        // Clears the pending response before re-enabling the card button, so a later submitOrder
        // starts clean.
        clearPendingOrder();
        if (LegacyUtils.isNetworkAvailable(this)) {
            if (creditCardButton != null) {
                creditCardButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onPaymentSuccess(JSONObject result, String paymentType) {

        // While a payment is in progress the type comes from paymentMethod: PAYPAL becomes "PPAL",
        // CAB "cab", KLARNA, SOFORT and SEPA their inherited auth types, and anything else "cc".
        // Otherwise the caller's type is kept.
        if (payingInProgress) {
            if (paymentMethod == PaymentMethod.PAYPAL) {
                paymentType = "PPAL";
            } else if (paymentMethod == PaymentMethod.CAB) {
                paymentType = "cab";
            } else if (paymentMethod == PaymentMethod.KLARNA) {
                paymentType = klarnaAuthType;
            } else if (paymentMethod == PaymentMethod.SOFORT) {
                paymentType = sofortAuthType;
            } else if (paymentMethod == PaymentMethod.SEPA) {
                paymentType = sepaAuthType;
            } else {
                paymentType = "cc";
            }
        }
        processPaymentResult(result, paymentType, paymentMethod);

    }

    /**
     * Runs when the network state changes. It sets every pay control the same way onResume does,
     * and then keeps the card button disabled for a near-zero normal cart even when online.
     */
    @Override
    public void onObservableUpdate(Observable observable, Object data) {
        try {
            if (!LegacyUtils.isNetworkAvailable(this)) {
                if (creditCardButton != null) {
                    creditCardButton.setEnabled(false);
                }
                setPayButtonsEnabled(false);
                if (submitMenuItem != null) {
                    submitMenuItem.setEnabled(false);
                }
                if (RegionHelper.isDE() || RegionHelper.isAT()) {
                    if (secondaryButton != null) {
                        secondaryButton.setEnabled(false);
                    }
                }

            } else {
                if (creditCardButton != null) {
                    creditCardButton.setEnabled(true);
                }
                setPayButtonsEnabled(true);
                if (submitMenuItem != null) {
                    submitMenuItem.setEnabled(true);
                }
                if (RegionHelper.isDE() || RegionHelper.isAT()) {
                    if (elvButton != null) {
                        elvButton.setEnabled(true);
                    }
                }
                if (RegionHelper.isDE() || RegionHelper.isAT()) {
                    if (secondaryButton != null) {
                        secondaryButton.setEnabled(true);
                    }
                }
            }
            if (cartType == CartType.NORMAL_CART && orderSummary.total < 0.001F) {
                if (creditCardButton != null)
                    creditCardButton.setEnabled(false);
            }
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    private void clearPendingOrder() {
        pendingResponse = null;
    }

    /**
     * The upsell becomes a separate order: flow NORMAL, cart split, then onOrderPlaced restarts
     * the chosen method. The tracking event records the original order id, or an empty string when
     * there is none.
     */
    @Override
    public void goToOrderConfirmAfterUpsell() {
        upsellProceededAsNewOrder = true;
        paymentFlow = CheckoutType.NORMAL;
        Cart.getInstance().splitOrder();
        onOrderPlaced();
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "AsNewOrder2", "As a new order to checkout, original_orderid" + (originalOrderId == null ? "" : originalOrderId), 1L);
    }

    @Override
    public void onOrderPlaced() {
        // Only card, PayPal, SOFORT and SEPA are restarted; for Google Pay, Samsung Pay and the
        // local methods only the flow changes.
        paymentFlow = CheckoutType.NORMAL;
        if (paymentMethod == PaymentMethod.CREDIT_CARD) {
            submitCreditCard();
        } else if (paymentMethod == PaymentMethod.PAYPAL) {
            startPayPal(null);
        } else if (paymentMethod == PaymentMethod.SOFORT) {
            startSofort();
        } else if (paymentMethod == PaymentMethod.SEPA) {
            startSepa();
        }
    }

    @Override
    public void completePayment(JSONObject result, PaymentMethod paymentMethod) {
        // Both arguments are ignored; the local payment stored by startLocalPayment is approved,
        // and nothing happens when none was started.
        if (localPaymentRequest != null) {
            LocalPayment.approvePayment(braintreeFragment, localPaymentRequest);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        ScreenLog.error(TAG, "onConnectprocessSucceededResultionFailed:" + connectionResult.getErrorMessage());
    }

    /**
     * Null-safe, because the compact PayPal button exists only after showPayButtons has run and
     * the full one may be missing from a layout.
     */
    private void setPayButtonsEnabled(boolean enabled) {
        if (payPalButton != null) {
            payPalButton.setEnabled(enabled);
        }
        if (payPalWithAndroidButton != null) {
            payPalWithAndroidButton.setEnabled(enabled);
        }
        if (RegionHelper.isDE() || RegionHelper.isAT()) {
            if (elvButton != null) {
                elvButton.setEnabled(false);
            }
        }

    }


    /**
     * Sends an "enter_screen" event for "shoppingcart" on every onResume; the result is only
     * logged.
     */
    public void trackShoppingCartView() {
        ServerApi.getsInstance().trackPoStatus("enter_screen", "shoppingcart", new ApiCallback() {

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

    /**
     * Finds the TXT_PAYMENT_S_2 text inside TXT_PAYMENT_S_1 and makes that range underlined,
     * coloured and clickable, opening terms.php in the in-app web view. If the phrase is missing,
     * indexOf gives -1 and setSpan throws; the exception is caught and the plain sentence is
     * returned.
     */
    private SpannableString buildTermsText() {
        String termsStringApp = RegionHelper.getString(R.string.TXT_PAYMENT_S_1);
        SpannableString spanText = new SpannableString(termsStringApp);
        try {
            int startIndex = termsStringApp.indexOf(RegionHelper.getString(R.string.TXT_PAYMENT_S_2));
            int endIndex = startIndex + (RegionHelper.getString(R.string.TXT_PAYMENT_S_2)).length();
            spanText.setSpan(new UnderlineSpan(), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spanText.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View view) {
                    if (PaymentActivity.this != null) {
                        if (RegionHelper.isUS()) {
                            ActivityNavigator.StartCommonWebViewActivity(PaymentActivity.this, ServerUrls.urlForStaticPage("terms.php"), RegionHelper.getString(R.string.TXT_TERMS_SETTING));
                        } else {
                            ActivityNavigator.StartCommonWebViewActivity(PaymentActivity.this, ServerUrls.urlForStaticPage("terms.php"), RegionHelper.getString(R.string.TXT_TAB_TERMS));
                        }
                    }
                }
            }, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return spanText;
    }

    /**
     * Mirrors openHolidayCardScreen for the stamp cart: the stamp screen is brought forward with
     * CLEAR_TOP and this activity finishes with RESULT_OK.
     */
    private void openSelfInkStampScreen() {
        try {
            Intent intent = new Intent(this, MDSelfInkStampActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("INTENT_PARAM_FROM", UpsellSource.LEFT_DRAWER);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }
}
