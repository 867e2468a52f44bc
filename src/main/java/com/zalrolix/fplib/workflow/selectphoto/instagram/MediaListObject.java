package com.zalrolix.fplib.workflow.selectphoto.instagram;

public class MediaListObject {
}
