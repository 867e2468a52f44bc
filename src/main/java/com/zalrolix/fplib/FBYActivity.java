/*
 * Abstract base activity that keeps a local-image update receiver registered and sets the window's
 * full-screen state from the orientation at creation. onCreate and onResume each build a new
 * receiver, store it in the protected field and register it through LocalImageManager. onDestroy
 * unregisters whichever receiver the field holds last, then clears the field. The orientation is
 * read only in onCreate.
 */
package com.zalrolix.fplib;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.workflow.selectphoto.LocalImageManager;

public abstract class FBYActivity extends BaseActivity {
	
	@SuppressWarnings("unused")
    private boolean isLandscape = false;
    /**
     * Holds the receiver from the latest register call; unregisterImageReceiver passes this
     * reference to LocalImageManager, so it must still be set when onDestroy runs.
     */
    protected LocalImageManager.LocalImageReceiver localImageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        ScreenLog.debug("FBYActivity", "onApplyWindowInsets onCreate: ");
        registerImageReceiver();
        // Uses the configuration current at creation: a landscape start adds FLAG_FULLSCREEN, any
        // other orientation clears it.
        updateOrientation(getResources().getConfiguration());
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterImageReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ScreenLog.debug("FBYActivity", "onApplyWindowInsets onStart: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        ScreenLog.debug("FBYActivity", "onApplyWindowInsets onStop: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenLog.debug("FBYActivity", "onApplyWindowInsets onResume: ");
        registerImageReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
	
	public void registerImageReceiver() {
        localImageReceiver = new LocalImageManager.LocalImageReceiver(this);
        LocalImageManager.registerLocalImageUpdateReceiver(this, localImageReceiver);
    }

    public void unregisterImageReceiver() {
        LocalImageManager.unregisterLocalImageUpdateReceiver(this, localImageReceiver);
        // Clearing the field stops the activity from keeping a reference to the receiver after it
        // has been unregistered.
        localImageReceiver = null;
    }

	// full screen in landscape
	private void updateOrientation(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isLandscape = true;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		}
		else {
			isLandscape = false;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
