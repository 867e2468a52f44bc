/*
 * Shows, as one album, the photos the host app supplies through the EnumPhotoProvider registered
 * on FPLibManager. Enumeration runs synchronously on the calling thread. Each photo goes to the
 * receiver in list order, then the album's count and _hasPhotos are set. finishGotAlbum follows in
 * every case where a receiver and album exist.
 */
package com.zalrolix.fplib.workflow.selectphoto.recentvirtual;

import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.FPLibCallbacks;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The "Recent" tab: the photos the host app used lately, from any source, as one album. The host
 * hands them in through FPLibManager.setEnumPhotoProvider.
 */
public class RecentPhotosProvider extends BaseGalleryProvider {

    public RecentPhotosProvider(SelectPhotoFragment fragment) {
        receiver = new WeakReference<IGalleryReceiver>(fragment);
        root = new Album();
        root.id = "recent";
        root.name = Source.RecentPhotos.getTitle();
        root.from = Source.RecentPhotos;
    }

    @Override
    public boolean didLogin() {
        // No sign-in is needed, since the photos come from the host app.
        return true;
    }

    @Override
    public boolean enumPhotos(Album album, boolean isAll) {
        if (!isReceiverExist() || album == null)
            return false;
        FPLibCallbacks.EnumPhotoProvider provider = FPLibManager.getInstance().getEnumPhotoProvider();
        // A missing provider and a null list are handled alike: no photos are sent, count and
        // _hasPhotos stay as they were, and the album is still finished.
        ArrayList<Photo> photos = provider == null ? null : provider.getEnumPhotos();
        if (photos != null) {
            for (Photo photo : photos)
                receiver.get().gotPhoto(album, photo);
            // For example, 3 photos give count 3 and _hasPhotos true; an empty list gives 0 and
            // false.
            album.count = photos.size();
            album._hasPhotos = photos.size() > 0;
        }
        receiver.get().finishGotAlbum(album);
        // Returns true even when nothing was found, because the results are already delivered.
        return true;
    }
}
