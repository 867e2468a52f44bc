/*
 * Shows the grocery upsell screen for a cart photo: a banner at the top, a one-page photo pager, a
 * quantity row, an add button and a skip/remove link. onCreateView reads the current upsell offer,
 * picks its first product config as the size template and builds the banner, which is either a
 * plain image or a live layout fetched as JSON; the pager is filled once the banner has been
 * handled. layoutSizeTemplate scales that template into the page and either offers a photo picker
 * or loads the crop image. hasSelectedPhotos and resetSelection write the count and edit state
 * into the selected cart item or remove it. They register the fragment with MyDealsUpsellManager
 * or clear it, and hasSelection decides whether the controls are locked.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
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

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.UpsellHost;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;
import com.zalrolix.views.SizeAndCountPickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroceryFragment extends MDBaseDesignFragment implements MyDealsUpsellManager.UpsellCallback {

    private static final String PRODUCT_TAG = "GroceryFragment";

    private TextView countText, subtitleText, actionText;
    private Button addButton;
    private LinearLayout quantityRow;
    private ImageView bannerImage;  //Top banner

    /**
     * Product configs of the current upsell offer; the first becomes sizeTemplate, and the SKUs of
     * all of them are summed in updateActionVisibility.
     */
    private List<UpsellProductFactory.ProductConfig> sizeOptions;

    /**
     * True once a quantity has been added, or when the screen opens from My Deals with grocery
     * items already in the cart; while true, setControlsEnabled locks every input.
     */
    private boolean hasSelection = false;

    /**
     * Set by markNeedsRefresh; the next onResume removes the upsell selection and clears this
     * flag.
     */
    private boolean pendingRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * A null countText means onCreateView returned early (product not allowed), so there are no
     * views to update. The pending removal runs after updateEnabledState, so the controls it
     * re-enables win.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (countText == null) {
            return;
        }
        updateEnabledState();
        if(pendingRefresh)
        {
            resetSelection();
            pendingRefresh = false;
        }
    }


    /**
     * Builds the screen and wires its listeners. The banner branch decides when refreshPager first
     * runs: at once for an image banner, after the response or failure for a live banner, and at
     * once when there is no banner URL.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutIds.fragment_grocery, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        ((MDActivity) getActivity()).setTextViewTextRes(AppResources.Ids.toolbarTitle, AppResources.StringIds.grocery_title);

        //Before initializing views, check for allowed products.
        if (!isProductAllowed()) {
            // The activity is finished, but the view is still returned because onCreateView must
            // not return without one; the other fields stay null.
            if (getActivity() != null) {
                getActivity().finish();
            }
            return rootView;
        }

        // Get available size options
        UpsellProductFactory.UpsellOffer factory = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        sizeOptions = factory.getProductConfigs();
        // sizeOptions must be non-empty, since its first entry is read straight away as the
        // template used for layout, SKU and safe area.
        MyDealsUpsellManager.getInstance().prepareUpsell();
        sizeTemplate = sizeOptions.get(0);


        quantityRow = (LinearLayout) rootView.findViewById(AppResources.Ids.quantity_row);
        viewPager = (ViewPager) rootView.findViewById(AppResources.Ids.view_pager);
        countText = (TextView) rootView.findViewById(AppResources.Ids.count_text);
        subtitleText = (TextView) rootView.findViewById(AppResources.Ids.subtitle_text);
        addButton = (Button) rootView.findViewById(AppResources.Ids.add_button);
        actionText = (TextView) rootView.findViewById(AppResources.Ids.action_text);
        bannerImage = (ImageView) rootView.findViewById(AppResources.Ids.banner_image);
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getCurrentUpsell(), bannerImage);
        String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        if (!TextUtils.isEmpty(bannerUrl)) {
            // The suffix test is case-sensitive, so any URL not ending in these exact letters, an
            // upper-case "JPG" included, is fetched as a live-banner JSON endpoint.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {//Simple banner
                BannerLoader.getInstance().loadBanner(bannerUrl, new ImageSize(1500, 311), bannerImage, -1, new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(final String imageUri, final View view, final Bitmap loadedImage) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null) {
                            params.width = DeviceUtils.getScreenWidth(getActivity());
                            // The banner is stretched to screen width with its height kept in
                            // proportion using integer maths. For example, a 1080-px screen and a
                            // 1500x311 bitmap give 1080*311/1500 = 223.
                            params.height = DeviceUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(params);
                        ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                });
                // The pager is filled without waiting for the banner bitmap, which resizes itself
                // later in the callback.
                refreshPager();
            }  else { //Live banner
                RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiCallback() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        onBannerLoaded((JSONObject) responseObj);
                    }

                    public void onBannerLoaded(JSONObject JSONObject) {
                        if (getContext() != null) {
                            LiveBannerView liveBanner;
                            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            liveBanner = new LiveBannerView(getContext());

                            // A live layout replaces the image view only when the response has a
                            // "value" object; otherwise the empty banner image stays and only the
                            // pager is refreshed.
                            if (JSONObject != null) {
                                JSONObject jdata = JSONObject.optJSONObject("value");
                                if (JSONObject != null && jdata != null) {
                                    bannerImage.setVisibility(View.GONE);
                                    liveBanner.bindLayout(jdata);
                                    liveBanner.setLayoutParams(rp);
                                    ((RelativeLayout) rootView.findViewById(AppResources.Ids.banner_container)).addView(liveBanner);
                                }
                            }
                        }
                        refreshPager();
                    }

                    @Override
                    public void onFailure(String msg) {
                        // Failure still fills the pager, so a broken live-banner URL does not
                        // leave the photo area empty.
                        refreshPager();
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }
        }else{
            refreshPager();
        }
        // When opened from My Deals with grocery items in the cart, the first such item becomes
        // the current item, and its first grocery key gives the starting count.
        if (fromMyDeals && MDCart.getInstance().getItemsForType(ProductType.GROCERY) != null && MDCart.getInstance().getItemsForType(ProductType.GROCERY).size() > 0) {
            MyDealsUpsellManager.getInstance().setCurrentCartItem(MDCart.getInstance().getItemsForType(ProductType.GROCERY).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
            String key = selectedCartItem.getKeysForType(ProductType.GROCERY).get(0);
            countText.setText("" + selectedCartItem.getUpsellCount(key));
        }
        quantityRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker runs in "count" mode, seeded with the number now shown; its result
                // only changes the label, and nothing is stored until the add button is pressed.
                SizeAndCountPickerDialog dialog = new SizeAndCountPickerDialog();
                dialog.setResultListener(new SizeAndCountPickerDialog.ResultListener() {
                    @Override
                    public void onResult(int count, String size) {
                        countText.setText(count + "");
                    }
                });
                Bundle args = new Bundle();
                // countText must always hold a plain integer, because parseInt throws on anything
                // else; hasSelectedPhotos parses it the same way.
                args.putInt("count", Integer.parseInt(countText.getText().toString()));
                args.putString("type", "count");
                dialog.setArguments(args);
                dialog.setTitle(getString(AppResources.StringIds.select_quantity));
                dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });
        actionText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        actionText.getPaint().setAntiAlias(true);
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String editStr = getString(AppResources.StringIds.upsell_skip);
                // The link's mode comes from its current localized label. While it reads "skip" it
                // skips, and the host is told whether there is a cart item; any other label (the
                // remove text) undoes the selection.
                if (editStr.equals(actionText.getText().toString())) {
                    if (selectedCartItem != null) {
                        if (getActivity() instanceof UpsellHost) {
                            ((UpsellHost) getActivity()).skipUpsell();
                        }
                    } else {
                        if (getActivity() instanceof UpsellHost) {
                            ((UpsellHost) getActivity()).skipUpsellWithoutItem();
                        }
                    }
                } else {
                    resetSelection();
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boolean result is ignored; the host is told of the add whether or not the
                // count was above zero.
                hasSelectedPhotos();
                if (getActivity() instanceof UpsellHost) {
                    ((UpsellHost) getActivity()).onUpsellAdded();
                }

            }
        });

        //From my deals page update initial state
        if (fromMyDeals && MDCart.getInstance().getItemsForType(ProductType.GROCERY) != null && MDCart.getInstance().getItemsForType(ProductType.GROCERY).size() > 0)
        {
            hasSelection = true;
            setControlsEnabled();
            this.updateActionVisibility();
        }
        return rootView;
    }

    /**
     * Only acts while nothing is selected: the inputs can be used only if a cart item exists. Once
     * hasSelection is true, the state set by setControlsEnabled is left as it is.
     */
    private void updateEnabledState()
    {
        if(!hasSelection)
        {
            if(selectedCartItem == null)
            {
                countText.setEnabled(false);
                subtitleText.setEnabled(false);
                quantityRow.setEnabled(false);
                addButton.setEnabled(false);
            }
            else
            {
                countText.setEnabled(true);
                subtitleText.setEnabled(true);
                quantityRow.setEnabled(true);
                addButton.setEnabled(true);
            }

        }
    }


    /**
     * Resets an index that is out of range (for example after cart items were removed) to the
     * first page, so the adapter never receives an invalid current item.
     */
    protected void refreshPager() {
        if (currentIndex >= cartItems.size()) {
            setCurrentIndex(0);
        }
        // load the pictures of all photos
        populatePager();
    }

    // Populate photos to view pager
    private void populatePager() {
        // One pager page per cart item, built from each item's preview string in cart order, and
        // currentIndex is selected after the adapter is set.
        List<String> images = new ArrayList<String>();
        List<MDCart.MDCartItem> items = cartItems;
        for (int i = 0; i < items.size(); i++) {
            images.add(items.get(i).getPreview());
        }
        MDBaseUpsellFragment.PhotoPagerAdapter pagerAdapter = new MDBaseUpsellFragment.PhotoPagerAdapter(images);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentIndex);
        viewPager.setBackgroundColor(255 << 16);
        viewPager.setBackgroundResource(AppResources.DrawableIds.pager_background);
    }


    /**
     * Re-reads the full cart each time, replacing the cached cartItems list that refreshPager and
     * populatePager use.
     */
    @Override
    protected List<MDCart.MDCartItem> getCartItems() {
        this.cartItems = MDCart.getInstance().getItems();
        return cartItems;
    }


    //Button click
    @Override
    public boolean hasSelectedPhotos()
    {
        // Records the chosen quantity and the crop state of page 0 on the selected cart item under
        // the template's SKU, then locks the controls. A count of zero writes nothing, but the
        // link label is still updated and the fragment is still registered as the selected upsell.
        // The result is always true.
        MDCart.MDCartItem cartItem = selectedCartItem;
        UpsellProductFactory.ProductConfig selectedTemplate = this.sizeTemplate;

        int count = Integer.parseInt(countText.getText().toString());
        if (count > 0)
        {

            ImageTouchView imageTouchView = (ImageTouchView) pageLayouts[0].findViewById(AppResources.Ids.image_touch_view);
            // The mask helper comes from the ImageTouchView on page 0, so the edit state saved
            // here is whatever the user has adjusted on that page.
            cartItem.setCountAndEdit(selectedTemplate.getSku(), count, (MDPhotoEditHelper) imageTouchView.getMaskHelper());
            hasSelection = true;
            setControlsEnabled();
        }
        updateActionVisibility();
        //Add this fragment as upsell fragment
        MyDealsUpsellManager.getInstance().addSelectedUpsell(this);

        return true;
    }

    /**
     * Undoes an upsell by removing the template SKU's photo from the cart item and unlocking the
     * controls. If no item was chosen, the manager's current cart item is used. Passing null
     * clears the manager's selected upsell, which hasSelectedPhotos had set to this fragment.
     */
    public void resetSelection()
    {
        if(selectedCartItem == null)
        {
            selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
        }
        MDCart.MDCartItem cartItem = selectedCartItem;
        if(sizeTemplate != null) {
            cartItem.removeItemPhoto(sizeTemplate.getSku());
        }
        hasSelection = false;
        setControlsEnabled();
        updateActionVisibility();
        MyDealsUpsellManager.getInstance().addSelectedUpsell((MyDealsUpsellManager.UpsellCallback)null);
    }



    /**
     * Sums the upsell counts of every size option on the selected cart item. For example, counts
     * of 2 and 0 give a total of 2, so the link offers removal and progress is shown; a total of
     * 0, or no item, switches back to skip.
     */
    public void updateActionVisibility(){
        final int totalCount;
        if(selectedCartItem != null)
        {
            int count = 0;
            for(UpsellProductFactory.ProductConfig template : sizeOptions) {
                count += selectedCartItem.getUpsellCount(template.getSku());
            }
            totalCount = count;
        }else
        {
            totalCount = 0;
        }

        if(totalCount > 0)
        {
            // The link shows the remove text here; a zero total resets it to the skip label.
            actionText.setText(com.zalrolix.mydeaslib.R.string.upsell_remove);
            actionText.setVisibility(View.VISIBLE);
            listener.setProgressVisible(true);
        }else
        {
            actionText.setText(AppResources.StringIds.upsell_skip);
            actionText.setVisibility(View.VISIBLE);
            listener.setProgressVisible(false);
        }
    }

    //Reset the controls, add button and countText
    public void setControlsEnabled()
    {
        //if hasSelected, then controls should be disabled.
        MDCart.MDCartItem cartItem = selectedCartItem;
        // The page-0 lookups sit in try blocks so that an exception, for example when page 0 has
        // not been laid out yet, is printed and ignored while the text controls and button still
        // change state.
        if(!hasSelection)
        {
            addButton.setEnabled(true);
            countText.setEnabled(true);
            subtitleText.setEnabled(true);
            quantityRow.setEnabled(true);
            try{
                pageLayouts[0].setEnabled(true);
                ImageTouchView imageTouchView = (ImageTouchView) pageLayouts[0].findViewById(AppResources.Ids.image_touch_view);
                imageTouchView.setEnabled(true);
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }else
        {
            addButton.setEnabled(false);
            countText.setEnabled(false);
            subtitleText.setEnabled(false);
            quantityRow.setEnabled(false);

            try{
                pageLayouts[0].setEnabled(false);
                ImageTouchView imageTouchView = (ImageTouchView) pageLayouts[0].findViewById(AppResources.Ids.image_touch_view);
                imageTouchView.setEnabled(false);
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }


        }
    }



    /**
     * Fits the template into the page and places the photo area over the template's rect, widened
     * by the product safe margins. The frame stays hidden behind a spinner until the background
     * image has loaded.
     */
    @Override
    public void layoutSizeTemplate(final ViewGroup contentView, final UpsellTemplate upsellTemplate, final int PAGING_SPACE_HORIZONTAL, final int PAGING_SPACE_VERTICAL, final int currentIndex) {
        if (contentView == null) {
            return;
        }
        final ViewGroup sizeContainer = (ViewGroup) contentView.findViewById(AppResources.Ids.size_container);
        final ProgressBar progressBar = (ProgressBar) contentView.findViewById(AppResources.Ids.background_progress);  //Background image loading
        FrameLayout imageContainerInPageLayout = (FrameLayout) sizeContainer.findViewById(AppResources.Ids.image_container);

        // get best frame size according to real width/height
        int parentWidth = contentView.getMeasuredWidth();
        // Both axes lose 2*H + 2*V of padding before the fit scale is computed, and the same scale
        // is then applied to every template-space value below.
        int parentHeight = contentView.getMeasuredHeight() - 2 * PAGING_SPACE_HORIZONTAL - 2 * PAGING_SPACE_VERTICAL;
        int width = upsellTemplate.width;
        int height = upsellTemplate.height;
        float scale = DeviceUtils.getScaleForFitCenter(parentWidth - 2 * PAGING_SPACE_HORIZONTAL - 2 * PAGING_SPACE_VERTICAL, parentHeight, width, height);
        float scaleWidth = upsellTemplate.width * scale;
        float scaleHeight = upsellTemplate.height * scale;
        for (int i = 0; i < imageContainerInPageLayout.getChildCount(); i++) {
            View v = imageContainerInPageLayout.getChildAt(i);
            // The class must match exactly, so subclasses are kept; only the first matching
            // CustomPhotoView is removed.
            if (v.getClass().equals(CustomPhotoView.class)) {
                imageContainerInPageLayout.removeView(v);
                break;
            }
        }
        //Set background image
        FrameLayout.LayoutParams imageContainerParams = (FrameLayout.LayoutParams) sizeContainer.getLayoutParams();
        // The frame equals the scaled template size plus a border of PAGING_SPACE_VERTICAL on each
        // side of both axes.
        imageContainerParams.width = (int) (scaleWidth + 2 * PAGING_SPACE_VERTICAL);
        imageContainerParams.height = (int) (scaleHeight + 2 * PAGING_SPACE_VERTICAL);
        sizeContainer.setLayoutParams(imageContainerParams);
        sizeContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        //Set imageTouchview
        if (pageLayouts == null) {
            // The array created here has a single slot, so currentIndex must be 0 unless
            // pageLayouts was already allocated with more slots.
            pageLayouts = new LinearLayout[1];
        }
        ImageView backgroundView = (ImageView) contentView.findViewById(AppResources.Ids.background_image);

        String backgroundUrl = upsellTemplate.drawableUri;
        BannerLoader.getInstance().loadBannerInto(backgroundUrl, backgroundView, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                // A null bitmap leaves the frame hidden and the spinner running.
                if (loadedImage != null) {
                    sizeContainer.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        backgroundView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageContainerInPageLayout.setVisibility(View.GONE);

        final ImageTouchView imageTouchView = (ImageTouchView) contentView.findViewById(AppResources.Ids.image_touch_view);
        imageTouchView.setVisibility(View.VISIBLE);

        //Set safe area from drawable Templet
        float product_safe_a = (float)sizeTemplate.getSafeAreaWidth();
        float product_safe_b = (float)sizeTemplate.getSafeAreaHeight();
        float product_margin_a = (float)(sizeTemplate.getSafeAreaX() * 2);
        float product_margin_b = (float)(sizeTemplate.getSafeAreaY() * 2);

        float alpha = 0;
        // Safe-area margins are converted from product units into template units. For example, a
        // rect 600 wide, a safe width of 300 and a safe X of 10 give alpha = (600/300)*20 = 40. A
        // safe size of zero adds no margin, which avoids dividing by zero.
        if(product_safe_a == 0)
        {
            alpha = 0;;
        }else
        {
            alpha = (upsellTemplate.rects.width()/product_safe_a) * product_margin_a;
        }

        float beta = 0;
        if(product_safe_b == 0)
        {
            beta = 0;
        }else
        {
            beta = (upsellTemplate.rects.height()/product_safe_b) * product_margin_b;
        }

        RectF imageTouchViewRect = new RectF(upsellTemplate.rects);
        // The touch area is the rect plus the margin, centred on it by moving the left/top back by
        // half the margin. In the example above, the width becomes (600+40)*scale and the left
        // edge (left-20)*scale.
        final ViewGroup.LayoutParams params = new FrameLayout.LayoutParams((int)((imageTouchViewRect.width() + alpha) * scale), (int)((imageTouchViewRect.height() + beta) * scale));

        ((FrameLayout.LayoutParams) params).leftMargin = (int) ((imageTouchViewRect.left - alpha/2)  * scale);
        ((FrameLayout.LayoutParams) params).topMargin =  (int) ((imageTouchViewRect.top - beta/2) * scale);
        ((FrameLayout.LayoutParams) params).gravity = Gravity.LEFT | Gravity.TOP;

        // The stored page is the ImageTouchView's parent LinearLayout, which setControlsEnabled
        // and hasSelectedPhotos later read as pageLayouts[0].
        pageLayouts[currentIndex] = (LinearLayout) imageTouchView.getParent();
        pageLayouts[currentIndex].setVisibility(View.VISIBLE);
        pageLayouts[currentIndex].setLayoutParams(params);

        // An existing cart item locks the photo from direct editing; without one, the page stays
        // enabled so the user can tap to pick a photo.
        if(selectedCartItem != null)
        {
            pageLayouts[currentIndex].setEnabled(false);
            ImageTouchView view = (ImageTouchView) pageLayouts[currentIndex].findViewById(AppResources.Ids.image_touch_view);
            view.setEnabled(false);
        }else
        {
            pageLayouts[currentIndex].setEnabled(true);
            ImageTouchView view = (ImageTouchView) pageLayouts[currentIndex].findViewById(AppResources.Ids.image_touch_view);
            view.setEnabled(true);
        }


        final ProgressBar progress = (ProgressBar) contentView.findViewById(AppResources.Ids.crop_progress);
        // Without a cart item, the page shows a placeholder and a tap opens the single-photo crop
        // picker with the same layout params. With an item, its crop image is loaded into those
        // params.
        if (selectedCartItem == null) {
            LinearLayout pagerContent = (LinearLayout) imageTouchView.getParent();
            pagerContent.setBackgroundColor(Color.TRANSPARENT);
            imageTouchView.setImageResource(AppResources.DrawableIds.add_photo_placeholder);
            pagerContent.findViewById(AppResources.Ids.edit_hint).setVisibility(View.INVISIBLE);
            ((TextView) pagerContent.findViewById(AppResources.Ids.edit_hint)).setText("");
            pageLayouts[currentIndex].setEnabled(true);
            pageLayouts[currentIndex].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //If no cart item, pick a photo to the imageview
                    launchCropPicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, contentView, imageTouchView, params);
                }
            });
            contentView.findViewById(AppResources.Ids.edit_hint).setVisibility(View.VISIBLE);
        } else {
            loadCropImage(contentView, imageTouchView, progress, params, false);
        }
    }

    /**
     * Builds a "GrocerySize" description from the config's width and height. For example, 8.5 by
     * 11 gives an area of (int)93.5 = 93, rounded sides of 9 and 11, and the exact floats. The
     * edit helper is then initialised for that print size, the on-screen frame and the bitmap
     * size.
     */
    @Override
    public void applyUpsellBitmap(UpsellProductFactory.ProductConfig productConfig, Bitmap bitmap, final ViewGroup contentView, ViewGroup.LayoutParams params, ImageTouchView imageTouchView,  boolean forCropAfterPicked)
    {
        SizeDescriptions.PhotoDimensions sizeDescription = SizeDescriptions.createSizeDescription("GrocerySize",
                (int) (Float.valueOf(productConfig.getWidth()) * Float.valueOf(productConfig.getHeight())),
                Math.round(Float.valueOf(productConfig.getWidth())), Math.round(Float.valueOf(productConfig.getHeight())),
                Float.valueOf(productConfig.getWidth()), Float.valueOf(productConfig.getHeight()), 200);

        MDPhotoEditHelper editHelper = selectedCartItem.initEditHelperWithSizes(sizeDescription.size.name, new SizeF(sizeDescription.width, sizeDescription.height),
                new SizeF(params.width, params.height), new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);

        // Saved edit metadata for this SKU is applied, so a crop made earlier is restored instead
        // of starting from the default placement.
        if (selectedCartItem != null && selectedCartItem.getEditMeta(productConfig.getSku()) != null) {
            editHelper.applyMeta(selectedCartItem.getEditMeta(productConfig.getSku()));
        }
        setupImageTouchView(imageTouchView, editHelper, contentView, params);
    }


    /**
     * Empty on purpose for this screen; progress visibility is sent through listener in
     * updateActionVisibility.
     */
    @Override
    public void setProgressVisible(boolean needsSetupListview) {
    }

    /**
     * Only sets the flag; the removal itself runs in the next onResume, once the views exist
     * again.
     */
    @Override
    public void markNeedsRefresh() {
        pendingRefresh = true;
    }
}
