/*
 * Shows the current upsell offer as a screen with a tinted action button that opens a web address,
 * an underlined decline link, a banner sized to its bitmap, and a timed slideshow of pages. Each
 * page stacks the selected cart photos, placed in frame rectangles, under a background image
 * scaled to cover the photo container. setupPages builds the views, assigns cart items to slots,
 * then starts the background loads. Each finished background starts its own page's photo loads,
 * and each photo callback sets a flag. The slideshow begins once every flag is set, and onDestroy
 * removes its pending step.
 */
package com.zalrolix.screens.mydeals.upsell.product.pca;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.api.client.util.Base64;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.mug.LoginManager2;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;

import java.util.List;

public class MDAnimationGifPCAActivity extends MDBasePCUActivity {

    private Button actionButton;
    private TextView noThanksText;

    private ImageView bannerImage;


    /**
     * One FrameLayout per page, counted from the product's photo counts. Only page 0 is visible
     * until the slideshow switches pages.
     */
    private ViewGroup[] pageFrames;
    private CustomPhotoView[][] photoViews;
    private CustomPhotoView[] backgroundViews;

    /**
     * Completion flags per page and slot. A photo counts as done on success, cancel or failure.
     * backgroundLoaded is set per page when its background arrives, and allImagesLoaded needs
     * every entry true.
     */
    private boolean[][] photoLoaded;
    private boolean[] backgroundLoaded;

    /**
     * Frame rectangles and per-slot offset values from the product config, in background-image
     * pixels, indexed by page and then by photo.
     */
    private Rect[][] photoRects;
    private int[][][] photoRatios;

    private FrameLayout photoContainer;

    /**
     * Delay between slides in milliseconds, replaced by the product's animation time in
     * setupPages.
     */
    private long slideDelayMs = 3000;

    /**
     * Working values read by layoutPhoto. They hold whichever page wrote them last, so each photo
     * callback first reloads them from its own page's entries in pageScale, pageOffsetX and
     * pageOffsetY.
     */
    private float scale = 1.0f;
    private float offsetX = 0, offsetY = 0;
    private float[] pageScale, pageOffsetX, pageOffsetY;

