/*
 * Shows a BottomSheetTextPickerContent in a dialog pinned to the bottom of the screen. It spans
 * the full screen width, takes a fixed share of the screen height and has a white background.
 * Callers pass the rows through setItems and the callbacks through bindListener. Confirm and
 * dismiss events close the dialog before reaching the caller, while item-select events pass
 * straight through.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import androidx.fragment.app.FragmentActivity
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.zalrolix.fplib.tools.ExceptionUtils

class BottomSheetTextPickerDialog : Dialog {

    private var pickerContent: BottomSheetTextPickerContent
    private var sheetHeight: Int
    private val activity: Activity
    constructor(activity: Activity) : super(activity) {
        this.activity = activity
        pickerContent = BottomSheetTextPickerContent(activity)
        // The height is fixed once, at construction: for a 2400 px tall screen, 2400 / 3.2 = 750
        // px.
        sheetHeight = ((DeviceUtils.getScreenHeight(activity) / 3.2f).toInt())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.setGravity(Gravity.BOTTOM)
        setContentView(pickerContent)
        window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        window?.setLayout(
            DeviceUtils.getScreenWidth(activity as FragmentActivity),
            sheetHeight
        )
    }

    override fun show() {
        super.show()
        // These run after super.show(), so the content behind stays undimmed and a tap outside the
        // sheet leaves it open.
        window?.setDimAmount(0f)
        setCanceledOnTouchOutside(false)
    }

    fun setItems(datas :MutableList<PickerItem>){
        pickerContent.setData(datas)
    }

    fun bindListener(listener: BottomSheetTextPickerContent.SelectListener?){
        // The dialog is dismissed first, then the caller's own dismiss callback runs, if one was
        // given.
        var dismissCallback:(() -> Unit)? = {
            dismiss()
            listener?.dismissCallback?.invoke()
        }
        var confirmCallback: ((Int, PickerItem) -> Unit)? = { i, item ->
            dismiss()
            listener?.confirmCallback?.invoke(i,item)
        }
        // Selecting an item does not close the dialog; only confirm and dismiss do.
        var itemSelectCallback:((Int, PickerItem) -> Unit)?={i,item->
            listener?.itemSelectedCallback?.invoke(i,item)
        }
        pickerContent.selectListener = BottomSheetTextPickerContent.SelectListener(itemSelectCallback,confirmCallback,dismissCallback)
    }
}
