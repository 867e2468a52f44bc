package com.zalrolix.fplib.workflow.selectphoto;

public class CropRect {
}
