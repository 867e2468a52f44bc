/*
 * Holds one design item for a product line, extending the pillow item with a SKU key that
 * getSkuInfo looks up in UpsellProductFactory. The constructor takes the key from DreamyManager's
 * current SKU. The key then travels with the item through Parcel writes, through JSON in the
 * sku_key field, and through duplicate, which copies the item through its CREATOR and then refills
 * the photo, caption and cart item lists. syncCartItems pushes the item's cart entries into the
 * shared MDCart, skipping any entry whose id is already there.
 */
package com.zalrolix.screens.mydeals.upsell.product.McDreamy.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.ProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowCaption;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowPhoto;

import java.util.ArrayList;

import org.json.JSONObject;

public class DreamyItem extends PillowItem {

    private static final String TAG = DreamyItem.class.getSimpleName();

    protected String skuKey;

    /**
     * Returns a DreamyItem through duplicate, so callers holding only a PillowItem still keep the
     * SKU key.
     */
    @Override
    public PillowItem cloneItem() {
        return duplicate();
    }

    /**
     * When DreamyManager has no current SKU, the key falls back to its default key, so getSku is
     * only called on a non-null current SKU.
     */
    public DreamyItem(String template_id) {
        super(template_id);
        this.skuKey = DreamyManager.getInstance().getCurrentSku() != null ?
                DreamyManager.getInstance().getCurrentSku().getSku() :
                DreamyManager.getInstance().getDefaultSkuKey();
    }

    /**
     * Reads the superclass fields first and the SKU key last, in the same order writeToParcel
     * writes them; changing either side's order shifts every field read after it.
     */
    protected DreamyItem(Parcel in) {
        super(in);

        this.skuKey = in.readString();
    }

    public static final Parcelable.Creator<DreamyItem> CREATOR = new Parcelable.Creator<DreamyItem>() {
        @Override
        public DreamyItem createFromParcel(Parcel source) {
            return new DreamyItem(source);
        }

        @Override
        public DreamyItem[] newArray(int size) {
            return new DreamyItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(skuKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A JSON object without sku_key sets the key to null, replacing the one the constructor chose.
     */
    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        this.skuKey = json.optString("sku_key", null);
    }

    /**
     * A failure while adding sku_key is printed and swallowed, so the returned object then lacks
     * the key but still holds the superclass fields.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        try {
            json.put("sku_key", skuKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * The parcel round trip through CREATOR copies the scalar fields and the SKU key. Each list on
     * the copy is then cleared and refilled from this item, with photos and captions going through
     * their own copy methods.
     */
    public DreamyItem duplicate() {
        DreamyItem item = DeviceUtils.copy(this, CREATOR);

        item.setSku(this.sku);

        // Deep-copy the photo, caption and cart item lists into the copy
        item.getPhotos().clear();
        ArrayList<PillowPhoto> photoList = getPhotos();

        if (photoList != null) {
            for (int i = 0; i < photoList.size(); i++) {
                item.addPhoto(photoList.get(i).copy());
            }
        }

        item.getCaptions().clear();
        ArrayList<PillowCaption> captionList = getCaptions();
        if (captionList != null) {
            for (int i = 0; i < captionList.size(); i++) {
                item.addCaption(captionList.get(i).copy());
            }
        }

        item.getCartItems().clear();

        ArrayList<MDCart.MDCartItem> cartItemList = getCartItems();
        if (cartItemList != null) {
            for (int i = 0; i < cartItemList.size(); i++) {
                // Cart items are passed to the copy as the same objects this item holds, while
                // photos and captions are copied first.
                item.addCartItem(cartItemList.get(i));
            }
        }
        item.setQuantity(getQuantity());
        item.setOptions(getOptions());
        this.skuKey = this.getSkuKey();
        return item;
    }

    @Deprecated
    @Override
    public String getSku() {
        return super.getSku();
    }

    @Deprecated
    @Override
    public void setSku(String v) {
        super.setSku(v);
    }

    public String getSkuKey() {
        return skuKey;
    }

    public void setSkuKey(String sku) {
        this.skuKey = sku;
    }

    /**
     * Logs and returns null both when the factory has no products loaded and when it has no
     * product for this key.
     */
    public ProductConfig getSkuInfo() {
        if (!UpsellProductFactory.getInstance().hasProducts()) {
            ScreenLog.error(TAG, "getSkuInfo--->isSkuMapReady failed!");
        } else {
            ProductConfig skuInfo = UpsellProductFactory.getInstance().getProduct(this.skuKey);

            if (skuInfo == null) {
                ScreenLog.error(TAG, "getSkuInfo--->skuInfo == null!");
            } else {
                return skuInfo;
            }
        }

        return null;
    }

    @Override
    @Deprecated
    public MDCart.MDCartItem getCartItem(int index) {
        return super.getCartItem(index);
    }

    /**
     * Adds only entries with a non-empty id, and only when MDCart has no item with that id, so
     * repeated calls never add the same id twice.
     */
    public void syncCartItems() {
        if (cartItems != null && !cartItems.isEmpty()) {
            for (MDCart.MDCartItem item : this.cartItems) {
                String itemId = item.getItemId();
                if (!TextUtils.isEmpty(itemId)) {
                    if (MDCart.getInstance().findItemById(itemId) == null) {
                        MDCart.getInstance().addItem(item);
                    }
                }
            }
        }
    }

    /**
     * Returns the stored count for the given key, or 1 when there is none.
     */
    @Override
    public int getCaptionCount(String caption_id) {
        // For example, with captionCounts {"c1": 3}, "c1" gives 3, while "c2", an empty id or a
        // null map gives 1.
        int count = 1;

        if (!TextUtils.isEmpty(caption_id) && captionCounts != null) {
            if (captionCounts.containsKey(caption_id)) {
                count = this.captionCounts.get(caption_id).intValue();
            }
        }

        return count;
    }
}
