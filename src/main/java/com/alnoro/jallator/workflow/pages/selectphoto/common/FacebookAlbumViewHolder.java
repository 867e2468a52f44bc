package com.alnoro.jallator.workflow.pages.selectphoto.common;

import android.view.View;

import com.zalrolix.fplib.workflow.selectphoto.common.AlbumViewHolder;

/** A Facebook album cell of the older picker: an album cell with its cover cropped to fill. */
public class FacebookAlbumViewHolder extends AlbumViewHolder {

    public FacebookAlbumViewHolder(View itemView, boolean local) {
        super(itemView, local);
    }
}
