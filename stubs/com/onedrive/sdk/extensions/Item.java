// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): a file or folder of the drive.
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;

import java.util.Calendar;

public class Item {
    public Calendar createdDateTime;
    public File file;
    public Folder folder;
    public String id;
    public Image image;
    public String name;
    public ItemReference parentReference;
    public Long size;
    public ThumbnailSetCollectionPage thumbnails;
    JsonObject rawObject = new JsonObject();

    /** The item as the service sent it, with "@content.downloadUrl" for a file. */
    public JsonObject getRawObject() {
        return rawObject;
    }
}
