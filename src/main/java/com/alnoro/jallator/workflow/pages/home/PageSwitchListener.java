package com.alnoro.jallator.workflow.pages.home;

/**
 * Told by a legal page (WebViewFragment) which tab of the privacy and terms pager to show.
 */
public interface PageSwitchListener {
    void selectPage(int index);
}
