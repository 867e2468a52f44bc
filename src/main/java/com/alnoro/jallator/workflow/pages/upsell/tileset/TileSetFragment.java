/*
 * Shows a tile-set upsell offer: the buyer's photo is cropped, cut into a grid of tiles and laid
 * over a template inside a ViewPager page, with size and style pickers and buttons to take or
 * decline the offer. onCreateView resolves the product list and default product, wires the pickers
 * and buttons, then starts the banner load. Every banner outcome ends in onBannerLoaded, which
 * fills the pager. refreshPage drives layoutUpsellItem, which sizes the box, loads the template
 * background, creates the upsell cart item if needed and calls loadCurrentItemImage; that method
 * hands the loaded preview to splitBitmapIntoTiles. currentItem, templateInfo, purchased and
 * clickBusy are shared by all of these steps, and purchased decides which of the two button-state
 * methods controls the widgets.
 */
package com.alnoro.jallator.workflow.pages.upsell.tileset;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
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

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.analytics.ExperimentConfig;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.utilities.networking.UploadManager;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.upsell.PTUpsellActivity;
import com.alnoro.jallator.workflow.pages.upsell.SizeAndCountPickerDialog;
import com.alnoro.jallator.workflow.pages.upsell.UpsellBaseFragment;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.jallator.workflow.pages.upsell.UpsellTemplate;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.LoadFailure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Callback;

public class TileSetFragment extends UpsellBaseFragment implements UpsellManager.UpsellListener {

    private static final String TAG = "TileSetFragment";
    /**
     * Becomes true once the purchase button has added the product to currentItem, and false again
     * in removeFromCart. While it is true, updateButtonStates leaves the widgets alone and
     * setControlsEnabled disables them.
     */
    private boolean purchased = false;
    /**
     * Set by onRefresh, the UpsellManager listener callback. The next onResume consumes it by
     * removing the product from the cart.
     */
    private boolean pendingRefresh = false;
    private LinearLayout quantityLayout;
    private TextView quantityTextView;
    private LinearLayout styleLayout;
    private TextView quantityView;
    private TextView styleText;
    private ImageView bannerImage;
    protected RelativeLayout bannerLayout;
    /**
     * Also guards handleImageClick. During a No Thanks tap it stays true until 200 ms after the
     * dialog closes or the refusal is sent.
     */
    private boolean clickBusy = false;    // the button cancel or add are clicking
    /**
     * Products of the current upsell item. selectSizeByCode falls back to element 0, so the list
     * must not be empty.
     */
    private List<UpsellProductRegistry.UpsellProduct> sizeList;
    private Button purchaseButton;
    private TextView noThanksText;
    /**
     * One view per tile, rebuilt on each loadCurrentItemImage. Element i is placed with bound[i]
     * in splitBitmapIntoTiles, so the list size must match the bounds array length.
     */
    ArrayList<CustomPhotoView> photoViews = new ArrayList<>();

    private int index = 0;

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
        super.onResume();
        // back from the picker that an empty set opened: the set is cut from the picked photo
        if (currentItem == null && UpsellManager.getInstance().getSelectedCartItem() != null) {
            currentItem = UpsellManager.getInstance().getSelectedCartItem();
            refreshPage(true);
        }
        // Called on every resume, so the controls follow whether a photo is bound, unless the
        // product is already purchased.
        updateButtonStates();

        // Removal deferred from onRefresh happens here, after the button states are set.
        // removeFromCart then enables the controls again.
        if (pendingRefresh) {
            removeFromCart();
            pendingRefresh = false;
        }

