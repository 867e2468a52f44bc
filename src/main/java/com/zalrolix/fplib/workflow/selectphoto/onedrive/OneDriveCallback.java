package com.zalrolix.fplib.workflow.selectphoto.onedrive;

public abstract class OneDriveCallback<T> {
}
