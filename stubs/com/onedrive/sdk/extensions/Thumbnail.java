// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): one thumbnail.
package com.onedrive.sdk.extensions;

public class Thumbnail {
    public Integer height;
    public String url;
    public Integer width;
}
