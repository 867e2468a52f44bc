/*
 * Shows one photo in a frame sized to the caller's target image view, lets the user rotate, flip
 * or replace it, and returns the edit to the calling activity. onCreateView reads the intent
 * extras and registers a one-shot layout listener. That listener runs updateLayout, which computes
 * the frame size, sizes the container and calls showImageView. showImageView loads the bitmap
 * (through DrivePhotoLoader for Google Drive photos); onBitmapLoaded then builds a MaskHelper and
 * places the border, grid and overlays on it. Picker callbacks route a replacement photo through
 * applyPhoto, the edit menu drives rotate and flip, and the shared hasChanges flag decides whether
 * leaving saves, asks or just finishes.
 */
package com.zalrolix.fplib.workflow.edit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDPhoto;
import com.alnoro.jallator.workflow.pages.edit.OverlayGridView;
import com.zalrolix.fplib.tools.ExceptionUtils;
import com.zalrolix.fplib.workflow.MenuBar.MenuBarViews.WDEditPhotoMenuView;
import com.zalrolix.fplib.workflow.selectphoto.AddPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoHalfScreenActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.edit.download.DrivePhotoLoader;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.ImageViewAware;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.imageloader.ViewScaleType;

import java.util.ArrayList;
import java.util.Map;

/**
 * Serves as the photo-picker client through the AddPhotoFragment callbacks and as the listener for
 * both the edit menu and the touch view, so every replace, rotate, flip and drag event arrives in
 * this class.
 */
public class PhotoEditFragment extends AddPhotoFragment implements WDEditPhotoMenuView.EditPhotoListener, ImageTouchView.OnImageChangeListener {
    /**
     * Log cat debug tag.
     */
    private static final String TAG = WDEditEasierActivity.class.getSimpleName();

