/*
 * The mug design page: a container that fills the height above a Next button. showDesign builds a
 * MugView for the current template id through MugViewFactory; a tap on it launches the
 * single-choice photo picker with this fragment as the load listener. The button is enabled and
 * acts only once the MugItem for the id has a cart item. addToCart then sets a count of 1 for the
 * current upsell's first product, hands the item to MDCart and asks the host activity to add it.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.page;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItem;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItemManager;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.template.MugTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mug.view.MugView;
import com.zalrolix.screens.mydeals.upsell.product.mug.view.MugViewFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;

/**
 * The mug design page: the chosen design with the user's photo (a tap on it opens the photo
 * picker) and the button that adds the mug to the cart.
 */
public class MugFragment extends MDBaseDesignFragment implements MugView.LoadListener {
    protected String templateId;
    private FrameLayout container;
    private MugView productView;
    private Button addButton;

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        // container is null until onCreateView has run; before that the id is only stored, and
        // onCreateView shows the design.
        if (container != null) {
            showDesign();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(getActivity());
        // Height 0 with weight 1 lets the container take all the height the button leaves.
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        addButton = new Button(getActivity());
        addButton.setText(AppResources.StringIds.button_next);
        addButton.setOnClickListener(v -> {
            // Checked again at click time, so the cart is only reached when the item and its first
            // cart item exist.
            if (hasSelectedPhotos()) {
                addToCart();
            }
        });
        root.addView(addButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showDesign();
        return root;
    }

    private void showDesign() {
        // Clears the previous MugView so that switching templates does not stack designs.
        container.removeAllViews();
        MugTemplate template = PriceManager.getInstance().getTemplate(templateId);
        // An unknown id gives a null template; if the factory returns null, the container stays
        // empty.
        productView = MugViewFactory.getInstance().createMugView(getActivity(), template,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                view -> launchTemplatePicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE,
                        container, view, templateId, "", MugFragment.this), null);
        if (productView != null) {
            container.addView(productView);
        }
        // Reflects a photo picked earlier, e.g. when returning to a design that already has one.
        addButton.setEnabled(hasSelectedPhotos());
    }

    /** A photo was picked and put on the design. */
    @Override
    public void onLoaded(MugView view) {
        addButton.setEnabled(hasSelectedPhotos());
    }

    /** One mug of the offer's product with the design and photo goes to the cart. */
    private void addToCart() {
        MugItem item = MugItemManager.getInstance().getItem(templateId);
        // Always the first product of the current upsell; its sku gets a count of 1.
        UpsellProductFactory.ProductConfig product = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts().get(0);
        MDCart.MDCartItem cartItem = item.getCartItems().get(0);
        cartItem.setUpsellCount(product.getSku(), 1);
        // The host activity is cast to MDUpsellTemplateActivity, so the page must run inside one.
        MDCart.getInstance().setMugItem(item);
        ((MDUpsellTemplateActivity) getActivity()).addToCart();
    }

    @Override
    public boolean hasSelectedPhotos() {
        // A null template id gives false without a lookup.
        MugItem item = templateId != null ? MugItemManager.getInstance().getItem(templateId) : null;
        return item != null && !item.getCartItems().isEmpty();
    }

    @Override
    public void layoutSizeTemplate(ViewGroup templateViewGroup, UpsellTemplate template, int padding, int borderWidth, int index) {
    }

    @Override
    public void applyUpsellBitmap(UpsellProductFactory.ProductConfig sizeTemplate, Bitmap bitmap, ViewGroup container,
                                  ViewGroup.LayoutParams layoutParams, ImageTouchView imageTouchView, boolean isFromClick) {
    }

    @Override
    protected void releaseResources() {
    }
}
