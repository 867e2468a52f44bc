/*
 * Hands every fragment a new BannerViewFactory; the fragment argument is not consulted.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment_new

class ViewFactoryProvider {
    fun create(context: DynamicFragment_new): DynamicFragmentViewFactory {
        return BannerViewFactory()
    }}
