/*
 * Builds the preview pages of an upsell product screen and the shared helpers that its subclasses
 * use to place a cart photo inside a product template. onCreate reads the current product type and
 * size key from the UpsellManager singleton and derives pixel margins, image-loading options and a
 * decode size; it must run before any page is instantiated, because the page code reads all of
 * them. UpsellPagerAdapter creates one SelectSizeItemHolder per page. Each holder waits for its
 * container's first layout, then either hands the page to the subclass's layoutUpsellItem or loads
 * the photo and fits it with layoutFramePhoto or layoutEaselPhoto, which turn template and size
 * data into view sizes and a PhotoEditHelper matrix. Picking a photo adds it to the Cart and makes
 * it the selected item, and the low-resolution warning is recomputed from the size ID whenever the
 * photo or its edits change.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SelectPhotoHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.SizeCatalog.SizeDescription;
import com.alnoro.jallator.faces.PhotoFaceSaver;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.UploadManager;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView.ViewMode;
import com.alnoro.jallator.workflow.pages.selectsize.EaselTemplate;
import com.alnoro.jallator.workflow.pages.upsell.UpsellProductRegistry.UpsellProduct;
import com.alnoro.jallator.workflow.pages.upsell.UpsellProductRegistry.UpsellProductType;
import com.alnoro.jallator.workflow.pages.upsell.tileset.TileSetFragment;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker.SelectItemResult;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker.SelectMode;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.LoadFailure;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply templateInfo and previewImage, which the frame path reads. The page views are
 * positioned by the layout helpers in pixels taken from measured container sizes, so the helpers
 * only give useful results once the containers have been laid out.
 */
public abstract class UpsellBaseFragment extends FBYBaseFragment {
    /**
     * Holds the host activity, cast in onAttach; a host that does not implement
     * UpsellManager.UpsellListener fails with ClassCastException when the fragment attaches.
     */
    protected UpsellManager.UpsellListener listener;
    protected View contentView;
    protected UpsellProductRegistry.UpsellProduct templateInfo;
    protected UpsellProductRegistry.UpsellProductType upsellType;
    protected ViewPager viewPager;
    protected PagerAdapter pagerAdapter;
    /**
     * Static, so one value is shared by every instance. It is first read when the class loads and
     * is overwritten in each onCreate, so the most recently created fragment's size ID is the one
     * all pages and layout helpers see.
     */
    protected static String cartKey = UpsellManager.getInstance().getProductSizeId();
    /**
     * Set in onCreate in pixels; the layout helpers subtract it twice per axis, once for each
     * side, before fitting a template.
     */
    protected int edgeMargin; // Margin around the template
    protected int borderWidth; // Border thickness around the template
    protected LinearLayout[] selectSizeLayouts;
    /**
     * Built once in onCreate, so it is null until then; every bitmap load in this class passes it
     * to the shared ImageLoader.
     */
    protected ImageOptions displayOptions;
    protected ImageView previewImage;
    /**
     * A square of the screen width in pixels, used as the decode size for every photo load here.
     */
    protected ImageSize targetSize;
    protected final boolean allowed = true;

    /**
     * Called by a page holder after its first layout, for every product type except FRAME; the
     * last argument is that page's position in the pager.
     */
    public abstract void layoutUpsellItem(
            ViewGroup parentView, UpsellTemplate template, int edgeMargin, int borderWidth, int ignoreIndex);

    public abstract boolean supportsMultiSelect();

    protected List<CartItem> getCartItems() {
        return cartItems;
    }

    // Preset template dimensions and their ratios
    protected final float portraitWidthSmall = 429;
    protected final float portraitHeightSmall = 564;
    protected final float landscapeWidthSmall = 339;
    protected final float landscapeHeightSmall = 476;
    /**
     * 339 / 429, about 0.790.
     */
    protected final float smallRatio = landscapeWidthSmall / portraitWidthSmall;
    /**
     * 476 / 564, about 0.844.
     */
    protected final float largeRatio = landscapeHeightSmall / portraitHeightSmall;
    protected final float portraitHeightLarge = 564;
    protected final float portraitWidthLarge = 429;
    protected final float landscapeHeightLarge = 476;
    protected final float landscapeWidthLarge = 339;
    /**
     * Same inputs as largeRatio, so also 476 / 564, about 0.844.
     */
    protected final float largeRatioAlt = landscapeHeightLarge / portraitHeightLarge;
    /**
     * Same inputs as smallRatio, so also 339 / 429, about 0.790.
     */
    protected final float smallRatioAlt = landscapeWidthLarge / portraitWidthLarge;
    /**
     * The shared loader singleton; loads started here complete asynchronously through listener
     * callbacks.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Changed through setSelectedIndex, which clamps it to the end of cartItems.
     */
    protected int selectedIndex = 0;
    protected List<CartItem> cartItems = new ArrayList<>();
    /**
     * Captured from UpsellManager when the fragment is constructed and refreshed at the start of
     * loadCurrentItemImage. The page holder reads it to pick a square, landscape or portrait
     * template, and the touch-view change listener reads it for the resolution check.
     */
    protected CartItem currentItem = UpsellManager.getInstance().getSelectedCartItem();
    protected boolean initialized = false;
    /**
     * Filled from the fragment arguments in onCreate; it stays false when no arguments are given.
     */
    protected boolean fromMyDeals = false;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The Context passed here is the host activity, so the cast ties the fragment to hosts
        // that implement the listener interface.
        this.listener = (UpsellManager.UpsellListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the manager has no product, getType() on null throws; the exception is printed
            // and caught, so upsellType keeps its previous value (null on a new fragment) and
            // cartKey keeps the value it had before.
            this.upsellType = UpsellManager.getInstance().getUpsellProduct().getType();
            cartKey = UpsellManager.getInstance().getProductSizeId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Arguments are optional; without them fromMyDeals stays false.
        Bundle arg = getArguments();
        if (arg != null) {
            this.fromMyDeals = arg.getBoolean("INTENT_PARAM_FROM_MYDEALS", false);
        }

        // Calculate edge margin
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // This switch uses the manager's getUpsellProductType(), a separate enum from upsellType.
        // When it returns null no case runs and edgeMargin keeps its int default of 0.
        if (UpsellManager.getInstance().getUpsellProductType() != null) {
            switch (UpsellManager.getInstance().getUpsellProductType()) {
                // 32 dp converted by density; at density 2.0 this gives 64 px.
                case UPSELL_FRAME_5x7:
                    this.edgeMargin = (int)(32 * displayMetrics.density);
                    break;
                case UPSELL_T_SHIRT:
                case UPSELL_WALL_FRAME:
                case UPSELL_POSTER: {
                    // 10 dp only on devices that DeviceUtils reports as PHONE_1x2, and 0 on any
                    // other device type.
                    int margin = LegacyUtils.dipToPixels(
                            DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2 ? 10
                                    : 0);
                    this.edgeMargin = margin;
                } break;
                default:
                    // Multiplying 0 by the density always gives 0, so these types get no margin on
                    // any screen.
                    this.edgeMargin = (int)(0 * displayMetrics.density);
                    break;
            }
        }
        // One dp of border, truncated to int: density 3.0 gives 3 px and density 1.5 gives 1 px.
        this.borderWidth = (int)(1 * displayMetrics.density);

        // Caches on disk but not in memory, and decodes to RGB_565, which uses 2 bytes per pixel
        // instead of 4 and has no alpha channel.
        ImageOptions.Builder optionsBuilder =
                new ImageOptions.Builder().setEmptyImage(R.drawable.ic_empty).setErrorImage(R.drawable.ic_error)
                        .setCacheOnDisk(true).setCacheInMemory(false).setCenterCrop(false).setPreview(true)
                        .setBitmapConfig(Bitmap.Config.RGB_565).setDisplayer(new BitmapDisplayer());
        // Power-of-two sampling divides the source size by 2, 4, 8 and so on while decoding, so
        // the decoded bitmap can be larger than targetSize.
        optionsBuilder.setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2);

