/*
 * Stores a minimum supported app version in PreferenceStore, either as a dotted name or as an
 * integer code, and compares the installed package's version against it; it can also show a plain
 * update notice. A stored name takes precedence over a stored code. A failure to read or parse a
 * version counts as meeting the minimum, so the check fails only on a clear comparison.
 */
package com.alnoro.jallator.info;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.zalrolix.fptiles.ww.R;

public class ClientVersionManager
{

    public static void showUpdateDialog(Context c)
    {
        try
        {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(c);
            mBuilder.setTitle(R.string.DLG_FORCEUPDATE_TITLE);
            mBuilder.setMessage(R.string.DLG_FORCEUPDATE_DETAIL)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    try
                    {
                        // OK only dismisses the dialog; nothing here enforces an update.
                        dialog.dismiss();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            AlertDialog mMsgDialog = mBuilder.create();
            mMsgDialog.show();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * @param code minimum version code number
     */
    public static void setSupportedMininumVersion(int code)
    {

        PreferenceStore.instance().putInt("min_supported_version_code", code);
    }

    /**
     * @param version minimum version name
     */
    public static void setSupportedMininumVersion(String version)
    {

        PreferenceStore.instance().putString("min_supported_version_name", version);

    }

    public static boolean meetMinimumVersion(Context c)
    {
        String mMinVersionName = PreferenceStore.instance().getString("min_supported_version_name", null);
        // With no stored name the integer code is used, and its default of -1 means no minimum was
        // set.
        if (mMinVersionName == null)
        {
            int mMinVersionCode = PreferenceStore.instance().getInt("min_supported_version_code", -1);
            if (mMinVersionCode == -1)
            {
                return true;
            } else
            {

                try
                {
                    PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_CONFIGURATIONS);

                    int currentCode = pInfo.versionCode;
                    // Equal codes pass, so a minimum of 42 accepts an installed code of 42.
                    if (currentCode >= mMinVersionCode)
                    {
                        return true;

                    } else
                    {
                        return false;
                    }

                } catch (Exception e)
                {
                    return true;
                }

            }
        } else
        {

            try
            {
                PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                String currentName = pInfo.versionName;
                // separate by dots
                String[] minnames = mMinVersionName.split("\\.");
                String[] curnames = currentName.split("\\.");
                DebugLog.i("Min version", minnames.toString() + " " + curnames.toString());

                for (int i = 0; i < minnames.length && i < curnames.length; i++)
                {

                    if (Integer.parseInt(curnames[i]) < Integer.parseInt(minnames[i]))
                    {
                        return false;
                    }
                    if (Integer.parseInt(curnames[i]) > Integer.parseInt(minnames[i]))
                    {
                        return true;
                    }

                }
                return true;
            } catch (Exception e)
            {
                DebugLog.i("Min version", e.toString());
                // A non-numeric segment or unreadable package info lands here and counts as
                // passing.
                return true;
            }

        }

    }

    public static int getVersionCode(Context c)
    {
        int currentCode = 0;
        try
        {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            currentCode = pInfo.versionCode;
        } catch (Exception e)
        {
            // Returns 0 when the package info cannot be read.
            return 0;
        }

        return currentCode;

    }

}
