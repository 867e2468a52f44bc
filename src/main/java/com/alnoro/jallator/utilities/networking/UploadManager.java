/*
 * Keeps a single shared record of photo uploads that are in flight, and caps how many run at once,
 * with separate limits for local files and server-side images taken from DeveloperPreferences.
 * startUpload reads the cart item and checks the network, duplicates and the quota. It then queues
 * an UploadEntry and starts a PhotoUploader whose listener writes results back to the cart's
 * SelectedPhoto. Every listener outcome ends by calling removeUpload, so the slot is freed.
 * removeFinished prunes stale entries, and a successful upload also records an itemId/imageId pair
 * in pendingCartIds.
 */
package com.alnoro.jallator.utilities.networking;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.SelectedPhoto;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.Vector;

public class UploadManager {
    /**
     * Created eagerly, and the constructor is private, so sharedController is the only way to
     * reach the manager.
     */
    private static final UploadManager instance = new UploadManager();
    /**
     * startTime feeds the age check in removeFinished, and local decides which quota the entry
     * counts against.
     */
    public class UploadEntry {
        public String itemId;
        public long startTime;
        public boolean local;
        public PhotoUploader request;

        public UploadEntry(String itemId, long startTime, boolean local) {
            this.itemId = itemId;
            this.startTime = startTime;
            this.local = local;
            request = null;
        }
    }
    public class CartIdChange {
        public String itemId;
        public String cartId;
    }
    private Vector<UploadEntry> uploads = new Vector<UploadEntry>();
    private Vector<CartIdChange> pendingCartIds = new Vector<CartIdChange>();
    public static UploadManager sharedController() {
        return instance;
    }
    /**
     * Replaces both lists instead of clearing them, and leaves running requests alone. Their
     * listeners still call removeUpload later, which then finds nothing in the new list.
     */
    public void reset() {
        uploads = new Vector<UploadEntry>();
        pendingCartIds = new Vector<CartIdChange>();
    }
    private UploadManager() {
    }
    /**
     * Counts the queued entries whose local flag matches the argument, so local and server uploads
     * are tallied separately.
     */
    private int countEntries(boolean local) {
        int count = 0;
        for (int i = 0; i < uploads.size(); i++) {
            UploadEntry entry = null;
            try {
                // Vector.get throws if another thread shrinks the list between the size check and
                // this call, and the catch makes such an index count as empty.
                entry = uploads.get(i);
            }
            catch (Exception ignored) {
            }
            if (entry != null && entry.local == local) {
                count++;
            }
        }
        return count;
    }

    public boolean canUploadLocal(){
        // With a limit of 3 and three local entries queued, 3 < 3 is false and no new local upload
        // is allowed.
        return localUploadCount() < DeveloperPreferences.getLocalUploadNumber();
    }

    public boolean canUploadToServer() {
        return serverUploadCount() < DeveloperPreferences.getServerUploadNumber();
    }

    private int localUploadCount() {
        return countEntries(true);
    }

