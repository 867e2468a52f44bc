/*
 * Shows at most one network-error alert at a time from a single shared instance. The last shown
 * builder is kept in a field as the marker that an alert is open. Tapping OK, or any other
 * dismissal, clears that marker so the next call can show a fresh alert.
 */
package com.alnoro.jallator.helper;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zalrolix.fptiles.ww.R;

public class AlertDialogHelper {
    private static final AlertDialogHelper singleController = new AlertDialogHelper();
    /**
     * Non-null only between a successful show() and the alert's dismissal; it is only compared
     * with null, never used to build another dialog.
     */
    private AlertDialog.Builder dialogBuilder = null;

    public static AlertDialogHelper sharedController() {
        return singleController;
    }

    public void showNetworkErrorDialog(Context context) {
        // A non-null builder means a dialog was shown and has not been dismissed yet; further
        // calls do nothing until then.
        if (dialogBuilder != null) {
            return;
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.DLG_TITLE_PAYPAL_NETWORK_ERROR);
            builder.setMessage(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR)
                   .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           try {
                               dialog.dismiss();
                               // The dismiss listener clears the field as well, so either path
                               // alone lets the next call show a new alert.
                               dialogBuilder = null;
                           } catch (Exception e) {
                               e.printStackTrace();
                           }
                       }
                   });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogBuilder = null;
                }
            });
            builder.create().show();

            // Assigned only after show() returns, so if building or showing throws, the catch
            // below logs it and the field stays null, letting a later call try again.
            dialogBuilder = builder;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
