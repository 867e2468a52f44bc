package com.zalrolix.fplib.workflow.selectphoto.onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.onedrive.sdk.a.ad;
import com.onedrive.sdk.a.ap;
import com.onedrive.sdk.a.i;
import com.onedrive.sdk.a.k;
import com.onedrive.sdk.a.n;
import com.onedrive.sdk.a.v;
import com.onedrive.sdk.authentication.e;
import com.onedrive.sdk.c.c;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.d;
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
 * Provider for OneDrive galleries. Folders are cached by id in albumCache, photos in photoCache
 * keyed by album id and then photo id, and pendingAlbumIds holds albums whose load is still
 * running.
 */
public class OneDriveGalleryProvider extends BaseGalleryProvider
{
    private String rootName;
    private WeakReference<Activity> activityRef;
    /**
     * Assigned only in the constructor. The authenticators from createConfig and signout return
     * whatever it holds when they are called.
     */
    public static String clientId;

    private static final String logTag = "b";
    private static final String[] scopes = {"onedrive.readwrite", "onedrive.appfolder"};

    private HashMap<String,Album> albumCache = new HashMap<String,Album>();
    private HashMap<String,LinkedHashMap<String,Photo>> photoCache = new HashMap<String,LinkedHashMap<String,Photo>>();

    private ArrayList<String> pendingAlbumIds = new ArrayList<String>();

    /**
     * On success, the login state is persisted before the receiver hears of it. On failure, the
     * receiver is told and then signout clears cookies and the shared client.
     */
    private OneDriveCallback<Void> loginCallback = new OneDriveCallback<Void>(null, null)
    {
        @Override
        public void a(final Void result) {
            // User has signed in
            saveLoginState(true);
            notifyLoginResult(null);
        }

        @Override
        public void a(final ClientException error) {
            notifyLoginResult(error.getMessage());
            signout();
        }
    };

    private static boolean loggedIn = false;

    /**
     * Static, so all provider instances share one client and one loggedIn flag. signout clears the
     * client only after sign-out succeeds.
     */
    private static final AtomicReference<n> oneDriveClient = new AtomicReference<>();
    private WeakReference<SelectPhotoMainFragment> mainFragment;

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

