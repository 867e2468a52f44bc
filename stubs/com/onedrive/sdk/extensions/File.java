// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): file facet of an item.
package com.onedrive.sdk.extensions;

public class File {
    public Hashes hashes;
    public String mimeType;
}
