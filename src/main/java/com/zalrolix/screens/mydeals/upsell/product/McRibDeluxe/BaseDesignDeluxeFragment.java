/*
 * Runs the shared part of a multi-page deluxe upsell flow: a first page (McRibDeluxeFragment)
 * resolves the product and loads a banner, and the size and depth pages reuse the product chosen
 * there. onCreateView inflates the subclass layout, binds the views and picks sizeTemplate, and
 * only then builds the photo pager: after the banner finishes, or after the first layout pass.
 * layoutSizeTemplate and renderTemplateInto size the preview canvas from the container's measured
 * size and the optional targetSize, then load the background image and the cropped photo. State is
 * shared through the MyDealsUpsellManager and McRibDeluxeManager singletons (current cart item,
 * selected SKU, image meta, coupon counts) and the selectedCartItem field. hasSelectedPhotos
 * writes the count and meta into the cart item and locks editing, and removeFromCart reverses
 * both.
 */
package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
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
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductLayout;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.base.BaseUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;
import com.zalrolix.views.StaggeredRecyclerViewContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The fragment implements UpsellCallback so that hasSelectedPhotos can register itself with the
 * upsell manager as the current selection.
 */
public abstract class BaseDesignDeluxeFragment extends MDBaseDesignFragment implements MyDealsUpsellManager.UpsellCallback{
    private static final String TAG = "BaseDesignDeluxeFragment";
    protected RelativeLayout topContainer;
    protected LinearLayout actionContainer, headerContainer;
    protected ImageView bannerImage;
    protected TextView quantityText, subtitleText, statusText;
    protected Button actionButton;
    protected LinearLayout footerLayout;
    /**
     * Holds the products of the current upsell, read once in onCreateView; updateCartState sums
     * cart counts across every entry.
     */
    protected List<UpsellProductFactory.ProductConfig> upsellItems;
    /**
     * Stays null until setTargetSize or applyUpsellBitmap sets it. While it is non-null it
     * replaces the template size in layoutSizeTemplate and applyCurrentBitmap, and its orientation
     * picks the background image in renderTemplateInto.
     */
    protected SizeF targetSize;
    /**
     * Becomes true once the selection is in the cart. setControlsEnabled disables the controls
     * while it is set, and updateControlState does nothing while it is set.
     */
    protected boolean editLocked = false;
    protected boolean pendingEdit = false;
    /**
     * This field is static, so every instance shares it. onCreateView sets it to the first
     * product's SKU before the preferred-id match runs, so it can differ from the sizeTemplate
     * finally chosen.
     */
    public static String selectedItemId = "";
    /** a selection cleared while hidden is removed from the cart on the next onResume */
    protected boolean pendingCartRemoval = false;

    /**
     * Layout resource that onCreateView inflates as rootView.
     */
    protected abstract int getLayoutResId();

    public void refreshContent() {
    }

    public void resetContent() {
    }

    /** the page's continue button: the selection goes to the cart and the design is done */
    public void submitSelection() {
        // The boolean result is ignored; the call is made for its side effects: writing the count
        // and meta to the cart item, locking the controls and registering with the upsell manager.
        hasSelectedPhotos();
        if (getActivity() instanceof BaseUpsellActivity) {
            ((BaseUpsellActivity) getActivity()).finishDesign();
        }
    }

    /**
     * Runs when the action button is clicked; the listener is attached near the end of
     * onCreateView.
     */
    public abstract void proceedToNextStep();

