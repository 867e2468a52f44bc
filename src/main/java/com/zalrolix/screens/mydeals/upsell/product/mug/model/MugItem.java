/*
 * Holds one mug design's editing state, keyed by its template id. The constructor looks the
 * template up through PriceManager and creates one MugCaption per entry of its captions array.
 * Photos and cart items are lists, but addPhoto and addCartItem clear them first, so each holds
 * one entry after an add. The default-text checks tell whether the user has typed anything.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.model;

import com.zalrolix.common.MDCart;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.template.MugTemplate;

import java.util.ArrayList;

/**
 * A mug being designed: its design (template id), photo, captions and colour.
 */
public class MugItem {
    protected final String templateId;
    protected String color = "";
    protected final ArrayList<MugPhoto> photos = new ArrayList<>();
    protected final ArrayList<MugCaption> captions = new ArrayList<>();
    protected final ArrayList<MDCart.MDCartItem> cartItems = new ArrayList<>();

    /** A new mug starts with the design's captions at their default text. */
    public MugItem(String templateId) {
        this.templateId = templateId;
        // An unknown id gives a null template, and the item starts with no captions.
        MugTemplate template = getTemplate();
        for (int i = 0; template != null && i < template.getCaptions().length(); i++) {
            captions.add(new MugCaption(template.getCaptions().optJSONObject(i)));
        }
    }

    public String getTemplateId() {
        return templateId;
    }

    public MugTemplate getTemplate() {
        return PriceManager.getInstance().getTemplate(templateId);
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color == null ? "" : color;
    }

    public ArrayList<MugPhoto> getPhotos() {
        return photos;
    }

    public void addPhoto(MugPhoto photo) {
        // one photo per design: the new one replaces the old
        photos.clear();
        photos.add(photo);
    }

    public ArrayList<MDCart.MDCartItem> getCartItems() {
        return cartItems;
    }

    public void addCartItem(MDCart.MDCartItem item) {
        // Same replace rule as photos: after this call the list holds only this cart item.
        cartItems.clear();
        cartItems.add(item);
    }

    public ArrayList<MugCaption> getCaptions() {
        return captions;
    }

    public MugCaption getCaption() {
        // Adds an empty caption when none exists, so this never returns null.
        if (captions.isEmpty()) {
            captions.add(new MugCaption());
        }
        return captions.get(0);
    }

    public boolean isDefaultText(int index) {
        // An index past the end counts as default text.
        return index >= captions.size() || captions.get(index).isDefaultText();
    }

    public boolean isDefaultText() {
        for (MugCaption caption : captions) {
            if (!caption.isDefaultText()) {
                return false;
            }
        }
        // Also true when there are no captions.
        return true;
    }
}
