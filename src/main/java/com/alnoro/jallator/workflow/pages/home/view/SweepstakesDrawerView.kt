/*
 * Builds a drawer that shows a sweepstakes banner, an info button and a list of items, but only
 * while an account is logged in and the current SweepStake asks to be shown. updateView stores the
 * sweepstake, toggles visibility and rebuilds the item list; refreshView, which it calls only once
 * items are cached, shows the banner through playBanner. Images come from downloaded files when
 * isAllFileDownload is set, and from bundled assets or resources otherwise. Banner views, info
 * clicks and item clicks each send a tracking call through ServerApi whose callbacks only log the
 * response.
 */
package com.alnoro.jallator.workflow.pages.home.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alnoro.jallator.PurpleRainApp
import com.alnoro.jallator.info.Account
import com.alnoro.jallator.info.SweepStake
import com.alnoro.jallator.info.SweepStakeItem
import com.alnoro.jallator.main.StyleableAttrs
import com.alnoro.jallator.tools.PromoOverlayDialog
import com.alnoro.jallator.utilities.networking.ServerApi
import com.alnoro.jallator.utilities.networking.ServerApi.ApiCallback
import com.alnoro.jallator.workflow.pages.home.SweepstakesDrawerHelper
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog
import com.zalrolix.fptiles.ww.R
import com.zalrolix.imageloader.ImageLoader
import com.zalrolix.imageloader.ImageOptions
import com.zalrolix.imageloader.ImageScaleType

