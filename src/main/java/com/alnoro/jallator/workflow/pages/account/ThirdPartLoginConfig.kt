/*
 * Holds one shared, mutable set of third-party sign-in options and patches it from a JSON object.
 * The defaults show both buttons and sort Facebook before Google. getThirdPartInfo returns that
 * same instance, so callers see later updateFromJson changes.
 */
package com.alnoro.jallator.workflow.pages.account

import org.json.JSONObject

object ThirdPartLoginConfig {

    private val defaultInfo = ThirdPartInfo(false, true, true, arrayListOf("facebook", "google"))

    fun getThirdPartInfo(): ThirdPartInfo {
        return defaultInfo
    }

    fun updateFromJson(jsonObject: JSONObject?) {
        if (jsonObject == null) {
            return
        }
        try {
            // Only keys present in the JSON change a field. A switch value of 1 shows the button,
            // and any other value hides it.
            if (jsonObject.has("google_sign_in_switch")) {
                defaultInfo.googleShow = jsonObject.optInt("google_sign_in_switch") == 1
            }
            if (jsonObject.has("facebook_sign_in_switch")) {
                defaultInfo.faceBookShow = jsonObject.optInt("facebook_sign_in_switch") == 1
            }
            if (jsonObject.has("third_part_login_btn_sort")) {
                val jsonArray = jsonObject.getJSONArray("third_part_login_btn_sort")
                // The list is cleared only after getJSONArray succeeds, so a non-array value keeps
                // the old order.
                defaultInfo.listSort.clear()
                var i = 0
                val length = jsonArray.length()
                while (i < length) {
                    defaultInfo.listSort.add(jsonArray.optString(i))
                    i += 1
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    data class ThirdPartInfo(
        val isHideAll: Boolean,
        var googleShow: Boolean,
        var faceBookShow: Boolean,
        val listSort: ArrayList<String>
    )
}
