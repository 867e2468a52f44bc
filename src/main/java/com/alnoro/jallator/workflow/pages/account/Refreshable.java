package com.alnoro.jallator.workflow.pages.account;

/**
 * Implemented by sign-in pages that can submit their form on demand.
 */
public interface Refreshable {
    void submit();
}
