/*
 * Lets the user long-press a photo on a page of slots, drag a translucent snapshot of it, and drop
 * it on another slot to swap the two photos with an animation. The page container holds
 * PCUPhotoView children, each wrapping a WDImageTouchView; hit-testing and slot lookups walk those
 * children, while slot geometry comes from the DynamicSlot list scaled by the page size. A long
 * press takes a drawing-cache snapshot, puts it in a full-screen overlay added through
 * WindowManager, and move events reposition it. Release calls swapPhotos, which animates the
 * snapshot and a temporary view between the two slot rectangles and exchanges photo models and
 * URIs when the animation ends. initSlotViews must run before any drag because it obtains the
 * WindowManager and status-bar height that the overlay code uses.
 */
package com.zalrolix.views.pcuview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fplib.tools.FeatureFlags;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.slot.DynamicSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Receives touch and gesture callbacks from EasyTouchDetector; drag state lives in the fields
 * below and is shared by the touch callbacks, the overlay helpers and the swap animation.
 */
public class PcuPageDragHandler implements EasyTouchDetector.GestureListener {

    /**
     * Page dimensions in pixels; every slot's x, y, width and height is multiplied by these to get
     * its on-screen rectangle.
     */
    private Size pageSize;
    /**
     * Direct children of this container are scanned by findImageViewAt and getImageViewBySlotName;
     * only PCUPhotoView children count.
     */
    private ViewGroup pageContainer;
    private Context getContext() {
        return pageContainer.getContext();
    }

    private View getRootView() {
        return pageContainer.getRootView();
    }

    public List<DynamicSlot> getPhotoSlots() {
        return photoSlots;
    }

    public void setSingleTapEnabled(boolean enable) {
        singleTapEnabled = enable;
    }

    public ViewGroup getPageContainer() {
        return pageContainer;
    }


    /**
     * Photo models matched to slots by their slotName field; a swap rewrites those names, so this
     * list always reflects the current assignment.
     */
    protected ArrayList<? extends DynamicPhoto> photos = new ArrayList<>();
    private List<DynamicSlot> photoSlots = new ArrayList<>();
    /**
     * Only read by the default branch of onEasyTouch, where true turns on photo editing for the
     * selected view.
     */
    private boolean photoEditEnabled = false;
    protected boolean singleTapEnabled = true;

    /**
     * True from the start to the end of the swap animation; while set, swapPhotos,
     * restoreSelectedView and removeDragImage return at once so the overlay is not torn down
     * mid-animation.
     */
    protected boolean isSwapping = false;

    protected static final String logTag = "f";

    /**
     * When true a long press does not begin a drag; ACTION_CANCEL clears it.
     */
    protected boolean gestureLocked = false;

    /**
     * Distance from the long-press point to the top-left of the pressed PCUPhotoView, so the
     * snapshot stays under the finger at the same spot, e.g. press at y 260 on a view whose top is
     * 200 gives 60.
     */
    protected int touchOffsetY;
    protected int touchOffsetX;
    /**
     * Screen position of the touched view's origin, raw minus local coordinate, e.g. rawY 500 with
     * local y 200 gives 300; added to container coordinates to get overlay coordinates.
     */
    protected int rawOffsetY;
    protected int rawOffsetX;

    /**
     * Overlay state: the window manager, the overlay window's params, the snapshot's margins and
     * size inside the overlay frame, the snapshot bitmap and the view showing it.
     */
    protected WindowManager windowManager;
    protected WindowManager.LayoutParams windowParams;
    protected FrameLayout.LayoutParams dragParams;
    protected Bitmap dragBitmap;
    protected WDImageTouchView dragImageView;

    protected FrameLayout dragFrameLayout;
    /**
     * Measured in initSlotViews; subtracted from overlay top margins when the status bar is shown,
     * because the overlay window itself is placed at y = statusBarHeight.
     */
    protected int statusBarHeight;
    /**
     * Added to the snapshot's width and height, with half of it subtracted from its margins so any
     * growth is split evenly on both sides.
     */
    protected static final int dragPadding = DeviceUtils.dipToPixels(AppContext.getApplication(), 0);

    /**
     * The constructor does not obtain the WindowManager; call putSlotView for each slot and then
     * initSlotViews before a drag can start.
     */
    public PcuPageDragHandler(ViewGroup pageContainer, List<DynamicSlot> photoSlots, Size pageSize) {
        this.pageContainer = pageContainer;
        this.pageSize = pageSize;
        setPhotoSlots(photoSlots);
    }

    public void setPhotos(ArrayList<? extends DynamicPhoto> photos) {
        this.photos = photos;
    }

    public void setPhotoSlots(List<DynamicSlot> photoSlots) {
        this.photoSlots = photoSlots;
    }

    /**
     * Linear search comparing slot names exactly (case-sensitive, null-tolerant through
     * TextUtils.equals); returns the first match, or null for a null or empty list or no match.
     */
    public DynamicPhoto findPhotoByName(String photoName) {
        ArrayList<? extends DynamicPhoto> list = this.photos;
        if (list != null && !list.isEmpty()) {
            for (DynamicPhoto photo : this.photos) {
                if (TextUtils.equals(photoName, photo.slotName)) {
                    return photo;
                }
            }
        }

        return null;
    }

