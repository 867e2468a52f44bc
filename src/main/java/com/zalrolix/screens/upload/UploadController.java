/*
 * Runs photo uploads for cart items through one shared controller that holds two Vectors: active
 * uploads, and pending entries for items whose upload has finished. startUpload reads the item's
 * data from MDCart, checks the network, duplicates and a per-kind concurrency cap, records an
 * ActiveUpload, and then starts an UploadRequest with a callback. Each finished or failed callback
 * writes results into the item's MDCart.ItemUploadInfo and removes the active entry through
 * cancelUpload, which frees a slot for the next start. removeExpired prunes stuck entries, and
 * reset clears both lists.
 */
package com.zalrolix.screens.upload;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.MDCart;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.util.Iterator;
import java.util.Vector;

/**
 * Singleton reached through sharedController, so every caller shares the same activeUploads and
 * pendingRequests lists.
 */
public class UploadController {
    private static final UploadController instance = new UploadController();
    
    /**
     * Entry for an item whose upload finished, keyed by name (the item id) and holding the file
     * path the server returned; isAlreadyQueued checks these entries so the same item is not
     * uploaded twice.
     */
    public class PendingRequest {
        public String name;
        public String path;
    }

    /**
     * One running upload: isLocal says which cap it counts against, and startTime is the
     * wall-clock millisecond value that removeExpired ages.
     */
    public class ActiveUpload {
        public String itemId;
        public long startTime;
        public boolean isLocal;
        public UploadRequest request;
        
        public ActiveUpload(String itemId, long startTime, boolean isLocal) {
            this.itemId = itemId;
            this.startTime = startTime;
            this.isLocal = isLocal;
            this.request = null;
        }
    }
    
    private Vector<ActiveUpload> activeUploads;
    private Vector<PendingRequest> pendingRequests;

    private UploadController() {
        this.activeUploads = new Vector<ActiveUpload>();
        this.pendingRequests = new Vector<PendingRequest>();
    }

    public static UploadController sharedController() {
        return instance;
    }

    /**
     * Counts active uploads of one kind. Any get that throws, for example when the Vector shrinks
     * between size() and get(), is treated as null and skipped.
     */
    private int countUploads(boolean isLocal) {
        int count = 0;
        for (int i = 0; i < activeUploads.size(); i++) {
            ActiveUpload upload = null;

            try {
                upload = activeUploads.get(i);
            } catch (Exception e) {

            }

            if (upload != null && upload.isLocal == isLocal) {
                count++;
            }
        }
        return count;
    }

    /**
     * Example: if the local limit is 2 and one local upload is active, 1 < 2 gives true; with two
     * active it gives false.
     */
    public boolean canStartLocalUpload() {
        return this.countLocalUploads() < DeveloperPreferences.getLocalUploadNumber();
    }

    public boolean canStartServerUpload() {
        return this.countServerUploads() < DeveloperPreferences.getServerUploadNumber();
    }

    private int countLocalUploads() {
        return countUploads(true);
    }

    private int countServerUploads() {
        return countUploads(false);
    }
    
    private boolean isLocalFile(String itemId) {
        return MDCart.getInstance().findItemById(itemId).getUri().startsWith("file://");
    }
    
    private Source getSource(String itemId) {
        return MDCart.getInstance().findItemById(itemId).getPhotoSource();
    }
    
    private String getLocalPath(String itemId) {
        return MDCart.getInstance().findItemById(itemId).getUri().replaceFirst("file://", "");
    }
    
    /**
     * A null fallback URI is passed through as null instead of being stripped.
     */
    private String getPreviewPath(String itemId) {
        String path = MDCart.getInstance().findItemById(itemId).getUriFallBack();
        return (path != null ? path.replaceFirst("file://", "") : path);
    }
    
    /**
     * Returns the cart's current guid whatever itemId is given.
     */
    private String getCurrentCartId(String itemId) {
        return MDCart.getInstance().getCartGuid();
    }

    private long getItemPhotoTimestamp(String itemId) {
        return MDCart.getInstance().findItemById(itemId).getPhotoTimestamp();
    }

    /**
     * This getter and the next two return null for an unknown item instead of throwing.
     */
    private String getItemKey(String itemId) {
        MDCart.MDCartItem item = MDCart.getInstance().findItemById(itemId);
        return item != null ? item.getCartIdx() : null;
    }

    private String getItemMd5(String itemId) {
        MDCart.MDCartItem item = MDCart.getInstance().findItemById(itemId);
        return item != null ? item.getMd5() : null;
    }

    private String getItemPhotoId(String itemId) {
        MDCart.MDCartItem item = MDCart.getInstance().findItemById(itemId);
        return item != null ? item.getPhotoId() : null;
    }

    /**
     * Returns 0 when the item has no upload info; the modified-time getter below does the same.
     */
    private long getItemCreatedTime(String itemId) {
        MDCart.ItemUploadInfo info = MDCart.getInstance().getItemUploadInfo(itemId);
        return info != null ? info.timestampFetched : 0;
    }

