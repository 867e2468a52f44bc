/*
 * Shows a photo book upsell screen that cycles through several book pages like an animated GIF,
 * filling each page's photo slots with pictures from the user's cart. onCreate builds one hidden
 * container per page, with the slot views first and a "hand" overlay image last. It then matches
 * cart items to slots and starts the banner, background and overlay loads. Once the root view is
 * laid out, each slot's photo is loaded and placed in scaled design coordinates. "PAINTED" is
 * posted when the banner, background and layout flags are all set. A scheduler started in onResume
 * and shut down in onPause asks the main-thread handler to show the next page, but only after
 * every photo and overlay is marked loaded.
 */
package com.zalrolix.screens.mydeals.upsell.product.pcu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils.DeviceType;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.ProductConfig;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.UpsellOffer;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitLayout;

public class PhotoBookGifPCUActivity extends MDBasePCUActivity {

    /**
     * Per page, per photo slot: the corner radii in design units, scaled by placePhoto before
     * drawing.
     */
    private int[][][] cornerRadii;
    /**
     * Slot rectangles in design units, measured from the top of the preview area, indexed
     * [page][slot].
     */
    private Rect[][] photoRects;
    /**
     * Number of photo slots on each page; it sizes the rows of photoViews, photoLoaded and
     * cartItems.
     */
    private int[] photoCounts;

    private CustomPhotoView[][] photoViews;
    /**
     * Per-slot orientation wanted: "landscape", "portrait" or "square", compared
     * case-insensitively in assignCartItems.
     */
    private String[][] photoOrientations;
    /**
     * Set to true when a slot's image load completes, is cancelled or fails, so a broken image
     * does not stop rotation. Rows exist only when the cart has items.
     */
    private boolean[][] photoLoaded;
    /**
     * Set to true by each page's overlay load callback; rotateTask waits until every entry is
     * true.
     */
    private boolean[] pageLoaded;
    private boolean bannerLoaded;
    private boolean backgroundLoaded;
    private boolean contentReady;

    private int screenWidth;
    private int screenHeight;

    private MDCart.MDCartItem[][] cartItems;


    /**
     * Design-space defaults; onCreate replaces them with the configured background size or a
     * per-device fallback.
     */
    private int designWidth = 750;
    private int designHeight = 1334;
    /**
     * Height of the book preview strip in design units; it is anchored to the bottom of the
     * screen.
     */
    private int previewHeight = 644;
    private int controlsHeight = designHeight - previewHeight;
    /**
     * Initial value only; onCreate sets it again per device type, flagged offer and smart offer.
     */
    private int topOffset = DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceType.PAD_3x4 ? 240 : 164;

    private ImageView headerImage;
    private AutofitLayout autofitLayout;
    private Button ctaButton;
    private ImageView backgroundImage;
    private View footerView;

    /**
     * Used for remote previews. Memory and disk caching are on, with RGB_565 and power-of-two
     * sampling to keep bitmaps small.
     */
    private ImageOptions cachedImageOptions = new ImageOptions.Builder().setEmptyImage(AppResources.DrawableIds.loading_placeholder).setErrorImage(AppResources.DrawableIds.failed_placeholder).setCacheInMemory(true).setCacheOnDisk(true).setBitmapConfig(Bitmap.Config.RGB_565).setDisplayer(new BitmapDisplayer()).setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
    /**
     * Same as cachedImageOptions but without disk caching; layoutPage picks it for previews whose
     * URI starts with "file:".
     */
    private ImageOptions uncachedImageOptions = new ImageOptions.Builder().setEmptyImage(AppResources.DrawableIds.loading_placeholder).setErrorImage(AppResources.DrawableIds.failed_placeholder).setCacheInMemory(true).setCacheOnDisk(false).setBitmapConfig(Bitmap.Config.RGB_565).setDisplayer(new BitmapDisplayer()).setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

    /**
     * Starts at 1 because page 0 is already visible, so the first rotation moves to page 1.
     */
    private int pageIndex = 1;
    private int pageCount = 1;
    private ViewGroup[] pageContainers;
    private CustomPhotoView[] pageBackgrounds;
    private ScheduledExecutorService scheduler;
    /**
     * Replaced by the configured animation time; it is both the initial delay and the period of
     * rotation.
     */
    private long rotationIntervalMs = 3000L;

