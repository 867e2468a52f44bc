/*
 * Shows a swipeable full-screen pager of photos and lets the user select or deselect the photo on
 * screen through an action-bar item, reporting each change to a static SelectPhotoCallback. The
 * URL list comes from the callback given to setSelectStatusManager, or in review mode from the
 * intent, so the callback is expected to be set before the activity starts. onCreate reads the
 * intent extras, then initialize builds the pager and the title. Scrolling updates currentIndex,
 * the title and the menu, while startPosition, pageOffset and backPressed are public static fields
 * describing the last browsing session.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker.SelectItemResult;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker.SelectMode;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;

import java.util.ArrayList;

public class FullScreenPhotoBrowserActivity extends FBYActivity {

	private ImageView headerImage;

	/**
	 * Page index the browser opened on, copied from CurrentPosition in onCreate.
	 */
	public static int startPosition = 0;

	/**
	 * Pages moved away from startPosition, recorded only when a scroll settles exactly on a page;
	 * e.g. opening at 3 and settling on 5 gives 2.
	 */
	public static int pageOffset = 0;
	
	/**
	 * Set true by onBackPressed; nothing in this class resets it to false.
	 */
	public static boolean backPressed = false;

	/**
	 * Pager Adapter
	 */
	private AlbumViewPager.PhotoPagerAdapter pagerAdapter;

	/**
	 * Static list shared by every instance and indexed by currentIndex in the menu code, so an
	 * empty list makes imageUrls.get throw there.
	 */
	private static ArrayList<String> imageUrls = new ArrayList<String>();

	/**
	 * ViewPager
	 */
	private AlbumViewPager viewPager;

	/**
	 * Current position
	 */
	private int currentIndex = 0;

	/**
	 * Flag to know local or remote images
	 */
	private boolean localPreview = false;

	/**
	 * Selected items count
	 */
	private int selectedCount = 0;

	/**
	 * When true, a successful selection closes the browser; it defaults to true when extras exist
	 * but lack the key, and stays false when there are no extras.
	 */
	private boolean singleMode = false;



	/**
	 * callback object to notify selected image
	 */
	private static SelectPhotoCallback selectStatusManager;

	// Orientation
	private boolean landscape = false;

	// Screen size
	private float screenWidth = 0;

	private float screenHeight = 0;

	/**
	 * Chooses isCurrentPageSelected (true) or isItemSelected (false) as the selection test for the
	 * current photo.
	 */
	private boolean forceSelectMode = true;

	/**
	 * Whether the browser was opened from the half screen photo selection.
	 */
	private boolean fromHalfScreen = false;

	private boolean fromSingleMode = false;

	private boolean fromReviewPhotos = false;

	private MenuItem selectMenuItem;

	/**
	 * MODE_SELECTPHOTO_ADDPAGES makes updateTitle show the generic select title.
	 */
	private SelectMode mode = SelectMode.MODE_SELECTPHOTO;

	private ImageOptions displayOptions;

	private ImageSize displaySize;
	private final static String logTag = "FullScreenPhotoBrowserActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		Bundle data = intent.getExtras();
		// The mode travels as an enum ordinal and falls back to MODE_SELECTPHOTO's ordinal when
		// the extra is absent.
		mode = SelectMode.valueOf(intent.getIntExtra("mode", SelectMode.MODE_SELECTPHOTO.ordinal()));
		if (data != null) {
			fromHalfScreen = data.getBoolean("isFromHalfScreenSelectPhoto", false);
			fromSingleMode = data.getBoolean("isFromSingleModeSelectPhoto", false);
			singleMode = data.getBoolean("singlemode", true);
			forceSelectMode = data.getBoolean("forceEnableSelectMode", true);
			fromReviewPhotos = data.getBoolean("isFromReviewPhotos", false);
			if (fromReviewPhotos) {
				// In review mode the intent's list replaces whatever list the callback supplied.
				imageUrls = data.getStringArrayList("ImageUrlList");
			}
			currentIndex = data.getInt("CurrentPosition");
			localPreview = data.getBoolean("IsLocalPhotoPreview");

			// Both fields are static and would keep the previous session's values, so each launch
			// resets them.
			startPosition = currentIndex;
			pageOffset = 0;
			selectedCount = data.getInt("SelectedItems");
		}


		// Must come after the extras are read, because the pager uses currentIndex and
		// localPreview and the title uses the mode flags.
		initialize();

		landscape = DeviceUtils.isScreenLandScape(this);
		screenWidth = DeviceUtils.getDisplayMetrics(this).widthPixels;
		screenHeight = DeviceUtils.getDisplayMetrics(this).heightPixels;

	}
	
	@Override
	public void onDestroy(){
		// Drops the static callback, so a later instance sees null until setSelectStatusManager is
		// called again.
		selectStatusManager = null;
		super.onDestroy();
	}


	/**
	 * Also replaces the shared imageUrls with the callback's list; passing null clears the
	 * callback but leaves imageUrls as it was.
	 */
	public static void setSelectStatusManager(SelectPhotoCallback manager){
		selectStatusManager = manager;
		if(selectStatusManager != null){
			imageUrls = selectStatusManager.getImageUrls();
		}
	}


	/**
	 * initialize
	 */
	private void initialize(){
		setContentView(AppResources.Layouts.activity_full_screen_photo_browser);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Images are cached on disk but not in memory, decoded as RGB_565, center-cropped and
		// downsampled by powers of two.
		ImageOptions.Builder optionsBuilder = new ImageOptions.Builder().setWidth(AppResources.Drawables.image_loading).setHeight(AppResources.Drawables.image_empty).setCacheOnDisk(true).setCacheInMemory(false).setCenterCrop(true).setPreview(true).setBitmapConfig(Bitmap.Config.RGB_565).setDisplayer(new BitmapDisplayer());
		optionsBuilder.setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2);
		displayOptions = optionsBuilder.build();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Square size using the screen width for both sides, e.g. 1080 x 1080 on a 1080-pixel-wide
		// screen.
		displaySize = new ImageSize(metrics.widthPixels, metrics.widthPixels);

		// setup view pager
		setupViewPager();

		// title
		updateTitle(selectedCount);



	}

	/**
	 * setup view pager
	 */
	private void setupViewPager(){
		viewPager = (AlbumViewPager)findViewById(AppResources.Ids.album_view_pager);
		if(viewPager != null) {
			// The adapter is an inner class of the pager, built on this pager instance and given
			// the shared imageUrls list.
			pagerAdapter = viewPager.new PhotoPagerAdapter(imageUrls);
			pagerAdapter.isPreview = localPreview;
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(currentIndex);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// Called on every scroll frame. ViewPager reports the leftmost visible page,
					// so a backward drag changes currentIndex as soon as it starts, while a
					// forward drag changes it only when the next page settles.
					if(currentIndex != position){
						int imageUrlsCount = imageUrls.size();
						// Keep the position within the image list.
						if (position >= imageUrlsCount) {
							// Clamps to the last page, e.g. position 7 with 5 URLs gives 4; an
							// empty list gives -1.
							currentIndex = imageUrlsCount - 1;
						} else {
							currentIndex = position;
						}
						// title
						updateTitle(selectedCount);
						supportInvalidateOptionsMenu();
						// Only a fully settled page (offset 0) updates pageOffset, so partial
						// drags leave it unchanged.
						if (positionOffsetPixels == 0) {
							pageOffset = currentIndex - startPosition;
						}
						ScreenLog.d("FullScreenPreviewActivity", "onPageScrolled: current position = " + currentIndex);
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}

				@Override
				public void onPageSelected(int position) {

				}
			});
		}

		headerImage = (ImageView)findViewById(AppResources.Ids.header_image);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try{
			super.onConfigurationChanged(newConfig);
			// Screen values are refreshed before the adapter redraws; any exception here is
			// printed and swallowed.
			landscape = DeviceUtils.isScreenLandScape(this);
			screenWidth = DeviceUtils.getDisplayMetrics(this).widthPixels;
			screenHeight = DeviceUtils.getDisplayMetrics(this).heightPixels;

			if(pagerAdapter != null){
				pagerAdapter.refresh();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCleanup() {

	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Review mode adds no select item, so selectMenuItem stays null.
		if (fromReviewPhotos) {
			return super.onCreateOptionsMenu(menu);
		} else {
			// The item id is the select_photo string key, which onOptionsItemSelected matches on.
			selectMenuItem = menu.add(1, AppResources.StringKeys.select_photo, 0, AppResources.StringKeys.select_photo);
			if (selectMenuItem != null) {

				selectMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// The icon reflects the current photo, and supportInvalidateOptionsMenu on page
				// change rebuilds the menu. Without a callback the item keeps only its default
				// title.
				if (selectStatusManager != null) {
					if (forceSelectMode) {
						if (selectStatusManager.isCurrentPageSelected(imageUrls.get(currentIndex))) {
							selectMenuItem.setIcon(AppResources.Drawables.ic_photo_selected);
							selectMenuItem.setTitle(getResources().getString(AppResources.StringKeys.photo_selected));
						} else {
							selectMenuItem.setIcon(AppResources.Drawables.ic_photo_unselected);
							selectMenuItem.setTitle(getResources().getString(AppResources.StringKeys.select_photo));
						}
					} else {
						if(selectStatusManager.isItemSelected(imageUrls.get(currentIndex))){
							selectMenuItem.setIcon(AppResources.Drawables.ic_photo_selected);
							selectMenuItem.setTitle(getResources().getString(AppResources.StringKeys.photo_selected));
						} else {
							selectMenuItem.setIcon(AppResources.Drawables.ic_photo_unselected);
							selectMenuItem.setTitle(getResources().getString(AppResources.StringKeys.select_photo));
						}
					}

				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			onBackPressed();
		}else if(item.getItemId() == AppResources.StringKeys.select_photo){
			if(selectStatusManager != null){
				if (forceSelectMode) {
					if (selectStatusManager.isCurrentPageSelected(imageUrls.get(currentIndex))) {
						selectStatusManager.deSelectItem(imageUrls.get(currentIndex));
						selectMenuItem.setIcon(AppResources.Drawables.ic_photo_unselected);
						selectMenuItem.setTitle(getResources().getString(AppResources.StringKeys.select_photo));
						// Guarded so the count never goes below zero.
						if (selectedCount > 0) {
							selectedCount -= 1;
						}
					} else {
						SelectItemResult result = selectStatusManager.selectItem(imageUrls.get(currentIndex),this);
						
						// The confirm button re-runs this handler with the same item, which calls
						// selectItem again. Cancel closes the browser and notifies the callback.
						// The isSelectable check below still runs on the first result.
						if(result == SelectItemResult.ASK_CONFIRM_SELECT) {
							SelectPhotoActivity.showConfirmDialog(result, this,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											onOptionsItemSelected(item);
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finish();
											selectStatusManager.onFinished();
										}
									});
						}
						if(result.isSelectable()){
							selectMenuItem.setIcon(AppResources.Drawables.ic_photo_selected);
							selectMenuItem.setTitle(getResources().getString(AppResources.StringKeys.photo_selected));
							// E.g. 2 selected becomes 3. In single mode the activity finishes
							// first and then onFinished is sent.
							selectedCount++;
							if(singleMode){
								finish();
								selectStatusManager.onFinished();
							}
						}
					}
				} else {
					// Same flow as above, but it tests selection with isItemSelected.
					if(selectStatusManager.isItemSelected(imageUrls.get(currentIndex))){
						selectStatusManager.deSelectItem(imageUrls.get(currentIndex));
						selectMenuItem.setIcon(AppResources.Drawables.ic_photo_unselected);
						selectMenuItem.setTitle(getResources().getString(AppResources.StringKeys.select_photo));
						if (selectedCount > 0) {
							selectedCount -= 1;
						}
					} else {
						SelectItemResult result = selectStatusManager.selectItem(imageUrls.get(currentIndex),this);
						if(result == SelectItemResult.ASK_CONFIRM_SELECT) {
							SelectPhotoActivity.showConfirmDialog(result, this,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											onOptionsItemSelected(item);
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finish();
											selectStatusManager.onFinished();
										}
									});
						}
						if(result.isSelectable()){
							selectMenuItem.setIcon(AppResources.Drawables.ic_photo_selected);
							selectMenuItem.setTitle(getResources().getString(AppResources.StringKeys.photo_selected));
							selectedCount++;
							if(singleMode){
								finish();
								selectStatusManager.onFinished();
							}
						} 
					}
				}
				// Runs after either branch, so the title always shows the updated count.
				updateTitle(selectedCount);	

			}
		}
		// Returns true for every item, so the activity reports it as handled.
		return true;
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Public hook to raise the count and refresh the title from outside this class.
	 */
	public void incrementSelectedCount() {
		selectedCount ++;
		updateTitle(selectedCount);
	}

	/**
	 * Update title
	 */
	public void updateTitle(int selectedCount){

		String title = "";
		// title
		if (fromReviewPhotos) {
			// Shows the one-based position and the total, e.g. currentIndex 0 of 5 URLs is
			// formatted with 1 and 5.
			if (selectedCount >= 0) {
				title = String.format(getResources().getString(AppResources.StringKeys.photo_index_format), currentIndex + 1, imageUrls.size());
			}
		}
		else if (fromHalfScreen || fromSingleMode||(mode == SelectMode.MODE_SELECTPHOTO_ADDPAGES)) {
			title = getResources().getString(AppResources.StringKeys.select_photo_title);
		} else {
			// This branch reads the field rather than the parameter; the calls in this class pass
			// the field, so both hold the same value.
			if (this.selectedCount == 1) {
				title = String.format(getResources().getString(AppResources.StringKeys.one_photo_selected_format), this.selectedCount);
			} else if (this.selectedCount > 1) {
				title = String.format(getResources().getString(AppResources.StringKeys.photos_selected_format), this.selectedCount);
			} else {
				title = getResources().getString(AppResources.StringKeys.select_photos_title);
			}
		}
		setTitle(title);
	}

	@Override
	public void onBackPressed() {
		// The flag is set before super.onBackPressed, so it is already true when the activity
		// begins finishing.
		backPressed  = true;
		super.onBackPressed();
	}

}
