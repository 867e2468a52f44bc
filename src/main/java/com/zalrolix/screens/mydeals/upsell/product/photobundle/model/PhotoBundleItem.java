/*
 * Holds the photos chosen for one template group, plus a count, a product SKU and the cart items
 * tied to it, and can be written to and read from an Android Parcel. addPhoto keeps one photo per
 * slot id. A photo already in that slot is dropped, and the cart item matching its cart guid is
 * removed from both this item and the shared MDCart. Parceling carries the template id, photos,
 * count and product id; cart items are not written, so a restored item starts with an empty
 * cart-item list.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;

import java.util.ArrayList;

public class PhotoBundleItem implements Parcelable {
    private static final String TAG = PhotoBundleItem.class.getSimpleName();

    public static final Parcelable.Creator<PhotoBundleItem> CREATOR = new Parcelable.Creator<PhotoBundleItem>() {
        @Override
        public PhotoBundleItem createFromParcel(Parcel in) {
            return new PhotoBundleItem(in);
        }

        @Override
        public PhotoBundleItem[] newArray(int size) {
            return new PhotoBundleItem[size];
        }
    };

    protected String templateId;

    protected ArrayList<PhotoBundlePhoto> photos;
    protected int count;
    protected String productId;

    protected ArrayList<MDCart.MDCartItem> cartItems;


    /**
     * Reads the SKU of the first upsell product, so the upsell data must hold at least one product
     * before any item is created. count starts at 1.
     */
    public PhotoBundleItem(String group_id) {
        photos = new ArrayList<PhotoBundlePhoto>();
        cartItems = new ArrayList<MDCart.MDCartItem>();
        this.templateId = group_id;

        this.productId = MyDealsUpsellManager.getInstance().getUpsellData().getProducts().get(0).getSku();
        this.count = 1;
    }

    /**
     * Fields must be read in the same order writeToParcel writes them: templateId, photos, count,
     * productId.
     */
    protected PhotoBundleItem(Parcel in) {
        this.cartItems = new ArrayList<MDCart.MDCartItem>();
        this.templateId = in.readString();

        this.photos = new ArrayList<PhotoBundlePhoto>();
        in.readTypedList(photos, PhotoBundlePhoto.CREATOR);
        this.count = in.readInt();
        this.productId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(templateId);

        dest.writeTypedList(photos);
        dest.writeInt(count);
        dest.writeString(productId);
    }

    public ArrayList<PhotoBundlePhoto> getPhotos() {
        return photos;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null slotId matches a photo whose slotId is
     * null. The first match wins.
     */
    public PhotoBundlePhoto getPhoto(String slotId) {
        PhotoBundlePhoto pbp;
        if (photos == null || photos.isEmpty()) {
            return null;
        }

        for (PhotoBundlePhoto photo : photos) {
            pbp = photo;
            if (TextUtils.equals(slotId, pbp.slotId)) {
                return pbp;
            }
        }
        return null;
    }

    public void addCartItem(MDCart.MDCartItem cartItem) {
        cartItems.add(cartItem);
    }

    /**
     * Item ids are compared ignoring case. The entry is removed from the shared MDCart only if
     * findItemById finds it, but it is always dropped from the local list.
     */
    private void removeCartItem(String guid) {
        String mdCartItemKey;
        MDCart.MDCartItem mdCartItem;
        if (TextUtils.isEmpty(guid)) {
            return;
        }
        if (cartItems == null || cartItems.isEmpty()) {
            return;
        }
        for (MDCart.MDCartItem item : cartItems) {
            mdCartItem = item;
            mdCartItemKey = mdCartItem.getItemId();
            if (!TextUtils.isEmpty(guid) && mdCartItemKey.equalsIgnoreCase(guid)) {
                MDCart.MDCartItem cartEntry = MDCart.getInstance().findItemById(guid);
                if (cartEntry != null) {
                    MDCart.getInstance().removeItem(cartEntry);
                }
                // The method returns right after removing, so the for-each loop never continues
                // over the modified list; continuing would raise ConcurrentModificationException.
                cartItems.remove(mdCartItem);
                return;
            }
        }
    }

    /**
     * photo must be non-null because its slotId is read first. The replaced photo's cart guid
     * decides which cart item is removed.
     */
    public void addPhoto(PhotoBundlePhoto photo) {
        PhotoBundlePhoto existingPhoto = getPhoto(photo.slotId);
        if (existingPhoto != null) {
            photos.remove(existingPhoto);
            removeCartItem(existingPhoto.getCartGuid());
        }

        photos.add(photo);
        // Links the photo back to this item after it is stored.
        photo.attachItem(this);

        // The base notifyChanged does nothing; subclasses can override it to react to each added
        // photo.
        notifyChanged();
    }

    public void clearPhotos() {
        // Only photos are cleared; cart items and the shared cart are left as they are.
        photos.clear();
    }

    protected void notifyChanged() {
    }

}
