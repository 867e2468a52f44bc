/*
 * Lazily creates one shared manager that watches the device's external image collection and
 * records, in needReload, whether local images should be reloaded.
 * registerLocalImageUpdateReceiver must run before startLocalImageObserver, because the observer
 * is registered through the static context it stores. The handler given to the observer reacts to
 * MSG_LOCAL_IMAGE_CHANGED by checking needReload. ScanTask sets needReload on its manager and then
 * starts the observer through the singleton. unregisterLocalImageUpdateReceiver removes the
 * observer and clears the static state.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

public class LocalImageManager {
    public static final String TAG = "j";
    /**
     * Static and shared by every caller; set by registerLocalImageUpdateReceiver and reset to null
     * by unregisterLocalImageUpdateReceiver.
     */
    protected static Context context = null;
    protected static LocalImageReceiver receiverActivity = null;
    private static LocalImageManager instance = null;
    public boolean enabled;
    public boolean needReload = false;
    /**
     * Non-null only while registered with the content resolver; the null check in
     * startLocalImageObserver relies on this.
     */
    private LocalImageObserver observer = null;
    private ScanTask scanTask = null;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The change message only logs when the updated flag is set, and any exception while
                // checking is swallowed.
                case LocalImageObserver.MSG_LOCAL_IMAGE_CHANGED:
                    try {
                        if (isLocalImageUpdated()) {
                            ScreenLog.debug(TAG, "LOCAL_IMAGE_UPDATED:startUpdateScan");
                        }
                    } catch (Exception e) {

                    }
                    break;
                default:
                    break;
            }
            // Runs for every message, known or not, after the switch.
            super.handleMessage(msg);
        }
    };

    private LocalImageManager() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static LocalImageManager getInstance() {
        if (null == instance) {
            instance = new LocalImageManager();
        }
        return instance;
    }

    public boolean isLocalImageUpdated() {
        return needReload;
    }

    /**
     * Needs context to be set first, or getContentResolver throws. The null check stops a second
     * registration. Passing true also reports changes to URIs below the images collection.
     */
    public void startLocalImageObserver() {
        ScreenLog.debug(TAG, "startLocalImageObserver");
        if (null == observer) {
            observer = new LocalImageObserver(handler);
            context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        }
    }

    public static void registerLocalImageUpdateReceiver(Context context, LocalImageReceiver activity) {
        LocalImageManager.context = context;
        receiverActivity = activity;
    }

    public static void unregisterLocalImageUpdateReceiver(Context context, LocalImageReceiver activity) {
        // Compares by identity, so a different context or receiver leaves the observer and the
        // static fields in place. The observer is removed before context is cleared because its
        // resolver comes from that context.
        if (LocalImageManager.context == context && receiverActivity == activity) {
            if (null != instance && null != instance.observer) {
                LocalImageManager.context.getContentResolver().unregisterContentObserver(instance.observer);
                instance.observer = null;
            }
            LocalImageManager.context = null;
            receiverActivity = null;
        }
    }

    private boolean canScan() {
        return true;
    }

    /**
     * Marks the manager for reload and then makes sure the observer is running; any exception is
     * logged, not rethrown.
     */
    class ScanTask implements Runnable {
        LocalImageManager manager;

        @Override
        public void run() {
            try {
                if (null != instance) {
                    instance.canScan();
                }
                manager.needReload = true;
                if (null != instance) {
                    instance.startLocalImageObserver();
                }
            } catch (Exception e) {
                ScreenLog.debug(TAG, e.toString());
            }
        }
    }

    /**
     * Holds the Activity that registered for local image updates.
     */
    static public class LocalImageReceiver {
        public Activity activity;

        public LocalImageReceiver(Activity activity) {
            this.activity = activity;
        }
    }

}
