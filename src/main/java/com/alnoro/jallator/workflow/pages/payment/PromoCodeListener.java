package com.alnoro.jallator.workflow.pages.payment;

public interface PromoCodeListener {
	/**
	 * Told after the promo code dialog changed (or failed to change) the cart.
	 */
	void onCartUpdated(boolean updated);
}
