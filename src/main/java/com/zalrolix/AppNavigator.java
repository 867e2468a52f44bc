package com.zalrolix;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.data.AppContext;

import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampManager;

/**
 * Hands the outcome of the deals screens back to the host app through the listener it set.
 * Nothing happens while no listener is set, but for No thanks, which then ends the deals itself.
 */
public class AppNavigator {

    public enum NavigationSource {PCU, PCA, BC_WELCOME}

    public enum NavigationResult {}

    public interface MyDealsStatusListener {
        void onNavigationResult(NavigationSource source, NavigationResult result);

        void onDealsClosed(FragmentActivity activity);

        void onEditAddress(boolean continueUpsell);

        void onUpsellTracked(ProductType upsellType, MyDealsSource upsellSource, boolean dealsShown, UpsellSource entrySource);
    }

    public interface NavigationListener extends MyDealsStatusListener {
    }

    private static MyDealsStatusListener listener;

    public static void setMyDealsStatusListener(MyDealsStatusListener statusListener) {
        listener = statusListener;
    }

    public static void myDealsBack(NavigationSource source, NavigationResult result) {
        if (listener != null) {
            listener.onNavigationResult(source, result);
        }
    }

    public static void myDealsNoThanks(FragmentActivity activity) {
        if (listener != null) {
            listener.onDealsClosed(activity);
        } else {
            // no flow of the host waits (deals opened by a link): the deals end and their screen closes
            DealsManager.getInstance().endUpsell();
            DealsManager.getInstance().closeDeals(activity);
        }
    }

    public static void myDealsCheckOut(boolean continueUpsell) {
        if (listener != null) {
            listener.onEditAddress(continueUpsell);
        }
    }

    /**
     * An offer of the host's own stamp: its designer opens (the host hears of it too).
     */
    public static void myDealsGoFPUpsell(ProductType upsellType, MyDealsSource upsellSource, boolean dealsShown, UpsellSource entrySource) {
        if (upsellType == ProductType.STAMP) {
            InkStampManager.getInstance().setProductType(upsellSource);
            AppContext.getApplication().startActivity(new Intent(AppContext.getApplication(), MDSelfInkStampActivity.class)
                    .putExtra("INTENT_PARAM_FROM", entrySource).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        if (listener != null) {
            listener.onUpsellTracked(upsellType, upsellSource, dealsShown, entrySource);
        }
    }
}
