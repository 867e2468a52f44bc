/*
 * Builds a magnet upsell screen with three tilted photo slots over a banner and pager background.
 * The slot geometry comes from per-device design tables chosen in onCreate. onCreateView picks the
 * product configuration and any existing magnet cart item, and then loadBanner shows either a
 * plain image or a live banner before it calls setupPager. layoutSizeTemplate places the slots
 * inside a page container, and refreshSlots reruns it for the current page. Each slot is keyed
 * "sku##index" and reads its photo from MyDealsUpsellManager's cart items, so picking, editing,
 * committing and resetting all go through that shared cart, while photosCommitted decides the
 * confirm button's state.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.api.TrackingManager;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.UpsellCallback;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MagnetFragment extends MDBaseDesignFragment implements MyDealsUpsellManager.UpsellCallback {
    /**
     * Tilt in degrees for slot i's frame, edit view, warning and add icon. The slot loop runs to
     * slotPositions.length, so this array must be at least as long as the chosen position table,
     * which has three entries here.
     */
    private static final float[] ROTATIONS = new float[] { 9f, -7.15f, 8.88f };
    /**
     * Default slot sizes in design pixels: index 0 is landscape and 1 and 2 are portrait.
     * layoutSizeTemplate may swap x and y to match a photo's aspect.
     */
    private static final Point[] DEFAULT_SIZES = new Point[] { new Point(428, 287), new Point(287, 428), new Point(287, 428) };
    /**
     * Slot centers in design pixels on the designSize canvas. layoutSizeTemplate scales them and
     * subtracts half the slot box to get margins.
     */
    private static final Point[] DEFAULT_POSITIONS = new Point[] { new Point(523, 158), new Point(215, 425), new Point(499, 670) };
    private static final Point DEFAULT_DESIGN_SIZE = new Point(750, 1334);
    /**
     * The same three-slot layout drawn on a larger canvas. Sizes, positions and design size must
     * be taken from one set, because layoutSizeTemplate combines them in one formula.
     */
    private static final Point[] PHONE_SIZES = new Point[] { new Point(765, 513), new Point(513, 765), new Point(513, 765) };
    private static final Point[] PHONE_POSITIONS = new Point[] { new Point(1009, 374), new Point(424, 908), new Point(997, 1454) };
    private static final Point PHONE_DESIGN_SIZE = new Point(1440, 2960);
    private static final Point[] PAD_SIZES = new Point[] { new Point(518, 347), new Point(347, 518), new Point(347, 518) };
    private static final Point[] PAD_POSITIONS = new Point[] { new Point(932, 232), new Point(538, 596), new Point(919, 958) };
    private static final Point PAD_DESIGN_SIZE = new Point(1536, 2048);

    /**
     * Extra shrink applied to slot boxes after fitting: 0.92 on the phone and pad layouts and 0.8
     * otherwise.
     */
    private float designScale;
    /**
     * Height in design pixels of the region fitted into the container. It is smaller than
     * designSize.y, and both the fit scale and the vertical centering offset use it.
     */
    private int designHeight;
    /**
     * Pixel shift, converted from dp, added to every slot's top margin after centering.
     */
    private int topOffset;
    private Point designSize;
    private Point[] slotSizes;
    private Point[] slotPositions;

    private static final String TAG = "MagnetFragment";

    private LinearLayout titleLayout;
    private TextView priceText;
    private TextView subtitleText;
    private Button confirmButton;
    private ImageView bannerImage;
    private TextView skipText;
    private ViewGroup bannerContainer;

    private List<UpsellProductFactory.ProductConfig> sizeList;
    /**
     * Set once exactly three photos are confirmed, or when the screen opens on an existing magnet
     * cart item. While it is set, the confirm button stays disabled and refreshConfirmButton
     * leaves the button alone.
     */
    private boolean photosCommitted = false;
    /**
     * Raised by markNeedsRefresh and consumed by the next onResume, which clears the committed
     * photos.
     */
    private boolean needsRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device type picks one whole set of tables, along with designHeight, designScale and
        // topOffset. Any type other than the two listed falls back to the default set.
        DeviceUtils.DeviceType deviceType = DeviceUtils.checkDeviceType(AppContext.getApplication());
        switch (deviceType) {
            case PAD_3x4:
                designSize = PAD_DESIGN_SIZE;
                slotSizes = PAD_SIZES;
                slotPositions = PAD_POSITIONS;
                designHeight = 1257;
                designScale = .92f;
                topOffset = DeviceUtils.dipToPixels(getContext(), 4);
                break;
            case PHONE_1x2:
                designSize = PHONE_DESIGN_SIZE;
                slotSizes = PHONE_SIZES;
                slotPositions = PHONE_POSITIONS;
                designHeight = 1860;
                designScale = .92f;
                topOffset = DeviceUtils.dipToPixels(getContext(), 4);
                break;

            default:
                designSize = DEFAULT_DESIGN_SIZE;
                slotSizes = DEFAULT_SIZES;
                slotPositions = DEFAULT_POSITIONS;
                designHeight = 880;
                designScale = .8f;
                topOffset = DeviceUtils.dipToPixels(getContext(), 20);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the pending reset. When a reset follows, resetSelection calls
        // updateConfirmButton, which enables the button regardless of the cart size set here.
        refreshConfirmButton();
        if (needsRefresh) {
            resetSelection();
            needsRefresh = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutIds.fragment_magnet, null);

        // When the product is not allowed, the activity is finished and no view is looked up.
        // confirmButton stays null, and refreshConfirmButton checks for that on the next resume.
        if (!isProductAllowed()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return rootView;
        }
        titleLayout = rootView.findViewById(AppResources.Ids.title_layout);

        viewPager = rootView.findViewById(AppResources.Ids.view_pager);
        priceText = rootView.findViewById(AppResources.Ids.price_text);
        subtitleText = rootView.findViewById(AppResources.Ids.subtitle_text);
        confirmButton = rootView.findViewById(AppResources.Ids.confirm_button);
        skipText = rootView.findViewById(AppResources.Ids.skip_text);
        bannerImage = rootView.findViewById(AppResources.Ids.banner_image);
        bannerContainer = rootView.findViewById(AppResources.Ids.banner_container);

        // The banner margin is set here and again at the start of loadBanner.
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getCurrentProduct(), bannerImage);
        loadBanner();

        sizeList = MyDealsUpsellManager.getInstance().getCurrentProduct().getProductConfigs();
        // sizeTemplate defaults to the first config, so the product must have at least one config.
        sizeTemplate = sizeList.get(0);
        String sizePosition = null;
        // When opened from the deals list with a magnet already in the cart, the first such item
        // becomes the current cart item and its first magnet key selects the size. The screen then
        // starts committed, which leaves the confirm button disabled.
        if (fromMyDeals && MDCart.getInstance().getItemsForType(ProductType.MAGNET) != null && MDCart.getInstance().getItemsForType(ProductType.MAGNET).size() > 0) {
            MyDealsUpsellManager.getInstance().setCurrentCartItem(MDCart.getInstance().getItemsForType(ProductType.MAGNET).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
            sizePosition = selectedCartItem.getKeysForType(ProductType.MAGNET).get(0);
            priceText.setText(selectedCartItem.getUpsellCount(sizePosition) + "");
            photosCommitted = true;
            updateConfirmButton();
            onPhotosChanged();
        } else {
            // Otherwise the split order id is the value matched against the config SKUs.
            sizePosition = MyDealsUpsellManager.getInstance().getSplitOrderId();
        }
        // Picks the config whose SKU equals sizePosition. With duplicates the last match wins, and
        // with no match or a null or empty value the first config stays.
        for (UpsellProductFactory.ProductConfig productConfig : sizeList) {
            if (sizePosition != null && !sizePosition.isEmpty() && sizePosition.equals(productConfig.getSku())) {
                sizeTemplate = productConfig;
            }
        }

        skipText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        skipText.getPaint().setAntiAlias(true);
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The skip link doubles as a reset link, and its current text decides the action.
                // With the skip text it returns to the cart when a cart item is held, or skips
                // otherwise; any other text clears the photos. selectedCartItem is also
                // overwritten per slot by layoutSizeTemplate.
                if (getString(AppResources.StringIds.skip).equals(skipText.getText().toString())) {
                    if (selectedCartItem != null) {
                        if (getActivity() instanceof UpsellCallback) {
                            ((UpsellCallback) getActivity()).onBackToCart();
                        }
                    } else {
                        if (getActivity() instanceof UpsellCallback) {
                            ((UpsellCallback) getActivity()).onSkip();
                        }
                    }
                } else {
                    resetSelection();
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasSelectedPhotos both checks and commits. With three photos it marks them
                // ordered before the activity is told to confirm. With one or two it shows a
                // prompt, and the activity hears nothing.
                if (!hasSelectedPhotos()) {
                    return;
                }
                if (getActivity() instanceof UpsellCallback) {
                    ((UpsellCallback) getActivity()).onConfirm();
                }
            }
        });
        return rootView;
    }

    private void refreshConfirmButton() {
        // Only acts while nothing is committed: the button is enabled when the manager's cart has
        // at least one entry and disabled when the cart is empty.
        if (!photosCommitted && confirmButton != null) {
            int cartItemCount = MyDealsUpsellManager.getInstance().getCartSize();
            confirmButton.setEnabled(cartItemCount > 0 ? true : false);

        }
    }

    private void loadBanner() {
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getCurrentProduct(), bannerImage);
        // Every path below, including no URL, a load
        // failure and a detached fragment, ends by calling setupPager, so the pager is
        // built only once the banner attempt is over.
        String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentProduct().getBannerUrl();
        if (!TextUtils.isEmpty(bannerUrl)) {
            // The suffix check is case-sensitive, so a URL ending in "JPG", or with text after the
            // extension, goes to the JSON branch instead.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                BannerLoader.getInstance().loadBannerInto(bannerUrl, bannerImage, new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        // Stretches the banner to screen width and keeps the bitmap's aspect
                        // ratio. For example, a 750 by 300 bitmap on a 1080-pixel screen gets
                        // height 1080*300/750 = 432. With a null bitmap the existing params are
                        // set back unchanged.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null) {
                            params.width = DeviceUtils.getScreenWidth(getActivity());
                            params.height = DeviceUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(params);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        setupPager();
                    }
                });
            }
            else {
                // Anything that is not a plain image is fetched as a live banner description
                RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        handleJson((JSONObject) data);
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        setupPager();
                    }

                    @Override
                    public void onFinish() {

                    }

                    public void handleJson(JSONObject json) {
                        // A detached fragment, or a response without a "value" object, leaves the
                        // static banner image in place. Only a usable description hides the image
                        // and adds a LiveBannerView bound to that object.
                        if (getContext() != null) {
                            JSONObject js = null;
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            LiveBannerView liveBannerView = new LiveBannerView(getContext());
                            if (json != null) {
                                js = json.optJSONObject("value");

                                if (js != null) {
                                    bannerImage.setVisibility(View.GONE);
                                    liveBannerView.bindLayout(js);
                                    liveBannerView.setLayoutParams(params);
                                    bannerContainer.addView(liveBannerView);

                                }
                            }
                        }
                        setupPager();
                    }
                });
            }
        }
        else {
            setupPager();
        }
    }

    protected void setupPager() {
        // A new adapter is built on each call, and the pager is moved back to currentIndex.
        pagerAdapter = new MDBaseUpsellFragment.UpsellPagerAdapter(this, "");
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentIndex);
        viewPager.setBackgroundColor(0xFF0000);
        viewPager.setBackgroundResource(AppResources.DrawableIds.pager_background);
    }

    @Override
    public Bitmap getViewBitmap(View rootV) {

        // Records each slot's low-resolution warning with its present visibility. This map and the
        // pager's current view go to getViewBitmapHidingViews, so the capture is made with these
        // warnings named as the views to hide.
        HashMap<View, Integer> viewsToHide = new HashMap<View, Integer>();
        for (PhotoSlot slot : slots) {
            viewsToHide.put(slot.overlayLayout, slot.overlayLayout.getVisibility());
        }
        return super.getViewBitmapHidingViews(((MDBaseUpsellFragment.UpsellPagerAdapter) pagerAdapter).getCurrentView(), viewsToHide);
    }

    private void showErrorDialog(int msgId) {
        try {
            // Offer to fill the first slot that has no photo yet
            PhotoSlot unfilled = slots.get(0);
            for (int i = 0; i < slots.size(); i++) {
                unfilled = slots.get(i);
                if (MyDealsUpsellManager.getInstance().getCartItem(unfilled.key) == null) {
                    break;
                }
            }
            final PhotoSlot unfilledFinal = unfilled;

            // Tapping OK opens the single-choice picker for the chosen slot, taking the user
            // straight to the missing photo.
            new AlertDialog.Builder(getActivity()).setMessage(msgId).setPositiveButton(AppResources.StringIds.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    launchPhotoPicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE_NODUPLICATE, unfilledFinal);
                }
            }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean hasSelectedPhotos() {
        UpsellProductFactory.ProductConfig productConfig = sizeTemplate;
        // This counts the manager's cart entries, not this product's slots. One or two entries
        // show a matching prompt, exactly three commits, and zero or more than three return false
        // without a message.
        int count = MyDealsUpsellManager.getInstance().getCartItemCount();
        switch (count) {
            case 1:
                showErrorDialog(AppResources.StringIds.magnet_one_photo_selected);
                return false;
            case 2:
                showErrorDialog(AppResources.StringIds.magnet_two_photos_selected);
                return false;
            case 3:
                // Gives each slot's cart item, keyed "sku##0" to "sku##2", an upsell count of 1
                // for this SKU, stopping at the first missing item.
                for (int photosIndex = 0; photosIndex < slotPositions.length; photosIndex++) {
                    MDCart.MDCartItem selectedCartItem2 = MyDealsUpsellManager.getInstance().getCartItem(productConfig.getSku() + "##" + photosIndex);
                    if (selectedCartItem2 == null) {
                        break;
                    }
                    selectedCartItem2.setUpsellCount(productConfig.getSku(), 1);
                }
                photosCommitted = true;
                onPhotosChanged();


                // Registers this fragment with the manager as a selected upsell. resetSelection
                // clears this by passing null.
                MyDealsUpsellManager.getInstance().addSelectedUpsell(this);
                return true;
            default:
                return false;
        }
    }

    public void resetSelection() {
        // Undoes hasSelectedPhotos: it removes this SKU's photo from each slot's cart item up to
        // the first gap, clears the committed flag and re-enables the confirm button.
        UpsellProductFactory.ProductConfig productConfig = sizeTemplate;
        if (productConfig != null) {
            for (int photosIndex = 0; photosIndex < slotPositions.length; photosIndex++) {
                MDCart.MDCartItem selectedCartItem2 = MyDealsUpsellManager.getInstance().getCartItem(productConfig.getSku() + "##" + photosIndex);
                if (selectedCartItem2 == null) {
                    break;
                }
                selectedCartItem2.removeItemPhoto(productConfig.getSku());
            }
        }
        photosCommitted = false;
        updateConfirmButton();
        onPhotosChanged();
        MyDealsUpsellManager.getInstance().addSelectedUpsell((MyDealsUpsellManager.UpsellCallback) null);
    }

    public void updateConfirmButton() {
        // The enabled state is the inverse of photosCommitted, and unlike refreshConfirmButton it
        // ignores the cart size. confirmButton must already be looked up.
        if (!photosCommitted) {
            confirmButton.setEnabled(true);
        }
        else {
            confirmButton.setEnabled(false);

        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void layoutSizeTemplate(final ViewGroup container, UpsellTemplate template, int absoluteXPad, int absoluteYPad, int pagerindex) {
        // Skips layout when there is no container or the activity is gone or finishing, because
        // slot views are inflated from the activity.
        if (container == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }


        final ViewGroup slotContainer;
        final int screenWidth = DeviceUtils.getScreenWidth(getActivity());
        float containerWidth = container.getWidth();
        float containerHeight = container.getHeight();
        // scaleX maps design pixels to screen pixels across the full screen width.
        // presumedContainerHeight is the container height expressed in designHeight units at that
        // scale.
        final float scaleX = 1f * screenWidth / designSize.x;
        float presumedContainerWidth = screenWidth;
        float presumedContainerHeight = containerHeight / scaleX / designHeight;

        final float scale;
        // When the container is as wide as the screen, this reduces to using the smaller of
        // containerHeight/designHeight and scaleX. Example: a 1080 by 1200 container on the
        // default tables gives scaleX = 1.44 and 1200/1.44/880 = 0.947. Since 0.947*1080 = 1023 is
        // not above 1080, scale = 0.947*1.44 = 1.364, which is 1200/880.
        if (!(presumedContainerHeight * containerWidth > presumedContainerWidth)) {
            scale = presumedContainerHeight * scaleX;
        }else{
            scale = scaleX;
        }
        slotContainer = container.findViewById(AppResources.Ids.edit_photo_container);
        // Clearing both the views and slots makes every call a full rebuild, so refreshSlots can
        // rerun it without stacking views. It also keeps slot i at list index i for the listeners
        // below.
        slotContainer.removeAllViews();

        slots.clear();

        for (int i = 0; i < slotPositions.length; i++) {
            final float rotation = ROTATIONS[i];
            final Point centerPx = slotPositions[i];
            Point size = slotSizes[i];
            final String key = sizeTemplate.getSku() + "##" + i;
            // selectedCartItem is overwritten for each slot, so after the loop it holds the last
            // slot's item or null. The skip link and applyUpsellBitmap read it later.
            selectedCartItem = MyDealsUpsellManager.getInstance().getCartItem(key);
            SizeDescriptions.PhotoDimensions photoDimension = null;
            // An empty slot gets a frame matching the table orientation with a last argument of
            // 300. A filled slot uses 105 and may swap the slot size to the photo's aspect; for
            // example, default slot 0 at 428 by 287 with a square photo becomes 287 by 428.
            if (selectedCartItem == null) {
                if (size.x > size.y) {
                    photoDimension = SizeDescriptions.createSizeDescription("2*1", 2, 2, 1, 2, 1, 300);
                }
                else {
                    photoDimension = SizeDescriptions.createSizeDescription("1*2", 2, 1, 2, 1, 2, 300);
                }
            }
            else if (selectedCartItem.isSquareAspect()) {
                photoDimension = SizeDescriptions.createSizeDescription("1*1", 1, 1, 1, 1, 1, 105);
                if (size.x > size.y) {
                    /** Flip photo position to fit portrait orientation */
                    size = new Point(size.y, size.x);
                }
            }
            else {
                if (selectedCartItem.isWideAspect()) {
                    photoDimension = SizeDescriptions.createSizeDescription("2*1", 2, 2, 1, 2, 1, 105);
                    if (size.x < size.y) {
                        /** Flip photo position to fit landscape orientation */
                        size = new Point(size.y, size.x);
                    }
                }
                else {
                    photoDimension = SizeDescriptions.createSizeDescription("1*2", 2, 1, 2, 1, 2, 105);
                    if (size.x > size.y) {
                        /** Flip photo position to fit portrait orientation */
                        size = new Point(size.y, size.x);
                    }
                }
            }

            // The frame template built from the chosen dimensions. Its drawable, size and rects
            // drive the frame image and the edit view below.
            final UpsellTemplate slotTemplate = UpsellTemplate.createUpsellTemplate(null, photoDimension, MyDealsUpsellManager.getInstance().getCurrentProduct().getType());

            final int capturedIndex = i;

            String uri = slotTemplate.drawableUri;
            ViewGroup photoContainer = (ViewGroup) LayoutInflater.from(getActivity()).inflate(AppResources.LayoutIds.item_magnet_slot, slotContainer, false);
            FrameLayout buttonContainer = photoContainer.findViewById(AppResources.Ids.button_container);
            final ImageView drawableView = photoContainer.findViewById(AppResources.Ids.template_image);
            RelativeLayout editPhotoContainer = photoContainer.findViewById(AppResources.Ids.edit_photo_container);
            // The progress bar is taken as the slot layout's second child, so the item layout must
            // keep it in that position.
            ProgressBar progressBar = (ProgressBar) photoContainer.getChildAt(1);
            // Box example with scale 1.364 and designScale 0.8: slot 0 gives 428*1.364*0.8 = 467
            // by 287*1.364*0.8 = 313.
            final float imageWidth = size.x * scale * designScale;
            final float imageHeight = size.y * scale * designScale;
            // Centers the design region in the container. For a 1080 by 1200 container, offsetX =
            // (1080 - 750*1.364)/2, about 28, and offsetY = (1200 - 880*1.364)/2 = 0.
            float offsetX = (containerWidth - designSize.x * scale) / 2;
            float offsetY = (containerHeight - designHeight * scale) / 2;
            final RelativeLayout.LayoutParams slotParams = (RelativeLayout.LayoutParams) photoContainer.getLayoutParams();
            // The box is square with the longer side, so swapping a slot's width and height keeps
            // the same box and center.
            slotParams.width = (int) (imageWidth > imageHeight ? imageWidth : imageHeight);
            slotParams.height = (int) (imageWidth > imageHeight ? imageWidth : imageHeight);

            // Positions are centers, so margin = center * scale - half the box + offset. For slot
            // 0 in the example this gives 523*1.364 - 233 + 28, about 508 left, and 158*1.364 -
            // 233, about -17 top, before topOffset is added.
            slotParams.leftMargin = (int) (centerPx.x * scale - slotParams.width / 2 + offsetX);
            slotParams.topMargin = (int) (centerPx.y * scale - slotParams.height / 2 + offsetY) + topOffset;
            slotContainer.addView(photoContainer, slotParams);
            ImageLoader.getInstance().loadIntoView(uri, drawableView, null, imageOptions2, new ImageLoadingListener2() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Builds a matrix from the slot box divided by the bitmap size, or uses an
                    // identity matrix for a null bitmap. The frame view becomes visible only in
                    // this callback.
                    Matrix imageMatrix = new Matrix();
                    if (loadedImage != null) {
                        imageMatrix.postScale(slotParams.width * 1.0f / loadedImage.getWidth(), slotParams.height * 1.0f / loadedImage.getHeight());
                    }
                    drawableView.setImageMatrix(imageMatrix);
                    drawableView.setVisibility(View.VISIBLE);
                }
            });
            FrameLayout.LayoutParams drawableParams = (FrameLayout.LayoutParams) drawableView.getLayoutParams();
            drawableParams.gravity = Gravity.CENTER;
            drawableView.setRotation(rotation);
            drawableView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // One low-resolution warning per slot, hidden at first and tilted with the slot. Its
            // detail text is hidden, a tap shows the explanation dialog, and imageChanged below
            // toggles it.
            final LinearLayout lowResQualityMessage = (LinearLayout) LayoutInflater.from(getActivity()).inflate(AppResources.LayoutIds.layout_low_resolution_warning, editPhotoContainer, false);
            FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            overlayParams.gravity = Gravity.BOTTOM;
            lowResQualityMessage.findViewById(AppResources.Ids.low_resolution_detail).setVisibility(View.GONE);
            lowResQualityMessage.setRotation(rotation);
            lowResQualityMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setTitle(AppResources.StringIds.low_resolution_title);
                    b.setMessage(AppResources.StringIds.low_resolution_message).setPositiveButton(AppResources.StringIds.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    final AlertDialog dialog = b.create();
                    dialog.show();
                    Button bt = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // getButton returns the button only once the dialog is shown, so the color is
                    // applied after show().
                    bt.setTextColor(getResources().getColor(AppResources.ColorIds.dialog_button_text));
                }
            });
            lowResQualityMessage.setVisibility(View.GONE);
            buttonContainer.addView(lowResQualityMessage, overlayParams);

            ImageTouchView editPhotoView = new ImageTouchView(getActivity());
            RelativeLayout.LayoutParams ediPhotoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


            // Safe area figures of the size template. The offsets are doubled here and halved per
            // side in the margins below.
            float templateBleedToActualX = (float) sizeTemplate.getSafeAreaWidth();
            float templateBleedToActualY = (float) sizeTemplate.getSafeAreaHeight();
            float templateBleedOffsetX = (float) (sizeTemplate.getSafeAreaX() * 2d);
            float templateBleedOffsetY = (float) (sizeTemplate.getSafeAreaY() * 2d);
            // Scale that fits the template's size into this slot's image box.
            float displayDensityScale = DeviceUtils.getScaleForFitCenter((int) imageWidth, (int) imageHeight, slotTemplate.width, slotTemplate.height);

            // Match the safe area orientation to the template orientation
            if ((slotTemplate.rects.width() > slotTemplate.rects.height() && templateBleedToActualX < templateBleedToActualY) || ((slotTemplate.rects.width() < slotTemplate.rects.height() && templateBleedToActualX > templateBleedToActualY))) {
                float tmp = templateBleedToActualX;
                templateBleedToActualX = templateBleedToActualY;
                templateBleedToActualY = tmp;
                float tmpOffset = templateBleedOffsetX;
                templateBleedOffsetX = templateBleedOffsetY;
                templateBleedOffsetY = tmpOffset;
            }
            float xSafetyMargin = 0, ySafetyMargin = 0;
            // A zero safe-area width or height gives no margin on that axis and avoids dividing by
            // zero. Otherwise margin = rects size / safe size * doubled offset; for example, rects
            // width 200, safe width 10 and safe x 0.5 give 200/10*1 = 20.
            if (templateBleedToActualX == 0f) {
                xSafetyMargin = 0f;
            }
            else {
                xSafetyMargin = (slotTemplate.rects.width() / templateBleedToActualX) * templateBleedOffsetX;
            }
            if (templateBleedToActualY == 0f) {
                ySafetyMargin = 0f;
            }
            else {
                ySafetyMargin = (slotTemplate.rects.height() / templateBleedToActualY) * templateBleedOffsetY;
            }
            // The edit view covers the template rect plus the safety margin, scaled by
            // displayDensityScale.
            ediPhotoParams.width = (int) ((slotTemplate.rects.width() + xSafetyMargin) * displayDensityScale);
            ediPhotoParams.height = (int) ((slotTemplate.rects.height() + ySafetyMargin) * displayDensityScale);
            // The rect-left terms cancel out, leaving (slot width - edit width)/2 with integer
            // halving, so the edit view is centered in the slot box; for example, 467 and 300 give
            // 83. The top margin works the same way.
            ediPhotoParams.leftMargin = (int) ((slotTemplate.rects.left - xSafetyMargin / 2.0f) * displayDensityScale + ((slotParams.width - ediPhotoParams.width) / 2 - (slotTemplate.rects.left - xSafetyMargin / 2.0f) * displayDensityScale));
            ediPhotoParams.topMargin = (int) ((slotTemplate.rects.top - ySafetyMargin / 2.0f) * displayDensityScale + ((slotParams.height - ediPhotoParams.height) / 2 - (slotTemplate.rects.top - ySafetyMargin / 2.0f) * displayDensityScale));
            // The warning's left and bottom margins line up with the edit view's left and bottom
            // edges inside a box as tall as the slot, using BOTTOM gravity.
            overlayParams.leftMargin = ediPhotoParams.leftMargin;
            overlayParams.bottomMargin = slotParams.height - ediPhotoParams.topMargin - ediPhotoParams.height;

            editPhotoView.setRotation(rotation);
            editPhotoView.setBackgroundResource(AppResources.ColorIds.edit_photo_background);
            editPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on an empty slot are ignored here, since the add icon handles those. A
                    // filled slot logs a tracking event and reopens the picker to replace its
                    // photo.
                    if (MyDealsUpsellManager.getInstance().getCartItem(key) == null)
                        return;
                    TrackingManager.getInstance().trackResultEvent("PCU Magnet - image touch view " + capturedIndex + " - OnClickListener", "", new ApiCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            handleJson((JSONObject) data);
                        }

                        @Override
                        public void onFailure(String errMsg) {
                            ScreenLog.info("PCU Magnet - image touch view " + capturedIndex + " - OnClickListener", "Fail");
                        }

                        @Override
                        public void onFinish() {

                        }

                        public void handleJson(JSONObject json) {
                            ScreenLog.info("PCU Magnet - image touch view " + capturedIndex + " - OnClickListener", "Success");
                        }
                    });
                    // slots.get(capturedIndex) is read at tap time, so it refers to the slot list
                    // from the most recent layout.
                    launchPhotoPicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE_NODUPLICATE, slots.get(capturedIndex));
                }
            });
            editPhotoView.setImageOnClickListener(new ImageTouchView.OnImageClickListener() {
                @Override
                public void onImageClick(View v) {
                    // The same rule applies to taps on the image itself: it only acts once the
                    // slot has a cart item.
                    if (MyDealsUpsellManager.getInstance().getCartItem(key) == null)
                        return;
                    TrackingManager.getInstance().trackResultEvent("PCU Magnet - image touch view " + capturedIndex + " - ImageOnClickListener", "", new ApiCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            handleJson((JSONObject) data);
                        }

                        @Override
                        public void onFailure(String errMsg) {
                            ScreenLog.info("PCU Magnet - image touch view " + capturedIndex + " - ImageOnClickListener", "Fail");
                        }

                        @Override
                        public void onFinish() {

                        }

                        public void handleJson(JSONObject json) {
                            ScreenLog.info("PCU Magnet - image touch view " + capturedIndex + " - ImageOnClickListener", "Success");
                        }

                    });
                    launchPhotoPicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE_NODUPLICATE, slots.get(capturedIndex));
                }
            });
            editPhotoView.setImageChangeListener(new ImageTouchView.OnImageChangeListener() {
                @Override
                public void imageChanged(View view) {
                    // Each edit is saved into the slot's cart item under this SKU, then the
                    // low-resolution check reruns on the new image meta. The lookup requires the
                    // slot to have a cart item by the time the image changes.
                    MyDealsUpsellManager.getInstance().getCartItem(key).setEditMeta(sizeTemplate.getSku(),
                            (MDPhotoEditHelper) editPhotoView.getMaskHelper());
                    boolean showLowResolutionWarning = isImageLowResolution(MyDealsUpsellManager.getInstance().getCurrentProduct().getCaption(), MyDealsUpsellManager.getInstance().getCartItem(key), ((MDPhotoEditHelper) ((ImageTouchView) view).getMaskHelper()).getImageMeta());
                    lowResQualityMessage.setVisibility(showLowResolutionWarning ? View.VISIBLE : View.GONE);
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Hardware layer for the touch view, on API levels from Honeycomb up.
                editPhotoView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            editPhotoContainer.addView(editPhotoView, ediPhotoParams);
            Rect rect = new Rect();
            // The edit view's bounds in slot coordinates, sent as the tracking event's value.
            rect = new Rect(ediPhotoParams.leftMargin, ediPhotoParams.topMargin, ediPhotoParams.leftMargin + ediPhotoParams.width, ediPhotoParams.topMargin + ediPhotoParams.height);
            TrackingManager.getInstance().trackResultEvent("PCU Magnet - image touch view " + capturedIndex + " - LayoutParams", rect.toString(), new ApiCallback() {
                @Override
                public void onSuccess(Object data) {
                    handleJson((JSONObject) data);
                }

                @Override
                public void onFailure(String errMsg) {
                    ScreenLog.info("PCU Magnet - image touch view " + capturedIndex + " - LayoutParams", "Fail");
                }

                @Override
                public void onFinish() {

                }

                public void handleJson(JSONObject json) {
                    ScreenLog.info("PCU Magnet - image touch view " + capturedIndex + " - LayoutParams", "Success");
                }
            });

            ImageView addIcon = new ImageView(getActivity());
            // The add icon is half the slot box each way, centered and tilted like the slot. It is
            // attached and clickable only for empty slots, though every PhotoSlot keeps a
            // reference to it.
            RelativeLayout.LayoutParams addIconParams = new RelativeLayout.LayoutParams(slotParams.width / 2, slotParams.height / 2);
            addIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addIcon.setImageResource(AppResources.DrawableIds.ic_add_photo);
            addIcon.setRotation(rotation);
            if (selectedCartItem == null) {
                editPhotoContainer.addView(addIcon, addIconParams);
                addIcon.setOnClickListener(view -> onAddPhotoClicked(capturedIndex, view));
            }
            // Added before loadSlotImage so that slots.get(capturedIndex) finds this slot; the
            // index matches because slots was cleared above.
            slots.add(new PhotoSlot(photoContainer, editPhotoView, progressBar, addIcon, lowResQualityMessage, slotParams, key));

            if (selectedCartItem != null) {
                loadSlotImage(slots.get(capturedIndex), false);
            }
        }
    }

    private void onAddPhotoClicked(final int capturedIndex, View v) {
        TrackingManager.getInstance().trackResultEvent("PCU Magnet - add photo " + capturedIndex + " - OnClickListener", "", new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                handleJson((JSONObject) data);
            }

            @Override
            public void onFailure(String errMsg) {
                ScreenLog.info("PCU Magnet - add photo " + capturedIndex + " - OnClickListener", "Fail");
            }

            @Override
            public void onFinish() {

            }

            public void handleJson(JSONObject json) {
                ScreenLog.info("PCU Magnet - add photo " + capturedIndex + " - OnClickListener", "Success");
            }

        });
        // Logs the tap, then opens the single-choice picker for the slot at capturedIndex in the
        // current list.
        launchPhotoPicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE_NODUPLICATE, slots.get(capturedIndex));
    }

    public void refreshSlots(boolean force) {
        // Finds the current page by the tag "select_size_image_container" plus currentIndex, and
        // does nothing before the pager has built that page.
        final View page = viewPager.findViewWithTag("select_size_image_container" + currentIndex);
        if (page == null) {
            return;
        }

        ViewGroup photoContainer = (ViewGroup) page;

        // The template argument is null because layoutSizeTemplate reads the sizeTemplate field
        // instead.
        layoutSizeTemplate(photoContainer, null, photoPadding, borderWidth, viewPager.getCurrentItem());
    }

    @Override
    public void applyUpsellBitmap(UpsellProductFactory.ProductConfig productConfig, Bitmap bitmap, final ViewGroup photoContainer, final ViewGroup.LayoutParams bitmapParams, final ImageTouchView editPhotoView, boolean edited) {
        // An unedited bitmap gets a new edit helper for the slot, while an edited one triggers a
        // full relayout of the current page instead. A null unedited bitmap returns at once.
        if (!edited) {
            if (bitmap == null) {
                return;
            }
            SizeDescriptions.PhotoDimensions photoDimension = null;

            // getWidth and getHeight must parse as floats. Otherwise Float.valueOf throws
            // NumberFormatException.
            photoDimension = SizeDescriptions.createSizeDescription("MagnetSize", (int) (Float.valueOf(productConfig.getWidth()) * Float.valueOf(productConfig.getHeight())), Math.round(Float.valueOf(productConfig.getWidth())), Math.round(Float.valueOf(productConfig.getHeight())), Float.valueOf(productConfig.getWidth()), Float.valueOf(productConfig.getHeight()), 300);
            MDPhotoEditHelper photoHelper = null;
            // Square photos use the SizeF-based helper and other photos the float-based one. Both
            // go through selectedCartItem, the cart item the fragment holds at call time.
            if (selectedCartItem.isSquareAspect()) {
                photoHelper = selectedCartItem.initEditHelperWithSizes(photoDimension.size.name, new SizeF(photoDimension.width, photoDimension.height), new SizeF(bitmapParams.width, bitmapParams.height), new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);
            }
            else {
                photoHelper = selectedCartItem.initEditHelperWithFloats(photoDimension.size.name, photoDimension.width, photoDimension.height,
                        new SizeF(bitmapParams.width, bitmapParams.height), new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);
            }

            MDPhotoEditHelper.MDImageMeta photoMeta = null;
            photoMeta = selectedCartItem.getEditMeta(sizeTemplate.getSku());
            // Saved edits are reapplied so that crop and position survive a relayout. With no
            // saved edits, the new helper is stored as the edit meta for this SKU.
            if (photoMeta != null) {
                photoHelper.applyMeta(photoMeta);
                photoHelper.refresh();
            }
            else {
                selectedCartItem.setEditMeta(sizeTemplate.getSku(), photoHelper);
            }
            setupImageTouchView(editPhotoView, photoHelper, photoContainer, bitmapParams);
            // Widens the touch area of the edit view within the slot container.
            setTouchDelegateArea(photoContainer, editPhotoView);
        }
        else {
            refreshSlots(true);
        }
    }

    @Override
    public void setupImageTouchView(ImageTouchView editPhotoView, MDPhotoEditHelper photoHelper, ViewGroup photoContainer, ViewGroup.LayoutParams bitmapParams) {
        // The MATRIX scale type lets the helper's transform place the image, and touch handling
        // and gestures are then switched on.
        editPhotoView.setScaleType(ImageView.ScaleType.MATRIX);
        editPhotoView.setEnabled(true);
        editPhotoView.setInitialMaskHelper(photoHelper);
        editPhotoView.attachTouchListener();
        editPhotoView.setGestureEnabled(true);
    }

    @Override
    public void markNeedsRefresh() {
        // Only sets the flag; the reset itself waits for the next onResume.
        needsRefresh = true;
    }

    public void onPhotosChanged() {
    }

    /**
     * Views and key for one slot. imageView holds the add icon, overlayLayout holds the
     * low-resolution warning, and key ties the slot to its cart item.
     */
    public class PhotoSlot {
        public ViewGroup container;
        public ImageTouchView touchView;
        public ProgressBar progressBar;
        public ImageView imageView;
        public LinearLayout overlayLayout;
        public ViewGroup.LayoutParams layoutParams;
        public String key;

        public PhotoSlot(ViewGroup container, ImageTouchView touchView, ProgressBar progressBar, ImageView imageView, LinearLayout overlayLayout, ViewGroup.LayoutParams layoutParams, String key) {
            this.container = container;
            this.touchView = touchView;
            this.progressBar = progressBar;
            this.imageView = imageView;
            this.overlayLayout = overlayLayout;
            this.layoutParams = layoutParams;
            this.key = key;
        }
    }

    /**
     * Rebuilt by each layoutSizeTemplate call, with list index equal to slot index.
     */
    private ArrayList<PhotoSlot> slots = new ArrayList<PhotoSlot>();
    /**
     * Load options for the slot frame drawables: no disk cache, no center crop, and ARGB_8888
     * bitmaps.
     */
    private final ImageOptions imageOptions2 = new ImageOptions.Builder()
            .setCacheOnDisk(false)
            .setCenterCrop(false)
            .setSampleMode(ImageScaleType.IN_SAMPLE_INT)
            .setBitmapConfig(Bitmap.Config.ARGB_8888)
            .setPreview(true)
            .setDisplayer(new BitmapDisplayer()).build();
}
