// Stand-in for Google Pay (play-services-wallet, not served): the wallet cart WalletUtil builds.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

/**
 * The inner builder writes straight into the Cart that newBuilder made, and build() returns that
 * same instance.
 */
public class Cart {
    private String currencyCode;
    private String totalPrice;
    private List<LineItem> lineItems = new ArrayList<>();

    public static Builder newBuilder() {
        return new Cart().new Builder();
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public List<LineItem> getLineItems() {
        return lineItems;
    }

    public class Builder {
        public Builder setCurrencyCode(String code) {
            currencyCode = code;
            return this;
        }

        public Builder setTotalPrice(String price) {
            totalPrice = price;
            return this;
        }

        public Builder setLineItems(List<LineItem> items) {
            lineItems = new ArrayList<>(items);
            return this;
        }

        public Cart build() {
            return Cart.this;
        }
    }
}