    /**
     * Uses the views registered through putSlotView, so those must be added first; each found view
     * is tagged with its slot name and bound to its slot, and a registered view that is not a
     * WDImageTouchView makes the cast throw.
     */
    public void initSlotViews() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        statusBarHeight = DeviceUtils.getStatusHeight(getContext());

        List<DynamicSlot> photoSlots = getPhotoSlots();
        if (photoSlots != null) {
            for (DynamicSlot ph_slot : photoSlots) {
                ImageView imageView = slotViews.get(ph_slot.name);
                if (imageView != null) {
                    imageView.setTag(ph_slot.name);

                    WDImageTouchView imageTouchView = (WDImageTouchView) imageView;
                    imageTouchView.setPhotoSlot(ph_slot);
                }
            }
        }
    }

    /**
     * Every drag path checks this, so a page with an empty slot list never starts or completes a
     * drag.
     */
    public boolean hasPhotoSlots() {
        return getPhotoSlots().size() > 0;
    }

    /**
     * Called on release with the dragged view and the view under the finger; the order of the
     * steps below matters because helpers read bitmaps and slot names before the photos and names
     * are exchanged.
     */
    protected void swapPhotos(final WDImageTouchView from, final WDImageTouchView to) {
        // A second drop during a running swap is ignored so two animations never drive the same
        // overlay.
        if (isSwapping) {
            Log.e(logTag, "swapPhoto: isSwapping = true");
            return;
        }
        // Dropping with no source or no target cancels the drag: the source is shown again and the
        // overlay removed.
        if (from == null) {
            restoreSelectedView();
            removeDragImage();
            Log.e(logTag, "swapPhoto--->from==null!");
            return;
        }
        if (to == null) {
            removeDragImage();
            restoreSelectedView();
            Log.e(logTag, "swapPhoto--->to==null!");
            return;
        }

        // Both views must sit directly inside a PCUPhotoView, whose slot name identifies the slot;
        // a different parent makes the cast throw.
        final PCUPhotoView fromPhotoView = (PCUPhotoView) from.getParent();
        final PCUPhotoView toPhotoView = (PCUPhotoView) to.getParent();
        String fromSlotName = (fromPhotoView).getSlotName();
        String toSlotName = (toPhotoView).getSlotName();
        Log.d(logTag, "swapPhoto--->" + fromSlotName + " to " + toSlotName);
        // Slot names are compared case-insensitively; dropping a photo back on its own slot only
        // restores the hidden source view.
        if (fromSlotName.equalsIgnoreCase(toSlotName)) {
            Log.d(logTag, "swapPhoto--->same slot!");
            restoreSelectedView();
            return;
        }

        MDPhotoEditHelper fromEditHelper = from.getMaskHelper();
        MDPhotoEditHelper toEditHelper = to.getMaskHelper();

        // Photos are looked up by their current slot names before the names are rewritten below; a
        // slot with no photo clears the other view, since that view will receive nothing.
        DynamicPhoto photo_from = findPhotoByName(fromSlotName);
        DynamicPhoto photo_to = findPhotoByName(toSlotName);
        if (photo_from == null) {
            to.clearImage();
        }
        if (photo_to == null) {
            from.clearImage();
        }
        if (photo_from == null) {
            Log.e(logTag, "swapPhoto--->photo_from==null!");
        } else {
            // Renaming makes each model follow its photo, e.g. the photo in slot A now records
            // slot B, so later findPhotoByName calls see the new layout.
            photo_from.setSlotName(toSlotName);
        }
        if (photo_to == null) {
            Log.e(logTag, "swapPhoto--->photo_to==null!");
        } else {
            photo_to.setSlotName(fromSlotName);
        }

        // The source bitmap builds the edit state the dragged photo will have in the target slot;
        // createPhotoEditHelper also sets this bitmap on dragImageView, which is what the user
        // sees landing.
        Bitmap from_bitmap = null;
        if (from.getDrawable() != null) {
            from_bitmap = ((BitmapDrawable) from.getDrawable()).getBitmap();
        }
        MDPhotoEditHelper to_after_helper =
                createPhotoEditHelper(getPhotoSlotByName(toSlotName), from, dragImageView, from_bitmap);

        // A temporary view that carries the target's photo back into the source slot inside the
        // overlay; createPhotoEditHelper loads the target bitmap into it.
        WDImageTouchView from_destinationView = new WDImageTouchView(getContext());
        Bitmap to_bitmap = null;
        if (to.getDrawable() != null) {
            to_bitmap = ((BitmapDrawable) to.getDrawable()).getBitmap();
        }
        MDPhotoEditHelper from_after_helper =
                createPhotoEditHelper(getPhotoSlotByName(fromSlotName), to, from_destinationView, to_bitmap);

        // All animators collected here run together with one duration and interpolator.
        List<Animator> animatorList = new ArrayList<>();

        // Slot rectangles in container coordinates; createSwapAnimator and the reset below convert
        // them to overlay coordinates by adding rawOffset and removing the status bar.
        FrameLayout.LayoutParams fromDestinationLayoutParams = createSlotLayoutParams(getPhotoSlotByName(fromSlotName));
        FrameLayout.LayoutParams toDestinationLayoutParams =
                createSlotLayoutParams(getPhotoSlotByName(toSlotName));
        // 动画：编辑效果
        if (dragFrameLayout != null) {
            // Moves the temporary view from the drop slot's rectangle to the source slot's
            // rectangle while its edit state changes from the target's current helper to the
            // helper for its new slot.
            Animator animator = createSwapAnimator(to, from_destinationView, fromDestinationLayoutParams,
                    toDestinationLayoutParams, toEditHelper, from_after_helper);
            animatorList.add(animator);

            // Keeps the dragged snapshot drawn above the temporary view that was just added to the
            // same frame.
            dragFrameLayout.bringChildToFront(dragImageView);
        }

        // 动画：拖动元素复位
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        // Not attached to any window; it only carries the target rectangle for animateDragView,
        // e.g. rawOffsetY 300, topMargin 50 and a shown 72-pixel status bar give y 278.
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = rawOffsetX + toDestinationLayoutParams.leftMargin;
        windowParams.y = rawOffsetY + toDestinationLayoutParams.topMargin -
                (DeviceUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0);

        windowParams.width = toDestinationLayoutParams.width;
        windowParams.height = toDestinationLayoutParams.height;
        AnimatorSet animator_move = animateDragView(windowParams);
        animatorList.add(animator_move);

        // 动画：drag图片
        if (fromEditHelper != null) {
            // MATRIX scaling lets the helper's transform drive the snapshot; it starts from the
            // source's edit state and animates to the state computed for the target slot.
            dragImageView.setScaleType(ImageView.ScaleType.MATRIX);
            dragImageView.setInitialMaskHelper(fromEditHelper);
            Animator adjustAnimator = dragImageView.createAdjustAnimator(to_after_helper, true);

            if (adjustAnimator != null) {
                animatorList.add(adjustAnimator);
            }
        }

        // Models are exchanged before the animation, and the target view is hidden so only the
        // flying snapshot is visible at the drop point until the end.
        from.setPhoto(photo_to);
        to.setPhoto(photo_from);

        to.setVisibility(View.GONE);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorList);
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Set on start, so restore and remove calls made during the 200 ms run are
                // ignored.
                isSwapping = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The flag is cleared before restoreSelectedView, otherwise the restore and
                // overlay removal would be skipped and the snapshot would stay on screen.
                isSwapping = false;
                from.setVisibility(View.VISIBLE);
                to.setVisibility(View.VISIBLE);

                restoreSelectedView();

                // The view params' URIs are exchanged last and both views refreshed, so each slot
                // reloads the photo it now holds.
                String fromUri = fromPhotoView.getViewParams().uri;
                String toUri = toPhotoView.getViewParams().uri;
                fromPhotoView.getViewParams().uri = toUri;
                toPhotoView.getViewParams().uri = fromUri;
                fromPhotoView.refresh();
                toPhotoView.refresh();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // After cancel, AnimatorSet also delivers onAnimationEnd, which clears isSwapping
                // and performs the full reset.
                restoreSelectedView();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * 元素移动后，复原元素状态
     */
    protected void restoreSelectedView() {
        // Shows the hidden source view again and removes the overlay, except during a swap, whose
        // end listener calls this again.
        if (isSwapping) {
            Log.e(logTag, "onSwapPhotoFinished: isSwapping = true");
            return;
        }

        if (selectedImageView != null) {
            selectedImageView.setVisibility(View.VISIBLE);
        }

        removeDragImage();
    }

    /**
     * 拖动元素复位动画
     * @param windowParams 拖动元素复位的窗用windows参数
     */
    protected AnimatorSet animateDragView(WindowManager.LayoutParams windowParams) {
        // The animation starts from the snapshot's current margins and size, and ends at the given
        // rectangle.
        int dragWidth = dragParams.width;
        int dragHeight = dragParams.height;
        int windowX = dragParams.leftMargin;
        int windowY = dragParams.topMargin;

        ValueAnimator animatorX = ValueAnimator.ofInt(windowX, windowParams.x);
        animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only this listener pushes the layout; the other three write into the same
                // dragParams object, so their values take effect on this call since all four run
                // together.
                dragParams.leftMargin = (int) animation.getAnimatedValue();
                dragFrameLayout.updateViewLayout(dragImageView, dragParams);
            }
        });
        ValueAnimator animatorY = ValueAnimator.ofInt(windowY, windowParams.y);
        animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dragParams.topMargin = (int) animation.getAnimatedValue();
            }
        });
        ValueAnimator animatorWidth = ValueAnimator.ofInt(dragWidth, windowParams.width);
        animatorWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dragParams.width = (int) animation.getAnimatedValue();
            }
        });
        ValueAnimator animatorHeight = ValueAnimator.ofInt(dragHeight, windowParams.height);
        animatorHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dragParams.height = (int) animation.getAnimatedValue();
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorX, animatorY, animatorWidth, animatorHeight);
        return animatorSet;
    }

    /**
     * 拖动交换动画设置
     * @param fromParams 拖动原位置layout params
     * @param toParams 拖动目标位置layoutParams
     */
    protected AnimatorSet createSwapAnimator(final WDImageTouchView fromView, final WDImageTouchView toView,
                                             final FrameLayout.LayoutParams fromParams,
                                             final FrameLayout.LayoutParams toParams,
                                             MDPhotoEditHelper fromHelper,
                                             MDPhotoEditHelper toHelper) {
        // Returns null when either helper is missing, meaning neither the temporary view nor its
        // animation is created.
        if (fromHelper == null || toHelper == null) {
            return null;
        }

        // The source view's drawable must be a BitmapDrawable; its bitmap is what the temporary
        // view shows.
        toView.setImageBitmap(((BitmapDrawable) fromView.getDrawable()).getBitmap());

        if (fromHelper != null) {
            toView.setInitialMaskHelper(fromHelper);
        } else {
            toView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        // Start rectangle is the drop slot and end rectangle the source slot, both converted to
        // overlay coordinates, e.g. rawOffsetX 20 with leftMargin 100 gives 120.
        final FrameLayout.LayoutParams startParams = new FrameLayout.LayoutParams(toParams.width, toParams.height);

        startParams.leftMargin = rawOffsetX + toParams.leftMargin;
        startParams.topMargin = rawOffsetY + toParams.topMargin -
                (DeviceUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0);

        final FrameLayout.LayoutParams endParams = new FrameLayout.LayoutParams(fromParams.width, fromParams.height);
        endParams.leftMargin = rawOffsetX + fromParams.leftMargin;
        endParams.topMargin = rawOffsetY -
                (DeviceUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0) +
                fromParams.topMargin;
        endParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Added with default params; the first left-margin update installs endParams, which the
        // animators then overwrite frame by frame.
        dragFrameLayout.addView(toView);

        ValueAnimator animatorLeftMargin = ValueAnimator.ofInt(startParams.leftMargin, endParams.leftMargin);
        ValueAnimator animatorTopMargin = ValueAnimator.ofInt(startParams.topMargin, endParams.topMargin);
        ValueAnimator animatorWidth = ValueAnimator.ofInt(startParams.width, endParams.width);
        ValueAnimator animatorHeight = ValueAnimator.ofInt(startParams.height, endParams.height);

        animatorLeftMargin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                endParams.leftMargin = (int) animation.getAnimatedValue();
                // As in animateDragView, only this listener calls updateViewLayout; the top, width
                // and height listeners change the shared endParams and are applied here.
                dragFrameLayout.updateViewLayout(toView, endParams);
            }
        });
        animatorTopMargin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                endParams.topMargin = (int) animation.getAnimatedValue();
            }
        });
        animatorWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                endParams.width = (int) animation.getAnimatedValue();
            }
        });
        animatorHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                endParams.height = (int) animation.getAnimatedValue();
            }
        });
        // Animates the temporary view's mask and transform from fromHelper to toHelper alongside
        // the movement; null means no adjustment is added.
        Animator animationAdjust = toView.createAdjustAnimator(toHelper, true);

        List<Animator> animatorList = new ArrayList<>();
        animatorList.add(animatorLeftMargin);
        animatorList.add(animatorTopMargin);
        animatorList.add(animatorWidth);
        animatorList.add(animatorHeight);
        if (animationAdjust != null) {
            animatorList.add(animationAdjust);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorList);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The temporary view is removed when the set ends, so it is gone before the
                // swapped photos are refreshed in their slots.
                dragFrameLayout.removeView(toView);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        return animatorSet;
    }

    /**
     * Builds the drag overlay: a full-screen, translucent window holding a frame with the snapshot
     * placed at the pressed view's position.
     */
    protected void startDragImage(Bitmap bitmap, int touchX, int touchY) {
        windowParams = new WindowManager.LayoutParams();
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The flag value is raised before use: 60 or less gains 20, 61 to 75 gains 10, above that
        // is kept, and the result is capped at 100, e.g. default 75 gives 85, so alpha 0.85.
        int transparency = FeatureFlags.instance().getInt("page_dragging_transparency", 75);

        if (transparency <= 60) {
            transparency += 20;
        } else if (transparency <= 75) {
            transparency += 10;
        }
        if (transparency > 100) {
            transparency = 100;
        }

        windowParams.alpha = transparency / 100.0f;
        // The overlay neither takes focus nor receives touches, so the move and up events keep
        // reaching the page under it.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // The window covers the screen; the snapshot's position is controlled entirely by its
        // margins inside the frame.
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        int statusbar_offset = 0;
        try {
            // A negative screen x of the root's first child, used to shift the snapshot left; any
            // failure, such as a root that is not a ViewGroup, falls back to 0.
            statusbar_offset = getViewLocation(((ViewGroup) getRootView()).getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
            statusbar_offset = 0;
        }

        windowParams.x = 0;
        windowParams.y = statusBarHeight;

        // 设置拖动元素的位置和大小
        dragParams = new FrameLayout.LayoutParams(windowParams.width, windowParams.height);
        // Touch point minus touchOffset gives the pressed view's left edge in the container, and
        // rawOffset moves it to screen space, e.g. touchX 250, touchOffsetX 50, rawOffsetX 20
        // gives 220 before padding and offset.
        dragParams.leftMargin = touchX - touchOffsetX + rawOffsetX - dragPadding/2 + statusbar_offset;
        dragParams.topMargin = touchY - touchOffsetY + rawOffsetY - dragPadding/2 -
                (DeviceUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0);

        dragParams.gravity = Gravity.TOP | Gravity.LEFT;
        // With a selection, the snapshot takes the selected slot's size scaled to the page plus
        // padding; otherwise it wraps the bitmap.
        if (selectedImageView != null) {
            DynamicSlot slot = getSelectedPhotoSlot();
            dragParams.width = DeviceUtils.mathRound2Int(slot.width * pageSize.getWidth() + dragPadding);
            dragParams.height = DeviceUtils.mathRound2Int(slot.height * pageSize.getHeight() + dragPadding);
        } else {
            dragParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            dragParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }

        this.dragImageView = new WDImageTouchView(getContext());
        dragImageView.setImageBitmap(bitmap);
        dragImageView.setAlpha(windowParams.alpha);

        // A new frame is made per drag; removeDragImage takes it out of the window manager and
        // clears these fields.
        dragFrameLayout = new FrameLayout(this.getContext());
        dragFrameLayout.setAlpha(windowParams.alpha);
        dragFrameLayout.addView(dragImageView, dragParams);

        // windowManager is set by initSlotViews; without that call this line throws.
        windowManager.addView(dragFrameLayout, windowParams);
    }

    protected void removeDragImage() {
        if (isSwapping) {
            Log.e(logTag, "removeDragImage: isSwapping = true");
            return;
        }

        // Removal is posted to the container's queue rather than done inline; repeated calls are
        // harmless because later runnables find dragFrameLayout null and skip removeView.
        if (dragImageView != null) {
            getPageContainer().post(new Runnable() {
                @Override
                public void run() {
                    if (windowManager != null && dragFrameLayout != null) {
                        windowManager.removeView(dragFrameLayout);
                    }
                    dragImageView = null;
                    dragFrameLayout = null;
                }
            });
        }
    }

    /**
     * Follows the finger during a drag using the same position formula as startDragImage, so the
     * snapshot keeps its offset under the finger.
     */
    protected void moveDragImage(int x, int y) {
        Log.e(logTag, "onDragItem--->" + x + ", " + y);

        // Returns quietly if no overlay exists, for example after a removal already ran.
        if (dragImageView == null || dragFrameLayout == null) {
            Log.e(logTag, "onDragItem--->mDragImageView==null || mFrameLayout == null");
            return;
        }

        this.findImageViewAt(x, y);

        int statusbar_offset = 0;
        try {
            statusbar_offset = getViewLocation(((ViewGroup) getRootView()).getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
            statusbar_offset = 0;
        }

        // 更新拖动元素的位置
        this.dragParams.leftMargin = x - touchOffsetX + rawOffsetX - dragPadding/2 + statusbar_offset;
        this.dragParams.topMargin = y - touchOffsetY + rawOffsetY - dragPadding/2 -
                (DeviceUtils.isStatusBarShown(getContext()) ? statusBarHeight : 0);

        dragFrameLayout.updateViewLayout(this.dragImageView, this.dragParams);
    }

    public boolean isDragging() {
        return isDragging;
    }

    /**
     * With no selection, defaults to the first slot's view; otherwise it re-resolves the selection
     * through the photo's slot name, so after a swap it points to the view now showing that photo.
     */
    public WDImageTouchView getSelectedImageView() {
        if (selectedImageView == null) {
            List<DynamicSlot> photoSlots = getPhotoSlots();
            if (photoSlots != null && photoSlots.size() > 0) {
                selectedImageView = (WDImageTouchView) getImageViewForSlot(photoSlots.get(0));
            }
        } else {
	        // Any failure, such as a selection without a photo or a missing view for its slot, is
	        // printed and the existing selection is returned.
	        try {
	            DynamicPhoto selPhoto = selectedImageView.getPhoto();
	            WDImageTouchView imageTouchView = (WDImageTouchView) getImageViewBySlotName(selPhoto.getSlotName());
	            // 如果和当前显示的照片不一致，选中的应该是当前显示的照片
	            if (!selPhoto.equals(imageTouchView.getPhoto())) {
	                selectedImageView = imageTouchView;
	            }
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }

        return selectedImageView;
    }

    // 选中的图片
    WDImageTouchView selectedImageView = null;
    /**
     * dragStartX and dragStartY use -1 to mean the first move event of the current drag has not
     * been recorded yet.
     */
    protected int downX, downY;
    protected int dragStartX = -1;
    protected int dragStartY = -1;
    // 是否正在拖动
    protected boolean isDragging = false;

    protected boolean hasPendingDrag = false;

    @Override
    public boolean onEasyTouch(View view, MotionEvent event) {
        boolean handled = false;
        Log.d(logTag, "onEasyTouch event = " + event);
        // A null event is treated as consumed.
        if (event == null) {
            Log.e(logTag, "onEasyTouch: event == null");
            return true;
        } else {
            System.out.println("PageView - onEasyTouch--->>> count = " + event.getPointerCount());

            // Pointer down and up and the other codes fall to default.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                // Records the local touch point and the container origin on screen, then selects
                // the photo view under the finger, which may be null.
                case MotionEvent.ACTION_DOWN:
                    // 触摸点相对于view元素的位置
                    this.downX = (int) event.getX();
                    this.downY = (int) event.getY();
                    // 拖动点到到当前view上边缘底部的距离
                    this.rawOffsetY = (int) (event.getRawY() - this.downY);
                    this.rawOffsetX = (int) (event.getRawX() - this.downX);

                    this.selectedImageView = this.findImageViewAt((int) event.getX(), (int) event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    this.handleTouchUp(event);
                    return handled;
                // The gesture was aborted: the lock is released, the source view shown again and
                // the overlay removed on every branch.
                case MotionEvent.ACTION_CANCEL: // 触摸停止事件
                    System.out.println("WDPageView - onEasyTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());

                    this.gestureLocked = false;

                    // 恢复为原图片信息
                    if (this.selectedImageView != null) {
                        this.selectedImageView.setVisibility(View.VISIBLE);

                        // An active drag also resets the start point and dragging flag so the next
                        // long press starts fresh.
                        if (this.isDragging() && this.hasPhotoSlots()) {
                            this.dragStartX = -1;
                            this.dragStartY = -1;
                            this.isDragging = false;

                            this.getPageContainer().invalidate();
                        } else {
                            this.removeDragImage();
                        }

                        this.removeDragImage();
                    } else {
                        System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = " + this.photoEditEnabled);
                        this.removeDragImage();
                    }
                    break;
                // The snapshot moves only during a drag begun by long press, with slots present
                // and exactly one pointer.
                case MotionEvent.ACTION_MOVE:
                    // 判断是否允许拖动
                    int eventX = (int) event.getX();
                    int eventY = (int) event.getY();

                    if (this.selectedImageView != null) {
                        if (this.isDragging() && this.hasPhotoSlots() && event.getPointerCount() == 1) {
                            // The first move of a drag becomes the reference point for the 5-pixel
                            // threshold below.
                            if (this.dragStartX == -1) {
                                this.dragStartX = eventX;
                            }
                            if (this.dragStartY == -1) {
                                this.dragStartY = eventY;
                            }

                            // 拖动的位置大于等于5时，就处于拖动中
                            if (Math.abs(eventX - this.dragStartX) >= 5 || Math.abs(eventY - this.dragStartY) >= 5) {
                                this.selectedImageView.setVisibility(View.INVISIBLE);
                            }

                            this.moveDragImage(eventX, eventY);
                            return true;
                        }
                    } else {
                        System.out.println("onTouchEvent--->>>3 m_gesture_imageView = null, photoEditEnable = " + this.photoEditEnabled);
                        return handled;
                    }
                    break;
                // Remaining actions, such as extra pointers going down or up: select a view if
                // none is selected, and when editing is enabled hand the gesture to that view's
                // photo edit and report it unhandled.
                default:
                    if (this.selectedImageView == null) {
                        this.selectedImageView = this.findImageViewAt((int) event.getX(), (int) event.getY());
                    }
                    boolean editEnabled = this.photoEditEnabled;
                    if (this.selectedImageView != null && editEnabled) {
                        this.selectedImageView.enablePhotoEdit(editEnabled);
                        return false;
                    }

                    System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = " + this.photoEditEnabled);
                    return handled;
            }

            return handled;
        }
    }

    /**
     * Shared by ACTION_UP and long-press release; a drag ends with a swap attempt, anything else
     * just removes the overlay.
     */
    protected void handleTouchUp(MotionEvent event) {
        if (selectedImageView != null) {
            if (isDragging() && hasPhotoSlots()) {
                // The drop target is the photo view under the release point, null when released
                // outside every photo view.
                WDImageTouchView hitView = findImageViewAt((int) event.getX(), (int) event.getY());

                try {
                    // Any exception during the swap is printed and the drag is undone, so a failed
                    // swap never leaves the snapshot on screen.
                    swapPhotos(selectedImageView, hitView);
                } catch (Exception e) {
                    e.printStackTrace();
                    restoreSelectedView();
                }

                this.dragStartX = -1;
                this.dragStartY = -1;
                this.isDragging = false;

                // The drop target becomes the new selection, which can be null.
                selectedImageView = hitView;

                this.getPageContainer().invalidate();
            } else {
                this.removeDragImage();
            }
        } else {
            System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = ");
            this.removeDragImage();
        }
    }

    @Override
    public void onPageLeftSwipe() {

    }

    @Override
    public void onPageRightSwipe() {

    }

    @Override
    public void onDoubleTap(int x, int y) {

    }

    /**
     * Only updates the selection, and only when single taps are enabled.
     */
    @Override
    public void onSingleTap(MotionEvent event) {
        int tapX = (int) event.getX();
        int tapY = (int) event.getY();

        // singleTap is not allowed
        if (!singleTapEnabled) {
            Log.e(logTag, "onSingleTap--->return, singleTapEnable = " + singleTapEnabled);
            return;
        }

        this.selectedImageView = this.findImageViewAt(tapX, tapY);
    }

    // 长按是设置图片可拖动为true
    @Override
    public void onLongPressShort(MotionEvent event) {
        // 长按可以拖动元素
        int pressX = (int) event.getX();
        int pressY = (int) event.getY();
        // Recomputes the same offsets as ACTION_DOWN, since this is the point where a drag begins
        // and these values place the snapshot.
        this.downX = pressX;
        this.downY = pressY;
        this.rawOffsetY = (int) (event.getRawY() - this.downY);
        this.rawOffsetX = (int) (event.getRawX() - this.downX);

        this.selectedImageView = this.findImageViewAt(pressX, pressY);

        if (this.selectedImageView != null) {
            // Clears the view's own touch listener before deciding whether to drag.
            this.selectedImageView.clearTouchListener();
            PCUPhotoView photoView = this.getParentPhotoView(this.selectedImageView);
            // A slot without an image URL cannot be dragged; the long press ends here.
            if (!photoView.hasImageUrl()) {
                return;
            }

            // A drag starts only with slots present, no gesture lock, and no animation already
            // running on the pressed view.
            if (this.hasPhotoSlots() && !this.gestureLocked && !this.selectedImageView.isAnimating()) {
                if (this.selectedImageView == null) {
                    Log.e(logTag, "WDPageView.onLongPress_S--->m_gesture_imageView==null");
                    return;
                }
                this.isDragging = true;
                // The snapshot comes from the view's drawing cache, which is copied and then
                // destroyed.
                this.selectedImageView.setDrawingCacheEnabled(true);
                // 获得元素的截图
                dragBitmap = Bitmap.createBitmap(this.selectedImageView.getDrawingCache());
                this.selectedImageView.destroyDrawingCache();

                // Offsets are measured against the parent PCUPhotoView, whose top and left are in
                // container coordinates, the same space as downX and downY.
                touchOffsetY = downY - ((PCUPhotoView) this.selectedImageView.getParent()).getTop();
                touchOffsetX = downX - ((PCUPhotoView) this.selectedImageView.getParent()).getLeft();

                // 开启拖动功能
                this.startDragImage(dragBitmap, this.downX, this.downY);
            }
        }
    }

    @Override
    public void onLongPressLong(MotionEvent event) {
        // A longer press behaves exactly like a short one.
        this.onLongPressShort(event);
    }

    @Override
    public void onLongPressUp(MotionEvent event) {
        handleTouchUp(event);
    }

    // ======= Drag Helper ==========
    protected HashMap<String, ImageView> slotViews = new HashMap<>();
    /**
     * Registers a view for a slot name; a repeated name replaces the earlier view. initSlotViews
     * reads these registrations.
     */
    public void putSlotView(String slotName, ImageView view) {
        slotViews.put(slotName, view);
    }

    /**
     * Returns the first PCUPhotoView child, in child order, whose bounds strictly contain the
     * point; a point on an edge misses, e.g. a child at x 100 with width 200 accepts x 101 to 299.
     */
    public WDImageTouchView findImageViewAt(int x, int y) {
        int childCount = this.getPageContainer().getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View child = this.getPageContainer().getChildAt(i);
            float childX = child.getX();
            float childY = child.getY();
            float childWidth = child.getWidth();
            float childHeight = child.getHeight();
            if (x > childX && x < childX + childWidth && y > childY && y < childY + childHeight && child instanceof PCUPhotoView) {
                return (WDImageTouchView) ((PCUPhotoView) child).getImageTouchView();
            }
        }

        return null;
    }

    public ImageView getImageViewForSlot(DynamicSlot slot) {
        return this.getImageViewBySlotName(slot.name);
    }

    /**
     * Slot names match case-sensitively here, while getPhotoSlotByName and getSelectedPhotoSlot
     * ignore case; an empty or null name returns null.
     */
    public ImageView getImageViewBySlotName(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Log.e(logTag, "getImageViewByPhotoSlotName--->slotName==null!");
            return null;
        }

        for (int photoSlotSize = 0; photoSlotSize < this.getPageContainer().getChildCount(); ++photoSlotSize) {
            if (getPageContainer().getChildAt(photoSlotSize) instanceof PCUPhotoView) {
                PCUPhotoView photoView = (PCUPhotoView) getPageContainer().getChildAt(photoSlotSize);
                if (TextUtils.equals(photoView.getSlotName(), slotName)) {
                    return photoView.getImageTouchView();
                }
            }
        }

        return null;
    }

    /**
     * Falls back to getSelectedImageView when nothing is selected; a selection whose parent is not
     * a PCUPhotoView gives no slot name and therefore null.
     */
    public DynamicSlot getSelectedPhotoSlot() {
        DynamicSlot selectedSlot = null;
        if (selectedImageView == null) {
            selectedImageView = getSelectedImageView();
            Log.e(logTag, "getSelectedPhotoSlot--->slot==null!");
            if (selectedImageView == null) {
                return null;
            }
        }

        String slotName = null;
        if (selectedImageView.getParent() instanceof PCUPhotoView) {
            slotName = ((PCUPhotoView) selectedImageView.getParent()).getSlotName();
        }

        List<DynamicSlot> slots = getPhotoSlots();
        if (slots != null && !slots.isEmpty()) {
            Iterator<DynamicSlot> iterator = slots.iterator();

            while (iterator.hasNext()) {
                DynamicSlot slot = iterator.next();
                if (slot.name.equalsIgnoreCase(slotName)) {
                    selectedSlot = slot;
                    break;
                }
            }
        }

        return selectedSlot;
    }

    /**
     * Builds the edit state for showing a bitmap in a slot: view and mask sizes are the slot's
     * rectangle, bitmap and image sizes are the bitmap's, and the transform is copied from the
     * source view's helper or reset when there is none.
     */
    protected MDPhotoEditHelper createPhotoEditHelper(DynamicSlot slot, WDImageTouchView sourceView,
                                                      WDImageTouchView targetView, Bitmap bitmap) {
        // Returns null if the target view, slot or bitmap is missing, in which case the target
        // view's image is left unchanged.
        if (targetView == null || slot == null || bitmap == null) {
            return null;
        }

        this.findPhotoByName(slot.name);
        FrameLayout.LayoutParams params = this.createSlotLayoutParams(slot);
        if (targetView != null) {
            // Loading the bitmap into the target view is a side effect that swapPhotos relies on
            // for the snapshot and the temporary view.
            targetView.setImageBitmap(bitmap);
        }

        MDPhotoEditHelper helper = new MDPhotoEditHelper();
        helper.setCropRect(new RectF(0.0F, 0.0F, 0.0F, 0.0F));
        helper.setViewSize(new SizeF((float) params.width, (float) params.height));
        helper.setMaskSize(new SizeF((float) params.width, (float) params.height));
        helper.setBitmapSize(new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()));
        helper.setImageSize(new SizeF((float) bitmap.getWidth(), (float) bitmap.getHeight()));
        if (sourceView != null && sourceView.getMaskHelper() != null) {
            helper.setTransform(sourceView.getMaskHelper().getTransform());
        } else {
            helper.resetTransform();
        }

        if (sourceView != null) {
            sourceView.getMaskHelper();
        }

        helper.update();
        return helper;
    }

    /**
     * Case-insensitive match on slot name; null for an empty name, a null list or no match.
     */
    public DynamicSlot getPhotoSlotByName(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Log.e(logTag, "getPhotoSlotBySlotName--->slotName==null!");
            return null;
        } else {
            DynamicSlot foundSlot = null;
            List<DynamicSlot> slots = this.getPhotoSlots();
            if (slots != null) {
                Iterator<DynamicSlot> iterator = slots.iterator();

                while (iterator.hasNext()) {
                    DynamicSlot slot = iterator.next();
                    if (slot.name.equalsIgnoreCase(slotName)) {
                        foundSlot = slot;
                        break;
                    }
                }
            }

            return foundSlot;
        }
    }

    // 根据页面尺寸计算slot的布局参数
    protected FrameLayout.LayoutParams createSlotLayoutParams(DynamicSlot slot) {
        float exactWidth = slot.width * (float) pageSize.getWidth();
        int width = DeviceUtils.mathRound2Int(exactWidth);

        float exactLeft = slot.x * (float) pageSize.getWidth();
        int left = DeviceUtils.mathRound2Int(exactLeft);
        // Example: with exactLeft 123.3 and exactWidth 234.3 rounded to 123 and 234, the
        // remainders 0.3 + 0.3 = 0.6 make width 235, so left plus width is 358, the rounded exact
        // right edge 357.6.
        if (exactWidth - (float) width + (exactLeft - (float) left) >= 0.5F) {
            ++width;
        }

        float exactHeight = slot.height * (float) pageSize.getHeight();
        int height = DeviceUtils.mathRound2Int(exactHeight);
        float exactTop = slot.y * (float) pageSize.getHeight();
        int top = DeviceUtils.mathRound2Int(exactTop);
        if (exactHeight - (float) height + (exactTop - (float) top) >= 0.5F) {
            ++height;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        return params;
    }

    /**
     * Below API 24 the result is 0; otherwise a positive screen x is returned negated, e.g. 80
     * gives -80, and zero or negative gives 0.
     */
    public static int getViewLocation(View viewInstance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        int[] location = new int[2];
        viewInstance.getLocationOnScreen(location);
        return location[0] > 0 ? location[0] * -1 : 0;
    }

    /**
     * The image touch view must be a direct child of a PCUPhotoView, or the cast throws.
     */
    private PCUPhotoView getParentPhotoView(ImageTouchView imageTouchView) {
        return (PCUPhotoView) imageTouchView.getParent();
    }
}
