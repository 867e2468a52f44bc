/*
 * Runs the recent-photos tab of the photo picker. Leaving for another source records the recent
 * source and asks the parent activity to reselect its default tab. Scrolling onto the page shows
 * progress, switches to the photo list and loads the provider's root album into the grid.
 */
package com.zalrolix.fplib.workflow.selectphoto.recentvirtual;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.ViewState;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

public class RecentSelectPhotoFragment extends SelectPhotoFragment {

	
	@Override
	protected void transmitToOtherSource() {
		if(source != mLatestSource && parentActivity != null){
			mLatestSource = Source.RecentPhotos;
			parentActivity.selectDefaultTab();
		}
	}

	/**
	 * Recent Photos Source reset ui state
	 */
	@Override
	public boolean onPageScrolled() {
		// Returns false without loading when the providers are absent or the fragment is not
		// attached, so the caller can tell that nothing started.
		if (null == parentActivity.galleryProviders) {
			ScreenLog.error(TAG, "onPageScrolled--->providers==null!");
			return false;
		}
		if(!isAdded()){
			return false;
		}
		
		// Start to load
		showProgress(getString(AppResources.StringKeys.progress_title), getString(AppResources.StringKeys.progress_message));
		changeViewStateTo(ViewState.PhotoList);
		currentAlbum = getProvider().getRootAlbum();
		setupGridSource(false);

		return true;
	}
}
