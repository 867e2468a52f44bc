/*
 * Shows whether a thumbnail image is selected, in one of two ways chosen by
 * FPLibManager.isEnabled(). When it is enabled, onDraw paints a tinted fill and a solid border
 * over the image. Otherwise the view shrinks inside its RelativeLayout cell: it animates equal
 * margins up to 10 dp (converted with DeviceUtils.dipToPixels), cuts width and height by twice
 * that, and grows back when deselected. setSelection applies a change and starts any animation
 * itself, while getBorderImageViewAnimator builds the same animation and returns it unstarted.
 * Both lock on the view, end any running animator first, and share mStatus, color, borderwidth,
 * mMargin and animator with onDraw and the animation callbacks; nothing happens until
 * setCanSelected(true).
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.tools.ExceptionUtils;

/**
 * This class extends ImageView to support a selection border and an animated selection state.
 */

public class BorderImageView extends AppCompatImageView {

    /**
     * Selection states held in mStatus. Only PAGE_SELECTED gets a border painted by onDraw.
     * PAGE_SELECTED and OTHER_PAGE_SELECTED both trigger the shrink layout. NO_CHANGES passes
     * through every branch of setSelection and is simply stored as the status.
     */
    public enum BORDER_IMAGE_STATUS {
        NONE_SELECTED,
        OTHER_PAGE_SELECTED,
        PAGE_SELECTED,
        NO_CHANGES
    }

    private static final String TAG = BorderImageView.class.getSimpleName();

    /**
     * Resolved once, when the class is first loaded, and shared by every instance.
     */
    private static final int SELECT_COLOR = ExceptionUtils.getColor(AppResources.Colors.SELECTED_BORDER);
    private static int SELECT_BORDER_WIDTH = -1;
    static {
        // Converts 3 dp to pixels with rounding. For example, a density of 2.0 gives (int) 6.5 =
        // 6, and 2.625 gives (int) 8.375 = 8. This runs at class load, so FPLibManager must
        // already hold a context before the first BorderImageView is created.
        SELECT_BORDER_WIDTH = (int) (FPLibManager.getInstance().getContext().getResources().getDisplayMetrics().density * 3 + 0.5);
    }

    /**
     * Border colour and stroke width read by onDraw. They are set to SELECT_COLOR and
     * SELECT_BORDER_WIDTH on selection and back to 0 on deselection or reset.
     */
    private int color = 0;
    private int borderwidth = 0;
    /**
     * Gate checked first by both selection methods; while false they leave every field and the
     * layout untouched.
     */
    private boolean canSelected = false;
    /**
     * Inset in dp that the layout currently applies or is animating towards. It is 10 after a
     * shrink starts and 0 after a grow finishes. The deselect path reads it to work out the shrunk
     * size it starts from, and end callbacks read it at the time they fire.
     */
    private int mMargin = 0;

    /**
     * Target status, written as soon as a change is accepted, before any animation finishes.
     */
    private BORDER_IMAGE_STATUS mStatus = BORDER_IMAGE_STATUS.NONE_SELECTED;
    /**
     * Latest animator built by either selection method. It is kept so the next call can end it
     * before starting another transition.
     */
    ValueAnimator animator;

    /**
     * Reused on every draw instead of being allocated per frame; paint is reset after each use.
     */
    private Rect rec = new Rect();
    private Paint paint = new Paint();

    public BorderImageView(Context context) {
        super(context);
    }

    public BorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * update image canSelected
     * @param canSected set this variable true, this border image view can use as selected item
     */
    public void setCanSelected(boolean canSected) {
        // Must be set to true before setSelection or getBorderImageViewAnimator will change
        // anything.
        this.canSelected = canSected;
    }

    /**
     * check the image can selected
     * @return is the image can selected
     */
    public boolean canSelected() {
        return this.canSelected;
    }

    /**
     * reset all setting for this image to normal currently
     */
    public void reset() {
        // Clears the drawing values, the selectable flag and the status only. Layout parameters,
        // mMargin and any animator keep their current values, and no redraw is requested here.
        color = 0;
        borderwidth = 0;
        canSelected = false;
        mStatus = BORDER_IMAGE_STATUS.NONE_SELECTED;
    }

