package com.zalrolix.screens.upload;

import android.os.Environment;

import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.ItemUploadInfo;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// This class polls the MDCart for images that need to be uploaded and calls UploadController.startUpload.
// note that the upload only happens in two scenarios:
// 1. when the item has not been tried yet and is ready to upload.
// 2. when we are having failed uploads and try to upload again for a retry.

public class UploadPoller
{
	/**
	 * Single shared poller, created eagerly.
	 */
	private static final UploadPoller instance = new UploadPoller();

	// the timer that drives all the uploads
	private Timer timer = null;
	// the polling task.
	private TimerTask task = null;

	private UploadPoller()
	{
	}

	public static UploadPoller sharedInstance()
	{
		return instance;
	}

	/**
	 * Starts new uploads before retries, local before server, so untouched items take free
	 * controller slots first. An empty cart returns early and also skips removeExpired.
	 */
	private void poll(final long beginDelay, final long interval) {
		try {
			List<MDCartItem> list = MDCart.getInstance().getItems();
			if (list == null || list.size() == 0)
				return;

			List<MDCartItem> localItems = new ArrayList<MDCartItem>();
			List<MDCartItem> serverItems = new ArrayList<MDCartItem>();
			HashMap<String, ArrayList<MDCartItem>> composeItems = new HashMap<String, ArrayList<MDCartItem>>();
			classifyItems(list, localItems, serverItems, composeItems);

			// pending uploads
			processList(localItems, true, true);
			processList(serverItems, false, true);

			// retry
			processList(localItems, true, false);
			processList(serverItems, false, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}



		try {
			// remove any dead tasks
			UploadController.sharedController().removeExpired();
		} catch (Exception ex) {
			// eat the exception.
		}
	}

	// classify the items into local, server and compose items
	private void classifyItems(List<MDCartItem> list,
							   List<MDCartItem> localItems,
							   List<MDCartItem> serverItems,
							   HashMap<String, ArrayList<MDCartItem>> composeItems) {

		for (int i = 0; i < list.size(); i++) {
			MDCartItem item = null;
			try {
				item = list.get(i);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (item != null) {

				String uri = item.getUri();
				if (item.getPhotoSource() == Source.Local || (uri != null && uri.startsWith("file://"))) {
					// local as in on device.
					localItems.add(item);
				} else if (uri != null && !uri.startsWith("/")) {
					serverItems.add(item);
				} else {
					if (composeItems.containsKey(item.getExtraTagA())) {
						composeItems.get(item.getExtraTagA()).add(item);
					}
					else {
						ArrayList<MDCartItem> newArr = new ArrayList<MDCartItem>();
						newArr.add(item);
						composeItems.put(item.getExtraTagA(), newArr);
					}
				}
			}
		}
	}

	/**
	 * Stops the whole pass as soon as the controller has no slot for this kind of upload. If that
	 * check throws, the pass carries on.
	 */
	public void processList(List<MDCartItem> list, boolean isLocal, boolean isUploading){
		for (int i = 0; i < list.size(); i++) {
			// quit if the controller can't start another upload of this kind.
			try {
				if (isLocal && !UploadController.sharedController().canStartLocalUpload())
					return;
				if (!isLocal && !UploadController.sharedController().canStartServerUpload())
					return;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			MDCartItem item = list.get(i);

			if (item != null) {
				try {

					String uri = item.getUri();

					// Null uris and absolute paths are never uploaded by this pass.
					if(uri==null || uri.startsWith("/")) {
						continue;
					}

					boolean isLineItemLocal = item.getUri().startsWith("file://");
					// Local files are skipped while external storage is not mounted, and are
					// picked up again on a later poll.
					if (isLocal && isLineItemLocal
							&& !Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
						continue;
					if ((!isLocal || isLineItemLocal)
							&& (isLocal || !isLineItemLocal)) {

						ItemUploadInfo uploadInfo = item.getUploadInfo();
						if (uploadInfo != null && !uploadInfo.isUploadReady(item)) {
							// The upload pass handles only items never tried (retryCount 0).
							if (isUploading && uploadInfo.retryCount==0) {
								// try uploading the untouched items.
								if (System.currentTimeMillis() - uploadInfo.timestampForUpload > 2L) {

									String theHash = item.getItemId();
									UploadController.sharedController().startUpload(theHash);
								}
							}
							else if (!isUploading && (uploadInfo.retryCount==1 || (uploadInfo.retryCount==2 && uploadInfo.readyFlag))) {

								// try retrying the failed items.
								String theHash = item.getItemId();
								UploadController.sharedController().startUpload(theHash);
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Start the polling. If the poller is running, this will have no effect.
	 */
	public void start()
	{
		// Already running: a second start must not create another timer.
		if(timer != null && task!=null)
		{
			return;
		}

		timer = new Timer(false);

		task = new TimerTask() {

			@Override
			public void run() {
				poll(0, 1);
			}
		};


		// First poll 2 s after start, then every 2 s.
		timer.schedule(task, 2000, 2000);
	}

	/**
	 * Stop the polling
	 */
    public void stop()
    {
        if (timer != null)
        {
            // After stop, start creates a fresh timer and task.
            timer.cancel();
            timer = null;
            task = null;
        }
    }
}
