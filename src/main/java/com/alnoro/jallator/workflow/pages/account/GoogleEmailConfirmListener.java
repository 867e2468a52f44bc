/*
 * Handles the OK tap in the email dialog shown when a Google sign-in returns error 25. It
 * validates the typed address, closes the dialog, shows the activity's spinner, and retries the
 * Google token login with the address, id token, access token, user id and any deep-link invite
 * data. All of that state comes from the GoogleEmailDialogListener that created it. On success it
 * calls the activity's Google success path. On failure it forwards the error JSON to the owner's
 * login callback; unlike the Facebook listener, it records no failure analytics.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.info.Account;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONObject;

class GoogleEmailConfirmListener implements View.OnClickListener {
    final GoogleEmailDialogListener owner;
    final DialogInterface iDialog;

    GoogleEmailConfirmListener(GoogleEmailDialogListener owner, DialogInterface iDialog) {
        this.owner = owner;
        this.iDialog = iDialog;
    }
    @Override
    public void onClick(View v) {
        try {
            // Returning on a bad address skips the dismiss call, so this listener keeps the dialog
            // on screen.
            if (!DeviceUtils.isValidEmail(owner.emailField.getText())) {
                ToastMessage.makeText(owner.activity, R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL,
                        Toast.LENGTH_LONG).show();
                return;
            }
            iDialog.dismiss();
            // The spinner is shown before the invite data is read, and both callbacks below hide
            // it again.
            owner.activity.showLoadingDialog();

            String inviteCode = DeepLinkManager.sharedController().getInviteCode();
            String url = "";
            // A missing invite code becomes "" and leaves the URL as "". The URL is fetched only
            // alongside a real code.
            if(TextUtils.isEmpty(inviteCode)) {
                inviteCode = "";
            } else {
                url = DeepLinkManager.sharedController().getInviteUrl();
            }
            // The argument order differs from the Facebook retry: email first, then id token,
            // access token and user id.
            Account.tryLoginUsingGoogleSignToken("" + owner.emailField.getText(), owner.idToken, owner.accessToken, owner.userId, inviteCode, url, new Account.AccountCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    owner.activity.hideLoadingDialog();

                    // A success counts only when Account.hasLogin() confirms it. Otherwise the
                    // spinner just goes away.
                    if (Account.hasLogin()) {
                        owner.activity.onGoogleLoginSuccess();
                    }
                }

                @Override
                public void onFailure(JSONObject responseJson) {
                    owner.activity.hideLoadingDialog();

                    // A null error JSON ends the failure path silently. A non-null one goes back
                    // to the original login callback with the same tokens.
                    if (responseJson != null) {
                        owner.loginCallback.onLoginResult(owner.handled, owner.idToken, owner.accessToken, owner.userId, responseJson);
                    }
                }
            });
        }catch (Exception e){
            // Exceptions while starting the retry are printed and dropped.
            e.printStackTrace();
        }
    }
}
