// Stand-in for Google Pay (play-services-wallet, not served): the masked wallet the Android Pay confirm screen reads.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds only a transaction id, which is the one string its parcel carries.
 */
public class MaskedWallet implements Parcelable {
    private final String googleTransactionId;

    public MaskedWallet(String googleTransactionId) {
        this.googleTransactionId = googleTransactionId;
    }

    public String getGoogleTransactionId() {
        return googleTransactionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(googleTransactionId);
    }

    public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>() {
        public MaskedWallet createFromParcel(Parcel in) {
            return new MaskedWallet(in.readString());
        }

        public MaskedWallet[] newArray(int size) {
            return new MaskedWallet[size];
        }
    };
}
