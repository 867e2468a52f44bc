package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Bitmap;

/** Receives what a photo source provider finds: albums, photos, covers, and login results. */
public interface IGalleryReceiver {
    void gotAlbum(Album album);
    void gotPhoto(Album album, Photo photo);
    void gotCover(Album album, Bitmap cover);
    void gotThumb(Album album, Photo photo, Bitmap thumb);
    /** All of album has been reported. */
    boolean finishGotAlbum(Album album);
    void refreshGrid();
    void loginSuccess();
    void loginFailed();
    void relogin();
    void processError();
}
