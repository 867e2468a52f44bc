/*
 * Dialog button handler that either opens a URL through the most recent activity or ends the
 * process. Each constructor sets only one of the two, so a listener built with a URL never exits,
 * and one built with the flag has no URL to open.
 */
package com.alnoro.jallator.info;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.alnoro.jallator.FBYActivity;

class UpdateClickListener implements DialogInterface.OnClickListener {
    private String url;
    private boolean exitAppOnClick = false;

    public UpdateClickListener(String u) {
        url = u;
    }

    public UpdateClickListener(boolean closeApp) {
        exitAppOnClick = closeApp;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The inner catch keeps a failed launch from skipping the exit check; with no activity
        // available, nothing is opened.
        try {
            if (url != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    if (FBYActivity.getLastPossibleActivity() != null) {
                        FBYActivity.getLastPossibleActivity().startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (exitAppOnClick) {
                // Ends the whole process at once, without finishing activities.
                System.exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
