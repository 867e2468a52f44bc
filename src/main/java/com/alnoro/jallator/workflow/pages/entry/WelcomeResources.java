/*
 * Builds the image pages for the welcome screen. The page count comes from the app edition: four
 * pages when AppEdition.isET() is true, three otherwise. The image set comes from the device type:
 * phone 1x2, pad 3x4 or a default set. Only the phone set marks its last page as BEGIN; every
 * other page uses NONE. The array is built once in the constructor and then served by the two
 * interface getters.
 */
package com.alnoro.jallator.workflow.pages.entry;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;

/**
 * This class provides the welcome pages.
 */
public class WelcomeResources {
    /**
     * Each call builds a new instance, so the edition and device checks run again each time.
     */
    public static WelcomeSource createWelcomeResource() {
        return new DefaultWelcomeSource();
    }

    private static class DefaultWelcomeSource implements WelcomeSource {
        public DefaultWelcomeSource() {
            if (AppEdition.isET()) {
                pages = new WelcomePage[4];
                // The device type is looked up separately in each condition, so a non-phone device
                // is checked twice before its branch is chosen.
                if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
                    pages[0] = new WelcomePage(R.drawable.welcome_s8_1, WelcomeSource.PageMode.NONE);
                    pages[1] = new WelcomePage(R.drawable.welcome_s8_2, WelcomeSource.PageMode.NONE);
                    pages[2] = new WelcomePage(R.drawable.welcome_s8_3, WelcomeSource.PageMode.NONE);
                    // Only the phone layout's final page is BEGIN; the pad and default sets end
                    // with NONE.
                    pages[3] = new WelcomePage(R.drawable.welcome_s8_4, WelcomeSource.PageMode.BEGIN);
                } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
                    pages[0] = new WelcomePage(R.drawable.welcome_3x4_1, WelcomeSource.PageMode.NONE);
                    pages[1] = new WelcomePage(R.drawable.welcome_3x4_2, WelcomeSource.PageMode.NONE);
                    pages[2] = new WelcomePage(R.drawable.welcome_3x4_3, WelcomeSource.PageMode.NONE);
                    pages[3] = new WelcomePage(R.drawable.welcome_3x4_4, WelcomeSource.PageMode.NONE);
                } else {
                    pages[0] = new WelcomePage(R.drawable.welcome_1, WelcomeSource.PageMode.NONE);
                    pages[1] = new WelcomePage(R.drawable.welcome_2, WelcomeSource.PageMode.NONE);
                    pages[2] = new WelcomePage(R.drawable.welcome_3, WelcomeSource.PageMode.NONE);
                    pages[3] = new WelcomePage(R.drawable.welcome_4, WelcomeSource.PageMode.NONE);
                }
            } else {
                // These are the same three image sets as the four-page branch, without the fourth
                // image.
                pages = new WelcomePage[3];
                if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
                    pages[0] = new WelcomePage(R.drawable.welcome_s8_1, WelcomeSource.PageMode.NONE);
                    pages[1] = new WelcomePage(R.drawable.welcome_s8_2, WelcomeSource.PageMode.NONE);
                    pages[2] = new WelcomePage(R.drawable.welcome_s8_3, WelcomeSource.PageMode.BEGIN);
                } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
                    pages[0] = new WelcomePage(R.drawable.welcome_3x4_1, WelcomeSource.PageMode.NONE);
                    pages[1] = new WelcomePage(R.drawable.welcome_3x4_2, WelcomeSource.PageMode.NONE);
                    pages[2] = new WelcomePage(R.drawable.welcome_3x4_3, WelcomeSource.PageMode.NONE);
                } else {
                    pages[0] = new WelcomePage(R.drawable.welcome_1, WelcomeSource.PageMode.NONE);
                    pages[1] = new WelcomePage(R.drawable.welcome_2, WelcomeSource.PageMode.NONE);
                    pages[2] = new WelcomePage(R.drawable.welcome_3, WelcomeSource.PageMode.NONE);
                }
            }
        }

        /**
         * Set only in the constructor, so its length is fixed at 4 or 3 for the object's lifetime.
         */
        private WelcomePage[] pages;

        @Override
        public int getPageCount() {
            return pages.length;
        }

        @Override
        public WelcomePage[] getPages() {
            // Returns the internal array itself, so changes a caller makes to its entries are seen
            // by this source.
            return pages;
        }

    }
}
