package com.zalrolix.fplib.workflow.selectphoto.common;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;

import java.lang.ref.WeakReference;

/**
 * Base of the Google Photos and Google Drive providers: both share the account of GoogleAPIProvider.
 */
public abstract class GoogleGalleryProvider extends BaseGalleryProvider {

    @Override
    public abstract boolean enumAlbums();

    @Override
    public abstract boolean enumPhotos(final Album album, boolean overwrite);

    public GoogleGalleryProvider(SelectPhotoFragment receiver) {
        this.receiver = new WeakReference<IGalleryReceiver>(receiver);
    }

    @Override
    public boolean didLogin() {
        return GoogleAPIProvider.getSignStatus();
    }
}
