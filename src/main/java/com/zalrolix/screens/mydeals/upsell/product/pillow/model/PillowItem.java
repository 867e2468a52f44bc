/*
 * Models one pillow being designed and moves it between JSON and a Parcel. The scalar fields, the
 * photo-to-cart links and the per-sku counts round-trip through toJson and fromJson. The parcel
 * adds the cart items, the captions and each photo's image meta after that JSON string. cloneItem
 * reuses the JSON path and then copies what JSON leaves out. A pillow keeps at most one photo and
 * one cart item, because addPhoto and addCartItem replace rather than append.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.common.MDCart;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A pillow being designed: its design (template id), the photo, the caption, the pillow colour and
 * how many of each size (sku) are ordered.
 */
public class PillowItem implements Parcelable {
    protected String templateId;
    protected String sku;
    protected String color = "";
    protected int quantity = 1;
    protected JSONObject options;
    protected ArrayList<PillowPhoto> photos = new ArrayList<>();
    protected ArrayList<PillowCaption> captions = new ArrayList<>();
    protected ArrayList<MDCart.MDCartItem> cartItems = new ArrayList<>();
    /**
     * Ordered count per sku, written to JSON under "counts" as an object keyed by sku.
     */
    protected HashMap<String, Integer> counts = new HashMap<>();
    /**
     * Looked up by caption id in getCaptionCount. It is not part of the JSON or the parcel.
     */
    protected Map<String, Integer> captionCounts = new HashMap<>();

    public PillowItem(String templateId) {
        this.templateId = templateId;
    }

