package com.zalrolix.fplib.workflow.selectphoto.glide;

public class CloudImageLoaderFactory {
}
