/*
 * Holds one pop-socket group: its photos, the cart entries made for them, a quantity and a SKU,
 * and can be passed through an Android Parcel. A new item takes its SKU from the controller's
 * current product, or the controller's default when there is none, and starts with quantity 1.
 * addPhoto replaces any photo with the same id and drops the cart entry of the replaced photo. It
 * then links the new photo back to this item and marks the photo's entry in the shared MDCart as
 * filtered. addItemsToCart later pushes the held cart entries into MDCart, skipping ones it
 * already holds.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.mc.PopSocketController;

import java.util.ArrayList;

public class PopSocketItem implements Parcelable {

    private static final String TAG = PopSocketItem.class.getSimpleName();
    protected ArrayList<PopSocketPhoto> photos = new ArrayList<>();
    protected ArrayList<MDCart.MDCartItem> cartItems = new ArrayList<>();
    protected int quantity;
    protected String groupId;
    protected String skuCode;

    /**
     * Reads the fields in the same order writeToParcel writes them (group id, photos, quantity,
     * SKU), so changing either order breaks the other. cartItems is not in the parcel, so a
     * recreated item keeps the empty list from its field initializer.
     */
    protected PopSocketItem(Parcel in) {
        groupId = in.readString();
        photos = new ArrayList<>();
        in.readTypedList(this.photos, PopSocketPhoto.CREATOR);
        quantity = in.readInt();
        skuCode = in.readString();
    }

    public static final Creator<PopSocketItem> CREATOR = new Creator<PopSocketItem>() {
        @Override
        public PopSocketItem createFromParcel(Parcel in) {
            return new PopSocketItem(in);
        }

        @Override
        public PopSocketItem[] newArray(int size) {
            return new PopSocketItem[size];
        }
    };

    public PopSocketItem(String gid) {
        groupId = gid;
        // With no current product the SKU falls back to the controller's default code.
        skuCode = PopSocketController.getInstance().getCurrentProduct() != null
                ? PopSocketController.getInstance().getCurrentProduct().getSku()
                : PopSocketController.getInstance().getDefaultSkuCode();
        quantity = 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeTypedList(photos);
        dest.writeInt(quantity);
        dest.writeString(skuCode);
    }


    public String getGroupId() { return groupId; }

    public ArrayList<PopSocketPhoto> getPhotos() {
        return photos;
    }

    /**
     * Matching uses TextUtils.equals, so a null id matches a photo whose id is null. Returns the
     * first match, or null for an empty list or no match.
     */
    public PopSocketPhoto findPhoto(String id) {
        if (photos == null || photos.isEmpty()) {
            return null;
        }

        for (PopSocketPhoto photo : photos) {
            if (TextUtils.equals(id, photo.id)) {
                return photo;
            }
        }
        return null;
    }

    public PopSocketPhoto getFirstPhoto(){
        if (photos != null && photos.size() > 0){
            return photos.get(0);
        }

        return null;
    }

    public int getQuantity() { return quantity; }

    public void setSkuAndQuantity(String sku, int qty) {
        setSkuCode(sku);
        quantity = qty;
    }

    public String getSkuCode() {
        return skuCode;
    }

    public void setSkuCode(String skuCode) {
        this.skuCode = skuCode;
    }

    /**
     * Logs and returns null both when the factory has no products yet and when it has no product
     * for this SKU, so callers must handle null.
     */
    public UpsellProductFactory.ProductConfig getSkuInfo() {
        if (!UpsellProductFactory.getInstance().hasProducts()) {
            ScreenLog.error(TAG, "getSkuInfo--->isSkuMapReady failed!");
            return null;
        }
        UpsellProductFactory.ProductConfig skuInfo = UpsellProductFactory.getInstance().getProduct(skuCode);
        if (skuInfo == null) {
            ScreenLog.error(TAG, "getSkuInfo--->skuInfo == null!");
            return null;
        }

        return skuInfo;
    }

    public ArrayList<MDCart.MDCartItem> getCartItems() {
        return cartItems;
    }

    public void addCartItem(MDCart.MDCartItem item) {
        cartItems.add(item);
    }

    /**
     * An entry is added only when its md5 is non-empty and the shared cart has no item under that
     * id, so calling this twice adds no duplicates.
     */
    public void addItemsToCart() {
        if (cartItems == null || cartItems.isEmpty()) {
            return;
        }
        for (MDCart.MDCartItem item : cartItems) {
            String uuid = item.getMd5();
            if (!TextUtils.isEmpty(uuid) && MDCart.getInstance().findItemById(uuid) == null) {
                MDCart.getInstance().addItem(item);
            }
        }
    }

    /**
     * Compares the given value case-insensitively with each entry's md5. The first match is
     * removed from the shared cart, looked up by the given value, and from this item's list.
     */
    private void removeCartItemBySku(String sku) {
        if (TextUtils.isEmpty(sku)) {
            return;
        }
        if (cartItems == null || cartItems.isEmpty()) {
            return;
        }
        for (MDCart.MDCartItem item: cartItems) {
            String itemSKU = item.getMd5();
            if (!TextUtils.isEmpty(sku) && sku.equalsIgnoreCase(itemSKU)) {
                MDCart.MDCartItem cartItem = MDCart.getInstance().findItemById(sku);
                if (cartItem != null) {
                    MDCart.getInstance().removeItem(cartItem);
                }
                cartItems.remove(item);
                // Stopping right after cartItems.remove is needed because the for-each iterator
                // would throw on its next step once the ArrayList has changed.
                break;

            }
        }
    }

    public void addPhoto(PopSocketPhoto photo) {
        // A photo with the same id is replaced, not duplicated. Example: adding a second photo
        // with id "p1" removes the first "p1" and its cart entry, leaving one "p1" in the list.
        PopSocketPhoto foundPhoto = findPhoto(photo.id);
        if (foundPhoto != null) {
            photos.remove(foundPhoto);
            removeCartItemBySku(foundPhoto.getCartItemId());
        }
        photos.add(photo);
        photo.setParentItem(this);
        // Runs after the photo is in the list and linked to this item, so an override sees the
        // updated photos.
        onPhotoChanged();
        String cartId = photo.getCartItemId();
        if (!TextUtils.isEmpty(cartId)) {
            // Only an entry already in the shared cart is marked filtered; an empty cart id or a
            // missing entry changes nothing.
            MDCart.MDCartItem cartItem =  MDCart.getInstance().findItemById(cartId);
            if (cartItem != null) {
                cartItem.setFiltered(true);
            }
        }
    }

    /**
     * Empty hook that addPhoto calls; subclasses may override it to react to photo changes.
     */
    protected void onPhotoChanged() {
    }

}
