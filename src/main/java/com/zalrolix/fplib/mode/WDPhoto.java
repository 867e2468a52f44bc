/*
 * Bundles a picked Photo with its path hash, face list, enclosing face box and edit metadata, so
 * the whole set can travel through a Parcel. The getters for name, image uri and orientation read
 * from the Photo and give null or 0 when there is none. The Photo goes into the Parcel as a
 * Serializable while the faces and meta go as Parcelables, so the Parcel constructor must read in
 * exactly the order writeToParcel writes.
 */
package com.zalrolix.fplib.mode;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.fplib.workflow.edit.PhotoEditHelperBase;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo in the fplib editor: the picked Photo, a hash of its path, the faces found on it and the
 * edit stored for it.
 */
public class WDPhoto implements Parcelable {

    private Photo photo;
    private String pathHash;
    private List<WDFace> faces;
    private WDFace faceRect;
    /**
     * Only a getter exists, so this is filled only by the Parcel constructor.
     */
    private PhotoEditHelperBase.ImageMeta editMeta;

    public WDPhoto() {
    }

    protected WDPhoto(Parcel in) {
        photo = (Photo) in.readSerializable();
        pathHash = in.readString();
        // After unparceling, faces is a new list holding the WDFace entries read back.
        faces = new ArrayList<WDFace>();
        in.readTypedList(faces, WDFace.CREATOR);
        // Each nested Parcelable is read with its own class's loader, so its CREATOR can be found.
        faceRect = in.readParcelable(WDFace.class.getClassLoader());
        editMeta = in.readParcelable(PhotoEditHelperBase.ImageMeta.class.getClassLoader());
    }

    public static final Creator<WDPhoto> CREATOR = new Creator<WDPhoto>() {
        @Override
        public WDPhoto createFromParcel(Parcel in) {
            return new WDPhoto(in);
        }

        @Override
        public WDPhoto[] newArray(int size) {
            return new WDPhoto[size];
        }
    };

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public void setPathHash(String pathHash) {
        this.pathHash = pathHash;
    }

    public List<WDFace> getFaces() {
        return faces;
    }

    public void setFaces(List<WDFace> faces) {
        this.faces = faces;
    }

    public WDFace getFaceRect() {
        return faceRect;
    }

    public void setFaceRect(WDFace faceRect) {
        this.faceRect = faceRect;
    }

    public PhotoEditHelperBase.ImageMeta getEditMeta() {
        return editMeta;
    }

    /** The picked photo's name. */
    public String getName() {
        return photo != null ? photo.name : null;
    }

    /** The photo's path (a file path or a url). */
    public String getImageUri() {
        return photo != null ? photo.path : null;
    }

    /**
     * Gives 0 when no Photo is set.
     */
    public int getOrientation() {
        return photo != null ? photo.orientation : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(photo);
        dest.writeString(pathHash);
        // Each face is written through WDFace.writeToParcel, and read back with WDFace.CREATOR.
        dest.writeTypedList(faces);
        dest.writeParcelable(faceRect, flags);
        dest.writeParcelable(editMeta, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
