/*
 * Passes each call unchanged to the DeviceUtils method of the same name and returns its result.
 */
package com.alnoro.wrenda.commonlibrary.tools.color;

import android.content.Context;
import android.widget.NumberPicker;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

/**
 * Colour helpers; DeviceUtils does the work.
 */
public class ColorUtils {

    public static int colorWithHexString(String hexString) {
        return DeviceUtils.colorWithHexString(hexString);
    }

    /**
     * Changes the picker in place; nothing is returned.
     */
    public static void setDividerColor(NumberPicker picker, Context context) {
        DeviceUtils.setDividerColor(picker, context);
    }
}
