package com.zalrolix.fplib.workflow.selectphoto.recentvirtual;

public class RecentPhotosProvider extends com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider {
}
