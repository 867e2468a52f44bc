/*
 * Mostly forwards to DeviceUtils, filling in the application context for the overloads that take
 * no context. dp2px, getRealScreenSize, hideSoftKeyboard(activity), isLowMemory and the OS strings
 * work out their results here. @JvmStatic on each companion function lets Java call
 * StatusBarUtils.method directly rather than through Companion.
 */
package com.alnoro.wrenda.commonlibrary.tools.ui

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import com.alnoro.wrenda.commonlibrary.data.AppContext
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils

/**
 * Screen, status bar and keyboard helpers; the work is done by DeviceUtils.
 */
class StatusBarUtils {
    companion object {
        @JvmStatic
        fun checkDeviceType(context: Context): DeviceUtils.DeviceType = DeviceUtils.checkDeviceType(context)

        @JvmStatic
        fun getDisplayMetrics(context: Context): DisplayMetrics = DeviceUtils.getDisplayMetrics(context)

        /**
         * Converts with the application's display density and rounds to the nearest pixel, e.g. 10
         * dp at density 2.75 is 27.5, which rounds to 28.
         */
        @JvmStatic
        fun dp2px(dp: Float): Int = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                AppContext.getApplication().resources.displayMetrics))

        /**
         * The Int overloads widen to Float and reuse the Float versions, so both round the same
         * way.
         */
        @JvmStatic
        fun dp2px(dp: Int): Int = dp2px(dp.toFloat())

        @JvmStatic
        fun sp2px(sp: Float): Int = DeviceUtils.sp2px(AppContext.getApplication(), sp)

        @JvmStatic
        fun sp2px(sp: Int): Int = sp2px(sp.toFloat())

        @JvmStatic
        fun getScreenWidth(): Int = DeviceUtils.getScreenWidth(AppContext.getApplication())

        @JvmStatic
        fun getScreenWidth(context: Context): Int = DeviceUtils.getScreenWidth(context)

        @JvmStatic
        fun getScreenHeight(context: Context): Int = DeviceUtils.getScreenHeight(context)

        @JvmStatic
        fun getRealScreenSize(): SizeF {
            // Copies the width and height into a new android.util.SizeF for the caller.
            val size = DeviceUtils.getRealScreenSize(AppContext.getApplication())
            return SizeF(size.width, size.height)
        }

        @JvmStatic
        fun getStatusHeight(context: Context): Int = DeviceUtils.getStatusHeight(context)

        @JvmStatic
        fun getNavigationBarHeight(context: Context): Int = DeviceUtils.getNavigationBarHeight(context)

        @JvmStatic
        fun hideStatusBar(context: Context) = DeviceUtils.hideStatusBar(context)

        @JvmStatic
        fun setWindowStatusBarColor(activity: Activity, colorResId: Int) =
                DeviceUtils.setWindowStatusBarColor(activity, colorResId)

        @JvmStatic
        fun setWindowStatusBarColorByColorValue(activity: Activity, color: Int) =
                DeviceUtils.setWindowStatusBarColorByColorValue(activity, color)

        @JvmStatic
        fun hideSoftKeyboard(context: Context?, view: View?) = DeviceUtils.hideSoftKeyboard(context, view)

        @JvmStatic
        fun hideSoftKeyboard(activity: Activity?) {
            // A null activity does nothing. Otherwise it uses the focused view, or the window's
            // decor view when nothing has focus; a missing window passes null on.
            if (activity != null) DeviceUtils.hideSoftKeyboard(activity, activity.currentFocus ?: activity.window?.decorView)
        }

        @JvmStatic
        fun showSoftKeyboard(context: Context?, view: View?) = DeviceUtils.showSoftKeyboard(context, view)

        @JvmStatic
        fun isLowMemory(context: Context): Boolean {
            // Fills a MemoryInfo snapshot; lowMemory is the system's own judgement at that moment.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            am.getMemoryInfo(info)
            return info.lowMemory
        }

        @JvmStatic
        fun getOSInfo(): String = "Android " + Build.VERSION.RELEASE

        /**
         * Adds the API level to the release string, giving the form "Android <release> (API
         * <level>)".
         */
        @JvmStatic
        fun getReadableOsInfo(): String = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
    }

    object Keyboard {
        /**
         * Same call as the companion's two-argument hideSoftKeyboard, reachable as
         * StatusBarUtils.Keyboard.hideSoftKeyboard.
         */
        @JvmStatic
        fun hideSoftKeyboard(context: Context?, view: View?) = DeviceUtils.hideSoftKeyboard(context, view)
    }
}
