/*
 * Shows the confirmation screen after a self-service order change: an edit or reprint, an address
 * change, or a cancellation. onCreate reads the serialized CartOrderInfo and the order JSON string
 * from the launching Intent. It chooses headings and the address display from the "from" and
 * "source" extras, then adds one row per plain cart item and one combined row per upsell product
 * type. applyOrderInfo and showOrderId fill in the payment method, order date and order number
 * from that JSON. onResume calls fillPriceRows, which draws the subtotal, shipping, tax, discount,
 * total and promo-code rows from fields that onCreate set, so it relies on onCreate having run
 * first.
 */
package com.alnoro.jallator.workflow.pages.orderconfirm;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.analytics.RawFontLoader;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.utilities.networking.MergeApiRequest;
import com.alnoro.jallator.workflow.pages.addressbook.AddressCellView;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderItem;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.UpsellProductRegistry;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in the fields below. onCreate sets them once from the Intent, and
 * fillPriceRows reads them again on every resume.
 */
public class SelfServiceOrderConfirmActivity extends FBYActivity {
    /**
     * The static initializer sets this to true, so the guard in addItemRow is always true and the
     * AssertionError branch is not taken.
     */
    private final static boolean assertionsOff;
    /**
     * Made visible by addItemRow whenever a row has a unit-price view, so it appears only once at
     * least one item row has been added.
     */
    protected TextView cartHeaderPrice;
    /**
     * Holds the totals and items from the "OrderSummary" extra. When it is null, onCreate calls
     * finish() and builds no rows.
     */
    private CartOrderInfo cartSummary;
    private AddressCellView addressCell;
    private LinearLayout taxLayout;
    private TextView taxText;
    private TextView shippingInfo;
    private TextView shippingTitle;
    /**
     * Found only in the address-change and reprint paths. fillPriceRows rescales its text size
     * only when it is non-null.
     */
    private TextView updatedAddress;

    /**
     * Defaults to "edit" and is replaced by the "from" extra when one is present. onCreate and
     * fillPriceRows branch on the values "edit", "cancel" and "changeAddress".
     */
    private String fromMode = "edit";
    /**
     * Read together with "from". In edit mode, the values "change_address" and "reprint" choose
     * the address display.
     */
    private String source = "source";


    /**
     * Filled by applyOrderInfo from orderInfo under orderDateKey and shown exactly as received,
     * with no date parsing.
     */
    private String orderDate;
    private final static String orderDateKey = "date_ordered";


    /**
     * The whole "orderInfo" extra parsed as JSON. It stays null when parsing fails, and then
     * applyOrderInfo fails and onResume shows no warning.
     */
    private JSONObject orderJson;

    /**
     * Starts as the "PayMethod" extra, and applyOrderInfo may overwrite it. The value "elv"
     * switches to the elv day ranges and texts, and "gw" skips the cc grand-total label.
     */
    private String paymentMethod = null;
    /**
     * Set from orderInfo.shippingMethod through optString, which returns an empty string when the
     * key is absent. So it is null only when the JSON could not be parsed, and both null and empty
     * select the standard day range.
     */
    private String shippingMethod = null;
    /**
     * The typefaces are loaded in onCreate. When either is null, the views keep their layout
     * typeface.
     */
    private Typeface mediumTypeface = null;
    private Typeface regularTypeface = null;
    private final List<SizeCatalog.SizeDescription> upsellItems = SizeCatalog.sharedController().getAllSizes();
    private String orderNote = "";

    static {
        assertionsOff = true;
    }

