/*
 * Shows a photo book upsell page over a full-screen background image, then moves on to a deals
 * list or the order confirmation page. onCreate reads the upsell item from UpsellManager and sets
 * the background's reference size and the banner top margin. When the cart holds more than three
 * distinct sizes, it also creates photo slot views; loadPreviewImages and applyPhotoToSlot then
 * fill those slots with cropped cart previews, scaled from background coordinates to screen
 * pixels. Those fields must be set before loadPreviewImages runs. Both buttons report the choice
 * through trackChoice, and openNextPage picks the following screen.
 */
package com.alnoro.jallator.workflow.pages.upsell;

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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.helper.ResourceHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.utilities.networking.JallaTorAPI;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtil;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Photo book PCU
 */
public class PhotoBookPCUActivity extends FBYActivity {
    private ImageView fullScreenImage;
    private ImageView navigationImage;
    /**
     * Allocated only when countUniqueProducts() is above three; otherwise it stays null, and
     * applyPhotoToSlot is reached only under that same condition.
     */
    private CustomPhotoView[] photoViews;
    private View controlsLayout;
    private DisplayImageOptions displayOptions;
    /**
     * When true, "no thanks" and back just finish this page, and openNextPage finishes without
     * starting another page.
     */
    private boolean fromMyDeals;
    protected String orderId;
    protected ProductCheckoutManager.PAYMENTMETHOD payMethod;
    /**
     * Reference coordinate space of the background image; slot rects, slot margins and
     * bannerTopMargin are expressed in these units and scaled to the displayed width or height.
     */
    private int bgImageWidth = 750;
    private int bgImageHeight = 1334;
    /**
     * Starting value only; onCreate always recomputes it from the device type and the upsell item.
     */
    private int bannerTopMargin = DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4 ? 240 : 164;
    /**
     * Replaced in onCreate by the number of slot rects the product supplies.
     */
    private int photoSlotCount = 4;

    /**
     * Slot rectangles in background coordinates, indexed the same way as photoViews and
     * originalMargins.
     */
    public Rect[] originalDrawableRects = null;
    /**
     * Per-slot margin arrays in background coordinates; applyPhotoToSlot multiplies each value by
     * the same ratio as the rects.
     */
    public int[][] originalMargins = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Both are forwarded to MyDealsListActivity when openNextPage goes there.
     */
    protected ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.UPSELL_PHOTO_BOOK;
    protected ProductCheckoutManager.CHECKOUT checkoutWay = ProductCheckoutManager.CHECKOUT.UPSELL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the intent params
        if (null != getIntent()) {
            fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
            orderId = getIntent().getStringExtra("INTENT_PARAM_ORDER_ID");
            this.payMethod = (ProductCheckoutManager.PAYMENTMETHOD) getIntent().getSerializableExtra("PayMethod");
        }

        // Called before the product checks below, so the order is marked even when the page exits
        // straight away through openNextPage.
        UpsellManager.getInstance().markOrderPendingUpsell();

        setContentView(R.layout.activity_photobook_pcu);

        fullScreenImage = (ImageView) findViewById(R.id.image_full_screen);
        navigationImage = (ImageView) findViewById(R.id.image_navigation);

        controlsLayout = findViewById(R.id.layout_ctrls);

        SavedOrderManager.setCheckoutClicked(true);

        final UpsellProductRegistry.UpsellItem productInfo = UpsellManager.getInstance().getUpsellProduct();
        // With no upsell item, or a null first product, the page leaves as if "no thanks" were
        // tapped and skips all layout work.
        if(null == productInfo) {
            openNextPage(true);
            return;
        }

        // Only the first product of the item drives the layout, buttons and URL.
        final UpsellProductRegistry.UpsellProduct sku = productInfo.getProducts().get(0);

        if(null == sku) {
            openNextPage(true);
            return;
        }

