/*
 * Renders one preview tile as a FrameLayout that stacks a photo, a shape frame, an optional
 * caption, a low-resolution badge, an add-photo placeholder, a loading spinner and a full-tile
 * overlay drawable. bind stores the item, pixel size, options and listener, then calls
 * refreshView. refreshView takes one of three paths: it loads an image URL given in the options,
 * shows the add placeholder, or loads the cart item's preview or local URI and positions it with
 * PhotoEditHelper meta. Child views are created lazily and afterwards only re-laid out, and
 * bringOverlaysToFront restacks them after each change. Load progress reaches a TileStateListener
 * from the image loader's asynchronous callbacks.
 */
package com.alnoro.jallator.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.project.tile.data.PTCaption;
import com.alnoro.jallator.project.tile.data.PTItem;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.edit.EditorActivity;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesActivity;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutManager;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutTemplate;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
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
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.zalrolix.views.TextTouchView;

import java.util.Locale;

public class FPTView extends FrameLayout {

    /**
     * Log tag that loadImage passes to ScreenLog when it is given an empty URI.
     */
    private static final String TAG = FPTView.class.getSimpleName();

    // Margins of tile (Standard Preview Mode)
    public static final RectF DEFAULT_MARGINS = new RectF(132, 122, 287, 304);
    // Normalized Margins of tile (Standard Preview Mode)
    public static final RectF NORMALIZED_MARGINS = new RectF(DEFAULT_MARGINS.left / 2220, DEFAULT_MARGINS.top / 2243,
            DEFAULT_MARGINS.right / 2220, DEFAULT_MARGINS.bottom / 2243);

    // Margins of single row tile
    public static final RectF SINGLE_ROW_MARGINS = new RectF(279, 100, 114, 318);
    /**
     * Evaluates to 2220 - (279 + 114) = 1827; getMarginsByView divides the single-row horizontal
     * margins by this value.
     */
    public static final float SINGLE_ROW_WIDTH_REMAINDER = 2220.0f - (SINGLE_ROW_MARGINS.left + SINGLE_ROW_MARGINS.right);
    /**
     * Evaluates to 2243 - (100 + 318) = 1825; it is the vertical counterpart used by
     * getMarginsByView in single-row mode.
     */
    public static final float SINGLE_ROW_HEIGHT_REMAINDER = 2243.0f - (SINGLE_ROW_MARGINS.top + SINGLE_ROW_MARGINS.bottom);
    // Normalized Margins of single row tile(Single Row Preview Mode)
    public static final RectF NORMALIZED_SINGLE_ROW_MARGINS = new RectF(SINGLE_ROW_MARGINS.left / 2220, SINGLE_ROW_MARGINS.top / 2243,
            SINGLE_ROW_MARGINS.right / 2220, SINGLE_ROW_MARGINS.bottom / 2243);

    /**
     * Set only by bind; the constructors leave it null, so refreshView and the helpers that build
     * child views with it must not run before bind.
     */
    protected Context context;
    /**
     * The bound tile item; refreshView reads it without a null check in its placeholder branches,
     * so it must be non-null unless the options carry an image URL.
     */
    protected PTItem item;
    /**
     * Tile size in pixels from bind. The overlay and loading view use it as is, the low-res badge
     * takes 30% of it, and the photo area is inset from it by getPhotoLayoutParams.
     */
    protected int width, height;

    /**
     * May be null; every notification site checks it first.
     */
    protected TileStateListener listener;
    protected PhotoChangedListener photoChangedListener;

    /**
     * Created lazily by refreshView or loadPhoto. Its tag holds the URI the current load expects,
     * and the load callback compares against the tag to drop stale results.
     */
    protected ImageTouchView photoView;
    /**
     * Reused across caption updates; updateCaption re-adds it to the emptied container each time.
     */
    protected TextTouchView captionView;
    /**
     * Holds the caption view and is sized to the photo area; it is attached to this tile through
     * safeUpdateLayout's fallback path.
     */
    protected FrameLayout captionContainer;
    /**
     * Shows the item's shape image stretched with FIT_XY over the photo area, optionally tinted
     * with the shape color.
     */
    protected ImageView frameView;
    /**
     * Covers the whole tile rather than the inset photo area, and bringOverlaysToFront keeps it on
     * top of every other child.
     */
    protected ImageView overlayView;

    // Low res
    protected LinearLayout warningLayout;

    /**
     * Container for the inflated add-image layout. It is reused while it still has a parent, and
     * rebuilt otherwise.
     */
    protected LinearLayout addImageLayout;
    /**
     * Inflated on the first setLoadingVisible call, including a call that hides it.
     */
    protected FrameLayout loadingView;

    /**
     * While false, dispatchTouchEvent rejects every event, and refreshView does not attach the
     * photo view's touch listener or gestures.
     */
    protected boolean touchEnabled = false;
    protected boolean editable = false;

    /**
     * Default options keep option reads from failing before bind; bind then replaces this with
     * whatever the caller passes.
     */
    protected FPTViewOptions options = new FPTViewOptions.Builder().build();

    /**
     * Used for option image URLs, shape images and add-tile images. It has the same settings as
     * remoteDisplayOptions: center-crop, memory and disk caching, power-of-two sampling and
     * ARGB_8888.
     */
    protected final ImageOptions displayOptions = new ImageOptions.Builder()
            .setCacheOnDisk(true).setCacheInMemory(true).setCenterCrop(true).setPreview(true)
            .setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .setBitmapConfig(Bitmap.Config.ARGB_8888).setDisplayer(new BitmapDisplayer()).build();
    /**
     * Used for cart items whose source is not Local, and for the fallback URI after a failed load.
     */
    protected final ImageOptions remoteDisplayOptions = new ImageOptions.Builder()
            .setCacheOnDisk(true).setCacheInMemory(true).setCenterCrop(true).setPreview(true)
            .setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .setBitmapConfig(Bitmap.Config.ARGB_8888).setDisplayer(new BitmapDisplayer()).build();
    /**
     * Differs from the two option sets above only in not center-cropping; refreshView picks it for
     * cart items whose source is Local.
     */
    protected final ImageOptions localDisplayOptions = new ImageOptions.Builder()
            .setCacheOnDisk(true).setCacheInMemory(true).setCenterCrop(false).setPreview(true)
            .setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .setBitmapConfig(Bitmap.Config.ARGB_8888).setDisplayer(new BitmapDisplayer()).build();

    public static boolean sEnabled = false;

    /**
     * All three constructors only delegate to FrameLayout; context, item, size, listener and
     * options stay at their defaults until bind.
     */
    public FPTView(Context context) {
        super(context);
    }

    public FPTView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FPTView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface PhotoChangedListener {
    }

    /**
     * onTileLoadFailed is only called from the options image-URL path. The cart-item path reports
     * onTileLoadComplete even after both the photo and its fallback fail, and a normal item can
     * report completion twice: once for the photo and once for the shape.
     */
    public interface TileStateListener {
        void onTileLoadStarted(FPTView view);

