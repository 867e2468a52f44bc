/*
 * Shows a remote notification's text in an alert dialog hosted by an otherwise empty activity.
 * onCreate reads the launching intent's extras, hides the action bar and shows the dialog. Both
 * the OK button and cancelling close the activity with no transition animation.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

public class NotificationAlert extends FBYActivity {
    private Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_alert);
        // An exception at any step, including getSupportActionBar() returning null, is sent to the
        // logger. In that case the activity stays open without a dialog.
        try {
            //get extras bundle
            extras = getIntent().getExtras();
            getSupportActionBar().hide();
            //show dialog
            showNotificationDialog();
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);

        }

    }

    @Override
    public boolean isTrackedActivity() {
        // Returning false opts this screen out of the tracked-activity handling in FBYActivity.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private void showNotificationDialog() {
        try {
            // The dialog appears only when "notification_info" is present; otherwise only the
            // layout is shown. An empty or missing title extra falls back to the default
            // remote-notification title.
            if (extras != null && extras.containsKey("notification_info")) {
                String notificationInfo = extras.getString("notification_info");
                String title = extras.getString("NOTIFICATION_ALERT_TITLE", "");
                ScreenLog.info(NotificationAlert.class.getSimpleName(), "processNotification: " + notificationInfo);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                if (TextUtils.isEmpty(title)) {
                    builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION);
                } else {
                    builder.setTitle(title);
                }

                builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finish followed by overridePendingTransition(0, 0) closes the activity
                        // without animation. The cancel listener repeats this, so pressing back
                        // also ends the activity.
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
                builder.setMessage(notificationInfo);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                // The "hasShownNotificationDialog" preference is set only after show() returns.
                AppPreferences.instance().putBoolean("hasShownNotificationDialog", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
