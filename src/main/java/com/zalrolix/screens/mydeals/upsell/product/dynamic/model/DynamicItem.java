/*
 * Holds the editable state of one dynamic design and turns it into and out of JSON. The
 * uid-and-sku constructor seeds captions from the first layout of the template layer it finds for
 * that uid. The no-arg constructor plus fromJson rebuild a design from saved JSON, and copy chains
 * toJson and fromJson. Photos and captions are each kept one per slot name by addPhoto and
 * updateCaption, and isComplete checks photos against the slots of the current template and
 * layout. Cart items are also kept in the shared MDCart, which onRestored refills after a restore,
 * and quantities are kept per sku with a general fallback.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.model;

import android.text.TextUtils;

import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.slot.DynamicSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.CaptionLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * One design of a dynamic product: the template product (layer code) and layout it uses, its
 * background, the photos in its slots, its captions and how many are ordered per sku. The uid keys
 * it in DynamicItemManager; the same id is the design set id in the cart.
 */
public class DynamicItem {
    /**
     * Random when built empty, else the given uid; fromJson keeps the current value when the JSON
     * has none.
     */
    private String uid;
    /** The template product (layer code) of the template the design uses. */
    private String templateId;
    private String layoutId;
    private String backgroundId;
    private String backgroundColor;
    private String themeId;
    /** The product config (sku) the design is ordered as. */
    private String sku;
    private String entryPoint;
    private String sourceTag;
    private String orderKey;
    /**
     * Stored and saved as is, 0 by default and after fromJson without a value; nothing in this
     * class interprets it.
     */
    private int status;
    /**
     * General count, used by getQuantity for any sku without its own entry in quantities; starts
     * at 1.
     */
    private int quantity = 1;
    private final ArrayList<DynamicPhoto> photos = new ArrayList<>();
    private final ArrayList<DynamicCaption> captions = new ArrayList<>();
    /**
     * Neither written by toJson nor read by fromJson, so a copy starts with an empty list and the
     * list lives only in memory.
     */
    private final ArrayList<DynamicSlot> adjustedSlots = new ArrayList<>();
    /**
     * Cart items this design put in MDCart; onRestored adds back any the cart no longer has.
     */
    private final ArrayList<MDCart.MDCartItem> cartItems = new ArrayList<>();
    /**
     * Per-sku counts that override quantity; saved as a JSON object of sku to int.
     */
    private final HashMap<String, Integer> quantities = new HashMap<>();

    public DynamicItem() {
        // A fresh random UUID; fromJson overwrites it when the JSON carries a uid.
        uid = UUID.randomUUID().toString();
    }

