package com.alnoro.jallator.workflow.pages.account;

import androidx.fragment.app.DialogFragment;

/**
 * Callbacks that account dialogs hand back to the screens that show them.
 */
public class AccountCallbacks {

    public interface PaymentListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }
}
