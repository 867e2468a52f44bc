// Stand-in for Google Pay (play-services-wallet, not served): the full wallet the Android Pay confirm screen pays with.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a transaction id, token and email; the parcel writes and reads them in the same order,
 * which both sides must keep.
 */
public class FullWallet implements Parcelable {
    private final String googleTransactionId;
    private final PaymentMethodToken paymentMethodToken;
    private final String email;

    public FullWallet(String googleTransactionId, String token, String email) {
        this.googleTransactionId = googleTransactionId;
        this.paymentMethodToken = new PaymentMethodToken(token);
        this.email = email;
    }

    public String getGoogleTransactionId() {
        return googleTransactionId;
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return paymentMethodToken;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(googleTransactionId);
        dest.writeString(paymentMethodToken.getToken());
        dest.writeString(email);
    }

    public static final Creator<FullWallet> CREATOR = new Creator<FullWallet>() {
        public FullWallet createFromParcel(Parcel in) {
            return new FullWallet(in.readString(), in.readString(), in.readString());
        }

        public FullWallet[] newArray(int size) {
            return new FullWallet[size];
        }
    };
}
