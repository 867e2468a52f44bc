package com.alnoro.jallator.workflow.pages.edit.menuview;

import android.app.Activity;

/**
 * Shows and hides one WDMenuViewBase at the bottom of its activity through a MenuAnimator.
 */
public class MenuViewPresenter {

	/** Told when the menu starts and ends sliding. */
	public interface PresenterCallback extends MenuAnimator.MenuAnimationListener {
	}

	private final MenuAnimator animator = new MenuAnimator();
	private Activity activity;
	private WDMenuViewBase menuView;

	public void attach(Activity activity, WDMenuViewBase menuView, boolean isVisible, PresenterCallback callback) {
		this.activity = activity;
		this.menuView = menuView;
		if (isVisible) {
			animator.showMenu(activity, menuView, false, callback);
		}
	}

	public void setShown(boolean shown, PresenterCallback callback) {
		if (shown == isShown() || activity == null) {
			return;
		}
		if (shown) {
			animator.showMenu(activity, menuView, true, callback);
		} else {
			animator.hideMenu(true, callback);
		}
	}

	public boolean isShown() {
		return animator.isShowing();
	}
}
