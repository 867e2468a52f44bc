package com.zalrolix.fplib.workflow.selectphoto.dropbox;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps track of the Dropbox thumbnails the picker is waiting for. One shared instance; leaving
 * the picker or a failed download shuts it down, which forgets every pending thumbnail.
 */
public class DropboxThumbnailCacher {
    private static final DropboxThumbnailCacher controller = new DropboxThumbnailCacher();

    private final Set<String> pending = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static DropboxThumbnailCacher sharedController() {
        return controller;
    }

    public void RemoveTask(String uri) {
        pending.remove(uri);
    }

    public void ShutDown() {
        pending.clear();
    }
}
