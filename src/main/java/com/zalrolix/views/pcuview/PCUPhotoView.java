/*
 * Displays one photo slot inside a larger layout, with a gesture-driven image view for the photo,
 * an add-photo button when the slot has no uri, a low-resolution warning button and a progress
 * overlay created on first use. setup must run before any other method: it stores the slot,
 * container and view-state objects, computes the visible rectangle, builds and sizes the child
 * views, and ends by calling bindViewParams. bindViewParams either shows the add button or loads
 * the photo through ImageLoader, optionally waiting for a linked mask from BannerLoader, after
 * which applyLoadedImage builds an edit helper from the cart item and saved meta and installs it
 * on the image view. Touch changes on the image view come back through onImageTouchChanged to the
 * photo-changed listener and the resolution check, which compares the cart image's pixel size with
 * the print size times dpi and scale.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.cutout.BorderEffect;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.ImageViewAware;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.imageloader.ViewScaleType;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.DefaultPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;

import java.util.Locale;

/**
 * View that displays the photo of a slot.
 * It supports:
 * 1. Display of the photo with an optional mask image.
 * 2. Editing the photo through the image touch view.
 * 3. An add button when no image is set and a warning button when the
 * photo resolution is too low.
 * 4. A progress view while the photo is loading.
 */
public class PCUPhotoView extends FrameLayout {
    /**
     * Callbacks for one bind: onLoadStarted fires only when a real load begins, followed by
     * onLoadComplete or onLoadFailed; for a slot with an empty uri only onLoadComplete is called,
     * synchronously inside bindViewParams.
     */
    public interface ImageLoadListener {
        void onLoadStarted(PCUPhotoView imageView);
        void onLoadFailed(PCUPhotoView imageView);
        void onLoadComplete(PCUPhotoView imageView);
    }

    /**
     * Called after a loaded image has been applied and after each touch change, with the edit
     * helper currently installed on the image view.
     */
    public interface PhotoChangedListener {
        public void imageChanged(PCUPhotoView photoView, MDPhotoEditHelper helper);
    }

    private static final String TAG = "PCUPhotoView";

    protected Context context;
    protected WDImageTouchView imageTouchView;
    protected LinearLayout addImageLayout;
    protected LinearLayout warningLayout;
    protected FrameLayout progressLayout;

    /**
     * Slot description used for sizes, margins, uri, cart lookup and styling; bindViewParams
     * replaces it, so every later read sees the most recently bound slot.
     */
    protected PCUView.ImageSlot viewParams;
    /**
     * Only its width and height are used, to build containerRect and the fallback source rectangle
     * in setup.
     */
    protected PCUView.ImageSlot containerParams;
    /**
     * Slot-independent state: editable gates the add button and locked gates the warning button.
     */
    protected PCUView.ViewState viewConfig;

    protected final ImageOptions displayOptions = new ImageOptions.Builder()
            .setCacheOnDisk(true)
            .setCacheInMemory(true)
            .setCenterCrop(true)
            .setPreview(true)
            .setSampleMode(ImageScaleType.EXACTLY)
            .setBitmapConfig(Bitmap.Config.ARGB_8888)
            .setDisplayer(new BitmapDisplayer())
            .build();

    protected final ImageOptions maskDisplayOptions = new ImageOptions.Builder()
            .setCacheOnDisk(true)
            .setCacheInMemory(true)
            .setCenterCrop(true)
            .setPreview(true)
            .setSampleMode(ImageScaleType.EXACTLY)
            .setBitmapConfig(Bitmap.Config.ARGB_8888)
            .setDisplayer(new BitmapDisplayer())
            .build();

    protected final ImageOptions noCacheDisplayOptions = new ImageOptions.Builder()
            .setCacheOnDisk(true)
            .setCacheInMemory(true)
            .setCenterCrop(false)
            .setPreview(true)
            .setSampleMode(ImageScaleType.EXACTLY)
            .setBitmapConfig(Bitmap.Config.ARGB_8888)
            .setDisplayer(new BitmapDisplayer())
            .build();

