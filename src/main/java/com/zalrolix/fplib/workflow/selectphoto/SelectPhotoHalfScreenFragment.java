/*
 * Abstract fragment version of the half-screen picker: a subclass-supplied contentFragment and a
 * SelectPhotoMainFragment are nested as child fragments in a ConstraintLayout that animates
 * between collapsed, half-screen and full-screen constraint sets. Bus events change the mode and
 * call the subclass hooks onCollapsed, onConfirm and onPhotoTaken. Bus registration runs from
 * onStart to onStop, so events arrive only while the fragment is started. setupLayout must assign
 * contentFragment, and that fragment must implement InternalSelectPhotoUpdater, because onResume
 * and bindFragments cast it to that type.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Intent;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.jallator.FBYBaseFragment;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.events.SelectPhotoFullScreenEvent;
import com.zalrolix.fplib.events.SelectPhotoHalfScreenEvent;
import com.zalrolix.fplib.events.SelectPhotoTakePhotoEvent;
import com.zalrolix.fplib.events.SelectPhotoTopBarLeftButtonEvent;
import com.zalrolix.fplib.events.SelectPhotoTopBarRightButtonEvent;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.tools.BusProvider;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.squareup.otto.Subscribe;

public abstract class SelectPhotoHalfScreenFragment extends FBYBaseFragment {
    private static final String TAG = SelectPhotoHalfScreenActivity.class.getSimpleName();

    public abstract void setupLayout();
    public abstract void onPhotoTaken(Photo photo);
    public abstract void onConfirm();
    public abstract void onCollapsed();

    public enum ScreenMode {
        COLLAPSE,
        HALFSCREEN,
        FULLSCREEN,
    }

    /**
     * Assigned by the subclass in setupLayout; it is cast to InternalSelectPhotoUpdater, so any
     * other type throws ClassCastException.
     */
    protected Fragment contentFragment;
    private ConstraintLayout rootLayout;
    private SelectPhotoMainFragment mainFragment;
    private ScreenMode screenMode = ScreenMode.COLLAPSE;
    private ConstraintSet halfScreenConstraints;
    private ConstraintSet fullScreenConstraints;
    private ConstraintSet collapseConstraints;
    private Album album;
    private Source source;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before initViews, which finds the layout root through it.
        rootView = inflater.inflate(R.layout.activity_halfscreen_select_photo, container, false);
        FaceDetector.getInstance().init(getContext());
        initViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clears the shared updater before the fragment itself is destroyed.
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on start and unregistered on stop, unlike the activity, which stays
        // registered until it is destroyed.
        BusProvider.getDefault().register(eventListener);
        try {
            // Goes back to the saved album or source when either is set; otherwise opens
            // Source.Local at its root. Failures are only printed.
            if (mainFragment != null && !(album == null && source == null)) {
                mainFragment.restoreSourceLocation(source, album);
            } else {
                mainFragment.restoreSourceLocation(Source.Local, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getDefault().unregister(eventListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (contentFragment != null) {
            // Makes contentFragment the shared updater again each time this fragment resumes.
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater((InternalSelectPhotoUpdater) contentFragment);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 goes to the main fragment; every other result goes to the Facebook
        // provider's callback manager, and failures are logged.
        if (requestCode == 101) {
            mainFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            try {
                FacebookGalleryProvider provider = (FacebookGalleryProvider) mainFragment.getGalleryProviders().get(Source.Facebook);
                provider.callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                ScreenLog.error(TAG, e.toString());
            }
        }
    }

    // Layout stuff

    private void initViews() {
        collapseConstraints = new ConstraintSet();
        halfScreenConstraints = new ConstraintSet();
        fullScreenConstraints = new ConstraintSet();

        rootLayout = rootView.findViewById(R.id.ll_root);
        // Cloned from the inflated layout before any change, so collapsing restores it.
        collapseConstraints.clone(rootLayout);
        halfScreenConstraints.clone(getContext(), R.layout.select_halfscreen_halfscreen);
        fullScreenConstraints.clone(getContext(), R.layout.select_halfscreen_fullscreen);

        FPLibManager.getInstance().setEnabled(true);

        // main controller
        mainFragment = new SelectPhotoMainFragment();
        mainFragment.setForceShowMenu(true);
        mainFragment.setSingleMode(false);
        mainFragment.setTitleLocked(true);
        // setupLayout must set contentFragment before bindFragments uses it.
        setupLayout();
        bindFragments();
    }

    /**
     * Same mode switch as the activity's, but without changing the visibility of a top bar.
     */
    public void setScreenMode(ScreenMode mode) {
        if (mode == null ||
            (mode != null && screenMode == mode))
            return;
        screenMode = mode;
        AutoTransition autoTransition = new AutoTransition();
        autoTransition.setDuration(250);
        switch (mode) {
            case HALFSCREEN:
                TransitionManager.beginDelayedTransition(rootLayout, autoTransition);
                halfScreenConstraints.applyTo(rootLayout);
                break;
            case FULLSCREEN:
                TransitionManager.beginDelayedTransition(rootLayout, autoTransition);
                fullScreenConstraints.applyTo(rootLayout);
                break;
            case COLLAPSE:
            default:
                TransitionManager.beginDelayedTransition(rootLayout, autoTransition);
                collapseConstraints.applyTo(rootLayout);
                break;
        }
    }

    // callback stuff
    private final Object eventListener = new Object() {
        @Subscribe
        public void onSelectPhotoTopBarLeftButtonEvent(final SelectPhotoTopBarLeftButtonEvent event) {
            setScreenMode(ScreenMode.COLLAPSE);
            onCollapsed();
        }

        @Subscribe
        public void onSelectPhotoTopBarRightButtonEvent(final SelectPhotoTopBarRightButtonEvent event) {
            // Collapses before confirming, as the activity does.
            setScreenMode(ScreenMode.COLLAPSE);
            onCollapsed();
            onConfirm();
        }

        @Subscribe
        public void onSelectPhotoFullScreenEvent(final SelectPhotoFullScreenEvent event) {
            setScreenMode(ScreenMode.FULLSCREEN);
        }

        @Subscribe
        public void onSelectPhotoHalfScreenEvent(final SelectPhotoHalfScreenEvent event) {
            setScreenMode(ScreenMode.HALFSCREEN);
        }

        @Subscribe
        public void onSelectPhotoTakePhotoEvent(final SelectPhotoTakePhotoEvent event) {
            if(event==null)
                return;
            Photo photo = event.getPhoto();
            onPhotoTaken(photo);
        }

    };

    private void bindFragments() {
        // The child manager nests both fragments inside this fragment's own view.
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        if (contentFragment.isAdded()) {
            transaction.show(contentFragment);
        } else {
            transaction.replace(R.id.fl_inner_container, contentFragment);
        }
        if (mainFragment.isAdded()) {
            transaction.show(mainFragment);
        } else {
            transaction.replace(R.id.fl_select_photo_container, mainFragment);
        }
        try {
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // contentFragment receives main fragment callbacks once the transaction is committed.
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater((InternalSelectPhotoUpdater) contentFragment);
    }

}
