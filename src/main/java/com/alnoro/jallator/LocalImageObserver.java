/*
 * Watches the device's external image store and tracks whether a local image scan has finished.
 * refreshLocalImages starts a scan on a new thread; when it ends, scanComplete is set and a
 * content observer is registered, routing change messages to updateHandler. The handler rescans on
 * a change unless the registered receiver activity is the shopping cart or payment page, and
 * raises selectPhotoUpdated when it is the photo picker. The receiver it checks is the one stored
 * through registerLocalImageUpdateReceiver.
 */
package com.alnoro.jallator;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;

public class LocalImageObserver {

    private static LocalImageObserver instance;

    private ImageScanTask scanTask = null;

    private Context appContext = null;

    private boolean scanComplete = false;

    // the observer for all images changed
    private MediaStoreObserver observer = null;

    public static final String TAG = "i";

    protected static Context receiverContext = null;
    /**
     * Static, so the receiver is shared by the singleton and replaced by each later
     * registerLocalImageUpdateReceiver call.
     */
    protected static ActivityHolder updateReceiver = null;

    /**
     * Set by the handler when a change arrives while the photo picker is the receiver; nothing
     * here resets it.
     */
    public boolean selectPhotoUpdated = false;

    public static class ActivityHolder {
        public Activity activity;
        public ActivityHolder(Activity a) {
            activity = a;
        }
    }
    /*
     * register a receiver for updates when local images change, mainly used for select photo activity
     */
    public static void registerLocalImageUpdateReceiver(Context context, ActivityHolder repiever) {
        receiverContext = context;
        updateReceiver = repiever;
    }

    private LocalImageObserver() {
        // Takes the application context from the last PurpleRainApp instance, so that app object
        // must exist before the first getInstance call.
        appContext = PurpleRainApp.getLastInstance().getApplicationContext();
    }

    public static LocalImageObserver getInstance() {
        if (instance == null) {
            instance = new LocalImageObserver();
        }
        return instance;
    }

    public void refreshLocalImages() {
        startScan();
    }

    public boolean isScanComplete() {
        return scanComplete;
    }

    public void startObserving() {
      AppLogger.log(TAG, "startLocalImageObserver");
        // The null check keeps registration to a single observer, even though every finished scan
        // calls this method.
        if (observer == null) {
          observer = new MediaStoreObserver(updateHandler);
          appContext.getContentResolver().
            registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        }
    }

    private void startScan() {
        // Cleared before the thread starts so isScanComplete reports false for the whole run, and
        // change messages that arrive meanwhile are ignored by the handler.
        scanComplete = false;
        scanTask = new ImageScanTask();
        new Thread(scanTask).start();
    }

    class ImageScanTask implements Runnable {
        public ImageScanTask() {
        }

        @Override
        public void run() {
            try {
                if (instance != null) {
                    // isReady always returns true, so the scan is marked complete right after this
                    // call.
                    instance.isReady();
                }
                scanComplete = true;

                // start the observer once the scanning is done
                if (instance != null)
                    instance.startObserving();

            } catch (Exception e) {
              AppLogger.error(e.toString());
            }
        }
    }


    private boolean isReady() {
        return true;
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the singleton.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Only messages whose what is 1 are acted on; every message then passes on to the
            // default handling.
            if (msg.what == 1) {
                try {
                    if (isScanComplete()) {
                      AppLogger.log(TAG, "LOCAL_IMAGE_UPDATED:startUpdateScan");

                      if (!(updateReceiver.activity instanceof ShoppingCartActivity) && !(updateReceiver.activity instanceof PaymentActivity))
                        getInstance().startScan();

                      if (updateReceiver.activity instanceof SelectPhotoActivity) {
                          selectPhotoUpdated = true;
                      }
                    }
                }
                catch (Exception ex) {
                }
            }
            super.handleMessage(msg);
        }
    };

}
