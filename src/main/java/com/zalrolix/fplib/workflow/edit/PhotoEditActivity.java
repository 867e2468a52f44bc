/*
 * Runs photo editing inside the half-screen photo picker, passing back presses, options menu calls
 * and taken photos to its fragment. It listens on the shared event bus from onCreate until
 * onDestroy. When a login-request event arrives while no user is signed in, it opens the login
 * screen.
 */
package com.zalrolix.fplib.workflow.edit;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.FPLibSession;
import com.zalrolix.fplib.events.LaunchLoginViewWithinFlowEvent;
import com.zalrolix.fplib.tools.BusProvider;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoHalfScreenActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.squareup.otto.Subscribe;

/**
 * A half-screen photo picker whose add-photo fragment is always a PhotoEditFragment, created in
 * setupLayout. The casts below rely on that.
 */
public class PhotoEditActivity extends SelectPhotoHalfScreenActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; because the subscriber is a field, the same
        // instance is registered and unregistered.
        BusProvider.getDefault().register(busSubscriber);
        FPLibManager fpLibManager = FPLibManager.getInstance();
        if (fpLibManager.getConfig().allowHalfScreen()) {
            setAllowHalfScreen(true);
        }
    }

    private final Object busSubscriber = new Object() {
        @Subscribe
        public void onLaunchLoginViewWithinFlowEvent(LaunchLoginViewWithinFlowEvent event) {
            // Does nothing if a user is already logged in or no workflow callbacks are set.
            if (!FPLibSession.hasLogin() && FPLibManager.getInstance().getWorkflowCallbacks() != null) {
                FPLibManager.getInstance().getWorkflowCallbacks().launchLoginView(PhotoEditActivity.this);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BusProvider.getDefault().unregister(busSubscriber);

    }

    protected void setupViews() {}

    @Override
    public void onBackPressed() {
        // In collapsed mode, back asks the fragment to exit instead of leaving the activity; other
        // modes use the default back handling.
        if (getScreenMode() == ScreenMode.COLLAPSE) {
            if (addPhotoFragment == null) {
                return;
            }

            ((PhotoEditFragment) addPhotoFragment).requestExit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fragment adds its items before the base method produces the result.
        if (addPhotoFragment != null) {
            ((PhotoEditFragment) addPhotoFragment).addActionMenuItem(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment sees every selected item first, and the returned value comes from the base
        // class either way.
        if (addPhotoFragment != null) {
            ((PhotoEditFragment) addPhotoFragment).onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setupLayout() {
        addPhotoFragment = new PhotoEditFragment();
    }

    @Override
    public void onConfirm() {
        if (addPhotoFragment == null) {
            return;
        }
    }

    @Override
    public void onPhotoTaken(Photo photo) {
        // Photos that arrive before setupLayout has created the fragment are dropped.
        if (addPhotoFragment == null) {
            return;
        }
        ((PhotoEditFragment) addPhotoFragment).loadPhoto(photo);
    }


    /**
     * Requires addPhotoFragment to be set.
     */
    @Override
    public void prepareHalfScreen() {
        ((PhotoEditFragment) addPhotoFragment).hideMenu();
    }

    /**
     * Like prepareHalfScreen, this expects the fragment to be set, and it shows again the menu
     * that prepareHalfScreen hid.
     */
    @Override
    public void onCollapsed() {
        ((PhotoEditFragment) addPhotoFragment).showMenu();
    }

}
