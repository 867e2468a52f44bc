/*
 * Tracks remote font files by URL and caches each as a .ttf under the app cache directory, named
 * by a hash of its URL. requestFont marks a URL as not loaded, then either finds the cached file
 * and marks it loaded or queues a background download; pendingUrls keeps the same URL from being
 * queued twice. Each download task posts its result back to the main thread. There it updates
 * loadStatus and pendingUrls and notifies the single listener, including onAllFontsLoaded once
 * every tracked URL is loaded. loadPending re-requests every URL still marked false.
 */
package com.alnoro.jallator.analytics;

import android.text.TextUtils;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

public class FontCacheManager {
    private static String TAG = "d";
    /**
     * Maps each requested URL to true once its file is on disk; false means requested but not yet
     * cached, or failed. Entries are never removed, so allLoaded covers every URL ever requested.
     */
    private HashMap<String, Boolean> loadStatus = new HashMap();
    /**
     * URLs with a download task queued or running; an entry is removed on the main thread when the
     * task reports, or at once if the pool rejects the task.
     */
    private ArrayList<String> pendingUrls = new ArrayList();
    private FontCacheListener listener;

    /**
     * Holder idiom: the JVM creates INSTANCE lazily and only once, on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final FontCacheManager INSTANCE = new FontCacheManager();
    }

    public interface FontCacheListener {
        void onFontLoaded(String url);

        void onFontFailed(String url);

        void onAllFontsLoaded();
    }

    private FontCacheManager() {
    }

    public static FontCacheManager getInstance() {
        return FontCacheManager.InstanceHolder.INSTANCE;
    }

    public void requestFont(String url) {
        if(!TextUtils.isEmpty(url)) {
            // A URL already marked true is skipped; null (never seen) or false (pending or failed)
            // goes through the check again.
            if(this.loadStatus.get(url) == null || !this.loadStatus.get(url).booleanValue()) {
                // Marks the URL outstanding before the disk check, so allLoaded reports false
                // until this call or the download sets it to true.
                this.loadStatus.put(url, Boolean.valueOf(false));
                String fontPath = this.fontFilePath(url);
                File fontFile = new File(fontPath);
                if(fontFile.exists()) {
                    this.loadStatus.put(url, Boolean.valueOf(true));
                } else if(!this.pendingUrls.contains(url)) {
                    this.pendingUrls.add(url);
                    String key = HashUtils.getStringHash(url);
                    this.downloadFont(url, key);
                }

            }
        }
    }

    /**
     * Stops at the first false entry and returns false; an empty map yields true.
     */
    public boolean allLoaded() {
        Iterator iterator = this.loadStatus.values().iterator();

        Boolean loaded;
        do {
            if(!iterator.hasNext()) {
                return true;
            }

            loaded = (Boolean)iterator.next();
        } while(loaded.booleanValue());

        return false;
    }

    public void setListener(FontCacheListener listener) {
        this.listener = listener;
    }

    public void loadPending() {
        // With a listener and nothing outstanding, including an empty map, completion is reported
        // straight away.
        if(this.listener != null && this.allLoaded()) {
            this.listener.onAllFontsLoaded();
        } else {
            if(this.loadStatus == null || this.loadStatus.size() <= 0) {
                if(this.listener != null) {
                    this.listener.onAllFontsLoaded();
                }

            } else {
                // Re-requests each URL still false: requestFont marks it true if the file has
                // appeared meanwhile, or starts a download unless one is pending.
                Iterator iterator = this.loadStatus.keySet().iterator();

                while(iterator.hasNext()) {
                    String key = (String)iterator.next();
                    if(!this.loadStatus.get(key).booleanValue()) {
                        this.requestFont(key);
                    }
                }

            }
        }
    }

    private String fontDirectory() {
        return String.format("%s/%s", new Object[]{PurpleRainApp.getLastInstance().getCachePath(), "font_asset"});
    }

    private String fontFilePath(String url) {
        // For a cache path P the file is P/font_asset/<hash of url>.ttf, so the same URL always
        // maps to the same file.
        return this.fontDirectory() + File.separator + HashUtils.getStringHash(url) + ".ttf";
    }

