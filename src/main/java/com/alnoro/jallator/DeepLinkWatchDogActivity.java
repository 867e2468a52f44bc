package com.alnoro.jallator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alnoro.jallator.workflow.pages.home.StartActivity;

/**
 * Opened by a tapped push that carries "ex_uri". Its data is "ex_uri=URI[&msgId=ID][&taskId=ID]" (see
 * GCMIntentService): it acknowledges the message in the notification centre, opens the URI and closes.
 * When nothing can open the URI, the app starts instead.
 */
public class DeepLinkWatchDogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = getIntent().getDataString();
        String exUri = null;
        String msgId = getIntent().getStringExtra("msgid_from_notification");
        if (!TextUtils.isEmpty(data) && data.startsWith("ex_uri=")) {
            exUri = data.substring("ex_uri=".length());
            int task = exUri.lastIndexOf("&taskId=");
            if (task >= 0) {
                exUri = exUri.substring(0, task);
            }
            int msg = exUri.lastIndexOf("&msgId=");
            if (msg >= 0) {
                msgId = exUri.substring(msg + "&msgId=".length());
                exUri = exUri.substring(0, msg);
            }
        }
        if (!TextUtils.isEmpty(msgId)) {
            NotificationController.sharedController().acknowledgeNotification(msgId);
        }
        Intent open = new Intent(Intent.ACTION_VIEW);
        if (!TextUtils.isEmpty(exUri)) {
            open.setData(Uri.parse(exUri));
        }
        if (TextUtils.isEmpty(exUri) || open.resolveActivity(getPackageManager()) == null) {
            open = new Intent(this, StartActivity.class);
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(open);
        finish();
    }
}