    /**
     * Must read in writeToParcel's order: JSON, cart item count and items, caption list, then
     * photo metas. The JSON comes first so that photos again holds as many entries as when
     * written; the last loop relies on this to pair each photo with its meta. If the JSON cannot
     * be parsed, the error is printed and the fields keep their defaults.
     */
    protected PillowItem(Parcel in) {
        try {
            fromJson(new JSONObject(in.readString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            cartItems.add(in.readParcelable(MDCart.MDCartItem.class.getClassLoader()));
        }
        // Captions travel as a Serializable list because toJson leaves them out.
        in.readList(captions, PillowCaption.class.getClassLoader());
        for (PillowPhoto photo : photos) {
            photo.imageMeta = in.readParcelable(MDImageMeta.class.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson().toString());
        dest.writeInt(cartItems.size());
        for (MDCart.MDCartItem item : cartItems) {
            dest.writeParcelable(item, flags);
        }
        dest.writeList(captions);
        // One meta per photo, in list order. PillowPhoto.toJson holds only the cart item and slot
        // ids, so the placement must be carried here.
        for (PillowPhoto photo : photos) {
            dest.writeParcelable(photo.imageMeta, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PillowItem> CREATOR = new Creator<PillowItem>() {
        @Override
        public PillowItem createFromParcel(Parcel in) {
            return new PillowItem(in);
        }

        @Override
        public PillowItem[] newArray(int size) {
            return new PillowItem[size];
        }
    };

    /**
     * Replaces templateId, sku, color, quantity, options, photos and counts. Captions, cart items
     * and captionCounts are left as they were. Missing keys give a null template and sku, an empty
     * colour and quantity 1. For example, {"counts":{"A":2}} leaves counts as A→2.
     */
    public void fromJson(JSONObject json) {
        templateId = json.optString("template", null);
        sku = json.optString("sku", null);
        color = json.optString("color", "");
        quantity = json.optInt("quantity", 1);
        options = json.optJSONObject("options");
        photos.clear();
        JSONArray p = json.optJSONArray("photos");
        for (int i = 0; p != null && i < p.length(); i++) {
            photos.add(new PillowPhoto(p.optJSONObject(i)));
        }
        counts.clear();
        JSONObject c = json.optJSONObject("counts");
        if (c != null) {
            for (java.util.Iterator<String> it = c.keys(); it.hasNext(); ) {
                String key = it.next();
                counts.put(key, c.optInt(key));
            }
        }
    }

    /**
     * A failure while building is printed, and the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("template", templateId);
            json.put("sku", sku);
            json.put("color", color);
            json.put("quantity", quantity);
            json.put("options", options);
            JSONArray p = new JSONArray();
            for (PillowPhoto photo : photos) {
                p.put(photo.toJson());
            }
            json.put("photos", p);
            json.put("counts", new JSONObject(counts));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Copies the fields through JSON, then swaps the rebuilt photos for copies that keep their
     * image meta, which the JSON drops. It also appends copies of the captions. The cart items are
     * the same objects, added to the clone's own list.
     */
    public PillowItem cloneItem() {
        PillowItem item = new PillowItem(templateId);
        item.fromJson(toJson());
        item.photos.clear();
        for (PillowPhoto photo : photos) {
            item.photos.add(photo.copy());
        }
        for (PillowCaption caption : captions) {
            item.addCaption(caption.copy());
        }
        item.cartItems.addAll(cartItems);
        return item;
    }

    public String getTemplateId() {
        return templateId;
    }

    /** The design, from the catalogue's templates (PriceManager). */
    public PillowTemplate getTemplate() {
        // Looked up on each call rather than stored in the item.
        return PriceManager.getInstance().getTemplate(templateId);
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color == null ? "" : color;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public JSONObject getOptions() {
        return options;
    }

    public void setOptions(JSONObject options) {
        this.options = options;
    }

    /** How many pillows of this size (sku) are ordered; 0 when none. */
    public int getCount(String sku) {
        // A null sku, or one never set, gives 0. For example, after setCount("A", 3),
        // getCount("A") is 3 and getCount("B") is 0.
        Integer count = sku != null ? counts.get(sku) : null;
        return count != null ? count : 0;
    }

    public void setCount(String sku, int count) {
        // A null sku is ignored, so counts never holds a null key from here.
        if (sku != null) {
            counts.put(sku, count);
        }
    }

    public int getQuantity(String sku) {
        return getCount(sku);
    }

    public int getCaptionCount(String captionId) {
        Integer count = captionId != null ? captionCounts.get(captionId) : null;
        return count != null ? count : 0;
    }

    public ArrayList<PillowPhoto> getPhotos() {
        return photos;
    }

    public void addPhoto(PillowPhoto photo) {
        // one photo per pillow: the new one replaces the old
        photos.clear();
        photos.add(photo);
    }

    public PillowPhoto getPhoto() {
        return photos.isEmpty() ? null : photos.get(0);
    }

    public boolean isSlotEmpty(int index) {
        return !hasPhotoAt(index);
    }

    public boolean hasPhotoAt(int index) {
        // The index must fall within photos. Since addPhoto keeps a single photo, only index 0 can
        // be true once a photo is added.
        return index >= 0 && index < photos.size();
    }

    /** The photo with its placement for the ordered size. */
    public PillowPhoto getSizeInfo() {
        return getPhoto();
    }

    public ArrayList<PillowCaption> getCaptions() {
        return captions;
    }

    public void addCaption(PillowCaption caption) {
        captions.add(caption);
    }

    public PillowCaption getCaption() {
        // Never returns null. With no captions it adds an empty one, so calling it changes the
        // list.
        if (captions.isEmpty()) {
            captions.add(new PillowCaption());
        }
        return captions.get(0);
    }

    public boolean isDefaultText(int index) {
        // An index past the end counts as default text.
        return index >= captions.size() || captions.get(index).isDefaultText();
    }

    public ArrayList<MDCart.MDCartItem> getCartItems() {
        return cartItems;
    }

    public void addCartItem(MDCart.MDCartItem item) {
        // one photo per pillow: its cart item replaces the old one
        cartItems.clear();
        cartItems.add(item);
    }

    public MDCart.MDCartItem getCartItem(int index) {
        // An out-of-range index gives null instead of throwing.
        return index >= 0 && index < cartItems.size() ? cartItems.get(index) : null;
    }
}
