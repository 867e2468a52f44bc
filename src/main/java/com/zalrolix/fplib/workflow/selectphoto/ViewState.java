package com.zalrolix.fplib.workflow.selectphoto;

/** What a source page shows: nothing yet, its login, or its photos. Saved by ordinal. */
public enum ViewState {
    Unknown, Login, PhotoList
}
