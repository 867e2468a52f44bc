/*
 * Shows the shopping cart: binds the layout, requests prices through a PriceRequester and redraws
 * item rows, upsell options, shipping, tax, discount, totals, promo code and an optional gift
 * message from orderSummary. onStart calls refreshCartView, which for a non-empty cart resets
 * orderSummary and reprices. onResponse parses each reply into orderSummary, and a successful
 * onResult runs handleCartResponse, which copies upsell results into the Cart singleton, corrects
 * a mismatched shipping method by repricing, then calls refreshCartSummary. Upsell rows and group
 * headers live in two maps reused across refreshes. Checkout runs continueToPayment, gift checks,
 * then proceedToCheckout; a wallet path fetches a Braintree token.
 */
package com.alnoro.jallator.workflow.pages.shoppingcart;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.GooglePayment;
import com.braintreepayments.api.SamsungPay;
import com.braintreepayments.api.SamsungPayAvailability;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.interfaces.SamsungPayCustomTransactionUpdateListener;
import com.braintreepayments.api.models.GooglePaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.facebook.appevents.AppEventsLogger;
import com.jallator.shippingaddress.AddressManager;
import com.jallator.shippingaddress.ShippingAddressActions;
import com.jallator.shippingaddress.ShippingAddressListener;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.google.android.gms.wallet.TransactionInfo;
import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.analytics.ExperimentConfig;
import com.alnoro.jallator.analytics.RawFontLoader;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.info.PTBannerBase;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.utilities.networking.PriceRequester;
import com.alnoro.jallator.utilities.networking.PromoManager;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.utilities.networking.UploadManager;
import com.alnoro.jallator.view.GiftMessageView;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.payment.BasePaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.PromoCodeDialog;
import com.alnoro.jallator.workflow.pages.payment.PromoCodeListener;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo.CartItem2;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.jallator.workflow.pages.upsell.flow.UpsellFlow;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.DealsManager;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaptionManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketManager;
import com.samsung.android.sdk.samsungpay.v2.payment.CardInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.AmountBoxControl;
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PriceRequester.PriceCallback so the price request built in setRetryable reports back
 * through onResponse, onResult, onErrorCode and the other overridden hooks. It also implements
 * PromoCodeListener, and showPromoCodeDialog passes this fragment to the dialog as its listener.
 * Most state is kept in fields and in the Cart singleton, so the lifecycle methods and callbacks
 * must run on the main thread that owns the views.
 */
public class ShoppingCartFragment extends FBYBaseFragment implements PriceRequester.PriceCallback, PromoCodeListener {
    private LinearLayout taxLayout;
    private TextView taxText;
   private TextView titleBanner, titleBannerSecondary;
    private ScrollView scrollView;
    private LiveText liveTextBanner;
    /**
     * Replaced by a new PriceRequester on every setRetryable call; only the most recent requester
     * is referenced here.
     */
    private PriceRequester networkRequest;
    /**
     * Built lazily by getPromptHandler and set back to null by onStateChanged and
     * lockCartForRefresh, so each new price request starts with a fresh PromoManager.
     */
    private PromoManager promoManager;
    protected ViewGroup promoCodeContainer;
    protected TextView promoCodeText;
    protected TextView shippingDaysText;
    protected TextView emptyCartText;
    protected TextView shippingMethodText;
    protected LinearLayout cartTopLayout;
    protected FrameLayout continueButtonContainer;
    protected Button continueButton;
    protected MenuItem nextMenuItem;
    protected TextView nameText;
    protected TextView addressText;
    protected ImageView editAddressButton;
    protected TextView cartHeaderPrice;
    protected LinearLayout upsellLayout;
    protected TextView paymentSelectText;
    private RelativeLayout googlePayButton;
    private RelativeLayout samsungPayButton;
    private TextView continueText;
    private ImageView lockIcon;
    /**
     * Captured from the promo code text in onCreateView before anything recolors it;
     * bindUpsellItem uses it to restore price and description colors when an upselling carries no
     * color of its own.
     */
    private int defaultTextColor;
    /**
     * Set to true when continue is tapped offline or when setLoading is called. While it is true,
     * continueToPayment reprices instead of checking out; handleCartResponse clears it after a
     * successful reply.
     */
    private boolean pendingNetworkError = false;
    /**
     * Filled in place by CartOrderInfo.convertResponseToOrderInfo in onResponse and cleared by
     * resetCartState. The same instance is passed to the promo dialog, the payment screen and
     * analytics, so any change here is seen by them.
     */
    protected CartOrderInfo orderSummary = new CartOrderInfo();
    /**
     * Upsell row views keyed by upsellingId. Rows survive between refreshes and are re-added in
     * order by showUpsellItem; refreshUpsellItemViews removes an entry once its id is no longer
     * selectable in the latest reply.
     */
    private HashMap<String, LinearLayout> upsellViews = new HashMap<String, LinearLayout>();
    /**
     * Group header views keyed by upsellingGroup. All of them are removed at the start of
     * refreshUpsellItemViews and rebuilt on demand by showUpsellItem, so a header exists only for
     * groups with a selectable upselling.
     */
    private HashMap<String, LinearLayout> upsellHeaders = new HashMap<String, LinearLayout>();
    private Typeface cartTypeface = null;
    private Typeface exceedTypeface = null;
    /**
     * Item row views indexed like orderSummary.items. Rows are appended as needed and rows past
     * the current item count are hidden, never removed, so they can be reused when the cart grows
     * again.
     */
    private List<LinearLayout> cartItemLayouts = new ArrayList<LinearLayout>();
    private final List<SizeCatalog.SizeDescription> cartProducts = SizeCatalog.sharedController().getAllSizes();
    private boolean loadingFlag = false;
    private ViewGroup cartItemsContainer = null;
    /**
     * Set to true after a wallet token is obtained. While true and the activity's cart data has a
     * non-empty orderId, refreshCartSummary leaves the screen unchanged.
     */
    private boolean paymentStarted = false;
    /**
     * Created from the first client token and reused on later wallet taps; reset to null when
     * construction fails with InvalidArgumentException so the next attempt creates it again.
     */
    private BraintreeFragment braintreeFragment;
    /**
     * Filled by onResponse from the upselling with id upgrade_matte_finish and read by
     * handleCartResponse to decide whether to show the one-time matte finish dialog.
     */
    private ShoppingCartFragment.MatteFinishInfo matteFinishInfo = new ShoppingCartFragment.MatteFinishInfo();
    /**
     * Exists only after an upsell row with showEditPanel has been added. When it is null or
     * hidden, saveGiftMessageToCart writes empty recipient, sender and message into the Cart.
     */
    private GiftMessageView giftMessageView;
    /**
     * The single keyboard listener on the window's decor view; addGiftMessageView removes the
     * previous one before adding a new one so listeners do not pile up when the gift view is
     * rebuilt.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    /**
     * Runs the delayed long-press runnables from attachLongPressListener; release clears every
     * callback and message posted to it.
     */
    private final Handler handler = new Handler();
    /**
     * One cart error dialog reused for later errors: once created, only its title and message are
     * replaced and it is shown again if not already showing.
     */
    private AlertDialog alertDialog = null;

    /**
     * Inflates the cart layout, picks the top banner variant, binds every view field and sets
     * click and touch listeners. Any exception during binding is reported through AppLogger and
     * the inflated view is still returned, so fields bound after the failing line remain null.
     * Prices are not requested here; that happens from onStart through refreshCartView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_shoppingcart, container, false);
        try {
            this.pendingNetworkError = false;
            setHasOptionsMenu(true);
            this.titleBanner = (TextView) view.findViewById(R.id.shoppingCartTitleBanner);
            this.titleBannerSecondary = (TextView) view.findViewById(R.id.shoppingCartTitleBanner_2);
            this.liveTextBanner = (LiveText) view.findViewById(R.id.shoppingCartTitleBannerNew);
            this.scrollView = (ScrollView) view.findViewById(R.id.scrollView);
            View layoutBanner = view.findViewById(R.id.layout_banner);
            boolean isPremium;
            try {
                // The current project's tier string is parsed with Enum.valueOf; an unknown or
                // null tier throws and is handled by the catch below.
                isPremium = Cart.CartTier.valueOf(TileProjectManager.getInstance().getCurrentProject().getTier()) == Cart.CartTier.PREMIUM;
            } catch (Exception e) {
                e.printStackTrace();
                // falls back to premium on error
                isPremium = true;
            }

            // Three banner variants: a one-tile promotion for premium projects with its own text
            // and a tap that opens the photo history picker; the ET edition, which shows a
            // configured cart_page banner only on the et_bundle_any_15 baseline; and the default
            // low-price shipping banner with the secondary line hidden.
            if (isOneTilePromotion() && isPremium) {
                // True only when an experiment object exists and the bound_price_banner experiment
                // is not on its baseline variation.
                boolean hideBanner = FPABTest.getABTestJsonObjectFromRunExperiment() != null && !FPABTest.isVariationBaseline("bound_price_banner");
                layoutBanner.setVisibility(hideBanner ? View.GONE : View.VISIBLE);
                this.titleBanner.setText(R.string.TXT_SELECT_ONE_SHIPPING);
                this.titleBanner.setTextSize(15.0F);
                layoutBanner.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        HomeBaseFragment.startSelectPhotoFromHistory(ShoppingCartFragment.this.getActivity());
                    }
                });
            } else if (AppEdition.isET()) {
                if (FPABTest.isVariationBaseline("et_bundle_any_15")) {
                    layoutBanner.setVisibility(View.VISIBLE);
                    this.titleBanner.setTextSize(16.0F);
                    PTBannerBase.PTBanner preConfBanner = PTBannerBase.getBanner("cart_page");
                    PTBannerBase.UpdateBannerStyle(layoutBanner, this.titleBanner, preConfBanner);
                } else {
                    layoutBanner.setVisibility(View.GONE);
                }
            } else {
                this.titleBanner.setText(R.string.TXT_LOW_PRICE_SHIPPING);
                this.titleBanner.setTextSize(16.0F);
                this.titleBannerSecondary.setVisibility(View.GONE);
                PTBannerBase.PTBanner preConfBanner = PTBannerBase.getBanner("cart_page");
                PTBannerBase.UpdateBannerStyle(layoutBanner, this.titleBanner, preConfBanner);
            }

            // Runs after the branches above and sets the banner's final visibility: hidden
            // whenever DealsManager has pending deals, visible otherwise, whatever the branches
            // chose.
            layoutBanner.setVisibility(DealsManager.getInstance().hasPendingDeals() ? View.GONE : View.VISIBLE);
            this.continueButtonContainer = (FrameLayout) view.findViewById(R.id.btnContinue);
            this.continueButton = (Button) view.findViewById(R.id.btn_continue_style);
            this.lockIcon = (ImageView) view.findViewById(R.id.iv_lock);
            this.continueText = (TextView) view.findViewById(R.id.tvContinue);
            // The container, not the inner button, receives the tap; the checkout attempt runs
            // before the analytics event is sent.
            this.continueButtonContainer.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ShoppingCartFragment.this.continueToPayment(true);
                    AnalyticsTracker.shoppingCartScreenContinueButtonTapped();
                }
            });
            this.paymentSelectText = (TextView) view.findViewById(R.id.txt_select_payment);
            this.googlePayButton = (RelativeLayout) view.findViewById(R.id.btnGooglePay);
            this.samsungPayButton = (RelativeLayout) view.findViewById(R.id.btnSamsungPay);
            // Starts with wallet buttons and the payment-select text hidden and the continue
            // container shown; refreshCartSummary repeats this after every price reply.
            this.setPaymentButtonsVisible(false);
            this.cartItemsContainer = (ViewGroup) view.findViewById(R.id.cart_items_datail);
            this.promoCodeText = (TextView) view.findViewById(R.id.text_promo_code);
            this.defaultTextColor = this.promoCodeText.getCurrentTextColor();
            this.promoCodeContainer = (ViewGroup) view.findViewById(R.id.container_promo_code);
            // Hidden until onActivityCreated or refreshCartSummary decides from the promo code,
            // developer toggles and pending deals whether to show it.
            this.promoCodeContainer.setVisibility(View.GONE);
            this.promoCodeText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            this.promoCodeText.getPaint().setAntiAlias(true);
            if (this.promoCodeText != null) {
                this.promoCodeText.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        try {
                            ShoppingCartFragment.this.showPromoCodeDialog();
                        } catch (Exception ex) {
                            AppLogger.sendExceptionToGA(ex);
                        }

                    }
                });
            }

            this.shippingMethodText = (TextView) view.findViewById(R.id.lblshippinghandle);
            this.shippingDaysText = (TextView) view.findViewById(R.id.payment_txtUpgrade);
            this.upsellLayout = (LinearLayout) view.findViewById(R.id.upsellLayout);
            this.emptyCartText = (TextView) view.findViewById(R.id.no_products_subtotal);
            this.cartTopLayout = (LinearLayout) view.findViewById(R.id.shopping_cart_top_layout);
            // Initial empty-cart state; refreshCartView repeats the same hasCartItems test on
            // every start, so this only covers the first frame.
            if (!this.hasCartItems()) {
                this.emptyCartText.setVisibility(View.VISIBLE);
                this.cartTopLayout.setVisibility(View.GONE);
                this.emptyCartText.setText(this.getResources().getText(R.string.empty_shopping_cart));
            } else {
                this.emptyCartText.setVisibility(View.GONE);
                this.cartTopLayout.setVisibility(View.VISIBLE);
            }

            this.taxLayout = (LinearLayout) view.findViewById(R.id.lblTaxLinearLayout);
            this.taxText = (TextView) view.findViewById(R.id.lblTax);
            // Stays hidden unless refreshCartSummary runs in the US region with a tax amount other
            // than zero.
            this.taxLayout.setVisibility(View.GONE);
            this.nameText = (TextView) view.findViewById(R.id.text_name);
            this.addressText = (TextView) view.findViewById(R.id.text_address);
            this.editAddressButton = (ImageView) view.findViewById(R.id.image_edit);
            // Opens the activity's address picker and tags the gift view with editAddress;
            // refreshShippingAddress looks for that tag to copy the newly chosen name into the
            // gift recipient field.
            this.editAddressButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ((ShoppingCartActivity) ShoppingCartFragment.this.getActivity()).showShippingAddressPicker();

                    if (ShoppingCartFragment.this.giftMessageView != null) {
                        ShoppingCartFragment.this.giftMessageView.setTag("editAddress");
                    }
                }
            });
            // The paid and additional-pay rows appear only when SelfServiceOrderHelper holds a
            // cart order id; refreshCartSummary then fills them from newTotal, pssCustomerPaid and
            // total.
            if (SelfServiceOrderHelper.getInstance().hasCartOrderId()) {
                view.findViewById(R.id.ll_paid).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ll_additional_pay).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.ll_paid).setVisibility(View.GONE);
                view.findViewById(R.id.ll_additional_pay).setVisibility(View.GONE);
            }

            this.editAddressButton.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the click listener still run.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The float overload takes 0 to 1 and the int overload takes 0 to 255, so
                        // 0.5 and 125 both dim the icon to about half opacity while pressed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            ShoppingCartFragment.this.editAddressButton.setAlpha(0.5F);
                        } else {
                            ShoppingCartFragment.this.editAddressButton.setAlpha(125);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            ShoppingCartFragment.this.editAddressButton.setAlpha(1.0F);
                        } else {
                            ShoppingCartFragment.this.editAddressButton.setAlpha(255);
                        }
                    }

                    return false;
                }
            });
            this.cartHeaderPrice = (TextView) view.findViewById(R.id.cart_header_price);
            if (AppEdition.isET()) {
                view.findViewById(R.id.logo_order_confirm).setVisibility(View.VISIBLE);
            }

            // Sets up the optional add-another link; it stays hidden unless the deals state allows
            // another item.
            this.setupAddAnotherButton(view);
            return view;
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
            return view;
        }
    }

    /**
     * Writes the standard method into the Cart singleton only; callers that need new prices must
     * trigger a reprice themselves, as checkCartStateMismatch does.
     */
    private void selectStandardShipping() {
        Cart.getInstance().setShippingMethod(Cart.standardShipping);
    }

