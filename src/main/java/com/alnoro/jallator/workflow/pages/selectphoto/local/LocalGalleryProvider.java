/*
 * Reads the device's image MediaStore through CursorLoaders and passes albums and photos to an
 * IGalleryReceiver that is held only through a weak reference. Albums come from grouping image
 * rows by bucket id in the loader callback. Photos for one album are parsed from the cursor on a
 * shared thread pool by MyTask, which passes them back in batches through AsyncTask progress
 * updates. Both results are cached, so enumAlbums and enumPhotos replay the cache when it holds
 * the request and otherwise start an asynchronous load and return false. filterImages builds the
 * MIME-type and bucket selection for all three queries, and getFormattedDateOnLocal turns a photo
 * date into the day-header strings.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.local;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PermissionHelper;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.Executor;

public class LocalGalleryProvider extends BaseGalleryProvider {
    /**
     * Created once per class and shared by all instances; executeAsyncTask runs each MyTask on it
     * instead of on the default AsyncTask executor.
     */
    private static Executor sMyExecutor = TaskExecutor.getNewThreadPoolExecutor(32);
    /**
     * Weak so this provider does not keep the receiver alive; each receiver call below first
     * checks that get() still returns a receiver and silently skips the call otherwise.
     */
    private WeakReference<IGalleryReceiver>	receiver;

    /**
     * Set while enumAlbumsDirectly has a load in flight, so a second call returns at once. It is
     * cleared on the permission failure, in the load listener's finally block and on any exception
     * while starting the load.
     */
    private boolean bLoadingAlbum   = false;



    /**
     * Starts the task on sMyExecutor with the given parameters. Any exception from
     * executeOnExecutor, for example for a task instance that was already started, is logged
     * through ErrorLog and not rethrown, so the caller then gets no callbacks for that task.
     */
    @SafeVarargs
    private static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        try {
            asyncTask.executeOnExecutor(sMyExecutor, params);
        } catch (Exception e) {
            ErrorLog.error(e.toString());
        }
    }

    /**
     * cached albums
     */
    private LinkedHashMap<String, Album> cachedAlbums  = null;

    /*
     * key: albumID , value : sub map of photos:
     * 		* key: PhotoID, value: photo
     * */
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos = null;

    /**
     * Not used here
     */
    @Override
    public void pageFinished(String url) {}
    /**
     * Not used here
     */
    @Override
    public boolean didLogin() {
        return true;
    }
    /**
     * Not used here
     */
    @Override
    public String getLoginURL() { return null; }

    /**
     * Only a weak reference to the receiver is stored. The caches start null, so until a load has
     * completed, enumAlbums and enumPhotos start a MediaStore load instead of replaying.
     */
    public LocalGalleryProvider(IGalleryReceiver receiver) {
        this.receiver = new WeakReference<IGalleryReceiver>(receiver);
    }

    /**
     * Returns null; local albums are produced only by the bucket grouping in the album enum
     * methods.
     */
    @Override
    public Album getRootAlbum() { return null; }

    /**
     * Bundles the finished loader and its cursor into the single parameter that
     * MyTask.doInBackground receives, so the task can stop, unregister and reset the loader and
     * close the cursor itself.
     */
    private class LoadCompleteParameter {
        public Loader<Cursor> mLoader;
        public Cursor mData;
    }

    /**
     * Registered on the photo loader in enumPhotosDirectly together with the album being loaded.
     * It does no cursor work in the callback and instead hands the loader and cursor to a new
     * MyTask on sMyExecutor.
     */
    private class MyLoadCompleteListener implements Loader.OnLoadCompleteListener {
        Album mAlbum;
        MyLoadCompleteListener (Album album) {
            super();
            mAlbum = album;
        }
        @Override
        public void onLoadComplete(final Loader mLoader, Object data) {
            LoadCompleteParameter para = new LoadCompleteParameter();
            para.mData = (Cursor) data;
            para.mLoader = mLoader;
            // The listener passes itself only weakly, so the task can unregister it from the
            // loader without the task keeping it reachable.
            MyTask myTask = new MyTask(mAlbum, new WeakReference<MyLoadCompleteListener>(this));
            LocalGalleryProvider.executeAsyncTask(myTask, para);
        }
    }


    /**
     * Parses one album's photo cursor off the main thread. Rows become Photo objects that are
     * published in batches through publishProgress, and onPostExecute then signals the end of the
     * album and rebuilds cachedPhotos from the full list.
     */
    private class MyTask extends AsyncTask<LoadCompleteParameter, Photo, ArrayList<Photo>> {
        private Album mAlbum;
        private WeakReference<MyLoadCompleteListener> myLoadCompleteListenerWeakReference;
        public MyTask(Album album, WeakReference<MyLoadCompleteListener> weakRef) {
            mAlbum = album;
            myLoadCompleteListenerWeakReference = weakRef;
        }
        @Override
        protected ArrayList<Photo> doInBackground(LoadCompleteParameter ...paras) {
            LoadCompleteParameter para = paras[0];
            Loader<Cursor> mLoader = para.mLoader;
            Cursor pCursorData = para.mData;
            // Stops the loader and detaches this listener before the cursor is read. If
            // unregistering throws, the task returns null without closing the cursor or resetting
            // the loader, and onPostExecute handles the null as an album with no photos.
            mLoader.stopLoading();
            MyLoadCompleteListener loadCompleteListener = myLoadCompleteListenerWeakReference.get();
            if (loadCompleteListener != null) {
                try {
                    mLoader.unregisterListener(loadCompleteListener);
                } catch (Exception e) {
                    ErrorLog.error(e.toString());
                    return null;
                }
            }
            // A null or already closed cursor yields null, which onPostExecute treats the same as
            // an album with no photos.
            if (pCursorData == null || pCursorData.isClosed() == true)
                return null;

            int dwidx = pCursorData.getColumnIndex(MediaStore.Images.Media._ID);
            int dwname = pCursorData.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int datapath = pCursorData.getColumnIndex(MediaStore.Images.Media.DATA);
            int dwadded = pCursorData.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int dwlastmodified = pCursorData.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
            int dwdatetaken = pCursorData.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int dwsize = pCursorData .getColumnIndex(MediaStore.Images.Media.SIZE);

            // The width, height and orientation columns are looked up only on Jelly Bean and
            // later; on older versions these indexes stay -1.
            int dww = -1, dwh = -1, dwor = -1;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                dww = pCursorData.getColumnIndex(MediaStore.Images.Media.WIDTH);
                dwh = pCursorData.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                dwor = pCursorData.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            }

            // Id, display name and file path are required; without any of them the cursor is
            // closed, the loader is reset and null is returned. The size and date columns are
            // optional and are checked for -1 on each row below.
            if (dwidx < 0 || dwname < 0 || datapath < 0)
            {
                if (pCursorData.isClosed() == false) {
                    pCursorData.close();
                }
                mLoader.reset();
                return null;
            }
            ArrayList<Photo> photos = new ArrayList<Photo>();
            try
            {
                try {
                    // Collects rows for the next progress batch, while photos keeps the full list
                    // for onPostExecute.
                    ArrayList<Photo> cacheList       = new ArrayList<Photo>();
                    if (pCursorData != null && pCursorData.moveToFirst()) {
                        do {
                            try {
                                Photo oPhoto = new Photo();
                                oPhoto.from = Source.Local;
                                oPhoto.id = String.valueOf(pCursorData.getInt(dwidx));
                                oPhoto.name = pCursorData.getString(dwname);
                                oPhoto.path = "file://" + pCursorData.getString(datapath);
                                oPhoto.id = oPhoto.path;

                                if (dwsize != -1) {
                                    oPhoto.size = String.valueOf(pCursorData.getInt(dwsize));
                                }
                                // DATE_TAKEN is already in milliseconds and takes priority.
                                // DATE_ADDED is in seconds, hence the *1000, so a DATE_ADDED of
                                // 1500 becomes a timestamp of 1500000.
                                if (dwdatetaken != -1) {
                                    oPhoto.timestamp = pCursorData.getLong(dwdatetaken);
                                } else if (dwadded != -1) {
                                    oPhoto.timestamp = pCursorData.getLong(dwadded) * 1000;
                                }
                                if (dwlastmodified != -1) {
                                    oPhoto.lastmodified = pCursorData.getLong(dwlastmodified);
                                }
                                try
                                {
                                    // Dimensions come from the file's EXIF header first, and
                                    // getRectExif writes them straight into oPhoto. The MediaStore
                                    // columns are used only when that step yields no rectangle or
                                    // an empty one.
                                    Rect oRect = getRectExif(oPhoto, pCursorData.getString(datapath));
                                    if (oRect == null || oRect.isEmpty())
                                    {
                                        if (!pCursorData.isNull(dww) && !pCursorData.isNull(dwh))
                                        {
                                            int dworien = pCursorData.getInt(dwor);
                                            // For MediaStore orientation 90 or 270 the stored
                                            // width and height are swapped: WIDTH 4000, HEIGHT
                                            // 3000 and ORIENTATION 90 give width 3000 and height
                                            // 4000.
                                            if ((dworien == 90) || (dworien == 270))
                                            {
                                                oPhoto.width = pCursorData.getInt(dwh);
                                                oPhoto.height = pCursorData.getInt(dww);
                                            }
                                            else
                                            {
                                                oPhoto.width = pCursorData.getInt(dww);
                                                oPhoto.height = pCursorData.getInt(dwh);
                                            }
                                        }
                                    }
                                    // The photo is added only after the dimension step, so an
                                    // exception while reading the fallback columns drops this row
                                    // and the loop continues with the next one.
                                    photos.add(oPhoto);

                                    cacheList.add(oPhoto);
                                    // A batch is sent once it exceeds 50 entries, so every 51
                                    // photos. For example, 120 rows publish batches of 51 and 51
                                    // during the loop and the remaining 18 after it.
                                    if (cacheList.size() > 50)
                                    {
                                        publishProgress(cacheList.toArray(new Photo[0]));
                                        cacheList.clear();
                                    }

                                } catch (Exception rectException) {
                                    rectException.printStackTrace();
                                }
                            } catch (Exception innerException) {
                                innerException.printStackTrace();
                            }
                        } while (pCursorData.moveToNext());
                        // The remainder is published after the last row even when it is empty, for
                        // example after exactly 102 rows; onProgressUpdate then simply loops zero
                        // times.
                        publishProgress(cacheList.toArray(new Photo[0]));
                        cacheList.clear();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            catch (Throwable e)
            {
                // Errors that are not Exceptions get past the inner catch; they still close the
                // cursor and reset the loader before being rethrown, which is the same cleanup as
                // the normal exit below.
                if ( pCursorData.isClosed() == false ) {
                    pCursorData.close();
                }
                mLoader.reset();
                throw e;
            }
            if (pCursorData.isClosed() == false) {
                pCursorData.close();
            }
            // Reset after the cursor is closed. The loader is not reused, because
            // enumPhotosDirectly creates a new one on every call.
            mLoader.reset();
            return photos;
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            super.onProgressUpdate(values);
            if ( receiver != null && receiver.get() != null && values != null )
            {
                for ( int i=0; i<values.length; i++ ) {
                    receiver.get().gotPhoto(mAlbum, values[i]);
                }
            }
        }

        /**
         * Signals the receiver in a fixed order. gotPhoto(album, null) comes first. Next,
         * gotPhoto(null, null) is sent only when no photos were found; otherwise _hasPhotos is
         * set. Last comes finishGotAlbum(album).
         */
        @Override
        protected void onPostExecute(ArrayList<Photo> photos) {
            super.onPostExecute(photos);
            if ( receiver != null && receiver.get() != null ) {
                receiver.get().gotPhoto(mAlbum, null);
            }

            if ( photos != null && photos.size() > 0 ) {
                mAlbum._hasPhotos = true;
            } else {
                if ( receiver != null && receiver.get() != null ) {
                    receiver.get().gotPhoto(null, null);
                }
            }

            if ( receiver != null && receiver.get() != null ) {
                receiver.get().finishGotAlbum(mAlbum);
            }
            // cachedPhotos is replaced by a new map on every completion, so it holds only the
            // album loaded last. A null result leaves the new map empty and the album uncached.
            cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();
            LinkedHashMap <String, Photo> photoLinkedHashMap = new LinkedHashMap<String, Photo>();
            if (photos != null ) {
                for ( int i=0; i<photos.size(); i++ ) {
                    // Photos are keyed by id, which is the file path, so rows with the same path
                    // collapse into one entry that keeps the position of its first insertion.
                    photoLinkedHashMap.put(photos.get(i).id, photos.get(i));
                }
                cachedPhotos.put(mAlbum.id, photoLinkedHashMap);
            }


        }
    }


    @Override
    public void release() {
        super.release();
    }

    /**
     * Returns true only when the albums were replayed synchronously from cachedAlbums. False means
     * either that permission is missing or that enumAlbumsDirectly was asked to load, in which
     * case the receiver is called when the load completes.
     */
    @Override
    public boolean enumAlbums() {

        boolean bHasPermission = PermissionHelper.getInstance().hasPermissions(PurpleRainApp.getLastInstance(), SelectPhotoFragmentBase.EXTERNAL_STORAGE_PERMISSIONS);

        if ( bHasPermission == false )
            return false;

        // Replays each cached album in its stored order. It then sends gotPhoto(null, null) if
        // there were none, followed by gotAlbum(null) and finishGotAlbum(null).
        if ( cachedAlbums != null ) {
            Iterator<String> iterator = cachedAlbums.keySet().iterator();
            boolean hasAlbum = false;
            while (iterator.hasNext()) {
                String k = iterator.next();
                if ( receiver != null && receiver.get() != null ) {
                    receiver.get().gotAlbum(cachedAlbums.get(k));
                }
                hasAlbum = true;
            }
            if ( hasAlbum == false ) {
                if ( receiver != null && receiver.get() != null ) {
                    receiver.get().gotPhoto(null, null);
                }
            }
            if ( receiver != null && receiver.get() != null ) {
                receiver.get().gotAlbum(null);
                receiver.get().finishGotAlbum(null);
            }
            return true;
        }

        enumAlbumsDirectly();
        return false;
    }
    /*
        Fills the album cache without passing each album to the receiver
     */
    @Override
    public boolean enumAlbumsWithoutNotification() {
        // Returns false on every path, including after a load was started successfully, so the
        // result is visible only through cachedAlbums once the listener runs. Unlike
        // enumAlbumsDirectly it has no bLoadingAlbum guard, so repeated calls start separate loads
        // that each replace the cache.
        try {
            boolean bHasPermission = PermissionHelper.getInstance().hasPermissions(PurpleRainApp.getLastInstance(), SelectPhotoFragmentBase.EXTERNAL_STORAGE_PERMISSIONS);

            if ( bHasPermission == false )
                return false;

            CursorLoader loader = new CursorLoader(PurpleRainApp.getLastInstance());
            loader.setUri(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            loader.setProjection(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA});
            // Rows are sorted by bucket display name and, within one name, by descending _ID, so
            // the first row seen for a bucket is its image with the highest _ID.
            loader.setSortOrder(MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC," + MediaStore.Images.Media._ID + " DESC");
            filterImages(loader, noPNG, null);

            // finishGotAlbum(null) is sent before the query starts, not after the albums are
            // known.
            if ( receiver != null && receiver.get() != null ) {
                receiver.get().finishGotAlbum(null);
            }

            // Runs once the query delivers its cursor; it detaches itself from the loader before
            // grouping the rows by bucket id.
            loader.registerListener(0, new Loader.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(Loader loader, Object data) {
                    Cursor pCursorData = (Cursor) data;
                    try
                    {
                        loader.stopLoading();
                        loader.unregisterListener(this);
                        if (pCursorData == null)
                            return;

                        int dwnamex = pCursorData.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        int dwbucketidx = pCursorData.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                        int dwdata = pCursorData.getColumnIndex(MediaStore.Images.Media.DATA);

                        if (dwnamex < 0 || dwbucketidx < 0 || dwdata < 0) {
                            if ( pCursorData.isClosed() == false ) {
                                pCursorData.close();
                            }
                            loader.reset();
                            return;
                        }
                        LinkedHashMap<String, Album> albums = new LinkedHashMap<String, Album>();
                        if ( pCursorData.moveToFirst() ) {
                            do {
                                String bucketId = String.valueOf(pCursorData.getInt(dwbucketidx));
                                Album album = albums.get(bucketId);
                                if (null == album) {
                                    album = new Album();
                                    album.from = Source.Local;
                                    album.id = bucketId;
                                    album.name = pCursorData.getString(dwnamex);
                                    album.count = 1;
                                    String path = pCursorData.getString(dwdata);
                                    path = "file://" + path;
                                    album.path = path;
                                    albums.put(bucketId, album);
                                }
                                else
                                {
                                    album.count++;
                                }
                            } while (pCursorData.moveToNext());
                        }
                        if ( pCursorData.isClosed() == false ) {
                            pCursorData.close();
                        }
                        loader.reset();
                        // The cache is replaced only after a full pass. Any exception is swallowed
                        // and leaves the previous cachedAlbums in place, while the finally block
                        // still closes the cursor.
                        cachedAlbums = albums;
                    }
                    catch (Exception e)
                    {
                    }
                    finally {
                        if ( pCursorData != null && pCursorData.isClosed() == false ) {
                            pCursorData.close();
                        }
                    }
                }
            });
            loader.startLoading();
        } catch (Exception e) {
            ErrorLog.sendExceptionToGA(e, "LocalGalleryProvider(enumPhotosDirectly:null):");
        }
        return false;
    }

    /**
     * Runs the same query and grouping as enumAlbumsWithoutNotification, but passes each new album
     * to the receiver as soon as its first row is seen. The receiver therefore gets the Album
     * object before its count is final, and that object's count keeps growing as later rows of the
     * bucket are read.
     */
    public void enumAlbumsDirectly() {
        try {
            if (bLoadingAlbum == true)
                return;

            bLoadingAlbum = true;
            // The listener reads the receiver through this captured reference; it is the same
            // WeakReference object as the field, since receiver is assigned only in the
            // constructor.
            final WeakReference<IGalleryReceiver> tmpReceiver = receiver;
            boolean bHasPermission = PermissionHelper.getInstance().hasPermissions(PurpleRainApp.getLastInstance(), SelectPhotoFragmentBase.EXTERNAL_STORAGE_PERMISSIONS);

            if ( bHasPermission == false ) {
                bLoadingAlbum = false;
                return;
            }

            CursorLoader loader = new CursorLoader(PurpleRainApp.getLastInstance());
            loader.setUri(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            loader.setProjection(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA});
            filterImages(loader, noPNG, null);
            loader.setSortOrder(MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC," + MediaStore.Images.Media._ID + " DESC");

            // As in enumAlbumsWithoutNotification, finishGotAlbum(null) is sent before any album
            // arrives.
            if ( tmpReceiver != null && tmpReceiver.get() != null ) {
                tmpReceiver.get().finishGotAlbum(null);
            }

            loader.registerListener(0, new Loader.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(Loader loader, Object data) {
                    Cursor pCursorData = (Cursor) data;
                    try
                    {
                        loader.stopLoading();
                        loader.unregisterListener(this);
                        if (pCursorData == null)
                            return;

                        int dwnamex = pCursorData.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        int dwbucketidx = pCursorData.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                        int dwdata = pCursorData.getColumnIndex(MediaStore.Images.Media.DATA);

                        if (dwnamex < 0 || dwbucketidx < 0 || dwdata < 0) {
                            if ( pCursorData.isClosed() == false ) {
                                pCursorData.close();
                            }
                            loader.reset();
                            return;
                        }
                        LinkedHashMap<String, Album> albums = new LinkedHashMap<String, Album>();
                        if ( pCursorData.moveToFirst() ) {
                            do {
                                String bucketId = String.valueOf(pCursorData.getInt(dwbucketidx));
                                Album album = albums.get(bucketId);
                                if (null == album) {
                                    album = new Album();
                                    album.from = Source.Local;
                                    album.id = bucketId;
                                    album.name = pCursorData.getString(dwnamex);
                                    album.count = 1;
                                    String path = pCursorData.getString(dwdata);
                                    path = "file://" + path;
                                    album.path = path;
                                    albums.put(bucketId, album);

                                    if ( tmpReceiver != null && tmpReceiver.get() != null ) {
                                        tmpReceiver.get().gotAlbum(album);
                                    }
                                }
                                else
                                {
                                    album.count++;
                                }
                            } while (pCursorData.moveToNext());
                        }
                        if ( pCursorData.isClosed() == false ) {
                            pCursorData.close();
                        }
                        loader.reset();
                        // After all rows, gotPhoto(null, null) is sent only when there are zero
                        // albums, then gotAlbum(null) follows the last album, and then the cache
                        // is replaced.
                        if ( albums != null && albums.size() == 0 ) {
                            if ( tmpReceiver != null && tmpReceiver.get() != null ) {
                                tmpReceiver.get().gotPhoto(null, null);
                            }
                        }
                        if ( tmpReceiver != null && tmpReceiver.get() != null ) {
                            tmpReceiver.get().gotAlbum(null);
                        }
                        cachedAlbums = albums;
                        bLoadingAlbum = false;
                    }
                    catch (Exception e)
                    {
                        bLoadingAlbum = false;
                    }
                    finally {
                        // bLoadingAlbum is cleared here on every exit from the listener, including
                        // the early returns for a null cursor or missing columns, which skip the
                        // explicit resets above.
                        bLoadingAlbum = false;
                        if ( pCursorData != null && pCursorData.isClosed() == false ) {
                            pCursorData.close();
                        }
                    }
                }
            });

            loader.startLoading();

        } catch (Exception e) {
            // A failure while building or starting the loader clears the guard, so a later call
            // can try again.
            bLoadingAlbum = false;
            ErrorLog.sendExceptionToGA(e, "LocalGalleryProvider(enumPhotosDirectly:null):");
        }
    }
    /**
     * Sets the loader's WHERE clause and its ? arguments. JPEG types are always included, PNG only
     * when excludePNG is false, and a BUCKET_ID match only when albumId is non-empty. With
     * excludePNG true and albumId 42, the selection is BUCKET_ID = ? AND (MIME_TYPE = ? OR
     * MIME_TYPE = ? ) with the arguments 42, image/jpeg and image/jpg.
     */
    private void filterImages(CursorLoader loader, boolean excludePNG, String albumId) {
        String[] imageType = {};
        String selection = "";

        if (!excludePNG) {
            if (albumId != null && !albumId.isEmpty()) {
                // The parentheses keep the bucket test applied to every MIME alternative, because
                // AND binds tighter than OR in SQL.
                selection = MediaStore.Images.ImageColumns.BUCKET_ID + " = ? AND (" + MediaStore.Images.ImageColumns.MIME_TYPE + " = ? OR " +
                        MediaStore.Images.ImageColumns.MIME_TYPE + " = ? OR " +
                        MediaStore.Images.ImageColumns.MIME_TYPE + " = ? )";

                imageType = new String[]{albumId, "image/jpeg", "image/jpg", "image/png"};
            }
            else {
                // Without a bucket test the whole clause is a single OR chain, so no parentheses
                // are needed.
                selection =
                        MediaStore.Images.ImageColumns.MIME_TYPE + " = ? OR " +
                                MediaStore.Images.ImageColumns.MIME_TYPE + " = ? OR " +
                                MediaStore.Images.ImageColumns.MIME_TYPE + " = ? ";

                imageType = new String[]{"image/jpeg", "image/jpg", "image/png"};
            }

        } else {
            if (albumId != null && !albumId.isEmpty()) {
                selection = MediaStore.Images.ImageColumns.BUCKET_ID + " = ? AND (" + MediaStore.Images.ImageColumns.MIME_TYPE + " = ? OR " +
                        MediaStore.Images.ImageColumns.MIME_TYPE + " = ? )";
                imageType = new String[]{albumId, "image/jpeg", "image/jpg"};
            } else {
                selection =
                        MediaStore.Images.ImageColumns.MIME_TYPE + " = ? OR " +
                                MediaStore.Images.ImageColumns.MIME_TYPE + " = ? ";
                imageType = new String[]{"image/jpeg", "image/jpg"};
            }
        }

        // Arguments are bound in order, so imageType lists the bucket id first whenever the
        // selection starts with the BUCKET_ID test.
        loader.setSelection(selection);
        loader.setSelectionArgs(imageType);
        try {
            // Removes any literal AND() from the stored selection. If reading or setting it
            // throws, the exception is printed and the selection set above stays.
            String selectionRes = loader.getSelection();
            if (!TextUtils.isEmpty(selectionRes) && selectionRes.contains("AND()")) {
                selection = selectionRes.replace("AND()", "");
                loader.setSelection(selection);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sorts data in place, newest first, and groups it by the day title from
     * getFormattedDateOnLocal, writing dateTitle and handleTitle onto each photo. It then sends
     * the photos to the receiver group by group. Empty data does nothing.
     */
    private void popupPhotoBaseOnDate(ArrayList<Photo> data, Album album) {
        HashMap<String, ArrayList<Photo>> stringArrayListHashMap    = new HashMap<String, ArrayList<Photo>>();
        ArrayList<String> orderedKeys                               = new ArrayList<String>();

        if ( data.size() > 0 ) {
            Collections.sort(data, new Comparator<Photo>() {
                @Override
                public int compare(Photo lhs, Photo rhs) {
                    // Sorts descending by timestamp, so 100, 300, 200 become 300, 200, 100. Equal
                    // timestamps compare as 0 and keep their relative order, because
                    // Collections.sort is stable.
                    if ( lhs.timestamp > rhs.timestamp ) {
                        return -1;
                    } else if ( lhs.timestamp == rhs.timestamp ) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });


            for (int i=0; i<data.size(); i++) {
                Photo currentPhoto = data.get(i);
                Date date         = new Date(currentPhoto.timestamp);
                HashMap<String, String> hashMap     = getFormattedDateOnLocal(date);
                currentPhoto.dateTitle       = hashMap.get(DATETITLE);
                currentPhoto.handleTitle     = hashMap.get(HANDLETITLE);
                // Within one day, a photo whose id matches an earlier one, ignoring case, is left
                // out, so a path listed twice is sent once.
                if ( stringArrayListHashMap.containsKey(currentPhoto.dateTitle) ) {
                    ArrayList<Photo> arrayList = stringArrayListHashMap.get(currentPhoto.dateTitle);
                    boolean bAlreadyExit = false;
                    for ( int j=0; j<arrayList.size(); j++ ) {
                        Photo tmpPhoto = arrayList.get(j);
                        if ( tmpPhoto.id.equalsIgnoreCase(currentPhoto.id) ) {
                            bAlreadyExit = true;
                            break;
                        }
                    }
                    if ( bAlreadyExit == false ) {
                        stringArrayListHashMap.get(currentPhoto.dateTitle).add(currentPhoto);
                    }
                } else {
                    ArrayList<Photo> arrayList = new ArrayList<Photo>();
                    arrayList.add(currentPhoto);
                    stringArrayListHashMap.put(currentPhoto.dateTitle, arrayList);
                    // orderedKeys records each day title once, when its first photo arrives.
                    // Because data is already sorted newest first, the groups come out newest day
                    // first.
                    orderedKeys.add(currentPhoto.dateTitle);
                }
            }

            for ( int i=0; i<orderedKeys.size(); i++ ) {
                // A header Photo is built for each day, with isDateTile set and its id and
                // dateTitle equal to the day title. Its handleTitle and timestamp are taken from
                // the day's first photo, which is its newest.
                Photo dateTitlePhoto      = new Photo();
                dateTitlePhoto.from       = Source.Local;
                dateTitlePhoto.id         = orderedKeys.get(i);
                dateTitlePhoto.isDateTile = true;
                dateTitlePhoto.dateTitle  = orderedKeys.get(i);
                dateTitlePhoto.handleTitle  = stringArrayListHashMap.get(orderedKeys.get(i)).get(0).handleTitle;
                dateTitlePhoto.timestamp  = stringArrayListHashMap.get(orderedKeys.get(i)).get(0).timestamp;
                ArrayList<Photo> photos = stringArrayListHashMap.get(orderedKeys.get(i));
                for ( Photo photo : photos ) {
                    if ( receiver != null && receiver.get() != null ) {
                        receiver.get().gotPhoto(album, photo);
                    }
                }
            }
        }

    }

    /**
     * Returns true only when the album's photos were replayed synchronously from cachedPhotos, and
     * force skips that cache. Otherwise gotPhoto(album, null) is sent, enumPhotosDirectly is
     * started and false is returned.
     */
    @Override
    public boolean enumPhotos (final Album album, boolean force) {
        boolean bHasPermission = PermissionHelper.getInstance().hasPermissions(PurpleRainApp.getLastInstance(), SelectPhotoFragmentBase.EXTERNAL_STORAGE_PERMISSIONS);

        if ( bHasPermission == false )
            return false;

        // cachedPhotos holds at most one album after onPostExecute, so a request for any other
        // album goes to a fresh load.
        if ( force == false && cachedPhotos != null && cachedPhotos.containsKey(album.id) ) {
            Iterator<String> iterator     = cachedPhotos.get(album.id).keySet().iterator();
            boolean hasPhotos             = false;
            while (iterator.hasNext()) {
                String k = iterator.next();
                Photo photo = cachedPhotos.get(album.id).get(k);
                if ( receiver != null && receiver.get() != null ) {
                    receiver.get().gotPhoto(album, photo);
                }
                hasPhotos = true;
            }
            album._hasPhotos = hasPhotos;
            // On replay, gotPhoto(album, null) follows the photos, whereas a non-cached load sends
            // it before the query and again in onPostExecute.
            if ( hasPhotos == false ) {
                if ( receiver != null && receiver.get() != null ) {
                    receiver.get().gotPhoto(null, null);
                }
            } else {
                if ( receiver != null && receiver.get() != null ) {
                    receiver.get().gotPhoto(album, null);
                }
            }

            if ( receiver != null && receiver.get() != null ) {
                receiver.get().finishGotAlbum(album);
            }

            return true;
        }

        if ( receiver != null && receiver.get() != null ) {
            receiver.get().gotPhoto(album, null);
        }

        enumPhotosDirectly(album);
        return false;
    }


    /**
     * Queries one album's images, filtered by album.id and ordered newest DATE_MODIFIED first. It
     * attaches a MyLoadCompleteListener so the parsing happens in MyTask. The receiver gets
     * finishGotAlbum(null) before the query starts, and every later result arrives only through
     * callbacks.
     */
    public void enumPhotosDirectly(final Album album) {
        try {
            boolean bHasPermission = PermissionHelper.getInstance().hasPermissions(PurpleRainApp.getLastInstance(), SelectPhotoFragmentBase.EXTERNAL_STORAGE_PERMISSIONS);

            if ( bHasPermission == false )
                return;

            CursorLoader loader = new CursorLoader(PurpleRainApp.getLastInstance());
            loader.setUri(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // WIDTH, HEIGHT and ORIENTATION are requested here so that MyTask can fall back on
            // them when EXIF gives no size.
            loader.setProjection(new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.SIZE,
                    "0=0"
            });

            filterImages(loader, noPNG, album.id);
            loader.setSortOrder(MediaStore.Images.Media.DATE_MODIFIED + " DESC");

            if ( receiver != null && receiver.get() != null ) {
                receiver.get().finishGotAlbum(null);
            }

            loader.registerListener(1, this.new MyLoadCompleteListener(album));
            loader.startLoading();
        } catch (Exception e) {
            ErrorLog.sendExceptionToGA(e, "LocalGalleryProvider(enumPhotosDirectly):");
        }
    }

    /**
     * Reads width, height and orientation from the file's EXIF tags, writes them into oPhoto as a
     * side effect and returns the rectangle it used. Missing size tags read as 0, which gives an
     * empty rectangle and lets MyTask fall back to MediaStore. If opening the file throws, null is
     * returned and oPhoto is not changed.
     */
    private Rect getRectExif (Photo oPhoto, String path) {
        Rect rect = null;
        try {
            File ff = new File(path);
            ExifInterface exifInterface = new ExifInterface(ff.getPath());
            int w = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            int h = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // 6 and 8 are ExifInterface.ORIENTATION_ROTATE_90 and ORIENTATION_ROTATE_270, so width
            // and height are swapped: an EXIF size of 4000x3000 with orientation 6 gives width
            // 3000 and height 4000. The raw orientation is stored in tag_orientation either way.
            if (orientation == 6 || orientation == 8) {
                rect    = new Rect(0, 0, h, w);
            } else {
                rect    = new Rect(0, 0, w, h);
            }
            oPhoto.width = rect.width();
            oPhoto.height = rect.height();
            oPhoto.tag_orientation = orientation;
        } catch (Exception exie) {}

        return rect;
    }


    /**
     * Returns two strings under DATETITLE and HANDLETITLE. The EEEE, MMMM d, yyyy output splits on
     * commas into weekday, month with day, and year. dateTitle is the weekday, a comma and the
     * chosen DateFormat's text. handleTitle is the middle part with the day number's first
     * occurrence removed, followed by the year part: Weekday, Month 9, Year gives " Month  Year".
     */
    public static HashMap<String, String> getFormattedDateOnLocal(Date date) {
        HashMap<String, String> hashMap      = new HashMap<String, String>();
        DateFormat df;
        SimpleDateFormat titleDateFormat;
        titleDateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault());
        // Each listed region pairs a LONG DateFormat with the title pattern, both in that region's
        // locale. Any region not listed falls to the last branch, which uses the default locale
        // with MEDIUM style.
        if ( AppResources.isUS() ) {
            df = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);
            titleDateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US);
        } else if ( AppResources.isUK() ) {
            df = DateFormat.getDateInstance(DateFormat.LONG,Locale.UK);
            titleDateFormat         = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.UK);
        } else if ( AppResources.isDE() ) {
            df = DateFormat.getDateInstance(DateFormat.LONG,Locale.GERMANY);
            titleDateFormat         = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.GERMANY);
        } else if ( AppResources.isIT() ) {
            df = DateFormat.getDateInstance(DateFormat.LONG,Locale.ITALY);
            titleDateFormat         = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.ITALY);
        } else if ( AppResources.isCA() ) {
            df = DateFormat.getDateInstance(DateFormat.LONG,Locale.CANADA);
            titleDateFormat         = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.CANADA);
        } else if ( AppResources.isES() ) {
            df = DateFormat.getDateInstance(DateFormat.LONG, AppResources.localeEs);
            titleDateFormat         = new SimpleDateFormat("EEEE, MMMM d, yyyy", AppResources.localeEs);
        } else if ( AppResources.isIE() || AppResources.isBE() || AppResources.isFI() || AppResources.isNL() ) {
            df = DateFormat.getDateInstance(DateFormat.LONG, AppResources.localeOther);
            titleDateFormat         = new SimpleDateFormat("EEEE, MMMM d, yyyy", AppResources.localeOther);
        } else if ( AppResources.isFR() ) {
            // The French branch builds dateTitle from the weekday with its first letter
            // uppercased, a space and the long French date, with no comma, and returns early.
            DateFormat frenchDateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.FRANCE);
            SimpleDateFormat tmpTitleDateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.FRANCE);
            String day1StringLetter = tmpTitleDateFormat.format(date).split(",")[0];
            day1StringLetter = String.valueOf(day1StringLetter.charAt(0)).toUpperCase() + day1StringLetter.substring(1, day1StringLetter.length());
            String frenchStyleTitle = frenchDateFormat.format(date);
            String tmpHandTitle = tmpTitleDateFormat.format(date);
            String dateTitle = day1StringLetter + " " + frenchStyleTitle;
            // handleTitle is built the same way as in the shared path below.
            String handleTitle = tmpHandTitle.split(",")[1].replaceFirst(String.valueOf(date.getDate()), "") + tmpHandTitle.split(",")[2];

            hashMap.put(DATETITLE, dateTitle);
            hashMap.put(HANDLETITLE, handleTitle);
            return  hashMap;
        } else {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        }
        String dataStandard  = df.format(date);
        String tmpHandleTitle    = titleDateFormat.format(date);

        String dateTitle = tmpHandleTitle.split(",")[0] + ", " + dataStandard;
        // replaceFirst uses the day number as a pattern and removes only its first match. Day 9 in
        // the middle part " Month 9" therefore leaves " Month ", which is then joined to the year
        // part.
        String handleTitle = tmpHandleTitle.split(",")[1].replaceFirst(String.valueOf(date.getDate()), "") + tmpHandleTitle.split(",")[2];

        hashMap.put(DATETITLE, dateTitle);
        hashMap.put(HANDLETITLE, handleTitle);

        return hashMap;
    }

    /**
     * Map keys under which getFormattedDateOnLocal returns its two strings and from which
     * popupPhotoBaseOnDate reads them back.
     */
    public static final String DATETITLE = "dateTitle";
    public static final String HANDLETITLE = "handleTitle";
}
