package com.zalrolix.fplib.workflow.selectphoto.jallator;

public class FreePrintProvider extends com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider {
}
