/*
 * Base for the screens that offer an extra product after an order. It reads the offered product
 * type, original order id and payment method from the launching intent, then sends the user on to
 * payment, the upsell cart, the upload progress screen, the shipping address or sign-in.
 * handleCheckout drives the normal flow and checkoutUpsell the MyDeals flow. Both branch on shared
 * state in the UpsellManager singleton (banner flag, remaining offers, order type) and in the Cart
 * singleton, and set paymentFlow before any CheckoutFactory call, since that field picks the
 * checkout. Results return through onResult, onPaymentError and the PriceRequester callback built
 * in startNetworkRequest.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.SelectedPhoto;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.utilities.networking.PriceRequester;
import com.alnoro.jallator.utilities.networking.PromoManager;
import com.alnoro.jallator.utilities.networking.UploadManager;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.payment.BasePaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CartType;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fptiles.ww.R;

import java.io.Serializable;
import java.util.List;
import java.util.Observable;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Base payment activity for upsell products.
 */
public abstract class BaseUpsellPaymentActivity extends BasePaymentActivity implements UpsellManager.ResetPayCallback {
    /**
     * Created on the first getPromptHandler call from the price request callback, then returned
     * again on later calls.
     */
    private PromoManager promoManager;

    /**
     * Built once, with its callback, by the first startNetworkRequest call. Later calls reuse this
     * instance and only issue a new price request.
     */
    private PriceRequester orderRequest;
    /**
     * Set by proceedByOrderType. Both callers in this class pass true.
     */
    protected boolean autoProceed = false;

    /**
     * Taken from the intent extra and false when it is absent. When true, handleCheckout goes
     * straight to checkoutUpsell, and handleNextStep clears the PCU flag and finishes this screen.
     */
    protected boolean fromMyDeals = false;


