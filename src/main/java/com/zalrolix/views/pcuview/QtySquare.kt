/*
 * Shows a fixed quantity title and a subtitle built from a QtyInfo, using the same unit layout as
 * the size squares. bindInfo must run before setQty, which keeps plurals and max and replaces only
 * the count.
 */
package com.zalrolix.views.pcuview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalrolix.mydeaslib.AppResources
import com.zalrolix.mydeaslib.binding.SizePickerSquareUnitBinding
import com.zalrolix.ui.childForEach

class QtySquare @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet?
) : ConstraintLayout(context, attributeSet) {

    private val binding = SizePickerSquareUnitBinding.inflate(LayoutInflater.from(context), this, true)

    lateinit var info: QtyInfo

    fun bindInfo(info: QtyInfo) {
        this.info = info
        with(binding.title) {
            text = this@QtySquare.context.resources.getString(AppResources.StringIds.quantityTitle)
        }
        // For qty 3 this shows the number, a space, then the plural form chosen for 3.
        binding.subtitle.text = "${info.qty} ${info.quantityText}"
    }

    fun setQty(qty: Int) {
        if (!::info.isInitialized) {
            throw IllegalStateException("please call bindData(info:QtyInfo) before call this function")
        }
        info = info.copy(
            qty = qty
        )
        bindInfo(info)
    }

    /**
     * Passes the enabled state on to the inflated root and to each of its children, so the inner
     * views get the same state.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        binding.root.isEnabled = enabled
        binding.root.childForEach(SetChildrenEnabled(enabled))
    }

    private class SetChildrenEnabled(private val enabled: Boolean) : (View) -> Unit {
        override fun invoke(view: View) {
            view.isEnabled = enabled
        }
    }
}
