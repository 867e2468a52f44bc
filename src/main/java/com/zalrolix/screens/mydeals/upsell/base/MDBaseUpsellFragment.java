/*
 * Shared base for the upsell product screens. It sets per-product padding and image-loading
 * options in onCreate, lets the user pick photos and loads them into product previews, and
 * captures rendered views as bitmaps. Photo choice runs through PhotoPicker with one of four
 * callback variants; each turns the chosen Photo into an MDCart item, starts an upload for
 * non-local sources, copies face data, and then hands the item to a slot, a crop view or a product
 * template once the picker finishes. Three of the variants pass the item through
 * MyDealsUpsellManager: addPhotoToCart stores it as the current cart item, and
 * applyTemplateToLayout and loadCropImage read it back, so a pick must come before those calls.
 * Subclasses supply layoutSizeTemplate and applyUpsellBitmap, which the page holders and
 * image-load callbacks call after layout or loading, while isImageLowResolution decides whether
 * the low-resolution warning shows.
 */
package com.zalrolix.screens.mydeals.upsell.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.StringUtils;
import com.zalrolix.DealsManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.ImageViewAware;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.imageloader.ViewScaleType;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.MDBaseFragment;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import android.view.TouchDelegate;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.product.CanvasFragment;
import com.zalrolix.screens.mydeals.upsell.product.EaselFragment;
import com.zalrolix.screens.mydeals.upsell.product.GiftBoxFragment;
import com.zalrolix.screens.mydeals.upsell.product.GroceryFragment;
import com.zalrolix.screens.mydeals.upsell.product.MagnetFragment;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BaseDesignBlanketFragment;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItem;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItemManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketSlot;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.McBlanketTemplateCache;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemStore;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.BaseDesignDeluxeFragment;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeManager;
import com.zalrolix.screens.mydeals.upsell.product.OrnamentFragment;
import com.zalrolix.screens.mydeals.upsell.product.PhotoFrameFragment;
import com.zalrolix.screens.mydeals.upsell.product.PlateFragment;
import com.zalrolix.screens.mydeals.upsell.product.PosterFragment;
import com.zalrolix.screens.mydeals.upsell.product.PuzzleFragment;
import com.zalrolix.screens.mydeals.upsell.product.TShirtFragment;
import com.zalrolix.screens.mydeals.upsell.product.TileFragment;
import com.zalrolix.screens.mydeals.upsell.product.ToteFragment;
import com.zalrolix.screens.mydeals.upsell.product.WallFrameFragment;
import com.zalrolix.screens.mydeals.upsell.product.WoodenHeartFragment;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.CaptionLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.CaptionRect;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.DynamicProductDesign;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.slot.DynamicSlot;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItemManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalPhoto;
import com.zalrolix.screens.mydeals.upsell.product.journal.view.JournalView;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaptionManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskPhoto;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.McMaskView;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItem;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugPhoto;
import com.zalrolix.screens.mydeals.upsell.product.mug.view.MugView;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItem;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItemManager;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundlePhoto;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.page.PhotoBundleFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItemManager;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowPhoto;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowView;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketItem;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.page.PopSocketFragment;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketSlot;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketTemplateManager;
import com.zalrolix.screens.upload.UploadController;
import com.zalrolix.screens.upload.UploadPoller;
import com.zalrolix.cutout.SlazzerWorkflow;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.zalrolix.views.MyTextView;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Base fragment used for product upsell fragments.
 */
public abstract class MDBaseUpsellFragment extends MDBaseFragment {

    /**
     * Static, so every instance and both pager adapters share one value. It is read once when the
     * class loads and is overwritten with the current upsell id in each onCreate, so the fragment
     * created last decides it.
     */
    public static String defaultCachePrefix = MyDealsUpsellManager.getInstance().getCurrentUpsellId();
    protected View rootView;
    /**
     * Never assigned in this class. When a subclass sets it, the global-layout step in
     * PhotoPageHolder makes the frame transparent and restyles the front and back product images.
     */
    protected UpsellProductFactory.ProductConfig sizeTemplate;
    protected ViewPager viewPager;
    protected PagerAdapter pagerAdapter;
    protected ProductType productType;
    /**
     * Set in onAttach by casting the host context; it stays null until the fragment is attached.
     */
    protected MyDealsUpsellManager.UpsellCallback listener;
    /**
     * Created lazily by showProgressDialog and reused after that; dismissProgressDialog sets it
     * back to null only when the dialog was showing.
     */
    private ProgressDialog progressDialog;
    /**
     * The last Photo handed to any picker callback. The PHOTOBUNDLE branch of
     * applyTemplateToLayout reads its width and height, so a photo must have been picked before
     * that branch runs.
     */
    private Photo selectedPhoto;

    protected final boolean touchEnabled = true;
    protected final float widthA = 429;
    protected final float heightA = 564;
    protected final float widthB = 339;
    protected final float heightB = 476;
    protected final float ratioA = 0.7902098f;
    protected final float ratioB = 0.8439716f;

