/*
 * Base photo source: the companion factory maps each Source to a subclass, and each instance
 * drives the PhotoBooks banners on a bound SelectPhotoBinding. bind sets binding and parent, which
 * updateBanner, refreshBanners and subclasses read afterward. refreshBanners applies the same
 * overlay rules as JallaTorSelector.updateBanner without wiring clicks or text. showPremadeBanner
 * shows the loading panel only when photoCount is positive, and recycleBitmaps frees the two held
 * bitmaps.
 */
package com.zalrolix.fplib.workflow.selectphoto

import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import com.alnoro.wrenda.commonlibrary.data.AppContext
import com.alnoro.wrenda.commonlibrary.model.AppName
import com.zalrolix.fplib.FPLibManager
import com.zalrolix.fplib.binding.SelectPhotoBinding
import com.zalrolix.fplib.tools.FeatureFlags
import com.zalrolix.fplib.workflow.selectphoto.common.Source

open class SelectPhotoSource {

  companion object Factory {
    fun create(source: Source): SelectPhotoSource {
      return when (source) {
        // These sources get the base class, so updateBanner just hides the overlay and photoCount
        // is 0.
        Source.Unknown, Source.Flickr, Source.Amazon, Source.Verizon -> SelectPhotoSource()
        Source.Local -> LocalSelectPhoto()
        Source.Instagram -> InstagramSelectPhoto()
        Source.Facebook -> FacebookSelectPhoto()
        Source.Picasa -> PicasaSelectPhoto()
        Source.Dropbox, Source.DropboxListAll -> DropboxSelectPhoto()
        Source.OneDrive-> OneDriveSelectPhoto()
        Source.GoogleDrive -> GoogleDriveSelectPhoto()
        Source.JallaTor -> JallaTorSelector()
        Source.RecentPhotos -> RecentPhotosSelectPhoto()
        Source.SnapFish -> SnapFishSelectPhoto()
      }
    }
  }

  /**
   * Both are lateinit, so reading them before bind throws UninitializedPropertyAccessException.
   */
  lateinit var binding: SelectPhotoBinding
  lateinit var parent: SelectPhotoMainFragment

  private var primaryBitmap: Bitmap? = null
  private var secondaryBitmap: Bitmap? = null
  private var defaultCropRect: CropRect = CropRect(0.4533f, 0.4379f, 0.5066f, 0.4509f)
  private var alternateCropRect: CropRect = CropRect(0.3883f, 0.5072f, 0.5562f, 0.3284f)

  private val ratioWide = 4.8686132f
  private val ratioTall = 2.7272727f

  open val photoCount: Int
    get() = 0

  /**
   * Stays false unless set, and while it is false refreshBanners hides the overlay.
   */
  open var isEnabled: Boolean = false

  fun bind(viewBinding: SelectPhotoBinding, parent: SelectPhotoMainFragment) {
    this.binding = viewBinding
    this.parent = parent
  }

  open fun updateBanner() {
    binding.progressOverlay.visibility = View.GONE
  }

  /**
   * Empty hook; JallaTorSelector calls it when the footer bar is tapped.
   */
  protected open fun onBannerClosed() {
  }

  fun showPremadeBanner(m_layout_banner_premade: FrameLayout) {
    // Outside PhotoBooks the panel's visibility is left as it was.
    if (AppContext.appName == AppName.PhotoBooks) {
      // With the base photoCount of 0 the panel is always hidden.
      if (FPLibManager.getInstance().workflowCallbacks != null && photoCount > 0) {
        m_layout_banner_premade.visibility = View.VISIBLE
      } else {
        m_layout_banner_premade.visibility = View.GONE
      }
    }
  }

  fun recycleBitmaps() {
    // Each reference is nulled after recycle, so a second call does nothing.
    primaryBitmap?.recycle()
    primaryBitmap = null

    secondaryBitmap?.recycle()
    secondaryBitmap = null
  }

  fun refreshBanners() {
    val banner = binding.progressOverlay
    if (banner == null || AppContext.appName != AppName.PhotoBooks) {
      return
    }

    // Same key as JallaTorSelector.updateBanner, so closing the banner in one place hides it in
    // the other too.
    val hasClickedBanner = FeatureFlags.instance().getBoolean(
      "premade_books_selectphoto_hasclickclose_instagram",
      false
    )

    if (isEnabled && !parent.isAddPagesMode) {
      if (FPLibManager.getInstance().workflowCallbacks != null && FPLibManager.getInstance().workflowCallbacks.shouldAlwaysShowBanner()) {
        banner.visibility = View.VISIBLE
      } else if (!hasClickedBanner) {
        if (FPLibManager.getInstance().workflowCallbacks != null && FPLibManager.getInstance().workflowCallbacks.isTablet) {
          banner.visibility = View.VISIBLE
        } else {
          banner.visibility = View.GONE
        }
      } else {
        banner.visibility = View.GONE
      }
      showPremadeBanner(binding.loadingPanel)
    } else {
      banner.visibility = View.GONE
    }
  }
}
