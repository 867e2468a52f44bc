package com.zalrolix.fplib.workflow.selectphoto.gdrive;

public class GDriveSelectPhotoFragment extends com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment {
}
