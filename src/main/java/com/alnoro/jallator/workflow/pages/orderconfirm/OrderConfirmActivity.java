/*
 * Shows the confirmation screen after an order is placed: order number and date, one row per cart
 * item, subtotal, shipping, tax, discount and grand total, a shipping-time message, and optional
 * extra panels. onCreate takes the order data from one of three sources: a server fetch by order
 * id, a single order passed in the intent, or the entry of the Cart order list at the page index.
 * It then runs showOrderDetails before showOrderTotals and setupDiscoveryLinks, and these share
 * the fields orderJson, orderInfoObject, orderSummary, payMethod and shippingMethod.
 * showOrderDetails has to run first because it sets payMethod and fills orderSummary from the
 * response. With several orders, the options menu opens a new screen for the next page index, and
 * on the last page it shows a home item instead. A promo overlay URL from the order is shown once
 * per URL, and the URLs already shown are kept as a JSON list in app preferences until
 * finishOrderFlow clears it.
 */
package com.alnoro.jallator.workflow.pages.orderconfirm;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.analytics.RawFontLoader;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.PTHolidayCardOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderItem;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.DealsManager;
import com.zalrolix.fptiles.ww.R;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for clicks itself so the five discovery-zone buttons can share one onClick, which tells
 * them apart by view id.
 */
public class OrderConfirmActivity extends FBYActivity implements View.OnClickListener {
    /**
     * Set to true in the static initializer and never changed, so the AssertionError branch in
     * addLineItem is never taken.
     */
    private static final boolean assertionsDisabled;
    /**
     * Key in the order JSON that showOrderDetails reads for the order date text.
     */
    private static String dateOrderedKey = "date_ordered";
    /**
     * Set by showOrderTotals to true when every line item is upsold, and also when the item list
     * is empty because the loop never clears it. When true, the send-copy group is hidden and the
     * only-PCU thank-you template is used for the shipping text.
     */
    private boolean allItemsPcu;
    /**
     * These stay null unless setupDiscoveryZone inflates the stub, which happens only when at
     * least one link exists and AppEdition.isET() is false.
     */
    private View fcButton;
    private View fpButton;
    private View inkButton;
    private View photoBookButton;
    private View giftButton;

    /**
     * Holds the per-product links read from the order JSON and opens them when a discovery button
     * is tapped.
     */
    private OrderSummaryLinks discoveryZone;

    /**
     * Order totals and line items used for rendering. They come from an intent extra or from an
     * order list entry, and showOrderDetails then updates them from the pay response.
     */
    private CartOrderInfo orderSummary;
    private String orderDate;
    /**
     * In the intent paths this is the "orderInfo" child of orderJson. In the server path it is the
     * whole response, so orderJson and this field point to the same object there. onResume also
     * checks it for a "warning" key.
     */
    private JSONObject orderInfoObject;
    private String orderId;
    /**
     * Outer order object. loadAppLinks reads its top-level link keys, and showOrderTotals reads
     * its "order_confirmation_po" object from it.
     */
    private JSONObject orderJson;
    /**
     * Zero-based position of this screen in the Cart order list. The title, the up button, back
     * handling and the next-page menu item all use it.
     */
    private int pageIndex;
    /**
     * Starts from the intent or the order entry, then showOrderDetails overwrites it from the
     * "payments" object. "elv" switches the shipping text, and "gw" skips the cc_grand_total
     * label.
     */
    private String payMethod = null;
    private Typeface regularTypeface = null;
    /**
     * Stays null in the server path and when parsing fails. With no server shipping name, a null
     * value selects the standard-shipping text.
     */
    private String shippingMethod = null;

    private TextView shippingTitleView;
    private TextView shippingInfoView;
    private TextView cartHeaderPriceView;

    private TextView taxView;

    private LinearLayout taxLayout;
    private Typeface mediumTypeface = null;
    /**
     * Cart guid recorded after the last copyOrder in the send-copy dialog. A second Yes on the
     * same cart then does not copy it again.
     */
    private String lastCartToken = "";
    /**
     * Created lazily by showProgressDialog and reset to null by hideProgressDialog, so each fetch
     * starts from a fresh dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Read from the "isStartByHolidayCard" extra. When set, the up button is shown and back
     * navigation works as it does on later pages.
     */
    private boolean startedByHolidayCard;
    /**
     * Text size in sp applied to the email line and the PCU info line.
     */
    private float textSizeSp = 13.0f;

    static {
        assertionsDisabled = true;
    }

