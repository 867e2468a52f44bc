/*
 * Abstract activity that shows a subclass-supplied AddPhotoFragment together with a
 * SelectPhotoMainFragment inside a ConstraintLayout. The layout animates between three constraint
 * sets: collapsed (the layout as inflated), half screen and full screen. Bus events from the top
 * bar and the fragments call setScreenMode, and the subclass hooks onCollapsed, onConfirm,
 * onPhotoTaken and prepareHalfScreen react to them. setupLayout must assign addPhotoFragment,
 * because bindFragments uses it right afterwards. That fragment becomes the main fragment's static
 * updater on bind and on each resume, and the updater is cleared on destroy.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Intent;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentTransaction;

import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.events.SelectPhotoFullScreenEvent;
import com.zalrolix.fplib.events.SelectPhotoHalfScreenEvent;
import com.zalrolix.fplib.events.SelectPhotoTakePhotoEvent;
import com.zalrolix.fplib.events.SelectPhotoTopBarLeftButtonEvent;
import com.zalrolix.fplib.events.SelectPhotoTopBarRightButtonEvent;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.tools.BusProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.squareup.otto.Subscribe;

public abstract class SelectPhotoHalfScreenActivity extends FBYActivity {
    private static final String TAG = SelectPhotoHalfScreenActivity.class.getSimpleName();

    /**
     * Subclass hooks: setupLayout runs during onCreate and must set addPhotoFragment; onCollapsed
     * follows every collapse made by back, the top bar or collapse().
     */
    public abstract void onPhotoTaken(Photo photo);
    public abstract void setupLayout();
    public abstract void onConfirm();
    public abstract void prepareHalfScreen();
    public abstract void onCollapsed();

    public enum ScreenMode {
        COLLAPSE,
        HALFSCREEN,
        FULLSCREEN,
    }

    protected AddPhotoFragment addPhotoFragment;
    private ConstraintLayout rootLayout;
    private SelectPhotoMainFragment mainFragment;
    /**
     * Starts collapsed, matching collapseConstraints, which are cloned from the inflated layout.
     */
    private ScreenMode screenMode = ScreenMode.COLLAPSE;
    private ConstraintSet halfScreenConstraints;
    private ConstraintSet fullScreenConstraints;
    private ConstraintSet collapseConstraints;
    private Album album;
    private Source source;
    /**
     * Read once in initViews during onCreate, so setAllowHalfScreen has an effect only if called
     * before super.onCreate.
     */
    protected boolean allowHalfScreen = true;

    @Override
    protected void onCleanup() {
        // Shuts down the Dropbox thumbnail cacher only if the main fragment was created.
        if (mainFragment != null) {
            DropboxThumbnailCacher.sharedController().ShutDown();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the views exist and unregistered only in onDestroy, so bus events
        // still arrive while the activity is stopped.
        BusProvider.getDefault().register(eventListener);
        setContentView(R.layout.activity_halfscreen_select_photo);
        // Starts visible to match COLLAPSE; setScreenMode shows the top bar only in that mode.
        findViewById(R.id.full_select_photo_topbar).setVisibility(View.VISIBLE);
        // Face detection is set up before initViews creates the fragments.
        FaceDetector.getInstance().init(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getDefault().unregister(eventListener);
        // Clears the shared static updater; PhotoPicker.show installs its own again when it finds
        // it null.
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // If album or source is set, the main fragment goes back to that location; if both are
            // null it opens Source.Local at its root. Failures are only printed.
            if (mainFragment != null && !(album == null && source == null)) {
                mainFragment.restoreSourceLocation(source, album);
            } else if (mainFragment != null) {
                mainFragment.restoreSourceLocation(Source.Local, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (addPhotoFragment != null) {
            // The updater is a shared static, so setting it again on every resume makes the
            // AddPhotoFragment current again after anything else replaced it.
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(addPhotoFragment);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Every result goes to the Facebook provider's callback manager; a missing or
            // different provider ends in the catch below.
            FacebookGalleryProvider provider = (FacebookGalleryProvider) mainFragment.getGalleryProviders().get(Source.Facebook);
            provider.callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // COLLAPSE uses the default back behaviour, FULLSCREEN steps down to HALFSCREEN, and
        // HALFSCREEN collapses only when the main fragment reports that it did not use the press
        // itself.
        if (screenMode == ScreenMode.COLLAPSE) {
            super.onBackPressed();
        } else if (screenMode == ScreenMode.FULLSCREEN) {
            setScreenMode(ScreenMode.HALFSCREEN);
        } else {
            if (mainFragment.handleBackPress()) {
                setScreenMode(ScreenMode.COLLAPSE);
                onCollapsed();
            }
        }
    }


    // Layout stuff

    private void initViews() {
        collapseConstraints = new ConstraintSet();
        halfScreenConstraints = new ConstraintSet();
        fullScreenConstraints = new ConstraintSet();

        rootLayout = this.findViewById(R.id.ll_root);
        // Snapshot of the root as inflated; it has to be taken before any constraint set is
        // applied, or collapsing would restore a changed layout.
        collapseConstraints.clone(rootLayout);
        halfScreenConstraints.clone(this, R.layout.select_halfscreen_halfscreen);
        fullScreenConstraints.clone(this, R.layout.select_halfscreen_fullscreen);

        // Turns FPLibManager back on; PhotoPicker.launch turns it off.
        FPLibManager.getInstance().setEnabled(true);

        // main controller
        mainFragment = new SelectPhotoMainFragment();
        mainFragment.setForceShowMenu(true);
        mainFragment.setSingleMode(false);
        mainFragment.setTitleLocked(true);
        // With half screen allowed the selection persists and the special flag is off; when it is
        // not allowed, the reverse.
        mainFragment.setPersistSelection(allowHalfScreen);
        mainFragment.setSpecialFlag(!allowHalfScreen);
        // setupLayout must run before bindFragments so that addPhotoFragment exists.
        setupLayout();
        bindFragments();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clears any previous items before the base class builds the menu.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids 1000, 1001 and 1002 select collapse, half screen and full screen; every item is
        // reported as handled.
        if (item.getItemId() == 1000) {
            setScreenMode(ScreenMode.COLLAPSE);
        } else if (item.getItemId() == 1001) {
            setScreenMode(ScreenMode.HALFSCREEN);
        } else if (item.getItemId() == 1002) {
            setScreenMode(ScreenMode.FULLSCREEN);
        }
        return true;
    }

    public void setScreenMode(ScreenMode mode) {
        // Does nothing for null or for the current mode, so repeated events start no new
        // animation; callers still run onCollapsed.
        if (mode == null ||
                (mode != null && screenMode == mode))
            return;
        screenMode = mode;
        // beginDelayedTransition has to come before applyTo so that the constraint change is
        // animated over 250 ms.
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
        this.findViewById(R.id.full_select_photo_topbar).setVisibility(mode == ScreenMode.COLLAPSE ? View.VISIBLE : View.GONE);
    }

    public ScreenMode getScreenMode() {
        return screenMode;
    }

    // interface stuff

    public void showHalfScreen() {
        // The subclass prepares its content before the layout expands.
        prepareHalfScreen();
        setScreenMode(ScreenMode.HALFSCREEN);
    }

    public void collapse() {
        // onCollapsed runs even when the screen was already collapsed, because setScreenMode then
        // does nothing.
        setScreenMode(ScreenMode.COLLAPSE);
        onCollapsed();
    }

    public void saveSelectionState() {
        if (this.mainFragment != null) {
            this.mainFragment.saveSelectionState();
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
            // Collapses first and confirms last, so onConfirm runs with the layout already
            // collapsed.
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
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        // Shows fragments that are already attached and places new ones in their containers; a
        // null addPhotoFragment throws here.
        if (addPhotoFragment.isAdded()) {
            transaction.show(addPhotoFragment);
        } else {
            transaction.replace(R.id.fl_inner_container, addPhotoFragment);
        }
        if (mainFragment.isAdded()) {
            transaction.show(mainFragment);
        } else {
            transaction.replace(R.id.fl_select_photo_container, mainFragment);
        }
        try {
            // Commits even after the state has been saved; an IllegalStateException is printed,
            // not rethrown.
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Set after the commit so that the AddPhotoFragment receives main fragment callbacks from
        // now on.
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(addPhotoFragment);
    }

    public void setAllowHalfScreen(boolean allowHalfScreen) {
        this.allowHalfScreen = allowHalfScreen;
    }
}