    private long getItemModifiedTime(String itemId) {
        MDCart.ItemUploadInfo info = MDCart.getInstance().getItemUploadInfo(itemId);
        return info != null ? info.timestampSelected : 0;
    }

    /**
     * Checks active uploads by itemId and then finished entries by name, both with case-sensitive
     * equals, so the item is skipped whether it is still running or already done.
     */
    private boolean isAlreadyQueued(String itemId) {
        for (int i = 0; i < activeUploads.size(); i++) {
            ActiveUpload upload = null;
            
            try {
                upload = activeUploads.get(i);
            } catch (Exception e) {
                
            }
            
            if(upload != null) {
                if (upload.itemId != null && upload.itemId.equals(itemId)) {
                    return true;
                }
            }
        }

        for (int i = 0; i < pendingRequests.size(); i++) {
            PendingRequest request = null;
            
            try {
                request = pendingRequests.get(i);
            } catch (Exception e) {
                
            }
            
            if(request != null) {
                if (request.name != null && request.name.equals(itemId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts at most one upload for the item. It returns silently when the network is down, any
     * item lookup throws, the item is already active or done, the path check fails, or the cap for
     * its kind is reached.
     */
    public void startUpload(String itemId) {

        if (!DeviceUtils.isNetworkAvailable(AppContext.getApplication())) {

            try {
                MDCart.ItemUploadInfo uploadInfo = MDCart.getInstance().getItemUploadInfo(itemId);
                // With no network the item's info gets retryCount 1 and readyFlag false, and no
                // request is created.
                uploadInfo.retryCount = 1;
                uploadInfo.readyFlag = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }
        
        boolean isLocalFile = false;
        Source source = null;
        String localPath = null;
        String previewPath = null;

        String cartId = null;
        long photoTimestamp = 0;
        String key = null;
        String md5 = null;
        String photoId = null;
        long createdTime = 0;
        long modifiedTime = 0;

        
        // All item data is read before any list is changed, so a failing lookup leaves both lists
        // untouched.
        try {

            isLocalFile = isLocalFile(itemId);
            source = getSource(itemId);
            localPath = getLocalPath(itemId);
            previewPath = getPreviewPath(itemId);
            
            cartId = getCurrentCartId(itemId);

            photoTimestamp = getItemPhotoTimestamp(itemId);
            key = getItemKey(itemId);
            md5 = getItemMd5(itemId);
            photoId = getItemPhotoId(itemId);
            createdTime = getItemCreatedTime(itemId);
            modifiedTime = getItemModifiedTime(itemId);

            if (isAlreadyQueued(itemId)) {
                return;
            }
        } catch (Exception e) {
            
            return;
        }

        if (localPath == null || (!isLocalFile && localPath.startsWith("/"))) {
            return;
        }

        ActiveUpload upload = null;
        UploadRequest request = null;
        if (isLocalFile) {

            // The cap is checked again here and not through canStartLocalUpload, so callers that
            // skip that check are still limited.
            if (this.countLocalUploads() < DeveloperPreferences.getLocalUploadNumber()) {
                
                upload = new ActiveUpload(itemId, System.currentTimeMillis(), true);
                // Local uploads get no preview path; only the server branch below passes
                // previewPath.
                request = new UploadRequest(localPath, null, itemId, cartId, isLocalFile, source, 
                        photoTimestamp, key, md5, photoId, createdTime, modifiedTime);
                upload.request = request;
                
                activeUploads.add(upload);
            } else {
                return;
            }
            
        } else {
            
            if (this.countServerUploads() < DeveloperPreferences.getServerUploadNumber()) {

                upload = new ActiveUpload(itemId, System.currentTimeMillis(), false);
                request = new UploadRequest(localPath, previewPath, itemId, cartId, isLocalFile, source, 
                        photoTimestamp, key, md5, photoId, createdTime, modifiedTime);
                upload.request = request;
                
                activeUploads.add(upload);

            } else {
                return;
            }
        }
        

        
        // The ActiveUpload is already in the list before start is called, so a callback that runs
        // at once can still find it in cancelUpload.
        request.start(new UploadRequest.UploadCallback() {
            
            @Override
            public void onUploadError(UploadRequest request,String status,String error,String errorDescription,String errorDetail,int errorNumber, int httpCode, String transactionId) {
                
            }

            // A finished upload counts only if the cart guid has not changed since the start;
            // otherwise the result is dropped and the entry removed.
            @Override
            public void onUploadFinished(UploadRequest request, String filePath,String cartID, String cartGuid) {
                String name = request.getName();
                String cartID_current = MDCart.getInstance().getCartGuid();
                ScreenLog.debug("test-407", "uploadRequestFinished--->cartID_upload=" +cartID + ", cartID="+ cartID_current + ", name=" + name);
                
                if(!cartID_current.equalsIgnoreCase(cartID)){
                    ScreenLog.error("test-407", "cartID has been changed!");
                    try {
                        // After a cart change the request is marked failed only once retryCount is
                        // above 2. Below that the entry is just removed, so a later startUpload
                        // can try again.
                        if(MDCart.getInstance().getItemUploadInfo(name).retryCount>2)
                        {
                            request.markFailed("CartID failed:"+cartID_current);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally{
                        try {
                            cancelUpload(name);
                        } catch (Exception e) {}
                    }
                    return;
                }
                
              
                try {

                    // Recording the pending entry first makes isAlreadyQueued block re-uploads
                    // even if the info update below throws.
                    registerPending(name, filePath);
                    
                    MDCart.ItemUploadInfo info = MDCart.getInstance().getItemUploadInfo(name);
                    info.uploadCartId = cartID;
                    info.uploadCompleted = true;
                    info.uploadTime = filePath;
                    info.guid = cartGuid;

                    MDCart.getInstance().saveItemCache(MDCart.getInstance().findItemById(name));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally{
                    try {
                        cancelUpload(name);
                    } catch (Exception e) {}
                }
            }

            // Stores the latest percent in the item's info when that info exists; errors are only
            // printed.
            @Override
            public void onUploadProgress(UploadRequest request, float percent) {
                try {
                    String cartId = MDCart.getInstance().getCartGuid();
                    String name = request.getName();
                    ScreenLog.verbose("cartID=" + cartId + " name=" + name + " prgress=", String.valueOf(percent));
                    MDCart.ItemUploadInfo info = MDCart.getInstance().getItemUploadInfo(name);
                    if (info != null) {
                        if (percent > 0.01) {
                            info.uploadProgress = percent;
                        }
                        info.uploadProgress = percent;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each failure adds one to retryCount and resets progress. Example: starting at 0, the
            // third failure makes it 3 > 2 and marks the request failed. The entry is removed in
            // every case.
            @Override
            public void onUploadFailed(UploadRequest request) {

                String name = request.getName();
                try {

                    MDCart.ItemUploadInfo info = MDCart.getInstance().getItemUploadInfo(name);
                    info.retryCount += 1;
                    info.uploadProgress = 0.0f;
                    if (info.retryCount > 2) {
                        request.markFailed("Failed");
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                } finally{
                    try {
                        cancelUpload(name);
                    } catch (Exception e) {}
                }
            }



        });

    }

    /**
     * Finds the first active entry for the item, cancels its request if any, and removes it from
     * the list. An unknown item does nothing, and a get that throws ends the search.
     */
    public void cancelUpload(String itemId) {
        
        ActiveUpload upload = null;

        for (int i = 0; i < activeUploads.size(); i++) {
            try {
                ActiveUpload activeUpload = activeUploads.get(i);
                if (activeUpload.itemId == itemId) {
                    upload = activeUpload;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        if (upload != null) {
            
            try {
                UploadRequest request = upload.request;
                if (request != null) {
                    request.cancel();
                }
                
            } catch (Exception e) {
                
            }
            
            activeUploads.remove(upload);
        }
    }

    /**
     * Cancels every request and then clears the list. An exception during iteration stops further
     * cancels, but the clear still runs.
     */
    void cancelAll() {
        try {
            for (ActiveUpload upload : activeUploads) {
                UploadRequest request = upload.request;
                if (request != null) {
                    request.cancel();
                }
            }
        } catch (Exception e) {
            
        }

        activeUploads.clear();
    }

    // Drops uploads without a request, with a dead request, or older than five minutes.
    public void removeExpired() {
        // Five minutes: 1000 × 60 × 5 = 300000 ms.
        final long timeout = 1000 * 60 * 5;

        try {
            // Removing through the iterator keeps the loop valid while entries are dropped. The
            // outer catch ends the sweep if iteration itself throws.
            Iterator<ActiveUpload> iterator = activeUploads.iterator();
            while (iterator.hasNext()) {
                ActiveUpload upload = iterator.next();
                // Each entry has its own catch, so one failing cancel does not stop the rest of
                // the sweep; the failing entry stays in the list.
                try {
                    if (upload.request == null) {
                        iterator.remove();
                    } else if (!upload.request.isAlive()) {
                        upload.request.cancel();
                        iterator.remove();
                    } else if (System.currentTimeMillis() - upload.startTime > timeout) {
                        upload.request.cancel();
                        iterator.remove();
                    }
                } catch (Exception e) {
                    
                }
            }
        } catch (Exception e) {
            
        }
    }

    /**
     * Clearing pending entries lets items that already finished pass isAlreadyQueued again.
     */
    public void reset() {
        cancelAll();
        pendingRequests.clear();
    }

    /**
     * Adds a finished entry unless one with the same name, ignoring case, is already there. A null
     * name never matches an entry, so it is always added.
     */
    void registerPending(String name, String path) {
        boolean flag = false;
        for (int i = 0; i < pendingRequests.size(); i++) {
            PendingRequest request = pendingRequests.get(i);
            if (name != null && name.equalsIgnoreCase(request.name)) {
                flag = true;
                break;
            }
        }

        if (!flag) {
            PendingRequest request = new PendingRequest();
            request.name = name;
            request.path = path;
            pendingRequests.add(request);
        }
    }

}
