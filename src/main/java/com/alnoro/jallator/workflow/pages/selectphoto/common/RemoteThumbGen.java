/*
 * Fetches thumbnails for remote photos on a background AsyncTask and hands each bitmap to an
 * IGalleryReceiver on the UI thread. push moves the given photos to the front of a shared queue,
 * first removing entries equal to them, and then starts a worker that takes one photo at a time
 * until the queue is empty. Both push and the worker touch the queue, so every access holds the
 * queue's own monitor. Each thumbnail is cached in the app's external cache directory under a hash
 * of the photo path and is downloaded only when that file is missing.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.common;

import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;

import java.io.File;
import java.util.ArrayList;

public class RemoteThumbGen {
    /**
     * Work queue; index 0 is taken next.
     */
    private ArrayList<Photo> tasks;
    /**
     * Guards the check of processor and the start of a worker.
     */
    private Object lock;
    private AsyncTask<Void, Object, Void> processor;

    public RemoteThumbGen(IGalleryReceiver receiver) {
        this.receiver = receiver;

        tasks = new ArrayList<Photo>();
        lock = new Object();
        processor = null;
    }

    public void push(ArrayList<Photo> url_thumbs) {
        synchronized (tasks) {
            // E.g. a queue [A, B] and a push of [B, C] gives [B, C, A], so the newest request runs
            // first.
            tasks.removeAll(url_thumbs);
            tasks.addAll(0, url_thumbs);
        }
        synchronized (lock) {
            if (processor == null) {
                new AsyncTask<Void, Object, Void>() {
                    @Override
                    protected Void doInBackground(Void...voids) {
                        Photo current = null;

                        synchronized (tasks) {
                            if (tasks.size() > 0) {
                                current = tasks.remove(0);
                            }
                        }
                        // Each photo is taken under the queue lock, but the download and decode
                        // happen outside it so push is not blocked.
                        while (current != null) {
                            publishProgress(current, getThumb(current));
                            synchronized (tasks) {
                                if (tasks.size() > 0) {
                                    current = tasks.remove(0);
                                } else {
                                    current = null;
                                }
                            }
                        }

                        return null;
                    }
                    private Bitmap getThumb(Photo mCurrent) {
                        String url = mCurrent.path;
                        String tUrl = mCurrent.thumbPath;

                        // The cache file is the path hash plus the thumbnail extension. An
                        // existing file is reused without downloading. The extension comes from
                        // the last path segment of thumbPath and is empty when that has no '.'.
                        String hash = HashUtils.getStringHash(url);
                        String tUrlPath = Uri.parse(tUrl).getEncodedPath();
                        String tName = tUrlPath == null ? "" : tUrlPath.substring(tUrlPath.lastIndexOf('/') + 1);
                        int dot = tName.lastIndexOf('.');
                        String ext = dot < 0 ? "" : tName.substring(dot);
                        // E.g. a thumbPath ending in "/t/abc.jpg" gives ext ".jpg" and a file
                        // "<cache dir>/<hash>.jpg".
                        String tPath = String.format("%s/%s%s", PurpleRainApp.getLastInstance().getExternalCacheDir(), hash, ext);

                        File tFile = new File(tPath);
                        if (!tFile.exists()) {
                            HttpHelper.pull(tUrl, tPath);
                        }

                        // BitmapFactory returns null when the file cannot be decoded, and that
                        // null is passed to the receiver.
                        return BitmapFactory.decodeFile(tPath);
                    }

                    @Override
                    protected void onProgressUpdate(Object... progress) {
                        // The exact class test sends only Album instances to gotCover; every other
                        // item goes to gotThumb.
                        if (progress[0].getClass() == Album.class) {
                            receiver.gotCover((Album)progress[0], (Bitmap)progress[1]);
                        } else {
                            receiver.gotThumb(null, (Photo) progress[0], (Bitmap) progress[1]);
                        }
                    }
                }.execute();
            }
        }
    }

    private IGalleryReceiver receiver;
}
