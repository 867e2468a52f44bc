package com.zalrolix.fplib.workflow.selectphoto.onedrive;

import com.onedrive.sdk.concurrency.ICallback;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;

/**
 * A OneDrive request callback that remembers the album it loads and the id of that album's parent.
 */
public abstract class OneDriveCallback<T> implements ICallback<T> {
    protected final Album album;
    protected final String parentId;

    public OneDriveCallback(Album album, String parentId) {
        this.album = album;
        this.parentId = parentId;
    }
}
