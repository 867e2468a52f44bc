/*
 * Wraps the platform permission calls behind one shared instance that keeps no state. Checks go
 * through ContextCompat, and requests go through ActivityCompat or the fragment. isAllGranted
 * reads the results that arrive afterwards in onRequestPermissionsResult.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests runtime permissions.
 */
public class PermissionManager {
    /**
     * Created when the class loads; it has no fields, so every caller can share it.
     */
    private static final PermissionManager instance = new PermissionManager();

    public static PermissionManager getInstance() {
        return instance;
    }

    /**
     * Stops at the first permission not granted; an empty array has nothing to fail, so it returns
     * true.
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
     * The answer arrives in the activity's onRequestPermissionsResult with this request code.
     */
    public void requestPermissions(Activity activity, String[] permissions, int requestCode, boolean askAgain) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Varargs form, so callers can write hasPermission(ctx, A, B) without building an array.
     */
    public boolean hasPermission(Context context, String... permissions) {
        return hasPermissions(context, permissions);
    }

    /**
     * True as soon as any one permission calls for a rationale; an empty array gives false.
     */
    public boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The answer arrives in the fragment's onRequestPermissionsResult with this request code.
     */
    public void requestPermission(Fragment fragment, String[] permissions, int requestCode, boolean askAgain, boolean rationale) {
        fragment.requestPermissions(permissions, requestCode);
    }

    public boolean isAllGranted(int[] grantResults) {
        // An interrupted request reaches the callback with an empty array, so empty counts as not
        // granted, e.g. {} gives false and {GRANTED, DENIED} gives false.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
