/*
 * Defines a welcome page as a drawable resource ID plus a PageMode, and the contract for a source
 * that lists those pages.
 */
package com.alnoro.jallator.workflow.pages.entry;

/**
 * Provides the pages shown on the welcome screen.
 */
public interface WelcomeSource {

    public class WelcomePage {
        public WelcomePage(int resId, PageMode m) {
            resourceId = resId;
            mode = m;
        }

        /**
         * Drawable resource ID of the image shown on this page.
         */
        public int resourceId;
        public PageMode mode;
    }

    public enum PageMode {
        NONE,
        PRODUCTINFO,
        BEGIN,
        BEGIN_PRODUCTINFO
    }

    public WelcomePage[] getPages();

    public int getPageCount();
}
