/*
 * Computes a single scale factor once, in a static block run when the class loads. The device type
 * picks a design width, and every size passed to getSizeAfterScale is multiplied by the real
 * screen width divided by that design width.
 */
package com.alnoro.jallator.workflow.pages.upsell.view;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

// Scales sizes given for the device type's design width to the real screen width.
public class ScreenScale {
    private static double designHeight = 1920.0d;
    private static double designWidth = 1080.0d;
    private static double scale = 1.0d;

    static {
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                designWidth = 1536.0d;
                designHeight = 2048.0d;
                break;
            case PHONE_1x2:
                designWidth = 1440.0d;
                designHeight = 2960.0d;
                break;
            default:
                designWidth = 1080.0d;
                designHeight = 1920.0d;
                break;
        }
        // A normal phone 720 px wide gets 720 / 1080 ≈ 0.667, so 30 becomes 20. A 3x4 tablet 1536
        // wide gets 1.0. The factor never changes after the class loads.
        scale = ((double) LegacyUtils.getRealScreenSize().width) / designWidth;
    }

    public static double getSizeAfterScale(double sourceSize) {
        return scale * sourceSize;
    }
}
