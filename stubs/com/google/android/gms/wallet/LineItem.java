// Stand-in for Google Pay (play-services-wallet, not served): the line item members WalletUtil uses.
package com.google.android.gms.wallet;

/**
 * The inner builder fills the line item that newBuilder made, and build() returns it; prices and
 * quantity stay strings, and role takes a Role constant.
 */
public class LineItem {
    private String currencyCode;
    private String description;
    private String quantity;
    private String unitPrice;
    private String totalPrice;
    private int role;

    public static Builder newBuilder() {
        return new LineItem().new Builder();
    }

    public String getQuantity() {
        return quantity;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public String getDescription() {
        return description;
    }

    public int getRole() {
        return role;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public static final class Role {
        public static final int REGULAR = 0;
        public static final int TAX = 1;
        public static final int SHIPPING = 2;
    }

    public class Builder {
        public Builder setCurrencyCode(String code) {
            currencyCode = code;
            return this;
        }

        public Builder setDescription(String text) {
            description = text;
            return this;
        }

        public Builder setQuantity(String value) {
            quantity = value;
            return this;
        }

        public Builder setUnitPrice(String price) {
            unitPrice = price;
            return this;
        }

        public Builder setTotalPrice(String price) {
            totalPrice = price;
            return this;
        }

        public Builder setRole(int value) {
            role = value;
            return this;
        }

        public LineItem build() {
            return LineItem.this;
        }
    }
}
