/*
 * Holds one tile item of a project (template, photos, captions, quantity, type, cart entry,
 * placement and shape) and moves it between three forms. loadFromJson and toJson map it to and
 * from JSON, the Parcel constructor and writeToParcel pass it through a Parcel in one fixed field
 * order, and duplicate builds a copy from DeviceUtils.copy and then refills it through the
 * setters. Photos and captions get a back-reference to their owning item when added through
 * loadFromJson, setPhoto or setCaption. Offset travels through the Parcel and duplicate but is
 * never written to JSON.
 */
package com.alnoro.jallator.project.tile.data;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.util.CollectionUtils;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>PTItem class.</p>
 */
public class PTItem implements Parcelable {
    /**
     * Sentinel (-1, -1) for an unset position or offset; both fields start as this one shared
     * instance, while loadFromJson builds a new Point with the same -1 defaults for missing
     * coordinates.
     */
    public static final Point UNSET_POINT = new Point(-1, -1);

    protected String template;
    protected ArrayList<PTPhoto> photos = new ArrayList<>();
    protected ArrayList<PTCaption> captions = new ArrayList<>();
    protected int quantity = 0;
    protected String type;
    protected CartItem cartItem;

    // Position, UNSET_POINT (-1, -1) when not set
    protected Point position = UNSET_POINT;
    /**
     * Setting this through setShowAddPlaceholder also recomputes forceShowFakeAddPlaceholder.
     */
    protected boolean showAddPlaceholder = false;
    protected boolean forceShowFakeAddPlaceholder = false;
    // Offset, UNSET_POINT (-1, -1) when not set
    protected Point offset = UNSET_POINT;

    protected String shapeUrl;
    protected String shapeColor;
    protected String shapeName;

    /**
     * <p>Constructor for PTItem.</p>
     */
    public PTItem(){}

    /**
     * <p>Constructor for PTItem.</p>
     *
     * @param in a {@link android.os.Parcel} object.
     */
    protected PTItem(Parcel in) {
        // Reads must follow exactly the order of writeToParcel; moving or adding a field on one
        // side without the other misaligns every later value.
        template = in.readString();
        photos = new ArrayList<>();
        // Photos and captions read here get no back-reference to this item, unlike those loaded
        // from JSON.
        in.readTypedList(photos, PTPhoto.CREATOR);
        captions = new ArrayList<>();
        in.readTypedList(captions, PTCaption.CREATOR);
        quantity = in.readInt();
        type = in.readString();
        cartItem = in.readParcelable(CartItem.class.getClassLoader());

        position = in.readParcelable(Point.class.getClassLoader());
        showAddPlaceholder = in.readByte() != 0;
        forceShowFakeAddPlaceholder = in.readByte() != 0;
        offset = in.readParcelable(Point.class.getClassLoader());
        shapeUrl = in.readString();
        shapeColor = in.readString();
        shapeName = in.readString();
    }

    /**
     * <p>Constructor for PTItem.</p>
     *
     * @param jsonObject a {@link org.json.JSONObject} object.
     */
    public PTItem(JSONObject jsonObject) {
        loadFromJson(jsonObject);
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(template);
        dest.writeTypedList(photos);
        dest.writeTypedList(captions);
        dest.writeInt(quantity);
        dest.writeString(type);
        dest.writeParcelable(cartItem, flags);
        dest.writeParcelable(position, flags);
        // Booleans are written as one byte each, 1 or 0, matching the != 0 test on read.
        dest.writeByte(showAddPlaceholder ? (byte) 1 : (byte) 0);
        dest.writeByte(forceShowFakeAddPlaceholder ? (byte) 1 : (byte) 0);
        dest.writeParcelable(offset, flags);
        dest.writeString(shapeUrl);
        dest.writeString(shapeColor);
        dest.writeString(shapeName);
    }

