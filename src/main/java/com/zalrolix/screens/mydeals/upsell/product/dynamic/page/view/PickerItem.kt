/*
 * Holds one picker row: its label, id, a changeable selected flag and an optional payload.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

class PickerItem(
    val text: String,
    val id: String,
    var isSelected: Boolean,
    val extraData:Any?) {
}
