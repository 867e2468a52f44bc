/*
 * Asks the price service to price the current holiday-card cart and keeps the answer for
 * subclasses. On success, submitCart replaces orderInfo, rebuilds walletRows from the "wallet"
 * array and calls onOrderInfoReady. On failure it acts on the error code: it reopens the upload
 * screen, refreshes prices or recreates the cart, and finishes the activity in the latter two
 * cases. Both paths end with one onCheckoutResult call, and subclasses override these empty hooks
 * to react.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.finallize;

import android.content.Intent;
import android.os.Bundle;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.retrofit.JallaTorHolidayApi;
import com.zalrolix.screens.MDBaseFragment;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardUploadActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardPriceLoader;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardOrderInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class MDHolidayCardWalletFragment extends MDBaseFragment {
    /**
     * Static, so all instances share it. Each onCreate clears it.
     */
    public static ArrayList<WalletEntry> cachedItems = new ArrayList<>();
    /**
     * Set only when the failure callback receives no response body.
     */
    protected boolean loadFailed = false;
    protected MDHolidayCardOrderInfo orderInfo = new MDHolidayCardOrderInfo();
    /**
     * Set when checkout was tapped offline: the next tap reloads the prices instead.
     */
    protected boolean retryPending = false;
    /**
     * The wallet lines (store credit, gift cards) of the last price answer.
     */
    protected ArrayList<WalletRow> walletRows = new ArrayList<>();

    /**
     * A non-static inner class, so each entry is tied to an enclosing fragment instance.
     */
    public class WalletEntry {
        public java.lang.String subtitle;
        public java.lang.String title;
        public String code;
        public boolean enabled;
        public float price;
        public boolean selected;
        public String url;
    }

    /**
     * Called after orderInfo and walletRows hold the new answer, and before onCheckoutResult.
     */
    protected void onOrderInfoReady() {
    }

    @Override
    protected void releaseResources() {
    }

    @Override
    protected void onBecomeVisible() {
    }
    /**
     * Called only for a failure without a response body, after onCheckoutResult has reported it.
     */
    protected void onCheckoutFailed() {

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps this fragment across configuration changes, so orderInfo and walletRows survive
        // rotation.
        setRetainInstance(true);
        if (cachedItems != null) {
            cachedItems.clear();
        }
    }
    /**
     * Receives exactly one call per response. Success passes an empty message, and failure passes
     * the server or localized message.
     */
    protected void onCheckoutResult(boolean success, String message) {

    }

    /**
     * Sends the cart's post parameters to getPrice. If building the request throws, the error is
     * printed and no hook fires at all.
     */
    public void submitCart(boolean showProgress, boolean forceRefresh) {
        try {
            HashMap<String,String> post_params = MDHolidayCardCart.getInstance().toPostParams();
            ScreenLog.debug("MockCheckout", post_params.toString());
            JallaTorHolidayApi.getInstance().getPrice(post_params, new JallaTorHolidayApi.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    boolean ok = true;
                    try {
                        // orderInfo is replaced before the hooks run. onCheckoutResult is called
                        // in its own try, so it still fires, reporting failure, if conversion or
                        // onOrderInfoReady throws.
                        MDHolidayCardWalletFragment.this.orderInfo = MDHolidayCardOrderInfo.convertResponseToOrderInfo(response);
                        MDHolidayCardWalletFragment.this.applyOrderResponse(response);
                        MDHolidayCardWalletFragment.this.onOrderInfoReady();
                    } catch (Exception e) {
                        ok = false;
                        e.printStackTrace();
                    }
                    try {
                        MDHolidayCardWalletFragment.this.onCheckoutResult(ok, ok ? "" : Localizer.getString(com.zalrolix.mydeaslib.AppResources.StringIds.checkoutFailed));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }

                @Override
                public void onFailed(JSONObject response) {
                    String message = "";
                    try {
                        if (response == null) {
                            MDHolidayCardWalletFragment.this.loadFailed = true;
                            MDHolidayCardWalletFragment.this.onCheckoutResult(false, Localizer.getString(com.zalrolix.mydeaslib.AppResources.StringIds.checkoutFailed));
                            MDHolidayCardWalletFragment.this.onCheckoutFailed();
                            return;
                        }
                        // Code 11 reopens the upload screen. Code 10 refreshes the price loader
                        // and finishes the activity. Code 15 recreates the cart GUID and finishes
                        // the activity. Any other code only passes its message on.
                        int optInt = response.optInt("error");
                        // optString yields an empty message when "message" is absent, and the
                        // error-code handling below still runs.
                        message = response.optString("message");
                        if (11 == optInt) {
                            MDHolidayCardWalletFragment.this.openUploadScreen();
                        } else if (10 == optInt) {
                            HolidayCardPriceLoader.update();
                            if (MDHolidayCardWalletFragment.this.getActivity() != null) {
                                MDHolidayCardWalletFragment.this.getActivity().finish();
                            }
                        } else if (15 == optInt) {
                            MDHolidayCardCart.resetAndRecreateCartGUID(null);
                            if (MDHolidayCardWalletFragment.this.getActivity() != null) {
                                MDHolidayCardWalletFragment.this.getActivity().finish();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after every failure with a body, including after one of the navigations
                    // above has started.
                    try {
                        MDHolidayCardWalletFragment.this.onCheckoutResult(false, message);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resubmits the same cart with both flags false.
     */
    public void checkoutAgain() {
        submitCart(false, false);
    }

    /**
     * Rebuilds walletRows in array order. A missing "wallet" array leaves the list empty. Missing
     * fields default to amount 0, visible true and info_text null. An element that is not an
     * object makes json null, so the next line throws. onSuccess then reports failure, with the
     * rows up to that point already added.
     */
    private void applyOrderResponse(JSONObject response) {
        MDHolidayCardOrderInfo.convertResponseToOrderInfo(response);
        walletRows.clear();
        org.json.JSONArray wallet = response.optJSONArray("wallet");
        for (int i = 0; wallet != null && i < wallet.length(); i++) {
            JSONObject json = wallet.optJSONObject(i);
            WalletRow row = new WalletRow();
            row.key = json.optString("key");
            row.title = json.optString("title");
            row.subtitle = json.optString("subtitle");
            row.amount = (float) json.optDouble("amount", 0);
            row.selected = json.optBoolean("selected");
            row.visible = json.optBoolean("visible", true);
            row.infoText = json.optString("info_text", null);
            walletRows.add(row);
        }
    }


    /**
     * 打开上传图片的页面
     */
    private void openUploadScreen() {
        // Clears upload status and resets the controller so the upload flow restarts. It then
        // opens the upload screen with the selected card's template id. This needs an attached
        // activity, since getActivity is used without a null check.
        MDHolidayCardCart.clearCartiItemUploadStatus();
        com.zalrolix.screens.mydeals.upsell.holidaycard.controller.HolidayCardController.sharedController().reset();
        Intent intent = new Intent();
        intent.setClass(getActivity(), MDHolidayCardUploadActivity.class);
        intent.putExtra("templateID", MDHolidayCardCart.getInstance().getSelectedCardItem().getTemplateId());
        startActivity(intent);
        getActivity().overridePendingTransition(com.zalrolix.mydeaslib.AppResources.AnimIds.enterAnim, com.zalrolix.mydeaslib.AppResources.AnimIds.exitAnim);
    }
}
