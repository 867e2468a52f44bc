/*
 * Specializes the photo-picking fragment for images stored on the device, with loading gated by
 * the photo permission. onCreateView registers a MediaStore observer, sets up a permission prompt
 * and starts the first load through onPageScrolled, which calls setupGridSource. On Android M and
 * above, setupGridSource stops and may show the prompt while the permission is missing. Media
 * changes reach reloadContent through the observer, which onDestroyView unregisters. doOnResume
 * decides whether to ask for the permission, and onRequestPermissionsResult refreshes the grid
 * once the permission is granted.
 */
package com.zalrolix.fplib.workflow.selectphoto.local;

import android.Manifest;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.PermissionManager;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.events.FullScreenEvent;
import com.zalrolix.fplib.tools.BusProvider;
import com.zalrolix.fplib.tools.FeatureFlags;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoHalfScreenActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.LocalImageManager;
import com.zalrolix.fplib.workflow.selectphoto.ViewState;

public class LocalSelectPhotoFragment extends SelectPhotoFragment {
    /**
     * Created and registered in onCreateView and unregistered in onDestroyView; every change it
     * receives triggers reloadContent.
     */
    protected MediaStoreObserver mediaObserver;

    /**
     * Starts INVISIBLE; setupGridSource shows it only when the permission is missing and the
     * "already requested" flag is set.
     */
    protected ViewGroup permissionPromptView;

    @Override
    public boolean onPageScrolled() {
        if(parentActivity.galleryProviders == null){
            ScreenLog.error(TAG, "onPageScrolled--->providers==null!");
            return false;
        }
        if (!isAdded()) {
            return false;
        }
        // In the half-screen activity, a scroll while in FULLSCREEN mode also posts a
        // FullScreenEvent on the bus.
        if ((getActivity() instanceof SelectPhotoHalfScreenActivity) && ((SelectPhotoHalfScreenActivity)getActivity()).getScreenMode() == SelectPhotoHalfScreenActivity.ScreenMode.FULLSCREEN)
            BusProvider.getDefault().post(new FullScreenEvent());

        showProgress(getString(AppResources.StringKeys.loadingTitle), getString(AppResources.StringKeys.loadingMessage));
        getRecyclerViewAdapter().clear();
        // The current album is recorded as mLatestAlbum before the adapter is refilled for the
        // photo list.
        mLatestAlbum = currentAlbum;
        changeViewStateTo(ViewState.PhotoList);
        setupGridSource(false);
        return true;
    }

