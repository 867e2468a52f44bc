package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.text.TextUtils;

import com.zalrolix.imageloader.ImageOptions;

/**
 * Grid adapter for photos kept online: shows each photo's thumbnail, or the photo itself when it
 * has none.
 */
public class OnlinePhotoAdapter extends BasePhotoAdapter {

    public OnlinePhotoAdapter(Context context) {
        super(context);
    }

    @Override
    protected String getDisplayImage(Photo p) {
        return TextUtils.isEmpty(p.thumbPath) ? p.path : p.thumbPath;
    }

    @Override
    protected ImageOptions createDiaplayImageOptions() {
        return new ImageOptions.Builder().setCacheOnDisk(true).setCacheInMemory(true).setCenterCrop(true).build();
    }
}
