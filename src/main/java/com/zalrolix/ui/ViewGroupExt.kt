package com.zalrolix.ui

import android.view.View
import android.view.ViewGroup

/**
 * Runs the action on each direct child of the group, in order.
 */
fun ViewGroup.childForEach(action: (View) -> Unit) {
    for (i in 0 until childCount) {
        action(getChildAt(i))
    }
}
