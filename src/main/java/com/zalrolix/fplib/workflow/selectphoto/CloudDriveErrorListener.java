package com.zalrolix.fplib.workflow.selectphoto;

/** Told when a request to a cloud photo service fails. */
public interface CloudDriveErrorListener {
    void onError(int errorCode, String errorMessage);
}
