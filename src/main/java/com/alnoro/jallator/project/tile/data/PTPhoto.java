/*
 * Holds one photo placed in a tile item: its slot, photo id, edit parameters in an ImageMeta and a
 * back-reference to the owning PTItem. It converts to and from JSON, where the edit parameters
 * live under an "edit" object, and to and from a Parcel. The back-reference is neither parceled
 * nor written to JSON; the owner sets it through setItem, and copy carries it over from the
 * source. setPhotoId and setImageMeta call the onEditChanged hook, while loadFromJson assigns
 * fields directly without it.
 */
package com.alnoro.jallator.project.tile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper.ImageMeta;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>PTPhoto class.</p>
 *
 */
public class PTPhoto implements Parcelable {
    /**
     * Owning item; stays null until setItem is called, since neither the Parcel nor JSON carries
     * it.
     */
    private PTItem item;
    String slot;
    String photoId;
    private ImageMeta imageMeta;

    /**
     * <p>Constructor for PTPhoto.</p>
     */
    public PTPhoto(){
    }

    /**
     * <p>Constructor for PTPhoto.</p>
     *
     * @param jsonObject a {@link org.json.JSONObject} object.
     */
    public PTPhoto(JSONObject jsonObject) {
        loadFromJson(jsonObject);
    }

    /**
     * <p>Constructor for PTPhoto.</p>
     *
     * @param in a {@link android.os.Parcel} object.
     */
    protected PTPhoto(Parcel in) {
        // Read order must match writeToParcel; a failure is printed and leaves the fields not yet
        // read null.
        try {
            slot = in.readString();
            photoId = in.readString();
            imageMeta = in.readParcelable(ImageMeta.class.getClassLoader());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** {@inheritDoc} */
    public static final Creator<PTPhoto> CREATOR = new Creator<PTPhoto>() {
        /** {@inheritDoc} */
        @Override
        public PTPhoto createFromParcel(Parcel in) {
            return new PTPhoto(in);
        }

        /** {@inheritDoc} */
            @Override
        public PTPhoto[] newArray(int size) {
            return new PTPhoto[size];
        }
    };

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(slot);
        dest.writeString(photoId);
        dest.writeParcelable(imageMeta, flags);
    }

    public PTPhoto copy() {
        // After DeviceUtils.copy the fields are set again; imageMeta is the same object as the
        // source's, and item points at the source's owner until a new owner calls setItem, as
        // PTItem.setPhoto does.
        PTPhoto duplicatedPhoto = DeviceUtils.copy(this, CREATOR);
        duplicatedPhoto.setSlot(getSlot());
        duplicatedPhoto.setImageMeta(getImageMeta());
        duplicatedPhoto.setPhotoId(getPhotoId());
        duplicatedPhoto.setItem(getItem());
        return duplicatedPhoto;
    }

    public PTItem getItem() {
        return item;
    }

    public void setItem(PTItem item) {
        this.item = item;
    }

    /**
     * <p>Getter for the field <code>slot</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getSlot() {
        return slot;
    }

    /**
     * <p>Setter for the field <code>slot</code>.</p>
     *
     * @param slot a {@link java.lang.String} object.
     */
    public void setSlot(String slot) {
        this.slot = slot;
    }

    public String getPhotoId() { return photoId; }
    public void setPhotoId(String photoId) {
        this.photoId = photoId;
        onEditChanged();
    }

    /**
     * <p>Setter for the field <code>imageMeta</code>.</p>
     *
     * @param imageMeta a {@link com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper.ImageMeta} object.
     */
    public void setImageMeta(ImageMeta imageMeta) {
        // A null ImageMeta is ignored, so this setter cannot clear the edits.
        if (imageMeta == null) {
            return;
        }
        this.imageMeta = imageMeta;
        onEditChanged();
    }

    /**
     * <p>Getter for the field <code>imageMeta</code>.</p>
     *
     * @return a {@link com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper.ImageMeta} object.
     */
    public ImageMeta getImageMeta() {
        return imageMeta;
    }

    /**
     * <p>loadFromJson.</p>
     *
     * @param jsonObject a {@link org.json.JSONObject} object.
     */
    public void loadFromJson(JSONObject jsonObject) {
        // Missing slot or photo_id become empty strings, not null, since optString without a
        // fallback returns "".
        slot = jsonObject.optString("slot");
        photoId = jsonObject.optString("photo_id");

        JSONObject editObject = jsonObject.optJSONObject("edit");
        // Without an edit object the current imageMeta is kept.
        if(editObject != null){
            imageMeta = new ImageMeta();
            // Reset to default value
            imageMeta.filterEffect = ImageMeta.filterNone;
            // grayed may be a boolean, handled here, or a value getBoolean rejects, which falls
            // back to the array form.
            if (editObject.has("grayed")) {
                try {
                    imageMeta.filterEffect = editObject.getBoolean("grayed") ? ImageMeta.filterGray : ImageMeta.filterNone;
                } catch (JSONException e) {
                    applyGrayedFromJson(editObject);
                }
            }
            imageMeta.flipped = editObject.optBoolean("flipped");
            // Missing values default to offsets 0, rotation 0 and zoom 1, meaning no edit.
            imageMeta.offsetX = (float)editObject.optDouble("relativeOffsetX", 0);
            imageMeta.offsetY = (float)editObject.optDouble("relativeOffsetY", 0);
            imageMeta.rotate = (float)editObject.optDouble("rotate", 0);
            imageMeta.zoom = (float)editObject.optDouble("relativeZoom", 1);
        }
    }

    protected void applyGrayedFromJson(JSONObject editObject) {
        // Errors are swallowed, leaving filterEffect at filterNone as reset by loadFromJson.
        try {
            JSONArray grayedArrays = editObject.optJSONArray("grayed");
            if (grayedArrays == null) {
                return;
            }
            // Only the first object entry decides: [{"name":"gray"}] gives the gray filter, while
            // [{"name":"other"},{"name":"gray"}] gives none because the loop breaks after the
            // first object.
            for (int i = 0; i < grayedArrays.length(); i++) {
                JSONObject grayedObject = grayedArrays.optJSONObject(i);
                if (grayedObject == null) {
                    continue;
                }
                boolean isGrayed = grayedObject.optString("name", "").equals("gray");
                imageMeta.filterEffect = isGrayed ? ImageMeta.filterGray : ImageMeta.filterNone;
                break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Called when the photo or its edit data changes.
     */
    protected void onEditChanged(){}

    /**
     * <p>toJson.</p>
     *
     * @return a {@link org.json.JSONObject} object.
     */
    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("slot", slot);
            jsonObject.put("photo_id", photoId);

            if(imageMeta != null){
                JSONObject editObject = new JSONObject();
                // JSONObject rejects NaN or infinite numbers with JSONException; that is printed
                // and the object is returned without "edit".
                editObject.put("relativeOffsetX", imageMeta.offsetX);
                editObject.put("relativeOffsetY", imageMeta.offsetY);
                editObject.put("rotate", (double)imageMeta.rotate);
                editObject.put("relativeZoom", imageMeta.zoom);
                editObject.put("flipped", imageMeta.flipped);
                // The filter is always written as a boolean, so only gray versus not gray survives
                // a round trip and the array form is never produced.
                editObject.put("grayed", imageMeta.filterEffect == ImageMeta.filterGray);
                jsonObject.put("edit", editObject);
            }
        } catch(JSONException ex){
            ex.printStackTrace();
        }
        return jsonObject;
    }
}