    /**
     * Builds every part of the screen except the price rows, which onResume fills. On a null
     * Intent or a missing summary it calls finish() and stops early.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActivityNavigator.CommonSetActionbarIcon(this);
        setContentView(R.layout.activity_selfservice_orderconfirm);
        getToolbar().setContentInsetsRelative(LegacyUtils.dipToPixels(16), 0);

        // Requests the four named data sets in one merged call. The flags and the null last
        // argument are passed as they stand.
        List<String> requestList = new ArrayList<>();
        requestList.add("register");
        requestList.add("ab");
        requestList.add("preferences");
        requestList.add("customer");
        MergeApiRequest.getInstance().requestMerged(true, false, requestList, null);
        // Upsell mode is left and the manager reset before any rows are built.
        UpsellManager.getInstance().leaveUpsellMode();
        UpsellManager.getInstance().reset();

        Intent intent = getIntent();
        // Nothing else is initialized on this path, so the later fillPriceRows call fails inside
        // its own catch.
        if (intent == null) {
            finish();
        } else {
            setTitle(RegionHelper.getString(R.string.title_activity_orderconfirm));
            shippingTitle = findViewById(R.id.orderconfirm_shipping_title);
            shippingInfo = findViewById(R.id.order_summary_shippinginfo);

            // Both fonts are loaded from raw resources. The medium face goes to the order id,
            // date, thank-you and grand-total labels below.
            this.regularTypeface = RawFontLoader.getInstance().getTypeface(R.raw.roboto_regular, true);
            this.mediumTypeface = RawFontLoader.getInstance().getTypeface(R.raw.roboto_medium, true);
            TextView orderId = findViewById(R.id.lblOrderID);
            if (orderId != null && mediumTypeface != null) {
                orderId.setTypeface(mediumTypeface);
            }
            TextView orderDateTextView = findViewById(R.id.lblOrderDate);
            if (orderDateTextView != null && mediumTypeface != null) {
                orderDateTextView.setTypeface(mediumTypeface);
            }
            TextView thankyou = findViewById(R.id.order_confirme_thankyou);
            if (thankyou != null && mediumTypeface != null) {
                thankyou.setTypeface(mediumTypeface);
            }
            TextView grandtotal_title = findViewById(R.id.orderconfirm_grandtotal_title);
            if (grandtotal_title != null && mediumTypeface != null) {
                grandtotal_title.setTypeface(mediumTypeface);
            }
            TextView grandtotal = findViewById(R.id.orderconfirm_lblGrandtotal);
            if (grandtotal != null && mediumTypeface != null) {
                grandtotal.setTypeface(mediumTypeface);
            }

            taxLayout = findViewById(R.id.lblTaxLinearLayout);
            // Tax starts hidden. fillPriceRows shows it only in the US region and only for a
            // non-zero tax.
            this.taxLayout.setVisibility(LinearLayout.GONE);
            taxText = findViewById(R.id.orderconfirm_lblTax);

            cartHeaderPrice = findViewById(R.id.cart_header_price);

            // CartOrderInfo arrives as a Serializable extra. Without it the page cannot draw rows
            // or totals, so it finishes at once.
            this.cartSummary = (CartOrderInfo) intent.getSerializableExtra("OrderSummary");
            if (this.cartSummary == null) {
                finish();
            } else {
                String orderInfo = getIntent().getStringExtra("orderInfo");
                paymentMethod = getIntent().getStringExtra("PayMethod");
                // A missing or malformed orderInfo string throws here. The exception is printed
                // and shippingMethod stays null, which later selects the standard day range.
                try {
                    shippingMethod = new JSONObject(orderInfo).getJSONObject("orderInfo").optString("shippingMethod");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The heading and address display change only when "from" is supplied. Otherwise
                // fromMode stays "edit" but none of these branches run.
                if (getIntent().getStringExtra("from") != null) {
                    fromMode = getIntent().getStringExtra("from");
                    source = getIntent().getStringExtra("source");

                    // Edit mode first sets the reprint title. The change_address sub-case then
                    // replaces it with the address-change text.
                    if (fromMode.equals("edit")) {
                        thankyou.setText(R.string.TXT_REPRINT_TITLE);
                        if (source.equalsIgnoreCase("change_address")) {
                            shippingInfo.setVisibility(View.VISIBLE);
                            updatedAddress = findViewById(R.id.tv_updated_address);
                            updatedAddress.setVisibility(View.VISIBLE);
                            String addressId = getIntent().getStringExtra("addressId");
                            // The cell view must be assigned before loadAddressCell, which does
                            // nothing while addressCell is null.
                            addressCell = findViewById(R.id.address_cell);
                            loadAddressCell(addressId);
                            thankyou.setText(R.string.TXT_SELF_SERVICE_ORDER_CHANEG_ADDRESS);
                        } else if (source.equalsIgnoreCase("reprint")) {
                            shippingInfo.setVisibility(View.VISIBLE);
                            updatedAddress = findViewById(R.id.tv_updated_address);
                            updatedAddress.setText(R.string.TXT_TITLE_REVIEW_ADDRESS);
                            updatedAddress.setVisibility(View.VISIBLE);
                            String addressId = getIntent().getStringExtra("addressId");
                            addressCell = findViewById(R.id.address_cell);
                            loadAddressCell(addressId);
                            // Server-supplied day counts are used only when both are non-zero.
                            // Otherwise the range comes from DeveloperPreferences by method:
                            // express uses the Exp pair, and null or any other value uses the Std
                            // pair.
                            if (cartSummary.shippingInfo != null && cartSummary.shippingInfo.minDays != 0 && cartSummary.shippingInfo.maxDays != 0) {
                                shippingInfo.setText(String.format(RegionHelper.getString(R.string.TXT_REPRINT_SHIPINFO), cartSummary.shippingInfo.minDays, cartSummary.shippingInfo.maxDays));
                            } else {
                                if (shippingMethod == null) {
                                    shippingInfo.setText(String.format(RegionHelper.getString(R.string.TXT_REPRINT_SHIPINFO), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMin), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMax)));

                                } else if (shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                                    shippingInfo.setText(String.format(RegionHelper.getString(R.string.TXT_REPRINT_SHIPINFO), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMin), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMax)));
                                } else {
                                    shippingInfo.setText(String.format(RegionHelper.getString(R.string.TXT_REPRINT_SHIPINFO), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMin), DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMax)));
                                }
                            }
                        }
                    } else if (fromMode.equals("cancel")) {
                        TextView refundTitle = findViewById(R.id.orderconfirm_Discounttotal_title);
                        refundTitle.setText(RegionHelper.getString(R.string.TXT_REFUND));
                        thankyou.setText(RegionHelper.getString(R.string.TXT_SELF_SERVICE_ORDER_CANCELLED));
                    } else if (fromMode.equals("changeAddress")) {
                        shippingInfo.setVisibility(View.VISIBLE);
                        updatedAddress = findViewById(R.id.tv_updated_address);
                        updatedAddress.setVisibility(View.VISIBLE);
                        String addressId = getIntent().getStringExtra("addressId");
                        addressCell = findViewById(R.id.address_cell);
                        loadAddressCell(addressId);
                        thankyou.setText(RegionHelper.getString(R.string.TXT_SELF_SERVICE_ORDER_CHANEG_ADDRESS));
                        View itemLayout = findViewById(R.id.order_confirm_item_layout);
                        itemLayout.setVisibility(View.GONE);
                    }
                }

                // The string is parsed a second time, and orderJson keeps the result for
                // applyOrderInfo, showOrderId and the warning check in onResume.
                JSONObject json = null;
                try {
                    json = new JSONObject(orderInfo);
                    orderJson = json;
                    JSONObject orderInfoJson = json.getJSONObject("orderInfo");
                    if (fromMode.equals("cancel")) {
                        // fillPriceRows never rewrites shippingInfo in cancel mode, so this server
                        // message stays on screen after onResume.
                        if (!TextUtils.isEmpty(orderJson.optString("msg_cancel_refund_issue"))) {
                            shippingInfo.setText(orderJson.optString("msg_cancel_refund_issue"));
                        }
                    }
                    shippingMethod = orderInfoJson.optString("shippingMethod");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A null item list adds no rows and skips the upsell grouping entirely.
                if (this.cartSummary.items != null) {
                    // First pass: items that are not merged upsells get their own row, in list
                    // order. A price or amount below 0.01 is shown as the FREE text.
                    for (CartOrderItem cartItem : this.cartSummary.items) {
                        if (isMergedUpsellItem(cartItem)) {
                            continue;
                        }
                        // Both name and labelName get the caption here, and the two undiscounted
                        // strings are the plain formatted prices.
                        addItemRow(cartItem.qty, cartItem.caption, cartItem.caption, cartItem.discountPrice < 0.01 ? RegionHelper.getString(R.string.TXT_FREE) : RegionHelper.getRegionPrice(cartItem.discountPrice),
                                cartItem.discountAmount < 0.01 ? RegionHelper.getString(R.string.TXT_FREE) : RegionHelper.getRegionPrice(cartItem.discountAmount), RegionHelper.getRegionPrice(cartItem.discountPrice), RegionHelper.getRegionPrice(cartItem.discountAmount));
                    }

                    // Second pass: merged upsell items are grouped by registry product type.
                    // LinkedHashMap keeps the order in which each type first appears, and these
                    // rows are appended after the plain ones.
                    boolean hasPCUItems = false;
                    LinkedHashMap<UpsellProductRegistry.UpsellProductType, CartOrderItem> upsellCartItems = new LinkedHashMap<UpsellProductRegistry.UpsellProductType, CartOrderItem>();
                    for (int i = 0; i < this.cartSummary.items.size(); i++) {
                        CartOrderItem cartItem = this.cartSummary.items.get(i);
                        String wType = cartItem.productType;
                        if (isMergedUpsellItem(cartItem)) {
                            hasPCUItems = true;
                            UpsellProductRegistry.UpsellProductType productType = UpsellProductRegistry.getInstance().getProductType(wType);
                            CartOrderItem item = upsellCartItems.get(productType);
                            // The first item of a type starts a new CartOrderItem, which
                            // accumulates the whole group.
                            if (item == null) {
                                item = new CartOrderItem();
                            }
                            int count = cartItem.qty;
                            // The group keeps the product type of its first item, and the row
                            // title is later derived from it.
                            if (item.productType == null || item.productType.length() <= 0) {
                                item.productType = wType;
                            }

                            // Counts and amounts are summed, while caption and price
                            // are taken from the last item of the group. For example, two frame
                            // items with count 2 and amount 10 and with count 3 and amount 15 give
                            // one row with count 5 and amount 25.
                            item.qty += cartItem.qty;
                            item.amount += cartItem.amount;
                            item.discountAmount += cartItem.discountAmount;
                            item.caption = cartItem.caption;
                            item.discountPrice = cartItem.discountPrice;

                            // The item is put back on every iteration, which keeps the map entry
                            // pointing at the same accumulating object.
                            upsellCartItems.put(productType, item);
                        }
                    }
                    //show PCU info if there are PCU items
                    if (hasPCUItems && RegionHelper.isUS()) {
                        TextView pcu = findViewById(R.id.orderconfirm_PCU_info);
                        if (pcu != null && regularTypeface != null) {
                            pcu.setTypeface(regularTypeface);
                        }
                        pcu.setVisibility(View.VISIBLE);

                    }
                    //loop the upsell cart item and add to bottom
                    if (upsellCartItems.size() > 0) {
                        for (UpsellProductRegistry.UpsellProductType key : upsellCartItems.keySet()) {
                            CartOrderItem cartItem = upsellCartItems.get(key);
                            // The row is titled with the registry's product title rather than any
                            // item caption, so a group of several captions shows a single name.
                            String sizeName = UpsellProductRegistry.getInstance().getProductTitle(cartItem.productType);
                            addItemRow(cartItem.qty, sizeName, sizeName, cartItem.discountPrice < 0.01 ? RegionHelper.getString(R.string.TXT_FREE) : RegionHelper.getRegionPrice(cartItem.discountPrice), cartItem.discountAmount < 0.01 ? RegionHelper.getString(R.string.TXT_FREE) : RegionHelper.getRegionPrice(cartItem.discountAmount)
                                    , RegionHelper.getRegionPrice(cartItem.discountPrice), RegionHelper.getRegionPrice(cartItem.discountAmount));
                        }
                    }

                }
                // If orderJson is null, applyOrderInfo throws a NullPointerException into this
                // catch and showOrderId is not reached, so the order number stays as laid out.
                try {
                    applyOrderInfo(orderJson);
                    //add order id
                    showOrderId(orderJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when the upsold flag is set and the type matches one of the SizeCatalog
     * upsell checks. Both passes in onCreate call it, so each item goes into exactly one of them.
     */
    private static boolean isMergedUpsellItem(CartOrderItem cartItem) {
        String wType = cartItem.productType;
        return cartItem.upsold && (SizeCatalog.isFrameUpsellType(wType) || SizeCatalog.isEaselUpsellType(wType) || SizeCatalog.isGiftBoxUpsellType(wType)
                || SizeCatalog.isCanvasUpsellType(wType) || SizeCatalog.isTShirtUpsellType(wType) || SizeCatalog.isPillowUpsellType(wType)
                || SizeCatalog.isPlateUpsellType(wType) || SizeCatalog.isWallFrameUpsellType(wType) || SizeCatalog.isPosterUpsellType(wType)
                || SizeCatalog.isMugUpsellType(wType) || SizeCatalog.isAcrylicUpsellType(wType) || SizeCatalog.isOrnamentUpsellType(wType)
                || SizeCatalog.isJournalUpsellType(wType) || SizeCatalog.isGroceryUpsellType(wType) || SizeCatalog.isTileSetUpsellType(wType)
                || SizeCatalog.isPuzzleUpsellType(wType) || SizeCatalog.isToteUpsellType(wType));
    }

