/*
 * Downloads font files into a font_asset cache folder as hash-named .ttf files and turns them into
 * Typefaces. loadFont moves every request onto the main thread, where loadState marks each key
 * false while pending or failed and true once its file exists; pendingKeys, guarded by lock, stops
 * a second download of the same key. FontDownloadTask fetches on a ThreadPool worker and posts the
 * outcome back to the main thread, which updates loadState and calls the FontListener.
 * checkPending re-requests failed keys or reports that everything is loaded.
 */
package com.zalrolix.common;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ThreadPool;
import com.zalrolix.screens.upload.network.ApiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

/**
 * <p>The <code>FontCache</code> class downloads font files, caches them locally and provides them as typefaces.</p>
 * 
 */
public class FontCache{
    private static String TAG = "c";
    
    /**
     * A key absent from the map has never been requested.
     */
    private HashMap<String, Boolean> loadState = new HashMap<String, Boolean>();
    
    private ArrayList<String> pendingKeys = new ArrayList<String>();
    
    private final Object lock = new Object();
    
    public interface FontListener {
        public void onFontLoaded(String fontUrl);
        public void onFontFailed(String fontUrl);
        public void onAllLoaded();
    }
    
    /**
     * Single listener; setListener replaces any previous one, and null turns callbacks off.
     */
    private FontListener listener;
    

    /**Hold an instance of FontCache, then can use it any where just by call getInstance */
    private static class Holder {
    	private final static FontCache INSTANCE = new FontCache();
    }
    
    private FontCache() {
    }
    
    /**
     * <p>Gets shared instance of the <code>FontCache</code> class.</p>
     *
     * @return shared instance of the <code>FontCache</code> class
     */
    public static FontCache getInstance() {
        return Holder.INSTANCE;
    }
    
    public void loadFont(final String fontKey) {
        // Requests from other threads are reposted so that doLoadFont always runs on the main
        // thread.
        if (DeviceUtils.isMainThread()) {
            doLoadFont(fontKey);
        } else {
            AppContext.getApplication().postToMainThread(new Runnable() {
                
                @Override
                public void run() {
                    doLoadFont(fontKey);
                }
            });
        }
    }
    
    private void doLoadFont(String fontKey) {
        // Skips empty keys and keys already true; a missing or false entry is tried again.
        // Example: after a failed download the key is false, so a later loadFont starts a new
        // attempt.
        if (!TextUtils.isEmpty(fontKey) && (loadState.get(fontKey) == null || !loadState.get(fontKey))) {
            loadState.put(fontKey, false);
            String fPath = getFontFile(fontKey);
            File fFile = new File(fPath);
            if (fFile.exists()) {
                loadState.put(fontKey, true);
            } else {
                // addPending refuses a key that is already downloading, so repeat calls during a
                // fetch start nothing.
                if (addPending(fontKey)) {
                    startDownload(fontKey, HashUtils.getStringHash(fontKey));
                }
            }
        }
    }
    
    /**
     * An empty map counts as all loaded.
     */
    public boolean isAllLoaded() {
        for (Boolean state : loadState.values()) {
            if (state == false) {
                return false;
            }
        }
        return true;
    }
    
    public void setListener(FontListener l) {
        listener = l;
    }
    
    /**
     * With a listener set and every font ready, fires onAllLoaded; otherwise re-requests each key
     * still marked false.
     */
    public void checkPending() {
        if (listener != null && isAllLoaded()) {
            listener.onAllLoaded();
        } else if (loadState != null && loadState.size() > 0) {
            for (String k : loadState.keySet()) {
                if (!loadState.get(k)) {
                    loadFont(k);
                }
            }
        } else if (listener != null) {
            listener.onAllLoaded();
        }
    }
    
