/*
 * Builds and shows a non-cancelable alert that asks whether to resume a saved order or start over,
 * tied to a StartActivity. Start over records a cart change with the analytics tracker, resets
 * back navigation through the application object, clears the activity's checkingOrder,
 * pendingCheckout and duplicateOrderResult state, and then calls the optional StartOverListener.
 * Continue sets the is_continue preference. It then resumes at once, or only shows the activity's
 * loading dialog while SavedOrderManager is still loading, in which case the resume has to come
 * from elsewhere after loading ends.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.AppPreferences;
import com.zalrolix.fptiles.ww.R;

/**
 * Continue order popup dialog.
 */
public class ContinueOrderDialog {

    /**
     * Called after the start-over button has reset the activity state; the listener passed to show
     * may be null, and then nothing is called.
     */
    public interface StartOverListener {
        void onStartOvered();
    }

    public static Dialog show(StartActivity startActivity, StartOverListener listener) {
        final Context context = startActivity;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(RegionHelper.getString(R.string.DLG_TITLE_CONTINUE));
        dialogBuilder.setMessage(R.string.saved_order_info).setNegativeButton(
                R.string.start_over, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is checked when the button is clicked. With a null activity
                        // nothing is recorded or reset, and the listener is not called.
                        if (startActivity == null) {
                            return;
                        }
                        AnalyticsTracker.getInstance().saveCartChange(
                                Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_FP_STARTOVER);
                        PurpleRainApp app = (PurpleRainApp)startActivity.getApplication();
                        app.handleBackNavigation(PurpleRainApp.BackNavigationAction.Default);
                        startActivity.checkingOrder = false;
                        startActivity.pendingCheckout = false;
                        startActivity.duplicateOrderResult = null;

                        if(listener != null) {
                            listener.onStartOvered();
                        }
                    }
                });

        dialogBuilder.setPositiveButton(R.string.navigate_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // this is to check if it's start or continue
                AppPreferences.instance().putBoolean("is_continue", true);
                SavedOrderManager manager = SavedOrderManager.getInstance();
                // Resume only when no background parse of saved order files is running, because
                // until it ends the cart items are still being added by that task.
                if (!manager.isLoading()) {
                    resumeActivity(startActivity);
                } else {
                    if(startActivity != null) {
                        // loading is not done, but we need to show progress dialog
                        startActivity.showLoadingDialog();
                    }
                }
            }
        });

        // With cancel turned off, the back key and outside taps cannot close the alert, so one of
        // the two buttons must be chosen.
        dialogBuilder.setCancelable(false);

        // create alert dialog
        AlertDialog alertDialog = dialogBuilder.create();

        // show it
        alertDialog.show();

        return alertDialog;
    }

    /**
     * Sets the login flag, hides any loading dialog shown while waiting, then continues the saved
     * order, in that order; does nothing for a null activity.
     */
    private static void resumeActivity(StartActivity startActivity) {
        if(startActivity == null)
            return;
        startActivity.setLoginFlag(true);
        startActivity.dismissLoadingDialog();
        startActivity.continueSavedOrder();
    }
}
