package com.zalrolix.fplib.workflow.selectphoto.common;

public class GoogleAPIProvider {
}
