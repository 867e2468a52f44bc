/*
 * Lists a Dropbox account's folders and picture files through the Dropbox SDK and feeds them to a
 * weakly held receiver. getLoginURL opens the SDK's sign-in screen and sets isLogining; storeKeys
 * must then run to save the returned token in private preferences and build the shared client from
 * it. enumPhotos runs one listing at a time on an AsyncTask. It publishes each subfolder as an
 * album and each picture file as a photo, then ends with finishGotAlbum or processError. The
 * static flags and the single client are shared by every instance and are reset by signout.
 */
package com.zalrolix.fplib.workflow.selectphoto.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Dropbox photos through the Dropbox SDK. The folders page lists one folder at a time; with
 * S_LISTALLPHOTOS set, the whole Dropbox is listed at once as one album. The OAuth token is kept in
 * the "dropbox-pref" preferences.
 */
public class DropboxGalleryProvider extends BaseGalleryProvider {
    private static final String TAG = "DropboxGalleryProvider";
    private static final String PREF_NAME = "dropbox-pref";
    private static final String KEY_TOKEN = "token";

    /** Set by the "All photos" tab, cleared by the "Folders" tab. */
    public static boolean S_LISTALLPHOTOS = false;
    /** True while the Dropbox sign-in screen is open. */
    public static boolean isLogining = false;
    /** True once a page has built its grid after the sign-in. */
    private static boolean loggedIn = false;

    /**
     * Keeps listings from overlapping: enumPhotos refuses while this is set, and onPostExecute
     * clears it on the main thread.
     */
    private boolean enumerating = false;

    /**
     * The root album has an empty path, which the listing sends to the SDK as the top of the
     * Dropbox.
     */
    public DropboxGalleryProvider(IGalleryReceiver fragment) {
        receiver = new WeakReference<IGalleryReceiver>(fragment);
        root = new Album();
        root.id = "";
        root.path = "";
        root.name = "Dropbox";
        root.from = Source.Dropbox;
    }

    /** Builds the SDK client from the stored token. */
    public static class DropboxClientFactory {
        /**
         * One client per process; init ignores a new token while a client exists, so only clear
         * (through signout) lets a later token take effect.
         */
        private static DbxClientV2 client;

        public static void init(String accessToken) {
            if (client == null) {
                DbxRequestConfig config = DbxRequestConfig.newBuilder("fplib").build();
                client = new DbxClientV2(config, accessToken);
            }
        }

        public static DbxClientV2 getClient() {
            // Rebuilds the client from the stored token after clear or a process restart; with no
            // token it throws, which enumPhotos catches and reports as processError.
            if (client == null) {
                String token = readToken();
                if (TextUtils.isEmpty(token))
                    throw new IllegalStateException("Dropbox client not initialized.");
                init(token);
            }
            return client;
        }

        static void clear() {
            client = null;
        }
    }

    /**
     * Goes through the library's context, so FPLibManager must hold one before any token call.
     */
    private static SharedPreferences prefs() {
        return FPLibManager.getInstance().getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String readToken() {
        return prefs().getString(KEY_TOKEN, null);
    }

    /** Whether a Dropbox token has been stored. */
    public static boolean getSignStatus() {
        return !TextUtils.isEmpty(readToken());
    }

    public static boolean GetLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean value) {
        loggedIn = value;
    }

    /** Keeps the token the sign-in screen returned and builds the client from it. */
    public void storeKeys() {
        // A token returned by the sign-in screen replaces the stored one; when the screen returned
        // none, the stored token is used instead.
        String token = Auth.getOAuth2Token();
        if (!TextUtils.isEmpty(token)) {
            // commit writes synchronously, so the token is saved before the client is built from
            // it.
            prefs().edit().putString(KEY_TOKEN, token).commit();
        } else {
            token = readToken();
        }
        if (!TextUtils.isEmpty(token))
            DropboxClientFactory.init(token);
        // Cleared whether or not a token was found, so a resume without a token still ends the
        // sign-in state.
        isLogining = false;
    }

    public static void signout() {
        // Without the token and the client, the next getClient throws until a new sign-in stores a
        // token.
        prefs().edit().remove(KEY_TOKEN).commit();
        DropboxClientFactory.clear();
        loggedIn = false;
        isLogining = false;
    }

    @Override
    public boolean didLogin() {
        // Also true after the sign-in screen has returned but before storeKeys has stored the
        // token.
        return getSignStatus() || !TextUtils.isEmpty(Auth.getOAuth2Token());
    }

