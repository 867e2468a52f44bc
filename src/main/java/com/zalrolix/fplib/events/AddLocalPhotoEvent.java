package com.zalrolix.fplib.events;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

/** A local photo (e.g. one just taken) to add at the view with viewId. */
public class AddLocalPhotoEvent {
    public final Photo photo;
    public final int viewId;

    public AddLocalPhotoEvent(Photo photo, int viewId) {
        this.photo = photo;
        this.viewId = viewId;
    }
}
