/*
 * Adapts the gift-link controller for a springboard row on the account pages. The row shows only
 * when isAvailable passes, while its subtitle, new label and itemView are always hidden, and the
 * row gets a fixed height only when available.
 */
package com.alnoro.jallator.workflow.pages.account

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.alnoro.jallator.PurpleRainApp
import com.alnoro.jallator.RegionHelper
import com.alnoro.jallator.info.Account
import com.alnoro.jallator.info.DeveloperPreferences
import com.alnoro.jallator.workflow.pages.orderconfirm.view.GiftLinkController
import com.zalrolix.fptiles.ww.R

class GiftLinkSpringboardItem(sbView: ViewGroup?, iconNotice: View?) :
    GiftLinkController(sbView, iconNotice) {

    override fun updateVisibility() {
        if (!isAvailable()) {
            container?.visibility = View.GONE
        } else {
            container?.visibility = View.VISIBLE
        }
    }

    override fun updateSubtitle() {
        container?.findViewById<TextView>(R.id.TextView_sub_title)?.visibility = View.GONE
    }

    /**
     * All four checks must hold: the developer preference, a US or UK region, a logged-in account
     * and an account new to gifts. Failing any one hides the row.
     */
    override fun isAvailable(): Boolean {
        return DeveloperPreferences.showGiftLinkInMyOrder() && (RegionHelper.isUS() || RegionHelper.isUK()) && Account.hasLogin() && Account.isNewToGift()
    }

    override fun updateLinkVisibility() {
        itemView?.visibility = View.GONE
    }

    override fun updateNewBadge() {
        container?.let {
            val newText: View = it.findViewById(R.id.TextView_springboard_new)
            newText.visibility = View.GONE
        }
    }

    override fun updateLayoutParams() {
        // An unavailable row is already gone, so its layout params are left untouched.
        if (!isAvailable()) {
            return
        }
        val rsc = PurpleRainApp.getLastInstance().resources
        container?.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                rsc.getDimension(R.dimen.dp_54).toInt()
            )
        )
    }
}
