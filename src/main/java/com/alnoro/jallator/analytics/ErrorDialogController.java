/*
 * Shows a network error alert through one shared instance, and ignores further requests while that
 * alert is open. The builder field is set after the alert is shown and cleared by the OK button or
 * the dismiss listener.
 */
package com.alnoro.jallator.analytics;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zalrolix.fptiles.ww.R;

public class ErrorDialogController {
    /**
     * Created eagerly, so every caller shares the one open-dialog guard.
     */
    private static final ErrorDialogController SHARED = new ErrorDialogController();
    private AlertDialog.Builder dialog = null;

    public static ErrorDialogController sharedController() {

        return SHARED;
    }

    public void showNetworkErrorDialog(Context context) {
        // The builder field acts as the "already showing" flag. It is cleared when the dialog is
        // dismissed; until then every call returns here.
        if (this.dialog != null) {//don't open if already has one.

            return;
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.DLG_TITLE_PAYPAL_NETWORK_ERROR);
            builder.setMessage(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                        // The dismiss listener clears the field as well. Setting it to null twice
                        // has no further effect.
                        ErrorDialogController.this.dialog = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    ErrorDialogController.this.dialog = null;
                }
            });
            dialog.show();

            // The field is set only after show returns. If building or showing throws, it stays
            // null and a later call can try again.
            this.dialog = builder;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
