/*
 * Keeps downloaded PNG results in a slazzer folder under the app cache, naming each file by a hash
 * of a source string so the same source always maps to the same file. getCachedPath only checks
 * whether that file exists. getOrDownload returns the target path at once, then either reports it
 * through the listener when the file already exists or hands a DownloadTask to the shared thread
 * pool. The task retries the download, moves the result into place and reports the final path, or
 * null, through the same listener.
 */
package com.zalrolix.cutout;

import android.os.Environment;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ThreadPool;
import com.zalrolix.screens.upload.network.ApiUtils;
import com.alnoro.wrenda.commonlibrary.tools.StorageUtils;

import java.io.File;
import java.io.IOException;

public class SlazzerCache {

    private static SlazzerCache instance;
    public static SlazzerCache getInstance() {
        if(instance == null) {
            instance = new SlazzerCache();
        }
        return instance;
    }

    private SlazzerCache() {
        super();
    }

    public String getCachedPath(String source) {
        String sourceHash = HashUtils.getStringHash(source);
        String filePath = getFilePath(sourceHash);
        File file = new File(filePath);
        if (file.exists()) {
            return filePath;
        }
        return null;
    }

    /**
     * The returned path is where the file will be, not proof that it exists yet; callers must wait
     * for onCompleted. An empty string is returned, with no download and no callback, when the
     * hash or the url is empty.
     */
    public String getOrDownload(String source, String url, DownloadListener callback){
        String sourceHash = HashUtils.getStringHash(source);
        if(sourceHash != null && sourceHash.length() > 0
            && url != null && url.length() > 0) {
            String filePath = getFilePath(sourceHash);
            download(url, filePath, callback);
            return filePath;
        }

        return "";
    }

    private void download(String url, String filePath, DownloadListener callback) {
        File file = new File(filePath);
        if(!file.exists()) {
            try {
                ThreadPool.execute(new DownloadTask(filePath, url, callback));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // When the file is already cached, the listener runs synchronously on the caller's
            // thread, before getOrDownload returns.
            if(callback != null) {
                callback.onCompleted(url, filePath);
            }
        }
    }

    private class DownloadTask implements Runnable {
        private String filePath;
        private String sourceUrl;
        private DownloadListener callback;

        DownloadTask(String filePath, String sourceUrl, DownloadListener callback) {
            this.filePath = filePath;
            this.sourceUrl = sourceUrl;
            this.callback = callback;
        }

        @Override
        public void run() {
            // A null url ends the task without calling the listener.
            if(sourceUrl != null) {
                String slazzerDir = getSlazzerDir();
                File file = new File(filePath);
                String path = null;
                if(!file.exists()) {
                    File dir = new File(slazzerDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // up to 3 download attempts; path stays null if all fail
                    int count = 0;
                    while (count++ < 3) {
                        try {
                            // The temp file is created in the same folder as the final file, and
                            // an IOException here only skips to the next attempt.
                            File tempFile = File.createTempFile("source", ".png", new File(slazzerDir));
                            if (ApiUtils.pull(sourceUrl, tempFile.getAbsolutePath())) {
                                // If the rename fails, the download is still reported, but under
                                // the temp file's path rather than the hashed name, so
                                // getCachedPath will not find it later.
                                if (tempFile.renameTo(new File(filePath))) {
                                    path = filePath;
                                } else {
                                    path = tempFile.getAbsolutePath();
                                }
                                break;
                            }
                            tempFile.delete();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    path = filePath;
                }

                if(callback != null) {
                    callback.onCompleted(sourceUrl, path);
                }
            }
        }
    }

    public interface DownloadListener {
        void onCompleted(String downloadUrl, String cachePath);
    }

    public String getCacheDirectory() {
        String path = null;
        final File cacheDir = AppContext.getApplication().getApplicationContext().getCacheDir();
        if (cacheDir != null) {
            path = cacheDir.getPath();
        }
        if (path == null || path.isEmpty()) {
            // Fallback when the app cache dir is missing or empty: use the external cache when
            // storage is mounted or not removable, otherwise the internal cache dir again.
            if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) || !StorageUtils.isExternalStorageRemovable()) {
                path = StorageUtils.getExternalCacheDir(AppContext.getApplication().getApplicationContext()).getPath();
            } else {
                path = AppContext.getApplication().getApplicationContext().getCacheDir().getPath();
            }
        }

        return path;
    }

    private String getSlazzerDir() {
        return String.format("%s/%s", getCacheDirectory(), "slazzer");
    }

    private String getFilePath(String sourceHash) {
        return getSlazzerDir() + File.separator + sourceHash + ".png";
    }
}
