/*
 * Builds the one-photo product page. It picks the size config, wires the quantity, add and
 * skip/remove controls, and lays out a pager page per cart-item preview in which the photo is
 * cropped inside the template's rect. The added flag drives every control through updateControls,
 * which also reports the state to the listener. hasSelectedPhotos writes the count and the crop
 * edit into the selected cart item under the size's sku and registers this page with
 * MyDealsUpsellManager; removeFromCart undoes both. markNeedsRefresh defers one removal to the
 * next onResume.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.TextView;

import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.base.UpsellHost;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.SizeAndCountPickerDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The plain one-photo product page of the deals (canvas, easel, gift box, ornament, frame, plate,
 * poster, puzzle, tile, wall frame, wooden heart): the product template of the offer with the
 * user's photo in it, a quantity, "add" and a skip link. The product is the offer's first size,
 * or the one of the split order.
 */
public abstract class PhotoProductFragment extends MDBaseDesignFragment implements MyDealsUpsellManager.UpsellCallback {

    private TextView countText;
    private TextView actionText;
    private Button addButton;
    private ImageView bannerImage;
    /** true once the product is in the cart: the controls are locked */
    private boolean added = false;
    /**
     * Set by markNeedsRefresh. onResume clears it and removes the product from the cart once.
     */
    private boolean needsRefresh = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before the allowed check so the early return still hands back a view while the
        // activity finishes.
        rootView = inflater.inflate(AppResources.LayoutIds.fragment_grocery, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        if (!isProductAllowed()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return rootView;
        }
        // products.get(0) needs at least one product, otherwise it throws. The loop then switches
        // to the product whose sku equals the split order id; if several match, the last one wins.
        List<UpsellProductFactory.ProductConfig> products = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts();
        sizeTemplate = products.get(0);
        String splitOrderId = MyDealsUpsellManager.getInstance().getSplitOrderId();
        for (UpsellProductFactory.ProductConfig product : products) {
            if (!TextUtils.isEmpty(splitOrderId) && splitOrderId.equals(product.getSku())) {
                sizeTemplate = product;
            }
        }

        viewPager = rootView.findViewById(AppResources.Ids.view_pager);
        countText = rootView.findViewById(AppResources.Ids.count_text);
        addButton = rootView.findViewById(AppResources.Ids.add_button);
        actionText = rootView.findViewById(AppResources.Ids.action_text);
        bannerImage = rootView.findViewById(AppResources.Ids.banner_image);

        initBannerTopMargin(MyDealsUpsellManager.getInstance().getCurrentUpsell(), bannerImage);
        String bannerUrl = MyDealsUpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        if (!TextUtils.isEmpty(bannerUrl)) {
            BannerLoader.getInstance().loadBannerInto(bannerUrl, bannerImage, (url, view, bitmap) -> {
            });
        }

        // When coming from My Deals with a cart item of this type already present, the first such
        // item becomes current and the page opens locked, showing that item's stored count for the
        // size sku.
        if (fromMyDeals && MDCart.getInstance().getItemsForType(productType).size() > 0) {
            MyDealsUpsellManager.getInstance().setCurrentCartItem(MDCart.getInstance().getItemsForType(productType).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
            countText.setText(String.valueOf(selectedCartItem.getUpsellCount(sizeTemplate.getSku())));
            added = true;
        }

        // The dialog starts at the shown number and writes the picked count back only to the text;
        // nothing reaches the cart until add.
        rootView.findViewById(AppResources.Ids.quantity_row).setOnClickListener(v -> {
            SizeAndCountPickerDialog dialog = new SizeAndCountPickerDialog();
            dialog.setResultListener((count, size) -> countText.setText(String.valueOf(count)));
            Bundle args = new Bundle();
            // countText must always hold a plain integer, because it is parsed here and in
            // hasSelectedPhotos.
            args.putInt("count", Integer.parseInt(countText.getText().toString()));
            args.putString("type", "count");
            dialog.setArguments(args);
            dialog.setTitle(getString(AppResources.StringIds.select_quantity));
            dialog.show(getParentFragmentManager(), "SizeAndCountPickerDialog");
        });
        // One link serves two roles: it removes the product when added, and skips otherwise. The
        // skip call differs by whether a cart item is selected.
        actionText.setOnClickListener(v -> {
            if (added) {
                removeFromCart();
            } else if (getActivity() instanceof UpsellHost) {
                if (selectedCartItem != null) {
                    ((UpsellHost) getActivity()).skipUpsell();
                } else {
                    ((UpsellHost) getActivity()).skipUpsellWithoutItem();
                }
            }
        });
        addButton.setOnClickListener(v -> {
            // The result is ignored, so the host hears onUpsellAdded even when no cart item is
            // selected and nothing was stored.
            hasSelectedPhotos();
            if (getActivity() instanceof UpsellHost) {
                ((UpsellHost) getActivity()).onUpsellAdded();
            }
        });

        // One pager page per cart item, each showing that item's preview.
        List<String> previews = new ArrayList<>();
        for (MDCart.MDCartItem item : cartItems) {
            previews.add(item.getPreview());
        }
        if (previews.isEmpty()) {
            previews.add(""); // the frame pager shows a page per photo: one empty page with the photo area
        }
        viewPager.setAdapter(new PhotoPagerAdapter(previews));
        updateControls();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // addButton is null when onCreateView returned early for a product that is not allowed, so
        // nothing below may run.
        if (addButton == null) {
            return;
        }
        // Re-read because the manager's current cart item may have changed while this page was
        // paused.
        selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
        if (needsRefresh) {
            needsRefresh = false;
            // The deferred removal runs before updateControls so the controls show the unlocked
            // state.
            removeFromCart();
        }
        updateControls();
    }

    private void updateControls() {
        // Add works only while not yet added and with a cart item selected; quantity is locked
        // once added.
        addButton.setEnabled(!added && selectedCartItem != null);
        countText.setEnabled(!added);
        actionText.setText(added ? com.zalrolix.mydeaslib.R.string.upsell_remove : AppResources.StringIds.upsell_skip);
        // Called on every refresh, so the listener hears the state even when it has not changed.
        listener.onCartStateChanged(added);
    }

    @Override
    public boolean hasSelectedPhotos() {
        if (selectedCartItem == null) {
            return false;
        }
        // A count of 0 stores nothing and leaves added false, yet the page is still registered and
        // true is returned. A count of 2 calls setCountAndEdit(sku, 2, helper) and sets added.
        int count = Integer.parseInt(countText.getText().toString());
        if (count > 0) {
            // Only the first pager page's crop helper is stored as the edit.
            ImageTouchView imageTouchView = pageLayouts[0].findViewById(AppResources.Ids.image_touch_view);
            selectedCartItem.setCountAndEdit(sizeTemplate.getSku(), count, (MDPhotoEditHelper) imageTouchView.getMaskHelper());
            added = true;
        }
        updateControls();
        MyDealsUpsellManager.getInstance().addSelectedUpsell(this);
        return true;
    }

    public void removeFromCart() {
        if (selectedCartItem != null) {
            selectedCartItem.removeItemPhoto(sizeTemplate.getSku());
        }
        added = false;
        updateControls();
        // Registering null clears the selected upsell in the manager.
        MyDealsUpsellManager.getInstance().addSelectedUpsell((MyDealsUpsellManager.UpsellCallback) null);
    }

    @Override
    public void markNeedsRefresh() {
        needsRefresh = true;
    }

    /**
     * The page holds the product picture of the template with the photo area at the template's
     * rect; without a photo the area opens the picker.
     */
    @Override
    public void layoutSizeTemplate(final ViewGroup contentView, UpsellTemplate template, int padding, int borderWidth, int index) {
        if (contentView == null) {
            return;
        }
        ViewGroup sizeContainer = contentView.findViewById(AppResources.Ids.size_container);
        ProgressBar progressBar = contentView.findViewById(AppResources.Ids.background_progress);
        // The container is the template scaled to fit the page minus padding on each side, plus
        // the border on both sides. Example: template 300x200, scale 3 and border 4 give 908x608.
        float scale = DeviceUtils.getScaleForFitCenter(contentView.getMeasuredWidth() - 2 * padding,
                contentView.getMeasuredHeight() - 2 * padding, template.width, template.height);
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) sizeContainer.getLayoutParams();
        containerParams.width = (int) (template.width * scale) + 2 * borderWidth;
        containerParams.height = (int) (template.height * scale) + 2 * borderWidth;
        sizeContainer.setLayoutParams(containerParams);

        // the template's product picture, else the product's own picture
        ImageView backgroundView = contentView.findViewById(AppResources.Ids.background_image);
        // A non-null drawableUri wins even when empty; the isEmpty check then loads nothing at
        // all.
        String pictureUrl = template.drawableUri != null ? template.drawableUri : sizeTemplate.getBackground();
        if (!TextUtils.isEmpty(pictureUrl)) {
            progressBar.setVisibility(View.VISIBLE);
            BannerLoader.getInstance().loadBannerInto(pictureUrl, backgroundView, (url, view, bitmap) -> progressBar.setVisibility(View.GONE));
        }

        final ImageTouchView imageTouchView = contentView.findViewById(AppResources.Ids.image_touch_view);
        RectF rect = template.rects;
        // The photo rect is in template units and is scaled by the same factor, so it stays
        // aligned with the picture. Example: left 30 at scale 3 gives leftMargin 90.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rect.width() * scale), (int) (rect.height() * scale));
        params.leftMargin = (int) (rect.left * scale);
        params.topMargin = (int) (rect.top * scale);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // Created lazily with a single slot, so only index 0 fits.
        if (pageLayouts == null) {
            pageLayouts = new LinearLayout[1];
        }
        // The touch view's parent must be a LinearLayout; it is that parent that gets positioned
        // and sized.
        pageLayouts[index] = (LinearLayout) imageTouchView.getParent();
        pageLayouts[index].setLayoutParams(params);

        // Without a selected cart item the area shows a placeholder and opens the single-choice
        // picker on tap; otherwise the item's crop loads at once.
        if (selectedCartItem == null) {
            imageTouchView.setImageResource(AppResources.DrawableIds.add_photo_placeholder);
            pageLayouts[index].setOnClickListener(v -> launchCropPicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, contentView, imageTouchView, params));
        } else {
            loadCropImage(contentView, imageTouchView, contentView.findViewById(AppResources.Ids.crop_progress), params, false);
        }
    }

    @Override
    public void applyUpsellBitmap(UpsellProductFactory.ProductConfig productConfig, Bitmap bitmap, ViewGroup contentView, ViewGroup.LayoutParams params, ImageTouchView imageTouchView, boolean isFromClick) {
        // The size strings must parse as floats. Example: "8" and "10" give area 80 and rounded
        // sides 8 and 10.
        float width = Float.parseFloat(sizeTemplate.getWidth());
        float height = Float.parseFloat(sizeTemplate.getHeight());
        SizeDescriptions.PhotoDimensions size = SizeDescriptions.createSizeDescription(sizeTemplate.getSizeText(), (int) (width * height),
                Math.round(width), Math.round(height), width, height, 200);
        // The helper is built for the print size, the on-screen photo area and the bitmap's pixel
        // size; selectedCartItem must be non-null here.
        MDPhotoEditHelper editHelper = selectedCartItem.initEditHelperWithSizes(size.size.name, new SizeF(size.width, size.height),
                new SizeF(params.width, params.height), new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);
        // A stored edit for this sku is replayed, so reopening the page keeps the earlier crop.
        if (selectedCartItem.getEditMeta(sizeTemplate.getSku()) != null) {
            editHelper.applyMeta(selectedCartItem.getEditMeta(sizeTemplate.getSku()));
        }
        setupImageTouchView(imageTouchView, editHelper, contentView, params);
        updateControls();
    }
}
