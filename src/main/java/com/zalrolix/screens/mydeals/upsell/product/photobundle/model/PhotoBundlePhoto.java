/*
 * Holds the photo for one bundle slot and carries it through a Parcel: the slot id, the cart item
 * it comes from, the photo path, its pixel size and its edit meta. The linked PillowItem-style
 * reference in item stays in memory only and is never written to the parcel.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.screens.mydeals.MDPhotoEditHelper;

/**
 * The photo in one slot of the bundle: the cart item it comes from, its size and its crop.
 */
public class PhotoBundlePhoto implements Parcelable {
    public String slotId;
    private String cartItemId;
    private String photoPath;
    private int width;
    private int height;
    private MDPhotoEditHelper.MDImageMeta imageMeta;
    /**
     * Set only through attachItem. It is transient and not written by writeToParcel, so an object
     * rebuilt from a parcel starts with null here.
     */
    private transient PhotoBundleItem item;

    public PhotoBundlePhoto() {
    }

    /**
     * Reads slotId, cartItemId, photoPath, width, height and imageMeta in exactly the order
     * writeToParcel writes them. A change to one order must be made to the other, or every later
     * field reads the wrong bytes.
     */
    protected PhotoBundlePhoto(Parcel in) {
        slotId = in.readString();
        cartItemId = in.readString();
        photoPath = in.readString();
        width = in.readInt();
        height = in.readInt();
        imageMeta = in.readParcelable(MDPhotoEditHelper.MDImageMeta.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(slotId);
        dest.writeString(cartItemId);
        dest.writeString(photoPath);
        dest.writeInt(width);
        dest.writeInt(height);
        // The meta goes last as a nested Parcelable. The reading constructor uses that class's
        // loader to rebuild it.
        dest.writeParcelable(imageMeta, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PhotoBundlePhoto> CREATOR = new Creator<PhotoBundlePhoto>() {
        @Override
        public PhotoBundlePhoto createFromParcel(Parcel in) {
            return new PhotoBundlePhoto(in);
        }

        @Override
        public PhotoBundlePhoto[] newArray(int size) {
            return new PhotoBundlePhoto[size];
        }
    };

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public String getCartItemId() {
        return cartItemId;
    }

    public void setCartItemId(String cartItemId) {
        this.cartItemId = cartItemId;
    }

    /** the cart item that holds this photo */
    public String getCartGuid() {
        // Returns the same value as getCartItemId.
        return cartItemId;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public MDPhotoEditHelper.MDImageMeta getImageMeta() {
        return imageMeta;
    }

    public void setImageMeta(MDPhotoEditHelper.MDImageMeta imageMeta) {
        this.imageMeta = imageMeta;
    }

    /**
     * Keeps the reference only in the transient field, so it is lost when the photo goes through a
     * parcel.
     */
    public void attachItem(PhotoBundleItem item) {
        this.item = item;
    }
}