    /**
     * onCreateView calls this twice, once for the null check and once for the view it adds, so an
     * implementation that builds a new view on each call creates it twice.
     */
    public abstract StaggeredRecyclerViewContainer createHeaderView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);
        rootView.setBackgroundColor(Color.WHITE);

        // For a product that is not allowed, the activity is finished and the bare root view is
        // returned with every view field still null. This is why onResume and onHiddenChanged
        // return early when quantityText is null.
        if(!isProductAllowed()) {
            if(this.getActivity() != null ) {
                getActivity().finish();
            }
            return rootView;
        }

        topContainer = rootView.findViewById(AppResources.Ids.controls_container);
        actionContainer = rootView.findViewById(AppResources.Ids.action_container);
        viewPager = rootView.findViewById(AppResources.Ids.select_size_fragment_view_pager_container);
        quantityText = rootView.findViewById(AppResources.Ids.upsell_quantity_text);
        subtitleText = rootView.findViewById(AppResources.Ids.upsell_subtitle_text);
        actionButton = rootView.findViewById(AppResources.Ids.button_action);
        statusText = rootView.findViewById(AppResources.Ids.add_selected_size_template_button_status);
        bannerImage = rootView.findViewById(AppResources.Ids.select_size_fragment_banner_image);
        headerContainer = rootView.findViewById(AppResources.Ids.select_size_header_custom_layout);

        if(createHeaderView() != null){
            headerContainer.addView(createHeaderView());
        }

        upsellItems = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts();
        UpsellProductFactory.UpsellOffer currentUpsell = MyDealsUpsellManager.getInstance().getCurrentUpsell();

        // The concrete subclass picks the branch. The first page resolves the product and the
        // banner, the size and depth pages reuse the SKU already selected, and any other subclass
        // gets neither a sizeTemplate nor a pager from this method.
        if (this instanceof McRibDeluxeFragment) {
            String autoId;
            // When the page is entered from My Deals and the cart already holds a CANVAS_SHIP
            // item, the first such item becomes the current cart item. Its first key becomes the
            // preferred id, its count is shown and editing is locked. Otherwise the split-order id
            // is the preferred id.
            if (fromMyDeals && MDCart.getInstance().getItemsForType(ProductType.CANVAS_SHIP) != null &&
                    MDCart.getInstance().getItemsForType(ProductType.CANVAS_SHIP).size() > 0) {
                MyDealsUpsellManager.getInstance().setCurrentCartItem(MDCart.getInstance().getItemsForType(ProductType.CANVAS_SHIP).get(0));
                selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
                autoId = selectedCartItem.getKeysForType(ProductType.CANVAS_SHIP).get(0);
                quantityText.setText(selectedCartItem.getUpsellCount(autoId) + "");
                editLocked = true;
                setControlsEnabled();

                updateCartState();
            } else {
                autoId = MyDealsUpsellManager.getInstance().getSplitOrderId();
            }
            // The first product is the default, and the loop replaces it with the product whose
            // SKU equals the preferred id. For example, with products A, B and C and id "B", B is
            // chosen; a null, empty or unmatched id keeps A. An empty product list throws here.
            sizeTemplate = upsellItems.get(0);
            selectedItemId = sizeTemplate.getSku();
            for (UpsellProductFactory.ProductConfig sku : upsellItems) {
                //set the selected product to the one matching the chosen id
                if (autoId != null && !autoId.isEmpty() && autoId.equals(sku.getSku())) {
                    sizeTemplate = sku;
                    break;
                }
            }
            // The size and depth pages read this SKU back in onCreateView and in onHiddenChanged.
            McRibDeluxeManager.getInstance().setSelectedSku(sizeTemplate);

            //set the banner according to the API
            initBannerTopMargin(currentUpsell, bannerImage);
            String backgroundUrl = MyDealsUpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();

            if (!TextUtils.isEmpty(backgroundUrl)) {
                // A URL ending in jpg, jpeg or png is loaded as a picture; any other URL is
                // fetched as JSON describing a live banner. Every path ends in refreshPager, so
                // the pager is built only after the banner is handled.
                if (backgroundUrl.endsWith("jpg") || backgroundUrl.endsWith("jpeg") || backgroundUrl.endsWith("png")) {
                    BannerLoader.getInstance().loadBannerInto(backgroundUrl, bannerImage, new BannerLoader.BannerListener() {
                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                            //reset to full width
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            if (loadedImage != null) {
                                lp.width = DeviceUtils.getScreenWidth(getActivity());
                                // The height keeps the bitmap's aspect ratio at full screen width.
                                // For example, a 1080-pixel screen and a 1200x600 bitmap give a
                                // height of 1080*600/1200 = 540.
                                lp.height = DeviceUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                            }
                            view.setLayoutParams(lp);
                            ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
                            // The pager is refreshed even when the bitmap is null; in that case
                            // the layout params are set back unchanged.
                            refreshPager();
                        }
                    });
                } else {
                    bannerImage.setVisibility(View.GONE);
                    RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(backgroundUrl), new ApiCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            bindLiveBanner((JSONObject) object);
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            refreshPager();
                        }

                        @Override
                        public void onFinish() {
                        }

                        public void bindLiveBanner(JSONObject liveBannerJson) {

                            // Without a context the banner is skipped, but the pager is still
                            // refreshed below.
                            if(getContext() != null) {
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                LiveBannerView liveViews = new LiveBannerView(getContext());

                                if (liveBannerJson != null) {
                                    JSONObject bannerJSONObject = liveBannerJson.optJSONObject("value");
                                    if (bannerJSONObject != null) {
                                        // Both layouts come from the "value" object: "add_another"
                                        // when deluxe is enabled and "free" otherwise. A missing
                                        // key passes null to bindLayout.
                                        if (McRibDeluxeManager.getInstance().isDeluxeEnabled()) {
                                            liveViews.bindLayout(bannerJSONObject.optJSONObject("add_another"));
                                            liveViews.setLayoutParams(lp);
                                            ((ViewGroup)rootView).addView(liveViews);
                                        } else {
                                            liveViews.bindLayout(bannerJSONObject.optJSONObject("free"));
                                            liveViews.setLayoutParams(lp);
                                            ((ViewGroup)rootView).addView(liveViews);
                                        }
                                    }
                                }
                            }
                            refreshPager();
                        }
                    });
                }
            } else {
                refreshPager();
            }
        }else if(this instanceof DeluxeSizeFragment || this instanceof DeluxeDepthFragment){
            sizeTemplate = McRibDeluxeManager.getInstance().getSelectedSku();
            bannerImage.setVisibility(View.GONE);

            //View has not been rendered at this point, need to add layout listener
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // cleanup the listener as soon as it is called
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // now it is safe to use, proceed
                    refreshPager();
                }
            });
        }



        McRibDeluxeParam param = McRibDeluxeManager.getInstance().getDeluxeParam();
        // For entries from a deep link where a deluxe selection exists or is allowed, the action
        // container is hidden and the button gets the deep-link text.
        if (param != null && (param.hasDeluxeSelection() || param.isDeluxeAllowed())) {
            if (DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup())) {
                actionContainer.setVisibility(View.INVISIBLE);
                actionButton.setText(AppResources.StringIds.deluxe_deeplink_action_text);
            }
        }

        statusText.setVisibility(View.INVISIBLE);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedToNextStep();
            }
        });
        // Tells the listener whether any upsell product already has a count on the selected cart
        // item.
        updateCartState();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null quantityText means onCreateView returned before binding its views.
        if (quantityText == null) {
            return;
        }
        // The cart item is read again because another page may have changed the manager's current
        // item while this one was paused.
        selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
        updateControlState();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected void refreshPager() {
        // An out-of-range page index resets to the first page; for example, index 3 with two cart
        // items becomes 0. With an empty cart the index also becomes 0.
        if (currentIndex >= cartItems.size()) {
            setCurrentIndex(0);
        }
        setupPager();
    }

    public void onItemSelected(UpsellProductFactory.ProductConfig selectedItem) {

    }

    /**
     * Builds one pager page per cart item, in cart order, from each item's preview string, then
     * returns to currentIndex.
     */
    private void setupPager() {
        //get the uris for these cart items
        List<String> uriStrings = new ArrayList<>();
        List<MDCart.MDCartItem> items = cartItems;
        for (int i=0; i<items.size(); i++) {
            MDCart.MDCartItem item = items.get(i);
            String preview = item.getPreview();
            uriStrings.add(preview);
        }
        viewPager.setAdapter(new MDBaseUpsellFragment.PhotoPagerAdapter(uriStrings));
        viewPager.setCurrentItem(currentIndex);
        viewPager.setBackgroundColor(0xff0000);
        viewPager.setBackgroundResource(AppResources.DrawableIds.upsell_pager_background);
    }

    /**
     * The size description is built from targetSize before the in-place swap, and then
     * layoutSizeTemplate rebuilds the template from the swapped values, which come out in the same
     * order. Each call flips the orientation: 8x10 becomes 10x8, and the next call gives 8x10
     * again. Without a targetSize nothing is rendered.
     */
    protected void rebuildSizeTemplate() {
        // Pager pages carry the tag "select_size_image_container" followed by their index. A page
        // that has not been created yet gives null, and the method returns.
        ViewGroup pageContainer = (ViewGroup) this.viewPager.findViewWithTag("select_size_image_container" + currentIndex);
        if (pageContainer == null) return;

        if (targetSize != null) {
            //create a new photo size representation
            SizeDescriptions.PhotoDimensions photoSize =
                    SizeDescriptions.createSizeDescription("1*1", (int)targetSize.height * (int)targetSize.width, (int)targetSize.height, (int)targetSize.width, (int)targetSize.height, (int)targetSize.width, 105);

            //swap width and height of the current target size in place
            SizeF swapped = new SizeF(targetSize.height, targetSize.width);
            targetSize.width = swapped.width;
            targetSize.height = swapped.height;

            UpsellTemplate template = UpsellTemplate.createUpsellTemplate(null, photoSize, MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());
            layoutSizeTemplate(pageContainer, template, photoPadding, borderWidth, viewPager.getCurrentItem());
        }
    }

    @Override
    protected List<MDCart.MDCartItem> getCartItems() {
        // Caches the whole cart list in cartItems, which refreshPager and setupPager read.
        cartItems = MDCart.getInstance().getItems();
        return cartItems;
    }




    @Override
    public boolean hasSelectedPhotos() {
        // The result is false only when there is no cart item; otherwise it is true, even when the
        // quantity is zero and nothing is written.
        if (selectedCartItem == null) {
            return false;
        }
        MDCart.MDCartItem item = selectedCartItem;
        UpsellProductFactory.ProductConfig sku = sizeTemplate;
        //fall back to the quantity text when no coupon count is recorded
        int offerCount = McRibDeluxeManager.getInstance().getCouponCount(sku.getSku());
        // A positive coupon count for the SKU wins; otherwise the quantity text is parsed. For
        // example, coupon 0 and text "2" give 2, and coupon 3 gives 3 whatever the text says. Text
        // that is not a number throws NumberFormatException.
        Integer quantitiesFromDealsTextBox = (offerCount > 0) ? offerCount : Integer.parseInt(quantityText.getText().toString());

        int quantity = quantitiesFromDealsTextBox;
        if (quantity > 0) {
            ImageTouchView photoView = pageLayouts[0].findViewById(AppResources.Ids.select_size_fragment_image_touch_view);
            MDPhotoEditHelper.MDImageMeta meta = McRibDeluxeManager.getInstance().getImageMeta();
            if (meta != null) {
                // The current targetSize is stored into the meta before the meta goes to the cart
                // item (the cart reads the print's orientation from the meta's crop size).
                meta.cropSize = targetSize;
            }
            // Writes the count and meta for the chosen SKU, then records the same count as a
            // coupon, so the next call reads it from there instead of the text box.
            item.setCountAndMeta(sku.getSku(), quantity, McRibDeluxeManager.getInstance().getImageMeta());
            McRibDeluxeManager.getInstance().recordCoupon(sku.getSku(), quantity);
            editLocked = true;
            setControlsEnabled();
        }
        updateCartState();

        // The fragment registers itself as the selected upsell whatever the quantity was.
        MyDealsUpsellManager.getInstance().addSelectedUpsell(this);

        return true;
    }

    /**
     * Falls back to the manager's current cart item, removes the photo stored under the current
     * SKU, unlocks the controls and passes null to the manager in place of this fragment.
     */
    public void removeFromCart() {
        if (selectedCartItem == null) {
            selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
        }
        MDCart.MDCartItem item = selectedCartItem;
        if (this.sizeTemplate != null) {
            item.removeItemPhoto(this.sizeTemplate.getSku());
        }
        editLocked = false;
        setControlsEnabled();

        updateCartState();

        MyDealsUpsellManager.getInstance().addSelectedUpsell((MyDealsUpsellManager.UpsellCallback) null);
    }


    /**
     * Adds up the counts of every upsell product on the cart item; for example, counts 1 and 2
     * give 3 and report true. With no cart item the total is 0 and false is reported. The status
     * text is hidden again at the end of either branch.
     */
    public void updateCartState() {
        int total = 0;
        MDCart.MDCartItem item = selectedCartItem;
        if (item!= null) {
            for (UpsellProductFactory.ProductConfig sku : this.upsellItems) {
                total = total + item.getUpsellCount(sku.getSku());
            }
        }
        if (total > 0) {
            statusText.setVisibility(View.VISIBLE);
            listener.onCartStateChanged(true);
        } else {
            statusText.setText(getString(AppResources.StringIds.upsell_status_not_added));
            statusText.setVisibility(View.VISIBLE);
            listener.onCartStateChanged(false);
        }
        statusText.setVisibility(View.INVISIBLE);
    }

    /**
     * Switches the same set of controls in both directions, driven only by editLocked; the cart
     * item read at the top is not used.
     */
    public void setControlsEnabled() {
        MDCart.MDCartItem item = selectedCartItem;
        if(!editLocked) {
            actionButton.setEnabled(true);
            quantityText.setEnabled(true);
            subtitleText.setEnabled(true);
            actionContainer.setEnabled(true);
            // pageLayouts or its first slot is empty until renderTemplateInto has run. The exception
            // is swallowed so the other controls still change state.
            try{
                pageLayouts[0].setEnabled(true);
                pageLayouts[0].findViewById(AppResources.Ids.select_size_fragment_image_touch_view).setEnabled(true);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            actionButton.setEnabled(false);
            quantityText.setEnabled(false);
            subtitleText.setEnabled(false);
            actionContainer.setEnabled(false);
            try{
                pageLayouts[0].setEnabled(false);
                pageLayouts[0].findViewById(AppResources.Ids.select_size_fragment_image_touch_view).setEnabled(false);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    public void refreshSizeTemplate(boolean isSquareOnly) {

        // Works only on the page container of currentIndex; a page that has not been created yet
        // leaves the template as it is.
        ViewGroup pageContainer = (ViewGroup) this.viewPager.findViewWithTag("select_size_image_container" + currentIndex);
        if (pageContainer == null) return;

        //pick the template aspect from the current cart item
        UpsellTemplate newTemplate;
        SizeDescriptions.PhotoDimensions photoSize = null;

        // The aspect comes from the cart item: square gives 1*1, wide gives 2*1 and anything else
        // 1*2. With no cart item a null size goes to the template. layoutSizeTemplate then
        // replaces the template anyway while targetSize is set.
        if (selectedCartItem != null) {

            if (selectedCartItem.isSquareAspect()) {
                photoSize = SizeDescriptions.createSizeDescription("1*1", 1, 1, 1, 1f, 1f, 105);

            } else if(selectedCartItem.isWideAspect()) {
               photoSize = SizeDescriptions.createSizeDescription("2*1", 2, 2, 1, 2f, 1f, 105);
            } else {
                photoSize = SizeDescriptions.createSizeDescription("1*2", 2, 1, 2, 1f, 2f, 105);
            }
        }

        newTemplate = UpsellTemplate.createUpsellTemplate(null, photoSize, MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());



        layoutSizeTemplate(pageContainer, newTemplate, photoPadding, borderWidth, viewPager.getCurrentItem());
    }

    /**
     * Keeps the caller's object itself, so the in-place swap in rebuildSizeTemplate and the meta's
     * cropSize set in hasSelectedPhotos both act on that same instance.
     */
    public void setTargetSize(SizeF sz) {
        this.targetSize = sz;
    }

    /**
     * Re-renders the current page around the image the touch view already shows, and returns
     * without change when the page, drawable or bitmap is missing. The drawable is cast to
     * BitmapDrawable, so any other drawable type throws ClassCastException.
     */
    public void applyCurrentBitmap() {
        ViewGroup pageContainer = (ViewGroup) this.viewPager.findViewWithTag("select_size_image_container" + currentIndex);
        if (pageContainer == null) {
            return;
        }
        ImageView imageView = pageContainer.findViewById(AppResources.Ids.select_size_fragment_image_touch_view);
        Drawable image = imageView.getDrawable();
        if (image == null) {
            return;
        }
        BitmapDrawable bmd = ((BitmapDrawable) image);
        Bitmap bitmap = bmd.getBitmap();
        if (bitmap == null) {
            return;
        }
        // The template built from the bitmap is used only when targetSize is null; otherwise a
        // template built from targetSize replaces it.
        UpsellTemplate newTemplate = UpsellTemplate.createUpsellTemplate(bitmap, null, MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());
        SizeDescriptions.PhotoDimensions photoSize = null;
        if (targetSize != null) {
            photoSize = SizeDescriptions.createSizeDescription("1*1", (int)targetSize.width * (int)targetSize.height, (int)targetSize.width, (int)targetSize.height, (int)targetSize.width, (int)targetSize.height, 105);

            newTemplate = UpsellTemplate.createUpsellTemplate(null, photoSize, MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());

        }

        // reuseExisting true keeps the template visible without a progress spinner, and sets up
        // the touch view again instead of reloading the crop.
        renderTemplateInto(pageContainer, newTemplate, photoPadding, borderWidth, viewPager.getCurrentItem(), true);
    }

    @Override
    public void onImageChanged(View view) {
        //update the meta if it changed
        MDPhotoEditHelper.MDImageMeta meta = ((MDPhotoEditHelper) ((ImageTouchView)view).getMaskHelper()).getImageMeta();
        McRibDeluxeManager.getInstance().setImageMeta(meta);
    }

    @Override
    protected int getCornerRadius() {
        return 150;
    }

    @Override
    public void layoutSizeTemplate(ViewGroup container, UpsellTemplate template, int photoPadding, int borderWidth, int index) {
        UpsellTemplate rotated = null;
        if(targetSize != null) {
            //use targetSize if it is set
            SizeDescriptions.PhotoDimensions photoSize =
                    SizeDescriptions.createSizeDescription("1*1", (int)targetSize.width * (int)targetSize.height, (int)targetSize.width, (int)targetSize.height, (int)targetSize.width, (int)targetSize.height, 105);

            rotated = UpsellTemplate.createUpsellTemplate(null, photoSize, MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());
        } else {
            rotated = template;
        }
        renderTemplateInto(container, rotated, photoPadding, borderWidth, index, false);
    }

    public void renderTemplateInto(ViewGroup container, UpsellTemplate template, int photoPadding, int borderWidth, int index, boolean reuseExisting) {

        if (container == null) {
            return;
        }
        ViewGroup templateContainerLayout = container.findViewById(AppResources.Ids.select_size_template_container);
        final ProgressBar progressView = container.findViewById(AppResources.Ids.select_size_progress_bar);
        FrameLayout canvasLayout = templateContainerLayout.findViewById(AppResources.Ids.select_size_canvas_layout);
        int containerWidth = container.getMeasuredWidth();
        // The drawable area is the container minus padding and border on each side; for example, a
        // width of 1000 with padding 20 and border 5 leaves 1000-40-10 = 950.
        int canvasWidth = (containerWidth - 2*photoPadding - 2*borderWidth);
        int containerHeight = container.getMeasuredHeight();
        int canvasHeight = (containerHeight - 2*photoPadding - 2*borderWidth);
        float canvasFitScale = DeviceUtils.getScaleForFitCenter(canvasWidth, canvasHeight, template.width, template.height);
        float deviceSizeCorrectingFactor;
        DeviceUtils.DeviceType deviceType = DeviceUtils.checkDeviceType(AppContext.getApplication());
        // Enlarges the fit scale per device type, with a larger factor on the first page: 1.1 or
        // 1.2 on PHONE_1x2, 1 or 1.25 on PAD_3x4, and 1.15 or 1.3 otherwise.
        if(deviceType == DeviceUtils.DeviceType.PHONE_1x2) {
            deviceSizeCorrectingFactor = 1.1f;
            if (this instanceof McRibDeluxeFragment) {
                deviceSizeCorrectingFactor = 1.2f;
            }
        } else if(deviceType == DeviceUtils.DeviceType.PAD_3x4) {
            deviceSizeCorrectingFactor = 1f;
            if (this instanceof McRibDeluxeFragment) {
                deviceSizeCorrectingFactor = 1.25f;
            }
        } else {
            deviceSizeCorrectingFactor = 1.15f;
            if (this instanceof McRibDeluxeFragment) {
                deviceSizeCorrectingFactor = 1.3f;

            }
        }
        // For example, a fit scale of 0.5 on a PHONE_1x2 first page with a 9x12 product gives
        // 0.5*1.2*0.9 = 0.54.
        canvasFitScale = canvasFitScale * deviceSizeCorrectingFactor * getScaleFactor();
        float w = template.width * canvasFitScale;
        float h = template.height * canvasFitScale;

        //check for old bitmap and remove it
        for(int i=0; i<canvasLayout.getChildCount(); i++) {
            View v = canvasLayout.getChildAt(i);
            if(v.getClass().equals(CustomPhotoView.class)) {
                canvasLayout.removeView(v);
                break;
            }
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)templateContainerLayout.getLayoutParams();

        // The container is the scaled template plus the border on both sides; for example, w 500
        // with border 5 gives 510.
        lp.width = (int)(w + 2*borderWidth);
        lp.height = (int)(h + 2*borderWidth);
        templateContainerLayout.setLayoutParams(lp);

        ImageView bg = container.findViewById(AppResources.Ids.select_size_background_image);

        // A fresh render hides the template and shows the spinner until the background bitmap
        // arrives.
        if(!reuseExisting) {
            templateContainerLayout.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }

        // pageLayouts is created with a single slot, so index must be 0 here; layoutSizeTemplate
        // passes viewPager.getCurrentItem(), and any other page index throws
        // ArrayIndexOutOfBoundsException.
        if(pageLayouts ==null)
            pageLayouts = new LinearLayout[1];

        String uri;

                UpsellProductFactory.ProductConfig sku = this.sizeTemplate;

                // A wide cart item uses the depth image and any other item the background image. A
                // set targetSize overrides this choice: landscape, where width is greater than
                // height, gives depth, and square or portrait gives background.
                if(selectedCartItem != null) {
                    uri = (this.selectedCartItem.isWideAspect()) ? sku.getDepth() : sku.getBackground();
                } else {
                    uri = sku.getBackground();
                }
                if(targetSize != null)
                    uri = (targetSize.width > targetSize.height) ? sku.getDepth() : sku.getBackground();

                float bgScale = canvasFitScale;
                int bw = (int)(template.rects.width()*bgScale);
                int bh = (int)(template.rects.height()*bgScale);

                BannerLoader.getInstance().loadBannerInto(uri, bg, new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        // Only a fresh render with a loaded bitmap swaps the spinner for the
                        // template; on a failed load the spinner stays visible.
                        if(loadedImage != null && !reuseExisting) {
                            templateContainerLayout.setVisibility(View.VISIBLE);
                            progressView.setVisibility(View.GONE);
                        }
                    }
                });
                bg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                FrameLayout.LayoutParams photoLp = new FrameLayout.LayoutParams(bw, bh);
                // The photo rect's offset and size are scaled by the same factor as the template,
                // so the photo stays aligned with the background.
                photoLp.leftMargin = (int) (template.rects.left * canvasFitScale - 0);
                photoLp.topMargin = (int) (template.rects.top * canvasFitScale - 0);
                photoLp.gravity = Gravity.TOP | Gravity.LEFT;
                canvasLayout.setVisibility(View.GONE);

                ImageTouchView mask = container.findViewById(AppResources.Ids.select_size_fragment_image_touch_view);
                mask.setVisibility(View.VISIBLE);
                RectF src = new RectF(0, 0, template.rects.width()*canvasFitScale, template.rects.height()*canvasFitScale);
                mask.setSrcRect(src);

                View.OnClickListener onCrop;
                onCrop = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhotoPicker.SelectMode selectionMode = PhotoPicker.SelectMode.MODE_SINGLECHOICE;
                        launchCropPicker(getActivity(), selectionMode, container, mask, photoLp);
                    }
                };

                // Each template margin is scaled by the canvas factor before it goes to the mask.
                float[] padding = new float[template.margins.length];
                for(int i=0; i< template.margins.length; i++) {
                    padding[i] = template.margins[i]*canvasFitScale;
                }
                mask.setDstMargins(padding);
                // The mask's parent becomes the page layout and receives the photo rect's params;
                // setControlsEnabled later toggles slot 0.
                pageLayouts[index] = (LinearLayout)mask.getParent();
                pageLayouts[index].setVisibility(View.VISIBLE);
                pageLayouts[index].setLayoutParams(photoLp);

        // Once a cart item exists the photo area is disabled, and with no cart item it is enabled.
        if (selectedCartItem != null) {
            pageLayouts[index].setEnabled(false);
            pageLayouts[index].findViewById(AppResources.Ids.select_size_fragment_image_touch_view).setEnabled(false);
        }else{
            pageLayouts[index].setEnabled(true);
            pageLayouts[index].findViewById(AppResources.Ids.select_size_fragment_image_touch_view).setEnabled(true);
        }



                // Only the first page is editable. With no cart item it shows a placeholder that
                // opens the single-choice crop picker when clicked. With a cart item a fresh
                // render loads the cropped image, and a reuse only sets up the touch view again
                // with no edit helper.
                if (index == 0) {
                    //only allow editing for first item
                    if (selectedCartItem == null) {
                        LinearLayout canvas = (LinearLayout)mask.getParent();
                        canvas.setBackgroundColor(0xfffafafa);
                        mask.setImageResource(AppResources.DrawableIds.select_size_add_photo_placeholder);

                        //hide corner container
                        canvas.findViewById(AppResources.Ids.select_size_corner_text).setVisibility(View.INVISIBLE);
                        ((TextView)canvas.findViewById(AppResources.Ids.select_size_corner_text)).setText("");
                        pageLayouts[0].setEnabled(true);
                        pageLayouts[0].setOnClickListener(onCrop);

                        //restore visibility
                        container.findViewById(AppResources.Ids.select_size_corner_text).setVisibility(View.VISIBLE);
                    } else {
                        if(!reuseExisting) {
                            //this triggers a load and we now have a downloaded and cropped image
                            loadCropImage(container, mask, container.findViewById(AppResources.Ids.select_size_crop_progress_bar), photoLp, false);
                        } else {
                            setupImageTouchView(mask, null, container, photoLp);
                        }
                    }
                }
    }

    @Override
    public void applyUpsellBitmap(UpsellProductFactory.ProductConfig sku, Bitmap bitmap, ViewGroup pageContainer, ViewGroup.LayoutParams cameraImageLayoutParams, ImageTouchView mask, boolean isFromClick) {
        SizeDescriptions.PhotoDimensions photoSize;
        if(!isFromClick) {
            if(targetSize == null) {
                // The SKU's width and height strings are parsed as floats; for example, "9" and
                // "12" give an area of 108 and rounded sides of 9 and 12. Text that is not a
                // number throws NumberFormatException.
                photoSize = SizeDescriptions.createSizeDescription(sku.getSizeText(),
                        (int) (Float.valueOf(sku.getWidth()) * Float.valueOf(sku.getHeight())), Math.round(Float.valueOf(sku.getWidth())), Math.round(Float.valueOf(sku.getHeight())), Float.valueOf(sku.getWidth()), Float.valueOf(sku.getHeight()), 105);

                MDPhotoEditHelper editHelper = selectedCartItem.initEditHelperWithFloats(photoSize.size.name, photoSize.width, photoSize.height, new SizeF(cameraImageLayoutParams.width, cameraImageLayoutParams.height), new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);

                //apply the stored meta if there is one
                MDPhotoEditHelper.MDImageMeta meta = McRibDeluxeManager.getInstance().getImageMeta();
                // Reapplying the stored meta keeps the user's earlier crop when the bitmap loads
                // again; the helper's current meta is then stored back in the manager.
                if(meta != null) {
                    editHelper.applyMeta(meta);
                    editHelper.refresh();
                }

                if(editHelper != null) {
                    MDPhotoEditHelper.MDImageMeta imageMeta = editHelper.getImageMeta();
                    McRibDeluxeManager.getInstance().setImageMeta(imageMeta);
                    // The helper is cast to DefaultPhotoEditHelper to read its minimum size, so
                    // any other helper type throws ClassCastException here.
                    this.targetSize = ((DefaultPhotoEditHelper) editHelper).getMinimumSize();
                }

                mask.setGestureEnabled(true);

                setupImageTouchView(mask, editHelper, pageContainer, cameraImageLayoutParams);

            } else {
                //use the current target size to create the photo size representation
                photoSize = SizeDescriptions.createSizeDescription(sku.getSizeText(),
                        (int)(this.targetSize.width * this.targetSize.height), Math.round(this.targetSize.width), Math.round(this.targetSize.height), this.targetSize.width, this.targetSize.height, 105);
                SizeF mostRecentSize = new SizeF(photoSize.width, photoSize.height);

                MDPhotoEditHelper editHelper = selectedCartItem.initEditHelperWithSizes(photoSize.size.name, mostRecentSize, new SizeF(cameraImageLayoutParams.width, cameraImageLayoutParams.height), new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);

                //apply the stored meta if there is one
                MDPhotoEditHelper.MDImageMeta meta = McRibDeluxeManager.getInstance().getImageMeta();
                if(meta != null) {
                    editHelper.applyMeta(meta);
                    editHelper.refresh();
                }

                if(editHelper != null) {
                    MDPhotoEditHelper.MDImageMeta imageMeta = editHelper.getImageMeta();
                    McRibDeluxeManager.getInstance().setImageMeta(imageMeta);
                }

                mask.setGestureEnabled(true);
                setupImageTouchView(mask, editHelper, pageContainer, cameraImageLayoutParams);
            }
        } else {
            targetSize = null;
            refreshSizeTemplate(true);
        }


    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (quantityText == null) {
            return;
        }
        if(!hidden) {
            sizeTemplate = McRibDeluxeManager.getInstance().getSelectedSku();
            // The size page moves a non-THIN product to the THIN SKU with the same width and
            // height and carries the count across; for example, count 2 on SKU X moves to the THIN
            // SKU and X is removed. The count is read before the removal so it is not lost.
            if(this instanceof DeluxeSizeFragment && sizeTemplate.getLayout() != ProductLayout.THIN) {

                //need to map the original product to a new THIN size and configure the cart item
                String origSku = sizeTemplate.getSku();
                // This uses the cart item held before the re-read below, so the move acts on that
                // earlier item.
                int origCount = selectedCartItem.getUpsellCount(origSku);
                UpsellProductFactory.ProductConfig newProduct = McRibDeluxeManager.getInstance().findSku(sizeTemplate.getWidth(), sizeTemplate.getHeight(), ProductLayout.THIN);
                selectedCartItem.removeItemPhoto(origSku);
                selectedCartItem.setUpsellCount(newProduct.getSku(), origCount);
                McRibDeluxeManager.getInstance().setSelectedSku(newProduct);
                sizeTemplate = newProduct;
            }


            selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
            refreshSizeTemplate(true);
            updateCartState();
            setControlsEnabled();
            onItemSelected(McRibDeluxeManager.getInstance().getSelectedSku());
        }

    }

    /**
     * Does nothing while editing is locked. Otherwise the controls are enabled only when a cart
     * item exists, and the footer is drawn at half opacity without one.
     */
    private void updateControlState() {
        if (!editLocked) {
            if(footerLayout != null) {
                footerLayout.setAlpha((selectedCartItem != null) ? 1f : 0.5f);
                footerLayout.setEnabled(selectedCartItem != null);
            }
            quantityText.setEnabled(selectedCartItem != null);
            subtitleText.setEnabled(selectedCartItem != null);
            actionContainer.setEnabled(selectedCartItem != null);
            actionButton.setEnabled(selectedCartItem!= null);
            listener.onCartStateChanged(selectedCartItem != null);
        }
    }

    /**
     * Shrinks the preview for certain products: 9x12 gives 0.9, 12x16 gives 0.95, and any other
     * size, 18x24 included, gives 1. The size strings are compared ignoring case.
     */
    private float getScaleFactor() {
        // preview scale for specific product sizes
        float scaleFactor = 1f;
        if (sizeTemplate.getWidth().equalsIgnoreCase("9") && sizeTemplate.getHeight().equalsIgnoreCase("12")) {
            scaleFactor = 0.9f;
        }else if(sizeTemplate.getWidth().equalsIgnoreCase("12") && sizeTemplate.getHeight().equalsIgnoreCase("16")){
            scaleFactor = 0.95f;
        }else if(sizeTemplate.getWidth().equalsIgnoreCase("18") && sizeTemplate.getHeight().equalsIgnoreCase("24")){
        }
        return scaleFactor;
    }

    @Override
    public void onCartStateChanged(boolean itemAdded) {

    }

    @Override
    public void markNeedsRefresh() {

    }
}
