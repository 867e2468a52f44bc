package com.alnoro.jallator.workflow.pages.selectphoto.common;

import android.text.TextUtils;
import android.view.View;

import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

/** A photo cell of a cloud source: shows the source's thumbnail, the full picture when it has none. */
public class OnlinePhotoViewHolder extends LocalPhotoViewHolder {

    public OnlinePhotoViewHolder(View itemView, SelectPhotoActivity activity) {
        super(itemView, activity);
    }

    @Override
    protected String getDisplayImage(Photo photo) {
        return TextUtils.isEmpty(photo.thumbPath) ? photo.path : photo.thumbPath;
    }
}
