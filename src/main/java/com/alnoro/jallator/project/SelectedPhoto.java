/*
 * Holds one photo's editing and selection state, such as rotation, copies, the selected flag, url
 * and the cart it belongs to. It also keeps upload progress and a bitmap held through a soft
 * reference. clearIfStale resets the selection when the photo is tied to a different cart than the
 * current one, and reports whether the photo counts as selected with a url. Parcelling writes and
 * reads the fields in one fixed order and leaves out progress, uploading and the bitmap.
 */
package com.alnoro.jallator.project;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.jallator.Cart;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

import java.lang.ref.SoftReference;

public class SelectedPhoto implements Parcelable{
    public float rotation;
    public boolean selected;
    public long addedTime;
    public long modifiedTime;
    public long lastUsedTime;
    public int copies;
    public String url;
    public String photoId;
    public Source source;
    public boolean edited;
    public String cartUuid;

    // Upload state: the server's image id, the failed attempts and the progress of a running upload.
    public String imageId;
    public int failCount;
    public float progress;
    public boolean uploading;

    public String filePath;
    public String fileName;

    /**
     * A soft reference lets the garbage collector drop the bitmap under memory pressure. getBitmap
     * then returns null, and the image has to be set again.
     */
    private SoftReference<Bitmap> bitmapRef;

    public SelectedPhoto() {
        this.rotation = 0;
        this.selected = false;
        this.copies = 0;
        this.edited = false;
        this.bitmapRef = null;

        long now = System.currentTimeMillis();
        this.addedTime = now;
        this.modifiedTime = now;
        this.lastUsedTime = now;
        // The id is the creation time in milliseconds, so two photos made in the same millisecond
        // get the same id.
        this.photoId = String.valueOf(now);
        this.source = Source.Local;
        this.cartUuid = "";
        this.filePath = "";
        this.fileName = "";
    }

    /**
     * Clears selection, copies, url and the cart link, but keeps photoId, source, file fields and
     * upload fields. resetUploadStatus clears the upload fields as well.
     */
    public void reset(){
        this.rotation = 0;
        this.selected = false;
        this.copies = 0;
        this.edited = false;
        this.url = null;
        this.cartUuid = "";
    }

    /**
     * Auto delete stale photo
     * @return true if we should keep this photo, false means should remove it.
     */
    public boolean clearIfStale(CartItem item){
        // A reset happens only when cartUuid is non-empty, differs from the current cart's guid
        // (ignoring case) and the item has an empty cart index. After a reset selected is false,
        // so the result is false.
        if (!TextUtils.isEmpty(cartUuid) && !cartUuid.equalsIgnoreCase(Cart.getInstance().getCartGuid())) {
            if (TextUtils.isEmpty(item.getCartIdx())) {
                reset();
            }
        }

        return (selected && !TextUtils.isEmpty(url));
    }


    /**
     * Delegates to clearIfStale, so asking this may also reset the photo.
     */
    public boolean isUploaded(CartItem item) {
        return clearIfStale(item);
    }

    public void resetUploadStatus() {
        reset();
        imageId = null;
        failCount = 0;
        progress = 0;
        uploading = false;
    }

    public Bitmap getBitmap(){
        return bitmapRef == null ? null : bitmapRef.get();
    }
    public void setBitmap(Bitmap b){
        bitmapRef = new SoftReference<Bitmap>(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.rotation);
        dest.writeByte((byte) (this.selected ? 1 : 0));
        dest.writeLong(this.addedTime);
        dest.writeLong(this.modifiedTime);
        dest.writeLong(this.lastUsedTime);
        dest.writeInt(this.copies);
        dest.writeString(this.url);
        dest.writeString(this.photoId);
        // Source is written as its ordinal, or -1 for null, and read back by index into
        // Source.values(). The enum's order has to stay the same for stored parcels to read back.
        dest.writeInt(this.source == null ? -1 : this.source.ordinal());
        dest.writeByte((byte) (this.edited ? 1 : 0));
        dest.writeString(this.cartUuid);
        dest.writeString(this.filePath);
        dest.writeString(this.fileName);
        dest.writeString(this.imageId);
        dest.writeInt(this.failCount);
    }

    /**
     * Reads in exactly the order writeToParcel writes. progress and uploading come back as 0 and
     * false, and no bitmap is set.
     */
    protected SelectedPhoto(Parcel in) {
        this.rotation = in.readFloat();
        this.selected = in.readByte() != 0;
        this.addedTime = in.readLong();
        this.modifiedTime = in.readLong();
        this.lastUsedTime = in.readLong();
        this.copies = in.readInt();
        this.url = in.readString();
        this.photoId = in.readString();
        int tmpSource = in.readInt();
        this.source = tmpSource == -1 ? null : Source.values()[tmpSource];
        this.edited = in.readByte() != 0;
        this.cartUuid = in.readString();
        this.filePath = in.readString();
        this.fileName = in.readString();
        this.imageId = in.readString();
        this.failCount = in.readInt();
    }

    public static final Creator<SelectedPhoto> CREATOR = new Creator<SelectedPhoto>() {
        @Override
        public SelectedPhoto createFromParcel(Parcel source) {
            return new SelectedPhoto(source);
        }

        @Override
        public SelectedPhoto[] newArray(int size) {
            return new SelectedPhoto[size];
        }
    };
}
