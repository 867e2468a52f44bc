// Stand-in for the Samsung Pay SDK (vendor jar, not served): a control of the payment sheet, found by its id.
package com.samsung.android.sdk.samsungpay.v2.payment.sheet;

public class SheetControl {
    private final String controlId;

    protected SheetControl(String controlId) {
        this.controlId = controlId;
    }

    public String getControlId() {
        return controlId;
    }
}
