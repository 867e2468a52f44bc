/*
 * One callback that reports a state change as a boolean valid flag.
 */
package com.alnoro.jallator.workflow.pages.payment;

public interface PromoCodeListener {
	void onStateChanged(boolean valid);
}