    protected final float heightC = 564;
    protected final float widthC = 429;
    protected final float heightD = 476;
    protected final float widthD = 339;
    protected final float ratioC = 0.8439716f;
    protected final float ratioD = 0.7902098f;
    /**
     * Padding in pixels passed to layoutSizeTemplate, chosen per product type in onCreate. It
     * stays 0 when the manager reports no product type.
     */
    protected int photoPadding;
    /**
     * One density-independent pixel converted to pixels in onCreate, also passed to
     * layoutSizeTemplate by both page holders.
     */
    protected int borderWidth;
    protected ImageView imageView;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Index of the page shown in viewPager. updateNavButtons compares it with the size of
     * cartItems, and setCurrentIndex clamps it to that list.
     */
    protected int currentIndex = 0;
    /**
     * Starts empty and is handed out as the same instance by getCartItems, so the navigation
     * methods see whatever a subclass adds to it.
     */
    protected List<MDCart.MDCartItem> cartItems = new ArrayList<>();
    /**
     * Captured when the fragment object is constructed, then replaced by loadSlotImage,
     * loadCropImage and applyTemplateToLayout. The page holders read it to choose a square, wide
     * or tall template, and the low-resolution checks use it.
     */
    public MDCart.MDCartItem selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
    /**
     * Built in onCreate and shared by both image-loading methods.
     */
    ImageOptions imageOptions;
    /**
     * A square whose sides equal the screen width in pixels, built in onCreate and passed to
     * ImageViewAware by both image-loading methods.
     */
    ImageSize imageSize;
    /**
     * Set from the INTENT_PARAM_FROM_MYDEALS argument in onCreate; false when the bundle or the
     * argument is absent.
     */
    protected boolean fromMyDeals = false;
    protected LinearLayout[] pageLayouts;
    /**
     * Null here; releaseBitmapCacheInternal evicts and drops it when a subclass has created one.
     */
    protected LruCache<String, Bitmap> bitmapCache = null;
    /**
     * Holds each edited view's previous state between the hide and restore passes of
     * toggleEditTextBorders. Both capture methods clear it at the start, so one capture must
     * finish its restore before another begins.
     */
    private HashMap<View, Boolean> viewStateMap = new HashMap<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement UpsellCallback, or this cast throws ClassCastException
        // during attach.
        listener = (MyDealsUpsellManager.UpsellCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there is no current upsell, getType throws here; the exception is printed,
        // productType stays null and the cache prefix keeps its earlier value.
        try {
            productType = MyDealsUpsellManager.getInstance().getCurrentUpsell().getType();
            defaultCachePrefix = MyDealsUpsellManager.getInstance().getCurrentUpsellId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing argument bundle leaves fromMyDeals false.
        Bundle arguments = getArguments();
        if (arguments != null) {
            fromMyDeals = arguments.getBoolean("INTENT_PARAM_FROM_MYDEALS", false);
        }
        // Screen density from these metrics converts the dp values below to pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // FRAME gets 32 dp; TSHIRT, WALLFRAME and POSTER get 10 dp only on PHONE_1x2 devices and 0
        // otherwise; every other type gets 0. At density 2.0 the FRAME padding is 64 pixels.
        if (MyDealsUpsellManager.getInstance().getProductType() != null) {
            switch (MyDealsUpsellManager.getInstance().getProductType()) {
                case FRAME:
                    photoPadding = (int) (metrics.density * 32);
                    break;
                case TSHIRT:
                case WALLFRAME:
                case POSTER:
                    photoPadding = DeviceUtils.dipToPixels(getContext(),
                            DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PHONE_1x2 ? 10 : 0);
                    break;
                default:
                    photoPadding = (int) (metrics.density * 0);
                    break;
            }
        }
        // The int cast truncates: density 3.0 gives 3 pixels, density 1.5 gives 1.
        borderWidth = (int) (metrics.density * 1);
        // A loading drawable shows while a request runs and an empty drawable after an error; the
        // view is reset before each load, nothing is cached in memory or on disk, and bitmaps use
        // RGB_565, which has no alpha channel and two bytes per pixel.
        ImageOptions.Builder builder = new ImageOptions.Builder()
                .setEmptyImage(R.drawable.upsell_image_loading)
                .setErrorImage(R.drawable.upsell_image_empty)
                .resetViewBeforeLoading(true)
                .setCacheInMemory(false)
                .setCacheOnDisk(false)
                .setBitmapConfig(Bitmap.Config.RGB_565)
                .setDisplayer(new BitmapDisplayer());
        builder.setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        imageOptions = builder.build();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Width is used for both sides, so on a 1080 × 2340 screen the target is 1080 × 1080.
        imageSize = new ImageSize(displayMetrics.widthPixels, displayMetrics.widthPixels);
        // Called for its effect only; a subclass override runs at this point, after productType,
        // the padding and the image options are set.
        getCartItems();
    }

    /**
     * Checks that an upsell is loaded. If not, finishes the activity and returns to the main launcher.
     *
     * @return True if there is a current upsell.
     */
    protected boolean checkCurrentUpsell() {
        boolean hasUpsell = MyDealsUpsellManager.getInstance().getCurrentUpsell() != null;
        if (!hasUpsell && getActivity() != null) {
            try {
                // Finish the activity and launch the default launcher activity.
                getActivity().finish();
                // finish only schedules the close, so the activity reference is still usable as
                // the context for starting the launcher.
                DeviceUtils.launchMainLauncherActivity(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hasUpsell;
    }

    /**
     * Gets a bitmap of the specified view with specified children (keys) hidden.
     *
     * @param view             The view to capture
     * @param childrenToIgnore Specifies which child views to hide. The current visibility state of the child
     *                         is passed as the value.
     * @return Bitmap of the view with specified child views not showing.
     */
    public Bitmap getViewBitmapHidingViews(View view, HashMap<View, Integer> childrenToIgnore) {
        // Clears values left by an earlier capture so the restore pass sees only what this call
        // recorded.
        viewStateMap.clear();
        toggleEditTextBorders(view, false);
        // Hidden with GONE. The map values are the visibility each view had before the call, used
        // afterwards to decide which views come back.
        for (View v : childrenToIgnore.keySet()) {
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }

        Bitmap bitmap = null;
        // The drawing cache renders the view as it is now, so the hidden borders, backgrounds and
        // views are left out of the capture.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);

        // getDrawingCache can return null; the method then skips the copy and returns null after
        // the restore steps.
        Bitmap totalBitmap = view.getDrawingCache();
        if (totalBitmap != null) {
            // Copied so the result stays valid after the drawing cache is turned off on the next
            // line.
            bitmap = Bitmap.createBitmap(totalBitmap);
            view.setDrawingCacheEnabled(false);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            // The copy is drawn onto a white-filled bitmap of the same size and config, so
            // transparent parts of the view come out white in the result.
            Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(b);
            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
            canvas.drawBitmap(bitmap, 0, 0, paint); // drawBitmap

            bitmap = b;
        }

        // Undo what we changed.
        toggleEditTextBorders(view, true);
        // Only views recorded as VISIBLE are shown again; views passed in as INVISIBLE or GONE are
        // left GONE.
        for (View v : childrenToIgnore.keySet()) {
            if (v != null && childrenToIgnore.get(v) == View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
        }
        return bitmap;
    }

    /**
     * Gets a bitmap of the specified view, hiding the low resolution icons.
     *
     * @param view The view to capture.
     * @return Bitmap of the view without the low resolution icons.
     */
    public Bitmap getViewBitmap(View view) {
        Bitmap ret = null;

        // Same capture and white-background steps as getViewBitmapHidingViews, but the views
        // hidden are the low-resolution icons of the direct children.
        viewStateMap.clear();
        toggleEditTextBorders(view, false);
        // The result says whether any visible icon was hidden, so the restore call at the end runs
        // only in that case.
        boolean wasDeleteButtonToggled = setChildrenHidden(view, false);

        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);

        Bitmap totalBitmap = view.getDrawingCache();
        if (totalBitmap != null) {
            ret = Bitmap.createBitmap(totalBitmap);
            view.setDrawingCacheEnabled(false);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            Bitmap b = Bitmap.createBitmap(ret.getWidth(), ret.getHeight(), ret.getConfig());
            Canvas canvas = new Canvas(b);
            canvas.drawRect(0, 0, ret.getWidth(), ret.getHeight(), paint);
            canvas.drawBitmap(ret, 0, 0, paint); // drawBitmap

            ret = b;
        }

        // Undo what we changed.
        toggleEditTextBorders(view, true);
        // The restore pass shows every GONE icon among the direct children, including any that
        // were already GONE before the capture.
        if (wasDeleteButtonToggled) {
            setChildrenHidden(view, true);
        }

        return ret;
    }

    /**
     * Loop in specified view and its children and hide border of EditText fields
     * and the background of caption wrappers (or restore them if {@param restore} is true).
     *
     * @param v       The root view to look through.
     * @param restore If this is false then the borders are hidden, otherwise they are restored.
     * @return The last edit text found among the direct children of {@param v}.
     */
    private View toggleEditTextBorders(View v, boolean restore) {
        // Only assigned from direct children; each recursive call returns its own last match,
        // which is dropped by the caller.
        MyTextView editText = null;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View c = vg.getChildAt(i);
                Object tag = c.getTag();
                // Edit texts are found by the tag string "editText". A view with that tag must be
                // a MyTextView, or the cast below throws ClassCastException.
                if (tag != null && String.valueOf(c.getTag()).equals("editText")) {
                    // Remember if it was validated or not.
                    editText = (MyTextView) c;
                    if (!restore) {
                        // The hide pass records whether the border was validated before switching
                        // it off.
                        viewStateMap.put(c, editText.isBorderValidate());
                        editText.setBorderValidate(false);
                    } else {
                        // A view with no recorded state, for example one added between the two
                        // passes, is restored as validated.
                        boolean wasValidated = viewStateMap.get(c) != null ? viewStateMap.get(c) : true;
                        editText.setBorderValidate(wasValidated);
                    }
                }
                // Caption wrappers are recognised by the content description
                // "m_captionWraperView", not by class or id.
                if (c.getContentDescription() != null && String.valueOf(c.getContentDescription()).equals("m_captionWraperView")) {
                    if (!restore) {
                        // Records whether any background was set, then removes it. Restore puts
                        // back bg_caption_wrapper, not the original drawable object.
                        viewStateMap.put(c, c.getBackground() != null);
                        c.setBackgroundResource(0);
                    } else {
                        if (viewStateMap.get(c) != null) {
                            if (viewStateMap.get(c)) {
                                c.setBackgroundResource(R.drawable.bg_caption_wrapper);
                            } else {
                                c.setBackgroundResource(0);
                            }
                        } else {
                            // A wrapper with no recorded state gets the wrapper background on
                            // restore.
                            c.setBackgroundResource(R.drawable.bg_caption_wrapper);
                        }
                    }
                }
                // Recurses into every child, so matches at any depth are handled, all recorded in
                // the same map.
                toggleEditTextBorders(c, restore);
            }
        }
        return editText;
    }

    /**
     * Hides the low resolution icon of each direct child (or restores it if {@param restore} is true).
     *
     * @param v       The root view to look through.
     * @param restore If this is false then the icons are hidden, otherwise they are restored.
     * @return True if a visible icon was hidden.
     */
    private boolean setChildrenHidden(View v, boolean restore) {
        boolean found = false;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View c = vg.getChildAt(i);
                // findViewById searches the child and its descendants but returns only the first
                // match, so each direct child contributes at most one icon.
                View icon = c.findViewById(R.id.iv_low_resolution);
                if (icon != null) {
                    // Only icons that were VISIBLE are hidden and counted in the result.
                    if (!restore && icon.getVisibility() == View.VISIBLE) {
                        icon.setVisibility(View.GONE);
                        found = true;
                    } else if (restore && icon.getVisibility() == View.GONE) {
                        icon.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Always false in restore mode.
        return found;
    }

    /**
     * Do custom releasing of resources here.
     */
    @Override
    protected void releaseResources() {
        // Drops the adapter reference and empties the bitmap cache; subclasses that override the
        // base release hook reach this through the fragment's release path.
        pagerAdapter = null;
        releaseBitmapCacheInternal();
    }

    /**
     * Checks that the product type of the current upsell matches this fragment.
     */
    protected boolean isProductAllowed() {
        // With no upsell or no type, no fragment is allowed.
        if (MyDealsUpsellManager.getInstance().getCurrentUpsell() == null || MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() == null) {
            return false;
        }

        // Each check rejects one fragment class when the upsell type differs from that class's
        // product; a fragment class not named in any check passes.
        if (this instanceof TShirtFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.TSHIRT) {
            return false;
        }
        if (this instanceof ToteFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.TOTE) {
            return false;
        }
        if (this instanceof WallFrameFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.WALLFRAME) {
            return false;
        }
        if (this instanceof PosterFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.POSTER) {
            return false;
        }
        if (this instanceof GiftBoxFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.GIFTBOX) {
            return false;
        }
        // CanvasFragment and BaseDesignDeluxeFragment both require the CANVAS_SHIP type.
        if ((this instanceof CanvasFragment || this instanceof BaseDesignDeluxeFragment)
                && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.CANVAS_SHIP) {
            return false;
        }
        if (this instanceof EaselFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.EASEL) {
            return false;
        }
        if (this instanceof PhotoFrameFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.FRAME) {
            return false;
        }
        if (this instanceof PlateFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.PLATE) {
            return false;
        }
        if (this instanceof OrnamentFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.ORNAMENT) {
            return false;
        }
        if (this instanceof GroceryFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.GROCERY) {
            return false;
        }
        if (this instanceof PuzzleFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.PUZZLE) {
            return false;
        }
        if (this instanceof MagnetFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.MAGNET) {
            return false;
        }
        if (this instanceof TileFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.TILE) {
            return false;
        }
        if (this instanceof BaseDesignBlanketFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.BLANKET) {
            return false;
        }
        if (this instanceof WoodenHeartFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.WOODENHEART) {
            return false;
        }
        if (this instanceof PopSocketFragment && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() != ProductType.POPSOCKET) {
            return false;
        }
        // The last check is folded into the return: true unless this is a PhotoBundleFragment and
        // the type is not PHOTOBUNDLE.
        return !(this instanceof PhotoBundleFragment) || MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() == ProductType.PHOTOBUNDLE;
    }

    /**
     * Init top margin for smart deals.
     */
    public static void initBannerTopMargin(UpsellProductFactory.UpsellOffer upsell, ImageView imageView) {
        // Only smart offers change the margin; for any other offer the image view's layout is
        // untouched.
        if (upsell.isSmart()) {
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            // Layout params without margins are left unchanged.
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = ((ViewGroup.MarginLayoutParams) lp);
                // Only the top margin changes to the offer's value; left, right and bottom are
                // passed back as they were.
                marginLayoutParams.setMargins(marginLayoutParams.leftMargin, upsell.getTopMargin(), marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
                imageView.setLayoutParams(lp);
            }
        }
    }

    /**
     * Delegates the touches inside the hit rect of {@param fakeView} to the {@param target} view.
     *
     * @param fakeView The view whose hit rect is used as the touch area.
     * @param target   The view that will ultimately receive the touches.
     */
    protected void setTouchDelegateArea(final View fakeView, final View target) {
        // Returns without doing anything when either view is null.
        if (target == null || fakeView == null) return;
        // Posted so the hit rect is read after fakeView has been laid out; before layout its
        // bounds would be empty.
        fakeView.post(new Runnable() {
            @Override
            public void run() {
                final Rect hitRect = new Rect();
                // getHitRect gives fakeView's bounds in its parent's coordinates.
                fakeView.getHitRect(hitRect);
                // The delegate is installed on fakeView itself and forwards touches inside hitRect
                // to target.
                fakeView.setTouchDelegate(new TouchDelegate(hitRect, target));
            }
        });
    }

    /**
     * Called by PhotoPageHolder at the first global layout and by SizeImageHolder in a posted
     * runnable, with a template built from the selected cart item's aspect and the padding and
     * border width from onCreate.
     */
    public abstract void layoutSizeTemplate(ViewGroup templateViewGroup, UpsellTemplate template, int padding, int borderWidth, int index);

    /**
     * Called from the load-complete callbacks of loadSlotImage and loadCropImage with the first
     * product config of the current upsell and the decoded bitmap. The picker callbacks here pass
     * isFromClick as true.
     */
    public abstract void applyUpsellBitmap(UpsellProductFactory.ProductConfig sizeTemplate, Bitmap bitmap, ViewGroup container, ViewGroup.LayoutParams layoutParams, ImageTouchView imageTouchView, boolean isFromClick);

    protected void updateNavButtons() {
        // rootView must contain btn_next and btn_previous. Both are shown first, then hidden at
        // the ends of the list.
        ImageButton rightButton = (ImageButton) rootView.findViewById(R.id.btn_next);
        ImageButton leftButton = (ImageButton) rootView.findViewById(R.id.btn_previous);
        rightButton.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.VISIBLE);

        // With three items, index 0 hides the left button and index 2 hides the right. With one
        // item both hide; with none, count − 1 is −1, so only the left button hides.
        int count = cartItems.size();
        if (currentIndex == count - 1) {
            rightButton.setVisibility(View.INVISIBLE);
        }
        if (currentIndex == 0) {
            leftButton.setVisibility(View.INVISIBLE);
        }
    }

    protected void showPreviousPage() {
        // currentIndex is not changed here; the buttons are updated from the value it holds after
        // setCurrentItem returns.
        if (currentIndex > 0) {
            viewPager.setCurrentItem(currentIndex - 1);
        }
        updateNavButtons();
    }

    protected void showNextPage() {
        int count = cartItems.size();
        // Moves only when a later page exists; at the last page just the buttons are refreshed.
        if (currentIndex < count - 1) {
            viewPager.setCurrentItem(currentIndex + 1);
        }
        updateNavButtons();
    }

    protected void setCurrentIndex(int cartItemIndex) {
        try {
            // Indexes past the end clamp to the last item, so index 5 with three items gives 2,
            // and an empty list gives 0. Negative indexes are kept as they are.
            if (cartItemIndex >= cartItems.size()) {
                currentIndex = Math.max(cartItems.size() - 1, 0);
            } else {
                currentIndex = cartItemIndex;
            }
        } catch (Exception e) {
            // Any exception, such as a null list, resets the index to 0.
            currentIndex = 0;
        }
    }

    /**
     * Empty hook, called from the image-change listener in setupImageTouchView before the
     * low-resolution check runs.
     */
    public void onImageChanged(View view) {

    }

    public abstract boolean hasSelectedPhotos();

    /**
     * Launches the photo picker screen to select the image for the specified photo slot.
     *
     * @param activity
     * @param mode
     * @param photoSlot The slot object that contains information about the slot and what to do when
     *                  a photo is selected.
     */
    protected void launchPhotoPicker(Activity activity, PhotoPicker.SelectMode mode, final MagnetFragment.PhotoSlot photoSlot) {
        UploadPoller.sharedInstance().stop();

        // Only TSHIRT upsells pass enableShowPsb as true. The picker's allow flag below is true
        // only when DealsManager has no pending deals.
        boolean enableShowPsb = MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() == ProductType.TSHIRT;
        boolean hasPendingDeals = DealsManager.getInstance().hasPendingDeals();
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        // Unlike the other three picker variants, this one stores the picked item under
        // photoSlot.key instead of making it the current cart item.
        PhotoPicker.show(activity, mode, null, !hasPendingDeals, enableShowPsb, true, new PhotoPicker.PhotoPickerCallback() {

            @Override
            public PhotoPicker.SelectItemResult getSelectResult(Photo photo) {
                // File-size limit and hint texts come from getPhotoPickerStatus.
                return getPhotoPickerStatus(photo);
            }

            @Override
            public void onPhotoSelected(String id, Photo photo, final Album album, WDFaceResult resultA) {
                // Kept on the fragment for the face-data step and for later template steps that
                // read its size.
                selectedPhoto = photo;
                final MDCartItem newCartItem;
                // Local photos use their path as both main and low-resolution path, get no tags or
                // photo id, and start no upload.
                if (photo.from == Source.Local) {
                    newCartItem = MDCart.getInstance().addPhotoItem(photo.path, null, photo.path, photo, false);
                    newCartItem.setJustForUpsell(true);
                    // Save the MDCart item into the table, may replace the existing one.
                    MyDealsUpsellManager.getInstance().putCartItem(photoSlot.key, newCartItem);
                } else {
                    if (photo.from == Source.JallaTor) {
                        newCartItem = MDCart.getInstance().addJallaTorItem(photo.path, null, photo.lowResPath, photo, false);
                    } else if (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) {
                        // Source.Dropbox and DropboxListAll pass no fallback path; every other
                        // remote source passes pathFallBack.
                        newCartItem = MDCart.getInstance().addPhotoItem(photo.path, null, photo.lowResPath, photo, false);
                    } else {
                        newCartItem = MDCart.getInstance().addPhotoItem(photo.path, photo.pathFallBack, photo.lowResPath, photo, false);
                    }
                    // The picker id, photo name and photo id are stored on the item before its
                    // upload starts.
                    newCartItem.setExtraTagA(id);
                    newCartItem.setExtraTagB(photo.name);
                    newCartItem.setPhotoId(photo.id, true);
                    newCartItem.setJustForUpsell(true);

                    // The cart item id is the key the upload controller works with.
                    final String key = newCartItem.getItemId();

                    // Add the item to upload.
                    UploadController.sharedController().startUpload(key);
                    MyDealsUpsellManager.getInstance().putCartItem(photoSlot.key, newCartItem);
                }

                // Face data is applied only when the picker returned a face result and a face data
                // saver is registered.
                if (resultA != null && FPLibManager.getInstance().getFaceDataSaver() != null) {
                    FPLibManager.getInstance().getFaceDataSaver().saveFacesDataToPhotoItem(resultA, selectedPhoto);

                    // Get the position in the focus area, and save it to MDCartItem.
                    applyFaceData(resultA, selectedPhoto, newCartItem);
                    // The item read back by key is the one just stored, so it also receives the
                    // face result.
                    MyDealsUpsellManager.getInstance().getCartItem(photoSlot.key).applyFaceResult(resultA);
                }
            }

            @Override
            public PhotoPicker.SelectItemResult getConfirmResult() {
                // Confirmation is always allowed in this picker.
                return PhotoPicker.SelectItemResult.CAN_SELECT;
            }

            @Override
            public void onSelectionFinished(Context context) {
                // Done selection, reset the listener.
                PhotoPicker.removeSelectPhotoPickerListener();

                // If nothing is stored for this slot, nothing is loaded and no change hook runs.
                if (MyDealsUpsellManager.getInstance().getCartItem(photoSlot.key) == null) {
                    return;
                }

                // With the deluxe flow active, its image meta is set to null before the new photo
                // loads.
                if (McRibDeluxeManager.getInstance().shouldShowDeluxe()) {
                    McRibDeluxeManager.getInstance().setImageMeta((MDImageMeta) null);
                }

                // Skipped when the fragment has been detached while the picker was open.
                if (getActivity() != null) {
                    // Loads the item stored under the slot key into the slot's touch view, then
                    // lets the subclass react through onPhotoChanged.
                    loadSlotImage(photoSlot, true);
                    onPhotoChanged();
                }
            }

            @Override
            public ArrayList<String> getInitialSelection() {  // Show "selected"
                ArrayList<String> ret = null;
                // Only MAGNET pre-marks photos: each distinct, non-empty photo id of the upsell's
                // cart items, in cart order. Every other type returns null.
                switch (MyDealsUpsellManager.getInstance().getCurrentUpsell().getType()) {
                    case MAGNET:
                        ret = new ArrayList<>();
                        for (MDCart.MDCartItem mdCartItem : MyDealsUpsellManager.getInstance().getCartItems()) {
                            if (mdCartItem == null) continue;
                            String photoId = mdCartItem.getPhotoId();
                            if (!TextUtils.isEmpty(photoId) && !ret.contains(photoId)) {
                                ret.add(photoId);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return ret;
            }

            @Override
            public void onConfirmRequested(Fragment fragment) {
                // The fragment passed in must be a SelectPhotoMainFragment; a confirm request is
                // routed to its back handling.
                if (fragment != null) {
                    ((SelectPhotoMainFragment) fragment).handleBack();
                }
            }

            @Override
            public String getSelectCountText(PhotoPicker.SelectMode mode, int count) {
                return "";
            }

            @Override
            public void onActivityClosed(Activity activity) {
            }

            @Override
            public void onSourceOpened(Activity activity, Source from) {
            }

            @Override
            public void onSelectionChanged() {
            }

            @Override
            public void onPhotoDeselected(Photo photo) {
            }

            @Override
            public boolean isSelectionLocked() {
                return false;
            }
        });
    }

    /**
     * Launches photo picker screen to crop the image for the specified container or image view.
     *
     * @param activity
     * @param mode
     * @param container    The outer container view for the image view.
     * @param imageView
     * @param layoutParams
     */
    protected void launchCropPicker(Activity activity, PhotoPicker.SelectMode mode, final ViewGroup container, final ImageTouchView imageView,
                                    final ViewGroup.LayoutParams layoutParams) {
        UploadPoller.sharedInstance().stop();

        // Same picker options as launchPhotoPicker, except that PHOTOBUNDLE upsells pass false as
        // the last argument.
        final ProductType type = MyDealsUpsellManager.getInstance().getCurrentUpsell().getType();
        boolean enableShowPsb = type == ProductType.TSHIRT;
        boolean disableCartItem = type == ProductType.PHOTOBUNDLE;
        boolean hasPendingDeals = DealsManager.getInstance().hasPendingDeals();
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        PhotoPicker.show(activity, mode, null, !hasPendingDeals, enableShowPsb, !disableCartItem, new PhotoPicker.PhotoPickerCallback() {

            @Override
            public PhotoPicker.SelectItemResult getConfirmResult() {
                return PhotoPicker.SelectItemResult.CAN_SELECT;
            }

            @Override
            public void onConfirmRequested(Fragment fragment) {
                if (fragment != null) {
                    ((SelectPhotoMainFragment) fragment).handleBack();
                }
            }

            @Override
            public PhotoPicker.SelectItemResult getSelectResult(Photo photo) {
                return getPhotoPickerStatus(photo);
            }

            @Override
            public void onPhotoSelected(String id, Photo photo, final Album album, WDFaceResult resultA) {
                selectedPhoto = photo;
                // addPhotoToCart makes the new item the manager's current cart item, which
                // onSelectionFinished reads back.
                addPhotoToCart(id, photo, resultA);
            }

            @Override
            public void onSelectionFinished(Context context) {
                // Done selection, reset the listener.
                PhotoPicker.removeSelectPhotoPickerListener();

                // This is the item set by addPhotoToCart, or an earlier current item if no photo
                // was picked in this session.
                MDCartItem cartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
                if (cartItem == null) {
                    return;
                }

                if (McRibDeluxeManager.getInstance().shouldShowDeluxe()) {
                    McRibDeluxeManager.getInstance().setImageMeta((MDImageMeta) null);
                }

                if (getActivity() != null) {
                    // container must hold a pb_crop_loading bar; loadCropImage shows it while the
                    // preview is fetched.
                    ProgressBar progressBar = (ProgressBar) container.findViewById(R.id.pb_crop_loading);
                    loadCropImage(container, imageView, progressBar, layoutParams, true);
                    onPhotoChanged();
                }
            }

            @Override
            public ArrayList<String> getInitialSelection() {  // Show "selected"
                // No photos are pre-marked in this picker.
                return null;
            }

            @Override
            public void onSelectionChanged() {
            }

            @Override
            public void onPhotoDeselected(Photo photo) {
            }

            @Override
            public String getSelectCountText(PhotoPicker.SelectMode mode, int count) {
                return "";
            }

            @Override
            public boolean isSelectionLocked() {
                return false;
            }

            @Override
            public void onActivityClosed(Activity activity) {

            }

            @Override
            public void onSourceOpened(Activity activity, Source from) {

            }
        });
    }

    /**
     * Launches the photo picker screen for the slazzer photo selection.
     * When {@param isSlazzer} is true the selected photo is processed by slazzer first
     * while a progress dialog is shown.
     *
     * @param activity
     * @param mode
     */
    protected void launchSlazzerPicker(Activity activity, PhotoPicker.SelectMode mode, final boolean isSlazzer, final FrameLayout container, final String key, final String jsonString, final Object imageLoadListener) {
        UploadPoller.sharedInstance().stop();

        // Same picker options as launchCropPicker.
        final ProductType type = MyDealsUpsellManager.getInstance().getCurrentUpsell().getType();
        boolean enableShowPsb = type == ProductType.TSHIRT;
        boolean disableCartItem = type == ProductType.PHOTOBUNDLE;
        boolean hasPendingDeals = DealsManager.getInstance().hasPendingDeals();
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        PhotoPicker.show(activity, mode, null, !hasPendingDeals, enableShowPsb, !disableCartItem, new PhotoPicker.PhotoPickerCallback() {

            @Override
            public PhotoPicker.SelectItemResult getConfirmResult() {
                return PhotoPicker.SelectItemResult.CAN_SELECT;
            }

            @Override
            public void onConfirmRequested(Fragment fragment) {
                if (fragment != null) {
                    ((SelectPhotoMainFragment) fragment).handleBack();
                }
            }

            @Override
            public PhotoPicker.SelectItemResult getSelectResult(Photo photo) {
                return getPhotoPickerStatus(photo);
            }

            @Override
            public void onPhotoSelected(String id, final Photo photo, final Album album, final WDFaceResult resultA) {
                selectedPhoto = photo;
                // With isSlazzer false the photo is added as it is. With true it is first
                // processed by SlazzerWorkflow while the progress dialog shows, and the cart item
                // is built from the result file.
                if (isSlazzer) {
                    showProgressDialog();
                    // Null unless the photo is local and the upsell is DYNAMIC; see getUploadSize.
                    Size size = getUploadSize(photo, key, jsonString);
                    SlazzerWorkflow.startSlazzerWorkFlow(photo, size, 80, new SlazzerWorkflow.SlazzerCallback() {
                        @Override
                        public void onResult(boolean success, String resultFile) {
                            // The dialog is dismissed before the result is checked, so it closes
                            // for empty results too.
                            dismissProgressDialog();
                            // An empty result path leaves the photo unchanged and adds nothing to
                            // the cart.
                            if (!TextUtils.isEmpty(resultFile)) {

                                // inJustDecodeBounds reads only the image header, filling outWidth
                                // and outHeight without decoding any pixels.
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(resultFile, opts);
                                // The size is updated only when the header could be read;
                                // otherwise the original width and height stay.
                                if (opts.outWidth > 0 && opts.outHeight > 0) {
                                    photo.width = opts.outWidth;
                                    photo.height = opts.outHeight;
                                }

                                // Update the photo object with the slazzered image.
                                photo.path = ImageScheme.FILE.wrap(resultFile);
                                // The result is a local file, so addPhotoToCart takes its local
                                // branch and starts no upload for it.
                                photo.from = Source.Local;
                                // The suffix gives the processed photo an id that differs from the
                                // original's.
                                photo.id = photo.id + "slazzer_";

                                String id = "slazzer";
                                // The picker id is replaced by the fixed string "slazzer"; for a
                                // local photo addPhotoToCart does not store it.
                                addPhotoToCart(id, photo, resultA);

                                // A false success flag with a non-empty result file applies the
                                // template here; after a successful run only onSelectionFinished
                                // applies it.
                                if (!success) {
                                    applyTemplateToLayout(container, key, jsonString, imageLoadListener);
                                }
                            }
                        }
                    });
                } else {
                    addPhotoToCart(id, photo, resultA);
                }
            }

            @Override
            public void onSelectionFinished(Context context) {
                // Done selection, reset the listener.
                PhotoPicker.removeSelectPhotoPickerListener();
                // Applies whatever cart item is current when the picker finishes.
                applyTemplateToLayout(container, key, jsonString, imageLoadListener);
            }

            @Override
            public ArrayList<String> getInitialSelection() {  // Show "selected"
                ArrayList<String> ret = null;
                // Only BLANKET pre-marks photos. The blanket item for key must exist; each of its
                // photos whose cart item is still in MDCart contributes its photo id once.
                switch (MyDealsUpsellManager.getInstance().getCurrentUpsell().getType()) {
                    case BLANKET:
                        ret = new ArrayList<>();
                        List<MDCartItem> cartItemList = new ArrayList<>();
                        for (BlanketPhoto photo : BlanketItemManager.getInstance().getItem(key).getPhotos()) {
                            if (MDCart.getInstance().findItemById(photo.getCartItemId()) != null) {
                                cartItemList.add(MDCart.getInstance().findItemById(photo.getCartItemId()));
                            }
                        }
                        for (MDCart.MDCartItem mdCartItem : cartItemList) {
                            if (mdCartItem == null) continue;
                            String photoId = mdCartItem.getPhotoId();
                            if (!TextUtils.isEmpty(photoId) && !ret.contains(photoId)) {
                                ret.add(photoId);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return ret;
            }

            @Override
            public boolean isSelectionLocked() {
                return false;
            }

            @Override
            public void onSelectionChanged() {
            }

            @Override
            public void onPhotoDeselected(Photo photo) {
            }

            @Override
            public String getSelectCountText(PhotoPicker.SelectMode mode, int count) {
                return "";
            }

            @Override
            public void onActivityClosed(Activity activity) {

            }

            @Override
            public void onSourceOpened(Activity activity, Source from) {

            }
        });
    }

    /**
     * Launches the photo picker screen for the template photo selection.
     * This is pretty much the same as selecting a regular photo but the main difference
     * is that we need to apply the photo image to the template.
     *
     * @param activity
     * @param mode
     */
    protected void launchTemplatePicker(Activity activity, PhotoPicker.SelectMode mode, final ViewGroup groupView, final FrameLayout container, final String key, final String jsonString, final Object imageLoadListener) {
        UploadPoller.sharedInstance().stop();

        final ProductType type = MyDealsUpsellManager.getInstance().getCurrentUpsell().getType();
        boolean enableShowPsb = type == ProductType.TSHIRT;
        boolean disableCartItem = type == ProductType.PHOTOBUNDLE;
        boolean hasPendingDeals = DealsManager.getInstance().hasPendingDeals();
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        // Same picker options as launchCropPicker; groupView is not passed on.
        PhotoPicker.show(activity, mode, null, !hasPendingDeals, enableShowPsb, !disableCartItem, new PhotoPicker.PhotoPickerCallback() {

            @Override
            public PhotoPicker.SelectItemResult getConfirmResult() {
                return PhotoPicker.SelectItemResult.CAN_SELECT;
            }

            @Override
            public void onConfirmRequested(Fragment fragment) {
                if (fragment != null) {
                    ((SelectPhotoMainFragment) fragment).handleBack();
                }
            }

            @Override
            public PhotoPicker.SelectItemResult getSelectResult(Photo photo) {
                return getPhotoPickerStatus(photo);
            }

            @Override
            public void onPhotoSelected(String id, Photo photo, final Album album, WDFaceResult resultA) {
                selectedPhoto = photo;
                // The new item becomes the current cart item that applyTemplateToLayout reads when
                // the picker finishes.
                addPhotoToCart(id, photo, resultA);
            }

            @Override
            public void onSelectionFinished(Context context) {
                // Done selection, reset the listener.
                PhotoPicker.removeSelectPhotoPickerListener();
                // Runs even when no photo was picked; applyTemplateToLayout then uses the earlier
                // current cart item, or returns if there is none.
                applyTemplateToLayout(container, key, jsonString, imageLoadListener);
            }

            @Override
            public ArrayList<String> getInitialSelection() {  // Show "selected"
                // Same BLANKET pre-selection as in launchSlazzerPicker.
                ArrayList<String> ret = null;
                switch (MyDealsUpsellManager.getInstance().getCurrentUpsell().getType()) {
                    case BLANKET:
                        ret = new ArrayList<>();
                        List<MDCartItem> cartItemList = new ArrayList<>();
                        for (BlanketPhoto photo : BlanketItemManager.getInstance().getItem(key).getPhotos()) {
                            if (MDCart.getInstance().findItemById(photo.getCartItemId()) != null) {
                                cartItemList.add(MDCart.getInstance().findItemById(photo.getCartItemId()));
                            }
                        }
                        for (MDCart.MDCartItem mdCartItem : cartItemList) {
                            if (mdCartItem == null) continue;
                            String photoId = mdCartItem.getPhotoId();
                            if (!TextUtils.isEmpty(photoId) && !ret.contains(photoId)) {
                                ret.add(photoId);
                            }
                        }

                        break;
                    default:
                        break;
                }
                return ret;
            }

            @Override
            public boolean isSelectionLocked() {
                return false;
            }

            @Override
            public void onSelectionChanged() {
            }

            @Override
            public void onPhotoDeselected(Photo photo) {
            }

            @Override
            public String getSelectCountText(PhotoPicker.SelectMode mode, int count) {
                return "";
            }

            @Override
            public void onActivityClosed(Activity activity) {

            }

            @Override
            public void onSourceOpened(Activity activity, Source from) {

            }
        });
    }

    /**
     * Checks whether the photo can be selected and sets the texts shown by the picker.
     *
     * @return
     */
    private PhotoPicker.SelectItemResult getPhotoPickerStatus(Photo photo) {
        //check maximum image size
        if (!TextUtils.isEmpty(photo.size) && StringUtils.stringToDouble(photo.size) > 1024 * 1024 * 50) {
            // photo.size is parsed as a number; values above 52,428,800 (50 × 1024 × 1024) give
            // CANNOT_SELECT_DIALOG with the too-large title and message. An empty size skips this
            // check.
            PhotoPicker.SelectItemResult ret = PhotoPicker.SelectItemResult.CANNOT_SELECT_DIALOG;
            String msg = getString(R.string.photo_too_large_message);
            String title = getString(R.string.photo_too_large_title);
            ret.setHints(title, msg);
            return ret;
        }

        // Any other photo can be selected, with a minimum-size hint worded for blankets, pillows
        // or all other products.
        int messageResource = R.string.photo_min_size_message;
        if (ProductType.BLANKET == MyDealsUpsellManager.getInstance().getProductType()) {
            messageResource = R.string.blanket_min_size_message;
        } else if (ProductType.PILLOW == MyDealsUpsellManager.getInstance().getProductType()) {
            messageResource = R.string.pillow_min_size_message;
        }

        // getString needs an attached fragment, so empty hints are used when it is not added.
        String msg = isAdded() ? getString(messageResource) : "";

        String title = isAdded() ? getString(R.string.photo_select_title) : "";
        PhotoPicker.SelectItemResult ret = PhotoPicker.SelectItemResult.CAN_SELECT;
        ret.setHints(title, msg);
        return ret;
    }

    /**
     * Get the upload size for the given {@param photo}.
     * Only local photos of dynamic products get a size, otherwise null is returned.
     */
    public Size getUploadSize(Photo photo, String key, String jsonString) {
        Size ret = null;
        // Only local photos on DYNAMIC upsells get a size; every other case returns null.
        if (photo.from == Source.Local && MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() == ProductType.DYNAMIC) {
            DynamicTemplateManager.ProductConfig sizeConfig = DynamicTemplateManager.getInstance().getCurrentConfig();
            // The first product config of the current upsell gives the product width and height as
            // strings; with no products it is null.
            UpsellProductFactory.ProductConfig config = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts() != null && MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts().size() > 0 ? MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts().get(0) : null;
            DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(key);
            // The slot is looked up by the slot id in jsonString within the item's template and
            // layout.
            DynamicSlot slot = DynamicTemplateManager.getInstance().findLayerItem(item.getTemplateId(), item.getLayoutId()).findSlot(jsonString);
            // All three lookups must succeed, otherwise null is returned.
            if (sizeConfig != null && config != null && slot != null) {
                // Get the actual size of the image for the layout item.
                float actualWidth = StringUtils.stringToFloat(config.getWidth());
                float actualHeight = StringUtils.stringToFloat(config.getHeight());
                // The slot ratios multiply the product size down to the slot's share of it.
                float widthAdjust = slot.widthRatio;
                float heightAdjust = slot.heightRatio;

                actualWidth *= widthAdjust;
                actualHeight *= heightAdjust;

                // Calculate the upload size from the actual size and the ppi from config.
                int adjust = 3;
                // Worked example: product width "10", height "8", slot ratios 0.5 and 1, ppi 100.
                // The slot is 5 by 8, so the upload size is 5 × 100 × 3 = 1500 by 8 × 100 × 3 =
                // 2400. The int casts truncate any fraction.
                int uploadWidth = (int) (actualWidth * sizeConfig.ppi * adjust);
                int uploadHeight = (int) (actualHeight * sizeConfig.ppi * adjust);

                ret = new Size(uploadWidth, uploadHeight);
            }
        }

        return ret;
    }

    /**
     * Creates the cart item for a picked photo, starts its upload if the photo is remote, and
     * makes it the manager's current cart item; returns the new item.
     */
    private MDCartItem addPhotoToCart(String id, Photo photo, WDFaceResult resultA) {
        final MDCartItem newCartItem;
        // Local photos reuse path as the low-resolution path and start no upload; remote photos
        // choose the MDCart method and paths by source, as in launchPhotoPicker.
        if (photo.from == Source.Local) {
            newCartItem = MDCart.getInstance().addPhotoItem(photo.path, null, photo.path, photo, false);
        } else {
            if (photo.from == Source.JallaTor) {
                newCartItem = MDCart.getInstance().addJallaTorItem(photo.path, null, photo.lowResPath, photo, false);
            } else if (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) {
                newCartItem = MDCart.getInstance().addPhotoItem(photo.path, null, photo.lowResPath, photo, false);
            } else {
                newCartItem = MDCart.getInstance().addPhotoItem(photo.path, photo.pathFallBack, photo.lowResPath, photo, false);
            }
            newCartItem.setExtraTagA(id);
            newCartItem.setExtraTagB(photo.name);
            newCartItem.setPhotoId(photo.id, true);
            // Add the item to upload.
            UploadController.sharedController().startUpload(newCartItem.getItemId());
        }

        // Blanket items are marked filtered.
        if (MyDealsUpsellManager.getInstance().getCurrentUpsell().getType() == ProductType.BLANKET) {
            newCartItem.setFiltered(true);
        }
        newCartItem.setJustForUpsell(true);
        // The hand-off point: applyTemplateToLayout and the crop picker's finish callback read
        // this item back from the manager.
        MyDealsUpsellManager.getInstance().setCurrentCartItem(newCartItem);

        // Face data is saved to the photo and copied to the cart item only when a result and a
        // saver both exist.
        if (resultA != null && FPLibManager.getInstance().getFaceDataSaver() != null) {
            FPLibManager.getInstance().getFaceDataSaver().saveFacesDataToPhotoItem(resultA, photo);
            // Get the position in the focus area, and save it to MDCartItem.
            applyFaceData(resultA, photo, newCartItem);
        }
        return newCartItem;
    }

    /**
     * Applies the photo selected to the layout as the template.
     */
    private void applyTemplateToLayout(FrameLayout container, String key, String jsonString, Object imageLoadListener) {
        // Works on the manager's current cart item, which addPhotoToCart set; when it is null the
        // method returns before any model or view change.
        final MDCartItem newCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
        if (newCartItem == null) {
            return;
        }

        // Stored on the fragment so the page holders and low-resolution checks use the same item.
        selectedCartItem = newCartItem;

        if (McRibDeluxeManager.getInstance().shouldShowDeluxe()) {
            McRibDeluxeManager.getInstance().setImageMeta((MDImageMeta) null);
        }

        // Model and view updates are skipped entirely if the fragment is detached.
        if (getActivity() != null) {
            // Each case adds the item to that product's model and refreshes its view. container
            // and imageLoadListener must be the view and listener types the case casts to, or a
            // ClassCastException follows.
            switch (MyDealsUpsellManager.getInstance().getCurrentUpsell().getType()) {
                case PILLOW: {
                    PillowView pillowView = (PillowView) container;
                    PillowItem pillowItem;
                    // With a multi-SKU deeplink the pillow item comes from DreamyItemStore by key;
                    // otherwise it is fetched or created in PillowItemManager.
                    if (DreamyManager.getInstance().isDeeplinkMultiSku()) {
                        pillowItem = DreamyItemStore.getInstance().getItem(key);
                    } else {
                        pillowItem = PillowItemManager.getInstance().getOrCreateItem(key);
                    }
                    PillowPhoto pillowPhoto = new PillowPhoto();
                    pillowPhoto.setCartItemId(newCartItem.getItemId());
                    pillowItem.addPhoto(pillowPhoto);
                    pillowItem.addCartItem(newCartItem);
                    pillowView.refresh(true, (PillowView.LoadListener) imageLoadListener);
                    break;
                }
                case PHOTOBUNDLE: {
                    // PHOTOBUNDLE always uses the item "default_template_id" and ignores key;
                    // clearing first leaves only the newest photo.
                    PhotoBundleItem photoBundleItem = PhotoBundleItemManager.getInstance().getItem("default_template_id");
                    photoBundleItem.clearPhotos();
                    PhotoBundlePhoto photoBundlePhoto = new PhotoBundlePhoto();
                    photoBundlePhoto.setCartItemId(newCartItem.getItemId());
                    photoBundlePhoto.setSlotId(jsonString);
                    // The size comes from selectedPhoto, the photo picked last.
                    photoBundlePhoto.setWidth(selectedPhoto.width);
                    photoBundlePhoto.setHeight(selectedPhoto.height);
                    photoBundleItem.addPhoto(photoBundlePhoto);
                    photoBundleItem.addCartItem(newCartItem);
                    // No view is refreshed here; if the listener is a
                    // PCUPhotoView.ImageLoadListener it is told the load is complete with a null
                    // argument.
                    if (imageLoadListener instanceof PCUPhotoView.ImageLoadListener) {
                        ((PCUPhotoView.ImageLoadListener) imageLoadListener).onLoadComplete(null);
                    }
                    break;
                }
                case JOURNAL: {
                    JournalView journalView = (JournalView) container;
                    JournalItem journalItem = JournalItemManager.getInstance().getOrCreateItem(key);
                    JournalPhoto journalPhoto = new JournalPhoto();
                    journalPhoto.setCartItemId(newCartItem.getItemId());
                    journalItem.addPhoto(journalPhoto);
                    journalItem.addCartItem(newCartItem);
                    journalView.refresh(true, (JournalView.LoadListener) imageLoadListener);
                    break;
                }
                case MUG: {
                    MugView mugView = (MugView) container;
                    MugItem mugItem = MugItemManager.getInstance().getOrCreateItem(key);
                    MugPhoto mugPhoto = new MugPhoto();
                    mugPhoto.setCartItemId(newCartItem.getItemId());
                    mugItem.addPhoto(mugPhoto);
                    mugItem.addCartItem(newCartItem);
                    mugView.refresh(true, (MugView.LoadListener) imageLoadListener);
                    break;
                }
                case BLANKET: {
                    final PCUView pcuView = (PCUView) container;
                    BlanketItem blanketItem = BlanketItemManager.getInstance().getItem(key);
                    UpsellProductFactory.ProductConfig sizeInfo = blanketItem.getSkuInfo();
                    // Width and height must be integer strings, or Integer.parseInt throws
                    // NumberFormatException, which is not caught in this method.
                    int width = Integer.parseInt(sizeInfo.getWidth());
                    int height = Integer.parseInt(sizeInfo.getHeight());

                    BlanketPhoto photo = new BlanketPhoto();
                    photo.setCartItemId(newCartItem.getItemId());
                    photo.setSlotId(jsonString);
                    // Blanket photos are stored with putPhoto; the other products use addPhoto.
                    blanketItem.putPhoto(photo);
                    blanketItem.addCartItem(newCartItem);

                    // The template is fetched for key at this width and height and must contain a
                    // slot with id jsonString.
                    BlanketSlot slot = McBlanketTemplateCache.getInstance().getTemplate(key, width, height).findSlot(jsonString);
                    // The offset is half the product size times the slot ratio: width 60 with
                    // xRatio 0.5 gives 15, and height 80 with yRatio 0.25 gives 10. The int casts
                    // truncate.
                    float p_x = Float.parseFloat(sizeInfo.getWidth()) / 2 * slot.xRatio;
                    float p_y = Float.parseFloat(sizeInfo.getHeight()) / 2 * slot.yRatio;
                    Point offset = new Point((int) p_x, (int) p_y);

                    // The slot view is rebuilt from the cart item's preview, id and offset and
                    // loaded at once, reporting to imageLoadListener.
                    pcuView.updatePhoto(jsonString, pcuView.createPhotoSlot(jsonString, new PCUView.PhotoInfo(newCartItem.getPreview(), newCartItem.getItemId(), offset)), true, (PCUPhotoView.ImageLoadListener) imageLoadListener);
                    break;
                }
                case MASK: {
                    McMaskView mcMaskView = (McMaskView) container;
                    // MASK ignores key and uses the manager's current mask item, saving it back
                    // after the photo and cart item id are set.
                    MaskItem maskItem = MaskCaptionManager.getInstance().getCurrentItem();
                    MaskPhoto maskPhoto = new MaskPhoto();
                    maskPhoto.setCartItemId(newCartItem.getItemId());
                    maskPhoto.setSlotId(jsonString);
                    maskItem.addPhoto(maskPhoto);
                    maskItem.addCartItem(newCartItem);
                    maskItem.setCartItemId(newCartItem.getItemId());
                    MaskCaptionManager.getInstance().saveItem(maskItem);
                    // Mask type and template are taken from the view unchanged, so only the item's
                    // content is new.
                    mcMaskView.applyMask(mcMaskView.getMaskType(), maskItem, mcMaskView.getMaskTemplate());
                    break;
                }
                case POPSOCKET: {
                    final PCUView pcuViewPopSocket = (PCUView) container;
                    PopSocketItem popSocketItem = PopSocketManager.getInstance().getOrCreateItem(key);

                    UpsellProductFactory.ProductConfig popSocketConfig = popSocketItem.getSkuInfo();

                    PopSocketPhoto popSocketPhoto = new PopSocketPhoto();
                    popSocketPhoto.setCartItemId(newCartItem.getItemId());
                    popSocketPhoto.setSlotId(jsonString);
                    popSocketItem.addPhoto(popSocketPhoto);
                    popSocketItem.addCartItem(newCartItem);
                    // Pop socket offsets use the same half-size-times-ratio rule as blankets, with
                    // the item's SKU config.
                    PopSocketSlot popSocketUpsellSlot = PopSocketTemplateManager.getInstance().getTemplate(key).findSlot(jsonString);
                    float popX = Float.parseFloat(popSocketConfig.getWidth()) / 2 * popSocketUpsellSlot.xRatio;
                    float popY = Float.parseFloat(popSocketConfig.getHeight()) / 2 * popSocketUpsellSlot.yRatio;
                    Point p = new Point((int) popX, (int) popY);
                    pcuViewPopSocket.updatePhoto(jsonString, pcuViewPopSocket.createPhotoSlot(jsonString, new PCUView.PhotoInfo(newCartItem.getPreview(), newCartItem.getItemId(), p)), true, (PCUPhotoView.ImageLoadListener) imageLoadListener);
                    break;
                }
                case DYNAMIC: {
                    // View with only ImageView.
                    final PCUView pcuViewDynamic = (PCUView) container;

                    // DYNAMIC records the photo on the item for key, then takes one of three
                    // paths: a designer rotate button with exactly two layouts, a config with
                    // isRotateImgLayout, or the default slot fill.
                    DynamicItem dynamicItem = DynamicItemManager.getInstance().getOrCreateItem(key);

                    DynamicPhoto dynamicPhoto = new DynamicPhoto();
                    dynamicPhoto.setCartItemId(newCartItem.getItemId());
                    dynamicPhoto.setSlotId(jsonString);
                    dynamicItem.addPhoto(dynamicPhoto);
                    dynamicItem.addCartItem(newCartItem);

                    CaptionLayout layoutsTemplate = DynamicTemplateManager.getInstance().getTemplateLayer(key);
                    // The "designer" extra template must exist; its uiCells decide whether the
                    // rotate path applies. requireNonNull throws if the "rotate_button" key maps
                    // to null.
                    DynamicProductDesign design = DynamicTemplateManager.getInstance().getExtraTemplate("designer");
                    DynamicTemplateManager.ProductConfig sizeConfig = DynamicTemplateManager.getInstance().getCurrentConfig();

                    // Support flip photo options.
                    if (design.uiCells.containsKey("rotate_button")
                            && Objects.requireNonNull(design.uiCells.get("rotate_button")).enabled
                            && layoutsTemplate.getLayouts().size() == 2) {
                        // A wide photo takes the first layout whose size-variant rect is wider
                        // than tall; any other photo takes the first whose width is at most its
                        // height. If none matches, the layout id stays as it was.
                        if (newCartItem.isWideAspect()) {
                            // Find the horizontal layout.
                            for (DynamicLayout dynamicLayout : layoutsTemplate.getLayouts()) {
                                CaptionRect captionRect = DynamicTemplateManager.getInstance().getSizeVariant(dynamicLayout.getSizeVariantId());
                                RectF rectF = new RectF(captionRect.left, captionRect.top, captionRect.right, captionRect.bottom);
                                if (rectF.width() > rectF.height()) {
                                    // The theme id follows the layout only when the layout has a
                                    // theme.
                                    dynamicItem.setLayoutId(dynamicLayout.getId());
                                    if (dynamicLayout.getTheme() != null) {
                                        dynamicItem.setThemeId(dynamicLayout.getTheme().id);
                                    }
                                    break;
                                }
                            }
                        } else {
                            // Find the vertical layout.
                            for (DynamicLayout dynamicLayout : layoutsTemplate.getLayouts()) {
                                CaptionRect captionRect = DynamicTemplateManager.getInstance().getSizeVariant(dynamicLayout.getSizeVariantId());
                                RectF rectF = new RectF(captionRect.left, captionRect.top, captionRect.right, captionRect.bottom);
                                if (rectF.width() <= rectF.height()) {
                                    dynamicItem.setLayoutId(dynamicLayout.getId());
                                    if (dynamicLayout.getTheme() != null) {
                                        dynamicItem.setThemeId(dynamicLayout.getTheme().id);
                                    }
                                    break;
                                }
                            }
                        }
                        // This path changes only the model and asks a DynamicFragment to
                        // re-render; updatePhoto is not called on the view.
                        if (this instanceof DynamicFragment) {
                            ((DynamicFragment) this).scheduleRender();
                        }
                        break;
                    } else if (sizeConfig != null && sizeConfig.isRotateImgLayout) {
                        DynamicLayout orientationVariant = null;
                        // With isRotateImgLayout the layer is found under key by the fixed ids
                        // "horizontal" and "vertical".
                        if (newCartItem.isWideAspect()) {
                            orientationVariant = DynamicTemplateManager.getInstance().findLayerItem(key, "horizontal");
                        } else {
                            orientationVariant = DynamicTemplateManager.getInstance().findLayerItem(key, "vertical");
                        }
                        // If the layer is not found, the item keeps its layout and only the render
                        // is scheduled.
                        if (orientationVariant != null) {
                            // Reset to the new variant id.
                            dynamicItem.setLayoutId(orientationVariant.getId());
                            if (orientationVariant.getTheme() != null) {
                                dynamicItem.setThemeId(orientationVariant.getTheme().id);
                            }

                            // Loop through all the slots and update the photo for each one.
                            List<DynamicSlot> slots = orientationVariant.getSlots();
                            // Every photo slot of the chosen layer that lacks a valid photo gets
                            // the new item; a slot already pointing at one of the item's cart
                            // items keeps it.
                            for (DynamicSlot slot : slots) {
                                if (slot.isPhoto) {
                                    DynamicPhoto photoSlot = dynamicItem.findPhoto(slot.slotId);
                                    // A slot with no photo record gets an empty one, which then
                                    // counts as unfilled.
                                    if (photoSlot == null) {
                                        photoSlot = new DynamicPhoto();
                                        dynamicItem.addPhoto(photoSlot);
                                    }
                                    String currentPhotoId = photoSlot.cartItemId;
                                    boolean hasCartItem = false;
                                    // A slot counts as filled when its cart item id matches any
                                    // cart item on the dynamic item, including the one just added.
                                    for (MDCartItem cartItem : dynamicItem.getCartItems()) {
                                        if (TextUtils.equals(currentPhotoId, cartItem.getItemId())) {
                                            hasCartItem = true;
                                            break;
                                        }
                                    }
                                    if (!hasCartItem) {
                                        photoSlot.setCartItemId(newCartItem.getItemId());
                                        photoSlot.setSlotId(slot.slotId);
                                    }
                                }
                            }
                        }

                        if (this instanceof DynamicFragment) {
                            ((DynamicFragment) this).scheduleRender();
                        }
                        break;
                    }

                    // Default path: the layer for the item's current template and layout, whose
                    // slots are read below, so it must exist.
                    DynamicLayout templateLayer = DynamicTemplateManager.getInstance().findLayerItem(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());

                    // Adds the photo item to the imageView so that it'll be loaded.
                    PCUView.PhotoInfo photoInfo = new PCUView.PhotoInfo(newCartItem.getPreview(), newCartItem.getItemId());
                    // The picked photo goes into the tapped slot and reports to imageLoadListener.
                    pcuViewDynamic.updatePhoto(jsonString, pcuViewDynamic.createPhotoSlot(jsonString, photoInfo), true, (PCUPhotoView.ImageLoadListener) imageLoadListener);

                    // Every other unfilled photo slot then gets the same photo in model and view,
                    // with no listener. Example: slots A and B, a photo picked for A while B is
                    // empty, so B shows the same image.
                    for (DynamicSlot slot : templateLayer.getSlots()) {
                        if (slot.isPhoto) {
                            DynamicPhoto photoSlot = dynamicItem.findPhoto(slot.slotId);
                            if (photoSlot == null) {
                                photoSlot = new DynamicPhoto();
                                dynamicItem.addPhoto(photoSlot);
                            }
                            String currentPhotoId = photoSlot.cartItemId;
                            boolean hasCartItem = false;
                            for (MDCartItem cartItem : dynamicItem.getCartItems()) {
                                if (TextUtils.equals(currentPhotoId, cartItem.getItemId())) {
                                    hasCartItem = true;
                                    break;
                                }
                            }
                            if (!hasCartItem) {
                                // Add a new photo slot since it's not loaded.
                                photoSlot.setCartItemId(newCartItem.getItemId());
                                photoSlot.setSlotId(slot.slotId);
                                pcuViewDynamic.updatePhoto(slot.slotId, pcuViewDynamic.createPhotoSlot(slot.slotId, photoInfo), true, null);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void showProgressDialog() {
        try {
            // One dialog is reused; title and message come from Localizer with "..." appended. Any
            // exception while building or showing it is printed and ignored.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
            }
            progressDialog.setTitle(Localizer.getString(R.string.processing) + "...");
            progressDialog.setMessage(Localizer.getString(R.string.please_wait) + "...");
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            // A dialog that is not showing is kept and reused by the next showProgressDialog.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Builds one photo page from item_upsell_photo and keeps references to its frame, progress bar
     * and placeholder; the template is laid out at the page's first global layout.
     */
    class PhotoPageHolder {
        ViewGroup container;

        ViewGroup frame;

        ProgressBar progressBar;

        ViewGroup placeholder;

        String key;

        public PhotoPageHolder(String key) {
            this.key = key;
        }

        public View createView(LayoutInflater inflater, ViewGroup parent, final int index) {
            // Inflates only once per holder; a later call reuses the same container.
            if (container == null) {
                container = (ViewGroup) inflater.inflate(R.layout.item_upsell_photo, parent, false);
            }
            // The tag joins "select_size_image_container" and the index, so page 2 gets
            // "select_size_image_container2".
            container.setTag("select_size_image_container" + index);
            frame = (ViewGroup) container.findViewById(R.id.layout_product_frame);
            progressBar = (ProgressBar) container.findViewById(R.id.pb_loading);
            placeholder = (ViewGroup) container.findViewById(R.id.layout_placeholder);
            try {
                placeholder.setVisibility(View.INVISIBLE);
                // Applied once, at the first global layout, after the container has been measured.
                container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Returns if the container reference has been cleared.
                        if (container == null) {
                            return;
                        }

                        // Removed at once so later layouts do not rebuild the template.
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        try {
                            String cachePrefix = defaultCachePrefix;
                            UpsellTemplate upsellTemplate = null;
                            // Only the listed product types get a template; JOURNAL and MUG, for
                            // example, leave the page as inflated.
                            switch (productType) {
                                case TSHIRT:
                                case FRAME:
                                case WALLFRAME:
                                case POSTER:
                                case TOTE:
                                case CANVAS_SHIP:
                                case EASEL:
                                case PLATE:
                                case PILLOW:
                                case ACRYLIC:
                                case GROCERY:
                                case PUZZLE:
                                case MAGNET:
                                case BLANKET:
                                case MASK:
                                case POPSOCKET:
                                case DYNAMIC:
                                case ORNAMENT:
                                case WOODENHEART:
                                case PHOTOBUNDLE:
                                case TILE:
                                    SizeDescriptions.PhotoDimensions sizeDescription = null;
                                    // The selected cart item's aspect picks the description:
                                    // square gives "1*1", wide gives "2*1", anything else "1*2".
                                    // With no cart item a null description is passed.
                                    if (selectedCartItem != null) {
                                        if (selectedCartItem.isSquareAspect()) {
                                            sizeDescription = SizeDescriptions.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105);
                                            upsellTemplate = UpsellTemplate.createUpsellTemplate(null, sizeDescription, MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());
                                        } else if (selectedCartItem.isWideAspect()) {
                                            // Landscape
                                            sizeDescription = SizeDescriptions.createSizeDescription("2*1", 2, 2, 1, 2.0f, 1.0f, 105);
                                            upsellTemplate = UpsellTemplate.createUpsellTemplate(null, sizeDescription, MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());
                                        } else {
                                            sizeDescription = SizeDescriptions.createSizeDescription("1*2", 2, 1, 2, 1.0f, 2.0f, 105);
                                            upsellTemplate = UpsellTemplate.createUpsellTemplate(null, sizeDescription, MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());
                                        }
                                    } else {
                                        upsellTemplate = UpsellTemplate.createUpsellTemplate(null, sizeDescription, MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());
                                    }
                                    // The subclass lays out the page with the padding and border
                                    // width from onCreate.
                                    layoutSizeTemplate(container, upsellTemplate, photoPadding, borderWidth, index);
                                    // Don't show the overlay here.
                                    View overlayLayout = container.findViewById(R.id.layout_overlay);
                                    // layout_overlay must be in the layout, or this throws and the
                                    // catch below prints it.
                                    overlayLayout.setVisibility(View.GONE);

                                    // When a subclass has set sizeTemplate, the frame is made
                                    // transparent and the product images restyled.
                                    if (sizeTemplate != null) {
                                        frame.setBackgroundColor(Color.TRANSPARENT);

                                        // For every type but TSHIRT, the front and back product
                                        // images are raised above the frame's other children.
                                        if (productType != ProductType.TSHIRT) {
                                            frame.bringChildToFront(container.findViewById(R.id.iv_product_front));
                                            frame.bringChildToFront(container.findViewById(R.id.iv_product_back));
                                        }

                                        // PLATE hides the front image but keeps its space; every
                                        // other type shows it, and the back always shows
                                        // upsell_product_overlay.
                                        container.findViewById(R.id.iv_product_front).setVisibility(productType == ProductType.PLATE ? View.INVISIBLE : View.VISIBLE);
                                        DeviceUtils.setImageResource(AppContext.getApplication(), (ImageView) container.findViewById(R.id.iv_product_back),
                                                R.drawable.upsell_product_overlay);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Tapping the low-resolution icon explains it in a one-button dialog.
                container.findViewById(R.id.iv_low_resolution).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        String title = getActivity().getResources().getString(R.string.low_resolution_title);
                        String msg = getActivity().getResources().getString(R.string.low_resolution_message);
                        builder.setTitle(title).setMessage(msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dlg = builder.create();
                        dlg.show();
                        // The button colour is set after show, because getButton returns null
                        // before the dialog has been created.
                        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_button_text));
                    }
                });
            } catch (Exception e) {
                // Errors while wiring listeners are printed and the container is still returned.
                e.printStackTrace();
            }
            return container;
        }
    }

    /**
     * Loads the preview of the cart item stored under slot.key into the slot's touch view and
     * calls the subclass's applyUpsellBitmap when the bitmap arrives.
     */
    protected void loadSlotImage(final MagnetFragment.PhotoSlot slot, final boolean isFromClick) {
        selectedCartItem = MyDealsUpsellManager.getInstance().getCartItem(slot.key);
        // A touch view tagged with this item's id already shows it, so it is only enabled; when
        // the view has a tag, slot.key must map to an item, since its id is read here.
        if (slot.touchView.getTag() != null && slot.touchView.getTag().equals(selectedCartItem.getItemId())) {
            slot.touchView.setEnabled(true);
        } else if (selectedCartItem != null) {
            // The target is imageSize, the screen-width square, scaled like the touch view.
            ImageViewAware imageViewAware = new ImageViewAware(imageSize, ViewScaleType.fromImageView(slot.touchView));
            String uri = selectedCartItem.getPreview();
            imageLoader.displayIntoHolder(uri, imageViewAware, imageOptions, new ImageLoadingListener2() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Checked again when loading starts: if the tag now matches, the view is only
                    // enabled; otherwise it hides and the progress bar shows until completion.
                    if (slot.touchView.getTag() != null && slot.touchView.getTag().equals(selectedCartItem.getItemId())) {
                        slot.touchView.setEnabled(true);
                        return;
                    } else {
                        slot.touchView.setVisibility(View.GONE);
                        if (slot.progressBar != null) {
                            slot.progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                    // On failure the touch view stays hidden and the progress bar keeps showing.
                    slot.touchView.setVisibility(View.GONE);
                    if (slot.progressBar != null) {
                        slot.progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (slot.progressBar != null) {
                        slot.progressBar.setVisibility(View.GONE);
                    }
                    // Load the image to the touch view.
                    slot.touchView.setImageBitmap(loadedImage);
                    // Show the touch view.
                    slot.touchView.setVisibility(View.VISIBLE);
                    // The current upsell must have at least one product; the first one's config
                    // goes to the subclass.
                    UpsellProductFactory.ProductConfig sizeTemplate = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts().get(0);
                    // Read again from the slot table, so the low-resolution check below uses the
                    // item stored under slot.key when loading completes.
                    selectedCartItem = MyDealsUpsellManager.getInstance().getCartItem(slot.key);
                    applyUpsellBitmap(sizeTemplate, loadedImage, slot.container, slot.layoutParams, slot.touchView, isFromClick);
                    // PNG previews use NORMAL_MODE and all other formats FRAME_MODE.
                    CustomPhotoView.ViewMode nextMode = DeviceUtils.isPNG(imageUri) ? CustomPhotoView.ViewMode.NORMAL_MODE : CustomPhotoView.ViewMode.FRAME_MODE;
                    slot.touchView.setCustomPhotoViewMode(nextMode);

                    MDImageMeta imageMeta = null;
                    // When the view has a mask helper its meta is used; otherwise
                    // isImageLowResolution falls back to the item's merged meta.
                    if (slot.touchView.getMaskHelper() != null) {
                        imageMeta = new MDImageMeta(slot.touchView.getMaskHelper().getMeta());
                    }

                    // The upsell caption serves as the size string; its text after "_" gives the
                    // product dimensions.
                    final boolean isLowResolution = isImageLowResolution(MyDealsUpsellManager.getInstance().getCurrentUpsell().getCaption(), selectedCartItem, imageMeta);
                    // slot.overlayLayout shows only when the result is low resolution.
                    slot.overlayLayout.setVisibility(isLowResolution ? View.VISIBLE : View.GONE);
                }

            });
        }
    }

    /**
     * Like loadSlotImage, but for the manager's current cart item and a crop container; it also
     * restyles the container and places the low-resolution warning.
     */
    protected void loadCropImage(final ViewGroup container, final ImageTouchView touchView, final ProgressBar progressBar,
                                 final ViewGroup.LayoutParams layoutParams, final boolean isFromClick) {
        selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
        if (touchView.getTag() != null && touchView.getTag().equals(selectedCartItem.getItemId())) {
            touchView.setEnabled(true);
        } else if (selectedCartItem != null) {
            // The holder uses CROP scaling whatever the touch view's scale type is.
            ImageViewAware imageViewAware = new ImageViewAware(imageSize, ViewScaleType.CROP);
            String uri = selectedCartItem.getPreview();
            imageLoader.displayIntoHolder(uri, imageViewAware, imageOptions, new ImageLoadingListener2() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (touchView.getTag() != null && touchView.getTag().equals(selectedCartItem.getItemId())) {
                        touchView.setEnabled(true);
                        return;
                    } else {
                        touchView.setVisibility(View.GONE);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                    touchView.setVisibility(View.GONE);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                // A cancelled load leaves the views as they were.
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    try {
                        // The front product image shows and the back hides; if either id is
                        // missing the exception is printed and loading continues.
                        container.findViewById(R.id.iv_product_front).setVisibility(View.VISIBLE);
                        container.findViewById(R.id.iv_product_back).setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // Load the image to the touch view.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) touchView.getLayoutParams();
                    // touchView must sit in a LinearLayout, since its params are cast to
                    // LinearLayout.LayoutParams; it is set to fill that parent.
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

                    touchView.setImageBitmap(loadedImage);
                    // Show the touch view.
                    touchView.setVisibility(View.VISIBLE);
                    touchView.setLayoutParams(lp);
                    UpsellProductFactory.ProductConfig sizeTemplate = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts().get(0);
                    applyUpsellBitmap(sizeTemplate, loadedImage, container, layoutParams, touchView, isFromClick);
                    CustomPhotoView.ViewMode nextMode = DeviceUtils.isPNG(imageUri) ? CustomPhotoView.ViewMode.NORMAL_MODE : CustomPhotoView.ViewMode.FRAME_MODE;
                    touchView.setCustomPhotoViewMode(nextMode);

                    // The parent is made transparent and centred horizontally, and its
                    // layout_image_holder child, which must exist, is hidden.
                    LinearLayout parent = (LinearLayout) touchView.getParent();
                    parent.setBackgroundColor(Color.TRANSPARENT);
                    parent.setGravity(Gravity.CENTER_HORIZONTAL);
                    View imageHolder = parent.findViewById(R.id.layout_image_holder);
                    imageHolder.setVisibility(View.GONE);

                    MDImageMeta imageMeta = null;
                    if (touchView.getMaskHelper() != null) {
                        imageMeta = new MDImageMeta(touchView.getMaskHelper().getMeta());
                    }

                    // Same check as in loadSlotImage, using the item read at the start of this
                    // method.
                    final boolean isLowResolution = isImageLowResolution(MyDealsUpsellManager.getInstance().getCurrentUpsell().getCaption(), selectedCartItem, imageMeta);
                    ViewGroup lowResArea = (ViewGroup) container.findViewById(R.id.layout_low_resolution);
                    if (lowResArea != null) {
                        // Deluxe screens place the warning 10 dp right of the photo area's left
                        // margin and 10 dp above its lower edge; Tote screens give it the photo
                        // area's size and margins.
                        if (MDBaseUpsellFragment.this instanceof BaseDesignDeluxeFragment) {
                            FrameLayout backView = (FrameLayout) container.findViewById(R.id.layout_product_frame);
                            FrameLayout.LayoutParams backLinearLayout = (FrameLayout.LayoutParams) ((LinearLayout) container.findViewById(R.id.layout_photo_area)).getLayoutParams();
                            FrameLayout.LayoutParams lowResLayoutParams = (FrameLayout.LayoutParams) lowResArea.getLayoutParams();
                            lowResLayoutParams.leftMargin = backLinearLayout.leftMargin + DeviceUtils.dipToPixels(getContext(), 10);
                            // The bottom margin is half the height difference plus 10 dp: a
                            // 1000-pixel frame with an 800-pixel photo area gives 100 pixels plus
                            // 10 dp.
                            lowResLayoutParams.bottomMargin = (backView.getHeight() - backLinearLayout.height) / 2 + DeviceUtils.dipToPixels(getContext(), 10);
                            lowResArea.setLayoutParams(lowResLayoutParams);
                        } else if (MDBaseUpsellFragment.this instanceof ToteFragment) {
                            copyLayoutParams(lowResArea, container);
                        }

                        View closeImage = lowResArea.findViewById(R.id.iv_low_resolution);
                        closeImage.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_low_resolution_icon));
                        // INVISIBLE keeps the warning's space, and bringToFront lifts it above the
                        // image just set.
                        lowResArea.setVisibility(isLowResolution ? View.VISIBLE : View.INVISIBLE);
                        lowResArea.bringToFront();
                    }
                }
            });
        }
    }

    /**
     * Only copy its parent layout params except the width and height.
     */
    protected void copyLayoutParams(ViewGroup source, ViewGroup destination) {
        // Width, height and all four margins are copied from destination's layout_photo_area,
        // which must be a LinearLayout with FrameLayout params; gravity and other fields take
        // FrameLayout.LayoutParams defaults.
        FrameLayout.LayoutParams backLinearLayout = (FrameLayout.LayoutParams) ((LinearLayout) destination.findViewById(R.id.layout_photo_area)).getLayoutParams();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(backLinearLayout.width, backLinearLayout.height);
        lp.setMargins(backLinearLayout.leftMargin, backLinearLayout.topMargin, backLinearLayout.rightMargin, backLinearLayout.bottomMargin);
        source.setLayoutParams(lp);
    }

    /**
     * Turns on gesture editing for the view, reopens the crop picker on tap, and rechecks
     * resolution after each edit.
     */
    public void setupImageTouchView(final ImageTouchView imageTouchView, MDPhotoEditHelper helper, final ViewGroup container,
                                    final ViewGroup.LayoutParams layoutParams) {
        imageTouchView.setEnabled(true);
        // A null helper leaves the scale type and mask helper as they are.
        if (helper != null) {
            imageTouchView.setScaleType(ImageView.ScaleType.MATRIX);
            imageTouchView.setInitialMaskHelper(helper);
        }

        imageTouchView.attachTouchListener();
        imageTouchView.setGestureEnabled(true);

        imageTouchView.setImageOnClickListener(new ImageTouchView.OnImageClickListener() {

            @Override
            public void onImageClick(View view) {
                // A tap reopens the single-choice picker for this same container and view.
                launchCropPicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, container, imageTouchView, layoutParams);
            }
        });

        imageTouchView.setImageChangeListener(new ImageTouchView.OnImageChangeListener() {
            @Override
            public void imageChanged(View view) {
                // The subclass hook runs before the check; the view must have a mask helper, or
                // reading its meta throws.
                onImageChanged(view);

                MDImageMeta meta = new MDImageMeta(((ImageTouchView) view).getMaskHelper().getMeta());
                // Checked against selectedCartItem, the item last loaded into the fragment, rather
                // than one tied to this view.
                boolean isImageAdjusted = isImageLowResolution(MyDealsUpsellManager.getInstance().getCurrentUpsell().getCaption(), selectedCartItem, meta);

                ViewGroup lowResArea = (ViewGroup) container.findViewById(R.id.layout_low_resolution);
                if (lowResArea != null) {
                    // View.setBackground exists from API 16, hence the gate; the visibility update
                    // runs on every version.
                    if (Build.VERSION.SDK_INT >= 16) {
                        View closeImage = lowResArea.findViewById(R.id.iv_low_resolution);
                        closeImage.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_low_resolution_icon));
                    }
                    lowResArea.setVisibility(isImageAdjusted ? View.VISIBLE : View.INVISIBLE);
                    lowResArea.bringToFront();
                }
            }
        });
    }

    /**
     * Empty hook, called after a picker selection has been loaded into a slot or crop view.
     */
    public void onPhotoChanged() {
    }

    /**
     * Multiplies each product dimension in isImageLowResolution to give the minimum pixels per
     * side; at 120, a side of 3 needs 360 pixels.
     */
    protected int getCornerRadius() {
        return 120;
    }

    /**
     * Check if an image will look low resolution for the specified product size.
     *
     * @param size The product size name. It should end with the product dimensions,
     *             for example "Magnet_3x3".
     */
    protected boolean isImageLowResolution(String size, final MDCartItem cartItem, final MDImageMeta imageMeta) {
        // Starts as the whole size string and is trimmed below to the part after the first "_".
        String dimensions = size;
        boolean isLowResolution = false;
        try {
            // It is hosted so no way to confirm resolution.
            if (cartItem.getUploadInfo().source == Source.Dropbox) {
                return false;
            }
            // Local HEIC or HEIF files, matched by path suffix in any letter case, are never
            // flagged.
            if (cartItem.getUploadInfo().source == Source.Local && !TextUtils.isEmpty(cartItem.getUri())) {
                // HEIC format ignored.
                String path = cartItem.getUri().toLowerCase();
                if (path.endsWith("heic") || path.endsWith("heif")) {
                    return false;
                }
            }
            // An empty size string cannot be parsed, so it counts as not low resolution.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && size.isEmpty()) {
                return false;
            }
            // A passed meta takes priority; otherwise the item's merged meta for this size is
            // used, and with neither the factor stays 1 and the image counts as not rotated.
            MDImageMeta currentMeta = imageMeta != null ? imageMeta : cartItem.getMergedMeta(size);
            boolean isImageAdjust = false;
            float minResoFactor = 1f;
            if (currentMeta != null) {
                // Any rotation whose magnitude is at least 0.01 counts as adjusted.
                isImageAdjust = Math.abs(currentMeta.rotation - 0.0f) < 0.01f ? false : true;
                // minScale scales both required sizes: 0.5 halves them.
                minResoFactor = currentMeta.minScale;
            }

            int width = cartItem.getImageWidth();
            int height = cartItem.getImageHeight();

            // Images with unknown or zero size skip the comparison and return false.
            if (width != 0 && height != 0 && width >= 1 && height >= 1) {
                int actualSmallerDimen = Math.min(width, height);
                int actualBigerDimen = Math.max(width, height);

                // For a size with no "_", the whole string must already be "<width>x<height>".
                if (size.contains("_")) {
                    dimensions = size.substring(size.indexOf("_") + 1);
                }
                // The text after the first "_" must be "<width>x<height>". For "Magnet_3x3" that
                // leaves dimensions = "3x3", so productWidth = 3 and productHeight = 3. A size with no "x"
                // or with a non-numeric part throws, and the catch below turns that into false.
                double productWidth = Double.valueOf(dimensions.substring(0, dimensions.indexOf("x")));
                double productHeight = Double.valueOf(dimensions.substring(dimensions.indexOf("x") + 1, dimensions.length()));
                double factor = minResoFactor;
                // Worked example: image 1000 × 300, size "Poster_4x6", factor 1, giving minWidth
                // 480 and minHeight 720; unrotated, 300 < 480 gives true. With factor 0.5 the
                // minimums are 240 and 360, and 300 ≥ 240 and 1000 ≥ 360 give false.
                int minWidth = (int) (productWidth * getCornerRadius() * factor);
                int minHeight = (int) (productHeight * getCornerRadius() * factor);

                // A square image with minScale within 0.01 of 1 returns here, comparing only the
                // smaller image side with minWidth. The branches below run for all other cases.
                if (cartItem.getImageWidth() == cartItem.getImageHeight() && Math.abs(factor - 1.0) < 0.01) {
                    return actualSmallerDimen < minWidth;
                }
                // A rotated image compares only its smaller side with minHeight, so the example
                // above rotated at factor 1 gives 300 < 720, true.
                if (isImageAdjust) {
                    if (actualSmallerDimen < minHeight) {
                        isLowResolution = true;
                    }
                } else {
                    // Note: should use smaller dimension to detect non-square products.
                    if (actualSmallerDimen < minWidth || actualBigerDimen < minHeight) {
                        isLowResolution = true;
                    }
                }
            }
            return isLowResolution;
        } catch (Exception e) {
            // Any exception, such as a null cart item, null upload info or a malformed size, is
            // printed and answered with false.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A second call does nothing, since the first sets the cache to null.
     */
    public void releaseBitmapCacheInternal() {
        if (bitmapCache != null) {
            bitmapCache.evictAll();
            bitmapCache = null;
        }
    }

    /**
     * Copies the face anchor point, face list and main face onto the cart item; a null result or
     * item returns at once.
     */
    private void applyFaceData(WDFaceResult faceResult, Photo photo, MDCartItem cartItem) {
        if (faceResult == null || cartItem == null) {
            return;
        }
        String cartItemId = cartItem.getItemId();
        // The anchor must be non-null, since its x and y are read below.
        PointF faceFocusArea = faceResult.getAnchor();
        List<WDFace> faces = faceResult.getFaces();
        WDFace face = faceResult.getFace();
        // Looked up by id in MDCart rather than using cartItem directly; if the id is not in
        // MDCart nothing is set.
        MDCartItem item = MDCart.getInstance().findItemById(cartItemId);
        if (item != null) {
            item.setFaceX(faceFocusArea.x);
            item.setFaceY(faceFocusArea.y);
            item.setFaces(faces);
            item.setFace(face);
        }
    }

    /**
     * Pager adapter for size pages: each position gets a freshly inflated SizeImageHolder view,
     * and the first page and the primary page are kept for callers.
     */
    public static class UpsellPagerAdapter extends PagerAdapter {
        private Fragment fragment;
        private View primaryView;
        private View currentView;
        private ProductType productType;
        private String cachePrefix;

        public UpsellPagerAdapter(Fragment fragment, String cachePrefix) {
            this.fragment = fragment;
            // fragment must be an MDBaseUpsellFragment; its productType is read once here, so the
            // adapter should be built after onCreate has set it.
            this.productType = ((MDBaseUpsellFragment) fragment).productType;
            this.cachePrefix = cachePrefix;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // PILLOW, JOURNAL and MUG get two pages; every other type, and a null type, gets one.
            int count = 1;
            if (productType != null) {
                switch (productType) {
                    case PILLOW:
                    case JOURNAL:
                    case MUG:
                        count = 2;
                        break;
                    default:
                        count = 1;
                }
            }
            return count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new holder per call, so each page view is inflated fresh.
            SizeImageHolder holder = new SizeImageHolder(cachePrefix);
            View view = holder.inflateSizeView(fragment, container, position);

            // Only position 0 is kept as currentView; creating other pages does not change it.
            if (position == 0) {
                currentView = view;
            }

            // Added at index 0, so each new page goes before existing children in child order.
            container.addView(view, 0);
            return view;
        }

        public View getCurrentView() {
            return currentView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Does not call the superclass; only the reference to the shown page is updated.
            primaryView = ((View) object);
        }

        public View getPrimaryView() {
            return primaryView;
        }
    }

    /**
     * 图片的 view
     */
    public static class SizeImageHolder {
        public String prefix;
        public RelativeLayout container;
        public FrameLayout layout;
        public ImageView imageView;
        public ProgressBar progressBar;
        /**
         * The inflated page; once set, inflateSizeView reuses it instead of inflating again.
         */
        public View view;

        public SizeImageHolder(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Inflates item_upsell_size, looks up its parts and posts layoutSizeTemplate with a
         * template chosen from the owner's selected cart item.
         */
        public View inflateSizeView(final Fragment fragment, ViewGroup parent, final int index) {
            if (view == null) {
                view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_upsell_size, parent, false);
            }
            // The tag joins "select_size_image_container" and the index, the same scheme
            // PhotoPageHolder uses.
            view.setTag("select_size_image_container" + index);

            layout = (FrameLayout) view.findViewById(R.id.layout_size_frame);
            progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
            imageView = (ImageView) view.findViewById(R.id.iv_size_image);
            container = (RelativeLayout) view.findViewById(R.id.layout_size_container);

            // fragment must be an MDBaseUpsellFragment; its selectedCartItem, padding and border
            // width are read here.
            final MDBaseUpsellFragment owner = (MDBaseUpsellFragment) fragment;
            final UpsellTemplate upsellTemplate;
            // Same aspect rule as PhotoPageHolder: square "1*1", wide "2*1", otherwise "1*2", and
            // a null description when there is no cart item.
            if (owner.selectedCartItem != null) {
                SizeDescriptions.PhotoDimensions sizeDescription = null;
                if (owner.selectedCartItem.isSquareAspect()) {
                    sizeDescription = SizeDescriptions.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105);
                    upsellTemplate = UpsellTemplate.createUpsellTemplate(null, sizeDescription, MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());
                } else if (owner.selectedCartItem.isWideAspect()) {
                    // Landscape
                    sizeDescription = SizeDescriptions.createSizeDescription("2*1", 2, 2, 1, 2.0f, 1.0f, 105);
                    upsellTemplate = UpsellTemplate.createUpsellTemplate(null, sizeDescription, MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());
                } else {
                    sizeDescription = SizeDescriptions.createSizeDescription("1*2", 2, 1, 2, 1.0f, 2.0f, 105);
                    upsellTemplate = UpsellTemplate.createUpsellTemplate(null, sizeDescription, MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());
                }
            } else {
                SizeDescriptions.PhotoDimensions sizeDescription = null;
                upsellTemplate = UpsellTemplate.createUpsellTemplate(null, sizeDescription, MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());
            }

            // Posted so the template is applied on a later main-thread pass, after instantiateItem
            // has added this view to the pager.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // Apply the template.
                    owner.layoutSizeTemplate((ViewGroup) view, upsellTemplate, owner.photoPadding, owner.borderWidth, index);
                }
            });
            return view;
        }
    }

    /**
     * Inner pager adapter for photo pages built by PhotoPageHolder; it reads the fragment's
     * productType on every call.
     */
    public class PhotoPagerAdapter extends PagerAdapter {
        private List<String> paths;
        private LayoutInflater inflater;
        private View primaryView;

        public PhotoPagerAdapter(List<String> paths) {
            this.paths = paths;
            // Inflates with the application context, so pages use the application theme rather
            // than the activity's.
            Context appContext = AppContext.getApplication().getApplicationContext();
            inflater = LayoutInflater.from(appContext);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // The seventeen listed types get one page, PILLOW gets two, and any other type, FRAME
            // included, one page per path; null paths give 0.
            int pagerCount = 0;
            if (productType == ProductType.TSHIRT
                    || productType == ProductType.PLATE
                    || productType == ProductType.WALLFRAME
                    || productType == ProductType.CANVAS_SHIP
                    || productType == ProductType.EASEL
                    || productType == ProductType.POSTER
                    || productType == ProductType.ACRYLIC
                    || productType == ProductType.ORNAMENT
                    || productType == ProductType.PUZZLE
                    || productType == ProductType.GROCERY
                    || productType == ProductType.MAGNET
                    || productType == ProductType.BLANKET
                    || productType == ProductType.TOTE
                    || productType == ProductType.TILE
                    || productType == ProductType.POPSOCKET
                    || productType == ProductType.WOODENHEART
                    || productType == ProductType.PHOTOBUNDLE) {
                pagerCount = 1;
            } else if (productType == ProductType.PILLOW) {
                pagerCount = 2;
            } else {
                pagerCount = paths != null ? paths.size() : 0;
            }
            return pagerCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoPageHolder photoPageHolder = null;
            if (productType != null) {
                switch (productType) {
                    // FRAME keys each holder by the path at that position, so position must index
                    // into paths; no holder is made otherwise.
                    case FRAME:
                        if (position >= 0 && position < paths.size()) {
                            photoPageHolder = new PhotoPageHolder(paths.get(position));
                        }
                        break;
                    default:
                        // Every other type, and a null type, uses an empty key.
                        photoPageHolder = new PhotoPageHolder("");
                        break;
                }
            } else {
                photoPageHolder = new PhotoPageHolder("");
            }
            // createView registers the layout listener that applies the template later.
            View view = photoPageHolder.createView(inflater, container, position);

            container.addView(view, 0);
            return view;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Calls the superclass first, then records the shown page.
            super.setPrimaryItem(container, position, object);
            primaryView = ((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Parcelable saveState() {
            // No state is saved, so the pager restores nothing after recreation.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Empty overrides of the View-based update callbacks.
         */
        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }
    }

    /**
     * Returns the field itself, not a copy; onCreate calls this, so an override runs there.
     */
    protected List<MDCart.MDCartItem> getCartItems() {
        return cartItems;
    }
}