    /**
     * Cart item chosen for each page and slot; it stays null when the cart has no selected items.
     */
    private MDCart.MDCartItem[][] cartItems;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_md_animation_gif_pca);

        actionButton = (Button) this.findViewById(AppResources.Ids.action_button);
        noThanksText = (TextView) this.findViewById(AppResources.Ids.no_thanks_text);

        bannerImage = (ImageView) this.findViewById(AppResources.Ids.banner_image);

        photoContainer = this.findViewById(AppResources.Ids.photo_container);

        // Without a current offer or a first product the screen is dismissed and returns before
        // any view setup, so setupPages never runs in that case.
        final UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        if (offer == null) {
            setPcaDismissed(true);
            return;
        } else {
            final UpsellProductFactory.ProductConfig product = offer.getProducts().get(0);

            if (product == null) {
                setPcaDismissed(true);
                return;
            }

            // The target address is chosen three ways. An external URL containing "%@" with a
            // non-empty user email gets the placeholder replaced by the Base64 text of the email
            // bytes in the default charset. An empty URL falls back to the free_app_url string.
            // Any other URL, including one with "%@" but no email, is used unchanged.
            String btColor = product.getButtonColor(), textColor = product.getColorValue();
            final String webUrl;
            String openUrl = product.getExternalUrl();
            if (!TextUtils.isEmpty(openUrl) && openUrl.contains("%@") && !TextUtils.isEmpty(LoginManager2.getInstance().getUser().userEmail)) {
                webUrl = openUrl.replace("%@", Base64.encodeBase64String(LoginManager2.getInstance().getUser().userEmail.getBytes()));
            } else if (TextUtils.isEmpty(openUrl)) {
                webUrl = getString(AppResources.StringIds.free_app_url);
            } else {
                webUrl = openUrl;
            }
            actionButton.setVisibility(View.VISIBLE);

            // The button is tinted only when a colour string is given; otherwise the layout's
            // default tint stays.
            if (!TextUtils.isEmpty(btColor)) {
                int iConverColor = DeviceUtils.colorWithHexString(btColor);
                ViewCompat.setBackgroundTintList(actionButton, ColorStateList.valueOf(iConverColor));
            }

            if (!TextUtils.isEmpty(product.getButton())) {
                actionButton.setText(product.getButton());
            }
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
                    // The current upsell is read again at click time rather than taken from the
                    // captured offer. The choice is posted and the dismissal set before the
                    // launch, so both happen even when no activity can open the address, which is
                    // only logged.
                    postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "VIEWINSTORE");
                    setPcaDismissed(false);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        ScreenLog.error(MDActivity.TAG, "openweb--->no SnapCraft web found!");
                    }
                }
            });


            noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            noThanksText.getPaint().setAntiAlias(true);//抗锯齿
            // A colour string whose conversion throws is caught and printed, leaving the default
            // text colour.
            if (!TextUtils.isEmpty(textColor)) {
                try {
                    noThanksText.setTextColor(DeviceUtils.colorWithHexString(textColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            noThanksText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AmplitudeTracker.PCANoThanksButtonTapped();
                    // Opened from My Deals, the link clears the flag and finishes without posting
                    // a choice. Otherwise it posts NOTHANKS and dismisses.
                    if (fromMyDeals) {
                        MyDealsUpsellManager.getInstance().setFlagP(false);
                        finish();
                    } else {
                        MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "NOTHANKS");
                        setPcaDismissed(true);
                    }
                }
            });


            // SEEN is posted once per onCreate, after both listeners are attached.
            MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "SEEN");


            // On 3x4 tablets the banner starts with a 40dp top margin; the banner listener
            // overwrites topMargin once the image loads.
            if (DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bannerImage.getLayoutParams();
                lp.topMargin = DeviceUtils.dipToPixels(this, 40);
            }

            BannerLoader.getInstance().loadBannerInto(MyDealsUpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl(), bannerImage, new BannerLoader.BannerListener() {
                @Override
                public void onLoadingCompleted(String key, View view, Bitmap bitmap) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    // The banner's current top is used, unless a smart offer supplies its own top
                    // margin.
                    int y = bannerImage.getTop();
                    if (offer.isSmart()) {
                        y = offer.getTopMargin();
                    }

                    // Fits the screen width first, then the height if too tall. On a 1080x1920
                    // screen a 1000x500 bitmap gives 1080x540. A 500x2000 bitmap first gives
                    // 1080x4320, which exceeds 1920, so it becomes 480x1920.
                    int cropHeight = metrics.heightPixels;
                    int cropWidth = metrics.widthPixels;
                    if (bitmap != null) {
                        cropHeight = (int) (cropWidth * (float) bitmap.getHeight() / (float) bitmap.getWidth());
                        if (cropHeight > metrics.heightPixels) {
                            cropWidth = (int) (metrics.heightPixels * (float) bitmap.getWidth() / (float) bitmap.getHeight());
                            cropHeight = metrics.heightPixels;
                        }
                    }

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerImage.getLayoutParams();
                    params.topMargin = y;
                    params.width = cropWidth;
                    params.height = cropHeight;
                    bannerImage.setLayoutParams(params);
                    bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            });

            // The page images load independently of the banner request made above.
            setupPages(product);
        }
    }

    int slideIndex = 0;

    private void setupPages(UpsellProductFactory.ProductConfig config) {
        // The page count comes from gifPhotoCounts. photoRects, photoRatios, preferences and the
        // hand images are indexed with the same page and photo numbers, so their lengths must
        // match those counts.
        final int pages = config.getGifPhotoCounts().length;
        slideDelayMs = config.getAnimationTime();

        pageFrames = new ViewGroup[pages];
        backgroundViews = new CustomPhotoView[pages];
        photoViews = new CustomPhotoView[pages][];

        photoLoaded = new boolean[pages][];
        backgroundLoaded = new boolean[pages];
        pageScale = new float[pages];
        pageOffsetX = new float[pages];
        pageOffsetY = new float[pages];


        photoRects = config.getGifPhotoRects();
        photoRatios = config.getGifPhotoOffsets();

        int[] photoCount = config.getGifPhotoCounts();
        String[][] preferences = config.getGifPreferences();

        for (int page = 0; page < pages; page++) {
            pageFrames[page] = new FrameLayout(this);
            photoViews[page] = new CustomPhotoView[photoCount[page]];
            for (int photo = 0; photo < photoCount[page]; photo++) {
                photoViews[page][photo] = new CustomPhotoView(this);
                pageFrames[page].addView(photoViews[page][photo]);
            }
            // The background is added after the photos, so within the FrameLayout it draws over
            // them.
            backgroundViews[page] = new CustomPhotoView(this);
            backgroundViews[page].setScaleType(ImageView.ScaleType.CENTER_CROP);
            pageFrames[page].addView(backgroundViews[page]);
            photoContainer.addView(pageFrames[page]);
            pageFrames[page].setVisibility(page == 0 ? View.VISIBLE : View.GONE);
        }

        // Cart items are assigned before any background load starts, because the background
        // callback reads cartItems.
        assignCartItems(pages, photoCount, preferences);

        loadBackgroundImages(config);
    }

    /**
     * Fills slots in page order. For each slot it scans forward from cartIndex for the first item
     * whose aspect matches the slot's preference. If none matches, it falls back to the item at
     * cartIndex, clamped to the last item, so items may repeat. With an empty cart nothing is
     * assigned and cartItems stays null.
     */
    private void assignCartItems(int pages, int[] photoCount, String[][] preferences) {
        List<MDCart.MDCartItem> cartList = MDCart.getInstance().getSelectedItems();
        if (cartList.size() > 0) {

            cartItems = new MDCart.MDCartItem[pages][];
            int cartIndex = 0;


            for (int page = 0; page < pages; page++) {
                // photoLoaded rows are allocated only here, so they exist only when the cart has
                // selected items.
                photoLoaded[page] = new boolean[photoCount[page]];
                cartItems[page] = new MDCart.MDCartItem[photoCount[page]];
                for (int photo = 0; photo < photoCount[page]; photo++) {
                    MDCart.MDCartItem item = null;
                    // A preference other than landscape, portrait or square never matches here and
                    // always takes the fallback below.
                    for (int range = cartIndex; range < cartList.size(); range++) {
                        MDCart.MDCartItem testItem = cartList.get(range);
                        if ("landscape".equalsIgnoreCase(preferences[page][photo]) && testItem.isWideAspect()) {
                            item = testItem;
                            cartIndex = range;
                            break;
                        }
                        if ("portrait".equalsIgnoreCase(preferences[page][photo]) && testItem.isTallAspect()) {
                            item = testItem;
                            cartIndex = range;
                            break;
                        }
                        if ("square".equalsIgnoreCase(preferences[page][photo]) && testItem.isSquareAspect()) {
                            item = testItem;
                            cartIndex = range;
                            break;
                        }
                    }
                    // Example: cart [tall, wide] with preferences [landscape, portrait]. Slot 0
                    // skips the tall item, matches wide at 1, and cartIndex becomes 2. Slot 1
                    // scans nothing and falls back to index min(2, 1) = 1, the wide item again.
                    if (item == null) {//no matched item
                        item = cartList.get(Math.min(cartIndex, cartList.size() - 1));
                    }
                    cartItems[page][photo] = item;

                    // Moves past the matched item, or forward by one when the scan matched none.
                    cartIndex++;
                    if (cartList.size() == 0) {
                        cartList = MDCart.getInstance().getSelectedItems();
                    }
                }
            }
        }

    }

    /**
     * Starts one load per hand image at the real screen size. The loop runs over the hand image
     * count, so that count must not exceed the number of pages. pageIndex is copied so the lambda
     * keeps its own page.
     */
    private void loadBackgroundImages(UpsellProductFactory.ProductConfig config) {
        String[] backgroundImages = config.getHandImages();
        for (int page = 0; page < backgroundImages.length; page++) {
            final int pageIndex = page;
            SizeF screen = StatusBarUtils.getRealScreenSize();
            BannerLoader.getInstance().loadBannerSized(backgroundImages[page], new ImageSize((int) screen.getWidth(), (int) screen.getHeight()), backgroundViews[page], View.NO_ID,
                    (key, view, bitmap) -> onBackgroundImageLoaded(pageIndex, key, view, bitmap));
        }
    }

    private void onBackgroundImageLoaded(final int pageIndex, String key, View view, Bitmap bitmap) {
        backgroundLoaded[pageIndex] = true;
        // Cover scaling takes the larger ratio, and the offsets centre the overflow. A 1080x1920
        // container and a 1000x2000 bitmap give ratios 1.08 and 0.96, so scale is 1.08, offsetX is
        // 0 and offsetY is (2160 - 1920) / 2 = 120.
        float scaleWidth = photoContainer.getWidth() / (float) bitmap.getWidth();
        float scaleHeight = photoContainer.getHeight() / (float) bitmap.getHeight();
        scale = Math.max(scaleWidth, scaleHeight);
        scale = Math.max(scaleWidth, scaleHeight);
        // scale and the offsets are kept per page, and a photo is laid out with its own page's
        // values.
        offsetX = (bitmap.getWidth() * scale - photoContainer.getWidth()) / 2;
        offsetY = (bitmap.getHeight() * scale - photoContainer.getHeight()) / 2;
        pageScale[pageIndex] = scale;
        pageOffsetX[pageIndex] = offsetX;
        pageOffsetY[pageIndex] = offsetY;

        // With no cart items only the background is shown, and no photo load or photo callback
        // runs.
        if (cartItems == null) {
            return;
        }
        //load photos
        for (int photo = 0; photo < cartItems[pageIndex].length; photo++) {
            MDCart.MDCartItem cartItem = cartItems[pageIndex][photo];
            // Previews with the file: scheme load with the local options, which skip centre crop;
            // all others use the remote options.
            loadPhoto(cartItem.getPreview().startsWith("file:") ? localImageOptions : remoteImageOptions, cartItem.getPreview(), pageIndex, photo);
        }
    }


    /**
     * Loads one slot's photo into its view. Each outcome marks the slot done and tries to start
     * the slideshow; only success lays the photo out.
     */
    private void loadPhoto(ImageOptions options, String moduleUrl, final int page, final int photo) {
        CustomPhotoView iv = photoViews[page][photo];
        final ImageLoadingListener2 imageLoadingListener2 = new ImageLoadingListener2() {
            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {
                super.onLoadingComplete(imageUri, view, bitmap);
                ScreenLog.debug(MDActivity.TAG, "onLoadingComplete: ");

                photoLoaded[page][photo] = true;

                final MDCart.MDCartItem item = cartItems[page][photo];

                // Restores this page's scale and offsets, since another page's background may have
                // overwritten the shared fields meanwhile.
                scale = pageScale[page];
                offsetX = pageOffsetX[page];
                offsetY = pageOffsetY[page];

                layoutPhoto(bitmap, photoRects[page][photo], photoViews[page][photo], photoRatios[page][photo], item);

                if (allImagesLoaded()) {
                    startSlideshow();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                super.onLoadingCancelled(imageUri, view);
                ScreenLog.debug(MDActivity.TAG, "onLoadingCancelled: ");
                photoLoaded[page][photo] = true;
                if (allImagesLoaded()) {
                    startSlideshow();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, LoadFailure failureReason) {
                super.onLoadingFailed(imageUri, view, failureReason);
                ScreenLog.debug(MDActivity.TAG, "onLoadingFailed: ");
                photoLoaded[page][photo] = true;
                if (allImagesLoaded()) {
                    startSlideshow();
                }
            }
        };


        // Drops any display still pending on this view and clears it before the new request.
        ImageLoader.getInstance().cancelDisplay(iv);
        iv.clearAnimation();
        iv.setImageDrawable(null);
        // The photo is requested at a 512x512 target size, whatever the frame size.
        ImageSize imageSize = new ImageSize(512, 512);
        ImageLoader.getInstance().loadIntoView(moduleUrl, iv, imageSize, options, imageLoadingListener2);
    }

    /**
     * rect -- frame rect defined in the background image.
     * offset -- per-photo values that are scaled along with the frame rect.
     */
    private void layoutPhoto(Bitmap bitmap, Rect rect, CustomPhotoView iv, int[] offset, MDCart.MDCartItem item) {
        // Maps the frame rectangle into the container. With scale 1.08, offsetX 0 and offsetY 120,
        // a rectangle at (100, 300) of size 400x500 gives leftMargin 108, topMargin 204, width 432
        // and height 540.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iv.getLayoutParams();
        params.leftMargin = (int) (rect.left * scale - offsetX);
        params.topMargin = (int) (rect.top * scale - offsetY);
        params.width = (int) (rect.width() * scale);
        params.height = (int) (rect.height() * scale);
        iv.setLayoutParams(params);

        // Offsets are multiplied by the same scale but not shifted, since they are sizes rather
        // than positions.
        float[] windowOffset = new float[offset.length];
        for (int i = 0; i < offset.length; i++) {
            windowOffset[i] = offset[i] * scale;
        }

        // The edit helper uses the view size for both size arguments and the bitmap's real size.
        // If the item has photo keys, the saved edit for the first key is applied.
        MDPhotoEditHelper editHelper = item.initEditHelperWithSizes("1x1",
                new com.alnoro.wrenda.commonlibrary.model.SizeF(params.width, params.height),
                new com.alnoro.wrenda.commonlibrary.model.SizeF(params.width, params.height),
                new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);
        if (item.getPhotoKeys() != null && item.getPhotoKeys().size() > 0) {
            MDPhotoEditHelper.MDImageMeta meta = item.getPhotoEdit(item.getPhotoKeys().get(0));
            if (meta != null) {
                editHelper.applyMeta(meta);
            }
        }

        // The photo is drawn across the whole view, from its origin to the laid-out width and
        // height.
        iv.setPhoto(editHelper, bitmap, new RectF(0, 0, params.width, params.height), windowOffset, CustomPhotoView.ViewMode.FRAME_MODE);
    }

    /**
     * Both option sets cache on disk and in memory, decode as RGB_565 and sample by powers of two;
     * they differ only in centre crop.
     */
    private ImageOptions remoteImageOptions = new ImageOptions.Builder().setWidth(AppResources.DrawableIds.image_placeholder).setHeight(AppResources.DrawableIds.image_error).setCacheOnDisk(true).setCacheInMemory(true).setCenterCrop(true).setPreview(true).setBitmapConfig(Bitmap.Config.RGB_565).setDisplayer(new BitmapDisplayer()).
            setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
    private ImageOptions localImageOptions = new ImageOptions.Builder().setWidth(AppResources.DrawableIds.image_placeholder).setHeight(AppResources.DrawableIds.image_error).setCacheOnDisk(true).setCacheInMemory(true).setCenterCrop(false).setPreview(true).setBitmapConfig(Bitmap.Config.RGB_565).setDisplayer(new BitmapDisplayer()).
            setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

    /**
     * Returns true only when every background and photo flag is set. One unset flag anywhere
     * returns false.
     */
    private boolean allImagesLoaded() {
        for (boolean b : backgroundLoaded) {
            if (!b) return false;
        }
        for (boolean[] bb : photoLoaded) {
            for (boolean b : bb) {
                if (!b) return false;
            }
        }
        return true;
    }

    Runnable slideshowRunnable;

    /**
     * Each run shows page slideIndex modulo the page count, hides the others and posts itself
     * again. The first run, one delay in, shows page 0, which is already visible, so page 1
     * appears after two delays. The field keeps the latest posted runnable so onDestroy can remove
     * it.
     */
    private void startSlideshow() {
        photoContainer.postDelayed(slideshowRunnable = new Runnable() {
            @Override
            public void run() {
                int page = slideIndex++ % backgroundViews.length;
                //show slide
                for (int i = 0; i < pageFrames.length; i++) {
                    if (i == page) {
                        pageFrames[i].setVisibility(View.VISIBLE);
                    } else {
                        pageFrames[i].setVisibility(View.GONE);
                    }
                }
                startSlideshow();
            }
        }, slideDelayMs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status bar is hidden again on every resume.
        StatusBarUtils.hideStatusBar(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending slide step so the loop does not keep posting after the activity is
        // destroyed.
        photoContainer.removeCallbacks(slideshowRunnable);
    }
}
