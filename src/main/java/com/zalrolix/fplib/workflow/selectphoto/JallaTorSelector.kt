/*
 * Photo source whose count comes from the workflow callbacks' requestCode and which, only in the
 * PhotoBooks app, sets up the progress overlay banner. updateBanner picks the overlay's visibility
 * from isEnabled, add-pages mode, the callbacks' always-show and tablet flags and a stored close
 * flag, then lets showPremadeBanner set the loading panel. It reads binding and parent, so bind
 * must run first.
 */
package com.zalrolix.fplib.workflow.selectphoto

import android.view.View
import com.alnoro.wrenda.commonlibrary.data.AppContext
import com.alnoro.wrenda.commonlibrary.model.AppName
import com.zalrolix.fplib.FPLibManager
import com.zalrolix.fplib.Localizer
import com.zalrolix.fplib.R
import com.zalrolix.fplib.tools.FeatureFlags

class JallaTorSelector : SelectPhotoSource() {

  override val photoCount: Int
    get() {
      return FPLibManager.getInstance().workflowCallbacks.requestCode
    }

  override fun updateBanner() {
    if (AppContext.appName != AppName.PhotoBooks) {
      return
    }

    val progressBanner = binding.progressOverlay

    val hasClickedBanner = FeatureFlags.instance().getBoolean(
      "premade_books_selectphoto_hasclickclose_instagram",
      false
    )

    // Example: the source is enabled, pages are not being added, always-show is off and the close
    // flag is unset; a tablet then shows the overlay and a phone hides it.
    if (isEnabled && !parent.isAddPagesMode) {
      if (FPLibManager.getInstance().workflowCallbacks != null && FPLibManager.getInstance().workflowCallbacks.shouldAlwaysShowBanner()) {
        progressBanner.visibility = View.VISIBLE
      } else if (!hasClickedBanner) {
        if (FPLibManager.getInstance().workflowCallbacks != null && FPLibManager.getInstance().workflowCallbacks.isTablet) {
          progressBanner.visibility = View.VISIBLE
        } else {
          progressBanner.visibility = View.GONE
        }
      } else {
        progressBanner.visibility = View.GONE
      }
      showPremadeBanner(binding.loadingPanel)
    } else {
      progressBanner.visibility = View.GONE
    }

    // Hides the overlay for this view only; the stored close flag is not changed here.
    binding.overlay.setOnClickListener {
      progressBanner.visibility = View.GONE
    }
    if (FPLibManager.getInstance().workflowCallbacks != null) {
      binding.titleAutofit.typeface = FPLibManager.getInstance().workflowCallbacks.getTypeface(parent.activity, 3)
    }
    binding.captionAutofit.text = Localizer.getString(R.string.banner_caption)
    binding.footerBar.setOnClickListener {
        onBannerClosed()
    }
  }
}
