/*
 * Runs the deals ("upsell") flow that follows an order by coordinating the cart singleton, the
 * deals manager and account data. The start methods open deals fresh, with a just-placed order, or
 * again from the cart, and each one registers a navigation listener. Those listener callbacks send
 * the user to a product-specific cart, the address book, or an order confirmation screen. Shared
 * state lives in other singletons: the cart's items and order list, and the deals manager's upsell
 * state, cart JSON and entry point, which the request helpers copy into outgoing order requests.
 * Most helpers below do nothing unless the deals manager reports that the upsell flow is active.
 */
package com.alnoro.jallator.workflow.pages.upsell.flow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.PTHolidayCardOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.PTHolidayCardShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.stamp.finalize.PTSelfInkStampOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.upsell.stamp.finalize.PTSelfInkStampShoppingCartActivity;
import com.alnoro.wrenda.commonlibrary.base.BaseAddress;
import com.zalrolix.AppNavigator;
import com.zalrolix.DealsManager;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.mug.LoginManager2;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Holds no state of its own beyond the singleton reference; every method reads or writes other
 * singletons, so the instance only groups the flow's entry points.
 */
public class UpsellFlow {
    private static final String TAG = "a";
    private static UpsellFlow instance;

    private UpsellFlow() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static UpsellFlow getInstance() {
        if (instance == null) {
            instance = new UpsellFlow();
        }
        return instance;
    }

    /**
     * Opens the deals screen directly when deals are ready, otherwise shows the loading screen first.
     *
     * @param activity activity
     */
    public final void startUpsell(final Activity activity, AppNavigator.NavigationListener listener) {
        // A default address is pushed to the deals manager only for a logged-in account; a null
        // default address leaves the deals manager's earlier address as it was.
        if (Account.hasLogin()) {
            ShippingAddress address = Account.getAddressBook().getDefaultAddress();
            if (address != null) {
                MyDealsUpsellManager.getInstance().setShippingAddress(address);
            }
        }

        // The cart is switched off on both branches below, before either the deals screen or the
        // loading screen opens.
        Cart.getInstance().setEnabled(false);

        // Deals open directly only when they are both ready and pending. In that case the listener
        // is registered globally through AppNavigator. Otherwise the listener is handed to the
        // loading screen instead.
        if (DealsManager.getInstance().isDealsReady() && DealsManager.getInstance().hasPendingDeals()) {
            AppNavigator.setMyDealsStatusListener(listener);
            DealsManager.getInstance().openDeals(activity);
        } else {
            DealsManager.getInstance().openLoadingScreen(activity, listener, null);
        }
    }

    /**
     * Reuses the upsell order id as the deals code and passes the current cart items, which are
     * null when the cart is empty. The listener is registered before reopening so that the
     * reopened screen reports to it.
     */
    public final void continueUpsell(final Activity activity, AppNavigator.NavigationListener listener) {
        DealsManager.getInstance().setDealsCode(UpsellManager.getInstance().getUpsellOrderId());
        DealsManager.getInstance().addCartItems(getUpsellItems());
        AppNavigator.setMyDealsStatusListener(listener);
        DealsManager.getInstance().reopenDeals(activity);
    }

    public final void startUpsellFromCart(final Activity activity) {
        // The promo code is cleared before deals reopen; the deal items go with the next order.
        Cart.getInstance().setPromoCode((String) null);
        // The flag is set before continueUpsell so the reopened deals screen already sees it.
        DealsManager.getInstance().setUpsellFlag(true);
        getInstance().continueUpsell(activity, new AppNavigator.NavigationListener() {
            @Override
            public void onNavigationResult(AppNavigator.NavigationSource source, AppNavigator.NavigationResult result) {
                UpsellFlow.getInstance().showOrderConfirm(activity);
            }

            @Override
            public void onDealsClosed(FragmentActivity activity) {
                activity.finish();
                // Here activity is the callback's own parameter, which shadows the outer one; that
                // deals activity is finished and then handed to showOrderConfirm.
                UpsellFlow.getInstance().showOrderConfirm(activity);
            }

            @Override
            public void onEditAddress(boolean continueUpsell) {
                // Every address edit opens the address book preselected on the default address,
                // whatever continueUpsell is.
                Account.getAddressBook().openAddressBook(activity, Account.getAddressBook().getDefaultAddress());
            }

            @Override
            public void onUpsellTracked(ProductType upsellType, MyDealsSource upsellSource, boolean dealsShown, UpsellSource entrySource) {

            }
        });
    }

