/*
 * Shows the T-shirt upsell page, where a user picks a style square, a size and a count, places a
 * photo on a shirt template, and adds the result to the current cart item or skips the offer.
 * onCreateView reads the upsell's products from MyDealsUpsellManager, chooses the first product,
 * loads the banner and posts setupItemSquare. Banner loading ends in showPage, which fills the
 * photo pager; layoutSizeTemplate then sizes the shirt image and the photo frame for each page.
 * hasSelectedPhotos and applySelection add and undo the cart entry, and both go through
 * setControlsEnabled and updateCartButtons. The shared state is the chosen product, the checked
 * square, selectedSize, the count text and controlsLocked.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.alnoro.wrenda.commonlibrary.tools.color.ColorUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.BannerLoader.BannerListener;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.DefaultPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.SizeEntry;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.ProductConfig;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.UpsellCallback;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.mc.McManager;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;
import com.zalrolix.views.MessageDialog;
import com.zalrolix.views.SizeAndCountPickerDialog;
import com.zalrolix.views.SizeAndCountPickerDialog.ResultListener;
import com.zalrolix.views.pcuview.ItemSquare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class TShirtFragment extends MDBaseDesignFragment implements MyDealsUpsellManager.UpsellCallback
{
    private static final String TAG = TShirtFragment.class.getSimpleName();
    private TextView actionText;
    private TextView sizeText;
    private TextView countText;
    /**
     * Every product of the current upsell, in the manager's order. Matches on getButton() and SKU
     * lookups all walk this list.
     */
    private List<ProductConfig> items;
    /**
     * Products grouped under keys of the form name, '+' characters, order index. buildSquareItems
     * and selectItemByName split each key on '+' into those two tokens.
     */
    private HashMap<String, ArrayList<ProductConfig>> groupedItems;
    /**
     * The product the page opens with. It is chosen once in selectItemByName and is not changed by
     * later square or size picks.
     */
    private ProductConfig selectedItem;
    private ItemSquare itemSquare;
    /**
     * True once a shirt is in the cart, either after adding one or when the page opens from My
     * Deals with T-shirt items already in the cart. While it is true, setControlsEnabled disables
     * the inputs and refreshControlsEnabled leaves them alone.
     */
    private boolean controlsLocked = false;
    /**
     * Set by markNeedsRefresh and used up in onResume, so the undo in applySelection runs at most
     * once for each request.
     */
    private boolean needsRefresh = false;

    private boolean isFromDeepLink()
    {
        // Deep-link mode changes the toolbar, the first selection, the visibility of the count
        // control and action text, and the per-square prices.
        return MyDealsUpsellManager.getInstance().getGroup() == DeeplinkUtils.PCU_FROM_DEEPLINK;
    }

    /**
     * Starts empty, so the key name plus "|" built before a size is known matches no product
     * button, and the lookups fall back to sizeTemplate.
     */
    private String selectedSize = "";

    private Space countSpacer;
    private Space cartSpacer;
    private TextView infoText;
    /**
     * Size names shown by the size picker. showSelectedItem also uses them to confirm the size
     * part of a product button.
     */
    private ArrayList<String> sizeList;

    private Button addButton;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
    }

    @Override public void onResume()
    {
        super.onResume();
        // countText is still null when onCreateView returned early because the product was not
        // allowed. Nothing on the page exists yet, so resuming must not touch it.
        if (countText == null) return;
        refreshControlsEnabled();
        // A pending refresh is handled here rather than when it is requested. applySelection reads
        // views and the cart, so it has to run while the page is visible.
        if (needsRefresh) {
            applySelection();
            needsRefresh = false;
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Runs before inflation because it only styles the activity toolbar, which already exists.
        setupToolbar();
        rootView = inflater.inflate(AppResources.LayoutIds.fragment_tshirt, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        ((MDActivity) getActivity()).setTextViewTextRes(AppResources.Ids.toolbarTitle, AppResources.StringIds.tshirt_title);

        // When the product is not allowed, the activity is closed and the bare root view is
        // returned. Every later step is skipped, which is why onResume checks countText for null.
        if (!isProductAllowed()) { if (getActivity() != null) getActivity().finish(); return rootView; }

        items = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts();
        groupedItems = MyDealsUpsellManager.getInstance().getCurrentUpsell().getGroupedProducts();
        sizeList = MyDealsUpsellManager.getInstance().getCurrentUpsell().getGroupNames();

        imageView = rootView.findViewById(AppResources.Ids.banner_image);
        initBannerTopMargin(MyDealsUpsellManager.getInstance().getCurrentUpsell(), imageView);
        viewPager = rootView.findViewById(AppResources.Ids.view_pager);

        sizeText = rootView.findViewById(AppResources.Ids.size_text);
        countText = rootView.findViewById(AppResources.Ids.count_text);
        actionText = rootView.findViewById(AppResources.Ids.action_text);
        infoText = rootView.findViewById(AppResources.Ids.size_info_text);
        addButton = rootView.findViewById(AppResources.Ids.add_button);
        itemSquare = rootView.findViewById(AppResources.Ids.item_square);
        countSpacer = rootView.findViewById(AppResources.Ids.count_space);
        cartSpacer = rootView.findViewById(AppResources.Ids.cart_space);

        // This local name shadows the selectedItem field. It holds a SKU string, starting as the
        // split order id, and the field is only set through selectItemByName.
        String selectedItem = MyDealsUpsellManager.getInstance().getSplitOrderId();
        // Opened from My Deals with T-shirts already in the cart: the first T-shirt cart item
        // becomes the current one. Its first T-shirt key replaces the split order id, and its
        // stored count is shown.
        if (fromMyDeals && MDCart.getInstance().getItemsForType(ProductType.TSHIRT) != null &&
                MDCart.getInstance().getItemsForType(ProductType.TSHIRT).size() > 0) {
            MyDealsUpsellManager.getInstance().setCurrentCartItem(MDCart.getInstance().getItemsForType(ProductType.TSHIRT).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
            selectedItem = selectedCartItem.getKeysForType(ProductType.TSHIRT).get(0);
            countText.setText(selectedCartItem.getUpsellCount(selectedItem) + "");
        }
        selectItemByName(selectedItem);
        // this.selectedItem is the field, not the local string above. If no product was found
        // here, sizeTemplate starts out null.
        sizeTemplate = this.selectedItem; // the shirt the page lays out until a style square is picked
        loadBanner();

        rootView.findViewById(AppResources.Ids.size_info_layout).setVisibility(View.VISIBLE);

        infoText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        infoText.getPaint().setAntiAlias(true);
        infoText.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                MessageDialog dialog = new MessageDialog(getActivity(), false) {
                    @Override protected String getMessage()
                    {
                        TShirtFragment.this.getString(AppResources.StringIds.size_info);
                        return TShirtFragment.this.getString(AppResources.StringIds.size_info);
                    }
                };
                dialog.setCancelable(true);
                dialog.show();
            }
        });

        setupPickers();

        actionText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        actionText.getPaint().setAntiAlias(true);
        actionText.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { skipOrUndo(); }
        });

        // action button
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Its boolean result is ignored. The activity is told an item was added even when
                // the count is zero and nothing was stored.
                hasSelectedPhotos();
                if (getActivity() instanceof UpsellCallback) ((UpsellCallback) getActivity()).onItemAddedToCart();
            }
        });

        // Same cart condition as above: items already in the cart lock the controls straight away,
        // and the action text becomes the remove text.
        if (fromMyDeals && MDCart.getInstance().getItemsForType(ProductType.TSHIRT) != null &&
                MDCart.getInstance().getItemsForType(ProductType.TSHIRT).size() > 0) {
            controlsLocked = true;
            setControlsEnabled();
            updateCartButtons();
        }

        // This is posted so it runs after onCreateView returns. showSelectedItem at its end then
        // checks the initial square.
        rootView.post(this::setupItemSquare);
        updateHeaderVisibility();
        return rootView;
    }

    protected void selectItemByName(String name)
    {
        // For a deep link the name is matched against SKUs ignoring case, for example "ts-white-m"
        // matches a SKU "TS-WHITE-M". Otherwise the first product flagged as default wins and the
        // name is not used at all.
        if (isFromDeepLink()) {
            for (ProductConfig item : items) {
                if (name.equalsIgnoreCase(item.getSku())) {
                    selectedItem = item;
                    break;
                }
            }
        }
        else for (ProductConfig item : items) {
            if (item.isDefault()) {
                selectedItem = item;
                break;
            }
        }

        // Fallback when neither rule picked a product: take the first product of the group whose
        // order index token is "0". If several keys carry "0", the last one iterated wins, because
        // the loop does not break.
        if (selectedItem == null){
            Iterator iter = groupedItems.keySet().iterator();
            for (int i = 0; i < groupedItems.keySet().size(); i++) {
                String size = iter.next().toString();
                // StringTokenizer treats "++" as a set of delimiter characters, so a key such as
                // "White+0" or "White++0" yields "White" and then "0".
                StringTokenizer st = new StringTokenizer(size, "++");
                st.nextToken();
                String countStr = st.nextToken();
                if (countStr != null && countStr.equals("0")) selectedItem = groupedItems.get(size).get(0);
            }
        }
    }

    protected void showSelectedItem()
    {
        if (selectedItem != null) {
            // Checks the first square whose name is a prefix of the product button. A button
            // "White|M" checks the "White" square. buildSquareItems rebuilds the whole list on
            // each pass and call.
            for (int i = 0; i < buildSquareItems().size(); i++) {
                SizeEntry item = buildSquareItems().get(i);
                if (selectedItem.getButton().startsWith(item.getName())) {
                    itemSquare.setChecked(i);
                    break;
                }
            }
        }
        else itemSquare.setChecked(0);


        // The size is the part of the button after '|'. For "White|M", with "M" in sizeList, the
        // label reads "Size: M". A button without '|', or a null product, throws here. That is
        // caught and printed, and selectedSize stays as it was.
        for (String size : sizeList) {
            try {
                if (selectedItem.getButton().split("\\|")[1].equals(size)) {
                    selectedSize = size;
                    sizeText.setText(getSizeLabel() + selectedSize);
                    break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void skipOrUndo()
    {
        // The action text doubles as a state flag. While it reads the skip text, a tap leaves the
        // page, going on with or without the current cart item. Any other text, which is the
        // remove text, undoes the added shirt.
        if (getString(AppResources.StringIds.skip).equals(actionText.getText().toString())) {
            if (selectedCartItem != null) { if (getActivity() instanceof UpsellCallback) ((UpsellCallback) getActivity()).continueWithCartItem(); }
            else { if (getActivity() instanceof UpsellCallback) ((UpsellCallback) getActivity()).continueWithoutCartItem(); }
        } else { applySelection(); }
    }

    protected void setupToolbar()
    {
        MDBaseUpsellActivity activity = (MDBaseUpsellActivity) getActivity();
        // Only deep-link entries restyle the toolbar. They hide its extra button and send the home
        // button through skipOrUndo, so going back also skips or undoes.
        if (isFromDeepLink()) if (activity.getToolbar() != null) {
            activity.getToolbar().setVisibility(View.VISIBLE);
            activity.getToolbar().setElevation(0);
            styleActivity(activity, "#dddddd");

            Button button = activity.getToolbar().findViewById(AppResources.Ids.toolbar_button);
            if (button != null) button.setVisibility(View.GONE);

            button = activity.getToolbar().findViewById(android.R.id.home);
            if (button != null) button.setOnClickListener(this::onHomeClicked);
        }
    }

    private void onHomeClicked(View v)
    {
        skipOrUndo();
    }

    protected void loadBanner()
    {
        String url = getBannerUrl();
        // The pager is filled only after the banner step settles. That happens at once for an
        // empty URL, on image load completion, or on JSON success or failure. onFinish adds
        // nothing.
        if (!TextUtils.isEmpty(url)) {
            // URLs ending in jpg, jpeg or png load as a plain image. Any other URL is fetched as
            // JSON describing a live banner.
            if (url.endsWith("jpg") || url.endsWith("jpeg") || url.endsWith("png"))
                BannerLoader.getInstance().loadBannerInto(MyDealsUpsellManager.getInstance().getCurrentUpsell().getBannerUrl(), imageView, new BannerListener() {
                    @Override public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage)
                    {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null) {
                            layoutParams.width = DeviceUtils.getScreenWidth(TShirtFragment.this.getActivity());
                            // Keeps the image's aspect ratio at full screen width using integer
                            // arithmetic. For example, a 1200x400 bitmap on a 1080 px wide screen
                            // gets a height of 1080 * 400 / 1200 = 360.
                            layoutParams.height = DeviceUtils.getScreenWidth(TShirtFragment.this.getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(layoutParams);
                        ((ImageView) view).setScaleType(ScaleType.FIT_XY);
                        showPage();
                    }
                });
            else RetrofitManager.request(RetrofitManager.getService(ApiStores.class).getJSONFromUrl(url), new ApiCallback() {
                @Override public void onSuccess(Object t)
                {
                    handleBannerJson((JSONObject) t);
                    showPage();
                }
                @Override public void onFailure(String msg) { showPage(); }
                @Override public void onFinish() { }

                public void handleBannerJson(JSONObject jsonObject)
                {
                    // The request can finish after the fragment is detached. The live banner view
                    // needs a context, so nothing is added when there is none.
                    if (getContext() != null) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        LiveBannerView view = new LiveBannerView(getContext());
                        if (jsonObject != null) {
                            JSONObject value = jsonObject.optJSONObject("value");
                            // Only a JSON object with a "value" object replaces the static banner
                            // image. Anything else leaves the image view as it was.
                            if (jsonObject != null && value != null) {
                                imageView.setVisibility(View.GONE);
                                view.bindLayout(value);
                                view.setLayoutParams(params);
                                ((RelativeLayout) rootView.findViewById(AppResources.Ids.banner_container)).addView(view);
                            }
                        }
                    }
                }
            });
        } else { showPage(); }
    }

    protected void setupPickers()
    {
        sizeText.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v)
            {
                SizeAndCountPickerDialog dialog = new SizeAndCountPickerDialog();
                dialog.setResultListener(new ResultListener() {
                    // Only the size is taken from this dialog. The count argument it also returns
                    // is ignored here.
                    @Override public void onResult(int count, String item)
                    {
                        selectedSize = item;
                        sizeText.setText(getSizeLabel() + selectedSize);
                    }
                });

                Bundle bundle = new Bundle();
                bundle.putStringArrayList("size_list", sizeList);
                bundle.putString("size", selectedSize);
                bundle.putString("type", "size");
                bundle.putString("info_btn", getString(AppResources.StringIds.size_info));
                dialog.setArguments(bundle);
                dialog.setTitle(getString(AppResources.StringIds.select_size));
                dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        countText.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v)
            {
                SizeAndCountPickerDialog dialog = new SizeAndCountPickerDialog();
                dialog.setResultListener(new ResultListener() {
                    @Override public void onResult(int count, String item)
                    {
                        countText.setText(count + "");
                    }
                });

                Bundle bundle = new Bundle();
                bundle.putStringArrayList("size_list", sizeList);
                // The current count text must parse as an integer. It comes from the count dialog
                // or the cart, so a non-numeric text would throw when the dialog opens.
                bundle.putInt("count", Integer.parseInt(countText.getText().toString()));
                bundle.putString("type", "count");
                dialog.setArguments(bundle);
                dialog.setTitle(getString(AppResources.StringIds.select_quantity));
                dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        // Deep-link entries cannot change the quantity, so the count control and its spacer are
        // removed from the layout.
        if (isFromDeepLink()) {
            countText.setVisibility(View.GONE);
            countSpacer.setVisibility(View.GONE);
        }
    }

    private void refreshControlsEnabled()
    {
        if (!controlsLocked) {
            // Without a cart item there is nothing to add the shirt to, so the count and add
            // controls stay off until one exists.
            countText.setEnabled(selectedCartItem != null);
            addButton.setEnabled(selectedCartItem != null);
        }
    }

    protected void showPage()
    {
        // Brings the page index back to the first page when the cart has shrunk, or is empty, so
        // the pager never opens past its last preview.
        if (currentIndex >= cartItems.size()) setCurrentIndex(0);
        populatePager();
    }

    private void populatePager()
    {
        List images = new ArrayList<>();
        // cartItems is the field that getCartItems refreshes from MDCart. The pager shows one
        // preview per cart item, in cart order.
        List<MDCartItem> items = cartItems;
        for (int i = 0; i < items.size(); i++)
            images.add(items.get(i).getPreview());

        MDBaseUpsellFragment.PhotoPagerAdapter adapter = new MDBaseUpsellFragment.PhotoPagerAdapter(images);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex);
        viewPager.setBackgroundColor(0xff0000);
        viewPager.setBackgroundResource(AppResources.DrawableIds.pager_background);
    }

    @Override protected List<MDCartItem> getCartItems()
    {
        cartItems = MDCart.getInstance().getItems();
        return cartItems;
    }

    void setupItemSquare()
    {
        itemSquare.setData(buildSquareItems());
        itemSquare.setSelectChangedListener(new ItemSquare.SelectChangedListener() {
            @Override
            public void onItemSelected(SizeEntry item)
            {
                // Picking a square switches the template product and re-lays out the current page
                // with that shirt's image. The size and count are not changed.
                sizeTemplate = (ProductConfig) item.getConfig();
                refreshItemImage(true);
            }
        });

        // Outside deep links the squares show no prices, so the row is kept 40 dp tall and its
        // subtitles are removed.
        if (!isFromDeepLink()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemSquare.getLayoutParams();
            params.height = StatusBarUtils.dp2px(40);
            itemSquare.setLayoutParams(params);
            itemSquare.clearSubtitles();
        }
        // Runs last because the squares must hold their data before one can be checked.
        showSelectedItem();
    }

    void updateHeaderVisibility()
    {
        if (isFromDeepLink()) {
            actionText.setVisibility(View.GONE);
            cartSpacer.setVisibility(View.VISIBLE);
        }
    }

    private String getBannerUrl()
    {
        return MyDealsUpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
    }

    List<SizeEntry> buildSquareItems()
    {
        List<SizeEntry> items = new ArrayList<>();

        // The list is filled with placeholders first so that set() below can place each square at
        // its order index in any iteration order. For keys "Black+1" and "White+0", White ends up
        // first.
        for (int i = 0; i < groupedItems.size(); i++) items.add(new SizeEntry());
        Iterator iter = groupedItems.keySet().iterator();

        for (int i = 0; i < groupedItems.keySet().size(); i++) {
            String size = iter.next().toString();
            StringTokenizer st = new StringTokenizer(size, "++");
            String name = st.nextToken();
            String countStr = st.nextToken();
            // An index of "-1" falls back to the square's iteration position. Two keys mapped to
            // the same index would overwrite each other, leaving a placeholder elsewhere.
            int count = countStr != null && !countStr.equals("-1") ? Integer.parseInt(countStr) : i;

            SizeEntry item = new SizeEntry();
            item.setName(name);
            item.setConfig(groupedItems.get(size).get(0));
            items.set(count, item);
        }

        if (isFromDeepLink()) {
            // Deep-link prices come from the campaign JSON under keys like "white_tshirt_price"
            // for a square named " White ". optInt gives 0 when a key is missing, and a JSON parse
            // error leaves all prices unset.
            McActivityModel mcActivityModel = McManager.getInstance().getModel((String) null);
            try {
                JSONObject jsonObject = new JSONObject(mcActivityModel.getJsonString());
                for (SizeEntry item : items) {
                    item.setPrice(jsonObject.optInt(item.getName().trim().toLowerCase() + "_tshirt_price"));
                }
            } catch (JSONException e) { e.printStackTrace(); }
        }
        return items;
    }

    @Override public boolean hasSelectedPhotos()
    {
        MDCartItem cartItem = selectedCartItem;
        // Rebuilds the button key from the checked square and size, for example "White|M". A
        // product with that exact button is used. Otherwise the template product chosen from the
        // square is kept.
        String key = itemSquare.getCheckedItem().getName() + "|" + selectedSize;
        ProductConfig item = sizeTemplate;

        for (ProductConfig comparison : items)
            if (key.equals(comparison.getButton())) { item = comparison; break; }

        int count = Integer.parseInt(countText.getText().toString());
        // A count of zero stores nothing and keeps the controls unlocked, but the buttons are
        // still refreshed and the page is still registered as the selected upsell.
        if (count > 0) {
            // The photo edit state comes from the touch view on the first page layout, so page 0
            // must have been laid out before adding.
            cartItem.setCountAndEdit(item.getSku(), count, (MDPhotoEditHelper) ((ImageTouchView) pageLayouts[0].findViewById(AppResources.Ids.touch_image)).getMaskHelper());
            controlsLocked = true;
            setControlsEnabled();
        }
        updateCartButtons();

        MyDealsUpsellManager.getInstance().addSelectedUpsell(this);
        return true;
    }

    public void applySelection()
    {
        // Undo can run before any cart item was bound, for example from onResume, so the manager's
        // current cart item is adopted first.
        if (selectedCartItem == null) selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
        MDCartItem cartItem = selectedCartItem;
        String key = itemSquare.getCheckedItem().getName() + "|" + selectedSize;
        ProductConfig item = sizeTemplate;

        for (ProductConfig comparison : items)
            if (key.equals(comparison.getButton())) { item = comparison; break; }
        // Removes the photo entry for the SKU that matches the current square and size, which is
        // the same key rule as in hasSelectedPhotos. The controls then unlock, and the selected
        // upsell is cleared.
        if (item != null) cartItem.removeItemPhoto(item.getSku());

        controlsLocked = false;
        setControlsEnabled();
        updateCartButtons();
        MyDealsUpsellManager.getInstance().addSelectedUpsell((MyDealsUpsellManager.UpsellCallback) null);
    }

    public void updateCartButtons()
    {
        MDCartItem cartItem = selectedCartItem;
        int count = 0;

        // Sums the counts over every T-shirt SKU of this upsell, so a shirt added under any style
        // or size counts as in the cart.
        for (ProductConfig item : items)
            count += cartItem.getUpsellCount(item.getSku());

        if (count > 0) {
            actionText.setText(com.zalrolix.mydeaslib.R.string.upsell_remove);
            actionText.setVisibility(View.VISIBLE);
            cartSpacer.setVisibility(View.GONE);
            // The listener learns whether any shirt is in the cart. This page's own
            // onSizeStateChanged does nothing.
            listener.onSizeStateChanged(true);
        } else {
            // With nothing in the cart the action text becomes skip. With a count above zero its
            // text is the remove text, so skipOrUndo treats a tap as undo.
            actionText.setText(AppResources.StringIds.skip);
            actionText.setVisibility(View.VISIBLE);
            cartSpacer.setVisibility(View.GONE);
            listener.onSizeStateChanged(false);
        }

        // Deep-link pages never show the skip or remove text, whatever the count is.
        if (isFromDeepLink()) {
            actionText.setVisibility(View.GONE);
            cartSpacer.setVisibility(View.VISIBLE);
        }
    }

    public void setControlsEnabled()
    {
        MDCartItem cartItem = selectedCartItem;
        if (!controlsLocked) {
            addButton.setEnabled(true);

            sizeText.setEnabled(true);
            countText.setEnabled(true);
            // The first page layout exists only after layoutSizeTemplate has run. Before that the
            // failure is caught and printed, and the other controls are still switched.
            try { pageLayouts[0].setEnabled(true); } catch (Exception e) { e.printStackTrace(); }
            itemSquare.setEnable(true);
        } else {
            addButton.setEnabled(false);

            sizeText.setEnabled(false);
            countText.setEnabled(false);
            try { pageLayouts[0].setEnabled(false); } catch (Exception e) { e.printStackTrace(); }
            itemSquare.setEnable(false);
        }
    }

    @Override public void layoutSizeTemplate(final ViewGroup container, UpsellTemplate sizeTemplate, int photoPadding, int borderWidth, final int page)
    {
        // The parameter sizeTemplate holds the measured template from the pager page.
        // this.sizeTemplate is the product whose depth value is the image key loaded below.
        if (container == null) return;

        final ViewGroup imageHolder = container.findViewById(AppResources.Ids.image_holder);
        final ProgressBar spinner = container.findViewById(AppResources.Ids.progress_bar);
        final FrameLayout imageLayout = imageHolder.findViewById(AppResources.Ids.image_layout);

        int containerWidth = container.getMeasuredWidth();
        int containerHeight = container.getMeasuredHeight();

        // The room for the template is the container minus padding and border on both sides. With
        // padding 10 and border 5, each dimension loses 30 px before the scale is worked out.
        int widthPadding = photoPadding * 2 + borderWidth * 2;
        int heightPadding = photoPadding * 2 + borderWidth * 2;

        float scale = DeviceUtils.getScaleForFitCenter(containerWidth - widthPadding, containerHeight - heightPadding,
                sizeTemplate.width, sizeTemplate.height);

        float outputWidth = sizeTemplate.width * scale;
        float outputHeight = sizeTemplate.height * scale;

        FrameLayout.LayoutParams holderParams;

        // remove a previous photo view, then set the size of the container
        for (int i = 0; i < imageLayout.getChildCount(); i++) {
            View view = imageLayout.getChildAt(i);
            if (view.getClass().equals(CustomPhotoView.class)) {
                imageLayout.removeView(view);
                break;
            }
        }

        holderParams = (FrameLayout.LayoutParams) imageHolder.getLayoutParams();
        // The holder adds the border back around the scaled template. With a scale of 2 on a
        // 500x400 template and a border of 5, it becomes 1010x810.
        holderParams.width = (int) (outputWidth + 2 * borderWidth);
        holderParams.height = (int) (outputHeight + 2 * borderWidth);
        imageHolder.setLayoutParams(holderParams);

        final ImageView templateImage = container.findViewById(AppResources.Ids.template_image);

        // The holder stays hidden with the spinner showing until a template bitmap is available,
        // either from the cache or from the loader.
        imageHolder.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);

        // The array starts with a single slot and grows to hold the page being laid out.
        if (pageLayouts == null) pageLayouts = new LinearLayout[1];
        // Arrays.copyOf keeps the layouts already stored and pads with nulls up to this page.
        if (page >= pageLayouts.length) pageLayouts = Arrays.copyOf(pageLayouts, page + 1);

        // The tag records which image this view is waiting for. A load that finishes after another
        // square was picked fails the tag check below and is dropped.
        templateImage.setTag(this.sizeTemplate.getDepth());
        templateImage.setImageBitmap(null);

        // The cache holds one entry per group, or 3 when there are no groups. It is created once
        // and keyed by the image URI.
        if (bitmapCache == null) bitmapCache = new androidx.collection.LruCache<>(groupedItems.size() > 0 ? groupedItems.size() : 3);
        if (bitmapCache.get(this.sizeTemplate.getDepth()) == null) {
            BannerLoader.getInstance().loadBanner(this.sizeTemplate.getDepth(), new ImageSize(1500, 500),
                    new ImageView(getActivity()), -1, new BannerListener() {
                @Override public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage)
                {
                    // Local file URIs are accepted without the tag check. Only non-null bitmaps
                    // reveal the holder and go into the cache.
                    if (imageUri.equals(templateImage.getTag()) || imageUri.startsWith("file:")) {
                        if (loadedImage != null) {
                            imageHolder.setVisibility(View.VISIBLE);
                            spinner.setVisibility(View.GONE);
                        }
                        templateImage.setImageBitmap(loadedImage);
                        if (bitmapCache != null && loadedImage != null) bitmapCache.put(imageUri, loadedImage);
                    }
                }
            });
        }
        else {
            imageHolder.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            templateImage.setImageBitmap(bitmapCache.get(this.sizeTemplate.getDepth()));
        }
        templateImage.setScaleType(ScaleType.CENTER_CROP);

        // set the location of the clipping frame
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (sizeTemplate.rects.width() * scale + 0),
                (int) (sizeTemplate.rects.height() * scale + 0));
        params.leftMargin = (int) (sizeTemplate.rects.left * scale - 0);
        params.topMargin = (int) (sizeTemplate.rects.top * scale - 0);
        params.gravity = Gravity.TOP | Gravity.LEFT;

        imageLayout.setVisibility(View.GONE);

        ImageTouchView largeImageView = container.findViewById(AppResources.Ids.touch_image);
        largeImageView.setVisibility(View.VISIBLE);
        pageLayouts[page] = (LinearLayout) largeImageView.getParent();
        pageLayouts[page].setVisibility(View.VISIBLE);
        pageLayouts[page].setLayoutParams(params);
        // With a cart item bound, the photo frame is not editable on any page.
        if (selectedCartItem != null) {
            pageLayouts[page].setEnabled(false);
            pageLayouts[page].findViewById(AppResources.Ids.touch_image).setEnabled(false);
        } else {
            pageLayouts[page].setEnabled(true);
            pageLayouts[page].findViewById(AppResources.Ids.touch_image).setEnabled(true);
        }

        if (page == 0) {
            final ImageTouchView touchView = largeImageView;

            // With no cart item, page 0 shows an add-photo placeholder filling the frame, and a
            // tap opens the single-photo picker. With a cart item, the stored crop image is loaded
            // instead.
            if (selectedCartItem == null) {
                LinearLayout layout = (LinearLayout) largeImageView.getParent();
                layout.setBackgroundColor(Color.TRANSPARENT);
                touchView.setImageResource(AppResources.DrawableIds.add_photo);
                layout.findViewById(AppResources.Ids.hint_text).setVisibility(View.INVISIBLE);
                ((TextView) layout.findViewById(AppResources.Ids.hint_text)).setText("");

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) touchView.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                touchView.setLayoutParams(layoutParams);

                pageLayouts[0].setEnabled(true);
                pageLayouts[0].setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) { launchCropPicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE_NODUPLICATE, container, touchView, params); }
                });

                container.findViewById(AppResources.Ids.hint_text).setVisibility(View.VISIBLE);
            } else {
                ProgressBar attrSpinner = container.findViewById(AppResources.Ids.crop_progress_bar);
                loadCropImage(container, touchView, attrSpinner, params, false);
            }
        }
    }

    public void refreshItemImage(boolean resetEditInfo)
    {
        // Pager pages are found by the tag "select_size_image_container" plus the page index. The
        // method stops quietly if the page, its drawable or its bitmap is missing.
        ViewGroup templateContainer = viewPager.findViewWithTag("select_size_image_container" + currentIndex);
        if (templateContainer == null) return;

        ImageView imageView = templateContainer.findViewById(AppResources.Ids.touch_image);
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) return;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null) return;
        // The current photo bitmap becomes the template source. The page is then re-laid out as
        // the pager's current item.
        UpsellTemplate template = UpsellTemplate.createUpsellTemplate(bitmap, null, MyDealsUpsellManager.getInstance().getCurrentUpsell().getType());

        layoutSizeTemplate(templateContainer, template, photoPadding, borderWidth, viewPager.getCurrentItem());
    }

    @Override public void applyUpsellBitmap(final ProductConfig item, Bitmap bitmap, final ViewGroup panel, final ViewGroup.LayoutParams params, final ImageTouchView editor, boolean resetEditInfo)
    {
        if (!resetEditInfo) {
            // The tag holds the cart item id this editor was last set up for. A match means its
            // edit state is current, so the editor is only re-enabled.
            if (editor.getTag() != null && editor.getTag().equals(selectedCartItem.getItemId())) {
                editor.setEnabled(true);
                return;
            }
            // The width and height strings must parse as floats. For width "10.5" and height "12",
            // the area argument is 126 and the rounded dimensions are 11 and 12.
            SizeDescriptions.PhotoDimensions dimensions = SizeDescriptions.createSizeDescription("TshirtSize",
                    (int) (Float.valueOf(item.getWidth()) * Float.valueOf(item.getHeight())),
                    Math.round(Float.valueOf(item.getWidth())), Math.round(Float.valueOf(item.getHeight())),
                    Float.valueOf(item.getWidth()), Float.valueOf(item.getHeight()), 105);

            DefaultPhotoEditHelper iEditHelper = new DefaultPhotoEditHelper(dimensions.size.name,
                    new SizeF(dimensions.width, dimensions.height), new SizeF(params.width, params.height),
                    new RectF(0, 0, 0, 0), new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
            iEditHelper.setProductType(ProductType.TSHIRT);

            // The cart item's edit info is built from this helper and the bitmap size. The editor
            // is then tagged so the next call without a reset returns early.
            setupImageTouchView(editor, selectedCartItem.initEditInfo(iEditHelper, new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false), panel, params);
            editor.setTag(selectedCartItem.getItemId());
        } else { refreshItemImage(true); }
        // The touch area is widened to the image holder in both branches, after a reset as well.
        setTouchDelegateArea(panel.findViewById(AppResources.Ids.image_holder), editor);
    }

    @Override public void onSizeStateChanged(boolean hasSelectedSize) { }

    /**
     * Only flags the refresh. The undo in applySelection runs on the next onResume.
     */
    @Override public void markNeedsRefresh() { needsRefresh = true; }


    public void styleActivity(BaseActivity activity, String color)
    {
        StatusBarUtils.setWindowStatusBarColor(activity, AppResources.ColorIds.status_bar_color);
        activity.getToolbar().setBackgroundResource(AppResources.ColorIds.toolbar_background);
        // The up arrow is tinted only when an action bar exists and a color is given. A hex string
        // such as "#dddddd" is turned into a color and applied with SRC_ATOP.
        if (activity.getSupportActionBar() != null && !TextUtils.isEmpty(color)) {
            Drawable upArrow = ContextCompat.getDrawable(activity, AppResources.DrawableIds.back_arrow);
            upArrow.setColorFilter(ColorUtils.colorWithHexString(color), PorterDuff.Mode.SRC_ATOP);
            activity.getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
    }

    /**
     * The prefix put in front of every size label, for example "Size: M".
     */
    private String getSizeLabel() { return "Size: "; }

}
