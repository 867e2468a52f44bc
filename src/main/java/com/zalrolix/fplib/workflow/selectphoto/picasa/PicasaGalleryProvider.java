/*
 * Lists albums and photos from the Google Photos Library REST API for a photo picker, handing each
 * item to the receiver as it arrives and caching what it finds. enumAlbums and enumPhotos replay
 * cached data and return true, or cancel the previous task of the same kind, start a new
 * background task and return false. The tasks page through the API on a worker thread and send
 * each item, or a null end marker, through progress updates on the UI thread; their onPostExecute
 * then calls finishGotAlbum. The album map, the per-album photo cache, loginRetryCount and
 * loadFailed are shared by all tasks, and clearCache empties both caches whenever an invalid token
 * is detected.
 */
package com.zalrolix.fplib.workflow.selectphoto.picasa;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.network.NetworkClient;
import com.zalrolix.fplib.tools.ExceptionUtils;
import com.zalrolix.fplib.tools.FeatureFlags;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicasaGalleryProvider extends GoogleGalleryProvider {
    private static final String TAG = "a";
    private AsyncTask albumListTask;
    private AsyncTask photoListTask;

    /**
     * Albums keyed by id in the order they were found, with the synthesized default album first,
     * so a cached replay keeps the listing order; replaced as a whole at the end of a listing that
     * reaches completion.
     */
    private LinkedHashMap<String, Album> albums;
    /**
     * Maps an album id to that album's photos keyed by photo id. It is written on the worker
     * thread while holding the provider's monitor, and gets an entry only for a fetch that
     * produced at least one photo.
     */
    private HashMap<String, LinkedHashMap<String, Photo>> photoCache;
    /**
     * Replays a large cached album in the background; kept so that a newer replay can cancel it.
     */
    private AsyncTask photoPublishTask;

    public PicasaGalleryProvider(final SelectPhotoFragment selectPhotoFragment) {
        super(selectPhotoFragment);
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        // Enumeration without receiver notifications is not supported, so this reports false.
        return false;
    }

    @Override
    public boolean enumAlbums() {
        // Serve the cached album list if present
        if(albums != null && albums.size() > 0) {
            // Each cached album goes to the receiver, and finishGotAlbum with a freshly built root
            // album then marks the end; true tells the caller that the results were delivered
            // synchronously.
            final Iterator<String> albumIds = albums.keySet().iterator();
            while(albumIds.hasNext()) {
                final Album album = albums.get(albumIds.next());
                if(isReceiverExist())
                    receiver.get().gotAlbum(album);
            }
            if(isReceiverExist())
                receiver.get().finishGotAlbum(getRootAlbum());

            return true;
        } else {
            // Cancel previous task
            if (albumListTask != null)
                albumListTask.cancel(true);

            // Start new task to find albums
            albumListTask = new AlbumListTask();
            // False tells the caller that albums will arrive asynchronously through the task's
            // progress updates.
            TaskExecutor.execute(albumListTask, new Void[]{null});
            return false;
        }
    }

    @Override
    public Album getRootAlbum() {
        // A new Album carrying only the fixed id is built on each call; nothing else is set on it.
        Album rootAlbum = new Album();
        rootAlbum.id = "pacasa_root";
        return rootAlbum;
    }

    @Override
    public boolean enumPhotos(final Album album, final boolean forceRefresh) {
        // The root album has no photos of its own, so asking for its photos lists the albums
        // instead and reports false.
        if(isRootAlbum(album)) {
            enumAlbums();
            return false;
        }

        if(!forceRefresh) {
            // The cache is used only when no refresh is forced and this album already has an
            // entry.
            if(photoCache != null && photoCache.containsKey(album.id)) {
                LinkedHashMap<String, Photo> photos = photoCache.get(album.id);
                // More than 1000 cached photos are replayed from a background PhotoLoadTask that
                // pauses periodically, instead of in one loop on the calling thread; for example
                // 1001 photos go through the task, while 1000 are delivered inline.
                if(photos.size() > 1000) {
                    if(photoPublishTask != null)
                        photoPublishTask.cancel(true);
                    photoPublishTask = new PhotoLoadTask(album);
                    TaskExecutor.execute(photoPublishTask, new LinkedHashMap[]{photos});
                    return false;
                } else {
                    final Iterator<String> photIds = photos.keySet().iterator();
                    while(photIds.hasNext()) {
                        final Photo photo = photos.get(photIds.next());
                        if(isReceiverExist())
                            receiver.get().gotPhoto(album, photo);
                    }
                    if(isReceiverExist())
                        receiver.get().finishGotAlbum(album);
                }

                // True is returned for both cache paths, although in the large-album path the
                // photos arrive later.
                return true;
            }
        }

        // The grid is refreshed before fetching; a forced refresh bypasses the cache without
        // clearing it, and only a fetch that yields photos replaces the entry.
        if(isReceiverExist())
            receiver.get().refreshGrid();
        // Cancel previous task
        if (photoListTask != null)
            photoListTask.cancel(true);

        // Start new task to find photos of album
        photoListTask = new AlbumPhotosTask(album);
        TaskExecutor.execute(photoListTask, new Void[]{null});
        return false;
    }


    //inner class
    private class AlbumListTask extends AsyncTask<Void, Album, ArrayList<Album>> {
        /**
         * fetchAlbums returns null on every path, so onPostExecute always receives null; the
         * albums themselves travel through publishProgress and the albums field.
         */
        @Override
        protected ArrayList<Album> doInBackground(Void... param) {
            return fetchAlbums(param);
        }

        @Override
        protected void onProgressUpdate(Album... values) {
            deliverAlbum(values);
        }

        @Override
        protected void onPostExecute(ArrayList<Album> albums) {
            finishAlbums(albums);
        }

        protected ArrayList<Album> fetchAlbums(Void... param) {
            LinkedHashMap<String, Album> albumList = new LinkedHashMap<>();
            String userId = GoogleAPIProvider.getInstance().getUserId();
            if (userId == null) {
                // A null varargs array reaches deliverAlbum as null, which sends gotAlbum(null) to
                // the receiver.
                publishProgress(null);
                return null;
            }

            // The default album has a fixed id that fetchPhotoPage turns into an empty albumId, so
            // its photo search is not limited to one album; its count starts at a fixed 100.
            Album defaultAlbum = new Album();
            defaultAlbum.id = "Picasa-Default-AlbumId-ByRandom";
            defaultAlbum.count = 100;
            defaultAlbum.name = FPLibManager.getInstance().getContext().getString(AppResources.StringKeys.defaultAlbumName);
            defaultAlbum.from = Source.Picasa;

            // The cover comes from the "picture" feature flag and falls back to the bundled
            // drawable, which is also used when the flag yields an empty string.
            String albumThumbUrl = FeatureFlags.instance().getString("picture",
                    "drawable://" + AppResources.DrawableKeys.defaultAlbumCover);

            if (TextUtils.isEmpty(albumThumbUrl))
                albumThumbUrl = "drawable://" + AppResources.DrawableKeys.defaultAlbumCover;

            defaultAlbum.thumbPath = albumThumbUrl;
            defaultAlbum.path = albumThumbUrl;

            // Emit the default album first.
            publishProgress(defaultAlbum);

            // Because the default album is added first, the map holds at least one entry from here
            // on, and a size of 1 means the API added no albums.
            albumList.put(defaultAlbum.id, defaultAlbum);

            // An empty token requests the first page.
            String nextPageToken =  "";
            {
                if (!GoogleAPIProvider.getInstance().isTokenValid()) {
                    // loginRetryCount belongs to the provider, so it spans tasks. The first failed
                    // refresh prompts a relogin. The next invalid token gives up, sets loadFailed
                    // and resets the counter to 0. The counter is also reset to 0 when a listing
                    // completes.
                    if (loginRetryCount >= 1) {
                        loadFailed = true;
                        loginRetryCount = 0;
                        return null;
                    }

                    // Both caches are emptied before the refresh, so a later enumAlbums finds no
                    // cached albums and starts a new listing.
                    clearCache();

                    boolean bRet = GoogleAPIProvider.getInstance().refreshToken();
                    if (!bRet) {
                        loginRetryCount++;

                        // The relogin request is posted through FPLibManager rather than made here
                        // on the worker thread.
                        FPLibManager.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                GoogleAPIProvider.resetLoginStatus();
                                if (isReceiverExist())
                                    receiver.get().relogin();
                            }
                        });

                        return null;
                    }
                }
                // Only the first page is fetched here; the remaining pages are fetched by the loop
                // below.
                nextPageToken = fetchAlbumPage(albumList, nextPageToken);
            }
            // Only the default album was found: refresh the token and try once more
            if(albumList.size() == 1) {
                // This counter is shared with the invalid-token check above. If an earlier refresh
                // already failed (counter at 1) and this listing again finds only the default
                // album, the provider gives up, sets loadFailed and resets the counter to 0.
                if (loginRetryCount >= 1) {
                    loadFailed = true;
                    loginRetryCount = 0;
                    return null;
                }

                // A successful refresh leaves the counter unchanged and refetches from the first
                // page.
                boolean bRet = GoogleAPIProvider.getInstance().refreshToken();
                if (!bRet) {
                    loginRetryCount++;

                    FPLibManager.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            GoogleAPIProvider.resetLoginStatus();
                            if (isReceiverExist())
                                receiver.get().relogin();
                        }
                    });
                    return null;
                }
                // The token from the first attempt is discarded, and paging restarts with an empty
                // token.
                nextPageToken = fetchAlbumPage(albumList, "");
            }
            // Paging stops when a page returns an empty token, which marks the last page, or null,
            // which marks a failed request or a response with no albums array.
            while (!TextUtils.isEmpty(nextPageToken)) {
                nextPageToken = fetchAlbumPage(albumList, nextPageToken);
            }
            if(albumList.size() <= 0) {
                loadFailed = true;
                return null;
            }

            // gotAlbum(null) marks the end of the album stream before onPostExecute calls
            // finishGotAlbum.
            publishProgress(null);
            // The cache is replaced, and the retry counter reset, only after every page has been
            // read.
            albums = albumList;
            loginRetryCount = 0;

            return null;
        }

        /**
         * Each publishProgress call carries one album or a null array, so only index 0 is read.
         */
        protected void deliverAlbum(Album... albums) {
            if (albums == null) {
                if(isReceiverExist())
                    receiver.get().gotAlbum(null);
            }
            else {
                if(isReceiverExist())
                    receiver.get().gotAlbum(albums[0]);
            }
        }

        protected void finishAlbums(ArrayList<Album> albums) {
            super.onPostExecute(albums);
            if(isReceiverExist()) {
                // This runs on success and on each early return, unless the task was cancelled, so
                // the receiver always gets an end signal from a listing that ran to completion.
                receiver.get().finishGotAlbum(getRootAlbum());
            }
        }

        /**
         * Builds a GET URL with the user token, a page size of 50 and a field mask, and appends
         * pageToken when one is given. It returns the next token, an empty string on the last
         * page, or null when the request fails or the response has no albums array.
         */
        private String fetchAlbumPage(LinkedHashMap<String, Album> albumList, String nextPageToken) {
            JSONObject json = null;
            try {
                String url = TextUtils.concat("https://content-photoslibrary.googleapis.com/v1/albums?access_token=",
                        GoogleAPIProvider.getInstance().getUserToken(), "&pageSize=50").toString();
                url = TextUtils.concat(url, "&fields=albums(coverPhotoBaseUrl,id,mediaItemsCount,title),nextPageToken").toString();
                if (!TextUtils.isEmpty(nextPageToken))
                    url = TextUtils.concat(url, "&pageToken=", nextPageToken).toString();
                json = NetworkClient.get(url);
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("getAlbums", ExceptionUtils.getExceptionLocationInfo(e));
            }
            if (json == null) {
                logMessage("getAlbums", "json==null!");
                return null;
            }

            try {
                JSONArray albumArray = json.optJSONArray("albums");
                // optString yields "" when nextPageToken is absent, which ends the paging loop.
                nextPageToken = json.optString("nextPageToken");
                if (albumArray == null)
                    return null;

                for (int i = 0; i < albumArray.length(); i++) {
                    try {
                        JSONObject albumObj = albumArray.getJSONObject(i);

                        // Gather album attributes
                        String id = albumObj.getString("id");
                        // An id that is already in the map adds no new entry and only raises that
                        // album's count by 1, for example from 12 to 13.
                        Album album = albumList.get(id);
                        if (album == null) {
                            album = new Album();
                            album.from = Source.Picasa;
                            album.id = id;
                            String title = albumObj.getString("title");
                            // An album titled "Auto Backup", in any letter case, is shown under
                            // the default album name and flagged.
                            if(!TextUtils.isEmpty(title) && title.equalsIgnoreCase("Auto Backup")) {
                                title = FPLibManager.getInstance().getContext().getString(AppResources.StringKeys.defaultAlbumName);
                                album.isAutoBackupOfGoogle = true;
                            }
                            album.name = title;
                            // isNull is true both for a missing key and for a JSON null, and both
                            // give a count of 0.
                            if (albumObj.isNull("mediaItemsCount")) {
                                album.count = 0;
                            } else {
                                album.count = albumObj.getInt("mediaItemsCount");
                            }
                            // The cover baseUrl is used unsized for both the thumbnail and the
                            // path.
                            album.thumbPath = album.path = albumObj.getString("coverPhotoBaseUrl");
                            // The album is published to the UI and stored before the next item is
                            // parsed.
                            publishProgress(album);
                            albumList.put(id, album);
                        }
                        else
                        {
                            album.count = album.count + 1;
                        }
                    } catch (Exception e) {
                        // A malformed item is logged and skipped; the rest of the page is still
                        // processed.
                        ScreenLog.error(TAG, e.getMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("getAlbums", ExceptionUtils.getExceptionLocationInfo(e));
            }
            return nextPageToken;
        }
    }

    private class AlbumPhotosTask extends AsyncTask<Void, Photo, ArrayList<Photo>> {
        private Album album;

        public AlbumPhotosTask(Album album) {
            this.album = album;
        }

        @Override
        protected ArrayList<Photo> doInBackground(Void... param) {
            // Returns the collected photos, which may be empty, or null when the user, the album
            // or the token refresh is missing.
            return fetchPhotos(param);
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            deliverPhoto(values);
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> albumPhotos) {
            finishLoading(albumPhotos);
        }

        //inner methods
        protected ArrayList<Photo> fetchPhotos(Void... param) {
            String userId = GoogleAPIProvider.getInstance().getUserId();
            if (userId == null) {
                // gotPhoto(album, null) tells the receiver that no photos will come.
                publishProgress(null);
                return null;
            }

            if (album == null) {
                publishProgress(null);
                return null;
            }

            String albumId = album.id;
            ArrayList<Photo> photos = new ArrayList<>();
            String nextToken = "";
            // Unlike the album listing, this keeps no retry counter: a failed refresh posts a
            // relogin and returns null, and both branches fetch the first page the same way.
            if (!GoogleAPIProvider.getInstance().isTokenValid()) {
                clearCache();
                boolean bRet = GoogleAPIProvider.getInstance().refreshToken();
                if (!bRet) {
                    FPLibManager.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            GoogleAPIProvider.resetLoginStatus();
                            if (isReceiverExist())
                                receiver.get().relogin();
                        }
                    });

                    return null;
                }

                nextToken = fetchPhotoPage(photos, nextToken, album);
            } else {
                nextToken = fetchPhotoPage(photos, nextToken, album);
            }
            while (!TextUtils.isEmpty(nextToken)) {
                nextToken = fetchPhotoPage(photos, nextToken, album);
            }

            // An empty result writes nothing, so after a forced refresh the earlier cache entry
            // stays in place.
            if (photos.size() > 0) {
                // The cache map is created lazily while holding the provider's monitor, the same
                // lock used for the write below.
                synchronized (PicasaGalleryProvider.this) {
                    if (photoCache == null)
                        photoCache = new HashMap<>();
                }

                LinkedHashMap<String, Photo> photoList = new LinkedHashMap<>();
                // A repeated photo id keeps its first position in the map but takes the later
                // Photo as its value.
                for (int i1 = 0; i1 < photos.size(); i1++)
                    photoList.put(photos.get(i1).id, photos.get(i1));

                if (photos.size() > 0)
                    album._hasPhotos = true;
                synchronized (PicasaGalleryProvider.this) {
                    photoCache.put(album.id, photoList);
                }
            }
            return photos;
        }

        protected void deliverPhoto(Photo... photos) {
            if (photos == null) {
                if(isReceiverExist())
                    receiver.get().gotPhoto(album, null);
            }
            else {
                if(isReceiverExist())
                    receiver.get().gotPhoto(album, photos[0]);
            }
        }

        protected void finishLoading(ArrayList<Photo> albumPhotos) {
            super.onPostExecute(albumPhotos);
            if(isReceiverExist()) {
                receiver.get().finishGotAlbum(album);
            }
        }

        //add photos during page increasing.
        private String fetchPhotoPage(ArrayList<Photo> photos, String nextPageToken, Album album)
        {
            // Searches the album's media items, 100 per page, with a field mask and returns the
            // next page token, an empty string after the last page, or null when the request
            // fails. Each accepted image is appended to photos and published right away.
            if (photos == null || album == null)
                return null;

            JSONObject json = null;
            try {
                // Only the access token goes into the URI; the page token, album id, page size and
                // fields go to NetworkClient.ask as a map.
                String body = "access_token=" + GoogleAPIProvider.getInstance().getUserToken();
                String uri = TextUtils.concat("https://photoslibrary.googleapis.com/v1/mediaItems:search?", body).toString();
                HashMap<String, String> params = new HashMap<>(2);
                // The first call sends an empty pageToken.
                params.put("pageToken", nextPageToken);
                String albumId = album.id;
                // The synthesized default album maps to an empty albumId, so the search is not
                // limited to one album.
                if(TextUtils.equals(albumId, "Picasa-Default-AlbumId-ByRandom"))
                    albumId = "";

                params.put("albumId", albumId);
                params.put("pageSize", String.valueOf(100));

                params.put("fields", "mediaItems(baseUrl,id,filename,mediaMetadata(creationTime,height,width),mimeType),nextPageToken");
                json = NetworkClient.ask(uri, params);
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("getPhotos", ExceptionUtils.getExceptionLocationInfo(e));
            }
            // A failed request sends gotPhoto(album, null) and ends the paging loop by returning
            // null.
            if (json == null) {
                publishProgress(null);
                logMessage("getPhotos", "json==null!");
                return null;
            }

            JSONArray jsonImages = null;
            try {
                jsonImages = json.optJSONArray("mediaItems");
                nextPageToken = json.optString("nextPageToken");
            } catch (Exception e) {
                publishProgress(null);
                logMessage("getPhotos", ExceptionUtils.getExceptionLocationInfo(e));
            }

            try {
                // A page without mediaItems still returns its token, so paging goes on.
                if (jsonImages == null)
                    return nextPageToken;

                for (int i = 0; i < jsonImages.length(); i++) {
                    try {
                        JSONObject jsonPhoto = jsonImages.getJSONObject(i);

                        // An item with no mimeType lowers the count even for the default album,
                        // unlike the other skips below.
                        if (jsonPhoto.isNull("mimeType")) {
                            album.count = album.count - 1;
                            continue;
                        }

                        String id = jsonPhoto.getString("id");

                        String mimeType = jsonPhoto.getString("mimeType");
                        // Non-image items are skipped; the count is lowered except for the default
                        // album, which keeps its fixed 100.
                        if (!mimeType.contains("image")) {
                            logMessage("getPhotos", "mimeType = image : " + mimeType);
                            if(!TextUtils.equals(album.id, "Picasa-Default-AlbumId-ByRandom"))
                                album.count = album.count - 1;
                            continue;
                        }

                        // PNGs are dropped when isNoPNG is set; otherwise only png, jpeg, jpg,
                        // heic and heif pass.
                        if(isNoPNG() && mimeType.equalsIgnoreCase("image/png")) {
                            logMessage("getPhotos", "mimeType = image/png : " + mimeType);
                            if(!TextUtils.equals(album.id, "Picasa-Default-AlbumId-ByRandom"))
                                album.count = album.count - 1;
                            continue;
                        } else if(!mimeType.equalsIgnoreCase("image/png") && !mimeType.equalsIgnoreCase("image/jpeg")
                                && !mimeType.equalsIgnoreCase("image/jpg") && !mimeType.equalsIgnoreCase("image/heic")
                                && !mimeType.equalsIgnoreCase("image/heif")) {
                            logMessage("getPhotos", "mimeType != image/png && image/jpeg : " + mimeType);
                            if(!TextUtils.equals(album.id, "Picasa-Default-AlbumId-ByRandom"))
                                album.count = album.count - 1;
                            continue;
                        }

                        JSONObject mediaMetadata = jsonPhoto.getJSONObject("mediaMetadata");

                        Photo photo = new Photo();
                        photo.from = Source.Picasa;
                        photo.id = id;
                        photo.name = jsonPhoto.getString("filename");
                        photo.height = mediaMetadata.getInt("height");
                        photo.width = mediaMetadata.getInt("width");
                        // The full-size path asks for the original dimensions, for example baseUrl
                        // + "=w4032-h3024" for a 4032×3024 photo.
                        photo.path = TextUtils.concat(jsonPhoto.getString("baseUrl"), "=w", Integer.toString(photo.width), "-", "h", Integer.toString(photo.height)).toString();

                        // Skip photos whose path ends with a HEIC extension
                        if(photo.path.endsWith(".heic") || photo.path.endsWith(".HEIC")) {
                            logMessage("getPhotos", "mimeType = image/heic : " + photo.path);
                            if(!TextUtils.equals(album.id, "Picasa-Default-AlbumId-ByRandom"))
                                album.count = album.count - 1;
                            continue;
                        }

                        // The thumbnail fits within 256×256 and the low-resolution copy within
                        // 800×800.
                        photo.thumbPath = TextUtils.concat(jsonPhoto.getString("baseUrl"), "=w256-h256").toString();
                        photo.lowResPath = TextUtils.concat(jsonPhoto.getString("baseUrl"), "=w800-h800").toString();

                        String creationTime = mediaMetadata.getString("creationTime");
                        if (!TextUtils.isEmpty(creationTime)) {
                            // The timestamp is parsed as UTC with a literal Z, giving epoch
                            // milliseconds. A ParseException is not caught by the JSONException
                            // handler below, so it falls through to the outer handler and skips
                            // the rest of this page.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            creationTime = sdf.parse(creationTime).getTime() + "";
                            photo.timestamp = Long.parseLong(creationTime);
                        }

                        //add Photo into Photos in below
                        photos.add(photo);
                        // The photo is added to the list before it is published, so both the cache
                        // and the receiver see it.
                        publishProgress(photo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        logMessage("getPhotos", ExceptionUtils.getExceptionLocationInfo(e));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("getPhotos", ExceptionUtils.getExceptionLocationInfo(e));
            }

            return nextPageToken;
        }
    }

    /**
     * Replays an already cached photo map to the receiver in the background, for albums too large
     * to deliver inline.
     */
    private class PhotoLoadTask extends AsyncTask<LinkedHashMap<String, Photo>, Photo, Void> {
        private Album album;

        public PhotoLoadTask(Album album) {
            this.album = album;
        }

        @Override
        protected Void doInBackground(LinkedHashMap<String, Photo>... photoIds) {
            return publishPhotos(photoIds);
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            deliverPhoto(values);
        }

        @Override
        protected void onPostExecute(Void photos) {
            finishLoading(photos);
        }

        //inner methods
        protected Void publishPhotos(LinkedHashMap<String, Photo>... photoIds) {
            // Only the first map passed to execute is used.
            final LinkedHashMap<String, Photo> photos = photoIds[0];
            final Iterator<String> photIds = photos.keySet().iterator();
            long count = 0;

            while (photIds.hasNext()) {
                final Photo photo = photos.get(photIds.next());
                count++;
                // Pause briefly after every 50 photos
                if(count%50 == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                publishProgress(photo);
            }
            return null;
        }

        protected void deliverPhoto(Photo... photos) {
            if (photos == null) {
                if(isReceiverExist())
                    receiver.get().gotPhoto(album, null);
            }
            else {
                if(isReceiverExist())
                    receiver.get().gotPhoto(album, photos[0]);
            }
        }

        protected void finishLoading(Void photoList) {
            super.onPostExecute(photoList);
            if(isReceiverExist()) {
                // The end of the replay is signalled with the replayed album, as for a network
                // fetch.
                receiver.get().finishGotAlbum(album);
            }
        }
    }

    /**
     * Counts failed token refreshes across AlbumListTask runs; it is reset to 0 after a completed
     * listing or after giving up.
     */
    private int loginRetryCount = 0;
    /**
     * Set to true when an album listing gives up.
     */
    private boolean loadFailed = false;

    /**
     * The maps are cleared in place on the worker thread, so other holders of these same map
     * objects see them empty.
     */
    private void clearCache()
    {
        if (albums != null)
            albums.clear();
        if (photoCache != null)
            photoCache.clear();
    }

    // Logging hook; intentionally does nothing.
    private void logMessage(String method, String msg) {
    }
}
