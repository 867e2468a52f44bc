package com.alnoro.jallator.workflow.pages.upsell;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CartType;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.upsell.tileset.TileSetFragment;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Upsell screen shown after an order. While the product's upsell is active, a timer refuses the
 * upsell once its deadline passes.
 */
public class PTUpsellActivity extends BaseUpsellPaymentActivity implements UpsellManager.ResetPayCallback, UpsellManager.UpsellListener {
    /**
     * A single Timer, cancelled in onDestroy and on payment success. A cancelled Timer cannot be
     * scheduled again.
     */
    private Timer refuseTimer = new Timer();

    private UpsellBaseFragment upsellFragment;
    private Button saveButton;
    private long timeOutTimestamp = 0;


    private CheckoutFactory.PaymentMethod payMethod;

    private JSONObject orderInfoJson, postUpsellJson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paymentFlow = CheckoutFactory.CheckoutType.UPSELL;

        // Outside My Deals, the parameters come from the intent. Any exception is only logged and
        // leaves the remaining fields unset. The order id then falls back to UpsellManager below.
        if (!fromMyDeals) {
            try {
                Serializable cartTypeObj = getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
                if (cartTypeObj != null) {
                    cartType = (CartType) cartTypeObj;
                }
                String orderJsonString = getIntent().getStringExtra("orderInfo");
                orderInfoJson = new JSONObject(orderJsonString);
                // Throws when "orderInfo" or "orderID" is missing, which skips payMethod and
                // orderSummary.
                originalOrderId = orderInfoJson.getJSONObject("orderInfo").getString("orderID");
                postUpsellJson = orderInfoJson.optJSONObject("post_upsell");
                payMethod = (CheckoutFactory.PaymentMethod) getIntent().getSerializableExtra("PayMethod");
                if (getIntent().hasExtra("OrderSummary")) {
                    orderSummary = (CartOrderInfo) getIntent().getSerializableExtra("OrderSummary");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(originalOrderId)) {
            originalOrderId = UpsellManager.getInstance().getUpsellOrderId();
        }

        setContentView(R.layout.pt_activity_upsell);
        initToolbar(R.id.editor_actionbar);

        findViewById(R.id.layout_product);
        upsellFragment = new TileSetFragment();

         /*========== Handle Product Button =========*/
        saveButton = (Button) findViewById(R.id.editor_save_button);

        if (fromMyDeals) {
            saveButton.setText(R.string.TXT_CHECKOUT);
        } else {
            // In the hidden finalize state the button reads as submitting the order rather than
            // checkout.
            if (UpsellManager.getInstance().getUpsellProduct().getState() == UpsellProductRegistry.UpsellFinalizeState.UIFinalizeHidden) {
                saveButton.setText(R.string.MY_DEALS_SUBMIT_ORDER);
            } else {
                saveButton.setText(R.string.TXT_CHECKOUT);
            }
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCheckoutClicked();
            }

        });


        // add left button on title , "<"
        if (fromMyDeals) {
            // set the action bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // show back button
            getSupportActionBar().setHomeButtonEnabled(true);

            Bundle args = new Bundle();
            args.putBoolean("INTENT_PARAM_FROM_MYDEALS", fromMyDeals);
            upsellFragment.setArguments(args);
        }

        showFragment(upsellFragment);

        SavedOrderManager.setCheckoutClicked(true);

        // The saved deadline is restored so recreation does not restart the countdown.
        if (savedInstanceState != null) {
            ScreenLog.debug("UpsellActivity", "onCreate--->savedInstanceState != null");

            if (savedInstanceState.containsKey("TimeOutTimeStamp")) {
                timeOutTimestamp = savedInstanceState.getLong("TimeOutTimeStamp");
            }
        }

        UpsellManager.getInstance().markOrderPendingUpsell();


        if (!fromMyDeals) {

            if (cartType != CartType.UPSELL_T_SHIRT &&
                    cartType != CartType.UPSELL_PILLOW &&
                    cartType != CartType.UPSELL_PLATE &&
                    cartType != CartType.UPSELL_WALL_FRAME &&
                    cartType != CartType.UPSELL_POSTER &&
                    cartType != CartType.UPSELL_EASEL &&
                    cartType != CartType.UPSELL_CANVAS &&
                    cartType != CartType.UPSELL_ACRYLIC &&
                    cartType != CartType.UPSELL_ORNAMENT &&
                    cartType != CartType.UPSELL_PUZZLE &&
                    cartType != CartType.UPSELL_GROCERY &&
                    cartType != CartType.UPSELL_TILESET &&
                    cartType != CartType.UPSELL_TOTE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            ScreenLog.debug("==================", "product:" + cartType.toString());
            if (UpsellManager.getInstance().isUpsellTypeActive(cartType)) {
                // The deadline is 1080000 ms, that is 18 minutes, from the first creation. It is
                // only set when none was restored.
                if (timeOutTimestamp == 0) {
                    timeOutTimestamp = System.currentTimeMillis() + 1080000L;
                }
                // Fires at the deadline, or at once if it has already passed, then again every
                // 30000 ms until cancelled. onUpsellRefused runs on the timer thread, not the UI
                // thread.
                refuseTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ScreenLog.debug("==================", "refuseUpsell:");
                        onUpsellRefused();
                    }
                }, timeOutTimestamp < System.currentTimeMillis() ? new Date() : new Date(timeOutTimestamp), 30000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        refuseTimer.cancel();
        ScreenLog.debug("==================", "timer.cancel");

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Persists the deadline for the restore in onCreate.
        outState.putLong("TimeOutTimeStamp", timeOutTimestamp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, so every item counts as handled.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        } else if (item.getItemId() == R.string.TXT_FINALIZE_ORDER
                || item.getItemId() == R.string.TXT_CHECKOUT
                || item.getItemId() == R.string.TXT_FEEDBACKQUESTION_SUBMIT) {
            this.onCheckoutClicked();
        }
        return true;
    }