    /**
     * Update the image selected or unselected status
     * 
     * @param initStatus set the selected or unselected status
     * @param isAnimation is even need animation
     */
    public void setSelection(BORDER_IMAGE_STATUS initStatus,  final boolean isAnimation, final int nStartWidthSelect) {
        // Serialises this method with getBorderImageViewAnimator on the view instance. The update
        // callbacks of a started animation run later, outside this lock.
        synchronized (this) {
            ScreenLog.debug(TAG, "initStatus:" + initStatus + " is animation:" + String.valueOf(isAnimation));

            if(!canSelected) {
                return;
            }

            //stop the animator, wait finished...
            while (animator != null && animator.isRunning()) {
                animator.end();
                ScreenLog.debug(TAG, "animator not finished");
            }

            if (initStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED
                    || initStatus == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                // The cast needs the parent to be a RelativeLayout; any other parent's params
                // would throw ClassCastException here.
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                // A zero start size means there is nothing to shrink from: only the status is
                // recorded, with no layout change and no invalidate.
                if (nStartWidthSelect == 0 || nStartWidthSelect == 0) {
                    mStatus = initStatus;
                    return;
                }

                // In border mode, selection is shown purely by drawing, so no layout parameters
                // are touched.
                if (FPLibManager.getInstance().isEnabled()) {
                    color = SELECT_COLOR;
                    borderwidth = SELECT_BORDER_WIDTH;
                    mStatus = initStatus;
                    invalidate();
                    return;
                }

                // Target inset in dp for the shrunk state. The end callbacks and a later deselect
                // rely on it.
                mMargin = 10;
                if (isAnimation) {
                    // Height is taken equal to the given width, so the cell is treated as square.
                    final int nStartHeightSelect = nStartWidthSelect;
                    color = SELECT_COLOR;
                    borderwidth = SELECT_BORDER_WIDTH;
                    // Runs the inset from 0 to 10 over 300 ms, easing in and out.
                    animator = ValueAnimator.ofInt(0, mMargin).setDuration(300);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int currentValue = (Integer) animation.getAnimatedValue();
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                            // Each frame applies the same margin on all four sides and removes
                            // twice that from width and height, so the outer footprint stays
                            // nStartWidthSelect. For example, if dipToPixels turns 5 into 10 px
                            // and the start is 300 px, the width becomes 280 with 10 px each side,
                            // totalling 300.
                            params.setMargins(DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue));
                            params.width = nStartWidthSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue) * 2;
                            params.height = nStartHeightSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue) * 2;
                            setLayoutParams(params);
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Snaps to the full inset from mMargin as read when the callback
                            // fires. This also covers the end() call made by the stop loop of a
                            // later selection call.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                            params.setMargins(DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin));
                            params.width = nStartWidthSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                            params.height = nStartHeightSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                            setLayoutParams(params);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // A cancelled shrink lands on the same final layout as a finished one,
                            // so the view never stays part way.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                            params.setMargins(DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin));
                            params.width = nStartWidthSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                            params.height = nStartHeightSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                            setLayoutParams(params);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    // Unlike getBorderImageViewAnimator, this method starts the animation itself.
                    animator.start();
                } else {
                    // Without animation the view jumps straight to the fully inset layout using
                    // mMargin = 10.
                    params.setMargins(DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin),
                            DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin),
                            DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin),
                            DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin));
                    params.width = nStartWidthSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                    params.height = nStartWidthSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                    setLayoutParams(params);
                }
            } else if (initStatus == BORDER_IMAGE_STATUS.NONE_SELECTED) {
                // Border values are cleared in both modes before the mode is checked.
                color = 0;
                borderwidth = 0;
                if (FPLibManager.getInstance().isEnabled()) {
                    mStatus = initStatus;
                    invalidate();
                    return;
                } else {
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                    // Recovers the current shrunk size from mMargin. If mMargin is 10 and
                    // dipToPixels(10) is 20 px, a 300 px start gives 260. If mMargin is already 0,
                    // the start size itself is used.
                    int fromWidth = nStartWidthSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                    int fromHeight = nStartWidthSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                    if (isAnimation) {
                        // The grow animation always runs over a fixed 10 dp, independent of
                        // mMargin, for 300 ms.
                        animator = ValueAnimator.ofInt(0, 10).setDuration(300);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        final int finalFromWidth = fromWidth;
                        final int finalFromHeight = fromHeight;
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int currentValue = (Integer) animation.getAnimatedValue();
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                                // Width grows by twice the current value while margins fall from
                                // dip(10) to 0. Tracing 260 px from 20 px margins: at 5 dp (10 px)
                                // the width is 280 with 10 px margins, and at 10 dp it is 300 with
                                // 0 px margins.
                                params.width = finalFromWidth + DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue) * 2;
                                params.height = finalFromHeight + DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue) * 2;
                                params.setMargins(DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 10) - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue),
                                        DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 10) - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue),
                                        DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 10) - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue),
                                        DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 10) - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue));
                                setLayoutParams(params);
                            }
                        });
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                                // Restores the full size from mMargin and then sets mMargin to 0,
                                // marking the view as no longer inset. Cancel does the same, so
                                // the layout always ends unshrunk.
                                params.width = finalFromWidth + DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                                params.height = finalFromHeight + DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                                params.setMargins(0, 0, 0, 0);
                                setLayoutParams(params);
                                mMargin = 0;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                                params.width = finalFromWidth + DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                                params.height = finalFromHeight + DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                                params.setMargins(0, 0, 0, 0);
                                setLayoutParams(params);
                                mMargin = 0;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        animator.start();
                    } else {
                        // Without animation the full size and zero margins are restored at once,
                        // and the inset is recorded as 0.
                        params.width = fromWidth + DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                        params.height = fromHeight + DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                        params.setMargins(0, 0, 0, 0);
                        setLayoutParams(params);
                        mMargin = 0;
                    }
                }
            }
            // Reached by both animated paths, both immediate paths and NO_CHANGES. The redraw lets
            // onDraw pick up the new status and border values.
            mStatus = initStatus;
            invalidate();
        }
    }

    /**
     * Builds, but does not start, the animator for a change to initStatus and returns it for the
     * caller to run, for example alongside other animators. It returns null when the view isn't
     * selectable, the status is unchanged, or the start size is zero.
     */
    public Animator getBorderImageViewAnimator(final BORDER_IMAGE_STATUS initStatus, final int nStartWidthSelect) {
        synchronized (this) {
            if(!canSelected) {
                return null;
            }

            // Asking for the current status again returns null and changes nothing.
            if(mStatus == initStatus) {
                return null;
            }

            //stop the animator, wait finished...
            while (animator != null && animator.isRunning()) {
                animator.end();
                ScreenLog.debug(TAG, "animator not finished");
            }

            // Border mode builds no animator; only the drawing values are updated for selected
            // targets.
            if (FPLibManager.getInstance().isEnabled()) {
                if (initStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED
                        || initStatus == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                    color = SELECT_COLOR;
                    borderwidth = SELECT_BORDER_WIDTH;
                }
            } else {
                // Only NONE to PAGE or OTHER, and PAGE or OTHER to NONE, build a new animator. Any
                // other change just updates the status below.
                if ((initStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED && mStatus == BORDER_IMAGE_STATUS.NONE_SELECTED)
                        || (initStatus == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED && mStatus == BORDER_IMAGE_STATUS.NONE_SELECTED)) {

                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                    // A zero start size records the status and returns null, without invalidating.
                    if (nStartWidthSelect == 0 || nStartWidthSelect == 0) {
                        mStatus = initStatus;
                        return null;
                    }
                    final int nStartHeightSelect = nStartWidthSelect;
                    // Same shrink set-up as setSelection: a 10 dp inset reached over 300 ms. The
                    // caller decides when it runs.
                    mMargin = 10;
                    color = SELECT_COLOR;
                    borderwidth = SELECT_BORDER_WIDTH;
                    animator = ValueAnimator.ofInt(0, mMargin).setDuration(300);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int currentValue = (Integer) animation.getAnimatedValue();
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                            // Frame update identical to the shrink in setSelection: equal margins
                            // on all four sides, with width and height reduced by twice the
                            // margin.
                            params.setMargins(DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue));
                            params.width = nStartWidthSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue) * 2;
                            params.height = nStartHeightSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue) * 2;
                            setLayoutParams(params);
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // End and cancel both settle on the full inset taken from mMargin when
                            // the callback fires.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                            params.setMargins(DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin));
                            params.width = nStartWidthSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                            params.height = nStartHeightSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                            setLayoutParams(params);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                            params.setMargins(DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin));
                            params.width = nStartWidthSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                            params.height = nStartHeightSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                            setLayoutParams(params);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                } else if (initStatus == BORDER_IMAGE_STATUS.NONE_SELECTED
                        && (mStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED
                        || mStatus == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED)) {
                    // Deselection from either selected state clears the border and prepares the
                    // grow animation.
                    color = 0;
                    borderwidth = 0;
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                    // The start size comes from mMargin as it is now, after the stop loop has
                    // already applied any pending end callback.
                    final int fromWidth = nStartWidthSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                    final int fromHeight = nStartWidthSelect - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                    animator = ValueAnimator.ofInt(0, 10).setDuration(300);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int currentValue = (Integer) animation.getAnimatedValue();
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                            // Grows back by twice the current value while margins shrink from
                            // dip(10) towards 0, as in setSelection.
                            params.width = fromWidth + DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue) * 2;
                            params.height = fromHeight + DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue) * 2;
                            params.setMargins(DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 10) - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 10) - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 10) - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue),
                                    DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 10) - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), currentValue));
                            setLayoutParams(params);
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                            // Restores the full size and resets mMargin to 0 when the animation
                            // ends or is cancelled.
                            params.width = fromWidth + DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                            params.height = fromHeight + DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                            params.setMargins(0, 0, 0, 0);
                            setLayoutParams(params);
                            mMargin = 0;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                            params.width = fromWidth + DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                            params.height = fromHeight + DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), mMargin) * 2;
                            params.setMargins(0, 0, 0, 0);
                            setLayoutParams(params);
                            mMargin = 0;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
            }

            // The status changes before the caller runs the returned animator, so
            // getSelectedStatus already reports the target.
            mStatus = initStatus;
            invalidate();
        }
        // When no new animator was built (border mode, or a transition between the two selected
        // states or to NO_CHANGES), this returns whatever an earlier call left in the field, or
        // null.
        return animator;
    }

    /**
     * Returns the target status set by the last accepted call, even if its animation is still
     * running.
     */
    public BORDER_IMAGE_STATUS getSelectedStatus() {
        return mStatus;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only PAGE_SELECTED in border mode is painted. OTHER_PAGE_SELECTED sets the colour but
        // draws nothing here.
        if(FPLibManager.getInstance().isEnabled() && mStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED) {
            // Bounds come from the canvas clip, which covers the visible area of the view.
            canvas.getClipBounds(rec);
            RectF borderRect = new RectF();
            // Insetting by half the stroke width keeps the centred stroke fully inside the bounds.
            // With a 6 px border the edge sits 3 px in, so the stroke covers pixels 0 to 6.
            borderRect.bottom = rec.bottom - borderwidth / 2.0f;
            borderRect.right = rec.right - borderwidth / 2.0f;
            borderRect.top = rec.top + borderwidth / 2.0f;
            borderRect.left = rec.left + borderwidth / 2.0f;
            paint.setColor(color);
            // A faint fill is drawn first (alpha 30 of 255) so the stroke is painted over it.
            paint.setAlpha(30);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(borderRect, paint);
            paint.setAlpha(255);
            // setColor replaces the alpha with the colour's own, so the stroke uses the colour as
            // given.
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderwidth);
            canvas.drawRect(borderRect, paint);
            // Clears style and stroke width so the next frame starts from defaults, then
            // re-enables anti-aliasing.
            paint.reset();
            paint.setAntiAlias(true);
        }
    }
}
