/*
 * Runs a tote design screen inside an upsell flow. onCreateView binds the views, loads a banner (a
 * bitmap, or JSON for a live banner) and then fills the photo pager from the cart.
 * layoutSizeTemplate and applyUpsellBitmap lay out the chosen size's frame and photo. Size,
 * quantity and photo choices are held in sizeTemplate, selectedCartItem and the quantity controls
 * until the add-to-cart button writes them into the cart item through hasSelectedPhotos. The
 * cartUpdated flag then locks editing until clearSelectedDesign unlocks it. Every lifecycle and
 * listener method depends on onCreateView having bound the views first, which is why onResume
 * checks addItemContainer.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.api.TrackingManager;
import com.alnoro.wrenda.commonlibrary.config.RegionChecks;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.SizeEntry;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.UpsellCallback;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;
import com.zalrolix.views.SizeAndCountPickerDialog;
import com.zalrolix.views.pcuview.ItemSquare;
import com.zalrolix.views.pcuview.QtySquare;
import com.zalrolix.views.pcuview.SizeAndQuantityView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Also acts as the upsell manager's callback, so the manager can mark the screen for a refresh and
 * hold it as the selected upsell.
 */
public class ToteFragment extends MDBaseDesignFragment implements MyDealsUpsellManager.UpsellCallback {
    private static final String TAG = "ToteFragment";
    private TextView changeLink;
    private ImageView bannerImage;
    /**
     * Crop state taken from the current edit helper just before a size change rebuilds the page,
     * so applyUpsellBitmap can restore the same framing.
     */
    private MDPhotoEditHelper.MDImageMeta imageMeta;
    private TextView quantityText;
    private TextView countLabel;
    private QtySquare qtySquare;
    private SizeAndQuantityView sizeQuantityView;
    private ItemSquare sizeSquare;

    /**
     * Products of the current upsell; the first entry supplies the size list and the default
     * template.
     */
    private List<UpsellProductFactory.ProductConfig> sizeOptions;

    private Button addToCartButton;
    private LinearLayout addItemContainer;
    /**
     * True once the tote is committed, either by add to cart or by restoring from the cart; while
     * true, the editing controls stay disabled and updateButtonsEnabled leaves them alone.
     */
    private boolean cartUpdated = false;
    /**
     * Set by markNeedsRefresh and consumed on the next resume, which clears the selected design.
     */
    private boolean refreshPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // addItemContainer is null when onCreateView returned early or never ran; touching the
        // controls below would then throw.
        super.onResume();
        if (addItemContainer == null) {
            return;
        }
        // set buttons enabled status
        updateButtonsEnabled();
        if (refreshPending) {
            clearSelectedDesign();
            refreshPending = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutIds.fragment_tote, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        // When the product is not allowed, the activity is finished and the bare root is returned
        // with no views bound.
        if (!isProductAllowed()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return rootView;
        }
        trackEnterScreen();

        addItemContainer = (LinearLayout) rootView.findViewById(AppResources.Ids.qty_layout);
        viewPager = (ViewPager) rootView.findViewById(AppResources.Ids.view_pager);
        quantityText = (TextView) rootView.findViewById(AppResources.Ids.qty_text);
        countLabel = (TextView) rootView.findViewById(AppResources.Ids.qty_label);
        addToCartButton = (Button) rootView.findViewById(AppResources.Ids.add_to_cart_button);
        changeLink = (TextView) rootView.findViewById(AppResources.Ids.change_link);
        bannerImage = (ImageView) rootView.findViewById(AppResources.Ids.banner_image);
        imageView = (ImageView) rootView.findViewById(AppResources.Ids.banner_image);

        initBannerTopMargin(MyDealsUpsellManager.getInstance().getCurrentUpsell(), bannerImage);

        // A URL ending in an image extension is loaded as a bitmap; anything else is fetched as
        // JSON for a live banner. Every path, including an empty URL and a failed request, ends in
        // refreshUpsellPager, so the pager is filled after the banner has its size.
        final String widthBanner = MyDealsUpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        if (!TextUtils.isEmpty(widthBanner)) {
            if (widthBanner.endsWith("jpg") || widthBanner.endsWith("jpeg") || widthBanner.endsWith("png")) {
                BannerLoader.getInstance().loadBannerInto(widthBanner, bannerImage, new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View s, Bitmap loadedImage) {
                        RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams) s.getLayoutParams();
                        if (loadedImage != null) {
                            bannerParams.width = DeviceUtils.getScreenWidth(getActivity());
                            // Keeps the banner's aspect ratio at full screen width: a 750x300
                            // image on a 1080 px wide screen gets 1080*300/750 = 432 px.
                            // Multiplying before dividing keeps integer truncation small.
                            bannerParams.height = DeviceUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        s.setLayoutParams(bannerParams);
                        ImageView imageView = (ImageView) s;
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        refreshUpsellPager();
                    }
                });
            } else {
                RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(widthBanner), new ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        showLiveBanner((JSONObject) data);
                    }

