package com.alnoro.jallator.workflow.pages.upsell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.FontCacheManager;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.PriceLoadCallback;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.CartSyncManager;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.account.OrderSummaryActivity;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CartType;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.DealsManager;
import com.zalrolix.fptiles.ww.R;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loading screen that routes an upsell by its source. It finishes itself on every path, either at
 * once, after handing off, or from the retry dialog.
 */
public class LoadingActivity extends FBYActivity {
    private AlertDialog retryDialog = null;
    private UpsellManager.UpsellSource upsellSource;
    private JSONObject upsellJson = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        setTitle(R.string.TXT_LOADING);

        // A push launch carries the parameters inside the "jumpParam" bundle; other launches carry
        // them as plain extras. Both use the same keys.
        Bundle bundleFromPush = getIntent().getBundleExtra("jumpParam");
        String strJson = null;
        if (bundleFromPush == null) {
            this.upsellSource = (UpsellManager.UpsellSource) getIntent().getSerializableExtra("PARAM_FROM");
            strJson = getIntent().getStringExtra("PARAM_UPSELL_OBJ");
        } else {
            this.upsellSource = (UpsellManager.UpsellSource) bundleFromPush.getSerializable("PARAM_FROM");
            strJson = bundleFromPush.getString("PARAM_UPSELL_OBJ");
        }

        // Malformed JSON is ignored and leaves upsellJson null. For a PCU source this closes the
        // screen below.
        if (!TextUtils.isEmpty(strJson)) {
            try {
                this.upsellJson = new JSONObject(strJson);
            } catch (JSONException e) {
            }
        }

