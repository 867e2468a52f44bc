package com.zalrolix.fplib.workflow.selectphoto.onedrive;

import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;

/**
 * OneDrive page of the picker. Its provider needs the main fragment to refresh a sign-in.
 */
public class OneDriveSelectPhotoFragment extends SelectPhotoFragment {

    @Override
    public boolean onPageScrolled() {
        if (parentActivity != null && parentActivity.galleryProviders != null
                && parentActivity.galleryProviders.get(source) instanceof OneDriveGalleryProvider) {
            ((OneDriveGalleryProvider) parentActivity.galleryProviders.get(source)).setMainFragment(parentActivity);
        }
        return super.onPageScrolled();
    }
}
