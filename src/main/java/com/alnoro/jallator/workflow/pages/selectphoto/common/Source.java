package com.alnoro.jallator.workflow.pages.selectphoto.common;

import com.alnoro.jallator.AppResources;
import com.zalrolix.fptiles.ww.R;

/**
 * The ordinals index SourceIconResID and SourceTitle, and detachFrom maps ints back to constants.
 * Reordering or inserting constants shifts all three.
 */
public enum Source {
    Unknown,// 0
    Local,// 1
    Instagram,// 2
    Flickr,// 3
    Facebook,// 4
    Picasa,// 5
    Dropbox,// 6
    OneDrive,// 7
    GoogleDrive,// 8
    Amazon,// 9
    JallaTor,// 10
    Verizon,// 11
    SnapFish,
    DropboxListAll;

    /* ************************** Static properties **************************** */

    static int[] SourceIconResID = {
        0 /* resource id for unknown source */,
                R.drawable.ic_photos /* resource id for local source */,
                R.drawable.ic_instagram /* resource id for instagram */,
                R.drawable.ic_flickr /* resource id for flickr */,
                R.drawable.ic_facebook /* resource id for facebook */,
                R.drawable.ic_picasa /* resource id for Google+ */,
                R.drawable.ic_dropbox /* resource id for dropbox */,
                R.drawable.ic_onedrive /* resource id for onedrive */,
                R.drawable.ic_google_drive /* resource id for google drive */,
                R.drawable.ic_clouddrive /* resource id for amazon */,
                R.drawable.ic_jallator /* resource id for JallaTor */,
                R.drawable.ic_verizon /* resource id for verizon */,
                R.drawable.ic_jallator /* resource id for snapfish */,
                R.drawable.ic_dropbox /* resource id for dropbox list all */,
    };


    /**
     * The icon table covers ordinals 0–13, one entry per constant.
     */
    public int getSourceIconResID() {
        return SourceIconResID[this.ordinal()];
    }

    /**
     * source must be 0–13, or the array index throws.
     */
    public static Source detachFrom(int source) {
        return Source.values()[source];
    }

    /* ****************************** Member methods ******************************* */

    public String getTitle() {
        return SourceTitle[this.ordinal()];
    }
    /**
     * The table is filled when Source first loads, so app resources must be ready by then. Its 15
     * entries cover 14 constants, so DropboxListAll (13) gets "Recent" and the last entry is never
     * returned.
     */
    public static final String[] SourceTitle = {"", AppResources.getString(R.string.TXT_REVIEW_PHOTOS_TITLE), "Instagram", "Flickr", "Facebook", "Google Photos", "Dropbox", "OneDrive", "Drive", "Amazon", "JallaTor", "Verizon", "Snapfish", "Recent", "DropboxListAll"};
}
