/*
 * Runs the pop socket design page of the upsell flow. onCreateView wires the count picker, the
 * add-to-cart button and the toggle link, then loadBanner shows an image or JSON live banner and
 * posts buildDesignView, which builds the design from the container's measured size.
 * buildDesignView takes the current designKey's layers, image slots and keys from the design store
 * and view factory and puts one PCUView in the container; its callbacks record photo edits on the
 * matching PopSocketItem. Add to cart runs hasSelectedPhotos, which folds the selected cart item,
 * count and photos into a PopSocketItem and pushes every item to the cart, then waits on a loading
 * dialog. The PopSocketManager ready flag is shared by all these paths and picks strings, banner
 * suffix, note visibility, sku and leave message.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.page;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.PopSocketViewFactory;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.design.PopSocketDesign;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.design.PopSocketDesignStore;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.design.PopSocketLayout;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketItem;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketPhoto;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;
import com.zalrolix.views.LoadingDialog;
import com.zalrolix.views.SizeAndCountPickerDialog;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PopSocketFragment extends MDBaseDesignFragment implements MyDealsUpsellManager.UpsellCallback, LoadingDialog.LoadingDialogListener {
    private static final String TAG = "PopSocketFragment";

    /**
     * Set to true in hasSelectedPhotos once an item is stored; from then on updateButtonStates
     * leaves the controls' enabled state as it was.
     */
    private boolean saved = false;
    /**
     * Set by markNeedsRefresh and used once in onResume, so the cart removal runs when the page
     * comes back rather than at request time.
     */
    private boolean needsRefresh = false;

    /**
     * Key passed to getOrCreateItem, the design store and every view factory call; taken from the
     * store's default when the fragment instance is created.
     */
    private String designKey = PopSocketDesignStore.getInstance().getDefaultDesignKey();
    /**
     * Products of the current upsell; index 0 is the fallback size template, so the list must hold
     * at least one entry when the view is created.
     */
    private List<UpsellProductFactory.ProductConfig> products;
    /**
     * Md5 of the cart item the user is designing for; hasSelectedPhotos uses it to find the
     * existing PopSocketItem whose first cart item has the same md5.
     */
    private String selectedItemKey = "";

    private Button addToCartButton;
    /**
     * countText's tag holds the chosen count; the picker and hasSelectedPhotos read it back by
     * parsing its toString, so it must always be set to an integer.
     */
    private TextView countText, sizeText, toggleLinkText, noteText;
    private ImageView bannerImage;
    private LinearLayout countContainer;
    private RelativeLayout designContainer;
    protected RelativeLayout bannerContainer;
    /**
     * A new dialog is made on each add-to-cart tap; onLoadingResult dismisses the latest one.
     */
    private LoadingDialog loadingDialog;
    /**
     * Replaced on every buildDesignView call, so it always points at the view currently in
     * designContainer.
     */
    private PCUView pcuView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Drops the inherited bitmap cache reference and asks the VM to collect, after the base class
     * has released its own resources.
     */
    @Override
    protected void releaseResources() {
        super.releaseResources();
        bitmapCache = null;
        System.gc();
    }

    /**
     * Button states are refreshed on every return to the page; updateButtonStates does nothing if
     * onCreateView returned early, because countText is then still null.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateButtonStates(pcuView);

        // A cart removal asked for through markNeedsRefresh runs here, once, and the flag is
        // cleared so later resumes skip it.
        if (needsRefresh) {
            removePopSocketsFromCart();
            needsRefresh = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root takes its layout params from whatever the
        // fragment manager attaches it to.
        rootView = inflater.inflate(R.layout.fragment_md_design_popsocket, null);
        rootView.setBackgroundColor(Color.WHITE);

        // Wrong params
        if (!isProductAllowed()) {
            // The activity is finished but the bare root view is still returned; no listeners are
            // set and the fields stay null, which the null check in updateButtonStates relies on.
            if (getActivity() != null) {
                getActivity().finish();
            }
            return rootView;
        }

        designContainer = rootView.findViewById(R.id.design_container);

        countContainer = rootView.findViewById(R.id.count_container);
        bannerContainer = rootView.findViewById(R.id.banner_container);
        viewPager = rootView.findViewById(R.id.view_pager);
        countText = rootView.findViewById(R.id.count_text_view);
        sizeText = rootView.findViewById(R.id.size_text_view);
        addToCartButton = rootView.findViewById(R.id.add_to_cart_button);
        toggleLinkText = rootView.findViewById(R.id.toggle_link_text_view);
        bannerImage = rootView.findViewById(R.id.banner_image_view);
        noteText = rootView.findViewById(R.id.note_text_view);
        // Called after the views are found because loadBanner reads bannerImage, bannerContainer
        // and designContainer; it posts the design build instead of running it now, so
        // sizeTemplate being set below is in time.
        loadBanner();

        products = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts();
        // Falls back to the first product; a product whose SKU equals a non-empty split order id
        // replaces it, and if several match the last one wins. Example: SKUs A, B, C with split id
        // B gives B.
        sizeTemplate = products.get(0);
        String splitOrderId = MyDealsUpsellManager.getInstance().getSplitOrderId();
        for (UpsellProductFactory.ProductConfig product : products) {
            if (splitOrderId != null && !splitOrderId.isEmpty() && splitOrderId.equals(product.getSku())) {
                sizeTemplate = product;
            }
        }


        // The picker opens with the count from the tag and, on a result, writes text and tag
        // together; counts above one use the plural string, and the "other" variants are used once
        // the manager is ready. Example: 3 gives the plural string formatted with 3.
        countContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SizeAndCountPickerDialog scPicker = new SizeAndCountPickerDialog();
                scPicker.setResultListener(new SizeAndCountPickerDialog.ResultListener() {
                    @Override
                    public void onResult(int count, String size) {
                        if (PopSocketManager.getInstance().isReady()) {
                            countText.setText(String.format(AppContext.getApplication().getString(count > 1 ? R.string.text_pop_socket_other_count : R.string.text_pop_socket_other_count_one), count));
                        } else {
                            countText.setText(String.format(AppContext.getApplication().getString(count > 1 ? R.string.text_pop_socket_count : R.string.text_pop_socket_count_one), count));
                        }
                        countText.setTag(count);
                    }
                });

                Bundle args = new Bundle();
                args.putInt("count", Integer.parseInt(countText.getTag().toString()));
                args.putString("type", "count");
                scPicker.setArguments(args);

                scPicker.setTitle(AppContext.getApplication().getString(R.string.text_pop_socket_count_title));
                scPicker.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });
        // Starts at one with the singular string and tag 1, so the first picker open and the first
        // add-to-cart both find a parseable count.
        if (PopSocketManager.getInstance().isReady()) {
            countText.setText(String.format(AppContext.getApplication().getString(R.string.text_pop_socket_other_count_one), 1));
        } else {
            countText.setText(String.format(AppContext.getApplication().getString(R.string.text_pop_socket_count_one), 1));
        }
        countText.setTag(1);

        // setFlags replaces every paint flag, which is why antialiasing is switched back on right
        // after setting the underline.
        toggleLinkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        toggleLinkText.getPaint().setAntiAlias(true);
        toggleLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link's current text decides the action. When it reads "add to cart" it goes
                // through requestLeave, otherwise pop socket items are removed from the
                // cart.
                if (AppContext.getApplication().getString(R.string.text_button_add_to_cart).equals(toggleLinkText.getText().toString())) {
                    requestLeave();
                } else {
                    removePopSocketsFromCart();
                }
            }
        });

        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Called to commit the design. The loading dialog cannot be cancelled and is
                // closed in onLoadingResult.
                hasSelectedPhotos();
                // The fragment is the dialog's listener, so its result arrives in onLoadingResult;
                // it is shown after hasSelectedPhotos has already pushed the items to the cart.
                loadingDialog = new LoadingDialog(getActivity(), PopSocketFragment.this);
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        });

        // Starts downloading the chosen size template's background ahead of use.
        BannerLoader.getInstance().downloadImage(sizeTemplate.getBackground());

        // With no add-another product id the note keeps its space but is hidden; otherwise it
        // shows only before the manager is ready and is removed from layout afterwards.
        if (TextUtils.isEmpty(sizeTemplate.getAddAnotherProductId())) {
            noteText.setVisibility(View.INVISIBLE);
        } else {
            noteText.setVisibility(PopSocketManager.getInstance().isReady() ? View.GONE : View.VISIBLE);
        }

        return rootView;
    }

    @Override
    protected void onBecomeVisible() {
        // Records a design view event under a fixed label each time the fragment becomes visible.
        McMenuTracker.trackMcMenuDesignSizeView("mc_popsocket");
    }


    /**
     * All four controls follow one rule: enabled only when a cart item is selected.
     */
    private void updateButtonStates(View addedView) {
        if (!saved && countText != null) {
            countText.setEnabled(selectedCartItem != null);
            sizeText.setEnabled(selectedCartItem != null);
            countContainer.setEnabled(selectedCartItem != null);
            addToCartButton.setEnabled(selectedCartItem != null);
        }
    }

    /**
     * Image URLs get a suffix inserted before the device marker or extension; other non-empty URLs
     * are fetched as live banner JSON; an empty URL only builds the design. Every path ends in
     * buildDesignView.
     */
    private void loadBanner() {
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getCurrentUpsell(), bannerImage);
        final String bannerFile = MyDealsUpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        if (!TextUtils.isEmpty(bannerFile)) {
            if (bannerFile.endsWith("jpg") || bannerFile.endsWith("jpeg") || bannerFile.endsWith("png")) {
                String toCheckUrl = bannerFile;
                String ext = "";
                // "_free" only when the cart holds no items of this upsell's product type; a ready
                // manager overrides it with "_add_another". Example: "x_ipad.png" on a 3x4 pad
                // with an empty cart becomes "x_free_ipad.png".
                String freeTag = MDCart.getInstance().getItemsForType(MyDealsUpsellManager.getInstance().getCurrentUpsell().getProductType()).size() == 0 ? "_free" : "";
                freeTag = PopSocketManager.getInstance().isReady() ? "_add_another" : freeTag;

                switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
                    case PAD_3x4:
                        ext = "_ipad";
                        toCheckUrl = toCheckUrl.replace(ext, freeTag + ext);
                        break;
                    case PHONE_1x2:
                        ext = "_aspect_ratio_2";
                        toCheckUrl = toCheckUrl.replace(ext, freeTag + ext);
                        break;
                    default:
                        // For other devices the suffix goes before the extension, e.g. "x.png"
                        // becomes "x_free.png"; String.replace changes every occurrence of the
                        // extension, not only the last.
                        if (toCheckUrl.endsWith("png")) {
                            ext = ".png";
                        } else if (toCheckUrl.endsWith("jpg")) {
                            ext = ".jpg";
                        } else if (toCheckUrl.endsWith("jpeg")) {
                            ext = ".jpeg";
                        }
                        toCheckUrl = toCheckUrl.replace(ext, freeTag + ext);
                        break;
                }

                // On load the image is stretched to screen width keeping its ratio, e.g. screen
                // 1080 and a 600x300 bitmap give height 540; with no bitmap the existing params
                // are kept.
                BannerLoader.getInstance().loadBannerInto(toCheckUrl, bannerImage, new BannerLoader.BannerListener() {
                    @Override
                    public void onLoadingCompleted(String success, View view, Bitmap loadedImage) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null) {
                            params.width = DeviceUtils.getScreenWidth(getActivity());
                            params.height = DeviceUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(params);
                        ImageView imageView = (ImageView)view;
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        scheduleLayout();
                    }

                    // Posting to the main handler and then to designContainer delays the build
                    // until the container has been laid out, since buildDesignView returns without
                    // doing anything while width or height is zero.
                    private void scheduleLayout() {
                        Handler mainHandler = new Handler();
                        mainHandler.post(() -> {
                            designContainer.post(() -> {
                                layoutNow();
                            });
                        });
                    }

                    private void layoutNow() {
                        buildDesignView(designContainer.getWidth(), designContainer.getHeight());
                    }
                });
            } else {
                // Fetches the live banner JSON and shows it.
                RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(bannerFile), new ApiCallback() {
                    @Override
                    public void onSuccess(Object model) {
                        // The response is cast to JSONObject before use; the design is scheduled
                        // whether or not a banner was added.
                        showBanner((JSONObject) model);
                        scheduleLayout();
                    }

                    public void showBanner(JSONObject response) {
                        // Returns with no change if the fragment is detached, there is no response
                        // or it has no "value" object; only then does the live banner replace the
                        // hidden image view.
                        if (getContext() == null)
                            return;

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        LiveBannerView liveBannerView = new LiveBannerView(getContext());

                        if (response == null) {
                            return;
                        }

                        JSONObject result = response.optJSONObject("value");
                        if (response == null || result == null) {
                            return;
                        }

                        bannerImage.setVisibility(View.GONE);
                        liveBannerView.bindLayout(result);
                        liveBannerView.setLayoutParams(params);
                        bannerContainer.addView(liveBannerView);
                    }

                    private void scheduleLayout() {
                        Handler mainHandler = new Handler();
                        mainHandler.post(() -> {
                            designContainer.post(() -> {
                                layoutNow();
                            });
                        });
                    }

                    private void layoutNow() {
                        buildDesignView(designContainer.getWidth(), designContainer.getHeight());
                    }

                    private void retryLayout() {
                        designContainer.post(() -> {
                            retryLayoutNow();
                        });
                    }

                    private void retryLayoutNow() {
                        buildDesignView(designContainer.getWidth(), designContainer.getHeight());
                    }

                    @Override
                    public void onFailure(String error) {
                        // A failed banner request still builds the design, so the page works
                        // without a banner.
                        Handler mainHandler = new Handler();
                        mainHandler.post(() -> {
                            retryLayout();
                        });
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }
        } else {
            // No banner URL at all: the design is built through the same two-step post.
            Handler mainHandler = new Handler();
            mainHandler.post(() -> postLayoutDesign());
        }
    }

    private void postLayoutDesign() {
        designContainer.post(() -> layoutDesign());
    }

    private void layoutDesign() {
        buildDesignView(designContainer.getWidth(), designContainer.getHeight());
    }

    private void buildDesignView(int containerWidth, int containerHeight) {
        // Nothing is built until the container has real size; the layout callbacks above may call
        // this more than once.
        if ((containerWidth <= 0) || (containerHeight <= 0)) return;

        // Remove all design views
        designContainer.removeAllViews();

        PopSocketItem popSocketItem = PopSocketManager.getInstance().getOrCreateItem(designKey);
        PopSocketDesign design = PopSocketDesignStore.getInstance().getDesign(designKey);
        // With no design for the key the container stays empty and pcuView keeps its previous
        // value.
        if (design == null) {
            return;
        }
        design.loadLayers();
        design.loadAssets();

        // The layout is always looked up under the "portrait" template id, whatever the device.
        String templateId = "portrait";
        PopSocketLayout layout = PopSocketDesignStore.getInstance().getLayout(templateId);

        String designTemplateId = layout.templateId;
        UpsellTemplate upsellTemplate = new UpsellTemplate();
        // Layout width and height are cast to int, dropping any fraction; the eight margins are
        // all zero.
        upsellTemplate.width = (int) layout.width;
        upsellTemplate.height = (int) layout.height;
        upsellTemplate.rects = new RectF(layout.left, layout.top, layout.right, layout.bottom);
        upsellTemplate.margins = new int[8];
        Arrays.fill(upsellTemplate.margins, 0);

        HashMap<String, PCUView.ImageSlot> imageSlots = PopSocketViewFactory.getInstance().buildImageSlots(designKey, designTemplateId, containerWidth, containerHeight, upsellTemplate);
        ArrayList<String> photoKeys = PopSocketViewFactory.getInstance().getPhotoKeys(designKey);
        ArrayList<String> textKeys = PopSocketViewFactory.getInstance().getTextKeys(designKey);

        PCUView.ViewState viewState = new PCUView.ViewState(true, true, true, false);
        // Construct view and register listener
        pcuView = PopSocketViewFactory.getInstance().createView(getActivity(), designKey, imageSlots, photoKeys, textKeys, viewState, new PCUView.PCUViewListener() {

            @Override
            public void onLayoutStart(PCUView view) {
                // Each layout pass makes the view editable and touchable again.
                view.setEditable(true);
                view.setEnabled(true);
                view.setTouchEnabled(true);

            }

            @Override
            public void onLoadFailed(PCUView view) {
            }

            @Override
            public void onLayoutFinished(PCUView view) {
                // Enabled states are refreshed after each layout completes.
                updateButtonStates(view);
            }

            @Override
            public void onPhotoClick(PCUView view, String photoKey) {
                //set template id, photo key for MD photo selection
                PopSocketManager.getInstance().setCurrentTemplateId(designKey);
                if (selectedCartItem != null) {
                    selectedItemKey = selectedCartItem.getMd5();
                }

                launchTemplatePicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, designContainer, pcuView, designKey, photoKey, new PCUPhotoView.ImageLoadListener() {
                    @Override
                    public void onLoadStarted(PCUPhotoView photo) {
                    }

                    @Override
                    public void onLoadComplete(PCUPhotoView photo) {
                    }

                    @Override
                    public void onLoadFailed(PCUPhotoView photo) {
                    }
                });
            }

            @Override
            public void onPhotoEdited(PCUView view, String key, MDPhotoEditHelper photoEditInfo) {
                // popSocketItem is the instance captured when this view was built; edits for a key
                // it has no photo for are ignored.
                PopSocketPhoto popSocketPhoto = popSocketItem.findPhoto(key);
                if (popSocketPhoto != null) {
                    // Saves the new modifications of the photo
                    popSocketPhoto.setImageMeta(photoEditInfo.getImageMeta());
                }
            }

            @Override
            public void onImageClick(PCUView view, String imageKey) {
            }
        });
        designContainer.addView(pcuView);
    }

    private void applyDialogButtonColors(AlertDialog dialog, DialogInterface dialogInterface) {
        // Called from the show listener because AlertDialog only creates its buttons when it is
        // shown; before that getButton returns null.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.design_back_text_color));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.design_back_text_color));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.design_back_text_color));
    }

    @Override
    public boolean hasSelectedPhotos() {
        // Returns false only when no cart item is selected; otherwise it returns true, even for a
        // count of zero, after pushing items to the cart.
        if (selectedCartItem == null) {
            return false;
        } else {
            // Obtain the current active design
            UpsellProductFactory.ProductConfig productConfig = sizeTemplate;
            // Grab counter value
            int count = Integer.parseInt(countText.getTag().toString());
            if (count > 0) {
                //  Check what the selected md5 is from the last displayed design
                if (TextUtils.isEmpty(selectedItemKey)) {
                    selectedItemKey = selectedCartItem.getMd5();
                }
                // Default active Item
                PopSocketItem selectItem = new PopSocketItem(designKey);
                for (PopSocketItem item : PopSocketManager.getInstance().getItems()) {
                    if (TextUtils.equals(selectedItemKey, item.getCartItems().get(0).getMd5())) {
                        selectItem = item;
                    }
                }
                String sku = productConfig.getSku();
                // Once ready the add-another product id replaces the SKU. Example: tag 2 and ready
                // gives that id with quantity 2 on both the cart item and the PopSocketItem.
                if (PopSocketManager.getInstance().isReady()) {
                    sku = productConfig.getAddAnotherProductId();
                }
                selectedCartItem.setCountAndMeta(sku, count, selectItem.getFirstPhoto() == null ? null : selectItem.getFirstPhoto().getImageMeta());

                selectItem.setSkuCode(sku);
                selectItem.setSkuAndQuantity(sku, count);
                // The item keeps only the selected cart item, and its photos are replaced by those
                // of the item for designKey, so it matches what was designed on screen.
                selectItem.getCartItems().clear();
                selectItem.addCartItem(selectedCartItem);
                selectedItemKey = selectedCartItem.getMd5();
                PopSocketItem designModel = PopSocketManager.getInstance().getOrCreateItem(designKey);
                if (designModel != null) {
                    selectItem.getPhotos().clear();
                    selectItem.getPhotos().addAll(designModel.getPhotos());
                }
                PopSocketManager.getInstance().addItem(selectItem);
                // Marking saved freezes the button states; onDesignCleared runs after the item is
                // stored in the manager, onDesignUpdated after the cart push.
                saved = true;
                onDesignCleared();
            }

            // Put every designed item into the cart
            for (PopSocketItem item : PopSocketManager.getInstance().getItems()) {
                item.addItemsToCart();
            }
            onDesignUpdated();
            // The fragment registers itself as a selected upsell whenever a cart item was
            // selected, whether or not a count was stored.
            MyDealsUpsellManager.getInstance().addSelectedUpsell(this);
        }
        return true;
    }

    public void onDesignUpdated() {
        // Concrete subclasses can override this
    }

    public void onDesignCleared() {
        // Concrete subclasses can override this
    }

    @Override
    protected List<MDCart.MDCartItem> getCartItems() {
        // Refreshes the inherited cartItems with every cart item, not only pop sockets, and
        // returns it.
        cartItems = MDCart.getInstance().getItems();
        return cartItems;
    }

    @Override
    public void onStateChanged(boolean enabled) {
    }

    @Override
    public void onLoadingResult(boolean hasAddToCart) {
        // The dialog is dismissed before the detached check so it never stays open.
        loadingDialog.dismiss();
        if (getActivity() == null) return;
        // Adding another resets the upsell, sets the ready flag and recreates the activity, so the
        // rebuilt page uses the add-another strings, banner suffix and SKU; otherwise the flow
        // moves on.
        if (hasAddToCart) {
            MyDealsUpsellManager.getInstance().resetCurrentUpsell();
            PopSocketManager.getInstance().setReady(true);
            getActivity().recreate();
        } else {
            ((MDUpsellActivity) this.getActivity()).goToNextStep();
        }
    }

    /**
     * Message depends on the ready flag. Yes clears this type's upsell selections, clears ready,
     * skips the upsell and resets the manager; No only closes; the neutral button pushes every
     * item to the cart and goes to the next step.
     */
    public void showLeaveConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.text_confirm);
        builder.setMessage(PopSocketManager.getInstance().isReady() ? R.string.text_pop_socket_ready_remove_product_warning : R.string.text_pop_socket_no_product_customize);
        builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                MDCart.getInstance().clearUpsellSelections(MyDealsUpsellManager.getInstance().getCurrentUpsell().getProductType());
                PopSocketManager.getInstance().setReady(false);
                ((MDUpsellActivity) getActivity()).skipUpsell();
                PopSocketManager.getInstance().reset();
            }
        });
        builder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setNeutralButton(R.string.text_pop_socket_incomplete_add_to_cart_tip_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                for (PopSocketItem item : PopSocketManager.getInstance().getItems()) {
                    item.addItemsToCart();
                }
                ((MDUpsellActivity) getActivity()).goToNextStep();
            }
        });

        AlertDialog dialog = builder.create();
        // Colors are applied in the show listener because the buttons exist only once the dialog
        // is shown.
        dialog.setOnShowListener(dialogInterface -> applyDialogButtonColors(dialog, dialogInterface));
        dialog.show();
    }

    public void requestLeave() {
        // A null list skips and resets; an empty list shows the incomplete-design tip if a cart
        // item is selected, else skips and resets; any stored item leads to the confirm dialog.
        ArrayList<PopSocketItem> items = PopSocketManager.getInstance().getItems();
        if (items == null) {
            ((MDUpsellActivity) getActivity()).skipUpsell();
            PopSocketManager.getInstance().reset();
            return;
        }
        if (items.size() == 0) {
            if (selectedCartItem != null) {
                ((MDUpsellActivity) getActivity()).showDesignIncompleteTip();
            } else {
                ((MDUpsellActivity) getActivity()).skipUpsell();
                PopSocketManager.getInstance().reset();
            }
        } else {
            showLeaveConfirmDialog();
        }
    }


    @Override
    public void markNeedsRefresh() {
        // Only flags the removal; onResume performs it the next time the page is shown.
        needsRefresh = true;
    }

    @Override
    public void layoutSizeTemplate(ViewGroup view, UpsellTemplate template, int imageId, int size, int quantity) {
    }

    @Override
    public void applyUpsellBitmap(UpsellProductFactory.ProductConfig template, Bitmap bitmap, ViewGroup parentView, ViewGroup.LayoutParams params, ImageTouchView imageView, boolean isFromClick) {
    }

    /**
     * Only the cart changes: every POPSOCKET item is removed, while the manager's items and ready
     * flag stay as they are.
     */
    public void removePopSocketsFromCart() {
        // Remove all pop socket items
        MDCart.getInstance().removeItemsOfType(ProductType.POPSOCKET);
    }

}
