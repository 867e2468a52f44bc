/*
 * Shows Dropbox photos in a picker screen nested inside a parent Dropbox fragment, reusing the
 * shared drive picker. On resume it checks the Dropbox OAuth2 token and sign-in state. Without
 * them it starts the web login and switches to the Login view state. With them it stores the keys,
 * shows the photo list and builds the grid only on the first login. The adapter is picked by
 * mDropboxListAll, and the provider always comes from the Dropbox slot of the parent activity's
 * map. mDropboxParentFragment must be set before setBottomBar2 or findMainFragment run, because
 * they dereference it without a null check.
 */
package com.zalrolix.fplib.workflow.selectphoto.dropbox;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.android.Auth;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.events.FullScreenEvent;
import com.zalrolix.fplib.events.LoginRequestEvent;
import com.zalrolix.fplib.tools.BusProvider;
import com.zalrolix.fplib.workflow.selectphoto.DriveSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.DropBoxSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.FullScreenPhotoBrowserActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.ViewState;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

public class DropBoxSelectPhotoInternalFragment extends DriveSelectPhotoFragment {

    /**
     * Owning fragment that holds the bottom tabs and select-all button; most callbacks here check
     * it for null, but setBottomBar2 and findMainFragment use it directly.
     */
    public DropBoxSelectPhotoFragment mDropboxParentFragment;
    
    /**
     * When true, the grid uses the shared DropboxListAll adapter and keeps its contents on setup
     * instead of clearing them.
     */
    public boolean mDropboxListAll = false;
    
	/** 
	 * onCreateView
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The super call builds root before the parent's tab for this source is selected.
		super.onCreateView(inflater, container, savedInstanceState);
		if(mDropboxParentFragment != null){
			mDropboxParentFragment.selectBottomTab(source);
		}

		return root;
	}
	
	/**
	 * FullScreen refresh before going back
	 */
	@Override
	protected void refreshBackFromFullScreen() {
		// With no adapters yet there is nothing to refresh.
		if(parentActivity.albumAdapters == null){
			return;
		}
		// Scroll is restored only after a back press from full screen, and only while this source
		// is current or the parent is on its first page (position 0).
		if(FullScreenPhotoBrowserActivity.backPressed && (parentActivity.getCurrentSource() == source || (mDropboxParentFragment != null && mDropboxParentFragment.getCurrentPosition() == 0))){
			//list all photos / list by album
			refreshGridSource();

			// scroll to the viewing point
			FullScreenPhotoBrowserActivity.backPressed = false;
			// For example, longClickPos 10 with pageOffset 3 gives position 13, which is saved on
			// the album and the provider and then scrolled to.
			currentAlbum.latestPosition = longClickPos + FullScreenPhotoBrowserActivity.pageOffset;
			getProvider().setOperatedPosition(currentAlbum, source, currentAlbum.latestPosition);
			mRecyclerView.scrollToPosition(longClickPos + FullScreenPhotoBrowserActivity.pageOffset);
		}else{
			ScreenLog.d(this.getClass().getSimpleName(), "onResume refreshGridSource()");
			refreshGridSource();
		}
	}
	
	@Override
	public void updateDeleteAll() {
		if(mDropboxParentFragment != null)
			mDropboxParentFragment.updateSelectAllButton();
	}
	
	@Override
	public boolean finishGotAlbum(Album album) {
		super.finishGotAlbum(album);
		if(mDropboxParentFragment != null && album != null){
			// A non-null album means the listing arrived, so the parent skips its own Dropbox
			// setup; false is returned whatever super returned.
			mDropboxParentFragment.skipDropboxSetup = true;
		}
		return false;
	}
	
	@Override
	protected void setupPhotoListGridSource(boolean isFrameChanged) {
		// Set the photo grid view
		try {
			mRecyclerView.setVerticalScrollBarEnabled(true);
			mRecyclerView.setAdapter(getRecyclerViewAdapter());

			// Only the per-album adapter is emptied; the list-all adapter keeps the photos it has
			// already gathered.
			if(!mDropboxListAll)
			{
				getRecyclerViewAdapter().clear();
				mRecyclerView.removeAllViews();	
			}
			mRecyclerView.setVisibility(View.VISIBLE);
			
			getProvider().setNoPNG(noPNG);
			getProvider().setSupportSquarePhoto(isSupportSquarePhoto);
			getProvider().enumPhotos(currentAlbum, isFrameChanged);
			setBottomBar2();
		} catch (Exception e) {
			e.printStackTrace();
			ScreenLog.e(TAG, "SelectPhotoFragment->setupGridSource->PhotoList:");
		}
	}
	
