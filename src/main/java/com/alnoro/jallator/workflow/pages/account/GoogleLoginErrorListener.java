package com.alnoro.jallator.workflow.pages.account;

import android.content.DialogInterface;

/**
 * OK of the Google sign-in error alert: closes the alert and leaves the user on the sign-in screen.
 */
class GoogleLoginErrorListener implements DialogInterface.OnClickListener {
    final GoogleLoginHelper.LoginCallback loginCallback;

    GoogleLoginErrorListener(GoogleLoginHelper.LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
