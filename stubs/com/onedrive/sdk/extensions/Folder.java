// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): folder facet of an item.
package com.onedrive.sdk.extensions;

public class Folder {
    public Integer childCount;
}
