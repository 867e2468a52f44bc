/*
 * A full-screen image view whose touch listener pans with one finger, pinch-zooms with two and
 * toggles zoom on a double tap. The listener changes the maskHelper state, rebuilds savedMatrix
 * from it after each change and applies savedMatrix to the view after every handled event. Lifting
 * the last finger snaps the image with alignToCorner and animates to the result. _firstDownTime
 * and _previousDown carry the first tap across events so a double tap can be detected.
 */
package com.alnoro.jallator.workflow.pages.selectphoto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;

public class FullScreenImageView extends ImageTouchView {
	private Context _context;
	/**
	 * The scale a double tap returns to, set through updateInitScale and 1 by default.
	 */
	float _initScale = 1.0f;
	long _firstDownTime = 0;
	FullScreenMulitPointTouchListener mulitPointTouchListener = new FullScreenMulitPointTouchListener();

	public FullScreenImageView(Context context) {
		super(context);
		_context = context;
	}

	public FullScreenImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		load(context);
	}

	public FullScreenImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		load(context);
	}
	
	private void load(Context context) {
		_context = context;
		this.setBackgroundColor(Color.TRANSPARENT);
	}
	
	@SuppressLint("NewApi") 
	public void updateInitScale(float initScale) {	
		_initScale = initScale;
	}
	
	@Override
	@SuppressLint("ClickableViewAccessibility") 
	public void attachTouchListener() {
		touchListener = mulitPointTouchListener;
		setOnTouchListener(mulitPointTouchListener);

		setParentForceInterceptTouchEvent(true);
	}

	public class FullScreenMulitPointTouchListener extends MaskTouchListener {
		private PointF _previousDown = null;

		@Override
		@SuppressLint({"NewApi","FloatMath", "ClickableViewAccessibility"})
		public boolean onTouch(View v, MotionEvent event) {
			// Without a helper, or while an animation runs, the event is consumed and nothing
			// changes.
			if (maskHelper == null) {
				return true;
			}
			if (animating) {
				return true;
			}
			FullScreenImageView view = ((FullScreenImageView)v);
			// modes: 0 = none, 1 = drag, 2 = zoom
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:				
				DebugLog.d("FullScreenImageView", "ImageTouchView - onTouch--->>>ACTION_DOWN count = "+event.getPointerCount());
				savedMatrix.set(maskHelper.buildMatrix(maskHelper.getMeta()));
				startPoint.set(event.getX(), event.getY());
				// A down with no pending tap starts a one-second double-tap window and records
				// where the tap happened.
				if (_firstDownTime == 0) {
					_firstDownTime = System.currentTimeMillis();
					if (_previousDown == null) {
						_previousDown = new PointF(startPoint.x, startPoint.y);
					}
				}
				else {
					// A second down within 1000 ms and within 30 px of the first counts as a
					// double tap. For example, taps at (100,100) and (110,120) are about 22.4 px
					// apart, so the image zooms.
					if (System.currentTimeMillis() - _firstDownTime < 1000) {
						//check move distance
						float xD = _previousDown.x - startPoint.x;
						float yD = _previousDown.y - startPoint.y;
						float distance = (float) Math.sqrt(xD*xD + yD*yD);
						
						if (distance < 30) {
							float[] matrixValues = new float[9];
							Matrix curMatrix = maskHelper.buildMatrix(maskHelper.getMeta());
							curMatrix.getValues(matrixValues);
							float curScale = matrixValues[0];
							// Index 0 is the x scale. If the image is away from the fit scale, it
							// goes back to it; at the fit scale, it doubles. For example, with
							// init 0.5 and current 1.5 the factor is 0.5/1.5, back to 0.5, while
							// current 0.5 gives factor 2 and reaches 1.0.
							if (Math.abs(curScale - _initScale) > 0.0001) {
								//zoom now
								maskHelper.scaleAroundPoint(new PointF(event.getX(),event.getY()), _initScale/curScale);
								savedMatrix = maskHelper.buildMatrix(maskHelper.getMeta());
							}
							else {
								//fit scale, check if need zoom in
								maskHelper.scaleAroundPoint(new PointF(event.getX(),event.getY()), 2*_initScale/curScale);
								savedMatrix = maskHelper.buildMatrix(maskHelper.getMeta());
							}
							
							DebugLog.d("test", "zoom factor:"+String.valueOf(curScale - _initScale));
						}
						
						// Any second down inside the window, near or far, clears the pending tap,
						// and the break skips drag mode for this touch.
						_firstDownTime = 0;
						_previousDown = null;
						
						DebugLog.d("test", "ACTION_DOWN less then second");
						
						break;
					}
					else {
						// This down came too late for a double tap, so it becomes the new first
						// tap.
						_firstDownTime = System.currentTimeMillis();
						_previousDown = new PointF(startPoint.x, startPoint.y);
						setMode(0);
					}
				}
				
				// 记录触摸点坐标
				startPoint.set(event.getX(), event.getY());
				// 设置拖动模式
				if (event.getPointerCount() == 1) {
					setMode(1);
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldSpacing = spacing(event);
				// 两个手指只能是缩放模式
				if (oldSpacing > 10f) {
					computeMidpoint(midPoint, event);
					setMode(2);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == 1) {
					// 说明是拖动
					if (_previousDown != null && (!(Math.abs(event.getX() - _previousDown.x)<=2) || !(Math.abs(event.getY() - _previousDown.y)<=2))) {
						maskHelper.moveBy(event.getX() - startPoint.x, event.getY() - startPoint.y);
						savedMatrix = maskHelper.buildMatrix(maskHelper.getMeta());
						startPoint = new PointF(event.getX(), event.getY());
					}
				} else if (mode == 2) {
					float newDist = spacing(event);
					if (newDist > 10f) {
						// The scale is relative to the last move. For example, spacing that goes
						// from 100 to 120 scales by 1.2.
						float scale = newDist / oldSpacing;
						maskHelper.scaleAroundPoint(
								new PointF(midPoint.x, midPoint.y), scale);
						savedMatrix = maskHelper.buildMatrix(maskHelper.getMeta());
						oldSpacing = newDist;
					}
					// A pinch cancels any pending tap, so it cannot become half of a double tap.
					_firstDownTime = 0; //reset the first down time
					_previousDown = null;
				}
				break;
			case MotionEvent.ACTION_UP:
				setMode(0);
				Matrix startMatrix = view.getImageMatrix();
				maskHelper.alignToCorner();
				Matrix endMatrix = maskHelper.buildMatrix(maskHelper.getMeta());
				if (!endMatrix.equals(startMatrix)) {
					animateToRotatedMatrix(endMatrix, true);
				}
				break;	
			case MotionEvent.ACTION_POINTER_UP:
				setMode(0);
				if (imageChangeListener != null) {
					imageChangeListener.imageChanged(v);
				}
				break;
			}

			// This is a reference comparison. _previousDown holds its own copy of the first down
			// point, so it is never the same object as startPoint and the matrix is applied.
			if (_previousDown != startPoint) {
				view.setImageMatrix(savedMatrix);
			}
			
			return true;
		}
	}
}