    public DynamicItem(String uid, String sku) {
        this.uid = uid;
        // The uid is also taken as the template id, and the template layer is looked up by that
        // same value.
        this.templateId = uid;
        this.sku = sku;
        CaptionLayout layer = DynamicTemplateManager.getInstance().getTemplateLayer(uid);
        if (layer != null && !layer.getLayouts().isEmpty()) {
            // Only the first layout of the layer is used, and its caption slots give one caption
            // each, in order.
            layoutId = layer.getLayouts().get(0).getKey();
            DynamicLayout layout = layer.getLayouts().get(0);
            for (int i = 0; i < layout.getCaptionSlots().size(); i++) {
                DynamicCaption caption = new DynamicCaption();
                try {
                    caption.setSlot(layout.getCaptionSlots().get(i).name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                caption.setText(layout.getCaptionSlots().get(i).text);
                captions.add(caption);
            }
        }
    }

    public DynamicItem copy() {
        DynamicItem item = new DynamicItem();
        // The round trip copies all saved fields; the copy keeps this uid because fromJson reads
        // it back over the random one.
        item.fromJson(toJson());
        item.cartItems.clear();
        // Replaces the cart items rebuilt from JSON with this item's own objects, so both designs
        // hold the same MDCartItem instances.
        item.cartItems.addAll(cartItems);
        return item;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("template", templateId);
            json.put("layout", layoutId);
            json.put("background", backgroundId);
            json.put("bg_color", backgroundColor);
            json.put("theme", themeId);
            json.put("sku", sku);
            json.put("entry_point", entryPoint);
            json.put("source_tag", sourceTag);
            json.put("order_key", orderKey);
            json.put("status", status);
            json.put("quantity", quantity);
            JSONArray a = new JSONArray();
            for (DynamicPhoto photo : photos) {
                a.put(photo.toJson());
            }
            json.put("photos", a);
            a = new JSONArray();
            for (DynamicCaption caption : captions) {
                a.put(caption.toJson());
            }
            json.put("captions", a);
            // Builds the object straight from the map, e.g. {A=3} becomes {"A":3}.
            json.put("quantities", new JSONObject(quantities));
            a = new JSONArray();
            for (MDCart.MDCartItem item : cartItems) {
                a.put(item.toCartJson());
            }
            json.put("cartitems", a);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public void fromJson(JSONObject json) {
        // Fields other than uid fall back to null, status to 0 and quantity to 1 when missing, so
        // a partial JSON resets them rather than keeping current values.
        uid = json.optString("uid", uid);
        templateId = json.optString("template", null);
        layoutId = json.optString("layout", null);
        backgroundId = json.optString("background", null);
        backgroundColor = json.optString("bg_color", null);
        themeId = json.optString("theme", null);
        sku = json.optString("sku", null);
        entryPoint = json.optString("entry_point", null);
        sourceTag = json.optString("source_tag", null);
        orderKey = json.optString("order_key", null);
        status = json.optInt("status", 0);
        quantity = json.optInt("quantity", 1);
        photos.clear();
        JSONArray a = json.optJSONArray("photos");
        for (int i = 0; a != null && i < a.length(); i++) {
            photos.add(new DynamicPhoto(a.optJSONObject(i)));
        }
        captions.clear();
        a = json.optJSONArray("captions");
        for (int i = 0; a != null && i < a.length(); i++) {
            captions.add(new DynamicCaption(a.optJSONObject(i)));
        }
        quantities.clear();
        JSONObject q = json.optJSONObject("quantities");
        for (Iterator<String> i = q != null ? q.keys() : null; i != null && i.hasNext(); ) {
            String key = i.next();
            // optInt without a fallback gives 0 for a value that isn't a number.
            quantities.put(key, q.optInt(key));
        }
        cartItems.clear();
        a = json.optJSONArray("cartitems");
        for (int i = 0; a != null && i < a.length(); i++) {
            cartItems.add(new MDCart.MDCartItem(a.optJSONObject(i)));
        }
    }

    /** After a restore from file: the cart items the cart lost are put back. */
    public void onRestored() {
        for (MDCart.MDCartItem item : cartItems) {
            // Matched by item id, so a cart item already back in the cart isn't added twice.
            if (MDCart.getInstance().findItemById(item.getItemId()) == null) {
                MDCart.getInstance().addItem(item);
            }
        }
    }

    public String getUid() {
        return uid;
    }

    public String getKey() {
        return uid;
    }

    /** The layout the design uses within its template product. */
    public String getItemKey() {
        return layoutId;
    }

    public String getDesignSetId() {
        return uid;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getTemplateKey() {
        return templateId;
    }

    public String getTemplateName() {
        return templateId;
    }

    public String getLayerCode() {
        return templateId;
    }

    public String getProductId() {
        return templateId;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public String getLayoutKey() {
        return layoutId;
    }

    public String getLayerName() {
        return layoutId;
    }

    public String getSizeVariant() {
        return layoutId;
    }

    public String getVariantId() {
        return layoutId;
    }

    /** The design moves to another template product and layout. */
    public void setTemplate(String templateId, String layoutId) {
        // An empty or null template id leaves the template as it is; the layout is replaced in any
        // case, even by null.
        if (!TextUtils.isEmpty(templateId)) {
            this.templateId = templateId;
        }
        this.layoutId = layoutId;
    }

    public void setEntryPointAndVariant(String entryPoint, String layoutId) {
        this.entryPoint = entryPoint;
        this.layoutId = layoutId;
    }

    public void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    public String getBackgroundId() {
        return backgroundId;
    }

    public String getBackgroundKey() {
        return backgroundId;
    }

    public void setBackgroundId(String backgroundId) {
        this.backgroundId = backgroundId;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String color) {
        backgroundColor = color;
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public String getSku() {
        return sku;
    }

    public String getSkuKey() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public UpsellProductFactory.ProductConfig getProduct() {
        // Null without a sku; otherwise whatever the factory returns for that sku.
        return sku != null ? UpsellProductFactory.getInstance().getProduct(sku) : null;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getQuantity(String sku) {
        // Example: quantity 2 and quantities {A=3} give 3 for "A" and 2 for "B" or null.
        Integer q = sku != null ? quantities.get(sku) : null;
        return q != null ? q : quantity;
    }

    public void setQuantity(int quantity) {
        // Also records the count for the current sku, so after a later sku change the old sku
        // still keeps this count.
        this.quantity = quantity;
        if (sku != null) {
            quantities.put(sku, quantity);
        }
    }

    public void setQuantity(String sku, int quantity) {
        // A null sku changes nothing, and the general quantity is left alone.
        if (sku != null) {
            quantities.put(sku, quantity);
        }
    }

    public ArrayList<DynamicPhoto> getPhotos() {
        return photos;
    }

    public int getPhotoCount() {
        return photos.size();
    }

    /** A photo for its slot: it replaces the photo the slot had. */
    public void addPhoto(DynamicPhoto photo) {
        for (int i = 0; i < photos.size(); i++) {
            // Matching is on getSlotName, which falls back to the slot id, so this method keeps at
            // most one photo per slot name.
            if (TextUtils.equals(photos.get(i).getSlotName(), photo.getSlotName())) {
                photos.set(i, photo);
                return;
            }
        }
        photos.add(photo);
    }

    public DynamicPhoto getPhoto(String slotName) {
        for (DynamicPhoto photo : photos) {
            if (TextUtils.equals(photo.getSlotName(), slotName)) {
                return photo;
            }
        }
        return null;
    }

    public DynamicPhoto findPhoto(String slotName) {
        return getPhoto(slotName);
    }

    public ArrayList<MDCart.MDCartItem> getCartItems() {
        return cartItems;
    }

    public void addCartItem(MDCart.MDCartItem item) {
        if (!cartItems.contains(item)) {
            cartItems.add(item);
        }
    }

    /** The cart item holding the photo of that slot. */
    public MDCart.MDCartItem getCartItem(String slotName) {
        DynamicPhoto photo = getPhoto(slotName);
        // Null when the slot has no photo or the cart has no item with the photo's item id.
        return photo != null ? MDCart.getInstance().findItemById(photo.getItemId()) : null;
    }

    /** The slots the user resized on the canvas. */
    public ArrayList<DynamicSlot> getAdjustedSlots() {
        return adjustedSlots;
    }

    /** The photo slots of the design's layout. */
    public ArrayList<DynamicSlot> getSlots() {
        // Looked up by template and layout on each call; a missing layout yields a new empty list.
        DynamicLayout layout = DynamicTemplateManager.getInstance().findLayerItem(templateId, layoutId);
        return layout != null ? layout.getSlots() : new ArrayList<DynamicSlot>();
    }

    /** Every photo slot of the layout has a photo. */
    public boolean isComplete() {
        ArrayList<DynamicSlot> slots = getSlots();
        // Without known slots, any one photo counts as complete; with no photos, false.
        if (slots.isEmpty()) {
            return !photos.isEmpty();
        }
        for (DynamicSlot slot : slots) {
            // Example: slots a and b with a photo only for a returns false at b.
            if (getPhoto(slot.name) == null) {
                return false;
            }
        }
        return true;
    }

    public ArrayList<DynamicCaption> getCaptions() {
        return captions;
    }

    public DynamicCaption getCaption() {
        // The first caption, which for a design built from a template is the first caption slot of
        // its first layout.
        return captions.isEmpty() ? null : captions.get(0);
    }

    public DynamicCaption getCaption(String slotName) {
        for (DynamicCaption caption : captions) {
            if (TextUtils.equals(caption.getSlot(), slotName)) {
                return caption;
            }
        }
        return null;
    }

    /** The edited caption replaces the caption of its slot. */
    public void updateCaption(DynamicCaption caption) {
        for (int i = 0; i < captions.size(); i++) {
            // A caption whose slot matches replaces the old one in place, keeping its index; an
            // unmatched slot is appended.
            if (TextUtils.equals(captions.get(i).getSlot(), caption.getSlot())) {
                captions.set(i, caption);
                return;
            }
        }
        captions.add(caption);
    }

    public boolean isDefaultText(int index) {
        // An index past the captions counts as default text, e.g. index 2 with one caption gives
        // true.
        return index >= captions.size() || !captions.get(index).isEdited();
    }
}
