package com.zalrolix.fplib.workflow.selectphoto.common;

import java.util.ArrayList;

/** A photo source: logs in, lists albums and photos to its receiver, remembers positions. */
public interface IGalleryProvider {
    Album getRootAlbum();
    ArrayList<Album> getLatestAlums();
    void setOperatedPosition(Album album, Source source, int position);
    int getLastPosition(Album album, Source source);

    /** The older picker's form: the album carries its own source and position. */
    default void setOperatedPosition(Album album) {
        setOperatedPosition(album, album.from, album.latestPosition);
    }

    void pageFinished(String url);
    boolean isEnumeratingPhotos();
    boolean didLogin();
    String getLoginURL();
    boolean enumAlbums();
    boolean enumAlbumsWithoutNotification();
    boolean enumPhotos(Album album, boolean isAll);
    void release();
}
