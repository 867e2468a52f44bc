package com.alnoro.jallator.workflow.pages.selectphoto.common;

import android.view.View;

import com.zalrolix.fplib.workflow.selectphoto.common.AlbumViewHolder;

/**
 * A folder cell of a cloud drive (OneDrive, Google Drive, Dropbox, Amazon, Verizon): an album cell
 * that the adapter sizes at half the photo cell.
 */
public class DriveAlbumViewHolder extends AlbumViewHolder {

    public DriveAlbumViewHolder(View itemView, boolean local) {
        super(itemView, local);
    }
}
