package com.zalrolix.fplib.workflow.selectphoto.dropbox;

public class DropboxGalleryProvider extends com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider {
}
