/*
 * Wraps one LinkController and refreshes all of its views in a fixed order: row visibility, new
 * badge, subtitle, layout height, then the link view.
 */
package com.alnoro.jallator.workflow.pages.orderconfirm.view;

import java.util.Objects;

public class SpringboardController {

	private LinkController handler;

	private SpringboardController(LinkController handler) {
		this.handler = handler;
	}

	public static SpringboardController create(LinkController handler) {
		// A null handler fails here at creation rather than later inside refreshAll.
		Objects.requireNonNull(handler, "handler should not be null!");
		return new SpringboardController(handler);
	}

	public void refreshAll() {
		handler.updateVisibility();
		handler.updateNewBadge();
		handler.updateSubtitle();
		handler.updateLayoutParams();
		handler.updateLinkVisibility();
	}

}
