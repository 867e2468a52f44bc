package com.alnoro.jallator.workflow.pages.account;

/**
 * Implemented by views that can reload their content on demand.
 */
public interface Refreshable {
    void refresh();
}
