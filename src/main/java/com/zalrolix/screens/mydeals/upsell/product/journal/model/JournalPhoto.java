package com.zalrolix.screens.mydeals.upsell.product.journal.model;

import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;

import org.json.JSONObject;

/**
 * A photo placed in a slot of a journal design: the cart item that holds the picked photo and its
 * placement (edit meta) in the slot.
 */
public class JournalPhoto {
    public String cartItemId;
    public String slotId;
    protected MDImageMeta imageMeta;

    public JournalPhoto() {
    }

    public JournalPhoto(JSONObject json) {
        cartItemId = json.optString("cart_item_id", null);
        slotId = json.optString("slot_id", null);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("cart_item_id", cartItemId);
            json.put("slot_id", slotId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getCartItemId() {
        return cartItemId;
    }

    public void setCartItemId(String cartItemId) {
        this.cartItemId = cartItemId;
    }

    /** The id of the cart item (MDCart) that holds the photo. */
    public String getItemId() {
        return cartItemId;
    }

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public void setImageMeta(MDImageMeta meta) {
        imageMeta = meta;
    }

    /** The placement set on the photo, else the edit its cart item keeps for the slot. */
    public MDImageMeta getImageMeta() {
        if (imageMeta != null) {
            return imageMeta;
        }
        MDCart.MDCartItem item = MDCart.getInstance().findItemById(cartItemId);
        return item != null ? item.getEditMeta(slotId) : null;
    }
}
