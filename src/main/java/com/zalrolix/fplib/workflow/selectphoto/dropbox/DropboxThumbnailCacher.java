package com.zalrolix.fplib.workflow.selectphoto.dropbox;

public class DropboxThumbnailCacher {
}
