/*
 * Stores one face box as four public doubles that can be written to a Parcel or turned into JSON.
 * FaceDetector and WDFaceResult fill them with fractions of the image size, so a width of 0.25
 * means a quarter of the photo.
 */
package com.zalrolix.fplib.mode;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One detected face; x, y, width and height are fractions of the photo's width and height.
 */
public class WDFace implements Parcelable {

    public double x;
    public double y;
    public double width;
    public double height;

    /**
     * Leaves all four values at 0.
     */
    public WDFace() {
    }

    public WDFace(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Reads x, y, width and height in the same order writeToParcel writes them; changing one order
     * without the other mixes the fields up.
     */
    protected WDFace(Parcel in) {
        x = in.readDouble();
        y = in.readDouble();
        width = in.readDouble();
        height = in.readDouble();
    }

    public static final Creator<WDFace> CREATOR = new Creator<WDFace>() {
        @Override
        public WDFace createFromParcel(Parcel in) {
            return new WDFace(in);
        }

        @Override
        public WDFace[] newArray(int size) {
            return new WDFace[size];
        }
    };

    /**
     * Returns null when JSONObject rejects a value, which happens for NaN or infinite doubles.
     */
    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("x", x);
            o.put("y", y);
            o.put("width", width);
            o.put("height", height);
            return o;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeDouble(width);
        dest.writeDouble(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
