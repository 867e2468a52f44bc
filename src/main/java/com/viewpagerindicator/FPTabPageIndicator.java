/*
 * Tab indicator that reports when a scroll has finished. Each scroll change cancels the previous
 * timer and starts a new 100 ms one. When the timer fires and the last recorded touch was
 * ACTION_UP, the touch is cleared and the listener is given the scroll position. Otherwise it
 * re-checks while the position is non-zero. Scrolls with no recorded touch are reported at once,
 * and tab items are given indexed content descriptions after data changes.
 */
package com.viewpagerindicator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alnoro.jallator.tools.DebugLog;

import java.util.Timer;
import java.util.TimerTask;

public class FPTabPageIndicator extends IconTitlePageIndicator {

	/**
	 * Only the most recently scheduled timer is kept here; earlier ones are cancelled by
	 * checkAgain.
	 */
	private Timer scrollTimer = new Timer();
	/**
	 * A copy of the latest touch event; a non-null value means a touch began since the last
	 * reported scroll end.
	 */
	private MotionEvent lastEvent;
	private OnEndScrollListener endScrollListener;

	public interface OnEndScrollListener {
		public void onEndScroll(FPTabPageIndicator indicator, int scrollX);
	}

	public FPTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public FPTabPageIndicator(Context context) {
		super(context);
	}

	public void setOnEndScrollListener(OnEndScrollListener listener) {
		this.endScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		checkAgain(l, oldl);
		// With no touch on record, the listener gets the position at once and
		// super.onScrollChanged is not called. When a touch is on record, the timer path reports
		// the end later.
		if (lastEvent == null) {
			if (endScrollListener != null)
				endScrollListener.onEndScroll(this, l);
		} else {
			super.onScrollChanged(l, t, oldl, oldt);
		}
	}

	/**
	 * Adds up the widths of the items before index; widths 40, 60 and 50 with index 2 give 100. An
	 * item whose width cannot be read counts as 0.
	 */
	public int getCurrentLeftPos(int index) {
		int leftWidth = 0;
		for (int i = 0; i < index; i++) {
			try {
				leftWidth += getImageViewWidth(i);
			} catch (Exception e) {
				e.printStackTrace();
				leftWidth += 0;
			}
		}
		return leftWidth;
	}

	/**
	 * Debounce: every call cancels the pending check, so only a scroll that stays quiet for 100 ms
	 * reaches the listener.
	 */
	public void checkAgain(final int l, final int oldl) {

		try {
			if (scrollTimer != null) {
				scrollTimer.cancel();
				scrollTimer.purge();
			}
			// A cancelled java.util.Timer cannot schedule again, so each check gets a new Timer.
			final Timer timer = new Timer();
			scrollTimer = timer;
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Ends this timer's thread once the task has run. Tasks run on the timer's own
					// thread, so the listener is called there and not on the UI thread.
					timer.cancel();
					if (lastEvent != null
							&& lastEvent.getAction() == MotionEvent.ACTION_UP) {
						lastEvent = null;
						if (endScrollListener != null)
							endScrollListener.onEndScroll(
									FPTabPageIndicator.this, l);
					} else if (l != 0) {

						// Re-arms with the same positions; when l is 0 and the finger is not up,
						// checking stops and nothing is reported.
						checkAgain(l, oldl);
					}
				}
			}, 100);
		} catch (Exception e) {

		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// MotionEvent.obtain makes a copy, because the framework may reuse the event object after
		// this call returns.
		lastEvent = MotionEvent.obtain(ev);
		DebugLog.d("test", "event = " + ev.getAction());
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			DebugLog.d("test", "up");
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops any pending end-of-scroll check once the view leaves the window.
		if (scrollTimer != null) {
			scrollTimer.cancel();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Gives each item in an IcsLinearLayout child a description from its position, starting at
		// "PhotoSource_0".
		for (int i = 0; i < this.getChildCount(); i++) {
			View child = this.getChildAt(i);
			if (child instanceof IcsLinearLayout) {
				for (int j = 0; j < ((IcsLinearLayout) child).getChildCount(); j++) {
					View item = ((IcsLinearLayout) child).getChildAt(j);

					item.setContentDescription("PhotoSource_" + j);
				}
			}
		}

	}

}
