// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): the thumbnails of an item in several sizes.
package com.onedrive.sdk.extensions;

public class ThumbnailSet {
    public String id;
    public Thumbnail large;
    public Thumbnail medium;
    public Thumbnail small;
}
