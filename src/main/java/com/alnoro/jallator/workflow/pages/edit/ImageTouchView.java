/*
 * An image view that shows a photo placed by an edit helper (maskHelper) and lets the user drag,
 * pinch-zoom and two-finger rotate it. MaskTouchListener turns touch events into helper edits and
 * writes the helper's rebuilt matrix back through setImageMatrix. The rotation angle comes from a
 * gesture detector into the shared rotation field. On lift, the helper is aligned and the view
 * animates from the shown matrix to the rebuilt one through posted frames, while the animating
 * flag makes touches do nothing. Flips run a FlipAnimation that swaps in the target matrix
 * halfway, and each setImageMatrix call refreshes the face rectangles that onDraw can overlay.
 */
package com.alnoro.jallator.workflow.pages.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.edit.gesture.TouchGestureDetector;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.mode.WDFace;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one MaskTouchListener per view. dispatchTouchEvent calls it directly for multi-touch, and
 * setOnTouchListener can register it for single touches.
 */
public class ImageTouchView extends AppCompatImageView {
	private static final String TAG = "ImageTouchView";

	/**
	 * Animation flipping class.
	 */
	public class FlipAnimation extends Animation {

		/**
		 * Created in initialize, which the Animation framework runs before any applyTransformation
		 * call.
		 */
		private Camera camera;

		/**
		 * Half the animated size, using integer division, so a width of 301 gives 150.
		 */
		private float pivotX;

		private float pivotY;

		private boolean flipX;

		/**
		 * Until setFlipAxes is called, only the Y axis turns.
		 */
		private boolean flipY = true;

		private boolean flipZ = false;

		private boolean reverse = false;

		/**
		 * The matrix the view takes once the image is edge-on, halfway through.
		 */
		private Matrix targetMatrix;

		/**
		 * Makes the swap to targetMatrix happen once per run. setTargetMatrix resets it, so the
		 * reused animation swaps again on its next start.
		 */
		private boolean matrixApplied;

		public FlipAnimation() {
			// Keeps the last frame after the end. At time 1 the angle is 180 - 180 = 0 and the
			// depth is sin(pi), about 0, so the last frame is near identity.
			this.setFillAfter(true);
		}

		/**
		 * Call before each startAnimation, because the instance is reused by both flip methods.
		 */
		public void setTargetMatrix(final Matrix targetMatrix) {
			this.targetMatrix = targetMatrix;
			matrixApplied = false;
		}

		public void setFlipAxes(final boolean flipX, final boolean flipY, final boolean flipZ) {
			this.flipX = flipX;
			this.flipY = flipY;
			this.flipZ = flipZ;
		}

		@Override
		public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			this.camera = new Camera();

			this.pivotX = width / 2;
			this.pivotY = height / 2;

		}

