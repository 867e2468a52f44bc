// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): the thumbnail sets of an item.
package com.onedrive.sdk.extensions;

import java.util.List;

public class ThumbnailSetCollectionPage {
    private final List<ThumbnailSet> page;

    public ThumbnailSetCollectionPage(List<ThumbnailSet> page) {
        this.page = page;
    }

    public List<ThumbnailSet> getCurrentPage() {
        return page;
    }
}
