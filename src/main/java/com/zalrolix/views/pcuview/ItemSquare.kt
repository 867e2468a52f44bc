/*
 * Lays out one SquareItemUnit per SizeEntry in a row and keeps at most one of them highlighted.
 * setData builds the units and wires their click listeners. A click, from the user or from
 * setChecked, records checkedPosition, highlights that unit, clears the rest and notifies
 * selectChangedListener only when the selection moves to a new unit. checkedItem reads the bound
 * entry back from the unit at checkedPosition, and setEnable and clearSubtitles apply a change to
 * every child.
 */
package com.zalrolix.views.pcuview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils
import com.zalrolix.screens.mydeals.upsell.SizeEntry
import com.zalrolix.ui.childForEach

class ItemSquare @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet?,
) : LinearLayout(context, attributeSet) {

    private val container = this
    /**
     * Read only when setData builds layout params, so changing it later affects only units added
     * afterwards.
     */
    var margin = StatusBarUtils.dp2px(10F)

    /**
     * Starts at -1, meaning nothing is checked; reading checkedItem then throws, because
     * getChildAt(-1) returns null.
     */
    var checkedPosition = -1
    val checkedItem: SizeEntry get() {
        val view = getChildAt(checkedPosition) ?: throw NullPointerException("could not get view for checked position")
        with(view as SquareItemUnit) {
            return info
        }
    }

    fun setData(items: List<SizeEntry>) {
        // Each unit gets width 0 with weight 1 so all units share the row equally, and every unit
        // except the last gets margin as its end gap; units are appended after any existing
        // children.
        for ((index, entry) in items.withIndex()) {
            SquareItemUnit(context).apply {
                val lp = LayoutParams(0, LayoutParams.MATCH_PARENT).apply {
                    weight = 1f
                    if (index != items.size - 1) {
                        marginEnd = margin
                    }
                }
                bindInfo(entry)
                container.addView(this, lp)
            }
        }

        var child: View
        for (i in 0 until container.childCount) {
            child = container.getChildAt(i) as SquareItemUnit
            // Only one unit is highlighted at a time; the listener fires when the selection changes.
            child.setOnClickListener {
                for (index in 0 until container.childCount) {
                    if (it == container.getChildAt(index)) {
                        checkedPosition = index
                        with(it as SquareItemUnit) {
                            if (!it.checked) {
                                selectChangedListener?.onItemSelected(it.info)
                            }
                            it.setHighlighted(true)
                        }
                    } else {
                        (container.getChildAt(index) as SquareItemUnit).setHighlighted(false)
                    }
                }
            }
        }
    }

    fun setEnable(enable: Boolean) {
        this.isEnabled = enable
        container.childForEach(SetChildrenEnabled(enable))
    }

    fun setChecked(position: Int) {
        checkedPosition = position
        (container.getChildAt(position) as SquareItemUnit).performClick()
    }

    fun clearSubtitles() {
        container.childForEach(HideSubtitle)
    }

    private class SetChildrenEnabled(private val enabled: Boolean): (View) -> Unit {
        override fun invoke(view: View) {
            view.isEnabled = enabled
        }
    }

    /**
     * Casts each child to SquareItemUnit, so this relies on the container holding only those
     * units.
     */
    private object HideSubtitle: (View) -> Unit {
        override fun invoke(view: View) {
            with(view as SquareItemUnit) {
                binding.subtitle.visibility = View.GONE
            }
        }
    }

    interface SelectChangedListener {
        fun onItemSelected(entry: SizeEntry)
    }
    var selectChangedListener: SelectChangedListener? = null
}
