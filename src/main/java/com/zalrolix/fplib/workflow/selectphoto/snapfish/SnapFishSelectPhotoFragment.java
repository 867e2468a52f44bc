/*
 * A picker page class that adds nothing to SelectPhotoFragment.
 */
package com.zalrolix.fplib.workflow.selectphoto.snapfish;

public class SnapFishSelectPhotoFragment extends com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment {
}