    /**
     * 25dp in pixels, computed once when the class loads from the library context. It is the
     * margin kept on each side of the frame, so the frame is 2 * borderInset smaller than the
     * layout in its limiting dimension.
     */
    private static final float borderInset = DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 25.0f);

    /**
     * 4dp stroke in pixels. It shifts the frame's vertical offset up by two strokes and shrinks
     * the grid and overlay rectangle by one stroke so they sit inside the border.
     */
    private static final float borderStrokeWidth = DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 4.0f);

    /**
     * Root view of the fragment.
     */
    private View rootView;
    /**
     * Read from the default display on every computeLayoutSizes pass.
     */
    private float screenWidth, screenHeight; // screen size

    /**
     * On-screen frame size in pixels with the aspect ratio imageViewWidth / imageViewHeight,
     * fitted inside the layout less the border inset; reset to 0 before each computation.
     */
    private float imageWidth, imageHeight; //the size of the image.
    /**
     * Half the free vertical space plus the action bar height, minus two stroke widths; recomputed
     * on each layout pass.
     */
    private float imageOffsetY;
    /**
     * layoutWidth is the full screen width and layoutHeight is the screen height less the bars;
     * both size the container, the touch view and the mask helper's view size.
     */
    private float layoutWidth, layoutHeight;

    protected DisplayMetrics displayMetrics;

    /**
     * Action bar of the host activity.
     */
    protected ActionBar actionBar;

    /**
     * Refreshed by loadLatestAlbum on creation and when a launched activity is cancelled; both are
     * put in the result only when the photo was replaced.
     */
    protected Album latestAlbum;
    protected Source latestSource;

    /**
     * The image container that wraps the image holder.
     */
    private FrameLayout imageContainer;

    /**
     * The holder that holds the image view.
     */
    private FrameLayout imageHolder;

    /**
     * The border view that shows a border for the whole image.
     */
    private EasierEditBorderView borderView;

    /**
     * The image touch view in the image holder.
     */
    private ImageTouchView imageTouchView;

    /**
     * The overlay image views map while user edit photo.
     * The parameter type is a MAP contains: < string(its key) ,ImageView(the value)>
     */
    private Map<String, ImageView> overlayViews;

    /**
     * The source image view width.
     */
    private int imageViewWidth;

    /**
     * The source image view height.
     */
    private int imageViewHeight;

    /**
     * The WDPhoto photo.
     */
    private WDPhoto photo;

    /**
     * Read from the "slot_name" extra and handed back unchanged under the same key.
     */
    private String slotName;

    /**
     * Width and height of the square target size used when decoding the photo for display.
     */
    private final int photoBaseSize = ExceptionUtils.getPhotoBaseSize();

    /**
     * Set by applyPhoto, imageChanged, rotate and flip. The done button saves only when this is
     * true, and the exit dialog appears only when it is true.
     */
    private boolean hasChanges = false;

    private int pendingIndex = -1;

    /**
     * Action bar height from the host activity, used as the container's top margin; the status bar
     * height is fetched once and reused after it is positive.
     */
    private int actionBarHeight = 0;
    private int statusBarHeight = 0;

    /**
     * Positioned over the frame, inset by the border stroke, in applyMaskToViews.
     */
    private OverlayGridView gridView = null;

    /**
     * The bleeding area passed by the caller.
     */
    private RectF bleedingRect = new RectF(0, 0, 0, 0);

    /**
     * bleedingRect converted from target-view pixels to on-screen frame pixels by scaleBleeding;
     * given to the border view and to each new MaskHelper.
     */
    private RectF scaledBleedingRect = new RectF(0, 0, 0, 0);
    /**
     * The WDEditPhotoMenuView.
     */
    private WDEditPhotoMenuView menuView = null;
    /**
     * Indicate if the photo has been replaced.
     */
    private boolean hasReplacedPhoto = false;

    /**
     * Indicate if the template has been changed.
     */
    private boolean hasChangedTemplate = false;

    /**
     * Read from the "hostview_id" extra (default -1) and returned unchanged in the result.
     */
    private int hostViewId = -1;
    /**
     * From the "isConsideOrientation" extra. When true, applyPhoto swaps the frame's width and
     * height if the new photo's orientation disagrees with the current frame.
     */
    private boolean considerOrientation = false;

    /**
     * previewDisplayOptions center-crops and follows the config's preview switch;
     * fullDisplayOptions keeps the whole image and always previews. loadImage uses the full set
     * for file-scheme URIs, and loadPhoto always uses it.
     */
    private final ImageOptions previewDisplayOptions;
    private final ImageOptions fullDisplayOptions;

    {
        // The instance initializer runs before any constructor body, so both final option fields
        // are set however the fragment is built.
        previewDisplayOptions = new ImageOptions.Builder()
                .setCacheOnDisk(true)
                .setCenterCrop(true)
                .setCacheInMemory(true)
                .setPreview(!FPLibManager.getInstance().getConfig().isPreviewDisabled())
                .setSampleMode(ImageScaleType.EXACTLY_STRETCHED)
                .setBitmapConfig(ExceptionUtils.getBitmapConfig())
                .setDisplayer(new BitmapDisplayer())
                .build();

        fullDisplayOptions = new ImageOptions.Builder() // image options
                .setCacheOnDisk(true)
                .setCenterCrop(false)
                .setCacheInMemory(true)
                .setPreview(true)
                .setSampleMode(ImageScaleType.EXACTLY_STRETCHED)
                .setBitmapConfig(ExceptionUtils.getBitmapConfig())
                .setDisplayer(new BitmapDisplayer())
                .build();
    }

    @Override
    public PhotoPicker.SelectItemResult getConfirmType() {
        return null;
    }

    /**
     * Ignores a null photo or an empty path. Otherwise it collapses the picker, runs face
     * detection, and only after detection succeeds and the bitmap reaches the touch view does it
     * call applyPhoto with the face result. If detection fails or the load fails, the current
     * photo stays.
     */
    public void loadPhoto(final Photo image) {
        if (image != null && !TextUtils.isEmpty(image.path)) {

            // getActivity() is null while the fragment is detached, so the collapse is skipped
            // then.
            if (getActivity() != null) {
                ((PhotoEditActivity) getActivity()).collapse();
            }

            FaceDetector.getInstance().detect(image, new FaceDetector.DetectionCallback() {
                @Override public void onDetected(final WDFaceResult result) {

                    ImageLoader.getInstance().displayIntoViewWithListener(image.path, imageTouchView, fullDisplayOptions, new ImageLoadingListener() {
                        @Override public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                        }

                        @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Runs only once the full bitmap is available, so applyPhoto reloads a
                            // photo whose file has already been read.
                            applyPhoto(image, result);
                        }
                    });
                }

                @Override public void onFailed() {
                }
            });
        }
    }

    /**
     * Reset the photo and the image touch view, then show the new image.
     * @param image
     * @param faceResult
     */
    private void applyPhoto(Photo image, WDFaceResult faceResult) {
        setHasChanges(true);

        ImageTouchView imageTouchView = this.imageTouchView;

        // clean residual;
        imageTouchView.releaseMaskHelper();
        // The old mask helper is released and the previous bitmap cleared before the new WDPhoto
        // is built, so the old image does not stay visible while the replacement loads.
        imageTouchView.setImageBitmap(null);

        // 刷新图片和布局
        final WDPhoto newPhoto = new WDPhoto();
        newPhoto.setPhoto(image);
        // The hash is taken from the photo's path string.
        newPhoto.setPathHash(HashUtils.getStringHash(image.path));

        // Face data is copied only when detection produced a result; otherwise the new WDPhoto
        // keeps its defaults.
        if (faceResult != null) {
            newPhoto.setFaces(faceResult.getFaces());
            newPhoto.setFaceRect(faceResult.getFace());
        }

        // From here on showImageView, the mask helpers and saveAndFinish all work on the
        // replacement photo.
        photo = newPhoto;

        // Makes saveAndFinish add the "new_photo", "latestAlbum" and "latestSource" extras.
        hasReplacedPhoto = true;

        // Portrait photo in a landscape frame, or landscape photo in a portrait frame, triggers
        // the swap; square photos or a square frame never do.
        if (considerOrientation) {
            // if the source photo size not match
            if ((photo.getPhoto().height > photo.getPhoto().width && imageViewHeight < imageViewWidth)
                    || (photo.getPhoto().height < photo.getPhoto().width && imageViewHeight > imageViewWidth)) {
                // switch the width and height
                imageViewHeight += imageViewWidth;
                // Swaps the two ints without a temporary. Example: width 300, height 200 gives
                // height 500, then width 500 - 300 = 200, then height 500 - 200 = 300.
                imageViewWidth = imageViewHeight - imageViewWidth;
                imageViewHeight -= imageViewWidth;

                // The aspect ratio changed, so sizes and container params are recomputed before
                // the image is shown; the other branches only reload the image into the current
                // layout.
                updateLayout();
            } else {
                showImageView();
            }
        } else {
            showImageView();
        }
    }

    /*
    Photo could not be selected: the file is too big (more than 10MB)
     */
    @Override
    public PhotoPicker.SelectItemResult canSelectPhoto(String slotLabel, Photo photo) {

        // photo.size is parsed as a byte count. Anything above 10 * 1024 * 1024 = 10,485,760 bytes
        // is refused with a dialog, and an empty size is allowed.
        if (!TextUtils.isEmpty(photo.size) && Long.valueOf(photo.size) > 10 * 1024 * 1024) {
            PhotoPicker.SelectItemResult result = PhotoPicker.SelectItemResult.CANNOT_SELECT_DIALOG;
            String title = Localizer.getString(AppResources.StringKeys.photo_too_large_title);
            String msg = Localizer.getString(AppResources.StringKeys.photo_too_large_message);

            // Attaches the localized message and title for the picker's dialog.
            result.setHints(msg, title);
            return result;
        }

        return PhotoPicker.SelectItemResult.CAN_SELECT;
    }

    @Override
    public void onPhotoDeselected(View photoView, String slotLabel, Photo img) {

        // Warning Not implement the preview function
    }

    @Override
    public void onPhotoSelected(View chosenView, String slotLabel, Photo img, Album fromAlbum, WDFaceResult result) {

        // Applies the picked photo directly with the face result the picker already supplies, then
        // collapses the half-screen picker.
        applyPhoto(img, result);

        ((SelectPhotoHalfScreenActivity) getActivity()).collapse();
    }

    @Override
    public void onActivityClosed() {

    }

    @Override
    public void onConfirmRequested(Fragment fragment) {
        // A null fragment is ignored; otherwise the back handling is delegated to the picker's
        // main fragment.
        if (fragment == null) {
            return;
        }

        ((SelectPhotoMainFragment) fragment).handleBack();
    }

    @Override
    public ArrayList<String> getSelectedIds() {
        return null;
    }

    @Override
    public void onSelectPhotoResumed(Activity activity) {

    }

    @Override
    public void onSelectionFinished(Activity activity) {

    }

    @Override
    protected void release() {

    }

    @Override
    public String getSelectCountText(PhotoPicker.SelectMode mode, int slotIndex) {
        return "";
    }

    @Override
    public boolean isSelectionLocked() {
        return false;
    }

    @Override
    public boolean isUpdating() {
        return false;
    }

    @Override
    public void onSourceOpened(Activity owner, Source source) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layouts.fragment_photo_edit, container, false);
        actionBar = ((FBYActivity) getActivity()).getSupportActionBar();
        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        ((FBYActivity) getActivity()).applyToolbarStyle(AppResources.Drawables.ic_done, true);
        ((FBYActivity) getActivity()).setTitle(AppResources.StringKeys.edit_photo_title);

        // Get parameters
        Intent intent = getActivity().getIntent();
        // If reading an extra throws, the error is logged and the page continues with the fields
        // read before the failure and defaults for the rest.
        try {
            hostViewId = intent.getIntExtra("hostview_id", -1);
            imageViewWidth = intent.getIntExtra("imageview_width", 0);
            imageViewHeight = intent.getIntExtra("imageview_height", 0);
            photo = intent.getParcelableExtra("photo");

            // Without a "bleeding" extra the bleed stays the empty rectangle set at declaration.
            if (intent.hasExtra("bleeding")) {
                bleedingRect = intent.getParcelableExtra("bleeding");
            }
            slotName = intent.getStringExtra("slot_name");
            considerOrientation = intent.getBooleanExtra("isConsideOrientation", false);

        } catch (Exception e) {
            ScreenLog.e(TAG, "There is a exception happened on getting page parameters.");
            e.printStackTrace();
        }

        // 容器 Containers for the image and its border
        imageContainer = (FrameLayout) rootView.findViewById(AppResources.Ids.image_container);
        borderView = (EasierEditBorderView) rootView.findViewById(AppResources.Ids.border_view);

        imageHolder = (FrameLayout) rootView.findViewById(AppResources.Ids.image_holder);

        //grid view
        gridView = (OverlayGridView) rootView.findViewById(AppResources.Ids.grid_view);

        // 获取大小, After layout
        final FrameLayout layout = (FrameLayout) rootView.findViewById(AppResources.Ids.content_layout);
        // The listener removes itself on its first call, so updateLayout runs once after the
        // content layout has real sizes. Later relayouts, such as the orientation swap in
        // applyPhoto, call updateLayout directly.
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateLayout();
            }
        };

        //update current album and source
        loadLatestAlbum();
        layout.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        //add edit menu
        setMenuVisible(true);

        // The edit menu has been created and shown on the line above before the view is returned.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void requestExit() {
        showExitDialog();
    }

    /**
     * Add the save menu item.
     *
     * @param menu The menu to put item.
     * @return True if add menu successfully.
     */
    public boolean addActionMenuItem(Menu menu) {
        // The done item is added only below Lollipop; on newer versions nothing is added, yet true
        // is still returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MenuItem doneItem = menu.add(Menu.FIRST,
                    AppResources.StringKeys.done, Menu.NONE, AppResources.StringKeys.done);
            doneItem.setIcon(AppResources.Drawables.ic_done);
            doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Done or home saves when there are changes; otherwise requestExit finishes directly,
        // since the dialog only appears with changes. Any other item goes to the exit dialog.
        if (item.getItemId() == AppResources.StringKeys.done || item.getItemId() == android.R.id.home) {
            if (hasChanges) {
                saveAndFinish();
            } else {
                requestExit();
            }
        } else {
            showExitDialog();
        }
        return true;
    }

    public void setHasChanges(boolean hasChanges) {
        this.hasChanges = hasChanges;
    }

    private void showExitDialog() {
        // With changes, asks whether to save or discard; without changes, finishes at once.
        if (hasChanges) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getContext(), AppResources.Styles.alert_dialog_theme);

            AlertDialog dialog = builder.create();
            dialog.setTitle(Localizer.getString(AppResources.StringKeys.exit_dialog_title));
            dialog.setMessage(Localizer.getString(AppResources.StringKeys.exit_dialog_message));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, Localizer.getString(AppResources.StringKeys.exit_dialog_save),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Save sets the OK result and finishes, then dismisses the dialog.
                            saveAndFinish();
                            dialog.cancel();
                        }
                    });

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, Localizer.getString(AppResources.StringKeys.exit_dialog_discard),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Discard finishes without setting a result.
                            getActivity().finish();
                            dialog.cancel();
                        }
                    });
            dialog.show();
        } else {
            getActivity().finish();
        }
    }

    private void saveAndFinish() {
        // With no touch view or mask helper there is no edit info to return, so the activity
        // finishes with no result set, which Android reports to the caller as RESULT_CANCELED.
        if (imageTouchView == null || imageTouchView.getMaskHelper() == null) {
            getActivity().finish();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("hostview_id", hostViewId);
        // The current crop, rotation and flip state is taken from the touch view's mask helper.
        intent.putExtra("photoeditinfo", imageTouchView.getMaskHelper().getPhotoInfo());

        intent.putExtra("slot_name", slotName);
        intent.putExtra("has_replacephoto", hasReplacedPhoto);
        intent.putExtra("has_changed_template", hasChangedTemplate);

        // The replacement photo and the latest album and source are only sent when a photo was
        // replaced.
        if (hasReplacedPhoto) {
            intent.putExtra("new_photo", photo.getPhoto());
            intent.putExtra("latestAlbum", latestAlbum);
            intent.putExtra("latestSource", latestSource);
        }

        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Update the page layout.
     */
    private void updateLayout() {
        // Order matters: sizes must exist before the container params and the mask helper use
        // them.
        computeLayoutSizes();
        applyLayoutParams();
        showImageView();
    }

    /**
     * Compute layout dimensions from screen metrics.
     */
    private void computeLayoutSizes() {

        if (getActivity() instanceof FBYActivity) {
            actionBarHeight = ((FBYActivity) getActivity()).getActionBarHeight();
        } else {
            actionBarHeight = 0;
        }

        // The action bar height is 0 when the host is not an FBYActivity.
        ScreenLog.d(TAG, "updateLayout--->heightActionBar = " + actionBarHeight);

        // Reset the layout sizes.
        WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        screenWidth = manager.getDefaultDisplay().getWidth();
        screenHeight = manager.getDefaultDisplay().getHeight();
        layoutWidth = screenWidth;
        layoutHeight = 0;
        this.imageWidth = 0;
        this.imageHeight = 0;
        this.imageOffsetY = 0;

        // Fetched only once it is positive, so a measured value is kept across later layout
        // passes.
        if (statusBarHeight <= 0) {
            statusBarHeight = DeviceUtils.getStatusHeight(getActivity());
        }

        // The height of the edit menu at the bottom, converted to pixels.
        final int bottomBarHeight = DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(),
                WDEditPhotoMenuView.menuHeightDp);

        // Target view's aspect ratio; the frame keeps it whatever the screen size.
        float aspectRatio = imageViewWidth / (float) imageViewHeight;

        // In landscape the status bar is not subtracted from the available height; in portrait it
        // is.
        if (screenWidth > screenHeight) {
            layoutHeight = screenHeight - actionBarHeight - bottomBarHeight;
            // The frame is limited by width when the photo is relatively wider than the layout.
            // Example: layout 1080x1500, inset 75px, ratio 1.5 > 0.72, so width = 1080 - 150 = 930
            // and height = 620.
            if (aspectRatio > layoutWidth / layoutHeight) {
                imageWidth = (layoutWidth - 2 * borderInset);
                imageHeight = imageWidth / aspectRatio;
            } else {
                imageHeight = layoutHeight - 2 * borderInset;
                imageWidth = imageHeight * aspectRatio;
            }
            // Example: layoutHeight 1500, imageHeight 620, action bar 168 and stroke 12 give (880
            // / 2) + 168 - 24 = 584.
            imageOffsetY = layoutHeight - imageHeight;
            imageOffsetY = imageOffsetY / 2.0f + actionBarHeight;

            imageOffsetY -= (2.0f * borderStrokeWidth);

        } else {
            layoutHeight = screenHeight - statusBarHeight - actionBarHeight - bottomBarHeight;
            // Same fit as in landscape. Example with ratio 0.5 on a 1080x1500 layout: height =
            // 1500 - 150 = 1350 and width = 675.
            if (aspectRatio > layoutWidth / layoutHeight) {
                imageWidth = (layoutWidth - 2 * borderInset);
                imageHeight = imageWidth / aspectRatio;
            } else {
                imageHeight = layoutHeight - 2 * borderInset;
                imageWidth = imageHeight * aspectRatio;
            }
            imageOffsetY = layoutHeight - imageHeight;
            imageOffsetY = imageOffsetY / 2.0f + actionBarHeight;

            imageOffsetY -= (2.0f * borderStrokeWidth);

        }

        // Must run after imageWidth is set, because the scale factor depends on it.
        scaledBleedingRect = scaleBleeding(bleedingRect);
    }

    /**
     * Apply computed dimensions to container layout.
     */
    private void applyLayoutParams() {
        // The container spans the layout size; its left margin is 0 while layoutWidth equals
        // screenWidth, and it sits just under the action bar.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) layoutWidth, (int) layoutHeight);
        params.leftMargin = (int) ((screenWidth - layoutWidth) / 2);
        params.topMargin = actionBarHeight; // shift to parent.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        imageContainer.setLayoutParams(params);

        imageContainer.invalidate();
    }

    /**
     * Create or update the image touch view and load the photo into it.
     */
    private void showImageView() {

        // The touch view fills the whole container; the frame inside it comes from the mask
        // helper.
        FrameLayout.LayoutParams imageTouchViewParam = new FrameLayout.LayoutParams((int) layoutWidth, (int) layoutHeight);
        imageTouchViewParam.leftMargin = 0;
        imageTouchViewParam.topMargin = 0; //shift to parent
        imageTouchViewParam.gravity = Gravity.LEFT | Gravity.TOP;

        // add one touch image view
        if (imageTouchView == null) {
            // Created once; any children already in the holder are removed so only this view
            // remains.
            imageTouchView = new ImageTouchView(getContext());
            if (imageHolder.getChildCount() > 0) {
                imageHolder.removeAllViews();
            }
            imageHolder.addView(imageTouchView, imageTouchViewParam);

        } else {
            // Later passes only resize the existing touch view.
            imageHolder.updateViewLayout(imageTouchView, imageTouchViewParam);
        }

        // no mask yet
        if (imageTouchView.getMaskHelper() == null) {

            // No mask yet means a first load or a replacement, so scaling, touch handling and the
            // change listener are set up before loading.
            imageTouchView.setScaleEnabled(true);
            imageTouchView.setScaleType(ImageView.ScaleType.CENTER);
            imageTouchView.attachTouchListener();
            imageTouchView.setImageChangeListener(this);

            // The photo is decoded toward a square of photoBaseSize on each side.
            ImageViewAware imageViewAware = new ImageViewAware(new ImageSize(photoBaseSize, photoBaseSize), ViewScaleType.fromImageView(imageTouchView));
            // File-scheme URIs get the full, uncropped option set in loadImage; others get the
            // preview set.
            boolean isRotate = ImageScheme.ofUri(photo.getImageUri()) == ImageScheme.FILE;

            // GoogleDrive photos are fetched by a loader before they are displayed.
            if (photo != null && photo.getPhoto() != null && photo.getPhoto().from == Source.GoogleDrive) {

                // The spinner stays up while the Drive photo is fetched.
                setLoadingVisible(true);
                DrivePhotoLoader orderPhotoLoader = new DrivePhotoLoader(photo.getPhoto());

                // launch loader
                final boolean isRotatePreview = isRotate;
                orderPhotoLoader.setPhoto(photo.getPhoto());
                // The listener always hides the spinner; only on success is the returned local
                // path loaded, so a failed fetch leaves no image.
                orderPhotoLoader.setListener((path, bitmap, success) -> {
                    setLoadingVisible(false);
                    if (success) {
                        loadImage(path, imageTouchViewParam, imageViewAware, isRotatePreview);
                    }
                });
                // The loader runs on the task executor with the photo's path as its argument.
                TaskExecutor.execute(orderPhotoLoader, new String[]{photo.getPhoto().path});
            } else {

                loadImage(photo.getImageUri(), imageTouchViewParam, imageViewAware, isRotate);
            }

        } else {
            // The view already has a mask, for example after a relayout, so the mask is rebuilt
            // for the new sizes without reloading the bitmap.
            applyExistingMask(imageTouchView);
        }

    }

    /**
     * Load the image into the image view aware and configure the image touch view when done.
     *
     * @param imageUrl
     * @param imageTouchViewParam
     * @param imageViewAware
     * @param isRotate
     */
    private void loadImage(String imageUrl, FrameLayout.LayoutParams imageTouchViewParam, ImageViewAware imageViewAware, boolean isRotate) {
        // Completion leads to onBitmapLoaded, which sets up the mask helper and positions the
        // overlays.
        ImageLoader.getInstance().displayIntoHolder(imageUrl, imageViewAware,
                isRotate ? fullDisplayOptions : previewDisplayOptions, new ImageLoadingListener2() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        // onBitmapLoaded switches the view to MATRIX, so the spinner is shown only
                        // before the first bitmap has been shown.
                        if (imageTouchView.getScaleType() != ImageView.ScaleType.MATRIX) {
                            setLoadingVisible(true);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        setLoadingVisible(false);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The mask is set up before the spinner is hidden.
                        onBitmapLoaded(imageTouchView, loadedImage);
                        setLoadingVisible(false);
                    }
                });
    }

    /**
     * Fits the border to the mask's content rectangle, then places the grid and every non-null
     * overlay on the border's frame rectangle inset by half a stroke on each side.
     */
    private void applyMaskToViews(MaskHelper maskHelper) {

        RectF borderRect = maskHelper.getContentRect();

        borderView.setContentRect(borderRect);
        borderView.setBleed(scaledBleedingRect);
        borderView.updateRects();
        borderView.invalidate();
        // Brought to the front so it draws above the touch view.
        borderView.bringToFront();

        // ensure these 2 views have the same location and size
        borderRect = borderView.getFrameRect();

        // act as inside stroke
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (borderRect.width() - borderStrokeWidth),
                (int) (borderRect.height() - borderStrokeWidth));
        // Example: frame at (75, 200) sized 930x620 with a 12px stroke gives a 918x608 view at
        // (81, 206).
        params.leftMargin = (int) (borderRect.left + borderStrokeWidth / 2);
        params.topMargin = (int) (borderRect.top + borderStrokeWidth / 2);
        params.gravity = Gravity.LEFT | Gravity.TOP;

        gridView.setLayoutParams(params);
        // Brought in front of the border, and overlays are brought in front after it.
        gridView.bringToFront();
        gridView.invalidate();

        if (overlayViews != null && overlayViews.size() > 0) {
            for (Map.Entry<String, ImageView> entry : overlayViews.entrySet()) {
                // Null entries are skipped; each other overlay shares the grid's params and is
                // made visible.
                if (entry.getValue() != null) {
                    ImageView overlayView = entry.getValue();
                    overlayView.setLayoutParams(params);
                    overlayView.setVisibility(View.VISIBLE);
                    overlayView.bringToFront();
                }
            }
        }
    }

    /**
     * Switches to MATRIX first, then builds a non-interactive MaskHelper sized to the layout,
     * bleed and frame. The image size comes from the decoded bitmap and the photo's orientation,
     * and the views are placed on the result.
     */
    private void onBitmapLoaded(ImageTouchView imageTouchView, Bitmap bitmap) {
        imageTouchView.setScaleType(ImageView.ScaleType.MATRIX);

        MaskHelper maskHelper = new MaskHelper();
        prepareMaskHelper(maskHelper);

        maskHelper.setViewSize(new SizeF(layoutWidth, layoutHeight));
        maskHelper.setBleedRect(scaledBleedingRect);
        maskHelper.setDisplaySize(new SizeF(imageWidth, imageHeight));
        maskHelper.setInteractive(false);

        final WDPhoto photo = this.photo;
        imageTouchView.setImageBitmap(bitmap);

        // Uses the decoded bitmap's size, which can differ from the file's size because of
        // sampling.
        PhotoEditHelperBase.ImageDimensions origPhoto = new PhotoEditHelperBase.ImageDimensions(photo.getOrientation(), bitmap.getWidth(), bitmap.getHeight());

        maskHelper.setImageSize(origPhoto);
        maskHelper.setImageUri(photo.getImageUri());

        if (photo != null) {
            maskHelper.setPhotoInfo(photo);

            // setup must run after all sizes and photo info are set and before the helper is
            // attached to the view.
            maskHelper.setup();
            imageTouchView.setInitialMaskHelper(maskHelper);
        }

        // Runs even when photo is null, so the border and overlays follow the new helper either
        // way.
        applyMaskToViews(maskHelper);
    }

    // imageTouch view is valid
    private void applyExistingMask(ImageTouchView imageTouchView) {
        // Returns early when the view has no mask, leaving the layout unchanged.
        MaskHelper maskHelper = imageTouchView.getMaskHelper();

        if (maskHelper == null) {
            return;
        }

        MaskHelper newMaskHelper = new MaskHelper();
        prepareMaskHelper(newMaskHelper);

        newMaskHelper.setViewSize(new SizeF(layoutWidth, layoutHeight));
        newMaskHelper.setBleedRect(scaledBleedingRect);
        newMaskHelper.setDisplaySize(new SizeF(imageWidth, imageHeight));
        newMaskHelper.setInteractive(false);

        final WDPhoto photo = this.photo;

        // The image size and photo info come from the old helper, so the user's current edits
        // survive the resize; only the view, bleed and frame sizes are new.
        newMaskHelper.setImageSize(maskHelper.getImageSize());
        newMaskHelper.setImageUri(photo.getImageUri());
        newMaskHelper.setPhotoInfo(maskHelper.getPhotoInfo());

        newMaskHelper.setup();
        imageTouchView.setInitialMaskHelper(newMaskHelper);

        applyMaskToViews(newMaskHelper);

    }

    /**
     * Called by the touch view when the user moves or scales the image.
     */
    @Override
    public void imageChanged(View imageView) {
        setHasChanges(true);
    }

    public void setMenuVisible(boolean visible) {
        // The menu is created lazily on first use and reused afterwards.
        if (menuView == null) {
            menuView = WDEditPhotoMenuView.createInstance(getActivity(), this);
        }

        if (visible) {
            menuView.show(getActivity(), false);

        } else {
            menuView.dismiss(false);
        }
    }

    // Rotate the photo to the right.
    @Override
    public void onOption2Selected() {
        // Rotate and flip are ignored until a bitmap has loaded and a mask helper exists.
        if (imageTouchView == null || imageTouchView.getMaskHelper() == null) {
            return;
        }

        imageTouchView.rotateRight();
        setHasChanges(true);
    }

    // Hide the menu and open the half-screen picker to replace the photo.
    @Override
    public void onOption1Selected() {

        // The menu is hidden before the half-screen picker opens.
        setMenuVisible(false);

        ((PhotoEditActivity) getActivity()).showHalfScreen();
    }

    // Flip the photo vertically.
    @Override
    public void onOption4Selected() {
        if (imageTouchView == null || imageTouchView.getMaskHelper() == null) {
            return;
        }
        imageTouchView.flipVertical();
        setHasChanges(true);
    }

    // Flip the photo horizontally.
    @Override
    public void onOption3Selected() {
        if (imageTouchView == null || imageTouchView.getMaskHelper() == null) {
            return;
        }

        imageTouchView.flipHorizontal();
        setHasChanges(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a launched activity is cancelled, the latest album is read again so the values
        // returned on save are current.
        if (resultCode == Activity.RESULT_CANCELED) {
            loadLatestAlbum();
        }
    }

    /**
     * The source is kept from the latest album even when that album has no id; in that case the
     * album itself is cleared.
     */
    private void loadLatestAlbum() {
        latestAlbum = BaseGalleryProvider.getLatestAlbum();

        if (latestAlbum != null) {
            latestSource = latestAlbum.from;

            if (latestAlbum.id == null) {
                latestAlbum = null;
            }
        }

    }

    private void prepareMaskHelper(MaskHelper maskHelper) {
        // Intentionally empty: no extra mask helper setup.
    }

    /**
     * Scales each side by imageWidth / imageViewWidth. Example: target width 300 and frame width
     * 930 give 3.1, so a left bleed of 10 becomes 31. A null input is logged and returned as null.
     */
    private RectF scaleBleeding(RectF old_bleeding) {

        RectF realBleeding = null;
        if (old_bleeding != null) {

            float resizeRatio = 0;
            resizeRatio = imageWidth / imageViewWidth;

            realBleeding = new RectF(
                    old_bleeding.left * resizeRatio,
                    old_bleeding.top * resizeRatio,
                    old_bleeding.right * resizeRatio,
                    old_bleeding.bottom * resizeRatio);

        } else {
            realBleeding = old_bleeding;

            ScreenLog.e(TAG, "generateCurrentBleeding--->old_bleeding==null!");
        }

        return realBleeding;
    }

    public void hideMenu() {
        setMenuVisible(false);
    }

    public void showMenu() {
        setMenuVisible(true);
    }

    /**
     * Looks the loading layout up on every call and switches it between VISIBLE and GONE.
     */
    private void setLoadingVisible(boolean visible) {

        FrameLayout layout = (FrameLayout) rootView.findViewById(AppResources.Ids.loading_layout);
        ImageView loadingImageView = (ImageView) rootView.findViewById(AppResources.Ids.loading_image);

        layout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
