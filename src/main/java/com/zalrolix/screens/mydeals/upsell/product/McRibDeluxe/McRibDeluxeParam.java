/*
 * Carries six entry flags for the deluxe screen across a Parcel, each written as a byte of 1 or 0
 * and read back in the same order, so writeToParcel and the constructor must keep matching order.
 * The only constructor reads from a Parcel and is reached through CREATOR. isCanvasAvailable
 * reports the deluxe-enabled flag, and isDeluxeAllowed is true from cart or summary and otherwise
 * defers to McRibDeluxeManager.
 */
package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

import android.os.Parcel;
import android.os.Parcelable;

public class McRibDeluxeParam implements Parcelable {
    private boolean isCanvasFlagged = false;
    private boolean isCardFlagged = false;
    private boolean isFromCart = false;
    private boolean isFromSummary = false;
    private boolean isEditable = false;
    private boolean isDeluxeEnabled = false;

    protected McRibDeluxeParam(Parcel in) {
        // Any byte other than 1 reads as false.
        isCanvasFlagged = in.readByte() == 1;
        isCardFlagged = in.readByte() == 1;
        isFromCart = in.readByte() == 1;
        isFromSummary = in.readByte() == 1;
        isEditable = in.readByte() == 1;
        isDeluxeEnabled = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isCanvasFlagged ? 1 : 0));
        dest.writeByte((byte) (isCardFlagged ? 1 : 0));
        dest.writeByte((byte) (isFromCart ? 1 : 0));
        dest.writeByte((byte) (isFromSummary ? 1 : 0));
        dest.writeByte((byte) (isEditable ? 1 : 0));
        dest.writeByte((byte) (isDeluxeEnabled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<McRibDeluxeParam> CREATOR = new Creator<McRibDeluxeParam>() {
        @Override
        public McRibDeluxeParam createFromParcel(Parcel in) {
            return new McRibDeluxeParam(in);
        }

        @Override
        public McRibDeluxeParam[] newArray(int size) {
            return new McRibDeluxeParam[size];
        }
    };

    public boolean isCanvasAvailable() {
        return isDeluxeEnabled;
    }

    public boolean isDeluxeAllowed() {
        if (isFromCart || isFromSummary) {
            return true;
        }

        return McRibDeluxeManager.getInstance().isDeluxeEnabled();
    }

    public boolean hasDeluxeSelection() {
        // True when either the canvas or the card flag is set.
        return (isCanvasFlagged || isCardFlagged);
    }
}
