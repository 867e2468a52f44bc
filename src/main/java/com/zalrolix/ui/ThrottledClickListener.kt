/*
 * Click listener that passes a click on to onThrottledClick only when more than intervalMillis
 * have passed since the last accepted click.
 */
package com.zalrolix.ui

import android.view.View
import java.util.Calendar

/**
 * 防快速重复点击监听器
 *
 * @param intervalMillis 控件点击间隔,默认2000毫秒
 */
abstract class ThrottledClickListener(
    private val intervalMillis: Int = 2000
) :
    View.OnClickListener {

    private var lastClickTime: Long = 0

    override fun onClick(v: View) {
        val mTime = Calendar.getInstance().timeInMillis
        // Strict comparison: with 2000, a click exactly 2000 ms later is dropped; the first click
        // passes since lastClickTime starts at 0.
        if (mTime - lastClickTime > intervalMillis) {
            lastClickTime = mTime;
            onThrottledClick(v)
        }
    }

    protected abstract fun onThrottledClick(view: View)
}
