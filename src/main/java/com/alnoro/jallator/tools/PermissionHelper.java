/*
 * Checks and requests Android runtime permissions and records, in a private preferences file named
 * "permission", which permissions have been requested before. The request methods use that record
 * to tell a first request from a repeat. A first request goes straight to the system dialog. A
 * repeat asks whether any permission should show a rationale; if none should, the set is treated
 * as permanently denied and the user can be sent to the app's settings page. Each request that
 * reaches the system dialog is recorded by markRequested, and isFirstRequest reads that record on
 * the next call.
 */
package com.alnoro.jallator.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

public class PermissionHelper {

    private static final String TAG = "g";
    private static PermissionHelper instance = new PermissionHelper();

    private PermissionHelper() {

    }

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An empty array returns true, and the first missing permission ends the loop with false.
     */
    public boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty results count as not granted, which covers a request the system cancelled before the
     * user answered.
     */
    public boolean allGranted(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * isAlwaysDenied only decides whether the permanently denied case opens the settings screen;
     * when it is false, that case returns without making any request. Example: with CAMERA
     * recorded and READ_CONTACTS not, isFirstRequest is true and both go to the dialog; with both
     * recorded and neither owed a rationale, the settings page opens. Callers check hasPermissions
     * first, because granted permissions owe no rationale and would also take the settings branch.
     */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, boolean isAlwaysDenied) {
        if (activity == null || permissions == null) {
            ScreenLog.e(TAG, "requestPermissions: permission == null");
            return;
        }

        if (isFirstRequest(activity, permissions)) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            markRequested(activity, permissions);
        } else {
            boolean alwaysDenied = true;
            // A single permission that still wants a rationale is enough to ask for the whole set
            // again.
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    alwaysDenied = false;
                }
            }
            if (alwaysDenied) {
                if (isAlwaysDenied) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                    intent.setData(uri);
                    activity.startActivity(intent);
                }
            } else {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                markRequested(activity, permissions);
            }
        }
    }

    /**
     * Same flow as the Activity overload, but the request goes through the fragment, so the result
     * arrives in its onRequestPermissionsResult, while the record is written through the host
     * activity.
     */
    public void requestPermissions(Fragment fragment, String[] permissions, int requestCode, boolean isAlwaysDenied) {
        if (fragment == null || fragment.getActivity() == null || permissions == null) {
            ScreenLog.e(TAG, "requestPermissions: permissions == null");
            return;
        }
        if (isFirstRequest(fragment.getContext(), permissions)) {
            fragment.requestPermissions(permissions, requestCode);
            markRequested(fragment.getActivity(), permissions);
        } else {
            boolean alwaysDenied = true;
            for (String permission : permissions) {
                if (fragment.shouldShowRequestPermissionRationale(permission)) {
                    alwaysDenied = false;
                }
            }
            if (alwaysDenied) {
                if (isAlwaysDenied) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + fragment.getContext().getPackageName());
                    intent.setData(uri);
                    fragment.startActivity(intent);
                }
            } else {
                fragment.requestPermissions(permissions, requestCode);
                markRequested(fragment.getActivity(), permissions);
            }
        }
    }

    private void markRequested(Activity activity, String[] permissions) {
        if (activity == null) {
            ScreenLog.e(TAG, "setPreference: activity == null");
            return;
        }
        // Mode 0 is a private file. Only missing flags are written, each with a synchronous
        // commit, and nothing here ever clears them.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("permission", 0);
        for (String permission : permissions) {
            boolean requested = sharedPreferences.getBoolean(permission, false);
            if (!requested) {
                sharedPreferences.edit().putBoolean(permission, true).commit();
            }
        }
    }

    public boolean isFirstRequest(Context activity, String[] permissions) {
        // Null or empty input returns false, which sends the request methods to their repeat
        // branch; with no permissions to check, that branch finds no rationale and may open
        // settings. The context must be non-null.
        if (permissions == null || permissions == null || permissions.length == 0) {
            ScreenLog.e(TAG, "isFirstRequest: permissions == null");
            return false;
        }
        SharedPreferences sharedPreferences = activity.getSharedPreferences("permission", 0);
        for (String permission : permissions) {
            boolean requested = sharedPreferences.getBoolean(permission, false);
            if (!requested) {
                return true;
            }
        }
        return false;
    }
}
