/*
 * Base click listener that holds the DynamicFragment_new its subclasses act on.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.view.View
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment_new

abstract class FragmentClickListener(val dynamicFragment: DynamicFragment_new) : View.OnClickListener
