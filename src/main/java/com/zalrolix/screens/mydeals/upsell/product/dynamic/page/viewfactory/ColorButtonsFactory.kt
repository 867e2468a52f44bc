/*
 * Supplies the colour picker of a dynamic product page: a row of round colour buttons built from
 * every layout of the item's template layer. createView builds the ColorRoundButtonsView, and
 * refresh rebuilds its data from the shared DynamicItemManager and DynamicTemplateManager state,
 * so createView must run first. A tap writes the chosen layout id back to the item and shows a
 * progress dialog.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicProductDesign
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager
import com.zalrolix.screens.mydeals.upsell.product.mask.view.WDCircleColorButton

class ColorButtonsFactory : DynamicControlFactory {




    lateinit var  colorRoundButtonsView: ColorRoundButtonsView


    override fun clear() {
        super.clear()
    }

    override fun createLayoutParams(context: DynamicFragment): LinearLayout.LayoutParams {
        return super.createLayoutParams(context)
    }

    override fun createView(context: DynamicFragment, uiCell: DynamicProductDesign, viewCreator: Any?): View {
        colorRoundButtonsView = ColorRoundButtonsView(context.activity!!)
        colorRoundButtonsView.setup(context.activity!!, createParamData(context))
        return colorRoundButtonsView
    }

    override fun refresh(context: DynamicFragment) {
        super.refresh(context)

        val paramData = createParamData(context)
        colorRoundButtonsView.update(paramData)
    }

    private fun createParamData(fragment: DynamicFragment): ColorRoundButtonsView.ParamData {
        val item = DynamicItemManager.instance.getOrCreateItem(fragment.itemKey)
        val template = DynamicTemplateManager.instance.getTemplateLayer(fragment.itemKey)
        val layout = DynamicTemplateManager.instance.findLayerItem(item.getItemId(), item.getSizeKey())
        val paramData = ColorRoundButtonsView.ParamData()
        // The LinkedHashMap keeps the template's layout order for the buttons; layouts sharing a
        // colour collapse into one entry, and the later layout id wins in layoutIdMap.
        paramData.colorData = LinkedHashMap()
        val layoutIdMap: HashMap<String, String> = HashMap()
        for (layout in template.getLayouts()) {
            paramData.colorData[layout.getColor()] = ""
            layoutIdMap[layout.getColor()] = layout.getLayoutId()
        }
        // The loop variable shadowed layout only inside the loop, so the selected colour here
        // comes from the item's current layer.
        paramData.selectedColor = layout.getColor()
        // A layer without slot keys takes its colour as the item's default caption key.
        if(layout.slotKeys == null || layout.slotKeys.isEmpty()) {
            item.setDefaultCaptionKey(layout.getColor())
        }
        paramData.onClickListener = View.OnClickListener { v ->
            val wdCircleColorButton = v as WDCircleColorButton
            wdCircleColorButton.isSelected = true
            for (button in colorRoundButtonsView.roundButtons) {
                if (v != button) {
                    button.isSelected = false
                    if (button.parent != null) {
                        // For every other button, the sibling at index 1 of its parent is hidden;
                        // the tapped button's sibling is left as it is.
                        if ((button.parent as ViewGroup).getChildAt(1) != null) {
                            val view = (button.parent as ViewGroup).getChildAt(1)
                            view.visibility = View.INVISIBLE
                        }
                    }
                }
            }
            // The button tag is used as the colour key; a tag missing from layoutIdMap passes
            // null.
            item.setColor(layoutIdMap[wdCircleColorButton.tag as String?])
            // layout is the layer captured when this data was built, so this check reads its slot
            // keys from before the colour change.
            if(layout.getSlotKeys() == null || layout.getSlotKeys().isEmpty()) {
                item.setDefaultCaptionKey(wdCircleColorButton.tag as String?)
            }
            fragment.showProgressDialog()
        }
        return paramData
    }

}
