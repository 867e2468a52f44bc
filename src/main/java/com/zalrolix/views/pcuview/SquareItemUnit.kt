/*
 * Shows one size entry as a title and a subtitle and tracks whether it is highlighted. ItemSquare
 * reads checked to decide whether a click is a new selection.
 */
package com.zalrolix.views.pcuview

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import com.zalrolix.mydeaslib.AppResources
import com.zalrolix.mydeaslib.binding.SizePickerSquareUnitBinding
import com.zalrolix.screens.mydeals.upsell.SizeEntry

class SquareItemUnit @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
) : ConstraintLayout(context, attributeSet) {

    val binding = SizePickerSquareUnitBinding.inflate(LayoutInflater.from(context), this, true)
    var checked = false
    lateinit var info: SizeEntry

    fun bindInfo(info: SizeEntry) {
        // Uniform auto-size between 8 and 20 sp in 1 sp steps, so a long subtitle shrinks to fit
        // its box.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            binding.subtitle,
            8,
            20,
            1,
            TypedValue.COMPLEX_UNIT_SP
        )
        this.info = info
        binding.title.text = info.des.trim()
        binding.subtitle.text = info.subtitle
    }

    fun setHighlighted(highlighted: Boolean) {
        // Returns early when the state is unchanged, so repeated calls don't reload the
        // background.
        if (checked == highlighted) return
        checked = highlighted
        if (highlighted) {
            binding.root.setBackgroundResource(
                AppResources.DrawableIds.squareCheckedBackground
            )
        } else {
            binding.root.setBackgroundResource(
                AppResources.DrawableIds.squareUncheckedBackground
            )
        }
    }

}
