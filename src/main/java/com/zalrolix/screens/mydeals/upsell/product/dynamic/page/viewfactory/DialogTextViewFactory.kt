/*
 * Builds a bold, centred text button that, on a throttled click, fills one reused bottom-sheet
 * picker with the backgrounds of the current item's size and orientation variant, then shows it.
 * Tapping a title only previews that background on the fragment's pcuView. Ok stores the chosen id
 * on the item and applies it. Cancel reapplies the item's stored background and rebuilds the list
 * so the stored one is checked again. createView must run before any click, because it creates the
 * dialog.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrolix.mydeaslib.AppResources
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.design.DynamicProductDesign
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.BottomSheetTextPickerContent
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.BottomSheetTextPickerDialog
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view.PickerItem
import com.zalrolix.ui.ThrottledClickListener

/**
 * Creates a text button that opens a dialog for choosing the background of the current item.
 */
class DialogTextViewFactory : DynamicControlFactory {
    /**
     * Created by the first createView and then shared by every button this factory makes, so all
     * of them drive one bottom sheet.
     */
    lateinit var dialog: BottomSheetTextPickerDialog

    override fun clear() = super.clear()

    override fun refresh(context: DynamicFragment) = super.refresh(context)

    override fun createLayoutParams(context: DynamicFragment): LinearLayout.LayoutParams =
        super.createLayoutParams(context)

    override fun createView(context: DynamicFragment, uiCell: DynamicProductDesign, item: Any?): View {
        if (!this::dialog.isInitialized) {
            dialog = BottomSheetTextPickerDialog(context.requireActivity())
        }

        return TextView(context.requireActivity()).apply {
            typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            textSize = 18f
            gravity = Gravity.CENTER
            text = context.requireActivity().resources.getString(AppResources.StringIds.sentiment_button_text)
            setTextColor(context.requireActivity().resources.getColor(AppResources.ColorIds.sentiment_button_text_color))

            setOnClickListener(object : ThrottledClickListener() {
                override fun onThrottledClick(v: View) {
                    // Skips rebuilding while the sheet is open, so a second click cannot replace
                    // its items or listener mid-selection.
                    if (!dialog.isShowing) {
                        val data = arrayListOf<PickerItem>()
                        // Item and variant are fetched on each click, so the list follows size or
                        // orientation changes made after the view was created.
                        val item = DynamicItemManager.getInstance().getOrCreateItem(context.itemKey)
                        val layout =
                            DynamicTemplateManager.getInstance()
                                .getSizeVariantForOrientation(item.size, item.orientation)
                        layout.backgrounds.forEach {
                            // An entry is checked when its backgroundId equals the item's;
                            // TextUtils.equals treats two nulls as equal, so a null id on both
                            // sides also counts as checked.
                            data.add(PickerItem(it.title,
                                it.backgroundId,
                                TextUtils.equals(it.backgroundId, item.backgroundId),
                                it.extraData))
                        }
                        dialog.setItems(data)
                        // A fresh listener is bound on every open. Inside onTitleClick and ok,
                        // item is the picked PickerItem, while cancel's item is the stored item
                        // captured at this click. Title taps only preview through pcuView, and ok
                        // is the only path that writes backgroundId.
                        dialog.bindListener(
                            BottomSheetTextPickerContent.SelectListener(
                                onTitleClick = { id, item -> context.pcuView.setForegroundPath(item.extraData as String) },
                                ok =
                                { id, item ->
                                    val dynamicItem = DynamicItemManager.getInstance().getOrCreateItem(context.itemKey)
                                    dynamicItem.backgroundId = item.id
                                    context.pcuView.setForegroundPath(item.extraData as String)
                                },
                                cancel = {
                                    // reset changes. restore current item.
                                    layout.findBackground(item.backgroundId)?.let {
                                        // Reapplies the stored background; if no background of
                                        // this variant has that id, the preview stays at the last
                                        // tapped one.
                                        context.pcuView.setForegroundPath(it.extraData)
                                    }
                                    data.clear()
                                    layout.backgrounds.forEach {
                                        // Same check rule as the first fill, recomputed from the
                                        // stored id so the dialog again marks the stored
                                        // background rather than the abandoned choice.
                                        data.add(PickerItem(it.title,
                                            it.backgroundId,
                                            TextUtils.equals(it.backgroundId, item.backgroundId),
                                            it.extraData))
                                    }
                                    dialog.setItems(data)
                                }
                            ))
                        dialog.show()
                    }
                }
            })
        }
    }
}
