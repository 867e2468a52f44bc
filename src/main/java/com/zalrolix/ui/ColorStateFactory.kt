/*
 * Builds a two-entry ColorStateList: enabled views get selected, all others get normal.
 */
package com.zalrolix.ui

import android.content.res.ColorStateList
import androidx.annotation.ColorInt

object ColorStateFactory {
    @JvmStatic
    fun createColorStateList(
        @ColorInt selected: Int,
        @ColorInt normal: Int
    ): ColorStateList {
        val colors = intArrayOf(
            selected, normal
        )
        // The empty state set matches any view, so it must stay last or it would shadow the
        // enabled entry.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled),
            intArrayOf()
        )
        return ColorStateList(states, colors)
    }
}
