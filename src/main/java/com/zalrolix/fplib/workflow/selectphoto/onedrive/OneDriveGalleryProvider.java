/*
 * Supplies OneDrive folders and photos to a photo-picking receiver, signing in through the
 * OneDrive SDK. The SDK client and the signed-in flag are static, so every instance shares them,
 * and the flag is also saved in SharedPreferences for getSignStatus. enumPhotos either replays
 * sub-albums and photos from albumCache and photoCache or requests the album's children with
 * thumbnails expanded. The first page goes through createPhotosCallback to FetchAlbumTask, and
 * each later page goes through createChildrenCallback to ParseItemsTask, which requests the page
 * after it in turn. pendingAlbumIds marks albums whose pages are still loading so repeated calls
 * return early, and the receiver, activity and main fragment are held weakly.
 */
package com.zalrolix.fplib.workflow.selectphoto.onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IItemCollectionRequestBuilder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.extensions.ThumbnailSet;
import com.onedrive.sdk.logger.LoggerLevel;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Gallery source for OneDrive. Folders are not listed separately: they are delivered as
 * sub-albums, through gotPhoto, while the photos of their parent album are enumerated.
 */
public class OneDriveGalleryProvider extends BaseGalleryProvider
{
    /**
     * getRootId falls back to "root" whenever this is null or empty, so the root album id and the
     * cache key for the root are then "root".
     */
    private String rootName;
    private WeakReference<Activity> activityRef;
    /**
     * Static so the anonymous authenticators in createConfig and signout can read it. It is set by
     * the constructor, so a provider must be constructed before those authenticators can report a
     * client id.
     */
    public static String clientId;

    private static final String logTag = "b";
    /**
     * Returned by getScopes of every authenticator built here, so the interactive login, the
     * silent login and the logout all use the same scope set.
     */
    private static final String[] scopes = {"onedrive.readwrite", "onedrive.appfolder"};

    /**
     * Keyed by album id. It holds every folder seen while parsing a page plus each album whose
     * page was parsed. enumPhotos scans it for entries whose parentID matches an album to replay
     * that album's folders without a request. Writes and the replay scan lock on the map itself.
     */
    private HashMap<String,Album> albumCache = new HashMap<String,Album>();
    /**
     * Per album id, the photos parsed so far, keyed by photo id. The linked map keeps
     * first-insertion order, so a cached replay returns photos in the order they were first
     * parsed. Later pages are merged in with putAll.
     */
    private HashMap<String,LinkedHashMap<String,Photo>> photoCache = new HashMap<String,LinkedHashMap<String,Photo>>();

    /**
     * Ids of albums with a page request or parse in progress. enumPhotos returns false at once for
     * an id found here.
     */
    private ArrayList<String> pendingAlbumIds = new ArrayList<String>();

    /**
     * Shared by the interactive login in createClient and the silent login in
     * refreshAuthentication. Success saves the signed-in state and reports loginSuccess. Failure
     * reports loginFailed and then signs out, which drops the client when logout succeeds.
     */
    private OneDriveCallback<Void> loginCallback = new OneDriveCallback<Void>(null, null)
    {
        @Override
        public void success(final Void result) {
            // User has signed in
            saveLoginState(true);
            notifyLoginResult(null);
        }

        @Override
        public void failure(final ClientException error) {
            notifyLoginResult(error.getMessage());
            signout();
        }
    };

    /**
     * In-memory sign-in flag shared by all instances. didLogin resets it whenever no client
     * exists, and saveLoginState sets it together with the saved preference.
     */
    private static boolean loggedIn = false;

    /**
     * Single client shared by all instances. createClient sets it only after a successful login,
     * and signout clears it only when logout succeeds.
     */
    private static final AtomicReference<IOneDriveClient> oneDriveClient = new AtomicReference<>();
    private WeakReference<SelectPhotoMainFragment> mainFragment;

    /**
     * Reads the client id from the library config first, so that authenticators created later
     * report it. The activity and the receiver are held only weakly, so this provider does not
     * keep the fragment or its activity alive.
     */
    public OneDriveGalleryProvider(SelectPhotoFragment fu){
        clientId = FPLibManager.getInstance().getConfig().getOneDriveClientId();

        if (albumCache != null) {
            albumCache.clear();
        }

        if (photoCache != null) {
            photoCache.clear();
        }

        if (pendingAlbumIds != null) {
            pendingAlbumIds.clear();
        }

        activityRef = new WeakReference<Activity>(fu.parentActivity.getActivity());
        receiver = new WeakReference<IGalleryReceiver>(fu);
    }