    private void selectExpeditedShipping() {
        Cart.getInstance().setShippingMethod(Cart.expressShipping);
    }

    /**
     * Also sends the cart-confirmed analytics event on every call. The name is the first name,
     * then a space and the last name, trimmed: first Ann with no last name gives Ann, and no first
     * name with last Lee gives Lee. With no shipping address nothing changes.
     */
    public void refreshShippingAddress() {
        AnalyticsTracker.shoppingCartScreenCartConfirmed(AnalyticsTracker.getOrder(this.orderSummary, null));
        ShippingAddress shipper = Cart.getInstance().getShippingAddress();
        if (shipper != null) {
            String name = "";
            if (shipper.firstName != null) {
                name = name + shipper.firstName;
            }

            if (shipper.lastName != null) {
                name = name + " " + shipper.lastName;
            }

            name = name.trim();
            this.nameText.setText(name);
            this.addressText.setText(shipper.toCommaAddressString());
            // The gift recipient is overwritten only after an edit-address tap set the tag;
            // clearing the tag keeps later refreshes from replacing a name the user typed.
            if (this.giftMessageView != null && "editAddress".equals(this.giftMessageView.getTag())) {
                this.giftMessageView.setName(name);
                this.giftMessageView.setTag((Object) null);
            }
        }

    }