    private int serverUploadCount() {
        return countEntries(false);
    }
    private boolean isLocalFile(String itemId) {
        return Cart.getInstance().getItem(itemId).getImagePath().startsWith("file://");
    }
    private Source getSource(String itemId) {
        return Cart.getInstance().getItem(itemId).getSource();
    }
    private String getLocalPath(String itemId) {
        return Cart.getInstance().getItem(itemId).getImagePath().replaceFirst("file://", "");
    }
    private String getPreviewPath(String itemId) {
        String v = Cart.getInstance().getItem(itemId).getPreviewPath();
        return (v != null) ? v.replaceFirst("file://", "") : v;
    }
    private String getCartId(String itemId) {
        return Cart.getInstance().getCartId();
    }
    private long getPhotoCreateTime(String itemId) {
        return Cart.getInstance().getItem(itemId).getPhotoCreateTime();
    }
    private String getFileSize(String itemId) {
        CartItem item = Cart.getInstance().getItem(itemId);
        if (item != null)
            return item.getFileSize();
        else return null;
    }
    private String getHash(String itemId) {
        CartItem item = Cart.getInstance().getItem(itemId);
        if (item != null)
            return item.getMd5();
        else return null;
    }
    private String getMediaId(String itemId) {
        CartItem item = Cart.getInstance().getItem(itemId);
        if (item != null)
            return item.getRemoteId();
        else return null;
    }
    /**
     * Treats an item as busy if it is either uploading or already has a recorded result in
     * pendingCartIds, so a photo that finished once is not uploaded again.
     */
    private boolean isAlreadyQueued(String itemId) {
        for (int i = 0; i < uploads.size(); i++) {
            UploadEntry entry = null;
            try {
                entry = uploads.get(i);
            }
            catch (Exception ignored) {}
            if (entry != null && entry.itemId != null && entry.itemId.equals(itemId)) {
                return true;
            }
        }
        for (int i = 0; i < pendingCartIds.size(); i++) {
            CartIdChange change = null;
            try {
                change = pendingCartIds.get(i);
            }
            catch (Exception ignored) {}
            if (change != null && change.itemId == itemId) {
                return true;
            }
        }
        return false;
    }
    public void startUpload(String itemId) {

        // With no network, the photo is marked as failed once and not uploading, and nothing is
        // queued.
        if (!LegacyUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
            try {
                SelectedPhoto s = Cart.getInstance().getSelectedPhoto(itemId);
                s.failCount = 1;
                s.uploading = false;

            } catch (Exception e) {
                AppLogger.error(e.toString());

            }

            return;
        }

        boolean isLocal;
        Source s_source;
        String localFile, previewFile, cartId, fileSize, hash, mediaId;
        long photoCreateTime;
        PhotoUploader request;

        // All cart reads happen before anything is queued. If the item is missing from the cart,
        // the resulting exception ends the call silently with no entry added.
        try {
            isLocal = isLocalFile(itemId);
            s_source = getSource(itemId);
            localFile = getLocalPath(itemId);
            previewFile = getPreviewPath(itemId);
            cartId = getCartId(itemId);
            photoCreateTime = getPhotoCreateTime(itemId);
            fileSize = getFileSize(itemId);
            hash = getHash(itemId);
            mediaId = getMediaId(itemId);

            if (isAlreadyQueued(itemId)) {
                return;
            }

        }
        catch (Exception ignored) {
            return;
        }
        if (localFile == null || (!isLocal && localFile.startsWith("/"))) {
            return;
        }

        UploadEntry entry;

        // The entry goes into uploads before the request starts, so a concurrent startUpload
        // already sees the slot as used. Local uploads get no preview path, while server uploads
        // carry one.
        if (isLocal && localUploadCount() < DeveloperPreferences.getLocalUploadNumber()) {
            entry = new UploadEntry(itemId, System.currentTimeMillis(), true);
            request = new PhotoUploader(localFile, null, itemId, cartId, isLocal, s_source, photoCreateTime, fileSize, hash, mediaId);
            entry.request = request;
            uploads.add(entry);
        }
        else if (!isLocal && serverUploadCount() < DeveloperPreferences.getServerUploadNumber()) {
            entry = new UploadEntry(itemId, System.currentTimeMillis(), false);
            request = new PhotoUploader(localFile, previewFile, itemId, cartId, isLocal, s_source, photoCreateTime, fileSize, hash, mediaId);
            entry.request = request;
            uploads.add(entry);
        }
        else {
            // The quota for this kind of upload is full, so the call returns without queueing.
            // Nothing here retries it later.
            return;
        }

        PhotoUploader.UploadListener l = new PhotoUploader.UploadListener() {

            @Override
            public void onSuccess(PhotoUploader task, String url, final String cartIdInUploadTask,
                                  String imageId) {
                String name = task.getItemId();
                String newCartID = Cart.getInstance().getCartId();


                ScreenLog.d("test-407", "uploadRequestFinished--->cartID_upload="+cartIdInUploadTask +", cartID="+newCartID + ", name=" + name);

                // The cart ID captured when the upload began is compared case-insensitively with
                // the current one. If the cart changed meanwhile, the result is discarded rather
                // than attached to the new cart.
                if(!newCartID.equalsIgnoreCase(cartIdInUploadTask)) {
                    ScreenLog.e("test-407", "cartID has been changed!");
                    try {
                        SelectedPhoto s = Cart.getInstance().getSelectedPhoto(name);
                        // An event is logged only once the photo has more than two recorded
                        // failures.
                        if(s.failCount>2){//Failed more than 2 times
                            task.logEvent("CartID failed:" + newCartID);
                        }
                    } catch (Exception e) {
                        AppLogger.error(e.toString());

                    } finally {

                        // The entry is removed on every path, so a failed lookup still frees the
                        // quota slot.
                        try {
                            removeUpload(name);
                        } catch (Exception ignored) {
                        }//Remove upload even error
                    }
                    return;//error
                }else{
                    try {
                        // Stores imageId against the item in pendingCartIds. This makes
                        // isAlreadyQueued block re-uploads of this photo, then updateItem saves
                        // the changed SelectedPhoto fields.
                        addCartIdChange(name, imageId);
                        SelectedPhoto s = Cart.getInstance().getSelectedPhoto(name);
                        s.cartUuid = cartIdInUploadTask;
                        s.selected = true;
                        s.imageId = imageId;
                        s.url = url;
                        Cart.getInstance().updateItem(Cart.getInstance().getItem(name));

                        // The current tile project, if there is one, is told that a photo finished
                        // uploading.
                        if (TileProjectManager.getInstance().getCurrentProject() != null) {
                            TileProjectManager.getInstance().getCurrentProject().onPhotoUploaded();
                        }

                    } catch (Exception e) {
                        AppLogger.error(e.toString());

                    } finally {
                        try {
                            removeUpload(name);
                        } catch (Exception ignored) {

                        }
                    }
                }
            }

            @Override
            public void onFailed(PhotoUploader task) {

                String name = task.getItemId();

                try {
                    SelectedPhoto s = Cart.getInstance().getSelectedPhoto(name);
                    // The failure count grows on each attempt. Going from 2 to 3 crosses the "more
                    // than 2" threshold and logs the event, and progress is reset to zero for the
                    // UI.
                    s.failCount++;
                    s.progress = 0.f;
                    if(s.failCount > 2){//Failed more than 2 times
                        task.logEvent("Failed");
                    }

                } catch (Exception e) {
                    AppLogger.error(e.toString());

                } finally {

                    try {
                        removeUpload(name);
                    } catch (Exception ignored) {

                    }
                }
            }

            @Override
            public void onHolidayCardSuccess(PhotoUploader task, String imageId, String url,
                    String objectId, final String cartIdInUploadTask, int w, int h, String group) {
            }

            @Override
            public void onProgress(PhotoUploader task, float percent) {
                // Writes the latest percent onto the selected photo. Errors such as a missing
                // photo are only printed, so progress updates never interrupt the upload.
                try {
                    String newCartID = Cart.getInstance().getCartId();
                    String name = task.getItemId();
                    SelectedPhoto s = Cart.getInstance().getSelectedPhoto(name);
                    if(s != null) {
                        if (percent > 0.01)
                            s.progress = percent;

                        s.progress = percent;

                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        entry.request.start2(l);
    }
    /**
     * Only the first matching entry is taken. If a get fails, the error is logged and the search
     * stops, leaving that entry in place.
     */
    public void removeUpload(String itemId) {
        UploadEntry removeEntry = null;
        for (int i = 0; i < uploads.size(); i++) {
            try {
                UploadEntry entry = uploads.get(i);
                if (entry.itemId == itemId) {
                    removeEntry = entry;
                    break;
                }
            } catch (Exception e) {
                AppLogger.error(e.toString());
                break;
            }
        }

        if (removeEntry != null) {
            try {
                if (removeEntry.request != null) {
                    // isReady is called on the request before the entry is dropped. Any exception
                    // it throws is ignored, so the removal still happens.
                    removeEntry.request.isReady();
                }
            } catch (Exception ignored) {

            }
            uploads.remove(removeEntry);
        }
    }
    /**
     * Calls isReady on every request and then empties the list. Even if iteration throws partway,
     * the clear still runs.
     */
    void cancelAllUploads() {
        try {
            for (UploadEntry entry : uploads) {
                if (entry.request != null) {
                    entry.request.isReady();
                }
            }
        } catch (Exception ignored) {

        }
        uploads.clear();
    }
    public void removeFinished() {
        try {
            // The loop walks a copy, so removing from uploads does not break the iteration with a
            // ConcurrentModificationException.
            for (UploadEntry entry : new Vector<UploadEntry>(uploads)) {
                try {
                    // An entry is dropped in three cases: it has no request, its request has no
                    // listener (isReady is called first), or it was started more than 300000 ms
                    // ago. For example, an entry started at t is kept at t+300000 and dropped at
                    // t+300001.
                    if (entry.request == null) {
                        uploads.remove(entry);
                    } else  if (!entry.request.hasListener()) {
                        entry.request.isReady();
                        uploads.remove(entry);
                    } else if (System.currentTimeMillis() - entry.startTime > 300000) {
                        // Drop entries that have been running for more than five minutes
                        uploads.remove(entry);
                    }
                } catch (Exception e) {

                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Besides the running uploads, this also forgets the recorded results, so previously uploaded
     * items can be queued again.
     */
    public void clearAll() {
        cancelAllUploads();
        pendingCartIds.clear();
    }

    /**
     * A second entry for the same item name is ignored, matched case-insensitively. Because a null
     * name never matches, each call with a null name appends a new entry.
     */
    void addCartIdChange(String name, String newCartId) {

        for (int i = 0; i < pendingCartIds.size(); i++) {
            CartIdChange change = pendingCartIds.get(i);
            if (name != null && name.equalsIgnoreCase(change.itemId)) {
                return;
            }
        }

        CartIdChange change = new CartIdChange();
        change.itemId = name;
        change.cartId = newCartId;
        pendingCartIds.add(change);
    }

}
