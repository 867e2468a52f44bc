package com.alnoro.jallator.workflow.pages.account;

import android.content.DialogInterface;

/**
 * OK of the Facebook sign-in error alert: closes the alert and leaves the user on the sign-in screen.
 */
class FacebookLoginErrorListener implements DialogInterface.OnClickListener {
    final FacebookLoginHelper.LoginCallback loginCallback;

    FacebookLoginErrorListener(FacebookLoginHelper.LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