    private void downloadFont(final String url, final String fileHash) {
        if(url != null && url.length() > 0) {
            if(fileHash == null || fileHash.length() <= 0) {
                ScreenLog.e(TAG, "doLoadImage--->key==null!");
                return;
            }

            String fontPath = this.fontFilePath(url);
            File fontFile = new File(fontPath);
            // Checks the file again, since it may have been written after requestFont looked.
            if(!fontFile.exists()) {
                try {
                    ThreadPool.execute(new FontDownloadTask(fileHash, url));
                } catch (RejectedExecutionException e) {
                    // The pool refused the task, so the pending mark is dropped to let a later
                    // requestFont or loadPending queue it again.
                    this.pendingUrls.remove(url);
                }
            } else {
                this.loadStatus.put(url, Boolean.valueOf(true));
            }

        } else {
            ScreenLog.e(TAG, "doLoadImage--->imageurl==null!");
        }
    }

    /**
     * Runs on a pool thread: downloads into a temp file in the font directory, then renames it
     * onto the hashed path, so the final file only appears after the download has finished.
     */
    private class FontDownloadTask implements Runnable {
        private String fileHash;
        private String url;

        FontDownloadTask(String fileHash, String url) {
            this.fileHash = fileHash;
            this.url = url;
        }

        public void run() {
            if(this.url != null) {
                String dir = FontCacheManager.this.fontDirectory();
                String destFilePath = FontCacheManager.this.fontFilePath(this.url);
                File destFile = new File(destFilePath);
                if(!destFile.exists()) {
                    File outputDir = new File(dir);
                    if(!outputDir.exists()) {
                        outputDir.mkdirs();
                    }

                    int retry = 0;

                    boolean downloaded;
                    // up to three download attempts
                    for(downloaded = false; retry < 3; ++retry) {
                        try {
                            // A new temp file for each attempt; an IOException from createTempFile
                            // or the pull just moves on to the next attempt.
                            File fontFile = File.createTempFile("source", ".ttf", new File(dir));
                            try {
                                downloaded = HttpHelper.pull(this.url, fontFile.getAbsolutePath());
                                if(downloaded) {
                                    // A successful pull ends the loop even if the rename fails;
                                    // downloaded then holds the rename result, and the finally
                                    // deletes the temp file when it is false.
                                    downloaded = fontFile.renameTo(new File(destFilePath));
                                    break;
                                }
                            } finally {
                                if(!downloaded) {
                                    fontFile.delete();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    final boolean fontLoaded = downloaded;
                    // State changes and listener calls happen on the main thread, so this callback
                    // touches loadStatus, pendingUrls and the listener from that one thread.
                    PurpleRainApp.getLastInstance().postToMainThread(new Runnable() {
                        public void run() {
                            FontCacheManager.this.pendingUrls.remove(FontCacheManager.FontDownloadTask.this.url);
                            if(fontLoaded) {
                                FontCacheManager.this.loadStatus.put(FontCacheManager.FontDownloadTask.this.url, Boolean.valueOf(true));
                                if(FontCacheManager.this.listener != null) {
                                    FontCacheManager.this.listener.onFontLoaded(FontCacheManager.FontDownloadTask.this.url);
                                }

                                // Completion is reported after this URL's own callback, and only
                                // when no other tracked URL is still false.
                                if(FontCacheManager.this.listener != null && FontCacheManager.this.allLoaded()) {
                                    FontCacheManager.this.listener.onAllFontsLoaded();
                                }
                            } else {
                                // Failure leaves the URL false, so a later loadPending will try it
                                // again.
                                FontCacheManager.this.loadStatus.put(FontCacheManager.FontDownloadTask.this.url, Boolean.valueOf(false));
                                if(FontCacheManager.this.listener != null) {
                                    FontCacheManager.this.listener.onFontFailed(FontCacheManager.FontDownloadTask.this.url);
                                }
                            }

                        }
                    });
                }
            }

        }
    }
}