    /**
     * Defaults are set before the extras are read, so a missing extra keeps UPSELL_ASK_PRICE and
     * UPSELL_FRAME_4x6. Any exception inside the try, such as a failed cast at the product extra,
     * skips the remaining extras and leaves their fields unchanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paymentFlow = CheckoutFactory.CheckoutType.UPSELL_ASK_PRICE;
        cartType = CartType.UPSELL_FRAME_4x6;
        try {
            fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            Serializable cartTypeSerializable = getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
            if (cartTypeSerializable != null) {
                cartType = (CartType) cartTypeSerializable;
            }

            String orderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            // May be null when the extra is absent. It is forwarded unchanged to every later
            // screen and checkout call.
            this.originalOrderId = orderId;
            // Guarded by hasExtra, so paymentMethod keeps its inherited value unless the caller
            // supplied one.
            if (getIntent().hasExtra("PayMethod")) {
                paymentMethod = (PaymentMethod) getIntent().getSerializableExtra("PayMethod");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only paymentFlow is restored from saved state, because it is the one field this class
        // changes at runtime (UPDATE_CART, NORMAL). The other fields are read again from the
        // intent above.
        if (savedInstanceState != null) {
            ScreenLog.debug("UpsellActivity", "onCreate--->savedInstanceState != null");
            if (savedInstanceState.containsKey("INTENT_PARAM_CHECKOUT_WAY")) {
                paymentFlow = (CheckoutFactory.CheckoutType) savedInstanceState.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
            }
        }
    }

    /**
     * Declared final with an empty body, so observable updates are ignored here and subclasses
     * cannot handle them.
     */
    @Override
    public final void onObservableUpdate(Observable o, Object response) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate under the same key, so a switched checkout type such
        // as UPDATE_CART survives re-creation.
        outState.putSerializable("INTENT_PARAM_CHECKOUT_WAY", paymentFlow);
    }

    public final void goToPayment() {
        // Enables the banner before PaymentActivity opens. This is the only navigation that
        // carries the order summary and the new-order flag together.
        UpsellManager.getInstance().setBannerEnabled(true);
        Intent paymentIntent = new Intent(this, PaymentActivity.class);
        paymentIntent.putExtra("OrderSummary", orderSummary);
        paymentIntent.putExtra("INTENT_PARAM_PRODUCT", cartType);
        paymentIntent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
        paymentIntent.putExtra("INTENT_PARAM_CHECKOUT_WAY", paymentFlow);
        paymentIntent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", upsellProceededAsNewOrder);
        startActivity(paymentIntent);
    }

    public final void goToShoppingCart() {
        // Forwards the payment method but no order summary. UpsellShoppingCartActivity rebuilds
        // its state from these four extras.
        Intent paymentIntent = new Intent(BaseUpsellPaymentActivity.this, UpsellShoppingCartActivity.class);
        paymentIntent.putExtra("INTENT_PARAM_PRODUCT", cartType);
        paymentIntent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
        paymentIntent.putExtra("INTENT_PARAM_CHECKOUT_WAY", paymentFlow);
        paymentIntent.putExtra("PayMethod", paymentMethod);
        startActivity(paymentIntent);
    }

    /**
     * Cancelling the timer first discards its scheduled tasks, so it cannot start another
     * navigation after the user has acted. After that, the path depends on the MyDeals flag, the
     * product type, the units in the cart and the UpsellManager state.
     */
    public void handleCheckout(Timer navigateTimer) {
        if (navigateTimer != null) {
            navigateTimer.cancel();
        }

        if (!this.fromMyDeals) {
            // Gift box path. A new-order flow switches to NORMAL and opens payment. An enabled
            // banner asks the server for a price. Otherwise either a direct card checkout or a
            // whole-cart update runs.
            if (cartType == CartType.UPSELL_GIFT_BOX) {
                if (upsellProceededAsNewOrder) {
                    paymentFlow = CheckoutFactory.CheckoutType.NORMAL;
                    UpsellManager.getInstance().setBannerEnabled(true);
                    goToPayment();
                } else {
                    if (UpsellManager.getInstance().isBannerEnabled() == true) {
                        proceedByOrderType(true);
                    } else {
                        // banner is not enabled, check if there are items in cart
                        if (UpsellManager.getInstance().hasUpsellOffers() == false || UpsellManager.getInstance().getUpsellProducts().size() <= 1) {
                            // Only a credit card payment triggers this direct checkout. With any
                            // other method this branch does nothing.
                            if (paymentMethod == PaymentMethod.CREDIT_CARD) {
                                String ccNumber = Account.getCCNumber();
                                ccNumber = maskCardNumber(ccNumber);
                                // Uses the current paymentFlow, which is UPSELL_ASK_PRICE unless
                                // it was restored or changed earlier. A null masked number is sent
                                // as an empty string.
                                CheckoutFactory.getCheckoutFactory(paymentFlow).checkoutWithCard(BaseUpsellPaymentActivity.this, "cc"
                                        , ccNumber == null ? "" : ccNumber, "", "", Account.getRememberForUser(), false, originalOrderId, false, Account.isPolicyAccepted(), cartType, false);
                            }
                        } else {
                            // With more than one offered product, the whole upsell cart is checked
                            // out together through UPDATE_CART instead of this single product.
                            updateCart();
                        }
                    }
                }
            } else if (countProductQuantity() <= 0) {
                handleNextStep(navigateTimer);
            } else {
                // Variation B skips the next offer page even when offers remain, and continues
                // with the item already in the cart.
                if (UpsellManager.getInstance().hasUpsellOffers() && UpsellManager.getInstance().getAbTestVariation() != UpsellManager.AbTestVariation.VARIATION_B) {
                    // proceed to next upsell page.
                    launchUpsell();
                } else {

                    // Only the first cart item of the offered type is used, even if several exist.
                    CartItem item = null;

                    // The items of the offer's product type. Each branch checks that the list is not
                    // empty before get(0), and any other product type returns through
                    // goToShoppingCart, so item is never null below.
                    if (cartType == CartType.UPSELL_T_SHIRT && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.TSHIRT).size() > 0) {
                        item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.TSHIRT).get(0);
                    } else if (cartType == CartType.UPSELL_PILLOW && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.PILLOW).size() > 0) {
                        item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.PILLOW).get(0);
                    } else if (cartType == CartType.UPSELL_PLATE && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.PLATE).size() > 0) {
                        item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.PLATE).get(0);
                    } else if (cartType == CartType.UPSELL_WALL_FRAME && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.WALLFRAME).size() > 0) {
                        item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.WALLFRAME).get(0);
                    } else if (cartType == CartType.UPSELL_POSTER && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.POSTER).size() > 0) {
                        item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.POSTER).get(0);
                    } else if (cartType == CartType.UPSELL_TOTE && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.TOTE).size() > 0) {
                        item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.TOTE).get(0);
                    } else if (cartType == CartType.UPSELL_EASEL && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.EASEL).size() > 0) {
                        item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.EASEL).get(0);
                    } else if (cartType == CartType.UPSELL_CANVAS && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.CANVAS_SHIP).size() > 0) {
                        item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.CANVAS_SHIP).get(0);
                    } else if (cartType == CartType.UPSELL_MUG && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.MUG).size() > 0) {
                        item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.MUG).get(0);
                    } else if (cartType == CartType.UPSELL_ACRYLIC && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.ACRYLIC).size() > 0) {
                        item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.ACRYLIC).get(0);
                    } else if (cartType == CartType.UPSELL_ORNAMENT && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.ORNAMENT).size() > 0) {
                        item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.ORNAMENT).get(0);
                    } else if (cartType == CartType.UPSELL_JOURNAL && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.JOURNAL).size() > 0) {
                        item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.JOURNAL).get(0);
                    } else if (cartType == CartType.UPSELL_GROCERY && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.GROCERY).size() > 0) {
                        item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.GROCERY).get(0);
                    } else if (cartType == CartType.UPSELL_PUZZLE && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.PUZZLE).size() > 0) {
                        item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.PUZZLE).get(0);
                    } else if (cartType == CartType.UPSELL_TILESET && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.TILESET).size() > 0) {
                        item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.TILESET).get(0);
                    } else {
                        goToShoppingCart();
                        return;
                    }

                    // When clearIfStale returns false, the photo is reset and a fresh upload of
                    // this item is started by its id before the upload screen opens. The pending
                    // cart changes are applied and the item re-added first, so the upload starts
                    // from the updated cart.
                    SelectedPhoto photo = item.getSelectedPhoto();
                    if (photo.clearIfStale(item) == false) {
                        photo.reset();
                        Cart.getInstance().applyPendingChanges();
                        UploadManager.sharedController().clearAll();
                        Cart.getInstance().addItemIfAbsent(item);
                        UploadManager.sharedController().startUpload(item.getItemId());

                        // go to upload activity
                        Bundle uploadBudle = new Bundle();
                        uploadBudle.putSerializable("INTENT_PARAM_PRODUCT", cartType);
                        uploadBudle.putSerializable("INTENT_PARAM_ORDER_ID", originalOrderId);
                        uploadBudle.putSerializable("INTENT_PARAM_CHECKOUT_WAY", paymentFlow);
                        uploadBudle.putSerializable("PayMethod", paymentMethod);
                        Intent uploadIntent = new Intent();
                        uploadIntent.putExtra("jumpParam", uploadBudle);
                        uploadIntent.setClass(BaseUpsellPaymentActivity.this, FBYUploadingProgressActivity.class);
                        startActivity(uploadIntent);
                        // Fades the upload screen in and leaves this screen without an exit
                        // animation.
                        overridePendingTransition(R.anim.fade_in, R.anim.no_animation);

                    } else {
                        // When clearIfStale returns true, no new upload is started and the cart
                        // screen opens instead.
                        goToShoppingCart();
                    }
                }
            }
        } else {
            // coming from MyDeals, check out directly
            checkoutUpsell();
        }
    }

    /**
     * Routes by the upsell source name. "drawer" and "normal" share one branch. "deeplink" leaves
     * upsell mode and closes this screen. Any other name only cancels the timer.
     */
    public void handleNextStep(Timer navigateTimer) {
        if (navigateTimer != null) {
            navigateTimer.cancel();
        }

        String source = UpsellManager.getInstance().getUpsellSource().getSourceName();
        switch (source) {
            case "drawer":
            case "normal":
                if (this.fromMyDeals) {
                    UpsellManager.getInstance().setPcuOrderFlag(false);
                    finish();
                } else {
                    // The next offer is shown only while offers remain and the manager allows
                    // showing one after a "no thanks". Otherwise the current upsell product is
                    // passed to addAcceptedProduct.
                    if (UpsellManager.getInstance().hasUpsellOffers() && UpsellManager.getInstance().isShowAfterPcuNoThanks()) {
                        // open next upsell product screen.
                        launchUpsell();
                    } else {
                        UpsellManager.getInstance().addAcceptedProduct(UpsellManager.getInstance().getUpsellProduct());
                    }
                }

                // Runs in both the MyDeals and the normal case, so the selected cart item is
                // cleared before the break either way.
                UpsellManager.getInstance().clearSelectedCartItem();
                break;
            case "deeplink":
                UpsellManager.getInstance().leaveUpsellMode();
                finish();
                break;
        }
    }

    /**
     * A logged-in user goes straight to the address book, and the bundle is not used. Otherwise
     * sign-in opens with the bundle as jumpParam and ForwardPage set, so it can continue to the
     * shipping address. Any exception is reported, and no navigation happens.
     */
    public final void goToShippingAddress() {
        try {
            Bundle bundle = new Bundle();
            bundle.putSerializable("INTENT_PARAM_PRODUCT", cartType);
            bundle.putSerializable("INTENT_PARAM_ORDER_ID", originalOrderId);
            bundle.putSerializable("INTENT_PARAM_CHECKOUT_WAY", paymentFlow);
            bundle.putSerializable("PayMethod", paymentMethod);
            if (Account.hasLogin()) {
                Account.getAddressBook().openShippingAddress(this);
            } else {
                Intent signinIntent = new Intent(this, SigninActivity.class);
                signinIntent.putExtra("jumpParam", bundle);
                signinIntent.putExtra("ForwardPage", "ShippingAddressActivity");
                signinIntent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(signinIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        } catch (Exception ex) {
            AppLogger.sendExceptionToGA(ex);
        }
    }

    public final void updateCart() {
        // Sets the flow to UPDATE_CART before getting the factory, and this value is later saved
        // in onSaveInstanceState. Unlike the single-product checkouts, it passes UPSELL_ALL
        // instead of cartType and true as the last flag.
        paymentFlow = CheckoutFactory.CheckoutType.UPDATE_CART;
        String ccNumber = Account.getCCNumber();
        ccNumber = maskCardNumber(ccNumber);
        CheckoutFactory.getCheckoutFactory(paymentFlow).checkoutWithCard(BaseUpsellPaymentActivity.this, "cc"
                , ccNumber == null ? "" : ccNumber, "", "", Account.getRememberForUser(), false, originalOrderId, false, Account.isPolicyAccepted(), CartType.UPSELL_ALL, true);
    }

    /**
     * SPLIT_FIRST_ORDER and NORMAL_ORDER ask for a price through the UPSELL_ASK_PRICE card
     * checkout. NEW_ORDER sets the shipping address and prices through PriceRequester. Any other
     * order type only stores autoProceed.
     */
    public final void proceedByOrderType(boolean autoProceed) {
        this.autoProceed = autoProceed;
        switch (UpsellManager.getInstance().getOrderType()) {
            case SPLIT_FIRST_ORDER:
            case NORMAL_ORDER: {
                String ccNumber = Account.getCCNumber();
                ccNumber = maskCardNumber(ccNumber);
                // Reset before the call, so the results and saved state match the factory used
                // here even if an earlier step changed paymentFlow.
                paymentFlow = CheckoutFactory.CheckoutType.UPSELL_ASK_PRICE;
                CheckoutFactory.getCheckoutFactory(CheckoutFactory.CheckoutType.UPSELL_ASK_PRICE).checkoutWithCard(this, "cc"
                        , ccNumber == null ? "" : ccNumber, "", "", Account.getRememberForUser(), false, originalOrderId, false, Account.isPolicyAccepted(), cartType, false);

                break;
            }
            case NEW_ORDER:
                // a new order (the offer opened from a link) ships to the customer's default address, as UpsellFlow.goToCart sends a cart
                Cart.getInstance().setShippingAddress(Account.getAddressBook().getDefaultAddress());
                startNetworkRequest();
                break;
        }
    }

    /**
     * Sums the units of every product key over the matching cart items. A cartType with no
     * registry type counts the whole cart through getItemsWithCount. For example, one item with
     * key counts 2 and 1 plus another with 3 gives 6. An empty list gives 0.
     */
    protected final int countProductQuantity() {
        int quantity = 0;
        List<CartItem> orders;
        if (UpsellProductRegistry.productConvertToType(cartType) == null) {
            orders = Cart.getInstance().getItemsWithCount();
        } else {
            orders = Cart.getInstance().getItemsByType(UpsellProductRegistry.productConvertToType(cartType));
        }
        for (int i = 0; i < orders.size(); i++) {
            CartItem item = orders.get(i);
            List<String> keys = item.getProductKeys();
            for (int j = 0; j < keys.size(); j++) {
                quantity += item.getProductCount(keys.get(j));
            }
        }
        return quantity;
    }

    /**
     * Checkout used when coming from MyDeals.
     */
    public final void checkoutUpsell() {

        // For an active upsell type, the same banner, offer-count and card rules as the gift box
        // path apply. A new-order flow moves to the next offer or records the current product, and
        // any other case asks for a price.
        if (UpsellManager.getInstance().isUpsellTypeActive(cartType)) {
            if (UpsellManager.getInstance().isBannerEnabled() == false && !upsellProceededAsNewOrder) {
                // banner is not enabled, check if there are items in cart
                if (UpsellManager.getInstance().hasUpsellOffers() == false || UpsellManager.getInstance().getUpsellProducts().size() <= 1) {
                    if (paymentMethod == PaymentMethod.CREDIT_CARD) {
                        String ccNumber = Account.getCCNumber();
                        ccNumber = maskCardNumber(ccNumber);
                        CheckoutFactory.getCheckoutFactory(paymentFlow).checkoutWithCard(BaseUpsellPaymentActivity.this, "cc"
                                , ccNumber == null ? "" : ccNumber, "", "", Account.getRememberForUser(), false, originalOrderId, false, Account.isPolicyAccepted(), cartType, false);
                    }
                } else {
                    updateCart();
                }

            } else {
                // go to next page directly
                if (upsellProceededAsNewOrder) {
                    // After the order has already been split as new, any remaining offers are
                    // shown through navigateUpsellOrder without asking for a price again.
                    if (UpsellManager.getInstance().hasUpsellOffers()) {
                        navigateUpsellOrder(false);
                    } else {
                        UpsellManager.getInstance().addAcceptedProduct(UpsellManager.getInstance().getUpsellProduct());
                    }
                } else {
                    proceedByOrderType(true);
                }
            }
        } else {
            // Inactive type: the first cart item of the offered product decides between a fresh
            // upload and direct navigation, as in handleCheckout. Here the destination also
            // depends on the order type.
            CartItem item = null;

            if (cartType == CartType.UPSELL_T_SHIRT && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.TSHIRT).size() > 0) {
                item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.TSHIRT).get(0);
            } else if (cartType == CartType.UPSELL_PILLOW && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.PILLOW).size() > 0) {
                item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.PILLOW).get(0);
            } else if (cartType == CartType.UPSELL_PLATE && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.PLATE).size() > 0) {
                item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.PLATE).get(0);
            } else if (cartType == CartType.UPSELL_WALL_FRAME && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.WALLFRAME).size() > 0) {
                item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.WALLFRAME).get(0);
            } else if (cartType == CartType.UPSELL_POSTER && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.POSTER).size() > 0) {
                item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.POSTER).get(0);
            } else if (cartType == CartType.UPSELL_TOTE && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.TOTE).size() > 0) {
                item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.TOTE).get(0);
            } else if (cartType == CartType.UPSELL_EASEL && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.EASEL).size() > 0) {
                item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.EASEL).get(0);
            } else if (cartType == CartType.UPSELL_CANVAS && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.CANVAS_SHIP).size() > 0) {
                item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.CANVAS_SHIP).get(0);
            } else if (cartType == CartType.UPSELL_MUG && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.MUG).size() > 0) {
                item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.MUG).get(0);
            } else if (cartType == CartType.UPSELL_ACRYLIC && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.ACRYLIC).size() > 0) {
                item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.ACRYLIC).get(0);
            } else if (cartType == CartType.UPSELL_ORNAMENT && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.ORNAMENT).size() > 0) {
                item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.ORNAMENT).get(0);
            } else if (cartType == CartType.UPSELL_JOURNAL && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.JOURNAL).size() > 0) {
                item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.JOURNAL).get(0);
            } else if (cartType == CartType.UPSELL_GROCERY && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.GROCERY).size() > 0) {
                item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.GROCERY).get(0);
            } else if (cartType == CartType.UPSELL_PUZZLE && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.PUZZLE).size() > 0) {
                item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.PUZZLE).get(0);
            } else if (cartType == CartType.UPSELL_TILESET && Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.TILESET).size() > 0) {
                item = Cart.getInstance().getItemsByType(UpsellProductRegistry.UpsellProductType.TILESET).get(0);
            } else {
                // No matching item. Pending changes are applied, then normal and split orders open
                // the cart, while NEW_ORDER opens the shipping address.
                Cart.getInstance().applyPendingChanges();

                switch (UpsellManager.getInstance().getOrderType()) {
                    case SPLIT_FIRST_ORDER:
                    case NORMAL_ORDER: {
                        goToShoppingCart();
                        break;
                    }
                    case NEW_ORDER: {
                        goToShippingAddress();
                        break;
                    }
                }
                // Returning here keeps the null item from being read below.
                return;
            }

            SelectedPhoto photo = item.getSelectedPhoto();
            // Same upload restart as in handleCheckout. Only the screen opened afterwards depends
            // on the order type.
            if (photo.clearIfStale(item) == false) {
                photo.reset();
                Cart.getInstance().applyPendingChanges();
                UploadManager.sharedController().clearAll();
                Cart.getInstance().addItemIfAbsent(item);
                UploadManager.sharedController().startUpload(item.getItemId());

                // go to upload activity
                Bundle uploadBudle = new Bundle();
                uploadBudle.putSerializable("INTENT_PARAM_PRODUCT", cartType);
                uploadBudle.putSerializable("INTENT_PARAM_ORDER_ID", originalOrderId);
                uploadBudle.putSerializable("INTENT_PARAM_CHECKOUT_WAY", paymentFlow);
                uploadBudle.putSerializable("PayMethod", paymentMethod);

                // Normal and split orders show upload progress. NEW_ORDER skips that screen and
                // goes to shipping after its upload has been started above. Any other order type
                // opens nothing.
                switch (UpsellManager.getInstance().getOrderType()) {
                    case SPLIT_FIRST_ORDER:
                    case NORMAL_ORDER: {
                        Intent uploadIntent = new Intent();
                        uploadIntent.putExtra("jumpParam", uploadBudle);
                        uploadIntent.setClass(BaseUpsellPaymentActivity.this, FBYUploadingProgressActivity.class);
                        startActivity(uploadIntent);
                        overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                        break;
                    }
                    case NEW_ORDER:
                        // Directly go to shipping page
                        goToShippingAddress();
                        break;
                }

            } else {
                // When clearIfStale returns true, no upload is started, and navigation depends
                // only on the order type.
                switch (UpsellManager.getInstance().getOrderType()) {
                    case SPLIT_FIRST_ORDER:
                    case NORMAL_ORDER: {
                        goToShoppingCart();
                        break;
                    }
                    case NEW_ORDER: {
                        goToShippingAddress();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each call sets the flow to UPSELL_ASK_PRICE, shows the submitting dialog and requests a
     * price. Only the first call builds the requester for the current upsell product type.
     */
    public void startNetworkRequest() {
        paymentFlow = CheckoutFactory.CheckoutType.UPSELL_ASK_PRICE;
        if (orderRequest == null) {
            orderRequest = new PriceRequester(UpsellManager.getInstance().getUpsellProductType());
            orderRequest.setCallback(new PriceRequester.PriceCallback() {
                @Override
                public void onResult(boolean showWarning, int errorId, String message, String warningMessage, boolean originated) {
                    // The dialog appears only when there is warning text. It shows the message as
                    // its title and the warning as its body. The progress dialog is dismissed
                    // either way.
                    if (!TextUtils.isEmpty(warningMessage)) {
                        showErrorDialog(errorId, message, warningMessage);
                    }
                    dismissProgressDialog();
                }

                @Override
                public void onRequestStart() {

                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onErrorCode(int errorCode) {
                    // Error code 11 reopens the upload screen and 12 opens payment again. Other
                    // codes are ignored, and exceptions are reported.
                    try {
                        // for network response error (11 or 12)
                        if (11 == errorCode) {
                            openUploadingScreen();
                        } else if (12 == errorCode) {
                            onPaymentRetryNeeded();
                            return;
                        }
                    } catch (Exception e) {
                        AppLogger.sendExceptionToGA(e);
                    }

                }

                @Override
                public void setLoading(boolean streamLoading) {
                }

                @Override
                public void setRetryable(boolean retryable) {
                    startNetworkRequest();
                }

                @Override
                public PromoManager getPromptHandler() {
                    // Lazily created, so one PromoManager serves all requests made by this
                    // activity instance.
                    if (promoManager == null) {
                        promoManager = new PromoManager();
                    }
                    return promoManager;
                }

                @Override
                public void onResponse(JSONObject jsonResult) {
                    // Passes a null payment method, so onPaymentCompleted gets no method for a
                    // priced new order.
                    onPaymentCompleted(jsonResult, (PaymentMethod) null);
                }

                @Override
                public void onDismiss() {
                }
            });
        }

        // Shown before the request starts. The callback dismisses it in onResult.
        showSubmittingDialog();
        orderRequest.requestPrice(false);
    }

    @Override
    public final void onPaymentResponse(JSONObject jsonResult) {

    }

    @Override
    public final void onPaymentCancelled() {

    }

    @Override
    public final void onFinished() {
        // Shows the submitting dialog, which onResult dismisses when the checkout result arrives.
        showSubmittingDialog();
    }

    @Override
    public final void onResult(JSONObject jsonResult) {
        ScreenLog.debug("UpsellActivity", "afterExecute");
        dismissProgressDialog();
        // The dialog is dismissed before the response is read, so it closes even for a null or
        // malformed result.
        handlePaymentResponse(jsonResult);
    }

    /**
     * A null result shows a network error toast. A true "result" updates the account from
     * customerInfo, saves the order summary and reports success. A false one shows the failure
     * dialog. A missing "result" key makes getBoolean throw, which is caught and reported.
     */
    private void handlePaymentResponse(JSONObject jsonResult) {
        try {
            if (jsonResult == null) {
                ToastMessage.makeText(this, RegionHelper.getString(R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT), Toast.LENGTH_LONG).show();
                return;
            }
            boolean result = jsonResult.getBoolean("result");
            if (result == true) {
                Account.updateDirectly(jsonResult.optJSONObject("customerInfo"));

                saveOrderSummary(jsonResult);
                onPaymentSuccess(jsonResult, "");
            } else {
                result = jsonResult.getBoolean("result");
                if (!result) {
                    showPaymentFailedDialog(jsonResult);
                }
            }
        } catch (Exception ex) {
            AppLogger.sendExceptionToGA(ex);
        }
    }

    /**
     * Dismisses the dialog, then updates the free count when customerInfo has it, logs the failure
     * and routes codes 11 and 12. Only code 12 returns early. Code 11 opens the upload screen and
     * still falls through to a dialog.
     */
    @Override
    public final void onPaymentError(JSONObject route) {
        try {
            dismissProgressDialog();
            onPaymentFinished();

            // check if need to set new FN count
            if (route.has("customerInfo")) {
                JSONObject ui_user = route.getJSONObject("customerInfo");
                if (ui_user != null && ui_user.has(Account.freeNumKey)) {
                    Account.updateFreeCount(ui_user.getInt(Account.freeNumKey));
                }
            }

            // A missing "error" key skips logging and the 11/12 routing. optInt below then yields
            // -1, so the generic failure dialog is shown.
            if (route.has("error")) {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "failed to pay1", "Error message " + route.optString("message") + ", isUpsellProceededAsNewOrder:" + upsellProceededAsNewOrder + ", original_orderid" + originalOrderId, 1l);

                // for network response error (11 or 12)
                int code = route.getInt("error");
                if (11 == code) {
                    openUploadingScreen();
                } else if (12 == code) {
                    onPaymentRetryNeeded();
                    return;
                }
            }

            // Code 23 shows the error with the feedback option, and every other code, including
            // -1, shows the generic payment failed dialog.
            int errorCode = route.optInt("error", -1);
            if (errorCode == 23) {
                showErrorWithFeedback(route);
            } else {
                showPaymentFailedDialog(route);
            }
        } catch (Exception ex) {
            AppLogger.sendExceptionToGA(ex);
        }
    }

    /**
     * An empty or null title falls back to the cart error string. The dialog cannot be cancelled,
     * so only OK closes it, through onErrorDialogClick with the original errorId.
     */
    private void showErrorDialog(int errorId, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(TextUtils.isEmpty(title) ? RegionHelper.getString(R.string.DLG_TITLE_CART_ERROR) : title).
                setMessage(message).setPositiveButton(R.string.TXT_OK,
                (dialogInterface, i) -> {
                    onErrorDialogClick(errorId, dialogInterface, i);
                }).setCancelable(false).create().show();
    }

    /**
     * Error id 45 opens the shipping address and finishes this screen. Any other id only dismisses
     * the dialog.
     */
    private void onErrorDialogClick(int errorId, DialogInterface dialogInterface, int i) {
        if (errorId == 45) {
            Account.getAddressBook().openShippingAddress(this);
            finish();
        } else {
            dialogInterface.dismiss();
        }
    }

    @Override
    protected void openUploadingScreen() {
        // Holiday cards keep the base class behaviour. Other products reopen upload progress only
        // when some cart item is not active.
        if (cartType == CartType.UPSELL_HOLIDAY_CARD) {
            super.openUploadingScreen();
        } else {
            List<CartItem> items = Cart.getInstance().getItems();
            // Equal sizes mean every item is active, so nothing is re-uploaded. For example, 3
            // items with 2 active continue below.
            if (items.size() == Cart.getInstance().getActiveItems().size()) {
                return;
            }
            // reset the photos of items that exist only for the upsell
            for (CartItem item : items) {
                // Only items created just for the upsell have their photos reset, so the upload
                // screen uploads them again.
                if (item.isJustForUpsell()) {
                    item.getSelectedPhoto().reset();
                }
            }
            Bundle uploadBudle = new Bundle();
            uploadBudle.putSerializable("INTENT_PARAM_PRODUCT", cartType);
            uploadBudle.putSerializable("INTENT_PARAM_ORDER_ID", originalOrderId);
            uploadBudle.putSerializable("INTENT_PARAM_CHECKOUT_WAY", paymentFlow);
            uploadBudle.putSerializable("PayMethod", paymentMethod);
            // The upload manager is reset before the upload screen starts, so that screen begins
            // with a reset manager.
            UploadManager.sharedController().reset();
            Intent uploadIntent = new Intent();
            uploadIntent.putExtra("jumpParam", uploadBudle);
            uploadIntent.setClass(BaseUpsellPaymentActivity.this, FBYUploadingProgressActivity.class);
            // With CLEAR_TOP, an upload screen already in the task is brought forward and the
            // activities above it are closed. finish() below also removes this screen.
            uploadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(uploadIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            finish();
        }
    }

    @Override
    public final void onPaymentRetryNeeded() {
        UpsellManager.getInstance().setBannerEnabled(true);
        Intent paymentIntent = new Intent(BaseUpsellPaymentActivity.this, PaymentActivity.class);
        paymentIntent.putExtra("INTENT_PARAM_PRODUCT", cartType);
        paymentIntent.putExtra("INTENT_PARAM_ORDER_ID", originalOrderId);
        paymentIntent.putExtra("INTENT_PARAM_CHECKOUT_WAY", paymentFlow);
        paymentIntent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", upsellProceededAsNewOrder);
        startActivity(paymentIntent);
    }

    /**
     * The upsell carts start no local payment that would need approving here.
     */
    @Override
    public void completePayment(JSONObject response, PaymentMethod paymentType) {
    }

    @Override
    public final void onPaymentFinished() {

    }

    @Override
    public void onPaymentSuccess(JSONObject response, String cvvPromptedFor) {
        // Uses the payment method read from the intent, or the inherited one, not a method taken
        // from the response.
        processPaymentResult(response, cvvPromptedFor, paymentMethod);
    }

    @Override
    public final void onOrderPlaced() {
        // After an order is placed, later checkouts from this screen use the NORMAL flow, and this
        // is also what onSaveInstanceState keeps.
        paymentFlow = CheckoutFactory.CheckoutType.NORMAL;
    }

    @Override
    public void goToOrderConfirmAfterUpsell() {
        // The current flow is captured before it is reset to NORMAL, so proceedToCheckout receives
        // the type that was in effect. The cart is split, and the manager is told to remove
        // invalid items.
        CheckoutFactory.CheckoutType type = this.paymentFlow;
        paymentFlow = CheckoutFactory.CheckoutType.NORMAL;
        upsellProceededAsNewOrder = true;
        UpsellManager.getInstance().setBannerEnabled(true);
        Cart.getInstance().splitOrder();
        UpsellManager.getInstance().setRemoveInvalid(true);
        proceedToCheckout(type);
    }

    /**
     * An active upsell type moves to the next offer, or passes the current product to
     * addAcceptedProduct when none remain. Any other type opens payment. In both cases the event
     * is logged and the progress dialog dismissed.
     */
    protected void proceedToCheckout(CheckoutFactory.CheckoutType type) {
        if (UpsellManager.getInstance().isUpsellTypeActive(cartType)) {
            if (UpsellManager.getInstance().hasUpsellOffers()) {
                navigateUpsellOrder(false);
            } else {
                UpsellManager.getInstance().addAcceptedProduct(UpsellManager.getInstance().getUpsellProduct());
            }
        } else {
            goToPayment();
        }
        // The event label includes the original order id, which may be null.
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "AsNewOrder1", "As a new order to checkout, _orderId" + originalOrderId, 1l);

        dismissProgressDialog();
    }
}
