/*
 * Shows the upsell templates as a horizontal, snapping carousel of read-only previews, with an
 * optional banner, purchase button and "no thanks" link, all configured from the "select_template"
 * extra template. onActivityCreated first fills templateIds in layer sortOrder, then sets up the
 * banner. Every banner path ends in setupRecyclerView, which creates the adapter, layout manager,
 * snap helper and click handling. With two or more templates the adapter reports Int.MAX_VALUE
 * items, maps each position back to a template by modulo, and starts near 5000 laps in, so paging
 * appears endless both ways. Choosing a page, by tapping it or the purchase button, passes its
 * template id to the host activity's setTemplateId and showDesignFragment.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page

import android.app.ProgressDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.zalrolix.common.BannerLoader
import com.zalrolix.mydeaslib.AppResources
import com.zalrolix.screens.MDBaseTemplateFragment
import com.zalrolix.screens.mydeals.upsell.MDUpsellManager
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateCache
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPCUManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicViewManager
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport
import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView
import com.zalrolix.views.TextCapWordsButton
import com.zalrolix.views.pcuview.PCUView
import org.json.JSONObject

/**
 * Fragment hosted only by MDUpsellTemplateActivity. pagerAdapter, snapHelper and layoutManager are
 * assigned only inside setupRecyclerView, which can run late after an asynchronous banner request,
 * so the callbacks below either check isInitialized or catch the exception.
 */
class DynamicViewPagerFragment_new : MDBaseTemplateFragment() {

    lateinit var rootView: View

    /**
     * Created in setupRecyclerView but attached to the pager only 100 ms later through the
     * handler.
     */
    lateinit var snapHelper: LinearSnapHelper
    /**
     * Reads the same templateIds list object this fragment fills, so the two stay in step without
     * copying.
     */
    lateinit var pagerAdapter: PagerAdapter
    private lateinit var layoutManager: LinearLayoutManager
    var upsellActivity: MDUpsellTemplateActivity? = null
        private set
    /**
     * Read once when the fragment is constructed. When it is null, onActivityCreated configures
     * nothing: no banner, buttons or carousel are set up.
     */
    private val selectTemplateInfo = DynamicPCUManager.getInstance().getExtraTemplate("select_template")
    /**
     * Template ids ordered by ascending sortOrder of their layers. An index into this list is what
     * positions are reduced to with modulo.
     */
    protected val templateIds = ArrayList<String>()
    /**
     * Cleared by releaseResources and recreated by setupRecyclerView when needed, so it can be
     * null between the two.
     */
    var handler: Handler? = Handler()
        private set
    private var progressDialog: ProgressDialog? = null
    /**
     * Adapter position of the page snapped at the last idle scroll state. CenterSnapHelper
     * measures flings from it. It stays 0 until the first scroll settles, even though the list
     * starts thousands of positions in.
     */
    private var currentPosition = 0

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            try {
                // When the fragment becomes visible again, the centered page is rebound so its
                // preview is rebuilt. With no snapped view there is nothing to refresh.
                val snapView = snapHelper.findSnapView(layoutManager) ?: return
                val recyclerView = requireView().findViewById<RecyclerView>(AppResources.Ids.pager)
                val holder = recyclerView.findContainingViewHolder(snapView) as PageViewHolder2? ?: return
                pagerAdapter.notifyItemChanged(holder.layoutPosition)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Unchecked cast: attaching to any other activity type throws ClassCastException.
        upsellActivity = activity as MDUpsellTemplateActivity
    }

    override fun releaseResources() {
        // Nulling the handler stops the second delayed step in setupRecyclerView, which posts
        // through handler?. Runnables already posted are not removed.
        handler = null
        System.gc()
    }

    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        super.onUserVisibilityChanged(isVisibleToUser)
        // Visibility can change before the banner path has reached setupRecyclerView, so the
        // adapter may not exist yet.
        if (::pagerAdapter.isInitialized) pagerAdapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(AppResources.LayoutIds.fragment_dynamic_viewpager, container, false)
        rootView.setBackgroundColor(Color.WHITE)// set white bg color
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        progressDialog = ProgressDialog(upsellActivity)