    /**
     * A null album gives null. An album without parentID gives a fresh root album. Otherwise the
     * cached parent is returned, or, when that parent was never seen, the root, taking the cached
     * root instance if one exists so its count and flags are kept.
     */
    @Override
    public Album getParentAlbum(Album a)
    {
        if (a == null)
            return null;

        if (a.parentID == null || a.parentID.isEmpty())
            return getRootAlbum();
        else
        {
            Album parent = albumCache.get(a.parentID);
            if (parent == null)
            {
                parent = getRootAlbum();
                if (albumCache.get(parent.id) != null)
                    parent = albumCache.get(parent.id);

            }
            return parent;
        }
    }

    /**
     * Builds a new Album on every call, with both name and id from getRootId, so with no rootName
     * set it is an album named and identified as "root". Callers cannot rely on getting the same
     * instance twice.
     */
    @Override
    public Album getRootAlbum()
    {
        Album a = new Album();
        a.name = getRootId();
        a.id = getRootId();
        a.from = Source.OneDrive;
        return a;
    }

    @Override
    public boolean enumAlbums()
    {
        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification()
    {
        return false;
    }

    /**
     * With no client, the flag is reset to false and ensureClient starts the interactive login.
     * With a client but no sign-in yet, a silent login is tried. The returned value is the flag as
     * it stands now; the login outcome is reported to the receiver through loginCallback.
     */
    @Override
    public boolean didLogin()
    {
        if (oneDriveClient.get() == null)
        {
            loggedIn = false;
            ensureClient();
        }
        else if (oneDriveClient.get() != null && !loggedIn)
            refreshAuthentication();

        return loggedIn;
    }

    /**
     * refreshAuthentication returns without doing anything while this is unset, so didLogin can
     * only try a silent login after this has been called.
     */
    public void setMainFragment(SelectPhotoMainFragment sp){
        mainFragment = new WeakReference<SelectPhotoMainFragment>(sp);
    }

    @Override
    public String getLoginURL(){
        return null;
    }

    /**
     * A constant, independent of rootName, unlike getRootId.
     */
    @Override
    public String getRootPath()
    {
        return "root";
    }

    /**
     * Returns true only when the album's photos were replayed from photoCache. That case includes
     * finishGotAlbum. Every other path returns false, including the one that starts a network
     * load.
     */
    @Override
    public boolean enumPhotos(Album a, boolean force)
    {
        if (isReceiverExist() && a != null) {
            if (pendingAlbumIds.contains(a.id))
                return false;

            boolean finishAdd = false;
            // Without force, the caches are tried first. Folders are replayed only if the album
            // itself is already cached. For example, a cached "root" with two cached folders whose
            // parentID is "root" yields two gotPhoto calls before any photo.
            if (!force) {
                if (albumCache != null) synchronized (albumCache) {
                    Iterator<String> iter = albumCache.keySet().iterator();
                    while (iter.hasNext()) {
                        String parentID = iter.next();
                        Album album = albumCache.get(parentID);
                        // Matching ignores case, because folder parent ids can come either from
                        // getRootId or from item.parentReference.id.
                        if (album != null && album.parentID != null && album.parentID.compareToIgnoreCase(a.id) == 0) {
                            if (receiver != null) {
                                if (albumCache.containsKey(a.id) && isReceiverExist())
                                    receiver.get().gotPhoto(a, album);
                                if (!finishAdd && albumCache.containsKey(a.id))
                                    finishAdd = true;
                            }
                        }
                    }
                }
                // A photoCache entry counts as a full replay even when it is empty. finishGotAlbum
                // is sent and no request is made, so a forced call is the only way to reload such
                // an album.
                if(photoCache != null && photoCache.containsKey(a.id)) {
                    Iterator<String> pids = photoCache.get(a.id).keySet().iterator();
                    while (pids.hasNext()) {
                        if (isReceiverExist())
                            receiver.get().gotPhoto(a, photoCache.get(a.id).get(pids.next()));
                        if (!finishAdd)
                            finishAdd = true;
                    }
                    if (isReceiverExist()) {
                        receiver.get().finishGotAlbum(a);
                    }
                    return true;
                }
            }
            // finishAdd is still false when nothing was replayed, or when force skipped the
            // caches. If folders were replayed but photoCache has no entry for the album, no load
            // starts and no finishGotAlbum is sent.
            if (!finishAdd) {
                // The id is added before the request so a repeated call during loading returns
                // early. It is removed by a task that sees response.getNextPage() == null, or when
                // there is no client or a page request fails.
                pendingAlbumIds.add(a.id);

                loadAlbumPhotos(a, a.id);
            }
        }
        return false;
    }

    @Override
    public void pageFinished(String url)
    {
    }

    /**
     * After this, receiver is null. The tasks' progress loops check that before publishing
     * sub-albums. Clearing the activity reference also stops ensureClient from starting a new
     * login.
     */
    @Override
    public void release(){
        super.release();
        receiver = null;
        mainFragment = null;
        activityRef.clear();
    }

    /**
     * Takes the SHA-1 from the item's file hashes for Photo.checkSum. Folders and items whose
     * hashes were not returned give null.
     */
    private String getFileHash(Item item)
    {
        String ret = null;

        if (item.file != null && item.file.hashes != null)
            ret = item.file.hashes.sha1Hash;

        return ret;
    }

    /**
     * Asks for the album's children with the thumbnails relation expanded in a single request, so
     * each photo's thumbnail sets come with its item. Only the first page is requested here; the
     * page chain is driven by the tasks.
     */
    private void loadAlbumPhotos(Album a, String albumID)
    {
        if (ensureClient() != null) {
            // Without a client nothing is requested, and the album is taken out of
            // pendingAlbumIds again. Results go to FetchAlbumTask through createPhotosCallback.
            ensureClient().getDrive().getItems(albumID).getChildren().buildRequest().expand("thumbnails").get(createPhotosCallback(a, albumID));
        } else {
            pendingAlbumIds.remove(albumID);
        }
    }

    /**
     * Handles each further page of an album. Photos without thumbnails are dropped here, and
     * finishGotAlbum is sent only after the page where response.getNextPage() is null.
     */
    private class ParseItemsTask extends AsyncTask<Album, Photo, ArrayList<Photo>>
    {
        /**
         * The album receives every gotPhoto and finishGotAlbum from this task. It is the same
         * object passed to execute.
         */
        private Album album;
        private IItemCollectionPage response;
        /**
         * A separate copy of the page's items, filled by createChildrenCallback before the task
         * starts.
         */
        private ArrayList<Item> items;
        /**
         * Carried only so the next-page request can pass it on to createChildrenCallback.
         */
        private String parentId;

        public ParseItemsTask(Album a, IItemCollectionPage r, ArrayList<Item> items, String pId)
        {
            this.album = a;
            this.response = r;
            this.items =items;
            this.parentId = pId;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Photo> doInBackground(Album... params){
            Album a = params[0];
            ArrayList<Photo> photos = new ArrayList<>();
            List<Album> subAlbum = new ArrayList<>();
            if (albumCache == null)
                albumCache = new HashMap<>();
            // Null items end the task with a null result. finishParse still runs after that, so
            // the next page is still requested or finishGotAlbum is still sent.
            if (items == null || items.size() < 0)
                return null;
            for (Item item : items) {
                //add subalbum
                if (item.folder != null) {
                    try {
                        Album subA = new Album();
                        subA.from = Source.OneDrive;
                        subA.id = item.id;
                        subA.path = "folder.jpg";
                        subA.thumbPath = "folder.jpg";
                        subA.name = item.name;
                        subA.count = item.folder.childCount;

                        // Direct children of the root get getRootId() as parentID, which matches
                        // getRootAlbum().id. That match lets getParentAlbum and the cached replay
                        // in enumPhotos find them. Other folders take the parent id from item.parentReference.id.
                        if (a.id.equalsIgnoreCase(getRootId()))
                            subA.parentID = getRootId();
                        else
                            subA.parentID = item.parentReference.id;
                        //do cache
                        if (!albumCache.containsKey(subA.id)) {
                            if (!subAlbum.contains(subA))
                                subAlbum.add(subA);
                            synchronized (albumCache) { albumCache.put(subA.id, subA); }
                        } else
                            subAlbum.add(albumCache.get(subA.id));

                    } catch (Exception e) {
                        ScreenLog.e(logTag, e.toString());
                    }
                } else {
                    // Items that are neither folder nor file are skipped and never reach the
                    // receiver.
                    if (item.file == null) {
                        continue;
                    }
                    Photo p = new Photo();
                    p.from = Source.OneDrive;
                    p.id = item.id;
                    p.name = item.name;
                    if (item.createdDateTime != null)
                        p.timestamp = item.createdDateTime.getTimeInMillis();

                    //get photo size
                    if (item.image != null) {
                        // Only positive dimensions are copied, so a missing or zero width or
                        // height leaves the Photo's own value in place.
                        Integer width = item.image.width;
                        if (width != null && width > 0)
                            p.width = width;
                        Integer height = item.image.height;
                        if (height != null && height > 0)
                            p.height = height;
                    }
                    // Size is stored as text, for example 2048 bytes becomes "2048".
                    p.size = item.size + "";
                    p.checkSum = getFileHash(item);

                    try {
                        //add photo
                        boolean isPhoto;

                        // The check looks at the MIME type suffix, for example "image/jpeg" ends
                        // with "jpeg" and is accepted. A null MIME type throws here, and the catch
                        // below drops the item.
                        String lName = item.file.mimeType.toLowerCase();

                        // When isNoPNG() is true, "image/png" fails every suffix test and the item
                        // is not kept.
                        if (isNoPNG()) {
                            isPhoto = lName.endsWith("jpg") || lName.endsWith("jpeg") || lName.endsWith("heic") || lName.endsWith("heif");
                        } else {
                            isPhoto = lName.endsWith("jpg") || lName.endsWith("jpeg") || lName.endsWith("png") || lName.endsWith("heic") || lName.endsWith("heif");
                        }

                        if (isPhoto)
                        {
                            try {
                                // The download URL is read from the raw JSON, because it is an
                                // annotation rather than a typed field. When it is absent,
                                // optString gives an empty string instead of throwing.
                                p.path = new JSONObject(item.getRawObject().toString()).optString("@content.downloadUrl");
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // only photos that come with thumbnails are kept here
                            if (item.thumbnails != null && item.thumbnails.getCurrentPage() != null && item.thumbnails.getCurrentPage().size() > 0)
                            {
                                // Uses the last thumbnail set on the page, for example index 2
                                // when three sets came back. Its large URL serves as both the
                                // low-resolution path and the thumbnail path. A null large entry
                                // throws, and the catch below drops the photo.
                                int lowResIdx = item.thumbnails.getCurrentPage().size() - 1;
                                ThumbnailSet tn = item.thumbnails.getCurrentPage().get(lowResIdx);
                                if (tn != null)
                                {
                                    p.lowResPath = tn.large.url;

                                    p.thumbPath = tn.large.url;
                                }
                                if (!photos.contains(p))
                                    photos.add(p);
                            }
                        }
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }
                }
            } // end for var v

            // Caching the parsed album lets enumPhotos accept it as known when it next replays
            // that album's folders.
            synchronized (albumCache) { albumCache.put(a.id, a); }
            // Sub-albums are published before photos, so on each page the receiver sees folders
            // first. publishProgress routes every item to deliverPhoto on the UI thread.
            for (int i = 0; i < subAlbum.size(); i++) {
                if (receiver != null)
                    publishProgress(subAlbum.get(i)); // this album enum its sub_album and photos.
            }
            //to check photo cache
            LinkedHashMap<String, Photo> cachePhoto = new LinkedHashMap<>();
            for (int m = 0; m < photos.size(); m++) {
                try {
                    cachePhoto.put(photos.get(m).id, photos.get(m));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < photos.size(); i++) {
                publishProgress(photos.get(i)); //this album only enum all its photos.
            }
            if (photos.size() > 0)
                album._hasPhotos = true;

            //to check photo cache
            if (photoCache.get(a.id) != null) {
                photoCache.get(a.id).putAll(cachePhoto);
            } else
                photoCache.put(a.id, cachePhoto);
            if (photoCache.get(a.id) != null)
                a.count = photoCache.get(a.id).size();

            // check empty
            if (photos.size() == 0 && subAlbum.size() == 0) {
                // Pending is cleared only when response.getNextPage() is null. Otherwise the album stays
                // pending while ParseItemsTask handles the following pages.
                if (response.getNextPage() == null)
                    pendingAlbumIds.remove(a.id);
                return null; // empty
            }

            if (response.getNextPage() == null){
                pendingAlbumIds.remove(a.id);
            }

            return photos;
        }

        /**
         * Each publishProgress call here carries a single item, which is why deliverPhoto reads
         * only p[0].
         */
        @Override
        protected void onProgressUpdate(Photo... item)
        {
            deliverPhoto(item);
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> photos) {
            finishParse(photos);
        }

        /**
         * Hands each published folder or photo to the receiver as it is parsed. If the receiver is
         * gone, the item is dropped.
         */
        protected void deliverPhoto(Photo... p)
        {
            if(isReceiverExist())
            {
                receiver.get().gotPhoto(album, p[0]);
            }
        }

        protected void finishParse(ArrayList<Photo> photos){
            // check children
            if (response.getNextPage() != null) {
                // The request on response.getNextPage() goes to createChildrenCallback, which starts another
                // ParseItemsTask. This chain repeats until a response has response.getNextPage() == null.
                IItemCollectionRequestBuilder childPage = response.getNextPage();
                childPage.buildRequest().get(createChildrenCallback(album, parentId));
            }else if (response.getNextPage() == null){
                if(isReceiverExist()){
                    receiver.get().finishGotAlbum(album);
                }
            }

            super.onPostExecute(photos);
        }
    }

    /**
     * Parses the first page of an album, as received by createPhotosCallback. Unlike
     * ParseItemsTask, it keeps photos without thumbnails, and it sends finishGotAlbum right after
     * that first page.
     */
    private class FetchAlbumTask extends AsyncTask<Album, Photo, ArrayList<Photo>>
    {
        private Album album;
        private IItemCollectionPage response;
        private String parentId;

        public FetchAlbumTask(Album a, IItemCollectionPage r, String pId)
        {
            this.album = a;
            this.response = r;
            this.parentId = pId;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Photo> doInBackground(Album... params){
            Album a = params[0];
            String albumID = a.id;

            ArrayList<Photo> photos = new ArrayList<>();
            List<Album> subAlbum = new ArrayList<>();
            if (albumCache == null)
                albumCache = new HashMap<>();
            // A missing response or page makes no changes to either cache and gives a null result.
            if(response != null && response.getCurrentPage() != null) {
                for (Item item : response.getCurrentPage()) {
                    //add subalbum
                    if (item.folder != null) {
                        try {
                            Album subA = new Album();
                            subA.from = Source.OneDrive;
                            subA.id = item.id;
                            subA.path = "folder.jpg";
                            subA.thumbPath = "folder.jpg";
                            subA.name = item.name;
                            subA.count = item.folder.childCount;

                            // Same parent rule as in ParseItemsTask, so folders found on the first
                            // page and on later pages get consistent parentIDs.
                            if (a.id.equalsIgnoreCase(getRootId()))
                                subA.parentID = getRootId();
                            else
                                subA.parentID = item.parentReference.id;
                            //do cache
                            if (!albumCache.containsKey(subA.id)) {
                                if (!subAlbum.contains(subA))
                                    subAlbum.add(subA);
                                synchronized (albumCache) { albumCache.put(subA.id, subA); }
                            } else
                                subAlbum.add(albumCache.get(subA.id));

                        } catch (Exception e) {
                            ScreenLog.e(logTag, e.toString());
                        }
                    } else {
                        if (item.file == null) {
                            continue;
                        }
                        Photo p = new Photo();
                        p.from = Source.OneDrive;
                        p.id = item.id;
                        p.name = item.name;
                        if (item.createdDateTime != null)
                            p.timestamp = item.createdDateTime.getTimeInMillis();

                        //get photo size
                        if (item.image != null) {
                            Integer width = item.image.width;
                            if (width != null && width > 0)
                                p.width = width;
                            Integer height = item.image.height;
                            if (height != null && height > 0)
                                p.height = height;
                        }
                        p.size = item.size + "";
                        p.checkSum = getFileHash(item);

                        try {
                            //add photo
                            boolean isPhoto = false;

                            String lName = item.file.mimeType.toLowerCase();

                            if (isNoPNG()) {
                                isPhoto = lName.endsWith("jpg") || lName.endsWith("jpeg") || lName.endsWith("heic") || lName.endsWith("heif");
                            } else {
                                isPhoto = lName.endsWith("jpg") || lName.endsWith("jpeg") || lName.endsWith("png") || lName.endsWith("heic") || lName.endsWith("heif");
                            }

                            if (isPhoto)
                            {
                                try {
                                    p.path = new JSONObject(item.getRawObject().toString()).optString("@content.downloadUrl");
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                // When thumbnails are present, the large URL of the last set is
                                // used; otherwise both paths fall back to the download URL.
                                if (item.thumbnails != null && item.thumbnails.getCurrentPage() != null && item.thumbnails.getCurrentPage().size() > 0) {
                                    int lowResIdx = item.thumbnails.getCurrentPage().size() - 1;
                                    ThumbnailSet tn = item.thumbnails.getCurrentPage().get(lowResIdx);
                                    if (tn != null) {
                                        p.lowResPath = tn.large.url;
                                        p.thumbPath = tn.large.url;
                                    }
                                }else {
                                    // no thumbnails returned, fall back to the download url
                                    p.lowResPath = p.path;
                                    p.thumbPath = p.path;
                                }
                                if (!photos.contains(p))
                                    photos.add(p);

                                // When PNG is allowed, a PNG's low-resolution path is switched to
                                // the full download URL, while its thumbnail path stays the
                                // thumbnail URL.
                                if (!isNoPNG() && lName.endsWith("png"))
                                    p.lowResPath = p.path;
                            }
                        } catch (Exception ex1) {
                            ex1.printStackTrace();
                        }
                    }
                } // end for var v

                // For the root, remove followed by add leaves a single occurrence at the end of
                // the list. The id is still cleared below once response.getNextPage() is null.
                if (a.id.compareToIgnoreCase(getRootId()) == 0) {
                    synchronized (albumCache) { albumCache.put(a.id, a); }
                    if (response.getCurrentPage() != null && response.getCurrentPage().size() > 0 && response.getCurrentPage().get(0) != null && response.getCurrentPage().get(0).parentReference != null){
                        pendingAlbumIds.remove(a.id);
                        pendingAlbumIds.add(a.id);
                    }
                }
                synchronized (albumCache) { albumCache.put(a.id, a); }
                // Folders are published before photos, as in ParseItemsTask. Each item reaches the
                // receiver on the UI thread through deliverPhoto.
                for (int i = 0; i < subAlbum.size(); i++) {
                    if (receiver != null)
                        publishProgress(subAlbum.get(i)); // this album enum its sub_album and photos.
                }
                //to check photo cache
                LinkedHashMap<String, Photo> cachePhoto = new LinkedHashMap<>();
                for (int m = 0; m < photos.size(); m++) {
                    try {
                        cachePhoto.put(photos.get(m).id, photos.get(m));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < photos.size(); i++) {
                    publishProgress(photos.get(i)); //this album only enum all its photos.
                }
                if (photos.size() > 0)
                    album._hasPhotos = true;

                //to check photo cache
                if (photoCache.get(a.id) != null) {
                    photoCache.get(a.id).putAll(cachePhoto);
                } else
                    photoCache.put(a.id, cachePhoto);
                if (photoCache.get(a.id) != null)
                    a.count = photoCache.get(a.id).size();

                // check empty
                if (photos.size() == 0 && subAlbum.size() == 0) {
                    // An empty first page with no further page ends the album's pending mark right
                    // away.
                    if (response.getNextPage() == null)
                        pendingAlbumIds.remove(a.id);
                    return null; // empty
                }

                if (response.getNextPage() == null){
                    pendingAlbumIds.remove(a.id);
                }

                return photos;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Photo... item)
        {
            deliverPhoto(item);
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> photos) {
            finishAlbum(photos);
        }

        protected void deliverPhoto(Photo... p)
        {
            if(isReceiverExist())
            {
                receiver.get().gotPhoto(album, p[0]);
            }
        }

        /**
         * finishGotAlbum is sent after the first page even when more pages follow. For a
         * multi-page album, the receiver therefore gets it here and again from ParseItemsTask
         * after the last page.
         */
        protected void finishAlbum(ArrayList<Photo> photos){
            if (isReceiverExist())
            {
                receiver.get().finishGotAlbum(album);
            }
            // check children
            if (response.getNextPage() != null) {
                // Hands the rest of the album to the ParseItemsTask chain, with the same album and
                // parentId.
                IItemCollectionRequestBuilder childPage = response.getNextPage();
                childPage.buildRequest().get(createChildrenCallback(album, parentId));
            }

            super.onPostExecute(photos);
        }
    }

    /**
     * The items are copied into a new list before the task starts. Errors are logged and end the
     * album's pending mark, then finishGotAlbum follows.
     */
    private OneDriveCallback<IItemCollectionPage> createChildrenCallback(final Album album, final String parentId)
    {
        // Each page that succeeds starts its own ParseItemsTask with the same album and parentId,
        // which keeps the next-page chain going.
        return new OneDriveCallback<IItemCollectionPage>(album, parentId) {
            @Override
            public void success(IItemCollectionPage result) {
                final ArrayList<Item> pendingPhotos = new ArrayList<>();
                pendingPhotos.addAll(result.getCurrentPage());
                ParseItemsTask task = new ParseItemsTask(album, result, pendingPhotos, parentId);
                task.execute(album);
            }

            @Override
            public void failure(ClientException error) {
                // parentId here is the album id that loadAlbumPhotos used, so this removes the
                // album's own pending mark.
                pendingAlbumIds.remove(parentId);
                if (error != null && error.getMessage() != null)
                    ScreenLog.e(getClass().getSimpleName(), error.getMessage());
                if (isReceiverExist())
                    receiver.get().finishGotAlbum(album);
            }
        };
    }

    /**
     * A failed page load is reported through loginFailed, and the album leaves pendingAlbumIds.
     */
    private OneDriveCallback<IItemCollectionPage> createPhotosCallback(final Album album, final String parentId)
    {
        // Success hands the first page to FetchAlbumTask. That task and the ParseItemsTask chain
        // take care of pending marks and finishGotAlbum from then on.
        return new OneDriveCallback<IItemCollectionPage>(album, parentId) {
            @Override
            public void success(IItemCollectionPage result) {
                FetchAlbumTask task = new FetchAlbumTask(album, result, parentId);
                task.execute(album);
            }

            @Override
            public void failure(ClientException error)
            {
                pendingAlbumIds.remove(parentId);
                // Any error message makes the receiver see loginFailed. An error whose message is
                // null is passed on as null, so the receiver gets loginSuccess.
                notifyLoginResult(error.getMessage());
            }
        };
    }

    /**
     * A null message means success. With no receiver at all, the outcome is only logged.
     */
    private void notifyLoginResult(String errorMsg) {
        if (receiver == null) {
            ScreenLog.e(OneDriveGalleryProvider.class.getSimpleName(), "_resumeSelectPhotoFragment--->receiver == null!");
            return;
        }
        if(errorMsg != null) {
            if(isReceiverExist())
                receiver.get().loginFailed();
        }
        else {
            if(isReceiverExist())
                receiver.get().loginSuccess();
        }
    }

    /**
     * The root folder id used for root albums and as the parentID of top-level folders.
     */
    private String getRootId()
    {
        return TextUtils.isEmpty(rootName) ? "root" : rootName;
    }


    /**
     * Updates the shared in-memory flag first and then writes it synchronously with commit. The
     * preferences file and the key share one name, and readInfo reads them back.
     */
    private static void saveLoginState(boolean loginState) {
        loggedIn = loginState;
        Context context = FPLibManager.getInstance().getContext();
        SharedPreferences.Editor edit =
                context.getSharedPreferences("onedrive--pref", Context.MODE_PRIVATE).edit();
        edit.putBoolean("onedrive--pref", loginState);
        edit.commit();
    }

    /**
     * Gives false when nothing has been saved yet. The value comes from preferences, not from the
     * in-memory flag.
     */
    public static boolean readInfo(){
        Context context = FPLibManager.getInstance().getContext();
        boolean s = context.getSharedPreferences("onedrive--pref",
                Context.MODE_PRIVATE).getBoolean( "onedrive--pref" ,false);

        return s;
    }

    /**
     * Reports the saved sign-in state, which may differ from loggedIn until a login or logout
     * callback runs.
     */
    public static boolean getSignStatus(){
        return readInfo();
    }

    /**
     * Builds a fresh config on every call. Its authenticator reads clientId and scopes at call
     * time, and SDK logging is set to debug.
     */
    public static IClientConfig createConfig() {
        MSAAuthenticator authenticator = new MSAAuthenticator() {
            @Override
            public String getClientId() {
                return clientId;
            }

            @Override
            public String[] getScopes() {
                return scopes;
            }
        };
        IClientConfig config = DefaultClientConfig.createWithAuthenticator(authenticator);
        config.getLogger().setLoggingLevel(LoggerLevel.Debug);
        return config;
    }

    /**
     * Cookies are deleted first in both branches. With a client, the client is cleared and false
     * is saved only after logout succeeds; on failure, both are left as they were.
     */
    public static void signout(){
        DeviceUtils.deleteAllCookies();
        if (oneDriveClient.get() != null) {
            oneDriveClient.get().getAuthenticator().logout(new ICallback<Void>(){
                @Override
                public void success(Void aVoid) {
                    oneDriveClient.set(null);
                    saveLoginState(false);
                }

                @Override
                public void failure(ClientException e) {
                    e.printStackTrace();
                    ScreenLog.e(logTag, "failure: " + e.getMessage());
                }
            });

        }else{
            // With no client, a standalone authenticator with the same client id and scopes is set
            // up on the last available activity and logged out, so any stored account is cleared.
            // The in-memory flag and the saved state are not changed in this branch.
            try {
                final MSAAuthenticator authenticator = new MSAAuthenticator() {
                    @Override
                    public String getClientId() {
                        return clientId;
                    }

                    @Override
                    public String[] getScopes() {
                        return scopes;
                    }
                };
                final IClientConfig OneDrive_SDK_Data = createConfig();

                authenticator.init(
                        OneDrive_SDK_Data.getExecutors(),
                        OneDrive_SDK_Data.getHttpProvider(),
                        BaseActivity.getLastPossibleActivity(),
                        OneDrive_SDK_Data.getLogger());

                authenticator.logout(new ICallback<Void>() {
                    @Override
                    public void success(Void a) {
                        ScreenLog.d(logTag, "success: " );
                    }

                    @Override
                    public void failure(ClientException e) {
                        ScreenLog.d(logTag, "failure: " + e);
                    }
                });

            } catch (Exception e) {
                ScreenLog.e(logTag, e.getMessage());
            }
        }
    }

    /**
     * Synchronized so two callers cannot both start a login. It returns whatever the reference
     * holds after the call, which is null when the activity is gone or the login has not yet
     * produced a client.
     */
    private synchronized IOneDriveClient ensureClient() {
        if (oneDriveClient.get() == null && activityRef.get() != null) {
            createClient(activityRef.get(), loginCallback);
        }
        return oneDriveClient.get();
    }

    public static IOneDriveClient getOneDriveClient()
    {
        return oneDriveClient.get();
    }

    /**
     * Needs both a client and a main fragment. The silent login result goes through loginCallback,
     * so a failure also reports loginFailed and signs out.
     */
    private void refreshAuthentication() {
        try {
            if (oneDriveClient.get() == null || mainFragment == null)
                return;
            oneDriveClient.get().getAuthenticator().loginSilent(new ICallback<IAccountInfo>() {
                @Override
                public void success(IAccountInfo session) {
                    if (loginCallback != null) {
                        loginCallback.success((Void) null);
                    }
                }

                @Override
                public void failure(ClientException e) {
                    if (loginCallback != null) {
                        loginCallback.failure(e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the interactive login with a fresh config. On success the client is stored before the
     * callback runs, so the receiver is told of the login only once getOneDriveClient returns the
     * new client.
     */
    private synchronized void createClient(Activity activity, final ICallback<Void> callback) {
        final OneDriveCallback<IOneDriveClient> authCallback = new OneDriveCallback<IOneDriveClient>(null, null) {
            @Override
            public void success(IOneDriveClient client) {
                oneDriveClient.set(client);
                callback.success((Void) null);
            }

            @Override
            public void failure(ClientException error) {
                callback.failure(error);
            }
        };
        new OneDriveClient.Builder()
                .fromConfig(createConfig())
                .loginAndBuildClient(activity, authCallback);
    }
}
