/*
 * Shows the Google Photos picker page: a login panel with a sign-in button when the user is not
 * logged in, otherwise the photo grid. onPageScrolled chooses between them based on the provider's
 * didLogin. reloginRequested is set by relogin and cleared on a successful or failed login; while
 * it is set, a page that is not logged in hides the login panel and starts sign-in directly.
 * Sign-in results come back through onActivityResult.
 */
package com.zalrolix.fplib.workflow.selectphoto.picasa;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.events.LoginRequestEvent;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.tools.BusProvider;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.ViewState;

public class PicasaSelectPhotoFragment extends SelectPhotoFragment {
    public ScrollView scrollView;
    private Button loginButton;

    /**
     * Set when {@link #relogin()} is called.
     */
    public boolean reloginRequested = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Either view may be absent from the layout, which is why both are null-checked before
        // use.
        scrollView = root.findViewById(AppResources.ViewIds.loginScrollView);
        loginButton = root.findViewById(AppResources.ViewIds.loginButton);
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Progress is shown before sign-in starts.
                    showProgress(getString(AppResources.StringKeys.progressTitle), getString(AppResources.StringKeys.progressMessage));
                    GoogleAPIProvider.getInstance().startGoogleSignIn(PicasaSelectPhotoFragment.this);
                }
            });
        }
        return root;
    }

    @Override
    public void changeViewStateTo(final ViewState state) {
        super.changeViewStateTo(state);
        if (scrollView != null) {
            // The panel shows only in Login state with no pending relogin; during a relogin the
            // Login state hides it while sign-in runs.
            scrollView.setVisibility(ViewState.Login == state && !reloginRequested ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onPageScrolled() {
        // Without providers there is nothing to show, so false is returned as if not logged in.
        if (parentActivity.galleryProviders == null) {
            ScreenLog.error(TAG, "onPageScrolled--->providers==null!");
            return false;
        }

        if (!isAdded())
            return false;

        boolean bFlag = getProvider().didLogin();

        if (bFlag) {
            // A successful login clears any pending relogin before the grid is set up.
            reloginRequested = false;
            showProgress(getString(AppResources.StringKeys.progressTitle), getString(AppResources.StringKeys.progressMessage));
            changeViewStateTo(ViewState.PhotoList);

            setupGridSource(false);
        } else {
            // Emit login request event of selecting photo page.
            BusProvider.getDefault().post(new LoginRequestEvent());

            // After a relogin request, show progress and start signing in again.
            if(reloginRequested){
                showProgress(getString(AppResources.StringKeys.progressTitle), getString(AppResources.StringKeys.progressMessage));
                changeViewStateTo(ViewState.Login);
                GoogleAPIProvider.getInstance().startGoogleSignIn(PicasaSelectPhotoFragment.this);
            }
            else {
                changeViewStateTo(ViewState.Login);
            }
        }

        return bFlag;
    }

    @Override
    public void relogin() {
        // The flag is set before delegating, so the next onPageScrolled starts sign-in directly.
        reloginRequested = true;
        super.relogin();
    }

    @Override
    protected void refreshUIWhenLoginFailed() {
        // The flag is read before it is cleared; once it is false, switching to Login makes the
        // login panel visible again.
        boolean wasRelogin = reloginRequested;
        reloginRequested = false;
        super.refreshUIWhenLoginFailed();
        if (wasRelogin) {
            changeViewStateTo(ViewState.Login);
        }

        hideProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the Google sign-in request
        if (requestCode == GoogleAPIProvider.RC_SIGN_IN)
            GoogleAPIProvider.getInstance().handleGoogleSignInResult(requestCode, data, this);

        super.onActivityResult(requestCode, resultCode, data);
    }
}
