/*
 * Shows a gift-card upsell page that previews the user's selected cart photos inside the product
 * artwork, and records the user's choice. onCreate takes the first product of the current offer,
 * dismissing if there is no offer or that product is null. It then loads either a banner image or
 * a live banner built from JSON, loads the artwork as a screen-covering photo and wires the two
 * buttons. Next it creates one CustomPhotoView per slot rectangle of the product and calls
 * loadCartImages. That method sizes the artwork and starts one preview load per cart item. Each
 * finished load calls placePhoto, which crops, filters and positions the photo in its slot. The
 * slot arrays, photoViews and photoCount must all be set before loadCartImages runs.
 */
package com.zalrolix.screens.mydeals.upsell.product.pca;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mug.LoginManager2;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.ProductConfig;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.UpsellOffer;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;

import java.util.List;

import org.json.JSONObject;

public class MDGiftPCAActivity extends MDBasePCUActivity {

    /**
     * Design canvas width. It is shared by the artwork sizing, the slot scaling in placePhoto and
     * the banner offset, and the static block below replaces it per device class at class load.
     */
    static private float designWidth = 750.0f;

    static private float designHeight = 1334.0f;

    /**
     * Banner top offset in design pixels. It is converted to real pixels by dividing by
     * designHeight.
     */
    static private float topOffset = 20;

    private ImageView bannerView;

    private String externalUrl;

    private ImageView photoView;

    private String buttonColor;

    private String linkColor;

    /**
     * This default is replaced in onCreate by the number of slot rectangles. It then bounds both
     * the photoViews array and how many cart items get loaded.
     */
    private int photoCount = 4;

    /**
     * Holds one view per slot, indexed like slotRects and slotMargins, and all of them are added
     * to the photo container in onCreate.
     */
    private CustomPhotoView[] photoViews;

    /**
     * Slot rectangles in design pixels; placePhoto multiplies them by the container-to-design
     * width ratio.
     */
    public Rect[] slotRects = null;

    /**
     * Holds per-slot margin arrays in design pixels. Each array is scaled and handed to its slot
     * view as destination margins, and an array of any length is accepted.
     */
    public int[][] slotMargins = null;

    /**
     * Options for the cart previews: RGB_565 bitmaps, power-of-two sampling, center crop, memory
     * and disk caching, and a placeholder drawable.
     */
    private ImageOptions displayOptions;