        void onTileLoadFailed(FPTView view);

        void onTileLoadComplete(FPTView view);
    }

    // Set PhotoChanged Listener
    public void setPhotoChangedListener(PhotoChangedListener listener) {
        // Only stores the listener.
        this.photoChangedListener = listener;
    }

    /**
     * Empty hook. It runs each time a new photoView is created, after its scale type is set and
     * before it is added, so subclasses can configure touch handling there.
     */
    public void initTouchView() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN tells the parent this tile did not handle the gesture, so
        // under Android's dispatch rules no child receives any of its events.
        if (!touchEnabled) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Bind a PTItem, will trigger view refresh
     */
    public void bind(Context ctx, PTItem item, int widthInPX, int heightInPX,
                     FPTViewOptions options, TileStateListener listener) {
        // Every field is overwritten on each call, so rebinding a recycled tile to another item or
        // size is supported; the child views built earlier are kept and re-laid out by
        // refreshView.
        this.context = ctx;
        this.item = item;
        this.width = widthInPX;
        this.height = heightInPX;
        this.listener = listener;

        // No null check here, although refreshView dereferences options when it creates the
        // overlay, so callers should pass a non-null options object.
        this.options = options;
        refreshView();
    }

    /**
     * load cart item into tile
     */
    protected void refreshView() {
        // reset background
        setBackgroundResource(android.R.color.transparent);

        // draw overlay
        if (overlayView == null && !item.isShowAddPlaceholder()) {
            // The overlay is made at most once and only when options are enabled; it is not added
            // here, and resizeOverlay adds it because a fresh ImageView has no layout params yet.
            if (options.isEnabled()) {
                Context ctx = getContext();
                overlayView = new ImageView(ctx);
                overlayView.setScaleType(ScaleType.FIT_START);
                // The single-row and standard modes use different overlay drawables, matching the
                // two margin sets used by getPhotoLayoutParams.
                overlayView.setBackgroundResource(options.isSingleRow() ? R.drawable.tile_overlay_singlerow
                        : R.drawable.tile_overlay);
            }
        }

        // blank add tile
        if (options != null && (!TextUtils.isEmpty(options.getImageUrl()))) {
            // Resize the overlay to the tile size
            resizeOverlay();

            // Options-URL path: the image goes straight into photoView through loadPhoto. No
            // cart-item meta, caption, low-res check or shape frame is applied on this path.
            loadPhoto(options.getImageUrl(), new ImageSize(width, height), displayOptions,
                    new ImageLoadingListener2() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap result) {
                            super.onLoadingComplete(imageUri, view, result);

                            // loadPhoto has already created photoView before this callback can
                            // run, so the usual case is the else branch, which re-applies the
                            // inset layout.
                            if (photoView == null) {
                                photoView = new ImageTouchView(context);
                                photoView.setScaleType(ScaleType.MATRIX);

                                initTouchView();

                                addView(photoView, getPhotoLayoutParams());
                            } else {
                                safeUpdateLayout(photoView, getPhotoLayoutParams());
                            }

                            photoView.setImageBitmap(result);
                            // Hiding the spinner after setting the bitmap keeps the loading view
                            // from covering the image that just arrived.
                            setLoadingVisible(false);

                            if (listener != null) {
                                listener.onTileLoadComplete(FPTView.this);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            // Failure only hides the spinner. The photo view keeps the null
                            // drawable that loadPhoto set.
                            setLoadingVisible(false);

                            if (listener != null) {
                                listener.onTileLoadFailed(FPTView.this);
                            }
                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            super.onLoadingStarted(imageUri, view);
                            setLoadingVisible(true);

                            if (listener != null) {
                                listener.onTileLoadStarted(FPTView.this);
                            }
                        }
                    });

        } else if (item.isShowAddPlaceholder()) {
            // Resize the overlay to the tile size
            resizeOverlay();

            // fake add to show add btn here
            updateAddImage();

            // The placeholder path empties the photo and its faces and hides the badge, so a
            // recycled tile shows no trace of the previous item.
            if (photoView != null) {
                photoView.setImageBitmap(null);
                photoView.clearFaces();

                setLowResWarningVisible(false);
            }

            // The placeholder path has no asynchronous work of its own, so completion is reported
            // at once, while an add-tile image URL may still be loading.
            if (listener != null) {
                listener.onTileLoadComplete(this);
            }
        } else {
            // Resize the overlay to the tile size
            resizeOverlay();

            // normal PTItem
            if (!isAddPlaceholderTile()) {
                // Display photo
                if (photoView == null) {
                    photoView = new ImageTouchView(context);
                    photoView.setScaleType(ScaleType.MATRIX);

                    initTouchView();

                    // Set size
                    addView(photoView, getPhotoLayoutParams());
                } else {
                    safeUpdateLayout(photoView, getPhotoLayoutParams());
                }

                // The touch listener is only attached, never detached here, so once set it stays
                // on the reused photo view even if a later refresh runs with touch disabled.
                if (touchEnabled) {
                    // has touch listener, set on
                    photoView.attachTouchListener();
                    photoView.setGestureEnabled(true);
                }

                // set image
                if (null == this.item) {
                    // no photo
                    if (null != photoView) {
                        photoView.setImageBitmap(null);
                        photoView.clearFaces();
                        setLowResWarningVisible(false);
                    }
                } else {
                    // add image
                    if (options.isAddImage()) {
                        if (addImageLayout != null && addImageLayout.getParent() != null) {
                            removeView(addImageLayout);
                        }
                    }

                    // low res warnings
                    if (warningLayout == null) {
                        // The badge is created once, so its size comes from the width and height
                        // of the first refresh that reaches this point; later size changes do not
                        // resize it.
                        warningLayout = new LinearLayout(context);

                        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // For a 1000 by 1000 tile the badge is 300 by 300 pixels at the
                        // bottom-left, 2 dp in from each edge.
                        params.width = (int) (width * .3f);
                        params.height = (int) (height * .3f);
                        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                        params.leftMargin = LegacyUtils.dipToPixels(2);
                        params.bottomMargin = LegacyUtils.dipToPixels(2);

                        addView(warningLayout, params);

                        warningLayout.setBackgroundResource(R.drawable.btn_low_resolution_warn);

                        // Tapping the badge opens a modal warning dialog with a single OK button.
                        warningLayout.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                                builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
                                builder.setMessage(R.string.low_resolution_message)
                                        .setPositiveButton(R.string.TXT_OK,
                                                new android.content.DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Dismiss failures are only printed, so a dialog
                                                        // closed by other means cannot crash the OK handler.
                                                        try {
                                                            dialog.dismiss();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                builder.create().show();
                            }
                        });

                        // The badge starts hidden; setLowResWarningVisible shows it once a loaded
                        // photo is judged too small and warnings are enabled.
                        warningLayout.setVisibility(View.GONE);
                    }

                    if (null != this.item) {
                        final CartItem cartItem = this.item.getCartItem();

                        if (null != cartItem) {
                            // Remote items load their preview URL with center-crop options, while
                            // Local items load their URI with the non-cropping local options.
                            String imageUrl = cartItem.getPreview();
                            ImageOptions options = remoteDisplayOptions;
                            if (cartItem.getSource() == Source.Local) {
                                imageUrl = cartItem.getUri();
                                options = localDisplayOptions;
                            }

                            if (null == imageUrl || !imageUrl.equals(photoView.getTag())) {
                                // The image is loaded asynchronously and the tag is set early,
                                // so clear the bitmap, or the mask will be wrong
                                photoView.setImageBitmap(null);
                            }
                            // The tag is set before the asynchronous load starts, so a refresh for
                            // another photo changes it and the earlier callback sees the mismatch.
                            photoView.setTag(imageUrl);

                            // Load photo
                            loadImage(imageUrl, new ImageSize(PurpleRainApp.appFlag ? width : width,
                                    PurpleRainApp.appFlag ? height : height), options,
                                    new ImageLoadingListener2() {
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                            super.onLoadingComplete(imageUri, view, loadedImage);

                                            // The loading is asynchronous, the photo may have been changed meanwhile
                                            if (!imageUri.equals(photoView.getTag())) {
                                                return;
                                            }

                                            setLoadingVisible(false);
                                            photoView.setVisibility(View.VISIBLE);
                                            // URIs that LegacyUtils.isPNG accepts use NORMAL_MODE;
                                            // every other format uses FRAME_MODE.
                                            photoView.setCustomPhotoViewMode(LegacyUtils.isPNG(imageUri)
                                                    ? CustomPhotoView.ViewMode.NORMAL_MODE
                                                    : CustomPhotoView.ViewMode.FRAME_MODE);
                                            // setPhotoBitmap either crops a template cell for the
                                            // multi-tile workflow or hands the whole bitmap to a
                                            // PhotoEditHelper-driven mask.
                                            setPhotoBitmap(photoView, loadedImage);

                                            // Show text
                                            updateCaption();

                                            if (listener != null) {
                                                listener.onTileLoadComplete(FPTView.this);
                                            }

                                            // The resolution check uses the meta stored for the
                                            // current tile type, which setPhotoBitmap has just
                                            // cached if it was missing. A NumberFormatException
                                            // hides the badge.
                                            if (item != null && item.getCartItem() != null) {
                                                try {
                                                    PhotoEditHelper.ImageMeta meta = item.getCartItem()
                                                            .getExifMeta(Price.getInstance()
                                                                    .getCurrentTileType());
                                                    boolean isLowResolution = isResolutionTooLow(item.getCartItem(),
                                                            meta);
                                                    setLowResWarningVisible(isLowResolution);
                                                } catch (NumberFormatException e) {
                                                    setLowResWarningVisible(false);
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                setLowResWarningVisible(false);
                                            }
                                            // Restacking after the asynchronous load puts frame,
                                            // caption, badge and overlay back above the photo view
                                            // that was just updated.
                                            bringOverlaysToFront();
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                                            super.onLoadingFailed(imageUri, view, failReason);

                                            // A retry is only tried for non-Local items with a
                                            // known reason other than NETWORK_DENIED,
                                            // DECODING_ERROR or OUT_OF_MEMORY; all other failures
                                            // go straight to hiding the spinner.
                                            if (Source.Local != cartItem.getSource() && failReason != null
                                                    && failReason.getReason() != LoadFailure.FailReason.NETWORK_DENIED
                                                    && failReason.getReason() != LoadFailure.FailReason.DECODING_ERROR
                                                    && failReason.getReason() != LoadFailure.FailReason.OUT_OF_MEMORY) {
                                                // Comparing with the fallback URI limits the retry
                                                // to one attempt. If loading https-style preview P
                                                // fails, fallback F is tried, and when F fails
                                                // imageUri equals F, so no further retry starts.
                                                if (!TextUtils.isEmpty(cartItem.getUriFallBack())
                                                        && !imageUri
                                                        .equalsIgnoreCase(cartItem.getUriFallBack())) {
                                                    // The tag is moved to the fallback URI first, so the
                                                    // stale-result check in onLoadingComplete accepts
                                                    // the fallback bitmap.
                                                    photoView.setTag(cartItem.getUriFallBack());
                                                    loadImage(cartItem.getUriFallBack(),
                                                            new ImageSize(PurpleRainApp.appFlag ? width : width,
                                                                    PurpleRainApp.appFlag ? height : height),
                                                            remoteDisplayOptions, this);
                                                    // The same listener object is reused for the retry,
                                                    // so its success path and this failure logic both
                                                    // apply to the fallback load.
                                                    return;
                                                }
                                            }

                                            // Reached when no retry applies; the listener is told
                                            // the tile load completed, with no bitmap set.
                                            setLoadingVisible(false);

                                            if (listener != null) {
                                                listener.onTileLoadComplete(FPTView.this);
                                            }
                                        }

                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {
                                            super.onLoadingStarted(imageUri, view);
                                            setLoadingVisible(true);
                                            if (null != listener) {
                                                listener.onTileLoadStarted(FPTView.this);
                                            }
                                        }
                                    });
                        }
                    }
                }
            }

