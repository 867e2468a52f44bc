/*
 * Lists Google Drive folders and images as albums and photos for the photo picker, and caches them
 * per folder. enumPhotos serves a folder from the cache once it has loaded; otherwise it starts an
 * EnumPhotosTask, which queries Drive page by page on a background thread. The task fills
 * albumsById and photosByParent while holding a lock on albumsById, then publishes the child
 * albums and photos to the receiver on the UI thread. The task's Boolean result decides between
 * finishing the album, signing out to log in again, and reporting a failure. Two id lists track
 * folders in flight and folders already loaded, so the same folder is never queried twice at once.
 */
package com.zalrolix.fplib.workflow.selectphoto.gdrive;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class GoogleDrivePhotoProvider extends GoogleGalleryProvider {


    private static final String TAG = "a";
    /**
     * Fixed top-level album; its id "root" is also put into the "in parents" query when root is
     * loaded.
     */
    private Album rootAlbum = new Album();
    /**
     * Album for files shared with the user; it is queried with the sharedWithMe clause instead of
     * a parent filter, and is added to albumsById as a child of root once root loads.
     */
    private Album sharedAlbum = new Album();
    /**
     * Ids whose contents are cached; enumPhotos serves from the cache only for these. An id is
     * added on a successful load and removed when a new load starts.
     */
    private List<String> loadedAlbumIds = new ArrayList<>();
    GoogleAPIProvider.GoogleDriveService driveService = null;

    /**
     * Maps a parent folder id to its photos keyed by file id; the LinkedHashMap keeps Drive's
     * listing order and drops duplicate ids.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> photosByParent = new HashMap<>();
    /**
     * Every folder seen so far, keyed by id; this map is also the lock object for all access to
     * both caches.
     */
    private HashMap<String, Album> albumsById = new HashMap<>();

    /**
     * Ids with a task in flight; only onPreExecute and handleResult change it, and both run on the
     * UI thread.
     */
    private ArrayList<String> loadingAlbumIds = new ArrayList<>();

    /**
     * Sets up the two fixed albums; sharedAlbum's parentID is "root" so it is listed as a child of
     * root, and its name ends up as the localized string.
     */
    public GoogleDrivePhotoProvider(SelectPhotoFragment parent) {
        super(parent);

        rootAlbum.name = "root";
        rootAlbum.id = "root";


        sharedAlbum.name = "sharedWithMe";
        sharedAlbum.id = "sharedWithMe";
        sharedAlbum.path = "folder.jpg";
        sharedAlbum.thumbPath = "folder.jpg";
        sharedAlbum.name = "sharedWithMe";
        sharedAlbum.from = Source.GoogleDrive;

        sharedAlbum.parentID = "root";
        sharedAlbum.name = FPLibManager.getInstance().getContext().getString(AppResources.StringKeys.sharedWithMe);


        rootAlbum.from = Source.GoogleDrive;

        driveService = GoogleAPIProvider.getInstance().getGoogleDriveService();
    }

    /**
     * Acts only on request code 3 with a non-OK result, which is reported as loginFailed; a
     * successful login does nothing here.
     */
    public void handleLoginResult(int requestCode, int resultCode, Intent data) {
        // Google Login Activity result.
        if (requestCode == 3 && resultCode != Activity.RESULT_OK) {
            // Login failed, report error.
            if (isReceiverExist()) {
                receiver.get().loginFailed();
            }
        }
    }

    @Override
    public String getRootPath() {
        return "root";
    }

    @Override
    public Album getRootAlbum() {
        return rootAlbum;
    }

    // get album parent
    @Override
    public Album getParentAlbum(Album album) {
        if (albumsById != null && album.parentID != null) {
            Album parentAlbum = albumsById.get(album.parentID);
            if (parentAlbum != null) {
                return parentAlbum;
            }
        }
        return getRootAlbum();
    }

    @Override
    public boolean enumAlbums() {
        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    // load all photos of the correspondent album.
    @Override
    public boolean enumPhotos(Album album, boolean refresh) {
        if (receiver == null || album == null) {
            return false;
        }

        // The service is fetched again on each call, so a login completed after construction is
        // picked up.
        driveService = GoogleAPIProvider.getInstance().getGoogleDriveService();

        // This in-flight check runs before the refresh check, so a refresh request during a load
        // is dropped.
        if (loadingAlbumIds.contains(album.id)) {
            return false;
        }

        // Not cached yet or refresh requested: load the album from Drive.
        if (refresh || !loadedAlbumIds.contains(album.id)) {
            EnumPhotosTask task = new EnumPhotosTask(album);
            task.execute(album);
            return false;
        }

        // Same lock the background task holds while it writes, so the iteration does not overlap
        // those writes.
        synchronized (albumsById) {
            // Report the cached child albums of this album.
            if (albumsById != null) {
                for (String key : albumsById.keySet()) {
                    Album childAlbum = albumsById.get(key);
                    // Children are found by scanning every cached album for a parentID matching
                    // this id, ignoring case.
                    if (childAlbum != null && childAlbum.parentID != null && childAlbum.parentID.compareToIgnoreCase(album.id) == 0) {
                        if (isReceiverExist()) {
                            receiver.get().gotPhoto(album, childAlbum);
                        }
                    }
                }
            }

            // Report the cached photos of this album.
            if (photosByParent != null && photosByParent.containsKey(album.id)) {
                for (String key : photosByParent.get(album.id).keySet()) {
                    if (isReceiverExist()) {
                        receiver.get().gotPhoto(album, photosByParent.get(album.id).get(key));
                    }
                }
            }
        }

        // Report complete album event!
        if (isReceiverExist()) {
            receiver.get().finishGotAlbum(album);
        }
        return true;
    }

    @Override
    public void release() {
        super.release();
        receiver = null;
    }

    /**
     * One task per folder load; its Boolean result means true for loaded, false for log in again,
     * and null for any other failure.
     */
    private class EnumPhotosTask extends AsyncTask<Album, Photo, Boolean> {

        private Album album;

        public EnumPhotosTask(Album album) {
            this.album = album;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so a second enumPhotos for this id
            // is rejected from this point on.
            loadingAlbumIds.add(album.id);
            loadedAlbumIds.remove(album.id);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Album... params) {
            return loadAlbumContents(params);
        }

        @Override
        protected void onProgressUpdate(Photo... mediatachs) {
            reportPhoto(mediatachs);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            handleResult(aBoolean);
        }

        /**
         * Each publishProgress call passes exactly one item, so only the first element is
         * reported.
         */
        protected void reportPhoto(Photo... mediatachs) {
            if (isReceiverExist()) {
                receiver.get().gotPhoto(album, mediatachs[0]);
            }
        }

        /**
         * Builds the Drive query for this folder, pages through the results into the caches, then
         * publishes the cached children and photos.
         */
        protected Boolean loadAlbumContents(Album... albums) {
            Album album = albums[0];
            FileList result;
            Drive client;
            try {
                if (driveService == null || driveService.mService == null) {
                    return false;
                }
                client = driveService.mService;
                Drive.Files.List f = client.files().list();

                // For Shared albums.
                if (album.id.equals(sharedAlbum.id)) {
                    if (isNoPNG()) {
                        f.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg' or mimeType contains 'image/heif' or mimeType contains 'image/heic') and sharedWithMe");
                    } else {
                        f.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg' or mimeType contains 'image/png' or mimeType contains 'image/heif' or mimeType contains 'image/heic') and sharedWithMe");
                    }

                } else {
                    if (isNoPNG()) {
                        f.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg' or mimeType contains 'image/heif' or mimeType contains 'image/heic') and '" + album.id + "' in parents");
                    } else {
                        f.setQ("trashed=false and (mimeType contains 'application/vnd.google-apps.folder' or mimeType contains 'image/jpeg' or mimeType contains 'image/png' or mimeType contains 'image/heif' or mimeType contains 'image/heic') and '" + album.id + "' in parents");
                    }

                }
                // Limits each response to these fields; nextPageToken must stay in the list or
                // paging stops after the first page.
                f.setFields("kind,nextPageToken,files(kind,id,name,mimeType,parents,webViewLink,webContentLink,thumbnailLink,createdTime,md5Checksum,size,imageMediaMetadata(width,height))");

                synchronized (albumsById) {
                    // Clears this folder's photo list so a reload drops files that are gone; child
                    // folders stay in albumsById.
                    photosByParent.remove(album.id);
                }
                // Each execute returns one page; the loop ends when the response's page token is
                // null or empty.
                do {
                    result = f.execute();

                    for (File file : result.getFiles()) {

                        // Folders become Album entries in albumsById and are published only after
                        // all pages are read.
                        if (file.getMimeType().equals("application/vnd.google-apps.folder")) {
                            Album mediatach = new Album();
                            mediatach.id = file.getId();
                            mediatach.path = "folder.jpg";
                            mediatach.thumbPath = "folder.jpg";


                            mediatach.name = file.getName();
                            mediatach.from = Source.GoogleDrive;
                            List<String> parents = file.getParents();
                            String parentId = null;

                            // When root is loaded, the folder is attached to root; otherwise its
                            // first listed parent is used.
                            if (parents != null && parents.size() > 0) {
                                parentId = parents.get(0);
                                // While loading the root album, folders are
                                // attached to root instead of their first listed parent. Otherwise
                                // only the first parent counts.
                                if (album.id.equals(rootAlbum.id)) {
                                    mediatach.parentID = rootAlbum.id;
                                } else {
                                    mediatach.parentID = parentId;
                                }

                            } else {
                                // A parentless folder gets the shared album as parent only during
                                // the shared load; otherwise parentID stays null and the folder
                                // never shows up as a child.
                                if (album.id.equals(sharedAlbum.id)) {
                                    mediatach.parentID = sharedAlbum.id;
                                }
                            }

                            synchronized (albumsById) {
                                // The first entry for an id wins, so a folder keeps the parentID
                                // from its first listing.
                                if (!albumsById.containsKey(mediatach.id)) {
                                    albumsById.put(mediatach.id, mediatach);
                                }
                            }
                            continue;
                        }

                        Photo mediatach = new Photo();
                        mediatach.from = Source.GoogleDrive;
                        mediatach.id = file.getId();
                        mediatach.name = file.getName();
                        if (file.getCreatedTime() != null) {
                            mediatach.timestamp = file.getCreatedTime().getValue();
                        }
                        mediatach.checkSum = file.getMd5Checksum();
                        File.ImageMediaMetadata metaData = file.getImageMediaMetadata();
                        if (metaData != null) {
                            mediatach.width = metaData.getWidth();
                            mediatach.height = metaData.getHeight();
                        }
                        mediatach.size = String.valueOf(file.getSize());
                        mediatach.thumbPath = mediatach.lowResPath = file.getThumbnailLink();
                        // Files without a thumbnail link are skipped entirely and never cached.
                        if (TextUtils.isEmpty(mediatach.thumbPath)) {
                            continue;
                        }

                        // The download URL carries the token current at listing time.
                        mediatach.path = String.format("https://www.googleapis.com/drive/v3/files/%s?alt=media&access_token=%s", file.getId(), GoogleAPIProvider.getInstance().getUserToken());

                        ScreenLog.debug("GoogleDrive:thumb", "" + mediatach.thumbPath);
                        // The access token is left out of the log.
                        ScreenLog.debug("GoogleDrive:source", String.format("https://www.googleapis.com/drive/v3/files/%s?alt=media", file.getId()) + " ");


                        // request a larger thumbnail size for the low res image
                        if (mediatach.thumbPath != null && mediatach.thumbPath.endsWith("=s220")) {
                            int index = mediatach.thumbPath.lastIndexOf("s220");
                            mediatach.lowResPath = mediatach.thumbPath.substring(0, index) + "s640";
                        }

                        // A photo with no parents falls under root, unless the shared album is
                        // being loaded.
                        String parentId = "root";
                        List<String> parent = file.getParents();
                        if (parent != null && parent.size() > 0) {
                            parentId = parent.get(0);
                            if (album.id.equals(rootAlbum.id)) {
                                parentId = rootAlbum.id;
                            }

                        } else {
                            if (album.id.equals(sharedAlbum.id)) {
                                parentId = sharedAlbum.id;
                            }
                        }

                        synchronized (albumsById) {
                            // Gets or creates the photo map for this parent.
                            LinkedHashMap<String, Photo> photos = photosByParent.containsKey(parentId)
                                    ? photosByParent.get(parentId)
                                    : new LinkedHashMap<String, Photo>();
                            if (!photosByParent.containsKey(parentId)) {
                                photosByParent.put(parentId, photos);
                            }

                            photos.put(mediatach.id, mediatach);
                        }
                    }

                    f.setPageToken(result.getNextPageToken());

                } while (f.getPageToken() != null &&
                        f.getPageToken().length() > 0);

            } catch (UserRecoverableAuthIOException e) {

                // An auth failure or a refused token (HTTP 401) returns false, and handleResult
                // treats false as a reason to log in again. Any other failure, such as a lost
                // connection, returns null and keeps the login.
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 401) {
                    return false;
                }
                return null;
            }

            // Report the child albums of this album.
            if (albumsById != null) {
                synchronized (albumsById) {
                    if (!albumsById.containsKey(album.id)) {
                        albumsById.put(album.id, album);
                    }
                    if (album.id.equals(rootAlbum.id)) {
                        if (!albumsById.containsKey(sharedAlbum.id)) {
                            albumsById.put(sharedAlbum.id, sharedAlbum);
                        }
                    }
                }

                // publishProgress hands each child to onProgressUpdate on the UI thread; any child
                // or photo marks the task's album as having content.
                for (Album childAlbum : albumsById.values()) {
                    if (childAlbum.parentID != null && childAlbum.parentID.equals(album.id)) {
                        publishProgress(childAlbum);
                        if (!this.album._hasPhotos) {
                            this.album._hasPhotos = true;
                        }
                    }
                }
            }

            // Report the photos of this album.
            if (photosByParent != null && photosByParent.containsKey(album.id)) {
                Iterator iterator = photosByParent.get(album.id).values().iterator();
                while (iterator.hasNext()) {
                    Photo mediatach = (Photo) iterator.next();
                    publishProgress(mediatach);
                    if (!this.album._hasPhotos) {
                        this.album._hasPhotos = true;
                    }
                }
            }

            return true;
        }

        /**
         * After a 100 ms delay, signs out of Drive and then asks the receiver to log in again.
         */
        private void restartLogin() {
            FPLibManager.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (driveService != null) {
                        driveService.signout();
                    }
                    if (isReceiverExist()) {
                        receiver.get().relogin();
                    }
                }
            }, 100L);
        }

        /**
         * Always clears the loading flag, even when the receiver is gone, so a later enumPhotos
         * can retry; only a true result marks the album as loaded.
         */
        protected void handleResult(Boolean result) {

            loadingAlbumIds.remove(album.id);

            if (receiver != null) {
                if (result == null) {
                    // The load failed but the login stands: report it, and the album loads again
                    // on the next enumPhotos.
                    if (isReceiverExist()) {
                        receiver.get().loginFailed();
                    }
                } else if (!result) {
                    restartLogin();
                } else {
                    // Report that this album has loaded all photos.
                    if (isReceiverExist()) {
                        receiver.get().finishGotAlbum(album);
                    }
                    loadedAlbumIds.add(album.id);
                }
            }

            // The base onPostExecute is called last, after the result has been handled.
            super.onPostExecute(result);
        }

    }
}