    static {
        // Only these two device types change the values; any other type keeps the 750 x 1334
        // canvas with a 20-pixel offset.
        if (DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4) {
            designWidth = 1536f;
            designHeight = 2048f;
            topOffset = 0;
        } else if (DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PHONE_1x2) {
            designWidth = 1440f;
            designHeight = 2960f;
            topOffset = 52;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.giftPcaActivity);

        final ProductConfig product;
        final UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        // With no current offer, the page dismisses before any view is set up.
        if (offer == null) {
            setDismissed(true);
            return;
        } else {
            List<ProductConfig> products = offer.getProducts();
            product = products.get(0);
        }

        if (product == null) {
            setDismissed(true);
            return;
        }

        this.buttonColor = product.getButtonColor();
        this.linkColor = product.getColorValue();
        this.externalUrl = product.getExternalUrl();
        // The link changes only when both the link and the user id are non-empty. In that case
        // every "%@" is replaced with the Base64 of the user id's bytes.
        if (!TextUtils.isEmpty(externalUrl) && externalUrl.contains("%@")
                && !TextUtils.isEmpty(LoginManager2.getInstance().getUser().userId)) {
            externalUrl = externalUrl.replace("%@",
                    Base64.encodeBase64String(LoginManager2.getInstance().getUser().userId.getBytes()));
        }

        photoView = (ImageView) findViewById(AppResources.Ids.photo);
        bannerView = (ImageView) findViewById(AppResources.Ids.banner);

        final SizeF imageSizeF = DeviceUtils.getRealScreenSize(AppContext.getApplication());
        // The offer's background URL fills the banner area, while the product's own background
        // (loaded below) is the artwork behind the slots.
        String backgroundUrl = MyDealsUpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();

        if (!TextUtils.isEmpty(backgroundUrl)) {
            // Image URLs are shown directly; any other URL returns live banner JSON.
            if (backgroundUrl.endsWith("jpg") || backgroundUrl.endsWith("jpeg") || backgroundUrl.endsWith("png")) {
                BannerLoader.getInstance().loadBannerInto(backgroundUrl, bannerView, (url, view, loadedImage) -> updateBannerLayout(offer, imageSizeF, url, view, loadedImage));
            } else {
                // The suffix test is case-sensitive, so a URL ending in "PNG" takes this JSON
                // path. Failure and finish are ignored, so a failed request leaves the banner
                // image view empty and adds no live banner.
                RetrofitManager.request(RetrofitManager.getService(ApiStores.class)
                        .getJSONFromUrl(backgroundUrl), new ApiCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        JSONObject liveBannerData = (JSONObject) o;
                        showLiveBanner(liveBannerData);
                    }

                    @Override
                    public void onFailure(String msg) {

                    }

                    @Override
                    public void onFinish() {

                    }

                    // The live banner is used only when the response holds a "value" object. Only
                    // then is the image banner hidden and a full-width, wrap-height LiveBannerView
                    // added to the banner container. Null data or a missing key changes nothing.
                    public void showLiveBanner(JSONObject liveBannerData) {
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        LiveBannerView liveBannerView = new LiveBannerView(MDGiftPCAActivity.this);
                        if (liveBannerData != null) {
                            JSONObject content = liveBannerData.optJSONObject("value");

                            if (content != null) {
                                bannerView.setVisibility(View.GONE);
                                liveBannerView.bindLayout(content);
                                liveBannerView.setLayoutParams(layoutParams);
                                ((ViewGroup) findViewById(AppResources.Ids.bannerContainer)).addView(liveBannerView);
                            }
                        }
                    }
                });
            }
        }


        BannerLoader.getInstance().loadBannerSized(product.getBackground(), new ImageSize((int) designWidth, (int) designHeight),
                photoView, -1, new BannerLoader.BannerListener() {

                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap loadedImage) {
                        // This center-crops by hand. The larger axis scale makes the artwork cover
                        // the screen, and the overflow is split evenly off both sides. Example: a
                        // 750 x 1334 image on a 1080 x 1920 screen gets scale 1.44, a height of
                        // 1920.96, fdy = -0.48 and fdx = 0.
                        if (loadedImage != null && loadedImage.getWidth() > 0 && loadedImage.getHeight() > 0) {
                            // 缩放微调
                            final float fScale = Math.max(imageSizeF.width / loadedImage.getWidth(),
                                    imageSizeF.height / loadedImage.getHeight());
                            final float fdx = 0 - (loadedImage.getWidth() * fScale - imageSizeF.width) / 2;
                            final float fdy = 0 - (loadedImage.getHeight() * fScale - imageSizeF.height) / 2;
                            Matrix mat = new Matrix();
                            mat.postScale(fScale, fScale);
                            mat.postTranslate(fdx, fdy);

                            photoView.setImageBitmap(loadedImage);
                            photoView.setScaleType(ImageView.ScaleType.MATRIX);
                            photoView.setImageMatrix(mat);
                        }
                    }
                });

        final Button goBtn = (Button) findViewById(AppResources.Ids.goButton);
        goBtn.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(this.buttonColor)) {
            ViewCompat.setBackgroundTintList(goBtn, ColorStateList.valueOf(DeviceUtils.colorWithHexString(this.buttonColor)));
        }
        if (!TextUtils.isEmpty(product.getButton())) {
            goBtn.setText(product.getButton());
        }
        goBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
                postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(),
                        "VIEWINSTORE");

                // setDismissed(false) is called after the choice is posted and before the link is
                // opened.
                setDismissed(false);

                if (TextUtils.isEmpty(externalUrl)) {
                    // An empty link falls back to a string resource, so the button always tries to
                    // open a page. The fallback is stored in the field, so later taps reuse it.
                    externalUrl = getString(AppResources.StringIds.defaultExternalUrl);
                }

                Intent inte = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
                inte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(inte);
                } catch (ActivityNotFoundException anfe) {
                    // If no app can handle the view intent, only an error is logged.
                    ScreenLog.error(MDActivity.TAG, "openweb--->no JallaTor web found!");
                }
            }
        });

        final TextView noThanksBtn = (TextView) findViewById(AppResources.Ids.noThanks);
        // setFlags replaces all paint flags with the underline flag alone, which is why
        // anti-aliasing has to be switched back on after it.
        noThanksBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksBtn.getPaint().setAntiAlias(true);
        // A color string that fails to parse is caught and printed, and the default text color
        // stays.
        if (!TextUtils.isEmpty(this.linkColor)) {
            try {
                noThanksBtn.setTextColor(DeviceUtils.colorWithHexString(this.linkColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        noThanksBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AmplitudeTracker.PCANoThanksButtonTapped();
                // When opened from My Deals, the flag is cleared and the activity finishes without
                // posting any choice. Otherwise "NOTHANKS" is posted and dismissal goes through
                // setDismissed(true).
                if (fromMyDeals) {
                    MyDealsUpsellManager.getInstance().setFlagP(false);
                    finish();
                } else {
                    postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(),
                            "NOTHANKS");

                    setDismissed(true);
                }

            }
        });

        // The slot count comes from the rectangles, and placePhoto indexes the margins by the same
        // slot. The product therefore needs at least as many margin arrays as rectangles.
        slotMargins = product.getPhotoOffsets();
        slotRects = product.getPhotoRects();
        photoCount = slotRects.length;
        photoViews = new CustomPhotoView[photoCount];

        FrameLayout photoContainerLayout = (FrameLayout) findViewById(AppResources.Ids.photoContainer);
        for (int i = 0; i < photoCount; i++) {
            photoViews[i] = new CustomPhotoView(this);
            photoContainerLayout.addView(photoViews[i]);
        }

        // This runs after the slot views are added, so the artwork moves to the top of its
        // siblings' drawing order.
        photoView.bringToFront();

        displayOptions = new ImageOptions.Builder()
                .setEmptyImage(AppResources.DrawableIds.emptyPlaceholder).setCacheOnDisk(true).setCacheInMemory(true).setCenterCrop(true)
                .setPreview(true).setBitmapConfig(Bitmap.Config.RGB_565).setDisplayer(new BitmapDisplayer())
                .setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

        // This call must come after photoViews and displayOptions are built, because the load
        // callbacks use both. "SEEN" is then posted without waiting for any image.
        loadCartImages();
        postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "SEEN");
    }

    /**
     * Lays out the image banner once it loads. Smart offers use the offer's own top margin, and
     * other offers scale the design offset by screen height: 2668*20/1334 = 40. With a bitmap, the
     * banner takes the full screen width at the image's aspect ratio, so a 750 x 300 image at
     * width 1080 gets height 432.
     */
    private void updateBannerLayout(UpsellOffer offer, SizeF imageSizeF, String url, View view, Bitmap loadedImage) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bannerView.getLayoutParams();
        if (offer.isSmart()) {
            lp.topMargin = offer.getTopMargin();
        } else {
            lp.topMargin = (int) (imageSizeF.height * topOffset / designHeight);
        }
        if (loadedImage != null) {
            lp.width = (int) imageSizeF.width;
            lp.height = lp.width * loadedImage.getHeight() / loadedImage.getWidth();
        }

        bannerView.setLayoutParams(lp);
        bannerView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * The empty override drops the default back behaviour, so the page can only be left through
     * its two buttons.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so the status bar is hidden again whenever the page returns
        // to the foreground.
        DeviceUtils.hideStatusBar(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The display is tracked with the first product's SKU each time the activity becomes
        // visible; with no current offer nothing is sent.
        final UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        if (offer != null) {
            final ProductConfig product = offer.getProducts().get(0);
            if (product != null) {
                AmplitudeTracker.PCADisplayed("Gift Cards", product.getSku());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Every stop sends a hide event, pairing with the display event sent in onStart.
        AmplitudeTracker.PCAHidden();
    }

    /**
     * Sizes the artwork to the window width at the design aspect ratio and offsets the banner from
     * that height. It then starts one asynchronous preview load per cart item, capped at
     * photoCount. Example: width 1080 gives height 1080*1334/750 = 1920 and a banner margin of
     * 1920*20/1334 = 28. updateBannerLayout also sets this margin, and whichever runs last wins.
     */
    private void loadCartImages() {
        final List<MDCart.MDCartItem> selectedItems = MDCart.getInstance().getSelectedItems();
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) photoView.getLayoutParams();
        containerParams.width = dm.widthPixels;
        containerParams.height = (int) ((float) containerParams.width * designHeight / designWidth);
        photoView.setLayoutParams(containerParams);

        RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams) bannerView.getLayoutParams();
        bannerParams.topMargin = (int) ((float) containerParams.height * topOffset / designHeight);
        bannerView.setLayoutParams(bannerParams);

        // Cart items beyond the slot count are never loaded.
        for (int i = 0; i < selectedItems.size(); i++) {
            if (i >= photoCount) {
                break;
            }

            // The loop index is copied so that each callback writes only to its own slot.
            final int slot = i;
            // Each preview is requested at 512 x 512 with the shared options, and no target view
            // is passed, so only placePhoto shows the bitmap.
            BannerLoader.getInstance().loadImageWithOptions(selectedItems.get(i).getPreview(), new ImageSize(512, 512),
                    displayOptions, null, new ImageLoadingListener2() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);

                            MDCart.MDCartItem item = selectedItems.get(slot);
                            placePhoto(loadedImage, containerParams, slot, item);

                            // Fill the remaining slots with the last photo when the cart has fewer items.
                            if (slot == selectedItems.size() - 1) {
                                // Example: with 2 items and 4 slots, the load of item 1 also
                                // places its bitmap and item into slots 2 and 3. This fill is
                                // triggered by the last item's load, whenever the other loads
                                // happen to finish.
                                if (selectedItems.size() < photoCount) {
                                    for (int j = slot + 1; j < photoCount; j++) {
                                        placePhoto(loadedImage, containerParams, j, selectedItems.get(slot));
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Fits one bitmap into slot pos in four steps. It scales the slot rectangle and margins to the
     * container, and builds an edit helper for the slot size. It then crops and transforms the
     * bitmap with the helper's meta and matrix, and finally applies the saved filter and frame
     * mode. Requires pos to be below the length of photoViews, slotRects and slotMargins.
     */
    private void placePhoto(Bitmap sourceBmp, FrameLayout.LayoutParams containerParams, int pos, MDCart.MDCartItem cartItem) {
        // Design pixels are scaled to screen by the container width: 1080 / 750 = 1.44, so a
        // rectangle with left 100 and width 200 gets a margin of 144 and a width of 288.
        final float sizeRatio = containerParams.width / designWidth;

        FrameLayout.LayoutParams pLayout = (FrameLayout.LayoutParams) photoViews[pos].getLayoutParams();

        pLayout.leftMargin = (int) (slotRects[pos].left * sizeRatio);
        pLayout.topMargin = (int) (slotRects[pos].top * sizeRatio);
        pLayout.width = (int) (slotRects[pos].width() * sizeRatio);
        pLayout.height = (int) (slotRects[pos].height() * sizeRatio);

        photoViews[pos].setLayoutParams(pLayout);

        // The margins use the same ratio as the rectangle, so they line up with the scaled slot.
        float[] dstMargins = new float[slotMargins[pos].length];
        for (int i = 0; i < slotMargins[pos].length; i++) {
            dstMargins[i] = slotMargins[pos][i] * sizeRatio;
        }

        String paperTYpe = "1x1";
        // The helper is built with a fixed "1x1" paper type and the slot size passed as both
        // sizes, together with the bitmap's own pixel size.
        MDPhotoEditHelper helper = cartItem.initEditHelperWithSizes(paperTYpe,
                new SizeF(pLayout.width, pLayout.height), new SizeF(pLayout.width, pLayout.height),
                new MDPhotoEditHelper.BitmapSize(sourceBmp.getWidth(), sourceBmp.getHeight()), false);
        MDPhotoEditHelper.MDImageMeta imageMeta = null;

        // Only the edit stored under the first photo key supplies a filter; with no keys or no
        // edit, the helper keeps its own default.
        if (cartItem.getPhotoKeys() != null && cartItem.getPhotoKeys().size() > 0) {
            MDPhotoEditHelper.MDImageMeta meta = cartItem
                    .getPhotoEdit(cartItem.getPhotoKeys().get(0));
            if (meta != null) {
                helper.setFilterEffect(meta.filterEffect);
            }
        }

        imageMeta = helper.getImageMeta();
        Matrix matr = new Matrix(helper.getMatrix(imageMeta));

        // The crop size in source pixels is the slot size divided by the helper's scale.
        int cropWidth = (int) (pLayout.width / imageMeta.scale);
        int cropHeight = (int) (pLayout.height / imageMeta.scale);

        // Offsets are divided by the scale and made positive. An offset past the bitmap edge
        // resets to 0, and the crop is then trimmed to fit: with a 512-wide bitmap, x 400 and
        // cropWidth 200, the width becomes 512 - 400 = 112.
        int x = (int) Math.abs(imageMeta.offsetX / (imageMeta.scale));
        int y = (int) Math.abs(imageMeta.offsetY / (imageMeta.scale));

        if (x >= sourceBmp.getWidth()) {
            x = 0;
        }
        if (y >= sourceBmp.getHeight()) {
            y = 0;
        }

        if ((x + cropWidth) > sourceBmp.getWidth()) {
            cropWidth = sourceBmp.getWidth() - x;
        }

        if ((y + cropHeight) > sourceBmp.getHeight()) {
            cropHeight = sourceBmp.getHeight() - y;
        }
        // The helper's matrix is applied to the cropped region with filtering, so the resulting
        // bitmap's size follows the matrix, not the crop.
        Bitmap bitmap = Bitmap.createBitmap(sourceBmp, x, y, cropWidth, cropHeight, matr, true);

        try {
            // The copy is filled white and the bitmap is drawn back over it, so any transparent
            // pixels end up white. If this throws, the exception is printed and the uncopied
            // bitmap is shown.
            Bitmap outBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(outBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);
            bitmap = outBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        photoViews[pos].setImageBitmap(bitmap);

        // Grayscale and sepia rebuild the drawable that was just set. Any other filter value
        // leaves the image unchanged.
        if (imageMeta.filterEffect == MDPhotoEditHelper.MDImageMeta.GRAYSCALE_FILTER) {
            BitmapDrawable ddd = MDPhotoEditHelper.grayBitmap(getResources(),
                    (BitmapDrawable) photoViews[pos].getDrawable());
            photoViews[pos].setImageDrawable(ddd);
        } else if (imageMeta.filterEffect == MDPhotoEditHelper.MDImageMeta.SEPIA_FILTER) {
            BitmapDrawable ddd = MDPhotoEditHelper.sepiaBitmap(photoViews[pos].getResources(),
                    (BitmapDrawable) photoViews[pos].getDrawable());
            photoViews[pos].setImageDrawable(ddd);
        }
        // Frame mode gets a source rectangle equal to the slot size and the scaled margins from
        // above.
        photoViews[pos].setCustomPhotoViewMode(CustomPhotoView.ViewMode.FRAME_MODE);

        RectF srcF = new RectF(0, 0, pLayout.width, pLayout.height);
        photoViews[pos].setSrcRect(srcF);
        photoViews[pos].setDstMargins(dstMargins);
    }
}
