package com.alnoro.jallator.tools.RecycleView;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class DoubleTapClickListener implements View.OnClickListener {
    private final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    private long lastClickTime = 0;
    private View lastClickView;
    private Runnable pendingTap;
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();

        // One instance serves every view; a second click counts only on the same view. With a
        // 300 ms timeout, a click at 0 ms posts onSingleTap for 300 ms, and a click on the same
        // view at 200 ms cancels that and fires onDoubleTap.
        if(v == lastClickView && clickTime - lastClickTime < doubleTapTimeout) {
            handler.removeCallbacks(pendingTap);
            pendingTap = null;
            lastClickTime = 0;
            onDoubleTap(v);
        } else {
            lastClickTime = clickTime;
            lastClickView = v;
            pendingTap = new Runnable() {
                @Override
                public void run() {
                    onSingleTap(v);
                    if (pendingTap == this) {
                        pendingTap = null;
                        lastClickTime = 0;
                    }
                }
            };
            handler.postDelayed(pendingTap, doubleTapTimeout);
        }
    }

    public abstract void onDoubleTap(View v);
    public abstract void onSingleTap(View v);
}
