/*
 * Shows the upsell shopping cart and sends the user's submit, continue or menu action into
 * checkout, based on the shared UpsellManager order type and banner state. onResume resets the
 * Cart prices and calls proceedByOrderType(false). Pricing goes through proceedToCheckout, which
 * exports the cart to a file and posts it to ServerApi.getPrice. The response reaches
 * onUpsellResult, which either goes to payment when autoProceed is set or redraws the summary
 * through updateOrderSummary. Summary rows are inflated once and cached in cartItemLayouts, so
 * later redraws rebind the same views. The promo code views (contentView, subtitleView) and the
 * order state come from the base activity and are shared across these methods.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.payment.PromoCodeDialog;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderItem;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UpsellShoppingCartActivity extends BaseUpsellPaymentActivity implements UpsellManager.ResetPayCallback {
    /**
     * Bound in initViews. onUpsellResult shows or hides the parent of orderConfirmUpgradeText
     * depending on whether the response has a shipping text, and proceedToCheckout may relabel
     * both buttons.
     */
    protected TextView shippingHandleLabel, paymentUpgradeText, orderConfirmUpgradeText;
    protected Button submitOrderButton, continueButton;
    protected LinearLayout shoppingCartTopLayout;
    /**
     * Created in onCreateOptionsMenu. The runnable in proceedToCheckout retitles it, so the
     * options menu has to exist before that runnable runs.
     */
    private MenuItem menuItem;

    /**
     * Hidden in initViews. Only updateOrderSummary shows the tax row again, and only for the US
     * with a nonzero tax.
     */
    private LinearLayout taxLayout; // tax

    /**
     * Inflated summary rows, indexed by row slot rather than by order item position.
     */
    private List<LinearLayout> cartItemLayouts = new ArrayList<>();
    private final List<SizeCatalog.SizeDescription> sizeDescriptions = SizeCatalog.sharedController().getAllSizes();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upsell_shoppingcart);
        ActivityNavigator.CommonSetActionbarIcon(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.TITLE_UPSELL_SHOPPING_CART);
        // initViews depends on setContentView having run first, because every view it binds comes
        // from activity_upsell_shoppingcart.
        initViews();
    }

    private void initViews(){
        continueButton = (Button) findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finalizeOrder();
            }
        });
        submitOrderButton = (Button) findViewById(R.id.btnSubmitOrder);
        submitOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onSubmitOrderClicked();
            }
        });
        // The buttons read "continue" when the banner is on, the order is new, or this is a split
        // first order. In every other case they keep the text from the layout.
        if (UpsellManager.getInstance().isBannerEnabled() || UpsellManager.getInstance().getOrderType() == UpsellManager.OrderType.NEW_ORDER || UpsellManager.getInstance().isSplitFirstOrder()){
            submitOrderButton.setText(R.string.commmon_continue);
            continueButton.setText(R.string.commmon_continue);
        }

        shippingHandleLabel = (TextView) findViewById(R.id.lblshippinghandle);
        paymentUpgradeText = (TextView) findViewById(R.id.payment_txtUpgrade);
        orderConfirmUpgradeText = (TextView) findViewById(R.id.orderconfirm_txtUpgrade);

        shoppingCartTopLayout = (LinearLayout) findViewById(R.id.shopping_cart_top_layout);
        shoppingCartTopLayout.setVisibility(View.VISIBLE);

        taxLayout = (LinearLayout) findViewById(R.id.lblTaxLinearLayout);
        taxLayout.setVisibility(View.GONE);
        // These regions use the strUKShingping label for the shipping row. All other regions use
        // TXT_SHIPPING_TITLE.
        if (RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isBE() || RegionHelper.isFI() || RegionHelper.isNL() || RegionHelper.isPL()) {
            setLabelText(R.id.lblshippinghandle, getResources().getString(R.string.strUKShingping));
        } else {
            setLabelText(R.id.lblshippinghandle, getResources().getString(R.string.TXT_SHIPPING_TITLE));
        }
        // With no upsell offers, only the continue button is shown, and it calls finalizeOrder
        // directly. With offers, only the submit button is shown, and it goes through
        // onSubmitOrderClicked, which checks the order type first.
        if (!UpsellManager.getInstance().hasUpsellOffers()){
            continueButton.setVisibility(View.VISIBLE);
            submitOrderButton.setVisibility(View.GONE);
        }else {
            continueButton.setVisibility(View.GONE);
            submitOrderButton.setVisibility(View.VISIBLE);
        }

        // initPromoCode assigns the inherited contentView and subtitleView, which
        // updateOrderSummary later reads to fill in the promo line.
        initPromoCode();
    }

    private void initPromoCode() {
        // Sets the inherited promo views that updateOrderSummary relies on. The null check below
        // guards every later use of subtitleView in this method.
        contentView = (ViewGroup) findViewById(R.id.container_promo_code);
        subtitleView = (TextView) findViewById(R.id.text_promo_code);

        subtitleView.getPaint().setAntiAlias(true);
        if (subtitleView != null) {
            subtitleView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            subtitleView.getPaint().setAntiAlias(true);

            subtitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        PromoCodeDialog dialog = new PromoCodeDialog();
                        // The dialog reports its result back to this activity, which is set as its
                        // listener.
                        dialog.listener = UpsellShoppingCartActivity.this;

                        Bundle arg = new Bundle();
                        // The dialog receives the current orderSummary together with a flag saying
                        // whether a promo code is already stored.
                        arg.putSerializable("OrderSummary", orderSummary);

                        String promoStr = Cart.getInstance().getPromoCode();
                        // hasPromoStr reflects the stored code after trimming.
                        promoStr = promoStr.trim();
                        boolean hasPromoStr = !promoStr.isEmpty();

                        arg.putBoolean("hasPromoCode", hasPromoStr);
                        dialog.setArguments(arg);

                        // Any exception while building or showing the dialog is caught and
                        // ignored, so the tap leaves the screen as it was.
                        dialog.show(getSupportFragmentManager(), "PromoCodeDialog");
                    } catch (Exception e) {
                    }
                }
            });
        }

        // The promo container is forced visible only when the MyDeals group came from a deeplink
        // or the drawer. Otherwise its visibility is left for updateOrderSummary to decide.
        if (contentView != null && (DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup()) || DeeplinkUtils.isFromDrawer(MyDealsUpsellManager.getInstance().getGroup()))) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The order-type switch runs only when there are offers and more than one upsell product. For
     * example, a single upsell product goes straight to finalizeOrder. A NORMAL_ORDER without the
     * banner sets autoProceed before updateCart, so that a later onUpsellResult goes to payment
     * instead of only redrawing. New and split-first orders switch to the NORMAL checkout flow,
     * turn the banner on and open payment. Any other order type does nothing.
     */
    private void onSubmitOrderClicked(){
        if (UpsellManager.getInstance().hasUpsellOffers() && UpsellManager.getInstance().getUpsellProducts().size() > 1){
            switch (UpsellManager.getInstance().getOrderType()){
                case NORMAL_ORDER:
                    if (UpsellManager.getInstance().isBannerEnabled()) {
                        proceedByOrderType(true);
                    }else {
                        autoProceed = true;
                        updateCart();
                    }
                    break;
                case NEW_ORDER:
                case SPLIT_FIRST_ORDER:
                    paymentFlow = CheckoutFactory.CheckoutType.NORMAL;
                    UpsellManager.getInstance().setBannerEnabled(true);
                    goToPayment();
                    break;
                default:
                    break;
            }
        }else {
            finalizeOrder();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Prices are reset each time the screen comes back to the front, before proceedByOrderType
        // runs with false. The submit paths call it with true instead.
        Cart.getInstance().resetPrices();
        proceedByOrderType(false);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // France labels the payment action "continue"; every other region uses "next".
        final int paymentStrResId = RegionHelper.isFR() ? R.string.commmon_continue : R.string.TXT_NEXT;
        // The item id is a string resource id, and onOptionsItemSelected matches on it:
        // TXT_FINALIZE_ORDER leads to finalizeOrder and MY_DEALS_SUBMIT_ORDER to
        // onSubmitOrderClicked. The title logic is the same in both branches. It reads "submit
        // order" only when the banner is off and the order is not NEW_ORDER, and the regional
        // payment label otherwise.
        if (!UpsellManager.getInstance().hasUpsellOffers()){
            menuItem = menu.add(Menu.NONE, R.string.TXT_FINALIZE_ORDER, Menu.NONE, !UpsellManager.getInstance().isBannerEnabled() && (UpsellManager.getInstance().getOrderType() != UpsellManager.OrderType.NEW_ORDER) ? R.string.MY_DEALS_SUBMIT_ORDER :paymentStrResId);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }else {
            menuItem = menu.add(Menu.NONE, R.string.MY_DEALS_SUBMIT_ORDER, Menu.NONE, !UpsellManager.getInstance().isBannerEnabled() && (UpsellManager.getInstance().getOrderType() != UpsellManager.OrderType.NEW_ORDER) ? R.string.MY_DEALS_SUBMIT_ORDER :paymentStrResId);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed so that the banner refresh notification still
        // happens.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }else if(item.getItemId() == R.string.TXT_FINALIZE_ORDER) {
            finalizeOrder();
        } else if (item.getItemId() == R.string.MY_DEALS_SUBMIT_ORDER) {
            onSubmitOrderClicked();
        }
        // Every item is reported as handled, including ids this screen does not match.
        return true;
    }

    /**
     * Sets the banner refresh flag and clears the PCU order flag before checkout, so both are
     * already set when submitCheckout runs.
     */
    private void finalizeOrder(){
        UpsellManager.getInstance().setBannerRefresh(true);
        UpsellManager.getInstance().setPcuOrderFlag(false);
        submitCheckout();

    }

    public void returnToCartFlow() {
        UpsellManager.getInstance().notifyNoUpsell(this);
    }

    @Override
    public void onBackPressed() {
        // The upsell manager is notified before the default back handling closes the activity.
        UpsellManager.getInstance().refreshBannerStateNotify();

        super.onBackPressed();
    }

    public void submitCheckout() {
        // With no products left, nothing is checked out: the original order is finalized without
        // upsell, and the result comes back to this screen (onResult).
        if (countProductQuantity() <=0){
            returnToCartFlow();
        }else {

            // This mirrors onSubmitOrderClicked, except that a NORMAL_ORDER without the banner
            // checks out directly with the stored card. That happens only when paymentMethod is
            // CREDIT_CARD; for any other method the branch only sets autoProceed and the UPSELL
            // flow. Order types outside the three listed do nothing.
            switch (UpsellManager.getInstance().getOrderType()){
                case NORMAL_ORDER:
                    if (UpsellManager.getInstance().isBannerEnabled()){
                        proceedByOrderType(true);
                    }else {
                        autoProceed = true;
                        paymentFlow = CheckoutFactory.CheckoutType.UPSELL;
                        if (paymentMethod == CheckoutFactory.PaymentMethod.CREDIT_CARD) {
                            String ccNumber = Account.getCCNumber();
                            // The stored card number is masked before it is sent, and a null
                            // result becomes an empty string so the checkout call always gets a
                            // string.
                            ccNumber = maskCardNumber(ccNumber);
                            if (ccNumber == null)
                                ccNumber = "";
                            // The checkout is tied to originalOrderId, uses the account's remember
                            // and policy flags, and names the UPSELL_ALL cart type under the
                            // UPSELL checkout factory.
                            CheckoutFactory.getCheckoutFactory(paymentFlow).checkoutWithCard(this, "cc", ccNumber, "", "", Account.getRememberForUser(), false, originalOrderId, false, Account.isPolicyAccepted(),
                                    CheckoutFactory.CartType.UPSELL_ALL, true);
                        }
                    }
                    break;
                case NEW_ORDER:
                case SPLIT_FIRST_ORDER:
                    paymentFlow = CheckoutFactory.CheckoutType.NORMAL;
                    UpsellManager.getInstance().setBannerEnabled(true);
                    goToPayment();
                    break;
            }

        }
    }

    @Override
    protected void onUpsellResult(final JSONObject object) {
        // The Cart total is read before the response is converted into orderSummary, so the
        // comparison below tells whether the conversion changed it.
        double totalFromPcu = Cart.getInstance().getPriceTotal();

        CartOrderInfo.convertResponseToOrderInfo(object, orderSummary);
        dismissProgressDialog();

        // Example: a total of 24.99 that is still 24.99 afterwards takes the first branch. There,
        // autoProceed opens payment, using the NORMAL flow if upsellProceededAsNewOrder is set and
        // the UPSELL flow if not. Without autoProceed it only redraws. A negative starting total
        // with autoProceed off also takes the first branch. A changed total, such as 24.99
        // becoming 19.99, only redraws, even when autoProceed is set.
        if ((Double.compare(totalFromPcu, 0) < 0 && !autoProceed) || Double.compare(totalFromPcu, Cart.getInstance().getPriceTotal()) == 0){
            if (autoProceed){
                if (upsellProceededAsNewOrder) {
                    paymentFlow = CheckoutFactory.CheckoutType.NORMAL;
                } else {
                    paymentFlow = CheckoutFactory.CheckoutType.UPSELL;
                }
                goToPayment();
            }else {
                updateOrderSummary();
                try {
                    if (object.has("shipping_text")){
                        // The server's shipping_text goes into the upgrade label and its parent is
                        // made visible. A response without that key hides the parent.
                        orderConfirmUpgradeText.setText(object.optString("shipping_text"));
                        ((View)orderConfirmUpgradeText.getParent()).setVisibility(View.VISIBLE);
                    }else {
                        ((View)orderConfirmUpgradeText.getParent()).setVisibility(View.GONE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else {
            updateOrderSummary();
            try {
                if (object.has("shipping_text")){
                    orderConfirmUpgradeText.setText(object.optString("shipping_text"));
                    ((View)orderConfirmUpgradeText.getParent()).setVisibility(View.VISIBLE);
                }else {
                    ((View)orderConfirmUpgradeText.getParent()).setVisibility(View.GONE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void proceedToCheckout(final CheckoutFactory.CheckoutType flowtype) {
        // Records a tracking event carrying the original order id before repricing as a new order.
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "AsNewOrder1", "As a new order to checkout, _orderId" + originalOrderId, 1l);
        // The order id is cleared before the cart is exported, so the priced file carries
        // no link to the original order.
        Cart.getInstance().setOrderId("");

        // The cart is exported as JSON for the inherited cartType, and the file path is sent with
        // the account email for pricing.
        final String filePath = Cart.getInstance().exportJsonToFile(cartType);
        ServerApi.getsInstance().getPrice(Account.getEmail(), filePath, new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The exported cart file is removed once the price request completes.
                File file = new File(filePath);
                // The temporary export is deleted on both success and error, so no cart file stays
                // behind after the request.
                if (file.exists()) {
                    file.delete();
                }
                try {
                    // The ELV chargeback flag is stored from the response, and defaults to false
                    // when the key is absent.
                    if (response.has("elv_chargeback"))
                        Account.setIsELVChargeback(response.getBoolean("elv_chargeback"));
                    else
                        Account.setIsELVChargeback(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The parsed response is handed to onUpsellResult, which decides between redrawing
                // and going to payment.
                onUpsellResult(response);
                dismissProgressDialog();
            }

            @Override
            public void onError(JSONObject data) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
                dismissProgressDialog();
                // On failure the progress dialog is closed and the server's message field is shown
                // as a long toast.
                ToastMessage.makeText(UpsellShoppingCartActivity.this, data.optString(HttpHelper.KEY_MESSAGE), Toast.LENGTH_LONG).show();
            }
        });
        // This runs as soon as the request is issued, not when the response arrives. For a new
        // order with the banner on, it switches both buttons to "continue" and the menu item to
        // "next".
        if (upsellProceededAsNewOrder && UpsellManager.getInstance().isBannerEnabled()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    submitOrderButton.setText(R.string.commmon_continue);
                    continueButton.setText(R.string.commmon_continue);
                    menuItem.setTitle(R.string.TXT_NEXT);
                }
            });

        }

    }

    @Override
    public void completePayment(JSONObject data, CheckoutFactory.PaymentMethod paymentMethod) {

    }

    @Override
    public void onPaymentSuccess(JSONObject data, final String orderNo) {
        // Without upsell offers the base class handles the successful payment. With offers this
        // screen just closes.
        if (!UpsellManager.getInstance().hasUpsellOffers()){
            super.onPaymentSuccess(data, orderNo);
        }else {
            finish();
        }

    }

    /**
     * Rows are only added for items with a positive quantity, and rowIndex counts only those
     * items. Example: if the item quantities are 0, 2, 1, the second and third items go into row
     * slots 0 and 1. A price or amount of 0.001 or less shows strFREE; 0.5 shows the regional
     * price string.
     */
    private void updateOrderSummary() {
        int rowIndex = 0;
        for (int i = 0; i < orderSummary.items.size(); i++) {
            final CartOrderItem item = orderSummary.items.get(i);
            if (item.qty > 0) {
                addCartItemRow(rowIndex++, item.qty, item.productType, item.productType, item.caption, item.price <= 0.001f ?
                        getResources().getString(R.string.strFREE) : RegionHelper.getRegionPrice(item.price), item.amount <= 0.001f ? getResources().getString(R.string.strFREE) : RegionHelper.getRegionPrice(item.amount));
            }
        }

        // price subtotal.
        if (orderSummary.subtotal <= 0.0001f) {
            // A subtotal of 0.0001 or less shows the "free" string in red. Any higher subtotal
            // shows the regional price in the primary order text colour.
            setTextViewText(R.id.lblSubtotal, getResources().getString(R.string.free));
            TextView subTotaltamount = (TextView) findViewById(R.id.lblSubtotal);
            subTotaltamount.setTextColor(ContextCompat.getColor(this, R.color.shopping_cart_red_text));
        } else {
            setTextViewText(R.id.lblSubtotal, RegionHelper.getRegionPrice(orderSummary.subtotal));
            TextView subTotaltamount = (TextView) findViewById(R.id.lblSubtotal);
            subTotaltamount.setTextColor(ContextCompat.getColor(this, R.color.clr_order_primary_text));
        }

        // Tax is only shown for the US, and only when it is nonzero. In other regions the tax row
        // keeps the GONE state set in initViews.
        if(RegionHelper.isUS() )
        {
            if (Float.compare(orderSummary.tax,0) == 0){
                findViewById(R.id.lblTaxLinearLayout).setVisibility(View.GONE);
            }else {
                findViewById(R.id.lblTaxLinearLayout).setVisibility(View.VISIBLE);
                setLabelText(R.id.lblTax, RegionHelper.getRegionPrice(orderSummary.tax));
            }
        }

        float discount, totalamount = orderSummary.total;

        setTextViewText(R.id.lblGrandtotal, RegionHelper.getRegionPrice(totalamount));

        // The shipping label's colours are read before any change, so a nonzero shipping value
        // goes back to them.
        ColorStateList defaultTxtColor = ((TextView) findViewById(R.id.lblShipping)).getTextColors();

        if (orderSummary.shipping <= 0.0001f) {
            setLabelText(R.id.lblShipping, getResources().getString(R.string.free));
            ((TextView) findViewById(R.id.lblShipping)).setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
        } else {
            setLabelText(R.id.lblShipping, RegionHelper.getRegionPrice(orderSummary.shipping));
            ((TextView) findViewById(R.id.lblShipping)).setTextColor(defaultTxtColor);
        }

        // Example: with a totalWithoutCode of 30.00 and a total of 25.00, the gap is 5.00, so the
        // discount from getDisocunt decides whether the row shows. A gap under 0.001 hides the row
        // without calling it.
        if (orderSummary.totalWithoutCode - orderSummary.total < 0.001f) {
            findViewById(R.id.layout_discount).setVisibility(View.GONE);
        } else {
            discount = CartOrderInfo.getDisocunt(orderSummary);
            if (discount < 0.001f) {
                findViewById(R.id.layout_discount).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                // The discount text is set through a posted runnable, so it appears on a later
                // pass of this thread's message loop, after the row has been made visible.
                final Handler handler = new Handler();
                final float finalDiscount = discount;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setTextViewText(R.id.lblDiscounttotal, "-" + RegionHelper.getRegionPrice(finalDiscount));
                    }
                });
            }
        }

        String inviteCode = Cart.getInstance().getPromoCode();

        // The promo line shows the trimmed code when one is stored. A missing, empty or
        // whitespace-only code reaches the inner else branch.
        if (subtitleView != null) {
            inviteCode = inviteCode == null ? "" : inviteCode.trim();
            if (!TextUtils.isEmpty(inviteCode)) {
                subtitleView.setText(inviteCode);
                contentView.setVisibility(View.VISIBLE);
            } else {
                // When promo codes are enabled, the invite-code prompt is shown only if the
                // account has neither an invite code nor a last order number. Otherwise the
                // regular promo-code prompt is shown.
                if (isPromoCodeEnabled()) {
                    contentView.setVisibility(View.VISIBLE);
                    subtitleView.setText(
                            TextUtils.isEmpty(Account.getInviteCode()) &&
                                    TextUtils.isEmpty(Account.getLastOrderNo()) ?
                                    R.string.str_shoppingcart_promo_invite_code : R.string.str_shoppingcart_promo_code);
                } else {
                    contentView.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * The id must exist in the current layout; otherwise findViewById returns null and setText
     * throws.
     */
    private void setLabelText(int id, String txt) {
        TextView label = (TextView) findViewById(id);
        label.setText(txt);
    }

    /**
     * Same lookup and null rule as setLabelText.
     */
    private void setTextViewText(int id, String txt) {
        TextView label = (TextView) findViewById(id);
        label.setText(txt);
    }

    private void addCartItemRow(int index, int count, String productType, String key, String title, String price, String amount) {
        // Rows are cached by position and reused, so calling updateOrderSummary again rebinds the
        // existing views instead of appending duplicates. Items with zero quantity get no row, so
        // the index is the row slot, not the item position.
        if (cartItemLayouts.size() > index) {
            LinearLayout row = cartItemLayouts.get(index);
            if (row != null)
                bindCartItemRow(row, count, productType, title, price, amount);
        } else {
            // Rows are inflated without a parent and then added to the cart items container.
            // Because of that, the layout params read next are the LinearLayout params assigned by
            // that container.
            LinearLayout catItemsLayout = (LinearLayout) findViewById(R.id.cart_items_datail);
            LinearLayout newitemrow = (LinearLayout) (((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.common_upsell_cart_item_linearlayout, null));
            catItemsLayout.addView(newitemrow);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) newitemrow.getLayoutParams();
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            // A 15 dp side margin converted to pixels; for example, a density of 2.0 gives 30 px
            // on each side.
            lp.leftMargin = (int) (metrics.density * 15);
            lp.rightMargin = (int) (metrics.density * 15);
            newitemrow.setLayoutParams(lp);

            bindCartItemRow(newitemrow, count, productType, title, price, amount);
            // The new row is cached at the slot just used. This matches index because
            // updateOrderSummary asks for slots 0, 1, 2 and so on in order.
            cartItemLayouts.add(newitemrow);
        }
    }

    /**
     * Each label is optional, and a missing one is skipped. The row is made visible at the end,
     * whether it was just created or reused.
     */
    private void bindCartItemRow(LinearLayout row, int count, String productType, String title, String price, String amount) {
        if (row == null)
            return;

        TextView label = (TextView) row.findViewById(R.id.lbCommonCount);
        if (label != null)
            label.setText(String.valueOf(count));

        label = (TextView) row.findViewById(R.id.lblCommonSizeTitle);
        if (label != null) {
            label.setText(title);
            // Easel-type titles drop to 10 dp in DE, AT, FR, IT and ES. Other regions and product
            // types keep the size they already have.
            if (SizeCatalog.isEaselType(productType)) {
                if (RegionHelper.isDE() || RegionHelper.isAT()) {
                    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if (RegionHelper.isFR()) {
                    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if (RegionHelper.isIT()) {
                    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                } else if (RegionHelper.isES()) {
                    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                }
            }

        }

        label = (TextView) row.findViewById(R.id.lblCommonPrice);
        if (label != null) {
            label.setText(price);
            // The first bind saves the label's original colours in its tag, so a later rebind of a
            // non-free row can restore them after a free row turned it red.
            if (label.getTag() == null)
                label.setTag(label.getTextColors());
            // "Free" is detected by comparing the displayed string with strFREE, ignoring case.
            // Both the price and amount labels key off the unit price string, and a non-free row
            // gets back its layout colour.
            if (price.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                label.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
            } else {
                label.setTextColor((ColorStateList) label.getTag());
            }
        }

        label = (TextView) row.findViewById(R.id.lblCommonAmount);
        if (label != null) {
            label.setText(amount);
            if (label.getTag() == null)
                label.setTag(label.getTextColors());
            if (price.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                label.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
            } else {
                label.setTextColor((ColorStateList) label.getTag());
            }
        }
        row.setVisibility(View.VISIBLE);
    }
}
