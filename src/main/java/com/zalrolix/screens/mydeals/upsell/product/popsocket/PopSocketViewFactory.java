/*
 * Turns a pop socket design key into the slot map and key lists a PCUView needs, then builds the
 * view. buildImageSlots finds the design in PopSocketDesignStore and fits the upsell template into
 * the container. It then lays out the overlay, the photo-area layers and each template slot
 * relative to the sample layer, filling slots from the design's photos and their MDCart items.
 * getPhotoKeys and getTextKeys supply the key lists, and createView hands the map and lists to
 * PCUView.setup, so the map is built first.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.design.PopSocketDesign;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.design.PopSocketDesignStore;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketItem;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketSlot;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketTemplate;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds the design view of a pop socket: the slot map PCUView reads ("overlay", "overlay_layout",
 * "mask_layer", "sample" and one entry per photo slot, with the design's photos) and the view.
 */
public class PopSocketViewFactory {
    private static PopSocketViewFactory instance;

    public static PopSocketViewFactory getInstance() {
        if (instance == null) {
            instance = new PopSocketViewFactory();
        }
        return instance;
    }

    /**
     * Null when the key has no design or the design has no template loaded.
     */
    private PopSocketTemplate getTemplate(String designKey) {
        PopSocketDesign design = PopSocketDesignStore.getInstance().getDesign(designKey);
        return design == null ? null : design.getTemplate();
    }

    /**
     * The template fitted into a containerWidth x containerHeight view and centred; each photo
     * slot holds the design's photo of that slot. Null without a design or template.
     */
    public HashMap<String, PCUView.ImageSlot> buildImageSlots(String designKey, String templateId, int containerWidth, int containerHeight, UpsellTemplate upsellTemplate) {
        PopSocketDesign design = PopSocketDesignStore.getInstance().getDesign(designKey);
        PopSocketTemplate template = getTemplate(designKey);
        // Returns null, not an empty map, when any of the three is missing, so callers must check
        // before createView.
        if (design == null || template == null || upsellTemplate == null) {
            return null;
        }
        HashMap<String, PCUView.ImageSlot> slots = new HashMap<>();
        // One factor scales every box below; for example, if it comes out 0.4 for a 1000x1000
        // template in a 500x400 container, the page is 400x400.
        float scale = DeviceUtils.getScaleForFitCenter(containerWidth, containerHeight, upsellTemplate.width, upsellTemplate.height);
        int width = (int) (upsellTemplate.width * scale);
        int height = (int) (upsellTemplate.height * scale);

        PCUView.ImageSlot overlay = new PCUView.ImageSlot();
        overlay.width = width;
        overlay.height = height;
        // Centres the scaled page: with those numbers the margins are (500-400)/2 = 50 and
        // (400-400)/2 = 0.
        overlay.leftMargin = (containerWidth - width) / 2;
        overlay.topMargin = (containerHeight - height) / 2;
        overlay.uri = design.getOverlayUrl();
        // The position carries the unscaled template size, not a point on screen.
        overlay.position = new Point(upsellTemplate.width, upsellTemplate.height);
        slots.put("overlay", overlay);
        PCUView.ImageSlot overlayLayout = new PCUView.ImageSlot();
        overlayLayout.width = width;
        overlayLayout.height = height;
        overlayLayout.leftMargin = overlay.leftMargin;
        overlayLayout.topMargin = overlay.topMargin;
        slots.put("overlay_layout", overlayLayout);
        // the photo area of the page, inside the overlay layout
        RectF area = upsellTemplate.rects;
        // Both layers get the same box: the photo rect scaled by the same factor, so
        // (100,100,900,900) at 0.4 gives 320x320 at margins 40,40.
        for (String key : new String[]{"mask_layer", "sample"}) {
            PCUView.ImageSlot layer = new PCUView.ImageSlot();
            layer.width = (int) (area.width() * scale);
            layer.height = (int) (area.height() * scale);
            layer.leftMargin = (int) (area.left * scale);
            layer.topMargin = (int) (area.top * scale);
            slots.put(key, layer);
        }

        PopSocketItem item = PopSocketManager.getInstance().getOrCreateItem(designKey);
        // Photo slots are measured against the sample layer's size, so it must be in the map
        // before this loop.
        PCUView.ImageSlot sample = slots.get("sample");
        for (PopSocketSlot slot : template.getSlots()) {
            PCUView.ImageSlot photoSlot = new PCUView.ImageSlot();
            photoSlot.width = (int) (sample.width * slot.widthRatio);
            photoSlot.height = (int) (sample.height * slot.heightRatio);
            // Margins are fractions of the sample's own width and height; the default slot (ratios
            // 0,0,1,1) therefore fills the sample exactly at 0,0.
            photoSlot.leftMargin = (int) (sample.width * slot.leftRatio);
            photoSlot.topMargin = (int) (sample.height * slot.topRatio);
            photoSlot.uniqueKey = slot.slotId;
            // With no item, or no photo for this slot, the slot keeps its box but gets no image.
            PopSocketPhoto photo = item == null ? null : item.findPhoto(slot.slotId);
            if (photo != null) {
                MDCart.MDCartItem cartItem = MDCart.getInstance().findItemById(photo.getCartItemId());
                // A photo whose cart item is not found still passes its crop meta, but uri and
                // imagePath stay unset.
                if (cartItem != null) {
                    photoSlot.uri = cartItem.getPreview();
                    photoSlot.imagePath = cartItem.getItemId();
                }
                photoSlot.imageMeta = photo.getImageMeta();
            }
            // Slots are keyed by slot id, so an id equal to one of the four fixed keys would
            // replace that entry.
            slots.put(slot.slotId, photoSlot);
        }
        return slots;
    }

    /**
     * Empty list for an unknown design; the order follows the template's slots.
     */
    public ArrayList<String> getPhotoKeys(String designKey) {
        ArrayList<String> keys = new ArrayList<>();
        PopSocketTemplate template = getTemplate(designKey);
        if (template != null) {
            for (PopSocketSlot slot : template.getSlots()) {
                keys.add(slot.slotId);
            }
        }
        return keys;
    }

    /** pop socket designs carry no captions */
    public ArrayList<String> getTextKeys(String designKey) {
        return new ArrayList<>();
    }

    public PCUView createView(Context context, String designKey, HashMap<String, PCUView.ImageSlot> slots, ArrayList<String> photoKeys,
                              ArrayList<String> textKeys, PCUView.ViewState viewState, PCUView.PCUViewListener listener) {
        PCUView view = new PCUView(context);
        view.setup(context, slots, photoKeys, textKeys, viewState, listener);
        return view;
    }
}
