// Stand-in for the Samsung Pay SDK (vendor jar, not served): the payment info the checkout builds for the sheet.
package com.samsung.android.sdk.samsungpay.v2.payment;

import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

public class CustomSheetPaymentInfo {
    private String orderNumber;
    private AddressInPaymentSheet addressInPaymentSheet;
    private String merchantCountryCode;
    private CustomSheet customSheet;

    public enum AddressInPaymentSheet {
        DO_NOT_SHOW
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getMerchantCountryCode() {
        return merchantCountryCode;
    }

    public CustomSheet getCustomSheet() {
        return customSheet;
    }

    public static class Builder {
        private final CustomSheetPaymentInfo info = new CustomSheetPaymentInfo();

        public Builder setOrderNumber(String value) {
            info.orderNumber = value;
            return this;
        }

        public Builder setAddressInPaymentSheet(AddressInPaymentSheet value) {
            info.addressInPaymentSheet = value;
            return this;
        }

        public Builder setMerchantCountryCode(String value) {
            info.merchantCountryCode = value;
            return this;
        }

        public Builder setCustomSheet(CustomSheet value) {
            info.customSheet = value;
            return this;
        }

        public CustomSheetPaymentInfo build() {
            return info;
        }
    }
}
