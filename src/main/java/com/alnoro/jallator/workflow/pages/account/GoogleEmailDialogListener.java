package com.alnoro.jallator.workflow.pages.account;

import android.content.DialogInterface;
import android.widget.EditText;

import android.app.AlertDialog;

/**
 * Show listener of the Google "enter email" dialog: once the buttons exist, OK is handed to
 * GoogleEmailConfirmListener so that an invalid email does not close the dialog. Keeps the
 * sign-in values the confirm step sends again.
 */
class GoogleEmailDialogListener implements DialogInterface.OnShowListener {
    final SigninActivity activity;
    final GoogleLoginHelper.LoginCallback loginCallback;
    final EditText emailField;
    final String idToken;
    final String accessToken;
    final String userId;
    final boolean handled;

    GoogleEmailDialogListener(SigninActivity activity, GoogleLoginHelper.LoginCallback loginCallback, EditText emailField,
                              String idToken, String accessToken, String userId, boolean handled) {
        this.activity = activity;
        this.loginCallback = loginCallback;
        this.emailField = emailField;
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.userId = userId;
        this.handled = handled;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new GoogleEmailConfirmListener(this, dialog));
    }
}
