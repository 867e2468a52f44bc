package com.zalrolix.fplib.workflow.selectphoto;

/** An updater that a picker screen hosts itself (the half-screen picker's content fragment). */
public interface InternalSelectPhotoUpdater extends SelectPhotoMainFragment.SelectPhotoUpdater {
}
