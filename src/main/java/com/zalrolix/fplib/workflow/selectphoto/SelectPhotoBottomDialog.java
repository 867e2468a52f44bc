/*
 * Bottom-sheet dialog that hosts a SelectPhotoMainFragment in its child fragment manager.
 * onCreateView inflates the layout, initialises the face detector, and creates and attaches the
 * fragment. onStart registers an optional bus listener, restores a source location and sets the
 * sheet's peek height; onStop unregisters the listener. onDestroy shuts down the Dropbox thumbnail
 * cacher.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.tools.BusProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;

public class SelectPhotoBottomDialog extends BottomSheetDialogFragment {
	private View contentView;

	private BottomSheetBehavior<View> behavior;
	private BottomSheetBehavior.BottomSheetCallback behaviorCallback;
	private SelectPhotoMainFragment fragment;

    private Source source;
    private Album album;

    /**
     * Registered on the bus in onStart and unregistered in onStop, only when non-null.
     */
    private Object eventListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(AppResources.Layout.dialogSelectPhotoBottom, container, false);

		// The face detector is initialised before the fragment is created and attached.
		FaceDetector.getInstance().init(getContext());

        this.setupFragment();

        return contentView;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (fragment != null) {
            DropboxThumbnailCacher.sharedController().ShutDown();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.eventListener != null) {
            BusProvider.getDefault().register(this.eventListener);
        }

        try {
            // A saved album or source is restored when either one is set; otherwise the fragment
            // opens on Source.Local with no album. Exceptions are printed so that the peek height
            // is still configured.
            if (fragment != null && (album != null || source != null)) {
                this.fragment.restoreSourceLocation(source, album);
            }
            else {
                this.fragment.restoreSourceLocation(Source.Local, null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        this.configurePeekHeight();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.eventListener != null) {
            BusProvider.getDefault().unregister(this.eventListener);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Every result, whatever its request code, goes to the Facebook provider's callback
            // manager, and failures are only printed.
            FacebookGalleryProvider proxy = ((FacebookGalleryProvider) fragment
                    .getGalleryProviders().get(Source.Facebook));
            proxy.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void setupFragment() {
        // FPLibManager is enabled before the fragment is built.
        FPLibManager.getInstance().setEnabled(true);

        this.fragment = new SelectPhotoMainFragment();
        this.fragment.setForceShowMenu(true);
        this.fragment.setSingleMode(false);
        this.fragment.setTitleLocked(true);

        this.attachFragment();
    }

    private void attachFragment() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        if (this.fragment.isAdded()) {
            fragmentTransaction.show(this.fragment);
        }
        else {
            fragmentTransaction.replace(AppResources.Id.bottomFragmentContainer, this.fragment);
        }

        try {
            // commitAllowingStateLoss lets the attach go ahead even after state is saved, and any
            // other IllegalStateException is printed.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void configurePeekHeight() {
        if (this.contentView == null) {
            return;
        }

        // The parent is the sheet container created by the dialog; it exists only once the view is
        // attached, which is why this runs from onStart.
        View parent = (View) contentView.getParent();
        this.behavior = BottomSheetBehavior.from(parent);
        this.behavior.setBottomSheetCallback(this.behaviorCallback);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The sheet peeks at half the display height; a 1920-pixel display gives 960.
        int halfScreenHeight = dm.heightPixels / 2;
        this.behavior.setPeekHeight(halfScreenHeight);
    }
}
