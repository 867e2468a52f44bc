package com.zalrolix.screens.mydeals.upsell.product.dynamic.model;

import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;

import org.json.JSONObject;

/**
 * A photo placed in a slot of a dynamic design: the cart item that holds the picked photo and its
 * placement (edit meta) in the slot.
 */
public class DynamicPhoto {
    public String cartItemId;
    public String slotId;
    protected MDImageMeta imageMeta;

    public DynamicPhoto() {
    }

    public DynamicPhoto(JSONObject json) {
        cartItemId = json.optString("cart_item_id", null);
        slotId = json.optString("slot_id", null);
        slotName = json.optString("slot_name", null);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("cart_item_id", cartItemId);
            json.put("slot_id", slotId);
            json.put("slot_name", slotName);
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

    /** The slot the photo shows in (slot name of the layout). */
    public String slotName;
    public String slotKey;

    /** The user moved or zoomed the photo in its slot. */
    public boolean editState;

    public void setEditState(boolean edited) {
        editState = edited;
    }

    public String getId() {
        return cartItemId;
    }

    public String getSlotName() {
        return slotName != null ? slotName : slotId;
    }

    public void setSlotName(String slotName) {
        this.slotName = slotName;
    }

    public MDImageMeta getEditInfo() {
        return getImageMeta();
    }
}
