/*
 * Holds the photo placed in one slot of a pop socket design (its slot id, its cart item id and its
 * crop meta) and moves those three through an Android Parcel. The parent item is never written, so
 * a copy rebuilt from a parcel has none until setParentItem is called.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper;

/**
 * The photo in one slot of a pop socket design: the slot (its id), the cart item it comes from and
 * its crop.
 */
public class PopSocketPhoto implements Parcelable {
    /** the slot the photo fills */
    public String id;
    private String cartItemId;
    private MDPhotoEditHelper.MDImageMeta imageMeta;
    /**
     * Left out of writeToParcel, so it must be set again after unparcelling.
     */
    private transient PopSocketItem parentItem;

    public PopSocketPhoto() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them (id, cartItemId, imageMeta);
     * changing one order without the other mixes the fields up.
     */
    protected PopSocketPhoto(Parcel in) {
        id = in.readString();
        cartItemId = in.readString();
        imageMeta = in.readParcelable(MDPhotoEditHelper.MDImageMeta.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(cartItemId);
        dest.writeParcelable(imageMeta, flags);
    }

    @Override
    public int describeContents() {
        // 0: the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<PopSocketPhoto> CREATOR = new Creator<PopSocketPhoto>() {
        @Override
        public PopSocketPhoto createFromParcel(Parcel in) {
            return new PopSocketPhoto(in);
        }

        @Override
        public PopSocketPhoto[] newArray(int size) {
            return new PopSocketPhoto[size];
        }
    };

    public String getSlotId() {
        return id;
    }

    public void setSlotId(String slotId) {
        this.id = slotId;
    }

    public String getCartItemId() {
        return cartItemId;
    }

    public void setCartItemId(String cartItemId) {
        this.cartItemId = cartItemId;
    }

    /** the cart item of the photo (MDCart's cart json) */
    public String getItemId() {
        // Same value as getCartItemId.
        return cartItemId;
    }

    public MDPhotoEditHelper.MDImageMeta getImageMeta() {
        return imageMeta;
    }

    public void setImageMeta(MDPhotoEditHelper.MDImageMeta imageMeta) {
        this.imageMeta = imageMeta;
    }

    public void setParentItem(PopSocketItem parentItem) {
        this.parentItem = parentItem;
    }
}
