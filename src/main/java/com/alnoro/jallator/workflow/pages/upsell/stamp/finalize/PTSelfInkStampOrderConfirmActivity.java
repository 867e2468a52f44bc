/*
 * Shows the confirmation page for a self-inking stamp order and steps through the cart's orders
 * one page at a time. actionStart opens this screen with an order string and a zero-based page
 * index. setupContent reads that index and takes the order model either from the cart or from the
 * order string. addMenuItems and navigateNext both compare pageIndex + 1 with the cart's order
 * count to choose between Next and Done. Next opens the confirm page that matches the following
 * order's type, passing the next index; Done logs a cart change, returns home and resets the deals
 * manager.
 */
package com.alnoro.jallator.workflow.pages.upsell.stamp.finalize;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.PTHolidayCardOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.DealsManager;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize.MDSelfInkStampConfirmActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.OrderInfo;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class PTSelfInkStampOrderConfirmActivity extends MDSelfInkStampConfirmActivity {
    /**
     * Opens the first page, index 0.
     */
    public static void actionStart(Activity activity, String orderInfo) {
        actionStart(activity, orderInfo, 0);
    }

    /**
     * Any exception from building or starting the intent is printed and swallowed, so a failed
     * launch leaves the caller on its own screen.
     */
    public static void actionStart(Activity activity, String orderInfo, int pageIndex) {
        try {
            Intent intent = new Intent(activity, PTSelfInkStampOrderConfirmActivity.class);
            intent.putExtra("orderInfo", orderInfo);
            intent.putExtra("INTENT_PAGE_INDEX", pageIndex);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setupContent() {
        Cart.OrderEntry order;
        // pageIndex is inherited state that addMenuItems and navigateNext also read, so it must be
        // set here before the menu is built.
        pageIndex = getIntent().getIntExtra("INTENT_PAGE_INDEX", 0);
        LinkedList<Cart.OrderEntry> orderList = Cart.getInstance().getOrderList();
        // With zero or one order, the order is read from the "orderInfo" extra as a pay-response
        // JSON, unless the extra holds the id of the single cart order, whose cart entry then gives
        // the order. An empty extra leaves orderInfo as it was, and unparseable JSON leaves a blank
        // OrderInfo.
        if (orderList == null || orderList.size() <= 1) {
            setTitle(RegionHelper.getString(R.string.title_activity_orderconfirm));
            String orderInfoString = getIntent().getStringExtra("orderInfo");
            if (orderList != null && orderList.size() == 1 && !TextUtils.isEmpty(orderInfoString)
                    && orderInfoString.equals(orderList.get(0).getOrderId())) {
                orderInfo = orderList.get(0).getInkStampModel();
            } else if (!TextUtils.isEmpty(orderInfoString)) {
                orderInfo = new OrderInfo();
                try {
                    OrderInfo.convertPayResponseToOrderInfo(new JSONObject(orderInfoString), orderInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The title counts from 1, so with three cart orders and pageIndex 1 it shows page 2
            // of 3. pageIndex must be below the list size, because LinkedList.get throws for an
            // index out of range.
            setTitle(String.format(RegionHelper.getString(R.string.TXT_HC_CONFIRM_TITLE), new Object[]{Integer.valueOf(pageIndex + 1), Integer.valueOf(orderList.size())}));
            order = orderList.get(pageIndex);
            order.getOrderId();
            orderInfo = order.getInkStampModel();
            // Only pages after the first turn on the up arrow.
            if (pageIndex > 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void addMenuItems(Menu menu) {
        // Next shows while another order follows this page: with three orders, pages 0 and 1 get
        // Next and page 2 gets Done. A null list also gives Done.
        if (Cart.getInstance().getOrderList() != null && pageIndex + 1 < Cart.getInstance().getOrderList().size()) {
            ActivityNavigator.CommonMenuCreation(menu, R.string.TXT_NEXT, -1);
        } else {
            ActivityNavigator.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
        }
    }

    @Override
    protected void navigateNext() {
        // This is the same test as in addMenuItems, so the menu label matches what a tap does.
        if (Cart.getInstance().getOrderList() != null && pageIndex + 1 < Cart.getInstance().getOrderList().size()) {
            Cart.OrderEntry order = Cart.getInstance().getOrderList().get(pageIndex + 1);
            if (order.isHolidayCard()) {
                PTHolidayCardOrderConfirmActivity.actionStart(this, order, pageIndex + 1);
            } else if (order.isInkStamp()) {
                // This activity opens again with the order id. With more than one order,
                // setupContent takes the model from the cart entry at the new index and does not
                // read the extra.
                actionStart(this, order.getOrderId(), pageIndex + 1);
            } else {
                // Any other order type goes to the generic confirm page, which gets only the page
                // index.
                Intent intent = new Intent(this, OrderConfirmActivity.class);
                intent.putExtra("INTENT_PAGE_INDEX", pageIndex + 1);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            }
        } else {
            // On the last page the cart change is logged before going home and clearing deal
            // state.
            AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_FP_SELFSERVICE_FORCE_TO_HOME);
            SelfServiceOrderHelper.getInstance().returnToHome(this);
            DealsManager.getInstance().resetAll();
        }
    }
}