    /**
     * Shown when the upsell state is MASK or POPSOCKET, or when DealsManager allows another cart
     * entry. The label comes from the upsell state; for states other than MASK, POPSOCKET and
     * DYNAMIC it stays an empty string. A failure while building the link is printed and the link
     * keeps its layout visibility.
     */
    private void setupAddAnotherButton(View v) {
        if (ProductType.MASK == DealsManager.getInstance().getUpsellState() ||
                ProductType.POPSOCKET == DealsManager.getInstance().getUpsellState() ||
                DealsManager.getInstance().canAddAnotherShoppingCart()) {
            try {
                String text = "";
                switch (DealsManager.getInstance().getUpsellState()) {
                    case MASK:
                        text = getString(R.string.TXT_ADD_ANOTHER_MASK);
                        break;
                    case POPSOCKET:
                        // The POPSOCKET label picks the PopTop or PopGrip text from
                        // PopSocketManager.isReady.
                        text = getString(PopSocketManager.getInstance().isReady() ? R.string.TXT_ADD_ANOTHER_POPTOP : R.string.TXT_ADD_ANOTHER_POPGRIP);
                        break;
                    case DYNAMIC:
                        text = getString(R.string.TXT_ADD_ANOTHER, DynamicTemplateManager.getInstance().getCurrentConfig().productNameSingular);
                        break;
                    default:
                        break;
                }
                LinearLayout linearLayout = v.findViewById(R.id.llAddAnother);
                TextView addAnother = v.findViewById(R.id.tvAddAnother);

                linearLayout.setVisibility(View.VISIBLE);
                addAnother.setText(text);
                addAnother.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                addAnother.getPaint().setAntiAlias(true);
                addAnother.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = null;
                        // Each case prepares its manager for a fresh item before leaving the cart:
                        // MASK clears the caption items, POPSOCKET marks a pending change and
                        // clears upsell cart items, DYNAMIC pauses and dirties the item manager
                        // and reselects the current template's item set.
                        switch (DealsManager.getInstance().getUpsellState()) {
	                        case MASK:
	                            intent = new Intent(getContext(), MDUpsellTemplateActivity.class);
	                            MaskCaptionManager.getInstance().setActive(true);
	                            MaskCaptionManager.getInstance().setCurrentItem(null);
	                            MaskCaptionManager.getInstance().getItems().clear();
	                            ServerApi.getsInstance().trackPoStatus("enter_screen", "click_add_another_mask", null);
	                            break;
                            case POPSOCKET:
                                intent = new Intent(getActivity(), MDUpsellActivity.class);
                                PopSocketManager.getInstance().setPendingChange(true);
                                PopSocketManager.getInstance().setReady(true);
                                MyDealsUpsellManager.getInstance().clearCartItems();
                                ServerApi.getsInstance().trackPoStatus("enter_screen", "click_add_another_popsocket", null);
                                break;
                            case DYNAMIC:
                                intent = new Intent(getActivity(), MDUpsellTemplateActivity.class);
                                DynamicItemManager.getInstance().setPaused(true);
                                DynamicItemManager.getInstance().setDirty(true);
                                DynamicItemManager.getInstance().selectItemSet(DynamicTemplateManager.getInstance().getTemplateId());
                                MyDealsUpsellManager.getInstance().clearCartItems();
                                McMenuTracker.trackMcMenuAddAnother("click_add_another_dynamic");
                                break;
                            default:
                                break;
                        }
                        // The same extras are put for every case: credit card as payment method,
                        // the from-deals flag and the current upsell state as product type.
                        intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                        intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                        intent.putExtra("INTENT_PARAM_PRODUCT", DealsManager.getInstance().getUpsellState());
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // CLEAR_TOP plus finishing this activity means the cart screen is rebuilt,
                        // and repriced, when the user comes back.
                        getActivity().finish();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * @param handler the handler to notify the listener
     * @param view the view to attach the long press listener the listener
     * @param duration in milliseconds
     * @param listener the listener which will be notified of the long press.
     *
     */
    private void attachLongPressListener(final Handler handler, final View view, final long duration,
                                                final View.OnLongClickListener listener) {
        // Replaces any touch listener already on the view. onTouch returns true for every event,
        // so the view's own click handling no longer sees them; a long press fires only if the
        // finger stays down for the full duration without moving more than touchSlop pixels on
        // either axis.
        view.setOnTouchListener(new View.OnTouchListener() {
            // The distance the user is allowed to move his finger before the long
            // press is cancelled
            private int touchSlop = 50;
            // The x location where the user touched down
            private int downX;
            // The y location where the user touched down
            private int downY;

            // Built once per listener, so removeCallbacks in onTouch can find and cancel the exact
            // runnable posted earlier.
            private Runnable longPressRunnable = () -> dispatchLongClick(listener, view);

            @Override
            public boolean onTouch (View v, MotionEvent event){
                int x = (int) event.getX();
                int y = (int) event.getY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Remove pending long-press (from previous interaction if any).
                        handler.removeCallbacks(longPressRunnable);

                        // Store starting touch coordinates
                        downX = x;
                        downY = y;

                        // Post the long-press
                        handler.postDelayed(longPressRunnable, duration);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Remove pending long-press
                        handler.removeCallbacks(longPressRunnable);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The user has moved their finger out of the allowed long-press
                        // position box, so cancel the long-press
                        if (Math.abs(downX - x) > touchSlop || Math.abs(downY - y) > touchSlop) {
                            handler.removeCallbacks(longPressRunnable);
                        }
                        break;
                }

                // Consuming ACTION_DOWN is what makes the system deliver the following MOVE, UP
                // and CANCEL events to this listener.
                return true;
            }

            // The boolean returned by the long-click listener is ignored.
            private void dispatchLongClick (View.OnLongClickListener listener, View view){
                if (listener != null)
                    listener.onLongClick(view);
            }
        });
    }

    /**
     * Decides promo entry points once the activity exists. Without pending deals and with the
     * developer promo toggle off, the toolbar subtitle long press is attached and the container
     * takes the toggle's value, which was just read as off, so it ends up hidden until
     * refreshCartSummary finds a promo code. With pending deals, the long press is attached only
     * for deep-link or drawer entries.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!DealsManager.getInstance().hasPendingDeals() && !DeveloperPreferences.getTogglePromoCode()) {
            this.attachPromoCodeLongPress();
            ViewGroup viewGroup = this.promoCodeContainer;
            if (viewGroup != null) {
                viewGroup.setVisibility(DeveloperPreferences.getTogglePromoCode()?View.VISIBLE:View.GONE);
            }
        } else if (DealsManager.getInstance().hasPendingDeals()) {
            if (isFromPromoEntry()) {
                attachPromoCodeLongPress();
            }

            // For a drawer entry with pending deals, the container follows the separate PCU promo
            // toggle instead of the general one.
            if (promoCodeContainer != null && DeeplinkUtils.isFromDrawer(MyDealsUpsellManager.getInstance().getGroup())) {
                promoCodeContainer.setVisibility(DeveloperPreferences.getPCUTogglePromoCode() ? View.VISIBLE : View.GONE);
            }
        }

    }

    /**
     * Opens the promo code dialog with this fragment as listener, the current orderSummary and a
     * hasPromoCode flag. The code is trimmed first, so a code of only spaces counts as no code.
     */
    public void showPromoCodeDialog () {
            PromoCodeDialog dialog = new PromoCodeDialog();
            dialog.listener = this;
            Bundle args = new Bundle();
            args.putSerializable("OrderSummary", this.orderSummary);
            String code = Cart.getInstance().getPromoCode();
            code = code.trim();
            boolean hasPromoCode = !code.isEmpty();
            args.putBoolean("hasPromoCode", hasPromoCode);
            dialog.setArguments(args);
            dialog.show(this.getFragmentManager(), "PromoCodeDialog");
    }

    /**
     * Checks run in order: network, pending network error, photo validity, gift message length,
     * gift message fields, then the bad-word lookup. The first failing check stops the flow; only
     * a network error or a pending network error is remembered in a field.
     */
    protected void continueToPayment(boolean pay) {
        AnalyticsTracker.shoppingCartScreenNextButtonTapped();
        if (!LegacyUtils.isNetworkAvailable(this.getActivity())) {
            this.pendingNetworkError = true;
            ToastMessage.makeText(this.getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
        } else {
            if (this.pendingNetworkError) {
                // After an offline attempt the next tap reprices with urgent false;
                // handleCartResponse clears the flag, and checkout needs another tap.
                this.onStateChanged(false);
            } else {
                try {
                    // If a photo is invalid and there are no pending deals the cart screen closes;
                    // any exception from the check is ignored and checkout continues.
                    if (!Cart.getInstance().allPhotosValid() && !DealsManager.getInstance().hasPendingDeals()) {
                        this.getActivity().finish();
                        return;
                    }
                } catch (Exception ignored) {}

                // Both validators return true when they have shown an error dialog.
                // validateGiftMessageLength runs first, and if it fails the fields check is
                // skipped by short-circuit evaluation, so only one dialog appears.
                if (!this.validateGiftMessageLength() && !this.validateGiftMessageFields()) {
                    if (this.giftMessageView != null && this.giftMessageView.getVisibility() == View.VISIBLE) {
                        // The gift text is sent to the server's bad-word check only when the gift
                        // view is visible; otherwise checkout continues at once.
                        GiftMessageView.checkBadWord(this.giftMessageView.getMessage(), new ApiCallback() {
                            public void onSuccess(Object res) {
                                this.handleBadWordResponse((JSONObject) res);
                            }

                            public void handleBadWordResponse(JSONObject response) {
                                try {
                                    // Expects badwords.gift_message as an array. If the badwords
                                    // object is missing, optJSONObject gives null, the next call
                                    // throws, the catch below runs and checkout proceeds.
                                    final JSONArray badwords = response.optJSONObject("badwords").optJSONArray("gift_message");
                                    if (badwords != null && badwords.length() != 0) {
                                        if (ShoppingCartFragment.this != null && ShoppingCartFragment.this.getActivity() != null && !ShoppingCartFragment.this.getActivity().isFinishing()) {
                                            // The OK button only highlights the flagged words;
                                            // checkout does not continue, so the user must edit
                                            // the message and tap continue again.
                                            // setCancelable(false) forces that OK tap.
                                            DialogInterface.OnClickListener continueClickListener = (DialogInterface dialog, int which) -> showBadWordHighlights(badwords, dialog, which);

                                            new Builder(ShoppingCartFragment.this.getActivity()).setTitle(R.string.TXT_GIFT_MESSAGE_BAD_WORDS_TITLE).setMessage(R.string.TXT_GIFT_MESSAGE_BAD_WORDS_MESSAGE).setPositiveButton(R.string.TXT_OK, continueClickListener).setCancelable(false).create().show();
                                        }
                                    } else {
                                        ShoppingCartFragment.this.giftMessageView.setMessage(ShoppingCartFragment.this.giftMessageView.getMessage());
                                        ShoppingCartFragment.this.giftMessageView.moveCursorToEnd();
                                        ShoppingCartFragment.this.proceedToCheckout();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ShoppingCartFragment.this.proceedToCheckout();
                                }

                            }

                            // Each entry gives start_point and length, and the span covers start
                            // through start plus length, exclusive. For example start 4 and length
                            // 3 colors characters 4 to 6 of the message.
                            private void showBadWordHighlights(JSONArray badwords, DialogInterface dialog, int which) {
                                String gm = ShoppingCartFragment.this.giftMessageView.getMessage();
                                SpannableStringBuilder textBuilder = new SpannableStringBuilder(gm);

                                for (int i = 0; i < badwords.length(); ++i) {
                                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(ShoppingCartFragment.this.getResources().getColor(R.color.invalid_caption_color));
                                    JSONObject badword = badwords.optJSONObject(i);
                                    textBuilder.setSpan(colorSpan, badword.optInt("start_point"), badword.optInt("start_point") + badword.optInt("length"), 33);
                                }

                                ShoppingCartFragment.this.giftMessageView.setMessage(textBuilder);
                                ShoppingCartFragment.this.giftMessageView.moveCursorToEnd();
                            }

                            // A failed bad-word request does not block the order; checkout
                            // proceeds as if no words were flagged.
                            public void onFailure(String errorMessage) {
                                ShoppingCartFragment.this.proceedToCheckout();
                            }

                            public void onFinish() {
                            }
                        });
                    } else {
                        this.proceedToCheckout();
                    }
                }
            }
        }
    }

    /**
     * Saves the gift message into the Cart first so the next screen sees it. A logged-in user with
     * a total under 0.001 is charged directly through ShoppingCartActivity.submitCreditCardPayment
     * when the activity is one; other logged-in users go to PaymentActivity with orderSummary;
     * everyone else goes to sign-in.
     */
    private void proceedToCheckout() {
        this.saveGiftMessageToCart();
        if (Account.hasLogin()) {
            if (this.orderSummary.total < 0.001F && this.getActivity() instanceof ShoppingCartActivity) {
                ((ShoppingCartActivity) this.getActivity()).submitCreditCardPayment();
            } else {
                Intent intent = new Intent(this.getActivity(), PaymentActivity.class);
                intent.putExtra("OrderSummary", this.orderSummary);
                intent.addCategory("android.intent.category.DEFAULT");
                this.startActivity(intent);
                this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        } else {
            Bundle args = new Bundle();
            args.putInt("SelectPage", 1);
            Intent intent = new Intent(this.getActivity(), SigninActivity.class);
            intent.putExtras(args);
            // ForwardPage is the payment activity's class name with its fixed package prefix
            // removed, leaving workflow.pages.payment.PaymentActivity, so the sign-in screen can
            // forward there afterwards.
            intent.putExtra("ForwardPage", PaymentActivity.class.getName().replace("com.alnoro.jallator.", ""));
            intent.addCategory("android.intent.category.DEFAULT");
            this.startActivity(intent);
            this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }

    }

    /**
     * Pending deals with upsell items count as non-empty. Otherwise every size count of every item
     * is summed, and the cart is empty when there are no items or the sum is zero: two items whose
     * only sizes have count 0 give a sum of 0, so the result is false.
     */
    private boolean hasCartItems () {
        // pending deals with upsell items count as a non-empty cart
        if (DealsManager.getInstance().hasPendingDeals() && UpsellFlow.getInstance().hasUpsellItems()) {
            return true;
        }
        List<CartItem> items = Cart.getInstance().getItems();
        int qty = 0;
        for(int i =0; i < items.size(); i++){
            CartItem item = items.get(i);
            for (String key : item.getSizeKeys()) {
                qty += item.getSizeCount(key);
            }
        }

        return !(items.size() == 0 || qty == 0);
    }

    /**
     * Upselling ids are reloaded into the Cart before the base class resumes; a failure is printed
     * and does not stop the resume.
     */
    public void onResume() {
        try {
            Cart.getInstance().reloadUpsellingIds();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * True only when the PCU promo toggle is off and the deals group came from a deep link or from
     * the drawer.
     */
    protected boolean isFromPromoEntry() {
        return !DeveloperPreferences.getPCUTogglePromoCode() && (DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup()) || DeeplinkUtils.isFromDrawer(MyDealsUpsellManager.getInstance().getGroup()));
    }

    /**
     * Needs a host FBYActivity, a bound promo container, a toolbar and its home_subtitle view; if
     * any is missing nothing is attached. Holding the subtitle for 5000 ms opens the promo code
     * dialog.
     */
    public void attachPromoCodeLongPress () {
        // show promo code dialog from hold-press.
            if (this.getActivity() != null && this.getActivity() instanceof FBYActivity) {
                if (promoCodeContainer != null) {
                    Toolbar toolbar = ((FBYActivity) getActivity()).getToolbar();
                        if (toolbar != null) {
                        TextView toolbarTitle = toolbar.findViewById(R.id.home_subtitle);
                        if (toolbarTitle != null) {
                           attachLongPressListener(handler, toolbarTitle, 5000, v -> {
                                   showPromoCodeDialog();
                                   return false;
                           });
                        }
                    }
                }
            }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * An empty cart shows the empty text and hides the summary. Otherwise the shipping method is
     * reapplied, the address refreshed, orderSummary reset and a non-urgent price request started.
     * Any exception is reported to analytics rather than thrown.
     */
    public void refreshCartView() {
        try {
            if (!this.hasCartItems()) {
                this.emptyCartText.setVisibility(View.VISIBLE);
                this.cartTopLayout.setVisibility(View.GONE);
                this.emptyCartText.setText(this.getResources().getText(R.string.empty_shopping_cart));
            } else {
                // Normalizes the stored method: express is set again, and any other value,
                // including an unknown one, becomes standard.
                if (Cart.expressShipping.equals(Cart.getInstance().getShippingMethod())) {
                    try {
                        this.selectExpeditedShipping();
                    } catch (Exception ignored) {}
                } else {
                    this.selectStandardShipping();
                }

                this.refreshShippingAddress();
                this.resetCartState();
                this.onStateChanged(false);
            }
        } catch (Exception ex) {
            AppLogger.sendExceptionToGA(ex);
        }

    }

    /**
     * Shows the loading spinners and disables controls, drops the PromoManager, then starts a new
     * price request with the urgent flag passed through.
     */
    @Override
    public void onStateChanged(boolean urgent) {
        this.setLoadingState(true);
        this.promoManager = null;
        this.setRetryable(urgent);
    }

    /**
     * Disables the next menu item, continue controls and upsell checkboxes without showing
     * spinners, then requests prices. setLoadingState(false) in onResult or handleCartResponse
     * enables them again.
     */
    public void lockCartForRefresh(boolean urgent) {
        if (this.nextMenuItem != null) {
            this.nextMenuItem.setEnabled(false);
        }

        this.continueButtonContainer.setEnabled(false);
        this.continueButton.setEnabled(false);
        if (this.upsellViews != null && this.upsellViews.size() > 0) {

            for (LinearLayout view : this.upsellViews.values()) {
                CompoundButton oCheckBoxUpsell = (CompoundButton) view.findViewById(R.id.chkUpsell);
                oCheckBoxUpsell.setEnabled(false);
            }
        }

        this.promoManager = null;
        this.setRetryable(urgent);
    }

    /**
     * Starts a request despite the name: a fresh PriceRequester is created, registered with this
     * fragment as callback, and asked for prices; urgent is passed back later to onResult.
     */
    @Override
    public void setRetryable(boolean urgent) {
        this.networkRequest = new PriceRequester();
        this.networkRequest.setCallback(this);
        this.networkRequest.requestPrice(urgent);
    }

    /**
     * Lazily creates the PromoManager for the current request; the price callbacks reach it
     * through this getter.
     */
    @Override
    public PromoManager getPromptHandler() {
        if (this.promoManager == null) {
            this.promoManager = new PromoManager();
        }

        return this.promoManager;
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onRequestStart() {
    }

    @Override
    public void onDismiss() {
    }

    /**
     * Codes 11, 26 and 5 each trigger one action: reopen the upload progress screen, reset the
     * promo link text when no referral invite code is stored, or let PromoOverlayManager decide
     * whether to show a promo. Other codes are ignored.
     */
    @Override
    public void onErrorCode(int errorCode) {
        if (errorCode == 11) {
            this.openUploadProgress();
        } else if (errorCode == 26) {
            if (this.promoCodeText != null && TextUtils.isEmpty(Account.getRefInviteCode())) {
                this.promoCodeText.setText(R.string.str_shoppingcart_promo_code);
            }
        } else if (errorCode == 5) {
            PromoOverlayManager.getInstance().maybeShowPromo(this.getActivity());
        }
    }

    /**
     * Resets the upload status of every item's selected photo and resets UploadManager so the
     * uploading screen starts from scratch. Without an attached activity nothing opens; exceptions
     * are only logged.
     */
    protected void openUploadProgress() {
        try {
            Iterator itemIterator = Cart.getInstance().getItems().iterator();

            while (itemIterator.hasNext()) {
                CartItem item = (CartItem) itemIterator.next();
                if (item != null && item.getSelectedPhoto() != null) {
                    item.getSelectedPhoto().resetUploadStatus();
                }
            }

            UploadManager.sharedController().reset();
            Intent intent = new Intent();
            if (this.getActivity() != null) {
                intent.setClass(this.getActivity(), FBYUploadingProgressActivity.class);
                this.startActivity(intent);
                this.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            }
        } catch (Exception e) {
            AppLogger.log(e.toString());
        }

    }

    /**
     * With no activity attached only the loading state is cleared. On success the reply goes to
     * handleCartResponse, after asking Account for an update when no referral invite code is
     * stored. On failure loading stops and an error dialog appears only when errorData is
     * non-empty.
     */
    @Override
    public void onResult(boolean success, int errorCode, String errorMessage, String errorData, boolean urgent) {
        if (this.getActivity() == null) {
            this.setLoadingState(false);
        } else {
            if (success) {
                if (!TextUtils.isEmpty(Account.getRefInviteCode())) {
                    handleCartResponse(errorCode, errorMessage, errorData, urgent);
                } else {
                    Account.requestUpdate();
                    handleCartResponse(errorCode, errorMessage, errorData, urgent);
                }
            } else {
                this.setLoadingState(false);
                if (errorData != null && !errorData.isEmpty()) {
                    showCartErrorDialog(errorCode, errorMessage, errorData);
                }
            }

        }
    }

    /**
     * Upsell results are copied into the Cart before anything else. If the shipping method
     * disagrees with the reply, a reprice has already started and this method returns with
     * spinners still visible; the next reply runs it again.
     */
    private void handleCartResponse(int errorCode, String errorMessage, String errorData, boolean urgent) {
        this.copyUpsellSelectionsToCart();
        if (this.checkCartStateMismatch()) {
            return;
        }
        this.refreshCartSummary();
        if (this.pendingNetworkError) {
            this.pendingNetworkError = false;
        }

        if (errorData != null && !errorData.isEmpty()) {
            showCartErrorDialog(errorCode, errorMessage, errorData);
        }

        // The dialog appears once per account: the preference key is the account email followed by
        // select_matte_finish, and it is set to true right after showing.
        if (this.matteFinishInfo.shown && !AppPreferences.instance().getBoolean(Account.getEmail() + "select_matte_finish", false)) {
            this.showMatteFinishDialog();
            AppPreferences.instance().putBoolean(Account.getEmail() + "select_matte_finish", true);
        }

        this.setLoadingState(false);
        // urgent means the request was started to continue checkout, so checkout is attempted
        // again now that prices are current.
        if (urgent) {
            this.continueToPayment(true);
        }
    }

    /**
     * The title falls back to the generic cart error title when errorMessage is empty, and the
     * body is errorData. A dialog already on screen is updated in place rather than stacked.
     */
    private void showCartErrorDialog(int errorCode, String errorMessage, String errorData) {
        if (this.alertDialog == null) {

            DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Code 45 opens the address book at the default address and dismisses the
                    // dialog. Choosing an address sets it on Cart and asks ShoppingCartActivity
                    // to reprice.
                    if (errorCode == 45) {
                        // Choosing an address hides the address book, updates the name and address
                        // rows, and asks ShoppingCartActivity to refresh the cart.
                        AddressManager.getInstance().showAddressBook(ShoppingCartFragment.this.getActivity(), Account.getAddressBook().getDefaultAddress().id, new ShippingAddressListener() {
                            public void onAddressUpdated(ShippingAddress addr) {
                            }

                            public void onAddressSelected(ShippingAddress addr) {
                                Cart.getInstance().setShippingAddress(addr);
                                AddressManager.getInstance().hide(ShoppingCartFragment.this.getActivity());
                                ShoppingCartFragment.this.refreshShippingAddress();
                                ((ShoppingCartActivity)ShoppingCartFragment.this.getActivity()).refreshCart();
                            }

                            public ShippingAddressActions getActions() {
                                return null;
                            }
                        });
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                    }

                }
            };
            this.alertDialog = new Builder(this.getActivity()).setTitle(TextUtils.isEmpty(errorMessage) ? RegionHelper.getString(R.string.DLG_TITLE_CART_ERROR) : errorMessage).setMessage(errorData).setPositiveButton(R.string.TXT_OK, okClickListener).setCancelable(false).create();
        } else {
            this.alertDialog.setTitle(TextUtils.isEmpty(errorMessage) ? RegionHelper.getString(R.string.DLG_TITLE_CART_ERROR) : errorMessage);
            this.alertDialog.setMessage(errorData);
        }

        if (this.alertDialog != null && !this.alertDialog.isShowing()) {
            this.alertDialog.show();
        }
    }

    /**
     * Keeps the Cart's shipping method consistent with the selectable shipping upsellings in
     * orderSummary. Express with no selectable shipping option becomes standard; a selected
     * shipping option forces express; no selected option forces standard. Each correction reprices
     * and returns true so the caller stops. For example, Cart on express with a selectable but
     * unselected option becomes standard. With a null upsellings list it returns false.
     */
    private boolean checkCartStateMismatch() {
        if (this.orderSummary.upsellings != null) {
            boolean hasShipping = false;
            boolean selected = false;
            Iterator upsellingIterator = this.orderSummary.upsellings.iterator();

            while (upsellingIterator.hasNext()) {
                CartItem2 upselling = (CartItem2) upsellingIterator.next();
                if (this.isShippingOption(upselling) && upselling.selectable) {
                    hasShipping = true;
                    if (upselling.selected) {
                        selected = true;
                    }
                }
            }

            if (!hasShipping && Cart.expressShipping.equals(Cart.getInstance().getShippingMethod())) {
                this.selectStandardShipping();
                this.onStateChanged(false);
                return true;
            }

            if (selected && !Cart.expressShipping.equals(Cart.getInstance().getShippingMethod())) {
                this.selectExpeditedShipping();
                this.onStateChanged(false);
                return true;
            }

            if (!selected && !Cart.standardShipping.equals(Cart.getInstance().getShippingMethod())) {
                this.selectStandardShipping();
                this.onStateChanged(false);
                return true;
            }
        }

        return false;
    }

    /**
     * The flag argument is ignored; every call marks a pending network error so the next continue
     * tap reprices first.
     */
    @Override
    public void setLoading(boolean flag) {
        this.pendingNetworkError = true;
    }

    /**
     * Parses the reply into orderSummary, refreshes the live text banner from the
     * banners_live_text preference, and records the matte finish alert. Summary views are not
     * redrawn here; handleCartResponse does that.
     */
    @Override
    public void onResponse(JSONObject content) {
        int prevItemCount = -1;
        if (this.orderSummary.items != null) {
            prevItemCount = this.orderSummary.items.size();
        }

        CartOrderInfo.convertResponseToOrderInfo(content, this.orderSummary);
        String liveTextContent = AppPreferences.instance().getString("banners_live_text", (String)null);
        if (liveTextContent != null) {
            try {
                // Content comes from the emergency_banner_v2 section of the stored JSON; a parse
                // failure is printed and the banner stays as it was.
                this.liveTextBanner.setContent(new JSONObject(liveTextContent), "emergency_banner_v2");
                this.liveTextBanner.setOnLinkClickListener((String url, LiveText.LinkType type) ->
                        this.handleBannerLinkClick(url, type));
                if (this.liveTextBanner.getVisibility() == View.VISIBLE) {
                    // While visible, the banner's touch listener returns true for every event, so
                    // the view's own onTouchEvent does not receive them.
                    this.liveTextBanner.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            this.liveTextBanner.setVisibility(View.GONE);
            this.liveTextBanner.setOnTouchListener((View.OnTouchListener)null);
        }

        int count = -1;
        if (this.orderSummary.items != null) {
            count = this.orderSummary.items.size();
        }

        Iterator upsellingIterator = this.orderSummary.upsellings.iterator();

        while(upsellingIterator.hasNext()) {
            CartItem2 upselling = (CartItem2) upsellingIterator.next();
            // Stops at the first upgrade_matte_finish upselling. shown becomes true when its alert
            // title or message is non-empty, for example a title with an empty message.
            if (upselling.upsellingId.equalsIgnoreCase("upgrade_matte_finish")) {
                this.matteFinishInfo.message = upselling.alert;
                this.matteFinishInfo.title = upselling.alertTitle;
                this.matteFinishInfo.shown = !TextUtils.isEmpty(this.matteFinishInfo.title) || !TextUtils.isEmpty(this.matteFinishInfo.message);
                break;
            }
        }

    }

    /**
     * A promo overlay link gets _app and _language query parameters, joined with & when the url
     * already has a query and with ? otherwise. A web link opens in an external viewer through
     * ACTION_VIEW. Other link types do nothing.
     */
    private void handleBannerLinkClick(String url, LiveText.LinkType type) {
        PromoOverlayDialog dialog;
        final String fullUrl;
        if (type == LiveText.LinkType.TYPE_PO) {
            if (url.contains("?")) {
                fullUrl = url + "&_app=" + ServerUrls.getClientID() + "&_language=" + RegionHelper.getLocaleString();
            } else {
                fullUrl = url + "?_app=" + ServerUrls.getClientID() + "&_language=" + RegionHelper.getLocaleString();
            }

            dialog = new PromoOverlayDialog(this.getActivity()) {
                protected String getUrl() {
                    return fullUrl;
                }
            };
            dialog.setCancelable(true);
            dialog.show();
        } else if (type == LiveText.LinkType.TYPE_WEB) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            this.startActivity(intent);
        }

    }

    /**
     * Uses the fragment's root view; if the view or id is missing, the lookup throws.
     */
    private void setViewVisibility(int id, boolean visible) {
        this.getView().findViewById(id).setVisibility(visible?View.VISIBLE:View.GONE);
    }

    private void setTextViewText(int id, String text) {
        ((TextView)this.getView().findViewById(id)).setText(text);
    }

    /**
     * Same as setTextViewText but prints an exception instead of throwing when the view or id is
     * missing.
     */
    private void setTextViewTextSafe(int id, String text) {
        try {
            ((TextView)this.getView().findViewById(id)).setText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears item rows data and zeroes shipping, tax and product types before a reprice; both
     * totals become -9999 until the next reply overwrites them. The exceed notice is hidden until
     * a reply reports exceeded free items.
     */
    private void resetCartState() {
        this.orderSummary.items.clear();
        this.orderSummary.productTypes = 0;
        this.orderSummary.shippingWithoutCode = 0.0F;
        this.orderSummary.shipping = 0.0F;
        this.orderSummary.taxWithoutCode = 0.0F;
        this.orderSummary.tax = 0.0F;
        this.orderSummary.totalWithoutCode = -9999.0F;
        this.orderSummary.total = -9999.0F;
        TextView tvexceed = (TextView) this.getView().findViewById(R.id.lblexceed);
        if (tvexceed != null) {
            tvexceed.setVisibility(View.GONE);
        }

    }

    /**
     * true shows every spinner and hides the amount labels with INVISIBLE, keeping their layout
     * space; false does the reverse. Continue, the next menu item, upsell checkboxes and rows, and
     * the promo link are disabled while loading. Without a root view it only logs and returns.
     */
    protected void setLoadingState(boolean state) {
        try {
            if (this.getView() == null) {
                ScreenLog.error(ShoppingCartFragment.class.getSimpleName(), "hold: view == null");
                return;
            }

            this.getView().findViewById(R.id.wheelShipping).setVisibility(state?View.VISIBLE:View.INVISIBLE);
            this.getView().findViewById(R.id.wheelTax).setVisibility(state?View.VISIBLE:View.INVISIBLE);
            this.getView().findViewById(R.id.wheelDiscounttotal).setVisibility(state?View.VISIBLE:View.INVISIBLE);
            this.getView().findViewById(R.id.wheelDiscounttotal).setVisibility(state?View.VISIBLE:View.INVISIBLE);
            this.getView().findViewById(R.id.wheelGrandtotal).setVisibility(state?View.VISIBLE:View.INVISIBLE);
            this.getView().findViewById(R.id.wheelGrandPaid).setVisibility(state?View.VISIBLE:View.INVISIBLE);
            this.getView().findViewById(R.id.wheelGrandAdditionalPay).setVisibility(state?View.VISIBLE:View.INVISIBLE);
            this.getView().findViewById(R.id.btnContinue).setEnabled(!state);
            this.getView().findViewById(R.id.lblShippingOrg).setVisibility(state?View.INVISIBLE:View.VISIBLE);
            // When discounted shipping differs from its original amount in the ET edition off the
            // et_bundle_any_15 baseline and with no previous order, a discounted shipping below
            // 0.001 keeps the discounted label hidden even after loading; refreshCartSummary shows
            // FREE on the original label instead.
            if (Float.compare(this.orderSummary.shipping, this.orderSummary.shippingWithoutCode) != 0) {
                if (AppEdition.isET() && !FPABTest.isVariationBaseline("et_bundle_any_15") && TextUtils.isEmpty(Account.getLastOrderNo())) {
                    if (this.orderSummary.shipping >= 0.001F || state) {
                        this.getView().findViewById(R.id.lblShipping).setVisibility(state?View.INVISIBLE:View.VISIBLE);
                    } else {
                        this.getView().findViewById(R.id.lblShipping).setVisibility(View.INVISIBLE);
                    }
                } else {
                    this.getView().findViewById(R.id.lblShipping).setVisibility(state?View.INVISIBLE:View.VISIBLE);
                }
            } else {
                this.getView().findViewById(R.id.lblShipping).setVisibility(state?View.INVISIBLE:View.VISIBLE);
            }

            this.getView().findViewById(R.id.lblTax).setVisibility(state?View.INVISIBLE:View.VISIBLE);
            this.getView().findViewById(R.id.lblDiscounttotal).setVisibility(state?View.INVISIBLE:View.VISIBLE);
            this.getView().findViewById(R.id.lblGrandtotal).setVisibility(state?View.INVISIBLE:View.VISIBLE);
            this.getView().findViewById(R.id.lblSubtotal).setVisibility(state?View.INVISIBLE:View.VISIBLE);
            // The paid and additional-pay amounts are toggled only for self-service orders,
            // matching their rows set up in onCreateView.
            if (SelfServiceOrderHelper.getInstance().hasCartOrderId()) {
                this.getView().findViewById(R.id.lblGrandPaid).setVisibility(state?View.INVISIBLE:View.VISIBLE);
                this.getView().findViewById(R.id.lblGrandAdditionalPay).setVisibility(state?View.INVISIBLE:View.VISIBLE);
            }

            if (this.nextMenuItem != null) {
                this.nextMenuItem.setEnabled(!state);
            }

            this.continueButtonContainer.setEnabled(!state);
            this.continueButton.setEnabled(!state);
            if (this.upsellViews != null && this.upsellViews.size() > 0) {

                for (LinearLayout view : this.upsellViews.values()) {
                    CompoundButton oCheckBoxUpsell = (CompoundButton) view.findViewById(R.id.chkUpsell);
                    oCheckBoxUpsell.setEnabled(!state);
                    view.setClickable(!state);
                }
            }

            this.promoCodeText.setEnabled(!state);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each start redraws and reprices through refreshCartView, so coming back from address,
     * payment or upload screens shows fresh amounts.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.refreshCartView();
    }

    /**
     * Redraws the summary from orderSummary: item rows, upsell rows, subtotal, shipping, tax,
     * discount, totals, promo text, the continue label, the exceed notice and shipping times, then
     * logs a checkout-start event. Nothing runs without an activity, which must be a
     * ShoppingCartActivity for the cast.
     */
    protected void refreshCartSummary() {
        if (this.getActivity() != null) {

            CartOrderInfo orderInfo = ((ShoppingCartActivity)this.getActivity()).getCartData();
            // skip the refresh while a wallet payment for an existing order is in progress
            if (!(this.paymentStarted && !TextUtils.isEmpty(orderInfo.orderId))) {
                int totalItems = 0;
                int i;
                if (this.orderSummary.items != null) {
                    for(i = 0; i < this.orderSummary.items.size(); ++i) {
                        CartOrderItem row = this.orderSummary.items.get(i);
                        if (row != null) {
                            // Row i is bound to layout i: price becomes the list price,
                            // discountPrice the current price, discountAmount the line amount and
                            // hideRealPrice the flag that shows only the struck list price.
                            // Quantities are summed for the analytics event.
                            this.updateCartItemRow(i, row.productType, row.caption, row.qty, row.price, row.discountPrice, row.discountAmount, row.hideRealPrice);
                            totalItems += row.qty;
                        }
                    }

                    // Extra rows are hidden, not removed: five rows from an earlier reply and
                    // three items now leave rows 3 and 4 hidden for reuse.
                    if (this.cartItemLayouts != null && this.cartItemLayouts.size() > this.orderSummary.items.size()) {
                        for(i = this.orderSummary.items.size(); i < this.cartItemLayouts.size(); ++i) {
                            this.cartItemLayouts.get(i).setVisibility(View.GONE);
                        }
                    }
                }

                this.refreshUpsellItemViews();
                TextView lblSubtotal = (TextView)this.getView().findViewById(R.id.lblSubtotal);
                // A subtotal of zero or less shows FREE in red; otherwise the price uses the
                // shipping method text's color, resetting an earlier red.
                if (this.orderSummary.subtotalWithoutCode <= 0.0F) {
                    this.setTextViewTextSafe(R.id.lblSubtotal, this.getResources().getString(R.string.TXT_FREE));
                    lblSubtotal.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.shopping_cart_red_text));
                } else {
                    this.setTextViewTextSafe(R.id.lblSubtotal, RegionHelper.getRegionPrice(this.orderSummary.subtotalWithoutCode));
                    if (this.shippingMethodText != null) {
                        lblSubtotal.setTextColor(this.shippingMethodText.getCurrentTextColor());
                    }
                }

                TextView lblShipping = (TextView)this.getView().findViewById(R.id.lblShipping);
                TextView lblShippingOrg = (TextView)this.getView().findViewById(R.id.lblShippingOrg);
                this.setTextViewText(R.id.lblShippingOrg, RegionHelper.getRegionPrice(this.orderSummary.shippingWithoutCode));
                // The original shipping label shows FREE in red at zero or less, otherwise the
                // original price in the normal color; the block below may replace this.
                if (this.orderSummary.shippingWithoutCode <= 0.0F) {
                    this.setTextViewTextSafe(R.id.lblShippingOrg, this.getResources().getString(R.string.TXT_FREE));
                    lblShippingOrg.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.shopping_cart_red_text));
                } else {
                    this.setTextViewTextSafe(R.id.lblShippingOrg, RegionHelper.getRegionPrice(this.orderSummary.shippingWithoutCode));
                    if (this.shippingMethodText != null) {
                        lblShippingOrg.setTextColor(this.shippingMethodText.getCurrentTextColor());
                    }
                }

                // For a discounted shipping amount, the ET case hides the discounted label and
                // shows FREE on the original when the new amount is below 0.001, otherwise shows
                // the new price and sets paint flag 16 on the original. Other editions always show
                // the new price or FREE and set flag 16. When the amounts are equal the discounted
                // label is emptied and -17, the complement of 16, clears that flag again.
                if (Float.compare(this.orderSummary.shipping, this.orderSummary.shippingWithoutCode) != 0) {
                    if (AppEdition.isET() && !FPABTest.isVariationBaseline("et_bundle_any_15") && TextUtils.isEmpty(Account.getLastOrderNo())) {
                        if (this.orderSummary.shipping < 0.001F) {
                            lblShipping.setVisibility(View.GONE);
                            this.setTextViewText(R.id.lblShippingOrg, RegionHelper.getString(R.string.TXT_FREE));
                            lblShippingOrg.setTextColor(ContextCompat.getColor(this.getActivity(), R.color.shopping_cart_red_text));
                        } else {
                            lblShipping.setVisibility(View.VISIBLE);
                            this.setTextViewText(R.id.lblShipping, RegionHelper.getRegionPrice(this.orderSummary.shipping));
                            lblShippingOrg.setPaintFlags(lblShippingOrg.getPaintFlags() | 16);
                            lblShippingOrg.setTextColor(this.shippingMethodText.getCurrentTextColor());
                        }
                    } else {
                        if (this.orderSummary.shipping < 0.001F) {
                            this.setTextViewText(R.id.lblShipping, RegionHelper.getString(R.string.TXT_FREE));
                        } else {
                            this.setTextViewText(R.id.lblShipping, RegionHelper.getRegionPrice(this.orderSummary.shipping));
                        }

                        lblShippingOrg.setPaintFlags(lblShippingOrg.getPaintFlags() | 16);
                    }
                } else {
                    this.setTextViewText(R.id.lblShipping, "");
                    lblShippingOrg.setPaintFlags(lblShippingOrg.getPaintFlags() & -17);
                }

                // Tax is shown only in the US and hidden when it is exactly zero; elsewhere the
                // row keeps the hidden state from onCreateView.
                if (RegionHelper.isUS()) {
                    if (Float.compare(this.orderSummary.tax, 0.0F) == 0) {
                        this.taxLayout.setVisibility(View.GONE);
                    } else {
                        this.taxLayout.setVisibility(View.VISIBLE);
                        this.taxText.setText(RegionHelper.getRegionPrice(this.orderSummary.tax));
                    }
                }

                // The discount row needs the pre-code total to exceed the final total by at least
                // 0.001 and no self-service order. For example 20.00 before code and 15.00 after
                // shows the row if CartOrderInfo.getDisocunt gives 0.001 or more; the amount is
                // written with a leading minus.
                if (!(this.orderSummary.totalWithoutCode - this.orderSummary.total < 0.001F) && !SelfServiceOrderHelper.getInstance().hasCartOrderId()) {
                    final float discount = CartOrderInfo.getDisocunt(this.orderSummary);
                    if (discount < 0.001F) {
                        this.getView().findViewById(R.id.layout_discount).setVisibility(View.GONE);
                    } else {
                        // The discount text is set through a new Handler's post, so it lands after
                        // the current pass; release does not cancel it because it is not the
                        // handler field.
                        this.getView().findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                        (new Handler()).post(new Runnable() {
                            public void run() {
                                ShoppingCartFragment.this.setTextViewTextSafe(R.id.lblDiscounttotal, "-" + RegionHelper.getRegionPrice(discount));
                            }
                        });
                    }
                } else {
                    this.getView().findViewById(R.id.layout_discount).setVisibility(View.GONE);
                }

                // For a self-service order the grand total shows newTotal, the paid line shows
                // what the customer already paid, and the additional line shows total, labelled as
                // a refund when total is negative.
                if (SelfServiceOrderHelper.getInstance().hasCartOrderId()) {
                    ((TextView)this.getView().findViewById(R.id.lblGrandtotal)).setText(RegionHelper.getRegionPrice(this.orderSummary.newTotal));
                    ((TextView)this.getView().findViewById(R.id.lblGrandPaid)).setText(RegionHelper.getRegionPrice(this.orderSummary.pssCustomerPaid));
                    ((TextView)this.getView().findViewById(R.id.lblGrandAdditionalPay)).setText(RegionHelper.getRegionPrice(this.orderSummary.total));
                    ((TextView)this.getView().findViewById(R.id.tv_addition_pay)).setText(this.getString(this.orderSummary.total < 0.0F ? R.string.strRefundPay : R.string.strAdditionalPay));
                } else {
                    ((TextView)this.getView().findViewById(R.id.lblGrandtotal)).setText(RegionHelper.getRegionPrice(this.orderSummary.total));
                }

                // A non-empty trimmed code shows the code and the container. Otherwise the
                // placeholder text returns and, without pending deals, the container follows the
                // developer promo toggle. A null code leaves both untouched.
                String promoCode = Cart.getInstance().getPromoCode();
                if (promoCode != null) {
                    promoCode = promoCode.trim();
                    if (this.promoCodeText != null && !TextUtils.isEmpty(promoCode)) {
                        this.promoCodeText.setText(promoCode);
                        this.promoCodeContainer.setVisibility(View.VISIBLE);
                    } else {
                        if (this.promoCodeText != null) {
                            this.promoCodeText.setText(RegionHelper.getString(R.string.str_shoppingcart_promo_code));
                        }

                        if (!DealsManager.getInstance().hasPendingDeals()) {
                            this.promoCodeContainer.setVisibility(DeveloperPreferences.getTogglePromoCode()?View.VISIBLE:View.GONE);
                        }
                    }
                }

                // Only one description is shown, by priority: promo overlay, then deep link, then
                // user description; with none the info line is hidden.
                if (this.orderSummary.promoOverlayDescription != null && !this.orderSummary.promoOverlayDescription.isEmpty()) {
                    this.setViewVisibility(R.id.text_promo_code_info, true);
                    this.setTextViewText(R.id.text_promo_code_info, this.orderSummary.promoOverlayDescription);
                } else if (this.orderSummary.promoDeeplinkDescription != null && !this.orderSummary.promoDeeplinkDescription.isEmpty()) {
                    this.setViewVisibility(R.id.text_promo_code_info, true);
                    this.setTextViewText(R.id.text_promo_code_info, this.orderSummary.promoDeeplinkDescription);
                } else if (this.orderSummary.promoUserDescription != null && !this.orderSummary.promoUserDescription.isEmpty()) {
                    this.setViewVisibility(R.id.text_promo_code_info, true);
                    this.setTextViewText(R.id.text_promo_code_info, this.orderSummary.promoUserDescription);
                } else {
                    this.setViewVisibility(R.id.text_promo_code_info, false);
                }

                // A total under 0.001 turns the button into an upper-case pay label with the lock
                // icon, matching proceedToCheckout's direct-charge path; otherwise it reads
                // continue. Both branches keep the wallet buttons hidden.
                if (this.orderSummary.total < 0.001F) {
                    this.continueText.setText(RegionHelper.getString(R.string.strPay).toUpperCase());
                    this.lockIcon.setVisibility(View.VISIBLE);
                    this.setPaymentButtonsVisible(false);
                } else {
                    this.continueText.setText(RegionHelper.getString(R.string.strContinue));
                    this.lockIcon.setVisibility(View.GONE);
                    this.setPaymentButtonsVisible(false);
                }

                TextView tvExceedMsg;

                // The exceed notice shows only when the reply counts at least one exceeded free
                // item; the light typeface is applied when it loads.
                if (this.orderSummary.freeExceededCount > 0) {
                    this.exceedTypeface = RawFontLoader.getInstance().getTypeface(R.raw.roboto_light, true);
                    tvExceedMsg = (TextView) this.getView().findViewById(R.id.lblexceed);
                    if (tvExceedMsg != null) {
                        if (this.exceedTypeface != null) {
                            tvExceedMsg.setTypeface(this.exceedTypeface);
                        }

                        tvExceedMsg.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvExceedMsg = (TextView) this.getView().findViewById(R.id.lblexceed);
                    if (tvExceedMsg != null) {
                        tvExceedMsg.setVisibility(View.GONE);
                    }
                }

                // The server's shipping name and day range take priority; otherwise the Cart
                // method picks the expedited or standard name with day ranges from developer
                // preferences. A non-empty shippingText then replaces the day line in either case.
                if (!TextUtils.isEmpty(this.orderSummary.shippingInfo.name)) {
                    this.shippingMethodText.setText(this.orderSummary.shippingInfo.name);
                    String days = String.format(this.getResources().getString(R.string.arrive_days), this.orderSummary.shippingInfo.minDays, this.orderSummary.shippingInfo.maxDays);
                    this.shippingDaysText.setText(days);
                } else {
                    try {
                        if (Cart.expressShipping.equalsIgnoreCase(Cart.getInstance().getShippingMethod())) {
                            this.shippingMethodText.setText(this.getResources().getString(R.string.strExpeditedShipping));
                            String days = String.format(this.getResources().getString(R.string.arrive_days), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMin), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMax));
                            this.shippingDaysText.setText(days);
                        } else {
                            this.shippingMethodText.setText(this.getResources().getString(R.string.strStandardShipping));
                            String days = String.format(this.getResources().getString(R.string.arrive_days), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMin), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMax));
                            this.shippingDaysText.setText(days);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                if (!TextUtils.isEmpty(this.orderSummary.shippingText)) {
                    this.shippingDaysText.setText(this.orderSummary.shippingText);
                }

                // Logs the checkout-start event on every summary refresh, with the total as value
                // and the summed quantity as item count, and flushes at once.
                AppEventsLogger logger = AppEventsLogger.newLogger(this.getActivity());
                Bundle params = new Bundle();
                params.putInt("fb_num_items",  totalItems);
                logger.logEvent("fb_mobile_initiated_checkout", this.orderSummary.total, params);
                logger.flush();
            }
        }
    }

    /**
     * Rebuilds the upsell area: removes every group header, re-adds each selectable upselling in
     * reply order, removes rows whose ids are no longer selectable, then writes checkbox states
     * back to the Cart. Key sets are copied first so the maps can be changed while looping.
     * Exceptions are printed and the area may be partly rebuilt.
     */
    private void refreshUpsellItemViews() {
        try {
            if (this.orderSummary.upsellings != null) {
                // remove existing upsell group headers from view
                ArrayList<String> headers = new ArrayList<String>(this.upsellHeaders.keySet());

                for(String key : headers) {
                    try {
                        if (this.upsellHeaders.containsKey(key)) {
                            View view = this.upsellHeaders.get(key);
                            if (view != null && view.getParent() != null) {
                                ((ViewGroup)view.getParent()).removeView(view);
                            }

                            this.upsellHeaders.remove(key);
                        }
                    } catch (Exception ignored) {
                    }
                }

                // show selectable upsell items, then remove views of the remaining ones
                ArrayList<String> views = new ArrayList<String>(this.upsellViews.keySet());

                int index;
                for(index = 0; index < this.orderSummary.upsellings.size(); ++index) {
                    CartOrderInfo.CartItem2 upselling = this.orderSummary.upsellings.get(index);
                    if (upselling.selectable) {
                        // Showing any selectable upselling marks the user toggle as shown in
                        // ExperimentConfig.
                        ExperimentConfig.setUserToggleShown(true);
                        this.showUpsellItem(upselling);
                        views.remove(upselling.upsellingId);
                    }
                }

                for(String keyView : views) {
                    try {
                        if (this.upsellViews.containsKey(keyView)) {
                            View view = this.upsellViews.get(keyView);
                            if (view != null && view.getParent() != null) {
                                ((ViewGroup)view.getParent()).removeView(view);
                            }

                            this.upsellViews.remove(keyView);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // Runs even when upsellings is null, so the Cart's upsell ids and shipping method
            // still follow the checkboxes that remain.
            this.applyUpsellSelections();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears the Cart's upsell results and ids, then stores each upselling's selectable and
     * selected state and whether it is disabled, the inverse of enabled. Only upsellings that are
     * both selectable and selected are added as ids. With a null list both stores are just
     * cleared.
     */
    private void copyUpsellSelectionsToCart() {
        if (this.orderSummary.upsellings != null) {
            Cart.getInstance().clearUpsellingFinalResults();
            Cart.getInstance().clearUpsellingIds();
            Iterator upsellingIterator = this.orderSummary.upsellings.iterator();

            while(upsellingIterator.hasNext()) {
                CartItem2 upselling = (CartItem2) upsellingIterator.next();
                Cart.getInstance().saveUpsellingFinalResult(upselling.upsellingId, upselling.selectable, upselling.selected, !upselling.enabled);
                if (upselling.selectable && upselling.selected) {
                    Cart.getInstance().addUpsellingId(upselling.upsellingId);
                }
            }
        } else {
            Cart.getInstance().clearUpsellingFinalResults();
            Cart.getInstance().clearUpsellingIds();
        }

    }

    /**
     * Rebuilds the Cart's upsell ids from the checkboxes, since the checkboxes may differ from the
     * last reply. Any checked shipping upselling selects express, otherwise standard. Saved
     * results are pruned to ids that still have a row, and the gift message is saved. Exceptions
     * are printed, leaving the ids partly rebuilt.
     */
    private void applyUpsellSelections() {
        Cart.getInstance().clearUpsellingIds();

        try {
            if (this.upsellViews != null) {
                boolean hasExpress = false;
                Iterator idIterator = this.upsellViews.keySet().iterator();

                while(true) {
                    while(idIterator.hasNext()) {
                        String upsellingId = (String)idIterator.next();
                        if (this.upsellViews.get(upsellingId) != null) {
                            CompoundButton oCheckBoxUpsell = (CompoundButton) this.upsellViews.get(upsellingId).findViewById(R.id.chkUpsell);
                            if ((oCheckBoxUpsell).isChecked()) {
                                Cart.getInstance().addUpsellingId(upsellingId);
                            }

                            // The matte finish checkbox also drives the static
                            // Cart.isMatteFinishUpgraded flag.
                            if (upsellingId.equals("upgrade_matte_finish")) {
                                Cart.isMatteFinishUpgraded = oCheckBoxUpsell.isChecked();
                            }

                            // findUpselling may find nothing; isShippingOption returns false for
                            // null, so such a row never selects express.
                            if (this.isShippingOption(this.orderSummary.findUpselling(upsellingId)) && oCheckBoxUpsell.isChecked()) {
                                hasExpress = true;
                            }
                        }
                    }

                    if (hasExpress) {
                        this.selectExpeditedShipping();
                    } else {
                        this.selectStandardShipping();
                    }

                    Cart.getInstance().pruneUpsellingResults(this.upsellViews.keySet());
                    this.saveGiftMessageToCart();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reuses row i if it exists; otherwise inflates a new row, appends it to the container and the
     * list. Callers pass i in increasing order from zero, so an appended row lands at index i.
     */
    private void updateCartItemRow(int i, String sizeKey, String sizeTitle, int count, float listPrice, float currentPrice, float totalAmount, boolean sameCurrentAndList) {
        if (this.cartItemLayouts.size() > i) {
            LinearLayout view = this.cartItemLayouts.get(i);
            if (view != null) {
                bindCommonItemPrices(view, sizeTitle, count, listPrice, currentPrice, totalAmount, sameCurrentAndList);
            }
        } else {
            LinearLayout cartItemsContainer = (LinearLayout)this.requireView().findViewById(R.id.cart_items_datail);
            LinearLayout view_product = (LinearLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.common_cart_item_linearlayout, (ViewGroup)null);
            cartItemsContainer.addView(view_product);
            DisplayMetrics metrics = new DisplayMetrics();
            this.requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view_product.getLayoutParams();
            // The row was inflated without a parent, so these override the params addView
            // assigned.
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            view_product.setLayoutParams(layoutParams);
            bindCommonItemPrices(view_product, sizeTitle, count, listPrice, currentPrice, totalAmount, sameCurrentAndList);
            this.cartItemLayouts.add(view_product);
        }

    }

    /**
     * Adds the group's header before its first row in this refresh, then moves an existing row to
     * the end of the upsell layout or creates a new one. The result is rows in reply order, each
     * group header just before the first row of its group.
     */
    private void showUpsellItem(CartItem2 upselling) {
        if (this.upsellViews != null) {
            if (this.upsellHeaders.get(upselling.upsellingGroup) == null) {
                this.addUpsellGroupHeader(upselling);
            }

            if (this.upsellViews.containsKey(upselling.upsellingId)) {
                LinearLayout view = this.upsellViews.get(upselling.upsellingId);
                if (view != null) {
                    if (view.getParent() != null) {
                        ((ViewGroup)view.getParent()).removeView(view);
                    }

                    this.upsellLayout.addView(view);
                    this.bindUpsellItem(view, upselling);
                }
            } else {
                this.addUpsellItemView(upselling);
            }

        }
    }

    /**
     * The group name line hides when the name is empty. For the shipping group the top divider's
     * margin is doubled, for example 8 px becomes 16 px; the header is then registered so its
     * group gets only one per refresh.
     */
    private void addUpsellGroupHeader(CartItem2 upselling) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.upsell_group_header, (ViewGroup)null);
        TextView textShippingOptions = (TextView)view.findViewById(R.id.text_shipping_options);
        View dividerTop = view.findViewById(R.id.divier_rush_service_top);
        if (TextUtils.isEmpty(upselling.upsellingGroupName)) {
            textShippingOptions.setVisibility(View.GONE);
        } else {
            textShippingOptions.setVisibility(View.VISIBLE);
            textShippingOptions.setText(upselling.upsellingGroupName);
        }

        if (TextUtils.equals(upselling.upsellingGroup, "shipping")) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)dividerTop.getLayoutParams();
            params.topMargin = params.topMargin * 2;
        }

        this.upsellLayout.addView(view);
        this.upsellHeaders.put(upselling.upsellingGroup, view);
    }

    /**
     * The server's showEditPanel flag decides whether an upsell row carries the gift message
     * editor.
     */
    private boolean shouldShowGiftMessage(CartItem2 upselling) {
        return upselling.showEditPanel;
    }

    /**
     * Loads saved gift info into the Cart, creates the gift view inside the row and fills it. The
     * recipient falls back to the shipping address name and the sender to the account's first and
     * last name. Each edit is written to preferences at once, and a keyboard listener scrolls the
     * editor into view.
     */
    private void addGiftMessageView(LinearLayout parentLayout, CartItem2 upselling) {
        Cart.getInstance().loadGiftInfo();
        this.giftMessageView = new GiftMessageView(this.getContext());
        parentLayout.addView(this.giftMessageView);
        String name = Cart.getInstance().getGiftRecipient();
        if (TextUtils.isEmpty(name)) {
            ShippingAddress address = Cart.getInstance().getShippingAddress();
            if (address != null) {
                // Builds first name plus a space and the last name when present: Ann and Lee give
                // Ann Lee, and Ann with no last name gives Ann.
                name = address.firstName + (address.lastName != null ? " " + address.lastName : "");
            }
        }

        String from = Cart.getInstance().getGiftFrom();
        from = TextUtils.isEmpty(from) ? Account.getAccountFirstName() + " " + Account.getAccountLastName() : from;
        // The server's maxLimit becomes the editor's limit; the validators compare it with the
        // message length in characters.
        this.giftMessageView.setMaxWordCount(upselling.maxLimit);
        this.giftMessageView.setName(name);
        this.giftMessageView.setSender(from);
        this.giftMessageView.setMessage(Cart.getInstance().getGiftMessage());
        this.giftMessageView.setShowEdit(true);
        this.giftMessageView.setShowWordCount(true);
        this.giftMessageView.setEditOnClickListener(view-> onGiftEditClicked(view));
        this.giftMessageView.setNameOnFocusChangeListener((view, hasFocus) ->
                onGiftNameFocusChanged(view, hasFocus));
        this.giftMessageView.setNameChangedListener(recipient -> saveGiftRecipient(recipient));
        this.giftMessageView.setSenderChangedListener(sender -> saveGiftSender(sender));
        this.giftMessageView.setMessageChangedListener(msg ->
                saveGiftMessage(msg));
        // The keyboard counts as open when at least a sixth of the screen is hidden: a 1920 px
        // tall screen gives a 320 px threshold.
        final AtomicBoolean keyboardShown = new AtomicBoolean(false);
        final int screenHeight = this.getActivity().getResources().getDisplayMetrics().heightPixels;
        final int keyboardThreshold = screenHeight / 6;
        final View rootView = this.getActivity().getWindow().getDecorView();
        if (this.keyboardLayoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this.keyboardLayoutListener);
        }
        // The listener posts the check instead of running it inline, so the visible frame is
        // measured after the current layout pass finishes.
        this.keyboardLayoutListener = () ->
                scheduleKeyboardCheck(rootView, screenHeight, keyboardThreshold, keyboardShown);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.keyboardLayoutListener);

    }

    /**
     * Same action as the edit-address icon: opens the address picker and tags the gift view so the
     * next address refresh copies the new name into it.
     */
    private void onGiftEditClicked(View view) {
        if (this.getActivity() != null) {
            ((ShoppingCartActivity)this.getActivity()).showShippingAddressPicker();
            if (this.giftMessageView != null) {
                this.giftMessageView.setTag("editAddress");
            }
        }
    }

    /**
     * When the recipient field loses focus while visible and the name differs from the shipping
     * address first name, a tip dialog appears.
     */
    private void onGiftNameFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus && this.giftMessageView.getVisibility() == View.VISIBLE && !TextUtils.equals(this.giftMessageView.getName(), Cart.getInstance().getShippingAddress().firstName)) {
            this.showGiftMessageTip();
        }
    }

    /**
     * Recipient, sender and message are stored under the cart_gift_recipient, cart_gift_from and
     * cart_gift_message preference keys on each change.
     */
    private static void saveGiftRecipient(String recipient) {
        AppPreferences.instance().putString("cart_gift_recipient", recipient);
    }

    private static void saveGiftSender(String recipient) {
        AppPreferences.instance().putString("cart_gift_from", recipient);
    }

    private static void saveGiftMessage(String msg) {
        AppPreferences.instance().putString("cart_gift_message", msg);
    }

    private void scheduleKeyboardCheck(View rootView, int screenHeight, int keyboardThreshold, AtomicBoolean keyboardShown) {
        rootView.post(() ->
                checkKeyboardVisibility(rootView, screenHeight, keyboardThreshold, keyboardShown));
    }

    /**
     * Hidden height is the screen height minus the bottom of the visible frame: 1920 minus 1100 is
     * 820, which meets a 320 threshold, so the keyboard counts as open. The scroll happens only on
     * the change from closed to open and only while the gift view has focus, after a 100 ms delay.
     */
    private void checkKeyboardVisibility(View rootView, int screenHeight, int keyboardThreshold, AtomicBoolean keyboardShown) {
        Rect visibleFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        int visibleBottom = visibleFrame.bottom;
        int hiddenHeight = screenHeight - visibleBottom;
        boolean isKeyboardVisible = hiddenHeight >= keyboardThreshold;
        if (isKeyboardVisible) {
            if (!keyboardShown.get() && this.giftMessageView != null
                    && this.giftMessageView.hasFocus() && scrollView != null) {
                scrollView.postDelayed(() -> scrollToBottom(), 100);
            }
            keyboardShown.set(true);
        } else {
            keyboardShown.set(false);
        }
    }

    private void scrollToBottom() {
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Returns true after showing the too-long dialog, meaning checkout must stop. That needs a
     * visible gift view, a positive limit and a message longer than the limit: with a limit of
     * 200, a 201 character message fails. A null or hidden view passes.
     */
    private boolean validateGiftMessageLength() {
        if (this.giftMessageView == null) {
            return false;
        } else if (this.giftMessageView.getVisibility() != View.VISIBLE) {
            return false;
        } else if (this.giftMessageView.getMaxWordCount() > 0 && this.giftMessageView.getMessage().length() > this.giftMessageView.getMaxWordCount()) {
            (new Builder(this.getContext())).setTitle(R.string.TITLE_GIFT_MESSAGE_TOO_LONG_TEXT).setMessage(R.string.TXT_MSG_CAPTION_TOO_LONG_TEXT_2).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true after showing the input dialog when a visible gift view has an empty recipient,
     * message or sender; a null or hidden view passes.
     */
    private boolean validateGiftMessageFields() {
        if (this.giftMessageView == null) {
            return false;
        } else if (this.giftMessageView.getVisibility() != View.VISIBLE) {
            return false;
        } else if (!TextUtils.isEmpty(this.giftMessageView.getName()) && !TextUtils.isEmpty(this.giftMessageView.getMessage()) && !TextUtils.isEmpty(this.giftMessageView.getSender())) {
            return false;
        } else {
            (new Builder(this.getContext())).setMessage(R.string.TXT_GIFT_MESSAGE_INPUT).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
            return true;
        }
    }

    private void showGiftMessageTip() {
        (new Builder(this.getContext())).setMessage(R.string.TXT_GIFT_MESSAGE_TIP).setPositiveButton(R.string.TXT_OK, (DialogInterface dialog, int which) ->
                dismissDialog(dialog, which)).create().show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * A null or hidden gift view clears all three gift fields in the Cart. A message longer than a
     * positive limit leaves the Cart's gift fields unchanged. Otherwise the recipient, sender and
     * message are copied into the Cart.
     */
    private void saveGiftMessageToCart() {
        if (this.giftMessageView == null) {
            Cart.getInstance().setGiftRecipient("");
            Cart.getInstance().setGiftFrom("");
            Cart.getInstance().setGiftMessage("");
        } else if (this.giftMessageView.getVisibility() != View.VISIBLE) {
            Cart.getInstance().setGiftRecipient("");
            Cart.getInstance().setGiftFrom("");
            Cart.getInstance().setGiftMessage("");
        } else if (this.giftMessageView.getMaxWordCount() > 0 && this.giftMessageView.getMessage().length() > this.giftMessageView.getMaxWordCount()) {
        } else {
            Cart.getInstance().setGiftRecipient(this.giftMessageView.getName());
            Cart.getInstance().setGiftFrom(this.giftMessageView.getSender());
            Cart.getInstance().setGiftMessage(this.giftMessageView.getMessage());
        }
    }

    /**
     * The row is registered under its id before binding, and the gift view is built inside it
     * first, so bindUpsellItem can set that view's visibility from the selection.
     */
    private void addUpsellItemView(final CartItem2 upselling) {
        LinearLayout view_product = (LinearLayout)LayoutInflater.from(this.getActivity()).inflate(R.layout.tiles_upsell_item_view, null);
        this.upsellLayout.addView(view_product);
        this.upsellViews.put(upselling.upsellingId, view_product);
        if (this.shouldShowGiftMessage(upselling)) {
            this.addGiftMessageView(view_product, upselling);
        }

        this.bindUpsellItem(view_product, upselling);
    }

    /**
     * Stores the upselling as the row's tag and fills texts, prices, colors and the checkbox only
     * when the layout has an upsell_relative child; the row's clickability always follows enabled.
     */
    private void bindUpsellItem(LinearLayout view_product, CartItem2 upselling) {
        if (view_product != null) {
            view_product.setTag(upselling);
            if (((LinearLayout)view_product.findViewById(R.id.upsell_relative)) != null) {
                View layoutExpand = view_product.findViewById(R.id.layout_content);
                View view_new = view_product.findViewById(R.id.text_free_flag);
                view_new.setVisibility(upselling.isNew ? View.VISIBLE : View.GONE);
                TextView txtTitle = (TextView)view_product.findViewById(R.id.txtUpsellTitle);
                TextView txtTitle2 = (TextView)view_product.findViewById(R.id.txtUpsellTitle2);
                txtTitle.setText(upselling.title);
                txtTitle2.setText(upselling.title);
                TextView txtDesc = (TextView)view_product.findViewById(R.id.txtUpsellDesc);
                txtDesc.setText(upselling.discount);
                TextView txtPrice = (TextView)view_product.findViewById(R.id.txtUpsellPrice);
                TextView txtPrice2 = (TextView)view_product.findViewById(R.id.txtUpsellPrice2);
                // Price text precedence: the server's amountText; then a finite amount shown as
                // free below 0.001, as the description followed by the formatted price, or through
                // the price_only format for shipping and price_add for others. A NaN or infinite
                // amount hides both price labels. For example 4.99 on a non-shipping row without a
                // description uses price_add.
                if (!TextUtils.isEmpty(upselling.amountText)) {
                    txtPrice.setText(upselling.amountText);
                    txtPrice2.setText(upselling.amountText);
                    txtPrice.setVisibility(View.VISIBLE);
                    txtPrice2.setVisibility(View.VISIBLE);
                } else if (!Float.isNaN(upselling.amount) && !Float.isInfinite(upselling.amount)) {
                    if (upselling.amount < 0.001f) {
                        txtPrice.setText(this.getString(R.string.free));
                        txtPrice2.setText(this.getString(R.string.free));
                    } else {
                        if (!TextUtils.isEmpty(upselling.amountDescription)) {
                            if (this.isShippingOption(upselling)) {
                                txtPrice.setText(upselling.amountDescription + RegionHelper.wellFormPrice(upselling.amount));
                                txtPrice2.setText(upselling.amountDescription + RegionHelper.wellFormPrice(upselling.amount));
                            } else {
                                txtPrice.setText(upselling.amountDescription + RegionHelper.wellFormPrice(upselling.amount));
                                txtPrice2.setText(upselling.amountDescription + RegionHelper.wellFormPrice(upselling.amount));
                            }
                        } else if (this.isShippingOption(upselling)) {
                            txtPrice.setText(String.format(this.getString(R.string.price_only), RegionHelper.wellFormPrice(upselling.amount)));
                            txtPrice2.setText(String.format(this.getString(R.string.price_only), RegionHelper.wellFormPrice(upselling.amount)));
                        } else {
                            txtPrice.setText(String.format(this.getString(R.string.price_add), RegionHelper.wellFormPrice(upselling.amount)));
                            txtPrice2.setText(String.format(this.getString(R.string.price_add), RegionHelper.wellFormPrice(upselling.amount)));
                        }
                    }
                } else {
                    txtPrice.setVisibility(View.INVISIBLE);
                    txtPrice2.setVisibility(View.INVISIBLE);
                }

                int color;
                // A hex color from the server overrides the price color; otherwise the color
                // captured in onCreateView is restored, undoing a color from an earlier bind.
                if (!TextUtils.isEmpty(upselling.amountColor)) {
                    color = LegacyUtils.colorWithHexString(upselling.amountColor);
                    txtPrice.setTextColor(color);
                    txtPrice2.setTextColor(color);
                } else {
                    txtPrice.setTextColor(this.defaultTextColor);
                    txtPrice2.setTextColor(this.defaultTextColor);
                }

                CompoundButton oCheckBoxUpsell = (CompoundButton)view_product.findViewById(R.id.chkUpsell);
                // The listener is detached before setChecked so setting the state from the reply
                // does not run the change handler and start another reprice.
                oCheckBoxUpsell.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)null);
                oCheckBoxUpsell.setChecked(upselling.selected);
                oCheckBoxUpsell.setTag(upselling.upsellingId);
                // A disabled upselling keeps its current state but cannot be toggled by tapping
                // the checkbox.
                oCheckBoxUpsell.setClickable(upselling.enabled);
                if (this.shouldShowGiftMessage(upselling) && this.giftMessageView != null) {
                    this.giftMessageView.setVisibility(upselling.selected ? View.VISIBLE : View.GONE);
                }

                // On a change the Cart selection is updated, shipping rows switch express or
                // standard, other rows in the same group are unchecked, the Cart ids are rebuilt,
                // and then prices are refreshed or not depending on the upselling's flags.
                oCheckBoxUpsell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        String upsellingId = buttonView.getTag().toString();
                        Cart.getInstance().setUpsellingSelected(upsellingId, isChecked);
                        if (upsellingId.equals("upgrade_matte_finish")) {
                            Cart.isMatteFinishUpgraded = isChecked;
                        }

                        CartItem2 currentCartItem = ShoppingCartFragment.this.orderSummary.findUpselling(upsellingId);
                        if (ShoppingCartFragment.this.isShippingOption(currentCartItem)) {
                            if (isChecked) {
                                ShoppingCartFragment.this.selectExpeditedShipping();
                                ShoppingCartFragment.this.showShippingAlert(ShoppingCartFragment.this.orderSummary.productTypes);
                            } else {
                                ShoppingCartFragment.this.selectStandardShipping();
                            }
                        }

                        // Checking a row in a named group unchecks every other row of that group
                        // that has a view, with this listener detached while doing so to avoid
                        // recursive calls, so at most one choice per group stays checked.
                        if (!TextUtils.isEmpty(currentCartItem.upsellingGroup) && isChecked) {
                            List<CartItem2> otherUpsellings = ShoppingCartFragment.this.orderSummary.getUpsellingsByGroup(currentCartItem.upsellingGroup);
                            Iterator otherIterator = otherUpsellings.iterator();

                            while(otherIterator.hasNext()) {
                                CartItem2 otherUpselling = (CartItem2) otherIterator.next();
                                if (!otherUpselling.upsellingId.equals(upsellingId) && ShoppingCartFragment.this.upsellViews.containsKey(otherUpselling.upsellingId)) {
                                    View upsellingView = (View)ShoppingCartFragment.this.upsellViews.get(otherUpselling.upsellingId);
                                    if (upsellingView != null) {
                                        CompoundButton otherCheckBoxUpsell = (CompoundButton)upsellingView.findViewById(R.id.chkUpsell);
                                        otherCheckBoxUpsell.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)null);
                                        otherCheckBoxUpsell.setChecked(false);
                                        otherCheckBoxUpsell.setOnCheckedChangeListener(this);
                                        Cart.getInstance().setUpsellingSelected(otherUpselling.upsellingId, false);
                                    }
                                }
                            }
                        }

                        ShoppingCartFragment.this.applyUpsellSelections();
                        // ignoreGetPrice skips repricing and only shows or hides the gift editor,
                        // closing the keyboard when it hides. noRecalculate locks the controls and
                        // requests prices without spinners. Otherwise the full loading state is
                        // shown and prices requested.
                        if (currentCartItem.ignoreGetPrice) {
                            if (ShoppingCartFragment.this.shouldShowGiftMessage(currentCartItem) && ShoppingCartFragment.this.giftMessageView != null) {
                                ShoppingCartFragment.this.giftMessageView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                                if (ShoppingCartFragment.this.giftMessageView.getVisibility() == View.GONE) {
                                    StatusBarUtils.hideSoftKeyboard(ShoppingCartFragment.this.getActivity(), ShoppingCartFragment.this.giftMessageView);
                                }
                            }
                        } else if (currentCartItem.noRecalculate) {
                            ShoppingCartFragment.this.lockCartForRefresh(false);
                        } else {
                            ShoppingCartFragment.this.onStateChanged(false);
                        }

                    }
                });
                if (!TextUtils.isEmpty(upselling.color)) {
                    color = LegacyUtils.colorWithHexString(upselling.color);
                    txtDesc.setTextColor(color);
                } else {
                    txtDesc.setTextColor(this.defaultTextColor);
                }

                // A row with a link opens it in a promo overlay when the expandable area is
                // tapped.
                if (!TextUtils.isEmpty(upselling.link)) {
                    final String linkUrl = upselling.link;
                    layoutExpand.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            PromoOverlayDialog dialog = new PromoOverlayDialog(ShoppingCartFragment.this.getActivity()) {
                                protected String getUrl() {
                                    return linkUrl;
                                }
                            };
                            dialog.setCancelable(true);
                            dialog.show();
                        }
                    });
                }

                // Without discount text the compact second layout is used; with it, the expandable
                // area holding the discount and link is shown.
                if (TextUtils.isEmpty(upselling.discount)) {
                    layoutExpand.setVisibility(View.GONE);
                    view_product.findViewById(R.id.contentLayout2).setVisibility(View.VISIBLE);
                } else {
                    layoutExpand.setVisibility(View.VISIBLE);
                    view_product.findViewById(R.id.contentLayout2).setVisibility(View.GONE);
                }
            }

            view_product.setClickable(upselling.enabled);
        }

    }

    /**
     * Only the group name shipping counts; a null upselling is not a shipping option.
     */
    private boolean isShippingOption(CartOrderInfo.CartItem2 upselling) {
        if (upselling == null) {
            return false;
        } else {
            return "shipping".equals(upselling.upsellingGroup);
        }
    }

    /**
     * Binds one item row. On first bind the label's original colors are stored in its tag, and
     * every bind restores them before applying red for free amounts. A list price above 0.01 that
     * differs from the current price is struck through and followed by the current price, or FREE
     * in red when that is below 0.01. Otherwise only the current price or FREE is shown, and the
     * line amount is shown the same way.
     */
    private void bindCommonItemPrices(LinearLayout view_item, String sizeTitle, int count, float listPrice, float currentPrice, float totalAmount, boolean sameCurrentAndList) {
        if (view_item != null) {
            TextView cart_item_qty = (TextView)view_item.findViewById(R.id.lbCommonCount);
            if (cart_item_qty != null) {
                cart_item_qty.setText(String.valueOf(count));
            }

            TextView cart_item_title = (TextView)view_item.findViewById(R.id.lblCommonSizeTitle);
            if (cart_item_title != null) {
                // Size titles may contain line breaks; they are flattened to one line for the row.
                cart_item_title.setText(sizeTitle.replace("\n", " "));
            }

            TextView cart_item_currency = (TextView)view_item.findViewById(R.id.lblCommonPrice);
            if (cart_item_currency != null) {
                if (cart_item_currency.getTag() == null)
                    cart_item_currency.setTag(cart_item_currency.getTextColors());
                cart_item_currency.setTextColor((ColorStateList) cart_item_currency.getTag());
                if (this.cartHeaderPrice != null) {
                    this.cartHeaderPrice.setVisibility(View.VISIBLE);
                }

                if (listPrice > 0.01 && listPrice != currentPrice) {
                    String listPriceText = RegionHelper.getRegionPrice(listPrice);
                    String currentPriceText = RegionHelper.getRegionPrice(currentPrice);
                    if (currentPrice < 0.01) {
                        currentPriceText = RegionHelper.getString(R.string.TXT_FREE);
                    }

                    // With sameCurrentAndList only the struck list price is shown, for example
                    // 9.99 struck alone; otherwise it reads 9.99 struck followed by 4.99.
                    if (sameCurrentAndList) {
                        SpannableString content = new SpannableString(listPriceText);
                        content.setSpan(new StrikethroughSpan(), 0, listPriceText.length(), 17);
                        cart_item_currency.setText(content);
                    } else {
                        SpannableString content = new SpannableString(listPriceText + " " + currentPriceText);
                        content.setSpan(new StrikethroughSpan(), 0, listPriceText.length(), 17);
                        if (currentPrice < 0.01) {
                            content.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.shopping_cart_red_text)), listPriceText.length() + 1, content.length(), 17);
                        }

                        cart_item_currency.setText(content);
                    }
                } else {
                    if (currentPrice < 0.01) {
                        cart_item_currency.setText(R.string.TXT_FREE);
                        cart_item_currency.setTextColor(this.getResources().getColor(R.color.shopping_cart_red_text));
                    } else {
                        cart_item_currency.setText(RegionHelper.getRegionPrice(currentPrice));
                    }

                }
            }

            TextView cart_item_price = (TextView)view_item.findViewById(R.id.lblCommonAmount);
            if (cart_item_price != null) {
                if (cart_item_price.getTag() == null)
                    cart_item_price.setTag(cart_item_price.getTextColors());
                cart_item_price.setTextColor((ColorStateList) cart_item_price.getTag());
                if (totalAmount < 0.01) {
                    cart_item_price.setText(R.string.TXT_FREE);
                    cart_item_price.setTextColor(this.getResources().getColor(R.color.shopping_cart_red_text));
                } else {
                    cart_item_price.setText(RegionHelper.getRegionPrice(totalAmount));
                }
            }

            view_item.setVisibility(View.VISIBLE);
        }
    }
    /**
     * With visible true, exactly one wallet option replaces the continue button: Samsung Pay when
     * the app reports US with promo, else Google Pay on first launch, else none. With false only
     * the continue container is shown. Click listeners are attached only in the visible case.
     */
    private void setPaymentButtonsVisible(boolean visible) {
        if (visible) {
            if (PurpleRainApp.getLastInstance().isUsWithPromo()) {
                this.samsungPayButton.setVisibility(View.VISIBLE);
                this.googlePayButton.setVisibility(View.GONE);
                this.paymentSelectText.setVisibility(View.VISIBLE);
                this.continueButtonContainer.setVisibility(View.GONE);
            } else if(PurpleRainApp.getLastInstance().isFirstLaunch()) {
                this.samsungPayButton.setVisibility(View.GONE);
                this.googlePayButton.setVisibility(View.VISIBLE);
                this.paymentSelectText.setVisibility(View.VISIBLE);
                this.continueButtonContainer.setVisibility(View.GONE);
            } else {
                this.googlePayButton.setVisibility(View.GONE);
                this.samsungPayButton.setVisibility(View.GONE);
                this.paymentSelectText.setVisibility(View.GONE);
                this.continueButtonContainer.setVisibility(View.VISIBLE);
            }
        } else {
            this.googlePayButton.setVisibility(View.GONE);
            this.samsungPayButton.setVisibility(View.GONE);
            this.paymentSelectText.setVisibility(View.GONE);
            this.continueButtonContainer.setVisibility(View.VISIBLE);

        }

        if (visible) {
            this.googlePayButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (ShoppingCartFragment.this.getActivity() != null && ShoppingCartFragment.this.getActivity() instanceof BasePaymentActivity) {
                        ((BasePaymentActivity)ShoppingCartFragment.this.getActivity()).setPaymentMethod(CheckoutFactory.PaymentMethod.GOOGLE_PAY);
                    }

                    final ProgressDialog progress = new ProgressDialog(ShoppingCartFragment.this.getActivity());
                    progress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                    progress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    progress.setCancelable(false);
                    progress.show();
                    // Each wallet tap shows a non-cancelable progress dialog and fetches a
                    // Braintree client token. A non-empty token with a true result starts the
                    // payment; any other success reply just closes the dialog; an error closes it
                    // and shows the activity's failure dialog when a body exists.
                    ServerApi.getsInstance().getBtToken(new ServerApi.ApiCallback() {
                        public void onSuccess(JSONObject result) {
                            String token = result.optString("token");
                            if (!TextUtils.isEmpty(token) && result.optBoolean(HttpHelper.KEY_RESULT)) {
                                ShoppingCartFragment.this.startBraintreePayment(token, true, progress);
                                // Marked after the payment starts; refreshCartSummary then stops
                                // redrawing while an order id exists so amounts stay fixed during
                                // the wallet sheet.
                                ShoppingCartFragment.this.paymentStarted = true;
                            } else {
                                progress.dismiss();
                            }

                        }

                        public void onError(JSONObject result) {
                            progress.dismiss();
                            if (result != null) {
                                ((ShoppingCartActivity)ShoppingCartFragment.this.getActivity()).showPaymentFailedDialog(result);
                            }

                        }
                    });
                }
            });
            this.samsungPayButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (ShoppingCartFragment.this.getActivity() != null && ShoppingCartFragment.this.getActivity() instanceof BasePaymentActivity) {
                        ((BasePaymentActivity)ShoppingCartFragment.this.getActivity()).setPaymentMethod(CheckoutFactory.PaymentMethod.SAMSUNG_PAY);
                    }

                    final ProgressDialog progress = new ProgressDialog(ShoppingCartFragment.this.getActivity());
                    progress.setTitle(R.string.TXT_PAYPAL_SUBMITTING);
                    progress.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    progress.setCancelable(false);
                    progress.show();
                    ServerApi.getsInstance().getBtToken(new ServerApi.ApiCallback() {
                        public void onSuccess(JSONObject result) {
                            String token = result.optString("token");
                            if (!TextUtils.isEmpty(token) && result.optBoolean(HttpHelper.KEY_RESULT)) {
                                ShoppingCartFragment.this.startBraintreePayment(token, true, progress);
                                ShoppingCartFragment.this.paymentStarted = true;
                            } else {
                                progress.dismiss();
                            }

                        }

                        public void onError(JSONObject result) {
                            progress.dismiss();
                            if (result != null) {
                                ((ShoppingCartActivity)ShoppingCartFragment.this.getActivity()).showPaymentFailedDialog(result);
                            }

                        }
                    });
                }
            });
            this.paymentSelectText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            this.paymentSelectText.getPaint().setAntiAlias(true);
            this.paymentSelectText.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ShoppingCartFragment.this.continueToPayment(true);
                }
            });
        }

    }

    /**
     * Builds the Braintree fragment once, registers a nonce listener that checks out through
     * CheckoutFactory with the checkout type, token and cart type read now, then asks the chosen
     * wallet whether it is ready. The progress dialog is closed when the readiness answer arrives
     * or when construction fails.
     */
    private void startBraintreePayment(String clientToken, final boolean request, final ProgressDialog progress) {
        try {
            if (this.braintreeFragment == null) {
                this.braintreeFragment = BraintreeFragment.newInstance((FBYActivity)this.getActivity(), clientToken);
            }

            if (this.braintreeFragment != null) {
                CheckoutFactory.CheckoutType checkoutType = ((ShoppingCartActivity) getActivity()).getPaymentFlow();
                String token = ((ShoppingCartActivity)this.getActivity()).getCheckoutToken();
                CheckoutFactory.CartType cartType = ((ShoppingCartActivity)this.getActivity()).getCartType();
                this.braintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
                    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                        // A nonce is used only when it is non-empty and the activity is still a
                        // BasePaymentActivity; its current payment method is passed to the
                        // checkout.
                        if (paymentMethodNonce != null && !TextUtils.isEmpty(paymentMethodNonce.getNonce()) && ShoppingCartFragment.this.getActivity() != null && ShoppingCartFragment.this.getActivity() instanceof BasePaymentActivity) {
                            CheckoutFactory.getCheckoutFactory(checkoutType).checkoutWithNonce((ShoppingCartActivity) ShoppingCartFragment.this.getActivity(), "", false, token, paymentMethodNonce, false, cartType, ((BasePaymentActivity)ShoppingCartFragment.this.getActivity()).getPaymentMethod(), false);
                        }

                    }
                });
            }

            if (this.braintreeFragment != null) {
                if (this.getActivity() instanceof BasePaymentActivity && ((BasePaymentActivity)this.getActivity()).getPaymentMethod() == CheckoutFactory.PaymentMethod.GOOGLE_PAY) {
                    GooglePayment.isReadyToPay(this.braintreeFragment, new BraintreeResponseListener<Boolean>() {
                        public void onResponse(Boolean aBoolean) {
                            this.handleGooglePayReady(aBoolean);
                        }

                        public void handleGooglePayReady(Boolean isReadyToPay) {
                            try {
                                if (progress != null && progress.isShowing()) {
                                    progress.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Google Pay is requested only when the device is ready and the caller
                            // asked for a request; otherwise only a debug line is logged.
                            if (isReadyToPay) {
                                if (request) {
                                    ShoppingCartFragment.this.requestGooglePayment();
                                }
                            } else {
                                ScreenLog.debug("ShoppingCartFragment", "onComplete: google pay error ");
                            }

                        }
                    });
                }

                if (this.getActivity() instanceof BasePaymentActivity && ((BasePaymentActivity)this.getActivity()).getPaymentMethod() == CheckoutFactory.PaymentMethod.SAMSUNG_PAY) {
                    SamsungPay.isReadyToPay(this.braintreeFragment, new BraintreeResponseListener<SamsungPayAvailability>() {
                        public void onResponse(SamsungPayAvailability samsungPayAvailability) {
                            this.handleSamsungPayAvailability(samsungPayAvailability);
                        }

                        public void handleSamsungPayAvailability(final SamsungPayAvailability samsungPayAvailability) {
                            try {
                                if (progress != null && progress.isShowing()) {
                                    progress.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // After a 100 ms delay and only when availability status equals 2 and
                            // a request was asked for, the flow creates a payment manager, then
                            // payment info, then requests payment.
                            PurpleRainApp.getLastInstance().runDelayed(new Runnable() {
                                public void run() {
                                    if (samsungPayAvailability.getStatus() == 2) {
                                        if (request) {
                                            SamsungPay.createPaymentManager(ShoppingCartFragment.this.braintreeFragment, new BraintreeResponseListener<PaymentManager>() {
                                                public void onResponse(PaymentManager paymentManager) {
                                                    this.handlePaymentManager(paymentManager);
                                                }

                                                public void handlePaymentManager(final PaymentManager manager) {
                                                    ScreenLog.debug("ShoppingCartFragment", "onResponse: payment manager" + manager);
                                                    SamsungPay.createPaymentInfo(ShoppingCartFragment.this.braintreeFragment, new BraintreeResponseListener<CustomSheetPaymentInfo.Builder>() {
                                                        public void onResponse(CustomSheetPaymentInfo.Builder builder) {
                                                            this.handlePaymentInfoBuilder(builder);
                                                        }

                                                        public void handlePaymentInfoBuilder(CustomSheetPaymentInfo.Builder paymentInfoBuilder) {
                                                            CustomSheet customSheet = new CustomSheet();
                                                            // The custom sheet carries one amount box with the
                                                            // order total in the region's currency, found later
                                                            // by its amountID.
                                                            final AmountBoxControl amountBoxControl = new AmountBoxControl("amountID", RegionHelper.getCurrencyCode());
                                                            amountBoxControl.setAmountTotal(orderSummary.total, "_price_only_");
                                                            amountBoxControl.setCurrencyCode(RegionHelper.getCurrencyCode());
                                                            customSheet.addControl(amountBoxControl);
                                                            // The order number is the Cart's guid, the address
                                                            // section is hidden on the payment sheet, and the
                                                            // merchant country comes from the region.
                                                            CustomSheetPaymentInfo paymentInfo = paymentInfoBuilder.setOrderNumber(Cart.getInstance().getCartGuid()).setAddressInPaymentSheet(CustomSheetPaymentInfo.AddressInPaymentSheet.DO_NOT_SHOW).setMerchantCountryCode(RegionHelper.getCountry()).setCustomSheet(customSheet).build();
                                                            SamsungPay.requestPayment(ShoppingCartFragment.this.braintreeFragment, manager, paymentInfo, new SamsungPayCustomTransactionUpdateListener() {
                                                                // When the card changes, the sheet is sent back
                                                                // unchanged so the payment sheet can continue.
                                                                public void onCardInfoUpdated(CardInfo cardInfo, CustomSheet customSheet) {
                                                                    AmountBoxControl amountBoxControl = (AmountBoxControl) customSheet.getSheetControl("amountID");
                                                                    manager.updateSheet(customSheet);
                                                                }

                                                                public void onSuccess(CustomSheetPaymentInfo customSheetPaymentInfo, Bundle bundle) {
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }

                                }
                            }, 100L);
                        }
                    });
                }
            }
        } catch (InvalidArgumentException e) {
            // Thrown when the fragment cannot be created from the token; the reference is cleared
            // so the next tap retries, and the progress dialog is closed if still showing.
            e.printStackTrace();
            this.braintreeFragment = null;
            if (progress != null) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception dismissError) {
                    dismissError.printStackTrace();
                }
            }
        }

    }


    /**
     * The total is turned into text by string concatenation, so 12.5 becomes 12.5; the currency is
     * the region's code.
     */
    private void requestGooglePayment() {
        GooglePaymentRequest googlePaymentRequest = (new GooglePaymentRequest()).transactionInfo(TransactionInfo.newBuilder().setTotalPrice(this.orderSummary.total + "").setTotalPriceStatus(3).setCurrencyCode(RegionHelper.getCurrencyCode()).build());
        GooglePayment.requestPayment(this.braintreeFragment, googlePaymentRequest);
    }

    /**
     * Adds the next item only for a non-empty cart, labelled continue in France and next
     * elsewhere. It starts enabled only when the grand total spinner is gone or invisible, and
     * disabled if that check throws.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (this.hasCartItems()) {
            this.nextMenuItem = ActivityNavigator.CommonMenuCreation(menu, RegionHelper.isFR() ? R.string.commmon_continue :R.string.TXT_NEXT, -1);

            try {
                boolean menuEnabled = this.getView().findViewById(R.id.wheelGrandtotal).getVisibility() == View.GONE || this.getView().findViewById(R.id.wheelGrandtotal).getVisibility() == View.INVISIBLE;
                this.nextMenuItem.setEnabled(menuEnabled);
            } catch (Exception e) {
                this.nextMenuItem.setEnabled(false);
            }
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return false;
        } else if (item.getItemId() == R.id.navigate_next) {
            if (item.isEnabled()) {
                // The item is disabled during continueToPayment and enabled right after it
                // returns; that call only starts activities or requests, so the window is short.
                item.setEnabled(false);
                this.continueToPayment(true);
                item.setEnabled(true);
            }

            return true;
        } else if (item.getItemId() != R.string.str_item_list) {
            return false;
        } else {
            this.openItemList();
            return true;
        }
    }

    /**
     * Logged-in users open the product list with SelectPage 0; others go to sign-in with
     * ForwardPage set to the product list class name minus its fixed package prefix.
     */
    private void openItemList() {
        Bundle args = new Bundle();
        if (Account.hasLogin()) {
            args.putInt("SelectPage", 0);
            Intent intent = new Intent(this.getActivity(), ShoppingCartProductListActivity.class);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtras(args);
            this.getActivity().startActivity(intent);
            this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            args.putInt("SelectPage", 1);
            Intent intent = new Intent(this.getActivity(), SigninActivity.class);
            intent.putExtra("ForwardPage", ShoppingCartProductListActivity.class.getName().replace("com.alnoro.jallator.", ""));
            intent.addCategory("android.intent.category.DEFAULT");
            this.getActivity().startActivity(intent);
            this.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }

    }

    /**
     * Shows the expedited shipping notice only outside the US and only when the value passed
     * equals 3; callers pass orderSummary.productTypes. OK just closes it.
     */
    protected void showShippingAlert(int shippingStatus) {
        ScreenLog.debug(ShoppingCartFragment.class.getSimpleName(), "showShippingAlert--->" + shippingStatus);
        if (!RegionHelper.isUS() && shippingStatus == 3) {
            try {
                Builder oBuilder = new Builder(this.getActivity());
                String shipping_input_message_title = this.getResources().getString(R.string.DLG_TITLE_EX_SHIPPING_EASEL);
                String shipping_input_message = this.getResources().getString(R.string.DLG_TEXT_EX_SHIPPING_EASEL);
                oBuilder.setTitle(shipping_input_message_title).setMessage(shipping_input_message).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = oBuilder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Title and message come from the matte finish upselling recorded in onResponse; failures
     * while building the dialog are printed.
     */
    protected void showMatteFinishDialog() {
        try {
            Builder oBuilder = new Builder(this.getActivity());
            String shipping_input_message_title = this.matteFinishInfo.title;
            String shipping_input_message = this.matteFinishInfo.message;
            oBuilder.setTitle(shipping_input_message_title).setMessage(shipping_input_message).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = oBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes every pending long press and message from the handler field.
     */
    @Override
    protected void release() {
        this.handler.removeCallbacksAndMessages((Object)null);
    }

    /**
     * False during the multi-tile flow or when a deep link carries a promo code. With one item, a
     * pending promo overlay and a new customer or first launch, it is true for one_tile_promotion
     * variant B or bundle_any_7 on baseline. With one item otherwise, it is true only for
     * return_one_tile_promotion variant B. Any other item count gives false.
     */
    private boolean isOneTilePromotion() {
        if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            return false;
        } else if (DeepLinkManager.sharedController().hasPromoCode()) {
            return false;
        } else {
            boolean isOneTilePromotion;
            if (Cart.getInstance().getItemCount() == 1 && PromoOverlayManager.getInstance().isPromoPendingDisplay() && (PromoOverlayManager.getInstance().isNewCustomer() || PromoOverlayManager.getInstance().isFirstLaunch())) {
                FPABTest.ABTestModel preview_abTestModel = FPABTest.getABTestModel("preview");
                if (preview_abTestModel != null && ("one_tile_promotion".equals(preview_abTestModel.getExperiment_name()) && "B".equalsIgnoreCase(preview_abTestModel.getAb_result()) || "bundle_any_7".equals(preview_abTestModel.getExperiment_name()) && FPABTest.isVariationBaseline("preview"))) {
                    isOneTilePromotion = true;
                } else {
                    isOneTilePromotion = false;
                }
            } else if (Cart.getInstance().getItemCount() == 1) {
                FPABTest.ABTestModel preview_abTestModel = FPABTest.getABTestModel("preview");
                if (preview_abTestModel != null && "return_one_tile_promotion".equals(preview_abTestModel.getExperiment_name()) && "B".equalsIgnoreCase(preview_abTestModel.getAb_result())) {
                    isOneTilePromotion = true;
                } else {
                    isOneTilePromotion = false;
                }
            } else {
                isOneTilePromotion = false;
            }

            return isOneTilePromotion;
        }
    }
    /**
     * Matte finish alert from the last reply; shown is true when it has a title or message, and
     * handleCartResponse checks it.
     */
    private class MatteFinishInfo {
        boolean shown;
        String title;
        String message;
    }
}