    /**
     * Starts on page 0, with no holiday-card start, no all-PCU state and an empty link holder,
     * until onCreate reads the intent.
     */
    public OrderConfirmActivity() {
        this.startedByHolidayCard = false;
        this.pageIndex = 0;
        this.allItemsPcu = false;
        this.discoveryZone = new OrderSummaryLinks();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActivityNavigator.CommonSetActionbarIcon(this);
        setContentView(R.layout.activity_orderconfirm);

        // Start inset of 16dp converted to pixels, end inset 0.
        getToolbar().setContentInsetsRelative(LegacyUtils.dipToPixels(16), 0);

        // Clears cart overlay flags and upsell mode state before anything is drawn.
        Cart.getInstance().clearOverlayFlags();
        UpsellManager.getInstance().leaveUpsellMode();
        UpsellManager.getInstance().reset();
        Intent intent = getIntent();
        // With no intent there is no order data to show, so the screen closes at once.
        if (intent == null) {
            finish();
            return;
        }

        // A missing extra means the first page. A missing order id keeps orderId null, which the
        // isEmpty check below treats as no server fetch.
        this.pageIndex = intent.getIntExtra("INTENT_PAGE_INDEX", 0);
        this.orderId = intent.getStringExtra("INTENT_PARAM_ORDER_ID");
        LinkedList<Cart.OrderEntry> orderList = Cart.getInstance().getOrderList();
        // With several orders the title shows the position, for example page index 0 of 3 orders
        // formats the template with 1 and 3.
        if (orderList == null || orderList.size() <= 1) {

            setTitle(RegionHelper.getString(R.string.title_activity_orderconfirm));
        } else {
            setTitle(String.format(RegionHelper.getString(R.string.TXT_HC_CONFIRM_TITLE), new Object[]{Integer.valueOf(this.pageIndex + 1), Integer.valueOf(orderList.size())}));
        }
        // The logo view starts hidden in the layout and is shown only when AppEdition.isET() is
        // true.
        if (AppEdition.isET()) {
            findViewById(R.id.logo_order_confirm).setVisibility(View.VISIBLE);
        }

        shippingTitleView = findViewById(R.id.orderconfirm_shipping_title);
        shippingInfoView = findViewById(R.id.order_summary_shippinginfo);

        // If a font fails to load, the typeface stays null and the null checks below leave the
        // default font in place.
        this.regularTypeface = RawFontLoader.getInstance().getTypeface(R.raw.roboto_regular, true);
        this.mediumTypeface = RawFontLoader.getInstance().getTypeface(R.raw.roboto_medium, true);

        TextView orderIdView = (TextView) findViewById(R.id.lblOrderID);
        // The same null-safe pattern is applied to each header and total label below.
        if (!(orderIdView == null || this.mediumTypeface == null)) {
            orderIdView.setTypeface(this.mediumTypeface);
        }
        TextView orderDateView = (TextView) findViewById(R.id.lblOrderDate);
        if (!(orderDateView == null || this.mediumTypeface == null)) {
            orderDateView.setTypeface(this.mediumTypeface);
        }
        TextView thankYouView = (TextView) findViewById(R.id.order_confirme_thankyou);
        if (!(thankYouView == null || this.mediumTypeface == null)) {
            thankYouView.setTypeface(this.mediumTypeface);
        }
        TextView grandTotalTitleView = (TextView) findViewById(R.id.orderconfirm_grandtotal_title);
        if (!(grandTotalTitleView == null || this.mediumTypeface == null)) {
            grandTotalTitleView.setTypeface(this.mediumTypeface);
        }
        TextView grandTotalView = (TextView) findViewById(R.id.orderconfirm_lblGrandtotal);
        if (!(grandTotalView == null || this.mediumTypeface == null)) {
            grandTotalView.setTypeface(this.mediumTypeface);
        }
        // The tax row starts hidden. Only showOrderTotals shows it again, for US orders with a
        // nonzero tax.
        this.taxLayout = (LinearLayout) findViewById(R.id.lblTaxLinearLayout);
        this.taxLayout.setVisibility(View.GONE);
        this.taxView = (TextView) findViewById(R.id.orderconfirm_lblTax);
        // The paid and additional-pay rows only apply to self-service orders, which are recognized
        // by a cart order id.
        if (SelfServiceOrderHelper.getInstance().hasCartOrderId()) {
            findViewById(R.id.ll_paid).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_additional_pay).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_paid).setVisibility(View.GONE);
            findViewById(R.id.ll_additional_pay).setVisibility(View.GONE);
        }
        TextView emailView = (TextView) findViewById(R.id.order_summary_email);
        // The email line is hidden for self-service orders. Otherwise it is resized to textSizeSp.
        if (SelfServiceOrderHelper.getInstance().hasCartOrderId()) {
            emailView.setVisibility(View.GONE);
        } else if (emailView != null) {
            emailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSizeSp);
        }
        this.startedByHolidayCard = intent.getBooleanExtra("isStartByHolidayCard", false);
        // A holiday-card flow always shows this screen as page 2 of 2, which overrides the title
        // set above.
        if (this.startedByHolidayCard) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(String.format(RegionHelper.getString(R.string.TXT_HC_CONFIRM_TITLE), new Object[]{Integer.valueOf(2), Integer.valueOf(2)}));
        }
        // Server path: rendering happens in the callback, and the return below skips the
        // intent-based setup.
        if (!TextUtils.isEmpty(this.orderId)) {
            showProgressDialog();
            ServerApi.getsInstance().getOrder(this.orderId, new ServerApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    hideProgressDialog();
                    OrderConfirmActivity.this.orderInfoObject = json;
                    OrderConfirmActivity.this.orderJson = json;
                    OrderConfirmActivity.this.orderSummary = (CartOrderInfo) intent.getSerializableExtra("OrderSummary");
                    showOrderDetails(OrderConfirmActivity.this.orderInfoObject);
                    setupDiscoveryLinks();
                    showOrderTotals();
                }

                @Override
                public void onError(JSONObject json) {
                    hideProgressDialog();
                    // Shows the server message field as a short toast. The screen stays open with
                    // nothing filled in.
                    ToastMessage.makeText(OrderConfirmActivity.this, json.optString(HttpHelper.KEY_MESSAGE), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // Single-order path: the summary and the raw order JSON come from intent extras.
        if (orderList == null || orderList.size() <= 1) {
            this.orderSummary = (CartOrderInfo) intent.getSerializableExtra("OrderSummary");
            // Without a summary showOrderTotals has nothing to draw, so the screen closes.
            if (this.orderSummary == null) {
                finish();
                return;
            }
            String stringExtra = getIntent().getStringExtra("orderInfo");
            this.payMethod = getIntent().getStringExtra("PayMethod");
            // If the "orderInfo" extra is missing or malformed, orderJson and orderInfoObject stay
            // null. showOrderDetails then only logs the failure, and loadAppLinks ignores the
            // null.
            try {
                this.orderJson = new JSONObject(stringExtra);
                this.orderInfoObject = this.orderJson.getJSONObject("orderInfo");
                this.shippingMethod = this.orderInfoObject.optString("shippingMethod");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (this.pageIndex >= orderList.size()) {
            finish();
            return;
        } else {
            // Multi-order path: the entry at pageIndex provides both the summary and the order
            // JSON string.
            Cart.OrderEntry orderEntry = orderList.get(this.pageIndex);
            this.orderSummary = orderEntry.getShoppingCartItem();
            if (this.orderSummary == null) {
                finish();
                return;
            }
            // Later pages can go back to earlier ones, so the up button is shown.
            if (this.pageIndex > 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // The string returned by getOrderId is parsed as the order JSON, which must have an
            // "orderInfo" child.
            String orderJsonText = orderEntry.getOrderId();
            this.payMethod = orderEntry.getOrderId();
            try {
                this.orderJson = new JSONObject(orderJsonText);
                this.orderInfoObject = this.orderJson.getJSONObject("orderInfo");
                this.shippingMethod = this.orderInfoObject.optString("shippingMethod");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // Looked up only in the intent paths. addLineItem makes it visible when it is present.
        this.cartHeaderPriceView = (TextView) findViewById(R.id.cart_header_price);
        showOrderDetails(this.orderInfoObject);
        showOrderTotals();
        setupDiscoveryLinks();
        // Recorded after the first render so that other code can see an order summary has been
        // shown.
        AppPreferences.instance().putBoolean("hasCachedOrderSummaryShown", true);
    }

    /**
     * Discovery links are skipped when AppEdition.isET() is true. Links are loaded before the zone
     * is built because setupDiscoveryZone relies on them.
     */
    private void setupDiscoveryLinks() {
        if (!AppEdition.isET()) {
            loadAppLinks(this.orderJson);
            setupDiscoveryZone();
        }
    }

    /**
     * Reads five top-level link keys, each defaulting to an empty string. The holder is cleared
     * first so each call starts only from the given object. A null object leaves the holder
     * unchanged.
     */
    private void loadAppLinks(JSONObject orderInfo) {
        if(orderInfo != null) {

            this.discoveryZone.clear();

            this.discoveryZone.setLink(OrderSummaryLinks.ProductType.FC, orderInfo.optString("fclink", ""));
            this.discoveryZone.setLink(OrderSummaryLinks.ProductType.PB, orderInfo.optString("pblink", ""));
            this.discoveryZone.setLink(OrderSummaryLinks.ProductType.FP, orderInfo.optString("fplink", ""));
            this.discoveryZone.setLink(OrderSummaryLinks.ProductType.INK, orderInfo.optString("inklink", ""));
            this.discoveryZone.setLink(OrderSummaryLinks.ProductType.GIFT, orderInfo.optString("giftlink", ""));
        }
    }

    /**
     * Returns without inflating the stub when no link exists, so the button fields stay null and
     * no view event is tracked.
     */
    private void setupDiscoveryZone() {
        if(!discoveryZone.hasAnyLink()){
            return ;
        }

        // The tracking event uses the orderID of the "orderInfo" child and is skipped when that
        // child is absent.
        JSONObject orderObject = this.orderJson.optJSONObject("orderInfo");

        if (null != orderObject) {
            ServerApi.getsInstance().trackMarketEventWithOrder("enter_screen", "pt_order_summary_discovery_zone", orderObject.optString("orderID"), null);
        }

        // A ViewStub can be inflated only once, so this method must run at most once per layout.
        ViewStub stub = (ViewStub) findViewById(R.id.stub);
        stub.inflate();

        // The buttons are found only after inflation because they live in the stub's layout.
        fcButton = findViewById(R.id.AppCompatImageView_fc);
        fpButton = findViewById(R.id.AppCompatImageView_fp);
        photoBookButton = findViewById(R.id.AppCompatImageView_pb);
        inkButton = findViewById(R.id.AppCompatImageView_ink);
        giftButton = findViewById(R.id.AppCompatImageView_gift);
        View leftMargin = findViewById(R.id.appview_left_margin);
        View rightMargin = findViewById(R.id.appview_right_margin);

        fcButton.setOnClickListener(this);
        fpButton.setOnClickListener(this);
        photoBookButton.setOnClickListener(this);
        inkButton.setOnClickListener(this);
        giftButton.setOnClickListener(this);

        // Each button is shown only when its product has a link in the holder.
        boolean hasFc = this.discoveryZone.hasLink(OrderSummaryLinks.ProductType.FC);
        boolean hasFp = this.discoveryZone.hasLink(OrderSummaryLinks.ProductType.FP);
        boolean hasPb = this.discoveryZone.hasLink(OrderSummaryLinks.ProductType.PB);
        boolean hasInk = this.discoveryZone.hasLink(OrderSummaryLinks.ProductType.INK);
        boolean hasGift = this.discoveryZone.hasLink(OrderSummaryLinks.ProductType.GIFT);

        fcButton.setVisibility(hasFc ? View.VISIBLE : View.GONE);
        fpButton.setVisibility(hasFp ? View.VISIBLE : View.GONE);
        photoBookButton.setVisibility(hasPb?View.VISIBLE:View.GONE);
        inkButton.setVisibility(hasInk ? View.VISIBLE : View.GONE);
        giftButton.setVisibility(hasGift ? View.VISIBLE:View.GONE);

        // For example, links for FC and INK give a count of 2, which turns the side margins on.
        int appCount = (hasFc?1:0)+(hasFp?1:0)+(hasPb?1:0)+(hasInk?1:0)+(hasGift?1:0);

        // Side margins are shown only for two or three visible buttons. With 1, 4 or 5 buttons
        // they are hidden.
        boolean showMargin = (2==appCount || 3==appCount);

        leftMargin.setVisibility(showMargin?View.VISIBLE:View.GONE);
        rightMargin.setVisibility(showMargin?View.VISIBLE:View.GONE);
    }

    /**
     * Inflates one cart row, appends it to the detail list and fills its count, size title, price
     * and amount views. The price view shows the plain price text, the struck regular price alone,
     * or the struck regular price followed by the price text.
     */
    private void addLineItem(int quantity, String title, String sizeTitle, float regularPrice, String priceText, String amountText, boolean strikeThrough) {
        LinearLayout detailList = (LinearLayout) findViewById(R.id.orderconfirm_datail_list);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService("layout_inflater");
        if (!assertionsDisabled && layoutInflater == null) {
            throw new AssertionError();
        }
        // Inflated with no parent and then added to the list, so the list supplies LinearLayout
        // params. The cast below only works after addView.
        LinearLayout itemLayout = (LinearLayout) layoutInflater.inflate(R.layout.common_cart_item_linearlayout, null);
        detailList.addView(itemLayout);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemLayout.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // The 15dp side margins are converted by hand, for example a density of 2.0 gives 30
        // pixels.
        layoutParams.leftMargin = (int) (15.0f * displayMetrics.density);
        layoutParams.rightMargin = (int) (15.0f * displayMetrics.density);
        itemLayout.setLayoutParams(layoutParams);
        TextView countView = (TextView) itemLayout.findViewById(R.id.lbCommonCount);
        if (countView != null) {
            countView.setText(String.valueOf(quantity));
        }
        TextView sizeTitleView = (TextView) itemLayout.findViewById(R.id.lblCommonSizeTitle);
        if (sizeTitleView != null) {
            // Newlines are flattened so a multi-line caption fits on one row. A null sizeTitle
            // would throw here.
            sizeTitleView.setText(sizeTitle.replace("\n", " "));
        }
        TextView priceView = (TextView) itemLayout.findViewById(R.id.lblCommonPrice);
        if (priceView != null) {
            // The column header price becomes visible once any row has a price view.
            if (this.cartHeaderPriceView != null) {
                this.cartHeaderPriceView.setVisibility(View.VISIBLE);
            }
            // With AppEdition.isET() true, or a regular price of 0.01 or less, only priceText is
            // shown, colored red when it matches the localized FREE string.
            if (AppEdition.isET() || ((double) regularPrice) <= 0.01d) {
                priceView.setText(priceText);
                if (priceText.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                    priceView.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
                }
            } else {
                String regionPrice = RegionHelper.getRegionPrice(regularPrice);
                // When the real price is hidden, the row shows only the struck regular price, and
                // priceText is not shown.
                if (strikeThrough) {
                    SpannableString spannableString = new SpannableString(regionPrice);
                    // The span covers the whole regular price.
                    spannableString.setSpan(new StrikethroughSpan(), 0, regionPrice.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    priceView.setText(spannableString);
                } else if (TextUtils.equals(regionPrice, priceText) && priceText.compareToIgnoreCase(getResources().getString(R.string.strFREE)) != 0) {
                    priceView.setText(priceText);
                } else {
                    // For example, with a region price of "9.99" and a price text of "7.99", the
                    // text is "9.99 7.99" and the strikethrough covers characters 0 to 4.
                    SpannableString spannableString2 = new SpannableString(regionPrice + " " + priceText);
                    spannableString2.setSpan(new StrikethroughSpan(), 0, regionPrice.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    if (priceText.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                        // The red span starts after the separating space, so only the discounted
                        // part turns red.
                        spannableString2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.shopping_cart_red_text)), regionPrice.length() + 1, spannableString2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    priceView.setText(spannableString2);
                }
            }
        }
        TextView amountView = (TextView) itemLayout.findViewById(R.id.lblCommonAmount);
        if (amountView != null) {
            amountView.setText(amountText);
            // The amount turns red when the price text, not the amount text, is the FREE string.
            if (priceText.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                amountView.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
            }
        }
    }

    /**
     * Sets payMethod from the payment keys, fills the date and order number labels, and merges the
     * pay response into orderSummary. Any exception, including a null orderObject, is reported
     * through AppLogger and skips the remaining steps.
     */
    private void showOrderDetails(JSONObject orderObject) {
        try {
            JSONObject payments = orderObject.optJSONObject("payments");
            if (payments != null) {
                // The checks run in a fixed order and later keys overwrite earlier ones, so "gw"
                // takes precedence over every other key and "cc" over none.
                if (!payments.isNull("cc")) {
                    // getJSONObject throws when "cc" is not a JSON object, which ends the method
                    // before the labels and the merge run.
                    payments.getJSONObject("cc");
                    this.payMethod = "cc";
                }
                if (!payments.isNull("paypal")) {
                    this.payMethod = "paypal";
                }
                if (!payments.isNull("KlarnaAuth")) {
                    this.payMethod = "KlarnaAuth";
                }
                if (!payments.isNull("elv")) {
                    this.payMethod = "elv";
                }
                if (!payments.isNull("cab")) {
                    this.payMethod = "cab";
                }
                if (!payments.isNull("gw")) {
                    payments.getJSONObject("gw");
                    this.payMethod = "gw";
                }
            }
            // The date label keeps its layout text when the key is missing or null.
            if (!orderObject.isNull(dateOrderedKey)) {
                this.orderDate = orderObject.getString(dateOrderedKey);
                ((TextView) findViewById(R.id.lblOrderDate)).setText(this.orderDate);
            }
            // getString throws when orderID is absent, so the merge below then never runs.
            String string = orderObject.getString("orderID");
            ((TextView) findViewById(R.id.lblOrderID)).setText(String.format(RegionHelper.getString(R.string.strOrderSummaryFmt), new Object[]{string}));
            // Runs last so the summary is updated only after the header fields were read.
            CartOrderInfo.convertPayResponseToOrderInfo(orderObject, this.orderSummary);
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Adds the line-item rows and the panels that depend on them, then fills subtotal, shipping,
     * tax, discount, grand total and the promo texts, and schedules the promo overlay. A null
     * orderSummary would throw at the first line, outside the try.
     */
    private void showOrderTotals() {
        // A null item list skips the rows and the item-dependent panels, but the totals below are
        // still filled.
        if (this.orderSummary.items != null) {
            boolean allPcu = true;
            boolean hasPCU = false;
            for (int i = 0; i < this.orderSummary.items.size(); i++) {
                CartOrderItem cartLineItem = this.orderSummary.items.get(i);
                // A discount price or amount of 0.001 or less is shown as FREE. The caption is
                // used as the size title, and hideRealPrice selects strikethrough-only display.
                addLineItem(cartLineItem.qty, cartLineItem.caption, cartLineItem.caption, cartLineItem.price, cartLineItem.discountPrice <= 0.001f ? getResources().getString(R.string.strFREE) : RegionHelper.getRegionPrice(cartLineItem.discountPrice), cartLineItem.discountAmount <= 0.001f ? getResources().getString(R.string.strFREE) : RegionHelper.getRegionPrice(cartLineItem.discountAmount), cartLineItem.hideRealPrice);
                // hasPCU becomes true for any upsold item, and allPcu becomes false for any item
                // that is not upsold. For example, items marked upsold and not upsold give true
                // and false.
                if (cartLineItem.upsold) {
                    hasPCU = true;
                }
                if (!cartLineItem.upsold) {
                    allPcu = false;
                }
            }
            this.allItemsPcu = allPcu;
            // The PCU info line is shown only in the US and only when at least one item was
            // upsold.
            if (hasPCU && RegionHelper.isUS()) {
                TextView textView = (TextView) findViewById(R.id.orderconfirm_PCU_info);
                if (!(textView == null || this.regularTypeface == null)) {
                    textView.setTypeface(this.regularTypeface);
                }
                textView.setVisibility(View.VISIBLE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textSizeSp);
            }
            // Self-service orders show what was already paid and the new total. A negative total
            // is labelled as a refund, anything else as an additional payment.
            if (SelfServiceOrderHelper.getInstance().hasCartOrderId()) {
                ((TextView) findViewById(R.id.lblGrandPaid)).setText(RegionHelper.getRegionPrice(this.orderSummary.pssCustomerPaid));
                ((TextView) findViewById(R.id.lblGrandAdditionalPay)).setText(RegionHelper.getRegionPrice(this.orderSummary.total));
                ((TextView) findViewById(R.id.tv_addition_pay)).setText(getString(this.orderSummary.total < 0.0f ? R.string.strRefundPay : R.string.strAdditionalPay));
            }

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.order_confirme_sendcopy_group);
            // Copying the order is offered only when at least one item was not upsold.
            if (!this.allItemsPcu) {
                if (linearLayout != null) {
                    linearLayout.setVisibility(View.VISIBLE);
                }
                Button button = (Button) findViewById(R.id.order_confirme_command_sendcopy);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            OrderConfirmActivity.this.showSendCopyDialog();
                        }
                    });
                }
            } else if (linearLayout != null) {
                linearLayout.setVisibility(View.GONE);
            }
            // The mug panel starts hidden. For a deeplink upsell source it replaces both the
            // send-copy group and the PCU line.
            LinearLayout mugLayout = (LinearLayout) findViewById(R.id.layout_mug);
            mugLayout.setVisibility(View.GONE);
            //Upsell Mug
            if (UpsellManager.UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellSource())) {
                if (linearLayout != null) {
                    linearLayout.setVisibility(View.GONE);
                }

                mugLayout.setVisibility(View.VISIBLE);
                TextView textView = (TextView) findViewById(R.id.orderconfirm_PCU_info);
                textView.setVisibility(View.GONE);

                LinearLayout mugInfoLayout = (LinearLayout) findViewById(R.id.layout_mug_info);
                // The notice block is shown only when the account has free items left.
                if (Account.getFreeCount() > 0) {
                    mugInfoLayout.setVisibility(View.VISIBLE);
                    TextView line3 = (TextView) findViewById(R.id.text_line_3);
                    LinearLayout line2 = (LinearLayout) findViewById(R.id.layout_text_2);
                    TextView line22 = (TextView) findViewById(R.id.text_line_2_2);
                    TextView line21 = (TextView) findViewById(R.id.text_line_2_1);
                    TextView line23 = (TextView) findViewById(R.id.text_line_2_3);
                    TextView line1 = (TextView) findViewById(R.id.text_line_1);

                    // "%@" is replaced with the account first name and "%d" with the free count.
                    // The texts keep their layout values when no notice JSON is available.
                    if (DeveloperPreferences.getmMugConfirmNoticeTexts() != null) {
                        line1.setText(DeveloperPreferences.getmMugConfirmNoticeTexts().optString("mug_confirm_notice_line1").replace("%@", Account.getAccountFirstName()));
                        line21.setText(DeveloperPreferences.getmMugConfirmNoticeTexts().optString("mug_confirm_notice_line2_part1"));
                        // A count of exactly 1 uses the singular key, and any other count uses the
                        // "_s" key.
                        if (Account.getFreeCount() == 1) {
                            line22.setText(DeveloperPreferences.getmMugConfirmNoticeTexts().optString("mug_confirm_notice_line2_part2").replace("%d", String.valueOf(Account.getFreeCount())));
                        } else {
                            line22.setText(DeveloperPreferences.getmMugConfirmNoticeTexts().optString("mug_confirm_notice_line2_part2_s").replace("%d", String.valueOf(Account.getFreeCount())));
                        }
                        line23.setText(DeveloperPreferences.getmMugConfirmNoticeTexts().optString("mug_confirm_notice_line2_part3"));
                        line3.setText(DeveloperPreferences.getmMugConfirmNoticeTexts().optString("mug_confirm_notice_line3"));
                    }
                } else {
                    mugInfoLayout.setVisibility(View.GONE);
                }
                // The order-prints button ends the order flow the same way the home menu item
                // does.
                AppCompatButton button = (AppCompatButton) findViewById(R.id.button_order_prints);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishOrderFlow(true);
                    }
                });
            }
        }
        // Everything below runs in one try block, so an exception such as a missing view is only
        // printed and skips the later steps.
        try {
            // A subtotal of 0.001 or less shows the FREE string in red. Otherwise the label copies
            // the subtotal title's colors, so a reused red color does not stay.
            if (this.orderSummary.subtotalWithoutCode <= 0.001f) {
                ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(R.string.free);
                ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.shopping_cart_red_text));
            } else {
                ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(RegionHelper.getRegionPrice(this.orderSummary.subtotalWithoutCode));
                ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(((TextView)findViewById(R.id.orderconfirm_lblSubtotal_title)).getTextColors());
            }

            // The shipping label uses the same FREE threshold and color rule as the subtotal.
            if (this.orderSummary.shipping <= 0.001f) {
                setTextById(R.id.orderconfirm_lblShipping, getResources().getString(R.string.free));
                ((TextView) findViewById(R.id.orderconfirm_lblShipping)).setTextColor(ContextCompat.getColor(this, R.color.shopping_cart_red_text));
            } else {
                setTextById(R.id.orderconfirm_lblShipping, RegionHelper.getRegionPrice(this.orderSummary.shipping));
                ((TextView) findViewById(R.id.orderconfirm_lblShipping)).setTextColor(((TextView)findViewById(R.id.orderconfirm_lblSubtotal_title)).getTextColors());
            }

            // Picks the only-PCU thank-you template or the standard shipping template. Both take
            // the minimum and maximum days as arguments.
            int countryCode = allItemsPcu ? R.string.TXT_THANK_YOU_MSG_ONLYPCU : R.string.order_summary_stand_ship_info;
            // When the summary names a shipping option, its own name and day range are used and
            // the payment-method overrides below are skipped.
            if (!TextUtils.isEmpty(this.orderSummary.shippingInfo.name)) {
                shippingTitleView.setText(this.orderSummary.shippingInfo.name);

                String strArriveDays = String.format(getResources().getString(R.string.arrive_days), Integer.valueOf(this.orderSummary.shippingInfo.minDays), Integer.valueOf(this.orderSummary.shippingInfo.maxDays));
                setTextById(R.id.orderconfirm_txtUpgrade, this.orderSummary.shippingText);
                String shippingInfo;
                // A non-empty completion message from the order replaces the formatted shipping
                // text in every branch.
                if(!TextUtils.isEmpty(this.orderSummary.orderCompleteMessage)) {
                    shippingInfo = this.orderSummary.orderCompleteMessage;
                }else{
                    shippingInfo = String.format(getResources().getString(countryCode), Integer.valueOf(this.orderSummary.shippingInfo.minDays), Integer.valueOf(this.orderSummary.shippingInfo.maxDays));
                }
                shippingInfoView.setText(shippingInfo);

            } else {
                // Without a summary shipping name, the day range comes from developer preferences.
                // A null method means standard, a case-insensitive match with Cart.expressShipping
                // means expedited, and any other value means standard.
                if (this.shippingMethod == null) {
                    shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));
                    String strArriveDays = String.format(getResources().getString(R.string.arrive_days), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMin)), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMax)));
                    setTextById(R.id.orderconfirm_txtUpgrade, this.orderSummary.shippingText);
                    String shippingInfo = String.format(getResources().getString(countryCode), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMin)), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMax)));
                    shippingInfoView.setText(TextUtils.isEmpty(orderSummary.orderCompleteMessage) ? shippingInfo : orderSummary.orderCompleteMessage);
                } else if (this.shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                    shippingTitleView.setText(getResources().getString(R.string.strExpeditedShipping));
                    String strArriveDays = String.format(getResources().getString(R.string.arrive_days), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMin)), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMax)));
                    setTextById(R.id.orderconfirm_txtUpgrade, this.orderSummary.shippingText);
                    String shippingInfo = String.format(getResources().getString(countryCode), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMin)), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMax)));
                    shippingInfoView.setText(TextUtils.isEmpty(orderSummary.orderCompleteMessage)?shippingInfo:orderSummary.orderCompleteMessage);
                } else {
                    shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));
                    String strArriveDays = String.format(getResources().getString(R.string.arrive_days), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMin)), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMax)));
                    setTextById(R.id.orderconfirm_txtUpgrade, this.orderSummary.shippingText);
                    String shippingInfo = String.format(getResources().getString(countryCode), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMin)), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMax)));
                    shippingInfoView.setText(TextUtils.isEmpty(orderSummary.orderCompleteMessage)?shippingInfo:orderSummary.orderCompleteMessage);
                }

                // For "elv" payments the text is rebuilt with the ELV day ranges and the ELV
                // template, whatever countryCode chose.
                if ("elv".equalsIgnoreCase(this.payMethod)) {
                    if (this.shippingMethod == null) {
                        shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));

                        String strArriveDays = String.format(getResources().getString(R.string.arrive_days), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMin)), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMax)));
                        setTextById(R.id.orderconfirm_txtUpgrade, this.orderSummary.shippingText);
                        String shippingInfo = String.format(getResources().getString(R.string.order_summary_elv_info), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMin)), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMax)));
                        // An ELV extra-day setting above zero appends a sentence with that number
                        // of extra days.
                        if (DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExtraDay) > 0) {
                            shippingInfo = shippingInfo + String.format(getResources().getString(R.string.order_summary_elv_extra_info), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExtraDay)));
                        }
                        shippingInfoView.setText(TextUtils.isEmpty(orderSummary.orderCompleteMessage)?shippingInfo:orderSummary.orderCompleteMessage);
                    } else if (this.shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                        shippingTitleView.setText(getResources().getString(R.string.strExpeditedShipping));
                        String strArriveDays = String.format(getResources().getString(R.string.arrive_days), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExpMin)), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExpMax)));
                        setTextById(R.id.orderconfirm_txtUpgrade, this.orderSummary.shippingText);
                        String shippingInfo = String.format(getResources().getString(R.string.order_summary_elv_info), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExpMin)), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExpMax)));
                        if (DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExtraDay) > 0) {
                            shippingInfo = shippingInfo + String.format(getResources().getString(R.string.order_summary_elv_extra_info), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExtraDay)));
                        }
                        shippingInfoView.setText(TextUtils.isEmpty(orderSummary.orderCompleteMessage)?shippingInfo:orderSummary.orderCompleteMessage);
                    } else {
                        shippingTitleView.setText(getResources().getString(R.string.strStandardShipping));
                        String strArriveDays = String.format(getResources().getString(R.string.arrive_days), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMin)), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMax)));
                        setTextById(R.id.orderconfirm_txtUpgrade, this.orderSummary.shippingText);
                        String shippingInfo = String.format(getResources().getString(R.string.order_summary_elv_info), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMin)), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMax)));
                        if (DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExtraDay) > 0) {
                            shippingInfo = shippingInfo + String.format(getResources().getString(R.string.order_summary_elv_extra_info), Integer.valueOf(DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExtraDay)));
                        }
                        shippingInfoView.setText(TextUtils.isEmpty(orderSummary.orderCompleteMessage)?shippingInfo:orderSummary.orderCompleteMessage);
                    }
                }
            }

            // Tax is shown only in the US and only when it is not exactly 0.0f. Elsewhere the row
            // stays hidden from onCreate.
            if (RegionHelper.isUS()) {
                if (Float.compare(this.orderSummary.tax, 0.0f) == 0) {
                    this.taxLayout.setVisibility(View.GONE);
                } else {
                    this.taxLayout.setVisibility(View.VISIBLE);
                    this.taxView.setText(RegionHelper.getRegionPrice(this.orderSummary.tax));
                }
            }

            // The discount row is hidden when the code saved less than 0.001 against the total
            // without code, and always for self-service orders.
            if (this.orderSummary.totalWithoutCode - this.orderSummary.total < 0.001f || SelfServiceOrderHelper.getInstance().hasCartOrderId()) {
                findViewById(R.id.layout_discount).setVisibility(View.GONE);
            } else {
                // The shipping reduction is excluded from the saving. For example, a subtotal of
                // 20, shipping without code of 5, tax of 0, shipping of 0 and a total of 15 give
                // 25 - 15 - 5 = 5, shown as "-" plus the region price of 5.
                float discountSaved = Math.abs((this.orderSummary.subtotalWithoutCode + this.orderSummary.shippingWithoutCode + this.orderSummary.tax) - this.orderSummary.total - (this.orderSummary.shippingWithoutCode - this.orderSummary.shipping));
                if (discountSaved < 0.001f) {
                    findViewById(R.id.layout_discount).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.orderconfirm_lblDiscounttotal)).setText("-" + RegionHelper.getRegionPrice(discountSaved));
                }
            }

            // Self-service orders show newTotal as the grand total, and all other orders show
            // total.
            String regionPrice = RegionHelper.getRegionPrice(SelfServiceOrderHelper.getInstance().hasCartOrderId() ? this.orderSummary.newTotal : this.orderSummary.total);
            ((TextView) findViewById(R.id.orderconfirm_lblGrandtotal)).setText(regionPrice);
            // The cc total label is skipped for "gw" payments. Its exceptions are swallowed so a
            // layout without that view still renders the rest.
            if (this.payMethod == null || !this.payMethod.equals("gw")) {
                try {
                    ((TextView) findViewById(R.id.cc_grand_total)).setText(regionPrice);
                } catch (Exception e) {
                }
            }

            // The promo line shows the applied code, and it is hidden when there is no code.
            TextView promoCodeInfoView = (TextView) findViewById(R.id.orderconfirm_promocode_info);
            if (!TextUtils.isEmpty(this.orderSummary.promoCode) && promoCodeInfoView != null) {
                promoCodeInfoView.setText(String.format(getResources().getString(R.string.payment_promocode_info), new Object[]{this.orderSummary.promoCode}));
            } else if (promoCodeInfoView != null) {
                promoCodeInfoView.setVisibility(View.GONE);
            }

            //PO for order confirmation
            if (this.orderJson != null && this.orderJson.optJSONObject("order_confirmation_po") != null) {
                // The overlay is scheduled only for a non-empty URL that has not been shown
                // before.
                JSONObject po = this.orderJson.optJSONObject("order_confirmation_po");
                if (!TextUtils.isEmpty(po.optString("url"))) {
                    final String url = po.optString("url");
                    if (!TextUtils.isEmpty(url) && !hasSavedOrderPoUrl(url)) {
                        // Posted to a Handler on the calling thread's looper, so the overlay
                        // appears 1500 ms after rendering.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (url != null) {
                                    // The dialog loads the order's URL and cannot be cancelled,
                                    // and closing it is reported as an X-button tap.
                                    PromoOverlayDialog promoOverlayDialog = new PromoOverlayDialog(OrderConfirmActivity.this, false) {
                                        @Override
                                        protected String getUrl() {
                                            return url;
                                        }

                                        @Override
                                        protected void onDismissed() {
                                            super.onDismissed();
                                            AnalyticsTracker.subsidizedShippingOverlayXButtonTapped();
                                        }
                                    };
                                    // The listener field is set when the Runnable is constructed,
                                    // so it is already non-null when run executes.
                                    promoOverlayDialog.setOnDismissListener(onDismissListener);
                                    promoOverlayDialog.setCancelable(false);
                                    // The URL is recorded only when the dialog is actually shown.
                                    // If the activity is finishing, the overlay can still appear
                                    // on a later visit.
                                    if (!OrderConfirmActivity.this.isFinishing()) {
                                        OrderConfirmActivity.this.saveOrderPoUrl(url);
                                        AnalyticsTracker.subsidizedShippingOverlayDisplayed();
                                        promoOverlayDialog.show();
                                    }
                                }
                            }

                            DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    AnalyticsTracker.subsidizedShippingOverlayHidden();
                                }
                            };
                        }, 1500);
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Throws when the id is not found. Inside showOrderTotals the surrounding try catches this.
     */
    private void setTextById(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        try {
            super.onConfigurationChanged(configuration);
            // Failures here are only logged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        if (this.startedByHolidayCard || this.pageIndex > 0) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {

        TrackerHelper.sendTaplyticsView(this, "CreateOrder-OrderConfirm");
        TrackerHelper.sendView(this, "and_order_confirm");
        TrackerHelper.sendView(this, "com_order_confirm");

        if (this.orderInfoObject != null && this.orderInfoObject.has("warning")) {
            showWarningDialog(this.orderInfoObject.optString("warning", ""));
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.orderSummaryScreenDisplayed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.orderSummaryScreenHidden();
        AnalyticsTracker.updateUserProperty();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Cart.getInstance().getOrderList() != null && this.pageIndex + 1 < Cart.getInstance().getOrderList().size()) {
            ActivityNavigator.CommonMenuCreation(menu, R.string.TXT_NEXT, -1);
        } else {
            // The string resource id is reused as the item id, which onOptionsItemSelected checks
            // for.
            menu.add(0, R.string.navigate_home, 0, R.string.navigate_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.string.navigate_home) {
            finishOrderFlow(false);
            return true;
        }
        if (menuItem.getItemId() == R.id.navigate_next) {
            // Next opens the following order. If the list has no later entry, it leaves to the
            // home screen for a deeplink upsell source and to rewards otherwise.
            if (Cart.getInstance().getOrderList() != null && this.pageIndex + 1 < Cart.getInstance().getOrderList().size()) {
                Cart.OrderEntry orderEntry = Cart.getInstance().getOrderList().get(this.pageIndex + 1);
                // Holiday-card entries open their own confirmation screen and get the entry string
                // as "orderInfo".
                if (orderEntry.isHolidayCard()) {
                    Intent intent = new Intent(this, PTHolidayCardOrderConfirmActivity.class);
                    intent.putExtra("orderInfo", orderEntry.getOrderId());
                    intent.putExtra("INTENT_PAGE_INDEX", this.pageIndex + 1);
                    intent.addCategory("android.intent.category.DEFAULT");
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else {
                    // Other entries restart this screen with only the next page index, and
                    // onCreate reads the entry from the Cart order list.
                    Intent intent = new Intent(this, OrderConfirmActivity.class);
                    intent.putExtra("INTENT_PAGE_INDEX", this.pageIndex + 1);
                    intent.addCategory("android.intent.category.DEFAULT");
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                }
            } else {
                if (UpsellManager.UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellSource())) {
                    com.alnoro.jallator.tools.AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(), com.alnoro.jallator.tools.AnalyticsTracker.CartChangeReason.REASON_PURCHASED);
                    SelfServiceOrderHelper.getInstance().returnToHome(OrderConfirmActivity.this);
                } else {
                    RewardsManager.getInstance().openRewards(this, RewardsManager.RewardsEntryPoint.ORDER_SUMMARY, "");
                }
            }
            // Deals are reset on every Next path, after the navigation starts.
            DealsManager.getInstance().resetAll();
            return true;
        } else if (menuItem.getItemId() != android.R.id.home || (!this.startedByHolidayCard && this.pageIndex <= 0)) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            onBackPressed();
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Leaves the order flow: resets deals, updates analytics, records the cart as purchased and
     * clears the promo-URL history. It then returns to the home screen, so a new order can show
     * its overlays again.
     */
    private void finishOrderFlow(boolean isOrderPrints) {
        DealsManager.getInstance().resetAll();
        AnalyticsTracker.updateUserProperty();
        AnalyticsTracker.orderSummaryScreenDoneButtonTapped();
        com.alnoro.jallator.tools.AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(), com.alnoro.jallator.tools.AnalyticsTracker.CartChangeReason.REASON_PURCHASED);
        AppPreferences.instance().remove("orderconfirm_po_url_history");
        SelfServiceOrderHelper.getInstance().returnToHome(OrderConfirmActivity.this);
    }

    private void showSendCopyDialog() {
        // Asks whether to copy the order. Yes copies the cart and continues to shipping-address
        // selection, or to sign-in first when no account is logged in. No only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.SEND_COPY_ALERT_TITLE);
        builder.setMessage(R.string.SEND_COPY_ALERT_BODY).setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        }).setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AnalyticsTracker.orderSummaryScreenCopyButtonTapped();
                String token = Cart.getInstance().getCartGuid();
                // copyOrder runs only when the cart guid differs from the one recorded after the
                // last copy. The new guid is then stored so a repeated Yes does not copy the same
                // cart again.
                if (lastCartToken.compareToIgnoreCase(token) != 0) {
                    Cart.getInstance().copyOrder();
                    lastCartToken = Cart.getInstance().getCartGuid();
                }
                DealsManager.getInstance().resetAll();
                // Logged-in users go straight to address selection. Others sign in with a forward
                // page so they return to the shipping-address step.
                if (Account.hasLogin()) {
                    Account.getAddressBook().selectShippingAddress(OrderConfirmActivity.this);
                    return;
                }
                Intent intent = new Intent(OrderConfirmActivity.this, SigninActivity.class);
                intent.putExtra("ForwardPage", "ShippingAddressActivity");
                intent.addCategory("android.intent.category.DEFAULT");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        });
        builder.create().show();
    }

    /**
     * Shows the order warning with a single OK button. Failures while building or showing the
     * dialog are reported through AppLogger.
     */
    protected void showWarningDialog(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
            builder.setMessage(message).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()){
            case R.id.AppCompatImageView_fc:
                discoveryZone.openLink(this, OrderSummaryLinks.ProductType.FC);
                AnalyticsTracker.orderSummaryScreenAppButtonTapped("FP Cards");
                break ;
            case R.id.AppCompatImageView_fp:
                discoveryZone.openLink(this, OrderSummaryLinks.ProductType.FP);
                AnalyticsTracker.orderSummaryScreenAppButtonTapped("PhotoTiles");
                break ;
            case R.id.AppCompatImageView_gift:
                discoveryZone.openLink(this, OrderSummaryLinks.ProductType.GIFT);
                AnalyticsTracker.orderSummaryScreenAppButtonTapped("Gift");
                break ;
            case R.id.AppCompatImageView_ink:
                discoveryZone.openLink(this, OrderSummaryLinks.ProductType.INK);
                AnalyticsTracker.orderSummaryScreenAppButtonTapped("InkCards");
                break ;
            case R.id.AppCompatImageView_pb:
                discoveryZone.openLink(this, OrderSummaryLinks.ProductType.PB);
                AnalyticsTracker.orderSummaryScreenAppButtonTapped("PhotoBooks");
                break ;
            default:
                break ;
        }
    }

    /**
     * Appends a {"url": url} object to the JSON array stored under "orderconfirm_po_url_history".
     * It does not check for duplicates, because the caller checks hasSavedOrderPoUrl first. A
     * malformed stored value throws while parsing, so nothing is written.
     */
    private void saveOrderPoUrl(String url) {
        if(TextUtils.isEmpty(url)){
            ScreenLog.error(TAG, "isOrderConfirmPOExisted--->url==null!");
            return;
        }
        try {
            JSONArray historyArray = null;
            // A missing or empty stored value starts a new array.
            String historyJson = AppPreferences.instance().getString("orderconfirm_po_url_history", null);
            if(historyJson == null || historyJson.isEmpty()){
                historyArray = new JSONArray();
            }else{
                historyArray = new JSONArray(historyJson);
            }
            JSONObject objNew = new JSONObject();
            objNew.put("url", url);
            historyArray.put(objNew);
            AppPreferences.instance().putString("orderconfirm_po_url_history", historyArray.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a stored entry's URL equals the given URL, ignoring case. An empty
     * URL, empty history or unparsable history all give false.
     */
    private boolean hasSavedOrderPoUrl(String url){
        if(TextUtils.isEmpty(url)){
            ScreenLog.error(TAG, "isOrderConfirmPOExisted--->url==null!");
            return false;
        }
        try {
            JSONArray urlsArray = null;
            String historyJson = AppPreferences.instance().getString("orderconfirm_po_url_history", null);
            if(historyJson == null || historyJson.isEmpty()){
                return false;
            }else{
                urlsArray = new JSONArray(historyJson);
            }
            JSONObject historyObj;
            String urlObj;
            for(int i = 0; i < urlsArray.length(); i++){
                // An array element that is not an object makes this cast throw, and the catch then
                // returns false.
                historyObj = (JSONObject) urlsArray.opt(i);
                if(historyObj != null){
                    urlObj = historyObj.optString("url");
                    if(!TextUtils.isEmpty(urlObj) && urlObj.equalsIgnoreCase(url)){
                        return true;
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reuses an existing dialog and shows it with the processing title and message.
     */
    private void showProgressDialog(){
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(R.string.TXT_PAYMENT_PROCESSING);
        progressDialog.setMessage(RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        progressDialog.show();
    }
    /**
     * While the activity is finishing the dialog is left as it is. Otherwise it is dismissed and
     * the field is cleared so the next show creates a new one.
     */
    private void hideProgressDialog(){
        if(isFinishing()){
            return ;
        }
        progressDialog.dismiss();
        progressDialog = null;
    }
}
