/*
 * Specializes the photo-picking fragment for an Instagram source that is browsed inside a web
 * view. An arriving album is stored and then handed on through transmitToOtherSource. A page
 * scroll runs the base logic wrapped in banner updates. Previews and URL matching rely on the
 * photo's fallback path. The nested web view client holds the fragment weakly and reacts to two
 * URLs: the site root, which triggers onPageScrolled and is consumed, and the OAuth pages, which
 * only hide the progress indicator.
 */
package com.zalrolix.fplib.workflow.selectphoto.instagram;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import java.lang.ref.WeakReference;

public class InstagramSelectPhotoFragment extends SelectPhotoFragment{
    @Override
    public void gotAlbum(Album album) {
        // Once released, the album is neither stored nor is progress hidden, but the hand-off
        // still runs so the flow continues.
        if (released) {
            transmitToOtherSource();
            return;
        }
        // A null album keeps the previously stored currentAlbum.
        if (album != null) {
            currentAlbum = album;
        }
        hideProgress();
        transmitToOtherSource();
    }

    @Override
    public boolean onPageScrolled() {
        if(parentActivity.galleryProviders == null){
            ScreenLog.error(TAG, "onPageScrolled--->providers==null!");
            return false;
        }
        if (!isAdded()) {
            return false;
        }
        if(pbHelper != null){
            pbHelper.updateBanner();
        }
        // Banners are refreshed only when the base class reports that the scroll was handled.
        boolean ret = super.onPageScrolled();
        if(ret && pbHelper != null)
            pbHelper.refreshBanners();
        return ret;
    }

    @Override
    protected String getFullScreenPreviewUrl(Photo photo) {
        if(photo != null) {
            return photo.pathFallBack;
        }
        return null;
    }

    @Override
    protected boolean isUrlMatchPhoto(String url, Photo photo) {
        if (TextUtils.isEmpty(url))
            return false;
        // A URL matches if it equals either the primary or the fallback path, compared ignoring
        // case.
        return url.equalsIgnoreCase(photo.path) || url.equalsIgnoreCase(photo.pathFallBack);
    }

    @Override
    public void showBottomBarWithCamera() {
        if (mSelectPhotoBottomBar == null)
            return;
        // The bar is hidden when the parent needs a refresh or is not in hosted mode; otherwise it
        // is shown with only its back control visible.
        if ((parentActivity != null) && (parentActivity.isNeedsRefresh() || !parentActivity.isHostedMode())) {
            mSelectPhotoBottomBar.setVisibility(View.GONE);
        }
        else {
            mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
            mSelectPhotoBottomBar.setBackgroundResource(AppResources.color.selectPhotoBottomBarBackground);
            TextView textView = (TextView) mSelectPhotoBottomBar.findViewById(AppResources.id.bottomBarTitle);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            ImageView imageView = (ImageView) mSelectPhotoBottomBar.findViewById(AppResources.id.bottomBarIcon);
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            View albumCameraLayout = mSelectPhotoBottomBar.findViewById(AppResources.id.albumCameraLayout);
            if (albumCameraLayout != null) {
                albumCameraLayout.setVisibility(View.GONE);
            }
            View back = mSelectPhotoBottomBar.findViewById(AppResources.id.back);
            if (back != null) {
                back.setVisibility(View.VISIBLE);
            }
        }
    }

    static class WebViewClient extends SelectPhotoFragment.WebViewClient {
        WebViewClient(SelectPhotoFragment fragment) {
            // A WeakReference does not keep the fragment from being garbage collected, so the
            // client checks for null before each use.
            outer = new WeakReference<>(fragment);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final SelectPhotoFragment outerClass = outer.get();
            if (outerClass == null || outerClass.released)
                return false;

            // Only the exact site root, compared ignoring case, is intercepted; returning true
            // stops the web view from loading it.
            if (url.equalsIgnoreCase("https://www.instagram.com/")) {
                outerClass.onPageScrolled();
                return true;
            }
            if(url.startsWith("https://instagram.com/oauth")){

                // For OAuth pages the progress indicator is hidden, but returning false lets the
                // web view load the page.
                outerClass.hideProgress();
            }
            return false;
        }
    }

    @Override
    protected SelectPhotoFragment.WebViewClient getWebViewClient() {
        return new WebViewClient(this);
    }
}
