package com.zalrolix.screens.mydeals.upsell.base;

import android.os.Bundle;

import com.alnoro.wrenda.commonlibrary.api.TrackingManager;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.AppNavigator;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base of the post-checkout add-on offer screens (PCA/PCU): reports the user's choice and closes
 * the offer.
 */
public abstract class MDBasePCUActivity extends MDActivity {

    protected boolean fromMyDeals = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
    }

    /**
     * Reports SEEN, VIEWINSTORE or NOTHANKS for the offer of the given type.
     */
    public static void postChoice(Object type, String choice) {
        postChoice(type, choice, false);
    }

    /**
     * @param byId the first argument is the offer id rather than its type
     */
    public static void postChoice(Object type, String choice, boolean byId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(byId ? "upsell_id" : "type", String.valueOf(type));
        params.put("choice", choice);
        params.put("order_id", MyDealsUpsellManager.getInstance().getStoredOrderId());
        params.put("source", MyDealsUpsellManager.getInstance().getTrackingSource());
        TrackingManager.getInstance().trackApcuChoice(params, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onFailure(String error) {
                ScreenLog.debug("postChoice", error);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Closes the offer. Opened from the deals list it only closes; an accepted offer leaves for the
     * product it offers; a declined one hands the flow back to the host app (its listener opens the
     * pending deals or the order confirmation).
     *
     * @param declined the offer was turned down or could not be shown
     */
    public void closeUpsell(boolean declined) {
        if (!fromMyDeals && declined) {
            AppNavigator.myDealsBack(AppNavigator.NavigationSource.PCA, null);
        }
        finish();
    }

    public void dismissUpsell(boolean declined) {
        closeUpsell(declined);
    }

    public void setDismissed(boolean declined) {
        closeUpsell(declined);
    }

    public void setPcaDismissed(boolean declined) {
        closeUpsell(declined);
    }
}
