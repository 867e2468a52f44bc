/*
 * Holds the state of one mask in the deal editor, resolving its design from MaskTemplateRepository
 * by id on each use instead of storing it. Choosing a design seeds a caption from the design's
 * caption slot, colours are matched against the design's palettes, and photos are kept one per
 * photo area by slot id. Completeness is measured against the design's photo areas, and release
 * removes the mask's cart items from the shared MDCart before dropping its photos.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.model;

import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskPalette;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplateRepository;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One mask being designed or added: its design, colour (palette), photos (one per photo area of
 * the design), caption and how many are ordered per size (sku).
 */
public class MaskItem {
    private String templateId;
    private String sku;
    private String cartItemId;
    private MaskPalette palette;
    private MaskCaption caption;
    private boolean edited;
    private boolean borderEnabled;
    /**
     * Returned as is by getPhotos, so callers read and change this very list.
     */
    private final ArrayList<MaskPhoto> photos = new ArrayList<>();
    private final ArrayList<MDCart.MDCartItem> cartItems = new ArrayList<>();
    /**
     * Ordered amount per sku key; a sku never set reads as 0.
     */
    private final HashMap<String, Integer> counts = new HashMap<>();

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        MaskTemplate template = getMaskTemplate();
        // A caption is created only when none exists yet and the design has a caption slot, so
        // switching to another design keeps the caption already made, edited text included.
        if (caption == null && template != null && template.getSlot() != null) {
            caption = new MaskCaption(); // a design with text starts with its slot's text, which the caption editor changes
            try {
                caption.setText(template.getSlot().text);
            } catch (org.json.JSONException e) {
                // On failure the stack trace is printed and the new caption is kept anyway.
                e.printStackTrace();
            }
        }
    }

    public MaskTemplate getMaskTemplate() {
        // Looked up anew on each call, so the result follows the repository's latest load and is
        // null while it holds no design of this id.
        return MaskTemplateRepository.getMaskTemplate(templateId);
    }

    public String getSkuKey() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setCartItemId(String cartItemId) {
        this.cartItemId = cartItemId;
    }

    public String getCartItemId() {
        return cartItemId;
    }

    public MaskPalette getPalette() {
        return palette;
    }

    public void setPalette(MaskPalette palette) {
        this.palette = palette;
    }

    /** The chosen fabric colour. */
    public String getSelectedColor() {
        return palette != null ? palette.hexColor : null;
    }

    public String getBackgroundColor() {
        return getSelectedColor();
    }

    public void setColor(String hexColor) {
        MaskTemplate template = getMaskTemplate();
        if (template != null) {
            // Compared ignoring case, so "#ffffff" picks a palette stored as "#FFFFFF"; with no
            // match or no design the current palette stays.
            for (MaskPalette p : template.getPalettes()) {
                if (p.hexColor.equalsIgnoreCase(hexColor)) {
                    palette = p;
                    return;
                }
            }
        }
    }

    public MaskCaption getCaption() {
        return caption;
    }

    public void setCaption(MaskCaption caption) {
        this.caption = caption;
    }

    public boolean isDefaultText(int index) {
        return caption == null || !caption.isEdited();
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public boolean isBorderEnabled() {
        return borderEnabled;
    }

    public void setBorderEnabled(boolean enabled) {
        borderEnabled = enabled;
    }

    public ArrayList<MaskPhoto> getPhotos() {
        return photos;
    }

    /** A photo for its area: it replaces the photo the area had. */
    public void addPhoto(MaskPhoto photo) {
        for (int i = 0; i < photos.size(); i++) {
            // TextUtils.equals counts two null slot ids as equal, so photos without a slot id
            // replace one another.
            if (android.text.TextUtils.equals(photos.get(i).getSlotId(), photo.getSlotId())) {
                photos.set(i, photo);
                return;
            }
        }
        photos.add(photo);
    }

    public void setPhoto(MaskPhoto photo) {
        // Leaves at most one photo; a null photo leaves the list empty.
        photos.clear();
        if (photo != null) {
            photos.add(photo);
        }
    }

    public MaskPhoto getPhoto() {
        return photos.isEmpty() ? null : photos.get(0);
    }

    public int getFilledCount() {
        return photos.size();
    }

    /** True while a photo area of the design (from index on) has no photo yet. */
    public boolean hasEmptySlots(int index) {
        MaskTemplate template = getMaskTemplate();
        // A design without photo areas, or none resolved, still counts as one area. Example with
        // index 0: three areas and two photos gives 2 < 3, so an area is still empty.
        int slots = template != null ? Math.max(1, template.getPhotoSlots().size()) : 1;
        return getFilledCount() - index < slots - index;
    }

    public boolean isComplete() {
        return !photos.isEmpty() && !hasEmptySlots(0);
    }

    public ArrayList<MDCart.MDCartItem> getCartItems() {
        return cartItems;
    }

    public void addCartItem(MDCart.MDCartItem item) {
        cartItems.add(item);
    }

    public MDCart.MDCartItem getCartItem(int index) {
        // An index outside the list gives null instead of throwing.
        return index >= 0 && index < cartItems.size() ? cartItems.get(index) : null;
    }

    public int getCount(String sku) {
        Integer count = sku != null ? counts.get(sku) : null;
        return count != null ? count : 0;
    }

    public void setCount(String sku, int count) {
        if (sku != null) {
            // Overwrites the previous amount; a null sku is ignored.
            counts.put(sku, count);
        }
    }

    public int getQuantity(String sku) {
        return getCount(sku);
    }

    /** Drops the photos and their cart items (the design is discarded). */
    public void release() {
        // Each cart item is removed from the shared MDCart before the local list is cleared;
        // counts, caption and palette stay as they are.
        for (MDCart.MDCartItem item : cartItems) {
            MDCart.getInstance().removeItem(item);
        }
        cartItems.clear();
        photos.clear();
    }
}
