package com.zalrolix.fplib.events;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

/** A photo was taken with the camera from the picker. */
public class SelectPhotoTakePhotoEvent {
    private final Photo photo;

    public SelectPhotoTakePhotoEvent(Photo photo) {
        this.photo = photo;
    }

    public Photo getPhoto() {
        return photo;
    }
}
