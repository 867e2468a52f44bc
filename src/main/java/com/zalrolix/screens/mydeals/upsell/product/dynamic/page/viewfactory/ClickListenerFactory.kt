/*
 * Maps a listener type code to a click listener bound to the given fragment; every code, 1 or
 * otherwise, yields a new TemplateActivityClickListener.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment_new

object ClickListenerFactory {
    fun create(type: Int, dynamicFragment: DynamicFragment_new) : FragmentClickListener {
        return when(type) {
            1 -> TemplateActivityClickListener(dynamicFragment)
            else -> TemplateActivityClickListener(dynamicFragment)
        }
    }
}
