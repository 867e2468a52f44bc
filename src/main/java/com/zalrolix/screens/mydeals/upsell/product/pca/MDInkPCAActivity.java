/*
 * Shows a full-screen upsell for the current offer's first product. It lays out a cropped
 * background, a top banner, an action button that opens an external URL, an underlined "no thanks"
 * link and a set of photo slots filled from the cart's selected items. onCreate reads the offer
 * and product and configures the views. It then creates one CustomPhotoView per product photo rect
 * and builds the image options before calling loadCartItems, whose callbacks reach those fields
 * through layoutCard. Every slot position is given on a fixed design canvas, chosen once per class
 * load from the device type and scaled to the window width.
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
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.api.client.util.Base64;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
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
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;

import java.util.List;

public class MDInkPCAActivity extends MDBasePCUActivity {

    private String textColor;
    private String buttonColor;
    private String jallaTorUrl;

    private ImageView backgroundImage;
    private ImageView logoImage;
    /**
     * Starts at 4 but onCreate overwrites it with the number of photo rects.
     */
    private int photoCount = 4;
    private CustomPhotoView[] photoViews;
    private ImageOptions displayOptions;
    /**
     * Slot rectangles in design-canvas pixels, indexed like photoViews; layoutCard scales each one
     * by window width / designWidth.
     */
    public Rect[] photoRects = null;
    /**
     * Per-slot margin arrays, scaled by the same ratio as photoRects; there must be at least one
     * row per slot, since layoutCard indexes them by slot number.
     */
    public int[][] photoMargins = null;
    /**
     * Static, so every instance shares the canvas the static initializer picked.
     */
    private static float designWidth = 750;
    private static float designHeight = 1334;
    private static float designTopOffset = 20;

    static{
        // Runs once when the class loads: PAD_3x4 and PHONE_1x2 devices get their own canvas and
        // top offset, and every other device keeps 750x1334 with offset 20.
        if( DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4 ){
            designWidth = 1536;
            designHeight = 2048;
            designTopOffset = 0;
        } else if( DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PHONE_1x2) {
            designWidth = 1440;
            designHeight = 2960;
            designTopOffset = 52;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_ink_pca);

        final UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        // With no current upsell the screen dismisses itself and returns before any view is set
        // up, so loadCartItems and the SEEN post never run.
        if( offer == null) {
            dismissUpsell(true);
            return;
        }
        // Only the first product drives the screen, and a null entry dismisses it the same way as
        // a missing offer.
        final UpsellProductFactory.ProductConfig product = offer.getProducts().get(0);
        if( product == null ){
            dismissUpsell(true);
            return;
        }

        buttonColor = product.getButtonColor();
        textColor = product.getColorValue();
        jallaTorUrl = product.getExternalUrl();

        // A "%@" placeholder is replaced, at every occurrence, by the Base64 of the login name's
        // bytes. If the login name is empty the URL keeps its literal placeholder.
        if( !TextUtils.isEmpty(jallaTorUrl) && jallaTorUrl.contains("%@") )
            if(!TextUtils.isEmpty(LoginManager2.getInstance().getUser().loginName)) {
                String encodeBase64Str = Base64.encodeBase64String(LoginManager2.getInstance().getUser().loginName.getBytes());
                jallaTorUrl = jallaTorUrl.replace("%@", encodeBase64Str);
            }
        backgroundImage = (ImageView)findViewById(AppResources.Ids.background_image);
        logoImage = (ImageView)findViewById(AppResources.Ids.banner_image);
        final SizeF screenSize = DeviceUtils.getRealScreenSize(AppContext.getApplication());
        // The top margin comes from the offer when it is smart, and otherwise from the design
        // offset scaled to screen height: with the default canvas on a 2668 px tall screen it is
        // 2668*20/1334 = 40. With a bitmap, the banner spans the screen width at the image's
        // aspect ratio: a 750x300 image on a 1080 px screen gives 1080*300/750 = 432 px.
        BannerLoader.getInstance().loadBannerInto(MyDealsUpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl(), logoImage, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                RelativeLayout.LayoutParams updatedLayoutParams = (RelativeLayout.LayoutParams) logoImage.getLayoutParams();
                if( offer.isSmart() ){
                    updatedLayoutParams.topMargin = offer.getTopMargin();
                } else {
                    updatedLayoutParams.topMargin = (int) (screenSize.height * designTopOffset / designHeight);
                }
                if( bitmap != null ) {
                    updatedLayoutParams.width = (int) screenSize.width;
                    updatedLayoutParams.height = updatedLayoutParams.width * bitmap.getHeight() / bitmap.getWidth();
                }
                logoImage.setLayoutParams(updatedLayoutParams);
                logoImage.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });
        // The callback does a center crop: the larger of the two scale factors makes the bitmap
        // cover the screen, and the overflow is split evenly. Example: a 750x1334 bitmap on a
        // 1080x2340 screen gives scale max(1.44, 1.754) = 1.754. The scaled width is about 1315.6,
        // so translateX is about -117.8 and translateY is 0.
        BannerLoader.getInstance().loadBannerSized(product.getBackground(), new ImageSize((int)designWidth,(int)designHeight), backgroundImage, -1,
                new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                            float scale = Math.max(screenSize.width / bitmap.getWidth(), screenSize.height / bitmap.getHeight());
                            float translateX = -(bitmap.getWidth() * scale - screenSize.width) / 2;
                            float translateY = -(bitmap.getHeight() * scale - screenSize.height) / 2;
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            matrix.postTranslate(translateX, translateY);
                            backgroundImage.setImageBitmap(bitmap);
                            backgroundImage.setScaleType(ImageView.ScaleType.MATRIX);
                            backgroundImage.setImageMatrix(matrix);
                        }
                    }
                });
        Button button = (Button)findViewById(AppResources.Ids.action_button);
        button.setVisibility(View.VISIBLE);
        if( !TextUtils.isEmpty(buttonColor)){
            ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(DeviceUtils.colorWithHexString(buttonColor)));
        }
        if( !TextUtils.isEmpty(product.getButton()))
            button.setText(product.getButton());
        // The choice is posted and the upsell dismissed before the browser intent is built. An
        // empty URL falls back to the default app URL string resource. If no activity can handle
        // the URI, only an error is logged.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
                MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(),"VIEWINSTORE");
                dismissUpsell(false);

                if(TextUtils.isEmpty(jallaTorUrl))
                    jallaTorUrl = getString(AppResources.StringIds.default_app_url);
                Intent about_intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(jallaTorUrl));
                about_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(about_intent);
                } catch (ActivityNotFoundException e) {
                    ScreenLog.error(MDActivity.TAG, "openweb--->no JallaTor web found!");
                }
            }
        });
        TextView nothanks = (TextView)findViewById(AppResources.Ids.no_thanks);
        // Paint.setFlags replaces every existing flag with just the underline, which clears
        // anti-aliasing, so the next line sets it again.
        nothanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        nothanks.getPaint().setAntiAlias(true);
        if( !TextUtils.isEmpty(textColor) ){
            // A color string that fails to parse is printed and ignored, so the link keeps the
            // layout's color.
            try {
                nothanks.setTextColor(DeviceUtils.colorWithHexString(textColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        nothanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AmplitudeTracker.PCANoThanksButtonTapped();
                // When opened from My Deals, the screen only clears the pending flag and finishes,
                // posting no choice. Otherwise it posts NOTHANKS and dismisses the upsell.
                if( fromMyDeals ){
                    MyDealsUpsellManager.getInstance().setPcaPending(false);
                    finish();
                }
                else {
                    MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), "NOTHANKS");
                    dismissUpsell(true);
                }
            }
        });

        photoMargins = product.getPhotoOffsets();
        photoRects = product.getPhotoRects();
        // The slot count follows the product's rects, not the default of 4.
        photoCount = photoRects.length;
        photoViews = new CustomPhotoView[photoCount];
        FrameLayout photoContainer = (FrameLayout) findViewById(AppResources.Ids.photo_container);

        // Views are added in slot order, so photoViews[i] is the i-th child added to the
        // container.
        for( int i=0; i<photoCount; i++ ) {
            photoViews[i] = new CustomPhotoView(this);
            photoContainer.addView(photoViews[i]);
        }
        // bringToFront moves the background to the end of its parent's child order, so it is drawn
        // over siblings added earlier, including the photo views if they share that parent.
        backgroundImage.bringToFront();
        // RGB_565 uses half the memory of ARGB_8888 but has no alpha. Power-of-two sampling
        // decodes at a reduced size, and results are cached in memory and on disk.
        displayOptions = new ImageOptions.Builder()
                .setEmptyImage(AppResources.DrawableIds.image_empty)
                .resetViewBeforeLoading(true)
                .setCacheInMemory(true)
                .setCacheOnDisk(true)
                .setBitmapConfig(Bitmap.Config.RGB_565)
                .setDisplayer(new BitmapDisplayer())
                .setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        // Must run after photoRects, photoMargins, photoViews and displayOptions are set, since
        // its callbacks read all of them.
        loadCartItems();

        postChoice(MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(),"SEEN");
    }

    /**
     * Sizes the background to the window width at the design aspect ratio, then starts one
     * asynchronous 512x512 preview load per cart item, up to photoCount. Each loaded bitmap is
     * placed into its slot.
     */
    private void loadCartItems(){
        final List<MDCart.MDCartItem> items = MDCart.getInstance().getSelectedItems();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams)backgroundImage.getLayoutParams();
        frameLayoutParams.width = displayMetrics.widthPixels;
        // Example with the default canvas and a 1080 px wide window: 1080*1334/750 = 1920.96,
        // truncated to 1920.
        frameLayoutParams.height = (int) (frameLayoutParams.width * designHeight / designWidth);
        backgroundImage.setLayoutParams(frameLayoutParams);

        // compute logo position
        final RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams)logoImage.getLayoutParams();
        // This runs synchronously in onCreate, so the banner callback can later overwrite the
        // margin with its screen-height-based value. Example: 1920*20/1334 is about 28.8, stored
        // as 28.
        logoLayoutParams.topMargin = (int) (frameLayoutParams.height * designTopOffset / designHeight);
        logoImage.setLayoutParams(logoLayoutParams);

        // card views
        for (int i=0; i<items.size() && i < photoCount; i++) {
            // Copied into a final local so each callback knows its own slot.
            final int index = i;
            BannerLoader.getInstance().loadImageWithOptions(items.get(index).getPreview(), new ImageSize(512,512), displayOptions, null, new ImageLoadingListener2() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    super.onLoadingComplete(imageUri, view, bitmap);
                    MDCart.MDCartItem ci = items.get(index);
                    layoutCard(bitmap, frameLayoutParams, index, ci);
                    // Only the last item's callback fills the spare slots, reusing its bitmap and
                    // item. With 2 items and 4 slots, item 1's load fills slots 1, 2 and 3. With
                    // no cart items, no slot is filled.
                    if (index == items.size() - 1 && items.size() < photoCount){
                        // fill the remaining slots with the last image
                        for (int j = index + 1; j < photoCount; j++) {
                            layoutCard(bitmap, frameLayoutParams, j, items.get(index));
                        }
                    }

                }
            });
        }
    }

    /**
     * Places one slot and renders a bitmap into it. The slot rect and margins are scaled from
     * design pixels to screen pixels, the visible region is cropped from the source bitmap using
     * the item's edit metadata, and the result is drawn over white, with a grayscale or sepia
     * filter if one applies.
     */
    private void layoutCard(Bitmap bitmap, final FrameLayout.LayoutParams frameLayoutParams, int index, MDCart.MDCartItem ci){
        // Example: a 1080 px wide background on the 750 canvas gives ratio 1.44, so a rect left of
        // 100 becomes a 144 px left margin.
        float ratio = frameLayoutParams.width / designWidth;
        FrameLayout.LayoutParams lpParams = (FrameLayout.LayoutParams) photoViews[index].getLayoutParams();
        lpParams.leftMargin = (int) (photoRects[index].left * ratio);
        lpParams.topMargin = (int) (photoRects[index].top * ratio);
        lpParams.width = (int) (photoRects[index].width() * ratio);
        lpParams.height = (int) (photoRects[index].height() * ratio);
        photoViews[index].setLayoutParams(lpParams);

        float[] margins = new float[photoMargins[index].length];
        for( int j=0; j<photoMargins[index].length; j++ ){
            margins[j] = photoMargins[index][j] * ratio;
        }

        // The edit helper uses the slot size for both size arguments and the loaded bitmap's pixel
        // size as the source.
        MDPhotoEditHelper photoEditHelper = ci.initEditHelperWithSizes("1x1",
                new SizeF(lpParams.width,lpParams.height),
                new SizeF(lpParams.width,lpParams.height),
                new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(),bitmap.getHeight()), false);
        // Only the first photo key's filter is copied into the helper; any other metadata on that
        // key is not applied here.
        if( ci.getPhotoKeys() != null && ci.getPhotoKeys().size() > 0 ) {
            MDPhotoEditHelper.MDImageMeta imageMeta = ci.getPhotoEdit(ci.getPhotoKeys().get(0));
            if ( imageMeta != null ){
                photoEditHelper.setFilterEffect(imageMeta.filterEffect);
            }
        }
        MDPhotoEditHelper.MDImageMeta defMeta = photoEditHelper.getImageMeta();
        Matrix matrix = new Matrix(photoEditHelper.getMatrix(defMeta));

        // Converts the slot size and offset from screen pixels back to bitmap pixels by dividing
        // by the edit scale, using absolute offsets. An offset past the bitmap edge resets to 0,
        // and the width and height are trimmed to fit. Example: a 300 px slot at scale 0.5 asks
        // for 600 px of a 512 px bitmap, so it is trimmed to 512.
        int w=(int)(lpParams.width / defMeta.scale);
        int h=(int)(lpParams.height / defMeta.scale);
        int x=(int)Math.abs(defMeta.offsetX / defMeta.scale);
        int y=(int)Math.abs(defMeta.offsetY / defMeta.scale);
        if(x>=bitmap.getWidth()) x=0;
        if(y>=bitmap.getHeight()) y=0;
        if(w+x>bitmap.getWidth()) w=bitmap.getWidth()-x;
        if(h+y>bitmap.getHeight()) h=bitmap.getHeight()-y;
        bitmap = Bitmap.createBitmap(bitmap, x, y, w, h, matrix, true);
        // A mutable ARGB_8888 copy is filled with white and the cropped bitmap is drawn over it,
        // so transparent pixels become white. If the copy fails, the cropped bitmap is used as it
        // is.
        try {
            Bitmap canvasBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(canvasBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);
            bitmap = canvasBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        photoViews[index].setImageBitmap(bitmap);

        // The filter is applied after the bitmap is set, because both helpers take the view's
        // current drawable and return a replacement.
        if (defMeta.filterEffect == MDPhotoEditHelper.MDImageMeta.GRAYSCALE_FILTER) {
            BitmapDrawable grayBitmapDrawable = MDPhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable)photoViews[index].getDrawable());
            photoViews[index].setImageDrawable(grayBitmapDrawable);
        } else if (defMeta.filterEffect == MDPhotoEditHelper.MDImageMeta.SEPIA_FILTER) {
            BitmapDrawable bitmapDrawable = MDPhotoEditHelper.sepiaBitmap(photoViews[index].getResources(),
                    (BitmapDrawable) photoViews[index].getDrawable());
            photoViews[index].setImageDrawable(bitmapDrawable);
        }
        // The source rect covers the whole slot, and the destination margins are the scaled ones
        // computed above.
        photoViews[index].setCustomPhotoViewMode(CustomPhotoView.ViewMode.FRAME_MODE);
        photoViews[index].setSrcRect(new RectF(0,0,lpParams.width,lpParams.height));
        photoViews[index].setDstMargins(margins);
    }


    // disable back button
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reapplied on each resume.
        DeviceUtils.hideStatusBar(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null checks repeat those in onCreate because onStart can still run when onCreate
        // dismissed the screen early. Display tracking fires on every start, so each return to the
        // screen counts again.
        UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        if( offer != null ){
            UpsellProductFactory.ProductConfig product = offer.getProducts().get(0);
            if( product != null ){
                AmplitudeTracker.PCADisplayed("Ink Cards",product.getSku());
            }
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Pairs with the display event sent in onStart.
        AmplitudeTracker.PCAHidden();
    }
}
