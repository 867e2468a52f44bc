package com.alnoro.jallator.tools.RecycleView;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class DoubleTapClickListener implements View.OnClickListener {
    private final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    private long lastClickTime = 0;
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();

        // One instance keeps a single lastClickTime for every view it serves. With a 300 ms
        // timeout, a click at 0 ms posts onSingleTap for 300 ms, and a click at 200 ms cancels
        // that and fires onDoubleTap.
        if(clickTime - lastClickTime < doubleTapTimeout) {
            handler.removeCallbacksAndMessages(null);
            lastClickTime = 0;
            onDoubleTap(v);
        } else {
            lastClickTime = clickTime;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSingleTap(v);
                    lastClickTime = 0;
                }
            }, doubleTapTimeout);
        }
    }

    public abstract void onDoubleTap(View v);
    public abstract void onSingleTap(View v);
}