        // the frame size, the banner top margin are changed on different devices.
        bgImageWidth = (int) sku.getBackgroundSize().width;
        bgImageHeight = (int) sku.getBackgroundSize().height;
        // Zero in either dimension would break the divisions in loadPreviewImages and in the
        // banner callback, so device defaults are used; for example a PAD_3x4 device gets
        // 1536x2048.
        if (bgImageWidth == 0 || bgImageHeight == 0) {
            if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4) {
                bgImageWidth = 1536;
                bgImageHeight = 2048;
            } else if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PHONE_1x2) {
                bgImageWidth = 1440;
                bgImageHeight = 2960;
            } else {
                bgImageWidth = 750;
                bgImageHeight = 1334;
            }
        }

        // Banner margins are in background units and are later scaled by displayed height /
        // bgImageHeight; fixed banners sit higher than non-fixed ones on every device type.
        if (productInfo.isFixedBanner()) {
            switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
                case PAD_3x4:
                    bannerTopMargin = 183;
                    break;
                case PHONE_1x2:
                    bannerTopMargin = 293;
                    break;
                default:
                    bannerTopMargin = 132;
                    break;
            }
        } else {
            switch (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance())) {
                case PAD_3x4:
                    bannerTopMargin = 240;
                    break;
                case PHONE_1x2:
                    bannerTopMargin = 338;
                    break;
                default:
                    bannerTopMargin = 164;
                    break;
            }
        }

        // The backend may define the banner top margin itself.
        if (productInfo.isSmart()) {
            // The same raw value is applied again, unscaled, as pixels in the banner-loaded
            // callback, whereas loadPreviewImages scales it.
            bannerTopMargin = productInfo.getTopMargin();
        }

        originalMargins = sku.getPhotoOffsets();
        originalDrawableRects = sku.getPhotoRects();
        // applyPhotoToSlot indexes both originalDrawableRects and originalMargins by slot, so the
        // offsets need at least as many rows as there are rects.
        photoSlotCount = originalDrawableRects.length;

        // The photo slots are only used when there are more than three distinct products.
        if (countUniqueProducts() > 3) {
            // Each slot view is added to frame_layout in slot order, so photoViews[i] corresponds
            // to originalDrawableRects[i].
            photoViews = new CustomPhotoView[photoSlotCount];
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame_layout);
            for (int index = 0; index < photoSlotCount; index++) {
                photoViews[index] = new CustomPhotoView(this);
                // Add the image to the frame layout.
                frameLayout.addView(photoViews[index]);
            }
        }

        // Moves the background to the end of its parent's drawing order, so it is drawn after the
        // slot views just added.
        fullScreenImage.bringToFront();

        // Track the event
        trackChoice("SEEN");

        // No memory or disk caching, RGB_565 bitmaps and power-of-two subsampling; these options
        // are used only for slot previews, so they must be built before loadPreviewImages.
        this.displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true).cacheInMemory(false).cacheOnDisk(false).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

        // Load images into each photo slot.
        loadPreviewImages();

        boolean DIV = PurpleRainApp.isDebug;
        // On tablets this replaces the scaled margin set by loadPreviewImages a moment earlier;
        // the banner callback sets it again once the banner loads.
        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4) {
            ((RelativeLayout.LayoutParams) navigationImage.getLayoutParams()).topMargin = BrowserInfo.dipToPixels(80);
        }

        // Load the image for the navigation bar.
        ResourceHelper.getInstance().loadImage(productInfo.getBanner(), navigationImage,
                new ResourceHelper.OnImageLoadedListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {

                        // Runs when the banner finishes loading and overrides earlier margins; for
                        // example, a 2134 px high background with bannerTopMargin 164 and
                        // bgImageHeight 1334 gives 2134*164/1334 = 262.
                        FrameLayout.LayoutParams fullScreenLayoutParams = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
                        RelativeLayout.LayoutParams navigationLayoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();

                        if (productInfo.isSmart()) {
                            navigationLayoutParams.topMargin = productInfo.getTopMargin();
                        } else {
                            // The multiplication comes before the integer division so that
                            // precision is not lost to truncation.
                            navigationLayoutParams.topMargin = fullScreenLayoutParams.height * bannerTopMargin / bgImageHeight;
                        }

                        if (null != loadedImage) {
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);

                            // The banner spans the screen width, less 10% on each side for fixed
                            // banners on tablets, and keeps the bitmap's aspect ratio; a 1536 px
                            // screen gives 1230 px, and a 1000x200 bitmap then gives 246 px of
                            // height.
                            int horizontalMargin = 0;
                            if (productInfo.isFixedBanner() && DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.PAD_3x4) {
                                horizontalMargin = (int) (0.1f * dm.widthPixels);
                            }
                            navigationLayoutParams.width = dm.widthPixels - horizontalMargin * 2;
                            navigationLayoutParams.height = navigationLayoutParams.width * loadedImage.getHeight() / loadedImage.getWidth();
                            navigationLayoutParams.leftMargin = horizontalMargin;
                            navigationLayoutParams.rightMargin = horizontalMargin;
                        }
                        navigationImage.setLayoutParams(navigationLayoutParams);
                        navigationImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                });

        // The primary background goes with the photo slot layout and the secondary one with the
        // slot-less layout, both requested at the reference size.
        if (countUniqueProducts() > 3) {
            ResourceHelper.getInstance().loadImage(sku.getBackground(),
                    new ImageSize(bgImageWidth, bgImageHeight), fullScreenImage, -1, null);
        } else {
            ResourceHelper.getInstance().loadImage(sku.getSecondaryBackground(),
                    new ImageSize(bgImageWidth, bgImageHeight), fullScreenImage, -1, null);
        }

        controlsLayout.setVisibility(View.VISIBLE);

        // Only default-type devices reporting a "16/10" ratio get the 8dp bottom margin on the
        // controls.
        if (DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtil.DeviceType.DEFAULT
                && "16/10".equals(DeviceUtil.checkDeviceType(PurpleRainApp.getLastInstance()).getRatio())) {
            ((ViewGroup.MarginLayoutParams) controlsLayout.getLayoutParams()).bottomMargin = BrowserInfo.dipToPixels(8);
        }

        Button btnPersonalize = (Button) controlsLayout.findViewById(R.id.button_personalize);

        // Text and tint are replaced only when the product supplies non-empty values; otherwise
        // the layout defaults stay.
        if(!TextUtils.isEmpty(sku.getButtonText())) {
            btnPersonalize.setText(sku.getButtonText());
        }

        if (!TextUtils.isEmpty(sku.getButtonColor())) {
            ViewCompat.setBackgroundTintList(btnPersonalize, ColorStateList.valueOf(BrowserInfo.colorWithHexString(sku.getButtonColor())));
        }

        btnPersonalize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order on tap: track the choice, start the next page and finish this one, then
                // open the external URL in a new task; if no app handles it, only a log line is
                // written, and the next page has already started.
                PhotoBookPCUActivity.this.trackChoice("VIEWINSTORE");

                PhotoBookPCUActivity.this.openNextPage(false);

                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(sku.getExternalUrl()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    PhotoBookPCUActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    DebugLog.e(StartActivity.class.getSimpleName(), "openStore--->no market app found!");
                }
            }
        });

        TextView txtNothanks = (TextView) controlsLayout.findViewById(R.id.txt_nothanks);

        // A colour that fails to parse is printed and ignored, leaving the layout's text colour.
        if (!TextUtils.isEmpty(sku.getColor())) {
            try {
                txtNothanks.setTextColor(BrowserInfo.colorWithHexString(sku.getColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // setFlags replaces all paint flags with the underline flag alone, so anti-aliasing is
        // turned back on right after.
        txtNothanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        txtNothanks.getPaint().setAntiAlias(true);

        txtNothanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Coming from my deals, the sales banner is hidden and the page closes without
                // tracking; otherwise the choice is tracked and openNextPage(true) runs.
                if (fromMyDeals) {
                    UpsellManager.getInstance().setSalesBannerVisible(false);
                    finish();
                } else {
                    PhotoBookPCUActivity.this.trackChoice("NOTHANKS");

                    PhotoBookPCUActivity.this.openNextPage(true);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Repeats the onCreate checks and also requires a non-empty background URL; any exception
        // here is only printed, and the page stays.
        super.onResume();
        try {
            //We need check the necessary upsell information should have a valid value
            //Otherwise we will go to the next page to avoid the Exception
            UpsellProductRegistry.UpsellItem productInfo = UpsellManager.getInstance().getUpsellProduct();
            if (null == productInfo) {
                this.openNextPage(true);

                return;
            }

            UpsellProductRegistry.UpsellProduct sku = productInfo.getProducts().get(0);
            if (null == sku) {
                this.openNextPage(true);

                return;
            }

            if (TextUtils.isEmpty(sku.getBackground())) {
                this.openNextPage(true);

                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * fromNothnasButton picks which setting gates the deals list: isShowAfterPcuNoThanks for "no
     * thanks", isMydealsShowAfterPbPcuClick for the personalize button; both also need
     * isMyDealsEnable. Any exception is sent to GA instead of being thrown.
     */
    private void openNextPage(boolean fromNothnasButton) {
        try {
            // Open MyDealsListActivity when my deals should follow, otherwise OrderConfirmActivity.
            if (!fromMyDeals) {
                if ((fromNothnasButton && UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isShowAfterPcuNoThanks())
                        || (!fromNothnasButton && UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().isMydealsShowAfterPbPcuClick())) {
                    Intent intent = new Intent(this, MyDealsListActivity.class);
                    intent.putExtra("INTENT_PARAM_PRODUCT", this.product);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", this.orderId);
                    intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", this.checkoutWay);
                    intent.putExtra("PayMethod", this.payMethod);
                    // CLEAR_TOP reuses an existing deals list instance in the task rather than
                    // stacking another on top of it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else {
                    // Do not show mydeals banner any more for upsell items
                    UpsellManager.getInstance().notifyNoUpsell(null);
                    // Go to the order confirm page
                    String shippingMethod = Cart.getInstance().getShippingMethod();
                    LinkedList<Cart.OrderEntry> orderInfoList = Cart.getInstance().getOrderInfoList();
                    // With no order entries it returns before finish(), so this page stays open.
                    if (null == orderInfoList || orderInfoList.size() <= 0) {
                        return;
                    }

                    // Only the first order entry is passed to the confirmation page.
                    Cart.OrderEntry orderEntry = orderInfoList.get(0);

                    Intent intent = new Intent(this, OrderConfirmActivity.class);
                    intent.putExtra("orderInfo", orderEntry.getResult());
                    intent.putExtra("OrderSummary", orderEntry.getOrderinfo());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("PayMethod", orderEntry.getPaymethod());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }

                finish();
            } else {
                finish();
            }
        } catch (Exception ex) {
            ErrorLog.sendExceptionToGA(ex);
        }
    }

    /**
     * Counts distinct size values (lastSelectSize) among the items from getNoJustForUpsellItems, skipping
     * null items. Sizes A, A, B, C count as 3.
     */
    private int countUniqueProducts() {
        List<CartItem> upsellItems = Cart.getInstance().getNoJustForUpsellItems();
        List<Object> result = new ArrayList<>();

        for (CartItem item : upsellItems) {
            // List.contains compares with equals, and a null lastSelectSize also counts once as a
            // distinct value; the cart is read again on each of the three calls.
            if (null != item && !result.contains(item.lastSelectSize)) {
                result.add(item.lastSelectSize);
            }
        }
        return result.size();
    }

    /**
     * We will only display the first several slots as there is only limited photo fill in
     */
    private void loadPreviewImages() {
        // The background is set to the screen width with a height that keeps the reference ratio;
        // a 1080 px screen with 750x1334 gives 1080*1334/750 = 1920, and then a banner margin of
        // 1920*164/1334 = 236.
        final List<CartItem> upsellItems = Cart.getInstance().getNoJustForUpsellItems();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = dm.widthPixels;
        params.height = params.width * bgImageHeight / bgImageWidth;
        fullScreenImage.setLayoutParams(params);

        RelativeLayout.LayoutParams navigationLayoutParams = (RelativeLayout.LayoutParams) navigationImage.getLayoutParams();
        navigationLayoutParams.topMargin = params.height * bannerTopMargin / bgImageHeight;
        navigationImage.setLayoutParams(navigationLayoutParams);

        // Loads at most min(item count, slot count) previews, asynchronously, each into the slot
        // with the same index.
        if (countUniqueProducts() > 3) {
            for (int i = 0; i < upsellItems.size() && i < photoSlotCount; i++) {
                final int slot = i;
                imageLoader.loadImage(upsellItems.get(slot).getPreview(), displayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        CartItem cartItem = upsellItems.get(slot);

                        applyPhotoToSlot(loadedImage, params, slot, cartItem);

                        // Runs when the item at the last index finishes loading, whatever the
                        // completion order; for example, with 4 items and 6 slots, item 3's image
                        // also fills slots 4 and 5.
                        if (slot == upsellItems.size() - 1 && upsellItems.size() < photoSlotCount) {
                            // As the last photo loaded, we need put the last photo in the slots which are empty.
                            for (int j = slot + 1; j < photoSlotCount; j++) {
                                applyPhotoToSlot(loadedImage, params, j, upsellItems.get(slot));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * ratio is displayed width over reference width; for example 1080/750 = 1.44 turns a rect left
     * of 100 into a margin of 144 px.
     */
    private void applyPhotoToSlot(Bitmap loadedImage, FrameLayout.LayoutParams params, int slot, CartItem cartItem) {
        float ratio = (float)params.width / bgImageWidth;

        FrameLayout.LayoutParams photoViewParams = (FrameLayout.LayoutParams) photoViews[slot].getLayoutParams();
        photoViewParams.leftMargin = (int) (originalDrawableRects[slot].left * ratio);
        photoViewParams.topMargin = (int) (originalDrawableRects[slot].top * ratio);
        photoViewParams.width = (int) (originalDrawableRects[slot].width() * ratio);
        photoViewParams.height = (int) (originalDrawableRects[slot].height() * ratio);

        photoViews[slot].setLayoutParams(photoViewParams);

        float dstMargins[] = new float[originalMargins[slot].length];
        for (int i = 0; i < originalMargins[slot].length; i++) {
            dstMargins[i] = originalMargins[slot][i] * ratio;
        }

        // use CartItem to initialize the edit info
        PhotoEditHelper edit_helper = cartItem.createEditHelper("1x1",
                new SizeF(photoViewParams.width, photoViewParams.height),
                new SizeF(photoViewParams.width, photoViewParams.height),
                new PhotoEditHelper.ImageSize(loadedImage.getWidth(), loadedImage.getHeight()),
                false);

        // Only the filter effect is taken from the first size key's saved meta; the crop comes
        // from the fresh edit helper.
        if (cartItem.getSizeKeys() != null && cartItem.getSizeKeys().size() > 0) {
            PhotoEditHelper.ImageMeta im = cartItem.getExifMeta(cartItem.getSizeKeys().get(0));
            if (im != null) {
                edit_helper.setFilterEffect(im.filterEffect);
            }
        }

        PhotoEditHelper.ImageMeta image_meta = edit_helper.getMeta();
        Matrix mat = new Matrix(edit_helper.buildMatrix(image_meta));

        // The crop rect in bitmap pixels is the view size and offset divided by zoom; for example,
        // zoom 2, view width 600 and offsetX -300 give width 300 at x 150.
        int rectW = (int) (photoViewParams.width / image_meta.zoom);
        int rectH = (int) (photoViewParams.height/ image_meta.zoom);
        int rectX = (int) Math.abs(image_meta.offsetX / image_meta.zoom);
        int rectY = (int) Math.abs(image_meta.offsetY / image_meta.zoom);
        // The crop size is clamped against the clamped offsets.
        rectX = (rectX < loadedImage.getWidth())?rectX:0;
        rectY = (rectY < loadedImage.getHeight())?rectY:0;
        rectW = (rectX + rectW <= loadedImage.getWidth())?rectW:(loadedImage.getWidth()-rectX);
        rectH = (rectY + rectH <=loadedImage.getHeight())?rectH:(loadedImage.getHeight()-rectY);

        boolean filtered = true;
        Bitmap srcBitmap = Bitmap.createBitmap(loadedImage, rectX, rectY, rectW, rectH, mat, filtered);
        Bitmap mutibitmap = null;
        try {
            // Make sure there are no transparencies in the image shown on the canvas.
            mutibitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(mutibitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(srcBitmap, 0, 0, null);
            srcBitmap = mutibitmap;
        } catch (Exception e){
            e.printStackTrace();
        }

        photoViews[slot].setImageBitmap(srcBitmap);

        // Handle the filter effects, including MONOCHROMATIC and SEPIA now.
        if (image_meta.filterEffect == PhotoEditHelper.ImageMeta.filterGray) {
            // Assumes the drawable just set is a BitmapDrawable, which setImageBitmap produces;
            // other filter values leave the bitmap unchanged.
            BitmapDrawable bitmapDrawable = PhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable) photoViews[slot].getDrawable());
            photoViews[slot].setImageDrawable(bitmapDrawable);
        } else if (image_meta.filterEffect == PhotoEditHelper.ImageMeta.filterSepia) {
            BitmapDrawable bitmapDrawable = PhotoEditHelper.sepiaBitmap(photoViews[slot].getResources(), (BitmapDrawable) photoViews[slot].getDrawable());
            photoViews[slot].setImageDrawable(bitmapDrawable);
        }

        // The source rect covers the whole slot, and the destination margins use the same scale
        // ratio as the slot position.
        photoViews[slot].setCustomPhotoViewMode(CustomPhotoView.ViewMode.FRAME_MODE);
        photoViews[slot].setSrcRect(new RectF(0, 0, photoViewParams.width, photoViewParams.height));
        photoViews[slot].setDstMargins(dstMargins);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored unless the page was opened from my deals.
        if (fromMyDeals) {
            super.onBackPressed();
        }
    }

    /**
     * Sends the choice both as a GA event and to the server; the server callback only logs whether
     * the response's "result" flag was true.
     */
    private void trackChoice(String action) {
        // Track to GA
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PHOTOBOOK-PCU_ACTION", "CHOICE", action, 1L, false);
        // Track to server
        JallaTorAPI.getsInstance().updatePBPCUChoice(action, new JallaTorAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject json) {
                if (null != json && json.optBoolean("result")) {
                    DebugLog.d("UPDATE_CUSTOM_TYPE", "SUCCESS");
                } else {
                    DebugLog.d("UPDATE_CUSTOM_TYPE", "FAILED");
                }
            }

            @Override
            public void onFailed(JSONObject json) {
                DebugLog.d("UPDATE_CUSTOM_TYPE", "FAILED");
            }
        });
    }
}
