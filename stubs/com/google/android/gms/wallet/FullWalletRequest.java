// Stand-in for Google Pay (play-services-wallet, not served): the full wallet request WalletUtil builds.
package com.google.android.gms.wallet;

/**
 * The inner builder fills the request that newBuilder made, and build() returns that instance.
 */
public class FullWalletRequest {
    private String googleTransactionId;
    private Cart cart;

    public static Builder newBuilder() {
        return new FullWalletRequest().new Builder();
    }

    public String getGoogleTransactionId() {
        return googleTransactionId;
    }

    public Cart getCart() {
        return cart;
    }

    public class Builder {
        public Builder setGoogleTransactionId(String id) {
            googleTransactionId = id;
            return this;
        }

        public Builder setCart(Cart value) {
            cart = value;
            return this;
        }

        public FullWalletRequest build() {
            return FullWalletRequest.this;
        }
    }
}
