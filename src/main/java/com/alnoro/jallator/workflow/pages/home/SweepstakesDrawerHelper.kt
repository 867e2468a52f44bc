/*
 * Keeps one sweepstakes model built from server JSON, fills in per-item display defaults, caches
 * its images on disk and publishes the model through LiveData. updateFromJson is the entry point:
 * it hides the sweepstakes when the flag is missing or off, and skips JSON whose relevant fields
 * match the last accepted one. Otherwise it parses the items and calls applyItemDefaults, which
 * sets local cache paths and starts a coroutine download if any file is missing or cannot be
 * decoded. processDrawerItems reads the same shared model to insert a sweepstakes entry into a
 * drawer list. All state lives in unsynchronized object fields, and LiveData.value may only be set
 * on the main thread.
 */
package com.alnoro.jallator.workflow.pages.home

import android.graphics.BitmapFactory
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.google.gson.reflect.TypeToken
import com.alnoro.jallator.FPLocalize
import com.alnoro.jallator.PurpleRainApp
import com.alnoro.jallator.info.Account
import com.alnoro.jallator.info.DeveloperPreferences
import com.alnoro.jallator.info.SweepStake
import com.alnoro.jallator.info.SweepStakeItem
import com.alnoro.jallator.tools.LegacyUtils
import com.alnoro.jallator.utilities.networking.ServerApi
import com.alnoro.wrenda.commonlibrary.tools.GsonProvider
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog
import com.zalrolix.fptiles.ww.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Okio
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.CoroutineContext

/**
 * Serves as its own CoroutineScope by handing back the context of a MainScope, so launch here
 * starts on the main dispatcher unless told otherwise.
 */
object SweepstakesDrawerHelper  : CoroutineScope {
    private val scope: CoroutineScope = MainScope()

    /** The object itself, under the name its Java callers use. */
    @JvmField
    val instance: SweepstakesDrawerHelper = this
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
    /**
     * Drawer ids dropped from the list returned while sweepstakes are shown; "pt" is not among
     * them, so a "pt" item survives.
     */
    private val excludedIds = arrayOf("pb", "fp", "gift", "fc", "ink")

    /**
     * The last JSON that was applied, used to skip repeats. It is cleared when sweepstakes are
     * hidden, so the next enabling JSON is always applied in full.
     */
    private var lastJson: JSONObject? = null
    /**
     * processDrawerItems returns the memoized list only while this is true and that list is
     * non-empty.
     */
    var isItemsCached = false

    /**
     * The same instance is changed in place and posted again each time, so observers always
     * receive the same reference.
     */
    private var sweepStake = SweepStake()
    /**
     * Folder under the app cache dir; getCacheDirPath appends the locale string to it.
     */
    private var cacheDirName = "/SweepstakesDrawerView/"

    val sweepStakeLiveData: MutableLiveData<SweepStake> = MutableLiveData()

    var isAutoDownload = true

    private val cachedDrawerItems = ArrayList<DeveloperPreferences.DrawerItem>()