    protected ImageLoadListener imageLoadListener;
    protected PhotoChangedListener photoChangedListener;

    /**
     * Read by dispatchTouchEvent; when false, no touch reaches this view or its children.
     */
    protected boolean touchEnabled = true;
    protected boolean editable = true;

    private ImageView addImageView;
    private TextView addImageText;
    private ImageView warningImageView;

    /**
     * Fixed in setup from the container size; applyLayoutParams intersects new sizes against it
     * without rebuilding it.
     */
    private Rect containerRect;
    /**
     * Part of the slot that lies inside the container, used to size the add and warning overlays
     * and their icons.
     */
    private Rect visibleRect;

    /**
     * The constructors create no children; setup must be called before the view is bound, measured
     * for overlays or touched, because most methods dereference fields that only setup fills.
     */
    public PCUPhotoView(Context context) {
        super(context);
    }

    public PCUPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PCUPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LinearLayout getWarningView() {
        return warningLayout;
    }

    public void setPhotoChangedListener(PhotoChangedListener listener) {
        this.photoChangedListener = listener;
    }

    public void setup(Context context, PCUView.ImageSlot params, PCUView.ImageSlot containerParams, PCUView.ViewState viewConfig, ImageLoadListener listener) {
        this.context = context;
        this.viewParams = params;
        this.containerParams = containerParams;
        this.viewConfig = viewConfig;

        this.imageLoadListener = listener;

        // Both rectangles start at the origin, so the intersection keeps the smaller width and the
        // smaller height, e.g. a 300x400 slot in a 250x500 container gives a 250x400 visible area.
        containerRect = new Rect(0, 0, containerParams.width, containerParams.height);
        visibleRect = new Rect(0, 0, params.width, params.height);
        visibleRect.intersect(containerRect);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(params.width, params.height);
        setLayoutParams(lp);

        // The source rectangle is the slot's bounds when they are non-empty, otherwise the whole
        // container area; the corners act as destination margins.
        imageTouchView = new WDImageTouchView(this.context);
        LayoutParams dlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageTouchView.setGestureEnabled(true);
        if (!params.bounds.isEmpty()){
            imageTouchView.setSrcRect(params.bounds);
        }else {
            imageTouchView.setSrcRect(new RectF(0, 0, containerParams.width, containerParams.height));
        }
        imageTouchView.setDstMargins(params.corners);

        // Must run after imageTouchView is created and before any image is set, so that gestures
        // on the first loaded image already reach onImageTouchChanged.
        bindImageChangeListener();

        // The add layout is inflated without a parent; its size comes from the visible rectangle
        // when it is added as a child further down.
        addImageLayout = (LinearLayout) LayoutInflater.from(this.context).inflate(AppResources.LayoutIds.addImage, null);
        FrameLayout.LayoutParams addLp = getLPForAddImageLayout();

        addImageView = (ImageView) addImageLayout.findViewById(AppResources.Ids.addImageIcon);
        addImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams aidlp = getLPForAddImageView();
        addImageView.setLayoutParams(aidlp);

        addImageText= (TextView) addImageLayout.findViewById(AppResources.Ids.addImageText);

        // Integer.MIN_VALUE marks unset slot values: minY, when set, replaces the add icon's image
        // resource, and minX below replaces the text colour; an empty tag keeps the inflated text.
        if (params.minY != Integer.MIN_VALUE){
            addImageView.setImageResource(params.minY);
        }
        if (!TextUtils.isEmpty(params.tag)){
            addImageText.setText(params.tag);
        }
        if (params.minX != Integer.MIN_VALUE){
            addImageText.setTextColor(params.minX);
        }
        addImageText.setLayoutParams(getLPForAddImageText());

        //add warning layout
        warningLayout = (LinearLayout) LayoutInflater.from(this.context).inflate(AppResources.LayoutIds.warning, null);
        // Hidden until setWarningVisible decides otherwise after a load or a touch change.
        warningLayout.setVisibility(View.GONE);
        FrameLayout.LayoutParams wll = getLpForWarningLayout();


        warningLayout.findViewById(AppResources.Ids.warningIcon).setOnClickListener(v -> showWarningDialog(v));

        warningImageView = (ImageView) warningLayout.findViewById(AppResources.Ids.warningIcon);
        warningImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams wilp = getLPForWarningImageView();
        warningImageView.setLayoutParams(wilp);

        // Order of adding decides drawing order: the photo sits at the bottom, then the add
        // button, then the warning button; the progress layout is added later and brought to the
        // front.
        this.addView(imageTouchView, dlp);
        this.addView(addImageLayout, addLp);
        this.addView(warningLayout, wll);

        // Applies the background and performs the first bind with reload set, so setup triggers
        // the image load.
        applyViewParams();
    }

