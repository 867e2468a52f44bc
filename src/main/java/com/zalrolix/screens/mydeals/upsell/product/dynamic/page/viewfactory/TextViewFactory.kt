/*
 * Supplies the add/edit text button of a dynamic product page. createView styles a bold, centred
 * TextView, colours it from the cell's add_text_button property or a resource default, and wires a
 * tap to the host activity's text editor. refresh is called at the end of createView and again by
 * the page. It sets the label from whether any caption has text and hides the button when the
 * item's layer has no mask slots.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.alnoro.wrenda.commonlibrary.tools.color.ColorUtils
import com.zalrolix.mydeaslib.AppResources
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicProductDesign
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager
import com.zalrolix.ui.ColorStateFactory

class TextViewFactory : DynamicControlFactory {



    lateinit var textView: TextView


    override fun clear() {
        super.clear()
    }

    override fun createLayoutParams(context: DynamicFragment): LinearLayout.LayoutParams {
        return super.createLayoutParams(context)
    }

    override fun createView(context: DynamicFragment, uiCell: DynamicProductDesign, viewCreator: Any?): View {
        textView = TextView(context.requireActivity())
        textView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        textView.gravity = Gravity.CENTER
        textView.textSize = 18f
        textView.setOnClickListener {
            val item = DynamicItemManager.instance.getOrCreateItem(context.itemKey)
            (context.activity as MDUpsellTemplateActivity).showTextEdit(context.itemKey, 0, item.defaultCaption.slotKey)
        }
        val colorHex = uiCell.properties["add_text_button"]?.value
        // A null or empty hex falls back to the add_text_button_normal resource colour.
        val originColor = if (!colorHex.isNullOrEmpty()) {
            ColorUtils.colorWithHexString(colorHex)
        } else {
            context.requireActivity().resources.getColor(AppResources.Colors.add_text_button_normal)
        }
        val selectColor = context.requireActivity().resources.getColor(AppResources.Colors.add_text_button_selected)
        // The state list pairs that colour with add_text_button_selected.
        textView.setTextColor(ColorStateFactory.createColorStateList(originColor, selectColor))
        this.refresh(context)
        return textView
    }

    override fun refresh(context: DynamicFragment) {
        super.refresh(context)
        val item = DynamicItemManager.instance.getOrCreateItem(context.itemKey)
        // Clickable and enabled are set again on every refresh.
        textView.isClickable = true
        textView.isEnabled = true
        if (hasAnyText(item)) {
            textView.text = textView.context.getString(AppResources.StringIds.edit_text)
        } else {
            textView.text = textView.context.getString(AppResources.StringIds.add_text)
        }
        if (hasMaskSlots(item)) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
    }

    private fun hasMaskSlots(item: DynamicItem): Boolean {
        val layer = DynamicTemplateManager.instance.findLayerItem(item.getItemId(), item.sizeKey)
        val slots = layer.slots
        // A null slot list and an empty one both count as no mask slots, which hides the button.
        return !(slots == null || slots.isEmpty())
    }

    /**
     * Returns true if any caption of the item has non-empty text, either its own
     * text or the text of the mask slot it refers to.
     */
    fun hasAnyText(item: DynamicItem): Boolean {
        val layer = DynamicTemplateManager.instance.findLayerItem(item.getItemId(), item.sizeKey)
        val allCaptions = item.getCaptions()
        for (captionItem in allCaptions) {
            // Text captions use their own text; other captions read the slot they name, and a
            // missing slot counts as empty.
            val text = if(captionItem.isText) {captionItem.text} else {
                val slot = layer.findSlot(captionItem.slotKey)
                slot?.text
            }
            if(!text.isNullOrEmpty()) {
                return true
            }
        }
        return false
    }

}
