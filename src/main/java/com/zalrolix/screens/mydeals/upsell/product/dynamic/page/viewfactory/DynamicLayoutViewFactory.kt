/*
 * Builds a horizontal row holding at most two of three controls made by sub-factories: a rotate
 * control or a background picker in a weight-3 slot, and a text control in a weight-2 slot.
 * createView creates all three child views once and keeps them. addItemViews then decides from the
 * item's template and size variant which of them are attached. refresh must follow createView,
 * since it reuses the lateinit row and views before refreshing each sub-factory.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.design.DynamicProductDesign
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment

/**
 * [DynamicLayoutViewFactory] combines the views of [RotateTextControl], [DialogTextViewFactory] and [TextViewFactory]
 * in a horizontal linear layout.
 */
class DynamicLayoutViewFactory : DynamicControlFactory {
    lateinit var linearLayout: LinearLayout
    private var textFactory = TextViewFactory()
    private var imageFactory = RotateTextControl()
    private var pickerFactory = DialogTextViewFactory()

    /**
     * Zero width plus weight makes the row split its width by weight. Rotate or picker together
     * with text splits 3:2, giving 60% and 40%, and a lone child takes the whole row.
     */
    private val widthWeight3Params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        weight = 3f
    }
    /**
     * A separate instance with the same weight, so the picker never shares a params object with
     * the rotate view.
     */
    private val widthWeight3ParamsAlt = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        weight = 3f
    }
    private val widthWeight2Params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        weight = 2f
    }

    lateinit var addText: View
    lateinit var rotate: View
    lateinit var sentiment: View

    override fun clear() = super.clear()

    override fun createLayoutParams(context: DynamicFragment): LinearLayout.LayoutParams =
        super.createLayoutParams(context)

    override fun createView(context: DynamicFragment, uiCell: DynamicProductDesign, item: Any?): View {
        addText = textFactory.createView(context, uiCell, item)
        rotate = imageFactory.createView(context, uiCell, item)
        sentiment = pickerFactory.createView(context, uiCell, item)

        linearLayout = LinearLayout(context.requireActivity()).apply {
            gravity = Gravity.CENTER
            orientation = LinearLayout.HORIZONTAL
        }
        addItemViews(context)
        return linearLayout
    }

    private fun addItemViews(context: DynamicFragment) {
        val item = DynamicItemManager.getInstance().getOrCreateItem(context.itemKey)
        val template = DynamicTemplateManager.getInstance().getTemplateLayer(context.itemKey)
        val layout = DynamicTemplateManager.getInstance().getSizeVariantForOrientation(item.size, item.orientation)
        // Detaches the kept children so they can be added again; addView throws on a view that
        // still has a parent.
        linearLayout.removeAllViews()

        // rotate control when the template has several layouts, otherwise the picker when the layout has several backgrounds
        if (template.layouts != null && template.layouts!!.size > 1) {
            // Rotate wins. The picker shows only when the template has at most one layout and the
            // variant more than one background; if neither holds, the slot stays empty.
            linearLayout.addView(rotate, widthWeight3Params)
        } else if (layout.backgrounds != null && layout.backgrounds!!.size > 1) {
            linearLayout.addView(sentiment, widthWeight3ParamsAlt)
        }
        if (!layout.textMasks.isNullOrEmpty()) {
            // The text control appears for any variant with at least one text mask, even when the
            // weight-3 slot is empty.
            linearLayout.addView(addText, widthWeight2Params)
        }
    }

    override fun refresh(context: DynamicFragment) {
        // The row is recomputed before the sub-factories refresh, so the attached children match
        // the current item.
        addItemViews(context)
        imageFactory.refresh(context)
        pickerFactory.refresh(context)
        textFactory.refresh(context)
    }
}
