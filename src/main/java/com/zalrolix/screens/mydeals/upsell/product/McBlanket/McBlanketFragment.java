/*
 * Builds a page with a canvas area over a next button, then draws the design once the canvas has
 * its size. The design is looked up in McBlanketTemplateCache and turned into a PCUView by
 * BlanketPcuBuilder; tapping a slot opens a single-photo picker for that slot. The next button
 * calls hasSelectedPhotos, which also writes the blanket's size and quantity onto each photo's
 * cart item, and adds to the cart only when it returns true.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.layout.BlanketPcuBuilder;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItem;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItemManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketTemplate;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.McBlanketTemplateCache;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.pcuview.PCUView;

/**
 * The blanket design page: the blanket of the chosen design with its photo slots (a tap on a slot
 * picks its photo); the blanket goes to the cart once it has photos.
 */
public class McBlanketFragment extends BaseDesignBlanketFragment implements PCUView.PCUViewListener {
    private FrameLayout canvas;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(getActivity());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);
        canvas = new FrameLayout(getActivity());
        // Zero height with weight 1 gives the canvas all the height the button leaves.
        page.addView(canvas, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button add = new Button(getActivity());
        add.setText(AppResources.StringIds.button_next);
        add.setOnClickListener(v -> {
            // The check runs first because it is also what copies size and quantity onto the cart
            // items.
            if (hasSelectedPhotos()) {
                ((MDUpsellTemplateActivity) getActivity()).addToCart();
            }
        });
        page.addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Posted because the canvas has no width or height before its first layout pass, and
        // showDesign needs both.
        canvas.post(this::showDesign);
        return page;
    }

    /** The blanket of the design as the design list builds it, here editable, at the page's size. */
    private void showDesign() {
        BlanketTemplate template = McBlanketTemplateCache.getInstance().getTemplateById(templateId);
        // Returns with nothing shown if the id has no template or the fragment is no longer
        // attached.
        if (template == null || getActivity() == null) {
            return;
        }
        int width = template.getWidth();
        int height = template.getHeight();
        // The frame's size description uses the design's own size, e.g. a 60 by 80 design gives
        // the name 60x80 and an area of 4800.
        UpsellTemplate frame = UpsellTemplate.createUpsellTemplate(null, SizeDescriptions.createSizeDescription(width + "x" + height,
                width * height, width, height, width, height, 105), ProductType.BLANKET);
        BlanketPcuBuilder builder = BlanketPcuBuilder.getInstance();
        // Layers are built for the canvas's measured size, with the cache's overlay for the
        // design's size.
        PCUView view = builder.createView(getActivity(), templateId, builder.buildLayers(templateId,
                McBlanketTemplateCache.getInstance().getOverlayImage(width, height), canvas.getWidth(), canvas.getHeight(), frame),
                builder.getSlotIds(templateId), builder.emptyIdList(templateId), new PCUView.ViewState(true, false, false, false), this);
        // Replaces any view drawn before, so a second call still leaves a single design view.
        canvas.removeAllViews();
        canvas.addView(view);
    }

    /** With photos, each photo's cart item takes the blanket's size and quantity. */
    @Override
    public boolean hasSelectedPhotos() {
        // Without photos nothing in the cart is changed.
        if (!super.hasSelectedPhotos()) {
            return false;
        }
        BlanketItem item = BlanketItemManager.getInstance().getCurrentItem();
        for (BlanketPhoto photo : item.getPhotos()) {
            MDCart.MDCartItem cartItem = MDCart.getInstance().findItemById(photo.getCartItemId());
            if (cartItem != null) {
                // Photos without a cart item are skipped; the rest get the current item's SKU key
                // and quantity.
                cartItem.setUpsellCount(item.getSkuKey(), item.getQuantity());
            }
        }
        return true;
    }

    @Override
    public void onPhotoClick(PCUView view, String key) {
        // Picks one photo for the tapped slot key of the current design.
        launchTemplatePicker(getActivity(), PhotoPicker.SelectMode.MODE_SINGLECHOICE, canvas, view, templateId, key, null);
    }

    // The slots' edits and the view's loading are not followed here.
    @Override public void onLayoutStart(PCUView view) { }
    @Override public void onLayoutFinished(PCUView view) { }
    @Override public void onPhotoEdited(PCUView view, String key, MDPhotoEditHelper helper) { }
    @Override public void onLoadFailed(PCUView view) { }
    @Override public void onImageClick(PCUView pcuView, String captionSlot) { }
}
