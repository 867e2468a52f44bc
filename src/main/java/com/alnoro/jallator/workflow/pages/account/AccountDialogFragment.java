package com.alnoro.jallator.workflow.pages.account;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog of the account screens; its host is told when the positive button is pressed.
 */
public class AccountDialogFragment extends DialogFragment {

    public interface DialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }
}
