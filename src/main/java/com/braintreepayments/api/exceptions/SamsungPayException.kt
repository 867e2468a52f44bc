/*
 * Exception carrying an integer error code and optional Bundle extras.
 */
package com.braintreepayments.api.exceptions

import android.os.Bundle

data class SamsungPayException(
    val code: Int,
    val extras: Bundle?
) : Exception()