    /** Opens the Dropbox sign-in screen; the token arrives through storeKeys on the next resume. */
    @Override
    public String getLoginURL() {
        Context context = FPLibManager.getInstance().getContext();
        String appKey = context.getString(AppResources.StringKeys.dropbox_app_key);
        // Without an app key no sign-in starts and isLogining stays unchanged.
        if (TextUtils.isEmpty(appKey)) {
            ScreenLog.error(TAG, "no Dropbox app key");
            return null;
        }
        isLogining = true;
        Auth.startOAuth2Authentication(context, appKey);
        // Always null: the sign-in happens in the SDK's own screen, not at a URL the caller opens.
        return null;
    }

    @Override
    public boolean isEnumeratingPhotos() {
        return enumerating;
    }

    @Override
    public boolean enumPhotos(final Album album, boolean isAll) {
        // Returns false when there is no receiver, no album or a listing already running. After
        // starting the task it also returns false, so results arrive only through the receiver.
        if (!isReceiverExist() || album == null || enumerating)
            return false;
        enumerating = true;
        // Read once on the calling thread, so a tab switch during the listing does not change how
        // later pages are treated.
        final boolean listAll = S_LISTALLPHOTOS;
        new AsyncTask<Void, Photo, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    DbxClientV2 client = DropboxClientFactory.getClient();
                    // A null path is listed as the empty path, the top of the Dropbox; a recursive
                    // listing yields the files of every subfolder in one stream.
                    ListFolderResult result = client.files().listFolderBuilder(album.path == null ? "" : album.path)
                            .withRecursive(listAll).start();
                    // Pages until getHasMore is false, each request continuing from the previous
                    // cursor. Any SDK error ends the whole run as a failure, but items already
                    // published stay with the receiver.
                    while (true) {
                        for (Metadata m : result.getEntries()) {
                            // In all-photos mode folders are skipped because the recursive listing
                            // already yields their files; otherwise each subfolder becomes an
                            // album whose parent is album.
                            if (m instanceof FolderMetadata && !listAll)
                                publishProgress(toAlbum((FolderMetadata) m, album));
                            else if (m instanceof FileMetadata && isPhoto(m.getName()))
                                publishProgress(toPhoto((FileMetadata) m, listAll));
                        }
                        if (!result.getHasMore())
                            return true;
                        result = client.files().listFolderContinue(result.getCursor());
                    }
                } catch (Exception e) {
                    ScreenLog.error(TAG, e.toString());
                    return false;
                }
            }

            @Override
            protected void onProgressUpdate(Photo... photos) {
                // Runs on the main thread for each published item and drops it if the page is
                // gone.
                if (isReceiverExist())
                    receiver.get().gotPhoto(album, photos[0]);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // Cleared before the receiver check, so a new listing can start even after the
                // page has closed.
                enumerating = false;
                if (!isReceiverExist())
                    return;
                if (ok)
                    receiver.get().finishGotAlbum(album);
                else
                    receiver.get().processError();
            }
        }.execute();
        return false;
    }

    private boolean isPhoto(String name) {
        // Locale.US keeps lowercasing independent of the device language, so "PHOTO.JPG" matches
        // ".jpg".
        String n = name.toLowerCase(Locale.US);
        // A PNG counts only when isNoPNG() is false; "a.PNG" is skipped otherwise.
        if (n.endsWith(".png"))
            return !isNoPNG();
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".heic") || n.endsWith(".heif");
    }

    private static Album toAlbum(FolderMetadata m, Album parent) {
        Album a = new Album();
        a.from = Source.Dropbox;
        a.id = m.getId();
        a.name = m.getName();
        // The lowercase path is what a later enumPhotos call on this album lists.
        a.path = m.getPathLower();
        a.thumbPath = "folder.jpg";
        a.parentID = parent.id;
        return a;
    }

    /** The grid shows "dropboxthumbnail:\" thumbnails and the preview "https://db.tt" ones (see CloudImageFetcher). */
    private static Photo toPhoto(FileMetadata m, boolean listAll) {
        Photo p = new Photo();
        // Photos from the recursive listing are tagged DropboxListAll and the others Dropbox,
        // though both come from the same account.
        p.from = listAll ? Source.DropboxListAll : Source.Dropbox;
        p.id = m.getId();
        p.name = m.getName();
        p.path = "https://db.tt" + m.getPathLower();
        p.lowResPath = p.path;
        p.thumbPath = "dropboxthumbnail:\\" + m.getPathLower() + "/thumb-" + m.getName();
        p.size = String.valueOf(m.getSize());
        p.checkSum = m.getContentHash();
        // The client-modified time may be absent, and the timestamp then keeps its default.
        if (m.getClientModified() != null)
            p.timestamp = m.getClientModified().getTime();
        return p;
    }

    @Override
    public boolean enumAlbums() {
        // Folders reach the receiver as albums through enumPhotos, so this does nothing and
        // reports false.
        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    @Override
    public Album getParentAlbum(Album childAlbum) {
        // An album at any depth returns to the root.
        return getRootAlbum();
    }
}
