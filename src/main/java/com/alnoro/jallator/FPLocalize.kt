package com.alnoro.jallator

/**
 * RegionHelper as the Kotlin drawer code calls it.
 */
object FPLocalize {
    @JvmStatic
    fun getString(resId: Int): String = RegionHelper.getString(resId)

    @JvmStatic
    fun isUK(): Boolean = RegionHelper.isUK()

    @JvmStatic
    fun isUS(): Boolean = RegionHelper.isUS()

    @JvmStatic
    fun getLocaleString(): String = RegionHelper.getLocaleString()
}
