/*
 * Callbacks for a Samsung Pay custom payment sheet: onSuccess receives the finished payment info
 * with optional extra data, and onCardInfoUpdated receives the chosen card and current sheet.
 */
package com.braintreepayments.api.interfaces

import android.os.Bundle
import com.samsung.android.sdk.samsungpay.v2.payment.CardInfo
import com.samsung.android.sdk.samsungpay.v2.payment.CustomSheetPaymentInfo
import com.samsung.android.sdk.samsungpay.v2.payment.sheet.CustomSheet

interface SamsungPayCustomTransactionUpdateListener {

    fun onSuccess(response: CustomSheetPaymentInfo, extraPaymentData: Bundle?)

    fun onCardInfoUpdated(
        cardInfo: CardInfo, customSheet: CustomSheet
    )
}
