/*
 * Holds the state of one journal design under a fixed template id: its colour, photo, cart item
 * and captions. The add methods keep at most one photo and one cart item by clearing the list
 * first, while the getters return the live lists.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.model;

import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateCache;

import java.util.ArrayList;

/**
 * A journal being designed: its design (template id), photo, captions and colour.
 */
public class JournalItem {
    protected final String templateId;
    protected String color = "";
    protected final ArrayList<JournalPhoto> photos = new ArrayList<>();
    protected final ArrayList<JournalCaption> captions = new ArrayList<>();
    protected final ArrayList<MDCart.MDCartItem> cartItems = new ArrayList<>();

    public JournalItem(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public JournalTemplate getTemplate() {
        // Looked up in TemplateCache on every call rather than kept here.
        return TemplateCache.getJournalTemplate(templateId);
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color == null ? "" : color;
    }

    public ArrayList<JournalPhoto> getPhotos() {
        return photos;
    }

    public void addPhoto(JournalPhoto photo) {
        // one photo per design: the new one replaces the old
        photos.clear();
        photos.add(photo);
    }

    public ArrayList<MDCart.MDCartItem> getCartItems() {
        return cartItems;
    }

    public void addCartItem(MDCart.MDCartItem item) {
        // A new cart item replaces the old one, as addPhoto does with photos.
        cartItems.clear();
        cartItems.add(item);
    }

    public ArrayList<JournalCaption> getCaptions() {
        return captions;
    }

    public JournalCaption getCaption() {
        if (captions.isEmpty()) {
            // With no captions yet, an empty one is added, so the first slot always has a caption
            // to return.
            captions.add(new JournalCaption());
        }
        return captions.get(0);
    }

    public boolean isDefaultText(int index) {
        // An index past the end counts as default text; for example, index 2 with one caption
        // gives true.
        return index >= captions.size() || captions.get(index).isDefaultText();
    }

    public boolean isDefaultText() {
        for (JournalCaption caption : captions) {
            if (!caption.isDefaultText()) {
                return false;
            }
        }
        // An empty caption list also gives true.
        return true;
    }
}