    @Override
	public void doOnResume() {
		if(parentActivity.getCurrentSource() == source){
			DropboxGalleryProvider provider = (DropboxGalleryProvider)getProvider();
			// The login path runs only when there is no OAuth2 token and the provider's sign
			// status is false.
			if (TextUtils.isEmpty(Auth.getOAuth2Token()) && !DropboxGalleryProvider.getSignStatus()) {
				if (!getProvider().didLogin()) {
					// The login page needs the web view, so nothing is requested without it; the
					// event is posted, progress shown and the URL fetched before the state turns
					// to Login.
					if(web != null){
						BusProvider.getDefault().post(new LoginRequestEvent());
						web.requestFocus(View.FOCUS_DOWN);
						showProgress(getString(AppResources.string.progress_title), getString(AppResources.string.progress_message));
						provider.getLoginURL();
						changeViewStateTo(ViewState.Login);
						currentAlbum = getProvider().getRootAlbum();
					}
				}

				// If no login is in progress, the attempt counts as failed and the view returns to
				// the photo list.
				if (!DropboxGalleryProvider.isLogining) {
					//Change the state back to the normal state
                    if (parentActivity.getCurrentSource() == source) {
    					loginFailed();
    					changeViewStateTo(ViewState.PhotoList);
                    }
					DropboxGalleryProvider.isLogining = false;
				}
			} else {
				try {
					provider.storeKeys();
					changeViewStateTo(ViewState.PhotoList);
					if(currentAlbum == null || currentAlbum.path == null) {
						currentAlbum = getProvider().getRootAlbum();
					}
					// The static logged-in flag keeps the grid from being rebuilt on every resume;
					// it is set right after.
					if(!DropboxGalleryProvider.GetLoggedIn()) { // only set up the grid on the first login
				        setupGridSource(false);
					}
			        DropboxGalleryProvider.setLoggedIn(true);
					BusProvider.getDefault().post(new FullScreenEvent());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		// Runs after the Dropbox checks on every path, including when another source is current.
		super.doOnResume();
	}
	
	@Override
	public void processError() {
		if(parentActivity != null) 
			parentActivity.setAllAlbumSelected(false);
		hideProgress();
		// The dialog needs a live activity; when detached, the error is only logged.
		if (getActivity() == null) {
			ScreenLog.e(TAG, "processError: getActivity = null");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(AppResources.string.error_title).setMessage(AppResources.string.error_message)
				.setPositiveButton(AppResources.string.positive_button, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
    
    @Override
	public boolean goBackToRoot() {
    	boolean result = super.goBackToRoot();
    	// Returning to root always stops the thumbnail cacher, while goBackIfNeeded stops it only
    	// when the resulting state is PhotoList.
    	DropboxThumbnailCacher.sharedController().ShutDown();
		return result;
	}

	@Override
	public boolean goBackIfNeeded() {
		Boolean result = super.goBackIfNeeded();
		if(state == ViewState.PhotoList){
			DropboxThumbnailCacher.sharedController().ShutDown();
		}
		return result;
	}

	@Override
	public void showBottomBarWithCamera(){
		// For this source the camera bottom bar is hidden instead of shown.
		if(mSelectPhotoBottomBar != null){
			mSelectPhotoBottomBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected PhotoAlbumRecycleViewAdapter getRecyclerViewAdapter() {
		if(mDropboxListAll)
			return parentActivity.albumAdapters.get(Source.DropboxListAll);
		else
			return super.getRecyclerViewAdapter();
	}

	@Override
	protected BaseGalleryProvider getProvider() {
		return (BaseGalleryProvider) parentActivity.galleryProviders.get(Source.Dropbox);
	}


	@Override
	protected boolean setBottomBar2() {
		// With no binding there is nothing to hide, yet true is still returned.
		if (mBinding == null) {
			return true;
		}
		mBinding.bottomBar.setVisibility(View.GONE);
		mDropboxParentFragment.updateBottomBarLayout();
		mDropboxParentFragment.refreshSelectAllState();
		return true;
	}

	@Override
	protected SelectPhotoMainFragment findMainFragment() {
		// The main fragment is reached through the parent Dropbox fragment.
		return mDropboxParentFragment.parentFragment;
	}

}