    /**
     * Shows a one-button alert explaining the warning; the button colour can only be changed after
     * show(), because AlertDialog creates its buttons then.
     */
    private void showWarningDialog(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(AppResources.StringIds.warningTitle);
        builder.setMessage(AppResources.StringIds.warningMessage)
                .setPositiveButton(AppResources.StringIds.ok, (dialog, which) -> dismissDialog(dialog, which));
        AlertDialog alert= builder.create();
        alert.show();
        Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setTextColor(getResources().getColor(AppResources.ColorIds.dialogButton));
    }

    /**
     * Dismissal errors are printed rather than thrown, so a dialog that is already gone does not
     * crash the click handler.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    protected LinearLayout.LayoutParams getLPForWarningImageView() {
        LinearLayout.LayoutParams wilp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A positive alpha on the slot is used directly as the square icon size; otherwise the
        // icon is a square of the shorter visible side divided by 3.5, e.g. min(250, 400) / 3.5 =
        // 71.4, truncated to 71.
        if (viewParams.alpha > 0){
            wilp.width = viewParams.alpha;
            wilp.height = viewParams.alpha;
        }else{
            wilp.width = wilp.height = (int) (Math.min(visibleRect.width(), visibleRect.height()) / 3.5);
        }
        return wilp;
    }

    @NonNull
    protected FrameLayout.LayoutParams getLpForWarningLayout() {
        FrameLayout.LayoutParams wll = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // An empty visible rectangle leaves the layout at wrap-content instead of forcing a zero
        // size.
        if (!visibleRect.isEmpty()){
            wll.width = visibleRect.width();
            wll.height = visibleRect.height();
        }
        return wll;
    }

    @NonNull
    protected LinearLayout.LayoutParams getLPForAddImageView() {
        LinearLayout.LayoutParams aidlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        float wh = Math.min(visibleRect.width(), visibleRect.height());
        // zIndex is taken as the add icon size only when it is positive and below the default;
        // e.g. with a 250-pixel shorter side the default is 71, so zIndex 60 is used while zIndex
        // 90 falls back to 71.
        if (viewParams.zIndex > 0 && viewParams.zIndex < wh / 3.5){
            aidlp.width = viewParams.zIndex;
            aidlp.height = viewParams.zIndex;
        }else{
            aidlp.width = aidlp.height = (int) (wh / 3.5);
        }
        return aidlp;
    }

    @NonNull
    protected LinearLayout.LayoutParams getLPForAddImageText() {
        LinearLayout.LayoutParams aidlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        float wh = Math.min(visibleRect.width(), visibleRect.height());
        // Mirrors getLPForAddImageView: whenever the icon falls back to the default size, the text
        // gets the same square size; when a zIndex size is accepted, the text stays wrap-content.
        if (viewParams.zIndex <= 0 || viewParams.zIndex >= wh / 3.5){
            aidlp.width = aidlp.height = (int) (wh / 3.5);
        }
        return aidlp;
    }

    @NonNull
    protected FrameLayout.LayoutParams getLPForAddImageLayout() {
        FrameLayout.LayoutParams addLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The add layout fills only the visible part of the slot, so the centered button is not
        // placed in a region clipped by the container.
        if (!visibleRect.isEmpty()){
            addLp.width = visibleRect.width();
            addLp.height = visibleRect.height();
        }
        return addLp;
    }

    public ImageTouchView getImageTouchView(){
        return imageTouchView;
    }

    /** Whether the photo is being dragged, zoomed or turned. */
    public boolean isEditing() {
        return imageTouchView != null && imageTouchView.isTransforming();
    }

