/*
 * Builds a one-button error alert from fragment arguments and passes the OK press back to the host
 * activity. newInstance stores the message, and the title only when it is non-null, in the
 * arguments Bundle. onAttach casts the activity to DialogActionListener. onCreateDialog reads the
 * Bundle and uses a fixed error title when no title key exists. The OK button calls the listener
 * rather than closing the dialog itself, so the host decides how to dismiss it.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalrolix.fptiles.ww.R;

public class ErrorDialogFragment extends DialogFragment {

    private DialogActionListener listener;

    public interface DialogActionListener {
        void onDismissRequested(DialogFragment f);
    }

    public static ErrorDialogFragment newInstance(String msg) {
        // A null title stores no title key, so onCreateDialog falls back to the default error
        // title.
        return newInstance(null, msg);
    }

    public static ErrorDialogFragment newInstance(String title, String msg) {
        ErrorDialogFragment frag = new ErrorDialogFragment();

        Bundle args = new Bundle();
        args.putString("message", msg);
        if (title != null) {
            args.putString("title", title);
        }

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        try {
            // The cast happens at attach time, so a host that does not implement the listener
            // fails here and not later on the OK press.
            listener = (DialogActionListener)a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString() + " must implement ErrorDialogFragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        String title = getString(R.string.DLG_TITLE_CART_ERROR);
        if (getArguments().containsKey("title")) {
            title = getArguments().getString("title");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.TXT_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDismissRequested(ErrorDialogFragment.this);
                    }
                });

        return builder.create();
    }
}
