/*
 * Static pass-throughs to Toast.makeText for a text or a string resource. The returned Toast
 * appears only once the caller calls show().
 */
package com.alnoro.wrenda.commonlibrary.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user.
 */
public class ToastMessage {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
