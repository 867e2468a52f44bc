/*
 * Loads the signed-in user's albums and photos from the Photos Library REST service on background
 * AsyncTasks and streams each item to the receiver as soon as it is parsed. enumAlbums and
 * enumPhotos first replay results from cachedAlbums or cachedPhotos when they can. Otherwise they
 * cancel any running task of the same kind and start EnumAlbumTask or EnumPhotosTask. Each task
 * pages through the service, feeding the nextPageToken from one response into the next request
 * until it comes back empty, then stores what it collected in the cache. Album loading refreshes
 * an invalid or empty-result token once; a failed refresh signs out and asks the receiver to log
 * in again. A null progress value marks the end of a list for the receiver.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.picasa;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.AppResources;
import com.zalrolix.fplib.network.NetworkClient;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Preference;
import com.alnoro.jallator.tools.AsyncTaskExecutor;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoFragmentBase;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.alnoro.jallator.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.alnoro.jallator.workflow.pages.selectphoto.common.GoogleGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.alnoro.jallator.workflow.pages.selectphoto.local.LocalGalleryProvider;
import com.zalrolix.fptiles.ww.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receiver reference and isNoPNG() used throughout come from the GoogleGalleryProvider
 * superclass chain, since neither is declared here.
 */
public class PicasaGalleryProvider extends GoogleGalleryProvider {

    /**
     * These keys match the field names requested in the "fields" selectors of getAlbums and
     * getPhotos, so a field dropped from those selectors reads as missing here.
     */
    private static final String KEY_ALBUMS = "albums";
    private static final String KEY_ALBUM_COVER_PATH = "coverPhotoBaseUrl";
    private static final String KEY_ALBUM_COUNT = "mediaItemsCount";
    private static final String KEY_ALBUM_NAME = "title";
    private static final String KEY_PHOTO_WIDTH = "width";
    private static final String KEY_PHOTO_HEIGHT = "height";
    private static final String KEY_PHOTO_BASE_URL = "baseUrl";
    private static final String KEY_PHOTO_FILE_NAME = "filename";
    private static final String KEY_PHOTO_MEDIA_ITEMS = "mediaItems";
    private static final String KEY_PHOTO_META_DATA = "mediaMetadata";
    private static final String KEY_PHOTO_CREATE_TIME = "creationTime";
    private static final String KEY_PHOTO_MIME_TYPE = "mimeType";
    private static final String KEY_NEXT_PAGE_TOKEN = "nextPageToken";
    private static final String KEY_ID = "id";
    /**
     * Synthetic id for the all-photos root album built in EnumAlbumTask. Photo searches send an
     * empty albumId for it, and filtered-out items never decrement its count.
     */
    private static final String DEFAULT_ALBUM_ID = "Picasa-Default-AlbumId-ByRandom";
    /**
     * Compared case-insensitively against album titles; a match is renamed to the TXT_PHOTOS
     * string and flagged isAutoBackupOfGoogle.
     */
    private static final String DEFAULT_ALBUM_NAME_AUTO_BACKUP = "Auto Backup";
    private static final String MIME_TYPE_PNG = "image/png";
    private static final String MIME_TYPE_JPEG = "image/jpeg";
    /**
     * The quoted 'Z' is a literal, so this pattern only parses timestamps with whole seconds and a
     * trailing Z.
     */
    private static final String DATE_FORMAT_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    // We cache the albums we have got so far.
    private LinkedHashMap<String, Album> cachedAlbums;
    // We also cache photos of each album we have got so far.
    private HashMap<String, LinkedHashMap<String, Photo>> cachedPhotos;

    // Set when album enumeration ends without data.
    private boolean isNoDatas = false;
    /**
     * Counts failed token refreshes during album loading; only EnumAlbumTask increments or resets
     * it.
     */
    private int retryTime = 0;

    // This is for album request task.
    private AsyncTask albumAsyncTask;
    // This is for photo request task
    private AsyncTask photoAsyncTask;

    /**
     * The fragment is handed straight to the superclass; this class keeps no reference of its own.
     */
    public PicasaGalleryProvider(SelectPhotoFragmentBase _fragment) {
        super(_fragment);
    }

