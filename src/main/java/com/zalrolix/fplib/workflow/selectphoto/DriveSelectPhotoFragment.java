/*
 * A SelectPhotoFragment subtype that adds nothing; all of its behaviour is inherited.
 */
package com.zalrolix.fplib.workflow.selectphoto;

public class DriveSelectPhotoFragment extends SelectPhotoFragment {
}
