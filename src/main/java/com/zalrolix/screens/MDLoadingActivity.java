/*
 * Loading screen that checks its launch parameters and waits until preferences, products, the
 * product map and the user are ready, then hands off to the deals flow and finishes. Each load
 * callback re-checks manager state instead of trusting the response. A failed step opens a retry
 * dialog whose numeric type selects the step to rerun. Readiness that arrives asynchronously is
 * polled on a shared Timer, which onDestroy cancels and clears. Back presses are ignored, so the
 * screen ends only by finishing on completion, on rejected input, or through the dialog's exit
 * button.
 */
package com.zalrolix.screens;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.AppNavigator;
import com.zalrolix.common.FontCache;
import com.zalrolix.mug.LoginManager2;
import com.zalrolix.mug.MyDealsManager;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.DealsManager;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MDLoadingActivity extends MDActivity {
    private AlertDialog retryDialog = null;

    /**
     * Static, so one listener is shared by every instance. It must be set through
     * setMyDealsStatusListener before startDealsFlow hands it to AppNavigator.
     */
    private static AppNavigator.MyDealsStatusListener mydealsStatusListener;

    private DeeplinkUtils source;

    private JSONObject upsellObject = null;
    private static final String LOG_TAG = MDLoadingActivity.class.getName();

    private String normalCartId = null;
    /**
     * Created with the activity and set to null in onDestroy, so later polling requests are
     * skipped.
     */
    private Timer timer = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.activityLoading);
        setTitle(AppResources.StringIds.loadingTitle);

        // When a "jumpParam" bundle is present, the source and upsell object are read only from
        // it. The normal cart id is always read from the intent's own extras.
        Bundle bundle = getIntent().getBundleExtra("jumpParam");
        String upsellString;
        if (bundle == null) {
            source = (DeeplinkUtils) getIntent().getSerializableExtra("PARAM_FROM");
            upsellString = getIntent().getStringExtra("PARAM_UPSELL_OBJ");
        } else {
            source = (DeeplinkUtils) bundle.getSerializable("PARAM_FROM");
            upsellString = bundle.getString("PARAM_UPSELL_OBJ");
        }
        normalCartId = getIntent().getStringExtra("PARAM_NORMAL_CART_ID");

        // Empty or unparseable text leaves upsellObject null, which makes a PCU source finish
        // below.
        if (!TextUtils.isEmpty(upsellString)) {
            try {
                upsellObject = new JSONObject(upsellString);
            } catch (JSONException e) {
                // an invalid upsell object is treated as missing
            }
        }

        // Finishing here returns before the toolbar is set up or any loading starts, so nothing is
        // scheduled for a rejected launch.
        if (source == null) {
            finish();
            return;
        } else {
            if (DeeplinkUtils.isPCU(source) && upsellObject == null) {
                finish();
                return;
            }
        }

        // clear src url
        MyDealsUpsellManager.getInstance().setSourceUrl(null);

        configureToolbar();
        // Checks run in a fixed order: preferences, then products, then the product map and user,
        // which are polled. If deals are not ready but every other check passes, the product map
        // and user are polled as well.
        if (DealsManager.getInstance().isDealsReady() &&
            UpsellProductFactory.getInstance().hasProducts()
                ) {
            onDataReady();
        } else if (!PriceManager.getInstance().isPreferenceReady()) {
            ScreenLog.debug(LOG_TAG, " loading data, preference not ready");
            // Example: on a cold start with nothing ready, preferences load first. Their callback
            // runs checkLoadState, which loads products, whose callback runs checkAfterProducts,
            // which finally polls.
            loadPreferences();
        } else if (!PriceManager.getInstance().isProductReady()) {
            ScreenLog.debug(LOG_TAG, " loading data, product not ready");
            loadProducts();
        } else if (!UpsellProductFactory.getInstance().hasProducts()) {
            ScreenLog.debug(LOG_TAG, " loading data, sku map not ready");
            scheduleReadyCheck();
        } else {
            ScreenLog.debug(LOG_TAG, " loading data, account not ready");
            scheduleReadyCheck();
        }
    }

    /**
     * Runs after a preferences request succeeds or fails. It mirrors the entry checks, except that
     * missing preferences now show retry type 0 instead of loading again.
     */
    private void checkLoadState() {
        if (DealsManager.getInstance().isDealsReady() &&
            UpsellProductFactory.getInstance().hasProducts()
                ) {
            onDataReady();
        } else if (!PriceManager.getInstance().isPreferenceReady()) {
            showRetryDialog(0, null);
        } else if (!PriceManager.getInstance().isProductReady()) {
            loadProducts();
        } else {
            scheduleReadyCheck();
        }
    }

    /**
     * Polls every 500 ms after a 100 ms delay until both the product map and the user exist; deals
     * readiness is not part of this test. Each call schedules a separate task.
     */
    private void scheduleReadyCheck() {
        // Scheduling on a Timer already cancelled in onDestroy would throw IllegalStateException,
        // so a null timer stops polling here.
        if (timer == null) {
            return;
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's background thread, so onDataReady is called from
                // that thread, not from the main thread.
                if (UpsellProductFactory.getInstance().hasProducts() &&
                    LoginManager2.getInstance().hasUser()) {
                    // Cancels only this task; the Timer itself stays usable.
                    cancel();
                    onDataReady();
                }
            }
        }, 100, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the FontCache listener to null on every pause, not only when the activity finishes.
        clearStatusListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * This empty override consumes the back key. While loading, the user can leave only through
     * the retry dialog's exit button.
     */
    @Override
    public void onBackPressed() {
    }

    private void clearStatusListener() {
        FontCache.getInstance().setListener((FontCache.FontListener) null);
    }

    protected void configureToolbar() {

        // The action bar is null when the activity has no support action bar. The title padding
        // below is applied either way.
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setHomeButtonEnabled(false);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
        }

        TextView title = (TextView) getToolbar().findViewById(titleId);      //customization for title to avoid overlap.
        if (title != null) {

            // Only the left padding changes, to 10 dp converted to pixels for the current display.
            // The other three paddings are kept.
            title.setPadding(DeviceUtils.dipToPixels(AppContext.getApplication(), 10),
                    title.getPaddingTop(),
                    title.getPaddingRight(),
                    title.getPaddingBottom());
        }

        // Rebuilds the options menu so that it reflects the toolbar changes above.
        invalidateOptionsMenu();
    }

    private void loadPreferences() {
        // Both outcomes run checkLoadState, so the next step depends on PriceManager's state
        // rather than on the response.
        PriceManager.getInstance().loadPreferences(new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                handleSuccess((JSONObject) data);
            }

            public void handleSuccess(JSONObject responce) {
                checkLoadState();
            }

            @Override
            public void onFailure(String error) {
                checkLoadState();
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void loadProducts() {
        // Both outcomes run checkAfterProducts, which judges success by isProductReady.
        PriceManager.getInstance().loadProducts(new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                handleSuccess((JSONObject) data);
            }

            public void handleSuccess(JSONObject responce) {
                checkAfterProducts();
            }

            @Override
            public void onFailure(String error) {
                checkAfterProducts();
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Example: if products are loaded but deals are not ready, polling starts. If products are
     * still not ready, retry type 4 is shown, and its retry button calls loadProducts again.
     */
    private void checkAfterProducts() {
        if (DealsManager.getInstance().isDealsReady() &&
            UpsellProductFactory.getInstance().hasProducts()) {
            onDataReady();
        } else if (!PriceManager.getInstance().isProductReady()) {
            showRetryDialog(4, null);
        } else {
            scheduleReadyCheck();
        }
    }

    private void loadAccountInfo() {
        MyDealsManager.getInstance().fetchMyDeals(new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                handleSuccess((JSONObject) data);
            }

            public void handleSuccess(JSONObject responce) {
                // The account fetch happens only for the drawer source. On success the deals flow
                // opens first, and only then does this screen finish.
                startDealsFlow();
                finish();
            }

            @Override
            public void onFailure(String error) {
                // Type 2 makes the retry button fetch the deals again. The screen stays open until
                // the user retries or exits.
                showRetryDialog(2, null);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * For DEALS_FROM_DRAWER with no cached deals, finishing waits for loadAccountInfo. With cached
     * deals, the flow opens at once and the screen finishes. Any other source just finishes
     * without opening deals here.
     */
    private void onDataReady() {

        if (source == DeeplinkUtils.DEALS_FROM_DRAWER) {
            if (MyDealsManager.getInstance().getCachedMyDeals() == null) {
                loadAccountInfo();
                return;
            } else {
                startDealsFlow();
            }
        }
        finish();
    }

    private void startDealsFlow() {

        // The listener is handed over before openDeals. The cart id is set after it, from the
        // PARAM_NORMAL_CART_ID extra, which may be null.
        AppNavigator.setMyDealsStatusListener(mydealsStatusListener);
        DealsManager.getInstance().openDeals(this);

        // assign mc cart id
        DealsManager.getInstance().setCartId(normalCartId);
    }

    public static void setMyDealsStatusListener(AppNavigator.MyDealsStatusListener listener) {
        MDLoadingActivity.mydealsStatusListener = listener;
    }

    private void showRetryDialog(final int type, String message) {
        try {
            // A missing message becomes the network-unavailable text when no network is detected,
            // and the generic load-failed text otherwise.
            if (TextUtils.isEmpty(message)) {
                if (!DeviceUtils.isNetworkAvailable(AppContext.getApplication())) {
                    message = AppContext.getApplication().getString(AppResources.StringIds.networkUnavailable);
                } else {
                    message = AppContext.getApplication().getString(AppResources.StringIds.loadFailed);
                }
            }
            // While one retry dialog is showing, further failures are dropped, so only one prompt
            // is on screen at a time.
            if (retryDialog != null && retryDialog.isShowing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppResources.StringIds.retryTitle)
                    .setMessage(message)
                    .setNegativeButton(AppResources.StringIds.exitButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The type code is included in the log so the failing step can be
                            // identified.
                            ScreenLog.error("loading page", "exit at showRetryMessage" + type);
                            finish();
                        }
                    })
                    .setPositiveButton(AppResources.StringIds.retryButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Each code maps to the step to rerun: 0 preferences, 1 pending fonts,
                            // 2 account info, 4 products.
                            if (type == 0) {
                                loadPreferences();
                            } else if (type == 1) {
                                FontCache.getInstance().checkPending();
                            } else if (type == 2) {
                                loadAccountInfo();
                            } else if (type == 3) {

                            } else if (type == 4) {
                                loadProducts();
                            }
                        }
                    }
                    );

            retryDialog = builder.create();
            retryDialog.setMessage(message);
            retryDialog.show();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
