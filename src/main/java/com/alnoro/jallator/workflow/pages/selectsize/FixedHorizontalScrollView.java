/*
 * Extends the horizontal scroll view to report when scrolling has ended and the finger is no
 * longer down. Each scroll change cancels the pending check and starts a new 100 ms timer. When
 * the timer fires, the task looks at the last copied touch event. On up or cancel it calls the
 * listener's onScrollEnd with the scroll position; otherwise it schedules itself again.
 * onTouchEvent records each event and reports a release on ACTION_UP, and detaching from the
 * window cancels any pending check; scrollTimer and lastTouchEvent are shared with the timer
 * thread under the view's monitor.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

import java.util.Timer;
import java.util.TimerTask;

public class FixedHorizontalScrollView extends HorizontalScrollView {

	/**
	 * The current pending check; replaced on every schedule and set to null by cancelEndCheck,
	 * which is how stale tasks recognise themselves.
	 */
	protected Timer scrollTimer = new Timer();
	/**
	 * A private copy of the latest touch event, read from the timer thread to decide whether the
	 * finger has been lifted.
	 */
	protected MotionEvent lastTouchEvent;
	protected OnScrollEndListener endScrollListener;
	
	public FixedHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FixedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		scheduleEndCheck(l,oldl);
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	public void setOnEndScrollListener(OnScrollEndListener listener){
		endScrollListener = listener;
	}
	
	public interface OnScrollEndListener{
		public void onScrollEnd(FixedHorizontalScrollView target, int currentPosition);
		public void onTouchReleased();
	}
	
	// Polls every 100 ms until the finger is lifted, then reports the scroll end.
	public synchronized void scheduleEndCheck(final int currentScroll, final int lastScroll){
		// Each scroll change restarts the wait, so during continuous scrolling the 100 ms delay
		// keeps being pushed back.
		cancelEndCheck();
		try{
			final Timer timer = new Timer();
			scrollTimer = timer;
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					synchronized (FixedHorizontalScrollView.this) {
					// A task whose timer has since been replaced or cancelled exits here, so only
					// the newest check can report or reschedule.
					if(scrollTimer != timer) return;
					if(lastTouchEvent != null && (lastTouchEvent.getAction() == MotionEvent.ACTION_UP
							|| lastTouchEvent.getAction() == MotionEvent.ACTION_CANCEL)){
						if(endScrollListener != null){
							endScrollListener.onScrollEnd(null, currentScroll);
							cancelEndCheck();
						}
					}else{
						try {
							// The finger is still down, or no touch was seen yet, so the same
							// positions are checked again after another 100 ms.
							scheduleEndCheck(currentScroll, lastScroll);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					}
					
					
				}
			}, 100);
		}catch (Exception e){
		}catch(OutOfMemoryError ex){
		}
	}
	
	public synchronized void cancelEndCheck(){
		try{
			if(scrollTimer!=null){
				scrollTimer.cancel();
                scrollTimer.purge();
			}
		}catch (Exception e){
		}catch(OutOfMemoryError ex){
		}
		finally{
            // Cleared even if cancel throws, so the identity test in the task fails for the
            // cancelled timer.
            scrollTimer = null;
        }
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		synchronized (this) {
			// The previous copy is returned to the event pool before being replaced, because each
			// obtain call allocates a pooled event.
			if (this.lastTouchEvent != null)
				this.lastTouchEvent.recycle();
			// Copied because the framework reuses the passed event after dispatch, while the timer
			// thread reads it later.
			this.lastTouchEvent = MotionEvent.obtain(ev);
		}
		ScreenLog.debug("test","event = " + ev.getAction() );
		if(ev.getAction() == MotionEvent.ACTION_UP){
			ScreenLog.debug("test","up" );
			if(endScrollListener != null)
				endScrollListener.onTouchReleased();
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops polling so no listener call arrives after the view has left the window.
		cancelEndCheck();
		super.onDetachedFromWindow();
	}
	
}