        // Only the event label differs between the two branches, and the feature flag picks it.
        if (ExperimentConfig.getInstance().isFeatureEnabled("PosterPrice")) {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Poster PriceA Screen", "", 1L);
        } else {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Upsell", "Poster PriceB Screen", "", 1L);
        }
    }
    @Override
    public void onBannerChanged(boolean discarded) {}

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_upsell_tile_set, container, false);
        contentView.setBackgroundColor(Color.WHITE);

        // The do/while(false) lets an invalid upsell type break out after finishing the activity.
        // The inflated view is still returned, but no field below is bound and no listener is set.
        do {
            if (!isCurrentTypeValid()) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
            }

            quantityLayout = (LinearLayout) contentView.findViewById(R.id.choose_quantity_layout);
            styleLayout = (LinearLayout) contentView.findViewById(R.id.choose_style_layout);
            viewPager = (ViewPager) contentView.findViewById(R.id.pager);
            quantityView = (TextView) contentView.findViewById(R.id.choose_quantity);
            quantityTextView = (TextView) contentView.findViewById(R.id.choose_quantity_text);
            styleText = (TextView) contentView.findViewById(R.id.choose_style_text);

            purchaseButton = (Button) contentView.findViewById(R.id.button_purchase);
            noThanksText = (TextView) contentView.findViewById(R.id.txt_nothanks);

            // Initialize the banner variables
            bannerLayout = (RelativeLayout) contentView.findViewById(R.id.banner_layout);
            bannerImage = (ImageView) contentView.findViewById(R.id.image_banner);

            // First, get the relevant information from the config
            UpsellProductRegistry.UpsellItem currentType = UpsellManager.getInstance().getUpsellProduct();
            // sizeList must be set before selectSizeByCode and setupPickers, because both iterate
            // it.
            this.sizeList = UpsellManager.getInstance().getUpsellProduct().getProducts();

            // The pager is filled from onBannerLoaded, which may run later from a network
            // callback, not in the order of these calls.
            loadBanner();
            // Sets templateInfo to the product whose key equals the item's default text, or to the
            // first product.
            selectSizeByCode(currentType.getDefaultText());
            setupPickers();

            // Underline the "No Thanks" link
            noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            noThanksText.getPaint().setAntiAlias(true);
            noThanksText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link's text doubles as its mode. updateNoThanksText sets either this
                    // string or the remove-from-order string, so any other text means a product is
                    // in the cart and must be removed.
                    if (RegionHelper.getString(R.string.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
                        // Blocks image taps until one of the delayed resets below clears the flag.
                        clickBusy = true;
                        // If there isn't anything selected, then skip upsell (button acts as cancel)
                        if (currentItem != null) {
                            // Something is selected, display the confirmation
                            androidx.appcompat.app.AlertDialog dlg = ((PTUpsellActivity) getActivity()).showCancelDialog();
                            if (dlg != null) {
                                // Both cancel and dismiss reset the flag, so it is cleared
                                // whichever way the dialog closes.
                                dlg.setOnCancelListener(dialog -> onDialogCancelled(dialog));
                                dlg.setOnDismissListener(dialog -> onDialogDismissed(dialog));
                            } else {
                                // showCancelDialog can return null. In that case no dialog event
                                // will come, so the flag is cleared on a timer.
                                new Handler().postDelayed(()->resetClickBusyWithoutDialog(), 200);
                            }
                        } else {
                            ((PTUpsellActivity) getActivity()).onUpsellRefused();
                            new Handler().postDelayed(()->resetClickBusyAfterRefusal(), 200);
                        }
                    } else {
                        // Silently remove selections and update the button accordingly
                        removeFromCart();
                    }
                }

                // Each helper below clears clickBusy 200 ms after its event, through a Handler on
                // the thread that handled the click.
                private void onDialogCancelled(DialogInterface dialog) {
                    new Handler().postDelayed(() -> resetClickBusyOnCancel(), 200);
                }

                private void resetClickBusyOnCancel() {
                    clickBusy = false;
                }

                private void onDialogDismissed(DialogInterface dialog) {
                    new Handler().postDelayed(() -> resetClickBusyOnDismiss(), 200);
                }

                private void resetClickBusyOnDismiss() {
                    clickBusy = false;
                }

                private void resetClickBusyWithoutDialog() {
                    clickBusy = false;
                }

                private void resetClickBusyAfterRefusal() {
                    clickBusy = false;
                }
            });

            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Used for its side effect: it stamps the product and quantity 1 onto
                    // currentItem and locks the controls before checkout. It needs a non-null
                    // currentItem, which updateButtonStates ensures by enabling this button only
                    // then.
                    supportsMultiSelect();
                    // Inform the workflow that they may proceed to checkout
                    PTUpsellActivity wkflw = (PTUpsellActivity) getActivity();
                    wkflw.onCheckoutClicked();
                }
            });

        } while (false);
        return contentView;
    }

    /**
     * Enables every control only when a photo is bound. After a purchase, setControlsEnabled
     * decides instead.
     */
    private void updateButtonStates() {
        if (!purchased) {
            quantityView.setEnabled(currentItem != null);
            quantityTextView.setEnabled(currentItem != null);
            quantityLayout.setEnabled(currentItem != null);
            styleText.setEnabled(currentItem != null);
            styleLayout.setEnabled(currentItem != null);
            purchaseButton.setEnabled(currentItem != null);
        }
    }

    /**
     * Linear search by product key. A null or unmatched code leaves templateInfo unchanged if it
     * is already set, and only a null templateInfo falls back to sizeList.get(0). For example, a
     * caption missing from sizesAndCodes gives a null sku, so the previous product stays selected.
     */
    private void selectSizeByCode(String code) {
        for (UpsellProductRegistry.UpsellProduct p : sizeList) {
            if (TextUtils.equals(p.getKey(), code)) {
                this.templateInfo = p;
                break;
            }
        }

        if (this.templateInfo == null) {
            this.templateInfo = sizeList.get(0);
        }
    }

    private void updatePriceText(String type) {
        // The material type is upper-cased for the lookup, so type must not be null. A missing
        // entity leaves both captions as they were.
        Price.MaterialPriceEntity        entity = Price.getInstance().getEntity(this.templateInfo.getKey(), type.toUpperCase());
        if (entity != null) {
            quantityTextView.setText(entity.getCaption());
            styleText.setText(entity.getShort_caption());
        }
    }

    /**
     * Builds the picker lists from every product and material, removing duplicates while keeping
     * first-seen order. sizesAndCodes maps each size caption to the first product in sizeList that
     * has it, so if products A and B share a caption, choosing it selects A.
     */
    private void setupPickers() {
        ArrayList<String> typesList = (ArrayList<String>) Price.getInstance().getMaterialKeys();

        // Initialize captions; a project without tiles (the offer opened from a link) takes the first material
        String material = TileProjectManager.getInstance().getCurrentProject().getMaterial();
        // A project without a material uses the first material key, so the key list must then be
        // non-empty.
        updatePriceText(material != null ? material : typesList.get(0));

        ArrayList<String> sizes = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();
        final HashMap<String, String> sizesAndCodes = new HashMap<String, String>();
        for (UpsellProductRegistry.UpsellProduct size : this.sizeList) {
            LinkedHashMap<String, Price.MaterialPriceEntity> entityMap = Price.getInstance().getPriceMap(size.getKey());

            for (String t : typesList) {
                Price.MaterialPriceEntity typeEntity = entityMap.get(t);
                if (typeEntity != null) {
                    if (!sizes.contains(typeEntity.getCaption())) {
                        sizes.add(typeEntity.getCaption());
                        sizesAndCodes.put(typeEntity.getCaption(), size.getKey());
                    }
                    if (!types.contains(typeEntity.getShort_caption())) {
                        types.add(typeEntity.getShort_caption());
                    }
                }
            }
        }

        // The lambdas capture the lists built above. Later price changes do not reach the pickers
        // until setupPickers runs again.
        quantityLayout.setOnClickListener(view -> showSizePicker(sizesAndCodes, sizes, view));
        styleLayout.setOnClickListener(view  -> showStylePicker(sizesAndCodes, types, view));
    }

    private void showSizePicker(final HashMap<String, String> sizesAndCodes, ArrayList<String> sizes, View view) {
        final SizeAndCountPickerDialog fm = new SizeAndCountPickerDialog();
        fm.setResultListener((quantity, size) -> onSizeChosen(sizesAndCodes, quantity, size));
        Bundle b = new Bundle();
        // The current size caption is passed in as the preselected value.
        b.putString("size", quantityTextView.getText().toString());
        b.putStringArrayList("size_list", sizes);
        b.putString("type", "size");
        fm.setArguments(b);
        fm.setTitle(RegionHelper.getString(R.string.TXT_SELECT_SIZE_TITLE));
        fm.show(getFragmentManager(), "SizeAndCountPickerDialog");
    }

    private void onSizeChosen(HashMap<String, String> sizesAndCodes, int quantity, String size) {
        // Acts only when the caption changed. The current style caption is kept and re-applied to
        // the new product, and renew=true rebuilds the page because the tile grid may differ.
        if (!TextUtils.equals(size, quantityTextView.getText())) {
            String commonType = styleText.getText().toString();
            String sku = sizesAndCodes.get(size);
            selectSizeByCode(sku);
            updatePriceText(commonType);
            refreshPage(true);
        }
    }

    private void showStylePicker(final HashMap<String, String> sizesAndCodes, ArrayList<String> types, View view) {
        final SizeAndCountPickerDialog fm = new SizeAndCountPickerDialog();
        fm.setResultListener((quantity, type) -> onStyleChosen(sizesAndCodes, quantity, type));
        Bundle args = new Bundle();
        // The current style caption is passed in as the preselected value.
        args.putString("size", styleText.getText().toString());
        args.putStringArrayList("size_list", types);
        args.putString("type", "size");
        fm.setArguments(args);
        fm.setTitle(RegionHelper.getString(R.string.TXT_TITLE_SELECTSTYLE));
        fm.show(getFragmentManager(), "SizeAndCountPickerDialog");
    }

    private void onStyleChosen(HashMap<String, String> sizesAndCodes, int quantity, String caption) {
        // The product is re-resolved from the current size caption and only the captions change.
        // The page is not refreshed, because the grid depends on the product, not the style.
        if (!TextUtils.equals(caption, styleText.getText())) {
            String size = quantityTextView.getText().toString();
            String sku = sizesAndCodes.get(size);
            selectSizeByCode(sku);
            updatePriceText(caption);
        }
    }

    /**
     * Asynchronously loads the banner
     */
    private void loadBanner() {
        // Bind the banner image view
        initBannerTopMargin(UpsellManager.getInstance().getUpsellProduct(), bannerImage);

        // Attempt to load the URL
        String bannerURL = UpsellManager.getInstance().getUpsellProduct().getBanner();
        // With no banner URL, the pager is filled at once and no request is made.
        if (!TextUtils.isEmpty(bannerURL)) {

            // URLs ending in an image extension are loaded as a bitmap. Any other URL is fetched
            // as JSON describing a live banner.
            if (bannerURL.endsWith("jpg") || bannerURL.endsWith("jpeg") || bannerURL.endsWith("png")) {

                BannerLoader.getInstance().loadBannerInto(bannerURL, bannerImage, new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(String imgUri, View view, Bitmap loadedImage){
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null) {
                            // Fills the screen width and keeps the aspect ratio. For example, a
                            // 600x200 image on a 1080-pixel screen becomes 1080x360.
                            layoutParams.width =  LegacyUtils.getScreenWidth(getActivity());
                            layoutParams.height =  LegacyUtils.getScreenWidth(getActivity())*loadedImage.getHeight()/loadedImage.getWidth();
                        }
                        view.setLayoutParams(layoutParams);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);

                        // Reached for a null bitmap too, so the pager is filled even when the
                        // image fails.
                        onBannerLoaded();
                    }
                });
            } else {
                ServerApi.getsInstance().getContentFromUrl2(bannerURL, (Callback) new ServerApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        do {
                            if (TileSetFragment.this.getContext() == null) {
                                break;
                            }

                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            LiveBannerView liveBanner = new LiveBannerView(TileSetFragment.this.getContext());
                            if (jsonObject == null) {
                                break;
                            }

                            JSONObject jsonValue = jsonObject.optJSONObject("value");
                            if (jsonValue == null) {
                                break;
                            }

                            // The static image is hidden only when the JSON carries a "value"
                            // object, so a malformed reply leaves the image view in place.
                            TileSetFragment.this.bannerImage.setVisibility(View.GONE);

                            liveBanner.bindLayout(jsonValue);
                            liveBanner.setLayoutParams(layoutParams);

                            TileSetFragment.this.bannerLayout.addView(liveBanner);
                        } while (false);
                        TileSetFragment.this.onBannerLoaded();

                    }

                    @Override
                    public void onError(JSONObject jsonObject) {
                        // Errors also fill the pager, just without a banner.
                        TileSetFragment.this.onBannerLoaded();
                    }
                });
            }
        } else {
            onBannerLoaded();
        }
    }

    protected void onBannerLoaded() {
        // Clamps a stale index. For example, index 3 with two cart items, or any index with an
        // empty cart, resets to 0.
        if (selectedIndex >= cartItems.size()) {
            // Reset the selected index
            setSelectedIndex(0);
        }

        populatePager();
    }

    private void populatePager() {
        // One preview per cart item, in cart order, so page i shows cartItems.get(i).
        List<String> items = new ArrayList<>();

        List<CartItem> itemsFromCart = cartItems;
        for (int i = 0; i < itemsFromCart.size(); i++) {
            items.add(itemsFromCart.get(i).getPreview());
        }

        viewPager.setAdapter(new UpsellPagerAdapter(items));

        viewPager.setCurrentItem(selectedIndex);
        viewPager.setBackgroundColor(0xFF0000);
        viewPager.setBackgroundResource(R.drawable.empty);
   }

    @Override
    protected List<CartItem> getCartItems() {
        // Re-reads the cart on every call and caches the result in cartItems for onBannerLoaded
        // and populatePager.
        this.cartItems = Cart.getInstance().getItems();
        return this.cartItems;
    }

    /**
     * Adds the selected size to the cart
     * @return true
     */
    @Override
    public boolean supportsMultiSelect() {
        // Style is stored upper-cased to match the material keys that updatePriceText looks up.
        currentItem.setSizeProject(this.templateInfo.getKey(), styleText.getText().toString().toUpperCase());
        currentItem.putProductWithMeta(this.templateInfo.getKey(), 1, currentItem.getEditMeta(UpsellManager.getInstance().getUpsellProduct().getType().getLabel()));

        purchased = true;
        setControlsEnabled();
        updateNoThanksText();
        // Registering here lets UpsellManager call onRefresh while the product is in the cart.
        // removeFromCart clears the registration again.
        UpsellManager.getInstance().setUpsellListener(this);

        return true;
    }

    /**
     * Removes all selected sizes, and marks the "No Thanks" button as such
     */
    public void removeFromCart() {
        // currentItem must be non-null here. Only the current product's key is removed, so
        // quantities of other products in sizeList stay.
        CartItem workingCopy = currentItem;
        if (this.templateInfo != null) {
            workingCopy.removeSize(this.templateInfo.getKey());
        }
        purchased = false;

        setControlsEnabled();
        updateNoThanksText();
        // Unregisters so onRefresh no longer schedules a removal.
        UpsellManager.getInstance().setUpsellListener((UpsellManager.UpsellListener)null);
    }

    /**
     * Updates the "No Thanks" text based on whether something is in the cart or not
     */
    public void updateNoThanksText() {
        // Count how many upsell products are in the cart
        CartItem workingCopy = currentItem;
        // Sums the counts of every product in this offer. For example, 1 of one size plus 0 of
        // another gives 1, which shows the remove text. A null currentItem counts as 0.
        int items = 0;
        if (workingCopy != null) {
            for (UpsellProductRegistry.UpsellProduct prod : this.sizeList) {
                items += workingCopy.getProductCount(prod.getKey());
            }
        }

        if (items > 0) {
            noThanksText.setText(RegionHelper.getString(R.string.TITLE_UPSELL_REMOVEFROMYOURORDER));
            noThanksText.setVisibility(View.VISIBLE);
            // true tells the listener a product is in the order, false tells it nothing is.
            listener.onBannerChanged(true);
        } else {
            noThanksText.setText(RegionHelper.getString(R.string.TXT_NO_THANKS));
            noThanksText.setVisibility(View.VISIBLE);
            listener.onBannerChanged(false);
        }
    }

    public void setControlsEnabled() {
        // Sets each control to the opposite of purchased. This differs from updateButtonStates,
        // which also requires a bound photo.
        CartItem workingCopy = currentItem;
        if (!purchased) {
            purchaseButton.setEnabled(true);

            quantityView.setEnabled(true);
            quantityTextView.setEnabled(true);
            quantityLayout.setEnabled(true);

            styleText.setEnabled(true);
            styleLayout.setEnabled(true);
            try {
                // selectSizeLayouts is filled in layoutUpsellItem. Before that, the exception is
                // caught and printed, and the other controls are still set.
                selectSizeLayouts[0].setEnabled(true);
                selectSizeLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            purchaseButton.setEnabled(false);

            quantityView.setEnabled(false);
            quantityTextView.setEnabled(false);
            quantityLayout.setEnabled(false);

            styleText.setEnabled(false);
            styleLayout.setEnabled(false);
            try {
                selectSizeLayouts[0].setEnabled(false);
                selectSizeLayouts[0].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void layoutUpsellItem(ViewGroup container, UpsellTemplate template, int edgeMargin, int borderWidth, int index) {
        if (container == null)
            return;
        // Builds its own template from the selected product and upsell type. The frame size used
        // for fitting comes from it.
        UpsellTemplate myTemplate = UpsellTemplate.createUpsellTemplate(this.templateInfo.getKey(),
                UpsellManager.getInstance().getUpsellProduct().getType());

        ViewGroup selectSizeBox = (ViewGroup) container.findViewById(R.id.select_size_box);
        final ProgressBar pbLoading = (ProgressBar) container.findViewById(R.id.loading);
        FrameLayout frame = (FrameLayout)selectSizeBox.findViewById(R.id.temp_bg_frame);

        // Determine box size
        int parentWidth = container.getMeasuredWidth();
        // Inner box size. For example, a 1080-pixel parent with edgeMargin 20 and borderWidth 4
        // gives 1080 - 40 - 8 = 1032.
        int width = parentWidth - (edgeMargin * 2) - (borderWidth * 2);
        // Height is also capped at 40% of the screen height, so on a 2000-pixel screen the box is
        // at most 800 tall.
        int height = (int) Math.min(container.getMeasuredHeight() - (edgeMargin * 2) - (borderWidth * 2), LegacyUtils.getScreenHeight(getActivity()) * 0.4f);

        float imageWidth = myTemplate.frameWidth;
        float imageHeight = myTemplate.frameHeight;

        // Fit the image within the bounding box
        float scale = DeviceUtils.getScaleForFitCenter(width, height, (int)imageWidth, (int)imageHeight);
        float scaledWidth = imageWidth * scale;
        float scaledHeight = imageHeight * scale;

        // Clean up the bg_frame
        int childCount = frame.getChildCount();
        // Only the first CustomPhotoView found is removed, then the loop stops.
        for (int i=0; i<childCount; i++) {
            View child = frame.getChildAt(i);
            if (child.getClass().equals(CustomPhotoView.class)) {
                frame.removeView(child);
                break;
            }
        }

        FrameLayout.LayoutParams boxParams = (FrameLayout.LayoutParams) selectSizeBox.getLayoutParams();

        // The border is added back on both sides, so the outer box is the scaled frame plus
        // 2*borderWidth.
        boxParams.width = (int) (scaledWidth + borderWidth * 2);
        boxParams.height = (int) (scaledHeight + borderWidth * 2);
        selectSizeBox.setLayoutParams(boxParams);
        // The box stays hidden, with the spinner showing, until the template image arrives.
        selectSizeBox.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);

        if (selectSizeLayouts == null) {
            // When created here the array has one slot, so only index 0 fits.
            selectSizeLayouts = new LinearLayout[1];
        }

        final ImageView bg = (ImageView) container.findViewById(R.id.select_size_tshirt_bg);

        final String imageURL = myTemplate.imageUri;
        BannerLoader.getInstance().loadBannerInto(imageURL, bg, new BannerLoader.BannerListener() {
            @Override
            public void onLoadingCompleted(String imgUri, View view, Bitmap loadedImage){
                Matrix matrix = new Matrix();
                if(loadedImage !=null) {
                    // Stretches the template to fill the box on each axis separately. For example,
                    // a 500x500 image in a 640x660 box is scaled 1.28 by 1.32. A null bitmap keeps
                    // the identity matrix, and the box stays hidden with the spinner showing.
                    matrix.postScale(boxParams.width * 1.0f / loadedImage.getWidth(), boxParams.height * 1.0f / loadedImage.getHeight());
                    selectSizeBox.setVisibility(View.VISIBLE);
                    pbLoading.setVisibility(View.GONE);
                }
                bg.setImageMatrix(matrix);
            }
        });
        bg.setScaleType(ImageView.ScaleType.MATRIX);
        frame.setVisibility(View.GONE);

        ImageTouchView addImageView = (ImageTouchView) container.findViewById(R.id.select_size_tshirt_add_image);
        addImageView.setVisibility(View.VISIBLE);

        //Check if currentItem exists; an empty cart (the offer opened from a link) waits for a picked photo
        if (this.currentItem == null && !Cart.getInstance().getItems().isEmpty()) {
            UpsellManager.getInstance().setSelectedCartItem(this.createCartItem());

            this.currentItem = UpsellManager.getInstance().getSelectedCartItem();
            this.currentItem.setEditMeta(UpsellManager.getInstance().getUpsellProduct().getType().getLabel(), this.currentItem.getExifMeta(Price.getInstance().getCurrentTileType()));
            updateButtonStates();
        }
        // The add-image view's parent shares boxParams with the box, so both have the same size.
        selectSizeLayouts[index] = (LinearLayout) addImageView.getParent();
        selectSizeLayouts[index].setVisibility(View.VISIBLE);
        selectSizeLayouts[index].setLayoutParams(boxParams);
        // Starts disabled. setControlsEnabled turns it back on while nothing is purchased.
        selectSizeLayouts[index].setEnabled(false);
        selectSizeLayouts[index].findViewById(R.id.select_size_tshirt_add_image).setEnabled(false);
        // Only the first page hides the add-image hint and loads the tiled photo.
        if (index == 0) {
            LinearLayout layout = (LinearLayout) addImageView.getParent();
            layout.setBackgroundColor(Color.TRANSPARENT);
            layout.findViewById(R.id.txt_add_image).setVisibility(View.INVISIBLE);
            ((TextView) layout.findViewById(R.id.txt_add_image)).setText("");
            loadCurrentItemImage(container, addImageView, (ProgressBar) container.findViewById(R.id.loading2), boxParams, false);
        }
    }

    /**
     * Copies the first cart item's photo details into a Photo and adds a new item flagged as
     * upsell-only. Remote sources also get the remote id, tag and photo id copied and an upload
     * started. Local photos do not.
     */
    private CartItem createCartItem() {
        CartItem currentItem = Cart.getInstance().getItems().get(0);
        Photo newPhoto = new Photo();
        newPhoto.id = currentItem.photoId;
        newPhoto.from = currentItem.source;
        newPhoto.width = currentItem.imageWidth;
        newPhoto.height = currentItem.imageHeight;
        newPhoto.tag_orientation = currentItem.clientOrientation;
        newPhoto.timestamp = currentItem.photoCreateTime;
        newPhoto.lastmodified = currentItem.addedTime;
        newPhoto.size = currentItem.fileSize;
        newPhoto.checkSum = currentItem.md5;

        CartItem item = null;
        if (newPhoto.from == Source.Local) {
            item = Cart.getInstance().addPhotoItemByTime(currentItem.uri, null, currentItem.preview, newPhoto, false);
            item.setJustForUpsell(true);
            UpsellManager.getInstance().setSelectedCartItem(item);
        } else {
            if (newPhoto.from == Source.JallaTor) {
                item = Cart.getInstance().addJallaTorPhotoItemByTime(currentItem.uri, null, currentItem.preview, newPhoto, false);
            } else if (newPhoto.from == Source.Dropbox) {
                item = Cart.getInstance().addPhotoItemByTime(currentItem.uri, null, currentItem.preview, newPhoto, false);
            } else {
                // Only sources other than local, the app's own source and Dropbox pass the
                // fallback URI.
                item = Cart.getInstance().addPhotoItemByTime(currentItem.uri, currentItem.uriFallBack, currentItem.preview, newPhoto, false);
            }
            item.setRemoteId(currentItem.getRemoteId());
            item.setTag(newPhoto.name);
            item.setPhotoId(newPhoto.id, true);
            item.setJustForUpsell(true);

            String cartId = item.getItemId();
            // The upload is keyed by the new item's cart id, not by the original item.
            UploadManager.sharedController().startUpload(cartId);
            UpsellManager.getInstance().setSelectedCartItem(item);
        }
        // The edit meta comes from the original item's EXIF data for the current tile type.
        item.setEditMeta(UpsellManager.getInstance().getUpsellProduct().getType().getLabel(), currentItem.getExifMeta(Price.getInstance().getCurrentTileType()));
        return item;
    }

    /**
     * Crops the photo as the saved edit meta describes, then cuts it into a grid with spacing.x
     * tiles per row, filling photoViews in row-major order. Bounds and insets are given in a
     * template space of totalWidth by totalHeight and are scaled to the box by boxParams.width /
     * totalWidth.
     */
    private void splitBitmapIntoTiles(Bitmap bitmap, ViewGroup.LayoutParams boxParams, Point spacing, int totalWidth, int totalHeight, RectF[] bound, int[][] insets) {

        //Crop image
        PhotoEditHelper helper = this.currentItem.createEditHelper("", new SizeF(Float.parseFloat(this.templateInfo.getWidth()), Float.parseFloat(this.templateInfo.getHeight())),
                new SizeF(LegacyUtils.getScreenWidth(getActivity()), LegacyUtils.getScreenWidth(getActivity())),
                new PhotoEditHelper.ImageSize(bitmap.getWidth(), bitmap.getHeight()), false);
        helper.setFromCartItem(this.currentItem);

        // Saved edits for this upsell type are re-applied. Without them, the default crop comes
        // from face detection and corner alignment.
        if (this.currentItem.getEditMeta(UpsellManager.getInstance().getUpsellProduct().getType().getLabel()) != null) {
            helper.applyRelativeMeta(this.currentItem.getEditMeta(UpsellManager.getInstance().getUpsellProduct().getType().getLabel()));
        } else {
            helper.resetMeta();
            helper.applyFaceDetection();
            helper.alignToCorner();
        }

        PhotoEditHelper.ImageMeta meta = helper.getMeta();
        PointF offset = helper.getRotatedOffset(meta.rotate);
        Matrix matrix = new Matrix(helper.buildMatrix(meta));

        // The crop is a square of screen width divided by zoom.
        int width = (int) (LegacyUtils.getScreenWidth(getActivity())/ meta.zoom);
        int height = (int) (LegacyUtils.getScreenWidth(getActivity())/ meta.zoom);
        int left = (int)Math.abs(offset.x/ meta.zoom);
        int top = (int)Math.abs(offset.y/ meta.zoom);

        if (meta.flipped) { // Flip X-Axis
            // Mirrors the crop origin. For example, with bitmap width 1000, width 540 and left
            // 100, the new left is 1000 - 540 - 100 = 360.
            left = bitmap.getWidth() - width - left;
        }

        if (meta.flippedV) { // Flip Y-Axis
            top = bitmap.getHeight() - height - top;
        }

        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF cropRect = new RectF(src);
        // Clamps the crop to the bitmap. If the result is empty or createBitmap throws, the whole
        // uncropped bitmap is used.
        cropRect.intersect(left, top, left + width, top + height);

        Bitmap croppedImage = bitmap;
        try {
            if (!cropRect.isEmpty()) {
                croppedImage = Bitmap.createBitmap(bitmap, (int) cropRect.left, (int) cropRect.top,
                        (int) cropRect.width(), (int) cropRect.height(), matrix, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts at -1 so the first tile raises it to 0. With spacing.x = 3, tiles 0-2 are in row
        // 0 and tiles 3-5 in row 1.
        int row = -1;
        for (int i = 0; i < bound.length; i++) {
            //Crop image for tile
            int widthOfTile = (int) (croppedImage.getWidth() * 1.0f / spacing.x);
            int heightOfTile = (int) (croppedImage.getHeight() * 1.0f / spacing.y);
            int leftOfTile = (int) Math.abs(croppedImage.getWidth() * 1.0f/ spacing.x * (i % spacing.x));
            if (i % spacing.x == 0) {
                row++;
            }
            int topOfTile = (int) Math.abs(croppedImage.getHeight() * 1.0f/ spacing.y * row);


            src = new Rect(0, 0, croppedImage.getWidth(), croppedImage.getHeight());
            Rect tileRect = new Rect(src);
            tileRect.intersect(leftOfTile, topOfTile, leftOfTile + widthOfTile, topOfTile + heightOfTile);

            Bitmap tile = null;
            try {
                // An empty tile rectangle leaves tile null, so that view shows no image.
                if (!tileRect.isEmpty()) {
                    tile = Bitmap.createBitmap(croppedImage, tileRect.left, tileRect.top, tileRect.width(), tileRect.height());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            CustomPhotoView photo = photoViews.get(i);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) photo.getLayoutParams();
            // For example, a 640-pixel box over a template 1000 units wide gives 0.64, so a
            // 500-unit bound becomes 320 pixels.
            float zoom = boxParams.width * 1.0f/totalWidth;
            params.width = (int) (bound[i].width() * zoom);
            params.height = (int) (bound[i].height() * zoom);
            params.leftMargin = (int) (bound[i].left * zoom);
            params.topMargin = (int) (bound[i].top * zoom);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            float[] insetsRight = new float[insets[i].length];
            for (int j = 0; j < insets[i].length; j++) {
                insetsRight[j] = insets[i][j] * zoom;
            }

            photo.setScaleType(ImageView.ScaleType.FIT_XY);
            photo.setImageBitmap(tile);
            // The source rectangle is the view's own size, so the inset margins are applied in box
            // pixels.
            photo.setSrcRect(new RectF(0, 0, params.width, params.height));
            photo.setCustomPhotoViewMode(CustomPhotoView.ViewMode.FRAME_MODE);
            photo.setDstMargins(insetsRight);

            // The filter is applied after the tile is set, by replacing the drawable with a
            // filtered copy.
            if (meta.filterEffect == PhotoEditHelper.ImageMeta.filterGray) {
                photo.setImageDrawable(PhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable) (photo.getDrawable())));
            } else if (meta.filterEffect == PhotoEditHelper.ImageMeta.filterSepia) {
                photo.setImageDrawable(PhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable) (photo.getDrawable())));
            }
        }
    }

    @Override
    protected void loadCurrentItemImage(final ViewGroup container, final ImageTouchView bgView, final ProgressBar pbLoading, final ViewGroup.LayoutParams boxParams, boolean isRenew) {
        // Clears the page and sets the click handler before the null check, so an empty page still
        // opens the picker when tapped.
        container.findViewById(R.id.tshirt_layout).setVisibility(View.GONE);
        container.findViewById(R.id.select_size_tshirt_bg).setBackgroundResource(R.color.transparent);

        currentItem = UpsellManager.getInstance().getSelectedCartItem();
        FrameLayout photoLayout = (FrameLayout) container.findViewById(R.id.photo_container_layout);
        photoLayout.setBackgroundResource(R.color.colorWhite);
        photoLayout.removeAllViews();
        photoLayout.setOnClickListener(view -> handleImageClick(container, bgView, boxParams, view));
        if (currentItem == null) {
            return;
        }

        photoLayout.removeAllViews();

        photoViews.clear();
        // One view is created per grid cell. For example, a 3x3 product gives 9 views at 0x0 until
        // splitBitmapIntoTiles sizes them.
        final int totalTiles = this.templateInfo.getRow() * this.templateInfo.getColumn();
        for (int i = 0; i < totalTiles; i++) {
            CustomPhotoView photoView = new CustomPhotoView(getActivity());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
            photoLayout.addView(photoView, params);
            photoViews.add(photoView);
        }

        // A tag equal to the item id is treated as already loaded, and only re-enables the view.
        if (bgView.getTag() != null && bgView.getTag().equals(currentItem.getItemId())) {
            bgView.setEnabled(true);
        } else {
            imageLoader.loadBitmap(this.currentItem.getPreview(), targetSize, displayOptions, new ImageLoadingListener2() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (bgView.getTag() != null && bgView.getTag().equals(currentItem.getItemId())) {
                        bgView.setEnabled(true);
                    } else {
                        bgView.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                    bgView.setVisibility(View.GONE);
                    // A failed load leaves the spinner visible and the tiles empty.
                    pbLoading.setVisibility(View.VISIBLE);
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The item can be cleared while loading, in which case nothing is drawn.
                    if (currentItem == null) {
                        return;
                    }
                    container.findViewById(R.id.select_size_tshirt_bg).setVisibility(View.VISIBLE);
                    container.findViewById(R.id.select_size_add_photo_bg).setVisibility(View.GONE);
                    pbLoading.setVisibility(View.GONE);

                    // Template dimensions and tile layouts for the 2x2 and 3x3 sets
                    switch (totalTiles) {
                        case 4:
                            splitBitmapIntoTiles(loadedImage, boxParams, new Point(TileSetFragment.this.templateInfo.getRow(), TileSetFragment.this.templateInfo.getColumn()), 1028, 1048, UpsellTemplate.tileSet4Bounds, UpsellTemplate.tileSet4Insets);
                            break;
                        case 9:
                            splitBitmapIntoTiles(loadedImage, boxParams, new Point(TileSetFragment.this.templateInfo.getRow(), TileSetFragment.this.templateInfo.getColumn()), 1028, 1100, UpsellTemplate.tileSet9Bounds, UpsellTemplate.tileSet9Insets);
                            break;
                    }

                }
            });
        }
    }

    private void handleImageClick(ViewGroup container, ImageTouchView bgView, ViewGroup.LayoutParams boxParams, View view) {
        // Ignores taps while a No Thanks action is pending. The flag is cleared again before
        // returning, because both launches return at once.
        if (clickBusy)
            return;
        clickBusy = true;

        if (currentItem == null) {
            launchPhotoPicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE,
                    container, bgView, boxParams);
        } else {
            // Open Editor to edit the image
            Intent intent = new Intent(getActivity(), PCUEditorActivity.class);
            intent.putExtra("select_sku_key", this.templateInfo.getKey());
            // The editor's result comes back to onActivityResult with request code 1001.
            startActivityForResult(intent, 1001);
        }
        clickBusy = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                // A saved edit redraws the current page without renewing it. Cancelled edits
                // change nothing.
                refreshPage(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void bindImageTouchView(ImageTouchView v, final PhotoEditHelper helper, final ViewGroup container, final ViewGroup.LayoutParams boxParams) {
        v.setScaleType(ImageView.ScaleType.MATRIX);
        v.setEnabled(true);
        v.setInitialMaskHelper_AlwaysApplyFilter(helper);
        // Same choice as handleImageClick: no photo opens the picker, otherwise the editor. This
        // path is not guarded by clickBusy.
        v.setOnClickListener(view -> openEditor(container, v, boxParams, view));
    }

    private void openEditor(ViewGroup container, ImageTouchView v, ViewGroup.LayoutParams boxParams, View view) {
        if (currentItem == null) {
            launchPhotoPicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE,
                    container, v, boxParams);
        } else {
            // Open Editor to edit the image
            Intent intent = new Intent(getActivity(), PCUEditorActivity.class);
            intent.putExtra("select_sku_key", this.templateInfo.getKey());
            startActivityForResult(intent, 1001);
        }
    }

    public void refreshPage(boolean isRenew) {
        // Pages are tagged with their index, so this finds the selected page. A page not yet
        // created makes this a no-op.
        ViewGroup container = (ViewGroup) viewPager.findViewWithTag("select_size_image_container"+selectedIndex);
        if (container == null)
            return;
        // The size is chosen from the photo's shape: near-square gives 1*1, landscape gives 2*1
        // and anything else gives 1*2. With no photo the size is null.
        layoutUpsellItem(container, UpsellTemplate.createUpsellTemplate(null, currentItem != null ? (currentItem.isAlmostSquare() ?  SizeCatalog.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105) : (currentItem.isLandscape() ? SizeCatalog.createSizeDescription("2*1", 2, 2, 1, 2.0f, 1.0f, 105) : SizeCatalog.createSizeDescription("1*2", 2, 1, 2, 1.0f, 2.0f, 105))) : null, UpsellManager.getInstance().getUpsellProduct().getType()), edgeMargin, borderWidth, viewPager.getCurrentItem());
    }


    @Override
    public void onTemplateImageLoaded(UpsellProductRegistry.UpsellProduct templateInfo, Bitmap bitmap, ViewGroup container, ViewGroup.LayoutParams boxParams, ImageTouchView bgView, boolean isSameSize) {
        if (!isSameSize) {
            // The size is built from the product's width and height strings. For example, "20" and
            // "30" give area 600, width 20 and height 30.
            SizeCatalog.SizeDescription size = SizeCatalog.createSizeDescription("20x30", (int) (Float.valueOf(templateInfo.getWidth()) * Float.valueOf(templateInfo.getHeight())), Math.round(Float.valueOf(templateInfo.getWidth())), Math.round(Float.valueOf(templateInfo.getHeight())), Float.valueOf(templateInfo.getWidth()), Float.valueOf(templateInfo.getHeight()), 105);
            PhotoEditHelper helper = currentItem.createEditHelperWithSize(size.name, size.width, size.height, new SizeF(boxParams.width, boxParams.height), new PhotoEditHelper.ImageSize(bitmap.getWidth(), bitmap.getHeight()), false);
            if (currentItem != null) {
                PhotoEditHelper.ImageMeta editedMeta = currentItem.getEditMeta(UpsellManager.getInstance().getUpsellProduct().getType().getLabel());
                if (editedMeta != null) {
                    // Saved edits for this upsell type are re-applied to the helper, which is
                    // sized to the box.
                    helper.applyRelativeMeta(editedMeta);
                }
            }
            bindImageTouchView(bgView, helper, container, boxParams);
        } else {
            // When the template has the same size, the page is rebuilt instead of rebinding the
            // view.
            refreshPage(true);
        }
    }

    @Override
    public void onRefresh() {
        // Only flags the removal. onResume performs it, so the cart is not changed while the
        // fragment is in the background.
        this.pendingRefresh = true;
    }
}
