/*
 * Finds faces in photos either on a single background thread or on the caller's thread, and turns
 * each face the platform detector reports into a box measured in fractions of the image size. For
 * a Photo, loadBitmap reads the image by file path, content resolver or ImageLoader, and then
 * detect(Bitmap) scans it. The result is cached under the photo's id and, for detectFaces(Photo),
 * handed to the host's FaceDataSaver. Queued jobs run one at a time in submission order. stop
 * discards them, and the next call builds a new executor.
 */
package com.zalrolix.fplib.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrolix.fplib.FPLibCallbacks;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.ImageSize;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds the faces on photos with Android's android.media.FaceDetector, keeps the results by photo
 * id and hands each one to saveFaces.
 */
public class FaceDetector {

    /**
     * Both methods are called on the main thread, because detect(Photo, DetectionCallback) posts
     * its answer through a main-looper Handler.
     */
    public interface DetectionCallback {
        void onDetected(WDFaceResult result);

        /** The photo could not be read. */
        void onFailed();
    }

    /**
     * This caps both the size of the array the platform fills and the number of faces it is asked
     * to look for.
     */
    private static final int MAX_FACES = 10;
    /** Photos are scaled down to at most this side before detection. */
    private static final int MAX_SIDE = 1024;

    /**
     * Created lazily inside the synchronized getInstance, so two threads calling at once still
     * share one detector.
     */
    private static FaceDetector instance;

    /**
     * Stays null until init is called; content uris then skip the content resolver and are fetched
     * through ImageLoader.
     */
    protected Context context;
    /**
     * The background thread writes results while other threads read them, which is why this is a
     * concurrent map.
     */
    private final Map<String, WDFaceResult> results = new ConcurrentHashMap<String, WDFaceResult>();
    /**
     * Read and replaced only inside the synchronized executor() and stop, so a stop cannot race
     * with the lazy creation.
     */
    private ExecutorService executor;

    public static synchronized FaceDetector getInstance() {
        if (instance == null) {
            instance = new FaceDetector();
        }
        return instance;
    }

    protected FaceDetector() {
    }

