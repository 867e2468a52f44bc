/*
 * Links one blanket slot to the cart item whose photo fills it, and carries that pair through JSON
 * and Parcel. The edit itself is not stored here: getImageMeta looks the cart item up in the
 * MDCart singleton on each call and asks it for the meta kept under the slot id. The owner
 * BlanketItem is neither written to JSON nor to the parcel, so after restoring it must be set
 * again with setOwner.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;

import org.json.JSONObject;

/**
 * A photo in one slot of a blanket: the cart item holding the picked photo and the slot id.
 */
public class BlanketPhoto implements Parcelable {
    public String cartItemId;
    public String slotId;
    private BlanketItem owner;

    public BlanketPhoto() {
    }

    public BlanketPhoto(JSONObject json) {
        // The null fallback leaves a field null when its key is absent, instead of the empty
        // string optString would otherwise give.
        cartItemId = json.optString("cart_item_id", null);
        slotId = json.optString("slot_id", null);
    }

    /**
     * The read order must match writeToParcel: cartItemId first, then slotId.
     */
    protected BlanketPhoto(Parcel in) {
        cartItemId = in.readString();
        slotId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cartItemId);
        dest.writeString(slotId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BlanketPhoto> CREATOR = new Creator<BlanketPhoto>() {
        @Override
        public BlanketPhoto createFromParcel(Parcel in) {
            return new BlanketPhoto(in);
        }

        @Override
        public BlanketPhoto[] newArray(int size) {
            return new BlanketPhoto[size];
        }
    };

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a photo without a cart item is
            // written without "cart_item_id" and reads back as null.
            json.put("cart_item_id", cartItemId);
            json.put("slot_id", slotId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public void setOwner(BlanketItem owner) {
        this.owner = owner;
    }

    public BlanketItem getOwner() {
        return owner;
    }

    public String getCartItemId() {
        return cartItemId;
    }

    public void setCartItemId(String cartItemId) {
        this.cartItemId = cartItemId;
    }

    /**
     * Returns the cart item id, the same value as getCartItemId.
     */
    public String getItemId() {
        return cartItemId;
    }

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    /** The edit the photo's cart item keeps for the slot. */
    public MDImageMeta getImageMeta() {
        // Gives null when the cart no longer holds the item or the item has no edit for this slot.
        MDCart.MDCartItem item = MDCart.getInstance().findItemById(cartItemId);
        return item != null ? item.getEditMeta(slotId) : null;
    }
}