    fun updateFromJson(jsonDataDict: JSONObject?) {
        try {
            // optInt yields 0 for a missing or non-numeric value, so anything other than the
            // number 1 takes the hide path.
            if (jsonDataDict == null || !jsonDataDict.has("has_sweepstakes") || jsonDataDict.optInt("has_sweepstakes") != 1) {
                lastJson = null
                cachedDrawerItems.clear()
                sweepStake.setShowSweepstakes(false)
                sweepStakeLiveData.value = sweepStake
                ScreenLog.info("SweepstakesDrawer", " updateJson isShowSweepstakes = false")
                return
            }
            if (isSameSweepstakesJson(jsonDataDict)) {
                return
            }

            lastJson = jsonDataDict

            sweepStake.setSweepstakesBanner(jsonDataDict.optString("sweepstakes_banner"))
            sweepStake.setSweepstakesInfoPo(jsonDataDict.optString("sweepstakes_info_po"))
            sweepStake.setSweepstakesBannerAnimation(jsonDataDict.optString("sweepstakes_banner_animation"))
            sweepStake.setSweepstakesDownloadIcon(jsonDataDict.optString("sweepstakes_download_icon"))
            sweepStake.setSweepstakesInstalledIcon(jsonDataDict.optString("sweepstakes_installed_icon"))

            val type = object : TypeToken<List<SweepStakeItem>>() {}.type
            val sweepstakeItemList: List<SweepStakeItem>? =
                GsonProvider.getGsonInstance().fromJson<List<SweepStakeItem>>(jsonDataDict.optJSONArray("sweepstakes").toString(), type)
            // When Gson yields null, the show flag and the LiveData are left as they were.
            if (sweepstakeItemList != null) {
                sweepStake.setSweepStakeItemList(sweepstakeItemList)
                // Defaults and local paths are filled in before the model is marked shown and
                // posted, so observers never see items without names or paths.
                applyItemDefaults()
                sweepStake.setShowSweepstakes(true)
                sweepStakeLiveData.value = sweepStake
                ScreenLog.info("SweepstakesDrawer", "isShowSweepstakes == true")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Compares the five string fields and the "sweepstakes" array as JSON text. Any change in item
     * content or order therefore counts as new data.
     */
    private fun isSameSweepstakesJson(json: JSONObject): Boolean {
        return (lastJson != null &&
                json.optString("sweepstakes_banner") == lastJson?.optString("sweepstakes_banner") &&
                json.optString("sweepstakes_info_po") == lastJson?.optString("sweepstakes_info_po") &&
                json.optString("sweepstakes_banner_animation") == lastJson?.optString("sweepstakes_banner_animation") &&
                json.optString("sweepstakes_download_icon") == lastJson?.optString("sweepstakes_download_icon") &&
                json.optString("sweepstakes_installed_icon") == lastJson?.optString("sweepstakes_installed_icon") &&
                json.optString("sweepstakes") == lastJson?.optString("sweepstakes"))

    }

    /**
     * Inserts the sweepstakes entry into the caller's list itself, then returns a separate
     * filtered copy kept in cachedDrawerItems.
     */
    fun processDrawerItems(list: ArrayList<DeveloperPreferences.DrawerItem>): ArrayList<DeveloperPreferences.DrawerItem> {
        if(sweepStake.isShowSweepstakes()) {
            if (!cachedDrawerItems.isEmpty() && isItemsCached) {
                return cachedDrawerItems
            }
            ScreenLog.info("SweepstakesDrawer", "processDrawerItem")

            val sweepItem = DeveloperPreferences.DrawerItem().apply {
                setId("SweepstakesDrawer")
                setType("2")
            }
            // Picks the smallest position above 0 among the listed ids. For [home, pb, fp], pb is
            // 1 and fp is 2, so the entry goes in at 1. When every id is absent or at 0, the
            // result is -1 and nothing is inserted.
            val index = mutableListOf(
                list.indexOfFirst { it.getId() == "fp" },
                list.indexOfFirst { it.getId() == "pb" },
                list.indexOfFirst { it.getId() == "pt" },
                list.indexOfFirst { it.getId() == "gift" },
                list.indexOfFirst { it.getId() == "fc" },
                list.indexOfFirst { it.getId() == "ink" }
            ).filter { it > 0 }.minOrNull()  ?: -1

            if (index != -1) {
                list.add(index, sweepItem)
            }

            // The copy drops the excludedIds entries, which are most of the items used to choose
            // the position.
            cachedDrawerItems.clear()
            cachedDrawerItems.addAll(
                list.filter { item -> item.getId() !in excludedIds }
            )

            return cachedDrawerItems
        }else{
            // When sweepstakes are hidden, the caller's list comes back untouched.
            return list
        }
    }

    /**
     * Sets the banner and icon resources for the UK or the other locale, then gives each item a
     * name, local icon, subtitle and subtitle visibility based on its name.
     */
    private fun applyItemDefaults( ) {
        // region defaults
         if (FPLocalize.isUK()) {
             sweepStake.setDefaultSweepstakesBannerAnimation("sweepstakes_drawer_gif_opt_uk.gif")
             sweepStake.setDefaultSweepstakesBannerRes(R.drawable.sweepstakes_drawer_opt_uk)

        } else {
             sweepStake.setDefaultSweepstakesBannerAnimation("sweepstakes_drawer_gif_opt.gif")
             sweepStake.setDefaultSweepstakesBannerRes(R.drawable.sweepstakes_drawer_opt)
        }

         sweepStake.setSweepstakesDownloadIconDefault(R.drawable.image_sweepstakes_download)
         sweepStake.setSweepstakesInstalledIconDefault(R.drawable.image_sweepstakes_installed)

        for (sweepstakeItem in sweepStake.getSweepStakeItemList()) {

            val id = sweepstakeItem.getName()

            val appName: String
            val subTitle: String
            var showSubText = false
            val localRes: Int

            // Item names "fp", "fc", "pb" and "fg" get their own text; every other name falls
            // through to the ink text.
            when (id) {
                "fp" -> {
                    appName = FPLocalize.getString(R.string.TXT_SPRINGBOARD_FP)
                    localRes = R.drawable.icon_fp
                    val fpCount = Account.getAppFreeCount(id)
                    // A count of 3 gives "3 " plus the plural text. A count of 1 or 0 uses the
                    // singular text, and with 0 the subtitle is hidden.
                    val freePrintMsg = if (fpCount > 1) {
                        FPLocalize.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_PLURAL)
                    } else {
                        FPLocalize.getString(R.string.TXT_SPRINGBOARD_FP_FREE_COUNT_SINGULAR)
                    }
                    subTitle = "$fpCount $freePrintMsg"
                    showSubText = fpCount > 0
                }

                "fc" -> {
                    appName = FPLocalize.getString(R.string.navigate_freeprint_cards)
                    localRes = R.drawable.icon_fcuk
                    val fcCount = Account.getAppFreeCount(id)
                    subTitle = FPLocalize.getString(R.string.TXT_SPRINGBOARD_FC)
                    showSubText = fcCount > 0
                }

                "pb" -> {
                    appName = FPLocalize.getString(R.string.navigate_photobook)
                    localRes = R.drawable.icon_pb
                    subTitle = FPLocalize.getString(R.string.TXT_SPRINGBOARD_PB)
                    showSubText = Account.getAppFreeCount(id) > 0
                }

                "fg" -> {
                    val isInkUSInstalled =
                        LegacyUtils.isInkUSInstalled(PurpleRainApp.getLastInstance())
                    appName = FPLocalize.getString(R.string.TXT_SPRINGBOARD_GIFT)
                    subTitle = FPLocalize.getString(R.string.TXT_SPRINGBOARD_GIFT_SUBTEXT)
                    localRes = R.drawable.icon_gift
                    val fgCount = Account.getAppFreeCount(id)
                    // With the ink app installed, the subtitle shows only when a free count
                    // remains; without it, it follows Account.isNewToGift.
                    showSubText = (isInkUSInstalled && fgCount > 0) ||
                        (!isInkUSInstalled && Account.isNewToGift())
                }

                else -> { // "ink" and any other or missing name
                    appName = FPLocalize.getString(R.string.TXT_SPRINGBOARD_INK)
                    localRes = R.drawable.icon_ink
                    subTitle = FPLocalize.getString(R.string.TXT_SPRINGBOARD_INK_SUBTEXT)
                    // Shown for new ink users in the US and always in the UK.
                    showSubText = ((FPLocalize.isUS() && Account.isNewToInk()) || FPLocalize.isUK())
                }
            }

            sweepstakeItem.setAppName(appName)
            sweepstakeItem.setLocalRes(localRes)
            sweepstakeItem.setSubTitle(subTitle)
            sweepstakeItem.setShowSubTitle(showSubText)

        }

        // Paths are assigned before any download, so views already have the expected local file
        // locations.
        assignLocalPaths()

        val paths = collectLocalPaths()
        // The check also deletes any cached file that cannot be decoded, so the download that
        // follows fetches it again.
        sweepStake.setAllFileDownload(allFilesDownloaded(paths))
        ScreenLog.info("SweepstakesDrawer", " isAllFileDownload = "+ sweepStake.isAllFileDownload())

        if (!sweepStake.isAllFileDownload()) {
             downloadImagesAsync()
        }
    }

    /**
     * Downloads run one after another on Dispatchers.Default, then the results are written back
     * and posted on the main thread. A failed download leaves "" as that path and makes allDone
     * false.
     */
    private fun downloadImagesAsync() {
        launch(Dispatchers.Main) {
            // Works from a snapshot of the items, so positions 4 and beyond in paths match this
            // list even if the model changes meanwhile.
            val items = sweepStake.getSweepStakeItemList().toList()
            // The order is fixed: banner, animation, installed icon, download icon, then one URL
            // per item. The path indexes below rely on it.
            val urls = listOf(
                sweepStake.getSweepstakesBanner(),
                sweepStake.getSweepstakesBannerAnimation(),
                sweepStake.getSweepstakesInstalledIcon(),
                sweepStake.getSweepstakesDownloadIcon()
            ) + items.map { it.getImg() }
            val (paths, allDone) = withContext(Dispatchers.Default) {

                val downloaded = urls.map { downloadFile(it) }
                downloaded to allFilesDownloaded(downloaded)
            }
            sweepStake.setSweepstakesBannerPath(paths[0])
            sweepStake.setSweepstakesBannerAnimationPath(paths[1])

            sweepStake.setSweepstakesInstalledIconPath(paths[2])
            sweepStake.setSweepstakesDownloadIconPath(paths[3])

            items.forEachIndexed { i, item ->
                item.setImgFilePath(paths[4 + i])
            }
            sweepStake.setAllFileDownload(allDone)
            sweepStakeLiveData.value = sweepStake
        }

    }

    /**
     * Collects the local cache paths of all sweepstakes images.
     */
    private  fun collectLocalPaths(): List<String> {
        // The order here differs from downloadImagesAsync; the list is only used for the
        // all-present check.
        val result = mutableListOf<String>()

        for (item in sweepStake.getSweepStakeItemList()) {
            result += buildLocalPath(item.getImg())
        }
        result += buildLocalPath(sweepStake.getSweepstakesBanner())
        result += buildLocalPath(sweepStake.getSweepstakesBannerAnimation())
        result += buildLocalPath(sweepStake.getSweepstakesDownloadIcon())
        result += buildLocalPath(sweepStake.getSweepstakesInstalledIcon())
        return result

    }

    /**
     * Stores the local cache path of each sweepstakes image in sweepStake.
     */
    private   fun assignLocalPaths() {
        for (item in sweepStake.getSweepStakeItemList()) {
            item.setImgFilePath(buildLocalPath(item.getImg()))
        }

        sweepStake.setSweepstakesBannerPath( buildLocalPath(sweepStake.getSweepstakesBanner()))
        sweepStake.setSweepstakesBannerAnimationPath( buildLocalPath(sweepStake.getSweepstakesBannerAnimation()))

        sweepStake.setSweepstakesInstalledIconPath( buildLocalPath(sweepStake.getSweepstakesInstalledIcon()))
        sweepStake.setSweepstakesDownloadIconPath( buildLocalPath(sweepStake.getSweepstakesDownloadIcon()))
    }

    /**
     * Returns the cached path without network access when a non-empty file is already there.
     * Returns "" when the body is null or an exception occurs, and in that case removes any partly
     * written file.
     */
    private fun downloadFile(url: String): String {
        try {

            val filePath = buildLocalPath(url)

            if (File(filePath).exists() && File(filePath).length() > 0) {
                return filePath
            }
            ScreenLog.info("SweepstakesDrawer", " start download  url = "+ url)
            val body = ServerApi.getsInstance().downloadFile2(url)
            if (body != null) {
                body.use {
                    val source = body.source()
                    // Uses the static Okio 1.x API to stream the body straight to the file.
                    Okio.buffer(Okio.sink(FileOutputStream(filePath))).use { sink ->
                        sink.writeAll(source)
                        sink.flush()
                    }
                }
                ScreenLog.info("SweepstakesDrawer", " end download  path = "+ filePath)

                return filePath
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { File(buildLocalPath(url)).delete() }
        }

        return ""
    }

    /**
     * The name is the URL hash followed by its last path segment, so "x/a.png" becomes the hash of
     * the full URL plus "a.png". Any query string stays in the name. Creates the cache folder as a
     * side effect.
     */
    private fun buildLocalPath(url: String): String {
        val filename =   if(url.lastIndexOf("/") != -1 ) url.substring(url.lastIndexOf("/") + 1)  else  url.hashCode().toString()
        val cacheDir = getCacheDirPath()
        if (!File(cacheDir).exists()) {
            File(cacheDir).mkdirs()
        }
        return "${cacheDir}${File.separator}${url.hashCode()}${filename}"
    }

    private fun getCacheDirPath(): String {
        val mContext = PurpleRainApp.getLastInstance().applicationContext
        // Including the locale keeps a separate cache per locale.
        return "${mContext.cacheDir.path}$cacheDirName${FPLocalize.getLocaleString()}"
    }

    /**
     * Returns false for an empty list, an empty path, a missing file or an image that cannot be
     * decoded; any exception also gives false.
     */
    private  fun allFilesDownloaded(paths: List<String>): Boolean {
      try{
            if (paths.isEmpty())
                return false
            for (path in paths) {
                if (TextUtils.isEmpty(path))
                    return false
                if (!File(path).exists() ||
                    !isValidImage(
                       path
                    )
                ) {
                    return false
                }
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Decodes only the bounds, so no bitmap is allocated. A width of 0 or less means the file is
     * not a readable image. Deleting it makes the next downloadFile call fetch it again instead of
     * returning the bad cached copy.
     */
    private  fun isValidImage(filePath: String): Boolean {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(filePath, options)
            if (options.outWidth <= 0) {
                if (File(filePath).exists()) {
                    File(filePath).delete()
                }
                false
            } else
                true
        } catch (e: Exception) {
            if (File(filePath).exists()) {
                File(filePath).delete()
            }
            false
        }
    }

}