    /**
     * The photo background resource is set first and then overridden by maxX when that value is
     * not Integer.MIN_VALUE; afterwards the slot is rebound and reloaded.
     */
    private void applyViewParams() {
        setBackgroundResource(AppResources.ColorIds.photoBackground);
        if (viewParams.maxX != Integer.MIN_VALUE){
            setBackgroundColor(viewParams.maxX);
        }
        bindViewParams(viewParams, true, imageLoadListener);
    }

    /**
     * updateViewLayout throws when the view is not a child of this layout; the fallback detaches
     * the view from whatever parent it has and adds it here with the given parameters, and any
     * error in that path is ignored.
     */
    protected void updateOrAddView(View v, ViewGroup.LayoutParams lp) {
        try {
            updateViewLayout(v, lp);
        }catch (Exception e){
            try{
                ViewParent p = v.getParent();
                if (p != null) {
                    ViewGroup vg = (ViewGroup) p;
                    vg.removeView(v);
                }
                addView(v, lp);
            }catch (Exception eInside){
            }
        }
    }

    /**
     * Slot-sized parameters offset by the slot's left and top margins, for placing a view at the
     * slot's position in a parent layout.
     */
    protected FrameLayout.LayoutParams getPhotoLayoutParams() {
        FrameLayout.LayoutParams photoViewLayoutParams = new FrameLayout.LayoutParams(viewParams.width, viewParams.height);
        photoViewLayoutParams.leftMargin = viewParams.leftMargin;
        photoViewLayoutParams.topMargin = viewParams.topMargin;
        return photoViewLayoutParams;
    }


