package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;

import java.util.ArrayList;

/** What the full-screen photo browser asks of the grid it was opened from. */
public interface SelectPhotoCallback {
    ArrayList<String> getImageUrls();
    PhotoPicker.SelectItemResult selectItem(String url, Activity activity);
    boolean deSelectItem(String url);
    boolean isItemSelected(String url);
    boolean isCurrentPageSelected(String url);
    boolean onFinished();
}
