package com.zalrolix.fplib.workflow.selectphoto;

/** What a source page shows: nothing yet, its login, its photos, or (the older picker) its albums. Saved by ordinal. */
public enum ViewState {
    Unknown, Login, PhotoList, AlbumList
}
