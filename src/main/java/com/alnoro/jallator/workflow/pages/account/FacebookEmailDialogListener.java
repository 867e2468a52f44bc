package com.alnoro.jallator.workflow.pages.account;

import android.content.DialogInterface;
import android.widget.EditText;

import android.app.AlertDialog;

/**
 * Show listener of the Facebook "enter email" dialog: once the buttons exist, OK is handed to
 * FacebookEmailConfirmListener so that an invalid email does not close the dialog. Keeps the
 * sign-in values the confirm step sends again.
 */
class FacebookEmailDialogListener implements DialogInterface.OnShowListener {
    final SigninActivity activity;
    final FacebookLoginHelper.LoginCallback loginCallback;
    final EditText emailField;
    final String userId;
    final String accessToken;
    final String refreshToken;
    final boolean handled;

    FacebookEmailDialogListener(SigninActivity activity, FacebookLoginHelper.LoginCallback loginCallback, EditText emailField,
                                String userId, String accessToken, String refreshToken, boolean handled) {
        this.activity = activity;
        this.loginCallback = loginCallback;
        this.emailField = emailField;
        this.userId = userId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.handled = handled;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new FacebookEmailConfirmListener(this, dialog));
    }
}