		@Override
		protected void applyTransformation(final float interpolatedTime, final Transformation t) {

			// Time 0..1 maps to 0..pi radians, so degrees = 180 * time. At 0.25 that is 45; at
			// 0.75 it is 135, and 135 - 180 = -45. The second half then returns towards 0 from the
			// other side instead of passing 90.
			double flipAngle = Math.PI * interpolatedTime;
			float degrees = (float) (180.0 * flipAngle / Math.PI);
			if (reverse) degrees = -degrees;

			if (interpolatedTime >= 0.5f) {
				if (reverse) {
					degrees += 180.f;
				} else {
					degrees -= 180.f;
				}
				// swap to the target matrix once the image is edge-on
				if (!matrixApplied) {
					setImageMatrix(targetMatrix);
					matrixApplied = true;
				}
			}

			final Matrix matrix = t.getMatrix();
			camera.save();
			// Pushes the image away from the camera by up to 150 units at mid-flip and 0 at both
			// ends, so the turn has depth.
			camera.translate(0, 0, (float) (Math.sin(flipAngle) * 150.0));
			camera.rotateX(flipX ? degrees : 0.0f);
			camera.rotateY(flipY ? degrees : 0.0f);
			camera.rotateZ(flipZ ? degrees : 0.0f);
			camera.getMatrix(matrix);
			camera.restore();
			// Pre- and post-translation by the pivot make the camera rotation turn about the
			// view's centre instead of its top-left corner.
			matrix.preTranslate(-pivotX, -pivotY);
			matrix.postTranslate(pivotX, pivotY);
		}
	}

	/**
	 * Runs a small mode machine (none, drag, zoom, rotation) over a touch sequence. It edits the
	 * helper for drag and zoom, rotates only the shown matrix during rotation, and settles
	 * everything when fingers lift.
	 */
	public class MaskTouchListener implements OnTouchListener {

		private static final int MODE_NONE = 0;

		private static final int MODE_DRAG = 1;

		private static final int MODE_ZOOM = 2;

		private static final int MODE_ROT = 3;

		/**
		 * The matrix written to the view at the end of each event that reaches the bottom of
		 * onTouch.
		 */
		protected Matrix savedMatrix = new Matrix();

		protected int mode = 0;

		/**
		 * The previous event's position, reset after every event so that drag deltas are measured
		 * per event.
		 */
		protected PointF startPoint = new PointF();

		/**
		 * The pinch centre, relative to the view's position in its parent; zoom steps scale around
		 * it.
		 */
		protected PointF midPoint = new PointF();

		/**
		 * Spacing at the last applied zoom step. The next step's scale is the ratio to it.
		 */
		protected float oldSpacing = 1f;

		boolean wasRotated = false;

		/**
		 * Masked action of the previous event. It tells a tap (previous DOWN) from a short move,
		 * and it swallows the event that follows a two-finger lift.
		 */
		int touchState;

		/**
		 * Spacing when a second finger first touched. 0 means not yet recorded, and resetGesture
		 * sets it back to 0.
		 */
		private float startSpacing = 0;

		/**
		 * Set once a pinch has changed size enough to count as a zoom. It then blocks a switch to
		 * rotation.
		 */
		private boolean zoomDragged = false;

		/**
		 * Set at ACTION_DOWN to the very PointF object in startPoint. It holds the down position
		 * once startPoint is replaced by a new object during a move.
		 */
		private PointF downPoint = null;

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			// With no helper there is nothing to edit. The position is still tracked, and false
			// lets the event go on.
			if (maskHelper == null) {
				setPoint(startPoint, event);
				return false;
			}
			// During a settle animation, events are consumed but change nothing, so the animation
			// is not disturbed.
			if (animating) {
				setPoint(startPoint, event);
				return true;
			}
			if (gestureEnabled) {
				// The detector feeds RotateGestureListener, which adds to the rotation field read
				// below.
				gestureDetector.onTouchEvent(event);
			}
			// Screen coordinates, so the slop test does not depend on the image matrix or the
			// view's position.
			currentX = (int) event.getRawX();
			currentY = (int) event.getRawY();

			final ImageTouchView view = (ImageTouchView) v;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				ScreenLog.debug(TAG, "ImageTouchView - onTouch--->>>ACTION_DOWN count = " + event.getPointerCount());
				downX = (int) event.getRawX();
				downY = (int) event.getRawY();
				// The gesture starts from the helper's placement, not from whatever matrix is on
				// screen.
				savedMatrix.set(maskHelper.buildMatrix(maskHelper.getMeta()));
				startPoint.set(event.getX(), event.getY());
				if (event.getPointerCount() > 1) {
					setMode(MODE_DRAG);
				}
				lastTouchTime = System.currentTimeMillis();
				downPoint = startPoint;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Records the spacing only for the first second finger of a gesture; later finger
				// changes keep it.
				if (event.getPointerCount() == 2 && startSpacing == 0) {
					startSpacing = spacing(event);
				}
				recordPinchStart(event);
				// After a new finger lands, the next MOVE chooses between zoom and rotation.
				setMode(MODE_NONE);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Only the last finger's lift runs the align and tap logic; POINTER_UP goes
				// straight to the count test below.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
					resetGesture();
					// The last finger lifting after a two-finger gesture is consumed without
					// aligning again or firing a tap.
					if (touchState == MotionEvent.ACTION_POINTER_UP) {
						touchState = MotionEvent.ACTION_UP;
						setPoint(startPoint, event);
						ScreenLog.debug(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
						return true;
					}
					ScreenLog.debug(TAG, "ImageTouchView - onTouch--->>>ACTION_UP count = "
							+ event.getPointerCount());
					final Matrix current = view.getImageMatrix();
					if (maskHelper.getMeta() != null) {
						maskHelper.alignToCorner();
					}
					// Animates only when aligning actually changed the placement.
					final Matrix target = maskHelper.buildMatrix(maskHelper.getMeta());
					if (!target.equals(current)) {
						animateToRotatedMatrix(target, true);
					}
					setMode(MODE_NONE);
					if (imageClickListener != null) {
						// A tap is an UP straight after DOWN, or after moves ending within 200 ms
						// of the down and within 80 px of it. For example, a down at (100,100) and
						// a last move at (130,140) gives a distance of 50, which counts.
						switch (touchState) {
						case MotionEvent.ACTION_DOWN:
							imageClickListener.onImageClick(view);
							break;
						case MotionEvent.ACTION_MOVE:
							if (System.currentTimeMillis() - lastTouchTime <= 200) {
								final float dx = downPoint.x - startPoint.x;
								final float dy = downPoint.y - startPoint.y;
								final float dist = (float) Math.sqrt(dx * dx + dy * dy);
								if (dist <= 80) {
									imageClickListener.onImageClick(view);
								}
							}
							break;
						}
					}
				}
				// Only a lift that leaves one finger of a two-finger gesture reaches the settle
				// code. A single-finger UP (count 1) or a lift out of three fingers returns here.
				if (event.getPointerCount() != 2) {
					setPoint(startPoint, event);
					if (imageChangeListener != null) {
						imageChangeListener.imageChanged(view);
					}
					return true;
				}
				if (event.getPointerCount() == 2) {
					resetGesture();
				}
				ScreenLog.debug(TAG, "ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
				final int prevMode = this.mode;
				setMode(MODE_NONE);

				Matrix current = view.getImageMatrix();
				final Matrix target;
				int degree = 0;
				boolean rotateClockwise = true;
				ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate before--->>> " + String.valueOf(degree));
				if (prevMode == MODE_ROT) {
					// Brings the angle into -359..0; for example 30 gives (30 - 360) % 360 = -330,
					// and -70 gives -70. Each band below makes 0 to 3 counter-clockwise quarter
					// turns on the helper. It leaves in degree the turn the animation must make
					// from the shown tilt to that quarter.
					degree = ((int) rotation % 360 - 360) % 360;
					// The band from -50 to 0 keeps the orientation. For example -30 gives degree
					// 30, which turns the image back upright.
					if (degree > -50 && degree <= 0) {
						ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> -45");
						degree = -degree;
					} else if (degree > -360 && degree <= -315) {
						ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> --360 -315");
						degree += 360;
						degree = -degree;
						rotateClockwise = false;
					} else if (degree > -90 && degree <= -50) {
						ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> --90 -50");
						maskHelper.rotateCounterClockwise();
						degree += 90;
						degree = -degree;
						rotateClockwise = false;
					} else if (degree > -135 && degree <= -90) {
						ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> ---135 -50");
						maskHelper.rotateCounterClockwise();
						degree += 90;
						degree = -degree;
					} else if (degree > -180 && degree <= -135) {
						ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> ---180 -135");
						maskHelper.rotateCounterClockwise();
						maskHelper.rotateCounterClockwise();
						degree += 180;
						degree = -degree;
						rotateClockwise = false;
					} else if (degree > -225 && degree <= -180) {
						ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> ---225 -180");
						maskHelper.rotateCounterClockwise();
						maskHelper.rotateCounterClockwise();
						degree += 180;
						degree = -degree;
					} else if (degree > -270 && degree <= -225) {
						ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> ---270 -225");
						maskHelper.rotateCounterClockwise();
						maskHelper.rotateCounterClockwise();
						maskHelper.rotateCounterClockwise();
						degree += 270;
						degree = -degree;
					} else if (degree > -315 && degree <= -270) {
						ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate--->>> ---315 -270");
						maskHelper.rotateCounterClockwise();
						maskHelper.rotateCounterClockwise();
						maskHelper.rotateCounterClockwise();
						degree += 270;
						degree = -degree;
					}

				}
				ScreenLog.debug(TAG, "ACTION_POINTER_UP - rotate after--->>> " + String.valueOf(degree));

				// Aligning and the zoom cap both change the helper before the target is built, so
				// the animation lands on the final placement.
				maskHelper.alignToCorner();
				clampZoom();

				target = maskHelper.buildMatrix(maskHelper.getMeta());
				// Clearing the angle stops the next gesture from starting already tilted.
				rotation = 0;
				if (!target.equals(current)) {
					animateToMatrix(target, rotateClockwise, null, degree);
				}
				wasRotated = false;
				// Stored as POINTER_UP, so the next UP or MOVE from the remaining finger is
				// swallowed.
				touchState = event.getAction() & MotionEvent.ACTION_MASK;
				setPoint(startPoint, event);
				if (imageChangeListener != null) {
					imageChangeListener.imageChanged(view);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				resetGesture();
				ScreenLog.debug(TAG, "ImageTouchView - onTouch--->>>ACTION_CANCEL count = "
						+ event.getPointerCount());
				break;
			case MotionEvent.ACTION_MOVE:
				final float newSpacing = spacing(event);

				// One finger past the slop from its down point drags. Two or more fingers whose
				// spacing changed by more than the slop since the last zoom step start a zoom,
				// unless already rotating.
				if (hasMovedBeyondSlop() && event.getPointerCount() == 1) {
					setMode(MODE_DRAG);
				} else if (mode != MODE_ROT && event.getPointerCount() > 1
						&& Math.abs(oldSpacing - newSpacing) > touchSlop) {
					beginZoom(event);
				}

				// >> scale check
				if (mode == MODE_ZOOM
						&& Math.abs(startSpacing - newSpacing) > touchSlop * 1.5f) {
					zoomDragged = true;
				}
				// >> rotation check
				if (event.getPointerCount() > 1 && Math.abs(rotation) > 5
						&& !(zoomDragged && mode == MODE_ZOOM)) {
					zoomDragged = false;
					beginRotate();
				}
				if (mode == MODE_DRAG) {
					// The first move after a two-finger lift is dropped and touchState cleared, so
					// the remaining finger does not jump the image.
					if (touchState == MotionEvent.ACTION_POINTER_UP) {
						touchState = MotionEvent.ACTION_UP;
						setPoint(startPoint, event);
						ScreenLog.debug(TAG,
								"ImageTouchView - onTouch--->>>ACTION_POINTER_UP count = " + event.getPointerCount());
						return true;
					} else {
						ScreenLog.debug(TAG,
								"ImageTouchView - onTouch--->>>ACTION_MOVE --- DRAG , count = " + event.getPointerCount());
						// Moves by the delta since the previous event, then rebuilds the matrix
						// from the moved helper.
						maskHelper.moveBy(event.getX() - startPoint.x, event.getY() - startPoint.y);
						savedMatrix = maskHelper.buildMatrix(maskHelper.getMeta());
						startPoint = new PointF(event.getX(), event.getY());
					}
				} else if (mode == MODE_ZOOM) {
					ScreenLog.debug(TAG,
							"ImageTouchView - onTouch--->>>ACTION_MOVE --- ZOOM , count = " + event.getPointerCount());
					// Very small spacings are skipped so the ratio cannot jump. For example,
					// spacing going from 200 to 220 scales by 1.1.
					if (newSpacing > 10f) {
						final float scale = newSpacing / oldSpacing;
						maskHelper.scaleAroundPoint(new PointF(midPoint.x, midPoint.y), scale);
						// The centre is recomputed after the step, so the next step scales around
						// where the fingers are now.
						computeMidpoint(midPoint, event);
						savedMatrix = maskHelper.buildMatrix(maskHelper.getMeta());
						oldSpacing = newSpacing;
					}
				} else if (mode == MODE_ROT) {
					// Rotation is only visual here: the helper is untouched, and the accumulated
					// angle is applied about the view centre. It is turned into quarter turns on
					// lift.
					computeMidpoint(midPoint, event);
					savedMatrix = maskHelper.buildMatrix(maskHelper.getMeta());

					startPoint = new PointF(event.getX(), event.getY());
					float x = getWidth() / 2;
					float y = getHeight() / 2;

					savedMatrix.postRotate(rotation, x, y);
					view.setImageMatrix(savedMatrix);
				} else if (mode == MODE_NONE) {
					savedMatrix = maskHelper.buildMatrix(maskHelper.getMeta());
					startPoint = new PointF(event.getX(), event.getY());
				}
				break;
			}
			// DOWN, POINTER_DOWN, CANCEL and MOVE all reach this point, so the view always shows
			// savedMatrix after them.
			view.setImageMatrix(savedMatrix);

			touchState = event.getAction() & MotionEvent.ACTION_MASK;

			setPoint(startPoint, event);

			return true;
		}

		private void setPoint(final PointF point, final MotionEvent event) {
			point.set(event.getX(), event.getY());
		}

		/**
		 * With one pointer it returns 1, not 0, so ratios that divide by the spacing stay finite.
		 */
		protected float spacing(final MotionEvent event) {
			if (event.getPointerCount() < 2) {
				return 1;
			}
			final float x = event.getX(0) - event.getX(1);
			final float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}

		protected void computeMidpoint(final PointF point, final MotionEvent event) {
			if (event.getPointerCount() < 2) {
				// With one pointer the result is half that pointer's coordinates.
				point.set(event.getX(0) / 2, event.getY(0) / 2);
				return;
			}
			// For example, pointers at (100,200) and (300,400) in a view at x 50, y 0 give (175,
			// 300).
			point.set((event.getX(0) + event.getX(1) - getX()) / 2, (event.getY(0) + event.getY(1) - getY()) / 2);
		}

		private void recordPinchStart(final MotionEvent event) {
			oldSpacing = spacing(event);
			// A spacing of 10 px or less keeps the previous midpoint.
			if (oldSpacing > 10f) {
				computeMidpoint(midPoint, event);
			}
		}

		private void beginZoom(final MotionEvent event) {
			setMode(MODE_ZOOM);
		}

		private void beginRotate() {
			setMode(MODE_ROT);
		}

		/**
		 * Reports true for any mode but none. It reports on every call, even when the mode is
		 * unchanged.
		 */
		protected void setMode(final int mode) {
			this.mode = mode;
			if (gestureListener != null) {
				gestureListener.onImageGestureChanged(mode != MODE_NONE);
			}
		}

		/**
		 * Clears the pinch-start state, so the next pinch measures from its own start.
		 */
		private void resetGesture() {
			zoomDragged = false;
			startSpacing = 0;
		}
	}

	/**
	 * Called after a gesture ends and the placement has been settled or scheduled.
	 */
	public interface OnImageChangeListener {

		public void imageChanged(View v);
	}

	/**
	 * Adds up the detector's rotation in the view's rotation field. MOVE reads that field to
	 * choose rotation and to tilt the matrix.
	 */
	private class RotateGestureListener extends TouchGestureDetector.GestureListener {
		@Override
		public boolean onRotate(final TouchGestureDetector detector) {
			rotation -= detector.getRotationDelta();
			return true;
		}
	}

	/**
	 * Fired for a tap as detected in the ACTION_UP handling.
	 */
	public interface OnImageClickListener {

		public void onImageClick(View v);
	}

	/**
	 * Told true when a drag, zoom or rotation mode starts, and false when the mode returns to
	 * none.
	 */
	public interface OnImageGestureListener {

		public void onImageGestureChanged(boolean gestureStarted);
	}

	/**
	 * Static, so the cap is shared by every instance, and setMaxZoom changes it for all of them.
	 * It is measured relative to the helper's default zoom.
	 */
	private static float maxZoom = 3f;

	protected MaskTouchListener touchListener;

	/**
	 * The unfiltered drawable from setImageBitmap. Filter changes restore it before applying a
	 * filter, so filters do not stack.
	 */
	protected BitmapDrawable baseDrawable = null;

	protected OnImageGestureListener gestureListener = null;

	protected PhotoEditHelper maskHelper;

	protected FlipAnimation flipAnimation;

	/**
	 * True while a settle animation's frames are still being posted.
	 */
	protected boolean animating = false;

	private TouchGestureDetector gestureDetector;

	/**
	 * Off by default, so no rotation is recorded until setGestureEnabled or setEditEnabled turns
	 * it on.
	 */
	private boolean gestureEnabled = false;

	private boolean editEnabled = true;

	/**
	 * Accumulated rotation in degrees for the current gesture, cleared when the gesture settles.
	 */
	private float rotation = 0;

	long lastTouchTime = 0;

	/**
	 * -1 until the first onSizeChanged; onDraw's margin path draws nothing before then.
	 */
	private int viewWidth = -1;

	private int viewHeight = -1;

	/**
	 * Eight offsets added to the x,y of the four destination corners in onDraw: top-left,
	 * top-right, bottom-right, bottom-left.
	 */
	private float[] dstMargins;

	private boolean useDstMargins = false;

	/**
	 * The source quad that onDraw maps onto the view's corners.
	 */
	private RectF srcRect;

	private CustomPhotoView.ViewMode viewMode;

	public float getMaxZoom() {
		return maxZoom;
	}

	public ImageTouchView(final Context context) {
		super(context);
		// The listener exists before init, because dispatchTouchEvent may call it as soon as
		// events arrive.
		touchListener = new MaskTouchListener();

		init(context);

	}

	public ImageTouchView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		touchListener = new MaskTouchListener();
		init(context);
	}

	public ImageTouchView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		touchListener = new MaskTouchListener();
		init(context);
	}

	public void setGestureListener(final OnImageGestureListener gestureListener) {
		this.gestureListener = gestureListener;
	}

	@Override
	public void setImageBitmap(final Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		// Captured only here: the filtered drawables set later through setImageDrawable do not
		// replace it.
		baseDrawable = (BitmapDrawable) getDrawable();

	}

	private void init(final Context context) {
		gestureDetector = new TouchGestureDetector(context, new RotateGestureListener());
		// System touch slop in pixels, used for the drag and zoom thresholds.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		facePaint.setStyle(Paint.Style.STROKE);
		facePaint.setColor(Color.YELLOW);
		// The overlay paint starts as a 1 dp yellow outline; updateFaceRects changes its colour
		// and style.
		facePaint.setStrokeWidth(LegacyUtils.dipToPixels(1));
		
	}

	@Override
	public void setImageMatrix(final Matrix matrix) {
		// Face rectangles are mapped through the helper's own matrix, not the one passed in.
		// During an animation they follow the helper's placement.
		updateFaceRects();
		super.setImageMatrix(matrix);
	}
	
	private void updateFaceRects(){
		
		// Without a helper or bitmap size, the previous rectangles stay as they were.
		if (maskHelper != null && maskHelper.getBitmapSize() != null) {
			final Matrix matrix = maskHelper.buildMatrix(maskHelper.getMeta());
			// Cleared first, so that a helper with no faces leaves no old rectangles.
			faceRects = null;
			mainFaceRect = null;
			if (maskHelper.getFocusPoint() != null && maskHelper.hasFace()) {
				// Reset to an outline, because the focus-point branch may have switched the paint
				// to fill.
				facePaint.setStyle(Paint.Style.STROKE);

				if (maskHelper.getFaces() != null && maskHelper.getFaces().size() > 0) {
					faceRects = new ArrayList<RectF>();

					for (final WDFace face : maskHelper.getFaces()) {
						final int width = (int) maskHelper.getBitmapSize().getWidth();
						final int height = (int) maskHelper.getBitmapSize().getHeight();
						// Face coordinates are fractions of the bitmap; for example, x 0.25 on an
						// 800 px wide bitmap starts at 200 px.
						final RectF faceRect = new RectF((float) (face.x) * width, (float) (face.y) * height,
								(float) (face.x * width + face.width * width),
								(float) (face.y * height + face.height * height));
						matrix.mapRect(faceRect);
						faceRects.add(faceRect);
					}
					facePaint.setColor(Color.YELLOW);

				}
				if (maskHelper.getFace() != null) {
					mainFace = maskHelper.getFace();

					final int width = (int) maskHelper.getBitmapSize().getWidth();
					final int height = (int) maskHelper.getBitmapSize().getHeight();

					// Padded by 1 dp plus 1 px on each side and clamped to the bitmap bounds, then
					// mapped to view coordinates.
					mainFaceRect = new RectF(Math.max((float) (mainFace.x) * width - LegacyUtils.dipToPixels(1) - 1, 0),
							Math.max((float) (mainFace.y) * height - LegacyUtils.dipToPixels(1) - 1, 0),
							Math.min((float) (mainFace.x * width + mainFace.width * width + LegacyUtils.dipToPixels(1) + 1), width),
							Math.min((float) (mainFace.y * height + mainFace.height * height + LegacyUtils.dipToPixels(1) + 1), height));
					matrix.mapRect(mainFaceRect);

				}
			} else if (maskHelper.getFocusPoint() != null) {
				faceRects = new ArrayList<RectF>();
				final PointF point = maskHelper.getFocusPoint();
				final int width = (int) maskHelper.getBitmapSize().getWidth();
				final int height = (int) maskHelper.getBitmapSize().getHeight();

				// The focus point's special values (-1 and -2) choose a filled marker over the
				// top-left tenth of the bitmap: red for -2, yellow for -1,-1. Any other point
				// leaves the list empty.
				if (point.x != -1.0f && point.y != -1.0f) {
					if (point.x == -2 || point.y == -2) {
						facePaint.setColor(Color.RED);
						facePaint.setStyle(Paint.Style.FILL);
						final RectF faceRect = new RectF(0, 0, width * 0.1f, height * 0.1f);
						matrix.mapRect(faceRect);
						faceRects.add(faceRect);
					}
				} else {
					facePaint.setColor(Color.YELLOW);
					facePaint.setStyle(Paint.Style.FILL);
					final RectF faceRect = new RectF(0, 0, width * 0.1f, height * 0.1f);
					matrix.mapRect(faceRect);
					faceRects.add(faceRect);
				}

			}
		}

	}

	public void setSrcRect(final RectF srcRect) {
		this.srcRect = srcRect;
	}

	public void setDstMargins(final float[] dstMargins) {
		this.dstMargins = dstMargins;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
	}

	@Override
	protected void onDraw(final Canvas canvas) {

		// The margin path maps srcRect's corners onto the view's corners shifted by dstMargins. It
		// needs both set, with eight margin values.
		if (useDstMargins) {
			if (viewWidth != -1 && viewHeight != -1 && getDrawable() != null) {

				final float[] src = new float[] { srcRect.left, srcRect.top, srcRect.right, srcRect.top, srcRect.right,
						srcRect.bottom, srcRect.left, srcRect.bottom };

				final float[] dst = new float[] { 0, 0, viewWidth, 0, viewWidth, viewHeight, 0, viewHeight };

				for (int i = 0; i < dst.length; i++) {
					dst[i] += dstMargins[i];
				}

				final Matrix matrix = new Matrix();
				// Four point pairs give a full perspective mapping, so each corner can move on its
				// own.
				matrix.setPolyToPoly(src, 0, dst, 0, 4);

				if (canvas.getMatrix() == null) {
					canvas.setMatrix(matrix);
				} else {
					canvas.concat(matrix);
				}
				
				super.onDraw(canvas);
			}

		} else {
			super.onDraw(canvas);

		}
		if (AppPreferences.instance().getBoolean("ShowFaceRectOption", false)) {
			if (faceRects != null && faceRects.size() > 0) {
				// Outlines are always drawn yellow; a filled marker keeps the colour
				// updateFaceRects chose.
				if (facePaint.getStyle() != Paint.Style.FILL) {
					facePaint.setColor(Color.YELLOW);
				}
				for (final RectF faceRect : faceRects) {

					canvas.drawRect(faceRect, facePaint);
				}
			}
			if (mainFaceRect != null) {
				if (mainFaceRect.width() > 0 && mainFaceRect.height() > 0) {
					// The main face is drawn red after the others, so it stays visible over an
					// overlapping outline.
					facePaint.setColor(Color.RED);
					canvas.drawRect(mainFaceRect, facePaint);
				}
			}
			
		}
		

	}

	protected OnImageChangeListener imageChangeListener = null;

	public void setImageChangeListener(final OnImageChangeListener imageChangeListener) {
		this.imageChangeListener = imageChangeListener;
	}

	protected OnImageClickListener imageClickListener = null;

	private int touchSlop;

	private Paint facePaint;

	private List<RectF> faceRects = null;

	private WDFace mainFace = null;

	private RectF mainFaceRect = null;

	public void setImageOnClickListener(final OnImageClickListener imageClickListener) {
		this.imageClickListener = imageClickListener;
	}

	public void setInitialMaskHelper(final PhotoEditHelper maskHelper) {
		clearFaces();
		this.maskHelper = maskHelper;
		final PhotoEditHelper.ImageMeta meta = maskHelper.getMeta();
		// The matrix is set before the filter so the drawable swap below happens with the new
		// placement.
		setImageMatrix(this.maskHelper.buildMatrix(meta));

		// apply gray and sepia filters

		if (meta.filterEffect != currentFilter) {
			// The base drawable is restored only when the filter changes, so that a filter is
			// applied to the original bitmap.
			setImageDrawable(baseDrawable);
			// The filter is built from the drawable just restored, that is, from the unfiltered
			// bitmap.
			if (meta.filterEffect == PhotoEditHelper.ImageMeta.filterGray) {
				setImageDrawable(PhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable) getDrawable()));
			} else if (meta.filterEffect == PhotoEditHelper.ImageMeta.filterSepia) {
				setImageDrawable(PhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable) getDrawable()));
			}
			currentFilter = meta.filterEffect;
		}
	}

	/**
	 * Only clears the overlay data; the next setImageMatrix rebuilds it.
	 */
	public void clearFaces() {
		mainFace = null;
		mainFaceRect = null;
		faceRects = null;
	}

	/**
	 * Same as setInitialMaskHelper, but restores and reapplies the filter even when it has not
	 * changed.
	 */
	public void setInitialMaskHelper_AlwaysApplyFilter(final PhotoEditHelper maskHelper) {
		clearFaces();
		this.maskHelper = maskHelper;
		final PhotoEditHelper.ImageMeta meta = maskHelper.getMeta();
		setImageDrawable(baseDrawable);
		setImageMatrix(this.maskHelper.buildMatrix(meta));

		// apply gray and sepia filters

		if (meta.filterEffect == PhotoEditHelper.ImageMeta.filterGray) {
			setImageDrawable(PhotoEditHelper.grayBitmap(getResources(), (BitmapDrawable) getDrawable()));
		} else if (meta.filterEffect == PhotoEditHelper.ImageMeta.filterSepia) {
			setImageDrawable(PhotoEditHelper.sepiaBitmap(getResources(), (BitmapDrawable) getDrawable()));
		}
		currentFilter = meta.filterEffect;

	}

	public PhotoEditHelper getMaskHelper() {
		return maskHelper;
	}

	/**
	 * The filter currently shown, compared with the meta's filter to decide whether to rebuild the
	 * drawable.
	 */
	int currentFilter = PhotoEditHelper.ImageMeta.filterNone;

	/**
	 * Turns the helper a quarter, aligns it, and animates there. The angle is derived from the two
	 * matrices.
	 */
	public void rotateClockwise() {
		if (maskHelper == null) return;
		maskHelper.rotateClockwise();
		maskHelper.alignToCorner();
		animateToRotatedMatrix(maskHelper.buildMatrix(maskHelper.getMeta()), true);
	}

	/**
	 * Two-state toggle: none becomes gray, and any other filter, sepia included, becomes none
	 * through colorBitmap.
	 */
	public void toggleGrayscale() {
		if (maskHelper == null) return;
		PhotoEditHelper.ImageMeta meta = maskHelper.getMeta();
		setImageDrawable(baseDrawable);
		setImageMatrix(this.maskHelper.buildMatrix(meta));
		BitmapDrawable drawable = (BitmapDrawable) this.getDrawable();

		// apply gray and sepia filters
		if (currentFilter == PhotoEditHelper.ImageMeta.filterNone) {
			currentFilter = PhotoEditHelper.ImageMeta.filterGray;

			drawable = PhotoEditHelper.grayBitmap(getResources(), drawable);
		} else {
			currentFilter = PhotoEditHelper.ImageMeta.filterNone;
			drawable = PhotoEditHelper.colorBitmap(getResources(), drawable);
		}

		// Stores the choice in the helper's meta, so a later setInitialMaskHelper applies the same
		// filter.
		maskHelper.setFilterEffect(currentFilter);

		setImageDrawable(drawable);

	}

	public void flipHorizontal() {
		if (maskHelper == null) return;
		final PhotoEditHelper.ImageMeta meta = maskHelper.getMeta();
		// meta.rotate is in radians. Near a quarter or three-quarter turn (within 0.5 rad), the
		// screen's horizontal is the image's vertical, so the helper flips the other axis. For
		// example, rotate 1.57 takes the vertical flip.
		if (Math.abs(meta.rotate - (Math.PI / 2)) < 0.5 || Math.abs(meta.rotate - (3 * Math.PI / 2)) < 0.5) {
			applyVerticalFlip();
		} else {
			applyHorizontalFlip();
		}
		// Created lazily and shared with flipVertical. Its end listener sets the helper's final
		// matrix, so the last frame matches the helper.
		if (flipAnimation == null) {
			flipAnimation = new FlipAnimation();
			flipAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(final Animation animation) {
					setImageMatrix(maskHelper.buildMatrix(maskHelper.getMeta()));
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {

				}

				@Override
				public void onAnimationStart(final Animation animation) {

				}
			});
			flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			flipAnimation.setDuration(500);
		}

		// Built after the helper flip, so the halfway swap shows the flipped placement.
		flipAnimation.setTargetMatrix(maskHelper.buildMatrix(maskHelper.getMeta()));
		// A horizontal mirror shows as a turn around the Y axis.
		flipAnimation.setFlipAxes(false, true, false);

		startAnimation(flipAnimation);

	}

	public void flipVertical() {
		if (maskHelper == null) return;
		final PhotoEditHelper.ImageMeta meta = maskHelper.getMeta();
		if (Math.abs(meta.rotate - (Math.PI / 2)) < 0.5 || Math.abs(meta.rotate - (3 * Math.PI / 2)) < 0.5) {
			applyHorizontalFlip();
		} else {
			applyVerticalFlip();
		}

		if (flipAnimation == null) {
			flipAnimation = new FlipAnimation();
			flipAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(final Animation animation) {
					setImageMatrix(maskHelper.buildMatrix(maskHelper.getMeta()));
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {

				}

				@Override
				public void onAnimationStart(final Animation animation) {

				}
			});
			flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			flipAnimation.setDuration(500);
		}

		flipAnimation.setTargetMatrix(maskHelper.buildMatrix(maskHelper.getMeta()));
		// A vertical mirror shows as a turn around the X axis.
		flipAnimation.setFlipAxes(true, false, false);

		startAnimation(flipAnimation);
	}

	private void applyVerticalFlip() {
		maskHelper.flipVertical();
		// Aligning after the flip keeps the mirrored image placed against its frame.
		maskHelper.alignToCorner();
	}

	private void applyHorizontalFlip() {
		maskHelper.flipHorizontal();
		maskHelper.alignToCorner();
	}

	public void setGestureEnabled(final boolean gestureEnabled) {
		this.gestureEnabled = gestureEnabled;
	}

	public void attachTouchListener() {
		// Registers the same listener that dispatchTouchEvent calls for multi-touch, so
		// single-finger drags and taps reach it too.
		setOnTouchListener(touchListener);
	}

	/**
	 * When true, the parent may take this view's touch sequences.
	 */
	private boolean parentForceIntercept = false;

	public void setParentForceInterceptTouchEvent(final boolean forceIntercept) {
		parentForceIntercept = forceIntercept;
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		if (getParent() != null && !parentForceIntercept) {
			// Prevent the parent from capturing the touch events
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Multi-touch events go straight to the touch listener, even if attachTouchListener was
		// never called, unless setEditEnabled(false) turned editing off.
		if (editEnabled && event.getPointerCount() > 1) {
			return touchListener.onTouch(this, event);
		}
		// Single-pointer events take the normal path, reaching touchListener only if it is
		// registered as the OnTouchListener.
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Screen coordinates of the current and down positions, compared in hasMovedBeyondSlop.
	 */
	private int currentX, currentY, downX, downY;

	/**
	 * Finds the change from the current matrix to the target as end times inverse(start). Scale
	 * comes from how far it stretches a unit vector, and translation from where it moves the view
	 * centre. The turn is taken from instantRotate (-1 counts as 0) rather than from the matrices.
	 * It runs for 300 ms in posted frames.
	 */
	private void animateToMatrix(final Matrix imageMatrix, final boolean rotateClockwise,
			final Animation.AnimationListener animationListener, final int instantRotate) {

		final Matrix startMatrix = new Matrix(getImageMatrix());
		final int width = getWidth();
		final int height = getHeight();
		final PointF center = new PointF(width / 2f, height / 2f);
		final Matrix inverse = new Matrix();
		final Matrix endMatrix = new Matrix(imageMatrix);
		startMatrix.invert(inverse);

		endMatrix.preConcat(inverse);

		// Two points one unit apart. The length of their mapped difference is the relative scale,
		// for example 2 when the target is twice as large.
		final float src[] = new float[] { 0, 0, 1, 0, 0, 1 };
		final float dst[] = new float[6];

		endMatrix.mapPoints(dst, src);

		final float relativeScale = (float) (Math
				.sqrt(((dst[2] - dst[0]) * (dst[2] - dst[0]) + (dst[3] - dst[1]) * (dst[3] - dst[1])))
				/ Math.sqrt(((src[2] - src[0]) * (src[2] - src[0]) + (src[3] - src[1]) * (src[3] - src[1]))));

		final float relativeRotationStill = instantRotate == -1 ? 0 : instantRotate;

		final float src2[] = new float[] { center.x, center.y };
		final float dst2[] = new float[2];

		endMatrix.mapPoints(dst2, src2);

		final float dx = dst2[0] - center.x;
		final float dy = dst2[1] - center.y;

		final Interpolator interpolator = new AccelerateDecelerateInterpolator();

		final long startTime = System.currentTimeMillis();

		animating = true;

		post(new Runnable() {

			@Override
			public void run() {
				float t = (float) (System.currentTimeMillis() - startTime) / 300f;
				if (t > 1f) t = 1f;
				final float it = interpolator.getInterpolation(t);
				final float transDx = dx * it;
				final float transDy = dy * it;

				final Matrix resultMatrix = new Matrix();

				resultMatrix.postTranslate(transDx, transDy);
				// Scale grows linearly in the interpolated time; for example, a relative scale of
				// 2 at 0.5 gives 1.5. It is applied around the moving centre.
				resultMatrix.postScale((relativeScale - 1) * it + 1, (relativeScale - 1) * it + 1, center.x + transDx,
						center.y + transDy);
				if (relativeRotationStill != 0) {
					resultMatrix.postRotate(relativeRotationStill * it, center.x + transDx, center.y + transDy);
				}
				// The step is applied on top of the starting matrix, so frame 0 is the shown
				// matrix.
				resultMatrix.preConcat(startMatrix);
				if (t < 1f) {
					setImageMatrix(resultMatrix);
					post(this);
				} else {
					// The last frame sets the exact target, so small rounding in the built frames
					// does not stay on screen.
					setImageMatrix(imageMatrix);
					invalidate();
					animating = false;
				}
				final float[] dd = new float[2];
				resultMatrix.mapPoints(dd);
				ScreenLog.debug("adjust-top", dd[0] + "," + dd[1]);

				// The listener fires once, after the final frame, with a null animation.
				if (!animating && animationListener != null) {
					animationListener.onAnimationEnd(null);
				}
			}
		});
	}

	/**
	 * Like animateToMatrix, but over 500 ms and with the turn taken from the matrices. For a
	 * quarter turn the unit x vector maps to (0, s), so cos is 0 and the angle is 90.
	 * rotateClockwise only sets the sign, because acos gives 0..180.
	 */
	protected void animateToRotatedMatrix(final Matrix imageMatrix, final boolean rotateClockwise) {

		final Matrix startMatrix = new Matrix(getImageMatrix());
		final int width = getWidth();
		final int height = getHeight();
		final PointF center = new PointF(width / 2f, height / 2f);
		final Matrix inverse = new Matrix();
		final Matrix endMatrix = new Matrix(imageMatrix);
		startMatrix.invert(inverse);

		endMatrix.preConcat(inverse);

		final float src[] = new float[] { 0, 0, 1, 0, 0, 1 };
		final float dst[] = new float[6];

		endMatrix.mapPoints(dst, src);

		final float relativeScale = (float) (Math
				.sqrt(((dst[2] - dst[0]) * (dst[2] - dst[0]) + (dst[3] - dst[1]) * (dst[3] - dst[1])))
				/ Math.sqrt(((src[2] - src[0]) * (src[2] - src[0]) + (src[3] - src[1]) * (src[3] - src[1]))));
		double cosTheta = (dst[2] - dst[0])
				/ Math.sqrt((dst[2] - dst[0]) * (dst[2] - dst[0]) + (dst[3] - dst[1]) * (dst[3] - dst[1]));
		// Also catches NaN, which a zero-length mapped vector gives, so acos gets 1 and the angle
		// is 0.
		if (!(cosTheta < 1)) cosTheta = 1;
		final float relativeAngle = rotateClockwise ? (float) (Math.acos(cosTheta) / Math.PI * 180)
				: -(float) (Math.acos(cosTheta) / Math.PI * 180);

		final float src2[] = new float[] { center.x, center.y };
		final float dst2[] = new float[2];

		endMatrix.mapPoints(dst2, src2);

		final float dx = dst2[0] - center.x;
		final float dy = dst2[1] - center.y;

		final Interpolator interpolator = new AccelerateDecelerateInterpolator();

		final long startTime = System.currentTimeMillis();

		animating = true;

		post(new Runnable() {

			@Override
			public void run() {
				float t = (float) (System.currentTimeMillis() - startTime) / 500f;
				if (t > 1f) t = 1f;
				final float it = interpolator.getInterpolation(t);
				final float transDx = dx * it;
				final float transDy = dy * it;

				final Matrix resultMatrix = new Matrix();

				resultMatrix.postTranslate(transDx, transDy);
				resultMatrix.postScale((relativeScale - 1) * it + 1, (relativeScale - 1) * it + 1, center.x + transDx,
						center.y + transDy);
				resultMatrix.postRotate(relativeAngle * it, center.x + transDx, center.y + transDy);
				resultMatrix.preConcat(startMatrix);
				if (t < 1f) {
					setImageMatrix(resultMatrix);
					post(this);
				} else {
					setImageMatrix(imageMatrix);
					animating = false;
				}
				final float[] dd = new float[2];
				resultMatrix.mapPoints(dd);
				ScreenLog.debug("adjust-top", dd[0] + "," + dd[1]);
				ScreenLog.debug("adjust", (transDx) + "," + (transDy));
			}
		});
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Any exception from the superclass's handling is swallowed, and the event reported as not
		// handled.
		try {
			return super.onTouchEvent(event);
		} catch (final Exception e) {
			return false;
		}
	}

	private void clampZoom() {
		final PhotoEditHelper.ImageMeta defaultMeta = maskHelper.computeDefaultMeta();
		final PhotoEditHelper.ImageMeta meta = maskHelper.getMeta();
		// Zoom relative to the helper's default fit; this ratio is what maxZoom caps.
		final float relativeScale = meta.zoom / defaultMeta.zoom;
		final float midX = getWidth() / 2;
		final float midY = getHeight() / 2;
		// For example, default 0.5 and zoom 2 gives a ratio of 4, at least 3, so it passes the
		// factor 1.5 / 2 = 0.75 that takes zoom 2 to the cap 1.5, then aligns again.
		if (relativeScale >= maxZoom) {
			maskHelper.scaleAroundPoint(new PointF(midX, midY), (maxZoom * defaultMeta.zoom) / meta.zoom);
			maskHelper.alignToCorner();
		}
	}

	public void setMaxZoom(final float maxZoom) {
		// Writes the static field, so every ImageTouchView gets the new cap.
		ImageTouchView.maxZoom = maxZoom;
	}

	private boolean hasMovedBeyondSlop() {
		// Either axis alone past the slop counts; with a slop of 16, a 17 px sideways move is
		// enough.
		return Math.abs(downX - currentX) > touchSlop || Math.abs(downY - currentY) > touchSlop;
	}

	public void setCustomPhotoViewMode(final CustomPhotoView.ViewMode viewMode) {
		this.viewMode = viewMode;
		switch (viewMode) {
		case FRAME_MODE:
		case EASEL_MODE:
			// Frame and easel modes show whatever is behind the view; only normal mode fills with
			// the configured colour.
			setBackgroundColor(Color.TRANSPARENT);
			break;
		case NORMAL_MODE:
			setBackgroundColor(Color.parseColor(DeveloperPreferences.getSpaceColor()));
			break;
		default:
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public void clearMaskHelper() {
		// Afterwards onTouch passes events on, and the rotate, flip and filter methods do nothing.
		maskHelper = null;
	}

	// ---- Used by the product canvas (com.zalrolix.views.pcuview), which drives the view's gestures ----

	/** Turns drag, zoom and rotation of the photo on or off. */
	public void setEditEnabled(final boolean enabled) {
		// Also controls the multi-touch route in dispatchTouchEvent and the rotation detector.
		// Disabling removes every path into touchListener.
		setOnTouchListener(enabled ? touchListener : null);
		setGestureEnabled(enabled);
		editEnabled = enabled;
	}

	public void enablePhotoEdit(final boolean enabled) {
		setEditEnabled(enabled);
	}

	/** Forgets a gesture in progress, so the next touch starts a new one. */
	public void resetTouchState() {
		// Reports the end of a gesture through setMode. Zeroing rotation keeps an unfinished turn
		// from being snapped later.
		touchListener.setMode(MaskTouchListener.MODE_NONE);
		touchListener.resetGesture();
		rotation = 0;
	}

	/** Whether a drag, zoom or rotation is in progress. */
	public boolean isTransforming() {
		// Reads the listener's mode directly, so it is true only while a drag, zoom or rotation
		// mode is set.
		return touchListener.mode != MaskTouchListener.MODE_NONE;
	}

	/** A long press takes the slot over for a swap: any gesture in progress stops. */
	public void startLongPress() {
		resetTouchState();
		// Vibrates as the system's standard long-press feedback.
		performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
	}

	/** Shows no photo: drops the bitmap and its placement. */
	public void clearImage() {
		setImageDrawable(null);
		// Clearing baseDrawable too means a later filter change restores no image.
		baseDrawable = null;
		clearMaskHelper();
	}
}
