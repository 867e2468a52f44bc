/*
 * Prices the stamp cart through the design server. requestCartUpdate sends the cart's checkout
 * params; on success it replaces promoInfo, stores the server total in the cart and rebuilds
 * walletRows, then runs one of the two wallet hooks and onCartLoaded. On failure it passes a
 * message to onCartLoaded. Subclasses implement onCartLoaded and may override the hooks.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.retrofit.JallaTorHolidayApi;
import com.zalrolix.screens.MDBaseFragment;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.PromoInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the stamp cart fragment: posts the stamp cart to the design server for its prices
 * (prints.get_price) and hands the answer to onCartLoaded, as the greeting card's wallet fragment
 * does for the cards.
 */
public abstract class MDSelfInkWalletFragment extends MDBaseFragment {
    protected PromoInfo promoInfo = new PromoInfo();
    protected boolean retryPending = false;
    protected ArrayList<WalletRow> walletRows = new ArrayList<>();

    public abstract void onCartLoaded(boolean success, String error);

    protected void onWalletCleared() {
    }

    protected void onWalletRefreshed() {
    }

    @Override
    protected void releaseResources() {
    }

    @Override
    protected void onBecomeVisible() {
    }

    public void requestCartUpdate() {
        HashMap<String, String> params = MDSelfInkStampCart.getInstance().getCheckoutParams();
        // Logs only the parameter names, not their values.
        ScreenLog.debug("SelfInkCart", params.keySet().toString());
        JallaTorHolidayApi.getInstance().getPrice(params, new JallaTorHolidayApi.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                promoInfo = PromoInfo.fromJson(response);
                // Overwrites the cart total with the server's; an answer without totals sets it to
                // 0.
                MDSelfInkStampCart.getInstance().setTotalPrice(promoInfo.getTotals().getTotal());
                // Rows are rebuilt from scratch on each answer, and a missing "wallet" array
                // leaves the list empty. Missing fields default to amount 0, visible true and link
                // null.
                walletRows.clear();
                JSONArray wallet = response.optJSONArray("wallet");
                for (int i = 0; wallet != null && i < wallet.length(); i++) {
                    JSONObject json = wallet.optJSONObject(i);
                    WalletRow row = new WalletRow();
                    row.key = json.optString("key");
                    row.title = json.optString("title");
                    row.subtitle = json.optString("subtitle");
                    row.price = (float) json.optDouble("amount", 0);
                    row.selected = json.optBoolean("selected");
                    row.visible = json.optBoolean("visible", true);
                    row.link = json.optString("link", null);
                    walletRows.add(row);
                }
                // The wallet hooks run even when the fragment is detached; only onCartLoaded below
                // checks for an activity.
                if (walletRows.isEmpty()) {
                    onWalletCleared();
                } else {
                    onWalletRefreshed();
                }
                // Reports success only while attached, passing the server message or an empty
                // string.
                if (getActivity() != null) {
                    onCartLoaded(true, response.optString("message", ""));
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                if (getActivity() == null) {
                    return;
                }
                // A null answer or a blank message is replaced with the localized checkout-failed
                // text before onCartLoaded gets it.
                String message = response == null ? "" : response.optString("message", "");
                if (message.isEmpty()) {
                    message = Localizer.getString(com.zalrolix.mydeaslib.AppResources.StringIds.checkoutFailed);
                }
                onCartLoaded(false, message);
            }
        });
    }
}
