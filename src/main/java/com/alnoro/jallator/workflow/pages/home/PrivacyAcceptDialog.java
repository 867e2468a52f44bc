/*
 * Asks the user to accept the terms before continuing. The positive button dismisses the dialog
 * and tells the owning StartActivity that the license is accepted. The neutral button opens the
 * policy and terms screen. The public activity field must be set by the caller before a button is
 * pressed, and it is not restored if the framework recreates the fragment.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alnoro.jallator.ActivityNavigator;
import com.zalrolix.fptiles.ww.R;

public class PrivacyAcceptDialog extends DialogFragment {
    public StartActivity activity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.TXT_PT);
        builder.setMessage(R.string.invite_friends_desc).setPositiveButton(R.string.invite_earn_accept_terms, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // If activity is null, setLicenseAccepted throws after the dialog is already
                // dismissed, and the exception is only printed.
                try {
                    dialog.dismiss();
                    activity.setLicenseAccepted(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).setNeutralButton(R.string.privacy_terms, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // With no owning activity the neutral button does nothing.
                if (null == activity) {
                    return;
                }
                ActivityNavigator.StartPolicyTermsActivity(activity, activity, 1);

            }
        });
        return builder.create();
    }

}
