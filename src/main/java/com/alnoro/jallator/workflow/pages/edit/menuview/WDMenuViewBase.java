/*
 * FrameLayout base for the menu view that hands showing, hiding and the open-state query to a
 * MenuViewPresenter, which gets this view and the host activity on attach.
 */
package com.alnoro.jallator.workflow.pages.edit.menuview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WDMenuViewBase extends FrameLayout {
	protected MenuViewPresenter presenter = new MenuViewPresenter();
	/**
	 * These constructors leave it null; subclasses assign it.
	 */
	protected Context context = null;
	protected Activity activity = null;
	protected LayoutInflater layoutInflater;

    public WDMenuViewBase(Context context) {
        super(context);
    }

    public WDMenuViewBase(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    public WDMenuViewBase(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    public Activity getParentActivity() {
    	return activity;
    }

    /**
     * Records the activity and delegates with no animation listener; the three-argument overload
     * stores it again.
     */
    public void attach(Activity activity, boolean animated) {
    	this.activity = activity;

    	attach(activity, animated, null);
    }

	public void attach(Activity activity, boolean animated, final MenuAnimator.MenuAnimationListener callback) {
		this.activity = activity;

		presenter.attach(activity, this, animated, callback);
    }

	public void hideMenu(boolean animated) {
		hideMenu(animated, null);
	}

	public void hideMenu(boolean animated, final MenuAnimator.MenuAnimationListener callback) {
		presenter.hideMenu(animated, callback);
	}

	public boolean isMenuOpen() {
		return presenter.isShown();
	}

    /**
     * Returns 0 here.
     */
    public int getMenuTotalHeightInPixels() {
        return 0;
    }
}