    @Override
    public void onBackPressed() {

        // From My Deals, back does nothing while the product's upsell is active. For the listed
        // products with an item chosen it always asks. Otherwise it asks only if the cart holds
        // items of that product's group.
        if (fromMyDeals) {
            if (UpsellManager.getInstance().isUpsellTypeActive(cartType)) {
                return;
            }
            // Cleared before any dialog appears, so the flag stays false even if the user answers
            // "no".
            UpsellManager.getInstance().setPcuOrderFlag(false);
            boolean shouldExitUpsell = true;
            if (upsellFragment.currentItem != null) {
                // With an item chosen for these products, ask before leaving
                if (cartType == CartType.UPSELL_T_SHIRT
                        || cartType == CartType.UPSELL_PILLOW
                        || cartType == CartType.UPSELL_PLATE
                        || cartType == CartType.UPSELL_WALL_FRAME
                        || cartType == CartType.UPSELL_POSTER
                        || cartType == CartType.UPSELL_CANVAS
                        || cartType == CartType.UPSELL_EASEL
                        || cartType == CartType.UPSELL_ACRYLIC
                        || cartType == CartType.UPSELL_ORNAMENT
                        || cartType == CartType.UPSELL_GROCERY
                        || cartType == CartType.UPSELL_TILESET
                        || cartType == CartType.UPSELL_PUZZLE
                        || cartType == CartType.UPSELL_TOTE) {
                    shouldExitUpsell = false;
                }
            }
            if (shouldExitUpsell) {

                List<CartItem> pcuItemList = new ArrayList<>();
                // A product with no group type leaves the list empty, so back leaves directly.
                if (UpsellProductRegistry.productConvertToType(cartType) != null) {
                    pcuItemList = Cart.getInstance().getProductsListByGroupId(UpsellProductRegistry.productConvertToType(cartType));
                }
                if (pcuItemList != null && pcuItemList.size() != 0) {
                    showCancelDialog();
                } else {
                    super.onBackPressed();
                }
            } else {
                showCancelDialog();
            }
            return;
        }

        // Outside My Deals, back is ignored for these products and asks for confirmation for all
        // others.
        if (cartType == CartType.UPSELL_T_SHIRT
                || cartType == CartType.UPSELL_PILLOW
                || cartType == CartType.UPSELL_PLATE
                || cartType == CartType.UPSELL_CANVAS
                || cartType == CartType.UPSELL_EASEL
                || cartType == CartType.UPSELL_WALL_FRAME
                || cartType == CartType.UPSELL_POSTER
                || cartType == CartType.UPSELL_ACRYLIC
                || cartType == CartType.UPSELL_ORNAMENT
                || cartType == CartType.UPSELL_GROCERY
                || cartType == CartType.UPSELL_TILESET
                || cartType == CartType.UPSELL_PUZZLE
                || cartType == CartType.UPSELL_TOTE) {
            return;
        } else {
            showCancelDialog();
        }
    }

    /**
     * Runs from the timer thread as well as from the cancel dialog.
     */
    public void onUpsellRefused() {

        handleNextStep(refuseTimer);
    }


    @Override
    public void onPaymentSuccess(JSONObject orderInfo, String paymentEmail) {
        super.onPaymentSuccess(orderInfo, paymentEmail);
        // Stops further timeout refusals once payment has succeeded.
        refuseTimer.cancel();
        ScreenLog.debug("==================", "timer.cancel");
    }

    /**
     * Shows the fragment if it is already added, otherwise puts it into the product layout.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (fragment.isAdded()) {

            ft.show(fragment);
        } else {
            ft.replace(R.id.layout_product, fragment);
        }

        // If the commit throws IllegalStateException, the second call is tried. Its own failure is
        // not caught.
        try {
            ft.commit();
        } catch (IllegalStateException ex) {
            ft.commitAllowingStateLoss();
        }
    }

    public void onCheckoutClicked() {
        handleCheckout(refuseTimer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (upsellFragment != null) {
            upsellFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onUpsellResult(JSONObject result) {
        // Fills orderSummary from the response before going to payment.
        CartOrderInfo.convertResponseToOrderInfo(result, orderSummary);

        paymentFlow = CheckoutFactory.CheckoutType.UPSELL;
        goToPayment();

        dismissProgressDialog();

    }

    /**
     * "Yes" clears this product's upsell selections when it maps to a group, then refuses the
     * upsell. Returns null if the dialog cannot be shown.
     */
    public AlertDialog showCancelDialog() {
        try {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.TXT_ARE_YOU_SURE)
                    .setMessage(R.string.DLG_TEXT_CANCEL_UPSELL)
                    .setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (UpsellProductRegistry.productConvertToType(cartType) != null) {
                                Cart.getInstance().clearUpsellSelections(UpsellProductRegistry.productConvertToType(cartType));
                            }

                            onUpsellRefused();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void completePayment(JSONObject orderInfo, CheckoutFactory.PaymentMethod payMethod) {
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Checkout is enabled only while the banner shows. The grey text marks the disabled state.
     */
    @Override
    public void onBannerChanged(boolean isShow) {
        if (saveButton != null) {
            if (isShow) {
                saveButton.setEnabled(true);
                saveButton.setTextColor(Color.WHITE);
            } else {
                saveButton.setEnabled(false);
                saveButton.setTextColor(ContextCompat.getColor(this,
                        R.color.radio_button_disable_color));
            }
        }
    }
}
