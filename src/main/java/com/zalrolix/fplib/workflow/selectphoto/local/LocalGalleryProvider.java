/*
 * Reads the device's image collection through MediaStore and passes albums and photos to a gallery
 * receiver held by weak reference. Album listing groups image rows by bucket inside a CursorLoader
 * callback and caches the result in albums. Photo listing runs a bucket-filtered CursorLoader
 * whose completion hands the cursor to an AsyncTask; the task reads rows off the main thread,
 * streams them to the receiver in batches and caches them in photosByAlbum. The enum methods
 * replay from these caches when they are filled, and otherwise start a load and return false, so
 * callers get results only through receiver callbacks. Each entry point checks the photo
 * permission first.
 */
package com.zalrolix.fplib.workflow.selectphoto.local;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ThreadPool;
import com.alnoro.wrenda.commonlibrary.tools.PermissionManager;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;

public class LocalGalleryProvider extends BaseGalleryProvider {
    /**
     * Log tag passed to ScreenLog when submitting a task or unregistering a listener fails.
     */
    private static final String TAG = "a";

    /**
     * Guards loadAlbums against overlapping queries. It is set before the loader starts and
     * cleared either in the callback's finally block or on early failure.
     */
    private boolean loading = false;
    /**
     * Album cache keyed by bucket id in cursor order. When it is null or empty, enumAlbums starts
     * a fresh load instead of replaying.
     */
    private LinkedHashMap<String, Album> albums = null;
    /**
     * Photo cache mapping album id to photos keyed by id, in query order. deliverPhotos replaces
     * the whole outer map, so it holds at most the last loaded album.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> photosByAlbum = null;
    /**
     * Static, so every provider instance submits its PhotoLoadTasks to the same pool.
     */
    private static Executor executor = ThreadPool.getNewThreadPoolExecutor(32);

    /**
     * Half-width of the width/height ratio band that isAlmostSquareBitmap treats as square: 0.10
     * gives a band from 0.9 to 1.1.
     */
    private static float squareTolerance = 0.10f;


    /**
     * Held weakly so the provider does not keep the receiver alive; callback paths check
     * isReceiverExist before calling it.
     */
    public LocalGalleryProvider(IGalleryReceiver receiver) {
        this.receiver = new WeakReference<>(receiver);
    }

    @Override
    public boolean didLogin() {
        // Local storage needs no sign-in, so this always reports logged in.
        return true;
    }

    @Override
    public void pageFinished(String url) {
    }

    @Override
    public String getLoginURL() {
        // Local storage has no login page.
        return null;
    }