    /**
     * Sets the photo to the given bitmap.
     * First check if there is a saved meta data of the photo. If it is yes, restore
     * the photo to the saved tranformation. Otherwise, just fit the photo to the mask.
     */
    protected void setPhotoBitmap(Bitmap photo) {
        // For hidden slots the photo is passed through BorderEffect.addBorderSplitImage; if that
        // returns null or throws, the original bitmap is kept.
        if (viewParams!=null && viewParams.hidden) {
            try {
                Bitmap bm = BorderEffect.addBorderSplitImage(photo);
                if (bm!=null)
                    photo = bm;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        imageTouchView.setImageBitmap(photo);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(viewParams.width, viewParams.height);
        // The helper's layout rules depend only on maskName: "fit" centers vertically and fits the
        // whole photo, any other name aligns to the top and fills the display.
        MDPhotoEditHelper resHelper = new DefaultPhotoEditHelper()
        {
            @Override
            protected MDPhotoEditHelper.VerticalAlignment getVerticalAlignment(){
                if ("fit".equals(viewParams.maskName)) {
                    return MDPhotoEditHelper.VerticalAlignment.VCenter;
                }

                return MDPhotoEditHelper.VerticalAlignment.VTop;
            }

            @Override
            protected MDPhotoEditHelper.ScaleMode getScaleMode(){
                if ("fit".equals(viewParams.maskName)) {
                    return MDPhotoEditHelper.ScaleMode.Fit;
                }

                return MDPhotoEditHelper.ScaleMode.Fill;
            }
        };
        // Display and bounds sizes are both the slot size, and the size label is built from the
        // same numbers, e.g. "300x400"; the zero crop rectangle is passed as given.
        resHelper.setDisplaySize(new SizeF(layoutParams.width, layoutParams.height));
        resHelper.setCropRect(new RectF(0, 0, 0 ,0));
        resHelper.setBoundsSize(new SizeF(layoutParams.width, layoutParams.height));
        resHelper.setSizeLabel(String.format(Locale.getDefault(), "%dx%d", layoutParams.width, layoutParams.height));
        resHelper.setBitmapSize(new MDPhotoEditHelper.BitmapSize(photo.getWidth(), photo.getHeight()));

        // Saved transforms are restored only when the slot's imagePath maps to a cart item and the
        // slot carries image meta; if either is missing, the photo is reset and centered instead.
        MDCart.MDCartItem cartItem = MDCart.getInstance().findItemById(viewParams.imagePath);
        resHelper.setCartItem(cartItem);

        if (cartItem!=null && viewParams.imageMeta!=null) {
            resHelper.applyMeta(viewParams.imageMeta);
            resHelper.refreshLayout();
        }
        else {
            resHelper.resetToDefault();
            resHelper.centerPhoto();
            resHelper.refreshLayout();
         }
        // The new helper replaces any previous one on the image view, so every reload starts from
        // this layout rather than from earlier gestures.
        imageTouchView.setInitialMaskHelper_AlwaysApplyFilter(resHelper);
    }

    /**
     * Used when rebinding without a reload: keeps the current bitmap and helper and only
     * reattaches the cart item and saved meta; unlike setPhotoBitmap it neither resets nor
     * refreshes the layout when meta is absent.
     */
    protected void resetEditHelper(){
        MDPhotoEditHelper editHelper = imageTouchView.getMaskHelper();
        if(editHelper==null) {
            ScreenLog.error(TAG, "resetImageTouchViewEditHelper--->photoEditHelper==null!");
            return;
        }

        MDCart.MDCartItem cartItem = MDCart.getInstance().findItemById(viewParams.imagePath);
        editHelper.setCartItem(cartItem);

        if (cartItem!=null && viewParams.imageMeta!=null) {
            editHelper.applyMeta(viewParams.imageMeta);
        }

        imageTouchView.setInitialMaskHelper_AlwaysApplyFilter(editHelper);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Returning false means neither this view nor any child (photo, add button, warning icon)
        // handles the event, so it is reported to the parent as not handled.
        if (!touchEnabled)
        {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Controls the warning button.
     */
    public void setWarningVisible(boolean show) {
        if (null == warningLayout)
            return;

        // The warning appears only when the view state is locked, the caller asks for it and the
        // slot is visible; in every other case it is removed from layout with GONE.
        if (viewConfig.locked) {
            warningLayout.setVisibility(show && viewParams.visible ? View.VISIBLE: View.GONE);
        }
        else {
            warningLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets if the photo view is editable.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void refresh() {
        applyViewParams();
    }

    /**
     * A null argument keeps the current layout parameters; either way the overlay sizes are
     * recomputed from the parameters the view ends up with.
     */
    public void applyLayoutParams(FrameLayout.LayoutParams lp) {
        if (lp!=null)
            setLayoutParams(lp);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        if (params==null)
            return;

        // Recomputed against the container rectangle from setup, then every overlay and icon is
        // resized with the same getters setup used, so both paths produce the same sizes.
        visibleRect = new Rect(0, 0, params.width, params.height);
        visibleRect.intersect(containerRect);

        if (null != addImageLayout)
            addImageLayout.setLayoutParams(getLPForAddImageLayout());

        if (null != addImageView)
            addImageView.setLayoutParams(getLPForAddImageView());

        if (null != addImageText)
            addImageText.setLayoutParams(getLPForAddImageText());

        if (null != warningLayout) {
            warningLayout.setLayoutParams(getLpForWarningLayout());
        }

        if (null != warningImageView) {
            warningImageView.setLayoutParams(getLPForWarningImageView());
        }
    }

    private void setViewParams(PCUView.ImageSlot newViewParams) {
        viewParams = newViewParams;
    }

    /**
     * Entry point for showing a slot; with reload false and a non-empty uri it reuses the loaded
     * bitmap and only reapplies the slot's saved meta through resetEditHelper.
     */
    public void bindViewParams(PCUView.ImageSlot newView, boolean reload, ImageLoadListener listener) {
        setViewParams(newView);
        // Matrix scaling lets the edit helper position the photo instead of a fixed ImageView
        // scale type.
        imageTouchView.setScaleType(ImageView.ScaleType.MATRIX);

        // If the uri is empty, show the button for the user to click to add photo.
        if(TextUtils.isEmpty(viewParams.uri)){
            // No photo key or locked slot: show the add button when editable and visible.
            if(TextUtils.isEmpty(viewParams.photoKey)||viewParams.locked){
                addImageLayout.setVisibility(!viewConfig.editable||!viewParams.visible ? View.GONE : View.VISIBLE);
            }
            // Photo key set and not locked: hide the add button.
            else{
                addImageLayout.setVisibility(View.GONE);
            }
            // Clears any photo left from a previously bound slot, and hides the warning because
            // there is nothing to measure.
            imageTouchView.setImageDrawable(null);
            setWarningVisible(false);
            // Nothing to load, report completion.
            if(listener != null ){ listener.onLoadComplete(this); }
        } else {
            addImageLayout.setVisibility(View.GONE);
            imageTouchView.setVisibility(View.VISIBLE);

            if (reload) {
                // A positive loadWidth or loadHeight overrides the slot size for decoding, per
                // dimension, e.g. loadWidth 0 with width 300 requests 300 wide.
                loadImage(viewParams.uri, new ImageSize(viewParams.loadWidth > 0 ? viewParams.loadWidth:viewParams.width, viewParams.loadHeight > 0 ? viewParams.loadHeight:viewParams.height), maskDisplayOptions, new ImageLoadingListener2() {
                    @Override
                    public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        // When a linked name is set, the mask is loaded at the slot size and
                        // installed before applyLoadedImage, so the helper built there sees the
                        // mask already in place; postInvalidate then redraws the view.
                        if (TextUtils.isEmpty(viewParams.linkedName)) {
                            // if linkedName is empty, just apply loaded image.
                            applyLoadedImage(imageUri, loadedImage, listener);
                        }
                        else {
                            // Otherwise, first load the linked image and apply it then apply the
                            // loaded image.
                            BannerLoader.getInstance().loadBannerAuto(viewParams.linkedName, new ImageSize(viewParams.width, viewParams.height), (maskUri, maskView, maskImage) -> {
                                // apply the whole group
                                // 1. apply the mask
                                imageTouchView.setMaskBitmap(maskImage);
                                // 2. apply the loaded image.
                                applyLoadedImage(imageUri, loadedImage, listener);
                                // 3. redraw
                                imageTouchView.postInvalidate();
                            });
                        }
                    }

                    @Override
                    public void onLoadingFailed(final String imageUri, View view, final LoadFailure failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);

                        // A failed load hides the progress overlay and reports failure; the
                        // previous photo and warning state are left as they were.
                        PCUPhotoView.this.setProgressVisible(false);

                        if (listener != null) {
                            listener.onLoadFailed(PCUPhotoView.this);
                        }
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);

                        // The progress overlay is shown on every reload, and its first use creates
                        // it.
                        PCUPhotoView.this.setProgressVisible(true);

                        if (listener != null) {
                            listener.onLoadStarted(PCUPhotoView.this);
                        }
                    }
                });
            } else {
                resetEditHelper();
            }
        }
    }

    /**
     * Finishes a successful load: chooses background and view mode, installs the bitmap and edit
     * helper, hides progress, notifies both listeners and finally re-evaluates the resolution
     * warning.
     */
    private void applyLoadedImage(final String imageUri, final Bitmap loadedImage, final ImageLoadListener listener) {
        if(TextUtils.isEmpty(viewParams.linkedName)){
            // Flipped slots get a transparent background, others white; a uri that
            // DeviceUtils.isPNG recognises uses NORMAL_MODE, anything else FRAME_MODE.
            setBackgroundResource(viewParams.flipped ? android.R.color.transparent :android.R.color.white);
            imageTouchView.setCustomPhotoViewMode(DeviceUtils.isPNG(imageUri) ? CustomPhotoView.ViewMode.NORMAL_MODE: CustomPhotoView.ViewMode.FRAME_MODE);
        }
        else {
            setBackgroundColor(Color.TRANSPARENT);
        }

        // Must come before the photo-changed callback, because that callback receives the helper
        // that setPhotoBitmap installs.
        setPhotoBitmap(loadedImage);
        setProgressVisible(false);
        if (listener != null) {
            listener.onLoadComplete(PCUPhotoView.this);
        }

        if(photoChangedListener != null){
            photoChangedListener.imageChanged(this, imageTouchView.getMaskHelper());
        }
        try {
            MDPhotoEditHelper.MDImageMeta imageMeta = viewParams.imageMeta;
            MDCart.MDCartItem cartItem = MDCart.getInstance().findItemById(viewParams.imagePath);
            // The print size string is built from the slot position, e.g. position (4, 6) gives
            // "4x6"; any exception here hides the warning.
            setWarningVisible(needsHigherResolution(viewParams.position.x+"x"+viewParams.position.y, cartItem, imageMeta));
        } catch (Exception e) {
            setWarningVisible(false);
            e.printStackTrace();
        }
    }


    public boolean hasImageUrl() {
        return !TextUtils.isEmpty(viewParams.uri);
    }

    protected void loadImage(String imageUri, ImageSize imageSize, ImageOptions options, ImageLoadingListener listener) {
        // An empty uri logs an error and returns without calling the listener, so no start,
        // complete or failure callback fires.
        if (TextUtils.isEmpty(imageUri)) {
            ScreenLog.error(TAG, "doLoadImage--->uri==null!");
            return;
        }

        // The holder carries only the requested size and crop scale type; the bitmap reaches this
        // view through the listener callbacks, which set it on imageTouchView.
        ImageViewAware imageHolder = new ImageViewAware(imageSize, ViewScaleType.CROP);
        ImageLoader.getInstance().displayIntoHolder(imageUri, imageHolder, options, listener);
    }

    public void setProgressVisible(boolean visible) {
        // Rebuilt on every call from the current slot size and centered, so the overlay follows
        // slot size changes.
        FrameLayout.LayoutParams progressViewLayoutParams = new FrameLayout.LayoutParams(viewParams.width, viewParams.height);
        progressViewLayoutParams.gravity = Gravity.CENTER;

        // Created on first use and added on top; later calls resize it through updateOrAddView,
        // which also re-attaches it if it was detached.
        if (progressLayout == null){
            progressLayout = (FrameLayout) LayoutInflater.from(context).inflate(AppResources.LayoutIds.progress, null);
            addView(progressLayout, progressViewLayoutParams);
        }else{
            updateOrAddView(progressLayout, progressViewLayoutParams);
        }

        if (progressLayout!=null) {
            progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

            if(visible){
                // Bringing it to the front keeps it above the photo and the add and warning layers
                // while loading.
                progressLayout.bringToFront();
            }
        }
    }

    /**
     * printSize is the slot's print size as "WxH" (callers pass position.x + "x"
     * + position.y), optionally with a prefix before "_". Any exception, including a null cartItem
     * or an unparsable size, is caught and answers false, so the warning stays hidden.
     */
    protected boolean needsHigherResolution(String printSize , MDCart.MDCartItem cartItem, MDPhotoEditHelper.MDImageMeta imageMeta) {
        try {
            // Dropbox uploads never warn, and local files whose uri ends in heic or heif, compared
            // case-insensitively, never warn either.
            if (cartItem.getUploadInfo().source == Source.Dropbox) {
                return false; //no hint image for dropbox
            }else if (cartItem.getUploadInfo().source == Source.Local && !TextUtils.isEmpty(cartItem.getUri())) {
                //no hint image for .heic/.heif image
                String originUri = cartItem.getUri().toLowerCase();
                if(originUri.endsWith("heic") || originUri.endsWith("heif")){
                    return false;
                }
            }

            // Checked before the prefix is removed, so a string holding only a prefix and "_"
            // passes here and fails later while parsing.
            if(printSize.isEmpty())
                return false;

            MDPhotoEditHelper.MDImageMeta meta=null;
            // Meta passed by the caller wins; otherwise the cart item's merged meta for this print
            // size is used, and with no meta at all the check assumes scale 1 and no rotation.
            if (imageMeta!=null) {
                meta = imageMeta;
            }
            else {
                meta = cartItem.getMergedMeta(printSize);
            }

            boolean rotated = false;
            float scale = 1;

            if (meta !=null) {
                // Any rotation further than 0.01 from zero counts as rotated.
                rotated = Math.abs(meta.rotation-0) < 0.01 ? false : true;
                scale = meta.scale;
            }

            int pw = cartItem.getImageWidth();
            int ph = cartItem.getImageHeight();
            // A missing or non-positive pixel size means the image dimensions are unknown, so no
            // warning is shown.
            if (pw==0 || ph==0 || pw<1 || ph<1) {
                //invalid image file.
                return false;
            }
            int shorterSide = Math.min(pw, ph);
            int longerSide = Math.max(pw, ph);

            // Drop any prefix before the "WxH" size part.
            if(printSize.contains("_")) {
                // Keeps only the text after the first underscore, e.g. "A_4x6" becomes "4x6".
                printSize = printSize.substring(printSize.indexOf("_")+1);
            }

            // Width and height are the numbers before and after the first "x", multiplied by the
            // slot's dpi, e.g. "4x6" at 300 dpi gives 1200 by 1800 pixels.
            double targetImageW = Double.parseDouble(printSize.substring(0, printSize.indexOf("x"))) * viewParams.dpi;
            double targetImageH = Double.parseDouble(printSize.substring(printSize.indexOf("x") + 1, printSize.length())) * viewParams.dpi;

            // Zooming raises the requirement: at scale 1.5 the 1200x1800 target becomes 1800x2700,
            // and the casts truncate any fraction.
            int scaledTargetW = (int) (targetImageW * scale);
            int scaledTargetH = (int) (targetImageH * scale);

            // A square image at scale close to 1 is compared on width only, e.g. 1500x1500 against
            // 1200 does not warn.
            if(cartItem.getImageWidth() == cartItem.getImageHeight() &&  Math.abs(scale - 1) < 0.01 ){
                return shorterSide < scaledTargetW;
            }else if(rotated) {
                // When rotated, only the target height is compared.
                return shorterSide < scaledTargetH;
            }
            // Shorter image side against target width and longer side against target height, e.g.
            // a 2000x3000 image against 1800x2700 does not warn, while 1600x3000 does because 1600
            // < 1800.
            return shorterSide < scaledTargetW || longerSide < scaledTargetH;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void bindImageChangeListener() {
        // Every gesture change reported by the touch view goes through onImageTouchChanged.
        imageTouchView.setImageChangeListener( v -> onImageTouchChanged(v));
    }

    private void onImageTouchChanged(View v){
        // No helper means no image has been installed yet, so there is nothing to report or
        // measure.
        MDPhotoEditHelper editHelper = imageTouchView.getMaskHelper();
        if(editHelper == null){
            return;
        }

        MDPhotoEditHelper.MDImageMeta oldImageMeta = viewParams.imageMeta;

        MDCart.MDCartItem cartItem = MDCart.getInstance().findItemById(viewParams.imagePath);
        // The cart item is looked up again on every change so the helper follows the slot's
        // current imagePath.
        editHelper.setCartItem(cartItem);

        // The listener is notified only when the slot maps to a cart item.
        if(cartItem != null){
            if(photoChangedListener != null){
                photoChangedListener.imageChanged(this, editHelper);
            }
        }

        try {
            // Uses the helper's live meta rather than the slot's saved meta, so the warning
            // follows the current zoom and rotation.
            setWarningVisible(needsHigherResolution(viewParams.position.x+"x"+viewParams.position.y, cartItem, editHelper.getImageMeta()));
        } catch (NumberFormatException e) {
            setWarningVisible(false);
            e.printStackTrace();
        }
    }

    public String getSlotName(){
        // Returns the uniqueKey of the slot currently bound, which bindViewParams can change.
        return viewParams.uniqueKey;
    }

    public PCUView.ImageSlot getViewParams(){ return viewParams; }
}
