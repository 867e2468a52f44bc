package com.zalrolix.fplib.workflow.selectphoto.common;

public abstract class GoogleGalleryProvider extends BaseGalleryProvider {
}