            if (item.isShowAddPlaceholder()) {
                updateAddImage();

                if (photoView != null) {
                    photoView.setImageBitmap(null);
                    photoView.clearFaces();
                    setLowResWarningVisible(false);
                }
            }

            // The shape frame is refreshed for every non-placeholder, non-options-URL tile, even
            // before the photo has finished loading.
            updateOverlay();
        }

        // Bring the overlays to the front
        bringOverlaysToFront();
    }

    /**
     * Tint the view's with hex color
     *
     * @param view      - the view to set to tint
     * @param hexString - the hex color to set
     */
    private void tintView(ImageView view, String hexString) {
        try {
            // SRC_ATOP keeps the shape's own alpha and paints the parsed color over its opaque
            // pixels; a color string that fails to parse leaves the shape untinted.
            view.setColorFilter(DeviceUtils.colorWithHexString(hexString), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load the item's shape into the frame view
     */
    private void updateOverlay() {
        // frameView is created and laid out even when item is null, so the inset frame slot exists
        // before any shape is known.
        if (frameView == null) {
            frameView = new ImageView(context);

            frameView.setScaleType(ScaleType.FIT_XY);

            addView(frameView, getPhotoLayoutParams());
        } else {
            safeUpdateLayout(frameView, getPhotoLayoutParams());
        }

        // With no item the frame keeps its previous image and visibility.
        if (item == null) {
            return;
        }

        String shapeUrl = item.getShapeUrl();
        // An empty shape URL hides the frame. The previous bitmap stays in the view and shows
        // again when a later item has a shape.
        if (TextUtils.isEmpty(shapeUrl)) {
            frameView.setVisibility(View.GONE);
        } else {
            frameView.setVisibility(View.VISIBLE);
            loadImage(shapeUrl, new ImageSize(width, height), displayOptions, new ImageLoadingListener2() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);

                    // The shape bitmap arrives asynchronously and is stretched over the photo
                    // area; the tint is then applied from the item read at callback time.
                    frameView.setImageBitmap(loadedImage);
                    String color = item.getShapeColor();
                    if (!TextUtils.isEmpty(color)) {
                        tintView(frameView, color);
                    }

                    // This is a second completion notice per refresh, separate from the one sent
                    // after the photo loads.
                    if (listener != null) {
                        listener.onTileLoadComplete(FPTView.this);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    super.onLoadingCancelled(imageUri, view);
                }
            });
        }
    }

    /**
     * This function use edit caption from modal and make it into a TextTouchView
     */
    private void updateCaption() {
        // Captions are drawn only when the editor's custom-text workflow is on, and only the first
        // caption is rendered.
        if (!EditorActivity.isShowCustomTextWorkflow()) {
            return;
        }

        if (item.getCaptions() == null || item.getCaptions().isEmpty()) {
            return;
        }

        PTCaption caption = item.getFirstCaption();
        if (caption == null) {
            return;
        }

        // The container is emptied rather than recreated, so captionView can be added again
        // without the parent-conflict it would hit as a child of the old container.
        if (captionContainer == null) {
            captionContainer = new FrameLayout(getContext());
        } else {
            captionContainer.removeAllViews();
        }

        // Set size
        safeUpdateLayout(captionContainer, getPhotoLayoutParams());

        // The container is not yet a child of this tile on its first use, so the safeUpdateLayout
        // call above reaches its add-view fallback and attaches it.
        if (captionView == null) {
            captionView = new TextTouchView(getContext());
        }

        // We need to adjust offset and final, since in the caption, the original offset and final are set to the whole view of PHOTO_EDIT
        // But this is TileView the original offset and final should be changed to the where the photo is displayed.
        FrameLayout.LayoutParams params = getPhotoLayoutParams();
        // The caption area is reset to the tile's photo area, from the origin to its width and
        // height (for example 813 by 810 on a 1000 pixel tile), so the caption is placed relative
        // to the displayed photo.
        caption.setArea(new RectF(0, 0, params.width, params.height));
        // We need to reset select area for PTCaption
        caption.setSelectArea(new RectF(caption.getOrigin().x, caption.getOrigin().y, caption.getOrigin().x + caption.getSize().x,
                caption.getOrigin().y + caption.getSize().y), false);

        captionView.setEditCaption(caption);
        // The slot comes from developer preferences, while line height, slot height and line
        // breaks come from the caption itself.
        captionView.setSlot(DeveloperPreferences.getPTCaptionSlot());
        captionView.setLineHeight(caption.getLineHeight());
        captionView.setSlotHeight(caption.getSlotHeight());
        captionView.setLineBreaks(caption.getLineBreaks());

        // Set size & position
        FrameLayout.LayoutParams captionParams = new FrameLayout.LayoutParams(caption.getLayoutSize().x,
                caption.getLayoutSize().y);
        // The caption view is sized and offset inside the container from the caption's own layout
        // size and margin, not from the tile size.
        captionParams.leftMargin = caption.getLayoutMargin().x;
        captionParams.topMargin = caption.getLayoutMargin().y;
        captionContainer.addView(captionView, captionParams);

        captionView.setText(caption.getText2());

        captionView.setRotation(caption.getRotation());

        // Set color
        if (!TextUtils.isEmpty(caption.getColor())) {
            // The text color changes only when the caption has a color string, so an empty value
            // keeps the view's current color.
            int color = LegacyUtils.colorWithHexString(caption.getColor());
            captionView.setTextColor(color);
        }

        // Set Style
        FontStyle fontStyle = caption.getTemplate();
        captionView.setWdFont(fontStyle);
        // A caption without a font template gets zero letter spacing; refreshText then redraws
        // with the settings applied above.
        captionView.setMyLetterSpacing(fontStyle != null ? fontStyle.getLetterSpacing() : 0f);
        captionView.refreshText();

        captionView.setBackgroundResource(R.color.transparent);

        // Called from the photo load callback, so the restack keeps the new caption above the
        // photo and below the badge and overlay.
        bringOverlaysToFront();
    }

    /**
     * Add image button
     */
    protected void updateAddImage() {
        // Nothing is shown unless the options enable the add image. An attached layout is just
        // made visible and re-laid out, switching to the blank drawable in blank mode.
        if (options.isAddImage()) {
            if (addImageLayout != null && addImageLayout.getParent() != null) {
                addImageLayout.setVisibility(View.VISIBLE);
                // The reuse path always applies the photo-area layout, even in single-row mode
                // where a new layout would get the larger placeholder layout.
                safeUpdateLayout(addImageLayout, getPhotoLayoutParams());

                if (options.isBlank()) {
                    ImageView img_add = (ImageView) addImageLayout.findViewById(R.id.add_image);
                    if (img_add != null) {
                        img_add.setScaleType(ScaleType.FIT_XY);
                        img_add.setImageResource(R.drawable.tile_blank);
                    }
                }
            } else {
                // A layout that was detached is not reused; a new one replaces the reference, and
                // the remote add image is chosen afresh.
                addImageLayout = new LinearLayout(context);
                addImageLayout.setVisibility(View.VISIBLE);

                LayoutInflater inflater = LayoutInflater.from(context);
                View addImageView = inflater.inflate(R.layout.view_addimage, null);

                ImageView img_add = (ImageView) addImageView.findViewById(R.id.add_image);

                img_add.setScaleType(ScaleType.FIT_XY);

                // Load configured add tile images
                String addtileImg = "";
                // Requires a current project; a project marked pure-add-four-tiles never gets a
                // remote add-tile image and falls through to the local drawables.
                boolean isPureAddFourTiles = TileProjectManager.getInstance().getCurrentProject().isPureAddFourTiles();
                //To support FakeAdd place holder display
                if (!isPureAddFourTiles && (options.isForceAdd() || (item != null && item.isForceShowFakeAddPlaceholder()))) {
                    // The remote image also needs either the baseline variation of
                    // et_bundle_any_15, a previous order number, or at least three filled tiles in
                    // the project.
                    if (FPABTest.isVariationBaseline("et_bundle_any_15") || !TextUtils.isEmpty(Account.getLastOrderNo())
                            || TileProjectManager.getInstance().getCurrentProject().getFilledCount() >= 3) {
                        // It is skipped when photo selection is to be skipped, or when the flow
                        // goes to style selection while the project's first item type is the GLASS
                        // tier.
                        if (!PTPreviewTilesActivity.needSkipSelectPhotos() && (!PTPreviewTilesActivity.needGotoSelectStyle()
                                || TileProjectManager.getInstance().getCurrentProject() == null || !TextUtils
                                .equals(TileProjectManager.getInstance().getCurrentProject().getFirstItemType(), Cart.CartTier.GLASS.name()))) {
                            // With the one-tile overlay shown, only the non-baseline preview A/B
                            // model running bundle_any_7 supplies the URL; otherwise Price
                            // supplies it, and both pick a zoom or regular version.
                            if (Cart.getInstance().isOneTileOverlayShown()) {
                                FPABTest.ABTestModel abtest = FPABTest.getABTestModel("preview");
                                if (abtest != null && "bundle_any_7".equals(abtest.getExperiment_name()) && !FPABTest
                                        .isVariationBaseline("preview")) {
                                    addtileImg = options.isZoom() ? abtest.getAddtileZoomUrl() : abtest.getAddtileUrl();
                                }
                            } else {
                                // The zoom flag from the options selects which add-tile URL Price
                                // returns.
                                addtileImg = Price.getInstance().getAddTileUrl(options.isZoom());
                            }
                        }
                    }
                }

                // Show local image
                if (options.isBlank()) {
                    // Blank mode wins over a configured URL, and the bundled add-tile icon is used
                    // only when neither applies.
                    img_add.setImageResource(R.drawable.tile_blank);
                } else if (!TextUtils.isEmpty(addtileImg)) {
                    // Note: use something for loading failed if need
                    loadIntoView(img_add, addtileImg);
                } else {
                    img_add.setImageResource(R.drawable.icon_addtile);
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                addImageLayout.addView(addImageView, params);

                // Single-row tiles use the placeholder params, which extend slightly past the
                // photo area on the right and bottom; standard tiles use the photo area itself.
                addImageLayout.setBackgroundResource(android.R.color.transparent);

                // Set size
                LayoutParams layoutParams = options.isSingleRow() ? getSingleRowPlaceHolderLayoutParams() : getPhotoLayoutParams();
                addView(addImageLayout, layoutParams);
            }
        }
    }

    private void loadIntoView(final ImageView imageView, String url) {
        // An empty URL does nothing, and loadImage would reject it as well.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // The bitmap is decoded at the full tile size with the cropping display options, and the
        // target view is stretched with FIT_XY.
        loadImage(url, new ImageSize(width, height), displayOptions, new ImageLoadingListener2() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                super.onLoadingStarted(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);

                // Only success changes the view; on failure or cancellation the image view keeps
                // whatever it showed before.
                imageView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                super.onLoadingCancelled(imageUri, view);
            }
        });
    }

    protected void resizeOverlay() {
        // A fresh overlay has no layout params, so the first call adds it at full tile size. Later
        // calls resize it in place, for example to a new size after rebinding.
        if (overlayView != null) {
            ViewGroup.LayoutParams lp = overlayView.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(width, height);
                addView(overlayView, lp);
            } else {
                lp.width = width;
                lp.height = height;

                safeUpdateLayout(overlayView, lp);
            }
        }
    }

    /**
     * Each bringToFront moves a child to the top, so the final order from bottom to top is photo,
     * add image, frame, caption, badge, overlay. The loading view is not restacked and ends up
     * under them.
     */
    protected void bringOverlaysToFront() {
        if (photoView != null) {
            photoView.bringToFront();
        }

        if (addImageLayout != null) {
            addImageLayout.bringToFront();
        }

        if (frameView != null) {
            frameView.bringToFront();
        }

        if (captionContainer != null) {
            captionContainer.bringToFront();
        }

        if (warningLayout != null) {
            warningLayout.bringToFront();
        }

        if (overlayView != null) {
            overlayView.bringToFront();
        }
    }

    protected void safeUpdateLayout(View view, ViewGroup.LayoutParams lp) {
        try {
            // ViewGroup.updateViewLayout throws when the view is not a child of this group. The
            // catch then detaches the view from any other parent and adds it here with the same
            // params.
            updateViewLayout(view, lp);
        } catch (Exception e) {
            // A failure of the re-add is ignored as well, so callers cannot tell whether the view
            // ended up attached.
            try {
                ViewParent parent = view.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(view);
                }
                addView(view, lp);
            } catch (Exception e2) {
                // Swallow the exception
            }
        }
    }

    /**
     * load image, used for non-photoView
     */
    protected void loadImage(String uri, ImageSize size, ImageOptions options, ImageLoadingListener listener) {
        // An empty URI only logs an error, so no listener callback fires and a spinner shown by an
        // earlier load stays as it was.
        if (TextUtils.isEmpty(uri)) {
            ScreenLog.error(TAG, "doLoadImage--->uri==null!");
            return;
        }

        // The bitmap goes into a size-only holder that is not bound to any view, so each listener
        // must place the result itself.
        ImageViewAware imageAware = new ImageViewAware(size, ViewScaleType.CROP);
        ImageLoader.getInstance().loadIntoHolder(uri, imageAware, options, size, listener);
    }

    /**
     * load photo into photoView, used for photoView only
     */
    protected void loadPhoto(String uri, ImageSize size, ImageOptions options, ImageLoadingListener listener) {
        // Ensures photoView exists and is attached before the loader targets it; the refreshView
        // success callback then only re-lays it out.
        if (photoView == null) {
            photoView = new ImageTouchView(context);
            photoView.setScaleType(ScaleType.MATRIX);

            initTouchView();

            addView(photoView, getPhotoLayoutParams());
        }

        // Cancelling first stops an earlier pending load from painting into photoView after the
        // new request is issued.
        ImageLoader.getInstance().cancelDisplay(photoView);

        photoView.clearAnimation();
        photoView.setImageDrawable(null);

        // The target size comes from photoView's current measured size, which Android reports as 0
        // by 0 before the view's first layout pass.
        ImageSize targetSize = new ImageSize(photoView.getWidth(), photoView.getHeight());

        ImageLoader.getInstance().loadIntoView(uri, photoView, targetSize, options, listener);
    }

    public void setLoadingVisible(boolean visible) {
        // The spinner covers the full tile, centered, and is created on first use even when the
        // call is hiding it.
        LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.gravity = Gravity.CENTER;

        if (loadingView == null) {
            loadingView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_holidaycard_loading, null);
            loadingView.setBackgroundResource(android.R.color.transparent);
            addView(loadingView, lp);
        } else {
            safeUpdateLayout(loadingView, lp);
        }

        if (loadingView != null) {
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);

            // Only a shown spinner is raised; bringOverlaysToFront does not include it, so a later
            // restack puts it under the other children.
            if (visible) {
                loadingView.bringToFront();
            }
        }
    }

    /**
     * Get margins of PhotoEditView
     */
    public FrameLayout.LayoutParams getPhotoLayoutParams() {
        // With options disabled the photo fills the tile. Otherwise each side is inset by a
        // fraction of the tile: standard insets are 132/2220, 122/2243, 287/2220 and 304/2243 of
        // the size.
        if (!options.isEnabled()) {
            // ignore the calculation
            FPTView.LayoutParams lp_ret = new FrameLayout.LayoutParams(width, height);
            lp_ret.leftMargin = 0;
            lp_ret.topMargin = 0;
            return lp_ret;
        } else if (options.isSingleRow()) {
            // In single row mode & Not place holder
            RectF normalizedMargins = NORMALIZED_SINGLE_ROW_MARGINS;
            FPTView.LayoutParams lp_ret = new FrameLayout.LayoutParams(
                    (int) (width * (1 - normalizedMargins.left - normalizedMargins.right)),
                    (int) (height * (1 - normalizedMargins.top - normalizedMargins.bottom)));
            lp_ret.leftMargin = (int) (width * normalizedMargins.left);
            // Two extra pixels of width and one pixel of top offset are added after truncation;
            // both branches apply the same adjustment.
            lp_ret.width += 2;
            lp_ret.topMargin = (int) (height * normalizedMargins.top) + 1;

            return lp_ret;
        } else {
            // standard display not place holder
            RectF normalizedMargins = NORMALIZED_MARGINS;

            // For a 1000 by 1000 tile: width 1000 × (1 − 0.0595 − 0.1293) = 811, plus 2 gives 813;
            // height 810; left margin 59; top margin 54 + 1 = 55. Single-row gives 824 by 813 at
            // (125, 45).
            FPTView.LayoutParams lp_ret = new FrameLayout.LayoutParams(
                    (int) (width * (1 - normalizedMargins.left - normalizedMargins.right)),
                    (int) (height * (1 - normalizedMargins.top - normalizedMargins.bottom)));
            lp_ret.leftMargin = (int) (width * normalizedMargins.left);
            lp_ret.width += 2;
            lp_ret.topMargin = (int) (height * normalizedMargins.top) + 1;

            return lp_ret;
        }
    }

    /**
     * Get margins of PhotoEditView
     */
    protected FrameLayout.LayoutParams getSingleRowPlaceHolderLayoutParams() {
        // Single-row placeholders use the single-row photo area with 0.020508248 added to both
        // size fractions. On a 1000 by 1000 tile that gives 845 by 834 instead of 824 by 813, with
        // the same margins.
        if (options.isSingleRow()) {
            // In single row mode
            RectF normalizedMargins = NORMALIZED_SINGLE_ROW_MARGINS;

            FPTView.LayoutParams lp_ret = new FrameLayout.LayoutParams(
                    (int) (width * (1 - normalizedMargins.left - normalizedMargins.right + 0.020508248f)),
                    (int) (height * (1 - normalizedMargins.top - normalizedMargins.bottom + 0.020508248f)));
            lp_ret.leftMargin = (int) (width * normalizedMargins.left);
            lp_ret.width += 2;
            lp_ret.topMargin = (int) (height * normalizedMargins.top) + 1;

            return lp_ret;
        } else {
            // standard display not place holder
            return getPhotoLayoutParams();
        }
    }

    /**
     * Get PTItem
     */
    public PTItem getFPTItem() {
        return item;
    }

    /**
     * Get PhotoView
     */
    public ImageTouchView getImageTouchView() {
        return photoView;
    }

    protected void setPhotoBitmap(final ImageTouchView touchView, Bitmap bitmap) {
        // The crop path runs only inside the multi-tile workflow with an offset in the options; it
        // shows one cell of the edited photo instead of the whole photo.
        if (PTSelectMultiActivity.enterMultiTilesWorkflow() && options.getOffset() != null) {
            FrameLayout.LayoutParams params = getPhotoLayoutParams();

            LayoutTemplate template = LayoutManager.getInstance()
                    .findTemplate(TileProjectManager.getInstance().getCurrentProject().getTemplateId());
            // Without a matching template the method returns before any bitmap is set, so the view
            // keeps its cleared image.
            if (template == null) {
                return;
            }

            int w1, h1;
            w1 = params.width;
            // The frame height follows the template's aspect: with a 813 by 810 photo area and a 3
            // by 2 template, h1 = 810 × 2 / 3 = 540.
            h1 = (int) (1.0f * params.height * template.getHeight() / template.getWidth());

            CartItem cartItem = item.getCartItem();
            // The helper is built for a frame named after the pixel size, for example "813x540",
            // with the template size, the frame size and the bitmap size.
            PhotoEditHelper helper = cartItem.createEditHelper(String.format(Locale.getDefault(), "%dx%d", w1, h1),
                    new com.alnoro.wrenda.commonlibrary.model.SizeF(template.getWidth(), template.getHeight()),
                    new com.alnoro.wrenda.commonlibrary.model.SizeF(w1, h1),
                    new PhotoEditHelper.ImageSize(bitmap.getWidth(), bitmap.getHeight()), false);

            helper.setContainerSize(new com.alnoro.wrenda.commonlibrary.model.SizeF(w1, h1));
            helper.setPadding(FPTView.generateBleeding(w1, h1));

            helper.setFromCartItem(cartItem);
            // Stored meta for the current tile type is reused. Otherwise meta is computed by face
            // detection and corner alignment, then cached on the cart item so later refreshes and
            // the resolution check find it.
            if (cartItem.getExifMeta(Price.getInstance().getCurrentTileType()) != null) {
                helper.alignToCorner();
                helper.applyRelativeMeta(cartItem.getExifMeta(Price.getInstance().getCurrentTileType()));
            } else {
                helper.resetMeta();
                helper.applyFaceDetection();
                helper.alignToCorner();

                cartItem.addExifMeta(Price.getInstance().getCurrentTileType(), helper.toRelativeMeta());
            }
            PhotoEditHelper.ImageMeta meta = helper.getMeta();

            RectF rect = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
            // The visible window in bitmap pixels is the frame size divided by zoom; at zoom 2 an
            // 813 by 540 frame covers 406.5 by 270 source pixels.
            RectF srcR = new RectF(0f, 0f, w1 / meta.zoom, h1 / meta.zoom);

            Matrix matrix = new Matrix();
            // A horizontal flip mirrors about x = 0 and then shifts back by the bitmap width, so
            // the content stays in positive coordinates; the vertical flip does the same with the
            // height.
            if (meta.flipped) {
                matrix.postScale(-1, 1);
                matrix.postTranslate(bitmap.getWidth(), 0);
            }

            if (meta.flippedV) {
                matrix.postScale(1, -1);
                matrix.postTranslate(0, bitmap.getHeight());
            }

            // meta.rotate is converted with toDegrees, so it is held in radians. The rotation
            // pivots on the origin.
            matrix.postRotate((float) Math.toDegrees(meta.rotate), 0, 0);

            // Mapping the bitmap bounds through the flip and rotate gives the rotated extent,
            // whose left or top can be negative after rotation.
            matrix.mapRect(rect);

            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            matrix.reset();

            // The zoom-scaled offset is shifted by any negative left or top of the rotated bounds,
            // and the absolute values become the window origin.
            matrix.postTranslate(rect.left < 0 ? rect.left : 0, rect.top < 0 ? rect.top : 0);

            float[] moveXY = new float[]{meta.offsetX / meta.zoom, meta.offsetY / meta.zoom};
            matrix.mapPoints(moveXY);

            RectF displayRect = new RectF(0f, 0f, rotatedBitmap.getWidth(), rotatedBitmap.getHeight());
            // Intersecting with the rotated bitmap's bounds keeps the window inside real pixels;
            // if they do not overlap, the rectangle is left unchanged.
            displayRect.intersect(new RectF(Math.abs(moveXY[0]), Math.abs(moveXY[1]), Math.abs(moveXY[0]) + srcR.width(),
                    Math.abs(moveXY[1]) + srcR.height()));

            Bitmap subBitmap = bitmap;
            try {
                // TODO need to check memory early!
                if (!srcR.isEmpty()) {
                    // A failed crop falls back to the unrotated, uncropped bitmap, so the cell is
                    // then cut from the original photo.
                    subBitmap = Bitmap.createBitmap(rotatedBitmap, (int) displayRect.left, (int) displayRect.top,
                            (int) displayRect.width(), (int) displayRect.height());
                }
            } catch (Exception e) {
                e.printStackTrace();
                subBitmap = bitmap;
            }

            // crop
            int thumbnailW = (int) (1.0f * subBitmap.getWidth() / template.getWidth());
            // Each cell is the cropped image divided by the template's width and height; a 1200 by
            // 800 crop on a 3 by 2 template gives 400 by 400 cells.
            int thumbnailH = (int) (1.0f * subBitmap.getHeight() / template.getHeight());

            // The option offset counts whole cells. Offset (1, 1) on that example starts at (400,
            // 400), and the absolute value makes negative offsets count the same way.
            int offsetX = (int) Math.abs(1.0f * subBitmap.getWidth() / template.getWidth() * options.getOffset().x);
            int offsetY = (int) Math.abs(1.0f * subBitmap.getHeight() / template.getHeight() * options.getOffset().y);
            Rect r = new Rect(0, 0, subBitmap.getWidth(), subBitmap.getHeight());
            // Clipping to the crop bounds trims a cell that runs past the edge; a cell fully
            // outside leaves an empty rectangle.
            r.intersect(offsetX, offsetY, offsetX + thumbnailW, offsetY + thumbnailH);

            Bitmap thumbnail = null;
            try {
                // An empty rectangle or a failed createBitmap leaves the thumbnail null, which
                // clears the photo view.
                if (!r.isEmpty()) {
                    thumbnail = Bitmap.createBitmap(subBitmap, r.left, r.top, r.width(), r.height());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Gray and sepia filters replace the drawable with a filtered copy of the thumbnail
            // just set; the cast expects the view to hold a BitmapDrawable.
            touchView.setImageBitmap(thumbnail);

            if (meta.filterEffect == PhotoEditHelper.ImageMeta.filterGray) {
                touchView.setImageDrawable(PhotoEditHelper.grayBitmap(touchView.getResources(),
                        (BitmapDrawable) touchView.getDrawable()));
            } else if (meta.filterEffect == PhotoEditHelper.ImageMeta.filterSepia) {
                touchView.setImageDrawable(PhotoEditHelper.sepiaBitmap(touchView.getResources(),
                        (BitmapDrawable) touchView.getDrawable()));
            }

            // The mode is chosen from the view's tag, which refreshView set to the loaded URI, and
            // FIT_XY stretches the cell over the whole photo area.
            touchView.setCustomPhotoViewMode(
                    LegacyUtils.isPNG(touchView.getTag().toString()) ? CustomPhotoView.ViewMode.NORMAL_MODE
                            : CustomPhotoView.ViewMode.FRAME_MODE);
            touchView.setScaleType(ScaleType.FIT_XY);
        } else {
            // Outside the multi-tile crop the whole bitmap is shown, and the helper later supplies
            // the mask position through the touch view.
            touchView.setImageBitmap(bitmap);

            // update photo position
            FrameLayout.LayoutParams params = getPhotoLayoutParams();

            // The helper's container, view and frame all equal the photo area, and its padding is
            // the negative inset from generateBleeding.
            PhotoEditHelper helper = new PhotoEditHelper();
            helper.setContainerSize(new com.alnoro.wrenda.commonlibrary.model.SizeF(params.width, params.height));
            helper.setPadding(FPTView.generateBleeding(params.width, params.height));
            helper.setViewSize(new com.alnoro.wrenda.commonlibrary.model.SizeF(params.width, params.height));

            helper.setFrameName(String.format(Locale.getDefault(), "%dx%d", params.width, params.height));
            helper.setBitmapSize(new PhotoEditHelper.ImageSize(bitmap.getWidth(), bitmap.getHeight()));
            CartItem cartItem = item.getCartItem();

            // Without a cart item the helper keeps its default meta; with one, the stored meta is
            // reused or computed once and cached for the current tile type.
            if (cartItem != null) {
                helper.setFromCartItem(cartItem);
                if (cartItem.getExifMeta(Price.getInstance().getCurrentTileType()) != null) {
                    helper.applyRelativeMeta(cartItem.getExifMeta(Price.getInstance().getCurrentTileType()));
                } else {
                    helper.resetMeta();
                    helper.applyFaceDetection();
                    helper.alignToCorner();

                    cartItem.addExifMeta(Price.getInstance().getCurrentTileType(), helper.toRelativeMeta());
                }
            }

            // The touch view receives the helper as its initial mask, which applies the meta and
            // its filter to the full bitmap set above.
            touchView.setInitialMaskHelper_AlwaysApplyFilter(helper);
        }
    }

    /**
     * Set low res warning visible or not
     */
    public void setLowResWarningVisible(boolean visible) {
        // Calls before the badge is created do nothing, so the first refresh of a normal item must
        // run before this has any effect.
        if (warningLayout == null) {
            return;
        }

        // When the options disable warnings the badge is forced hidden, whatever the resolution
        // check says.
        if (options.isWarningEnabled()) {
            warningLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            warningLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Check if the photo is in low-resolution
     */
    public boolean isLowResolution() {
        // Runs the same check as the post-load callback. It returns false without a cart item and
        // when meta parsing throws NumberFormatException.
        if (null != item && item.getCartItem() != null) {
            try {
                PhotoEditHelper.ImageMeta meta = item.getCartItem().getExifMeta(Price.getInstance().getCurrentTileType());
                return isResolutionTooLow(item.getCartItem(), meta);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Set photo editable or not.
     */
    public void setEditable(boolean enable) {
        this.editable = enable;
    }

    /**
     * A null item counts as not a placeholder.
     */
    public boolean isAddPlaceholderTile() {
        if (item != null) {
            return item.isShowAddPlaceholder();
        }
        return false;
    }

    /**
     * Judge whether the resolution is too low.
     */
    protected boolean isResolutionTooLow(CartItem item, final PhotoEditHelper.ImageMeta meta) {
        // Dropbox and Instagram photos and Local HEIC or HEIF URIs are never flagged. Any
        // exception is reported through AppLogger and yields false, because each assignment to
        // lowRes comes after every call that can throw.
        boolean lowRes = false;

        try {
            // For Dropbox photo, always not LowResolution.
            if (item.getSelectedPhoto().source == Source.Dropbox) {
                return false;
            }

            // For Instagram photo, always not LowResolution
            if (item.getSelectedPhoto().source == Source.Instagram) {
                return false;
            }

            // For heic photo, always not LowResolution.
            if (item.getSelectedPhoto().source == Source.Local && !TextUtils.isEmpty(item.uri)) {
                // The suffix test is case-insensitive and checks only the end of the URI, so
                // "photo.HEIC" matches but a HEIC URI with a query string does not.
                String lowerCase = item.uri.toLowerCase();
                if (lowerCase.endsWith("heic") || lowerCase.endsWith("heif")) {
                    return false;
                }
            }

            PhotoEditHelper.ImageMeta currMeta = null;
            // Explicit meta wins; otherwise the cart item's merged edit meta for the current tile
            // type is used, and missing meta means no rotation and zoom 1.
            if (meta != null) {
                currMeta = meta;
            } else {
                currMeta = item.getMergedEditMeta(Price.getInstance().getCurrentTileType());
            }

            float rotate = 0.0f;
            float zoom = 1.0f;

            if (currMeta != null) {
                rotate = currMeta.rotate;
                zoom = currMeta.zoom;
            }

            // Rotations within 0.01 of zero count as unrotated, which absorbs rounding in stored
            // angles.
            boolean rotateChanged = !(Math.abs(rotate - 0) < .01f);

            int imageWidth = item.getImageWidth();
            int imageHeight = item.getImageHeight();
            // Unknown or zero image dimensions are never flagged as low resolution.
            if (imageWidth != 0 && imageHeight != 0 && imageWidth >= 1 && imageHeight >= 1) {
                int nMinEdge = Math.min(imageWidth, imageHeight);
                int nMaxEdge = Math.max(imageWidth, imageHeight);

                double recoW = Double.valueOf(8);
                double recoH = Double.valueOf(8);

                // In the multi-tile workflow each limit is scaled by the template size, so a 2 by
                // 1 template raises the base values to 16 and 8.
                if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
                    LayoutTemplate template = LayoutManager.getInstance()
                            .findTemplate(TileProjectManager.getInstance().getCurrentProject().getTemplateId());
                    if (template != null) {
                        recoW = recoW * template.getWidth();
                        recoH = recoH * template.getHeight();
                    }
                }

                // Each limit is base × 120 × zoom. With base 8 at zoom 1.5 both are 1440, so a
                // 1200 by 900 photo is flagged because 900 < 1440; at zoom 1 the limits drop to
                // 960 and a 2000 by 1500 photo passes.
                int limit120_width = (int) (recoW * 120 * zoom);
                int limit120_height = (int) (recoH * 120 * zoom);

                // A square photo near zoom 1 is judged by its shorter edge against the width limit
                // alone. Otherwise a rotated photo compares its shorter edge with the height limit.
                // An unrotated one is flagged if either edge is under its limit.
                if (item.getImageWidth() == item.getImageHeight() && Math.abs(zoom - 1.0) < 0.01) {
                    lowRes = nMinEdge < limit120_width;
                } else {
                    if (rotateChanged) {
                        lowRes = nMinEdge < limit120_height;
                    } else {
                        if (nMinEdge < limit120_width || nMaxEdge < limit120_height) {
                            lowRes = true;
                        } else {
                            lowRes = false;
                        }
                    }
                }
            } else {
                lowRes = false;
            }
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }

        return lowRes;
    }

    public static RectF getMargins(int width, int height) {
        // Uses the current project's preview mode, not this view's options, and needs a current
        // project. It scales the normalized margins by the size: standard 1000 by 1000 gives about
        // (59.5, 54.4, 129.3, 135.5).
        if (TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow) {
            return new RectF(NORMALIZED_SINGLE_ROW_MARGINS.left * width, NORMALIZED_SINGLE_ROW_MARGINS.top * height,
                    NORMALIZED_SINGLE_ROW_MARGINS.right * width,
                    NORMALIZED_SINGLE_ROW_MARGINS.bottom * height);
        } else {
            return new RectF(NORMALIZED_MARGINS.left * width, NORMALIZED_MARGINS.top * height,
                    NORMALIZED_MARGINS.right * width, NORMALIZED_MARGINS.bottom * height);
        }
    }

    public static RectF getMarginsByView(int width, int height) {
        if (TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow) {
            // Each term reduces to margin × size / remainder: left is 279 × width / 1827, so a
            // width of 822 gives about 125.5, and top is 100 × height / 1825.
            return new RectF(NORMALIZED_SINGLE_ROW_MARGINS.left / SINGLE_ROW_WIDTH_REMAINDER * width * 2220,
                    NORMALIZED_SINGLE_ROW_MARGINS.top / SINGLE_ROW_HEIGHT_REMAINDER * height * 2243,
                    NORMALIZED_SINGLE_ROW_MARGINS.right / SINGLE_ROW_WIDTH_REMAINDER * width * 2220,
                    NORMALIZED_SINGLE_ROW_MARGINS.bottom / SINGLE_ROW_HEIGHT_REMAINDER * height * 2243);
        } else {
            // Reduces to 132 × width / 1801 and 122 × height / 1815 for left and top, with 287 and
            // 304 for right and bottom; a width of 811 gives a left of about 59.4.
            return new RectF(NORMALIZED_MARGINS.left / 1801 * width * 2220,
                    NORMALIZED_MARGINS.top / 1815 * height * 2243,
                    NORMALIZED_MARGINS.right / 1801 * width * 2220,
                    NORMALIZED_MARGINS.bottom / 1815 * height * 2243);
        }
    }

    public static RectF generateBleeding(float width, float height) {
        RectF rect = null;
        // Returns equal negative insets on all four sides as a fixed fraction of the size: about
        // 0.01478 for UK regions and 0.01079 otherwise, so a width of 811 gives −11.99 or −8.75
        // pixels.
        if (RegionHelper.isUK()) {
            rect = new RectF(width * -0.11810994f / 7.99213f, height * -0.11810994f / 7.99213f,
                    width * -0.11810994f / 7.99213f,
                    height * -0.11810994f / 7.99213f);
        } else {
            rect = new RectF(width * -0.0861249f / 7.984f, height * -0.0861249f / 7.984f,
                    width * -0.0861249f / 7.984f,
                    height * -0.0861249f / 7.984f);
        }
        return rect;
    }
}
