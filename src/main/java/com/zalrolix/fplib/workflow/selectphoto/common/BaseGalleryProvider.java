/*
 * Keeps a process-wide memory, shared by every provider through static fields, of the last scroll
 * position in each gallery source: positions in real albums go to mSelectedAlbums, and positions
 * at a source's top level go to placeholder albums in mRootAlbums. setOperatedPosition records
 * positions, getLastPosition reads them back, and getLatestAlums reloads either list from
 * FeatureFlags only when it is empty. Each album is stored by Java serialization plus Base64,
 * under a key made of its source title plus an index (selected albums) or plus "_root"
 * (placeholders). saveAllSelectedAlbumsToPersitData deletes old keys, writes the current lists,
 * then empties memory, so the next read reloads from storage. Enumeration, login and cache methods
 * here are no-op stubs returning false or null.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.text.TextUtils;
import android.util.Base64;

import com.zalrolix.fplib.tools.FeatureFlags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseGalleryProvider implements IGalleryProvider {

    public static final String SAVE_TAG_LATESTALBUM = "LatestAlbum";

    /**
     * Key for a source's placeholder is its title plus this suffix, e.g. title T gives "T_root".
     */
    private static final String FAKE_ROOT_ALBUM_SUFFIX = "_root";
    /**
     * Static, so every provider instance shares it; it lives in memory until
     * saveAllSelectedAlbumsToPersitData writes it out and clears it.
     */
    public static ArrayList<Album> mSelectedAlbums = new ArrayList<Album>();
    private static List<Album> mRootAlbums = new ArrayList<Album>();
    /**
     * Null means "not cached": getLatestAlbum then reloads it from the LatestAlbum key.
     */
    private static Album mLatestAlbum = null;

    /**
     * Weak so the provider does not keep the receiver alive; release drops it entirely.
     */
    protected WeakReference<IGalleryReceiver> receiver;

    protected boolean noPNG = false;

    protected Album root;

    protected boolean isSupportSquarePhoto = true;
    
    /**
     * Fixed order in which per-source keys are written, removed and read; an Album whose source is
     * not listed here is never saved or loaded.
     */
    private static Source[] sourceList = {
    	Source.RecentPhotos,
    	Source.Local,
    	Source.JallaTor,
    	Source.Facebook,
    	Source.Instagram,
    	Source.Dropbox,
    	Source.Picasa,
    	Source.GoogleDrive,
    	Source.OneDrive,
    	Source.SnapFish,
        Source.DropboxListAll
    };

    public boolean isNoPNG() {
        return noPNG;
    }

    public void setNoPNG(boolean bNoPng) {
        this.noPNG = bNoPng;
    }

    @Override
    public Album getRootAlbum() {
        return root;
    }

    public String getRootPath() {
        return "";
    }

    @Override
    public void setOperatedPosition(Album album, Source source, int position) {
        Album rootAlbum = album;
        if (rootAlbum == null) {
            rootAlbum = getRootAlbum();
        } else {
            mLatestAlbum = album;
        }
        if (rootAlbum == null) {
            Album mRootAlbum = new Album();
            mRootAlbum.from = source;
            mRootAlbum.latestPosition = position;
            mRootAlbum.id = source.getTitle();
            addToListIfNotExist(mRootAlbums, mRootAlbum);
            mLatestAlbum = null;
        }
        if (rootAlbum != null) {
            rootAlbum.latestPosition = position;
            addToListIfNotExist(mSelectedAlbums, rootAlbum);
        }
    }

    /**
     * Matches on case-insensitive id plus identical source; on a match only latestPosition is
     * copied, so the first stored instance stays in the list. An album with a null id never
     * matches and is appended every time.
     */
    private static void addToListIfNotExist(List<Album> listAlbums, Album album) {
        boolean alreadyExists = false;
        for (int i = 0; i < listAlbums.size(); i++) {
            if (album.id != null && album.id.equalsIgnoreCase(listAlbums.get(i).id) && album.from == listAlbums.get(i).from) {
                //get the latest
                listAlbums.get(i).latestPosition = album.latestPosition;
                alreadyExists = true;
                break;
            }
        }
        if (!alreadyExists) {
            listAlbums.add(album);
        }
    }

    @Override
    public ArrayList<Album> getLatestAlums() {
        if (mSelectedAlbums == null || mSelectedAlbums.size() == 0) {
            _loadSelectedAlbums();
        }
        if (mRootAlbums == null || mRootAlbums.isEmpty()) {
            _loadRootAlbums();
        }
        return mSelectedAlbums;
    }

    @Override
    public int getLastPosition(Album album, Source source) {
        if (album == null && mRootAlbums != null) {
            for (Album a : mRootAlbums
                    ) {
                if (a != null && a.from.equals(source)) {
                    return a.latestPosition;
                }
            }
        }
        if (album != null && mSelectedAlbums != null) {
            for (Album a : mSelectedAlbums
                    ) {
                //match on both id and source
                if (a != null && a.id != null && a.id.equalsIgnoreCase(album.id) && a.from != null && album.from!=null && a.from.equals(album.from)) {
                    return a.latestPosition;
                }
            }
        } else if (getRootAlbum() != null && mSelectedAlbums != null) {
            for (Album a : mSelectedAlbums
                    ) {
                if (a != null && a.id != null && a.id.equalsIgnoreCase(getRootAlbum().id) && a.from.equals(getRootAlbum().from)) {
                    return a.latestPosition;
                }
            }
        }
        return -1;
    }

    @Override
    public void pageFinished(String url) {

    }

    @Override
    public boolean isEnumeratingPhotos() {
        return false;
    }

    @Override
    public boolean didLogin() {
        return false;
    }

    @Override
    public String getLoginURL() {
        return null;
    }

    @Override
    public boolean enumAlbums() {
        return false;
    }

    @Override
    public boolean enumAlbumsWithoutNotification() {
        return false;
    }

    @Override
    public boolean enumPhotos(Album album, boolean isAll) {

        return false;
    }

    @Override
    public void release() {
        receiver = null;
    }

    public void clearCache(Album album) {

    }

    public static void saveAllSelectedAlbumsToPersitData() {

        // Old keys go first so that indexes from an earlier, longer list are removed before the
        // shorter list is written from index 0.
        if (mSelectedAlbums != null && mSelectedAlbums.size() != 0) {
            _removeAllSelectedAlbums();
            _saveSelectedAlbums();
            // Memory is emptied so the next getLatestAlums reloads what was just written.
            mSelectedAlbums.clear();
        }


        if (mRootAlbums != null && !mRootAlbums.isEmpty()) {
            _removeAllRootAlbums();
            _saveAllRootAlbums();
            mRootAlbums.clear();
        }
    }

    /**
     * Removes T0, T1, … for each source title T and stops at the first missing index, so keys
     * after a gap stay.
     */
    public static void _removeAllSelectedAlbums() {
        boolean bAvailable = false;
        for (int i = 0; i < sourceList.length; i++) {
            bAvailable = FeatureFlags.instance().contains(sourceList[i].getTitle() + "0");
            int j = 0;
            while (bAvailable) {
                FeatureFlags.instance().remove(sourceList[i].getTitle() + j);
                j++;
                bAvailable = FeatureFlags.instance().contains(sourceList[i].getTitle() + j);
            }
        }
    }

    /**
     * Numbering restarts at 0 per source in list order, e.g. two albums of source A and one of B
     * give A0, A1, B0.
     */
    private static void _saveSelectedAlbums() {
        int count = 0;
        for (int i = 0; i < sourceList.length; i++) {
            count = 0;
            for (Album album : mSelectedAlbums
                    ) {
                if (album.from == sourceList[i]) {
                    saveAlbumToPersitData(album, sourceList[i].getTitle() + count, sourceList[i]);
                    count++;
                }
            }
        }
    }

    /**
     * Reads the same contiguous index run; an entry that fails to decode is skipped, but scanning
     * continues.
     */
    private void _loadSelectedAlbums() {
        mSelectedAlbums.clear();
        boolean bAvailable = false;
        Album album = null;
        for (int i = 0; i < sourceList.length; i++) {
            bAvailable = FeatureFlags.instance().contains(sourceList[i].getTitle() + "0");
            int j = 0;
            while (bAvailable) {
                // The unary plus leaves j unchanged, so the key is title plus index.
                album = loadAlbumFromPersistData(sourceList[i].getTitle() + +j);
                if (album != null) {
                    mSelectedAlbums.add(album);
                }
                j++;
                bAvailable = FeatureFlags.instance().contains(sourceList[i].getTitle() + j);
            }
        }
    }

    public static void saveAlbumToPersitData(Album album, String tag, Source selectedAlbumSource) {
        // For the LatestAlbum key a null album is replaced by a source-only placeholder at
        // position 0, so getLatestAlbum later returns non-null.
        if (SAVE_TAG_LATESTALBUM.equals(tag) && album == null) {
            album = new Album();
            album.from = selectedAlbumSource;
            album.latestPosition = 0;
            album.id = null;
        }
        if (SAVE_TAG_LATESTALBUM.equalsIgnoreCase(tag)) {
            mLatestAlbum = album;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(album);
            // NO_PADDING must match the flag used when decoding in loadAlbumFromPersistData.
            // Serialization errors are printed and nothing is stored.
            String albumString = Base64.encodeToString(baos.toByteArray(), Base64.NO_PADDING);
            FeatureFlags.instance().putString(tag, albumString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeLastAlbumFromPersitData() {
        if (FeatureFlags.instance().contains(SAVE_TAG_LATESTALBUM)) {
            FeatureFlags.instance().remove(SAVE_TAG_LATESTALBUM);
        }
        mLatestAlbum = null;
    }

    public static Album getLatestAlbum() {
        // When storage has no entry the field stays null, so each call reads storage again.
        if (mLatestAlbum == null) {
            mLatestAlbum = loadAlbumFromPersistData(SAVE_TAG_LATESTALBUM);
        }
        return mLatestAlbum;
    }

    public static void clearLatestSelectInfo() {
        // Only selected albums and the latest album are cleared; root placeholders stay in memory
        // and storage.
        try{
            mSelectedAlbums.clear();
            mLatestAlbum = null;
            _removeAllSelectedAlbums();
            //this album always be the latest ,always working with the mSelectedAlbums,also need to clear once mSelectedAlbums cleared
            FeatureFlags.instance().remove(SAVE_TAG_LATESTALBUM);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private static Album loadAlbumFromPersistData(String tag) {
        ObjectInputStream ois = null;
        Album album = null;
        String encodedAlbum = FeatureFlags.instance().getString(tag, "");
        // The empty default marks a missing key; a decode or class failure below also yields null.
        if ("".equals(encodedAlbum)) {
            return null;
        }
        byte[] base64 = Base64.decode(encodedAlbum.getBytes(), Base64.NO_PADDING);
        ByteArrayInputStream bais = new ByteArrayInputStream(base64);
        try {
            ois = new ObjectInputStream(bais);
            try {
                album = (Album) ois.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return album;
    }

    /**
     * One key per source, so if several placeholders share a source the last one written wins.
     */
    private static void _saveAllRootAlbums() {
        for (int i = 0; i < sourceList.length; i++) {
            for (Album album : mRootAlbums
                    ) {
                if (album.from == sourceList[i]) {
                    saveAlbumToPersitData(album, sourceList[i].getTitle() + FAKE_ROOT_ALBUM_SUFFIX, sourceList[i]);
                }
            }
        }
    }

    public static void _removeAllRootAlbums() {
        boolean bAvailable = false;
        for (int i = 0; i < sourceList.length; i++) {
            bAvailable = FeatureFlags.instance().contains(sourceList[i].getTitle() + FAKE_ROOT_ALBUM_SUFFIX);
            if (bAvailable) {
                FeatureFlags.instance().remove(sourceList[i].getTitle() + FAKE_ROOT_ALBUM_SUFFIX);
            }
        }
    }

    /**
     * Yields at most one placeholder per source.
     */
    private void _loadRootAlbums() {
        mRootAlbums.clear();
        boolean bAvailable = false;
        Album album = null;
        for (int i = 0; i < sourceList.length; i++) {
            bAvailable = FeatureFlags.instance().contains(sourceList[i].getTitle() + FAKE_ROOT_ALBUM_SUFFIX);
            if (bAvailable) {
                album = loadAlbumFromPersistData(sourceList[i].getTitle() + FAKE_ROOT_ALBUM_SUFFIX);
                if (album != null) {
                    mRootAlbums.add(album);
                }
            }
        }
    }

    public void setSupportSquarePhoto(boolean bSupportSquarePhoto) {
        isSupportSquarePhoto = bSupportSquarePhoto;
    }

    public boolean isSquarePhoto() {
        return isSupportSquarePhoto;
    }
    public Album getParentAlbum(Album childAlbum) {
        return getRootAlbum();
    }

    /**
     * Null counts as root; otherwise identity or equal ids, where TextUtils.equals treats two null
     * ids as equal.
     */
    public boolean isRootAlbum(Album album) {
        if (album == null) {
            return true;
        }
        if (album == getRootAlbum()) {
            return true;
        }
        if(album != null && getRootAlbum() != null) {
            return TextUtils.equals(album.id, getRootAlbum().id);
        }
        return false;
    }

    protected boolean isReceiverExist() {
        // The referent may have been collected even though the reference is still set.
        return receiver != null && receiver.get() != null;
    }
}
