/*
 * A ViewPager that stops intercepting touches while a child image reports a drag through startDrag
 * and stopDrag, so a pan inside a page is not taken as a page swipe.
 */
package com.alnoro.jallator.workflow.pages.selectphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class AlbumViewPager extends ViewPager implements MatrixImageView.OnMovingListener {
	private boolean mChildIsBeingDragged = false;

	public AlbumViewPager(Context context) {
		super(context);
	}

	public AlbumViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mChildIsBeingDragged) {
			return false;
		}
		
		// Errors from the base interception are printed and treated as no interception.
		try {
			return super.onInterceptTouchEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void startDrag() {
		mChildIsBeingDragged = true;
	}

	@Override
	public void stopDrag() {
		mChildIsBeingDragged = false;
	}
}