        // error case
        if (this.upsellSource == null) {
            // Tracking failures are swallowed so the exit still happens.
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", "Exit since empty from",
                        "loading page", (long) 1);
            } catch (Exception e) {
            }
            finish();
            return;
        }

        // The PCU flow builds its item from upsellJson, so without it there is nothing to load.
        if (UpsellManager.UpsellSource.isPCU(this.upsellSource) && upsellJson == null) {
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup",
                        "Exit since empty upsellJson" + upsellSource.name(),
                        "loading page", (long) 1);
            } catch (Exception e) {
            }
            finish();
            return;
        }

        UpsellManager.getInstance().setTheme(null);

        setupTitleBar();

        // The upsell needs developer preferences. If they are not ready, a refresh runs first, and
        // a failed refresh offers retry type 0.
        if (DeveloperPreferences.isReady()) {
            proceedWithUpsell();
        } else {
            requestDeveloperPreferences();
        }
        // This pairs with the unregister in onDestroy. If proceedWithUpsell already called
        // finish(), onDestroy still runs afterwards, so the receiver is still removed.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(refreshReceiver, new IntentFilter("refresh_remain_count"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the font cache listener so no callback reaches this destroyed screen.
        FontCacheManager.getInstance().setListener(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    /**
     * Back is ignored, so the screen leaves only by finishing itself or through the retry dialog.
     */
    @Override
    public void onBackPressed() {
    }

    protected void setupTitleBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(true);
        }
        TextView textView = getToolbar().findViewById(titleId);
        if (textView != null) {
            textView.setPadding(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10), textView.getPaddingTop(),
                    textView.getPaddingRight(), textView.getPaddingBottom());
        }
        invalidateOptionsMenu();
    }

    /**
     * The retry dialog's retry button calls this again, so failures can loop until the user picks
     * "later".
     */
    private void requestDeveloperPreferences() {
        DeveloperPreferences.requestUpdate(new PriceLoadCallback() {
            @Override
            public void onComplete() {
                if (DeveloperPreferences.isReady()) {
                    proceedWithUpsell();
                } else {
                    showRetryDialog(0, null);
                }
            }
        }, null);
    }

    /**
     * Deals need drawer info. When it is missing it is fetched asynchronously and the screen stays
     * open until checkLastCartOrder or the retry dialog ends it. Every other path finishes here,
     * even while checkOrder is still pending.
     */
    private void proceedWithUpsell() {
        clearUnfinishedCart();

        if (UpsellManager.UpsellSource.isDeals(this.upsellSource)) {
            if (UpsellManager.getInstance().getMyDealsFromDrawerInfo() == null) {
                loadDealsInfo();
                return;
            } else {
                checkLastCartOrder();
            }
        } else if (UpsellManager.UpsellSource.isPCU(this.upsellSource)) {
            UpsellManager.getInstance().setUpsellSource(this.upsellSource);
            // A null item is skipped, and the screen still finishes. An item opens its upsell screen.
            UpsellProductRegistry.UpsellItem upsellItem = UpsellProductRegistry.getInstance().createUpsellItem(this.upsellJson);
            if (upsellItem != null) {
                UpsellProductRegistry.getInstance().dispatchItem(upsellItem);
                // Hands the offer to the upsell screen, which reads the product from the intent.
                Intent intent = new Intent(this, PTUpsellActivity.class);
                intent.putExtra("INTENT_PARAM_PRODUCT", UpsellProductRegistry.typeConvertToProduct(upsellItem));
                startActivity(intent);
            }
        }

        this.finish();
    }

    /**
     * Only for logged-in users. Flagged orders are popped from the reloaded list. If any exist,
     * the change is recorded and the order list is cleared. With a pending upsell order, the
     * clearing waits for resetPay's result and follows leaving upsell mode.
     */
    private void clearUnfinishedCart() {
        if (Account.hasLogin()) {
            Cart.getInstance().loadOrderList();
            LinkedList<Cart.OrderEntry> list = Cart.getInstance().popFlaggedOrder();
            // A null or empty list means nothing is unfinished and nothing is cleared.
            if (list != null && list.size() > 0) {
                AnalyticsTracker
                        .getInstance()
                        .saveCartChange(
                                Cart.getInstance().getCartGuid(),
                                AnalyticsTracker.CartChangeReason.REASON_FP_UPSELL_CLEAR_UNFINISHED_ORDER);
                ((PurpleRainApp) getApplication()).handleBackNavigation(PurpleRainApp.BackNavigationAction.Default);

                if (!UpsellManager.getInstance().hasPendingUpsellOrder()) {
                    Cart.getInstance().clearOrderList();
                } else {
                    UpsellManager.getInstance().notifyNoUpsell(new UpsellManager.ResetPayCallback() {
                        @Override
                        public void onFinished() {
                        }

                        @Override
                        public void onResult(JSONObject orderResult) {
                            UpsellManager.getInstance().leaveUpsellMode();
                            Cart.getInstance().clearOrderList();
                        }
                    });
                }
            }
        }
    }

    /**
     * An error offers retry type 2, whose retry button calls this again.
     */
    private void loadDealsInfo() {
        UpsellManager.getInstance().requestMyDealsInfo(new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                checkLastCartOrder();
            }

            @Override
            public void onError(JSONObject result) {
                showRetryDialog(2, null);
            }
        });
    }

    /**
     * The server is asked only when the saved last cart id equals the current cart GUID. A missing
     * id, a mismatch or a request error all end in finishWithoutOrder.
     */
    private void checkLastCartOrder() {
        UpsellManager.getInstance().loadMyDealsFromDrawer();
        UpsellManager.getInstance().setUpsellSource(this.upsellSource);

        CartSyncManager.sharedInstance().startTimer();

        if (TextUtils.isEmpty(SavedOrderManager.getLastCartId())) {
            finishWithoutOrder();
            return;
        }

        if (SavedOrderManager.getLastCartId().equals(Cart.getInstance().getCartGuid())) {
            ServerApi
                    .getsInstance()
                    .checkOrder(Cart.getInstance().getCartGuid(), new ServerApi.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject orderInfo) {
                            String orderId = orderInfo.optString("orderID");
                            // A non-empty orderID means the cart was already ordered. The saved id
                            // is dropped, the cart is reset and recreated if found, and the order
                            // summary opens.
                            if (!TextUtils.isEmpty(orderId)) {
                                Cart cart = Cart.CartRegistry.findCartByCardId(SavedOrderManager.getLastCartId());
                                if (cart != null) {
                                    AnalyticsTracker
                                            .getInstance()
                                            .saveCartChange(
                                                    Cart.getInstance().getCartGuid(),
                                                    AnalyticsTracker.CartChangeReason.REASON_FP_MUG_PURCHASED);
                                    cart.resetCart();
                                    cart.createNewCart();
                                }
                                SavedOrderManager.removeLastCartId();
                                Intent it = new Intent(LoadingActivity.this, OrderSummaryActivity.class);
                                it.putExtra("orderId", orderId);
                                startActivity(it);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                LoadingActivity.this.finish();
                            } else {
                                // An empty orderID is reported and the saved id is still removed,
                                // so the check does not repeat.
                                AppLogger.sendExceptionToGA("order id is null from server!");
                                SavedOrderManager.removeLastCartId();
                                finishWithoutOrder();
                            }
                        }

                        @Override
                        public void onError(JSONObject result) {
                            finishWithoutOrder();
                        }
                    });
        } else {
            finishWithoutOrder();
        }
    }

    /**
     * retryType picks what "again" repeats: 0 preferences, 1 pending fonts, 2 deals info, 3
     * account update. Any other value closes the dialog with no retry. A null or empty message
     * becomes the network-error text when offline, otherwise the server-error text. Any Throwable
     * while building or showing the dialog is swallowed.
     */
    private void showRetryDialog(final int retryType, String message) {
        try {
            if (TextUtils.isEmpty(message)) {
                if (!LegacyUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                    message = RegionHelper.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                } else {
                    message = RegionHelper.getString(R.string.DLG_TEXT_JALLATOR_SERVER_ERROR);
                }
            }

            // Keeps at most one retry dialog on screen.
            if (retryDialog != null && retryDialog.isShowing()) {
                retryDialog.dismiss();

            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.strGetPriceErrorTitle)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(R.string.strGetPriceErrorLater,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup",
                                            "exit at showRetryMessage" + retryType,
                                            "loading page", (long) 1);
                                    LoadingActivity.this.finish();
                                }
                            })
                    .setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (retryType == 0) {
                                requestDeveloperPreferences();
                            } else if (retryType == 1) {
                                FontCacheManager.getInstance().loadPending();
                            } else if (retryType == 2) {
                                loadDealsInfo();
                            } else if (retryType == 3) {
                                Account.requestUpdate();
                            }
                        }
                    });
            retryDialog = builder.create();
            retryDialog.setMessage(message);
            retryDialog.show();
        } catch (Throwable tr) {
        }
    }

    private boolean canShowUpsell(CartType upsellType) {
        return false;
    }

    /**
     * The last cart was not ordered: the drawer's deals open and this screen ends.
     */
    private void finishWithoutOrder() {
        DealsManager.getInstance().openDeals(this);
        finish();
    }

    /**
     * Handles "refresh_remain_count" broadcasts. A missing flag counts as failure and offers retry
     * type 3.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isGetAccountInfoSuccessfully = intent.getBooleanExtra("isGetAccountInfoSuccessfully", false);

            if (isGetAccountInfoSuccessfully) {
                if (!canShowUpsell(CartType.UPSELL_MUG)) {
                    return;
                }
            } else {
                showRetryDialog(3, null);
            }
        }
    };
}
