/*
 * Shows the Facebook and Google sign-in buttons and forwards taps to the hosting activity.
 * updateLoginButtons takes a ThirdPartInfo from ThirdPartLoginConfig and sets the view's own
 * visibility, each button's visibility and the buttons' order. Every child lookup goes through
 * findCachedViewById, which keeps each view after its first lookup so the buttons stay reachable
 * while they are removed and re-added.
 */
package com.alnoro.jallator.workflow.pages.account

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.alnoro.jallator.main.StyleableAttrs
import com.alnoro.jallator.utilities.networking.ServerApi
import com.zalrolix.fptiles.ww.R
import com.zalrolix.views.TextCapWordsButton

class ThirdPartSignView : FrameLayout, View.OnClickListener {

    private val viewCache = HashMap<Int, View?>()

    /**
     * The cast requires this view to be created with a SigninActivity as its context; any other
     * context throws during construction.
     */
    private val activity = context as SigninActivity

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Property initialisers, including viewCache, run before this body, so initViews can
        // already use the cache.
        initViews()
    }

    fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.third_part_login_layout, this, true)
        findCachedViewById<TextCapWordsButton>(StyleableAttrs.LoginButtonIds.loginFacebook).setOnClickListener(this)
        findCachedViewById<TextCapWordsButton>(StyleableAttrs.LoginButtonIds.loginGoogle).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // Taps that arrive while the activity is finishing or destroyed are dropped before any
        // tracking or login starts.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        if (view == this.findCachedViewById<TextCapWordsButton>(StyleableAttrs.LoginButtonIds.loginFacebook)) {
            ServerApi.getsInstance().trackPoStatus("enter_screen", "facebook_click", null)
            activity.startFacebookLogin()
        } else if (view == this.findCachedViewById<TextCapWordsButton>(StyleableAttrs.LoginButtonIds.loginGoogle)) {
            ServerApi.getsInstance().trackPoStatus("enter_screen", "google_click", null)
            activity.startGoogleLogin()
        }
    }

    fun updateLoginButtons(thirdPartInfo: ThirdPartLoginConfig.ThirdPartInfo) {
        // The view hides itself when isHideAll is set or when both buttons are switched off.
        if (thirdPartInfo.isHideAll || !thirdPartInfo.faceBookShow && !thirdPartInfo.googleShow) {
            visibility = View.GONE
            return
        }

        visibility = View.VISIBLE
        // This tracking event fires on every call that leaves the view visible.
        ServerApi.getsInstance().trackPoStatus("enter_screen", "btn", null)

        findCachedViewById<TextCapWordsButton>(StyleableAttrs.LoginButtonIds.loginFacebook).visibility =
            if (thirdPartInfo.faceBookShow) View.VISIBLE else View.GONE
        findCachedViewById<TextCapWordsButton>(StyleableAttrs.LoginButtonIds.loginGoogle).visibility =
            if (thirdPartInfo.googleShow) View.VISIBLE else View.GONE

        // With an empty list the buttons keep their current order. Only the first entry is read:
        // ["google", "facebook"] puts Google first, and any other first value puts Facebook first.
        if (thirdPartInfo.listSort.isNotEmpty()) {
            // Every child of the container is removed, and only the two cached buttons are added
            // back.
            findCachedViewById<LinearLayout>(StyleableAttrs.LoginButtonIds.loginButtonContainer).removeAllViews()
            if (thirdPartInfo.listSort[0] == "google") {
                findCachedViewById<LinearLayout>(StyleableAttrs.LoginButtonIds.loginButtonContainer).addView(
                    findCachedViewById<TextCapWordsButton>(
                        StyleableAttrs.LoginButtonIds.loginGoogle
                    )
                )
                findCachedViewById<LinearLayout>(StyleableAttrs.LoginButtonIds.loginButtonContainer).addView(
                    findCachedViewById<TextCapWordsButton>(
                        StyleableAttrs.LoginButtonIds.loginFacebook
                    )
                )
            } else {
                findCachedViewById<LinearLayout>(StyleableAttrs.LoginButtonIds.loginButtonContainer).addView(
                    findCachedViewById<TextCapWordsButton>(
                        StyleableAttrs.LoginButtonIds.loginFacebook
                    )
                )
                findCachedViewById<LinearLayout>(StyleableAttrs.LoginButtonIds.loginButtonContainer).addView(
                    findCachedViewById<TextCapWordsButton>(
                        StyleableAttrs.LoginButtonIds.loginGoogle
                    )
                )
            }
        }
    }

    // Child views are looked up once and kept, so buttons detached from the container stay reachable.
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedViewById(id: Int): T {
        var view = viewCache[id]
        // A null lookup result is stored as null, so a missing id is searched again on each call.
        if (view == null) {
            view = findViewById(id)
            viewCache[id] = view
        }
        return view as T
    }

}
