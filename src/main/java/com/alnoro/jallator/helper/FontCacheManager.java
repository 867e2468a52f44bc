/*
 * Downloads font files by URL into a hashed cache under the app's item cache path and reports
 * progress to one listener. fontUrls records each requested URL and becomes true once its .ttf
 * file is on disk. downloadingUrls holds URLs with a download in flight, so a URL is queued at
 * most once at a time. Downloads run on TaskExecutor with up to three attempts, then post a
 * callback through postInMainQuery that updates both collections and notifies the listener.
 * loadTypeface and prepareAll both fall back to downloadAndCacheFont for fonts not yet cached.
 */
package com.alnoro.jallator.helper;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

public class FontCacheManager {
    /**
     * False from a URL's first request until its file is found or downloaded, true afterwards; an
     * empty map counts as all cached.
     */
    private HashMap<String, Boolean> fontUrls = new HashMap<>();
    /**
     * Not synchronized; the download task changes it and fontUrls only inside the posted callback,
     * never directly on the executor thread.
     */
    private ArrayList<String> downloadingUrls = new ArrayList<>();
    private IFontCacheListener cacheListener;
    private static String TAG = "FontCacheManager";

    public static FontCacheManager getInstance() {
        return FontCacheManager.SingletonLoader.INSTANCE;
    }

    private static class SingletonLoader{
        private static final FontCacheManager INSTANCE = new FontCacheManager();
    }

    private FontCacheManager() {
    }

    /**
     * Skips empty URLs and those already marked true. Otherwise it marks the URL false first, so
     * isAllCached reports incomplete until the file is confirmed. Then it marks the URL true if
     * the hashed file exists, or starts a download unless one is already in flight.
     */
    public void downloadAndCacheFont(String fontUrl) {
        if (!TextUtils.isEmpty(fontUrl)) {
            if (fontUrls.get(fontUrl) == null || !fontUrls.get(fontUrl)) {
                fontUrls.put(fontUrl, false);
                String cachedFileName = generateCachePath(fontUrl);
                File file = new File(cachedFileName);
                if (file.exists()) {
                    fontUrls.put(fontUrl, true);
                } else {
                    if (!downloadingUrls.contains(fontUrl)) {
                        downloadingUrls.add(fontUrl);
                        downloadFont(fontUrl, HashUtils.getStringHash(fontUrl));
                    }
                }
            }
        }
    }

    public boolean isAllCached() {
        boolean ret = true;
        for (Boolean b: fontUrls.values()) {
            if (!b) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    public void setCacheListener(IFontCacheListener listener) {
        cacheListener = listener;
    }

    /**
     * With a listener and nothing pending, it reports completion at once. With pending URLs, it
     * re-requests each false entry, and completion comes later from the download callback. With no
     * URLs and a listener, it also reports completion; with no listener and every entry true, the
     * loop runs but requests nothing.
     */
    public void prepareAll() {
        if (cacheListener != null && isAllCached()) {
            cacheListener.onCompleted();
        }else if (fontUrls != null && fontUrls.size() > 0) {
            for (String url: fontUrls.keySet()) {
                if (!fontUrls.get(url)) {
                    downloadAndCacheFont(url);
                }
            }
        } else {
            if (cacheListener != null) {
                cacheListener.onCompleted();
            }
        }
    }

    /**
     * Returns null when the file is missing, which also starts a download, or when creating the
     * typeface throws. A usable typeface comes back only once the file exists, for example after
     * onLoadSuccess for that URL.
     */
    public Typeface loadTypeface(String fileUrl) {
        String filePath = generateCachePath(fileUrl);
        if (new File(filePath).exists()) {
            try {
                Typeface tf = com.alnoro.jallator.analytics.RawFontLoader.getInstance().createTypeface(new File(filePath));
                return tf;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            downloadAndCacheFont(fileUrl);
        }
        return null;
    }

    private String getCacheDir() {
        return String.format("%s/%s", PurpleRainApp.getLastInstance().getItemCachePath(), "font_asset");
    }

    /**
     * A URL hashing to h maps to the item cache path plus /font_asset/h.ttf, so repeated requests
     * for one URL check the same file.
     */
    private String generateCachePath(String fontUrl) {
        return getCacheDir() + File.separator + HashUtils.getStringHash(fontUrl) + ".ttf";
    }

    private void downloadFont(String fontUrl, String key) {
        if (fontUrl != null && fontUrl.length() > 0) {
            if (key != null && key.length() > 0) {
                String cachePath = generateCachePath(fontUrl);
                File cacheFile = new File(cachePath);
                if (!cacheFile.exists()){// if not downloaded
                    try {
                        TaskExecutor.execute(new DownloadImageRunnable(key, fontUrl));
                    } catch (RejectedExecutionException ex) {
                        // If the executor rejects the task, the URL leaves downloadingUrls so a
                        // later call can queue it again; its fontUrls entry stays false.
                        downloadingUrls.remove(fontUrl);
                    }
                }else{
                    // The file appeared after downloadAndCacheFont checked, so it is marked cached
                    // without a download.
                    fontUrls.put(fontUrl, true);
                }
            } else {
                DebugLog.e(TAG, "doLoadImage--->key==null!");
            }
        } else {
            DebugLog.e(TAG, "doLoadImage--->imageurl==null!");
        }
    }

    private class DownloadImageRunnable implements Runnable {

        private String key;
        private String url;

        DownloadImageRunnable(String key, String url) {
            super();
            this.key = key;
            this.url = url;
        }

        @Override
        public void run() {
            if (url != null) {
                String cacheDir = getCacheDir();
                String cachePath = generateCachePath(url);
                File cacheFile = new File(cachePath);
                if (!cacheFile.exists()) {

                    File sourceDir = new File(cacheDir);
                    if (!sourceDir.exists()) {
                        sourceDir.mkdirs();
                    }

                    boolean downloaded = false;
                    int retryTimes = 3;
                    int rt = 0;
                    // rt is compared before it is incremented, so the body runs with rt at 0, 1
                    // and 2: three attempts. Each attempt writes to a new temp file, and only a
                    // complete pull is renamed to the cached name.
                    while (rt++ < retryTimes) {

                        File file = null;
                        try {
                            file = File.createTempFile("source", ".ttf",
                                    new File(cacheDir));
                            downloaded = HttpHelper.pull(url,
                                    file.getAbsolutePath());

                            if (downloaded) {
                                downloaded = file.renameTo(new File(cachePath));
                                // Leaves the loop after the first successful pull even if the
                                // rename fails; downloaded then turns false and the finally block
                                // deletes the temp file.
                                break;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (file != null && !downloaded) {
                                file.delete();
                            }
                        }
                    }

                    final boolean finalResult = downloaded;
                    PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {

                        @Override
                        public void run() {
                            // Removing the URL here lets prepareAll or downloadAndCacheFont queue
                            // a failed URL again.
                            downloadingUrls.remove(url);
                            if (finalResult) {
                                fontUrls.put(url, true);
                                if (cacheListener != null) {
                                    cacheListener.onLoadSuccess(url);
                                }
                                // Runs on every success that leaves no entry false, so onCompleted
                                // can be delivered more than once across downloads and prepareAll
                                // calls.
                                if (cacheListener != null && isAllCached()) {
                                    cacheListener.onCompleted();
                                }
                            } else {
                                fontUrls.put(url, false);
                                if (cacheListener != null) {
                                    cacheListener.onLoadFailed(url);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    public interface IFontCacheListener {
        void onLoadSuccess(String fontUrl);
        void onLoadFailed(String fontUrl);
        void onCompleted();
    }
}
