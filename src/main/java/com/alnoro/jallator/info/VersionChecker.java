/*
 * Enforces a minimum supported app version kept in app preferences. setSupportedMininumVersion
 * stores a version name, which meetMinimumVersion compares part by part against the installed
 * version name. When no name is stored it falls back to a version code under a separate preference
 * key, which this class only reads. Any missing value or error counts as meeting the minimum.
 * showUpdateDialog shows the force-update message with an OK button that only dismisses it.
 */
package com.alnoro.jallator.info;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

public class VersionChecker {

    /**
     * Needs a context that can host a dialog; any failure while building or showing it is printed
     * and swallowed.
     */
    public static void showUpdateDialog(Context context) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.DLG_FORCEUPDATE_TITLE);
            builder.setMessage(R.string.DLG_FORCEUPDATE_DETAIL)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void setSupportedMininumVersion(String versionName) {
        AppPreferences.instance().putString("min_supported_version_name", versionName);
    }

    /**
     * Returns false only when the installed version is shown to be older. No stored minimum, a
     * package lookup failure or an unparsable version all return true.
     */
    public static boolean meetMinimumVersion(Context activity) {
        String minVersion = AppPreferences.instance().getString("min_supported_version_name", (String) null);
        if (minVersion == null) {
            int minVersionInt = AppPreferences.instance().getInt("min_supported_version_code", -1);
            // -1 is the default when no version code is stored and means there is no minimum.
            if (minVersionInt == -1) {
                return true;
            } else {
                // check version code
                try {
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                    // Example: a stored 120 with installed code 118 gives false; 120 or more gives
                    // true.
                    if (pInfo.versionCode < minVersionInt) {
                        return false;
                    }
                } catch (Exception e) {
                    return true;
                }
                return true;
            }
        } else {
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                String curAppVersion = pInfo.versionName;
                // Both names are split on dots and compared as integers from the left, and the
                // first differing part decides. Example: minimum 2.10 against installed 2.9.5
                // compares 2=2, then 9<10, giving false. When every compared part is equal, the
                // loop stops at the shorter length and returns true, so 3.1 against 3.1.2 passes,
                // and so does 3.1.2 against 3.1. A non-numeric part such as 0-beta throws and
                // lands in the catch, which returns true.
                String[] minVerInt = minVersion.split("\\.");
                String[] curAppVerInt = curAppVersion.split("\\.");
                ScreenLog.info("Min version", minVerInt.toString() + " " + curAppVerInt.toString());
                for(int i=0; i<minVerInt.length && i<curAppVerInt.length; i++){
                    if(Integer.parseInt(curAppVerInt[i])<Integer.parseInt(minVerInt[i])){
                        return false;
                    }else if(Integer.parseInt(curAppVerInt[i])>Integer.parseInt(minVerInt[i])){
                        return true;
                    }
                }
                return true;
            } catch (Exception e) {
                ScreenLog.info("Min version", e.toString());
                return true;
            }
        }
    }
}