    /**
     * <p>loadFromJson.</p>
     *
     * @param jsonObject a {@link org.json.JSONObject} object.
     */
    public void loadFromJson(JSONObject jsonObject) {
        // Missing string keys become null and a missing quantity 0; the key names here must stay
        // in step with toJson.
        template = jsonObject.optString("template", null);
        quantity = jsonObject.optInt("quantity", 0);
        type = jsonObject.optString("type", null);
        shapeUrl = jsonObject.optString("shape_url", null);
        shapeColor = jsonObject.optString("shape_color", null);
        shapeName = jsonObject.optString("shape_name", null);

        // An absent photos array leaves the current photos untouched; a present one replaces them,
        // skipping entries that are not objects, so [{...}, 5, {...}] yields two photos.
        JSONArray jsonArray = jsonObject.optJSONArray("photos");
        if(jsonArray != null){
            photos.clear();
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject jsonPhoto = jsonArray.optJSONObject(i);
                if(jsonPhoto != null){
                    PTPhoto photo = new PTPhoto(jsonPhoto);
                    photo.setItem(this);
                    photos.add(photo);
                }
            }
        }

        JSONArray jsonTextArray = jsonObject.optJSONArray("texts");
        if(jsonTextArray != null){
            captions.clear();
            for(int i = 0; i < jsonTextArray.length(); i++){
                JSONObject jsonText = jsonTextArray.optJSONObject(i);
                if(jsonText != null){
                    // Same rule as photos; each caption receives this item both in its constructor
                    // and through setItem.
                    PTCaption caption = new PTCaption(this, jsonText);
                    caption.setItem(this);
                    captions.add(caption);
                }
            }
        }

        // The cart item is replaced only when the key exists; otherwise any earlier cart item
        // stays.
        if(jsonObject.has("cartitem")){
            cartItem = new CartItem(jsonObject.optJSONObject("cartitem"));
        }

