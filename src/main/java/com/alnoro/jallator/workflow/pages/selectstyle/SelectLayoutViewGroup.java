/*
 * FrameLayout that claims every gesture for itself at the interception step.
 */
package com.alnoro.jallator.workflow.pages.selectstyle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Intercepts every touch event, so its children never receive touches.
 */
public class SelectLayoutViewGroup extends FrameLayout
{
	public SelectLayoutViewGroup(Context context)
	{
		super(context);
	}

	public SelectLayoutViewGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SelectLayoutViewGroup(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Returning true sends each gesture, from its down event on, to this view's own onTouchEvent
	 * instead of to a child; each call also prints a line to standard output.
	 */
	@Override public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		System.out.println("SelectCoverLinearLayout - onInterceptTouchEvent---------------->>>");
		return true;

	}
}
