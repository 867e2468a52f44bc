/*
 * Holds a face's bounding box as four doubles: x, y, width and height. It can be passed through a
 * Parcel, and the parcel carries exactly those four values in that order.
 */
package com.alnoro.jallator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Parcelable face bounds: position and size.
 */
public class FPFace implements Parcelable {

    public double x;
    public double y;
    public double width;
    public double height;

    public FPFace() {
    }

    /**
     * Reads must follow the order used by writeToParcel (x, y, width, height), or the fields end
     * up swapped.
     */
    protected FPFace(Parcel in) {
        x = in.readDouble();
        y = in.readDouble();
        width = in.readDouble();
        height = in.readDouble();
    }

    public static final Creator<FPFace> CREATOR = new Creator<FPFace>() {
        @Override
        public FPFace createFromParcel(Parcel in) {
            return new FPFace(in);
        }

        @Override
        public FPFace[] newArray(int size) {
            return new FPFace[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.x);
        dest.writeDouble(this.y);
        dest.writeDouble(this.width);
        dest.writeDouble(this.height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Uses the device locale, so the decimal separator in the output can vary, for example
        // "1,500000" instead of "1.500000".
        return String.format(Locale.getDefault(), "x: %f, y: %f, w: %f, h: %f", x, y, width, height);
    }
}
