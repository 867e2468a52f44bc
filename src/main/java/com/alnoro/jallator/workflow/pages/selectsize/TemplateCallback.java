/*
 * Declares a two-method callback, onConfirm and onCancel, with no arguments or results.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

public interface TemplateCallback {
    void onConfirm();

    void onCancel();
}
