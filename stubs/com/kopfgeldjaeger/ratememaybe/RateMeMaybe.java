// Stand-in for the RateMeMaybe rate-the-app prompt (no registry serves it): asks once per install to rate the app in the store.
package com.kopfgeldjaeger.ratememaybe;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

public class RateMeMaybe {
    private static final String PREFS = "rate_me_maybe";
    private final FragmentActivity activity;
    private final boolean force;

    /**
     * @param force true asks even when the user has already answered
     */
    public RateMeMaybe(FragmentActivity activity, boolean force) {
        this.activity = activity;
        this.force = force;
    }

    /** Shows the prompt unless it was answered before: "Rate" opens the app's store page. */
    public void run() {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
        if (!force && prefs.getBoolean("answered", false)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Enjoying the app?")
                .setMessage("Would you rate it in the store?")
                .setPositiveButton("Rate", (dialog, which) -> {
                    prefs.edit().putBoolean("answered", true).apply();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                })
                .setNegativeButton("No, thanks", (dialog, which) -> prefs.edit().putBoolean("answered", true).apply())
                .setNeutralButton("Later", null)
                .show();
    }
}
