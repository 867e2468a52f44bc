/*
 * Shows a tappable quantity row and opens a shared SizeAndCountPickerDialog in count mode.
 * setQuantity writes the label and stores the number in the view's tag. On a click, the tag is
 * read back as the picker's starting count, and the picked number and text go to selectCallback.
 * lifecycleOwner must be set before the first click, because it supplies the fragment manager that
 * shows the picker.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view

import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.alnoro.wrenda.commonlibrary.data.AppContext
import com.zalrolix.mydeaslib.AppResources
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager
import com.zalrolix.views.SizeAndCountPickerDialog

class PCUSelectQuantityView : LinearLayout {
    companion object {
        val defaultLayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * A single picker instance is reused on every click, and its result listener is replaced each
     * time it opens.
     */
    private val quantityDialog = SizeAndCountPickerDialog()
    lateinit var lifecycleOwner: LifecycleOwner

    constructor(context: Context) : super(context) {
        LinearLayout.inflate(context, AppResources.LayoutIds.view_pcu_select_quantity, this)
        initView()
    }

    private fun initView() {
        this.setupClickListener()
    }

    var selectCallback: ((Int, String) -> Unit)? = null

    /**
     * Enabling or disabling the container and both text views keeps the row's look and
     * clickability in step.
     */
    fun setEnable(enable: Boolean) {
        findViewById<LinearLayout>(AppResources.Ids.choose_quantity_layout).isEnabled = enable
        findViewById<TextView>(AppResources.Ids.choose_quantity_text).isEnabled = enable
        findViewById<TextView>(AppResources.Ids.choose_quantity).isEnabled = enable
    }

    private fun setupClickListener() {
        findViewById<LinearLayout>(AppResources.Ids.choose_quantity_layout).setOnClickListener {
            quantityDialog.setResultListener(object : SizeAndCountPickerDialog.ResultListener {
                override fun onResult(number: Int, text: String) { selectCallback?.invoke(number, text)
                }
            })
            var args = Bundle()
            // The tag is the Int stored by setQuantity; before any setQuantity call it is null, so
            // the picker starts at 1.
            args.putInt("count", (this.tag?.toString()?.toInt() ?: 1))
            args.putString("type", "count")
            quantityDialog.setArguments(args)
            quantityDialog.setTitle(AppContext.getApplication().getString(AppResources.StringIds.quantity_picker_title))
            // If lifecycleOwner is a Fragment, the picker uses its parent fragment manager; if it
            // is an AppCompatActivity, it uses the support manager. For any other owner, the click
            // shows nothing.
            if (lifecycleOwner is Fragment) {
                quantityDialog.show((lifecycleOwner as Fragment).parentFragmentManager, "SizeAndCountPickerDialog")
            } else if (lifecycleOwner is androidx.appcompat.app.AppCompatActivity) {
                quantityDialog.show((lifecycleOwner as androidx.appcompat.app.AppCompatActivity).supportFragmentManager, "SizeAndCountPickerDialog")
            }
        }
    }


    fun setQuantity(integer: Int?, pcu: DynamicTemplateManager.ProductConfig) {
        // A null or zero quantity shows as 1. For example, 0 gives "1 <singular name>" and 3 gives
        // "3 <plural name>".
        val quantity = if (null == integer || 0 == integer) {
            1
        } else {
            integer
        }
        val text = if (quantity > 1) {
            "$quantity ${pcu.productNamePlural}"
        } else {
            "$quantity ${pcu.productNameSingular}"
        }
        findViewById<TextView>(AppResources.Ids.choose_quantity).text = text
        // the tag holds the current quantity, read back when the picker opens
        this.tag = quantity
    }

}