    @Override
    public void setupGridSource(boolean forceReload) {
        // The permission gate applies only on API 23 (M) and above; on lower versions loading
        // always proceeds.
        if (!PermissionManager.getInstance().hasPermission(parentActivity.getActivity(), PHOTO_PERMISSION) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {

            // The prompt appears only after a request has been shown before; either way the
            // progress indicator is hidden, because nothing will load.
            if (permissionPromptView != null && FeatureFlags.instance().getBoolean("have_showed_permission_request", false)) {
                permissionPromptView.setVisibility(View.VISIBLE);
            }

            hideProgress();
            return;
        }

        // INVISIBLE rather than GONE keeps the prompt's layout space.
        if (permissionPromptView != null) {
            permissionPromptView.setVisibility(View.INVISIBLE);
        }

        super.setupGridSource(forceReload);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The observer is registered before the base view is created; passing true also reports
        // changes to URIs below the external images URI.
        mediaObserver = new MediaStoreObserver(new Handler());
        if (parentActivity != null && mediaObserver != null) {
            parentActivity.getActivity().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true, mediaObserver);
        }

        super.onCreateView(inflater, container, savedInstanceState);

        // root is built by super.onCreateView, so the prompt views can only be looked up after
        // that call.
        permissionPromptView = (ViewGroup) root.findViewById(AppResources.id.permissionPrompt);
        Button buttonGetPermission = (Button) root.findViewById(AppResources.id.buttonGetPermission);

        adjustPermissionPromptLayout();

        permissionPromptView.setVisibility(View.INVISIBLE);

        buttonGetPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the permission was granted in the meantime the grid loads directly; otherwise
                // a request is made.
                if (PermissionManager.getInstance().hasPermission(getContext(), PHOTO_PERMISSION)) {
                    setupGridSource(false);
                } else {
                    PermissionManager.getInstance().requestPermission(LocalSelectPhotoFragment.this, PHOTO_PERMISSION, PHOTO_PERMISSION_REQUEST_CODE, true, false);
                }
            }
        });
        // Starts the first load, or shows the permission gate, as soon as the view exists.
        onPageScrolled();

        return root;
    }

    public void reloadContent() {
        if (released)
            return;

        // Only the PhotoList state reloads; the provider is cast to LocalGalleryProvider, so the
        // Local provider must be of that type.
        switch (state) {
            case PhotoList:
                getProvider().clearCache(getCurrentAlbum());
                // For the root album the album list is reloaded; for any other album only that
                // album's photos are reloaded, after its cache was cleared above.
                if (getProvider().isRootAlbum(currentAlbum)) {
                    getRecyclerViewAdapter().clear();
                    showProgress();
                    ((LocalGalleryProvider)getProvider()).loadAlbums();
                }
                else {
                    showProgress();
                    getRecyclerViewAdapter().clear();
                    ((LocalGalleryProvider)getProvider()).loadPhotos(currentAlbum);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView(){
        if (parentActivity != null && mediaObserver != null) {
            if (parentActivity.getActivity() != null) {
                parentActivity.getActivity().getContentResolver().unregisterContentObserver(mediaObserver);
            }
        }
        super.onDestroyView();
    }

    /////////////////////////ContentObserver/////////////////////////////////////
    public MediaStoreObserver getMediaObserver() { return mediaObserver; }

    public class MediaStoreObserver extends ContentObserver {
        public MediaStoreObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any MediaStore change, including self changes, triggers a reload.
            reloadContent();
        }
    }

    protected void adjustPermissionPromptLayout() {

        // The listener recomputes the top margin of the denied title so that the prompt's content
        // sits roughly centred in the free space.
        if (permissionPromptView == null) {
            ScreenLog.error(TAG, "onGlobalLayout: vgPermissionPrompt = null");
            return;
        }

        permissionPromptView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ViewGroup vgPermissionPrompt = permissionPromptView;
                if (vgPermissionPrompt == null) {
                    ScreenLog.error(TAG, "onGlobalLayout: vgPermissionPrompt = null");
                    return;
                }
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                // Wait until the prompt is laid out at full screen width
                if (vgPermissionPrompt.getWidth() == displayMetrics.widthPixels) {
                    // The listener removes itself after its first full-width pass; until that pass
                    // happens it stays attached and returns early.
                    vgPermissionPrompt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    return;
                }
                TextView titleDenied = (TextView) vgPermissionPrompt.findViewById(AppResources.id.titleDenied);
                Button buttonGetPermission = (Button) vgPermissionPrompt.findViewById(AppResources.id.buttonGetPermission);
                TextView titlePermissionRequest = (TextView) vgPermissionPrompt.findViewById(AppResources.id.titlePermissionRequest);

                int parentHeight = vgPermissionPrompt.getHeight();
                int titlePermissionRequestHeight = titlePermissionRequest.getHeight();
                int titleDeniedHeight = titleDenied.getHeight();
                int buttonHeight = buttonGetPermission.getHeight();
                float margin_weigth = 0.5f;
                final float titleDeniedHeightWeigth = 0.6f;
                // Example: parent 1000px, titles 100px and 80px, button 120px, 35dp at density 2 =
                // 70px, giving 630px of free space and a margin_top of 315. The top margin is then
                // (int)(0.6 × 315) = 189. If the children are taller than the parent, the margin
                // turns negative.
                float margin_top = margin_weigth * (parentHeight - titlePermissionRequestHeight - titleDeniedHeight - buttonHeight - DeviceUtils.dipToPixels(getContext(), 35.0f));
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleDenied.getLayoutParams();
                layoutParams.topMargin = (int)(titleDeniedHeightWeigth * margin_top);
                titleDenied.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The width changes on rotation, so the layout listener is attached again.
        adjustPermissionPromptLayout();
    }

    @Override
    protected void doOnResume() {
        ScreenLog.debug(TAG, "onResume:  this = " + this);
        boolean haveShowedPermission = FeatureFlags.instance().getBoolean("have_showed_permission_request", false);
        boolean rationale = false;

        // On Q and above, if write access is granted but the photo permission is not, the request
        // is treated as already shown.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && PermissionManager.getInstance().hasPermission(parentActivity.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && !PermissionManager.getInstance().hasPermission(parentActivity.getActivity(), PHOTO_PERMISSION)) {
            haveShowedPermission = true;
        }

        // On Q and above, without the photo permission, a previous request turns into a rationale
        // request, and haveShowedPermission is cleared so the request below can still fire.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && !PermissionManager.getInstance().hasPermission(parentActivity.getActivity(), PHOTO_PERMISSION) && haveShowedPermission) {
            rationale = true;
            haveShowedPermission = false;
        }

        // A request is made only while haveShowedPermissionRequest is false, so a fragment
        // instance asks through this path at most once.
        if (parentActivity != null && !PermissionManager.getInstance().hasPermission(parentActivity.getActivity(), PHOTO_PERMISSION) && !haveShowedPermissionRequest
                && (PermissionManager.getInstance().shouldShowRationale(parentActivity.getActivity(), PHOTO_PERMISSION) || !haveShowedPermission)) {
            PermissionManager.getInstance().requestPermission(LocalSelectPhotoFragment.this, PHOTO_PERMISSION, PHOTO_PERMISSION_REQUEST_CODE, false, rationale);
            haveShowedPermissionRequest = true;
        }

        if (parentActivity != null) {
            // The grid is refreshed on every resume with a parent, whether or not a request was
            // just made.
            refreshGridSource();
        }
        super.doOnResume();
    }

    @Override
    protected void setupGridSourceOnResume(boolean forceReload) {
        // Only the photo list reloads; LocalImageManager's needReload flag is consumed here, so it
        // forces exactly one full reload.
        if (state == ViewState.PhotoList) {
            if(LocalImageManager.getInstance().needReload){
                LocalImageManager.getInstance().needReload = false;
                setupGridSource(true);
            }else {
                setupGridSource(forceReload);
            }
        }
    }

    @Override
    protected String getFullScreenPreviewUrl(Photo photo) {
        // Local photos preview from their primary path.
        if(photo != null)
            return photo.path;
        return null;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PHOTO_PERMISSION_REQUEST_CODE) {
            // When the permission is granted, the library's permission listener (if any) is
            // notified before the grid refreshes; when denied, only progress is hidden.
            if (PermissionManager.getInstance().isAllGranted(grantResults)) {
                if (FPLibManager.getInstance().getPermissionListener() != null)
                    FPLibManager.getInstance().getPermissionListener().onPermissionGranted();
                refreshGridSource();
            } else {
                hideProgress();
                ScreenLog.error(getClass().getSimpleName(), "permission denied");
            }
        }
    }

    @Override
    protected void refreshBackFromFullScreen() {
        if (parentActivity.galleryProviders == null)
            return;
        // A new LocalGalleryProvider bound to this fragment replaces the Local entry before the
        // base refresh runs.
        parentActivity.galleryProviders.put(Source.Local, new LocalGalleryProvider(this));
        super.refreshBackFromFullScreen();
    }

    @Override
    protected boolean isPhotoMatch(Photo photo1, Photo photo2) {
        // Photos with a null or empty path never match; otherwise the paths are compared ignoring
        // case.
        if (photo1 == null || photo2 == null)
            return false;
        if (TextUtils.isEmpty(photo1.path) || TextUtils.isEmpty(photo2.path))
            return false;
        return photo1.path.equalsIgnoreCase(photo2.path);
    }

}