    /**
     * Nothing is freed here; the caches and any task still running are left as they are.
     */
    @Override
    public void release() {
    }

    /**
     * Always null, so the finishGotAlbum call at the end of EnumAlbumTask always reports a null
     * album.
     */
    @Override
    public com.zalrolix.fplib.workflow.selectphoto.common.Album getRootAlbum() {
        return null;
    }

    /**
     * Returns true when the albums were replayed synchronously from the cache, and false when a
     * background task was started. The replay follows LinkedHashMap insertion order, so the
     * synthetic root album comes first and the rest follow in service order. The null gotAlbum and
     * finishGotAlbum(null) calls at the end mirror the end of a fresh load, so the receiver sees
     * the same sequence either way.
     */
    @Override
    public boolean enumAlbums() {
        if (cachedAlbums != null) {
            for (String key : cachedAlbums.keySet()) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotAlbum(cachedAlbums.get(key));
                }
            }
            if (receiver != null && receiver.get() != null) {
                receiver.get().gotAlbum(null);
                receiver.get().finishGotAlbum(null);
            }

            // means we have cached already, don't need to
            // get from server now.
            return true;
        }
        // cancel(true) keeps at most one album task reporting. A cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, and its publishProgress calls are no longer
        // delivered.
        if (albumAsyncTask != null) {
            albumAsyncTask.cancel(true);
        }
        albumAsyncTask = new EnumAlbumTask();
        // The single null Void is a placeholder; doInBackground ignores its parameters.
        AsyncTaskExecutor.execute(albumAsyncTask, new Void[]{null});
        return false;
    }

    /**
     * Fetches nothing and always reports that no albums were delivered.
     */
    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    /**
     * A cache hit needs _forceRefresh to be false and an entry keyed by _album.id. The cached
     * photos are replayed in their stored order, followed by a null photo and
     * finishGotAlbum(_album), and the method returns true. Any other case notifies the receiver,
     * starts EnumPhotosTask and returns false. Albums whose load produced no photos are never
     * cached, so they are fetched again on every call.
     */
    @Override
    public boolean enumPhotos(com.zalrolix.fplib.workflow.selectphoto.common.Album _album, boolean _forceRefresh) {
        if (!_forceRefresh && cachedPhotos != null && cachedPhotos.containsKey(_album.id)) {
            // We have cache already.
            ArrayList<Photo> photos = new ArrayList<Photo>();
            for (String key : cachedPhotos.get(_album.id).keySet()) {
                Photo photo = cachedPhotos.get(_album.id).get(key);
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(_album, photo);
                }
            }
            if (receiver != null && receiver.get() != null) {
                receiver.get().gotPhoto(_album, null);
                receiver.get().finishGotAlbum(_album);
            }

            // Because we have got the photo from the cache. Furthermore, the return is always true.
            // Thus, the upper caller that calls this function knows we have got photos from cache.
            return true;
        } else {
            // Before a network load, the receiver gets refreshGrid and a finishGotAlbum(null),
            // never the album itself; the album is only passed to finishGotAlbum when the task
            // completes.
            if (receiver != null && receiver.get() != null) {
                receiver.get().refreshGrid();
                receiver.get().finishGotAlbum(null);
            }
        }
        // Cancelling the previous task stops photos from an earlier album from reaching the
        // receiver, because a cancelled task's progress updates are not delivered.
        if (photoAsyncTask != null) {
            photoAsyncTask.cancel(true);
        }
        photoAsyncTask = new EnumPhotosTask(_album);
        AsyncTaskExecutor.execute(photoAsyncTask, new Void[]{null});

        return false;
    }

    // Sends a tracking event for this source.
    private void trackGA(String action, String labelParam) {
        // The label joins the cart guid, the install id and the message, as in "cart = <guid>,
        // account = <id>, msg = json==null!". Any exception, including one from the singletons, is
        // caught and printed, so a tracking failure never interrupts enumeration.
        try {
            String Cart = com.alnoro.jallator.Cart.getInstance().getGuid();
            String accID = Preference.getInstallID();
            String label = "cart = "+Cart+", account = "+accID+", msg = "+labelParam;
            // Every event uses the category "Picasa", the caller's action and a value of 1.
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Picasa", action, label, 1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every media item of one album page by page. Each accepted photo is published as soon
     * as it is parsed, and the collected list is cached under the album id once paging ends.
     */
    private class EnumPhotosTask extends AsyncTask<Void, Photo, ArrayList<Photo>> {
        private Album mAlbum;

        // Page size of each photo request.
        private int m_maxResults = 100;

        public EnumPhotosTask(Album _album) {
            mAlbum = _album;
        }

        /**
         * Fetches one page into _photos and returns the token for the next page. The return value
         * is null after a failed request and "" on the last page; either value ends the do-while
         * in doInBackground. Null inputs return null without publishing anything.
         */
        private String getPhotos(ArrayList<Photo> _photos, String _nextPageToken, Album _album) {
            if (_photos == null || _album == null) {
                return null;
            }
            // The user token travels as the access_token query parameter, and the other inputs are
            // passed as request params to NetworkClient.ask.
            StringBuilder baseUrl = new StringBuilder("https://photoslibrary.googleapis.com/v1/mediaItems:search?access_token=");
            baseUrl.append(GoogleAPIProvider.getInstance().getUserToken());
            JSONObject responseJson = null;
            try {
                // Times only the network round trip; the elapsed milliseconds go to ErrorLog, not
                // to tracking.
                long times = System.currentTimeMillis();
                HashMap<String, String> params = new HashMap<String, String>(2);
                // The first call passes "" because doInBackground starts from an empty token.
                params.put("pageToken",_nextPageToken);
                // The default "Photos" album is requested without an album id.
                params.put("albumId",TextUtils.equals(_album.id, DEFAULT_ALBUM_ID) ? "":_album.id);
                params.put("pageSize",String.valueOf(m_maxResults));
                // The field selector trims the response to exactly what the KEY_PHOTO_* constants
                // read, plus the paging token.
                params.put("fields","mediaItems(baseUrl,id,filename,mediaMetadata(creationTime,height,width),mimeType),nextPageToken");

                responseJson = NetworkClient.ask(baseUrl.toString(), params);
                times = System.currentTimeMillis() - times;
                ErrorLog.log("Picasa asking photos time: "+String.valueOf(times));
            } catch (Exception e) {
                e.printStackTrace();
                trackGA("getPhotos", BrowserInfo.getExceptionLocationInfo(e));
            }
            // The null progress array tells the receiver the list has ended. Returning null stops
            // paging, because TextUtils.isEmpty(null) is true.
            if (responseJson == null) {
                publishProgress((Photo[]) null);
                trackGA("getPhotos", "json==null!");
                return null;
            }
            // This includes all photos in this query.
            // Recall that we use pagination for the query. Each query gets
            // at most m_maxResults photos.
            JSONArray photosJsons = null;
            String id = _nextPageToken;
            try {
                // optJSONArray yields null for a missing array and optString yields "" for a
                // missing token, so the last page naturally returns "" and ends the loop.
                photosJsons = responseJson.optJSONArray(KEY_PHOTO_MEDIA_ITEMS);
                id = responseJson.optString(KEY_NEXT_PAGE_TOKEN);
            } catch (Exception e) {
                publishProgress((Photo[]) null);
                trackGA("getPhotos", BrowserInfo.getExceptionLocationInfo(e));
            }
            try {
                // A page with no mediaItems adds nothing but still passes its token on.
                if (photosJsons == null) {
                    return id;
                }

                // Iterate through all photo metadata in this query.
                for (int j = 0; j < photosJsons.length(); j++) {
                    try {

                        JSONObject photoJson = photosJsons.getJSONObject(j);

                        // If mimetype does not exist, just continue to next photo.
                        if (photoJson.isNull(KEY_PHOTO_MIME_TYPE)) {
                            if (!TextUtils.equals(_album.id, DEFAULT_ALBUM_ID)) {
                                _album.count--;
                            }
                            continue;
                        }

                        String strId = photoJson.getString(KEY_ID);
                        // If the mime type of the current photo does not contain "image", also drop it.
                        String photoMimeType = photoJson.getString(KEY_PHOTO_MIME_TYPE);
                        // For example, "video/mp4" fails this check and is dropped.
                        if (!photoMimeType.contains("image")) {
                            trackGA("getPhotos", "mimeType = image : "+photoMimeType);
                            if (!TextUtils.equals(_album.id, DEFAULT_ALBUM_ID)) {
                                _album.count--;
                            }
                            continue;
                        }
                        // If the mime type of the current photo is PNG, drop it.
                        if (isNoPNG() && photoMimeType.equalsIgnoreCase(MIME_TYPE_PNG)) {
                            trackGA("getPhotos", "mimeType = image/png : "+photoMimeType);
                            if (!TextUtils.equals(_album.id, DEFAULT_ALBUM_ID)) {
                                _album.count--;
                            }
                            continue;
                        }
                        // If the mime type of the current photo not PNG and not JPEG, drop it.
                        if (!photoMimeType.equalsIgnoreCase(MIME_TYPE_PNG) && !photoMimeType.equalsIgnoreCase(MIME_TYPE_JPEG)) {
                            trackGA("getPhotos", "mimeType != image/png && image/jpeg : "+photoMimeType);
                            if (!TextUtils.equals(_album.id, DEFAULT_ALBUM_ID)) {
                                _album.count--;
                            }
                            continue;
                        }

                        // A missing mediaMetadata throws a JSONException, which skips only this
                        // item through the per-item catch.
                        JSONObject photoMetaDataJson = photoJson.getJSONObject(KEY_PHOTO_META_DATA);

                        // Fill the photo object.
                        Photo photo = new Photo();
                        photo.from = Source.Picasa;
                        photo.id = strId;
                        photo.name = photoJson.getString(KEY_PHOTO_FILE_NAME);
                        photo.height = photoMetaDataJson.getInt(KEY_PHOTO_HEIGHT);
                        photo.width = photoMetaDataJson.getInt(KEY_PHOTO_WIDTH);
                        // Appends the item's own dimensions to its base URL; a 4032x3024 photo
                        // yields baseUrl + "=w4032-h3024".
                        photo.path = TextUtils.concat(photoJson.getString(KEY_PHOTO_BASE_URL),"=w",Integer.toString(photo.width),"-","h",Integer.toString(photo.height)).toString();

                        // Drop HEIC files, recognized by the path extension.
                        if (photo.path.endsWith(".heic") || photo.path.endsWith(".HEIC")) {
                            trackGA("getPhotos", "mimeType = image/heic : "+photo.path);
                            if (!TextUtils.equals(_album.id, DEFAULT_ALBUM_ID)) {
                                _album.count--;
                            }
                            continue;
                        }
                        // The thumbnail and low-resolution variants use fixed size bounds of 256
                        // and 800 instead of the photo's dimensions.
                        photo.thumbPath = TextUtils.concat(photoJson.getString(KEY_PHOTO_BASE_URL),"=w256-h256").toString();
                        photo.lowResPath = TextUtils.concat(photoJson.getString(KEY_PHOTO_BASE_URL),"=w800-h800").toString();
                        String timeStamp = photoMetaDataJson.getString(KEY_PHOTO_CREATE_TIME);
                        if (!TextUtils.isEmpty(timeStamp)) {
                            // The 'Z' in this pattern is a literal, so the time zone is set to
                            // UTC explicitly. A ParseException here is not a
                            // JSONException: it skips the per-photo catch, and the outer catch
                            // ends this page early while still returning its token.
                            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_ISO8601, Locale.getDefault());
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            java.util.Date date = sdf.parse(timeStamp);
                            // Stored as epoch milliseconds; photos with an empty creationTime keep
                            // the Photo default.
                            photo.timestamp = date.getTime();
                        }

                        // Means we do get a photo from this album.

                        _photos.add(photo);

                        // We parse each photo from the metadata json, and then we tell the my collection page to show the photo now.
                        // Because otherwise, we may have to wait for parsing all metadata/photos and then show photo.
                        // So this way is more responsive.
                        publishProgress(photo);
                    } catch (JSONException e) {
                        // A malformed item is logged and tracked, and the loop moves on to the
                        // next item in the same page.
                        e.printStackTrace();
                        trackGA("getPhotos", BrowserInfo.getExceptionLocationInfo(e));
                    }
                }

                // Let's query more photos now.
                return id;
            } catch (Exception e) {
                // Any other failure ends the page early, but the token read above is still
                // returned, so the next page is requested.
                e.printStackTrace();
                trackGA("getPhotos", BrowserInfo.getExceptionLocationInfo(e));
            }
            return id;
        }

        /**
         * Without a user id, the end marker is published and null is returned, so onPostExecute
         * does nothing. Otherwise the do-while fetches at least one page, starting from "".
         */
        @Override
        protected ArrayList<Photo> doInBackground(Void... _params) {
            // Start from the first page.
            String nextPageToken = "";
            if (GoogleAPIProvider.getInstance().getUserId() == null) {
                publishProgress((Photo[]) null);
                return null;
            }

            ArrayList<Photo> resultPhotos = new ArrayList<Photo>();
            // Get through each page.
            do {
                // Each call appends to the same resultPhotos list and returns the token for the
                // next page.
                nextPageToken = getPhotos(resultPhotos, nextPageToken, mAlbum);
            } while (!TextUtils.isEmpty(nextPageToken));

            // If the final result photo count is more than zero, we want to put the result in the cache.
            if (resultPhotos.size() > 0) {
                // Save the resultPhotos in cache.
                synchronized (PicasaGalleryProvider.this) {
                    // Creating the map lazily under the provider's monitor keeps two tasks from
                    // each creating their own map; the put below takes the same lock.
                    if (cachedPhotos == null) {
                        cachedPhotos = new HashMap<String, LinkedHashMap<String, Photo>>();
                    }
                }

                // Keyed by photo id in arrival order. A repeated id keeps its first position but
                // holds the later Photo, so the cache can hold fewer entries than resultPhotos.
                LinkedHashMap<String, Photo> tPhotos = new LinkedHashMap<String, Photo>();
                for (int i = 0; i < resultPhotos.size(); i++) {
                    tPhotos.put(resultPhotos.get(i).id, resultPhotos.get(i));
                }

                // Mark the album as having photos.
                if (resultPhotos.size() > 0) {
                    // Set only on albums that produced at least one accepted photo.
                    mAlbum._hasPhotos = true;
                }

                synchronized (PicasaGalleryProvider.this) {
                    cachedPhotos.put(mAlbum.id, tPhotos);
                }
            }

            // The returned list is the same one that was cached, just as it was published.
            return resultPhotos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            // Runs on the main thread. The cast (Photo[]) null passes a null array instead of an
            // array holding null, which is how the end marker is told apart from a photo.
            super.onProgressUpdate(values);

            // A null array ends the photo list; otherwise one photo arrived.
            if (values == null) {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(mAlbum, null);
                }
            } else {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(mAlbum, values[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> result) {
            super.onPostExecute(result);
            // A null result happens only when there is no user id, and nothing is sent. An empty
            // list also sends gotPhoto(null, null) before finishGotAlbum, so the receiver can show
            // an empty state. This can follow the end marker already published by a failed
            // request.
            if (result != null) {
                if (result.isEmpty()) {
                    trackGA("enumPhotos--->" + "onPostExecute", "result is null");
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(null, null);
                    }
                }
                DebugLog.d("Picasa", "getPhotos--->photo total count = " + result.size());
                if (receiver != null && receiver.get() != null) {
                    receiver.get().finishGotAlbum(mAlbum);
                }
            }
        }
    }

    /**
     * Builds an ordered album map that starts with the synthetic root album, pages through the
     * user's albums, and caches the map when done. Every path returns null; albums reach the
     * receiver only through progress updates, and later calls read them from cachedAlbums.
     */
    private class EnumAlbumTask extends AsyncTask<Void, com.zalrolix.fplib.workflow.selectphoto.common.Album, ArrayList<com.zalrolix.fplib.workflow.selectphoto.common.Album>> {

        @Override
        protected ArrayList<com.zalrolix.fplib.workflow.selectphoto.common.Album> doInBackground(Void... params) {

            // Reset on each run so onPostExecute reacts only to this run's outcome.
            isNoDatas = false;
            LinkedHashMap<String, Album> albums = new LinkedHashMap<String, com.zalrolix.fplib.workflow.selectphoto.common.Album>();
            // Without a user id, the receiver gets only gotAlbum(null) and finishGotAlbum(null);
            // isNoDatas stays false, so no empty-state call is made.
            if (GoogleAPIProvider.getInstance().getUserId() == null) {
                publishProgress((Album[]) null);
                return null;
            }

            String defaultID = DEFAULT_ALBUM_ID;
            // The root album's count of 100 is a fixed value, not a tally; photo filtering
            // deliberately leaves it unchanged.
            Album rootAlbum = new Album();
            rootAlbum.id = defaultID;
            rootAlbum.count = 100;
            rootAlbum.name = AppResources.getString(R.string.TXT_PHOTOS);
            rootAlbum.from = Source.Picasa;
            // The thumbnail URI comes from the stored "picture" preference and falls back to a
            // built-in drawable URI when the value is missing or empty.
            String defaultIconUrl = PreferenceStore.instance().getString("picture",
                    "drawable://2131231398");
            if (TextUtils.isEmpty(defaultIconUrl)) {
                defaultIconUrl = "drawable://2131231398";
            }
            rootAlbum.thumbPath = defaultIconUrl;
            rootAlbum.path = defaultIconUrl;
            // Published before any network call and inserted first, so the root album leads both
            // the live list and any later cache replay.
            publishProgress(rootAlbum);
            albums.put(defaultID, rootAlbum);

            String nextPageToken = "";

            // Include the "Photos" album object in this list. This album object is added only when we request albums.
            if (!GoogleAPIProvider.getInstance().isTokenValid()) {
                // retryTime lives on the provider, not the task, so it carries across
                // enumerations. After one failed refresh, the next attempt marks isNoDatas, resets
                // the counter and returns without asking again. A completed listing resets it too.
                if (retryTime >= 1) {
                    isNoDatas = true;
                    retryTime = 0;
                    return null;
                }
                // A successful refresh restarts the listing from the first page with the new
                // token.
                if (GoogleAPIProvider.getInstance().refreshToken()) {
                    // after get new token, retry this job.
                    nextPageToken = getAlbums(albums, "");
                } else {
                    retryTime++;

                    // if not get new token, call GoogleAPIProvider.signout(). and then invoke relogin() inside mainthread.
                    PurpleRainApp.getLastInstance().postInMainQuery(() -> {
                        GoogleAPIProvider.signout();
                        if (receiver != null && receiver.get() != null) {
                            receiver.get().relogin();
                        }
                    });
                    return null;
                }
            } else {
                nextPageToken = getAlbums(albums, "");
            }

            // A size of 1 means only the root album is present: the first page failed or listed no
            // albums. This is treated like a bad token and retried once after a refresh. For
            // example, a valid account with no albums refreshes successfully, gets an empty page
            // again, skips the paging loop, and caches only the root album.
            if (albums.size() == 1) {
                if (retryTime >= 1) {
                    isNoDatas = true;
                    retryTime = 0;
                    return null;
                }
                if (GoogleAPIProvider.getInstance().refreshToken()) {
                    // after get new token, retry this job.
                    nextPageToken = getAlbums(albums, "");
                } else {
                    retryTime++;

                    // if not get new token, call GoogleAPIProvider.signout(). and then invoke relogin() inside mainthread.
                    PurpleRainApp.getLastInstance().postInMainQuery(() -> {
                        GoogleAPIProvider.signout();
                        if (receiver != null && receiver.get() != null) {
                            receiver.get().relogin();
                        }
                    });
                    return null;
                }
            }

            // Get through the remaining pages.
            while (!TextUtils.isEmpty(nextPageToken)) {
                nextPageToken = getAlbums(albums, nextPageToken);
            }

            // Reaching here with an empty map would mark the run as empty for onPostExecute.
            if (albums.size() <= 0) {
                isNoDatas = true;
                return null;
            }

            // We need to make sure all albums get enumerated and their couts.
            publishProgress((com.zalrolix.fplib.workflow.selectphoto.common.Album[]) null);

            // Save the album in the cache.
            cachedAlbums = albums;
            // Only a completed listing reaches here, so clearing the counter lets a later token
            // failure get one refresh again.
            retryTime = 0;

            return null;
        }

        @Override
        protected void onProgressUpdate(com.zalrolix.fplib.workflow.selectphoto.common.Album... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread; a null array is the end marker, otherwise values[0] is the
            // single album that was published.
            if (values == null) {
                // This may be when all albums and their count values are enumerated.
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotAlbum(null);
                }
            } else {
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotAlbum(values[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<com.zalrolix.fplib.workflow.selectphoto.common.Album> result) {
            // The result is always null, so the empty-state call depends only on isNoDatas, which
            // is set when the retry limit stops the run. finishGotAlbum always gets null here.
            super.onPostExecute(result);
            // Notify the empty state only when enumeration found no data.
            if(isNoDatas && (result == null || result.isEmpty())) {
                trackGA("enumAlbums--->"+"onPostExecute", "result is null");
                if (receiver != null && receiver.get() != null) {
                    receiver.get().gotPhoto(null, null);
                }
            }
            if (receiver != null && receiver.get() != null) {
                receiver.get().finishGotAlbum(getRootAlbum());
            }
        }

        /**
         * Reads one page of up to 50 albums into _albums and returns the next token. It returns ""
         * on the last page, and null when the request fails or the response has no albums array,
         * which stops the caller's paging.
         */
        private String getAlbums(LinkedHashMap<String, com.zalrolix.fplib.workflow.selectphoto.common.Album> _albums, String _nextPageToken) {
            JSONObject responseJson = null;
            try {
                StringBuilder baseUrl = new StringBuilder("https://content-photoslibrary.googleapis.com/v1/albums?access_token=");
                baseUrl.append(GoogleAPIProvider.getInstance().getUserToken())
                        .append("&pageSize=50");

                baseUrl.append("&fields=albums(coverPhotoBaseUrl,id,mediaItemsCount,title),nextPageToken");
                String url = baseUrl.toString();
                // The first page omits pageToken entirely instead of sending an empty value.
                if (!TextUtils.isEmpty(_nextPageToken)) {
                    url = TextUtils.concat(url,"&pageToken=",_nextPageToken).toString();
                }
                responseJson = NetworkClient.get(url);
            } catch (Exception e) {
                e.printStackTrace();
                trackGA("getAlbums", BrowserInfo.getExceptionLocationInfo(e));
            }
            if (responseJson == null) {
                trackGA("getAlbums","json==null!");
                return null;
            }

            String id = _nextPageToken;
            try {
                JSONArray albumsJson = responseJson.optJSONArray(KEY_ALBUMS);
                id = responseJson.optString(KEY_NEXT_PAGE_TOKEN);
                if (albumsJson == null) {
                    // The token read just above is discarded, so a page without albums ends paging
                    // even if more pages are advertised.
                    return null;
                }
                for (int j = 0; j < albumsJson.length(); j++) {
                    try {
                        JSONObject albumJson = albumsJson.getJSONObject(j);
                        String strId = albumJson.getString(KEY_ID);
                        // An album that already exists only gets its count increased.
                        Album album = _albums.get(strId);

                        // A new id becomes a fully filled Album that is published before it is
                        // stored. A repeated id only adds one to its count.
                        if (album == null) {
                            album = new Album();
                            album.from = Source.Picasa;
                            album.id = strId;
                            String albumName = albumJson.getString(KEY_ALBUM_NAME);
                            // The renamed album ends up with the same display name as the
                            // synthetic root album but keeps its own id.
                            if (!TextUtils.isEmpty(albumName) && albumName.equalsIgnoreCase(DEFAULT_ALBUM_NAME_AUTO_BACKUP)) {
                                albumName = AppResources.getString(R.string.TXT_PHOTOS);
                                album.isAutoBackupOfGoogle = true;
                            }
                            album.name = albumName;
                            // A missing mediaItemsCount field counts as zero.
                            if (albumJson.isNull(KEY_ALBUM_COUNT)) {
                                album.count = 0;
                            } else {
                                album.count = albumJson.getInt(KEY_ALBUM_COUNT);
                            }
                            // originalCount keeps the service's figure while count is lowered
                            // later as getPhotos drops items.
                            album.originalCount = album.count;
                            album.thumbPath = albumJson.getString(KEY_ALBUM_COVER_PATH);
                            album.path = album.thumbPath;

                            publishProgress(album);
                            _albums.put(strId, album);
                        } else {
                            // For example, an id that appears again with count 12 moves to 13,
                            // whatever its reported mediaItemsCount.
                            album.count++;
                        }
                    } catch (Exception e) {
                        // An entry missing its id, title or cover URL throws before it is
                        // published or stored, so only that album is skipped.
                        ErrorLog.error(e.getMessage());
                    }
                }
                return id;
            } catch (Exception e) {
                e.printStackTrace();
                trackGA("getAlbums", BrowserInfo.getExceptionLocationInfo(e));
            }
            return id;
        }
    }

    /**
     * Sorts _photos in place, newest first, groups them by the local date title of each timestamp,
     * and sends each group's photos to the receiver in group order. Because the list is sorted
     * before grouping, the first-seen order of the groups is also newest-date-first. An empty list
     * sends nothing.
     */
    private void popupPhotoBaseOnDate(ArrayList<Photo> _photos, com.zalrolix.fplib.workflow.selectphoto.common.Album _album) {
        HashMap<String, ArrayList<Photo>> tmpPhotoMap = new HashMap<String, ArrayList<Photo>>();
        ArrayList<String> tmpPhotoKeyOrder = new ArrayList<String>();
        if (_photos.size() > 0) {
            // Firstly sort photo by their timestamp. From newest to oldest.
            Collections.sort(_photos, new Comparator<Photo>() {
                @Override
                public int compare(Photo _lphoto, Photo _rphoto) {
                    // A descending comparison by timestamp; Collections.sort is stable, so photos
                    // with equal timestamps keep their original order.
                    if (_lphoto.timestamp > _rphoto.timestamp) {
                        return -1;
                    } else if (_lphoto.timestamp == _rphoto.timestamp) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
            for (int i = 0; i < _photos.size(); i++) {
                Photo photo = _photos.get(i);
                // java.sql.Date accepts epoch milliseconds directly, which is the form
                // getFormattedDateOnLocal receives.
                Date tmpDate = new Date(photo.timestamp);
                String dateTitleKey = LocalGalleryProvider.getFormattedDateOnLocal(tmpDate).get("dateTitle");
                // A new date title creates its list and records its order once; later photos with
                // the same title join that list.
                if (tmpPhotoMap.containsKey(dateTitleKey)) {
                    ArrayList<Photo> currList = tmpPhotoMap.get(dateTitleKey);
                    currList.add(photo);
                } else {
                    ArrayList<Photo> newList = new ArrayList<>();
                    newList.add(photo);
                    tmpPhotoMap.put(dateTitleKey, newList);
                    tmpPhotoKeyOrder.add(dateTitleKey);
                }
            }
            for (int index = 0; index < tmpPhotoKeyOrder.size(); index++) {
                Photo newPhoto = new Photo();
                newPhoto.from = Source.Picasa;
                newPhoto.id = tmpPhotoKeyOrder.get(index);
                newPhoto.isDateTile = true;
                newPhoto.dateTitle = tmpPhotoKeyOrder.get(index);
                // The date tile copies handleTitle and timestamp from the group's first photo,
                // which is its newest one.
                newPhoto.handleTitle = tmpPhotoMap.get(tmpPhotoKeyOrder.get(index)).get(0).handleTitle;
                newPhoto.timestamp = tmpPhotoMap.get(tmpPhotoKeyOrder.get(index)).get(0).timestamp;

                // Photos go out group by group in date order, each passed with the caller's
                // _album.
                for (Photo pObj : tmpPhotoMap.get(tmpPhotoKeyOrder.get(index))) {
                    if (receiver != null && receiver.get() != null) {
                        receiver.get().gotPhoto(_album, pObj);
                    }
                }
            }
        }
    }
}