    @Override
    public boolean enumAlbums() {

        // Returns true only when albums were replayed synchronously from the cache. False means
        // either the permission is missing or an asynchronous loadAlbums was started, whose
        // results reach the receiver later.
        boolean isPermissionsGranted = PermissionManager.getInstance().hasPermissions(FPLibManager.getInstance().getContext(), SelectPhotoFragment.PHOTO_PERMISSION);

        if (!isPermissionsGranted) {
            return false;
        }

        if (albums == null || albums.size() <= 0) {
            loadAlbums();
            return false;
        } else {
            // Replays each cached album in insertion order, then signals completion with a fresh
            // root album, matching the callbacks that loadAlbums makes.
            for (String id : albums.keySet()) {
                Album album = albums.get(id);
                if (isReceiverExist())  {
                    receiver.get().gotAlbum(album);
                }
            }
            Album rootAlbum = getRootAlbum();
            if (isReceiverExist()) {
                receiver.get().finishGotAlbum(rootAlbum);
            }
        }
        return true;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        try {

            WeakReference<IGalleryReceiver> receiverRef = receiver;

            // Builds the same album map as loadAlbums but calls no receiver method; it only
            // refreshes the albums cache when the query completes. It always returns false because
            // the result arrives asynchronously.
            boolean isPermissionsGranted = PermissionManager.getInstance().hasPermissions(FPLibManager.getInstance().getContext(), SelectPhotoFragment.PHOTO_PERMISSION);

            if (!isPermissionsGranted) {
                return false;
            }

            CursorLoader loader = new CursorLoader(FPLibManager.getInstance().getContext());
            loader.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            final String[] projection = new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATA
            };
            loader.setProjection(projection);
            // Sorting by bucket name and then by descending _id keeps each bucket's rows together
            // and puts its highest-_id row first; that row supplies the album's cover path.
            loader.setSortOrder("bucket_display_name ASC,_id DESC");
            applyMimeFilter(loader, noPNG);
            loader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
                @Override
                public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
                    try {
                        // Stops the loader and unregisters first, so this listener is not called
                        // again by the same loader.
                        loader.stopLoading();
                        loader.unregisterListener(this);

                        if (cursor == null) {
                            return;
                        }
                        LinkedHashMap<String, Album> albumMap = null;
                        int indexBucketName = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        int indexBucketId = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                        int indexThumbnail = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        // Without these columns no album can be built, so the cursor is closed,
                        // the loader reset, and the albums cache left unchanged.
                        if (indexBucketName < 0 || indexBucketId < 0 || indexThumbnail < 0) {
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                            loader.reset();
                            return;
                        }
                        albumMap = new LinkedHashMap<String, Album>();
                        if (cursor.moveToFirst()) {
                            do {
                                // The first row of a bucket creates the album with count 1, and
                                // each further row only increments count. Example: three rows in
                                // bucket 42 give one album with count 3 and the first row's path.
                                String id = String.valueOf(cursor.getInt(indexBucketId));
                                Album album = albumMap.get(id);
                                if (album == null) {
                                    // create album
                                    album = new Album();
                                    album.from = Source.Local;
                                    album.id = id;
                                    album.name = cursor.getString(indexBucketName);
                                    album.count = 1;
                                    album.path = "file://" + cursor.getString(indexThumbnail);
                                    albumMap.put(id, album);
                                } else {
                                    album.count++;
                                }
                            } while (cursor.moveToNext());
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                        loader.reset();

                        // Assigned only after the full scan, so an exception mid-scan leaves the
                        // previous cache in place.
                        albums = albumMap;

                    } catch (Exception e) {
                    } finally {
                        // Closes the cursor on every path, including exceptions swallowed by the
                        // catch above.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            });
            loader.startLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    //------------------------------------------------
    public void loadAlbums() {

        // Queries all images and groups them into albums by bucket, reporting each new album to
        // the receiver as it is found. It then calls finishGotAlbum with the root album and caches
        // the map. The method returns at once; the work happens in the loader callback.
        try {

            // A call made while a query is still pending is dropped, not queued.
            if (loading) {
                return;
            }
            loading = true;

            final WeakReference<IGalleryReceiver> receiverRef = receiver;

            boolean isPermissionsGranted = PermissionManager.getInstance().hasPermissions(FPLibManager.getInstance().getContext(), SelectPhotoFragment.PHOTO_PERMISSION);

            if (!isPermissionsGranted) {
                // Cleared here because no callback will run to clear it.
                loading = false;
                return;
            }

            CursorLoader loader = new CursorLoader(FPLibManager.getInstance().getContext());
            loader.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            final String[] projection = new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATA
            };
            loader.setProjection(projection);
            loader.setSortOrder("bucket_display_name ASC,_id DESC");
            // Restricts the rows to the MIME types chosen by the inherited noPNG flag.
            applyMimeFilter(loader, noPNG);

            loader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
                @Override
                public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
                    try {
                        loader.stopLoading();
                        loader.unregisterListener(this);

                        if (cursor == null) {
                            return;
                        }
                        LinkedHashMap<String, Album> albumMap = null;
                        int indexBucketName = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        int indexBucketId = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                        int indexThumbnail = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (indexBucketName < 0 || indexBucketId < 0 || indexThumbnail < 0) {
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                            loader.reset();
                            return;
                        }
                        albumMap = new LinkedHashMap<String, Album>();
                        if (cursor.moveToFirst()) {
                            do {
                                String id = String.valueOf(cursor.getInt(indexBucketId));
                                Album album = albumMap.get(id);
                                if (album == null) {
                                    // create album
                                    album = new Album();
                                    album.from = Source.Local;
                                    album.id = id;
                                    album.name = cursor.getString(indexBucketName);
                                    album.count = 1;
                                    String path = cursor.getString(indexThumbnail);
                                    album.path = "file://" + path;
                                    // Rows whose path starts with /storage/private/
                                    // (case-insensitive) are skipped before the album is stored or
                                    // reported. Because the bucket stays absent from the map, the
                                    // next row of the same bucket is tested again and may still
                                    // create the album.
                                    if (path.toLowerCase().startsWith("/storage/private/")) {
                                        continue;
                                    }
                                    albumMap.put(id, album);
                                    // Albums reach the receiver one at a time as the scan finds
                                    // them, all before finishGotAlbum.
                                    if (isReceiverExist()) {
                                        receiverRef.get().gotAlbum(album);
                                    }

                                } else {
                                    album.count++;
                                }
                            } while (cursor.moveToNext());
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                        loader.reset();

                        if (isReceiverExist()) {
                            Album rootAlbum = getRootAlbum();
                            receiverRef.get().finishGotAlbum(rootAlbum);
                        }

                        // Cached only after the receiver has been told the listing is finished.
                        albums = albumMap;
                        loading = false;

                    } catch (Exception e) {
                        loading = false;
                    } finally {
                        // Cleared in finally, so an exception during the scan cannot leave
                        // loadAlbums blocked for good.
                        loading = false;
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            });
            loader.startLoading();

        } catch (Exception e) {
            loading = false;
            e.printStackTrace();
        }
    }

    /**
     * Sets a selection of OR-ed MIME_TYPE equality tests with one placeholder per allowed type.
     * True allows jpeg, jpg, heic and heif; false adds png. In each branch the placeholder count
     * matches the length of its argument array.
     */
    private void applyMimeFilter(CursorLoader loader, boolean isPhotoFilter) {
        if (isPhotoFilter) {
            loader.setSelection(MediaStore.Images.Media.MIME_TYPE + " = ?" + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?" + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?" + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?");
            loader.setSelectionArgs(new String[]{"image/jpeg", "image/jpg", "image/heic", "image/heif"});
        } else {
            loader.setSelection(MediaStore.Images.Media.MIME_TYPE + " = ?" + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?" + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?" + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?" + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?" + " ");
            loader.setSelectionArgs(new String[]{"image/jpeg", "image/jpg", "image/png", "image/heic", "image/heif"});
        }
    }

    //------------------------------------------------
    @Override
    public boolean enumPhotos(Album album, boolean isClear) {

        // Delivers the photos of one album. When isClear is false and photosByAlbum holds the
        // album, it replays from the cache and returns true; otherwise it starts loadPhotos and
        // returns false.
        boolean isPermissionsGranted = PermissionManager.getInstance().hasPermissions(FPLibManager.getInstance().getContext(), SelectPhotoFragment.PHOTO_PERMISSION);

        if (!isPermissionsGranted) {
            return false;
        }

        // The root album has no bucket of its own, so asking for its photos lists the albums
        // instead.
        if (isRootAlbum(album)) {
            enumAlbums();
            return false;
        }

        if (!isClear) {
            if (photosByAlbum == null || !photosByAlbum.containsKey(album.id)) {
                loadPhotos(album);
                return false;
            } else {
                // Replays the cached photos in stored order, then clears _hasPhotos and reports
                // completion.
                for (String id : photosByAlbum.get(album.id).keySet()) {
                    Photo photo = photosByAlbum.get(album.id).get(id);
                    if (isReceiverExist()) {
                        receiver.get().gotPhoto(album, photo);
                    }
                }
                album._hasPhotos = false;
                if (isReceiverExist()) {
                    receiver.get().finishGotAlbum(album);
                }
            }
            return true;
        }
        // A true isClear forces a fresh query even when the album is cached.
        loadPhotos(album);
        return false;
    }

    @Override
    public Album getRootAlbum() {
        // Builds a new instance on each call, with only the id set.
        Album rootAlbum = new Album();
        rootAlbum.id = "local_root";
        return rootAlbum;
    }

    @SafeVarargs
    private static <T> void executeTask(AsyncTask<T, ?, ?> task, T... params) {
        try {
            task.executeOnExecutor(executor, params);
        } catch (Exception e) {
            ScreenLog.error(TAG, e.toString());
        }
    }

    /**
     * Carries the loader and its cursor as the single AsyncTask parameter.
     */
    private class CursorLoaderParams {
        public Loader<Cursor> loader;
        public Cursor cursor;
    }

    /**
     * Reads one album's cursor in the background and streams photos to the receiver through
     * progress updates on the main thread. It then caches the photos in deliverPhotos.
     */
    private class PhotoLoadTask extends AsyncTask<CursorLoaderParams, Photo, ArrayList<Photo>> {
        /**
         * Held weakly so the task does not keep the listener alive; it is used only to unregister
         * the listener from the loader.
         */
        private WeakReference<AlbumCursorListener> listenerRef;
        private Album album;

        public PhotoLoadTask(Album album, WeakReference<AlbumCursorListener> listenerRef) {
            this.album = album;
            this.listenerRef = listenerRef;
        }

        /**
         * Runs on the background thread and reads the cursor here, while loader calls are posted
         * to the main looper. When reading ends, the cursor is closed and a loader reset is
         * posted. Returns null when the cursor is null or closed, or lacks the id, name or data
         * column.
         */
        protected ArrayList<Photo> queryPhotos(CursorLoaderParams... params) {
            final CursorLoaderParams p = params[0];
            final Loader<Cursor> cursorLoader = p.loader;
            final Cursor cursor = p.cursor;
            Handler handler = new Handler(Looper.getMainLooper());
            // Stops the loader so it does not deliver another cursor to a listener that is being
            // removed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cursorLoader.stopLoading();
                }
            });
            AlbumCursorListener l = listenerRef.get();
            if (l != null) {
                try {
                    final AlbumCursorListener listener = l;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // ensure the call on main thread
                                cursorLoader.unregisterListener(listener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    ScreenLog.error(TAG, e.toString());
                }
            }

            if (cursor != null && !cursor.isClosed()) {
                int indexId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int indexName = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int indexThumb = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int indexAdded = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);     //Photo's timestamp
                int indexModified = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                int indexDateTaken = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int indexOrientation = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                int indexSize = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                int indexUnDecodeWidth = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH);
                int indexUnDecodeHeight = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT);

                if (indexId < 0 || indexName < 0 || indexThumb < 0) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // ensure the call on main thread
                            cursorLoader.reset();
                        }
                    });
                    return null;
                }

                ArrayList<Photo> photos = new ArrayList<>();

                try {
                    ArrayList<Photo> loadedPhotos = new ArrayList<>();
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                Photo photo = new Photo();
                                try {
                                    photo.from = Source.Local;
                                    photo.id = String.valueOf(cursor.getInt(indexId));
                                    photo.name = cursor.getString(indexName);
                                    String path = cursor.getString(indexThumb);
                                    photo.path = "file://" + path;
                                    photo.id = photo.path;

                                    // A missing SIZE column leaves photo.size unset.
                                    if(indexSize != -1) {
                                        photo.size = String.valueOf(cursor.getInt(indexSize));
                                    }

                                    photo.latestmodifieditemstamp = cursor.getLong(indexModified);
                                    photo.orientation = cursor.getInt(indexOrientation);
                                    // DATE_TAKEN is in milliseconds while DATE_ADDED is in
                                    // seconds, so the fallback multiplies by 1000. For example,
                                    // 1500 s becomes 1,500,000 ms.
                                    if(indexDateTaken != -1) {
                                        photo.timestamp = cursor.getLong(indexDateTaken);
                                    } else if(indexAdded != -1) {
                                        photo.timestamp = cursor.getLong(indexAdded) * 1000L;
                                    }


                                    if (indexModified != -1) {
                                        photo.latestmodifieditemstamp = cursor.getLong(indexModified);
                                    }

                                    // read the size from EXIF instead of decoding the bitmap
                                    Rect bounds = readPhotoBounds(photo, cursor.getString(indexThumb));

                                    // EXIF sizes take priority. The MediaStore WIDTH/HEIGHT
                                    // columns are used only when the EXIF read failed or gave a
                                    // zero side. They are swapped for 90 or 270 degree
                                    // orientation, so a 4000x3000 row with orientation 90 becomes
                                    // width 3000, height 4000.
                                    if ((bounds == null || bounds.isEmpty()) && !cursor.isNull(indexUnDecodeWidth) && !cursor.isNull(indexUnDecodeHeight)) {
                                        if (photo.orientation == 90 || photo.orientation == 270) {
                                            photo.width = cursor.getInt(indexUnDecodeHeight);
                                            photo.height = cursor.getInt(indexUnDecodeWidth);
                                        } else {
                                            photo.width = cursor.getInt(indexUnDecodeWidth);
                                            photo.height = cursor.getInt(indexUnDecodeHeight);
                                        }
                                    }

                                    // Near-square photos are dropped unless the inherited
                                    // isSupportSquarePhoto flag is set. Each kept photo goes into
                                    // both the full result and the pending batch.
                                    if(LocalGalleryProvider.this.isSupportSquarePhoto || !isAlmostSquareBitmap(photo.width, photo.height)) {
                                        // filter square bit map
                                        photos.add(photo);
                                        loadedPhotos.add(photo);
                                        // A batch is published once it exceeds 50 photos, so every
                                        // 51 photos. The array is copied before clear, so clearing
                                        // does not change what the main thread receives.
                                        if (loadedPhotos.size() > 50) {
                                            ArrayList<Photo> queue = loadedPhotos;
                                            publishProgress(queue.toArray(new Photo[0]));
                                            queue.clear();
                                        }
                                    }

                                } catch (Exception e) {
                                    // A failing row is logged and skipped, and the loop moves on
                                    // to the next row.
                                    e.printStackTrace();
                                }

                            } while (cursor.moveToNext());
                            // process remain result
                            ArrayList<Photo> queue = loadedPhotos;
                            // Flushes whatever is left after the last full batch; this array may
                            // be empty.
                            publishProgress(queue.toArray(new Photo[0]));
                            queue.clear();
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // ensure the call on main thread
                            cursorLoader.reset();
                        }
                    });
                } finally {
                    // Runs whether the scan finished or failed, so the cursor is closed and a
                    // loader reset posted once reading stops.
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // ensure the call on main thread
                            cursorLoader.reset();
                        }
                    });
                }

                // Includes the photos read before any mid-scan exception.
                return photos;
            }

            return null;
        }

        /**
         * Runs on the main thread through onProgressUpdate and forwards each photo of the batch to
         * the receiver, tagged with this task's album.
         */
        protected void publishPhotos(Photo... progresses) {
            super.onProgressUpdate(progresses);
            if (isReceiverExist()) {
                for (int i = 0; i < progresses.length; i++) {
                    receiver.get().gotPhoto(album, progresses[i]);
                }
            }
        }

        /**
         * Runs on the main thread after the scan. It marks the album as having photos when any
         * were kept, rebuilds photosByAlbum as a new map holding only this album, and signals
         * completion. A null result leaves the cache empty, but finishGotAlbum still fires.
         */
        protected void deliverPhotos(ArrayList<Photo> photos) {
            super.onPostExecute(photos);
            if (photos != null && photos.size() > 0) {
                album._hasPhotos = true;
            }
            // LinkedHashMap keeps the cursor order, DATE_MODIFIED descending, for later replays; a
            // repeated id replaces the earlier entry.
            LinkedHashMap<String, Photo> photoList = photos == null ? null : new LinkedHashMap<String, Photo>();
            photosByAlbum = new HashMap<>();
            if (photos != null) {
                for (int i = 0; i < photos.size(); i++) {
                    photoList.put(photos.get(i).id, photos.get(i));
                }
                photosByAlbum.put(album.id, photoList);
            }
            if (isReceiverExist()) {
                receiver.get().finishGotAlbum(album);
            }
        }

        /**
         * These three AsyncTask hooks only delegate: the query runs in the background, and
         * progress and completion run on the main thread.
         */
        @Override
        @SafeVarargs
        protected final ArrayList<Photo> doInBackground(CursorLoaderParams... params) {
            return queryPhotos(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> photos) {
            deliverPhotos(photos);
        }

        @Override
        protected void onProgressUpdate(Photo... progresses) {
            publishPhotos(progresses);
        }
    }

    /**
     * Registered on a photo loader. When the cursor arrives, it hands cursor and loader to a new
     * PhotoLoadTask on the shared executor, passing itself by weak reference so the task can
     * unregister it.
     */
    private class AlbumCursorListener implements Loader.OnLoadCompleteListener {
        Album album;

        AlbumCursorListener(Album album) {
            this.album = album;
        }

        @Override
        public void onLoadComplete(Loader loader, Object cursor) {
            CursorLoaderParams params = new CursorLoaderParams();
            params.cursor = (Cursor) cursor;
            params.loader = loader;
            executeTask(new PhotoLoadTask(album, new WeakReference<AlbumCursorListener>(this)), params);
        }
    }

    /**
     * Starts an asynchronous query for the images of one bucket, filtered by MIME type according
     * to noPNG and sorted by DATE_MODIFIED descending. Results arrive through AlbumCursorListener
     * and PhotoLoadTask. Without the permission it returns with no effect; exceptions during setup
     * are printed.
     */
    public void loadPhotos(Album album) {
        try {
            boolean isPermissionsGranted = PermissionManager.getInstance().hasPermissions(FPLibManager.getInstance().getContext(), SelectPhotoFragment.PHOTO_PERMISSION);

            if (!isPermissionsGranted) {
                return;
            }
            CursorLoader loader = new CursorLoader(FPLibManager.getInstance().getContext());

            String[] projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.MediaColumns.WIDTH,
                    MediaStore.MediaColumns.HEIGHT,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.SIZE
            };

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // older versions get an extra constant column
                projection = new String[]{
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_MODIFIED,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.ImageColumns.DATE_TAKEN,
                        MediaStore.MediaColumns.WIDTH,
                        MediaStore.MediaColumns.HEIGHT,
                        MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media.ORIENTATION,
                        MediaStore.Images.Media.SIZE,
                        "0=0"
                };
            }
            loader.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            loader.setProjection(projection);
            // Unlike applyMimeFilter, this selection also pins BUCKET_ID to the album, so album.id
            // is the first argument and the MIME types follow in placeholder order.
            if (noPNG) {
                loader.setSelection(MediaStore.Images.Media.BUCKET_ID + " = ?" + " AND (" + MediaStore.Images.Media.MIME_TYPE + " = ?" + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?" + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?" + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?" + " )");
                loader.setSelectionArgs(new String[]{album.id, "image/jpeg", "image/jpg", "image/heic", "image/heif"});
            } else {
                loader.setSelection(MediaStore.Images.Media.BUCKET_ID + " = ?" + " AND (" + MediaStore.Images.Media.MIME_TYPE + " = ?" + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?" + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?" + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?" + " OR " + MediaStore.Images.Media.MIME_TYPE
                        + " = ?" + " )");
                loader.setSelectionArgs(new String[]{album.id, "image/jpeg", "image/jpg", "image/png", "image/heic", "image/heif"});

            }
            loader.setSortOrder(MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            // The listener, not this method, starts the background task once the cursor is ready.
            loader.registerListener(1, new AlbumCursorListener(album));
            loader.startLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads width, height and orientation from the file's EXIF header, swapping width and height
     * for 90 or 270 degree rotation, and stores them with tag_orientation on photo. Missing size
     * tags produce an empty Rect. An exception while opening or reading the file returns null and
     * leaves photo untouched.
     */
    private static Rect readPhotoBounds(Photo photo, String filePath) {

        Rect bounds = null;

        try {

            File file = new File(filePath);

            ExifInterface exift = new ExifInterface(file.getPath());

            int width = exift.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);

            int height = exift.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);

            int orientation = exift.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bounds = new Rect(0, 0, height, width);
                    break;
                default:
                    bounds = new Rect(0, 0, width, height);
                    break;
            }

            photo.tag_orientation = orientation;
            photo.width = bounds.width();
            photo.height = bounds.height();
        } catch (Exception e) {
        }


        return bounds;
    }

    /**
     * Checks whether width/height falls in the 0.9 to 1.1 band. Example: 1000x1050 gives about
     * 0.952 and counts as square, while 4000x3000 gives 1.333 and does not. A zero height gives
     * Infinity or NaN, both outside the band, so the result is false.
     */
    public static boolean isAlmostSquareBitmap(int width, int height) {
        float ratio = (float)width / (float)height;
        return  ratio >= (1 - squareTolerance) && ratio <= (1 + squareTolerance);
    }

    @Override
    public void clearCache(Album album) {
        // Ignores the album argument and empties both caches, so the next enum call reloads from
        // MediaStore.
        try {
            if (photosByAlbum != null) {
                photosByAlbum.clear();
            }
            if (albums != null) {
                albums.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
