/*
 * Runs a single-photo bundle upsell screen. It shows a banner, a pager of cart-item previews and
 * one photo frame where the user picks or crops a picture, then writes that photo into the cart
 * for every size of the chosen product. onCreateView binds the views and picks the product config.
 * Each branch of loadBanner ends in refreshPager, which builds the pager. layoutSizeTemplate then
 * fills pageLayouts[0], which hasSelectedPhotos, applyPhotoToCart and setControlsEnabled read
 * later. itemConfirmed, selectedCartItem and sizeTemplate are shared by confirm, reset and state
 * updates; a reset requested through markNeedsRefresh runs on the next onResume.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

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
import com.zalrolix.screens.mydeals.DefaultPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.ProductConfig;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.UpsellHost;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SchoolPhotoBundleFragment extends MDBaseDesignFragment implements MyDealsUpsellManager.UpsellCallback {

    protected RelativeLayout bannerContainer;

    /**
     * Target of an image banner; it is hidden when a JSON-described live banner is added instead.
     */
    private ImageView bannerImage;

    /**
     * Stays null when onCreateView exits early, which onResume checks before touching any control.
     */
    private Button confirmButton;

    /**
     * Underlined link with two meanings. Showing the default link string, a click leaves the
     * upsell; showing any other text, a click resets the selection.
     */
    private TextView linkText;

    /**
     * Products of the current upsell. The first is the default sizeTemplate, and all of their skus
     * are summed in updateBundleState.
     */
    private List<ProductConfig> options;

    /**
     * Becomes true after a photo is applied or when the cart already holds a bundle item; while
     * true, setControlsEnabled locks the button and photo page.
     */
    private boolean itemConfirmed = false;

    /**
     * Set by markNeedsRefresh and cleared in onResume right after resetSelection runs.
     */
    private boolean pendingReset = false;

    /**
     * Shrinks the fit scale in layoutSizeTemplate so the frame fills 80% of the space it could
     * fill.
     */
    final float scaleFactor = 0.80f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // confirmButton is only assigned after the product-allowed check in onCreateView, so a
        // screen that exited early skips all updates here.
        if (confirmButton == null) {
            return;
        }
        this.updateButtonState();
        
        // Execute pending reset if requested
        if (pendingReset) {
            // Runs after updateButtonState, so the reset's own setControlsEnabled call decides the
            // final button state.
            resetSelection();
            pendingReset = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutIds.fragment_photo_bundle, null);
        // The layout holds both a bundle panel and a default panel; below, only the bundle panel
        // is made visible.
        rootView.setBackgroundColor(0xffffffff);

        // A disallowed product finishes the host activity and returns an unbound root view,
        // leaving every control field null.
        if (!this.isProductAllowed()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return rootView;
        }

        ((RelativeLayout)rootView.findViewById(AppResources.Ids.bundle_panel)).setVisibility(View.VISIBLE);
        ((RelativeLayout)rootView.findViewById(AppResources.Ids.default_panel)).setVisibility(View.GONE);

        this.bannerContainer = rootView.findViewById(AppResources.Ids.banner_container);
        // viewPager must be set before loadBanner, because an empty banner URL calls refreshPager
        // synchronously.
        this.viewPager = rootView.findViewById(AppResources.Ids.view_pager);

        this.confirmButton = rootView.findViewById(AppResources.Ids.confirm_button);

        this.linkText = rootView.findViewById(AppResources.Ids.link_text);

        bannerImage = rootView.findViewById(AppResources.Ids.banner_image);

        loadBanner();

        // get(0) assumes the current upsell has at least one product; an empty list throws here.
        this.options = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts();
        this.sizeTemplate = this.options.get(0);

        String orderId;

        // When opened from My Deals with a photo-bundle item already in the cart, that item
        // becomes the current cart item. Its first photo-bundle key serves as the order id, and
        // the screen starts in the confirmed, locked state.
        if (this.fromMyDeals
                && MDCart.getInstance().getItemsForType(ProductType.PHOTOBUNDLE) != null
                && MDCart.getInstance().getItemsForType(ProductType.PHOTOBUNDLE).size() > 0) {
            MyDealsUpsellManager.getInstance().setCurrentCartItem(MDCart.getInstance().getItemsForType(ProductType.PHOTOBUNDLE).get(0));
            orderId = selectedCartItem.getKeysForType(ProductType.PHOTOBUNDLE).get(0);

            this.itemConfirmed = true;
            // pageLayouts may not be laid out yet at this point; setControlsEnabled catches the
            // resulting exception, so only the button state takes effect.
            this.setControlsEnabled();
            this.updateBundleState();

        } else {
            orderId = MyDealsUpsellManager.getInstance().getSplitOrderId();
        }

        // Match the size sku with current order_id:
        for (ProductConfig option : this.options) {
            if (orderId != null && !TextUtils.isEmpty(orderId) && orderId.equals(option.getSku())) {
                this.sizeTemplate = option;
            }
        }

        this.linkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.linkText.getPaint().setAntiAlias(true);
        this.linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String defaultText = getString(AppResources.StringIds.link_default_text);
                // updateBundleState puts the default text back when nothing is bundled, so this
                // comparison tells leaving apart from undoing a bundle.
                if (defaultText.equals(linkText.getText().toString())) {
                    if ( selectedCartItem != null ) {
                        // Host notifications happen only if the activity implements UpsellHost;
                        // otherwise the click has no effect.
                        if (getActivity() instanceof UpsellHost) {
                            ((UpsellHost)getActivity()).onSkipUpsell();
                        }

                    } else {
                        if (getActivity() instanceof UpsellHost) {
                            ((UpsellHost)getActivity()).onNoCartItem();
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

                // Apply photo now:
                
                SchoolPhotoBundleFragment.this.hasSelectedPhotos();
                // The return value of hasSelectedPhotos is ignored; the host is told to continue
                // once the cart has been written.
                if (getActivity() instanceof UpsellHost) {
                    ((UpsellHost)getActivity()).onUpsellConfirmed();
                }

            }
        });

        return rootView;
        
    }
    
    private void updateButtonState() {
        if (!itemConfirmed) {
            // Before confirmation, the button is enabled only when a cart item is selected; once
            // confirmed, setControlsEnabled owns its state.
            confirmButton.setEnabled(selectedCartItem != null);
        }
    }

    /**
     * URLs ending in jpg, jpeg or png are loaded as images; any other non-empty URL is fetched as
     * JSON, and an empty one skips the banner. The image callback, JSON success and JSON failure
     * all end in refreshPager, so the pager is built after the banner settles.
     */
    private void loadBanner() {
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getCurrentUpsell(), bannerImage);

        final String url = MyDealsUpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        if (!TextUtils.isEmpty(url)) {
            // endsWith is case-sensitive and checks the whole string, so an uppercase extension or
            // a trailing query string takes the JSON path.
            if (url.endsWith("jpg") || url.endsWith("jpeg") || url.endsWith("png")) {
                // Use a normal image url, load from the BannerLoader
                BannerLoader.getInstance().loadBannerInto(url, bannerImage, (url1, view, result) -> {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // Fit the banner to the screen width, keeping the bitmap's aspect ratio
                    if (result != null) {
                        params.width = DeviceUtils.getScreenWidth(getActivity());
                        // Multiplying before dividing keeps integer precision. A 1080-pixel screen
                        // and a 1200x400 bitmap give 1080*400/1200 = 360 pixels high. A null
                        // bitmap leaves the params unchanged.
                        params.height = DeviceUtils.getScreenWidth(getActivity()) * result.getHeight() / result.getWidth();
                    }
                    view.setLayoutParams(params);
                    ImageView imageView = (ImageView)view;
                    // FIT_XY does not distort here because the params already match the bitmap's
                    // aspect ratio.
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    refreshPager();
                });

                return;
            } else {
                // Try to load as a json url
                RetrofitManager.request(RetrofitManager.getService(ApiStores.class)
                        .getJSONFromUrl(url), new ApiCallback() {
                            @Override
                            public void onSuccess(Object model) {
                                // Assumes the service delivers a JSONObject; any other model type
                                // throws on this cast.
                                JSONObject json = (JSONObject)model;
                                onBannerLoaded(json);
                            }

                            public void onBannerLoaded(JSONObject jsonObject) {
                                // A detached fragment has no context, so the live banner is
                                // skipped, but refreshPager still runs below.
                                if (getContext() != null) {
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    LiveBannerView liveBannerView = new LiveBannerView(getContext());
                                    if (jsonObject != null) {
                                        // The banner layout lives under "value"; without it the
                                        // image banner stays visible and nothing is added.
                                        JSONObject value =  jsonObject.optJSONObject("value");
                                        if (jsonObject != null && value != null) {
                                            bannerImage.setVisibility(View.GONE);
                                            liveBannerView.bindLayout(value);
                                            liveBannerView.setLayoutParams(params);
                                            RelativeLayout layout = rootView.findViewById(AppResources.Ids.banner_container);
                                            layout.addView(liveBannerView);
                                        }

                                    }
                                }

                                refreshPager();
                            }

                            // Ignore errors
                            @Override
                            public void onFailure(String errMsg) {
                                refreshPager();
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
            }
        } else {
            // Ignore empty banner
            refreshPager();
        }
    }

    protected void refreshPager() {
        // Resets an index that fell out of range, for example index 3 with three items. With an
        // empty cart, index 0 also resets to 0.
        if (this.currentIndex >= this.cartItems.size()) {
            this.setCurrentIndex(0);
        }
        this.setupPager();
    }

    private void setupPager() {
        // One preview path per cart item, in cart order, so page positions match cart indices.
        List<String> pathList = new ArrayList<>();
        List<MDCart.MDCartItem> itemList = this.cartItems;
        for (int i = 0; i < itemList.size(); i++) {
            MDCart.MDCartItem item = itemList.get(i);
            pathList.add(item.getPreview());
        }
        viewPager.setAdapter(new MDBaseUpsellFragment.PhotoPagerAdapter(pathList));
        viewPager.setCurrentItem(currentIndex);
        viewPager.setBackgroundColor(0xff0000);
        viewPager.setBackgroundResource(AppResources.DrawableIds.pager_background);
    }

    @Override
    protected List<MDCart.MDCartItem> getCartItems() {
        // Refreshes the cached cartItems from the whole cart; refreshPager and setupPager read
        // only the cached field.
        this.cartItems = MDCart.getInstance().getItems();

        return this.cartItems;
    }

    @Override
    public boolean hasSelectedPhotos() {

        // Needs a non-null selectedCartItem and a pageLayouts[0] already filled by
        // layoutSizeTemplate; without them this throws. The method always returns true.
        MDCart.MDCartItem orderItem = selectedCartItem;
        ProductConfig templateSize = this.sizeTemplate;
        LinearLayout layout = this.pageLayouts[0];
        ImageTouchView photoView = (ImageTouchView) layout.findViewById(AppResources.Ids.photo_view);

        // Records one unit of the template sku, with edit data taken from the on-screen editor's
        // mask helper.
        orderItem.setCountAndEdit(templateSize.getSku(), 1, (MDPhotoEditHelper) photoView.getMaskHelper());

        final RadioGroup finishMenu = (RadioGroup) rootView.findViewById(AppResources.Ids.finish_group);
        // Any state other than matte checked, including no selection, is stored as glossy.
        boolean matte = finishMenu.getCheckedRadioButtonId() == AppResources.Ids.finish_matte;
        HashMap<String, ProductConfig.SizeOption> sizes = templateSize.getSizes();
        // HashMap order is unspecified, but each size is written under its own key, so order does
        // not change the result.
        for (String key : sizes.keySet()) {
            ProductConfig.SizeOption sz = sizes.get(key);
            this.applyPhotoToCart(sz,
                    key,
                    1,
                    matte ? MDCart.matteValue : MDCart.glossyValue,
                    ((MDPhotoEditHelper) photoView.getMaskHelper()).getImageMeta());
        }

        this.itemConfirmed = true;
        this.setControlsEnabled();

        this.updateBundleState();

        // Registers this fragment as the chosen upsell; resetSelection clears it by passing null.
        MyDealsUpsellManager.getInstance().addSelectedUpsell(this);

        return true;
    }

    private void applyPhotoToCart(ProductConfig.SizeOption size,
                                   String sizeKey,
                                   int addCount,
                                  String finish,
                                  MDPhotoEditHelper.MDImageMeta exifMeta) {
        // For one size key, adds a photo count, builds an edit helper sized for that print, copies
        // the user's crop metadata into it, and stores the meta and finish under the key.
        ImageTouchView photoView = (ImageTouchView)this.pageLayouts[0].findViewById(AppResources.Ids.photo_view);

        MDCart.MDCartItem cartItem = selectedCartItem;


        com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper.ImageSize sz = photoView.getMaskHelper().getBitmapSize();

        List<MDCart.MDCartItem> products = new ArrayList<MDCart.MDCartItem>();
        // The list holds only selectedCartItem, so the loop runs once.
        products.add(cartItem);

        if (!products.isEmpty()) {

            for (MDCart.MDCartItem item : products) {
                // Writes go to the instance the cart holds, found by item id, not to the selected
                // reference.
                MDCart.MDCartItem cartItem4Book = MDCart.getInstance().findItemById(item.getItemId());

                cartItem4Book.addPhotoCount(sizeKey, addCount,true);

                MDPhotoEditHelper bookEditHelper;

                String sz4Book = "14.65x11.5";

                // Built from the size option's width and height. Width 5 and height 7 give area 35
                // and rounded sides 5 and 7.
                SizeDescriptions.PhotoDimensions desc = SizeDescriptions.createSizeDescription(sz4Book, (int) (Float.valueOf(size.getWidth()) * Float.valueOf(size.getHeight())), Math.round(Float.valueOf(size.getWidth())), Math.round(Float.valueOf(size.getHeight())), Float.valueOf(size.getWidth()), Float.valueOf(size.getHeight()), 300);
                float sizeInches0;
                float sizeInches1;
                // Square items and landscape views put the longer side first; a portrait view puts
                // it second. For a 5x7 description, a portrait view gives (5, 7) and a landscape
                // view gives (7, 5).
                if (selectedCartItem.isSquareAspect()) {
                    sizeInches0 = Math.max(desc.height, desc.width);
                    sizeInches1 = Math.min(desc.height, desc.width);
                } else if (photoView.getHeight() > photoView.getWidth()) {
                    sizeInches0 = Math.min(desc.height, desc.width);
                    sizeInches1 = Math.max(desc.height, desc.width);
                } else {
                    sizeInches0 = Math.max(desc.height, desc.width);
                    sizeInches1 = Math.min(desc.height, desc.width);
                }
                DefaultPhotoEditHelper defaultEditHelper = new DefaultPhotoEditHelper(desc.size.name,
                        new SizeF(sizeInches0, sizeInches1),
                        new SizeF(photoView.getWidth(), photoView.getHeight()),
                        new RectF(0, 0, 0, 0),
                        new MDPhotoEditHelper.BitmapSize((int) sz.getWidth(), (int) sz.getHeight()));

                defaultEditHelper.setProductType(ProductType.PHOTOBUNDLE);
                bookEditHelper = selectedCartItem.initEditInfo(defaultEditHelper, new MDPhotoEditHelper.BitmapSize((int) sz.getWidth(), (int) sz.getHeight()), false);

                // Carries the crop from the on-screen editor into this size's helper; refresh
                // recomputes from the applied meta.
                bookEditHelper.applyMeta(exifMeta);
                bookEditHelper.refresh();

                cartItem4Book.setExifMeta(sizeKey, bookEditHelper.getImageMeta());
                cartItem4Book.setFinish(sizeKey, finish);

                String preSize = cartItem4Book.getLastSelectSize();
                cartItem4Book.setLastSelectSize(sizeKey);
                // The previous value is read first and written back after sizeKey, so the stored
                // last-selected size ends as it was before this call.
                cartItem4Book.setLastSelectSize(preSize);
            }
        }
    }

    public void resetSelection() {
        if (selectedCartItem == null) {
            selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
        }

        if (this.sizeTemplate != null) {
            this.selectedCartItem.removeItemPhoto(this.sizeTemplate.getSku());
        }
        // Unlocks controls and clears the manager's selection, undoing the confirm steps of
        // hasSelectedPhotos.
        this.itemConfirmed = false;
        this.setControlsEnabled();
        
        this.updateBundleState();

        MyDealsUpsellManager.getInstance().addSelectedUpsell((MyDealsUpsellManager.UpsellCallback)null);
    }
    
    public void updateBundleState() {
        // Sums the upsell counts of all option skus on the selected item; no selected item counts
        // as 0.
        int total = 0;
        MDCart.MDCartItem cartItem = selectedCartItem;

        if (cartItem != null) {
            for (ProductConfig option : this.options) {
                total += cartItem.getUpsellCount(option.getSku());
            }
        }

        if (total > 0) {
            this.linkText.setVisibility(View.VISIBLE);
            this.listener.setActionsVisible(true);
        } else {
            // Only the zero case rewrites the link text, which makes the next link click leave the
            // upsell rather than reset.
            this.linkText.setText(getString(AppResources.StringIds.link_default_text));
            this.linkText.setVisibility(View.VISIBLE);

            // listener must be non-null here, or this throws.
            this.listener.setActionsVisible(false);
        }
    }

    public void setControlsEnabled() {

        MDCart.MDCartItem cartItem = selectedCartItem;
        // Unlike updateButtonState, this enables the button without checking for a selected cart
        // item.
        if (!this.itemConfirmed) {

            confirmButton.setEnabled(true);

            // If pageLayouts is null or its first slot has not been laid out, the exception is
            // printed and the button state set above still applies.
            try {
                this.pageLayouts[0].setEnabled(true);
                this.pageLayouts[0].findViewById(AppResources.Ids.photo_view).setEnabled(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {

            confirmButton.setEnabled(false);

            try {
                this.pageLayouts[0].setEnabled(false);
                this.pageLayouts[0].findViewById(AppResources.Ids.photo_view).setEnabled(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Lays out the photo frame of a pager page for the given template and binds its photo view.
     */
    @Override
    public void layoutSizeTemplate(final ViewGroup container, final UpsellTemplate tpl, final int margin, final int indicatorWidth, final int position) {
        // A missing page container ends the call before any layout change.
        if (container == null) {
            return;
        }
        int availableWidth;
        int availableHeight;
        final ViewGroup photoContainer = container.findViewById(AppResources.Ids.photo_container);
        final ProgressBar progress = container.findViewById(AppResources.Ids.progress);
        final FrameLayout photofl = photoContainer.findViewById(AppResources.Ids.photo_frame);
        View whiteBGView = container.findViewById(AppResources.Ids.white_background);
        whiteBGView.setVisibility(View.VISIBLE);
        whiteBGView.setBackgroundDrawable(getResources().getDrawable(AppResources.DrawableIds.white_frame_background));
        // Total available space
        availableWidth = container.getMeasuredWidth() - margin * 2 - indicatorWidth * 2;
        availableHeight = container.getMeasuredHeight() - margin * 2 - indicatorWidth * 2;

        // The template size needs to scale down to fit the available space
        float scale;
        float templateSizeW;
        float templateSizeH;

        // Square-aspect items always lay out with the longer side horizontal.
        if (selectedCartItem != null && selectedCartItem.isSquareAspect()) {

            templateSizeW = Math.max(tpl.width, tpl.height);
            templateSizeH = Math.min(tpl.width, tpl.height);
        } else {
            templateSizeW = tpl.width;
            templateSizeH = tpl.height;
        }
        // With a fit scale of 1.5, the final scale is 1.2, so a 500x700 template becomes a 600x840
        // frame.
        scale = DeviceUtils.getScaleForFitCenter(availableWidth, availableHeight, (int)templateSizeW, (int)templateSizeH) * scaleFactor;
        float photoFrameWidth = templateSizeW * scale;

        float photoFrameHeight = templateSizeH * scale;

        // Drop the existing [CustomPhotoView]
        for (int i = 0; i < photofl.getChildCount(); i++) {

            View child = photofl.getChildAt(i);
            if (child.getClass().equals(CustomPhotoView.class)) {
                photofl.removeView(child);
                break;
            }
        }

        // Resize photo container:
        FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams)photoContainer.getLayoutParams();

        // Adds room for the indicator on each side; the 600x840 frame above gives a 620x860
        // container.
        fl.width = (int)(photoFrameWidth + indicatorWidth * 2);
        fl.height = (int)(photoFrameHeight + indicatorWidth * 2);

        photoContainer.setLayoutParams(fl);

        final ImageView spreadImage = container.findViewById(AppResources.Ids.spread_image);
        progress.setVisibility(View.GONE);
        photoContainer.setVisibility(View.VISIBLE);
        spreadImage.setVisibility(View.GONE);

        // A lazily created array has one slot, so position must be 0 whenever the array is created
        // here.
        if (pageLayouts == null) {
            pageLayouts = new LinearLayout[1];
        }
        spreadImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Align the photo frame to the top left
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)photoFrameWidth, (int)photoFrameHeight);
        lp.gravity = Gravity.LEFT | Gravity.TOP;

        // The frame layout is hidden; the photo shows through photoView's parent layout, sized by
        // lp.
        photofl.setVisibility(View.GONE);
        // The photo editor view: can zoom in/out
        final ImageTouchView photoView = (ImageTouchView)container.findViewById(AppResources.Ids.photo_view);
        photoView.setVisibility(View.VISIBLE);

        pageLayouts[position] = (LinearLayout)photoView.getParent();
        pageLayouts[position].setVisibility(View.VISIBLE);
        pageLayouts[position].setLayoutParams(lp);
        // setElevation exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Lollipop
            pageLayouts[position].findViewById(AppResources.Ids.photo_view).setElevation(10);
        }
        //Control/block touch events in viewer mode.
        if (selectedCartItem != null) {
            pageLayouts[position].setEnabled(false);// Also disable the container's touches
            pageLayouts[position].findViewById(AppResources.Ids.photo_view).setEnabled(false);
        } else {
            pageLayouts[position].setEnabled(true);
            pageLayouts[position].findViewById(AppResources.Ids.photo_view).setEnabled(true);
        }

        // Default photo
        if (position == 0) {

            if (selectedCartItem == null) {

                // With no cart item, the page shows the default picture, and tapping it opens a
                // single-choice crop picker.
                LinearLayout layout = (LinearLayout)photoView.getParent();
                layout.setBackgroundColor(0x00000000);
                photoView.setImageResource(AppResources.DrawableIds.default_photo);
                layout.findViewById(AppResources.Ids.photo_hint).setVisibility(View.INVISIBLE);
                ((TextView)layout.findViewById(AppResources.Ids.photo_hint)).setText("");

                // Click to pick an image file
                pageLayouts[0].setEnabled(true);
                pageLayouts[0].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchCropPicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, container, photoView, lp);
                    }
                });

                container.findViewById(AppResources.Ids.photo_hint).setVisibility(View.VISIBLE);
            } else {
                // With a cart item, its crop image is loaded into the view with a progress
                // indicator.
                loadCropImage(container, photoView, (ProgressBar) container.findViewById(AppResources.Ids.crop_progress), lp, false);
            }
        }
    }

    public void refreshSizeImage(boolean photoChanged) {
        // Reload image
        // Get current pager view
        ViewGroup container = (ViewGroup)viewPager.findViewWithTag("select_size_image_container" + currentIndex);
        if (container == null) {
            return;
        }

        int templateSizeW, templateSizeH;
        ProductConfig.SizeOption size = null;
        HashMap<String, ProductConfig.SizeOption> sizes = this.sizeTemplate.getSizes();
        // Takes the size option with index 0; if several have it, the last one iterated wins, and
        // none ends the refresh.
        for (String key : sizes.keySet()) {

            ProductConfig.SizeOption sz = sizes.get(key);
            if (sz != null && sz.getIndex() == 0) {
                size = sz;
            }
        }

        if (size == null) {
            return;
        }

        // Normalized to landscape: a 5x7 option gives W=7 and H=5.
        templateSizeW = Math.max(size.getHeight(), size.getWidth());
        templateSizeH = Math.min(size.getHeight(), size.getWidth());


        // Wide items get a "7*5" description and others "5*7", each with area 35. Without a
        // selected item, the description is null.
        UpsellTemplate tpl = UpsellTemplate.createUpsellTemplate(null,
                this.selectedCartItem != null ?
                        this.selectedCartItem.isWideAspect() ?
                                SizeDescriptions.createSizeDescription(TextUtils.concat(String.valueOf(templateSizeW), "*", String.valueOf(templateSizeH)).toString(),
                                                                       templateSizeW * templateSizeH,
                                        templateSizeW, templateSizeH,
                                                                       templateSizeW, templateSizeH, 105) :
                                SizeDescriptions.createSizeDescription(TextUtils.concat(String.valueOf(templateSizeH), "*", String.valueOf(templateSizeW)).toString(),
                                                                       templateSizeH * templateSizeW,
                                        templateSizeH, templateSizeW,
                                                                       templateSizeH, templateSizeW, 105) :
                        null,
                MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());

        layoutSizeTemplate(container, tpl, photoPadding, borderWidth, viewPager.getCurrentItem());
    }

    @Override
    public void applyUpsellBitmap(ProductConfig productConfig, Bitmap data, ViewGroup imgContainer, ViewGroup.LayoutParams params, ImageTouchView photoView, boolean isPhotoChanged) {
        // Bind image into touch view:
        if (!isPhotoChanged) {
            int templateSizeW, templateSizeH;
            ProductConfig.SizeOption size = null;
            HashMap<String, ProductConfig.SizeOption> sizes = productConfig.getSizes();
            for (String key : sizes.keySet()) {

                ProductConfig.SizeOption sz = sizes.get(key);
                if (sz != null && sz.getIndex() == 0) {
                    size = sz;
                }
            }

            if (size == null) {
                return;
            }

            // Uses the index-0 size option in the same way as refreshSizeImage.
            SizeDescriptions.PhotoDimensions desc = SizeDescriptions.createSizeDescription("1.438x1.438", (int) (Float.valueOf(size.getWidth()) * Float.valueOf(size.getHeight())), Math.round(Float.valueOf(size.getWidth())), Math.round(Float.valueOf(size.getHeight())), Float.valueOf(size.getWidth()), Float.valueOf(size.getHeight()), 300);
            float sizeInches0;
            float sizeInches1;
            if (selectedCartItem != null && selectedCartItem.isSquareAspect()) {
                // Square items use landscape frame and print sizes.
                templateSizeW = Math.max(params.height, params.width);
                templateSizeH = Math.min(params.height, params.width);
                sizeInches0 = Math.max(desc.height, desc.width);
                sizeInches1 = Math.min(desc.height, desc.width);
            } else {
                templateSizeW = params.width;
                templateSizeH = params.height;
                // Otherwise the print orientation follows the frame. A 600x840 frame with a 5x7
                // print gives (5, 7). A square frame makes neither side larger, so both sizes take
                // the shorter side, 5.
                sizeInches0 = templateSizeW > templateSizeH ? Math.max(desc.height, desc.width) : Math.min(desc.height, desc.width);
                sizeInches1 = templateSizeH > templateSizeW ? Math.max(desc.height, desc.width) : Math.min(desc.height, desc.width);
            }
            DefaultPhotoEditHelper photoEditHelper = new DefaultPhotoEditHelper(desc.size.name,
                    new SizeF(sizeInches0, sizeInches1),
                    new SizeF(templateSizeW, templateSizeH),
                    new RectF(0, 0, 0, 0),
                    new MDPhotoEditHelper.BitmapSize(data.getWidth(), data.getHeight()));

            photoEditHelper.setProductType(ProductType.PHOTOBUNDLE);
            // Reaching this call requires a non-null selectedCartItem, because initEditInfo is
            // called on it.
            setupImageTouchView(photoView, selectedCartItem.initEditInfo(photoEditHelper, new MDPhotoEditHelper.BitmapSize(data.getWidth(), data.getHeight()), false), imgContainer, params);

            // Widens the touch area of the photo view to the photo container.
            setTouchDelegateArea(imgContainer.findViewById(AppResources.Ids.photo_container), photoView);
        } else {
            refreshSizeImage(true);
        }


    }

    @Override
    public void markNeedsRefresh() {
        // Defers the reset to the next onResume, where the views exist.
        pendingReset = true;
    }

    /**
     * Has no effect for this fragment.
     */
    @Override
    public void setActionsVisible(boolean visible) {
    }
}
