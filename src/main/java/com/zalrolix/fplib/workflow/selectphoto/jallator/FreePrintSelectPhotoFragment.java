/*
 * Select-photo fragment for the JallaTor source. It refreshes the banner helper around the base
 * page-scroll handling, hands login to FreePrintProvider and notifies the host's workflow
 * callback.
 */
package com.zalrolix.fplib.workflow.selectphoto.jallator;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;

public class FreePrintSelectPhotoFragment extends SelectPhotoFragment {

    /**
     * Returns false without doing anything when providers are missing or the fragment is detached;
     * the banner is updated before the base call, and banners are refreshed only when it returns
     * true.
     */
    @Override
    public boolean onPageScrolled() {
        if (parentActivity.galleryProviders == null) {
            ScreenLog.error(TAG, "onPageScrolled--->providers==null!");
            return false;
        }

        if (!isAdded()) {
            return false;
        }
        if (pbHelper != null) {
            pbHelper.updateBanner();
        }
        boolean rlt = super.onPageScrolled();
        if (rlt && pbHelper != null) {
            pbHelper.refreshBanners();
        }
        return rlt;
    }

    @Override
    protected void gotoLogin() {
        ((FreePrintProvider) getProvider()).login(parentActivity.getActivity(), Source.JallaTor);
        // After login starts, the host is told only when a workflow callback is registered.
        if (FPLibManager.getInstance().getWorkflowCallbacks() != null) {
            FPLibManager.getInstance().getWorkflowCallbacks().onLoginRequired((BaseActivity) parentActivity.getActivity());
        }
    }

    @Override
    protected String getEmptyFolderInfoString() {
        return getString(AppResources.StringKeys.emptyFolderInfo);
    }
}