        // Must run before setupRecyclerView, because the adapter reads this same list.
        loadTemplateIds()

        if (selectTemplateInfo != null) {
            // With a banner, setupRecyclerView is reached from loadBanner, possibly after a
            // network or image load. Without one, the carousel is set up at once.
            if (selectTemplateInfo.banner.isEnable) {
                loadBanner()
            } else {
                val bannerView = requireView().findViewById<ImageView>(AppResources.Ids.image_banner)
                bannerView.visibility = View.GONE
                setupRecyclerView()
            }

            if (selectTemplateInfo.purchaseButton.isEnable) {
                requireView().findViewById<TextCapWordsButton>(AppResources.Ids.button_purchase).visibility = View.VISIBLE
                requireView().findViewById<TextCapWordsButton>(AppResources.Ids.button_purchase).text = selectTemplateInfo.purchaseButton.title
                ViewCompat.setBackgroundTintList(
                        requireView().findViewById<TextCapWordsButton>(AppResources.Ids.button_purchase),
                        ColorStateList.valueOf(DeviceUtils.colorWithHexString(selectTemplateInfo.purchaseButton.color)))
                requireView().findViewById<TextCapWordsButton>(AppResources.Ids.button_purchase).setOnClickListener {
                    // With a single template there is nothing to choose, so index 0 is used.
                    // Otherwise the snapped page's holder is found and its position is reduced by
                    // modulo. For example, with 3 templates a holder at layout position 15001
                    // gives 15001 % 3 = 1. The click is ignored while the carousel is not set up
                    // or no page is snapped.
                    var selectedIndex = 0
                    if (templateIds.size > 1) {
                        if (!::snapHelper.isInitialized || !::layoutManager.isInitialized) return@setOnClickListener
                        val snapView = snapHelper.findSnapView(layoutManager)
                        val holder = (if (snapView != null) requireView().findViewById<RecyclerView>(AppResources.Ids.pager).findContainingViewHolder(snapView) else null)
                                ?: return@setOnClickListener
                        selectedIndex = pagerAdapter.getRawPosition(holder)
                    }
                    upsellActivity?.setTemplateId(templateIds[selectedIndex])
                    upsellActivity?.showDesignFragment(templateIds[selectedIndex])
                }
            } else {
                requireView().findViewById<TextCapWordsButton>(AppResources.Ids.button_purchase).visibility = View.GONE
            }

            if (selectTemplateInfo.noThanksButton.isEnable) {
                requireView().findViewById<TextView>(AppResources.Ids.txt_nothanks).visibility = View.VISIBLE
                requireView().findViewById<TextView>(AppResources.Ids.txt_nothanks).setTextColor(DeviceUtils.colorWithHexString(selectTemplateInfo.noThanksButton.color))
                requireView().findViewById<TextView>(AppResources.Ids.txt_nothanks).text = selectTemplateInfo.noThanksButton.title
                // Assigning flags replaces all paint flags, including anti-aliasing, so the next
                // line turns anti-aliasing back on.
                requireView().findViewById<TextView>(AppResources.Ids.txt_nothanks).paint.flags = Paint.UNDERLINE_TEXT_FLAG
                requireView().findViewById<TextView>(AppResources.Ids.txt_nothanks).paint.isAntiAlias = true
                requireView().findViewById<TextView>(AppResources.Ids.txt_nothanks).setOnClickListener {
                    // With an item already in the cart the user is asked to confirm leaving.
                    // Otherwise the upsell is skipped directly.
                    val deals = MDUpsellManager.getInstance()
                    if (deals.currentCartItem != null) {
                        upsellActivity?.showExitConfirmDialog()
                    } else {
                        upsellActivity?.skipUpsell()
                    }
                }
            } else {
                // INVISIBLE rather than GONE keeps the link's space in the layout.
                requireView().findViewById<TextView>(AppResources.Ids.txt_nothanks).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Clears and refills templateIds from the template layer map's keys, sorted by sortOrder.
     * sortedWith is stable, so layers with equal sortOrder keep the map's iteration order. A null
     * or empty map leaves the list empty.
     */
    private fun loadTemplateIds() {
        templateIds.clear()
        val layers = DynamicPCUManager.getInstance().templateLayers
        if (!layers.isNullOrEmpty()) {
            val sortedLayers = layers.entries.sortedWith(compareBy { it.value.sortOrder })
            for (item in sortedLayers) {
                templateIds.add(item.key)
            }
        }
    }

    /**
     * Load banner if have one
     */
    private fun loadBanner() {

        val deals = MDUpsellManager.getInstance()

        MDBaseUpsellFragment.initBannerTopMargin(deals.productInfo, requireView().findViewById<ImageView>(AppResources.Ids.image_banner))

        val upsell = MDUpsellManager.getInstance().productInfo
        val bannerUrl = upsell.bannerUrl

        // While the view exists, every path here ends in setupRecyclerView: the live banner on
        // success or failure, the static image once loading completes, or directly when there is no URL.
        if (!TextUtils.isEmpty(bannerUrl)) {
            // is live banner?
            if (!bannerUrl.endsWith("jpg") && !bannerUrl.endsWith("jpeg") && !bannerUrl.endsWith("png")) {

                // A URL that does not end in jpg, jpeg or png is treated as a JSON endpoint
                // describing a live banner. The suffix test is case-sensitive.
                val apiService = RetrofitManager.getService(ApiStores::class.java)
                RetrofitManager.request(apiService.getJSONFromUrl(bannerUrl), object : ApiCallback<JSONObject>() {
                    override fun onSuccess(response: JSONObject?) {
                        // The response can arrive after the view is destroyed. Returning here
                        // avoids requireView throwing, and it also skips setupRecyclerView.
                        if (this@DynamicViewPagerFragment_new.view == null) return
                        val context: Context? = context
                        // setupRecyclerView still runs when the response has no "value" object.
                        // The live banner is just not added.
                        if (context != null) {
                            val layoutParams = RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                            val liveBannerView = LiveBannerView(context)
                            if (response != null) {
                                val jsonData = response.optJSONObject("value")
                                if (jsonData != null) {
                                    // The static image is hidden only when live banner data
                                    // exists, so a missing "value" object leaves the image view as
                                    // laid out.
                                    requireView().findViewById<ImageView>(AppResources.Ids.image_banner).visibility = View.GONE
                                    liveBannerView.bindLayout(jsonData)
                                    liveBannerView.layoutParams = layoutParams
                                    requireView().findViewById<RelativeLayout>(AppResources.Ids.banner_container).addView(liveBannerView)
                                }
                            }
                        }
                        setupRecyclerView()
                    }

                    override fun onFailure(errMsg: String) {
                        if (this@DynamicViewPagerFragment_new.view == null) return
                        setupRecyclerView()
                    }

                    // Nothing is needed here, because onSuccess and onFailure each call
                    // setupRecyclerView themselves.
                    override fun onFinish() {

                    }
                })
            } else {
                // Load static banner image
                BannerLoader.getInstance().loadBannerInto(bannerUrl, requireView().findViewById<ImageView>(AppResources.Ids.image_banner), object : BannerLoader.BannerListener {
                    // Stretches the banner to screen width while keeping the image's aspect ratio.
                    // For example, on a 1080 px screen a 750x300 image gets height 1080 * 300 /
                    // 750 = 432. Integer math multiplies before dividing. If no bitmap arrives the
                    // size is left unchanged, but setupRecyclerView still runs.
                    override fun onLoadingCompleted(s: String?, view: View, loadedImage: Bitmap?) {
                        val layoutParams = view.layoutParams as RelativeLayout.LayoutParams
                        if (loadedImage != null) {
                            layoutParams.width = DeviceUtils.getScreenWidth(activity)
                            layoutParams.height = DeviceUtils.getScreenWidth(activity) * loadedImage.height / loadedImage.width
                        }
                        view.layoutParams = layoutParams
                        (view as ImageView).scaleType = ImageView.ScaleType.FIT_XY
                        setupRecyclerView()
                    }
                })
            }
        } else {
            setupRecyclerView()
        }
    }

    /**
     * Setup recycler view
     */
    private fun setupRecyclerView() {
        // Builds the carousel once the banner has settled. The adapter works from templateIds, so
        // this must follow loadTemplateIds.
        pagerAdapter = PagerAdapter(this, templateIds)
        requireView().findViewById<RecyclerView>(AppResources.Ids.pager).adapter = pagerAdapter

        // Horizontal scrolling is allowed only with two or more templates. With a single page
        // neither direction scrolls, so CenterSnapHelper.findTargetSnapPosition returns -1 for it.
        layoutManager = object : LinearLayoutManager(upsellActivity) {

            override fun canScrollHorizontally(): Boolean {
                return if (templateIds.size > 1) true else false
            }
        }
        layoutManager.orientation = RecyclerView.HORIZONTAL
        requireView().findViewById<RecyclerView>(AppResources.Ids.pager).layoutManager = layoutManager

        val lastEditTemplateId = TemplateCache.getInstance().lastEditTemplateId
        if (templateIds.size > 1) {
            if (templateIds.contains(lastEditTemplateId)) {
                val index = templateIds.indexOf(lastEditTemplateId)
                // Starts 5000 laps into the virtual list so the user can page in both directions.
                // For example, with 4 templates and the last edited one at index 2, the start is
                // 5000 * 4 + 2 = 20002, and 20002 % 4 = 2 shows that template first.
                val pos = 5000
                requireView().findViewById<RecyclerView>(AppResources.Ids.pager).scrollToPosition(pos * templateIds.size + index)
            } else {
                val pos = 5000
                requireView().findViewById<RecyclerView>(AppResources.Ids.pager).scrollToPosition(pos * templateIds.size)
            }
        }

        // Kept INVISIBLE until the delayed steps below attach the snap helper and then reveal the
        // pager 200 ms later.
        requireView().findViewById<RecyclerView>(AppResources.Ids.pager).visibility = View.INVISIBLE
        requireView().findViewById<RecyclerView>(AppResources.Ids.pager).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only settled positions are recorded, so CenterSnapHelper compares each fling
                // with the page that was centered before it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val centerView = snapHelper.findSnapView(layoutManager)
                    val pos = requireView().findViewById<RecyclerView>(AppResources.Ids.pager).getChildAdapterPosition(centerView!!)
                    currentPosition = pos
                }
            }
        })
        // Assigned before the delayed attach and before any user scroll can reach the listener
        // above, which reads it.
        snapHelper = CenterSnapHelper()
        if (handler == null) {
            handler = Handler()
        }
        // With a 100 ms delay the attach happens after the pager's first layout and initial
        // scroll. If the view is gone by then, view?. makes the pager lookup yield null.
        handler!!.postDelayed({
            snapHelper.attachToRecyclerView(view?.findViewById<RecyclerView>(AppResources.Ids.pager))
            handler?.postDelayed({
                view?.findViewById<RecyclerView>(AppResources.Ids.pager)?.visibility = View.VISIBLE
            }, 200)
        }, 100)

        // Each item gets -10 dp offsets on both sides, so adjacent pages sit 20 dp closer together
        // than their own widths.
        val decoration = SpaceItemDecoration(-10)
        requireView().findViewById<RecyclerView>(AppResources.Ids.pager).addItemDecoration(decoration)
        ItemClickSupport.addTo(requireView().findViewById<RecyclerView>(AppResources.Ids.pager)).setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {

            // A tap on the centered page opens its design at once. A tap on any other page first
            // smooth-scrolls it to the center, then opens it after 200 ms; the delay does not wait
            // for the scroll to finish.
            override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {
                val index = getTemplateIndex(position)
                if (index < 0) return
                // The clicked view is laid out, since it was just tapped. The result is the signed
                // offset of its center from the pager center, so zero on both axes means it is
                // already snapped.
                val delta = snapHelper.calculateDistanceToFinalSnap(layoutManager, layoutManager.findViewByPosition(position)!!)!!
                // the clicked item is already snapped
                if (delta[0] == 0 && delta[1] == 0) {
                    if (upsellActivity != null) {
                        upsellActivity?.setTemplateId(templateIds[index])
                        upsellActivity?.showDesignFragment(templateIds[index])
                    }
                } else {
                    requireView().findViewById<RecyclerView>(AppResources.Ids.pager).smoothScrollBy(delta[0], delta[1])
                    v.postDelayed({
                        if (upsellActivity != null) {
                            upsellActivity?.setTemplateId(templateIds[index])
                            upsellActivity?.showDesignFragment(templateIds[index])
                        }
                    }, 200)
                }
            }
        })
    }

    /**
     * Maps an adapter position to a templateIds index by modulo, or -1 when there are no
     * templates.
     */
    private fun getTemplateIndex(position: Int): Int {
        return if (templateIds.size != 0) position % templateIds.size else -1
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Pager adapter that holds the templates
     */
    inner class PagerAdapter(private val fragment: Fragment,
                             private val data: ArrayList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Maps a holder's layout position back to an index in data. For example, with 3 templates
         * position 20002 gives 20002 % 3 = 1. Returns -1 for empty data.
         */
        fun getRawPosition(holder: RecyclerView.ViewHolder?): Int {
            // positions repeat over the data
            return if (data.isNotEmpty()) holder!!.layoutPosition % data.size else -1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The template count is passed to the holder so it can cap page width when the
            // carousel pages.
            val wrapperView = LayoutInflater.from(fragment.activity).inflate(AppResources.LayoutIds.item_dynamic_template,
                    parent, false)
            val length = data.size
            return PageViewHolder2(wrapperView, parent, length)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // A negative raw position means there is no data, so nothing is bound.
            if (getRawPosition(holder) < 0) {
                return
            }

            val itemHolder = holder as PageViewHolder2?
            val showingTemplateId = data[getRawPosition(itemHolder)]
            // The item is loaded from its file before it is fetched, so any saved state is applied
            // to the preview.
            DynamicItemManager.getInstance().loadItemFromFile(showingTemplateId)
            val dynamicItem = DynamicItemManager.getInstance().getOrCreateItem(showingTemplateId)

            // template and layout of the item
            val templateLayer = DynamicPCUManager.getInstance().getTemplateLayer(dynamicItem.templateId)
            val layer = DynamicPCUManager.getInstance().findLayerItem(dynamicItem.templateId, dynamicItem.layoutId)

            // Set container size
            itemHolder!!.width = requireView().findViewById<RecyclerView>(AppResources.Ids.pager).width
            itemHolder.height = requireView().findViewById<RecyclerView>(AppResources.Ids.pager).height

            // Limit the page width
            var maxWidth = itemHolder.width
            // itemCount exceeds 1 only with two or more templates, where it is Int.MAX_VALUE.
            // Pages are then capped at four fifths of the screen width, for example 1080 / 5.0 * 4
            // = 864 px.
            if (itemCount > 1) {
                maxWidth = (DeviceUtils.getScreenWidth(upsellActivity!! as FragmentActivity) / 5.0f * 4).toInt()
                if (itemHolder.width > maxWidth) {
                    itemHolder.width = maxWidth
                }
            }

            val sizeW = templateLayer.sizeWidth
            val sizeH = templateLayer.sizeHeight
            // Templates wider than tall keep the already capped width, minus 24 dp, and get 12 dp
            // side margins. Other templates re-read and re-cap the pager width, minus 8 dp, and
            // get 4 dp side margins. For example, 864 px at density 3 becomes 864 - 72 = 792 px
            // for a wide template.
            if (sizeW > sizeH) {
                itemHolder.width = itemHolder.width - DeviceUtils.dipToPixels(upsellActivity, 24f)
                val lp = itemHolder.templateContainer.layoutParams as ViewGroup.MarginLayoutParams
                lp.width = itemHolder.width
                lp.leftMargin = DeviceUtils.dipToPixels(upsellActivity, 12f)
                lp.rightMargin = DeviceUtils.dipToPixels(upsellActivity, 12f)
            } else {
                itemHolder.width = requireView().findViewById<RecyclerView>(AppResources.Ids.pager).width
                if (itemHolder.width > maxWidth) {
                    itemHolder.width = maxWidth
                }
                itemHolder.width = itemHolder.width - DeviceUtils.dipToPixels(upsellActivity, 8f)
                val lp = itemHolder.templateContainer.layoutParams as ViewGroup.MarginLayoutParams
                lp.width = itemHolder.width
                lp.leftMargin = DeviceUtils.dipToPixels(upsellActivity, 4f)
                lp.rightMargin = DeviceUtils.dipToPixels(upsellActivity, 4f)
            }

            // The container is tagged with the template id it shows.
            itemHolder.templateContainer.tag = data[getRawPosition(itemHolder)]
            // Recycled holders still contain the previous page's PCUView, which is cleared before
            // the new one is added.
            itemHolder.templateContainer.removeAllViews()

            // A named overlay on the layer takes priority. Otherwise one is looked up by the
            // template's width and height.
            val sizeVariant2 = if (!TextUtils.isEmpty(layer.overlay)) {
                DynamicPCUManager.getInstance().getOverlay(layer.overlay)
            } else {
                DynamicPCUManager.getInstance().getOverlay(sizeW, sizeH)
            }
            // change the size for new pcu
            val overlayName: String = sizeVariant2.overlayName
            // The overlay's size, rectangle and margin are packed into an UpsellTemplate, which
            // buildPcuLayers uses together with the holder's final width and height to lay out
            // image slots.
            val template = UpsellTemplate()
            template.width = sizeVariant2.width.toInt()
            template.height = sizeVariant2.height.toInt()
            template.rect = RectF(sizeVariant2.left, sizeVariant2.top, sizeVariant2.right, sizeVariant2.bottom)
            template.margin = sizeVariant2.margin
            val slotContainerDict: HashMap<String, PCUView.ImageSlot> = DynamicViewManager.getInstance().buildPcuLayers(dynamicItem.templateId, overlayName, itemHolder.width, itemHolder.height, template)
            // layer keys
            val layerKeys = DynamicViewManager.getInstance().getLayerKeys(dynamicItem.templateId, dynamicItem.layoutId)
            // mask names
            val maskNames = DynamicViewManager.getInstance().getMaskNames(dynamicItem.templateId, dynamicItem.layoutId)
            // All four view-state flags are off for this preview.
            val viewState = PCUView.ViewState(false, false, false, false)
            val pcuView = DynamicViewManager.getInstance().createView(fragment.activity, data[getRawPosition(itemHolder)], slotContainerDict, layerKeys, maskNames, viewState, null)
            itemHolder.pcuView = pcuView
            // The preview is read-only: not editable, disabled and without touch handling.
            // Choosing a page is done by the ItemClickSupport listener set in setupRecyclerView.
            itemHolder.pcuView.setEditable(false)
            itemHolder.pcuView.isEnabled = false
            itemHolder.pcuView.setTouchEnabled(false)
            itemHolder.templateContainer.addView(itemHolder.pcuView)

        }

        override fun getItemCount(): Int {
            // Zero or one template is returned as is. From two upward Int.MAX_VALUE virtual pages
            // let the carousel wrap, with positions reduced by modulo.
            return if (data.size < 2) data.size else Int.MAX_VALUE
        }

    }

    /**
     * Holder for one carousel page. It starts with the parent's size, caps its width to four
     * fifths of the screen when there are several templates, applies that width to the item and
     * template container, and hides the loading, overlay and photo views.
     */
    private class PageViewHolder2(itemView: View, parent: ViewGroup, length: Int) : RecyclerView.ViewHolder(itemView) {

        val templateContainer: FrameLayout
        lateinit var pcuView: PCUView
        /**
         * Seeded from the parent here, then recomputed in onBindViewHolder from the pager's
         * current size.
         */
        var width: Int = parent.width
        var height: Int = parent.height
        private val loadingIndicator: ProgressBar
        private val photoOverlay: ImageView
        private val photoViewLayout: RelativeLayout

        init {
            templateContainer = itemView.findViewById(AppResources.Ids.template_container)
            loadingIndicator = itemView.findViewById(AppResources.Ids.loading)
            photoOverlay = itemView.findViewById(AppResources.Ids.photo_overlay)
            photoViewLayout = itemView.findViewById(AppResources.Ids.photo_view_layout)
            if (length > 1) {
                // The parent's context is cast to FragmentActivity for the screen width.
                val maxWidth = (DeviceUtils.getScreenWidth(parent.context as FragmentActivity) / 5.0f * 4).toInt()
                if (this.width > maxWidth) {
                    this.width = maxWidth
                }
            }

            itemView.layoutParams.width = this.width
            templateContainer.layoutParams.width = this.width

            loadingIndicator.visibility = View.GONE
            photoOverlay.visibility = View.GONE
            photoViewLayout.visibility = View.GONE
        }
    }

    /**
     * Item space decoration
     */
    inner class SpaceItemDecoration(space: Int) : RecyclerView.ItemDecoration() {

        /**
         * Spacing converted from dp to pixels once, using the host activity's display metrics.
         */
        private val space: Int

        init {
            this.space = DeviceUtils.dipToPixels(upsellActivity, space.toFloat())
        }

        /**
         * Only horizontal offsets are set. Top and bottom keep the zero values RecyclerView passes
         * in.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.right = space
            outRect.left = space
        }
    }

    /**
     * Snap helper that moves at most one item away from the current position per fling.
     * Supports for both horizontal and vertical.
     */
    inner class CenterSnapHelper : LinearSnapHelper() {
        /**
         * Helpers used for view position comparison
         */
        private var mVerticalHelper: OrientationHelper? = null
        /**
         * OrientationHelpers are created lazily and cached for this snap helper's lifetime, tied
         * to the first layout manager passed in.
         */
        private var mHorizontalHelper: OrientationHelper? = null

        /**
         * Picks the fling target. The base is the child with the smallest decorated start, or with
         * a positive velocity the position childCount - 1 past it. The result is then forced to
         * one page from currentPosition. For example, with currentPosition 20002 a forward fling
         * gives 20003 and a backward fling gives 20001. Zero or negative velocity takes the
         * backward branch.
         */
        override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
            // Early return if there are no items
            if (layoutManager.itemCount == 0) return -1
            // Search for snap position among vertical and horizontal view
            val snapView: View? = if (layoutManager.canScrollVertically()) findClosestChild(layoutManager, getVerticalHelper(layoutManager))
            else if (layoutManager.canScrollHorizontally()) findClosestChild(layoutManager, getHorizontalHelper(layoutManager))
            else null
            if (snapView == null) return -1
            // May be NO_POSITION for a view that is being removed, which is rejected below.
            var snapPosition = layoutManager.getPosition(snapView)
            if (snapPosition == RecyclerView.NO_POSITION) return -1
            // Snap forward
            val isHorizontal = layoutManager.canScrollHorizontally()
            val snapRight = if (isHorizontal) velocityX > 0 else velocityY > 0
            if (snapRight) {
                // The leftmost child plus childCount - 1 gives the last attached child's position.
                snapPosition += layoutManager.childCount - 1
            }
            // Move at most one item away from the current position
            if (snapRight) {
                if (currentPosition - snapPosition != -1) snapPosition = currentPosition + 1
            } else {
                if (currentPosition - snapPosition != 1) snapPosition = currentPosition - 1
            }
            return snapPosition
        }

        /**
         * Returns the child with the smallest value reported by the orientation helper
         *
         * @param layoutManager Layout manager where calculation should be performed
         * @param helper        Orientation helper used in calculations
         * @return The closest child
         */
        private fun findClosestChild(layoutManager: RecyclerView.LayoutManager, helper: OrientationHelper): View? {
            // Obtain child count first
            val childCount = layoutManager.childCount
            // An empty layout has no child to snap to, so null is returned.
            if (childCount == 0) {
                return null
            }
            var closestView: View? = null
            var distance = Integer.MAX_VALUE
            // Cycle all views and keep the one with the smallest value
            for (i in 0 until childCount) {
                // Obtain this child
                val child = layoutManager.getChildAt(i)
                // Uses the decorated start edge, not the center, so the smallest value is the
                // leftmost child, including one partly scrolled off with a negative start.
                val distanceToCenter = helper.getDecoratedStart(child)
                if (distanceToCenter < distance) {
                    distance = distanceToCenter
                    closestView = child
                }
            }
            // Return closest view
            return closestView
        }

        /**
         * Returns the signed pixel offsets that would center targetView on each scrollable axis.
         * An axis that cannot scroll gets 0. The click handler relies on [0, 0] meaning already
         * centered.
         */
        override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
            // Output array
            val out = IntArray(2)
            // Horizontal center calculation
            if (layoutManager.canScrollHorizontally()) {
                out[0] = distanceToCenter(layoutManager, targetView, getHorizontalHelper(layoutManager))
            } else {
                out[0] = 0
            }
            // Vertical center calculation
            if (layoutManager.canScrollVertically()) {
                out[1] = distanceToCenter(layoutManager, targetView, getVerticalHelper(layoutManager))
            } else {
                out[1] = 0
            }
            // Return calculated scrolling
            return out
        }

        private fun distanceToCenter(layoutManager: RecyclerView.LayoutManager, targetView: View, helper: OrientationHelper): Int {
            // For example, a child starting at 100 px and 800 px wide has its center at 500. In a
            // 1080 px pager without padding the center is 540, so the result is -40, and scrolling
            // by -40 moves the child 40 px right to the center.
            val childCenter = helper.getDecoratedStart(targetView) + helper.getDecoratedMeasurement(targetView) / 2
            val containerCenter: Int
            if (layoutManager.clipToPadding) {
                containerCenter = helper.startAfterPadding + helper.totalSpace / 2
            } else {
                // When padding is not clipped, the center of the full extent is used.
                containerCenter = helper.end / 2
            }
            return childCenter - containerCenter
        }

        /**
         * Return the lazy-initialized vertical helper
         *
         * @param lm LayoutManager for which vertical helper will be lazy-initialized
         * @return Lazy-initialized instance of [OrientationHelper] for vertical orientation
         */
        private fun getVerticalHelper(lm: RecyclerView.LayoutManager): OrientationHelper {
            // Created on first use and reused for later calls.
            if (mVerticalHelper == null) {
                mVerticalHelper = OrientationHelper.createVerticalHelper(lm)
            }
            return mVerticalHelper!!
        }

        /**
         * Return the lazy-initialized horizontal helper
         *
         * @param lm LayoutManager for which horizontal helper will be lazy-initialized
         * @return Lazy-initialized instance of [OrientationHelper] for horizontal orientation
         */
        private fun getHorizontalHelper(lm: RecyclerView.LayoutManager): OrientationHelper {
            // Created on first use and reused for later calls.
            if (mHorizontalHelper == null) {
                mHorizontalHelper = OrientationHelper.createHorizontalHelper(lm)
            }
            return mHorizontalHelper!!
        }
    }

    companion object {

        /**
         * Simple class name of this fragment.
         */
        private val TAG: String = DynamicViewPagerFragment_new::class.java.simpleName
    }

}
