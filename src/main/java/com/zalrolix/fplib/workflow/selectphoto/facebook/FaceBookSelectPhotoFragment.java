/*
 * A picker page class that adds nothing to SelectPhotoFragment.
 */
package com.zalrolix.fplib.workflow.selectphoto.facebook;

public class FaceBookSelectPhotoFragment extends com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment {
}
