/*
 * Shows one placed order fetched from the server: its line items, subtotal, shipping, tax,
 * discount, grand total, voucher and gift card deductions, payment methods and shipment tracking
 * buttons. onCreate reads the order id from the intent and calls loadOrder, which shows a progress
 * dialog and asks ServerApi for the order. On success the callback keeps the raw JSON in
 * orderJson, copies values into orderInfo and the scalar fields through applyOrderResponse, then
 * renders everything with refreshViews. refreshViews also runs from onResume, so it must be safe
 * to repeat: item rows and track buttons are reused by index rather than added again, while
 * payment rows are cleared and rebuilt. When opened with an orderIndex into the list returned by
 * Cart.popFlaggedOrder, the action bar offers Next or Done to step through those orders one
 * activity per order.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.analytics.RawFontLoader;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.WebViewActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderItem;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderSummaryActivity extends FBYActivity implements
        AlbumPhotoLoader.Callback2 {
    static private final String TAG7 = "OrderSummaryActivity";

    private Context context = null;

    private ProgressDialog progressDialog = null;

    /**
     * Every delivery number from a "deliveryNos" array, in response order; refreshViews creates
     * one track button per entry when there is more than one.
     */
    private List<String> deliveryNos = new ArrayList<String>();
    /**
     * The single delivery number used by the main track button: set from "deliveryNo", or from
     * "deliveryNos" only when that array has exactly one entry.
     */
    private String deliveryNo;

    /**
     * Order fields copied from the response in applyOrderResponse; they stay empty until a
     * successful load, and refreshViews shows them as they are.
     */
    private String orderId = "";
    private String dateOrdered = "";
    private String shipMethod = "";
    private String promoCode = "";
    private Button trackShipmentButton = null;
    private LinearLayout deliverButtonLayout = null;
    /**
     * Dynamic track buttons already added to deliver_bt_linearlayout; its size lets refreshViews
     * skip buttons made on an earlier pass.
     */
    private List<Button> trackButtons = new ArrayList<>();

    private boolean isLoading = false;
    /**
     * True only when orderState contains "Shipped" and there is at least one delivery number;
     * refreshViews shows tracking UI only when this holds.
     */
    private boolean isShipped = false;
    protected TextView priceHeaderView;

    private Typeface robotoTypeface = null;

    private final List<SizeCatalog.SizeDescription> controllerItems = SizeCatalog.sharedController().getAllSizes();
    /**
     * Item row views, indexed like orderInfo.items, so a second refreshViews rebinds row i instead
     * of inflating a duplicate.
     */
    private List<LinearLayout> itemLayouts = new ArrayList<LinearLayout>();

    private AsyncTask<String, Void, Void> loadOrderTask = null;

    private TextView orderStateView = null;

    /**
     * Filled from the server response and read by refreshViews; its enabled flag is set here to
     * mean every item is cancelled.
     */
    private CartOrderInfo orderInfo = new CartOrderInfo();
    private String orderState;
    /**
     * Deducted payment amounts parsed from the response; refreshViews shows a row for each only
     * when it exceeds 0.001.
     */
    private float voucherAmount = 0;
    private float giftCardAmount = 0;
    private String googleWalletAccount;
    private String googleWalletDescription;
    private float googleWalletAmount;
    private boolean hasVoucherFlag = false;
    private boolean hasGiftCardFlag = false;
    private boolean hasDiscountFlag = false;
    private LinkedList<Cart.OrderEntry> cartItems;
    private boolean reorderOnBack = false;
    private String ccLast4;//last4

    /**
     * Position of this order in cartItems, or -1 when the activity was opened for a single order
     * outside that sequence; it drives the title and the Next/Done action.
     */
    private int orderIndex = -1;
    private boolean fromSelfService = false;
    private LinearLayout taxLayout = null;
    private TextView taxView = null;
    /**
     * Set from the HIDE_TRACK_BTN extra; once true, refreshViews never shows any tracking buttons
     * even for a shipped order.
     */
    private boolean hideTrackButton = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_ordersummary);
            ActivityNavigator.CommonSetActionbarIcon(this);
            ActionBar ac = getSupportActionBar();
            if (ac != null) {
                ac.setDisplayHomeAsUpEnabled(true);
            }

            // The extra is required; without an order id there is nothing to load, so the activity
            // closes immediately.
            final String orderId = getIntent().getStringExtra("orderId");
            if (TextUtils.isEmpty(orderId)) {
                finish();
                return;
            }

            orderIndex = getIntent().getIntExtra("orderIndex", -1);
            fromSelfService = getIntent().getBooleanExtra("fromSelfService", false);

            showNotificationDialog(getIntent());

            // The order list is loaded before popFlaggedOrder so the sequence of orders being
            // confirmed is known; the title then reads like "order 2 of 3" when there are several,
            // using orderIndex + 1 for a 1-based count.
            Cart.getInstance().loadOrderList();
            cartItems = Cart.getInstance().popFlaggedOrder();
            if (orderIndex >= 0 && cartItems != null && cartItems.size() > 1) {
                setTitle(String.format(RegionHelper.getString(R.string.TXT_HC_CONFIRM_TITLE), orderIndex + 1, cartItems.size()));
            } else if (orderIndex >= 0 && cartItems != null && cartItems.size() == 1) {
                setTitle(RegionHelper.getString(R.string.title_activity_orderconfirm));
            }

            orderStateView = (TextView) findViewById(R.id.tv_order_state);

            // context must be set before loadOrder, because loadOrder builds its ProgressDialog
            // from this.context.
            context = this;

            loadOrder(orderId);

            deliverButtonLayout = findViewById(R.id.deliver_bt_linearlayout);

            trackShipmentButton = (Button) findViewById(R.id.track_shipment_btn);
            if (trackShipmentButton != null) {
                trackShipmentButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // OrderSummaryActivity.this.orderId is the id returned by the server, not
                        // the local orderId from the intent that shadows it in onCreate.
                        String strUrl = ServerUrls.getTrackShipmentUrl(deliveryNo, OrderSummaryActivity.this.orderId);
                        Intent intent = new Intent(context, WebViewActivity.class);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        Bundle bundle = new Bundle();
                        bundle.putString("WebData", strUrl);
                        bundle.putString("Title", RegionHelper.getString(R.string.TXT_TRACK_SHIPMENT));
                        bundle.putBoolean("DoneActionBar", false);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right,
                                R.anim.no_animation);
                    }
                });
            }
            // Tracking UI starts hidden; refreshViews makes it visible only once the loaded order
            // turns out to be shipped.
            deliverButtonLayout.setVisibility(View.GONE);

            robotoTypeface = RawFontLoader.getInstance().getTypeface(R.raw.roboto_medium, true);

            TextView lblOrderID = (TextView) findViewById(R.id.lblOrderID);
            if (null != lblOrderID && null != robotoTypeface) {
                lblOrderID.setTypeface(robotoTypeface);
            }

            // Hiding the button here and recording hideTrackButton keeps refreshViews from showing
            // it again later.
            if (null != getIntent() && getIntent().getBooleanExtra("HIDE_TRACK_BTN", false)) {
                trackShipmentButton.setVisibility(View.GONE);
                hideTrackButton = true;
            }

            taxLayout = (LinearLayout) findViewById(R.id.lblTaxLinearLayout);
            // Tax starts hidden; refreshViews shows it only for the US region with a non-zero tax.
            taxLayout.setVisibility(View.GONE);
            taxView = findViewById(R.id.lblTax);

            priceHeaderView = findViewById(R.id.cart_header_price);
            AppPreferences.instance().putBoolean("hasCachedOrderSummaryShown", true);

        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        TrackerHelper.sendTaplyticsView(context,
                "Account-OrderSummary");
        try {
            // Runs before the order response arrives as well as after it, so it renders whatever
            // orderInfo holds at the time; the wheel spinners are then hidden with INVISIBLE,
            // which keeps their layout space.
            refreshViews();
            setWheelsVisible(false);
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            if (loadOrderTask != null) {
                loadOrderTask.cancel(true);
            }
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }

        super.onDestroy();
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // Action bar functions
    // ////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No action is added for a stand-alone order or a one-order sequence; for three orders,
        // indexes 0 and 1 get Next and index 2 gets Done.
        if (orderIndex >= 0 && cartItems != null) {

            if (orderIndex < cartItems.size() - 1) {
                ActivityNavigator.CommonMenuCreation(menu, R.string.TXT_NEXT, -1);
            } else if (cartItems.size() > 1) {
                ActivityNavigator.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
            }

        }

        return super.onCreateOptionsMenu(menu);
    }

    // handle menu item click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            // Going back from the first order of a sequence discards the popped order list.
            if(orderIndex == 0){
                Cart.getInstance().clearOrderList();
            }
            onBackPressed();
        } else if (item.getItemId() == R.id.navigate_next) {

            // Before the last order, opens a new summary for the next order id and index; on the
            // last order it clears the list and returns to StartActivity, with CLEAR_TOP removing
            // the activities above it.
            if (orderIndex < cartItems.size() - 1) {
                Intent i = new Intent(ActivityNavigator.getCurrentContext(), OrderSummaryActivity.class);
                i.putExtra("orderId", cartItems.get(orderIndex + 1).getShoppingCartItem().orderId);
                i.putExtra("orderIndex", orderIndex + 1);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.no_animation);

            } else {
                Cart.getInstance().clearOrderList();
                Intent gotoIntent = new Intent(this, StartActivity.class);
                gotoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                gotoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(gotoIntent);
                overridePendingTransition(R.anim.fade_in,
                        R.anim.no_animation);

            }

        }
        return super.onOptionsItemSelected(item);
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // API call
    // //////////////////////////////////////////////////////////////////////////////////
    private JSONObject orderJson = null;

    private void loadOrder(final String orderId) {

        // The dialog is created only when none exists, because dismissProgressDialog sets the
        // field back to null after closing it.
        if (this.progressDialog == null) {
            progressDialog = new ProgressDialog(this.context);
        }
        this.progressDialog.setTitle(R.string.TXT_PAYMENT_PROCESSING);
        this.progressDialog.setMessage(RegionHelper
                .getString(R.string.TXT_GETTING_HISTORY_MSG));
        this.progressDialog.show();
        // promoCode is reset so a failed load never shows a promo code left from before.
        promoCode = "";

        ServerApi.getsInstance().getOrder(orderId, new ServerApi.ApiCallback() {

            @Override
            public void onSuccess(JSONObject body) {
                // Dismiss first, then store the JSON before refreshViews, because refreshViews
                // reads orderJson to build the payment rows.
                dismissProgressDialog();
                orderJson = body;
                applyOrderResponse(body);
                refreshViews();
            }

            @Override
            public void onError(JSONObject body) {
                dismissProgressDialog();
                // The server's message text from the error body is shown as a toast; the screen
                // keeps whatever refreshViews last drew.
                ToastMessage.makeText(
                        OrderSummaryActivity.this,
                        body.optString(HttpHelper.KEY_MESSAGE), Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    private void dismissProgressDialog() {
        // Skip if the activity is finishing
        if (isFinishing()) {
            return;
        }
        progressDialog.dismiss();
        progressDialog = null;
    }

    private void applyOrderResponse(JSONObject order) {
        // The response is passed to CartOrderInfo.convertResponseToOrderInfo together with
        // orderInfo; the remaining fields are read by hand below.
        CartOrderInfo.convertResponseToOrderInfo(order, orderInfo, true);

        try {
            if (order.has("voucher")) {
                String voucher = order.getString("voucher");
                if (voucher != null && !voucher.isEmpty()) {
                    // Float.valueOf throws on non-numeric text; the outer catch then skips every
                    // later field, including orderState and orderID.
                    voucherAmount = Float.valueOf(voucher);
                }
            }

            if (order.has("giftcard")) {
                String giftCard = order.getString("giftcard");
                if (giftCard != null && !giftCard.isEmpty()) {
                    giftCardAmount = Float.valueOf(giftCard);
                }
            }

            // getString throws when orderState is missing, which also ends parsing here through
            // the outer catch.
            orderState = order.getString("orderState");

            boolean hasDeliveryNos = false;
            // A single "deliveryNo" takes priority; the array is read only when that key is absent
            // or null. For an array like ["A","B"], deliveryNos gets both entries and deliveryNo
            // stays unset, so refreshViews builds two buttons.
            if (!order.isNull("deliveryNo")) {
                deliveryNo = order.getString("deliveryNo");
            } else if (!order.isNull("deliveryNos")) {
                JSONArray array = order.getJSONArray("deliveryNos");
                String deliveryNo = "";
                for (int i = 0; i < array.length(); i++) {
                    deliveryNo = array.getString(i);
                    deliveryNos.add(deliveryNo);
                }
                if (array.length() == 1) {
                    this.deliveryNo = array.getString(0);
                }

                hasDeliveryNos = array.length() > 0;
            }

            // Both a "Shipped" state and a delivery number are needed; a shipped order with no
            // delivery number shows no tracking.
            isShipped = orderState.contains("Shipped") &&
                    ((null != deliveryNo && deliveryNo.length() > 0) || hasDeliveryNos);

            if (!order.isNull("shipMethod")) {
                // The trailing colon makes this usable as a label; refreshViews uses it only when
                // orderInfo.shippingInfo.name is empty.
                shipMethod = order.getString("shipMethod") + ":";
            }
            if (!order.isNull("promoCode")) {
                promoCode = order.getString("promoCode");
            }
            orderId = order.getString("orderID");
            dateOrdered = order.getString("date_ordered");

            try {
                if (orderInfo != null && orderInfo.items != null) {
                    // Starts true and drops to false at the first item not cancelled, so an order
                    // whose items list is empty also counts as all cancelled.
                    boolean allCanceled = true;
                    for (CartOrderItem item : orderInfo.items) {
                        if (!item.isCancelled) {
                            allCanceled = false;
                            break;
                        }
                    }
                    orderInfo.enabled = allCanceled;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If the check fails, the order is treated as not fully cancelled.
                orderInfo.enabled = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void setWheelsVisible(boolean visibility) {
        // INVISIBLE rather than GONE, so hiding these four total spinners does not shift the price
        // rows.
        findViewById(R.id.wheelShipping).setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.wheelTax).setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.wheelDiscounttotal).setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.wheelGrandtotal).setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }


    private void addItemRow(int nIndex, String labelImage, int count, String csName, String sizeName,
                            float price, String listPrice, String unitPrice, String subprice, String purchaseString,
                            boolean nonePod, boolean hasDiscount) {
        LinearLayout layItem = null;

        // Reuses the row at this index when one was inflated by an earlier refreshViews; a new row
        // is inflated and recorded only when the index is past the end of itemLayouts.
        if (itemLayouts.size() > nIndex) {
            layItem = itemLayouts.get(nIndex);
            if (null != layItem) {
                bindItemRow(layItem, count, csName, sizeName, price, listPrice, unitPrice, subprice, purchaseString,
                        nonePod, hasDiscount);
            }
        } else {
            LinearLayout linearLayoutItemsDetail =
                    (LinearLayout) this.findViewById(R.id.cart_items_datail);

            String infService = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) this.getSystemService(infService);
            assert (li != null);
            // The row is inflated without a parent and then added, so its layout params come from
            // addView and are overridden to full width and wrapped height.
            layItem = (LinearLayout) li.inflate(R.layout.common_cart_item_linearlayout, null);

            linearLayoutItemsDetail.addView(layItem);

            // Layout params
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layItem.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            layItem.setLayoutParams(layoutParams);

            bindItemRow(layItem, count, csName, sizeName, price, listPrice, unitPrice, subprice, purchaseString,
                    nonePod, hasDiscount);

            // Added after binding, so itemLayouts stays in the same order as orderInfo.items.
            itemLayouts.add(layItem);
        }
    }

    private void bindItemRow(LinearLayout layItem, int count, String csName, String sizeName,
                             float price, String listPrice, String unitPrice, String subprice, String purchaseString,
                             boolean nonePod, boolean hasDiscount) {
        if (null == layItem) {
            return;
        }

        TextView lblCommonCount = (TextView) layItem.findViewById(R.id.lbCommonCount);
        if (null != lblCommonCount) {
            lblCommonCount.setText(String.valueOf(count));
        }

        TextView lblSizeTitle = (TextView) layItem
                .findViewById(R.id.lblCommonSizeTitle);
        if (null != lblSizeTitle) {
            // Line breaks in the caption are flattened so the size title fits on one line.
            lblSizeTitle.setText(sizeName.replace("\n", " "));
        }

        TextView lblPrice = (TextView) layItem.findViewById(R.id.lblCommonPrice);
        if (null != lblPrice) {
            if (null != priceHeaderView) {
                priceHeaderView.setVisibility(View.VISIBLE);
            }

            // A struck-out original price is shown only outside the ET edition and above 0.01;
            // otherwise only subprice appears, in red when it is the FREE text.
            if (!AppEdition.isET() && price > 0.01) {
                String priceString = RegionHelper.getRegionPrice(price);

                // hasDiscount comes from hideRealPrice and strikes the whole price with nothing
                // after it; otherwise the price is struck and subprice follows, so a 9.99 price
                // with no discount amount reads as struck 9.99 followed by a red FREE.
                if (hasDiscount) {
                    SpannableString originalString = new SpannableString(priceString);
                    originalString.setSpan(new StrikethroughSpan(), 0,
                            priceString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    lblPrice.setText(originalString);
                } else {
                    SpannableString spanString = new SpannableString(priceString + " " + subprice);
                    spanString.setSpan(new StrikethroughSpan(), 0,
                            priceString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                    if (subprice.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                        // The red span starts at priceString.length() + 1, skipping the space, so
                        // only the subprice part is coloured.
                        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.shopping_cart_red_text)), priceString.length() + 1, spanString.length(),
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }

                    lblPrice.setText(spanString);
                }
            } else {
                lblPrice.setText(subprice);

                if (subprice.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                    lblPrice.setTextColor(getResources().getColor(R.color.shopping_cart_red_text));
                }
            }
        }

        TextView lblCommonAmount = (TextView) layItem
                .findViewById(R.id.lblCommonAmount);
        if (null != lblCommonAmount) {
            // Cancelled items show the cancelled text in the cancel colour in place of the amount;
            // a FREE amount that is not cancelled is shown in red.
            lblCommonAmount.setText(
                    nonePod ? RegionHelper.getString(R.string.TXT_CANCELLED) : purchaseString);
            if (purchaseString.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0 ||
                    nonePod) {
                lblCommonAmount.setTextColor(getResources().getColor(nonePod ? R.color.cancel_text_color : R.color.clrRed));
            }
        }
    }

    private void refreshViews() {
        String freeString = getResources().getString(R.string.strFREE);

        for (int i = 0; i < orderInfo.items.size(); i++) {
            CartOrderItem order = orderInfo.items.get(i);
            String title = order.caption;
            // Each amount at or below 0.001 is passed as the FREE text instead of a
            // region-formatted price; the caption is passed as both name and size title, and the
            // discount amount string lands in the subprice slot.
            addItemRow(i,
                    order.productType,
                    order.qty,
                    title,
                    title,
                    order.price,
                    order.price <= 0.001F ? freeString : RegionHelper.getRegionPrice(order.price),
                    order.discountPrice <= 0.001F ? freeString : RegionHelper.getRegionPrice(order.discountPrice),
                    order.discountAmount <= 0.001F ? freeString : RegionHelper.getRegionPrice(order.discountAmount),
                    order.amount <= 0.001F ? freeString : RegionHelper.getRegionPrice(order.amount),
                    order.isCancelled, order.hideRealPrice);
        }

        // enabled here means every item was cancelled, so the order state line reads as a
        // cancelled self-service order.
        if (orderInfo.enabled) {
            orderStateView.setText(R.string.TXT_SELF_SERVICE_ORDER_CANCELLED);
        }

        // A zero subtotal reads as free in red, except on a fully cancelled order, where the
        // actual figure is shown in the normal colour.
        if (orderInfo.subtotalWithoutCode <= 0.0001F && !orderInfo.enabled) {
            ((TextView) findViewById(R.id.lblSubtotal)).setText(R.string.free);
            ((TextView) findViewById(R.id.lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.clrRed));
        } else {
            ((TextView) findViewById(R.id.lblSubtotal)).setText(RegionHelper
                    .getRegionPrice(orderInfo.subtotalWithoutCode));
            ((TextView) findViewById(R.id.lblSubtotal)).setTextColor(ContextCompat.getColor(this, android.R.color.tertiary_text_light));
        }

        if (orderInfo.shipping <= 0.0001F && !orderInfo.enabled) {
            setTextByResId(R.id.lblShipping, getResources().getString(R.string.free));
            ((TextView) findViewById(R.id.lblShipping)).setTextColor(ContextCompat.getColor(this, R.color.clrRed));
        } else {
            setTextByResId(R.id.lblShipping, RegionHelper.getRegionPrice(orderInfo.shipping));
            ((TextView) findViewById(R.id.lblShipping)).setTextColor(ContextCompat.getColor(this, android.R.color.tertiary_text_light));
        }

        // Outside the US region the tax row keeps the visibility set in onCreate, which is GONE.
        if (RegionHelper.isUS()) {
            if (Float.compare(orderInfo.tax, 0) == 0) {
                taxLayout.setVisibility(View.GONE);
            } else {
                taxLayout.setVisibility(View.VISIBLE);
                taxView.setText(RegionHelper.getRegionPrice(orderInfo.tax));
            }
        }

        // The discount row is hidden unless the total with codes is at least 0.001 below the total
        // without them.
        if (orderInfo.totalWithoutCode - orderInfo.total < 0.001F) {//no discount
            findViewById(R.id.layout_discount).setVisibility(View.GONE);
        } else {
            // This reduces to subtotalWithoutCode + shipping + tax - total, so a shipping
            // reduction already shown on the shipping row is not counted twice. Example: subtotal
            // 20, shipping 5 waived to 0, tax 1.5, total 16.5 gives |20 + 5 + 1.5 - 16.5 - 5| = 5,
            // shown as -5.
            float discount = Math.abs(orderInfo.subtotalWithoutCode + orderInfo.shippingWithoutCode + orderInfo.tax - orderInfo.total - (orderInfo.shippingWithoutCode - orderInfo.shipping));

            if (discount < 0.001F) {//no discount
                findViewById(R.id.layout_discount).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.lblDiscounttotal)).setText("-" + RegionHelper.getRegionPrice(discount));
            }

        }

        ((TextView) findViewById(R.id.lblGrandtotal)).setText(RegionHelper
                .getRegionPrice(orderInfo.total));
        // the payments
        if (voucherAmount > 0.001) {
            findViewById(R.id.order_summary_voucher).setVisibility(View.VISIBLE);
            setTextById(R.id.cc_voucher, "- " + RegionHelper.getRegionPrice(voucherAmount));
        } else {
            findViewById(R.id.order_summary_voucher).setVisibility(View.GONE);
        }

        if (giftCardAmount > 0.001) {
            findViewById(R.id.order_summary_giftcard).setVisibility(View.VISIBLE);
            setTextById(R.id.cc_giftcard, "- " + RegionHelper.getRegionPrice(giftCardAmount));
        } else {
            findViewById(R.id.order_summary_giftcard).setVisibility(View.GONE);
        }

        // add payment methods
        LinearLayout payMethodContainer = findViewById(R.id.payment_method_layout);
        // Payment rows are rebuilt from scratch on each call, unlike the item rows, so repeated
        // refreshes never stack them.
        payMethodContainer.removeAllViews();

        if (orderJson != null) {
            JSONArray paylist = orderJson.optJSONArray("payments");
            if (paylist != null) {
                for (int i = 0; i < paylist.length(); i++) {
                    try {
                        JSONObject oj = paylist.getJSONObject(i);
                        String ptype = oj.optString("ptype");

                        // Google Wallet and voucher payments get no row of their own; for "gw"
                        // only the account, description and amount are kept in fields, and the
                        // voucher shows in its own row from voucherAmount.
                        if (ptype != null && (ptype.equalsIgnoreCase("gw") || ptype.equalsIgnoreCase("voucher"))) {
                            //has google wallet or voucher
                            if (ptype.equalsIgnoreCase("gw")) {
                                googleWalletAccount = oj.optString("google_wallet_account");
                                googleWalletDescription = oj.optString("google_wallet_description");
                                googleWalletAmount = (float) oj.optDouble("amount");
                            }

                        } else {
                            // others: paypal, cc, ...
                            LinearLayout payLayout = createPaymentMethodView(oj);
                            if (payLayout != null) {
                                payLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));

                                payMethodContainer.addView(payLayout);
                            }
                        }

                    } catch (Exception e) {
                    }
                }
            }
        }

        findViewById(R.id.google_wallet_layout);

        // Only stand-alone orders take a title from the response; a sequence keeps the title set
        // in onCreate. For a stand-alone order the title set here is replaced by dateOrdered a few
        // lines below.
        if (!(orderIndex >= 0 && cartItems != null && cartItems.size() >= 1)) {
            setTitle(orderState);
        }

        ((TextView) findViewById(R.id.order_id)).setText("#" + orderId);

        if (orderIndex >= 0 && cartItems != null && cartItems.size() > 1) {
            //no need to set title
        } else if (orderIndex >= 0 && cartItems != null && cartItems.size() == 1) {
            //no need to set title
        } else {
            setTitle(dateOrdered);
        }

        // The shipping info name from orderInfo wins; the raw shipMethod with its colon is the
        // fallback when that name is empty.
        setTextByResId(R.id.shipping_method_title, TextUtils.isEmpty(orderInfo.shippingInfo.name) ?
                shipMethod : orderInfo.shippingInfo.name);

        if (isShipped && trackShipmentButton != null && hideTrackButton == false) {
            int size = deliveryNos.size();
            LinearLayout layout = (LinearLayout) findViewById(R.id.deliver_bt_linearlayout);

            // Layout params
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Margins are given in dp by multiplying by the screen density, so 10 becomes 30
            // pixels on a density-3 screen.
            layoutParams.leftMargin = (int) (metrics.density * 10);
            layoutParams.rightMargin = (int) (metrics.density * 10);
            layoutParams.topMargin = (int) (metrics.density * 15);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

            layout.setVisibility(View.VISIBLE);

            // With several delivery numbers the main button is hidden and one button per number is
            // added, each holding its number in the view tag for the click handler.
            if (size > 1) {
                trackShipmentButton.setVisibility(View.GONE);
                for (int i = 0; i < size; i++) {
                    // Buttons already created on an earlier pass are skipped, so each delivery
                    // number gets exactly one button however often refreshViews runs.
                    if (i + 1 > trackButtons.size()) {
                        if (layout != null) {
                            AppCompatButton btn = new AppCompatButton(this);
                            btn.setLayoutParams(layoutParams);
                            btn.setTextColor(Color.WHITE);
                            btn.setPadding((int) (metrics.density * 10), 0,
                                    (int) (metrics.density * 10), 0);
                            btn.setText("Track Package "
                                    + String.valueOf(i + 1));
                            ViewCompat.setBackgroundTintList(btn, ContextCompat.getColorStateList(this, R.color.btn_default_holo_light_color));
                            layout.addView(btn);
                            btn.setTag(deliveryNos.get(i));
                            btn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    String strUrl = ServerUrls.getTrackShipmentUrl((String) v.getTag(), orderId);
                                    Intent intent = new Intent(context,
                                            WebViewActivity.class);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("WebData", strUrl);
                                    bundle.putString("Title", RegionHelper.getString(R.string.TXT_TRACK_SHIPMENT));
                                    bundle.putBoolean("DoneActionBar", false);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_right,
                                            R.anim.no_animation);
                                }
                            });
                            trackButtons.add(btn);
                        }
                    }
                }
            } else {
                // With one delivery number, the main button is shown and uses the deliveryNo field
                // when clicked.
                trackShipmentButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private LinearLayout createPaymentMethodView(JSONObject json) throws Exception {
        LayoutInflater li = (LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout payLayout = (LinearLayout) li.inflate(R.layout.activity_ordersummary_payment_method, null);

        // The amount goes through float, so it carries float precision even though it is stored in
        // a double.
        double amount = (float) json.optDouble("amount");
        String amountString = "";
        // A negative amount is money returned: its absolute value is shown and both texts use the
        // cancel colour. A positive amount is shown with a leading minus, as a deduction from the
        // total.
        if (amount < 0) {
            amountString = RegionHelper.getRegionPrice(Math.abs((float) amount));
            ((TextView) payLayout.findViewById(R.id.cc_number_last4))
                    .setTextColor(ContextCompat.getColor(this, R.color.cancel_text_color));
            ((TextView) payLayout.findViewById(R.id.cc_grand_total))
                    .setTextColor(ContextCompat.getColor(this, R.color.cancel_text_color));
        } else {
            amountString = "-" + RegionHelper.getRegionPrice((float) amount);
        }

        String ptype = json.optString("ptype");
        String label = "";
        // Each known payment type maps to a localized label; a credit card adds the card's last
        // four digits after "*-", and an unknown type falls back to the raw ptype followed by a
        // colon.
        if (ptype.equalsIgnoreCase("cc")) {
            ccLast4 = json.optString("cc_last4");
            label = RegionHelper.getString(R.string.TXT_CREDIT_CARD) + "*-" + ccLast4;
        } else if (ptype.equalsIgnoreCase("paypal") || ptype.equalsIgnoreCase("OTCH")) {
            label += RegionHelper.getString(R.string.TXT_PAYPAL);
        } else if (ptype.equalsIgnoreCase("KlarnaAuth")) {
            label = RegionHelper.getString(R.string.TXT_KLARNA_TITLE) + ":";
        } else if (ptype.equalsIgnoreCase("elv")) {
            label = RegionHelper.getString(R.string.title_activity_elv) + ":";
        } else if (ptype.equalsIgnoreCase("cab")) {
            label = RegionHelper.getString(R.string.TXT_CLICKANDBUY) + ":";
        } else if (ptype.equalsIgnoreCase("applePay")) {
            label = RegionHelper.getString(R.string.TXT_APPLY_PAY) + ":";
        } else if (ptype.equalsIgnoreCase("androidPay")) {
            label = RegionHelper.getString(R.string.Android_Pay) + ":";
        } else if (ptype.equalsIgnoreCase("GPAY")) {
            label = RegionHelper.getString(R.string.Google_Pay) + ":";
        } else if (ptype.equalsIgnoreCase("SAMS")) {
            label = RegionHelper.getString(R.string.Samsung_Pay) + ":";
        } else {
            label = ptype + ":";
        }

        // On a fully cancelled order, a negative amount gets the refund-to-original label in
        // front, joined by an en dash.
        if (orderInfo.enabled && Double.compare(amount, 0) < 0) {
            label = String.format("%s \u2013 %s", RegionHelper.getString(R.string.TXT_REFUND_ORIGINAL), label);
        }

        ((TextView) payLayout.findViewById(R.id.cc_number_last4)).setText(label);
        ((TextView) payLayout.findViewById(R.id.cc_grand_total)).setText(amountString);

        return payLayout;
    }

    private void setTextById(int idR, String text) {
        TextView tv = (TextView) findViewById(idR);
        tv.setText(text);
    }

    private void showNotificationDialog(Intent intent) {

        Bundle bundle = intent.getExtras();
        // The dialog needs intent extras, must not have been shown before, must not be turned off
        // by needshowNotificationDialog, which defaults to true, and needs a notification_info
        // text.
        if (bundle == null) {
            return;
        }

        // check if the notification dialog is already shown
        if (AppPreferences.instance().getBoolean("hasShownNotificationDialog", false)) {
            return;
        }

        // check whether need to show notification dialog
        final boolean needshowdialog = bundle.getBoolean("needshowNotificationDialog", true);
        if (!needshowdialog) {
            return;
        }

        if (bundle.containsKey("notification_info")) {
            String info = bundle.getString("notification_info");
            ScreenLog.info(OrderSummaryActivity.class.getSimpleName(), "processNotification: " + info);
            try {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION)
                        .setMessage(info)
                        .setPositiveButton(R.string.TXT_OK, null);
                builder.show();
                // The flag is stored only after the dialog is shown, so a failure in building it
                // leaves the dialog eligible to show again later.
                AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void setTextByResId(int viewResId, String text) {
        TextView lblSubtotal = (TextView) findViewById(viewResId);
        lblSubtotal.setText(text);
    }

    /**
     * Navigate to address page for logged user.
     */
    public void openAddressBook() {

        try {
            final Bundle options = new Bundle();

            // Go to address page directly if user has been signed in, else sign in first
            if (Account.hasLogin()) {
                Account.getAddressBook().show(this);
            } else {
                options.putInt("SelectPage", 1);
                // After sign in, forward to ShippingAddressActivity page
                Intent intent = new Intent(this, SigninActivity.class);
                intent.putExtra("ForwardPage", "ShippingAddressActivity");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.no_animation);
            }
        } catch (Exception ex) {
            AppLogger.sendExceptionToGA(ex);
        }
    }

    @Override
    public void onPhotosLoaded(HashMap<String, Photo> photos) {

        // Missing photos are only logged; the loop below then leaves every cart item as it was.
        if (photos == null || photos.size() <= 0) {
            ScreenLog.error(TAG7, "OnSuccessGetPhotos--->error! photos==null!");
        }

        List<CartItem> items = Cart.getInstance().getItems();
        // Photos are matched to cart items by item id; a matching photo gives the item its full
        // path, low-resolution preview and pixel size.
        for (int i = 0; i < items.size(); i++) {

            CartItem item = items.get(i);
            String key = item.getItemId();
            Photo photo = photos != null ? photos.get(key) : null;
            if (null != photo) {
                item.setUri(photo.path, key);

                item.setPreview(photo.lowResPath);
                item.setImageSize(photo.width, photo.height);
            }
        }

        // Proceed to address input page
        try {
            // The progress dialog is closed before moving on, and its field is cleared like in
            // dismissProgressDialog.
            if (this.progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
        openAddressBook();
    }

    @Override
    public void onBackPressed() {
        // The reorder analytics and back navigation run after the default back handling, and only
        // once, because the flag is cleared first.
        super.onBackPressed();
        if (reorderOnBack) {
            reorderOnBack = false;
            AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_REORDER);
            PurpleRainApp.getLastInstance().handleBackNavigation(PurpleRainApp.BackNavigationAction.Default);
        }
    }

}
