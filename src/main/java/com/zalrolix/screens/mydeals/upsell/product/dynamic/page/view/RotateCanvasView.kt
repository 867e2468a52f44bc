/*
 * Inflates the view_rotate_canvas layout into itself. Its (context, attrs) constructor lets it be
 * declared in layout XML.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.zalrolix.mydeaslib.AppResources

class RotateCanvasView : LinearLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, AppResources.LayoutIds.view_rotate_canvas, this)
    }
}
