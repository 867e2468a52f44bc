/*
 * A OneDrive SDK callback that carries an album and its id for subclasses to use. Its success
 * method throws unless a subclass overrides it, and its failure method prints the stack trace of
 * any non-null exception.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.onedrive;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;

public class DefaultCallback<T> implements ICallback<T> {

    /**
     * Unauthenticated HTTP status code.
     */
    private static final int AUTHENTICATION_FAILURE = 401;
    public static final String SUCCESS_MUST_BE_IMPLEMENTED = "Success must be implemented";

    public Album        mAlbum;
    public String       mAlbumId;

    public  DefaultCallback(Album album, String albumId) {
        mAlbum = album;
        mAlbumId = albumId;
    }

    /**
     * Throws on purpose, so a subclass that forgets to override success fails at the first result
     * instead of dropping it silently.
     */
    public void success(final T result) {
        throw new RuntimeException(SUCCESS_MUST_BE_IMPLEMENTED);
    }

    public void failure(final ClientException ex) {
        if (ex != null)
        {
            ex.printStackTrace();

        }
    }
}