    public void init(Context context) {
        if (context != null) {
            // Keeps the application context where there is one, so the long-lived singleton does
            // not hold on to a passed Activity.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    private synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /** Detects in the background; the result is kept and passed to saveFaces. */
    public void detectFaces(final Photo photo) {
        // A null photo is ignored here; the callback variant instead answers onFailed.
        if (photo == null) return;
        executor().execute(new Runnable() {
            @Override
            public void run() {
                // When the image cannot be read, detect returns null and saveFaces then does
                // nothing.
                saveFaces(detect(photo), photo);
            }
        });
    }

    /** Detects on the image at uri, on the calling thread. */
    public WDFaceResult detectFaces(String uri) {
        // Unlike the Photo variants, this one caches nothing, because there is no id to store the
        // result under.
        return detect(loadBitmap(uri));
    }

    /** Detects in the background and answers on the main thread (onFailed when the photo cannot be read). */
    public void detect(final Photo photo, final DetectionCallback callback) {
        // A null photo makes detect return null, so the callback receives onFailed.
        executor().execute(new Runnable() {
            @Override
            public void run() {
                final WDFaceResult result = detect(photo);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Even with no callback, detection still runs and the result is still
                        // cached.
                        if (callback == null) return;
                        // A readable photo with no faces yields a result with an empty list, so
                        // onFailed means only that the image could not be read or was under 2
                        // pixels on a side.
                        if (result != null) {
                            callback.onDetected(result);
                        } else {
                            callback.onFailed();
                        }
                    }
                });
            }
        });
    }

    /** Detects on the calling thread and keeps the result under the photo's id. */
    public WDFaceResult detect(Photo photo) {
        if (photo == null) return null;
        WDFaceResult result = detect(loadBitmap(photo.path));
        // Photos without an id are scanned, but their result cannot be found later through
        // getFaceResult.
        if (result != null && photo.id != null) {
            results.put(photo.id, result);
        }
        return result;
    }

    public WDFaceResult detect(Bitmap bitmap) {
        // Bitmaps under 2 pixels on a side return null rather than an empty result.
        if (bitmap == null || bitmap.getWidth() < 2 || bitmap.getHeight() < 2) return null;
        // The Android detector needs an RGB_565 bitmap of even width.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Clearing the lowest bit rounds the width down to an even number, for example 801 to 800.
        int width = ((int) (bitmap.getWidth() * scale)) & ~1;
        int height = (int) (bitmap.getHeight() * scale);
        Bitmap work = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(work);
        // Scaling the canvas by the target-to-source ratio draws the whole source into the work
        // bitmap. It is slightly squeezed when a pixel of width was dropped.
        canvas.scale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        canvas.drawBitmap(bitmap, 0, 0, null);

        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count;
        try {
            // A new detector is built on each call, because its size must match this work bitmap.
            count = new android.media.FaceDetector(width, height, MAX_FACES).findFaces(work, found);
        } catch (RuntimeException | LinkageError e) {
            // A platform without the native detector finds no faces.
            count = 0;
        }
        // Only the scratch copy is recycled; the bitmap passed in is left to its owner.
        work.recycle();

        List<WDFace> faces = new ArrayList<WDFace>();
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            if (found[i] == null) continue;
            found[i].getMidPoint(mid);
            float eyes = found[i].eyesDistance();
            // A face is about two eye distances wide and a bit more tall, eyes a little above centre.
            float left = Math.max(0, mid.x - eyes);
            float top = Math.max(0, mid.y - eyes * 0.8f);
            float right = Math.min(width, mid.x + eyes);
            float bottom = Math.min(height, mid.y + eyes * 1.4f);
            faces.add(new WDFace(left / width, top / height, (right - left) / width, (bottom - top) / height));
        }
        // Returns an empty list, not null, when no face is found.
        return new WDFaceResult(faces);
    }

    public WDFaceResult getFaceResult(String photoId) {
        return photoId == null ? null : results.get(photoId);
    }

    public WDFaceResult getCachedResult(Photo photo) {
        return photo == null ? null : getFaceResult(photo.id);
    }

    /** Hands a result to the host app's FaceDataSaver. */
    public void saveFaces(WDFaceResult result, Photo photo) {
        // Nothing is saved when the host registered no saver through FPLibManager.
        FPLibCallbacks.FaceDataSaver saver = FPLibManager.getInstance().getFaceDataSaver();
        if (saver != null && result != null) {
            // When reached from detectFaces(Photo), this runs on the executor thread, not the main
            // thread.
            saver.saveFacesDataToPhotoItem(result, photo);
        }
    }

    /** Drops the detections still waiting. */
    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow interrupts the running job and drops the queued ones. Callers of the
            // callback variant whose jobs are dropped never get an answer.
            executor.shutdownNow();
            // Cleared so that the next executor() call starts a new thread instead of submitting
            // to a shut-down one.
            executor = null;
        }
    }

    private Bitmap loadBitmap(String uri) {
        if (TextUtils.isEmpty(uri)) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        ImageScheme scheme = ImageScheme.ofUri(uri);
        try {
            // A uri with no recognised scheme is treated as a plain file path.
            if (scheme == ImageScheme.UNKNOWN || scheme == ImageScheme.FILE) {
                String path = ImageScheme.FILE.stripScheme(uri);
                // The first decode reads only the size, which sampleSize needs before the real,
                // downsampled decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeFile(path, options);
            }
            if (scheme == ImageScheme.CONTENT && context != null) {
                // Content streams are decoded at full size with no sampling; detect(Bitmap) scales
                // them down afterwards.
                try (InputStream in = context.getContentResolver().openInputStream(android.net.Uri.parse(uri))) {
                    return BitmapFactory.decodeStream(in);
                }
            }
            // Any other scheme goes through ImageLoader, asked for an image of at most MAX_SIDE on
            // each side.
            return ImageLoader.getInstance().fetchBitmap(uri, new ImageSize(MAX_SIDE, MAX_SIDE), null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Doubles the sample while half the longer side is still at least MAX_SIDE. For 4000x3000,
     * 4000/2 = 2000 continues to 2, then 4000/4 = 1000 stops, so the decode is about 2000x1500.
     */
    private static int sampleSize(int width, int height) {
        int sample = 1;
        while (Math.max(width, height) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        return sample;
    }
}
