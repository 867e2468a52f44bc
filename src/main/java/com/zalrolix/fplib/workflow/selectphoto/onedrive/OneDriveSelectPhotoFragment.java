package com.zalrolix.fplib.workflow.selectphoto.onedrive;

public class OneDriveSelectPhotoFragment extends com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment {
}
