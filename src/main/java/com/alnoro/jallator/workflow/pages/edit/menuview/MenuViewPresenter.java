package com.alnoro.jallator.workflow.pages.edit.menuview;

import android.app.Activity;

/**
 * Slides one WDMenuViewBase in at the bottom of its activity and out again through a MenuAnimator.
 * attach shows the menu; hideMenu takes it away (its flag says whether to animate), as every
 * caller uses them.
 */
public class MenuViewPresenter {

	private final MenuAnimator animator = new MenuAnimator();

	public void attach(Activity activity, WDMenuViewBase menuView, boolean animated, MenuAnimator.MenuAnimationListener callback) {
		animator.showMenu(activity, menuView, animated, callback);
	}

	public void hideMenu(boolean animated, MenuAnimator.MenuAnimationListener callback) {
		if (isShown()) {
			animator.hideMenu(animated, callback);
		}
	}

	public boolean isShown() {
		return animator.isShowing();
	}
}
