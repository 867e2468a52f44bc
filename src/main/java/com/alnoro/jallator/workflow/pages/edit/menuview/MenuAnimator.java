/*
 * Slides a menu view up from below the activity's bottom edge and back down. It places the view
 * with FrameLayout margins and bottom-left gravity and, when animated, runs a 300 ms
 * TranslateAnimation between a start frame and a target frame. showMenu and hideMenu build those
 * frames from the menu height and pass them to placeMenu and removeMenu. The weak menu reference
 * is the shared state: placeMenu sets it, removeMenu clears it and isShowing reads it, so hideMenu
 * does nothing until a show has run. Each transition notifies the static listener first and then
 * the per-call callback.
 */
package com.alnoro.jallator.workflow.pages.edit.menuview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class MenuAnimator {
    /**
     * A non-null reference means a menu counts as shown. hideMenu and removeMenu treat a collected
     * referent like null and drop it.
     */
    private WeakReference<WDMenuViewBase> menuRef = null;

    public interface MenuAnimatorHandle {

    }

    private static MenuAnimatorHandle handle;

    /**
     * offsetY is minus the menu height for a show and plus it for a hide. duration is 0 for a move
     * without animation, and such a move only gets onMenuTransitionStart.
     */
    public interface MenuAnimationListener {
        void onMenuTransitionStart(WDMenuViewBase menuView, int offsetY, int duration);

        void onMenuTransitionEnd(WDMenuViewBase menuView, int offsetY, int duration);

    }

    /**
     * Static, so every MenuAnimator shares this one listener.
     */
    private static MenuAnimationListener listener = null;

    /**
     * Length in milliseconds of both the slide-in and the slide-out.
     */
    private int animDuration = 300;

    /**
     * Rect fields are used as layout margins, not coordinates. With bottom gravity, a bottom of
     * -200 puts a 200px-tall menu just below the visible area.
     */
    private void placeMenu(final Activity activity,
                           final WDMenuViewBase menuView,
                           boolean animated,
                           final Rect fromFrame,
                           final Rect toFrame, MenuAnimationListener callback) {
        final int menuHeight = menuView.getMenuTotalHeightInPixels();

        final int menuReservedSizeInPx = menuHeight;
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, menuReservedSizeInPx);

        // Get screen width
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int screenWidth = displaymetrics.widthPixels;

        // Record our margins
        if (animated) {
            // An animated show starts at fromFrame, so the first drawn frame is off-screen.
            // Otherwise the view lands directly on toFrame.
            layoutParams.topMargin = fromFrame.top;
            layoutParams.leftMargin = fromFrame.left;
            layoutParams.rightMargin = fromFrame.right;
            layoutParams.bottomMargin = fromFrame.bottom;
        } else {
            layoutParams.topMargin = toFrame.top;
            layoutParams.leftMargin = toFrame.left;
            layoutParams.rightMargin = toFrame.right;
            layoutParams.bottomMargin = toFrame.bottom;
        }
        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;

        // A view without a parent is added to the activity's content area, and one already
        // attached only gets the new params, so repeated shows never add it twice. Either way the
        // view now carries FrameLayout.LayoutParams, which the casts in the animation handlers
        // rely on.
        if (menuView.getParent() == null) {
            activity.addContentView(menuView, layoutParams);
        } else {
            menuView.setLayoutParams(layoutParams);
        }

        int duration = 0;
        menuView.setVisibility(View.VISIBLE);

        // The reference is stored in both branches, so isShowing is true as soon as a show starts.
        if (!animated) {
            this.menuRef = new WeakReference<WDMenuViewBase>(menuView);
        } else {
            // Animate it now.
            duration = animDuration;
            // Bottom margins grow upward, so Y uses fromFrame minus toFrame while X uses toFrame
            // minus fromFrame. For showMenu with a 200px menu, X is 0 and Y is -200 - 0 = -200, so
            // the view moves 200px up into view.
            Animation animation = new TranslateAnimation(Animation.ABSOLUTE,
                    0,
                    Animation.ABSOLUTE,
                    (float) (toFrame.left - fromFrame.left),
                    Animation.ABSOLUTE,
                    0,
                    Animation.ABSOLUTE,
                    (float) (fromFrame.bottom - toFrame.bottom));
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(animDuration);
            animation.setFillAfter(true); // Keep the final status
            animation.setAnimationListener(new Animation.AnimationListener() {


                // Reapplies the start frame before the nudge. For a show the bottom margin becomes
                // -200 + 1 = -199, and the width is pinned to the captured screen width.
                @Override
                public void onAnimationStart(Animation arg0) {
                    android.widget.FrameLayout.LayoutParams layoutParams =
                            (android.widget.FrameLayout.LayoutParams) menuView.getLayoutParams();
                    layoutParams.topMargin = fromFrame.top;
                    layoutParams.leftMargin = fromFrame.left;
                    layoutParams.rightMargin = fromFrame.right;
                    layoutParams.bottomMargin = fromFrame.bottom;

                    // Nudge one pixel toward the target position.
                    if (toFrame.left < fromFrame.left) {
                        layoutParams.leftMargin--;
                    } else {
                        if (toFrame.left > fromFrame.left) {
                            layoutParams.leftMargin++;
                        }
                    }

                    // Nudge one pixel toward the target position.
                    if (toFrame.bottom < fromFrame.bottom) {
                        layoutParams.bottomMargin--;
                    } else {
                        if (toFrame.bottom > fromFrame.bottom) {
                            layoutParams.bottomMargin++;
                        }
                    }


                    layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    layoutParams.width = screenWidth;
                    menuView.setLayoutParams(layoutParams);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // clearAnimation drops the translation kept by setFillAfter. Moving the
                    // margins to toFrame in the same handler leaves the view where the slide
                    // ended, instead of adding the offset twice.
                    menuView.clearAnimation();
                    android.widget.FrameLayout.LayoutParams layoutParams =
                            (android.widget.FrameLayout.LayoutParams) menuView.getLayoutParams();
                    layoutParams.topMargin = toFrame.top;
                    layoutParams.leftMargin = toFrame.left;
                    layoutParams.rightMargin = toFrame.right;
                    layoutParams.bottomMargin = toFrame.bottom;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    menuView.setLayoutParams(layoutParams);

                    if (listener != null) {
                        listener.onMenuTransitionEnd(menuView, -1 * menuHeight, animDuration);
                    }

                    if (callback != null) {
                        callback.onMenuTransitionEnd(menuView, -1 * menuHeight, animDuration);
                    }
                }
            });

            menuView.startAnimation(animation);

            this.menuRef = new WeakReference<WDMenuViewBase>(menuView);
        }

        // For an immediate placement these are the only notifications, and they report a duration
        // of 0.
        if (listener != null) {
            listener.onMenuTransitionStart(menuView, -1 * menuHeight, duration);
        }

        if (callback != null) {
            callback.onMenuTransitionStart(menuView, -1 * menuHeight, duration);
        }
    }

    private View backdropView = null;

    /**
     * Unlike placeMenu, the slide starts from the view's current margins rather than from a given
     * frame.
     */
    private void removeMenu(boolean animated,
                            final Rect toFrame,
                            MenuAnimationListener callback) {
        if (menuRef == null) { return; }

        if (backdropView != null) {
            backdropView.setVisibility(View.GONE);
        }

        final WDMenuViewBase menuView = menuRef.get();
        // A collected menu just clears the reference, and no callbacks fire.
        if (menuView == null) { menuRef = null; return; }
        final int menuHeight = menuView.getMenuTotalHeightInPixels();
        WindowManager wm =
                (WindowManager) menuView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        final int screenWidth = displaymetrics.widthPixels;

        int duration = 0;
        // Without animation the view is hidden and the reference is cleared at once, so isShowing
        // is false on return.
        if (!animated) {
            android.widget.FrameLayout.LayoutParams layoutParams =
                    (android.widget.FrameLayout.LayoutParams) menuView.getLayoutParams();
            layoutParams.leftMargin = toFrame.left;
            layoutParams.topMargin = toFrame.top;
            layoutParams.rightMargin = toFrame.right;
            layoutParams.bottomMargin = toFrame.bottom;
            layoutParams.width = screenWidth;
            layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            menuView.setLayoutParams(layoutParams);
            menuView.setVisibility(View.GONE);
            this.menuRef = null;
        } else {
            duration = animDuration;
            android.widget.FrameLayout.LayoutParams layoutParams =
                    (android.widget.FrameLayout.LayoutParams) menuView.getLayoutParams();
            // After a completed show the bottom margin is 0. hideMenu's target bottom for a 200px
            // menu is -200, giving Y = 0 - (-200) = +200: a slide down out of view with no
            // horizontal move.
            Animation animation = new TranslateAnimation(Animation.ABSOLUTE,
                    0,
                    Animation.ABSOLUTE,
                    (float) (toFrame.left - layoutParams.leftMargin),
                    Animation.ABSOLUTE,
                    0,
                    Animation.ABSOLUTE,
                    (float) (layoutParams.bottomMargin - toFrame.bottom));
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(animDuration);
            animation.setFillAfter(true); // Keep the final status
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                    android.widget.FrameLayout.LayoutParams layoutParams =
                            (android.widget.FrameLayout.LayoutParams) menuView.getLayoutParams();
                    // During the slide all margins are zeroed, which is where a completed show
                    // leaves them, and the width is pinned to the screen width.
                    layoutParams.topMargin = 0;
                    layoutParams.leftMargin = 0;
                    layoutParams.rightMargin = 0;
                    layoutParams.bottomMargin = 0;
                    layoutParams.width = screenWidth;
                    layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    menuView.setLayoutParams(layoutParams);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // As in placeMenu, the kept translation is cleared before the toFrame margins
                    // are applied. The view is then set to GONE.
                    menuView.clearAnimation();

                    android.widget.FrameLayout.LayoutParams layoutParams =
                            (android.widget.FrameLayout.LayoutParams) menuView.getLayoutParams();
                    layoutParams.leftMargin = toFrame.left;
                    layoutParams.topMargin = toFrame.top;
                    layoutParams.rightMargin = toFrame.right;
                    layoutParams.bottomMargin = toFrame.bottom;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    menuView.setLayoutParams(layoutParams);
                    menuView.setVisibility(View.GONE);

                    menuRef = null;

                    if (listener != null) {
                        // Hide notifications carry plus the menu height, the opposite sign to a
                        // show.
                        listener.onMenuTransitionEnd(menuView, menuHeight, animDuration);
                    }

                    if (callback != null) {
                        callback.onMenuTransitionEnd(menuView, menuHeight, animDuration);
                    }
                }
            });

            menuView.startAnimation(animation);
        }

        if (listener != null) {
            listener.onMenuTransitionStart(menuView, menuHeight, duration);
        }

        if (callback != null) {
            callback.onMenuTransitionStart(menuView, menuHeight, duration);
        }
    }

    /**
     * The start bottom margin is minus the menu height, which puts the menu just below the screen
     * edge. The target has all margins 0.
     */
    public void showMenu(Activity activity,
                         WDMenuViewBase menuView,
                         boolean animated,
                         MenuAnimationListener callback) {
        int menuHeight = menuView.getMenuTotalHeightInPixels();
        Rect fromFrame = new Rect(0, 0, 0, -1 * menuHeight);
        Rect toFrame = new Rect(0, 0, 0, 0);
        placeMenu(activity, menuView, animated, fromFrame, toFrame, callback);
    }

    /**
     * A missing or collected menu only clears the reference. Otherwise the menu slides back to a
     * bottom margin of minus its height.
     */
    public void hideMenu(boolean animated, MenuAnimationListener callback) {
        if (menuRef == null || menuRef.get() == null) { menuRef = null; return; }
        int menuHeight = menuRef.get().getMenuTotalHeightInPixels();
        Rect toFrame = new Rect(0, 0, 0, -1 * menuHeight);
        removeMenu(animated, toFrame, callback);
    }

    /**
     * Stays true through an animated slide-out, because removeMenu drops the reference only when
     * that slide ends.
     */
    public boolean isShowing() {
        return (menuRef != null);
    }
}