import org.json.JSONObject

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class SweepstakesDrawerView : FrameLayout {
    /**
     * Last non-null sweepstake passed to updateView; refreshView and the info button read it, so
     * both do nothing until updateView has run once.
     */
    private var sweepStake: SweepStake? = null
    /**
     * Shared by the banner and every list row, so the inner adapter reads it from the outer view
     * rather than keeping its own copy.
     */
    var optionsThumbnail: ImageOptions? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    /**
     * Build the thumbnail options and initiate the view
     */
    private fun initView() {
        optionsThumbnail = ImageOptions.Builder()
            .setWidth(R.drawable.ic_empty)
            .setCacheInMemory(true)
            .setCenterCrop(false)
            .setPreview(true)
            .setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .setBitmapConfig(Bitmap.Config.RGB_565)
            .build()

        // Inflate layout
        val inflater = LayoutInflater.from(context)
        // Attaches the inflated layout to this view, so the findViewById lookups below only work
        // after this call.
        inflater.inflate(R.layout.layout_sweepstakes_drawer, this, true)

        // Initiate recyclerview
        val recyclerView = findViewById<View>(StyleableAttrs.LoginButtonIds.recyclerView) as RecyclerView
        val linearLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = linearLayoutManager
        // With nested scrolling off and the height fixed per row in updateItemList, the list grows
        // to fit all rows instead of scrolling on its own.
        recyclerView.isNestedScrollingEnabled = false

        // Size the gif image view, keeping a 802:522 aspect ratio
        val gifImageView = findViewById<View>(StyleableAttrs.LoginButtonIds.gifImageView) as GifImageView
        gifImageView.layoutParams.width = DeviceUtils.dipToPixels(context, 270.0f)
        // Height follows the 270dp width at 522/802; if 270dp is 810 px, the height is 810 * 522 /
        // 802 = 527.2, truncated to 527 px.
        gifImageView.layoutParams.height = (gifImageView.layoutParams.width * 522.0f / 802).toInt()

        initFloatingButton()
    }

    /**
     * Initiate floating button
     */
    private fun initFloatingButton() {
        val imageView = ImageView(context)
        val flGif = findViewById<View>(StyleableAttrs.LoginButtonIds.flGif) as FrameLayout
        // The image view must be added before its layout params are read, since the parent creates
        // them on addView.
        flGif.addView(imageView)
        val lp = imageView.layoutParams as LayoutParams
        // Both margins scale with the width of flGif; a width of 1000 px gives a right margin of
        // 69 px and a bottom margin of 37 px after truncation.
        val rightMargin = 0.06982543f * (findViewById<View>(StyleableAttrs.LoginButtonIds.flGif) as FrameLayout).layoutParams.width
        lp.rightMargin = rightMargin.toInt()
        val bottomMargin = 0.037406486f * (findViewById<View>(StyleableAttrs.LoginButtonIds.flGif) as FrameLayout).layoutParams.width
        lp.bottomMargin = bottomMargin.toInt()
        lp.width = DeviceUtils.dipToPixels(context, 50.0f)
        lp.height = DeviceUtils.dipToPixels(context, 50.0f)
        lp.gravity = Gravity.BOTTOM or Gravity.RIGHT
        // The listener holds this view and reads sweepStake only at click time, so a stake set
        // after setup is still used.
        imageView.setOnClickListener(InfoClickListener(this))
    }

    /**
     * Update sweepstakes drawer view
     */
    fun updateView(sweepStake: SweepStake?) {
        // A null argument is ignored, so the previous sweepstake and visibility stay as they were.
        if (sweepStake == null) {
            return
        }
        this.sweepStake = sweepStake
        if (Account.hasLogin() && sweepStake.isShowSweepstakes) {
            ScreenLog.info("SweepstakesDrawer", " updateView VISIBLE")
            visibility = VISIBLE
            // The banner is shown only once SweepstakesDrawerHelper reports cached items;
            // otherwise the view becomes visible with the list alone.
            if (SweepstakesDrawerHelper.isItemsCached) {
                refreshView()
            }
            // Runs on every visible update and replaces the adapter each time, so rows always
            // reflect the newest sweepstake.
            updateItemList(sweepStake)
        } else {
            ScreenLog.info("SweepstakesDrawer", " updateView GONE")
            visibility = GONE
            val gifImageView = findViewById<View>(StyleableAttrs.LoginButtonIds.gifImageView) as GifImageView
            // Dropping the image lets a hidden drawer release its banner bitmap.
            gifImageView.setImageBitmap(null)
        }
    }

    /**
     * Update item list of drawer
     */
    private fun updateItemList(sweepStake: SweepStake) {
        if (sweepStake.sweepStakeItemList != null && sweepStake.sweepStakeItemList.size > 0) {
            val recyclerView = findViewById<View>(StyleableAttrs.LoginButtonIds.recyclerView) as RecyclerView
            // Each row gets a fixed 54dp, so if 54dp is 108 px, three items make the list 324 px
            // tall; an empty or null list skips the whole block and keeps the old adapter.
            recyclerView.layoutParams.height = DeviceUtils.dipToPixels(context, 54.0f) * sweepStake.sweepStakeItemList.size
            val adapter = SweepstakesItemAdapter(sweepStake)
            recyclerView.adapter = adapter
            if (recyclerView.adapter != null) {
                recyclerView.adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Refresh visibility and banner for the current sweepstake
     */
    fun refreshView() {
        if (sweepStake == null) {
            return
        }
        // Copied into a local value so the smart-cast checks below don't depend on the mutable
        // field.
        val sweepStake = sweepStake as SweepStake
        // Repeats the login and flag check because refreshView can be called on its own after the
        // account state has changed.
        if (Account.hasLogin() && sweepStake.isShowSweepstakes) {
            visibility = VISIBLE
            playBanner(sweepStake)
        } else {
            visibility = GONE
        }
    }

    /**
     * Play banner gif animation, or show the static banner
     */
    private fun playBanner(sweepStake: SweepStake) {
        ScreenLog.info("SweepstakesDrawer", " showGif ")
        // The helper flag acts as a one-shot switch: it is cleared here, so the animated GIF plays
        // once and later refreshes show the static banner.
        if (SweepstakesDrawerHelper.isAutoDownload) {
            SweepstakesDrawerHelper.isAutoDownload = false
            // Downloaded files take priority; otherwise the default animation is read from the app
            // assets.
            if (sweepStake.isAllFileDownload) {
                val gifFromPath = GifDrawable(sweepStake.sweepstakesBannerAnimationPath)
                // A loop count of 1 makes the animation stop after a single pass.
                gifFromPath.setLoopCount(1)
                val gifImageView = findViewById<View>(StyleableAttrs.LoginButtonIds.gifImageView) as GifImageView
                gifImageView.setImageDrawable(gifFromPath)
            } else {
                val gifFromAsset = GifDrawable(PurpleRainApp.getLastInstance().assets, sweepStake.defaultSweepstakesBannerAnimation)
                gifFromAsset.setLoopCount(1)
                val gifImageView = findViewById<View>(StyleableAttrs.LoginButtonIds.gifImageView) as GifImageView
                gifImageView.setImageDrawable(gifFromAsset)
            }
        } else {
            if (sweepStake.isAllFileDownload) {
                ImageLoader.getInstance().displayIntoView("file://" + sweepStake.sweepstakesBannerPath, findViewById<View>(StyleableAttrs.LoginButtonIds.gifImageView) as GifImageView, optionsThumbnail)
            } else {
                val gifImageView = findViewById<View>(StyleableAttrs.LoginButtonIds.gifImageView) as GifImageView
                gifImageView.setImageResource(sweepStake.defaultSweepstakesBannerRes)
            }
        }
        // Sends an impression event every time the banner is drawn, whichever image source was
        // used.
        ServerApi.getsInstance().trackPoStatus("enter_screen", "drawer_sweepstakes", ImpressionTrackingCallback())
    }

    /**
     * Click listener
     */
    private class InfoClickListener(private val drawerView: SweepstakesDrawerView) : View.OnClickListener {
        override fun onClick(v: View) {
            val sweepStake = drawerView.sweepStake
            // Clicks before any sweepstake has been stored do nothing and send no event.
            if (sweepStake != null) {
                ServerApi.getsInstance().trackPoStatus("click_sweepstakes_info", "drawer_sweepstakes", InfoTrackingCallback())
                // Casting the drawer's context to Activity requires that this view be inflated
                // with an Activity context.
                val dialog = InfoDialog(sweepStake, drawerView.context as Activity, false, this)
                // The dialog can't be dismissed with back or an outside touch, so it stays open
                // until the dialog itself closes.
                dialog.setCancelable(false)
                dialog.show()
            }
        }

        private class InfoDialog(private val stake: SweepStake, activity: Activity, showLoading: Boolean, private val listener: InfoClickListener) : PromoOverlayDialog(activity, showLoading) {

            override fun getUrl(): String {
                // The dialog loads the info page address that the sweepstake provides.
                return stake.sweepstakesInfoPo
            }
        }

        class InfoTrackingCallback : ApiCallback() {
            public override fun onSuccess(response: JSONObject) {
                ScreenLog.debug("trackEvent", " drawer_sweepstakes$response")
            }

            public override fun onError(response: JSONObject) {
                ScreenLog.debug("trackEvent", " drawer_sweepstakes$response")
            }
        }
    }

    class ImpressionTrackingCallback : ApiCallback() {
        public override fun onSuccess(response: JSONObject) {
            ScreenLog.debug("trackEvent", " drawer_sweepstakes$response")
        }

        public override fun onError(response: JSONObject) {
            ScreenLog.debug("trackEvent", " drawer_sweepstakes$response")
        }
    }

    /**
     * RecyclerView adapter
     */
    inner class SweepstakesItemAdapter(private val sweepStake: SweepStake) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        public override fun onCreateViewHolder(viewGroup: ViewGroup, index: Int): RecyclerView.ViewHolder {
            return createItemViewHolder(viewGroup, index)
        }

        fun createItemViewHolder(viewGroup: ViewGroup, index: Int): ItemViewHolder {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_sweepstakes_drawer, viewGroup, false)
            return ItemViewHolder(view)
        }

        public override fun getItemCount(): Int {
            // The list is read directly and not copied, so updateItemList only sets an adapter
            // once it has checked that this list is non-null and not empty.
            return sweepStake.sweepStakeItemList.size
        }

        public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItemViewHolder(holder as ItemViewHolder, position)
        }

        /**
         * Bind item view holder
         */
        fun bindItemViewHolder(holder: ItemViewHolder, position: Int) {
            val sweepStakeItem = sweepStake.sweepStakeItemList[position]
            val itemView = holder.itemView
            (itemView.findViewById<View>(StyleableAttrs.LoginButtonIds.tvAppName) as TextView).text = sweepStakeItem.appName
            // The row icon comes from the item's downloaded file when all files are present, and
            // from its bundled resource otherwise.
            if (sweepStake.isAllFileDownload) {
                ImageLoader.getInstance().displayIntoView("file://" + sweepStakeItem.imgFilePath, itemView.findViewById<View>(StyleableAttrs.LoginButtonIds.ivIcon) as ImageView, optionsThumbnail)
            } else {
                (itemView.findViewById<View>(StyleableAttrs.LoginButtonIds.ivIcon) as ImageView).setImageResource(sweepStakeItem.localRes)
            }
            val ivIcon = itemView.findViewById<View>(StyleableAttrs.LoginButtonIds.ivDownload) as ImageView
            loadItemIcon(ivIcon, sweepStakeItem, sweepStake)
            val tvSubTitle = itemView.findViewById<View>(StyleableAttrs.LoginButtonIds.tvSubTitle) as TextView
            tvSubTitle.visibility = if (sweepStakeItem.showSubTitle) View.VISIBLE else View.GONE
            tvSubTitle.text = sweepStakeItem.subTitle
            loadItemIcon(ivIcon, sweepStakeItem, sweepStake)
            // The subtitle and the whole row open the same link.
            tvSubTitle.setOnClickListener { openItemLink(sweepStakeItem, holder) }
            itemView.setOnClickListener {
                openItemLink(sweepStakeItem, holder)
            }
        }


        /**
         * Open item page
         */
        private fun openItemLink(sweepStakeItem: SweepStakeItem, holder: ItemViewHolder) {
            val link = sweepStakeItem.link
            // Items without a link ignore clicks and send no tracking event.
            if (link != null) {
                try {
                    // The event name includes the item name, so each item is tracked separately.
                    ServerApi.getsInstance().trackPoStatus("click_sweepstakes_" + sweepStakeItem.name, "drawer_sweepstakes", ItemTrackingCallback())
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(link)
                    // The new-task flag lets the view start an activity from a context that may
                    // not be an Activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    holder.itemView.context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        fun loadItemIcon(ivIcon: ImageView, sweepStakeItem: SweepStakeItem, sweepStake: SweepStake) {
            val name = sweepStakeItem.name
            if (sweepStake.isAllFileDownload) {
                // A need_show of exactly 1 picks the download icon; any other value picks the
                // installed icon, with the same rule for files and bundled resources.
                if (sweepStakeItem.need_show == 1) {
                    ImageLoader.getInstance().displayIntoView("file://" + sweepStake.sweepstakesDownloadIconPath, ivIcon, optionsThumbnail)
                } else {
                    ImageLoader.getInstance().displayIntoView("file://" + sweepStake.sweepstakesInstalledIconPath, ivIcon, optionsThumbnail)
                }
            } else {
                if (sweepStakeItem.need_show == 1) {
                    ivIcon.setImageResource(sweepStake.sweepstakesDownloadIconDefault)
                } else {
                    ivIcon.setImageResource(sweepStake.sweepstakesInstalledIconDefault)
                }
            }
        }

        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        inner class ItemTrackingCallback : ApiCallback() {
            public override fun onSuccess(response: JSONObject) {
                ScreenLog.debug("trackEvent", " drawer_sweepstakes$response")
            }

            public override fun onError(response: JSONObject) {
                ScreenLog.debug("trackEvent", " drawer_sweepstakes$response")
            }
        }

    }
}
