// Stand-in for the Samsung Pay SDK (vendor jar, not served): keeps the last sheet it was asked to show.
package com.samsung.android.sdk.samsungpay.v2.payment;

import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet;

public class PaymentManager {
    private CustomSheet sheet;

    public void updateSheet(CustomSheet customSheet) {
        sheet = customSheet;
    }

    public CustomSheet getSheet() {
        return sheet;
    }
}
