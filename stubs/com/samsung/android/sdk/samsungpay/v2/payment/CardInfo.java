// Stand-in for the Samsung Pay SDK (vendor jar, not served): the card info type of the sheet callbacks.
package com.samsung.android.sdk.samsungpay.v2.payment;

public class CardInfo {
}
