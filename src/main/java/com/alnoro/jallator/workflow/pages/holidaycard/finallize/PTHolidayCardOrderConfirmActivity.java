package com.alnoro.jallator.workflow.pages.holidaycard.finallize;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.DealsManager;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.holidaycard.finallize.MDHolidayCardConfirmActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirmation screen for a holiday card order. When the cart holds several orders, each one is a
 * page in sequence, and "INTENT_PAGE_INDEX" gives its 0-based position.
 */
public class PTHolidayCardOrderConfirmActivity extends MDHolidayCardConfirmActivity {

    /**
     * Opens the first page, index 0.
     */
    public static void actionStart(Activity activity, Cart.OrderEntry orderEntry){
        actionStart(activity, orderEntry, 0);
    }

    public static void actionStart(Activity activity, Cart.OrderEntry orderEntry, int navigationDepth){
        Intent intent = new Intent(activity, PTHolidayCardOrderConfirmActivity.class);
        intent.putExtra("orderInfo", orderEntry.getOrderId());
        intent.putExtra("INTENT_PAGE_INDEX", navigationDepth);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    @Override
    protected void initContent() {
        // Falls back to 0 when the extra is absent.
        navigationDepth = getIntent().getIntExtra("INTENT_PAGE_INDEX", 0);
        LinkedList<Cart.OrderEntry> orderList = Cart.getInstance().getOrderList();
        // With more than one order, the summary comes from the cart entry at navigationDepth, so
        // navigationDepth must be below orderList.size(). The title shows position and count: navigationDepth
        // 1 of 3 orders gives 2 and 3.
        if (orderList != null && orderList.size() > 1) {
            setTitle((String.format(RegionHelper.getString(R.string.TXT_HC_CONFIRM_TITLE), navigationDepth + 1, orderList.size())));

            orderList.get(navigationDepth).getOrderId();
            summary = orderList.get(navigationDepth).getHolidaySummary();

            if (navigationDepth > 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }else{
            // With one order or no list, the summary is parsed from the "orderInfo" extra, unless the
            // extra holds the id of the single cart order, whose cart entry then gives the summary. An
            // empty extra leaves summary untouched. Bad JSON leaves a new, unfilled
            // summary.
            setTitle(RegionHelper.getString(R.string.title_activity_orderconfirm));
            String orderInfo = getIntent().getStringExtra("orderInfo");
            if (orderList != null && orderList.size() == 1 && !TextUtils.isEmpty(orderInfo)
                    && orderInfo.equals(orderList.get(0).getOrderId())) {
                summary = orderList.get(0).getHolidaySummary();
            } else if (!TextUtils.isEmpty(orderInfo)) {
                summary = new MDHolidayCardSummary();
                try {
                    JSONObject orderInfoObj = new JSONObject(orderInfo);
                    MDHolidayCardSummary.convertPayResponseToOrderInfo(orderInfoObj, summary);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void setupMenu(Menu menu) {
        // Next while later orders remain, otherwise Done. With 3 orders, navigationDepth 1 shows Next
        // and navigationDepth 2 shows Done.
        if (Cart.getInstance().getOrderList() != null && navigationDepth + 1 < Cart.getInstance().getOrderList().size()) {
            ActivityNavigator.CommonMenuCreation(menu, R.string.TXT_NEXT, -1);
        } else {
            ActivityNavigator.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
        }
    }

    @Override
    protected void handleMenuAction() {
        // The next order opens on this screen if it is a holiday card, or on the generic confirm
        // screen otherwise, with index navigationDepth + 1.
        if(Cart.getInstance().getOrderList() != null && navigationDepth + 1 < Cart.getInstance().getOrderList().size()){
            Cart.OrderEntry orderEntry = Cart.getInstance().getOrderList().get(navigationDepth + 1);
            if(orderEntry.isHolidayCard()) {
                Intent toHolidayConfirm = new Intent(this, PTHolidayCardOrderConfirmActivity.class);
                toHolidayConfirm.putExtra("orderInfo", orderEntry.getOrderId());
                toHolidayConfirm.putExtra("INTENT_PAGE_INDEX", navigationDepth + 1);
                toHolidayConfirm.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(toHolidayConfirm);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }else{
                Intent orderConfirm = new Intent(this, OrderConfirmActivity.class);
                orderConfirm.putExtra("INTENT_PAGE_INDEX", navigationDepth + 1);
                orderConfirm.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(orderConfirm);
                overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            }
        }else{
            // After the last page, the cart change is recorded, the app returns home, and then the
            // deals state is reset.
            AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_FP_SELFSERVICE_FORCE_TO_HOME);
            SelfServiceOrderHelper.getInstance().returnToHome(this);
            DealsManager.getInstance().resetAll();
        }
    }
}
