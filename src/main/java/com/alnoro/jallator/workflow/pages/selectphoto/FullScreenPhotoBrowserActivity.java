/*
 * Shows a list of image URLs as full-screen, swipeable pages and lets the user select or deselect
 * the image on the current page through a static ISelectStatusUpdate manager.
 * setSelectStatusManager stores the manager and replaces the URL list, and an "ImageUrlList"
 * intent extra read in onCreate overrides that list again. Each page inflates a layout and waits
 * for its first global layout. It then loads the bitmap with Universal Image Loader and fits it
 * into the page with a PhotoEditHelper matrix. The static fields _startPos, _offsetPos and
 * isFullScreenBack expose the start page, how far the user moved from it, and the back state to
 * other code.
 */
package com.alnoro.jallator.workflow.pages.selectphoto;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.jallator.ActionBarHelper;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.List;

public class FullScreenPhotoBrowserActivity extends FBYActivity {

	/**
	 * Shared URL list that the pager adapter also holds; whichever of setSelectStatusManager or
	 * the intent extra runs last decides its contents.
	 */
	static ArrayList<String> _imageUrls = new ArrayList<String>();
	public static int _startPos = 0;
	/**
	 * Current page minus start page, recorded when a page settles and after each select or
	 * deselect; onCreate resets it to 0.
	 */
	public static int _offsetPos = 0;
	/**
	 * Set to true again in onBackPressed; nothing in this class sets it to false.
	 */
	public static boolean isFullScreenBack = true;
	private AlbumViewPager mViewPager;
	private FullScreenImagePagerAdapter pagerAdapter = null;
	private int _currentPos = 0;
	private ImageView _selector;
	private MenuItem _mi;
	private boolean _isReviewPhoto = false;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageSize imageTargetSize;
	private DisplayImageOptions options;
	private DisplayImageOptions optionsLocal;
	/**
	 * Static so that it can be set before the activity exists; onDestroy clears it, so without a
	 * new manager the selection menu does nothing.
	 */
	private static ISelectStatusUpdate _selectManager;
	/**
	 * Starts from the "SelectedItems" extra and is changed by select and deselect, never dropping
	 * below zero on deselect.
	 */
	private int _currentSelects = 0;
	private boolean singleMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure during setup, such as an intent with no extras, backs out of the screen
		// instead of showing a broken pager.
		try {
			super.onCreate(savedInstanceState);
			Bundle extras = getIntent().getExtras();
			singleMode = extras.getBoolean("singlemode", false);
			if (extras.getStringArrayList("ImageUrlList") != null) {
				FullScreenPhotoBrowserActivity._imageUrls = extras.getStringArrayList("ImageUrlList");
			}
			_currentPos = extras.getInt("CurrentPosition");
			// The start page is kept so that _offsetPos can be computed later as a difference from
			// it.
			FullScreenPhotoBrowserActivity._startPos = _currentPos;
			FullScreenPhotoBrowserActivity._offsetPos = 0;
			_currentSelects = extras.getInt("SelectedItems");
			_isReviewPhoto = extras.getBoolean("IsReviewPhoto", false);
			
			_initUI();
		} catch (Exception e) {
			onBackPressed();
		}
	}
	
	@Override
	public void onDestroy() {
		_selectManager = null;
		pagerAdapter = null;
		super.onDestroy();
	}

	public static void setSelectStatusManager(ISelectStatusUpdate manager) {
		_selectManager = manager;
		if(_selectManager != null) {
			_imageUrls = _selectManager.getImageUrls();
		}
	}

	private void _initUI() {
		setContentView(R.layout.activity_fullscreenbrowser);

		ActionBarHelper.CommonSetActionbarIcon(this);
		ActionBar abar = getSupportActionBar();
		if (abar != null) {
			abar.setDisplayHomeAsUpEnabled(true);
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Screen pixel size used as the decode target; with IN_SAMPLE_INT the loader subsamples by
		// a whole-number factor toward it.
		imageTargetSize = new ImageSize(dm.widthPixels, dm.heightPixels);
		
		// Remote images use the disk cache, while file: URLs use optionsLocal without it; neither
		// option set caches bitmaps in memory.
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true)
			.cacheInMemory(false).considerExifParams(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.displayer(new SimpleBitmapDisplayer()).build();

		optionsLocal = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true)
		.cacheInMemory(false).considerExifParams(true).cacheOnDisk(false)
		.bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.displayer(new SimpleBitmapDisplayer()).build();

		_initImagePagerView();
		updateTitleText(_currentSelects);
	}

	private void _initImagePagerView() {
		mViewPager = (AlbumViewPager) findViewById(R.id.pager);
		if (mViewPager != null) {
			pagerAdapter = new FullScreenImagePagerAdapter(_imageUrls);
			mViewPager.setAdapter(pagerAdapter);
			// The current item is set after the adapter so that the pager opens on the requested
			// page rather than on page 0.
			mViewPager.setCurrentItem(_currentPos);
			mViewPager.setBackgroundColor(0x00ff0000);
			mViewPager.setBackgroundResource(R.drawable.empty);

			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				// Page tracking happens in onPageScrolled, so this callback stays empty.
				public void onPageSelected(int position) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// During a drag position is the page left of the scroll point, so _currentPos
					// tracks that page; it is clamped to count - 1, which gives -1 when the list
					// is empty. A settle (positionOffsetPixels == 0) also runs the block, since
					// swiping back changes the page mid-drag and only settles afterwards.
					if (_currentPos != position || positionOffsetPixels == 0) {
						int count = _imageUrls.size();
						_currentPos = (position >= count) ? (count - 1) : position;
						updateTitleText(_currentSelects);
						supportInvalidateOptionsMenu();
						// positionOffsetPixels == 0 means the page sits exactly in place, so the offset is only
						// recorded once a page has settled. Example: opened at 3, settled on 5
						// gives 2.
						if(positionOffsetPixels == 0) {
							FullScreenPhotoBrowserActivity._offsetPos = _currentPos - _startPos;
						}
						updateTitleText(_currentSelects);
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		}
		// Hidden by the menu code when the current page is unselected.
		_selector = (ImageView) findViewById(R.id.selecter);		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Review mode shows no select item, so only the title reflects position.
		if (_isReviewPhoto == false) {
			// The item id is the string resource id, and onOptionsItemSelected matches on that
			// value.
			_mi = menu.add(Menu.NONE, R.string.TXT_SELECT, Menu.NONE, R.string.TXT_SELECT);
			if (_mi != null) {
				_mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// PAGE_SELECTED offers an enabled deselect item, OTHER_PAGE_SELECTED hides and
				// disables the item, and any other status offers select;
				// supportInvalidateOptionsMenu reruns this after each page change.
				if(_selectManager != null) {
					if (_selectManager.isItemSelected(_imageUrls.get(_currentPos)) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
						_mi.setIcon(getResources().getDrawable(R.drawable.ic_selected));
						_mi.setTitle(getResources().getString(R.string.TXT_DESELECT));
						_mi.setEnabled(true);
						_mi.setVisible(true);
					} else if(_selectManager.isItemSelected(_imageUrls.get(_currentPos)) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
						_mi.setIcon(getResources().getDrawable(R.drawable.ic_selected));
						_mi.setTitle(getResources().getString(R.string.TXT_DESELECT));
						_mi.setEnabled(false);
						_mi.setVisible(false);
					} else {
						_mi.setIcon(getResources().getDrawable(R.drawable.ic_unselected));
						_mi.setTitle(getResources().getString(R.string.TXT_SELECT));
						_selector.setVisibility(View.INVISIBLE);
						_mi.setEnabled(true);
						_mi.setVisible(true);
					}
				}
			}	
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		int id = menuItem.getItemId();
		// The up arrow behaves like back, so isFullScreenBack is set the same way.
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.string.TXT_SELECT) {
			if(_selectManager != null) {
				// Deselects only when this page owns the selection; an image selected by another
				// page is left unchanged, and any other status tries to select.
				if(_selectManager.isItemSelected(_imageUrls.get(_currentPos)) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
					boolean bRet = _selectManager.deSelectItem(_imageUrls.get(_currentPos));
					if (bRet) {
						_mi.setIcon(getResources().getDrawable(R.drawable.ic_unselected));
						_mi.setTitle(getResources().getString(R.string.TXT_SELECT));
						FullScreenPhotoBrowserActivity._offsetPos = _currentPos - _startPos;
						_selector.setVisibility(View.INVISIBLE);
						if(_currentSelects > 0)
							_currentSelects--;
					}
				} else if(_selectManager.isItemSelected(_imageUrls.get(_currentPos)) != BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
					// ASK_CONFIRM_SELECT opens a dialog. Confirming reruns this method with the
					// same item, so the status check and selectItem run again; cancelling closes
					// the browser and calls onFinished on the manager.
					SelectPhotoPicker.PhotoWillSelectReturnType type = _selectManager.selectItem(_imageUrls.get(_currentPos), this);
					if(type ==  SelectPhotoPicker.PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
						SelectPhotoActivity.showConfirmDialog(type, this, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//When user clicked to confirm, select the image.
								onOptionsItemSelected(menuItem);
							}
						},new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//When user clicked to cancel, close the browser.
								dialog.dismiss();
								FullScreenPhotoBrowserActivity.this.finish();
								_selectManager.onFinished();
							}
						});
					}
					// On a selectable result the item flips to deselect, the count and offset are
					// updated, and single mode closes the browser right after this one selection.
					if (type.isSelectable()) {
						_mi.setIcon(getResources().getDrawable(R.drawable.ic_selected));
						_mi.setTitle(getResources().getString(R.string.TXT_DESELECT));
						_currentSelects++;
						FullScreenPhotoBrowserActivity._offsetPos = _currentPos - _startPos;
						if(singleMode) {
							FullScreenPhotoBrowserActivity.this.finish();
							_selectManager.onFinished();
						}
					}
				} 
				updateTitleText(_currentSelects);
			}
		}
		// Every menu item is reported as handled, including ids this method ignores.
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
	 * In review mode a positive count gives a 1-based position against the total, for example
	 * _currentPos 2 in 10 URLs formats 3 and 10. Otherwise the Cart count is used and
	 * selectedCount is ignored. Any count above 1 appends the plural suffix.
	 */
	public void updateTitleText(int selectedCount) {
		String titleText = null;
		if (_isReviewPhoto) {
			if (selectedCount > 0) {
				int index = _currentPos + 1;
				titleText = String.format(AppResources.getString(R.string.TXT_SELECT_SIZE_NUMBER), index, _imageUrls.size());
				if (selectedCount > 1) {
					titleText += AppResources.getString(R.string.TXT_SELECT_COUNT_TITLE_2);
				}
			} else {
				titleText = AppResources.getString(R.string.TXT_SELECT_PHOTOS_TITLE);
			}
		} else {
			Cart cart = Cart.getInstance();
			int pcount = cart.getCount();
			if (pcount > 0) {
				titleText = String.format(AppResources.getString(R.string.TXT_SELECT_COUNT_TITLE), pcount);
				if (pcount > 1) {
					titleText += AppResources.getString(R.string.TXT_SELECT_COUNT_TITLE_2);
				}
			} else {
				titleText = AppResources.getString(R.string.TXT_SELECT_PHOTOS_TITLE);
			}
		}

		setTitle(titleText);
	}

	/**
	 * Holds the list reference it was built with, so later reassignment of _imageUrls does not
	 * reach an existing adapter.
	 */
	private class FullScreenImagePagerAdapter extends PagerAdapter {

		private List<String> imageUrls;
		private LayoutInflater inflater;

		FullScreenImagePagerAdapter(List<String> imageUrls) {
			this.imageUrls = imageUrls;
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return (imageUrls != null ? imageUrls.size() : 0);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison
			// suffices.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (container == null) {
				return null;
			}
			View imageLayout = null;
			// A position outside the list returns null and adds nothing to the container.
			if ((position >= 0) && (position < imageUrls.size())) {
				FullScreenPageView pview = new FullScreenPageView(imageUrls.get(position));
				imageLayout = pview.instantiateItem(inflater, container, position);
				container.addView(imageLayout, 0);
			}
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * One instance per instantiated page; it keeps the page's views for the load callbacks.
	 */
	private class FullScreenPageView {
		View imageLayout = null;
		ViewGroup viewBox;
		ProgressBar spinner;
		String imageUrl;

		public FullScreenPageView(String imageUrl) {
			super();
			this.imageUrl = imageUrl;
		}

		public View instantiateItem(LayoutInflater inflater, ViewGroup container, int position) {
			if (inflater == null) {
				return null;
			}
			
			// Each page gets a fresh instance, so this inflates on every call.
			if (imageLayout == null) {
				imageLayout = inflater.inflate(R.layout.item_selectphoto_fullscreen, container, false);
				viewBox = (ViewGroup) imageLayout.findViewById(R.id.fullscreen_preview_box);
				spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
			}
			
			try {
				ViewTreeObserver vto = imageLayout.getViewTreeObserver(); 

				// Loading waits for layout so that refreshImageControls can read the container's
				// measured size. The listener removes itself on the first callback so that each
				// page loads once, using the removal method the running API level provides.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
					@SuppressLint("NewApi")
					@Override 
					public void onGlobalLayout() { 
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							imageLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						else
							imageLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						 try{
							 if(imageUrl != null) {
								 // Local file: URLs skip the disk cache through optionsLocal.
								 imageLoader.loadImage(imageUrl, imageTargetSize, imageUrl.startsWith("file:") ? optionsLocal : options, new SimpleImageLoadingListener() {
									 @Override
									 public void onLoadingStarted(String imageUri, View view) {
										 // The spinner covers the box while decoding; failure and
										 // success both hide the spinner and show the box again.
										 spinner.setVisibility(View.VISIBLE);
										 viewBox.setVisibility(View.INVISIBLE);
									 }

									 @Override
									 public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										 spinner.setVisibility(View.GONE);
										 viewBox.setVisibility(View.VISIBLE);
									 }

									 @Override
									 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										 ViewGroup container = (ViewGroup) imageLayout;
										 if (container != null && viewBox != null) {
											 try {
												 // A new matrix image view is built for each load and
												 // reports moves to the pager.
												 MatrixImageView imageView = new MatrixImageView(FullScreenPhotoBrowserActivity.this);
												 imageView.setId(R.id.fullscreen_preview_image);
												 imageView.setScaleType(ImageView.ScaleType.MATRIX);
												 imageView.setImageBitmap(loadedImage);
												 imageView.setOnMovingListener(mViewPager);
												 refreshImageControls(container, imageView, loadedImage);
												 spinner.setVisibility(View.GONE);
												 viewBox.setVisibility(View.VISIBLE);
											 } catch (Exception e) {
												 ErrorLog.log(TAG, e.toString());
											 }
										 }
									 }
								 });
							 }
						 }catch (Exception ex){
							 ErrorLog.log(TAG, ex.toString());
						 }
					  } 
				 });
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			return imageLayout;
		}
	}

	/**
	 * Sizes the preview box to the container's measured size and adds the image view at that size.
	 * It then fits the bitmap by the smaller of the width and height ratios: a 4000x3000 bitmap in
	 * 1080x1920 gives 0.27 against 0.64, so the view is 1080x810.
	 */
	private void refreshImageControls(ViewGroup container, MatrixImageView imageView, Bitmap bmp) {
		if (container == null || imageView == null || bmp == null) {
			return;
		}
		try {
			ViewGroup boxLayout = (ViewGroup) container.findViewById(R.id.fullscreen_preview_box);
			ViewGroup frameLayout = (ViewGroup) boxLayout.findViewById(R.id.fullscreen_preview_frame);

			int targetWidth = container.getMeasuredWidth();
			int targetHeight = container.getMeasuredHeight();
			float bmpWidth = bmp.getWidth();
			float bmpHeight = bmp.getHeight();
			float bestScale =  (float) (targetWidth / (bmpWidth * 1.0));
			float heightScale =  (float) (targetHeight / (bmpHeight * 1.0));
			bestScale = bestScale > heightScale ? heightScale : bestScale;
			
			// Only the first child whose class is exactly FullScreenImageView is removed.
			for (int i = 0; i < frameLayout.getChildCount(); i++) {
				View view = frameLayout.getChildAt(i);
				if (view.getClass().equals(FullScreenImageView.class)) {
					frameLayout.removeView(view);
					break;
				}
			}

			FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) boxLayout.getLayoutParams();
			p.width = targetWidth;
			p.height = targetHeight;
			boxLayout.setLayoutParams(p);

			// Index 0 places the image beneath any other children of the frame.
			frameLayout.addView(imageView, 0, new ViewGroup.LayoutParams(targetWidth, targetHeight));

			// update image location by EditHelper
			PhotoEditHelper helper = new PhotoEditHelper();
			helper.setContainerSize(new SizeF(targetWidth, targetHeight));
			helper.setPadding(new RectF(0.0f, 0.0f, 0.0f, 0.0f));
			helper.setViewSize(new SizeF(bmpWidth*bestScale, bmpHeight*bestScale));
			helper.setBitmapSize(new PhotoEditHelper.ImageSize(bmp.getWidth(), bmp.getHeight()));
			helper.resetMeta();
			Matrix m = helper.buildMatrix(helper.getMeta());
			imageView.setImageMatrix(m);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The flag is set before super so that it is already true when the activity starts
		// finishing.
		isFullScreenBack = true;
		super.onBackPressed();
	}
	
}
