/*
 * Lets the user reposition, rotate and flip one photo inside a page slot. onCreate reads the slot
 * size, photo, bleed and slot name from the intent, then waits for the first layout pass. That
 * pass sizes an editing area from the screen minus bars and menu, and loads the bitmap into an
 * ImageTouchView. When loading completes, a MaskHelper is built from the photo's saved edit meta,
 * clamped, and framed by the border, grid and overlay views. Menu actions and touch changes set
 * hasChanges. Saving returns the helper's relative meta (invertMeta) in the result intent.
 */
package com.zalrolix.fplib.workflow.edit;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.fplib.mode.WDPhoto;
import com.alnoro.jallator.workflow.pages.edit.OverlayGridView;
import com.zalrolix.fplib.workflow.MenuBar.MenuBarViews.WDEditPhotoMenuView;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.ImageViewAware;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.imageloader.ViewScaleType;

import java.util.Iterator;
import java.util.Map;

/**
 * An Activity for user to edit a single photo slot.
 */
public class WDEditEasierActivity extends FBYActivity implements
		WDEditPhotoMenuView.EditPhotoListener, ImageTouchView.OnImageChangeListener {

	private static final String TAG = WDEditEasierActivity.class
			.getSimpleName();
	
	/**
	 * Gap in pixels between the editing area and the photo frame. It is computed once when the
	 * class loads, so FPLibManager must already hold a context by then.
	 */
	private static final float MARGIN_PX = DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 25);
	/**
	 * Shrinks the grid and overlays to sit inside the border stroke, and lifts imageTop.
	 */
	private static final float STROKE_INSET_PX = DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 4);

	private float screenWidth;// 屏幕宽度
	private float screenHeight;// 屏幕的高度
	/**
	 * imageWidth/imageHeight is the on-screen frame of the slot, and layoutWidth/layoutHeight is
	 * the editing area. computeLayoutSize recomputes all of them on each layout.
	 */
	private float imageWidth;
	private float imageHeight;
	private float imageTop;
	private float layoutWidth;
	private float layoutHeight;
	
	protected DisplayMetrics metrics;
	protected ActionBar actionBar;

	protected Album latestAlbum;
	protected Source latestSource;
	
	private FrameLayout imageContainer;
	private FrameLayout maskContainer;
	private EasierEditBorderView borderView;
	private ImageTouchView imageTouchView;

	private Map<String, ImageView> overlayViews;
	
	// 默认Page的宽、高
	private int imageViewWidth;
	/**
	 * Together with imageViewWidth, this is the slot size passed in by the caller. Their ratio
	 * shapes the on-screen frame, and imageWidth / imageViewWidth rescales the bleed.
	 */
	private int imageViewHeight;
	private WDPhoto photo;
	private String slotName;
	/**
	 * Decides whether leaving asks to save, and whether Done returns a result.
	 */
	private boolean hasChanges = false;
	private int pendingIndex = -1;
	private int actionBarHeight = 0;
	private int statusBarHeight = 0; // 屏幕状态栏的高度
	private OverlayGridView gridView = null;
	/**
	 * Bleed in the caller's slot units. It stays at zero unless the intent supplies one.
	 */
	private RectF bleeding = new RectF(0, 0, 0, 0);
	/**
	 * The bleed rescaled to on-screen frame pixels; this is what MaskHelper and the border view
	 * receive.
	 */
	private RectF currentBleeding = new RectF(0, 0, 0, 0);
	private WDEditPhotoMenuView menuView = null;
	
	/**
	 * Both flags are reported back in saveAndFinish. The album and source are added only when
	 * hasReplacedPhoto is true.
	 */
	private boolean hasReplacedPhoto = false;
	private boolean hasChangedTemplate = false;
	
    /**
     * Used for non-file URIs with centre-crop enabled. fileDisplayOptions differs only in turning
     * centre-crop off, and is chosen when the URI scheme is file.
     */
    private final com.zalrolix.imageloader.ImageOptions displayOptions = new com.zalrolix.imageloader.ImageOptions.Builder()
                                                                                                                    .setCacheOnDisk(true)
                                                                                                                    .setCenterCrop(true)
                                                                                                                    .setCacheInMemory(true)
                                                                                                                    .setPreview(true)
                                                                                                                    .setSampleMode(ImageScaleType.EXACTLY_STRETCHED)
                                                                                                                    .setBitmapConfig(Bitmap.Config.ARGB_8888)
                                                                                                                    .setDisplayer(new BitmapDisplayer())
                                                                                                                    .build();
    private final com.zalrolix.imageloader.ImageOptions fileDisplayOptions = new com.zalrolix.imageloader.ImageOptions.Builder()
                                                                                                                        .setCacheOnDisk(true)
                                                                                                                        .setCenterCrop(false)
                                                                                                                        .setCacheInMemory(true)
                                                                                                                        .setPreview(true)
                                                                                                                        .setSampleMode(ImageScaleType.EXACTLY_STRETCHED)
                                                                                                                        .setBitmapConfig(Bitmap.Config.ARGB_8888)
                                                                                                                        .setDisplayer(new BitmapDisplayer())
                                                                                                                        .build();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layouts.edit_easier_activity);

		actionBar = getSupportActionBar();
		metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		actionBar.setHomeAsUpIndicator(AppResources.Drawables.ic_action_done);
		actionBar.setDisplayHomeAsUpEnabled(true);

		setTitle(AppResources.StringKeys.edit_photo_title);

		Intent intent = getIntent();

		// If reading fails, the error is logged and the fields keep their defaults: zero sizes,
		// null photo and a zero bleed.
		try {
			imageViewWidth = intent.getIntExtra(
					"imageview_width", 0);
			imageViewHeight = intent.getIntExtra(
					"imageview_height", 0);
			photo = intent.getParcelableExtra("photo");
			if (intent.hasExtra("bleeding")) {
				bleeding = intent
						.getParcelableExtra("bleeding");
			}
			slotName = intent.getStringExtra("slot_name");
		} catch (Exception e) {
			ScreenLog.error(TAG,
					"There is a exception happened on getting page parameters.");
			e.printStackTrace();
		}

		imageContainer = (FrameLayout)findViewById(AppResources.Ids.image_container);
		borderView = (EasierEditBorderView)findViewById(AppResources.Ids.border_view);
		maskContainer = (FrameLayout)findViewById(AppResources.Ids.mask_container);
		gridView = (OverlayGridView)findViewById(AppResources.Ids.grid_view);
		
		final FrameLayout rootView = (FrameLayout)findViewById(AppResources.Ids.root_layout);
		
		// The layout needs measured view sizes, so updateLayout waits for the first global layout.
		// The listener removes itself so it runs only once.
		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				updateLayout();
			}
		};
		
		// Records the gallery's latest album so it can be returned if the photo is replaced.
		loadLatestAlbum();
		
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
		
		setupMenu(true);
	}

	@Override
	protected void onCleanup() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		confirmExit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The string-key id doubles as the item id, so onOptionsItemSelected can recognise
            // this Done item on older platforms.
            MenuItem itemDone = menu.add(Menu.FIRST, AppResources.StringKeys.done, Menu.NONE, AppResources.StringKeys.done);
            itemDone.setIcon(AppResources.Drawables.ic_action_done);
            itemDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item asks to confirm exit. Done or Home with changes saves directly. Without
		// changes it goes through onBackPressed, and confirmExit then simply finishes.
		if (item.getItemId() != AppResources.StringKeys.done
				&& item.getItemId() != android.R.id.home) {
			confirmExit();
		} else if (hasChanges) {
			saveAndFinish();
		} else {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	public void setHasChanges(boolean hasChanges) {
		this.hasChanges = hasChanges;
	}

	private void confirmExit() {
		// Save stores the edit and finishes; Discard finishes without setting a result.
		if (hasChanges) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(Localizer.getString(AppResources.StringKeys.save_changes_title));
			dialog.setMessage(Localizer.getString(AppResources.StringKeys.save_changes_message));
			dialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE,
					Localizer.getString(AppResources.StringKeys.save),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveAndFinish();
							dialog.cancel();
						}
					});
			dialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE,
					Localizer.getString(AppResources.StringKeys.discard),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							dialog.cancel();
						}
					});
			dialog.show();

		} else {
			finish();
		}
	}

	private void saveAndFinish(){
	    // Before the bitmap has loaded there is no helper, so the activity closes without a
	    // result.
	    if (imageTouchView == null || imageTouchView.getMaskHelper() == null) {
            finish();
        }
        else {
            Intent data = new Intent();
            // The relative meta is measured against the default placement, so the caller can
            // reapply it at any slot size through setMeta.
            data.putExtra("photoeditinfo", imageTouchView.getMaskHelper().invertMeta());
            data.putExtra("slot_name", slotName);
            data.putExtra("has_replacephoto", hasReplacedPhoto);
            data.putExtra("has_changed_template", hasChangedTemplate);
            if (hasReplacedPhoto) {
                data.putExtra("latestAlbum", latestAlbum);
                data.putExtra("latestSource", latestSource);
            }
            setResult(RESULT_OK, data);
            finish();
        }
	}

	private void updateLayout() {		
		// Sizes must be computed first, because the container and the helper both read them.
		computeLayoutSize();
		layoutImageContainer();
		setupImageView();
	}
	
	private void computeLayoutSize() {
		// 确定actionBar的Height
		if (this instanceof FBYActivity) {
			actionBarHeight = getActionBarHeight();
		} else {
			actionBarHeight = 0;
		}

		ScreenLog.debug(TAG, "updateLayout--->heightActionBar = "
				+ actionBarHeight);

		// 计算当前屏幕的大小及可用的布局区域的大小
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();
		
		layoutWidth = screenWidth;
		layoutHeight = 0;
		imageWidth = 0;
		imageHeight = 0;
		imageTop = 0;

		// The status bar height is looked up once and then reused on later layouts.
		if (statusBarHeight <= 0) {
			statusBarHeight = DeviceUtils.getStatusHeight(this);
		}

		// 计算此时edit menu bar高度
        int menuHeightPixels = DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), WDEditPhotoMenuView.menuHeightDp);
		
		// 计算出照片的宽高比，用来计算可编辑区域
        float imageRatio = (float)imageViewWidth / imageViewHeight;
	    
		// 计算出照片的大小位置
		if (screenWidth > screenHeight) {
			// In landscape the status bar is not subtracted. The frame fits by width when the slot
			// is relatively wider than the area, otherwise by height. Example with MARGIN_PX 50:
			// area 1080 wide, ratio 1.0 greater than the area ratio, width-bound, frame 980x980.
			layoutHeight = screenHeight - actionBarHeight - menuHeightPixels;
			if(imageRatio > layoutWidth/layoutHeight){
				imageWidth = layoutWidth - MARGIN_PX * 2;
				imageHeight = imageWidth / imageRatio;
			} else {
				imageHeight = layoutHeight - MARGIN_PX * 2;
				imageWidth = imageHeight * imageRatio;
			}
			// 按照actionBarHeight计算imageTop
			imageTop = (layoutHeight - imageHeight) / 2 + actionBarHeight - STROKE_INSET_PX * 2;
		} else {
			// In portrait the status bar height is removed as well before fitting.
			layoutHeight = screenHeight - statusBarHeight - actionBarHeight - menuHeightPixels;
			if(imageRatio > layoutWidth/layoutHeight){
				imageWidth = layoutWidth - MARGIN_PX * 2;
				imageHeight = imageWidth / imageRatio;
			} else {
				imageHeight = layoutHeight - MARGIN_PX * 2;
				imageWidth = imageHeight * imageRatio;
			}
			// 按照actionBarHeight计算imageTop
			imageTop = (layoutHeight - imageHeight) / 2 + actionBarHeight - STROKE_INSET_PX * 2;
		}

		// The bleed is rescaled only after imageWidth is final, because the ratio depends on it.
		currentBleeding = generateCurrentBleeding(bleeding);
	}
	
	private void layoutImageContainer() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) layoutWidth, (int) layoutHeight);
		// layoutWidth equals screenWidth, so this margin is 0 and the container spans the full
		// width below the action bar.
		params.leftMargin = (int) ((screenWidth - layoutWidth) / 2);
		params.topMargin = actionBarHeight;
		params.gravity= Gravity.LEFT | Gravity.TOP;
		imageContainer.setLayoutParams(params);
		imageContainer.invalidate();
	}
	
	private void setupImageView() {
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) layoutWidth, (int) layoutHeight);
		params.leftMargin = 0;
		params.topMargin = 0;
		params.gravity= Gravity.LEFT | Gravity.TOP;
		// On the first pass the touch view is created and replaces any children. Later passes only
		// resize it.
		if(imageTouchView == null){
			imageTouchView = new ImageTouchView(this);
			if(maskContainer.getChildCount() > 0){
				maskContainer.removeAllViews();
			}
			maskContainer.addView(imageTouchView, params);
		} else {
			maskContainer.updateViewLayout(imageTouchView, params);
		}
		// No helper means the bitmap has not loaded yet, so the image is requested asynchronously.
		// Once a helper exists, restoreMask rebuilds it for the new layout size.
		if(imageTouchView.getMaskHelper() == null){
			imageTouchView.setScaleEnabled(true);
			imageTouchView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageTouchView.attachTouchListener();
			imageTouchView.setImageChangeListener(this);
			ImageViewAware imageAware = new ImageViewAware(new ImageSize(1000, 1000), ViewScaleType.fromImageView(imageTouchView));
            boolean isFileUri = ImageScheme.ofUri(photo.getImageUri()) == ImageScheme.FILE;
            com.zalrolix.imageloader.ImageLoader.getInstance().displayIntoHolder(photo.getImageUri(), imageAware, isFileUri ? fileDisplayOptions : displayOptions, new ImageLoadingListener2() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                    // The placeholder is shown only while the view is not yet in MATRIX mode,
                    // which createInitialMask sets. Its width is half the container height, capped
                    // at the intrinsic width, and its height keeps the intrinsic ratio. Example:
                    // height 1200 with a 200x100 drawable gives 200x100.
                    if (imageTouchView.getScaleType() != ImageView.ScaleType.MATRIX) {
                        Drawable defaultDrawable = getResources().getDrawable(
                                AppResources.Drawables.loading_placeholder);
                        Rect bounds = new Rect();
                        bounds.right = params.height / 2;
                        bounds.right = bounds.right > defaultDrawable.getIntrinsicWidth() ? defaultDrawable
                                .getIntrinsicWidth()
                                : bounds.right;
                        bounds.bottom = bounds.right * defaultDrawable.getIntrinsicHeight()
                                / defaultDrawable.getIntrinsicWidth();
                        defaultDrawable.setBounds(bounds);
                        imageTouchView.setImageDrawable(defaultDrawable);
                    }
                }
                
                @Override
                public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                    // No MaskHelper is created on failure. Rotate and flip stay inactive, and
                    // saving finishes without a result.
                    super.onLoadingFailed(imageUri, view, failReason);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    createInitialMask(imageTouchView, loadedImage);
                }
            });
		} else {
			restoreMask(imageTouchView);
		}
	}
	
	private void layoutBorderAndOverlays(MaskHelper maskHelper){
		// The border gets the helper's content rect and the scaled bleed. The grid and overlays
		// are then sized to its frame rect minus STROKE_INSET_PX, half on each side. Example: a
		// 400x300 frame at (20,40) becomes 396x296 at (22,42).
		RectF displayRect = maskHelper.getContentRect();
		borderView.setContentRect(displayRect);
		borderView.setBleed(currentBleeding);
		borderView.updateRects();
		borderView.invalidate();
		// The bringToFront calls stack the border, then the grid, then the overlays on top.
		borderView.bringToFront();
		
		RectF frameRect = borderView.getFrameRect();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(frameRect.width() - STROKE_INSET_PX), (int)(frameRect.height() - STROKE_INSET_PX));
		params.leftMargin = (int)(frameRect.left + STROKE_INSET_PX / 2);
		params.topMargin = (int)(frameRect.top + STROKE_INSET_PX / 2);
		params.gravity= Gravity.LEFT | Gravity.TOP;
		gridView.setLayoutParams(params);
		gridView.bringToFront();
		gridView.invalidate();
		
		if(overlayViews != null && overlayViews.size() > 0){
			Iterator<Map.Entry<String, ImageView>> ito = overlayViews.entrySet().iterator();
			while(ito.hasNext()){
				final Map.Entry<String, ImageView> entry = ito.next();
				if(entry.getValue() != null){
					final ImageView overlay = entry.getValue();
					overlay.setLayoutParams(params);
					overlay.setVisibility(View.VISIBLE);
					overlay.bringToFront();
				}
			}
		}
	}
	
	private void createInitialMask(final ImageTouchView imageView, Bitmap bitmap) {
		// MATRIX scale type lets the helper's matrix, rather than the view, position the bitmap.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		MaskHelper helper = new MaskHelper();
		
		initMaskHelper(helper);
		
		helper.setViewSize(new SizeF(layoutWidth, layoutHeight));
		helper.setBleedRect(currentBleeding);
		helper.setDisplaySize(new SizeF(imageWidth, imageHeight));
		helper.setInteractive(false);
		WDPhoto photo = this.photo;
		imageView.setImageBitmap(bitmap);
		// Dimensions come from the decoded bitmap, which targets 1000x1000. The relative meta
		// scales against the default placement, so stored edits carry over regardless of the
		// decoded size.
		helper.setImageSize(new PhotoEditHelperBase.ImageDimensions(photo.getOrientation(), bitmap.getWidth(), bitmap.getHeight()));
		helper.setImageUri(photo.getImageUri());

		if(photo != null){
			PhotoEditHelperBase.ImageMeta meta = photo.getEditMeta();
			// A null edit meta yields the default placement inside setMeta. Clamping then forces
			// the image to cover the bleed rect.
			helper.setMeta(meta);
			helper.clampToBounds();

			imageView.setInitialMaskHelper(helper);
		}
		
		layoutBorderAndOverlays(helper);
	}
	
	private void restoreMask(ImageTouchView imageView) {
		// Rebuilds the helper for the new layout. The old helper's relative meta, taken against
		// its old defaults, is reapplied against the new defaults and clamped again, keeping the
		// same image size.
		MaskHelper helper = imageView.getMaskHelper();
		if (helper == null) {
			return;
		}
		MaskHelper restoredHelper = new MaskHelper();
		
		initMaskHelper(restoredHelper);
		
		restoredHelper.setViewSize(new SizeF(layoutWidth, layoutHeight));
		restoredHelper.setBleedRect(currentBleeding);
		restoredHelper.setDisplaySize(new SizeF(imageWidth, imageHeight));
		restoredHelper.setInteractive(false);
		WDPhoto photo = this.photo;
		restoredHelper.setImageSize(helper.getImageSize());
		restoredHelper.setImageUri(photo.getImageUri());

		PhotoEditHelperBase.ImageMeta meta = helper.invertMeta();
		restoredHelper.setMeta(meta);
		restoredHelper.clampToBounds();
		
		imageView.setInitialMaskHelper(restoredHelper);
		
		layoutBorderAndOverlays(restoredHelper);
	}
	
	private void initMaskHelper(MaskHelper maskHelper){
		return;
	}
	
	// OnImageChangeListener
	@Override
	public void imageChanged(View v) {
		setHasChanges(true);
	}

	public void setupMenu(boolean enabled) {
		// The menu is created once and reused. Passing false disables it rather than hiding it.
		if(menuView == null) {
			menuView = WDEditPhotoMenuView.createInstance(
					this, this);
		}
		
		if (enabled) {
			menuView.show(this, false);
		} else {
			menuView.setEnabled(false);
		}
	}
	
	@Override
	public void onOption1Selected() {
	}

	/**
	 * Options 2, 3 and 4 rotate right, flip horizontally and flip vertically. Each acts only after
	 * a helper exists, and each marks the edit as changed.
	 */
	@Override
	public void onOption2Selected() {
		if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
			imageTouchView.rotateRight();
			setHasChanges(true);
		}
	}

	@Override
	public void onOption4Selected() {
		if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
			imageTouchView.flipVertical();
			setHasChanges(true);
		}
	}

	@Override
	public void onOption3Selected() {
		if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
			imageTouchView.flipHorizontal();
			setHasChanges(true);
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // 如果结果是取消，重新读取最近的相册
        if(resultCode == RESULT_CANCELED) {
            loadLatestAlbum();
        }
    }
	
	/**
	 * latestSource is kept even when the album is dropped for having no id.
	 */
	private void loadLatestAlbum() {
        this.latestAlbum = BaseGalleryProvider.getLatestAlbum();
        if (latestAlbum != null) {
            this.latestSource = latestAlbum.from;
            // 专辑id为空时不保留该专辑
            if(latestAlbum.id == null) {
                latestAlbum = null;
            }
        }
    }
	
	/**
	 * 生成一个当前容器坐标系下的bleeding
	 */
	private RectF generateCurrentBleeding(RectF old_bleeding) {
		// All four sides are scaled by the on-screen frame width over the slot width; this single
		// ratio fits because the frame keeps the slot's shape. Example: slot 1000 wide, frame 500
		// and bleed left 20 give 10. A null bleed is logged and returned as null.
		if(old_bleeding==null){
			ScreenLog.error(TAG, "generateCurrentBleeding--->old_bleeding==null!");
			return old_bleeding;
		}
		float ratio = imageWidth/imageViewWidth;
		return new RectF(old_bleeding.left*ratio,old_bleeding.top*ratio,old_bleeding.right*ratio,old_bleeding.bottom*ratio);
	}
}
