/*
 * Runs the upsell step that follows an order. It reads the order details from the launching
 * Intent, builds the toolbar and Continue button, and shows the product page. It also starts a
 * deadline timer that declines the upsell when it fires. The deadline is kept in saved state so
 * the window survives recreation, and the timer is cancelled on payment success or destroy. Back
 * presses are routed by whichever hosted fragment is visible, and may end in a confirmation dialog
 * that clears this product's upsell selections from the cart and declines the upsell.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

// Activity hosting the upsell product pages
public class UpsellTemplateActivity extends BaseUpsellPaymentActivity implements UpsellManager.ResetPayCallback, UpsellManager.UpsellListener {
    private static final String TAG6 = "UpsellTemplateActivity";
    private View fragmentLayout;
    /**
     * Created once with the activity and cancelled in onPaymentSuccess and onDestroy; a cancelled
     * java.util.Timer cannot be scheduled again, so nothing may reuse it after either call.
     */
    private Timer upsellTimer = new Timer();
    private FBYBaseFragment productFragment;
    private FBYBaseFragment secondaryFragment;
    private UpsellBaseFragment upsellFragment;
    private Button continueButton;
    /**
     * Absolute deadline in epoch milliseconds; 0 means no deadline has been set yet, which tells
     * onCreate to start a fresh one.
     */
    private long timeOutTimeStamp = 0;

    private CheckoutFactory.PaymentMethod paymentMethod;

    private JSONObject orderJson, postUpsellJson;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); // resize the layout for the soft keyboard
        paymentFlow = CheckoutFactory.CheckoutType.UPSELL;

        // Intent parsing is skipped for the my-deals entry. Any exception stops the remaining
        // reads, so a missing "orderID" also leaves paymentMethod and orderSummary unread.
        if (!fromMyDeals) {
            try {
                Serializable product = getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
                if (product != null) {
                    cartType = (CheckoutFactory.CartType) product;
                }

                String json = getIntent().getStringExtra("orderInfo");
                orderJson = new JSONObject(json);
                JSONObject orderInfo = orderJson.getJSONObject("orderInfo");
                originalOrderId = orderInfo.getString("orderID");
                // optJSONObject yields null when "post_upsell" is absent, so this field may be
                // null.
                postUpsellJson = orderJson.optJSONObject("post_upsell");

                paymentMethod = (CheckoutFactory.PaymentMethod) getIntent().getSerializableExtra("PayMethod");

                if (getIntent().hasExtra("OrderSummary")) {
                    orderSummary = (CartOrderInfo) getIntent().getSerializableExtra("OrderSummary");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Falls back to the manager's stored id when the Intent gave none, parsing failed, or the
        // screen came from my deals.
        if (TextUtils.isEmpty(originalOrderId)) {
            originalOrderId = UpsellManager.getInstance().getUpsellOrderId();
        }

        ServerApi.getsInstance().trackMugs("design_page", new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                ScreenLog.debug("urlTrackMugs", jsonObject == null ? "" : jsonObject.toString());
            }

            @Override
            public void onError(JSONObject jsonObject) {
            }
        });

        // Set Content View
        setContentView(R.layout.activity_upsell_template);

        //
        // Initialize layout
        //
        fragmentLayout = findViewById(R.id.layout_fragment);

        // Init buttons
        continueButton = (Button) findViewById(R.id.editor_save_button);
        continueButton.setText(R.string.TXT_BUTTON_CONTINUE);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Continue only acts when an upsell fragment exists and allows multiple
                // selections; otherwise the tap is ignored.
                if (upsellFragment != null && upsellFragment.supportsMultiSelect()) {
                    proceedToNext();
                }
            }
        });


        // Called before the fragment and timer setup so the title, insets and hidden Continue
        // button are in place before anything else changes them.
        resetToolbar();

        // The checkout-clicked flag is set for every source except a deep link.
        if (!UpsellManager.UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellSource())) {
            SavedOrderManager.setCheckoutClicked(true);
        }

        // Restoring the saved deadline means a rotated or recreated activity keeps the original
        // expiry instead of getting a fresh window.
        if (savedInstanceState != null) {
            ScreenLog.debug("UpsellActivity", "onCreate--->savedInstanceState != null");
            // bring back upsell timer
            if (savedInstanceState.containsKey("TimeOutTimeStamp")) {
                timeOutTimeStamp = savedInstanceState.getLong("TimeOutTimeStamp");
            }
        }

        // Marked before the timer starts, so the order is flagged as pending an upsell even when
        // no timer is scheduled.
        UpsellManager.getInstance().markOrderPendingUpsell();

        if (!fromMyDeals) {
            if (cartType != CheckoutFactory.CartType.UPSELL_MUG &&
                    cartType != CheckoutFactory.CartType.UPSELL_PILLOW &&
                    cartType != CheckoutFactory.CartType.UPSELL_JOURNAL) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            ScreenLog.debug("==================", "product:" + cartType.toString());

            // Perform check to see if any upsell products are active and start timer
            if (UpsellManager.getInstance().isUpsellTypeActive(cartType)) {
                // start the timeout timer
                if (timeOutTimeStamp == 0) {
                    // 1,080,000 ms is 18 minutes from now; this runs only when no deadline was
                    // restored.
                    timeOutTimeStamp = System.currentTimeMillis() + 1080000L;
                }
                // Runs on the Timer's own background thread, not the UI thread. The first run
                // happens at the deadline, or at once when the deadline has already passed (for
                // example, restored 5 minutes after expiry). It then repeats every 30,000 ms (30
                // seconds) until the timer is cancelled.
                upsellTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ScreenLog.debug("==================", "refuseUpsell:");
                        refuseUpsell();
                    }
                }, timeOutTimeStamp < System.currentTimeMillis() ? new Date() : new Date(timeOutTimeStamp), 30000);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the upsell fragment sees results for requests made through this
        // activity.
        if (upsellFragment != null) {
            upsellFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onUpsellResult(JSONObject result) {
        // Merges the server response into orderSummary before payment, so the payment step works
        // from the updated totals.
        CartOrderInfo.convertResponseToOrderInfo(result, this.orderSummary);

        paymentFlow = CheckoutFactory.CheckoutType.UPSELL;

        // The progress dialog is dismissed only after payment navigation has been started.
        goToPayment();
        dismissProgressDialog();
    }

    @Override
    public void onPaymentSuccess(JSONObject response, String thankyouType) {
        super.onPaymentSuccess(response, thankyouType);
        // Cancelling here stops the repeating refusal task once the upsell has been paid.
        upsellTimer.cancel();
        ScreenLog.debug("==================", "timer.cancel");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // keep the upsell deadline across recreation
        outState.putLong("TimeOutTimeStamp", timeOutTimeStamp);
    }

    @Override
    public void onDestroy() {
        // The timer must be cancelled here, or its thread keeps calling refuseUpsell on a
        // destroyed activity.
        super.onDestroy();
        // Cancel the Timer
        upsellTimer.cancel();
        ScreenLog.debug("==================", "timer.cancel");
    }

    @Override
    public void onBackPressed() {
        // dismiss keyboard
        LegacyUtils.hideSoftKeyboard(this, fragmentLayout);

        // Upsell screen is active
        if (upsellFragment != null && upsellFragment.isVisible()) {
            // From the upsell screen, back returns to the product page instead of leaving the
            // activity.
            resetToolbar();
            return;
        } else if (secondaryFragment != null && secondaryFragment.isVisible()) {
            // Customization screen is active
            return;
        } else if (productFragment != null && productFragment.isVisible()) {
            // Users coming from a deep link stay on the upsell page
            if (UpsellManager.UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellSource())) {
                // Deep-link users cannot back out of the product page; the press is consumed.
                return;
            }

            // Check if we came from my deals && product is not active
            if (fromMyDeals) {
                // When the upsell type is still active, a my-deals back press is consumed with no
                // action.
                if (!UpsellManager.getInstance().isUpsellTypeActive(cartType)) {
                    UpsellManager.getInstance().setPcuOrderFlag(false); // clear PCU flag

                    // See if we have a product selected
                    if (upsellFragment == null || upsellFragment.currentItem == null) {
                        // Check if we have this product in our cart already
                        List<CartItem> orders = new ArrayList<CartItem>();
                        // When the type has no cart mapping, orders stays empty and the user
                        // leaves directly.
                        if (UpsellProductRegistry.productConvertToType(cartType) != null) {
                            orders = Cart.getInstance().getItemsByType(UpsellProductRegistry.productConvertToType(cartType));
                        }
                        // With nothing selected and no cart items of this type, there is nothing
                        // to lose, so the normal back runs without a prompt.
                        if (orders == null || orders.size() == 0) {
                            super.onBackPressed();
                            return;
                        }
                    }
                    // Product is not active - prompt user if they want to cancel upsell
                    showCancelDialog();
                }
            } else {
                // Outside my deals, leaving the product page always asks for confirmation first.
                showCancelDialog();
            }
        } else {
            // Unknown state - handle parent back functionality
            super.onBackPressed();
            return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The toolbar home arrow follows the same path as the system back key. The
                // superclass still handles the item afterwards, and its return value is what gets
                // returned.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //
    // Internal Methods
    //

    @Override
    public void completePayment(JSONObject data, CheckoutFactory.PaymentMethod method) {
        // do nothing
    }

    /**
     * A null fragment is ignored, which makes resetToolbar harmless before productFragment exists.
     */
    private void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pending transactions run first so getFragments reflects earlier commits and isAdded is
        // current.
        fragmentManager.executePendingTransactions();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);

        // Hide all active fragments
        try {
            // Every fragment is hidden before the target is shown, so only one page is visible.
            // The target is added only on first use, so later calls show it again with its state
            // intact.
            if (fragmentManager.getFragments() != null) {
                for (Fragment frg : fragmentManager.getFragments()) {
                    if (frg != null) {
                        ft.hide(frg);
                    }
                }
            }

            // find & show selected fragment
            if (fragment.isAdded()) {
                ft.show(fragment);
            } else {
                ft.add(R.id.layout_fragment, fragment);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // If the hide/show pass throws, the container is replaced with the target instead.
            ft.replace(R.id.layout_fragment, fragment);
        }

        try {
            // Committing may fail once the state has been saved
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the screen to the product page: 16dp start inset, no up arrow, and the Continue
     * button hidden with INVISIBLE so it keeps its layout space.
     */
    public void resetToolbar() {
        getToolbar().setContentInsetsRelative(LegacyUtils.dipToPixels(16), 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        continueButton.setVisibility(View.INVISIBLE);

        // The title depends on the upsell product type; any type without its own case gets the
        // design-choice title.
        switch (cartType) {
            case UPSELL_MUG:
                setTextViewTextRes(R.id.editor_bar_title, R.string.TXT_CHOOSE_YOUR_DESIGN);
                break;
            case UPSELL_PILLOW:
                setTextViewTextRes(R.id.editor_bar_title, R.string.TXT_MAKE_MY_PILLOW);
                break;
            case UPSELL_JOURNAL:
                setTextViewTextRes(R.id.editor_bar_title, R.string.TXT_MAKE_MY_JOURNAL);
                break;
            default:
                setTextViewTextRes(R.id.editor_bar_title, R.string.TXT_CHOOSE_YOUR_DESIGN);
                break;

        }

        showFragment(productFragment);
    }

    public void proceedToNext() {
        // The timer is handed to the base checkout logic together with the checkout request.
        handleCheckout(upsellTimer);
    }

    /**
     * Called both from the Timer thread when the deadline passes and from the dialog's Yes button.
     * Tracking is fire-and-forget: handleNextStep runs without waiting for the "no_thanks" call to
     * finish.
     */
    public void refuseUpsell() {
        // Track user refusing Upsell
        ServerApi.getsInstance().trackMugs("no_thanks", new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                ScreenLog.debug("urlTrackMugs", jsonObject == null ? "" : jsonObject.toString());
            }

            @Override
            public void onError(JSONObject jsonObject) {
            }
        });
        handleNextStep(upsellTimer);
    }

    /**
     * Yes clears this type's upsell selections from the cart when the type maps to one, then
     * declines the upsell. No only closes the dialog and leaves the user on the page. If building
     * or showing the dialog throws, the exception is logged and no dialog appears.
     */
    public void showCancelDialog() {
        // Create dialog
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.TXT_ARE_YOU_SURE)
                    .setMessage(R.string.DLG_TEXT_CANCEL_UPSELL)
                    .setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Remove product from cart if exists
                            if (UpsellProductRegistry.productConvertToType(cartType) != null) {
                                Cart.getInstance().clearUpsellSelections(UpsellProductRegistry.productConvertToType(cartType));
                            }

                            refuseUpsell();
                        }
                    })
                    .setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBannerChanged(boolean checked) {
        // Guarded in case the callback arrives before onCreate has bound the button.
        if (continueButton != null) {
            if (checked) {
                continueButton.setEnabled(true);
                continueButton.setTextColor(Color.WHITE);
            } else {
                continueButton.setEnabled(false);
                continueButton.setTextColor(ContextCompat.getColor(this, R.color.radio_button_disable_color));
            }
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    protected void onFullscreenChanged(boolean enabled) {
        super.onFullscreenChanged(enabled);
        // The full-screen state is passed on to the product page as a live-chat toggle.
        if (productFragment != null) {
            productFragment.onLiveChatToggled(enabled);
        }
    }
}
