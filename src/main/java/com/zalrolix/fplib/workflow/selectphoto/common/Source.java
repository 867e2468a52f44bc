package com.zalrolix.fplib.workflow.selectphoto.common;

/**
 * The places a photo can come from. Carts store the ordinal, so constants are only ever added at the end.
 */
public enum Source {
    Unknown(""),
    Local("Photos"),
    Instagram("Instagram"),
    Flickr("Flickr"),
    Facebook("Facebook"),
    Picasa("Google Photos"),
    Dropbox("Dropbox"),
    OneDrive("OneDrive"),
    GoogleDrive("Drive"),
    Amazon("Amazon"),
    JallaTor("JallaTor"),
    Verizon("Verizon"),
    SnapFish("Snapfish"),
    DropboxListAll("Dropbox"),
    RecentPhotos("Recent");

    private final String title;

    Source(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