    /**
     * Holds the activity weakly so queued messages do not keep it alive; once it has been
     * collected, messages are ignored.
     */
    private static class ActivityHandler extends Handler {
        public WeakReference<PhotoBookGifPCUActivity> activityRef = null;

        public ActivityHandler(PhotoBookGifPCUActivity activity) {
            if (null != activity) {
                activityRef = new WeakReference<>(activity);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().rotatePage();
            }
        }
    }

    /**
     * Runs on the scheduler thread. It only hands rotation to the handler once all images are in,
     * so view changes happen on the handler's thread and not here.
     */
    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // When the cart was empty, cartItems is null and the photoLoaded rows were never
            // allocated, so only the overlay flags are checked.
            if (cartItems != null) {
                for (int i = 0; i < pageCount; i++) {
                    for (int j = 0; j < photoLoaded[i].length; j++) {
                        if (!photoLoaded[i][j]) {
                            return;
                        }
                    }
                }

            }
            for (int j = 0; j < pageLoaded.length; j++) {
                if (!pageLoaded[j]) {
                    return;
                }
            }
            handler.sendEmptyMessage(0);
        }
    };

    private  ActivityHandler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.activity_photobook_gif_pcu);

        headerImage = (ImageView) findViewById(AppResources.Ids.header_image);
        backgroundImage = (ImageView) findViewById(AppResources.Ids.background_image);
        footerView = findViewById(AppResources.Ids.footer);

        // Without an offer or a first product the screen closes at once and returns before any
        // views or the handler are set up.
        final UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        if (offer == null) {
            closeUpsell(true);
            return;
        }
        // Only the offer's first product drives this screen.
        final ProductConfig config = offer.getProducts().get(0);
        if (config == null) {
            closeUpsell(true);
            return;
        }

        handler = new ActivityHandler(this);

        // A zero width or height here selects the device-type fallback below.
        designWidth = (int) config.getBackgroundSize().width;
        designHeight = (int) config.getBackgroundSize().height;

        // The real display size comes from getRealMetrics on API 17 and above, or from the
        // raw-size methods through reflection on older systems. setupPhotoLayout later replaces
        // both values with the root view's measured size.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } else {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                screenWidth = (Integer) mGetRawW.invoke(display);
                screenHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                //this may not be 100% accurate, but it's all we've got
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
                ScreenLog.e("Display Info", "Couldn't use reflection to get the real display metrics.");
            }

        }

        if (designWidth == 0 || designHeight == 0) {
            if (DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceType.PAD_3x4) {
                designWidth = 768 * 2;
                designHeight = 1024 * 2;
            } else if (DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceType.PHONE_1x2) {
                designWidth = 480 * 3;
                designHeight = 2960;
            } else {
                designWidth = 375 * 2;
                designHeight = 560 * 2 + 214;
            }
        }
        // Preview height by device type. For example, the default branch gives 2424 - 1780 = 644
        // and PHONE_1x2 gives 2558 - 1195 = 1363 design units.
        if (DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceType.PAD_3x4) {
            topOffset = 240;
            previewHeight = 1136;
        } else if (DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceType.PHONE_1x2) {
            topOffset = 338;
            previewHeight = 2558 - 1195;
        } else {
            topOffset = 164;
            previewHeight = 2424 - 1780;
        }
        controlsHeight = designHeight - previewHeight;

        // A flagged offer shifts the banner top offset per device; a smart offer then replaces it
        // with its own margin, which wins because it is applied last.
        if (MyDealsUpsellManager.getInstance().getCurrentUpsell().isFlagged()){
            switch( DeviceUtils.checkDeviceType(AppContext.getApplication())) {
                case PAD_3x4 :
                    topOffset = 1366-1183;
                    break;
                case PHONE_1x2 :
                    topOffset = 2267-1974;
                    break;
                default:
                    topOffset = 132;
                    break;
            }
        }
        if (offer.isSmart()){
            topOffset = offer.getTopMargin();
        }

        FrameLayout container = (FrameLayout) findViewById(AppResources.Ids.photo_container);
        autofitLayout =(AutofitLayout) findViewById(AppResources.Ids.autofit_layout);
        ctaButton = (Button) findViewById(AppResources.Ids.cta_button);

        // These config arrays are indexed by page and must each have at least getFrameCount()
        // rows. photoCounts[i] must not exceed the slot rows for page i.
        photoRects = config.getGifPhotoRects();
        cornerRadii = config.getGifPhotoOffsets();
        photoOrientations =config.getGifPreferences();
        photoCounts = config.getGifPhotoCounts();

        pageCount = config.getFrameCount();

        photoViews = new CustomPhotoView[pageCount][];
        pageContainers = new ViewGroup[pageCount];
        pageBackgrounds = new CustomPhotoView[pageCount];
        photoLoaded = new boolean[pageCount][];
        pageLoaded = new boolean[pageCount];
        rotationIntervalMs = config.getAnimationTime();

        // The overlay is added after the slot views, so it is drawn on top of the photos. The
        // frame count must be at least one, because page 0 is shown directly after the loop.
        for (int i = 0; i < pageCount; i++) {
            pageContainers[i] = new FrameLayout(this);
            photoViews[i] = new CustomPhotoView[photoCounts[i]];

            for (int j = 0; j < photoCounts[i]; j++) {
                photoViews[i][j] = new CustomPhotoView(this);
                pageContainers[i].addView(photoViews[i][j]);
            }
            pageBackgrounds[i] = new CustomPhotoView(PhotoBookGifPCUActivity.this);
            pageContainers[i].addView(pageBackgrounds[i]);
            container.addView(pageContainers[i]);

            pageContainers[i].setVisibility(View.GONE);
        }
        pageContainers[0].setVisibility(View.VISIBLE);

        postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "SEEN");

        // assignCartItems allocates cartItems and the photoLoaded rows, which the layout listener
        // registered next reads when it runs.
        assignCartItems();
        setupPhotoLayout();

        // On tablets the header starts 80dp down; the banner callback then replaces this margin
        // with the computed topMargin.
        if (DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceType.PAD_3x4) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerImage.getLayoutParams();
            layoutParams.topMargin = DeviceUtils.dipToPixels(PhotoBookGifPCUActivity.this, 80);
        }
        BannerLoader.getInstance().loadBannerInto(MyDealsUpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl(), headerImage, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String backgroundURL, View view, Bitmap loadedImage) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                // scale the blank space below the top nav bar to the screen height
                int topMargin =  (int) (displayMetrics.heightPixels * topOffset / (float) designHeight);
                if (offer.isSmart()) {
                    // For smart offers the margin is used as pixels without scaling.
                    topMargin = offer.getTopMargin();
                }
                // calculate the scale to fit the layout into the screen
                float scale = displayMetrics.widthPixels / (float) designWidth;

                // the photo book preview height scaled to the screen
                int pbPreviewHeight = (int) (previewHeight * scale);

                // calculate the maximum space available
                int availableSpace = displayMetrics.heightPixels - pbPreviewHeight - DeviceUtils.dipToPixels(AppContext.getApplication(), 20) - ctaButton.getMeasuredHeight() - topMargin;

                int width = displayMetrics.widthPixels;
                int height = availableSpace;

                if (loadedImage != null) {
                    // A 1000x600 banner at full width would be 648 px high. That exceeds 547, so
                    // the width shrinks to 547 * 1000 / 600 = 911 with height 547; otherwise the
                    // full width is kept.
                    int resizedHeight = (int) ((float) width * loadedImage.getHeight() / loadedImage.getWidth());
                    // will the loaded image fit in the available space?
                    if (resizedHeight > availableSpace) {
                        width = (int) (height * loadedImage.getWidth() / (float) loadedImage.getHeight());
                    } else {
                        height = resizedHeight;
                    }
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) headerImage.getLayoutParams();
                layoutParams.topMargin = topMargin;
                layoutParams.width = width;
                layoutParams.height = height;
                headerImage.setLayoutParams(layoutParams);
                headerImage.setScaleType(ImageView.ScaleType.FIT_XY);

                // now fix the position of the button
                FrameLayout.LayoutParams btnLayoutParams = (FrameLayout.LayoutParams) ctaButton.getLayoutParams();
                // The button sits 10dp below the header's bottom edge and is shown only after the
                // header has been sized.
                btnLayoutParams.topMargin = layoutParams.topMargin + layoutParams.height + DeviceUtils.dipToPixels(AppContext.getApplication(), 10);
                btnLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                ctaButton.setLayoutParams(btnLayoutParams);
                ctaButton.setVisibility(View.VISIBLE);

                // Each of the three completion points checks the other two flags, so whichever
                // finishes last posts "PAINTED".
                bannerLoaded = true;
                if (contentReady && backgroundLoaded) {
                    postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "PAINTED");
                }
            }
        });

        // The background loads at the design size; its callback is onImageLoaded.
        BannerLoader.getInstance().loadBannerSized(config.getBackground(), new ImageSize(designWidth, designHeight), backgroundImage, -1, (backgroundURL, view, loadedImage) -> onImageLoaded(backgroundURL, view, loadedImage));

        String[] handImages = config.getHandImages();

        if (handImages != null) {
            // Pages with no overlay entry never get pageLoaded set, so rotation does not start
            // unless each page has a hand image.
            for (int i = 0; i < handImages.length && i < pageCount; i++) {
                final int index = i;
                BannerLoader.getInstance().loadBannerSized(handImages[i], new ImageSize(designWidth, designHeight), pageBackgrounds[i], -1,  new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(String backgroundURL, View view, Bitmap loadedImage) {
                        pageLoaded[index] = true;
                    }
                });
            }
        }

        footerView.setVisibility(View.VISIBLE);
        if(!TextUtils.isEmpty(config.getButton())){
            ctaButton.setText(config.getButton());
        }

        if(!TextUtils.isEmpty(config.getButtonColor())){
            // The hex color tints the button background and leaves its shape drawable in place.
            int bColor = DeviceUtils.colorWithHexString(config.getButtonColor());
            ViewCompat.setBackgroundTintList(ctaButton, ColorStateList.valueOf(bColor));
        }

        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();

                // Records the store choice and closes the upsell before launching the viewer. A
                // non-empty external URL overrides the default store URL.
                postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "VIEWINSTORE");

                closeUpsell(false);
                String APP_STORE_URL = PhotoBookGifPCUActivity.this.getString(AppResources.StringIds.app_store_url);

                String storeURL = APP_STORE_URL;
                if (!TextUtils.isEmpty(config.getExternalUrl())) {
                    storeURL = config.getExternalUrl();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeURL));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    ScreenLog.e("PhotoBookGifPCUActivity", "openStore--->no market app found!");
                }

                com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker.pbPCACTATapped();
            }
        });

        TextView textView = (TextView) footerView.findViewById(AppResources.Ids.no_thanks_text);

        if (!TextUtils.isEmpty(config.getColorValue())) {
            // A malformed color string only prints a stack trace, and the text keeps its layout
            // color.
            try {
                textView.setTextColor(DeviceUtils.colorWithHexString(config.getColorValue()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // setFlags replaces every paint flag with underline alone, so anti-aliasing has to be
        // turned on again afterwards.
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView.getPaint().setAntiAlias(true);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker.PCANoThanksButtonTapped();

                // When opened from My Deals, the button clears flag P and finishes without posting
                // "NOTHANKS"; otherwise it posts the choice and closes the upsell.
                if(fromMyDeals){
                    MyDealsUpsellManager.getInstance().setFlagP(false);
                    finish();
                }else{
                    MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "NOTHANKS");
                    closeUpsell(true);
                }

                com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker.pbPCANoThanksTapped();
            }
        });

       com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker.pbPCADisplayed();
    }

    /**
     * Background completion; it posts "PAINTED" only if layout and banner are already done.
     */
    private void onImageLoaded(String uri, View view, Bitmap loadedImage) {
        backgroundLoaded = true;
        if (contentReady && bannerLoaded) {
            postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "PAINTED");
        }
    }

    @Override
    protected void onResume() {
        // Rotation restarts on every resume, paired with the shutdown in onPause. "PAINTED" can be
        // posted again here without checking contentReady.
        super.onResume();
        DeviceUtils.hideStatusBar(this);
        startRotation();
        if (bannerLoaded && backgroundLoaded) {
            postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "PAINTED");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the display with the first product's SKU, skipping it when the offer or product
        // is missing.
        UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        if(offer!=null){
            ProductConfig product = offer.getProducts().get(0);
            if(product!=null) {
                com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker.PCADisplayed("Photobooks", product.getSku());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker.PCAHidden();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A shut-down executor rejects new tasks, so the reference is cleared and the next
        // startRotation creates a fresh one.
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    private void rotatePage() {
        // Example with 3 pages: pageIndex 1, 2, 3, 4 shows pages 1, 2, 0, 1. With one page, page 0
        // stays visible.
        int currentPage = pageIndex++ % this.pageCount;
        ScreenLog.d("PhotoBookGIf", "" + currentPage);

        for (int i = 0; i < pageContainers.length; i++) {
            if (i == currentPage) {
                pageContainers[i].setVisibility(View.VISIBLE);
                pageContainers[i].bringToFront();
                // The autofit layout is raised after the page so it stays above the newly fronted
                // page container.
                autofitLayout.bringToFront();
            } else {
                pageContainers[i].setVisibility(View.GONE);
            }
        }
    }

    public void startRotation() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // The first switch comes one interval after resume. The configured animation time must be
        // positive, because scheduleAtFixedRate rejects a period of zero or less.
        scheduler.scheduleAtFixedRate(rotateTask, rotationIntervalMs, rotationIntervalMs, TimeUnit.MILLISECONDS);
    }

    private void assignCartItems() {
        List<MDCartItem> items = MDCart.getInstance().getItems();
        // With an empty cart, cartItems stays null and every slot is left without a photo.
        if (items.size() > 0) {
            cartItems = new MDCartItem[pageCount][];
            int select = 0;
            for (int j = 0; j < pageCount; j++) {
                pageLoaded[j] = false;
                photoLoaded[j] = new boolean[photoCounts[j]];
                cartItems[j] = new MDCartItem[photoCounts[j]];
                for (int i = 0; i < photoCounts[j]; i++) {

                    MDCartItem item = null;
                    // The search for each slot starts at select, which moves past the matched
                    // item, or forward by one when no item matches.
                    for (int k = select; k < items.size(); k++) {

                        item = items.get(k);
                        // Slots are filled in cart order; an item that matches the slot's
                        // orientation is used, and the items before it are skipped for later
                        // slots.
                        if ("landscape".equalsIgnoreCase(photoOrientations[j][i]) && item.isWideAspect()) {
                            select = k + 1;
                            break;
                        }
                        if ("portrait".equalsIgnoreCase(photoOrientations[j][i]) && item.isTallAspect()) {
                            select = k + 1;
                            break;
                        }
                        if ("square".equalsIgnoreCase(photoOrientations[j][i]) && item.isSquareAspect()) {
                            select = k + 1;
                            break;
                        }
                        item = null;
                    }
                    if (item == null) {
                        // Example: cart [A wide, B tall, C square], slots portrait, landscape,
                        // landscape. The portrait slot takes B (select 2). The next slot finds no
                        // wide item from index 2 and takes C (select 3). The last slot is clamped
                        // to index 2 and takes C again.
                        int index = Math.min(select, items.size() - 1);
                        item = items.get(index);
                        select++;
                    }
                    cartItems[j][i] = item;
                    if (items.size() == 0) {
                        items = MDCart.getInstance().getItems();
                    }
                }
            }
        }

    }

    private void setupPhotoLayout() {
        final View root = findViewById(AppResources.Ids.root_layout);
        // Runs once after the first layout pass, so the root's measured size is known before any
        // photo is positioned.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // These sizes replace the display values from onCreate and are the ones placePhoto
                // scales with.
                screenWidth = root.getMeasuredWidth();
                screenHeight = root.getMeasuredHeight();

                for (int j = 0; j < pageCount; j++) {
                    layoutPage(j, pageBackgrounds[j], photoCounts[j], null, photoViews[j], photoRects[j], cornerRadii[j], cartItems == null ? null : cartItems[j]);
                }
                contentReady = true;
                if (bannerLoaded && backgroundLoaded) {
                    postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "PAINTED");
                }
            }
        });
    }

    /**
     * pageView is the page's overlay. It fills the screen width with the scaled preview height,
     * anchored to the bottom. For example, 1080 * 644 / 750 gives 927 px.
     */
    private void layoutPage(final int page, ImageView pageView, int photoCount, ImageView pageBackground, CustomPhotoView[] photoViews, Rect[] rects, int[][] radiusArray, final MDCartItem[] items) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        //the loaded image will always fill the available width
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * previewHeight / designWidth;
        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        pageView.setLayoutParams(layoutParams);

        if (items != null) {
            // Only slots that have both a cart item and a view are loaded; the flag is set for
            // cancelled and failed loads too, so rotation can still start.
            for (int i = 0; i < items.length && i < photoCount; i++) {
                final int index = i;
                ImageLoadingListener2 listener = new ImageLoadingListener2() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        ScreenLog.d("PhotoBookGifPCUActivity", "onLoadingComplete: ");
                        photoLoaded[page][index] = true;
                        MDCartItem item = items[index];
                        placePhoto(loadedImage, rects[index], photoViews[index], radiusArray[index], item);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                        ScreenLog.d("PhotoBookGifPCUActivity", "onLoadingCancelled: ");
                        photoLoaded[page][index] = true;
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        ScreenLog.d("PhotoBookGifPCUActivity", "onLoadingFailed: ");
                        photoLoaded[page][index] = true;
                    }
                };

                loadImage(items[i].getPreview().startsWith("file:") ? uncachedImageOptions : cachedImageOptions, items[i].getPreview(), photoViews[i], listener);
            }
        }
    }

    private void placePhoto(final Bitmap bitmap, Rect rect, CustomPhotoView photoView, int[] borderRadii, MDCartItem item) {

        // figure out the UI scale based on the screen width
        float scale = (float) screenWidth / (float) designWidth;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) photoView.getLayoutParams();

        layoutParams.leftMargin = (int) (rect.left * scale);
        layoutParams.topMargin = (int) (rect.top * scale + (screenHeight - previewHeight * scale));
        layoutParams.width = (int) (rect.width() * scale);
        layoutParams.height = (int) (rect.height() * scale);
        photoView.setLayoutParams(layoutParams);

        float[] cornerRadiusConverted = new float[borderRadii.length];
        for (int j = 0; j < borderRadii.length; j++) {
            cornerRadiusConverted[j] = borderRadii[j] * scale;
        }

        // The edit helper is sized to the slot view, and the item's first saved photo edit is
        // applied if one exists.
        MDPhotoEditHelper editHelper = item.initEditHelperWithSizes("1x1", new SizeF(layoutParams.width, layoutParams.height), new SizeF(layoutParams.width, layoutParams.height), new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);
        if (item.getPhotoKeys() != null && item.getPhotoKeys().size() > 0) {
            MDPhotoEditHelper.MDImageMeta meta = item.getPhotoEdit(item.getPhotoKeys().get(0));
            if (meta != null) {
                editHelper.applyMeta(meta);
            }
        }
        photoView.setPhoto(editHelper, bitmap, new RectF(0, 0, layoutParams.width, layoutParams.height), cornerRadiusConverted, CustomPhotoView.ViewMode.FRAME_MODE);
    }

    protected void loadImage(ImageOptions options, final String imageUrl, final ImageView imageView, ImageLoadingListener listener) {
        // The view's earlier request and image are cleared before the 512x512 load, so a late
        // result cannot land in the reused view.
        ImageLoader.getInstance().cancelDisplay(imageView);
        imageView.clearAnimation();
        imageView.setImageDrawable(null);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();

        ImageSize targetSize = new ImageSize(512, 512);
        ImageLoader.getInstance().loadIntoView(imageUrl, imageView, targetSize, options, listener);
    }

    /**
     * prevent user from going back.
     */
    @Override
    public void onBackPressed() {
        // Back does nothing unless fromMyDeals is set.
        if(fromMyDeals) {
            super.onBackPressed();
        }
    }
}
