/*
 * Periodically starts uploads for cart items, from a single shared instance. startTimer schedules
 * syncCart every two seconds on a Timer thread. syncCart sorts the cart into local-file items,
 * server items and groups of the rest keyed by remote id. It then runs uploadItems four times,
 * over local then server items with isBack true and again with isBack false, and finally asks the
 * UploadManager to remove finished uploads. Each pass stops as soon as the UploadManager reports
 * no capacity for that kind of upload.
 */
package com.alnoro.jallator.utilities.networking;

import android.os.Environment;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.SelectedPhoto;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CartSyncManager {
    private Timer syncTimer = null;
    private TimerTask syncTask = null;

    private static final CartSyncManager instance = new CartSyncManager();

    public static CartSyncManager sharedInstance()
    {
        return instance;
    }

    private void syncCart(long alreadyUploading, long total)
    {
        try {
            // A null or empty cart returns here, which also skips the removeFinished call below.
            List<CartItem> cartItems = Cart.getInstance().getItems();
            if (cartItems == null || cartItems.size() == 0)
            {
                return;
            }
            ArrayList<CartItem> localItems = new ArrayList<CartItem>();
            ArrayList<CartItem> serverItems = new ArrayList<CartItem>();
            HashMap<String, ArrayList<CartItem>> map = new HashMap<String, ArrayList<CartItem>>();
            HashMap<String, CartItem> stringCartItemHashMap = new HashMap<String, CartItem>();
            groupCartItems(cartItems, localItems, serverItems, map, stringCartItemHashMap);

            uploadItems(localItems, true, true);
            uploadItems(serverItems, false, true);
            uploadItems(localItems, true, false);
            uploadItems(serverItems, false, false);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Runs after the passes even when they threw, and any failure of its own is ignored.
        try {
            UploadManager.sharedController().removeFinished();
        }
        catch (Exception e)
        {
        }
    }

    private void groupCartItems(List<CartItem> cartItems, List<CartItem> localItems, List<CartItem> serverItems, HashMap<String, ArrayList<CartItem>> remoteItems, HashMap<String, CartItem> map)
    {
        for (int index = 0; index < cartItems.size(); index ++)
        {
            CartItem item = null;
            // A failed lookup leaves item null, so that item is skipped rather than ending the
            // loop.
            try {
                item = cartItems.get(index);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (item != null)
            {
                String itemURI = item.getUri();
                if (item.getSource() == Source.Local || (itemURI != null && itemURI.startsWith("file://")))
                {
                    localItems.add(item);
                }
                else if (itemURI != null && !itemURI.startsWith("/"))
                {
                    serverItems.add(item);
                }
                else if (remoteItems.containsKey(item.getRemoteId()))
                {
                    remoteItems.get(item.getRemoteId()).add(item);
                }
                else
                {
                    ArrayList<CartItem> group = new ArrayList<CartItem>();
                    group.add(item);
                    remoteItems.put(item.getRemoteId(), group );
                }
            }
        }
    }

    public void uploadItems(List<CartItem> items, boolean local, boolean isBack)
    {
        for (int index = 0; index < items.size(); index ++)
        {
            try {
                if (local)
                {
                    // Capacity is checked before every item, and an exception from the check is
                    // logged and treated as permission to go on.
                    if (!UploadManager.sharedController().canUploadLocal())
                    {
                        return;
                    }
                }
                else
                {
                    if (!UploadManager.sharedController().canUploadToServer())
                    {
                        return;
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

            CartItem cartItem = items.get(index);
            if (cartItem != null) {

                try {
                    String uri = cartItem.getUri();
                    if (uri != null && !uri.startsWith("/")) {
                        boolean isLocal = cartItem.getUri().startsWith("file://");
                        if (local) {
                            if (isLocal && Environment.getExternalStorageState().equalsIgnoreCase("mounted") == false) {
                                continue;
                            }
                        }
                        if (local && (isLocal == false)) {
                            // skip it for now, local only.
                            continue;
                        }


                        // not local and is local uri, skip.
                        if (local == false && isLocal) {
                            continue;
                        }

                        SelectedPhoto photo = cartItem.getSelectedPhoto();
                        if (photo == null) {
                            continue;
                        }


                        if (photo.clearIfStale(cartItem)) {
                            continue;
                        }

                        // With isBack the loop ends at the first item that gets this far, whether
                        // or not it started an upload; it starts one there only when the photo has
                        // zero copies and currentTimeMillis minus modifiedTime exceeds 2.
                        if (isBack == true && photo.copies == 0 && (System.currentTimeMillis() - photo.modifiedTime) > 2) {
                            String itemId = cartItem.getItemId();
                            UploadManager.sharedController().startUpload(itemId);
                        }
                        if (isBack == true) {
                            // return for next round of sync.
                            return;
                        }

                        boolean singleCopy = photo.copies == 1;
                        boolean editedTwoCopies = (photo.copies == 2) && photo.edited;

                        if (singleCopy || editedTwoCopies) {
                            String itemId = cartItem.getItemId();

                            UploadManager.sharedController().startUpload(itemId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void startTimer() {
        // A second call while the timer exists does nothing, so only one schedule runs.
        if (syncTimer != null && syncTask != null)
        {
            return;
        }

        // syncCart runs on this Timer's own thread, not the main thread.
        syncTimer = new Timer(false);

        syncTask = new TimerTask() {
            @Override
            public void run() {
                syncCart(0, 1);
            }
        };

        // The first run is after 2000 ms, and later runs are fixed-delay, each 2000 ms after the
        // previous run actually started.
        syncTimer.schedule(syncTask, 2000, 2000);
    }

    private CartSyncManager()
    {
    }
}
