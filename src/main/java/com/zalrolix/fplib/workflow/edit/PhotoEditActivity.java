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
 * A half-screen photo picker whose main fragment is always a PhotoEditFragment, created in
 * createMainFragment. The casts below rely on that.
 */
public class PhotoEditActivity extends SelectPhotoHalfScreenActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy. The two calls must stay paired.
        BusProvider.getDefault().register(busSubscriber);
        FPLibManager fpLibManager = FPLibManager.getInstance();
        if (fpLibManager.getConfig().allowHalfScreen()) {
            setAllowHalfScreen(true);
        }
    }

    private final Object busSubscriber = new Object() {
        @Subscribe
        public void onLaunchLoginViewWithinFlowEvent(LaunchLoginViewWithinFlowEvent event) {
            // The login view opens only when no user is logged in and workflow callbacks exist.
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

    @Override
    protected void setupViews() {}

    @Override
    public void onBackPressed() {
        // In COLLAPSE mode, back asks the fragment to exit instead of finishing. Without a
        // fragment, back does nothing.
        if (getScreenMode() == ScreenMode.COLLAPSE) {
            if (mainFragment == null) {
                return;
            }

            ((PhotoEditFragment) mainFragment).requestExit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fragment adds its items before the base class handles the menu.
        if (mainFragment != null) {
            ((PhotoEditFragment) mainFragment).addActionMenuItem(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mainFragment != null) {
            ((PhotoEditFragment) mainFragment).onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void createMainFragment() {
        mainFragment = new PhotoEditFragment();
    }

    @Override
    public void refreshMainFragment() {
        if (mainFragment == null) {
            return;
        }
    }

    @Override
    public void onPhotoSelected(Photo photo) {
        if (mainFragment == null) {
            return;
        }
        mainFragment.setPhoto(photo);
    }


    /**
     * Requires mainFragment to be set.
     */
    @Override
    public void hideFragmentMenu() {
        ((PhotoEditFragment) mainFragment).hideMenu();
    }

    @Override
    public void showFragmentMenu() {
        ((PhotoEditFragment) mainFragment).showMenu();
    }

}
