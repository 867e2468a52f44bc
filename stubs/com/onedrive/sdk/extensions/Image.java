// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): image facet of an item.
package com.onedrive.sdk.extensions;

public class Image {
    public Integer height;
    public Integer width;
}
