/*
 * Shows at most one deals alert dialog at a time, holding it in a static field. showWindow
 * dismisses any earlier dialog first, then builds a new one only if the activity is still alive
 * and both title and message are non-empty. Title and message depend on the app name: three apps
 * use localized string resources, four use the text stored through
 * DealsManager.setTitleAndMessage, and any other app gets empty strings, so nothing is shown. The
 * positive button and the dismiss listener both clear the static reference.
 */
package com.zalrolix.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.zalrolix.DealsManager;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.mydeaslib.R;

/**
 * Shows a dialog with the deals title and message
 */
public class DealsDialog {
    private static AlertDialog dialog = null;
    /**
     * Any exception while dismissing or building is printed and swallowed. That includes the one a
     * null app name throws in the switch statements below, so callers never see a failure.
     */
    public static void showWindow(Activity activity) {
        if(activity == null){
            return;
        }
        try {
            // Dismissing first keeps two dialogs from stacking when showWindow is called twice in
            // a row.
            if(dialog != null){
                dialog.dismiss();
            }
            dialog = null;
            if (!activity.isFinishing()
                    && !activity.isDestroyed()
                    && !TextUtils.isEmpty(getDialogTitle())
                    && !TextUtils.isEmpty(getDialogMessage())) {
                dialog = new AlertDialog.Builder(activity)
                        .setTitle(getDialogTitle())
                        .setMessage(getDialogMessage())
                        .setCancelable(true)
                        .setPositiveButton(R.string.dialog_positive_button, (dialogInterface, i) -> onPositiveClicked(dialogInterface, i))
                        .setOnDismissListener(dialogInterface ->onDismissed(dialogInterface))
                        .create();
                dialog.show();
                // The positive button exists only once the dialog has been shown, so the
                // recolouring has to come after show().
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.dialog_button_text));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void onPositiveClicked(DialogInterface dialogInterface, int i) {
        close();
    }

    private static void onDismissed(DialogInterface dialogInterface) {
        // Dismiss listeners are delivered later through the dialog's handler. An old dialog's
        // dismissal can therefore arrive after a newer one was stored, and the identity check
        // keeps it from clearing the newer reference.
        if (dialog == dialogInterface) {
            dialog = null;
        }
    }

    public static void close(){
        try {
            if(dialog != null){
                dialog.dismiss();
            }
            dialog = null;
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private static String getDialogTitle() {
        String title = "";
        AppName appName = AppContext.getAppName();
        // Postagram, FPCards and InkCards read a localized resource. JallaTor, PhotoBooks,
        // PhotoTitles and EasyTitle read DealsManager, which may still hold null;
        // TextUtils.isEmpty treats that the same as "".
        switch (appName) {
            case Postagram:
            case FPCards:
            case InkCards:
                title = Localizer.getString(R.string.deals_dialog_title);
                break;
            case JallaTor:
            case PhotoBooks:
            case PhotoTitles:
            case EasyTitle:
                title = DealsManager.getInstance().getTitle();
                break;
        }
        return title;
    }

    private static String getDialogMessage() {
        String message = "";
        AppName appName = AppContext.getAppName();
        switch (appName) {
            case Postagram:
            case FPCards:
            case InkCards:
                message = Localizer.getString(R.string.deals_dialog_message);
                break;
            case JallaTor:
            case PhotoBooks:
            case PhotoTitles:
            case EasyTitle:
                message = DealsManager.getInstance().getMessage();
                break;
        }
        return message;
    }
}