    /**
     * Looks the id up in the Account address book and shows it in a non-touch cell. The cell is
     * hidden when setAddress returns false. A missing cell or address changes nothing, and any
     * exception is only printed.
     */
    private void loadAddressCell(String addressId) {

        try {

            ShippingAddress addressTemp = Account.getAddressBook().getAddress(addressId);
            if (addressCell != null && addressTemp != null) {

                addressCell.setCellMode(AddressCellView.CellMode.CELL_NOTOUCH);
                if (!addressCell.setAddress(addressTemp)) {
                    addressCell.setVisibility(View.GONE);
                } else {
                    addressCell.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * amount is the quantity shown in the count column. The row is inflated into the detail list,
     * given 15dp side margins, and filled with the count, the label, the unit price and the
     * subtotal.
     */
    private void addItemRow(int amount, String name, String labelName, String price, String subTotal, String noDiscPrice, String noDiscSubTotal) {

        LinearLayout list = findViewById(R.id.orderconfirm_datail_list);

        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        // Because assertionsOff is true, this test always passes.
        if (assertionsOff || inflater != null) {
            LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.common_cart_item_linearlayout, null);
            list.addView(itemLayout);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The row was inflated with a null root, so it gets layout params only once addView
            // gives it the parent's defaults. The parent is a LinearLayout, so the cast holds.
            LayoutParams relativeParams = (LayoutParams) itemLayout.getLayoutParams();

            relativeParams.width = LayoutParams.MATCH_PARENT;
            relativeParams.height = LayoutParams.WRAP_CONTENT;
            // The 15dp margin is converted with the screen density. For example, a density of 2.0
            // gives 30 pixels on each side.
            relativeParams.leftMargin = (int) (15 * dm.density);
            relativeParams.rightMargin = (int) (15 * dm.density);
            itemLayout.setLayoutParams(relativeParams);
            TextView count = itemLayout.findViewById(R.id.lbCommonCount);
            if (count != null) {
                count.setText(String.valueOf(amount));
            }
            TextView itemSize = itemLayout.findViewById(R.id.lblCommonSizeTitle);
            if (itemSize != null) {
                // Line breaks in the caption become spaces, so a two-line caption fits on one row.
                itemSize.setText(labelName.replace("\n", " "));
                // Easel rows in the DE, AT, FR, IT and ES regions get a fixed 10dip label. Every
                // other row keeps its layout size.
                if (SizeCatalog.isEaselType(name)) {
                    if (RegionHelper.isDE() || RegionHelper.isAT()) {
                        itemSize.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    } else if (RegionHelper.isFR()) {
                        itemSize.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    } else if (RegionHelper.isIT()) {
                        itemSize.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    } else if (RegionHelper.isES()) {
                        itemSize.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    }
                }
            }
            TextView unitPrice = itemLayout.findViewById(R.id.lblCommonPrice);
            if (unitPrice != null) {
                if (cartHeaderPrice != null) {
                    cartHeaderPrice.setVisibility(View.VISIBLE);
                }
                if (cartSummary.totalWithoutCode == cartSummary.total) {
                    unitPrice.setText(price);
                } else {
                    unitPrice.setText(price);
                }
                // The text is compared case-insensitively with the strFREE resource. A match turns
                // the unit price red.
                if (price.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                    //set the color to red
                    unitPrice.setTextColor(getResources().getColor(R.color.clrRed));
                }
            }
            TextView totalPrice = itemLayout.findViewById(R.id.lblCommonAmount);
            if (totalPrice != null) {
                if (cartSummary.totalWithoutCode == cartSummary.total) {
                    totalPrice.setText(subTotal);
                } else {
                    totalPrice.setText(subTotal);
                }
                // The check uses the unit-price string, so the subtotal turns red only when the
                // unit price reads as free.
                if (price.compareToIgnoreCase(getResources().getString(R.string.strFREE)) == 0) {
                    //set the color to red
                    totalPrice.setTextColor(getResources().getColor(R.color.clrRed));
                }
            }
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Reads payment, customer and date data from the order JSON. A JSONException from the customer
     * block ends the method before the order date is shown.
     */
    private void applyOrderInfo(JSONObject json) {
        try {
            JSONObject orderInfoJson = json.getJSONObject("orderInfo");
            if (orderInfoJson != null) {
                JSONObject paymentsJson = orderInfoJson.optJSONObject("payments");
                if (paymentsJson != null) {
                    // isNull is true for a missing key as well as for a JSON null. The keys are
                    // tested in a fixed order and the last one present wins, so payments holding
                    // both "cc" and "gw" give "gw".
                    if (!paymentsJson.isNull("cc")) {
                        paymentMethod = "cc";
                    }
                    if (!paymentsJson.isNull("paypal")) {
                        paymentMethod = "paypal";
                    }
                    if (!paymentsJson.isNull("KlarnaAuth")) {
                        paymentMethod = "KlarnaAuth";
                    }
                    if (!paymentsJson.isNull("elv")) {
                        paymentMethod = "elv";
                    }
                    if (!paymentsJson.isNull("cab")) {
                        paymentMethod = "cab";
                    }
                    if (!paymentsJson.isNull("gw")) {
                        paymentMethod = "gw";
                    }
                }
            }
            // Without customerInfo this block is skipped. If it is present but lacks either key,
            // getJSONObject or getInt throws and the outer catch skips the date.
            JSONObject customerInfoJson = json.optJSONObject("customerInfo");
            if (customerInfoJson != null) {
                Account.updateShippingAddress(customerInfoJson.getJSONObject(Account.defaultValuesKey));
                Account.updateFreeCount(customerInfoJson.getInt(Account.freeNumKey));
            }
            try {
                // The date is read only when the key exists and is not null. Any failure here is
                // printed without affecting the steps before it.
                if (!(orderInfoJson == null || orderInfoJson.isNull(orderDateKey))) {
                    orderDate = orderInfoJson.getString(orderDateKey);


                    TextView orderDateTextView = findViewById(R.id.lblOrderDate);

                    orderDateTextView.setText(orderDate);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order id is formatted into the localized order-number string. A missing "orderInfo" or
     * "orderID" is sent to AppLogger, and the label keeps its layout text.
     */
    private void showOrderId(JSONObject json) {
        try {
            String orderId = json.getJSONObject("orderInfo").getString("orderID");
            TextView orderIDTextView = findViewById(R.id.lblOrderID);
            orderIDTextView.setText(String.format(RegionHelper.getString(R.string.TXT_ORDER_NUMBER_FORMAT), orderId));
        } catch (Exception ex) {
            AppLogger.sendExceptionToGA(ex);
        }
    }

    /**
     * Runs from onResume, so every resume rewrites the subtotal, shipping, tax, discount,
     * grand-total and promo rows from cartSummary, shippingMethod and paymentMethod.
     */
    private void fillPriceRows() {
        try {
            // Cancel mode shows the refund subtotal (refundAmount) instead of the order
            // subtotal. In both modes, a value of 0.0001 or less shows as free in red.
            if (!fromMode.equalsIgnoreCase("cancel")) {
                if (cartSummary.subtotal <= 0.0001f) {
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(R.string.free);
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.clrRed));
                } else {
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(RegionHelper.getRegionPrice(cartSummary.subtotal));
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.text_colors_primary_black));
                }
            } else {
                //for cancel refund
                if (cartSummary.refundAmount <= 0.0001f) {
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(R.string.free);
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.clrRed));
                } else {
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setText(RegionHelper.getRegionPrice(cartSummary.refundAmount));
                    ((TextView) findViewById(R.id.orderconfirm_lblSubtotal)).setTextColor(ContextCompat.getColor(this, R.color.text_colors_primary_black));
                }
            }
            // The updated-address label is set to 10/12 of the shipping-info text size. For
            // example, 24px becomes 20px.
            if (updatedAddress != null) {
                updatedAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, shippingInfo.getTextSize() * 10f / 12f);
            }
            // A difference under 0.001 means no code discount on shipping. The original price is
            // made INVISIBLE, which keeps its space in the layout.
            if (this.cartSummary.shippingWithoutCode - this.cartSummary.shipping < 0.001f) {
                findViewById(R.id.orderconfirm_lblShippingOrg).setVisibility(View.INVISIBLE);
                // Shipping of 0.0001 or less shows as free in red. Any larger value shows the
                // regional price in black.
                if (this.cartSummary.shipping <= 0.0001f) {
                    setTextViewText(R.id.orderconfirm_lblShipping, getResources().getString(R.string.free));
                    ((TextView) findViewById(R.id.orderconfirm_lblShipping)).setTextColor(ContextCompat.getColor(this, R.color.clrRed));
                } else {
                    setTextViewText(R.id.orderconfirm_lblShipping, RegionHelper.getRegionPrice(this.cartSummary.shipping));
                    ((TextView) findViewById(R.id.orderconfirm_lblShipping)).setTextColor(ContextCompat.getColor(this, R.color.text_colors_primary_black));
                }
            } else {
                // When the code lowered shipping, the charged price is shown. Outside cancel mode
                // the pre-code price is shown struck through next to it.
                setTextViewText(R.id.orderconfirm_lblShipping, RegionHelper.getRegionPrice(this.cartSummary.shipping));
                if (!fromMode.equalsIgnoreCase("cancel")) {
                    findViewById(R.id.orderconfirm_lblShippingOrg).setVisibility(View.VISIBLE);
                    setOriginalPriceAlways(R.id.orderconfirm_lblShippingOrg, R.id.orderconfirm_lblShipping, RegionHelper.getRegionPrice(this.cartSummary.shippingWithoutCode));
                }
            }
            // The shipping title comes from the server name when that name is present and both day
            // counts are non-zero. Otherwise it follows shippingMethod: express gives the
            // expedited label, and anything else gives the standard one.
            if (cartSummary.shippingInfo != null && !TextUtils.isEmpty(cartSummary.shippingInfo.name) && cartSummary.shippingInfo.minDays != 0 && cartSummary.shippingInfo.maxDays != 0) {
                shippingTitle.setText(cartSummary.shippingInfo.name);
                String.format(RegionHelper.getString(R.string.arrive_days), new Object[]{Integer.valueOf(this.cartSummary.shippingInfo.minDays), Integer.valueOf(this.cartSummary.shippingInfo.maxDays)});
                // Each branch puts cartSummary.shippingText into the upgrade label, whatever title
                // was picked.
                setTextViewText(R.id.orderconfirm_txtUpgrade, cartSummary.shippingText);
            } else {
                if (shippingMethod == null) {
                    shippingTitle.setText(getResources().getString(R.string.strStandardShipping));
                    String.format(RegionHelper.getString(R.string.arrive_days), new Object[]{DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMin),
                            DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMax)});
                    setTextViewText(R.id.orderconfirm_txtUpgrade, cartSummary.shippingText);
                } else if (shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                    shippingTitle.setText(getResources().getString(R.string.strExpeditedShipping));
                    String.format(RegionHelper.getString(R.string.arrive_days), new Object[]{DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMin),
                            DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMax)});
                    setTextViewText(R.id.orderconfirm_txtUpgrade, cartSummary.shippingText);
                } else {
                    shippingTitle.setText(getResources().getString(R.string.strStandardShipping));
                    String.format(RegionHelper.getString(R.string.arrive_days), new Object[]{DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMin),
                            DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMax)});
                    setTextViewText(R.id.orderconfirm_txtUpgrade, cartSummary.shippingText);
                }
                // For elv payments the title is set again from the same method test. Only the
                // preference pairs read in the format calls switch to the Elv ones.
                if ("elv".equalsIgnoreCase(paymentMethod)) {
                    if (shippingMethod == null) {
                        shippingTitle.setText(getResources().getString(R.string.strStandardShipping));
                        String.format(RegionHelper.getString(R.string.arrive_days), new Object[]{DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMin),
                                DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMax)});
                        setTextViewText(R.id.orderconfirm_txtUpgrade, cartSummary.shippingText);
                    } else if (shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                        shippingTitle.setText(getResources().getString(R.string.strExpeditedShipping));
                        String.format(RegionHelper.getString(R.string.arrive_days), new Object[]{DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExpMin),
                                DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExpMax)});
                        setTextViewText(R.id.orderconfirm_txtUpgrade, cartSummary.shippingText);
                    } else {
                        shippingTitle.setText(getResources().getString(R.string.strStandardShipping));
                        String.format(RegionHelper.getString(R.string.arrive_days), new Object[]{DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMin),
                                DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMax)});
                        setTextViewText(R.id.orderconfirm_txtUpgrade, cartSummary.shippingText);
                    }
                }
            }
            // Outside cancel mode, shippingInfo shows orderCompleteMessage when it is non-empty.
            // Otherwise it shows the ship-info text formatted with a minimum and maximum day
            // count.
            if (!fromMode.equalsIgnoreCase("cancel")) {
                // The server day counts are used only when shippingInfo exists and both counts are
                // non-zero. Otherwise the DeveloperPreferences pairs are picked by method, as for
                // the title.
                if (this.cartSummary.shippingInfo == null || this.cartSummary.shippingInfo.minDays == 0 || this.cartSummary.shippingInfo.maxDays == 0) {
                    if (shippingMethod == null) {
                        String shipInfo = String.format(RegionHelper.getString(R.string.order_summary_stand_ship_info), new Object[]{DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMin),
                                DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMax)});
                        shippingInfo.setText(!TextUtils.isEmpty(cartSummary.orderCompleteMessage) ? cartSummary.orderCompleteMessage : shipInfo);
                    } else if (shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                        String expShipInfo = String.format(RegionHelper.getString(R.string.order_summary_stand_ship_info), new Object[]{DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMin),
                                DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMax)});
                        shippingInfo.setText(!TextUtils.isEmpty(cartSummary.orderCompleteMessage) ? cartSummary.orderCompleteMessage : expShipInfo);
                    } else {
                        String stShipInfo = String.format(RegionHelper.getString(R.string.order_summary_stand_ship_info), new Object[]{DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMin),
                                DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMax)});
                        shippingInfo.setText(!TextUtils.isEmpty(cartSummary.orderCompleteMessage) ? cartSummary.orderCompleteMessage : stShipInfo);
                    }
                } else {
                    String shipInfo = String.format(RegionHelper.getString(R.string.order_summary_stand_ship_info), new Object[]{Integer.valueOf(this.cartSummary.shippingInfo.minDays), Integer.valueOf(this.cartSummary.shippingInfo.maxDays)});
                    shippingInfo.setText(!TextUtils.isEmpty(cartSummary.orderCompleteMessage) ? cartSummary.orderCompleteMessage : shipInfo);
                }
                // For elv payments the text is rebuilt from the elv template. For example, an Elv
                // Std range of 3 to 5 with 2 extra days formats the elv text with 3 and 5, then
                // appends the extra-info text formatted with 2.
                if (!"elv".equalsIgnoreCase(paymentMethod)) {

                } else if (this.cartSummary.shippingInfo == null || this.cartSummary.shippingInfo.minDays == 0 || this.cartSummary.shippingInfo.maxDays == 0) {
                    if (shippingMethod == null) {
                        String elvShippingInfo = String.format(RegionHelper.getString(R.string.order_summary_elv_info), new Object[]{DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMin),
                                DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMax)});
                        int extraIntervalLen = DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExtraDay);
                        // The extra-days sentence is added only for a positive preference value,
                        // so 0 leaves the base text unchanged.
                        if (extraIntervalLen > 0) {
                            elvShippingInfo = elvShippingInfo + String.format(RegionHelper.getString(R.string.order_summary_elv_extra_info), new Object[]{extraIntervalLen});
                        }
                        shippingInfo.setText(!TextUtils.isEmpty(cartSummary.orderCompleteMessage) ? cartSummary.orderCompleteMessage : elvShippingInfo);
                    } else if (shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                        String elvShippingInfo = String.format(RegionHelper.getString(R.string.order_summary_elv_info), new Object[]{DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExpMin),
                                DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExpMax)});
                        int extraIntervalLen = DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExtraDay);
                        if (extraIntervalLen > 0) {
                            elvShippingInfo = elvShippingInfo + String.format(RegionHelper.getString(R.string.order_summary_elv_extra_info), new Object[]{extraIntervalLen});
                        }
                        shippingInfo.setText(!TextUtils.isEmpty(cartSummary.orderCompleteMessage) ? cartSummary.orderCompleteMessage : elvShippingInfo);
                    } else {
                        String elvShippingInfo = String.format(RegionHelper.getString(R.string.order_summary_elv_info), new Object[]{DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMin),
                                DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvStdMax)});
                        int extraIntervalLen = DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExtraDay);
                        if (extraIntervalLen > 0) {
                            elvShippingInfo = elvShippingInfo + String.format(RegionHelper.getString(R.string.order_summary_elv_extra_info), new Object[]{extraIntervalLen});
                        }
                        shippingInfo.setText(!TextUtils.isEmpty(cartSummary.orderCompleteMessage) ? cartSummary.orderCompleteMessage : elvShippingInfo);
                    }
                } else {
                    String elvStandardShipInfo = String.format(RegionHelper.getString(R.string.order_summary_elv_info), new Object[]{Integer.valueOf(this.cartSummary.shippingInfo.minDays),
                            Integer.valueOf(this.cartSummary.shippingInfo.maxDays)});
                    int extraIntervalLen = DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayElvExtraDay);
                    if (extraIntervalLen > 0) {
                        elvStandardShipInfo = elvStandardShipInfo + String.format(RegionHelper.getString(R.string.order_summary_elv_extra_info), new Object[]{extraIntervalLen});
                    }
                    shippingInfo.setText(!TextUtils.isEmpty(cartSummary.orderCompleteMessage) ? cartSummary.orderCompleteMessage : elvStandardShipInfo);
                }
            } else {
                // In cancel mode the upgrade label is recolored and then hidden, and shippingInfo
                // keeps the text set in onCreate.
                TextView shippinginfo = findViewById(R.id.orderconfirm_txtUpgrade);
                if (shippinginfo != null) {
                    shippinginfo.setTextColor(ContextCompat.getColor(this, R.color.clr_text_discount));
                    shippinginfo.setVisibility(View.GONE);
                }
            }
            // Outside the US the tax row keeps the GONE state set in onCreate. In the US, a tax of
            // exactly 0 hides it.
            if (RegionHelper.isUS()) {
                if (Float.compare(cartSummary.tax, 0f) == 0) {
                    taxLayout.setVisibility(LinearLayout.GONE);
                } else {
                    taxLayout.setVisibility(LinearLayout.VISIBLE);
                    taxText.setText(RegionHelper.getRegionPrice(cartSummary.tax));
                }
            }

            // A gap under 0.001 between the totals with and without the code means no code
            // discount, so the discount row stays hidden. In cancel mode its text is still set to
            // minus the refund amount.
            if (this.cartSummary.totalWithoutCode - this.cartSummary.total < 0.001f) {
                if (!"cancel".equalsIgnoreCase(fromMode)) {
                    findViewById(R.id.layout_discount).setVisibility(View.GONE);
                } else {
                    String refundTitle = "-" + RegionHelper.getRegionPrice(cartSummary.refundAmount);
                    ((TextView) findViewById(R.id.orderconfirm_lblDiscounttotal)).setText(refundTitle);
                    findViewById(R.id.layout_discount).setVisibility(View.GONE);
                }
            } else {
                if (!"cancel".equalsIgnoreCase(fromMode)) {
                    // The discount is the absolute gap between the summed parts and the charged
                    // total. For example, a subtotal of 20, pre-code shipping of 5, tax of 1.5 and
                    // a total of 22.5 give 4, shown as "-" plus the regional price of 4.
                    float discount = Math.abs((cartSummary.subtotal + cartSummary.shippingWithoutCode + cartSummary.tax) - cartSummary.total);
                    if (discount < 0.001f) {
                        findViewById(R.id.layout_discount).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                        String amount = "-" + RegionHelper.getRegionPrice(discount);
                        ((TextView) findViewById(R.id.orderconfirm_lblDiscounttotal)).setText(amount);

                    }
                } else {
                    float discount = Math.abs((cartSummary.subtotal + cartSummary.shippingWithoutCode + cartSummary.tax) - cartSummary.total);

                    if (discount < 0.001f) {
                        findViewById(R.id.layout_discount).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                        String amount = "-" + RegionHelper.getRegionPrice(discount);
                        ((TextView) findViewById(R.id.orderconfirm_lblDiscounttotal)).setText(amount);
                    }
                }
            }
            ((TextView) findViewById(R.id.orderconfirm_lblGrandtotal)).setText(RegionHelper.getRegionPrice(cartSummary.total));

            // The pre-code total is struck through next to the grand total unless both format to
            // the same text, in which case it is made invisible.
            setOriginalPriceStruck(R.id.orderconfirm_lblGrandtotalOrg, R.id.orderconfirm_lblGrandtotal, RegionHelper.getRegionPrice(cartSummary.totalWithoutCode));

            //update cc grand total
            if (paymentMethod == null || !paymentMethod.equals("gw")) {
                try {
                    ((TextView) findViewById(R.id.cc_grand_total)).setText(RegionHelper.getRegionPrice(cartSummary.total));
                } catch (Exception e) {
                }
            }

            //add the promo code
            TextView tv_promoCode = findViewById(R.id.orderconfirm_promocode_info);
            // A non-empty promo code is formatted into the info text. An empty code hides the
            // view, and a null code throws into the outer catch, which ends the method.
            if (!cartSummary.promoCode.isEmpty() && tv_promoCode != null) {
                tv_promoCode.setText(String.format(RegionHelper.getString(R.string.payment_promocode_info), cartSummary.promoCode));
            } else {
                if (tv_promoCode != null) {
                    tv_promoCode.setVisibility(View.GONE);
                }
            }

        } catch (Exception ex) {
            // Any exception stops the remaining rows at that point, and the rows already drawn
            // stay as they are.
            ex.printStackTrace();
        }
    }

    /**
     * If the target text equals the original price after trimming, the original is made INVISIBLE.
     * Otherwise it is shown with the strike-through paint flag.
     */
    private void setOriginalPriceStruck(int originalPriceViewId, int priceViewId, String originalPrice) {
        // The test compares the displayed price text with the formatted original after trimming,
        // so both must come from the same RegionHelper formatting to count as equal.
        if (((TextView) findViewById(priceViewId)).getText().toString().trim().equals(originalPrice.trim())) {
            findViewById(originalPriceViewId).setVisibility(View.INVISIBLE);
            return;
        }
        TextView originalPriceView = (TextView) findViewById(originalPriceViewId);
        if (originalPriceView != null) {
            originalPriceView.setText(originalPrice);
            // The strike-through flag is ORed into the existing paint flags, so other flags on the
            // view are kept.
            originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * The cast assumes the id belongs to a TextView in the current layout.
     */
    private void setTextViewText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    /**
     * Applies the same equality test as setOriginalPriceStruck and is used for the shipping row.
     * When the prices differ, it sets the original text and adds strike-through to the existing
     * paint flags.
     */
    private void setOriginalPriceAlways(int originalPriceViewId, int priceViewId, String originalPrice) {
        if (((TextView) findViewById(priceViewId)).getText().toString().trim().equals(originalPrice.trim())) {
            findViewById(originalPriceViewId).setVisibility(View.INVISIBLE);
            return;
        }
        ((TextView) findViewById(originalPriceViewId)).setText(originalPrice);
        ((TextView) findViewById(originalPriceViewId)).setPaintFlags(((TextView) findViewById(originalPriceViewId)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * The superclass call and the orientation request share one try, so a failure in either is
     * logged through AppLogger and not rethrown.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        try {
            super.onConfigurationChanged(configuration);
            // Requests portrait orientation after every configuration change. A failure is
            // only logged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception exp) {
            AppLogger.error(exp.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sends the named view event, then refills the price rows. Any orderJson "warning" is shown
     * again on every resume, including a return from another screen.
     */
    @Override
    protected void onResume() {
        TrackerHelper.sendTaplyticsView(this, "CreateOrder-OrderConfirm");
        fillPriceRows();

        // optString falls back to an empty string, but the has check means the dialog opens only
        // when the key is present.
        if (orderJson != null && orderJson.has("warning")) {
            showWarningDialog(orderJson.optString("warning", ""));
        }
        super.onResume();
    }

    /**
     * Leaving super uncalled keeps the activity open, so the menu item is the only way out of this
     * screen in the shown code.
     */
    @Override
    public void onBackPressed() {
        //back navigation is disabled on this page
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built by ActivityNavigator with the Done label, and -1 is passed as it
        // stands.
        ActivityNavigator.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only navigate_next is handled here. It records the cart change under the current cart
        // GUID, asks the app for back-to-home navigation with an upsell reset, and opens home
        // through SelfServiceOrderHelper. Every other item goes to super.
        if (item.getItemId() == R.id.navigate_next) {
            AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(),
                    AnalyticsTracker.CartChangeReason.REASON_FP_SELFSERVICE_DONE);
            PurpleRainApp.getLastInstance().handleBackNavigation(PurpleRainApp.BackNavigationAction.BacktoHome_ResetUpsell);
            SelfServiceOrderHelper.getInstance().navigateToHome(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Shows the server warning text in a dialog whose title is the small-photo warning resource.
     * OK only dismisses it, and any failure while building or showing it is sent to AppLogger.
     */
    protected void showWarningDialog(String msg) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
            builder.setMessage(msg).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }

    }
}