    /**
     * The title and message must be stored before openUpsell so the deals screen can show them.
     * The deals code and cart-item setup then match continueUpsell, but here the order JSON goes
     * to openUpsell.
     */
    public final void startUpsellWithOrder(final Activity activity, JSONObject orderJson, AppNavigator.NavigationListener listener) {
        setUpsellWelcomeMessage();

        DealsManager.getInstance().setDealsCode(UpsellManager.getInstance().getUpsellOrderId());
        DealsManager.getInstance().addCartItems(getUpsellItems());

        AppNavigator.setMyDealsStatusListener(listener);
        DealsManager.getInstance().openUpsell(activity, orderJson);
    }

    /**
     * Chooses the title and message for the order-complete greeting. The first order entry's own
     * completion message wins if it is non-empty. Otherwise a regional template is filled with a
     * shipping-day range: a shipping method equal to Cart.expressShipping, ignoring case, uses the
     * express min and max, while any other method uses the standard min and max.
     */
    private void setUpsellWelcomeMessage() {
        String message;
        String title = RegionHelper.getString(R.string.DLG_TITLE_UPSELL_ORDER_COMPLETE);

        CartOrderInfo specialOrderInfo = null;
        // Any failure while reading the order list is swallowed, which leaves specialOrderInfo
        // null so the generic template is used.
        try {
            LinkedList<Cart.OrderEntry> orderList = Cart.getInstance().getOrderList();
            if (orderList != null && orderList.size() > 0) {
                specialOrderInfo = orderList.get(0).getShoppingCartItem();
            }
        } catch (Exception e) {
        }

        if (specialOrderInfo == null || TextUtils.isEmpty(specialOrderInfo.orderCompleteMessage)) {
            String shippingMethod = Cart.getInstance().getShippingMethod();
            // A null shipping method gets the standard range, the same as any method that is not
            // express.
            if (shippingMethod == null) {
                message = String.format(RegionHelper.getString(R.string.TXT_UPSELL_WELCOME),
                        DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMin),
                        DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMax));
            } else if (shippingMethod.compareToIgnoreCase(Cart.expressShipping) == 0) {
                message = String.format(RegionHelper.getString(R.string.TXT_UPSELL_WELCOME),
                        DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMin),
                        DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayExpMax));
            } else {
                message = String.format(RegionHelper.getString(R.string.TXT_UPSELL_WELCOME),
                        DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMin),
                        DeveloperPreferences.getShippingDay(DeveloperPreferences.ShippingDayType.FBYShippingDayStdMax));
            }
        } else {
            message = specialOrderInfo.orderCompleteMessage;
            // A custom title is used only together with a custom message; with an empty custom
            // title the regional title stays.
            if (!TextUtils.isEmpty(specialOrderInfo.orderCompleteTitle)) {
                title = specialOrderInfo.orderCompleteTitle;
            }
        }
        DealsManager.getInstance().setTitleAndMessage(title, message);

    }

    /**
     * When deals finish and the deals manager still has pending deals, the flow restarts from the
     * cart, which sets the upsell flag and reopens deals; otherwise the confirmation screen opens.
     * In onDealsClosed the outer activity goes to startUpsellFromCart, but the callback's
     * fragmentActivity goes to showOrderConfirm, and that activity is not finished here.
     */
    public final void startUpsellAfterOrder(final Activity activity, JSONObject orderJson) {
        startUpsellWithOrder(activity, orderJson, new AppNavigator.NavigationListener() {
            @Override
            public void onNavigationResult(AppNavigator.NavigationSource source, AppNavigator.NavigationResult result) {
                if (DealsManager.getInstance().hasPendingDeals()) {
                    startUpsellFromCart(activity);
                } else {
                    showOrderConfirm(activity);
                }
            }

            @Override
            public void onDealsClosed(FragmentActivity fragmentActivity) {
                if (DealsManager.getInstance().hasPendingDeals()) {
                    startUpsellFromCart(activity);
                } else {
                    showOrderConfirm(fragmentActivity);
                }

            }

            @Override
            public void onEditAddress(boolean continueUpsell) {
                // the greeting cards and the stamp check out in carts of their own, which ask for their addresses
                if (DealsManager.getInstance().getUpsellState() == ProductType.HOLIDAY_CARD || DealsManager.getInstance().getUpsellState() == ProductType.STAMP) {
                    goToCart(activity);
                    return;
                }
                // Every other product type edits the address in the address book, preselected on
                // the default address.
                Account.getAddressBook().openAddressBook(activity, Account.getAddressBook().getDefaultAddress());
            }

            @Override
            public void onUpsellTracked(ProductType upsellType, MyDealsSource upsellSource, boolean dealsShown, UpsellSource entrySource) {

            }
        });
    }

    /**
     * Does nothing outside the flow; the upsell state is ended before the deals screen is closed.
     */
    public final void exitUpsell(Activity activity) {
        if (!DealsManager.getInstance().isInUpsellFlow()) {
            return;
        }
        DealsManager.getInstance().endUpsell();
        DealsManager.getInstance().closeDeals(activity);
    }

    /**
     * Picks the cart screen from the deals manager's upsell state. Holiday cards and stamps use
     * their own carts, and any other state uses the main shopping cart.
     */
    public final void goToCart(Activity activity) {
        if (DealsManager.getInstance().getUpsellState() == ProductType.HOLIDAY_CARD) {
            BaseAddress shippingAddress = MDHolidayCardCart.getInstance().getAddressObj(ShippingAddress.class);
            // Login is checked through LoginManager2 here, not through Account.hasLogin as in
            // startUpsell.
            if (LoginManager2.getInstance().isLoggedIn()) {
                // A logged-in user with neither a saved address nor a holiday-cart shipping
                // address gets no screen at all; the method simply returns.
                if (Account.hasAddress() || shippingAddress != null) {
                    Intent intent = new Intent();
                    intent.setClass(activity, PTHolidayCardShoppingCartActivity.class);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("SelectPage", 1);
                Intent intent = new Intent(activity, SigninActivity.class);
                // ForwardPage holds the class name without the "com.alnoro.jallator." prefix, so
                // it becomes
                // "workflow.pages.holidaycard.finallize.PTHolidayCardShoppingCartActivity".
                intent.putExtra("ForwardPage", PTHolidayCardShoppingCartActivity.class.getName().replace("com.alnoro.jallator.", ""));
                intent.addCategory("android.intent.category.DEFAULT");
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            }
        } else if (DealsManager.getInstance().getUpsellState() == ProductType.STAMP) {
            Intent intent = new Intent();
            intent.setClass(activity, PTSelfInkStampShoppingCartActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        } else {
            // The default address is copied into the cart before the main cart opens, so the cart
            // shows it.
            Cart.getInstance().setShippingAddress(Account.getAddressBook().getDefaultAddress());

            Intent intent = new Intent(activity, ShoppingCartActivity.class);
            intent.addCategory("android.intent.category.DEFAULT");
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }

    }

    /**
     * Copies the default address into the cart and then opens the address book with no preselected
     * address.
     */
    public final void selectAddress(Activity activity) {
        Cart.getInstance().setShippingAddress(Account.getAddressBook().getDefaultAddress());
        Account.getAddressBook().openAddressBook(activity);
    }

    /**
     * Maps each cart item, in order, to a CartItemData holding its item id as name, its preview,
     * its uri and its image size. It returns null rather than an empty list when the cart has no
     * items, so addCartItems receives null in that case.
     */
    public ArrayList<DealsManager.CartItemData> getUpsellItems() {

        List<CartItem> items = Cart.getInstance().getItems();
        if (items != null && !items.isEmpty()) {
            ArrayList<DealsManager.CartItemData> list = new ArrayList<>();
            for (CartItem item : items) {
                DealsManager.CartItemData itemData = new DealsManager.CartItemData();
                itemData.name = item.getItemId();
                itemData.preview = item.getPreview();
                itemData.uri = item.getUri();
                itemData.imageWidth = item.getImageWidth();
                itemData.imageHeight = item.getImageHeight();
                list.add(itemData);
            }
            return list;
        }

        return null;
    }

    public final void showOrderConfirm(Activity activity) {
        // The deals flow ends here, so the next order is a tile order again. With no orders, the
        // deals state is reset and no screen opens. Otherwise only the first order entry decides
        // which confirm screen is shown.
        DealsManager.getInstance().endUpsell();
        if (Cart.getInstance().getOrderList() == null || Cart.getInstance().getOrderList().isEmpty()) {
            DealsManager.getInstance().resetAll();
        } else {
            Cart.OrderEntry orderEntry = Cart.getInstance().getOrderList().get(0);
            Intent intent;
            // A special confirm screen starts itself and finishes the current activity, so no
            // intent is built here.
            if (startSpecialOrderConfirm(activity, orderEntry)) {
                return;
            } else {
                // The general confirm screen gets the order id and summary. CLEAR_TOP clears any
                // activities above an existing instance of that screen in the task.
                intent = new Intent(activity, OrderConfirmActivity.class);
                intent.putExtra("orderInfo", orderEntry.getOrderId());
                intent.putExtra("OrderSummary", orderEntry.getShoppingCartItem());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        }
    }

    /**
     * Returns true only when it started a holiday-card or stamp confirm screen. The holiday card
     * is checked first, so an entry that reports both kinds is treated as a holiday card. The
     * holiday-card screen receives the whole entry, and the stamp screen only the order id.
     */
    private boolean startSpecialOrderConfirm(Activity activity, Cart.OrderEntry orderEntry) {
        if (orderEntry != null && orderEntry.isHolidayCard()) {
            PTHolidayCardOrderConfirmActivity.actionStart(activity, orderEntry);
            activity.finish();
            return true;
        } else if (orderEntry != null && orderEntry.isInkStamp()) {
            PTSelfInkStampOrderConfirmActivity.actionStart(activity, orderEntry.getOrderId());
            activity.finish();
            return true;
        } else {
            return false;
        }
    }

    public void sendRequest(String orderId, ServerApi.EmptyApiCallback callback) {
        // Forwards the order id and callback unchanged to the server's finalizeOrder call.
        ServerApi.getsInstance().finalizeOrder(orderId, callback);
    }

    /**
     * Fills a json-simple order request in two stages. First, the deals user data is merged into
     * the "upsellType" object whatever the flow state; each value is stored as a string and
     * replaces any key of the same name. Second, cart fields are added only inside the flow.
     */
    public void addUpsellPayload(org.json.simple.JSONObject request) {
        JSONObject dealsUserData = DealsManager.getInstance().getUserData();
        if (dealsUserData != null) {
            // merge the deals user data into the request's upsellType object
            org.json.simple.JSONObject upsellType = (org.json.simple.JSONObject) request.get("upsellType");
            Iterator<String> keys = dealsUserData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                upsellType.put(key, dealsUserData.optString(key));
            }
            request.put("upsellType", upsellType);
        }

        if (!DealsManager.getInstance().isInUpsellFlow()) {
            return;
        }

        JSONObject cartJson = DealsManager.getInstance().getCartJson();
        // Cart fields are added only when "items" is present and is an array.
        if (cartJson == null || !cartJson.has("items") || cartJson.optJSONArray("items") == null) {
            return;
        }


        // The org.json arrays are turned into text and parsed again, because the request is a
        // json-simple object and needs json-simple arrays.
        String cartItemStr = cartJson.optJSONArray("items").toString();
        String orderItemStr = DealsManager.getInstance().getCartItemsJson().toString();
        JSONArray cartItems = null;
        JSONArray orderItems = null;
        try {
            cartItems = (JSONArray) new JSONParser().parse(cartItemStr);
            // This runs only if the first parse succeeded. If it fails, cartItems is already set,
            // so the fields below are still added with a null pcu_order.
            orderItems = (JSONArray) new JSONParser().parse(orderItemStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // If the cart items could not be parsed, none of the cart fields are added.
        if (cartItems != null) {
            request.put("cartVersion", DealsManager.getInstance().getCartConstant());
            request.put("cartID", DealsManager.getInstance().getCartId());
            request.put("items", cartItems);
            request.put("source", DealsManager.getInstance().getEntryPoint());
            request.put("pcu_order", orderItems);
            // An empty logging object is always sent along with the cart fields.
            request.put("promoOverlayLoggingInfo", new org.json.simple.JSONObject());
        }
    }

    /**
     * Turns a card-payment response into an order entry and appends it to the cart's order list.
     * The entire response JSON text becomes the order id and "cc" the order key. showOrderConfirm
     * reads only the first entry of that list.
     */
    public void addCreditCardOrder(JSONObject jsonObject) {
        CartOrderInfo orderInfo = new CartOrderInfo();
        CartOrderInfo.convertResponseToOrderInfo(jsonObject, orderInfo);
        Cart.OrderEntry orderEntry = new Cart.OrderEntry();
        orderEntry.setOrderId(jsonObject.toString());
        orderEntry.setOrderKey("cc");
        orderEntry.setShoppingCartItem(orderInfo);
        Cart.getInstance().addOrder(orderEntry);
    }

    /**
     * Resets the upsell only while the flow is active.
     */
    public void refreshUpsell() {
        if (!DealsManager.getInstance().isInUpsellFlow()) {
            return;
        }
        DealsManager.getInstance().resetUpsell();
    }

    public void addSourceParam(HashMap<String, String> params) {
        if (!DealsManager.getInstance().isInUpsellFlow()) {
            return;
        }

        if (params == null) {
            return;
        }

        // Replaces any existing "source" value with the deals entry point.
        params.put("source", DealsManager.getInstance().getEntryPoint());

    }

    /**
     * Returns true only inside the flow and only when the cart JSON holds an "items" array with at
     * least one element; these are the same checks as addUpsellPayload plus a length above zero.
     */
    public boolean hasUpsellItems() {
        if (!DealsManager.getInstance().isInUpsellFlow()) {
            return false;
        }

        JSONObject cartJson = DealsManager.getInstance().getCartJson();
        return cartJson != null && cartJson.has("items") && cartJson.optJSONArray("items") != null && cartJson.optJSONArray("items").length() > 0;
    }

    /**
     * Shows the "new" badge icon until the drawer entry has been clicked. The flag defaults to
     * false, so a fresh install shows the badge until markDrawerClicked sets it.
     */
    public void setDrawerIcon(ImageView drawerMyDealsIconView) {
        if (!AppPreferences.instance().getBoolean("is_drawer_mydeals_clicked", false)) {
            drawerMyDealsIconView.setImageResource(R.drawable.mydeals_drawer_new_icon);
        } else {
            drawerMyDealsIconView.setImageResource(R.drawable.ic_drawer_mydeals);
        }
    }

    public void markFirstSeenDrawer() {
        // Writes a different key from the one setDrawerIcon reads, so this does not change the
        // icon chosen there.
        AppPreferences.instance().putBoolean("is_first_see_drawer_mydeals", false);
    }

    public void markDrawerClicked() {
        // Once this is stored, setDrawerIcon shows the plain icon.
        AppPreferences.instance().putBoolean("is_drawer_mydeals_clicked", true);
    }


}
