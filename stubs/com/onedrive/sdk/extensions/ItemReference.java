// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): reference to an item's parent.
package com.onedrive.sdk.extensions;

public class ItemReference {
    public String id;
    public String path;
}
