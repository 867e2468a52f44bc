/*
 * Contract between the browser and the selection screen: it supplies the URL list, reports and
 * changes each image's selection status, and is told when browsing ends.
 */
package com.alnoro.jallator.workflow.pages.selectphoto;

import android.app.Activity;

import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;

import java.util.ArrayList;

public interface ISelectStatusUpdate {
	ArrayList<String> getImageUrls();
	BorderImageView.BORDER_IMAGE_STATUS isItemSelected(String imageName);
 	boolean deSelectItem(String imageName);
	SelectPhotoPicker.PhotoWillSelectReturnType selectItem(String imageName, Activity activity);
    boolean onFinished();
}
