/*
 * Shows a spinner and polls on the main thread whether the cart is ready for the current product
 * type. show records the start time, clears the reported flag, starts the shared upload poller and
 * posts the first check. Each check reposts itself until the cart is ready, the time limit passes
 * or the dialog is no longer showing, so the listener hears at most one result per show.
 */
package com.zalrolix.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.upload.UploadPoller;

/**
 * A spinner shown while a committed design's photos upload: it tells its listener once every photo of
 * the product being designed is uploaded (true), or that they were not within the time limit (false).
 */
public class LoadingDialog extends Dialog {

    public interface LoadingDialogListener {
        void onLoadingResult(boolean isSuccessful);
    }

    /**
     * With a 60,000 ms limit and 300 ms between checks, about 200 checks run before a false
     * result.
     */
    static final long CHECK_INTERVAL_MS = 300;
    static final long TIMEOUT_MS = 60_000;

    private final LoadingDialogListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long shownAt;
    private boolean reported;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // Ends the loop silently once a result was given or the dialog was hidden, so a late
            // check cannot report twice.
            if (reported || !isShowing()) {
                return;
            }
            if (MDCart.getInstance().isReadyForType(MyDealsUpsellManager.getInstance().getProductType())) {
                report(true);
            } else if (System.currentTimeMillis() - shownAt >= TIMEOUT_MS) {
                report(false);
            } else {
                handler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    public LoadingDialog(Activity activity, LoadingDialogListener listener) {
        super(activity);
        this.listener = listener;
        LinearLayout content = new LinearLayout(activity);
        content.setGravity(Gravity.CENTER);
        // 24 dp turned into pixels; at density 2.0 this is 48 px on every side.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        content.addView(new ProgressBar(activity));
        setContentView(content);
    }

    @Override
    public void show() {
        // Shown first so isShowing is already true when the posted check runs.
        super.show();
        shownAt = System.currentTimeMillis();
        reported = false;
        UploadPoller.sharedInstance().start();
        handler.post(check);
    }

    @Override
    public void dismiss() {
        // Dropping the pending check ends polling, so a dismissed dialog reports nothing.
        handler.removeCallbacks(check);
        super.dismiss();
    }

    private void report(boolean success) {
        reported = true;
        if (listener != null) {
            listener.onLoadingResult(success);
        }
    }
}
