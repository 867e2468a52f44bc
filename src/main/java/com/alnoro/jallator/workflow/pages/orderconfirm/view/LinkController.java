/*
 * Declares the five refresh callbacks that each link controller implements.
 */
package com.alnoro.jallator.workflow.pages.orderconfirm.view;

public interface LinkController {

    void updateVisibility();

    void updateSubtitle();

    void updateNewBadge();

    void updateLinkVisibility();

    void updateLayoutParams();
}
