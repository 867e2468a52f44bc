package com.zalrolix.fplib.workflow.selectphoto;

/**
 * The content part of the half-screen picker: the page the picked photos are added to. It is the
 * picker's updater while the half-screen picker is open.
 */
public abstract class AddPhotoFragment extends com.alnoro.jallator.FBYBaseFragment
        implements SelectPhotoMainFragment.SelectPhotoUpdater {
}
