/*
 * A Dropbox photo-picker screen built as a two-page, non-swiping ViewPager: page 0 lists every
 * photo (DropboxListAll) and page 1 browses folders (Dropbox), each backed by an internal
 * selection fragment. A bottom navigation bar switches pages, saves the chosen tab in FeatureFlags
 * and sets DropboxGalleryProvider's static list-all flag. Almost every receiver and selection
 * callback is forwarded to the internal fragment at the pager's current index. onCreateView must
 * create both internal fragments before onViewCreated builds the pager, and onResume checks the
 * Dropbox OAuth2 token and stores keys. In hosted mode a bottom bar adds a camera button.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dropbox.core.android.Auth;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.AppResources;
import com.alnoro.jallator.FBYBaseFragment;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.fplib.tools.CameraUtils;
import com.zalrolix.fplib.tools.FeatureFlags;
import com.zalrolix.fplib.tools.ToastUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.MyImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.NonScrollViewPager;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropBoxSelectPhotoInternalFragment;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class DropBoxSelectPhotoFragment extends FBYBaseFragment implements IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate, SelectPhotoCallback {
	protected static final String TAG = "DropBoxSelectPhotoFragment";

	protected TextView selectAllButton;
	protected ImageView fullScreenButton;

	/**
	 * Read from the arguments bundle in onCreateView (defaults false and true) and passed to both
	 * internal fragments, so they must be set before createInternalFragments runs.
	 */
	private boolean noPng;
	private boolean supportSquarePhoto;
	/**
	 * When true, choosing the folders tab switches pages but skips saving the login and setting up
	 * the grid.
	 */
	public boolean skipDropboxSetup = false;
	/**
	 * Tab index, 0 for all photos and 1 for folders; loaded in onViewCreated with default 1 and
	 * used by selectBottomTab when no previous source decides the tab.
	 */
	private int selectedPosition = 0;
	/**
	 * Bundle handed to onCreateView, kept so source, state and album can be restored from the keys
	 * "source", "state" and "album".
	 */
	protected Bundle savedState = null;

	/**
	 * Only the two flags go into the arguments bundle; parentFragment and source are plain fields,
	 * so onCreateView checks parentFragment for null before use.
	 */
	public static DropBoxSelectPhotoFragment newDropboxInstance(SelectPhotoMainFragment parentFragment, Source source, boolean noPng, boolean supportSquarePhoto) {
		DropBoxSelectPhotoFragment fragment = new DropBoxSelectPhotoFragment();
		fragment.parentFragment = parentFragment;
		fragment.source = source;

		fragment.state = ViewState.Unknown;
		fragment.album = null;

		Bundle bundle = new Bundle();
		bundle.putBoolean("noPNG", noPng);
		bundle.putBoolean("isSupportSquarePhoto", supportSquarePhoto);
		fragment.setArguments(bundle);

		return fragment;
	}

	protected Source source;
	public ViewState state;
	protected Album album;

	public  SelectPhotoMainFragment parentFragment;

	protected View extraView;

	protected boolean createNewBook = false;

	/**
	 * Slot 0 holds the all-photos fragment and slot 1 the folders fragment; the array length of 2
	 * is the pager's page count, and slots are filled by createInternalFragments or lazily by the
	 * adapter.
	 */
	private DropBoxSelectPhotoInternalFragment[] internalFragments = new DropBoxSelectPhotoInternalFragment[] {null, null};

	protected BottomNavigationView bottomNavigation;
	protected View bottomBarView;
	/**
	 * Both flags start false and are set by selectBottomTab; the tab listener only sets up a
	 * page's grid once the matching flag is true.
	 */
	private boolean listAllGridReady = false;
	private boolean dropboxReady = false;
	public boolean skipLoginSync = false;
	NonScrollViewPager viewPager;
	DropboxPagerAdapter pagerAdapter;
	/**
	 * Pending location to restore, stored by setPreviousSourceLocation while the internal
	 * fragments do not exist yet and handed to them in createInternalFragments and
	 * selectBottomTab.
	 */
	public Album previousAlbum;
	public Source previousSource;

	/**
	 * Path returned by CameraUtils.openCamera, kept until onActivityResult adds it as a local
	 * photo.
	 */
	protected String cameraImagePath = "";

	/**
	 * Serves the pages from internalFragments; getItem reuses a filled slot, creates and stores
	 * one for an empty slot, and returns a blank Fragment if creation throws so the pager still
	 * has a page.
	 */
	class DropboxPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		public DropboxPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			try {
				DropBoxSelectPhotoInternalFragment fragment = internalFragments[i];

				if (fragment == null) {

					// Index 0 gets DropboxListAll and index 1 gets Dropbox, matching the slot
					// layout used everywhere else.
					fragment = (DropBoxSelectPhotoInternalFragment) SelectPhotoFragment.newInstance(parentFragment, i == 0 ? Source.DropboxListAll : Source.Dropbox, noPng, supportSquarePhoto);
					fragment.mDropboxParentFragment = DropBoxSelectPhotoFragment.this;

					internalFragments[i] = fragment;
				}
				return fragment;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new Fragment();
		}

		@Override
		public int getCount() {
			return internalFragments.length;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenLog.debug(TAG, "onCreate: source = " + source + " this = " + this);
	}

	/**
	 * Fills only empty slots, so a second call keeps existing fragments. Both get this fragment as
	 * their Dropbox parent, any pending previous location and the createNewBook flag, so
	 * setIsCreateNewBook must be called first. Slot 0 is marked list-all with a DropboxListAll
	 * helper; slot 1 uses the current source, which onCreateView sets to Dropbox just before
	 * calling.
	 */
	private void createInternalFragments() {
		if (internalFragments[0] == null) {

			DropBoxSelectPhotoInternalFragment fragment = (DropBoxSelectPhotoInternalFragment) SelectPhotoFragment.newInstance(parentFragment, Source.DropboxListAll, noPng, supportSquarePhoto);
			fragment.mDropboxParentFragment = this;
			if(previousAlbum != null || previousSource != null) {
				fragment.setPreviousSourceLocation(previousSource, previousAlbum);
			}

			fragment.mDropboxListAll = true;
			internalFragments[0] = fragment;
			internalFragments[0].setIsCreateNewBook(createNewBook);
			fragment.pbHelper = SelectPhotoSource.Factory.create(Source.DropboxListAll);
		}
		if (internalFragments[1] == null) {
			DropBoxSelectPhotoInternalFragment fragment = (DropBoxSelectPhotoInternalFragment) SelectPhotoFragment.newInstance(parentFragment, source, noPng, supportSquarePhoto);
			fragment.mDropboxParentFragment = this;
			if(previousAlbum != null || previousSource != null) {
				fragment.setPreviousSourceLocation(previousSource, previousAlbum);
			}


			internalFragments[1] = fragment;
			fragment.pbHelper = SelectPhotoSource.Factory.create(source);
			internalFragments[1].setIsCreateNewBook(createNewBook);
		}

	}

	@Override
	public boolean onPageScrolled() {
		if (viewPager != null && viewPager.getCurrentItem() != -1) {
			if (internalFragments != null && internalFragments[viewPager.getCurrentItem()] != null) {
				boolean result = internalFragments[viewPager.getCurrentItem()].onPageScrolled();
				pagerAdapter.notifyDataSetChanged();
				return result;
			}
		}
		return false;
	}

	@Override
	public void setupGridSource(boolean isFreshMode) {
		if (viewPager != null && viewPager.getCurrentItem() != -1) {
			if (internalFragments != null && internalFragments[viewPager.getCurrentItem()] != null) {
				internalFragments[viewPager.getCurrentItem()].setupGridSource(false);
			}
		}
	}

	/**
	 * Picks the album adapter from the current page (0 maps to DropboxListAll, 1 to source). In
	 * create-new-book mode, with photos the bar is detached from the parent bottom (a rule value
	 * of 0 clears it) unless hosted and shown; without photos it is aligned to the bottom (nonzero
	 * sets the rule) and shown only for Dropbox. Outside that mode the work goes to
	 * applyBottomBarLayout.
	 */
	public void updateBottomBarLayout() {
		if (createNewBook) {
			if (parentFragment.albumAdapters.get(viewPager.getCurrentItem() == 0 ? Source.DropboxListAll : source).getPhotoCount() > 0) {
				if (bottomNavigation != null && (source == Source.Dropbox || source == Source.DropboxListAll)) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomNavigation.getLayoutParams();
					if(!parentFragment.isHostedMode()) {
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					}
					bottomNavigation.setVisibility(View.VISIBLE);
				}
			} else {
				if (bottomNavigation != null) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomNavigation.getLayoutParams();
					if(!parentFragment.isHostedMode()) {
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
					}

					if (source == Source.Dropbox) {
						bottomNavigation.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			applyBottomBarLayout();
		}
	}

	/**
	 * With photos and a Dropbox source, the navigation bar is pinned to the parent bottom only
	 * when the bottom bar is not visible, so the two bars do not overlap. With no photos it is
	 * always pinned. setLayoutParams is called so the changed rule takes effect.
	 */
	private void applyBottomBarLayout() {
		if (parentFragment.albumAdapters.get(viewPager.getCurrentItem() == 0 ? Source.DropboxListAll : source).getPhotoCount() > 0) {
			if (bottomNavigation != null && source == Source.Dropbox) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomNavigation.getLayoutParams();
				if (bottomBarView != null && bottomBarView.getVisibility() == View.VISIBLE) {
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				} else {
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				}
				bottomNavigation.setLayoutParams(layoutParams);
				bottomNavigation.setVisibility(View.VISIBLE);
			}
		} else {
			if (bottomNavigation != null) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomNavigation.getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				bottomNavigation.setLayoutParams(layoutParams);
				if (source == Source.Dropbox) {
					bottomNavigation.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * The label is always set to the clear-all text; the button is enabled and highlighted only
	 * when the current page's fragment reports a selected photo in its album, otherwise disabled
	 * and greyed.
	 */
	public void updateSelectAllButton() {

		boolean isAllSelected =  internalFragments[viewPager.getCurrentItem()].IsCurAlbumExistSelectedPhoto();
		selectAllButton.setText(getString(AppResources.StringKeys.clearAll));
		if (isAllSelected) {
			selectAllButton.setEnabled(true);
			selectAllButton.setTextColor(getResources().getColor(AppResources.Colors.highlight));
		} else {
			selectAllButton.setEnabled(false);
			selectAllButton.setTextColor(getResources().getColor(AppResources.Colors.disabledText));
		}
	}

	/**
	 * The bar is hidden when the parent needs a refresh or is not hosted. Otherwise it is shown on
	 * the highlight colour with the take-photo and right buttons visible and the select-all and
	 * full-screen views hidden; each lookup is null-checked before use.
	 */
	public void setupBottomBar() {
		if (bottomBarView != null) {
			if (parentFragment != null && ( parentFragment.isNeedsRefresh() || !parentFragment.isHostedMode())) {
				bottomBarView.setVisibility(View.GONE);
			} else {
				bottomBarView.setVisibility(View.VISIBLE);
				bottomBarView.setBackgroundResource(AppResources.Colors.highlight);

				TextView pageNumView = bottomBarView.findViewById(AppResources.Ids.selectAll);
				if (pageNumView != null) {
					pageNumView.setVisibility(View.GONE);
				}

				ImageView fullPreviewButton = bottomBarView.findViewById(AppResources.Ids.fullScreenPreview);
				if (fullPreviewButton != null) {
					fullPreviewButton.setVisibility(View.GONE);
				}

				View leftButton = bottomBarView.findViewById(AppResources.Ids.takePhoto);
				if (leftButton != null) {
					leftButton.setVisibility(View.VISIBLE);
				}

				View rightButton = bottomBarView.findViewById(AppResources.Ids.rightButton);
				if (rightButton != null) {
					rightButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * This and the forwarding methods below index internalFragments with the pager's current item
	 * without null checks, so they need onViewCreated to have run and the slot to be filled;
	 * goBackToRoot and IsCurAlbumAllSelected check first and return false instead.
	 */
	@Override
	public Album getCurrentAlbum() {
		return internalFragments[viewPager.getCurrentItem()].getCurrentAlbum();
	}

	@Override
	public boolean goBackIfNeeded() {
		return internalFragments[viewPager.getCurrentItem()].goBackIfNeeded();
	}

	@Override
	public boolean goBackToRoot() {

		if (viewPager.getCurrentItem() != -1 && internalFragments[viewPager.getCurrentItem()] != null) {
			return internalFragments[viewPager.getCurrentItem()].goBackToRoot();
		}
		return false;
	}

	@Override
	public boolean isSameTitleAllSelected(String title) {
		return internalFragments[viewPager.getCurrentItem()].isSameTitleAllSelected(title);
	}

	@Override
	public void loginSuccess() {
		internalFragments[viewPager.getCurrentItem()].loginSuccess();
	}

	@Override
	public void loginFailed() {
		internalFragments[viewPager.getCurrentItem()].loginFailed();
	}

	@Override
	public boolean IsCurAlbumAllSelected() {
		if (viewPager != null && viewPager.getCurrentItem() != -1) {
			if (internalFragments != null && internalFragments[viewPager.getCurrentItem()] != null) {
				return internalFragments[viewPager.getCurrentItem()].IsCurAlbumAllSelected();
			}
		}
		return false;
	}

	@Override
	public void unselectPhotoFromRootAlbum(Photo photo) {
		internalFragments[viewPager.getCurrentItem()].unselectPhotoFromRootAlbum(photo);
	}

	@Override
	public void unselectPhotoFromCurrentAlbum(Photo photo) {
		internalFragments[viewPager.getCurrentItem()].unselectPhotoFromCurrentAlbum(photo);
	}

	@Override
	public void onPhotoSelectChanged(Photo photo, boolean selected, int handle, boolean isAnimate) {
		internalFragments[viewPager.getCurrentItem()].onPhotoSelectChanged(photo, selected, handle, isAnimate);
	}

	@Override
	public void OnClearAllFromCurrentAlbum() {
		internalFragments[viewPager.getCurrentItem()].OnClearAllFromCurrentAlbum();
	}

	@Override
	public void refreshGrid() {
		internalFragments[viewPager.getCurrentItem()].refreshGrid();
	}

	@Override
	public void OnSelectAllFromCurrentAlbum() {
		internalFragments[viewPager.getCurrentItem()].OnSelectAllFromCurrentAlbum();
	}

	/**
	 * Sent to both pages, not just the current one, so a select-all running on the hidden page
	 * stops too; both slots must be filled.
	 */
	@Override
	public void stopSelectAll(boolean bPrompt) {
		internalFragments[0].stopSelectAll(bPrompt);
		internalFragments[1].stopSelectAll(bPrompt);
	}

	@Override
	public void setIsCreateNewBook(boolean bCreateNewBook) {
		createNewBook = bCreateNewBook;
	}

	@Override
	public void setPreviousSourceLocation(Source source, Album album) {
		if(album == null) {
			return;
		}
		if(internalFragments[0] != null && internalFragments[1] != null) {
			previousSource = album.from;
			if (previousSource == Source.DropboxListAll) {
				internalFragments[0].setPreviousSourceLocation(previousSource, album);
			} else if (previousSource == Source.Dropbox) {
				internalFragments[1].setPreviousSourceLocation(previousSource, album);
			}
		} else {
			previousSource = album.from;
			previousAlbum = album;
		}
	}

	@Override
	public void hideProgress() {
		internalFragments[viewPager.getCurrentItem()].hideProgress();
	}

	@Override
	public void gotPhoto(Album album, Photo photo) {
		internalFragments[viewPager.getCurrentItem()].gotPhoto(album, photo);
	}

	@Override
	public void gotCover(Album album, Bitmap bitmap) {
		internalFragments[viewPager.getCurrentItem()].gotCover(album, bitmap);
	}

	@Override
	public void gotThumb(Album album, Photo photo, Bitmap bitmap) {
		internalFragments[viewPager.getCurrentItem()].gotThumb(album, photo, bitmap);
	}

	@Override
	public boolean finishGotAlbum(Album album) {
		return internalFragments[viewPager.getCurrentItem()].finishGotAlbum(album);
	}

	@Override
	public void gotAlbum(Album album) {
		internalFragments[viewPager.getCurrentItem()].gotAlbum(album);
	}

	@Override
	public Source getSource() {
		return source;
	}

	@Override
	public ViewState getState() {
		return state;
	}

	@Override
	public boolean EnableImageView() {
		// Not implementation.

		return false;
	}

	@Override
	public ArrayList<String> getImageUrls() {
		// Not implementation.

		return null;
	}

	@Override
	public void IMyImageViewScrollPosition(int position) {
		// Not implementation.
	}

	@Override
	public PhotoPicker.SelectItemResult selectItem(String url, Activity activity) {
		// Not implementation.

		return null;
	}

	@Override
	public void processError() {
		// Not implementation.
	}

	@Override
	public void relogin() {
		// Not implementation.

	}

	@Override
	public boolean onFinished() {
		// Not implementation.

		return false;
	}

	@Override
	public boolean deSelectItem(String url) {
		// Not implementation.

		return false;
	}

	@Override
	public void setenableSelectAll(boolean enabled) {
		parentFragment.setAllAlbumSelected(enabled);
	}

	@Override
	public boolean isCurrentPageSelected(String url) {
		// Not implementation.

		return false;
	}

	@Override
	public boolean isItemSelected(String url) {
		// Not implementation.

		return false;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScreenLog.debug(TAG, "onCreateView: parentActivity = " + parentFragment + "  source = " + source + "this = " + this);

		try {
			if (parentFragment == null) {
				getActivity().finish();
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		source = Source.Dropbox;
		state = ViewState.PhotoList;

		savedState = savedInstanceState;

		if(getArguments() != null) {
			noPng = getArguments().getBoolean("noPNG", false);
			supportSquarePhoto = getArguments().getBoolean("isSupportSquarePhoto", true);
		}

		createInternalFragments();

		Context wrapper;
		// A SelectPhotoActivity supplies its own themed context; any other host gets the
		// select-photo theme wrapped around the activity.
		if(getActivity() instanceof SelectPhotoActivity) {
			wrapper = ((SelectPhotoActivity)getActivity()).getThemedContext();
		} else {
			wrapper = new ContextThemeWrapper(getActivity(), AppResources.Themes.selectPhotoTheme);
		}
		LayoutInflater localInflater = inflater.cloneInContext(wrapper);

		int resId = AppResources.Layouts.dropboxSelectPhoto;
		if(parentFragment.isHostedMode()) {
			resId = AppResources.Layouts.dropboxSelectPhotoHosted;
		}

		View view = localInflater.inflate(resId, container, false);
		try {
			if (parentFragment == null) {
				parentFragment = (SelectPhotoMainFragment) getParentFragment();
			}

			// Source and state are stored as enum ordinals and mapped back through values(); the
			// album is stored as a Serializable and cast back to Album.
			if (savedState != null) {
				if (source == null) {
					int siteIndex = savedState.getInt("source");
					source = Source.values()[siteIndex];
				}

				if (state == null) {
					int stateIndex = savedState.getInt("state");
					state = ViewState.values()[stateIndex];
				}

				if (album == null) {

					Serializable serializable = savedState.getSerializable("album");

					if (serializable != null) {
						album = (Album) serializable;
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Builds the pager on the child fragment manager, so the internal fragments are children
		// of this fragment and live and die with it.
		pagerAdapter = new DropboxPagerAdapter(getChildFragmentManager());
		// ViewPager
		viewPager = view.findViewById(AppResources.Ids.viewPager);
		viewPager.setAdapter(pagerAdapter);
		// Pages are opaque only when settled exactly at 0 or 1 and transparent at every fractional
		// position, so switching tabs shows no visible slide between the two pages.
		viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				if (position < -1) {
					// [-Infinity,-1)
					page.setAlpha(0f);
				} else if (position < 0) {
					// [-1,0)
					page.setAlpha(0f);
				} else if (position == 0) {
					// [0]
					page.setAlpha(1f);
				} else if (position < 1) {
					// (0,1)
					page.setAlpha(0f);
				} else if (position == 1) {
					// [+1]
					page.setAlpha(1f);
				} else {
					// (1,+Infinity]
					page.setAlpha(0f);
				}
			}
		});

		// With only two pages, a limit of 2 keeps both internal fragments alive when the tab
		// changes.
		viewPager.setOffscreenPageLimit(2);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// View.setNestedScrollingEnabled exists from API 21, hence the version check.
			viewPager.setNestedScrollingEnabled(false);
		}

		// Select All
		selectAllButton = view.findViewById(AppResources.Ids.selectAll);
		selectAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The current label decides the action: showing clear-all clears the current album
				// and flips the label to select-all, and any other label selects all and flips it
				// back.
				if (getString(AppResources.StringKeys.clearAll).equals(selectAllButton.getText().toString())) {
					selectAllButton.setText(getString(AppResources.StringKeys.selectAll));
					internalFragments[viewPager.getCurrentItem()].OnClearAllFromCurrentAlbum();
				}
				else {
					selectAllButton.setText(getString(AppResources.StringKeys.clearAll));
					internalFragments[viewPager.getCurrentItem()].OnSelectAllFromCurrentAlbum();
				}

			}

		});

		// Last selected tab, stored between sessions.
		selectedPosition = FeatureFlags.instance().getInt("DropboxSelectPhotoPosition", 1);

		// Bottom navigator.
		bottomBarView = view.findViewById(AppResources.Ids.bottomBar);

		bottomNavigation = view.findViewById(AppResources.Ids.bottomNavigation);
		// Returning true lets the navigation bar mark the tapped item as selected. Each tab also
		// sets the static list-all flag read by DropboxGalleryProvider and saves its index so the
		// next visit reopens it.
		bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				if (item.getItemId() == AppResources.Ids.allPhotosTab) {

					// For all photos, slot 0 is reset to the photo list rooted at the provider for
					// source. Login is saved and the grid set up only after selectBottomTab has
					// marked list-all ready and skipLoginSync is false; the adapter is notified
					// either way.
					viewPager.setCurrentItem(0);
					DropboxGalleryProvider.S_LISTALLPHOTOS = true;
					internalFragments[0].changeViewStateTo(ViewState.PhotoList);
					internalFragments[0].currentAlbum = parentFragment.galleryProviders.get(source).getRootAlbum();
					album = internalFragments[0].getCurrentAlbum();
					if (listAllGridReady && !skipLoginSync) {
						persistDropboxLogin();
						internalFragments[0].setupGridSource(false);
					}
					selectedPosition = 0;
					FeatureFlags.instance().putInt("DropboxSelectPhotoPosition", selectedPosition);

					parentFragment.albumAdapters.get(Source.DropboxListAll).notifyDataSetChanged();
				} else if (item.getItemId() == AppResources.Ids.foldersTab) {

					// For folders, login is saved and the grid set up only when selectBottomTab
					// marked Dropbox ready, skipDropboxSetup is false and source is Dropbox.
					viewPager.setCurrentItem(1);
					internalFragments[1].changeViewStateTo(ViewState.PhotoList);
					DropboxGalleryProvider.S_LISTALLPHOTOS = false;
					if (dropboxReady && !skipDropboxSetup) {
						if(source == Source.Dropbox) {
							persistDropboxLogin();
							internalFragments[1].setupGridSource(false);
						}
					}
					selectedPosition = 1;
					FeatureFlags.instance().putInt("DropboxSelectPhotoPosition", selectedPosition);

					parentFragment.albumAdapters.get(Source.Dropbox).notifyDataSetChanged();
				}
				return true;
			}
		});


		// Setting even a null listener makes the bar clickable, so taps on it are consumed instead
		// of reaching views behind it.
		bottomBarView.setOnClickListener(null);

		// Fullscreen
		fullScreenButton = view.findViewById(AppResources.Ids.fullScreenPreview);
		fullScreenButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opens the full-screen preview of the current page only when the pager exists and
				// reports a page.
				if (viewPager != null && viewPager.getCurrentItem() != -1) {
					internalFragments[viewPager.getCurrentItem()].GotoFullScreenPreview();
				}
			}

		});

		pagerAdapter.notifyDataSetChanged();

		// Hosted mode only: shows the extra view, configures the bottom bar and wires its
		// take-photo button.
		if(parentFragment.isHostedMode()) {
			extraView = view.findViewById(AppResources.Ids.extraView);
			extraView.setVisibility(View.VISIBLE);

			setupBottomBar();

			View takePhotoButton = bottomBarView.findViewById(AppResources.Ids.takePhoto);
			if(takePhotoButton != null) {
				takePhotoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getContext() == null) return;
						// Without camera permission it asks with code 156;
						// onRequestPermissionsResult repeats the camera launch on a grant. The
						// launch uses code 868, which onActivityResult matches to add the photo,
						// and the returned path is scanned into the media store at once.
						if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
							requestPermissions(new String[]{Manifest.permission.CAMERA}, 156);
							return;
						}
						cameraImagePath = CameraUtils.openCamera(DropBoxSelectPhotoFragment.this,
								Localizer.getString(AppResources.StringKeys.cameraAlbumName),
								Localizer.getString(AppResources.StringKeys.cameraFileName), 868);
						if (cameraImagePath != null) {
							CameraUtils.scanMedia(getActivity(), new File(cameraImagePath));
						}
					}
				});
			}
		}
	}

	/**
	 * Acts only when the provider is not yet signed in; with a non-empty OAuth2 token from the
	 * Dropbox Auth flow it stores the keys and marks the provider logged in. A failure is printed
	 * and leaves the logged-in flag unchanged.
	 */
	private void persistDropboxLogin() {
		if(!DropboxGalleryProvider.getSignStatus()) {
			DropboxGalleryProvider galleryProvider = (DropboxGalleryProvider) parentFragment.galleryProviders.get(Source.Dropbox);
			if(!TextUtils.isEmpty(Auth.getOAuth2Token()) || DropboxGalleryProvider.getSignStatus()) {
				try {
					galleryProvider.storeKeys();
					DropboxGalleryProvider.setLoggedIn(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * For DropboxListAll only the first call acts, posting to the UI thread to route the pending
	 * location to the matching slot and then choosing the all-photos tab. Example: previousSource
	 * null and selectedPosition 0 selects all photos, while selectedPosition 1 selects nothing
	 * here. For Dropbox every call marks it ready and picks the folders tab when the previous
	 * source was Dropbox, or when there is none and selectedPosition is 1. Selecting a tab runs
	 * the navigation listener above, which sets up the grid.
	 */
	public void selectBottomTab(final Source source) {
		if (source == Source.DropboxListAll) {
			if (!listAllGridReady) {
				listAllGridReady = true;

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(internalFragments[0] != null && internalFragments[1] != null) {
							if(previousSource == Source.DropboxListAll) {
								internalFragments[0].setPreviousSourceLocation(previousSource, previousAlbum);
							} else if(previousSource == Source.Dropbox) {
								internalFragments[1].setPreviousSourceLocation(previousSource, previousAlbum);
							}
						}
						if(previousSource == Source.DropboxListAll) {
							bottomNavigation.setSelectedItemId(AppResources.Ids.allPhotosTab);
						} else if(previousSource != Source.Dropbox && previousSource != Source.DropboxListAll && selectedPosition == 0) {
							bottomNavigation.setSelectedItemId(AppResources.Ids.allPhotosTab);

						}
					}
				});
			}
		} else if (source == Source.Dropbox) {
			if (!dropboxReady) {

				dropboxReady = true;

			}
			if(previousSource == Source.Dropbox) {
				bottomNavigation.setSelectedItemId(AppResources.Ids.foldersTab);
			} else if(previousSource != Source.DropboxListAll && previousSource != Source.Dropbox && selectedPosition == 1) {
				bottomNavigation.setSelectedItemId(AppResources.Ids.foldersTab);
			}

		}

	}
	/**
	 * Returns -1 until onViewCreated has created the pager.
	 */
	public int getCurrentPosition() {
		if (viewPager != null) {
			return viewPager.getCurrentItem();
		}
		return -1;

	}

	@Override
	public void release() {
	}

	@Override
	public void onResume() {
		ScreenLog.debug(TAG, "onResume:  this = " + this);
		try {
			super.onResume();

			if (TextUtils.isEmpty(Auth.getOAuth2Token()) && !DropboxGalleryProvider.getSignStatus()) {

				if(parentFragment.getCurrentSource() == Source.Dropbox || parentFragment.getCurrentSource() == Source.DropboxListAll) {
					loginFailed();
				}
				DropboxGalleryProvider.isLogining = false;
			} else {
				try {
					DropboxGalleryProvider galleryProvider = (DropboxGalleryProvider) parentFragment.galleryProviders.get(Source.Dropbox);
					galleryProvider.storeKeys();

					if (viewPager != null && viewPager.getCurrentItem() != -1 && !DropboxGalleryProvider.GetLoggedIn()) {
						internalFragments[viewPager.getCurrentItem()].changeViewStateTo(ViewState.PhotoList);

						if (internalFragments[viewPager.getCurrentItem()].currentAlbum == null || internalFragments[viewPager.getCurrentItem()].currentAlbum.path == null) {
							internalFragments[viewPager.getCurrentItem()].currentAlbum = parentFragment.galleryProviders.get(source == Source.DropboxListAll ? Source.Dropbox : source).getRootAlbum();
						}
						internalFragments[viewPager.getCurrentItem()].setupGridSource(false);
					}
					DropboxGalleryProvider.setLoggedIn(true);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request code 868 adds the photo, using the path saved when
		// the camera was opened; a cancelled capture adds nothing.
		if (requestCode == 868) {
			if (resultCode == Activity.RESULT_OK) {
				addCameraPhoto(cameraImagePath);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 156:
				// An empty result array counts as a denial and shows the permission-denied toast,
				// like an explicit refusal.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					cameraImagePath = CameraUtils.openCamera(DropBoxSelectPhotoFragment.this,
							Localizer.getString(AppResources.StringKeys.cameraAlbumName),
							Localizer.getString(AppResources.StringKeys.cameraFileName), 868);

					if (cameraImagePath != null) {
						CameraUtils.scanMedia(getActivity(), new File(cameraImagePath));
					}
				} else {
					ToastUtils.showLong(getContext(), Localizer.getString(AppResources.StringKeys.cameraPermissionDenied));
				}
				break;
		}
	}

	private void addCameraPhoto(String filePath) {
		// Adding is skipped when there is no parent, since the parent owns the local photo list.
		if(parentFragment != null) {
			parentFragment.addLocalPhoto(filePath);
		}
	}

	@Override
	public void OnClearLastSelectPhoto() {
		// Uses the photo and album the parent saved as last selected; if the parent, the photo or
		// the album is missing it returns without change. After deselecting it refreshes the title
		// so the selection count shown stays current.
		if(parentFragment == null) {
			return;
		}
		Photo photo = parentFragment.getSavedPhoto();
		Album album = parentFragment.getSavedAlbum();
		if(photo == null || album == null) {
			return;
		}

		parentFragment.deselectIfSelected(album.name, photo, album, false);
		parentFragment.updateTitle();
	}

	/**
	 * The bottom bar is shown only when the current page's adapter has photos. The select-all
	 * button is hidden in single, forced-menu and add-pages modes; otherwise it offers clear-all
	 * when the whole album is selected and select-all when not. It always returns true.
	 */
	public boolean refreshSelectAllState() {
		if (getSelectFragment().getRecyclerViewAdapter().getPhotoCount() > 0) {
			bottomBarView.setVisibility(View.VISIBLE);
			if (parentFragment.isSingleMode() || parentFragment.isForceShowMenu() || parentFragment.isAddPagesMode()) {
				selectAllButton.setVisibility(View.GONE);
			} else {
				selectAllButton.setVisibility(View.VISIBLE);
				if (IsCurAlbumAllSelected()) {
					selectAllButton.setText(getString(AppResources.StringKeys.clearAll));
				}
				else {
					selectAllButton.setText(getString(AppResources.StringKeys.selectAll));
				}
			}
		} else {
			bottomBarView.setVisibility(View.GONE);
		}

		return true;
	}

	/**
	 * Returns the current page's internal fragment; needs the pager, so it is valid only after
	 * onViewCreated.
	 */
	private SelectPhotoFragment getSelectFragment() {
		return internalFragments[viewPager.getCurrentItem()];
	}

}