    /**
     * Returns null when the file is missing, after requesting a download so a later call can
     * succeed, or when Typeface creation throws.
     */
    public Typeface getTypeface(String fontKey) {
        String fontFile = getFontFile(fontKey);
        File f = new File(fontFile);
        if (f.exists()) {
            try {
                return Typeface.createFromFile(new File(fontFile));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            loadFont(fontKey);
        }
        return null;
    }
    
    private String getCacheDir() {
        return String.format("%s/%s", MDCart.getItemCachePath(), "font_asset");
    }
    
    private String getFontFile(String fontKey) {
        return getCacheDir() + File.separator + HashUtils.getStringHash(fontKey) + ".ttf";
    }
    
    /**
     * key is the font URL: it names the .ttf file and becomes the task's key passed to
     * ApiUtils.pull; url only fills the task's url field.
     */
    private void startDownload(String key, String url) {
        if(key == null || key.length() <= 0){
            ScreenLog.error(TAG, "doLoadImage--->imageurl==null!");
            return ;
        }
        if(url == null || url.length() <= 0){
            ScreenLog.error(TAG, "doLoadImage--->key==null!");
            return ;
        }
        String fontFile = getFontFile(key);
        File f = new File(fontFile);
        if (!f.exists()) {
            try {
                ThreadPool.execute(new FontDownloadTask(url, key));
            } catch (RejectedExecutionException e) {
                // A rejected task frees the key so a later loadFont can schedule it again; its
                // loadState entry stays false.
                removePending(key);
            }
        } else {
            // The file is already present, so the key is marked loaded without a download; it
            // stays in pendingKeys.
            loadState.put(key, true);
        }
    }
    
    private boolean removePending(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        synchronized(lock) {
            return pendingKeys.remove(key);
        }
    }
    
    /**
     * Add a pending url to pending queue.
     */
    private boolean addPending(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        // The unlocked pre-check returns early for an obvious duplicate; the check inside the lock
        // makes the final decision.
        if (pendingKeys.contains(key)) {
            return false;
        }
        synchronized(lock) {
            if (!pendingKeys.contains(key)) {
                return pendingKeys.add(key);
            }
            return false;
        }
    }
    
    // download font & save to cache
    private class FontDownloadTask implements Runnable {
        
        private String url;
        private String key;
        
        FontDownloadTask(String u, String k) {
            url = u;
            key = k;
        }
        
        @Override
        public void run() {
            if (key == null) {
                return;
            }
            final String cacheDir = getCacheDir();
            String file = getFontFile(key);
            File f = new File(file);
            // If the file already exists, nothing is posted and no callback fires for this key.
            if (!f.exists()) {
                File dirFile = new File(cacheDir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                // Try 3 times
                boolean isReturnOK = false;
                // Up to three attempts into a temp file; a successful pull ends the loop even if
                // the rename fails, in which case the temp file is deleted and the result counts
                // as a failure.
                for (int i = 0; i < 3; i++) {
                    try {
                        File tempFile = File.createTempFile("source", ".ttf", new File(cacheDir));
                        isReturnOK = ApiUtils.pull(key, tempFile.getAbsolutePath());
                        // if success, rename and break
                        if (isReturnOK) {
                            isReturnOK = tempFile.renameTo(new File(file));
                            if (!isReturnOK) {
                                tempFile.delete();
                            }
                            break;
                        }
                        tempFile.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // callback to update ui
                final boolean finalSuccess = isReturnOK;
                // Runs on the main thread: success marks the key true, calls onFontLoaded, then
                // onAllLoaded once no key is false; failure leaves it false for checkPending to
                // retry.
                AppContext.getApplication().postToMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        removePending(key);
                        if (finalSuccess) {
                            loadState.put(key, true);
                            if (listener != null) {
                                listener.onFontLoaded(key);
                            }
                            if (listener != null && isAllLoaded()) {
                                listener.onAllLoaded();
                            }
                        } else {
                            loadState.put(key, false);
                            if (listener != null) {
                                listener.onFontFailed(key);
                            }
                        }
                    }
                });
            }
        }
    };

}
