/*
 * Lists the signed-in user's albums and photos from the account's web API, in pages, on an
 * AsyncTask. For the root album it fetches the album list and hands each entry to the receiver as
 * an album; for any other album it fetches that album's photos. Items arrive one by one on the
 * main thread through gotPhoto. finishGotAlbum or processError then ends the run. Sign-in is
 * checked through FPLibSession and requested by posting an event on the bus.
 */
package com.zalrolix.fplib.workflow.selectphoto.jallator;

import android.app.Activity;
import android.os.AsyncTask;

import com.alnoro.jallator.utilities.networking.JallaTorAPI;
import com.zalrolix.fplib.FPLibSession;
import com.zalrolix.fplib.events.LaunchLoginViewWithinFlowEvent;
import com.zalrolix.fplib.tools.BusProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The photos the user uploaded to the own account, album by album: albums.list for the root,
 * albums.album for the photos of one album. Needs the user to be signed in.
 */
public class FreePrintProvider extends BaseGalleryProvider {
    /**
     * This is both the page size requested and the end test: a page shorter than this is the last.
     */
    private static final int PAGE_SIZE = 1000;

    public FreePrintProvider(IGalleryReceiver fragment) {
        receiver = new WeakReference<IGalleryReceiver>(fragment);
        root = new Album();
        // isRootAlbum tells this album apart, and its enumeration lists albums rather than photos.
        root.id = "jallator";
        root.name = Source.JallaTor.getTitle();
        root.from = Source.JallaTor;
    }

    @Override
    public boolean didLogin() {
        return FPLibSession.hasLogin();
    }

    /** Asks the host to open its sign-in screen for source. */
    public void login(Activity activity, Source source) {
        // Only posts the event; a bus listener opens the sign-in screen, and nothing here waits
        // for the outcome.
        BusProvider.getDefault().post(new LaunchLoginViewWithinFlowEvent(activity, source));
    }

    @Override
    public boolean enumPhotos(final Album album, boolean isAll) {
        // Nothing stops a second call while one is running; each call starts its own listing that
        // feeds the receiver.
        if (!isReceiverExist() || album == null)
            return false;
        final boolean isRoot = isRootAlbum(album);
        new AsyncTask<Void, Photo, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // from runs 0, 1000, 2000 and so on. For example, 2,350 albums take requests
                // returning 1000, 1000 and 350 items, and the third ends the loop. Exactly 1000
                // albums cost a second request that returns an empty page.
                for (int from = 0; ; from += PAGE_SIZE) {
                    JSONObject json = isRoot
                            ? JallaTorAPI.getsInstance().getAlbumList(String.valueOf(from), String.valueOf(PAGE_SIZE))
                            : JallaTorAPI.getsInstance().getAlbumInfo(album.id, String.valueOf(from), String.valueOf(PAGE_SIZE));
                    // A null response ends the run as a failure. A response without the expected
                    // array ends it as a success, so the album is finished with whatever was
                    // already published.
                    JSONArray items = json == null ? null : json.optJSONArray(isRoot ? "albums" : "photos");
                    if (items == null)
                        return json != null;
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        // Entries that are not objects are skipped without failing the page.
                        if (item != null)
                            publishProgress(isRoot ? toAlbum(item) : toPhoto(item));
                    }
                    if (items.length() < PAGE_SIZE)
                        return true;
                }
            }

            @Override
            protected void onProgressUpdate(Photo... photos) {
                // Runs on the main thread; items are dropped once the page is gone.
                if (isReceiverExist())
                    receiver.get().gotPhoto(album, photos[0]);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // Photos already published stay with the receiver, even on failure.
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

    private Album toAlbum(JSONObject item) {
        Album a = new Album();
        a.from = Source.JallaTor;
        a.id = item.optString("id");
        a.name = item.optString("name");
        // A missing count gives 0, and a missing cover_url leaves thumbPath null.
        a.count = item.optInt("count");
        a.thumbPath = item.optString("cover_url", null);
        // Every album hangs directly under the root.
        a.parentID = root.id;
        return a;
    }

    /** Same photo entries as AlbumPhotoLoader reads: url, sizes.s (thumbnail), sizes.ms (low resolution). */
    private static Photo toPhoto(JSONObject item) {
        Photo p = new Photo();
        p.from = Source.JallaTor;
        p.id = item.optString("id");
        // optString gives an empty string when url is missing.
        p.path = item.optString("url");
        JSONObject sizes = item.optJSONObject("sizes");
        if (sizes != null) {
            JSONObject thumb = sizes.optJSONObject("s");
            JSONObject lowRes = sizes.optJSONObject("ms");
            // Without sizes, thumbPath and lowResPath stay unset. With sizes, a missing "s" or
            // "ms" entry falls back to the full-size url.
            p.thumbPath = thumb != null ? thumb.optString("url") : p.path;
            p.lowResPath = lowRes != null ? lowRes.optString("url") : p.path;
        }
        // A missing width or height gives 0.
        p.width = item.optInt("width");
        p.height = item.optInt("height");
        return p;
    }

    @Override
    public boolean enumAlbums() {
        // Albums come from enumPhotos on the root, so this does nothing and reports false.
        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }
}