        this.displayOptions = optionsBuilder.build();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Both sides use the screen width: a 1080-pixel-wide screen gives a 1080 × 1080 target
        // whatever the screen height.
        this.targetSize = new ImageSize(metrics.widthPixels, metrics.widthPixels);

        getCartItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected void initBannerTopMargin(UpsellProductRegistry.UpsellItem banner, ImageView bannerView) {
        LegacyUtils.initBannerTopMargin(banner, bannerView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds the views of one pager page and the photo path to load for it. The path is the cart
     * photo for FRAME pages and an empty string for every other type, because only the FRAME
     * branch loads a path.
     */
    class SelectSizeItemHolder {
        ViewGroup container;
        ViewGroup selectSizeBox;
        ProgressBar loadingBar;
        ViewGroup editDeleteLayout;
        String imagePath;

        public SelectSizeItemHolder(String path) {
            this.imagePath = path;
        }

        /**
         * Inflates the page once per holder, marks it with its position and registers a one-shot
         * layout listener, because the layout helpers need measured sizes. The container is
         * returned even if wiring fails; in that case the exception is only printed.
         */
        public View inflateItem(LayoutInflater inflater, ViewGroup parent, final int position) {
            if (this.container == null) {
                this.container = (ViewGroup)inflater.inflate(R.layout.item_selectsize_image, parent, false);
            }
            // Position 2 gives the tag "select_size_image_container2", so each page container can
            // be found by tag.
            this.container.setTag("select_size_image_container" + position);
            this.selectSizeBox = (ViewGroup)this.container.findViewById(R.id.select_size_box);
            this.loadingBar = (ProgressBar)this.container.findViewById(R.id.loading);
            this.editDeleteLayout = (ViewGroup)this.container.findViewById(R.id.editDeleteLayout);
            try {
                this.editDeleteLayout.setVisibility(View.INVISIBLE);
                // Runs after the container is measured; getMeasuredWidth and getMeasuredHeight in
                // the layout helpers would return 0 before that.
                this.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The holder's container can be null by the time the callback runs, in
                        // which case nothing is laid out.
                        if (container == null) {
                            return;
                        }
                        // removeOnGlobalLayoutListener exists only from Jelly Bean; older releases
                        // use the earlier method name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        try {
                            // Shadows the static field with the value it has when layout runs,
                            // after onCreate has refreshed it; the load callback below captures
                            // this copy.
                            String cartKey = UpsellBaseFragment.cartKey;
                            // The first switch prepares templates for every type listed except
                            // FRAME, which is laid out later after its photo has loaded. Types not
                            // listed do nothing here.
                            switch (upsellType) {
                                case FRAME:
                                    break;
                                case WALLFRAME:
                                case PLATE:
                                case TSHIRT:
                                case PILLOW:
                                case ACRYLIC:
                                case ORNAMENT:
                                case TILESET:
                                case PUZZLE:
                                case GROCERY:
                                case EASEL:
                                case CANVAS_SHIP:
                                case POSTER:
                                case TOTE: {
                                    UpsellTemplate template;
                                    // The size description follows the current item's shape:
                                    // square gives "1*1", landscape gives "2*1" with width 2 and
                                    // height 1, and anything else gives "1*2". With no current
                                    // item, null is passed.
                                    template = UpsellTemplate.createUpsellTemplate(null,
                                            currentItem != null
                                                    ? currentItem.isSquare()
                                                            ? SizeCatalog.createSizeDescription("1*1", 1, 1, 1, 1, 1, 105)
                                                            : currentItem.isLandscape()
                                                                    ? SizeCatalog.createSizeDescription("2*1", 2, 2, 1, 2.0f, 1.0f, 105)
                                                                    : SizeCatalog.createSizeDescription("1*2", 2, 1, 2, 1.0f, 2.0f, 105)
                                                    : null,
                                            UpsellManager.getInstance().getUpsellProduct().getType());
                                    // The subclass draws the product into this container; the
                                    // easel background is hidden afterwards, since only easel
                                    // layouts show it.
                                    layoutUpsellItem(container, template, edgeMargin, borderWidth, position);
                                    container.findViewById(R.id.select_size_easel_bg).setVisibility(View.GONE);
                                    // With a template loaded, the box background becomes fully
                                    // transparent (alpha 0). Except for TSHIRT, the two background
                                    // images are raised to the top of the box. PLATE pages hide
                                    // the tshirt background but keep its layout space.
                                    if (templateInfo != null) {
                                        selectSizeBox.setBackgroundColor(0x00000000);
                                        if (upsellType != UpsellProductRegistry.UpsellProductType.TSHIRT) {
                                            selectSizeBox.bringChildToFront(container.findViewById(R.id.select_size_tshirt_bg));
                                            selectSizeBox.bringChildToFront(container.findViewById(R.id.select_size_add_photo_bg));
                                        }
                                        container.findViewById(R.id.select_size_tshirt_bg).setVisibility(
                                                upsellType == UpsellProductRegistry.UpsellProductType.PLATE
                                                        ? View.INVISIBLE
                                                        : View.VISIBLE);

                                        DeviceUtils.setImageResource(PurpleRainApp.getLastInstance(),
                                                (ImageView)container.findViewById(R.id.select_size_add_photo_bg),
                                                R.drawable.pcu_add_photo_plate);
                                    }
                                    break;
                                }
                            }
                            // Only FRAME pages with a non-null path load a photo here; other types
                            // rely entirely on layoutUpsellItem.
                            switch (upsellType) {
                                case FRAME: {
                                    if (imagePath != null) {
                                        imageLoader.loadBitmap(imagePath, targetSize, displayOptions,
                                                new ImageLoadingListener2() {
                                                    @Override
                                                    public void onLoadingStarted(String imageUri, View view) {
                                                        // Shows the spinner and hides the box until the load
                                                        // finishes or fails.
                                                        SelectSizeItemHolder.this.loadingBar.setVisibility(View.VISIBLE);
                                                        SelectSizeItemHolder.this.selectSizeBox.setVisibility(View.INVISIBLE);
                                                    }

                                                    @Override
                                                    public void onLoadingFailed(String imageUri, View view,
                                                            LoadFailure failReason) {
                                                        // On failure the box is shown again without a photo,
                                                        // so the page does not stay stuck on the spinner.
                                                        loadingBar.setVisibility(View.GONE);
                                                        selectSizeBox.setVisibility(View.VISIBLE);
                                                    }

                                                    @Override
                                                    public void onLoadingComplete(final String imageUri, View view,
                                                            final Bitmap loaddedBitmap) {
                                                        // Copies the holder's container into a local
                                                        // variable and checks it and the box for null before
                                                        // use.
                                                        final ViewGroup container = SelectSizeItemHolder.this.container;
                                                        if (container != null && selectSizeBox != null) {
                                                            try {
                                                                // cartItems may be shorter than the pager; pages
                                                                // past its end keep the empty box. Exceptions inside
                                                                // are logged; the spinner is hidden and the box shown.
                                                                if (position < cartItems.size()) {
                                                                    final CartItem item = cartItems.get(position);
                                                                    // A new photo view is created for each load. The
                                                                    // layout helpers remove the first CustomPhotoView
                                                                    // they find in the frame before adding this one, so
                                                                    // repeated loads do not stack photos.
                                                                    CustomPhotoView photoView = new CustomPhotoView(getActivity());
                                                                    photoView.setId(R.id.select_size_box_image);
                                                                    photoView.setScaleType(ImageView.ScaleType.MATRIX);
                                                                    photoView.setImageBitmap(loaddedBitmap);
                                                                    // The size comes from the class-wide key at the time
                                                                    // the load completes.
                                                                    SizeDescription size =
                                                                            SizeCatalog.sharedController().findSize(UpsellBaseFragment.cartKey);
                                                                    photoView.setSizeDescription(size);
                                                                    PhotoEditHelper.ImageMeta exifMeta =
                                                                            item.getExifMeta(cartKey);
                                                                    // Stored frame thickness in the item's EXIF meta
                                                                    // decides whether the view draws a frame and which
                                                                    // background the box gets.
                                                                    if (exifMeta != null && exifMeta.hasFrameThickness()) {
                                                                        photoView.drawFrame = true;
                                                                        selectSizeBox.setBackgroundColor(PhotoEditHelper.noFilter);
                                                                    } else {
                                                                        photoView.drawFrame = false;
                                                                        selectSizeBox.setBackgroundColor(0xFFA7A7AA);
                                                                    }

                                                                    if (upsellType == UpsellProductType.EASEL) {
                                                                        EaselTemplate easelTemplate =
                                                                                EaselTemplate.createEaselTemplate(loaddedBitmap, size);
                                                                        layoutEaselPhoto(container, photoView, easelTemplate, item,
                                                                                loaddedBitmap, cartKey, edgeMargin, borderWidth);
                                                                        loadingBar.setVisibility(View.GONE);
                                                                        selectSizeBox.setVisibility(View.VISIBLE);
                                                                        selectSizeBox.setBackgroundColor(0x00000000);
                                                                        container.findViewById(R.id.select_size_easel_bg)
                                                                                .setVisibility(View.VISIBLE);
                                                                        photoView
                                                                                .setCustomPhotoViewMode(ViewMode.EASEL_MODE);
                                                                    } else {
                                                                        // Uses the canvas template when the manager's
                                                                        // current product is CANVAS_SHIP, and the photo
                                                                        // frame template otherwise.
                                                                        UpsellTemplate frameTemplate =
                                                                                UpsellManager.getInstance().getUpsellProduct().getType() == UpsellProductType.CANVAS_SHIP
                                                                                        ? UpsellTemplate.createCanvasFrameTemplate(
                                                                                                loaddedBitmap, size)
                                                                                        : UpsellTemplate.createPhotoFrameTemplate(
                                                                                                loaddedBitmap, size);
                                                                        layoutFramePhoto(container, photoView, frameTemplate, item,
                                                                                loaddedBitmap, cartKey, edgeMargin, borderWidth);

                                                                        // Applies the same drawFrame colour rule again after
                                                                        // the layout helper has run.
                                                                        if (photoView.drawFrame == true) {
                                                                            selectSizeBox.setBackgroundColor(PhotoEditHelper.noFilter);
                                                                        } else
                                                                            selectSizeBox.setBackgroundColor(0xFFA7A7AA);
                                                                        photoView
                                                                                .setCustomPhotoViewMode(ViewMode.FRAME_MODE);
                                                                        container.findViewById(R.id.select_size_easel_bg)
                                                                                .setVisibility(View.GONE);

                                                                        // With a template present, the box is made
                                                                        // transparent and the frame overlay that
                                                                        // layoutFramePhoto fills is shown.
                                                                        if (templateInfo != null) {
                                                                            selectSizeBox.setBackgroundColor(0x00000000);
                                                                            container.findViewById(R.id.select_size_photo_frame)
                                                                                    .setVisibility(View.VISIBLE);
                                                                        }
                                                                        // previewImage is a view provided by the subclass;
                                                                        // it is made visible once a frame page has laid out
                                                                        // its photo.
                                                                        if (previewImage.getVisibility() != View.VISIBLE) {
                                                                            previewImage.setVisibility(View.VISIBLE);
                                                                        }
                                                                    }

                                                                    // Checks against the edits stored on the item,
                                                                    // because no mask helper exists on this page.
                                                                    boolean isTooSmall = isPhotoTooSmall(cartKey, item);
                                                                    ViewGroup warningLayout =
                                                                            (ViewGroup)selectSizeBox.findViewById(
                                                                                    R.id.lowresolution_warning_Layout_overlay);
                                                                    // The warning overlay is optional in the layout;
                                                                    // when present it is shown only if the photo is too
                                                                    // small for the size.
                                                                    if (warningLayout != null) {
                                                                        View tempButton = warningLayout
                                                                                .findViewById(R.id.warningButton_overlay);
                                                                        tempButton.setBackground(ContextCompat.getDrawable(
                                                                                getActivity(), R.drawable.btn_low_resolution_warn_d));
                                                                        warningLayout.setVisibility(
                                                                                isTooSmall ? View.VISIBLE : View.INVISIBLE);
                                                                    }
                                                                }
                                                            } catch (Exception e) {
                                                                // Any failure during layout hides the spinner and
                                                                // shows the box. On success the spinner is instead
                                                                // hidden by the frame banner callbacks in
                                                                // layoutFramePhoto.
                                                                e.printStackTrace();
                                                                loadingBar.setVisibility(View.GONE);
                                                                selectSizeBox.setVisibility(View.VISIBLE);
                                                            }
                                                        }
                                                    }
                                                });
                                    }
                                } break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // If the layout has no warning button, this throws and the outer catch prints it;
                // the layout listener is already registered by then.
                this.container.findViewById(R.id.warningButton_overlay).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows an informational dialog whose only button closes it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        String titleString = getActivity().getResources().getString(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
                        String bodyString = getActivity().getResources().getString(R.string.low_resolution_message);
                        builder.setTitle(titleString).setMessage(bodyString).setPositiveButton(R.string.TXT_OK,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return this.container;
        }
    }

    /**
     * Supplies holder-built pages to the ViewPager; each page object is the inflated view itself.
     */
    public class UpsellPagerAdapter extends PagerAdapter {
        private List<String> imagePaths;
        private LayoutInflater inflater;
        private View currentView;

        public UpsellPagerAdapter(List<String> imagePaths) {
            this.imagePaths = imagePaths;
            // Inflating from the application context means pages get the application theme, not
            // the activity theme.
            this.inflater = LayoutInflater.from(PurpleRainApp.getLastInstance().getApplicationContext());
            if (Build.VERSION.SDK_INT < 11) {
            }
        }

        @Override
        public int getCount() {
            // Single-photo product types show one page and PILLOW shows two. Any other type, such
            // as FRAME, gets one page per image path, or none when the list is null.
            if (upsellType == UpsellProductType.TSHIRT || upsellType == UpsellProductType.PLATE
                    || upsellType == UpsellProductType.WALLFRAME || upsellType == UpsellProductType.CANVAS_SHIP
                    || upsellType == UpsellProductType.EASEL || upsellType == UpsellProductType.POSTER
                    || upsellType == UpsellProductType.ACRYLIC || upsellType == UpsellProductType.ORNAMENT
                    || upsellType == UpsellProductType.PUZZLE || upsellType == UpsellProductType.GROCERY
                    || upsellType == UpsellProductType.TILESET || upsellType == UpsellProductType.TOTE) {
                return 1;
            } else if (upsellType == UpsellProductType.PILLOW) {
                return 2;
            }
            return this.imagePaths != null ? this.imagePaths.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FRAME pages take the path at their position. Other types get an empty path, so their
            // holders skip the photo load and leave drawing to layoutUpsellItem.
            SelectSizeItemHolder holder = null;
            switch (upsellType) {
                case FRAME:
                    holder = position >= 0 && position < this.imagePaths.size()
                            ? new SelectSizeItemHolder(this.imagePaths.get(position))
                            : null;
                    break;
                default:
                    holder = new SelectSizeItemHolder("");
                    break;
            }
            View newView = holder.inflateItem(this.inflater, container, position);
            // Index 0 places the new page behind views already in the pager.
            container.addView(newView, 0);
            return newView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The holder is not kept, so a page the pager recreates is inflated again from the
            // layout.
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the view itself, so the comparison is identity of that view.
            return view.equals(object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Returning null means the pager keeps no adapter state across recreation, and
         * restoreState ignores whatever it receives.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Remembers the view the pager reports as the current page.
            this.currentView = (View)object;
        }
    }

    @Override
    protected void release() {
        // Drops the adapter reference and empties the bitmap cache.
        this.pagerAdapter = null;
        clearBitmapCache();
    }

    /**
     * Returns false when there is no product or product type. A TileSetFragment accepts only
     * TILESET, and any other subclass accepts any non-null type.
     */
    protected boolean isCurrentTypeValid() {
        if (UpsellManager.getInstance().getUpsellProduct() != null
                && UpsellManager.getInstance().getUpsellProduct().getType() != null) {
            if (this instanceof TileSetFragment) {
                return (UpsellManager.getInstance().getUpsellProduct().getType() == UpsellProductType.TILESET);
            }
            return true;
        }
        return false;
    }

    /**
     * Clamps an index past the end to the last item: with 3 items, a request for 5 gives 2, and an
     * empty list gives 0. Negative values pass through unchanged. If the list is null, the
     * exception sets the index to 0.
     */
    protected void setSelectedIndex(int selectedIndex) {
        try {
            if (selectedIndex >= this.cartItems.size()) {
                this.selectedIndex = Math.max(this.cartItems.size() - 1, 0);
            } else {
                this.selectedIndex = selectedIndex;
            }
        } catch (Exception ex) {
            this.selectedIndex = 0;
        }
    }

    /**
     * Fits an easel template into the measured container, sizes the box, places the photo at the
     * template's frame rectangle, and applies the item's stored edits through a PhotoEditHelper
     * matrix. It returns early on any null input, and every exception is printed.
     */
    protected void layoutEaselPhoto(ViewGroup container, CustomPhotoView selectBoxImage,
            EaselTemplate easelTemplate, CartItem item, Bitmap image, String cartKey, int edgeMargin,
            int borderWidth) {
        if (container == null || selectBoxImage == null || image == null || cartKey == null)
            return;
        try {
            ViewGroup selectSizeBox = (ViewGroup)container.findViewById(R.id.select_size_box);
            ViewGroup selectSizeBoxFrame = (ViewGroup)selectSizeBox.findViewById(R.id.temp_bg_frame);

            // Usable area inside margins and borders: a measured width of 1080 with margin 0 and
            // border 3 gives 1074.
            int parentWidth = container.getMeasuredWidth() - edgeMargin * 2 - borderWidth * 2;
            int parentHeight = container.getMeasuredHeight() - edgeMargin * 2 - borderWidth * 2;
            float frameWidth = easelTemplate.frameWidth;
            float frameHeight = easelTemplate.frameHeight;

            // Swap frame width & height to match the background orientation
            if (easelTemplate.backgroundImage.getWidth() > easelTemplate.backgroundImage.getHeight()
                    && frameWidth < frameHeight
                    || easelTemplate.backgroundImage.getWidth() < easelTemplate.backgroundImage.getHeight()
                            && frameWidth > frameHeight) {
                float temp = frameWidth;
                frameWidth = frameHeight;
                frameHeight = temp;
            }

            float fittedFrameWidth, fittedFrameHeight;
            // Compares aspect ratios by cross-multiplying. A 400 × 600 frame in a 1000 × 1200 area
            // gives 480000 < 600000, so it fits the height: 1200 tall and 400 × 1200 / 600 = 800
            // wide.
            if (frameWidth * parentHeight > frameHeight * parentWidth) {
                fittedFrameHeight = frameHeight * parentWidth / frameWidth;
                fittedFrameWidth = parentWidth;
            } else {
                fittedFrameHeight = parentHeight;
                fittedFrameWidth = frameWidth * parentHeight / frameHeight;
            }

            // remove any previous view
            int count = selectSizeBoxFrame.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = selectSizeBoxFrame.getChildAt(i);
                if (v.getClass().equals(CustomPhotoView.class)) {
                    selectSizeBoxFrame.removeView(v);
                    break;
                }
            }

            // Set select size box's frame size
            FrameLayout.LayoutParams selectSizeBoxFrameLayoutParams =
                    (FrameLayout.LayoutParams)selectSizeBox.getLayoutParams();
            // The box is the fitted frame plus one border on each side, truncated to whole pixels.
            selectSizeBoxFrameLayoutParams.width = (int)(fittedFrameWidth + borderWidth * 2);
            selectSizeBoxFrameLayoutParams.height = (int)(fittedFrameHeight + borderWidth * 2);
            selectSizeBox.setLayoutParams(selectSizeBoxFrameLayoutParams);

            // The scale from template units to pixels, taken against the template's original
            // frameWidth even when width and height were swapped above; 800 / 400 gives 2.
            float scaleRatio = fittedFrameWidth / easelTemplate.frameWidth;

            // The template's frame rectangle scaled into pixels: with ratio 2, a rectangle
            // starting at left 20 gets leftMargin 40.
            FrameLayout.LayoutParams selectSizeLayoutParams =
                    new FrameLayout.LayoutParams((int)(easelTemplate.frameRect.width() * scaleRatio),
                            (int)(easelTemplate.frameRect.height() * scaleRatio));
            selectSizeLayoutParams.leftMargin = (int)(easelTemplate.frameRect.left * scaleRatio);
            selectSizeLayoutParams.topMargin = (int)(easelTemplate.frameRect.top * scaleRatio);
            selectSizeLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            // Put the photo at the lowest layer
            selectSizeBoxFrame.addView(selectBoxImage, 0, selectSizeLayoutParams);
            selectBoxImage.setLayoutParams(selectSizeLayoutParams);
            // Set the easel background image
            ImageView background = (ImageView)container.findViewById(R.id.select_size_easel_bg);
            // The easel image stays behind the photo view in the container.
            background.setImageBitmap(easelTemplate.backgroundImage);

            // First get the image target size
            SizeDescription sizeInfo = SizeCatalog.sharedController().findSize(cartKey);
            float targetWidth = sizeInfo.width;
            float targetHeight = sizeInfo.height;

            float finalWidth = parentWidth;
            float finalHeight = parentHeight;
            // A near-square photo with a portrait size keeps the full width and sets height =
            // width × tw / th. A 5 × 7 target at width 1074 gives about 767.1.
            if (PhotoEditHelper.isAlmostSquareBitmap(image) && targetWidth < targetHeight) {
                finalHeight = finalWidth * targetWidth / targetHeight;
            } else {
                // swap target width & height if necessary
                if (image.getWidth() > image.getHeight() && targetWidth < targetHeight
                        || image.getWidth() < image.getHeight() && targetWidth > targetHeight) {
                    float temp = targetHeight;
                    targetHeight = targetWidth;
                    targetWidth = temp;
                }
                // scale width & height to fit
                if (finalWidth * targetHeight > finalHeight * targetWidth)
                    finalWidth = finalHeight * targetWidth / targetHeight;
                else
                    finalHeight = finalWidth * targetHeight / targetWidth;
                // swap back target width & height
                float temp = targetHeight;
                targetHeight = targetWidth;
                targetWidth = temp;
            }

            PhotoEditHelper imageTouchHelper = new PhotoEditHelper();
            // The helper gets the fitted box and the target passed as (height, width): for a 5 × 7
            // size after the swap back, SizeF(7, 5).
            imageTouchHelper.setContainerSize(new SizeF(finalWidth, finalHeight));
            imageTouchHelper.setPadding(new RectF(0, 0, 0, 0));
            imageTouchHelper.setViewSize(new SizeF(targetHeight, targetWidth));
            imageTouchHelper.setFrameName(sizeInfo.name);
            imageTouchHelper.setBitmapSize(new PhotoEditHelper.ImageSize(image.getWidth(), image.getHeight()));
            // The item's imported image size, in its own pixels, not the decoded bitmap's size.
            imageTouchHelper.setFrameSize(new SizeF(item.getImageWidth(), item.getImageHeight()));
            imageTouchHelper.setFromCartItem(item);

            // Reads the class-wide key explicitly instead of the parameter of the same name; the
            // holder passes that key, read at layout time.
            PhotoEditHelper.ImageMeta relativeChanges = item.getMergedEditMeta(UpsellBaseFragment.cartKey);
            // Without stored edits the helper starts from its default placement; with edits it
            // applies them as relative changes and then snaps to a corner.
            if (relativeChanges == null) {
                imageTouchHelper.resetMeta();
            } else {
                imageTouchHelper.applyRelativeMeta(relativeChanges);
                imageTouchHelper.alignToCorner();
            }
            // Writes the helper's placement back into the shared cart item under the manager's
            // product type name, so every layout updates the item.
            item.setEditInfoFromHelper(UpsellManager.getInstance().getUpsellProductType().toString(), imageTouchHelper);
            // Second, apply resize grid by finalWidth & finalHeight

            PhotoEditHelper.ImageMeta meta = imageTouchHelper.getMeta();
            Matrix matrix = imageTouchHelper.buildMatrix(meta);
            // Template insets converted into pixels with the same ratio as the frame rectangle.
            float[] dstMargins = new float[easelTemplate.frameInsets.length];
            for (int i = 0; i < easelTemplate.frameInsets.length; i++) {
                dstMargins[i] = easelTemplate.frameInsets[i] * scaleRatio;
            }
            // Inset proportional to the box: width 1074 with targetHeight 7 gives 0.25 × 1074 / 2
            // / 7, about 19.2 px on each side of the source rectangle.
            float borderMargin = 0.25f * finalWidth / 2 / targetHeight;
            selectBoxImage.setSizeDescription(sizeInfo);
            selectBoxImage.setSrcRect(
                    new RectF(0 + borderMargin, 0 + borderMargin, finalWidth - borderMargin, finalHeight - borderMargin));
            selectBoxImage.setDstMargins(dstMargins);
            selectBoxImage.setImageMatrix(matrix);

            // Swaps in a grey or sepia copy of the drawable. The cast requires the view's drawable
            // to be a BitmapDrawable; any other kind throws and is printed.
            if (meta.filterEffect == PhotoEditHelper.ImageMeta.filterGray) {
                // change image to gray
                selectBoxImage.setImageDrawable(
                        PhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable)selectBoxImage.getDrawable()));
            } else if (meta.filterEffect == PhotoEditHelper.ImageMeta.filterSepia) {
                // change image to sepia
                selectBoxImage.setImageDrawable(
                        PhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable)selectBoxImage.getDrawable()));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as layoutEaselPhoto with three differences: a landscape template is fitted by
     * height, the frame overlay is loaded asynchronously and reveals the box when it arrives, and
     * only photo frames inset the source rectangle. It returns early on null input and prints
     * every exception.
     */
    protected void layoutFramePhoto(ViewGroup container, CustomPhotoView selectBoxImage,
            UpsellTemplate template, CartItem item, Bitmap loaddedBitmap, String cartKey, int edgeMargin,
            int borderWidth) {
        if (container == null || selectBoxImage == null || loaddedBitmap == null || cartKey == null)
            return;
        try {
            ViewGroup selectSizeBox = (ViewGroup)container.findViewById(R.id.select_size_box);
            ProgressBar loadingBar = (ProgressBar)container.findViewById(R.id.loading);
            FrameLayout selectSizeBoxFrame = (FrameLayout)selectSizeBox.findViewById(R.id.temp_bg_frame);

            int parentWidth = container.getMeasuredWidth() - edgeMargin * 2 - borderWidth * 2;
            int parentHeight = container.getMeasuredHeight() - edgeMargin * 2 - borderWidth * 2;
            float frameWidth = template.frameWidth;
            float frameHeight = template.frameHeight;
            float fittedFrameWidth, fittedFrameHeight;

            // A template wider than tall is sized by the container height: a 600 × 400 frame with
            // parentHeight 1200 gives 1200 wide and 800 tall. Other templates use the
            // cross-multiplied fit.
            if (frameWidth > frameHeight) {
                fittedFrameWidth = parentHeight;
                fittedFrameHeight = frameHeight * parentHeight / frameWidth;
            } else if (frameWidth * parentHeight > frameHeight * parentWidth) {
                fittedFrameHeight = frameHeight * parentWidth / frameWidth;
                fittedFrameWidth = parentWidth;
            } else {
                fittedFrameHeight = parentHeight;
                fittedFrameWidth = frameWidth * parentHeight / frameHeight;
            }

            // Removes the first earlier photo view so the new one replaces it.
            int count = selectSizeBoxFrame.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = selectSizeBoxFrame.getChildAt(i);
                if (v.getClass().equals(CustomPhotoView.class)) {
                    selectSizeBoxFrame.removeView(v);
                    break;
                }
            }

            // Resize parent to the fitting width & height
            FrameLayout.LayoutParams selectSizeBoxFrameLayoutParams =
                    (FrameLayout.LayoutParams)selectSizeBox.getLayoutParams();
            selectSizeBoxFrameLayoutParams.width = (int)(fittedFrameWidth + borderWidth * 2);
            selectSizeBoxFrameLayoutParams.height = (int)(fittedFrameHeight + borderWidth * 2);
            selectSizeBox.setLayoutParams(selectSizeBoxFrameLayoutParams);

            float scaleRatio = fittedFrameWidth / template.frameWidth;
            // The overlay image that the banner loads below fill.
            final ImageView frameView = (ImageView)container.findViewById(R.id.select_size_photo_frame);
            // Landscape bitmaps load the template's landscape image and all others, square
            // included, load its background image. Photo frames and other templates each request
            // their own decode sizes.
            if (template.isPhotoFrame) {
                if (loaddedBitmap.getWidth() > loaddedBitmap.getHeight()) {
                    BannerLoader.getInstance().loadBannerSized(templateInfo.getLandscape(),
                            new ImageSize(1500, 1168), frameView, -1, new BannerLoader.BannerListener() {
                                @Override
                                public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                                    if (bitmap != null) {
                                        // Runs after this method returns. The box is revealed and
                                        // the spinner hidden only when a bitmap arrives; a null
                                        // bitmap leaves the spinner showing.
                                        selectSizeBox.setVisibility(View.VISIBLE);
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                }
                            });

                } else {
                    BannerLoader.getInstance().loadBannerSized(templateInfo.getBackground(),
                            new ImageSize(1351, 1454), frameView, -1, new BannerLoader.BannerListener() {
                                @Override
                                public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                                    if (bitmap != null) {
                                        selectSizeBox.setVisibility(View.VISIBLE);
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                }

            } else {
                if (loaddedBitmap.getWidth() > loaddedBitmap.getHeight()) {
                    BannerLoader.getInstance().loadBannerSized(templateInfo.getLandscape(), new ImageSize(750, 560),
                            frameView, -1, new BannerLoader.BannerListener() {
                                @Override
                                public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                                    if (bitmap != null) {
                                        selectSizeBox.setVisibility(View.VISIBLE);
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                }
                            });


                } else {
                    BannerLoader.getInstance().loadBannerSized(templateInfo.getBackground(), new ImageSize(750, 500),
                            frameView, -1, new BannerLoader.BannerListener() {
                                @Override
                                public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                                    if (bitmap != null) {
                                        selectSizeBox.setVisibility(View.VISIBLE);
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                }
            }


            // Places the photo under the overlay at the scaled frame rectangle, exactly as the
            // easel layout does.
            FrameLayout.LayoutParams selectSizeLayoutParams =
                    new FrameLayout.LayoutParams((int)(template.frameRect.width() * scaleRatio),
                            (int)(template.frameRect.height() * scaleRatio));
            selectSizeLayoutParams.leftMargin = (int)(template.frameRect.left * scaleRatio);
            selectSizeLayoutParams.topMargin = (int)(template.frameRect.top * scaleRatio);
            selectSizeLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            selectSizeBoxFrame.addView(selectBoxImage, 0, selectSizeLayoutParams);

            SizeDescription sizeInfo = SizeCatalog.sharedController().findSize(cartKey);
            float targetWidth = sizeInfo.width;
            float targetHeight = sizeInfo.height;
            float finalWidth;
            float finalHeight;

            // A near-square photo with a portrait size takes the full width and a proportional
            // height.
            if (PhotoEditHelper.isAlmostSquareBitmap(loaddedBitmap) && targetWidth < targetHeight) {
                finalWidth = parentWidth;
                finalHeight = finalWidth * targetWidth / targetHeight;
            } else {
                // swap target width & height if necessary
                if (loaddedBitmap.getWidth() > loaddedBitmap.getHeight() && targetWidth < targetHeight
                        || loaddedBitmap.getWidth() < loaddedBitmap.getHeight() && targetWidth > targetHeight) {
                    float temp = targetHeight;
                    targetHeight = targetWidth;
                    targetWidth = temp;
                }
                // scale width & height to fit
                if (targetWidth > targetHeight) {
                    finalWidth = parentHeight;
                    finalHeight = finalWidth * targetHeight / targetWidth;
                } else {
                    finalHeight = parentHeight;
                    finalWidth = parentWidth;
                    if (finalWidth * targetHeight > finalHeight * targetWidth)
                        finalWidth = finalHeight * targetWidth / targetHeight;
                    else
                        finalHeight = finalWidth * targetHeight / targetWidth;
                }

                // swap back target width & height
                float temp = targetHeight;
                targetHeight = targetWidth;
                targetWidth = temp;
            }

            // Same helper setup as the easel path, except that no frame size is set from the item.
            PhotoEditHelper imageTouchHelper = new PhotoEditHelper();
            imageTouchHelper.setContainerSize(new SizeF(finalWidth, finalHeight));
            imageTouchHelper.setPadding(new RectF(0, 0, 0, 0));
            imageTouchHelper.setViewSize(new SizeF(targetHeight, targetWidth));
            imageTouchHelper.setFrameName(sizeInfo.name);
            imageTouchHelper.setBitmapSize(new PhotoEditHelper.ImageSize(loaddedBitmap.getWidth(), loaddedBitmap.getHeight()));
            imageTouchHelper.setFromCartItem(item);
            PhotoEditHelper.ImageMeta relativeChanges = item.getMergedEditMeta(UpsellBaseFragment.cartKey);
            if (relativeChanges == null) {
                imageTouchHelper.resetMeta();
            } else {
                imageTouchHelper.applyRelativeMeta(relativeChanges);
                imageTouchHelper.alignToCorner();
            }
            item.setEditInfoFromHelper(UpsellManager.getInstance().getUpsellProductType().toString(), imageTouchHelper);

            PhotoEditHelper.ImageMeta meta = imageTouchHelper.getMeta();
            Matrix matrix = imageTouchHelper.buildMatrix(meta);
            float[] dstMargins = new float[template.frameInsets.length];
            for (int i = 0; i < template.frameInsets.length; i++) {
                dstMargins[i] = template.frameInsets[i] * scaleRatio;
            }

            // Non-photo-frame templates use the whole fitted box as the source rectangle; photo
            // frames inset it as in the easel path.
            float borderMargin = 0;
            if (template.isPhotoFrame) {
                borderMargin = 0.25f * finalWidth / 2 / targetHeight;
            }
            selectBoxImage.setSizeDescription(sizeInfo);
            selectBoxImage.setSrcRect(
                    new RectF(0 + borderMargin, 0 + borderMargin, finalWidth - borderMargin, finalHeight - borderMargin));
            selectBoxImage.setDstMargins(dstMargins);
            selectBoxImage.setImageMatrix(matrix);

            if (meta.filterEffect == PhotoEditHelper.ImageMeta.filterGray) {
                selectBoxImage.setImageDrawable(
                        PhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable)selectBoxImage.getDrawable()));
            } else if (meta.filterEffect == PhotoEditHelper.ImageMeta.filterSepia) {
                selectBoxImage.setImageDrawable(
                        PhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable)selectBoxImage.getDrawable()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the photo picker, and its callback turns the chosen photo into the selected cart item.
     * The TSHIRT check sets one picker flag; the other flags are fixed.
     */
    protected void launchPhotoPicker(Activity activity, SelectMode mode, final ViewGroup container, final ImageTouchView imageTouchView,
            final ViewGroup.LayoutParams imageParams) {

        PhotoPicker.show(activity, mode, null, false,
                UpsellManager.getInstance().getUpsellProduct().getType() == UpsellProductType.TSHIRT, true,
                new PhotoPicker.PhotoPickerCallback() {
            @Override
            public void onActivityClosed(Activity activity) {
            }

            @Override
            public void onSelectionFinished(Context context) {

            }

            @Override
            public SelectItemResult getSelectResult(Photo photo) {
                // An empty size string is always accepted. Otherwise the size is parsed as a long
                // and rejected above 52,428,800 (50 × 1024 × 1024) with a dialog result carrying
                // title and info hints. A non-numeric value throws NumberFormatException.
                if (!TextUtils.isEmpty(photo.size)) {
                    long photoSize = Long.valueOf(photo.size);
                    if (photoSize > 50 * (1024 * 1024)) {
                        SelectItemResult result = SelectItemResult.CANNOT_SELECT_DIALOG;
                        String info = RegionHelper.getString(R.string.TXT_FILE_TOO_LARGE_INFO);
                        result.setHints(RegionHelper.getString(R.string.TXT_FILE_TOO_LARGE_TITLE), info);
                        return result;
                    }
                }
                return SelectItemResult.CAN_SELECT;
            }

            @Override
            public void onPhotoSelected(String albumId, Photo photo, Album album, WDFaceResult wdFaceResults) {
                // Local photos use their path as the preview path as well. Remote photos use their
                // low-resolution path, and only the final branch passes a fallback path. Every
                // added item is marked upsell-only and becomes the manager's selected item.
                CartItem item = null;
                if (photo.from == Source.Local) {
                    item = Cart.getInstance().addPhotoItemByTime(photo.path, null, photo.path, photo, false);
                    item.setJustForUpsell(true);
                    UpsellManager.getInstance().setSelectedCartItem(item);
                } else {
                    if (photo.from == Source.JallaTor) {
                        item = Cart.getInstance().addJallaTorPhotoItemByTime(photo.path, null, photo.lowResPath, photo, false);
                    } else if (photo.from == Source.Dropbox) {
                        item = Cart.getInstance().addPhotoItemByTime(photo.path, null, photo.lowResPath, photo, false);
                    } else {
                        item = Cart.getInstance().addPhotoItemByTime(photo.path, photo.pathFallBack, photo.lowResPath, photo, false);
                    }
                    // Remote items also record the album ID, name and photo ID, and start
                    // uploading right after they are added.
                    item.setRemoteId(albumId);
                    item.setTag(photo.name);
                    item.setPhotoId(photo.id, true);
                    item.setJustForUpsell(true);
                    String itemId = item.getItemId();
                    UploadManager.sharedController().startUpload(itemId);
                    UpsellManager.getInstance().setSelectedCartItem(item);
                }
                // Face results are saved for the photo and attached to the selected item, which
                // was set just above to the newly added item.
                if (wdFaceResults != null) {
                    PhotoFaceSaver.getsInstance().saveFaces(wdFaceResults, photo);
                    CartItem cartItem = UpsellManager.getInstance().getSelectedCartItem();
                    cartItem.setFaceResult(wdFaceResults);
                }

            }

            @Override
            public void onPhotoDeselected(Photo photo) {

            }

            @Override
            public void onSelectionChanged() {
            }

            @Override
            public String getSelectCountText(SelectMode selectMode, int selectCount) {
                return "";
            }

            @Override
            public void onConfirmRequested(Fragment selectPhotoFragment) {
                // The cast requires the picker to pass a SelectPhotoMainFragment.
                SelectPhotoHelper.ProcessingNextOperation((SelectPhotoMainFragment)selectPhotoFragment);
            }

            @Override
            public SelectItemResult getConfirmResult() {
                return SelectItemResult.CAN_SELECT;
            }

            @Override
            public void onSourceOpened(Activity activity, Source source) {
                // Only JallaTor sources open the login flow; other sources get no response here.
                if (source == Source.JallaTor) {
                    Account.LaunchLoginViewWithinFlowEvent(activity, source);
                }
            }

            @Override
            public ArrayList<String> getInitialSelection() {
                // No photos are preselected when the picker opens.
                return null;
            }

            @Override
            public boolean isSelectionLocked() {
                // Selection is locked whenever the multi-tile workflow reports that it is active.
                return PTSelectMultiActivity.enterMultiTilesWorkflow();
            }
        });

    }

    /**
     * Refreshes currentItem from the manager first. If the touch view's tag already equals that
     * item's ID, the view is only re-enabled; otherwise the preview bitmap is loaded and the page
     * is rebuilt around it. currentItem must not be null here.
     */
    protected void loadCurrentItemImage(final ViewGroup container, final ImageTouchView imageTouchView, final ProgressBar loadingProgressBar,
            final ViewGroup.LayoutParams imageParams, final boolean initialSetup) {
        currentItem = UpsellManager.getInstance().getSelectedCartItem();
        if (imageTouchView.getTag() != null
                && imageTouchView.getTag().equals(currentItem.getItemId())) {
            imageTouchView.setEnabled(true);
        } else {
            imageLoader.loadBitmap(currentItem.getPreview(), targetSize, displayOptions, new ImageLoadingListener2() {

                @Override
                public void onLoadingComplete(String url, View v, Bitmap loaddedBitmap) {
                    // When the load completes, the photo background is shown, the add-photo prompt
                    // is hidden and the spinner is dismissed.
                    View tshirtBgView = container.findViewById(R.id.select_size_tshirt_bg);
                    tshirtBgView.setVisibility(View.VISIBLE);
                    View addPhotoBgView = container.findViewById(R.id.select_size_add_photo_bg);
                    addPhotoBgView.setVisibility(View.GONE);

                    loadingProgressBar.setVisibility(View.GONE);

                    // The cast requires the touch view's parent to be a LinearLayout, which the
                    // parent cast below also requires.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageTouchView.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    imageTouchView.setImageBitmap(loaddedBitmap);
                    imageTouchView.setVisibility(View.VISIBLE);
                    imageTouchView.setLayoutParams(layoutParams);

                    // The subclass receives the first product in the manager's product list
                    // together with the loaded bitmap.
                    UpsellProduct upsellProd = UpsellManager.getInstance().getUpsellProduct().getProducts().get(0);
                    onTemplateImageLoaded(upsellProd, loaddedBitmap, container, imageParams, imageTouchView, initialSetup);

                    // PNG previews use normal mode and all other images use frame mode, decided
                    // from the URL.
                    imageTouchView
                            .setCustomPhotoViewMode(LegacyUtils.isPNG(url) ? ViewMode.NORMAL_MODE : ViewMode.FRAME_MODE);

                    LinearLayout parentLayout = (LinearLayout)imageTouchView.getParent();
                    parentLayout.setBackgroundColor(0x00000000);
                    parentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                    View textView = parentLayout.findViewById(R.id.txt_add_image);
                    textView.setVisibility(View.GONE);

                    // Without a mask helper the meta stays null, so the resolution check falls
                    // back to the item's stored edits.
                    PhotoEditHelper.ImageMeta relativeImageMeta = null;
                    if (imageTouchView.getMaskHelper() != null) {
                        relativeImageMeta = imageTouchView.getMaskHelper().toRelativeMeta();
                    }

                    // The size ID has the form "<w>x<h>", with an optional prefix.
                    boolean isTooSmall = isPhotoTooSmallWithMeta(
                            UpsellManager.getInstance().getUpsellProduct().getSizeId(), currentItem, relativeImageMeta);
                    ViewGroup warningLayout = (ViewGroup)container.findViewById(R.id.lowresolution_warning_Layout_overlay);
                    if (warningLayout != null) {
                        View tempButton = warningLayout.findViewById(R.id.warningButton_overlay);
                        tempButton.setBackground(
                                ContextCompat.getDrawable(getActivity(), R.drawable.btn_low_resolution_warn_d));
                        warningLayout.setVisibility(isTooSmall ? View.VISIBLE : View.INVISIBLE);
                        // Brought to the front so the warning draws above the photo.
                        warningLayout.bringToFront();
                    }
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // If same item, then ignore image re-setup
                    if (imageTouchView.getTag() != null
                            && imageTouchView.getTag().equals(currentItem.getItemId())) {
                        imageTouchView.setEnabled(true);
                    } else {
                        // For a new item, the old image is hidden and the spinner shown while
                        // loading.
                        imageTouchView.setVisibility(View.GONE);
                        loadingProgressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, LoadFailure failure) {
                    // On failure the image stays hidden and the spinner stays visible.
                    imageTouchView.setVisibility(View.GONE);
                    loadingProgressBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    protected boolean isPhotoTooSmall(String sizeId, CartItem item) {
        // Uses the item's stored edits for the given size.
        return isPhotoTooSmallWithMeta(sizeId, item, null);
    }

    /**
     * Reports whether the item's imported pixels fall short of the size ID's dimensions times 120,
     * scaled by zoom. The Dropbox source, an empty size ID, zero or negative image dimensions, and
     * any exception (logged through AppLogger) all give false.
     */
    protected boolean isPhotoTooSmallWithMeta(String sizeId, CartItem item,
            PhotoEditHelper.ImageMeta imageMetaRelative) {
        try {
            if (item.getSelectedPhoto().source == Source.Dropbox) {
                return false;
            }
            if (sizeId.isEmpty()) {
                return false;
            }

            boolean rotated = false;
            float zoomRatio = 1f;
            PhotoEditHelper.ImageMeta relativeChanges = null;

            // If a param is passed, use it. Otherwise get it from the item
            if (imageMetaRelative != null) {
                relativeChanges = imageMetaRelative;
            } else {
                relativeChanges = item.getMergedEditMeta(sizeId);
            }

            // A rotation more than 0.01 away from zero counts as rotated, and the zoom comes from
            // the same edits; with no edits, zoom stays 1 and rotated stays false.
            if (relativeChanges != null) {
                rotated =
                        Math.abs(relativeChanges.rotate - 0.f) < 0.01f ? false : true;
                zoomRatio = relativeChanges.zoom;
            }
            int importedWidth = item.getImageWidth();
            int importedHeight = item.getImageHeight();
            if (importedWidth == 0 || importedHeight == 0) {
                return false;
            }
            // Catches negative dimensions, which the zero check above lets through.
            if (importedWidth < 1 || importedHeight < 1) {
                return false;
            }
            // The shorter image side is compared with the size's first number and the longer side
            // with its second.
            int width = Math.min(importedWidth, importedHeight);
            int height = Math.max(importedWidth, importedHeight);
            // Drops everything up to the first underscore, so "prefix_8x10" becomes "8x10".
            if (sizeId.contains("_")) {
                sizeId = sizeId.substring(sizeId.indexOf("_") + 1);
            }
            // Parse through size ID

            double part1 = Double.valueOf(sizeId.substring(0, sizeId.indexOf("x")));
            double part2 = Double.valueOf(sizeId.substring(sizeId.indexOf("x") + 1, sizeId.length()));
            int threshHoldWidth = 120;

            // For 8x10 at zoom 1 this gives 960 × 1200; at zoom 1.5 it gives 1440 × 1800.
            int portraitWidth = (int)(part1 * threshHoldWidth * zoomRatio);
            int portraitHeight = (int)(part2 * threshHoldWidth * zoomRatio);

            // A square image at zoom near 1 is checked only on its shorter side: 1000 × 1000
            // against 8x10 compares 1000 < 960, which is false, so it is not too small.
            if (item.getImageWidth() == item.getImageHeight() && Math.abs(zoomRatio - 1.0) < 0.01) {
                return (width < portraitWidth);
            } else {
                // A rotated image is checked only as shorter side against portraitHeight.
                // Otherwise either side falling short counts: 3000 × 2000 against 8x10 at zoom 1
                // compares 2000 < 960 and 3000 < 1200, both false, so it is not too small.
                return rotated ? (width < portraitHeight) : (width < portraitWidth || height < portraitHeight);
            }

        } catch (Exception ex) {
            AppLogger.sendExceptionToGA(ex);
        }
        return false;
    }

    /**
     * Called from loadCurrentItemImage's completion with the first product and the loaded bitmap,
     * after the touch view is shown and before its view mode is set.
     */
    public abstract void onTemplateImageLoaded(UpsellProduct template, Bitmap bm, ViewGroup container,
            android.view.ViewGroup.LayoutParams param, final ImageTouchView imageTouchView, boolean initialSetup);

    /**
     * Makes the touch view editable with the given helper as its starting placement. A tap opens
     * the single-choice picker, and every move or zoom recomputes the low-resolution warning from
     * the view's current mask helper.
     */
    public void bindImageTouchView(final ImageTouchView imageTouchView, PhotoEditHelper imageTouchHelper,
            final ViewGroup container, final ViewGroup.LayoutParams imageParams) {
        imageTouchView.setScaleType(ImageView.ScaleType.MATRIX);
        imageTouchView.setEnabled(true);
        imageTouchView.setInitialMaskHelper(imageTouchHelper);
        imageTouchView.attachTouchListener();

        imageTouchView.setGestureEnabled(true);

        // ===== Handle click events
        imageTouchView.setImageOnClickListener(new ImageTouchView.OnImageClickListener() {
            @Override
            public void onImageClick(View v) {
                // launch photopicker
                launchPhotoPicker(getActivity(), SelectMode.MODE_SINGLECHOICE, container, imageTouchView,
                        imageParams);
            }
        });


        // ===== Handle visual/location events
        imageTouchView.setImageChangeListener(new ImageTouchView.OnImageChangeListener() {
            @Override
            public void imageChanged(View v) {
                // Uses the live edits from the view's mask helper, not the edits stored on
                // currentItem.
                boolean isTooSmall = isPhotoTooSmallWithMeta(
                        UpsellManager.getInstance().getUpsellProduct().getSizeId(), currentItem,
                        ((ImageTouchView)v).getMaskHelper().toRelativeMeta());
                ViewGroup warningLayout = (ViewGroup)container.findViewById(R.id.lowresolution_warning_Layout_overlay);
                if (warningLayout != null) {
                    View tempButton = warningLayout.findViewById(R.id.warningButton_overlay);
                    tempButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_low_resolution_warn_d));
                    warningLayout.setVisibility(isTooSmall ? View.VISIBLE : View.INVISIBLE);
                    warningLayout.bringToFront();
                }
            }
        });
    }


    protected LruCache<String, Bitmap> bitmapCache = null;

    /**
     * Evicts every entry and drops the cache; calling it again while the field is null does
     * nothing.
     */
    public void clearBitmapCache() {
        if (bitmapCache != null) {
            bitmapCache.evictAll();
            bitmapCache = null;
        }
    }
}
