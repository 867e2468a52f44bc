// Stand-in for the OneDrive SDK (com.onedrive.sdk, not served by any registry): one page of the children of a folder.
package com.onedrive.sdk.extensions;

import java.util.List;

public interface IItemCollectionPage {
    List<Item> getCurrentPage();

    /** The request builder of the next page, null on the last page. */
    IItemCollectionRequestBuilder getNextPage();
}
