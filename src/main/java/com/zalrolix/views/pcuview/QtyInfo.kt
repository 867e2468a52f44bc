/*
 * Pairs a plural resource id with a count and a maximum; quantityText words the count.
 */
package com.zalrolix.views.pcuview

import com.alnoro.wrenda.commonlibrary.data.AppInfo

data class QtyInfo(
    var plurals: Int,
    var qty: Int,
    val max: Int,
) {
    val quantityText get() = AppInfo.getApplication().resources.getQuantityString(plurals, qty)
}
