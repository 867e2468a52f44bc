/*
 * Combines an ItemSquare of sizes with a QtySquare in one row. bindItems fills the sizes and
 * selects the first one, and it starts the quantity at 1 with a maximum of 100. It then waits for
 * a layout pass before splitting the width between the two squares.
 */
package com.zalrolix.views.pcuview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils
import com.zalrolix.mydeaslib.AppResources
import com.zalrolix.mydeaslib.binding.SizeAndQuantitySquareBinding
import com.zalrolix.screens.mydeals.upsell.SizeEntry

class SizeAndQuantityView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    val binding = SizeAndQuantitySquareBinding.inflate(LayoutInflater.from(context), this, true)

    private lateinit var itemSquare: ItemSquare
    private lateinit var qtySquare: QtySquare

    fun bindItems(items: List<SizeEntry>) {
        configureItems(items)
        setupQtySquare()
        val margin = StatusBarUtils.dp2px(10F)
        // Posted so that width is already measured. With width 1000, margin 30 and three items, w
        // = 1000 - 120 = 880, the quantity square gets 880 / 4 = 220 and the item square gets 1000
        // - 30 - 220 = 750. With no items, the quantity square gets the width minus one margin.
        binding.root.post {
            // The quantity square gets one equal share of the width, the item square takes the rest.
            val count = items.size
            val w = width - margin * (count + 1)
            val wOfQtySquare = w / (count + 1)
            val qtyLp = qtySquare.layoutParams as LayoutParams
            qtyLp.width = wOfQtySquare
            val itemSquareLp = itemSquare.layoutParams as LayoutParams
            itemSquareLp.width = width - margin - wOfQtySquare
            binding.root.updateViewLayout(qtySquare, qtyLp)
            binding.root.updateViewLayout(itemSquare, itemSquareLp)
        }
    }

    private fun configureItems(list: List<SizeEntry>?) {
        itemSquare = binding.size
        if (list.isNullOrEmpty()) {
            itemSquare.visibility = View.GONE
            binding.sizeQtyDivider.visibility = View.GONE
        } else {
            itemSquare.setEnable(true)
            itemSquare.setData(list)
            // Clicking the first unit highlights it and sets checkedPosition to 0, so checkedItem
            // is valid right after binding.
            itemSquare.getChildAt(0).performClick()
        }
    }

    private fun setupQtySquare() {
        qtySquare = binding.qty
        qtySquare.bindInfo(
            QtyInfo(
                AppResources.PluralIds.quantity, 1, 100
            )
        )
    }
}
