package com.alnoro.wrenda.commonlibrary.data;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.alnoro.wrenda.commonlibrary.tools.ThreadPool;

/**
 * The application class the common library runs in. Activities report their resume and pause to
 * it (BaseActivity); the app subclass starts and stops its usage tracking in pauseTracking and
 * resumeTracking.
 */
public class BaseApplication extends Application {
    /**
     * True while no BaseActivity is resumed: push notifications are shown only then.
     */
    public static boolean isBackgroundForNotification = true;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    public void runInBackground(Runnable runnable) {
        ThreadPool.execute(runnable);
    }

    /**
     * Called when one of the app's screens comes to the front; the app subclass keeps its
     * foreground state here.
     */
    public void onActivityResumed() {
    }

    /**
     * Called when one of the app's screens goes to the back.
     */
    public void onActivityPaused() {
    }

    /**
     * Called as a screen goes to the back; the app subclass pauses its usage tracking here.
     */
    public void pauseTracking() {
    }

    /**
     * Called as a screen comes to the front; the app subclass resumes its usage tracking here.
     */
    public void resumeTracking() {
    }
}