        // Missing coordinates default to -1, so an item saved without x and y loads with position
        // (-1, -1), equal in value to UNSET_POINT but a separate Point.
        int x = jsonObject.optInt("x", -1);
        int y = jsonObject.optInt("y", -1);
        position = new Point(x, y);
        showAddPlaceholder = jsonObject.optBoolean("show_add_placeholder");
        forceShowFakeAddPlaceholder = jsonObject.optBoolean("force_show_fake_add_placeholder");
        // Offset is not stored in JSON, so every load resets it to the unset sentinel.
        offset = UNSET_POINT;
    }

    /*
     * Convert to json
     */
    /**
     * <p>toJson.</p>
     *
     * @return a {@link org.json.JSONObject} object.
     */
    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("template", template);
            jsonObject.put("quantity", quantity);
            jsonObject.put("type", type);
            jsonObject.put("shape_url", shapeUrl);
            jsonObject.put("shape_color", shapeColor);
            jsonObject.put("shape_name", shapeName);

            // Empty lists omit their key; loading that JSON into an existing item then keeps its
            // old photos or captions, since loadFromJson clears a list only when the key is
            // present.
            if(photos.size() > 0){
                JSONArray jsonArray = new JSONArray();
                for(PTPhoto photo : photos){
                    jsonArray.put(photo.toJson());
                }
                jsonObject.put("photos", jsonArray);
            }
            if(captions.size() > 0){
                JSONArray jsonArray = new JSONArray();
                for(PTCaption caption : captions){
                    // Captions are serialized with copyJson, while photos use toJson.
                    jsonArray.put(caption.copyJson());
                }
                jsonObject.put("texts", jsonArray);
            }
            if(cartItem != null){
                jsonObject.put("cartitem", cartItem.toJson());
            }

            // x and y are skipped when position is null, and then reload as -1.
            if(position != null) {
                jsonObject.put("x", position.x);
                jsonObject.put("y", position.y);
            }

            jsonObject.put("show_add_placeholder", showAddPlaceholder);
            jsonObject.put("force_show_fake_add_placeholder", forceShowFakeAddPlaceholder);
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return jsonObject;
    }

    /** {@inheritDoc} */
    public static final Creator<PTItem> CREATOR = new Creator<PTItem>() {
        /** {@inheritDoc} */
        @Override
        public PTItem createFromParcel(Parcel in) {
            return new PTItem(in);
        }

        /** {@inheritDoc} */
            @Override
        public PTItem[] newArray(int size) {
            return new PTItem[size];
        }
    };

    /**
     * <p>duplicate.</p>
     *
     * @return a copy of this {@link com.alnoro.jallator.project.tile.data.PTItem}.
     */
    public PTItem duplicate() {
        // Starts from DeviceUtils.copy with this item's CREATOR, then the setters below overwrite
        // the fields.
        PTItem duplicatedItem = DeviceUtils.copy(this, CREATOR);
        duplicatedItem.setTemplate(template);
        // Duplicate all photos
        duplicatedItem.getPhotos().clear();
        ArrayList<PTPhoto> photos = getPhotos();
        if (photos != null) {
            for (int i = 0; i < photos.size(); i++) {
                // Each photo copy goes through setPhoto, which points that photo's item at the
                // duplicated item.
                duplicatedItem.setPhoto(photos.get(i).copy());
            }
        }
        // Duplicate all captions
        duplicatedItem.getCaptions().clear();
        ArrayList<PTCaption> captions = getCaptions();
        if (captions != null) {
            for (int i = 0; i < captions.size(); i++) {
                // The copy takes whatever duplicate returns for each source caption.
                duplicatedItem.setCaption(captions.get(i).duplicate());
            }
        }
        // setType runs before setCartItem, so its cart-item update acts on whatever cart item the
        // copy already holds from DeviceUtils.copy, not on this item's.
        duplicatedItem.setQuantity(getQuantity());
        duplicatedItem.setType(getType());
        // The cart item, position and offset are assigned by reference, so the copy shares these
        // objects with this item.
        duplicatedItem.setCartItem(getCartItem());

        duplicatedItem.setPosition(getPosition());
        duplicatedItem.setOffset(getOffset());

        duplicatedItem.setShapeUrl(getShapeUrl());
        duplicatedItem.setShapeColor(getShapeColor());
        duplicatedItem.setShapeName(getShapeName());
        return duplicatedItem;
    }

    /**
     * <p>Setter for the field <code>template</code>.</p>
     *
     * @param template a {@link java.lang.String} object.
     */
    public void setTemplate(String template) {
        this.template = template;
    }

    /**
         * <p>Getter for the field <code>photos</code>.</p>
         *
         * @return a {@link java.util.ArrayList} object.
         */
        public ArrayList<PTPhoto> getPhotos() {
        return photos;
    }

    /**
     * <p>Getter for the field <code>captions</code>.</p>
     *
     * @return a {@link java.util.ArrayList} object.
     */
    public ArrayList<PTCaption> getCaptions() {
        return captions;
    }

    /**
     * <p>getFirstCaption.</p>
     *
     * @return a {@link com.alnoro.jallator.project.tile.data.PTCaption} object.
     */
    public PTCaption getFirstCaption() {
        // Returns null instead of throwing when there are no captions.
        if (captions == null || captions.size() <= 0) return null;
        return captions.get(0);
    }

    /**
     * Returns the caption at slot, or null when the list is empty or slot is at or past its end; a
     * negative slot is not checked and ArrayList.get throws for it.
     */
    public PTCaption getCaption(int slot) {
        if(CollectionUtils.isEmpty(getCaptions())) {
            return null;
        }
        if(slot >= getCaptions().size()) {
            return null;
        }
        return getCaptions().get(slot);
    }

    /**
     * <p>getQuantity.</p>
     *
     * @return a int.
     */
    public int getQuantity() {
        return quantity;
    }

    /**
     * <p>Setter for the field <code>quantity</code>.</p>
     *
     * @param quantity a int.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * <p>Getter for the field <code>type</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getType() {
        return type;
    }

    /**
     * <p>Setter for the field <code>type</code>.</p>
     *
     * @param type a {@link java.lang.String} object.
     */
    public void setType(String type) {
        // Changing the type also pushes it, together with the current tile type from Price, into
        // the cart item when one is set.
        this.type = type;
        if (cartItem != null) {
            cartItem.setSizeProject(Price.getInstance().getCurrentTileType(), type);
        }
    }

    /**
     * <p>onContentChanged.</p>
     */
    protected void onContentChanged(){}

    /**
     * <p>setPhoto.</p>
     *
     * @param photo a {@link com.alnoro.jallator.project.tile.data.PTPhoto} object.
     */
    public void setPhoto(PTPhoto photo){
        // Replaces the whole list with this single photo, sets its back-reference, then calls the
        // onContentChanged hook, which does nothing in this class.
        photos.clear();
        photos.add(photo);
        photo.setItem(this);

        onContentChanged();
    }

    /**
     * <p>setCaption.</p>
     *
     * @param caption a {@link com.alnoro.jallator.project.tile.data.PTCaption} object.
     */
    public void setCaption(PTCaption caption){
        // Same as setPhoto for captions: afterwards the list holds exactly this caption.
        captions.clear();
        captions.add(caption);
        caption.setItem(this);

        onContentChanged();
    }

    /**
     * <p>Getter for the field <code>cartItem</code>.</p>
     *
     * @return a {@link com.alnoro.jallator.project.CartItem} object.
     */
    public CartItem getCartItem() {
        return cartItem;
    }

    /**
     * <p>Setter for the field <code>cartItem</code>.</p>
     *
     * @param cartItem a {@link com.alnoro.jallator.project.CartItem} object.
     */
    public void setCartItem(CartItem cartItem) {
        this.cartItem = cartItem;
    }

    /**
     * <p>Getter for the field <code>position</code>.</p>
     *
     * @return a {@link android.graphics.Point} object.
     */
    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        // A null position is ignored and the previous one kept; pass UNSET_POINT to mark it unset.
        if (position == null) {
            return;
        }
        this.position = position;
    }

    /**
     * <p>Getter for the field <code>showAddPlaceholder</code>.</p>
     *
     * @return a boolean.
     */
    public boolean isShowAddPlaceholder() {
        return showAddPlaceholder;
    }

    /**
     * <p>Setter for the field <code>showAddPlaceholder</code>.</p>
     *
     * @param showAddPlaceholder a boolean.
     */
    public void setShowAddPlaceholder(boolean showAddPlaceholder) {
        this.showAddPlaceholder = showAddPlaceholder;
        // The force flag is derived from the current project on every call, whatever the argument,
        // overwriting any earlier value; with no current project it becomes false.
        PTProject project = TileProjectManager.getInstance().getCurrentProject();
        // Force the fake placeholder only when the current project has valid tile points
        if (project != null && project.hasValidTilePoints()) {
            setForceShowFakeAddPlaceholder(true);
        } else {
            setForceShowFakeAddPlaceholder(false);
        }
    }

    public boolean isForceShowFakeAddPlaceholder() {
        return forceShowFakeAddPlaceholder;
    }

    public void setForceShowFakeAddPlaceholder(boolean forceShowFakeAddPlaceholder) {
        this.forceShowFakeAddPlaceholder = forceShowFakeAddPlaceholder;
    }

    /**
     * <p>Getter for the field <code>offset</code>.</p>
     *
     * @return a {@link android.graphics.Point} object.
     */
    public Point getOffset() {
        return offset;
    }

    public void setOffset(Point offset) {
        // A null offset is ignored, as in setPosition.
        if (offset == null) {
            return;
        }
        this.offset = offset;
    }

    public String getShapeUrl() {
        return shapeUrl;
    }

    public void setShapeUrl(String shapeUrl) {
        this.shapeUrl = shapeUrl;
    }

    public String getShapeColor() {
        return shapeColor;
    }

    public void setShapeColor(String shapeColor) {
        this.shapeColor = shapeColor;
    }

    public String getShapeName() {
        return shapeName;
    }

    public void setShapeName(String shapeName) {
        this.shapeName = shapeName;
    }

    /**
     * Clears name and URL only; shapeColor keeps its value.
     */
    public void clearShape() {
        shapeName = null;
        shapeUrl = null;
    }
}
