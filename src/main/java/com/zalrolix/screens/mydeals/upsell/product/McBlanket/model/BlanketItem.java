/*
 * Holds one blanket's state: its template id, the photos placed in its slots, the cart items those
 * photos came from, a sku key and a quantity. It round-trips through JSON with loadFromJson and
 * toJson, and through Parcel. It keeps the shared MDCart in step: putPhoto swaps out a slot's
 * previous photo along with its cart item, and restoreCartItems puts saved cart items back into
 * the cart after a load. getSkuInfo resolves the sku key through UpsellProductFactory.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 毛毯项目数据，包含模板id和照片列表
 */
public class BlanketItem implements Parcelable {
    private static final String TAG = BlanketItem.class.getSimpleName();

    protected ArrayList<BlanketPhoto> photos = new ArrayList<>();
    /**
     * Is not written to the Parcel, so an item rebuilt from a Parcel starts with an empty list.
     */
    protected ArrayList<MDCart.MDCartItem> cartItems = new ArrayList<>();
    @Deprecated
    protected String templateId;
    protected String skuKey;
    protected int quantity;

    protected BlanketItem(Parcel in) {
        // The read order must match writeToParcel exactly: template id, photos, quantity, sku key.
        templateId = in.readString();
        photos = new ArrayList<>();
        in.readTypedList(photos, BlanketPhoto.CREATOR);
        quantity = in.readInt();
        skuKey = in.readString();
    }

    public BlanketItem(String groupId) {
        templateId = groupId;
        // Takes the sku from the manager's current sku when one is set, and falls back to the
        // default sku otherwise.
        if (McBlanketManager.getInstance().getCurrentSku() != null) {
            skuKey = McBlanketManager.getInstance().getCurrentSku().getSku();
        } else {
            skuKey = McBlanketManager.getInstance().getDefaultSku();
        }
        quantity = 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(templateId);
        dest.writeTypedList(photos);
        dest.writeInt(quantity);
        dest.writeString(skuKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BlanketItem> CREATOR = new Creator<BlanketItem>() {
        @Override
        public BlanketItem createFromParcel(Parcel in) {
            return new BlanketItem(in);
        }

        @Override
        public BlanketItem[] newArray(int size) {
            return new BlanketItem[size];
        }
    };

    public void loadFromJson(JSONObject object) {
        // Absent keys give a null template, a quantity of 0 and a null sku key. The photos and
        // cart item lists are replaced only when their arrays are present, and entries that are
        // not objects are skipped.
        templateId = object.optString("template", null);
        quantity = object.optInt("quantity", 0);
        JSONArray jsonPhotos = object.optJSONArray("photos");
        if (jsonPhotos != null) {
            photos.clear();
            for (int i=0; i<jsonPhotos.length(); i++) {
                JSONObject jsonPhoto = jsonPhotos.optJSONObject(i);
                if (jsonPhoto == null)
                    continue;
                BlanketPhoto photo = new BlanketPhoto(jsonPhoto);
                // Each loaded photo is linked back to this item, the same as putPhoto does.
                photo.setOwner(this);
                photos.add(photo);
            }
        }
        JSONArray jsonCartItems = object.optJSONArray("cartitems");
        if (jsonCartItems != null) {
            cartItems.clear();
            for (int i=0; i<jsonCartItems.length(); i++) {
                JSONObject jsonCartItem = jsonCartItems.optJSONObject(i);
                if (jsonCartItem == null)
                    continue;
                MDCart.MDCartItem cartItem = new MDCart.MDCartItem(jsonCartItem);
                cartItems.add(cartItem);
            }
        }
        skuKey = object.optString("sku_key", null);
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // The keys mirror loadFromJson. With org.json, putting a null value removes the key,
            // so a null template or sku reads back as null.
            object.put("template", templateId);
            object.put("quantity", quantity);
            // photos
            JSONArray jsonPhotos = new JSONArray();
            for (BlanketPhoto photo : photos)
                jsonPhotos.put(photo.toJson());
            object.put("photos", jsonPhotos);
            // cartItems
            JSONArray jsonCartitems = new JSONArray();
            for (MDCart.MDCartItem cartItem : cartItems)
                jsonCartitems.put(cartItem.toCartJson());
            object.put("cartitems", jsonCartitems);
            object.put("sku_key", skuKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }


    public ArrayList<BlanketPhoto> getPhotos() {return photos; }

    public BlanketPhoto getPhoto(String slotId) {
        if (photos != null && !photos.isEmpty())
            for (BlanketPhoto photo : photos)
                if (TextUtils.equals(slotId, photo.slotId))
                    return photo;
        return null;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getSkuKey() {return skuKey; }
    public void setSkuKey(String skuKey) {this.skuKey = skuKey; }

    public UpsellProductFactory.ProductConfig getSkuInfo() {
        // Returns null, after logging, when the product factory has no products yet or does not
        // know this sku key.
        if (!UpsellProductFactory.getInstance().hasProducts()) {
            ScreenLog.error(TAG, "getSkuInfo--->isSkuMapReady failed!");
            return null;
        }
        UpsellProductFactory.ProductConfig skuInfo = UpsellProductFactory.getInstance().getProduct(skuKey);
        if (skuInfo == null) {
            ScreenLog.error(TAG, "getSkuInfo--->skuInfo == null!");
            return null;
        }
        return skuInfo;
    }



    public void addCartItem(MDCart.MDCartItem item) {
        cartItems.add(item);
    }

    public void restoreCartItems() {
        if (cartItems == null || cartItems.isEmpty())
            return;
        // Cart items are matched by md5. Items with an empty md5, and items the cart already
        // holds, are skipped, so calling this twice adds nothing new.
        for (MDCart.MDCartItem item : cartItems) {
            String id = item.getMd5();
            if (TextUtils.isEmpty(id))
                continue;
            if (MDCart.getInstance().findItemById(id)== null)
                MDCart.getInstance().addItem(item);
        }
    }

    private void removeCartItem(String id) {
        if (TextUtils.isEmpty(id))
            return;
        if (cartItems == null || cartItems.isEmpty())
            return;
        for (MDCart.MDCartItem item : cartItems) {
            String cartId = item.getItemId();
            // Matches on the item id ignoring case.
            if (TextUtils.isEmpty(cartId) || !cartId.equalsIgnoreCase(id))
                continue;
            MDCart.MDCartItem cartItem = MDCart.getInstance().findItemById(id);
            if (cartItem != null)
                MDCart.getInstance().removeItem(cartItem);
            cartItems.remove(item);
            // The break is required: removing from cartItems inside the for-each would make the
            // next iteration throw ConcurrentModificationException.
            break;
        }
    }

    public void putPhoto(BlanketPhoto photo) {
        // FIXME Duplicated slotId exception should be raised?
        BlanketPhoto existingPhoto = getPhoto(photo.slotId);
        if (existingPhoto != null) {
            photos.remove(existingPhoto);
            removeCartItem(existingPhoto.getCartItemId());
        }
        photos.add(photo);
        photo.setOwner(this);
        // Does nothing here; subclasses can override it to react after a photo is added.
        onPhotoChanged();

        String cartItemId = photo.getCartItemId();
        if (!TextUtils.isEmpty(cartItemId)) {
            MDCart.MDCartItem cartItem = MDCart.getInstance().findItemById(cartItemId);
            if (cartItem != null) {
                // Marks the newly placed photo's cart item as filtered once it is found in the
                // cart.
                cartItem.setFiltered(true);
            }
        }
    }

    protected void onPhotoChanged() {

    }
}