                    @Override
                    public void onFailure(String str) {
                        refreshUpsellPager();
                    }

                    @Override
                    public void onFinish() {

                    }

                    // The live banner replaces the image banner only when the response carries a
                    // "value" object; otherwise the image view stays as it is.
                    public void showLiveBanner(JSONObject result) {
                        if (getContext() != null) {
                            RelativeLayout.LayoutParams liveParams = new RelativeLayout.LayoutParams((ViewGroup.LayoutParams.MATCH_PARENT), (ViewGroup.LayoutParams.WRAP_CONTENT));
                            final LiveBannerView liveBannerView = new LiveBannerView(getContext());
                            if (result != null) {
                                JSONObject value = result.optJSONObject("value");
                                if (result != null && value != null) {
                                    bannerImage.setVisibility(View.GONE);
                                    liveBannerView.bindLayout(value);
                                    liveBannerView.setLayoutParams(liveParams);
                                    ((RelativeLayout) rootView.findViewById(AppResources.Ids.banner_container)).addView(liveBannerView);
                                }
                            }
                        }
                        refreshUpsellPager();
                    }
                });
            }
        } else {
            refreshUpsellPager();
        }
        // The current upsell must have at least one product, because the first product is read as
        // the default template.
        sizeOptions = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts();
        sizeTemplate = sizeOptions.get(0);

        // Must run before the restore branch below, which calls qtySquare.
        setupSizeSelector();

        String selectedItemSku = null;
        // Coming from my deals with totes already in the cart, the first tote item becomes the
        // current item. Its first tote SKU supplies the quantity, and the screen starts committed
        // and locked. Otherwise the manager's split order id serves as the SKU to preselect.
        if (fromMyDeals && MDCart.getInstance().getItemsForType(ProductType.TOTE) != null && MDCart.getInstance().getItemsForType(ProductType.TOTE).size() > 0) {
            MyDealsUpsellManager.getInstance().setCurrentCartItem(MDCart.getInstance().getItemsForType(ProductType.TOTE).get(0));//current cart item
            selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
            selectedItemSku = selectedCartItem.getKeysForType(ProductType.TOTE).get(0);
            qtySquare.setQty(selectedCartItem.getUpsellCount(selectedItemSku));
            quantityText.setText(selectedCartItem.getUpsellCount(selectedItemSku) + "");
            cartUpdated = true;
            setEditingEnabled();
            updateCartCountView();
        } else {
            selectedItemSku = MyDealsUpsellManager.getInstance().getSplitOrderId();
        }
        // The last matching SKU wins. With no match, sizeTemplate stays the first product.
        for (UpsellProductFactory.ProductConfig item : sizeOptions) {
            if (selectedItemSku != null && !selectedItemSku.isEmpty() && selectedItemSku.equals(item.getSku())) {
                sizeTemplate = item;
            }
        }

        changeLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        changeLink.getPaint().setAntiAlias(true);
        changeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link text set by updateCartCountView decides the action. The skip text
                // leaves the flow, to my deals when a cart item is selected and to leaveToParagon
                // otherwise. The remove text clears the design instead.
                if (getString(AppResources.StringIds.skip_tote).equals(changeLink.getText().toString())) {
                    // leave this screen
                    if (selectedCartItem != null) {
                        if (getActivity() instanceof UpsellCallback)
                            ((UpsellCallback) getActivity()).leaveToMyDeals();
                    } else {
                        if (getActivity() instanceof UpsellCallback)
                            ((UpsellCallback) getActivity()).leaveToParagon();
                    }

                } else {
                    clearSelectedDesign();
                }
            }
        });

        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirm
                hasSelectedPhotos();
                // continue to next page.
                if (getActivity() instanceof UpsellCallback) {
                    ((UpsellCallback) getActivity()).goToNextStep();
                }
            }
        });

        return rootView;
    }

    /**
     * The source is reported as drawer when the manager's group came from the drawer, and as
     * after-pcu otherwise.
     */
    protected void trackEnterScreen() {
        String source = "mydeals_after_pcu";
        if (DeeplinkUtils.isFromDrawer(MyDealsUpsellManager.getInstance().getGroup())) {
            source = "mydeals_drawer";
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("source", source);
        TrackingManager.getInstance().trackEnterScreenWithExtras("design_tote",dataMap,null);
    }

    /**
     * If the first product has sizes, the combined size and quantity view is shown and the plain
     * quantity row is hidden; otherwise the reverse. The quantity picker is always attached to
     * whichever one is visible.
     */
    private void setupSizeSelector() {
        sizeQuantityView = (SizeAndQuantityView) rootView.findViewById(AppResources.Ids.size_quantity_view);
        qtySquare = sizeQuantityView.getBinding().qty;
        sizeSquare = sizeQuantityView.getBinding().size;

        List<SizeEntry> adapter = getSizeItems();
        if (adapter.size() > 0) {
            sizeQuantityView.setVisibility(View.VISIBLE);
            addItemContainer.setVisibility(View.GONE);
            sizeQuantityView.bindItems(adapter);
            bindSizeSelectListener(adapter);
        } else {
            sizeQuantityView.setVisibility(View.GONE);
            addItemContainer.setVisibility(View.VISIBLE);
        }

        setupQuantityPicker();
    }

    protected void setupQuantityPicker() {
        // The click target matches the visible input mode, so the dialog is seeded from, and
        // writes back to, the same control.
        View tipView = getSizeItems().size() > 0 ? sizeQuantityView.getBinding().qty : addItemContainer;
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the plain mode the count is parsed from quantityText, so that text must stay
                // numeric.
                int count = getSizeItems().size() > 0 ? sizeQuantityView.getBinding().qty.info.getQty() : Integer.parseInt(quantityText.getText().toString());
                SizeAndCountPickerDialog sizeAndCountPickerDialog = new SizeAndCountPickerDialog();
                sizeAndCountPickerDialog.setResultListener(new SizeAndCountPickerDialog.ResultListener() {
                    @Override
                    public void onResult(int count, String label) {
                        if (getSizeItems().size() > 0) {
                            qtySquare.setQty(count);
                        } else {
                            quantityText.setText(count + "");
                        }
                    }
                });
                Bundle bundle = new Bundle();
                bundle.putInt("count", count);
                bundle.putString("type", "count");
                sizeAndCountPickerDialog.setArguments(bundle);
                sizeAndCountPickerDialog.setTitle(getString(AppResources.StringIds.select_quantity));
                sizeAndCountPickerDialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });
    }

    /**
     * Only acts before a commit: each control is enabled exactly when a cart item is selected.
     * After a commit, the disabled state from setEditingEnabled is kept.
     */
    private void updateButtonsEnabled() {
        if (!cartUpdated) {
            addItemContainer.setEnabled(selectedCartItem != null);
            quantityText.setEnabled(selectedCartItem != null);
            countLabel.setEnabled(selectedCartItem != null);
            qtySquare.setEnabled(selectedCartItem != null);
            addToCartButton.setEnabled(selectedCartItem != null);
        }
    }

    protected void refreshUpsellPager() {
        // Clamps a stale index: with 3 cart items and index 3, the pager resets to page 0. An
        // empty cart also resets to 0 and gives an empty adapter.
        if (currentIndex >= cartItems.size()) {
            setCurrentIndex(0);
        }

        populatePager();
    }

    /**
     * One page per cart item, showing that item's preview, taken from the cartItems field as
     * filled by getCartItems.
     */
    private void populatePager() {
        List options = new ArrayList<>();
        List<MDCart.MDCartItem> cartItems;
        cartItems = this.cartItems;
        for (int i = 0; i < cartItems.size(); i++) {
            options.add(cartItems.get(i).getPreview());
        }

        viewPager.setAdapter(new MDBaseUpsellFragment.PhotoPagerAdapter(options));
        viewPager.setCurrentItem(currentIndex);
        viewPager.setBackgroundColor(0x00FF0000);
        viewPager.setBackgroundResource(AppResources.DrawableIds.pager_background);
    }

    @Override
    protected List<MDCart.MDCartItem> getCartItems() {
        cartItems = MDCart.getInstance().getItems();
        return cartItems;
    }

    /**
     * Reads the count from the visible control and writes it, with the first page's edit helper,
     * under the current template's SKU. For example, quantity 2 on a template records count 2 for
     * that SKU. A count of 0 leaves the cart item untouched but still refreshes the link and
     * registers this screen with the manager. The method returns true on every path.
     */
    @Override
    public boolean hasSelectedPhotos() {
        MDCart.MDCartItem item = this.selectedCartItem;
        // overwrite current qty and size
        UpsellProductFactory.ProductConfig sizeTemplate = this.sizeTemplate;
        int count = 0;
        if (getSizeItems().size() > 0) {
            count = qtySquare.info.getQty();
        } else {
            count = Integer.parseInt(quantityText.getText().toString());
        }

        if (count > 0) {
            ImageTouchView imageTouchView = (ImageTouchView) pageLayouts[0].findViewById(AppResources.Ids.image_touch_view);
            item.setCountAndEdit(sizeTemplate.getSku(), count,
                    (MDPhotoEditHelper) imageTouchView.getMaskHelper());

            cartUpdated = true;
            setEditingEnabled();
        }
        updateCartCountView();
        MyDealsUpsellManager.getInstance().addSelectedUpsell(this);
        return true;
    }

    /**
     * Always read from the first product, whatever template is selected; callers use its emptiness
     * to choose between the two input modes.
     */
    private List<SizeEntry> getSizeItems() {
        return sizeOptions.get(0).getSizeList();
    }

    /**
     * A size pick swaps the template by SKU, then rebuilds the current page through
     * applyUpsellTemplate.
     */
    private void bindSizeSelectListener(List<SizeEntry> sizeItems) {
        sizeSquare.setSelectChangedListener(new ItemSquare.SelectChangedListener() {
            @Override
            public void onItemSelected(SizeEntry item) {
                sizeTemplate = UpsellProductFactory.getInstance().getProduct(item.getSku());
                ImageTouchView imageTouchView = (ImageTouchView) pageLayouts[0].findViewById(AppResources.Ids.image_touch_view);
                // The crop state is saved before the rebuild, because layoutSizeTemplate replaces
                // the edit helper and would otherwise lose the user's framing.
                if (imageTouchView.getMaskHelper() != null) {
                    imageMeta = ((MDPhotoEditHelper) imageTouchView.getMaskHelper()).getImageMeta();
                }
                final RelativeLayout backgroundAdaptLayout = (RelativeLayout) rootView.findViewById(AppResources.Ids.background_adapt_layout);
                RelativeLayout.LayoutParams backgroundAdaptParams = (RelativeLayout.LayoutParams) backgroundAdaptLayout.getLayoutParams();
                // SKUs containing "18" enlarge the background by 8%. The else branch resets the
                // scale, because it stays on the view across size changes.
                if (sizeTemplate.getSku().contains("18")) {
                    backgroundAdaptLayout.setScaleX(1.08f);
                    backgroundAdaptLayout.setScaleY(1.08f);
                } else {
                    backgroundAdaptLayout.setScaleX(1);
                    backgroundAdaptLayout.setScaleY(1);
                }
                backgroundAdaptLayout.setLayoutParams(backgroundAdaptParams);
                applyUpsellTemplate(true);
            }
        });
    }


    // remove the selected size's photo from the cart item and re-enable editing
    public void clearSelectedDesign() {
        if (selectedCartItem == null) {
            selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
        }
        MDCart.MDCartItem item = this.selectedCartItem;

        if (sizeTemplate != null) {
            item.removeItemPhoto(sizeTemplate.getSku());
        }

        cartUpdated = false;
        setEditingEnabled();
        updateCartCountView();
        MyDealsUpsellManager.getInstance().addSelectedUpsell((MyDealsUpsellManager.UpsellCallback) null);
    }

    public void updateCartCountView() {
        MDCart.MDCartItem item = this.selectedCartItem;
        // set current tote quantity
        int count = 0;
        // Sums counts across every product SKU, so totes in two sizes, 1 + 2, give 3 and show the
        // remove text. With no cart item the count stays 0.
        if (item != null) {
            for (UpsellProductFactory.ProductConfig itemCount : sizeOptions) {
                count += item.getUpsellCount(itemCount.getSku());
            }
        }

        // With items in the cart, the link shows the remove text. Otherwise it is reset to the
        // skip text that the click handler checks for.
        if (count > 0) {
            changeLink.setText(com.zalrolix.mydeaslib.R.string.upsell_remove);
            changeLink.setVisibility(View.VISIBLE);
            listener.setActionsVisible(true);
        } else {
            changeLink.setText(AppResources.StringIds.skip_tote);
            changeLink.setVisibility(View.VISIBLE);
            listener.setActionsVisible(false);
        }
    }

    /**
     * Both branches set the same controls, to enabled before a commit and disabled after.
     */
    public void setEditingEnabled() {
        MDCart.MDCartItem item = this.selectedCartItem;

        if (!cartUpdated) {
            addToCartButton.setEnabled(true);
            quantityText.setEnabled(true);
            countLabel.setEnabled(true);
            addItemContainer.setEnabled(true);
            qtySquare.setEnabled(true);
            // pageLayouts may not hold a page yet before layoutSizeTemplate has run; the exception
            // is logged and the other controls keep their new state.
            try {
                pageLayouts[0].setEnabled(true);
                pageLayouts[0].findViewById(AppResources.Ids.image_touch_view).setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            addToCartButton.setEnabled(false);
            quantityText.setEnabled(false);
            countLabel.setEnabled(false);
            addItemContainer.setEnabled(false);
            qtySquare.setEnabled(false);
            try {
                pageLayouts[0].setEnabled(false);
                pageLayouts[0].findViewById(AppResources.Ids.image_touch_view).setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void layoutSizeTemplate(final ViewGroup viewGroup, UpsellTemplate template, int photoPadding, int borderWidth, int pageIndex) {
        if(viewGroup == null) {
            return;
        }
        // SKUs containing "18" draw the whole page 2% larger; other sizes reset to 1 so an earlier
        // scale does not carry over.
        if(sizeTemplate.getSku().contains("18")) {
            viewGroup.setScaleX(1.02f);
            viewGroup.setScaleY(1.02f);
        } else {
            viewGroup.setScaleX(1);
            viewGroup.setScaleY(1);
        }

        final ViewGroup imageContainer = (ViewGroup) viewGroup.findViewById(AppResources.Ids.image_container);
        final ProgressBar progressBar = (ProgressBar) viewGroup.findViewById(AppResources.Ids.progress_bar);

        FrameLayout mask = (FrameLayout) imageContainer.findViewById(AppResources.Ids.mask_layout);
        int maskPadding = borderWidth * 2;

        // Padding is subtracted on both sides: for borderWidth 5 and photoPadding 10, maskPadding
        // is 10 and hwPadding is 30, so a 1000x1000 page leaves 970x970.
        int hwPadding = maskPadding + photoPadding * 2;

        int viewWidth = viewGroup.getMeasuredWidth() - hwPadding;
        int viewHeight = viewGroup.getMeasuredHeight() - hwPadding;
        float imageWidth = template.width;
        float imageHeight = template.height;

        float overlayWidth;
        float overlayHeight;
        // With 970x970 available, a landscape 800x600 template takes the height as its width: 970
        // wide and 600*970/800 = 727.5 high. A portrait 600x800 first takes width 970 and height
        // 1293.3, which exceeds 970, so it is refitted to 727.5x970.
        if (imageWidth > imageHeight) {
            overlayWidth = viewHeight;
            overlayHeight = imageHeight * overlayWidth / imageWidth;
        } else {
            overlayWidth = viewWidth;
            overlayHeight = overlayWidth * imageHeight / imageWidth;
            if (overlayHeight > viewHeight) {
                overlayHeight = viewHeight;
                overlayWidth = overlayHeight * imageWidth / imageHeight;
            }
        }

        // for safety, if there's a frame already in the mask, remove it.
        for (int i = 0; i < mask.getChildCount(); i++) {
            View v = mask.getChildAt(i);
            if (v.getClass().equals(CustomPhotoView.class)) {
                mask.removeView(v);
                break;
            }
        }

        FrameLayout.LayoutParams maskParams = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
        maskParams.width = (int) (overlayWidth + maskPadding);
        maskParams.height = (int) (overlayHeight + maskPadding);
        imageContainer.setLayoutParams(maskParams);

        // calculate it back from the actual width
        float maskRatio = overlayWidth / template.width;
        float bleedOffsetW = (float) (template.rects.width() * maskRatio * sizeTemplate.getSafeAreaX() / Float.parseFloat(sizeTemplate.getWidth()));
        float bleedOffsetH = (float) (template.rects.height() * maskRatio * sizeTemplate.getSafeAreaY() / Float.parseFloat(sizeTemplate.getHeight()));

        // Outside the US there is no bleed, so the photo frame matches the scaled rect exactly.
        if(!RegionChecks.isUS()) {
            bleedOffsetW = 0;
            bleedOffsetH = 0;
        }

        ImageView photoView = (ImageView) viewGroup.findViewById(AppResources.Ids.template_image);

        // The container stays hidden behind the spinner until the template bitmap loads; a null
        // bitmap leaves it hidden.
        imageContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        if(pageLayouts == null) {
            // A single slot is allocated when none exists, and pageIndex indexes into it below.
            pageLayouts = new LinearLayout[1];
        }

        String imageUri = template.drawableUri;
        BannerLoader.getInstance().loadBannerInto(imageUri, photoView, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if(loadedImage != null) {
                    imageContainer.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        FrameLayout.LayoutParams photoParams = new FrameLayout.LayoutParams(
                (int) ((template.rects.width() * maskRatio) + 2 * bleedOffsetW), (int) ((template.rects.height() * maskRatio) + 2 * bleedOffsetH));

        // The frame is grown by the bleed on each side and shifted back by the same amount, so it
        // stays centred on the rect.
        photoParams.leftMargin = (int) ((template.rects.left * maskRatio) - bleedOffsetW);
        photoParams.topMargin = (int) ((template.rects.top * maskRatio) - bleedOffsetH);
        photoParams.gravity = Gravity.TOP | Gravity.LEFT;

        // remove old stuff
        mask.setVisibility(View.GONE);

        final ImageTouchView imageTouchView = (ImageTouchView) viewGroup.findViewById(AppResources.Ids.image_touch_view);
        imageTouchView.setVisibility(View.VISIBLE);
        // The ImageTouchView's parent becomes the page layout that setEditingEnabled,
        // hasSelectedPhotos and the size listener later reach through pageLayouts[0].
        this.pageLayouts[pageIndex] = (LinearLayout) imageTouchView.getParent();
        this.pageLayouts[pageIndex].setVisibility(View.VISIBLE);

        this.pageLayouts[pageIndex].setLayoutParams(photoParams);

        // A selected cart item means a committed design, so the page ignores touches; without one
        // it stays editable.
        if (selectedCartItem != null) {
            this.pageLayouts[pageIndex].setEnabled(false);
            this.pageLayouts[pageIndex].findViewById(AppResources.Ids.image_touch_view).setEnabled(false);
        } else {
            this.pageLayouts[pageIndex].setEnabled(true);
            this.pageLayouts[pageIndex].findViewById(AppResources.Ids.image_touch_view).setEnabled(true);
        }

        if (pageIndex == 0) {
            // With no cart item, the first page shows the placeholder, and tapping it opens a
            // single-choice photo picker sized by photoParams. With a cart item, its saved crop is
            // loaded instead.
            if (this.selectedCartItem == null) {
                LinearLayout maskView = (LinearLayout) imageTouchView.getParent();
                maskView.setBackgroundColor(Color.TRANSPARENT);
                imageTouchView.setImageResource(AppResources.DrawableIds.add_photo_placeholder);
                maskView.findViewById(AppResources.Ids.photo_hint_text).setVisibility(View.INVISIBLE);

                // clear out the text
                ((TextView)maskView.findViewById(AppResources.Ids.photo_hint_text)).setText("");

                // only allow this for the 1st item.
                this.pageLayouts[0].setEnabled(true);
                this.pageLayouts[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchCropPicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE,
                                viewGroup, imageTouchView, photoParams);
                    }
                });
                viewGroup.findViewById(AppResources.Ids.photo_hint_text).setVisibility(View.VISIBLE);
            } else {
                ProgressBar titleCropThumbnailProgressbar = (ProgressBar) viewGroup.findViewById(AppResources.Ids.crop_progress_bar);

                loadCropImage(viewGroup, imageTouchView, titleCropThumbnailProgressbar, photoParams, false);
            }
        }
    }

    public void applyUpsellTemplate(boolean force) {
        // Finds the current page by its tag. It returns quietly if the page, its drawable or its
        // bitmap is not there yet, as can happen before the first photo loads. The drawable must
        // be a BitmapDrawable.
        ViewGroup pagerView = (ViewGroup) viewPager.findViewWithTag("select_size_image_container" + currentIndex);
        if (pagerView == null) {
            return;
        }

        ImageView photoView = (ImageView) pagerView.findViewById(AppResources.Ids.image_touch_view);
        Drawable drawable = photoView.getDrawable();
        if (drawable == null) {
            return;
        }
        Bitmap photoBackground = ((BitmapDrawable) drawable).getBitmap();
        if (photoBackground == null) {
            return;
        }

        // The alignment follows the checked size's name: 0 for 16x16, 1 for 18x18, and -1 for any
        // other.
        int alignment = -1;

        SizeEntry size = sizeSquare.getCheckedItem();
        if(size.getName().toLowerCase().contains("16x16")) {
            alignment = 0;
        } else if(size.getName().toLowerCase().contains("18x18")) {
            alignment = 1;
        }

        UpsellTemplate ut = UpsellTemplate.createUpsellTemplate(photoBackground, null, MyDealsUpsellManager.getInstance().getCurrentUpsell().getType(), alignment);

        // apply the style to the template
        layoutSizeTemplate(pagerView, ut, photoPadding, borderWidth, viewPager.getCurrentItem());
    }

    @Override
    public void applyUpsellBitmap(UpsellProductFactory.ProductConfig upsellSize, Bitmap photoBackground, ViewGroup viewGroup, final ViewGroup.LayoutParams imageContainerLayoutParams,
                                  final ImageTouchView photoView, boolean forceUpdate) {
        // Uses the current template, not the upsellSize argument. A "16" by "16" template gives
        // area 256 and rounded sides of 16x16. The edit helper is built on the selected cart item
        // from the print size, the container size and the bitmap size.
        UpsellProductFactory.ProductConfig config = sizeTemplate;
        SizeDescriptions.PhotoDimensions photoSize = SizeDescriptions.createSizeDescription("ToteSize",
                (int)(Float.valueOf(config.getWidth()) * Float.valueOf(config.getHeight())),
                Math.round(Float.valueOf(config.getWidth())),
                Math.round(Float.valueOf(config.getHeight())),
                Float.valueOf(config.getWidth()),
                Float.valueOf(config.getHeight()), getCornerRadius());
        MDPhotoEditHelper eh = selectedCartItem.initEditHelperWithSizes(photoSize.size.name,
                new SizeF(photoSize.width, photoSize.height),
                new SizeF(imageContainerLayoutParams.width, imageContainerLayoutParams.height),
                new MDPhotoEditHelper.BitmapSize(photoBackground.getWidth(), photoBackground.getHeight()),
                false);
        // Saved crop state is reapplied only when the view's tag already equals the cart item's
        // photo id, that is, when the same photo is being re-laid after a size change. The tag is
        // set afterwards so that the next call can recognise it.
        if(imageMeta != null && photoView.getTag() != null && photoView.getTag().equals(selectedCartItem.getPhotoId())){
            eh.applyMeta(imageMeta);
            eh.refresh();
        }
        setupImageTouchView(photoView, eh, viewGroup, imageContainerLayoutParams);
        photoView.setTag(selectedCartItem.getPhotoId());
    }

    @Override
    public void markNeedsRefresh() {
        refreshPending = true;
    }

    /* MDBaseDesignFragment override */
    @Override
    protected boolean isImageLowResolution(String sizeValue, MDCart.MDCartItem cartItem, MDPhotoEditHelper.MDImageMeta override) {
        // When sizes exist, the check uses the current template's size text in place of the value
        // passed in.
        return super.isImageLowResolution(getSizeItems().size() > 0 ? sizeTemplate.getSizeText() : sizeValue, cartItem, override);
    }

    /* MDBaseDesignFragment override */
    @Override
    protected int getCornerRadius() {
        // US builds use a fixed corner radius of 150; other regions keep the base value.
        if(RegionChecks.isUS()) {
            return 150;
        } else {
            return super.getCornerRadius();
        }
    }

    @Override
    public void setActionsVisible(boolean visible) {

    }
}