        // Weak references keep the provider from holding the activity and fragment alive.
        activityRef = new WeakReference<Activity>(fu.parentActivity.getActivity());
        receiver = new WeakReference<IGalleryReceiver>(fu);
    }

    /**
     * A null or empty parentID yields a fresh root album. An unknown parent also falls back to the
     * root, and the cached root instance is preferred because it carries the counts set while
     * loading.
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
            Album a2 = albumCache.get(a.parentID);
            if (a2 == null)
            {
                a2 = getRootAlbum();
                if (albumCache.get(a2.id) != null)
                    a2 = albumCache.get(a2.id);

            }
            return a2;
        }
    }

    @Override
    public Album getRootAlbum()
    {
        // A new instance is built on every call, so identity with the cached root holds only
        // through id.
        Album a = new Album();
        a.name = getRootId();
        a.id = getRootId();
        a.from = Source.OneDrive;
        return a;
    }

    /**
     * Always false; folders are found as items while enumPhotos loads an album.
     */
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
     * This has side effects. Without a client it starts creating one; with a client but no login
     * it refreshes authentication. Either result arrives later through loginCallback, so this call
     * returns the flag as it stands now.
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

    public void setMainFragment(SelectPhotoMainFragment sp){
        mainFragment = new WeakReference<SelectPhotoMainFragment>(sp);
    }

    @Override
    public String getLoginURL(){
        return null;
    }

    @Override
    public String getRootPath()
    {
        return "root";
    }

    /**
     * Returns true only when the album was served from photoCache without force; it returns false
     * when a request was started, when one is already pending, and when nothing was done. If only
     * sub-albums were replayed from albumCache, finishAdd is true, so no request is sent and
     * finishGotAlbum is not called.
     */
    @Override
    public boolean enumPhotos(Album a, boolean force)
    {
        if (isReceiverExist() && a != null) {
            if (pendingAlbumIds.contains(a.id))
                return false;

            boolean finishAdd = false;
            if (!force) {
                if (albumCache != null){
                    Iterator<String> iter = albumCache.keySet().iterator();
                    while (iter.hasNext()) {
                        String parentID = iter.next();
                        Album album = albumCache.get(parentID);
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
            if (!finishAdd) {
                // The id is added before the request so a repeated call during loading returns
                // early. It is removed only by a task that sees response.a() == null. Paths that
                // never reach that point leave the id here, and later calls return false.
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
     * After this, receiver is null and every delivery is skipped. Clearing activityRef stops
     * ensureClient from creating a client.
     */
    @Override
    public void release(){
        super.release();
        receiver = null;
        mainFragment = null;
        activityRef.clear();
    }

    /**
     * Returns null when either nested object is absent; the result becomes checkSum.
     */
    private String getFileHash(v item)
    {
        String ret = null;

        if (item.o != null && item.o.a != null)
            ret = item.o.a.b;

        return ret;
    }

    private void loadAlbumPhotos(Album a, String albumID)
    {
        if (ensureClient() != null) {
            // Without a client nothing is requested, and the album added to pendingAlbumIds stays
            // there. Results go to FetchAlbumTask through createPhotosCallback.
            ensureClient().b().a(albumID).b().a().a("thumbnails").a(createPhotosCallback(a, albumID));
        }
    }

    /**
     * Handles each further page of an album. Photos without thumbnails are dropped here, and
     * finishGotAlbum is sent only after the page where response.a() is null.
     */
    private class ParseItemsTask extends AsyncTask<Album, Photo, ArrayList<Photo>>
    {
        private Album album;
        private i response;
        private ArrayList<v> items;
        private String parentId;

        public ParseItemsTask(Album a, i r, ArrayList<v> items, String pId)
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
            if (items == null || items.size() < 0)
                return null;
            for (v item : items) {
                //add subalbum
                if (item.q != null) {
                    try {
                        Album subA = new Album();
                        subA.from = Source.OneDrive;
                        subA.id = item.f;
                        subA.path = "folder.jpg";
                        subA.thumbPath = "folder.jpg";
                        subA.name = item.i;
                        subA.count = item.q.a;

                        // Direct children of the root get getRootId() as parentID, which matches
                        // getRootAlbum().id. That match lets getParentAlbum and the cached replay
                        // in enumPhotos find them. Other folders take the parent id from item.j.b.
                        if (a.id.equalsIgnoreCase(getRootId()))
                            subA.parentID = getRootId();
                        else
                            subA.parentID = item.j.b;
                        //do cache
                        if (!albumCache.containsKey(subA.id)) {
                            // An album already cached is reused, so earlier state on that
                            // instance, such as count and _hasPhotos, carries over.
                            if (!subAlbum.contains(subA))
                                subAlbum.add(subA);
                            albumCache.put(subA.id, subA);
                        } else
                            subAlbum.add(albumCache.get(subA.id));

                    } catch (Exception e) {
                        // A failing folder item is logged and skipped, and the loop goes on with
                        // the next item.
                        ScreenLog.e(logTag, e.toString());
                    }
                } else {
                    // Items that have neither item.q nor item.o are skipped.
                    if (item.o == null) {
                        continue;
                    }
                    Photo p = new Photo();
                    p.from = Source.OneDrive;
                    p.id = item.f;
                    p.name = item.i;
                    if (item.b != null)
                        p.timestamp = item.b.getTimeInMillis();

                    //get photo size
                    if (item.r != null) {
                        Integer width = item.r.b;
                        // Only positive sizes are stored; otherwise the Photo's own values remain.
                        if (width > 0)
                            p.width = width;
                        Integer height = item.r.a;
                        if (height > 0)
                            p.height = height;
                    }
                    // The number is turned into text, so 2048 becomes "2048".
                    p.size = item.k + "";
                    p.checkSum = getFileHash(item);

                    try {
                        //add photo
                        boolean isPhoto;

                        // The check is a suffix test on the lowercased name, so "IMG_01.JPG"
                        // becomes "img_01.jpg" and matches. isNoPNG() removes png from the
                        // accepted set.
                        String lName = item.o.b.toLowerCase();

                        if (isNoPNG()) {
                            isPhoto = lName.endsWith("jpg") || lName.endsWith("jpeg") || lName.endsWith("heic") || lName.endsWith("heif");
                        } else {
                            isPhoto = lName.endsWith("jpg") || lName.endsWith("jpeg") || lName.endsWith("png") || lName.endsWith("heic") || lName.endsWith("heif");
                        }

                        if (isPhoto)
                        {
                            try {
                                // A parse failure is printed and leaves path unset. The photo is
                                // still considered below.
                                p.path = new JSONObject(item.a().toString()).optString("@content.downloadUrl");
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // only photos that come with thumbnails are kept here
                            if (item.D != null && item.D.b() != null && item.D.b().size() > 0)
                            {
                                // Both paths use the last thumbnail entry. With three entries that
                                // is index 2; with one entry it is index 0.
                                int lowResIdx = item.D.b().size() - 1;
                                ap tn = (ap) item.D.b().get(lowResIdx);
                                if (tn != null)
                                {
                                    p.lowResPath = tn.b.b;

                                    p.thumbPath = tn.b.b;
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

            // The album is cached after its items. From then on, the albumCache.containsKey(a.id)
            // test in enumPhotos lets its sub-albums be replayed.
            albumCache.put(a.id, a);
            // Sub-albums are published before photos, and both run through onProgressUpdate on the
            // main thread. publishProgress accepts an Album here, so Album must be a Photo
            // subtype.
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
                // Pages merge into the same map, so count grows across pages: 200 photos on the
                // first page and 150 on the next give a.count = 350. A repeated id replaces the
                // stored photo but keeps its original position.
                photoCache.get(a.id).putAll(cachePhoto);
            } else
                photoCache.put(a.id, cachePhoto);
            if (photoCache.get(a.id) != null)
                a.count = photoCache.get(a.id).size();

            // check empty
            if (photos.size() == 0 && subAlbum.size() == 0) {
                // Pending is cleared only when response.a() is null. Otherwise the album stays
                // pending while ParseItemsTask handles the following pages.
                if (response.a() == null)
                    pendingAlbumIds.remove(a.id);
                return null; // empty
            }

            if (response.a() == null){
                pendingAlbumIds.remove(a.id);
            }

            return photos;
        }

        @Override
        protected void onProgressUpdate(Photo... item)
        {
            deliverPhoto(item);
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> photos) {
            finishParse(photos);
        }

        protected void deliverPhoto(Photo... p)
        {
            if(isReceiverExist())
            {
                receiver.get().gotPhoto(album, p[0]);
            }
        }

        protected void finishParse(ArrayList<Photo> photos){
            // check children
            if (response.a() != null) {
                // The request on response.a() goes to createChildrenCallback, which starts another
                // ParseItemsTask. This chain repeats until a response has response.a() == null.
                k childPage = (k) response.a();
                childPage.a().a(createChildrenCallback(album, parentId));
            }else if (response.a() == null){
                if(isReceiverExist()){
                    receiver.get().finishGotAlbum(album);
                }
            }

            super.onPostExecute(photos);
        }
    }

    /**
     * Handles the first response for an album requested by enumPhotos. Unlike ParseItemsTask,
     * photos without thumbnails fall back to the download URL, and finishGotAlbum is sent right
     * after this page even when more follow.
     */
    private class FetchAlbumTask extends AsyncTask<Album, Photo, ArrayList<Photo>>
    {
        private Album album;
        private i response;
        private String parentId;

        public FetchAlbumTask(Album a, i r, String pId)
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
            // With no response or no items, this returns null without touching pendingAlbumIds.
            // onPostExecute still runs and sends finishGotAlbum.
            if(response != null && response.b() != null) {
                for (v item : (List<v>) response.b()) {
                    //add subalbum
                    if (item.q != null) {
                        try {
                            Album subA = new Album();
                            subA.from = Source.OneDrive;
                            subA.id = item.f;
                            subA.path = "folder.jpg";
                            subA.thumbPath = "folder.jpg";
                            subA.name = item.i;
                            subA.count = item.q.a;

                            if (a.id.equalsIgnoreCase(getRootId()))
                                subA.parentID = getRootId();
                            else
                                subA.parentID = item.j.b;
                            //do cache
                            if (!albumCache.containsKey(subA.id)) {
                                if (!subAlbum.contains(subA))
                                    subAlbum.add(subA);
                                albumCache.put(subA.id, subA);
                            } else
                                subAlbum.add(albumCache.get(subA.id));

                        } catch (Exception e) {
                            ScreenLog.e(logTag, e.toString());
                        }
                    } else {
                        if (item.o == null) {
                            continue;
                        }
                        Photo p = new Photo();
                        p.from = Source.OneDrive;
                        p.id = item.f;
                        p.name = item.i;
                        if (item.b != null)
                            p.timestamp = item.b.getTimeInMillis();

                        //get photo size
                        if (item.r != null) {
                            Integer width = item.r.b;
                            if (width > 0)
                                p.width = width;
                            Integer height = item.r.a;
                            if (height > 0)
                                p.height = height;
                        }
                        p.size = item.k + "";
                        p.checkSum = getFileHash(item);

                        try {
                            //add photo
                            boolean isPhoto = false;

                            String lName = item.o.b.toLowerCase();

                            if (isNoPNG()) {
                                isPhoto = lName.endsWith("jpg") || lName.endsWith("jpeg") || lName.endsWith("heic") || lName.endsWith("heif");
                            } else {
                                isPhoto = lName.endsWith("jpg") || lName.endsWith("jpeg") || lName.endsWith("png") || lName.endsWith("heic") || lName.endsWith("heif");
                            }

                            if (isPhoto)
                            {
                                try {
                                    p.path = new JSONObject(item.a().toString()).optString("@content.downloadUrl");
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                if (item.D != null && item.D.b() != null && item.D.b().size() > 0) {
                                    int lowResIdx = item.D.b().size() - 1;
                                    ap tn = (ap) item.D.b().get(lowResIdx);
                                    if (tn != null) {
                                        p.lowResPath = tn.b.b;
                                        p.thumbPath = tn.b.b;
                                    }
                                }else {
                                    // no thumbnails returned, fall back to the download url
                                    p.lowResPath = p.path;
                                    p.thumbPath = p.path;
                                }
                                if (!photos.contains(p))
                                    photos.add(p);

                                // p is already in the list, so this reset changes the listed
                                // photo. PNGs get their download URL as lowResPath while thumbPath
                                // keeps the thumbnail.
                                if (!isNoPNG() && lName.endsWith("png"))
                                    p.lowResPath = p.path;
                            }
                        } catch (Exception ex1) {
                            ex1.printStackTrace();
                        }
                    }
                } // end for var v

                // For the root, remove followed by add leaves a single occurrence at the end of
                // the list. The id is still cleared below once response.a() is null.
                if (a.id.compareToIgnoreCase(getRootId()) == 0) {
                    albumCache.put(a.id, a);
                    if (response.b() != null && response.b().size() > 0 && response.b().get(0) != null && ((v) response.b().get(0)).j != null){
                        pendingAlbumIds.remove(a.id);
                        pendingAlbumIds.add(a.id);
                    }
                }
                albumCache.put(a.id, a);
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
                    if (response.a() == null)
                        pendingAlbumIds.remove(a.id);
                    return null; // empty
                }

                if (response.a() == null){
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

        protected void finishAlbum(ArrayList<Photo> photos){
            if (isReceiverExist())
            {
                receiver.get().finishGotAlbum(album);
            }
            // check children
            if (response.a() != null) {
                k childPage = (k) response.a();
                childPage.a().a(createChildrenCallback(album, parentId));
            }

            super.onPostExecute(photos);
        }
    }

    /**
     * The items are copied into a new list before the task starts. Errors are only logged, so the
     * album stays pending and no finishGotAlbum follows.
     */
    private OneDriveCallback<i> createChildrenCallback(final Album album, final String parentId)
    {
        return new OneDriveCallback<i>(album, parentId) {
            @Override
            public void a(i result) {
                final ArrayList<v> pendingPhotos = new ArrayList<>();
                pendingPhotos.addAll(result.b());
                ParseItemsTask task = new ParseItemsTask(album, result, pendingPhotos, parentId);
                task.execute(album);
            }

            @Override
            public void a(ClientException error) {
                if (error != null && error.getMessage() != null)
                    ScreenLog.e(getClass().getSimpleName(), error.getMessage());
            }
        };
    }

    /**
     * A failed page load is reported through loginFailed, and pendingAlbumIds is not cleared.
     */
    private OneDriveCallback<i> createPhotosCallback(final Album album, final String parentId)
    {
        return new OneDriveCallback<i>(album, parentId) {
            @Override
            public void a(i result) {
                FetchAlbumTask task = new FetchAlbumTask(album, result, parentId);
                task.execute(album);
            }

            @Override
            public void a(ClientException error)
            {
                notifyLoginResult(error.getMessage());
            }
        };
    }

    /**
     * A null errorMsg counts as success, and any non-null message counts as failure.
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
     * A null or empty rootName yields "root", the same value getRootPath returns.
     */
    private String getRootId()
    {
        return TextUtils.isEmpty(rootName) ? "root" : rootName;
    }


    /**
     * loggedIn is set first, and commit writes synchronously. The same string serves as both file
     * name and key.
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
     * Returns false when nothing was ever saved. This is the persisted flag, not the in-memory
     * loggedIn.
     */
    public static boolean readInfo(){
        Context context = FPLibManager.getInstance().getContext();
        boolean s = context.getSharedPreferences("onedrive--pref",
                Context.MODE_PRIVATE).getBoolean( "onedrive--pref" ,false);

        return s;
    }

    public static boolean getSignStatus(){
        return readInfo();
    }

    /**
     * Each call builds a new authenticator that reads the static clientId and scopes at call time.
     */
    public static d createConfig() {
        e authenticator = new e() {
            @Override
            public String c() {
                return clientId;
            }

            @Override
            public String[] d() {
                return scopes;
            }
        };
        d config = com.onedrive.sdk.core.b_2.createWithAuthenticator(authenticator);
        config.e().a(c.Debug);
        return config;
    }

    /**
     * Cookies are cleared on every call. With a client, the client and saved state are cleared
     * only on success. Without one, a fresh authenticator is set up on the last possible activity,
     * only the outcome is logged, and the saved state is left as it was.
     */
    public static void signout(){
        DeviceUtils.deleteAllCookies();
        if (oneDriveClient.get() != null) {
            oneDriveClient.get().a().b(new com.onedrive.sdk.concurrency.c<Void>(){
                @Override
                public void a(Void aVoid) {
                    oneDriveClient.set(null);
                    saveLoginState(false);
                }

                @Override
                public void a(ClientException e) {
                    e.printStackTrace();
                    ScreenLog.e(logTag, "failure: " + e.getMessage());
                }
            });

        }else{
            try {
                final e authenticator = new e() {
                    @Override
                    public String c() {
                        return clientId;
                    }

                    @Override
                    public String[] d() {
                        return scopes;
                    }
                };
                final d OneDrive_SDK_Data = createConfig();

                authenticator.a(
                        OneDrive_SDK_Data.d(),
                        OneDrive_SDK_Data.b(),
                        BaseActivity.getLastPossibleActivity(),
                        OneDrive_SDK_Data.e());

                authenticator.b(new com.onedrive.sdk.concurrency.c<Void>() {
                    @Override
                    public void a(Void a) {
                        ScreenLog.d(logTag, "success: " );
                    }

                    @Override
                    public void a(ClientException e) {
                        ScreenLog.d(logTag, "failure: " + e);
                    }
                });

            } catch (Exception e) {
                ScreenLog.e(logTag, e.getMessage());
            }
        }
    }

    /**
     * The client is stored only inside the createClient callback, so the call that starts creation
     * may still return null. Once the activity is gone, no client is created and null is returned.
     */
    private synchronized n ensureClient() {
        if (oneDriveClient.get() == null && activityRef.get() != null) {
            createClient(activityRef.get(), loginCallback);
        }
        return oneDriveClient.get();
    }

    public static n getOneDriveClient()
    {
        return oneDriveClient.get();
    }

    /**
     * Does nothing until setMainFragment has been called, and nothing after release. Success marks
     * the login and persists it; failure leads to signout through loginCallback.
     */
    private void refreshAuthentication() {
        try {
            if (oneDriveClient.get() == null || mainFragment == null)
                return;
            oneDriveClient.get().a().a(new com.onedrive.sdk.concurrency.c<com.onedrive.sdk.authentication.b_2>() {
                @Override
                public void a(com.onedrive.sdk.authentication.b_2 session) {
                    if (loginCallback != null) {
                        loginCallback.a((Void) null);
                    }
                }

                @Override
                public void a(ClientException e) {
                    if (loginCallback != null) {
                        loginCallback.a(e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The client is stored before the callback runs, so loginCallback and later ensureClient calls
     * see it.
     */
    private synchronized void createClient(Activity activity, final com.onedrive.sdk.concurrency.c<Void> callback) {
        final OneDriveCallback<n> authCallback = new OneDriveCallback<n>(null, null) {
            @Override
            public void a(n client) {
                oneDriveClient.set(client);
                callback.a((Void) null);
            }

            @Override
            public void a(ClientException error) {
                callback.a(error);
            }
        };
        new ad.a_2()
                .a(createConfig())
                .a(activity, authCallback);
    }
}
