/*
 * Builds the banner of a dynamic upsell page from an offer's backgroundUrl, choosing between a
 * plain image and a JSON-described live banner by the URL's ending. The chosen view is attached to
 * the fragment's banner_layout container from its load callback. context.onPrepare() then tells
 * the fragment that the banner step is settled. applyTopMargin first shifts that container for
 * smart offers.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory

import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.zalrolix.common.BannerLoader
import com.zalrolix.mydeaslib.AppResources
import com.zalrolix.screens.mydeals.upsell.MDProductFactory
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicProductDesign
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment_new
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView
import org.json.JSONObject

class BannerViewFactory : DynamicFragmentViewFactory {
    override fun createView(context: DynamicFragment_new, uiCell: DynamicProductDesign, viewCreator: Any?): View {
        // viewCreator must be an MDProductInfo; any other type, or null, makes this cast throw
        // because the target type is non-null.
        val offer = viewCreator as MDProductFactory.MDProductInfo
        val bannerContainer = context.requireView().findViewById<RelativeLayout>(AppResources.Ids.banner_layout)
        applyTopMargin(offer, bannerContainer)
        val bannerUrl = offer.backgroundUrl
        // With no URL there is nothing to load, so the fragment is released at once and an empty
        // placeholder View is returned.
        if (TextUtils.isEmpty(bannerUrl)) {
            context.onPrepare()
            return View(context.getHostContext())
        }
        // This suffix test is case-sensitive: a URL ending in jpg, jpeg or png goes to the image
        // branch, and anything else, such as one with a query string after .png, is fetched as
        // JSON.
        if (!bannerUrl.endsWith("jpg") && !bannerUrl.endsWith("jpeg") && !bannerUrl.endsWith("png")) {
            val view = LiveBannerView(context.requireActivity())
            val service = RetrofitManager.getService(ApiStores::class.java)
            // The live banner is returned right away and is only filled and attached to
            // banner_layout when the request answers.
            RetrofitManager.request(
                service.getJSONFromUrl(bannerUrl),
                object : ApiCallback() {
                    override fun onSuccess(responseData: Any?) {
                        handleBanner((responseData) as JSONObject?)
                    }

                    fun handleBanner(jsonObject: JSONObject?) {
                        if (jsonObject != null) {
                            val data = jsonObject.optJSONObject("value")
                            if (data != null) {
                                (view as LiveBannerView).bindLayout(data)
                                context.requireView().findViewById<RelativeLayout>(AppResources.Ids.banner_layout).addView(view, -1, -2)
                            }
                        }
                        // onPrepare runs whether or not a "value" object was bound, as it does on
                        // failure, so a malformed response does not hold the page back.
                        context.onPrepare()
                    }

                    override fun onFailure(message: String) {
                        context.onPrepare()
                    }

                    override fun onFinish() {}
                }
            )
            return view
        } else {
            val imageView = ImageView(context.requireActivity())
            BannerLoader.instance.loadBannerInto(bannerUrl, imageView, object : BannerLoader.BannerListener {
                override fun onLoadingCompleted(url: String?, view: View, bitmap: Bitmap?) {
                    val p = LinearLayout.LayoutParams(-1, -2)
                    if (bitmap != null) {
                        p.width = DeviceUtils.getScreenWidth(context.requireActivity())
                        // The height keeps the bitmap's aspect ratio at full screen width: a
                        // 750x300 bitmap on a 1080-pixel screen gives 1080*300/750 = 432.
                        // Multiplying before the integer division keeps the fraction from being
                        // lost early.
                        p.height = DeviceUtils.getScreenWidth(context.requireActivity()) * bitmap.height / bitmap.width
                    }
                    view.setLayoutParams(p)
                    (view as ImageView).scaleType = ImageView.ScaleType.FIT_XY
                    context.requireView().findViewById<RelativeLayout>(AppResources.Ids.banner_layout).addView(imageView)
                    context.onPrepare()
                }
            })
            return imageView
        }
    }

    /**
     * Only for smart offers, replaces the container's top margin with offer.topMargin and keeps
     * the other three; params without margins are left alone. Reassigning layoutParams makes the
     * view lay itself out again.
     */
    private fun applyTopMargin(offer: MDProductFactory.MDProductInfo, bannerContainer: View) {
        if (offer.isSmart) {
            val bannerLayoutParams = bannerContainer.layoutParams
            if (bannerLayoutParams is ViewGroup.MarginLayoutParams) {
                val params = bannerLayoutParams as ViewGroup.MarginLayoutParams
                (bannerLayoutParams as ViewGroup.MarginLayoutParams).setMargins(params.leftMargin, offer.topMargin, params.rightMargin, params.bottomMargin)
                bannerContainer.layoutParams = bannerLayoutParams
            }
        }
    }
}
