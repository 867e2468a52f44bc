package com.alnoro.jallator.common;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.RegionHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;

/**
 * Network check for screens that must not go on offline.
 */
public class NetworkHelper {

    /**
     * True when a network is available. Otherwise shows the network error in a dialog and returns
     * false.
     */
    public static boolean checkNetworkAvailableAndAlert(Context context) {
        if (DeviceUtils.isNetworkAvailable(context)) {
            return true;
        }
        new AlertDialog.Builder(context)
                .setMessage(RegionHelper.getString(R.string.DLG_TEXT_NETWORK_ERROR))
                .setPositiveButton(R.string.TXT_OK, null)
                .create().show();
        return false;
    }
}
