/*
 * Lays out a page of photo slots, whose positions are stored as fractions of the page size and
 * shown as child views of a container, and drives touch editing on them. setup sizes the page and
 * binds each registered slot view to its slot. After that, onEasyTouch and the tap and long-press
 * callbacks route gestures: a press picks the photo view under the finger, and the event is either
 * forwarded to that view's image touch view, treated as a drag of a slot border, or, after a long
 * press in dynamic mode, treated as a photo swap drag. Border drags work on slotCache, a copy of
 * the live slots that saveSlotsToCache fills: checkHandleTouch marks which slot edges move
 * together, doDynamicChangeLayout resizes views and writes new fractions into the cache, and on
 * release validateSlotData removes overlaps before commitSlots reports the cache to the
 * ChangeListener. The cache and the live slot list are indexed in parallel, so they must hold the
 * same slots in the same order.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fplib.mode.WDPhoto;
import com.alnoro.jallator.tools.PreferenceStore;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.slot.DynamicSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PageView implements EasyTouchDetector.GestureListener {

    private static final String TAG = "e";

    /**
     * View specific
     */
    protected boolean touchEnabled;
    /**
     * swipeEnabled starts false, so both swipe callbacks return at their first guard unless
     * something sets it.
     */
    protected boolean swipeEnabled;
    protected boolean singleTapEnabled;
    protected boolean doubleTapEnabled;
    protected boolean longTapEnabled;
    protected boolean photoEditEnabled;
    /**
     * While true, setPhotoEditEnabled ignores its calls; only setForbidAllTouch changes this flag.
     */
    protected boolean forbidAllTouch;
    /**
     * Slot image views keyed by exact slot name. refreshSlotViews casts every value to
     * WDImageTouchView, so only such views may be registered. Map lookups are case-sensitive,
     * while slot name comparisons elsewhere use equalsIgnoreCase.
     */
    protected HashMap<String, ImageView> slotViews;
    /**
     * Views keyed by slot name that setSecondaryViewsVisible hides during a border drag; nothing
     * in this class puts entries into it.
     */
    protected HashMap<String, ImageView> hiddenSlotViews;

    /**
     * Page size in pixels. It stays zero until updateSize runs from setup, and every
     * fraction-to-pixel conversion multiplies by these values.
     */
    protected int viewWidth;
    protected int viewHeight;

    protected boolean handlesEnabled;
    protected HandleState handleState;
    /**
     * Created by refreshSlotViews, and only when at least one slot exists; every border call
     * checks it for null.
     */
    protected SlotBorderView slotBorderView;
    /**
     * Edge flags for the selected slot's border. computeAlignment only ever sets them, and
     * showBorder resets them when the selection changes.
     */
    protected SlotAlignment.BorderStyle alignState;
    /**
     * Name of the slot whose border showBorder last framed; performSlotClick and isTouchOnHandle
     * compare against it.
     */
    protected String selectedSlotName;
    protected boolean pendingChange;
    protected boolean showTextBorder;

    /**
     * Must be true, through enterDynamicMode or setDynamicLayout, for checkHandleTouch to find
     * handles and for long presses to arm a swap.
     */
    protected boolean dynamicLayout;
    protected boolean swapEnabled;

    protected ChangeListener changeListener;

    /**
     * Dynamic page specific
     */
    protected ArrayList<DynamicSlot> slotCache;
    /**
     * Drawing sizes in pixels. The constructor sets plain dip conversions, and updateSize rescales
     * them with the page width.
     */
    public float handleSize;
    public float borderThin;
    public float borderWidth;
    /**
     * True from a press that lands on a slot border until the release or cancel. While it is true,
     * moves resize slots instead of panning the photo.
     */
    protected boolean dragHandle;
    protected boolean dragged;
    /**
     * Press position in container pixels. doDynamicChangeLayout measures each move from here, so
     * its deltas are the total since the press, not per event.
     */
    protected int downX;
    protected int downY;
    /**
     * Start point of a swap drag; -1 means unset. It is filled on the first move of a swap and set
     * back to -1 when the swap ends.
     */
    protected int swipeStartX;
    protected int swipeStartY;
    /**
     * Armed by onLongPressShort in dynamic mode and cleared when a swap drag is released or
     * cancelled. While set, single-pointer moves hide the dragged photo instead of editing it.
     */
    protected boolean swapPhoto;
    /**
     * Chosen by hit-testing on each press and tap, so it can be null when a touch misses every
     * photo view.
     */
    WDImageTouchView gestureView; // current gesture operate slot
    /**
     * Live slot picked by checkHandleTouch; doDynamicChangeLayout returns at once while it is
     * null.
     */
    DynamicSlot currentSlot; // current slot
    /**
     * Limit slots chosen by updateHandleSlots from the slots on either side of the dragged border;
     * doDynamicChangeLayout clamps moves so these keep a minimum size.
     */
    DynamicSlot leftmostSlot;
    DynamicSlot topmostSlot;
    DynamicSlot rightmostSlot;
    DynamicSlot bottommostSlot;
    /**
     * Minimum slot size in pixels during a border drag. Because these are static, every PageView
     * shares them. They are computed on the first press that hits a photo and kept from then on
     * once positive.
     */
    protected static int handleGapX;
    protected static int handleGapY;
    /**
     * showBorder prefers this slot while a swap is in progress, provided a live slot has that
     * name; nothing in this class assigns it.
     */
    protected String pendingSlotName;

    private ViewGroup container;
    private Size pageSize;
    private List<DynamicSlot> slotList;

    /**
     * Only stores the container, slots and page size and sets default flags; setup must run next
     * to size the page and attach the border view.
     */
    public PageView(ViewGroup container, List<DynamicSlot> slotList, Size pageSize) {
        super();

        this.touchEnabled = true;
        this.swipeEnabled = false;
        this.singleTapEnabled = true;
        this.doubleTapEnabled = true;
        this.longTapEnabled = true;
        this.photoEditEnabled = true;
        this.forbidAllTouch = false;
        this.slotViews = new HashMap<String, ImageView>();
        this.hiddenSlotViews = new HashMap<String, ImageView>();
        this.handlesEnabled = false;
        this.pendingChange = false;
        this.showTextBorder = false;
        this.dynamicLayout = false;
        this.swapEnabled = false;

        // Provisional dip-based sizes that updateSize replaces once the page width is known.
        this.handleSize = DeviceUtils.dipToPixels(AppContext.getApplication(), 5);
        this.borderThin = DeviceUtils.dipToPixels(AppContext.getApplication(), 1.5f);
        this.borderWidth = DeviceUtils.dipToPixels(AppContext.getApplication(), 2.5f);

        this.slotCache = new ArrayList<DynamicSlot>();
        this.dragHandle = false;
        this.dragged = false;
        // -1 marks the swap start as unset.
        this.swipeStartX = -1;
        this.swipeStartY = -1;
        this.swapPhoto = false;
        gestureView = null;
        currentSlot = null;
        this.leftmostSlot = null;
        this.topmostSlot = null;
        this.rightmostSlot = null;
        this.bottommostSlot = null;
        this.pendingSlotName = null;

        this.container = container;
        this.pageSize = pageSize;
        this.slotList = slotList;

    }

    /**
     * Order matters here: updateSize sets viewWidth and viewHeight before refreshPage builds the
     * border view at that size. Slot views must already be registered with putSlotView, since
     * refreshPage only binds views present in slotViews.
     */
    public void setup() {
        updateSize(pageSize.getWidth(), pageSize.getHeight());
        // HandleState starts disabled, so handlesEnabled comes out false here.
        handleState = new HandleState();
        if (handleState != null) {
            handlesEnabled = handleState.isEnabled();
            // Reads the stored ShowTextBorder flag and defaults to false.
            showTextBorder = PreferenceStore.instance().getBoolean("ShowTextBorder", false);
        }

        refreshPage(false);
    }

    public ViewGroup getContainer() {
        return container;
    }

    private Context getContext() {
        return container.getContext();
    }

    /**
     * Returns the list passed to the constructor itself, so edits made through it, such as the
     * handle flags set in checkHandleTouch, change the caller's slot objects.
     */
    public List<DynamicSlot> getPhotoSlots() {
        return slotList;
    }

    /**
     * Sets the page size and rescales the drawing sizes by viewWidth against 839. It must run
     * before any slot math, because slot fractions are multiplied by these fields.
     */
    protected void updateSize(int w, int h) {

        viewWidth = w;
        viewHeight = h;

        handleSize = DeviceUtils.dipToPixels(AppContext.getApplication(), 5) / 839 * viewWidth;
        borderThin = DeviceUtils.dipToPixels(AppContext.getApplication(), 1.5f) / 839 * viewWidth;
        borderWidth = DeviceUtils.dipToPixels(AppContext.getApplication(), 2.5f) / 839 * viewWidth;
    }


    /**
     * Registers a slot's view under its slot name. A view registered after setup is only tagged
     * and bound at the next refreshSlotViews.
     */
    public void putSlotView(String name, ImageView imageView) {
        slotViews.put(name, imageView);
    }


    protected void refreshPage(boolean cleanBitmap) {
        refreshSlotViews(cleanBitmap, false);
    }

    /**
     * Binds each registered slot view to its live slot and makes sure one border overlay covers
     * the whole page.
     */
    protected void refreshSlotViews(boolean cleanBitmap, boolean fast) {

        List<DynamicSlot> photoSlots = getPhotoSlots();
        if (photoSlots != null) {
            for (DynamicSlot photoSlot : photoSlots) {
                // Slots without a registered view are skipped.
                ImageView slotView = slotViews.get(photoSlot.name);

                if (slotView != null) {
                    // The tag carries the slot name that onSingleTap, getSelectedSlot and
                    // isTouchOnHandle read back later.
                    slotView.setTag(photoSlot.name);

                    // Throws ClassCastException if any registered view is not a WDImageTouchView.
                    WDImageTouchView imageTouchView = (WDImageTouchView) slotView;
                    imageTouchView.setPhotoSlot(photoSlot);
                }
            }
        }
        if (photoSlots != null && photoSlots.size() > 0) {
            // The overlay is added once, at page size. Later refreshes only replace its layout
            // params with the current page size.
            if (slotBorderView == null) {
                slotBorderView = new SlotBorderView(getContext());
                slotBorderView.setSize(viewWidth, viewHeight);

                FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
                getContainer().addView(slotBorderView, frameLayoutParams);
            } else {
                FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
                slotBorderView.setLayoutParams(frameLayoutParams);
            }
        }
        bringBorderToFront();
        getContainer().invalidate();
    }

    /**
     * Refresh image touch view with new bounds (photo slot), and then the bitmap internal data to make them display the latest.
     *
     * @param imageTouchView imageTouchView
     */
    protected void refreshImageTouchView(WDImageTouchView imageTouchView, final DynamicSlot photoSlot, boolean fast) {

        // Does nothing without a mask helper or a slot. Layout params are computed from the slot's
        // fractions, and the mask helper is rebuilt from them only when fast is false, after the
        // helper's metas and the old and new layouts are logged.
        if (imageTouchView.getMaskHelper() == null) {
            return;
        }

        if (photoSlot == null) {
            return;
        }

        FrameLayout.LayoutParams imageLayoutParam = createSlotLayoutParams(photoSlot);
        if (!fast) {


            Log.i(TAG, "doRefreshImageTouchView: " + photoSlot.name + ".getOriginMeta=" + imageTouchView.getMaskHelper().getOriginMeta());
            Log.i(TAG, "doRefreshImageTouchView: " + photoSlot.name + ".getCurrentMeta=" + imageTouchView.getMaskHelper().getCurrentMeta());
            Log.i(TAG, "doRefreshImageTouchView: " + photoSlot.name + ".getRelativeMeta=" + imageTouchView.getMaskHelper().getRelativeMeta());

            // Assumes both the view and its parent carry FrameLayout.LayoutParams and that the
            // parent is a ViewGroup.
            FrameLayout.LayoutParams imageLayout = (FrameLayout.LayoutParams) imageTouchView.getLayoutParams();
            FrameLayout.LayoutParams imageParentLayout = (FrameLayout.LayoutParams) ((ViewGroup) imageTouchView.getParent()).getLayoutParams();

            Log.i(TAG, "doRefreshImageTouchView: " + photoSlot.name + ".imageLayoutParams =" + imageLayout.width + "," + imageLayout.height + "," + imageLayout.leftMargin + "," + imageLayout.topMargin);
            Log.i(TAG, "doRefreshImageTouchView: " + photoSlot.name + ".parentLayoutParams =" + imageParentLayout.width + "," + imageParentLayout.height + "," + imageParentLayout.leftMargin + "," + imageParentLayout.topMargin);
            Log.i(TAG, "doRefreshImageTouchView: " + photoSlot.name + ".updatedLayoutParam   =" + imageLayoutParam.width + "," + imageLayoutParam.height + "," + imageLayoutParam.leftMargin + "," + imageLayoutParam.topMargin);

            updateMaskHelper(imageTouchView, imageLayoutParam);

        }
    }

    /**
     * Recalculate the mask helper according to the new bounds
     * @param imageTouchView
     * @param imageLayoutParams
     */
    protected void updateMaskHelper(WDImageTouchView imageTouchView, FrameLayout.LayoutParams imageLayoutParams) {
        // previous mask helper
        MDPhotoEditHelper previousMaskHelper = imageTouchView.getMaskHelper();
        // A fresh helper is built for the new slot size; the old one is only read for its relative
        // meta.
        MDPhotoEditHelper maskHelper = new MDPhotoEditHelper();

        maskHelper.setInsets(new RectF(0, 0, 0, 0));
        // Measure size and layout size both take the new slot size in pixels, with zero insets.
        maskHelper.setMeasureSize(new SizeF(imageLayoutParams.width, imageLayoutParams.height));
        maskHelper.setLayoutSize(new SizeF(imageLayoutParams.width, imageLayoutParams.height));
        // Assumes the drawable is a BitmapDrawable. The bitmap's pixel size serves as both the
        // original size and the display size.
        BitmapDrawable drawable = (BitmapDrawable)imageTouchView.getDrawable();
        Bitmap bitmap = drawable.getBitmap();
        maskHelper.setOriginalBitmapSize(new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()) ); //original image size
        maskHelper.setDisplaySize(new SizeF(bitmap.getWidth(), bitmap.getHeight()) );//image display size


        // keep the previous relative meta if there is one
        if (previousMaskHelper != null && previousMaskHelper.getRelativeMeta() != null) {
            maskHelper.setRelativeMeta(previousMaskHelper.getRelativeMeta());
        } else {
            maskHelper.resetMeta();
        }

        maskHelper.updateMeta();
        imageTouchView.setInitialMaskHelper_AlwaysApplyFilter(maskHelper);
    }

    /**
     * Uses the cached copy of the view's slot rather than the live one, because the cache is where
     * doDynamicChangeLayout writes the dragged geometry.
     */
    protected void refreshImageTouchViewByCache(WDImageTouchView imageTouchView, boolean fast) {

        DynamicSlot cacheSlot = null;

        DynamicSlot realSlot = imageTouchView.getPhotoSlot();
        if (realSlot == null) {
            Log.e(TAG, "refreshImageTouchViewByCache--->photoSlot==null!");
            return;
        }

        // Matches names ignoring case and stops at the first hit; if no cached slot matches,
        // nothing happens.
        for (int i = 0; i < slotCache.size(); i++) {
            cacheSlot = slotCache.get(i);
            if (cacheSlot.name.equalsIgnoreCase(realSlot.name)) {
                refreshImageTouchView(imageTouchView, cacheSlot, fast);
                break;
            }

        }
    }

    /**
     * Brings the slot view stored under the empty name to the front.
     */
    protected void bringBorderToFront() {
        if (slotViews != null && slotViews.get("") != null) {
            ImageView borderView = slotViews.get("");
            borderView.bringToFront();
        }
    }

    /**
     * Setting forbid to true blocks editing: photo edit turns off, the container's touch listener
     * is removed, and each image touch view is told to let its parent intercept. Clearing it turns
     * editing back on and resets each view's touch state, but does not reattach a container
     * listener.
     */
    public void setForbidAllTouch(boolean forbid) {
        forbidAllTouch = forbid;
        if (forbid) {
            photoEditEnabled = false;
            getContainer().setOnTouchListener(null);
            if (slotViews != null) {
                for (ImageView imageView : slotViews.values()) {
                    if (imageView instanceof WDImageTouchView) {
                        WDImageTouchView imageTouchView = (WDImageTouchView) imageView;
                        imageTouchView.setParentForceInterceptTouchEvent(true);
                    }
                }
            }
        } else {
            // forbidAllTouch is already false at this point, so setPhotoEditEnabled accepts the
            // call.
            photoEditEnabled = true;
            setPhotoEditEnabled(true);
            if (slotViews != null) {
                for (ImageView imageView : slotViews.values()) {
                    if (imageView instanceof WDImageTouchView) {
                        WDImageTouchView imageTouchView = (WDImageTouchView) imageView;
                        imageTouchView.setParentForceInterceptTouchEvent(true);
                        imageTouchView.resetTouchState();
                    }
                }
            }
        }
    }

    /**
     * Hit-tests the warning icon of each PCUPhotoView child, in child order. The icon's position
     * in the container is the sum of three offsets: the photo view in the container, the warning
     * view in the photo view, and the icon in the warning view. The returned view means something
     * only when the flag is true; otherwise it is the icon looked up last, or null.
     */
    public Pair<Boolean, View> findWarningAt(int x, int y) {
        boolean result = false;
        View warningImageView = null;

        int count = this.getContainer().getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = this.getContainer().getChildAt(i);
            if (view instanceof PCUPhotoView) {
                PCUPhotoView phView = (PCUPhotoView) view;

                LinearLayout container = phView.getWarningView();
                warningImageView = container.findViewById(AppResources.Ids.warningIcon);

                if (container != null && warningImageView != null) {
                    float vx = view.getX();
                    float vy = view.getY();
                    float tx = container.getX();
                    float ty = container.getY();
                    float px = warningImageView.getX();
                    float py = warningImageView.getY();
                    float vw = warningImageView.getWidth();
                    float vh = warningImageView.getHeight();
                    // Example: a photo view at (100, 200), a warning view at (10, 5) inside it and
                    // an icon at (4, 4) give an icon origin of (114, 209). A 24-pixel icon then
                    // covers x 114 to 138 and y 209 to 233, edges included.
                    float x1 = vx + tx + px;
                    float y1 = vy + ty + py;
                    if (x >= x1 && x <= x1 + vw && y >= y1 && y <= y1 + vh) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return new Pair<Boolean, View>(result, warningImageView);
    }

    /**
     * True when the point falls, edges included, inside any direct child that is a TextView. getX
     * and getY include translation, so moved views are tested where they appear.
     */
    public boolean isTextAt(int x, int y) {
        boolean result = false;

        int count = this.getContainer().getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = this.getContainer().getChildAt(i);
            {
                float vx = view.getX();
                float vy = view.getY();
                float vw = view.getWidth();
                float vh = view.getHeight();

                if (x >= vx && x <= vx + vw && y >= vy && y <= vy + vh) {
                    if (view instanceof TextView) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same test as isTextAt, but for PCUPhotoView children.
     */
    public boolean isPhotoAt(int x, int y) {
        boolean result = false;

        int count = this.getContainer().getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = this.getContainer().getChildAt(i);
            {
                float vx = view.getX();
                float vy = view.getY();
                float vw = view.getWidth();
                float vh = view.getHeight();

                if (x >= vx && x <= vx + vw && y >= vy && y <= vy + vh) {
                    if (view instanceof PCUPhotoView) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the image touch view of the first PCUPhotoView child, in child order, whose bounds
     * grown by 20 pixels on each side contain the point; otherwise returns null. The slack lets a
     * press just outside a photo, as on a border, still pick that photo.
     */
    public WDImageTouchView findImageTouchViewAt(int x, int y) {
        WDImageTouchView gestureView = null;

        int count = this.getContainer().getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = this.getContainer().getChildAt(i);
            {
                float vx = view.getX();
                float vy = view.getY();
                float vw = view.getWidth();
                float vh = view.getHeight();

                // Example: with photo views at x 0 to 300 and 300 to 600, a press at x 310 lies
                // inside the first view's grown box of -20 to 320, so near a shared edge the
                // lower-indexed child wins.
                int offset = 20;
                RectF rect = new RectF(vx - offset, vy - offset, vx + vw + offset, vy + vh + offset);
                if (rect.contains(x, y)) {
                    if (view instanceof PCUPhotoView) {
                        PCUPhotoView photoView = (PCUPhotoView) view;
                        // Assumes the photo view's image touch view is a WDImageTouchView.
                        gestureView = (WDImageTouchView) photoView.getImageTouchView();
                        break;
                    }
                }
            }
        }

        return gestureView;
    }


    /**
     * Fires the handle hook only while handles are enabled.
     */
    public void updateHandles() {
        if (handlesEnabled) {
            onHandleChanged();
        }
    }

    public boolean isSwappingPhoto() {
        return swapPhoto;
    }

    /**
     * With no target yet, falls back to the view of the first cached slot, or to the view of the
     * first live slot when the cache is empty; the result may be null. With a target, it looks up
     * the view registered under the target photo's slot name and switches to that view when its
     * photo does not equal the target's photo. Any exception there, such as from a null photo or a
     * missing view, is printed and the current target is kept.
     */
    public WDImageTouchView getCurrentImageTouchView() {
        if (gestureView == null) {
            if (slotCache.size() > 0) {
                DynamicSlot slot = null;
                slot = slotCache.get(0);
                ImageView imageView = getImageViewBySlot(slot);
                gestureView = (WDImageTouchView) imageView;
            } else {
                List<DynamicSlot> slots = getPhotoSlots();
                if (slots != null && slots.size() > 0) {
                    ImageView imageView = getImageViewBySlot(slots.get(0));
                    gestureView = (WDImageTouchView) imageView;
                }
            }
        } else {
            try {
                DynamicPhoto photo = gestureView.getPhoto();
                ImageView imageView = getImageViewByName(photo.getSlotName());
                WDImageTouchView view = (WDImageTouchView) imageView;
                if (!photo.equals(view.getPhoto())) {
                    gestureView = view;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return gestureView;
    }


    /**
     * Ignored, with a log, while forbidAllTouch is set, so setForbidAllTouch has the final say.
     */
    public void setPhotoEditEnabled(boolean enabled) {
        if (!forbidAllTouch) {
            this.photoEditEnabled = enabled;
        } else {
            Log.e(TAG, "addGestureListener failed, because forbidAllTouch is true ");
        }
    }


    /**
     * Throws ClassCastException unless the view's parent is a PCUPhotoView.
     */
    private PCUPhotoView getPhotoView(ImageTouchView imageTouchView) {
        return (PCUPhotoView) imageTouchView.getParent();
    }


    /**
     * Routes each raw event and always returns true, so the event counts as consumed even when it
     * is ignored. A press chooses the target and the mode. A move then resizes slots, hides the
     * swap photo or edits the photo, and a release or cancel ends the mode.
     */
    @Override
    public boolean onEasyTouch(View view, MotionEvent event) {

        Log.d("test touch", " onEasyTouch " + event);

        // With touch disabled, events are swallowed rather than passed on.
        if (!touchEnabled) {
            return true;
        }
        if (event == null) {
            Log.e(TAG, "onEasyTouch: event == null");
            return true;
        }
        System.out.println("PageView - onEasyTouch--->>> count = " + event.getPointerCount());
        // Masking drops the pointer index bits. Secondary pointer down and up events
        // therefore arrive as their own action codes and fall through to the default branch.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {


            case MotionEvent.ACTION_DOWN: {

                // Kept as the origin for border-drag deltas in doDynamicChangeLayout.
                downX = (int) event.getX();
                downY = (int) event.getY();

                // The target is re-chosen on every press, which drops the previous one.
                gestureView = findImageTouchViewAt((int) event.getX(), (int) event.getY());

                if (gestureView != null) {

                    dragged = true;

                    // showBorder also records the pressed slot as the selected one when it differs
                    // from the previous selection.
                    setBorderVisible(true);

                    if (dragged) // if dragged is true
                    {
                        // Example: the gaps are 19% of viewHeight, so 190 pixels on a 1000-pixel
                        // page. Because they are static, the first page to set them fixes them for
                        // all pages.
                        if ((handleGapX <= 0) || (handleGapY <= 0)) // if either gap size is not set yet
                        {
                            RectF rc = new RectF(0, 0, 0, 0);
                            handleGapX = (int) (rc.left + viewHeight * 0.19f);
                            handleGapY = (int) (rc.top + viewHeight * 0.19f);
                        }

                        // Handle detection runs only for a single pointer; a multi-touch press
                        // always goes to photo editing.
                        dragHandle = (event.getPointerCount() == 1) ? checkHandleTouch(downX, downY) : false;
                        gestureView = findImageTouchViewAt((int) event.getX(), (int) event.getY());

                        // A border press stops here, so the image view never sees the down event
                        // and the photo is not panned.
                        if (dragHandle) {
                            Log.d(TAG, "onEasyTouch--->ACTION_DOWN: isDragHandle!");
                            if (handlesEnabled) {
                                setSecondaryViewsVisible(false);
                            }
                            return true;
                        }

                    }

                    // Redraws in dynamic mode unless the pressed view and the selected slot's view
                    // carry different tags.
                    if (!isTouchOnHandle() && isDynamicLayout()) {
                        getContainer().invalidate();
                    }

                    // The view's touch state is reset before the down event is forwarded, so the
                    // view starts the gesture fresh.
                    if (photoEditEnabled) {
                        gestureView.setEditEnabled(photoEditEnabled);
                        gestureView.resetTouchState();
                        gestureView.dispatchTouchEvent(transformEvent(event));
                    }

                } else {
                    System.out.println("onTouchEvent--->>>1 m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int currentX = (int) event.getX();
                int currentY = (int) event.getY();

                if (gestureView != null) {
                    // The swap branch needs all three conditions: a swap armed by a long press,
                    // canDynamicChange returning true, and exactly one pointer. A second finger
                    // makes the move fall back to editing.
                    if (!isSwappingPhoto() || !canDynamicChange() || event.getPointerCount() != 1) {
                        dragged = true;
                        Log.d("doDynamicChangelayout", dragHandle + "--" + dragged + "--" + event.getPointerCount() + "--" + gestureView.isTransforming());
                        // Resizing needs a border press, one pointer and an image view that is not
                        // mid-transform; otherwise the move goes to the photo.
                        if (dragHandle && dragged && event.getPointerCount() == 1 && !gestureView.isTransforming()) {
                            doDynamicChangeLayout(currentX, currentY);
                        } else if (photoEditEnabled) {
                            gestureView.dispatchTouchEvent(transformEvent(event));
                        }

                    } else {
                        // The first move of a swap records its start point.
                        if (swipeStartX == -1) {
                            swipeStartX = currentX;
                        }
                        if (swipeStartY == -1) {
                            swipeStartY = currentY;
                        }

                        // The photo hides once the finger has travelled 5 pixels on either axis.
                        // Starting from (100, 100), a move to (103, 105) hides it, while a move to
                        // (104, 104) does not.
                        if ((Math.abs(currentX - swipeStartX) >= 5) || (Math.abs(currentY - swipeStartY) >= 5)) {
                            gestureView.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    System.out.println("onTouchEvent--->>>3 m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {

                System.out.println("WDPageView - onEasyTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());

                // Cancel always ends a border drag. A swap is undone by showing the photo again
                // and clearing the swap state.
                dragHandle = false;
                if (gestureView != null) {
                    if (swapPhoto && canDynamicChange()) {
                        swipeStartX = -1;
                        swipeStartY = -1;
                        swapPhoto = false;
                        gestureView.setVisibility(View.VISIBLE);
                        getContainer().invalidate();
                    }

                    if (photoEditEnabled) {
                        gestureView.dispatchTouchEvent(transformEvent(event));
                    }
                } else {
                    System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (gestureView != null) {
                    // At the end of a swap, the view under the release point becomes the new
                    // target, which may be null, and the dragged photo is shown again.
                    if (swapPhoto && canDynamicChange()) {
                        WDImageTouchView imageControlView = findImageTouchViewAt((int) event.getX(), (int) event.getY());
                        swipeStartX = -1;
                        swipeStartY = -1;
                        if (handlesEnabled) {
                            onHandleChanged();
                        }

                        if (photoEditEnabled) {
                            updateHandles();
                        } else {
                            System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
                        }
                        Log.d(TAG, "onEasyTouch--->ACTION_UP: isSwapPhoto!");
                        swapPhoto = false;
                        gestureView.setVisibility(View.VISIBLE);
                        // The target is switched only after the old one is visible again, because
                        // this assignment may set it to null.
                        gestureView = imageControlView;
                        getContainer().invalidate();
                        setBorderVisible(true);
                    } else if (dragHandle && dragged) {
                        Log.d(TAG, "onEasyTouch--->ACTION_UP: isDragHandle!");
                        dragHandle = false;
                        validateSlotData();
                        commitSlots();
                        if (handlesEnabled) {
                            onHandleChanged();
                        }
                    } else {
                        // For a plain edit gesture, the release goes to the photo and the handles
                        // refresh.
                        if (photoEditEnabled) {
                            gestureView.dispatchTouchEvent(transformEvent(event));
                            updateHandles();
                        }
                    }
                } else {
                    System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
                }
                break;
            }
            default: {
                // any other action, e.g. further pointers going down or up
                if (gestureView == null) {
                    gestureView = findImageTouchViewAt((int) event.getX(), (int) event.getY());
                }
                if (gestureView != null && photoEditEnabled) {
                    gestureView.setEditEnabled(photoEditEnabled);
                    gestureView.dispatchTouchEvent(transformEvent(event));
                    return true;
                }
                System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = " + photoEditEnabled);
                break;
            }
        }

        return true;
    }


    /**
     * Taps are ignored unless both single taps and touch are enabled. The target is re-picked at
     * the tap point, and its tag, the slot name set in refreshSlotViews, decides between
     * snapshotting the slots and normal tap handling.
     */
    @Override
    public void onSingleTap(MotionEvent event) {

        int x = (int) event.getX();
        int y = (int) event.getY();

        Log.d("test touch", "onSigleTap-" + x + "-" + y);

        if (!singleTapEnabled) {
            Log.e(TAG, "onSingleTap--->return, singleTapEnable = " + singleTapEnabled);
            return;
        }

        if (!touchEnabled) {
            Log.e(TAG, "onSingleTap--->return, touchEnable = " + touchEnabled);
            return;
        }

        gestureView = findImageTouchViewAt(x, y);

        if (gestureView == null) {
            System.out.println("Error!!! WDPageView.onSingleTap--->>>m_gesture_imageView==null");
            return;
        }
        // Assumes the tag is a String, as refreshSlotViews sets it.
        String slotName = (String) gestureView.getTag();
        if (swapEnabled && isPhotoNamed(slotName)) {
            saveSlotsToCache();
            getContainer().invalidate();
        } else {
            handleTap(x, y);
        }
    }

    /**
     * A tap on a warning icon clicks only the icon; any other tap goes to the target slot.
     */
    protected void handleTap(int x, int y) {

        boolean isClickOnText = isTextAt(x, y);
        Pair<Boolean, View> result = findWarningAt(x, y);
        boolean isClickOnWarning = result.first;
        View warningImageView = result.second;

        if (isClickOnWarning) {
            warningImageView.performClick();
        } else {
            boolean isClickOnPhoto = isPhotoAt(x, y);
            performSlotClick(gestureView, isClickOnText, isClickOnPhoto);
        }
    }


    /**
     * After the guards, it only re-targets the view under the point.
     */
    @Override
    public void onDoubleTap(final int x, final int y) {

        Log.d("test touch", " onDoubleTouch " + x + "--" + y);

        if (!doubleTapEnabled) {
            Log.e(TAG, "onDoubleTap--->return, doubleTapEnable = " + doubleTapEnabled);
            return;
        }

        if (!touchEnabled) {
            Log.e(TAG, "onDoubleTap--->return, touchEnable = " + touchEnabled);
            return;
        }


        gestureView = findImageTouchViewAt(x, y);

    }

    /**
     * Selects the view under the point and asks for its border, even when no view is hit. In
     * dynamic mode it snapshots the slots into the cache and arms a swap, but only when no border
     * drag is active, the view is not transforming and the view holds a photo.
     */
    @Override
    public void onLongPressShort(MotionEvent e) {

        int x = (int) e.getX();
        int y = (int) e.getY();

        Log.d("test touch", " onLongPress_S " + x + "--" + y);

        if (!longTapEnabled) {
            Log.d(TAG, "onLongPress_S--->return, longTapEnable = " + longTapEnabled);
            Log.e(TAG, "onLongPress_S--->return, longTapEnable = " + longTapEnabled);
            return;
        }

        if (!touchEnabled) {
            Log.e(TAG, "onLongPress_S--->return, touchEnable = " + touchEnabled);
            return;
        }

        gestureView = findImageTouchViewAt(x, y);
        setBorderVisible(true);

        if (gestureView != null) {
            gestureView.startLongPress();
            if (dynamicLayout) {
                saveSlotsToCache();
                getContainer().invalidate();

                if (canDynamicChange()) {
                    if (!dragHandle && !gestureView.isTransforming()) {
                        if (gestureView == null || gestureView.getPhoto() == null) {
                            Log.e(TAG, "WDPageView.onLongPress_S--->m_gesture_imageView==null");
                        } else {
                            swapPhoto = true;
                        }
                    }
                }
            }
        } else {
            System.out.println("Error!!! WDPageView.onLongPress_S--->>>m_gesture_imageView==null");
        }
    }


    /**
     * Delegates entirely, so a long press that reaches this stage re-runs the short-press handling
     * with the same guards.
     */
    @Override
    public void onLongPressLong(MotionEvent e) {

        int x = (int) e.getX();
        int y = (int) e.getY();

        Log.d("test touch", " onLongPress_L " + x + "--" + y);

        Log.d(TAG, "onLongPress_L--->longTapEnable = " + longTapEnabled);

        onLongPressShort(e);
    }

    /**
     * Clears the target's touch state when a long press ends; the swap flag is left for ACTION_UP
     * or ACTION_CANCEL to clear.
     */
    @Override
    public void onLongPressUp(MotionEvent event) {
        Log.d("test touch", " onLongPressUp " + event);

        if (gestureView != null) {
            gestureView.resetTouchState();
        }
    }



    /**
     * Both swipe callbacks only check swipeEnabled and touchEnabled; neither one changes any
     * state.
     */
    @Override
    public void onPageLeftSwipe() {

        if (!swipeEnabled) {
            Log.e(TAG, "onPageLeftSwipe--->return, swipeEnable = " + swipeEnabled);
            return;
        }

        if (!touchEnabled) {
            Log.e(TAG, "onPageLeftSwipe--->return, touchEnable = " + touchEnabled);
            return;
        }
    }

    @Override
    public void onPageRightSwipe() {
        if (!swipeEnabled) {
            Log.e(TAG, "onPageRightSwipe--->return, swipeEnable = " + swipeEnabled);
            return;
        }

        if (!touchEnabled) {
            Log.e(TAG, "onPageRightSwipe--->return, touchEnable = " + touchEnabled);
            return;
        }
    }

    /**
     * Decides using this.gestureView, not the parameter. A tap on the already selected slot while
     * its border is showing passes the click to the view. A tap on another slot selects it by
     * showing its border, and clicks only if the photo view is not being edited. It always returns
     * true.
     */
    public boolean performSlotClick(final View gestureView, boolean clickTextView, boolean clickPhotoView) {
        // The parameter is cast to ImageTouchView, and a null parameter skips everything.
        ImageTouchView imageControlView = (ImageTouchView) gestureView;
        if (imageControlView != null) {
            ImageView currentImageView = null;
            if (!TextUtils.isEmpty(selectedSlotName)) {
                currentImageView = slotViews.get(selectedSlotName);
            }
            if (this.gestureView == currentImageView && isSlotBorderVisible()) {
                imageControlView.performClick();
            } else {
                setBorderVisible(true);
                PCUPhotoView photoView = getPhotoView(this.gestureView);
                if (!photoView.isEditing()) {
                    imageControlView.performClick();
                }
            }
        }

        return true;
    }


    public boolean isPhotoNamed(String slotName) {

        // A null name gives false.
        if (slotName == null) {
            return false;
        }

        List<WDPhoto> allPhotos = new ArrayList<WDPhoto>();
        for (WDPhoto photo : allPhotos) {
            if (photo.getName() != null && photo.getName().compareToIgnoreCase(slotName) == 0) {
                return true;
            }
        }
        return false;
    }


    public boolean isDynamicLayout() {
        return dynamicLayout;
    }

    /**
     * Only flips the flag; enterDynamicMode also snapshots the slots.
     */
    protected void setDynamicLayout(boolean dynamic) {
        dynamicLayout = dynamic;
    }

    public void setSwapEnabled(boolean enabled) {
        swapEnabled = enabled;
    }


    /**
     * Looks up a live slot by name, ignoring case. Null or empty names and misses both return
     * null.
     */
    public DynamicSlot getPhotoSlotByName(String slotName) {

        DynamicSlot photoSlot = null;

        if (TextUtils.isEmpty(slotName)) {
            Log.e(TAG, "getPhotoSlotBySlotName--->slotName==null!");
            return null;
        }

        List<DynamicSlot> photoSlots = getPhotoSlots();
        if (photoSlots != null) {
            for (DynamicSlot slot : photoSlots) {
                if (slot.name.equalsIgnoreCase(slotName)) {
                    photoSlot = slot;
                    break;
                }
            }
        }

        return photoSlot;
    }


    /**
     * Finds the live slot whose name matches the target view's tag, ignoring case. With no target
     * it first tries getCurrentImageTouchView, logging in that case. It returns null when there is
     * still no target, when there are no slots, or when no name matches.
     */
    public DynamicSlot getSelectedSlot() {
        if (gestureView == null) {
            gestureView = getCurrentImageTouchView();
            Log.e(TAG, "getSelectedPhotoSlot--->slot==null!");
            if (gestureView == null) {
                return null;
            }
        }
        String photoName = (String) gestureView.getTag();

        DynamicSlot photoSlot = null;
        List<DynamicSlot> photoSlots = getPhotoSlots();
        if (photoSlots == null || photoSlots.isEmpty()) {
            return photoSlot;
        }

        for (DynamicSlot slot : photoSlots) {
            if (slot.name.equalsIgnoreCase(photoName)) {
                photoSlot = slot;
                break;
            }
        }
        return photoSlot;
    }


    /**
     * Does the same lookup against slotCache, so it returns null while the cache is empty, as it
     * is until enterDynamicMode or a long press fills it; showBorder then falls back to the live
     * slot.
     */
    public DynamicSlot getCachedSelectedSlot() {
        if (gestureView == null) {
            gestureView = getCurrentImageTouchView();
            Log.e(TAG, "getSelectedPhotoSlot--->slot==null!");
        }
        String photoName = (String) gestureView.getTag();

        DynamicSlot photoSlot = null;
        for (DynamicSlot slot : slotCache) {
            if (slot.name.equalsIgnoreCase(photoName)) {
                photoSlot = slot;
                break;
            }
        }

        return photoSlot;
    }


    /**
     * Null-safe lookup by the slot's name. Unlike the slot searches above, the map key must match
     * exactly, case included.
     */
    public ImageView getImageViewBySlot(DynamicSlot slot) {
        if (slot == null) {
            Log.e(TAG, "getImageViewByPhotoSlot--->slot==null!");
            return null;
        }

        if (slotViews == null) {
            Log.e(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
            return null;
        }

        return slotViews.get(slot.name);
    }


    /**
     * Returns null for null or empty names; otherwise it does the same exact-case map lookup.
     */
    public ImageView getImageViewByName(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Log.e(TAG, "getImageViewByPhotoSlotName--->slotName==null!");
            return null;
        }

        if (slotViews == null) {
            Log.e(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
            return null;
        }

        return slotViews.get(slotName);
    }



    private boolean isSlotBorderVisible() {
        return slotBorderView != null && slotBorderView.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing until refreshSlotViews has created the overlay.
     */
    public void setBorderVisible(boolean visible) {
        if (slotBorderView != null) {
            if (visible) {
                showBorder();
            } else {
                hideBorder();
            }
        }
    }

    /**
     * Picks the slot to frame: first the cached copy of the target's slot, then the pending slot
     * during a swap if it names a live slot, then the live copy. If none is found it returns and
     * leaves the border as it was.
     */
    private void showBorder() {

        DynamicSlot slot = getCachedSelectedSlot();
        if (isSwappingPhoto() && pendingSlotName != null && getPhotoSlotByName(pendingSlotName) != null) {
            slot = getPhotoSlotByName(pendingSlotName);
        }
        if (slot == null) {
            slot = getSelectedSlot();
        }
        if (slot == null) {
            return;
        }
        if (alignState == null) {
            alignState = new SlotAlignment.BorderStyle();
        }
        // Alignment flags reset only when the selection moves to another slot, because
        // computeAlignment sets flags and never clears them.
        if (TextUtils.isEmpty(selectedSlotName) || !selectedSlotName.equalsIgnoreCase(slot.name)) {
            alignState.reset();
            selectedSlotName = slot.name;
        }
        computeAlignment(slot, alignState);
        if (slotBorderView != null) {
            slotBorderView.setVisibility(View.VISIBLE);
            slotBorderView.setSlot(slot, viewWidth, viewHeight, alignState);
        }
    }

    private void hideBorder() {
        if (slotBorderView != null) {
            slotBorderView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets each edge flag of param when that edge of the slot lies within 30 units of the opposite
     * edge of another live slot: its left edge against their right edges, its top against their
     * bottoms, and so on. Fractions are scaled by the page size, and a page dimension under 100
     * pixels is multiplied by 100 first.
     */
    protected void computeAlignment(DynamicSlot curSlot, SlotAlignment.BorderStyle param) {

        int bigScale = 100;
        // Example: with viewWidth 839, bigW stays 839. A slot at left 0.5 (419.5) next to one
        // ending at 0.49 (411.1) is 8.4 apart, so its left flag is set. With viewWidth 50, bigW
        // becomes 5000.
        int bigW = viewWidth < bigScale ? viewWidth * bigScale : viewWidth;
        int bigH = viewHeight < bigScale ? viewHeight * bigScale : viewHeight;

        if (curSlot == null) {
            Log.e(TAG, "checkHandle--->slot==null!");
            return;
        }

        if (param == null) {
            Log.e(TAG, "checkHandle--->param==null!");
            return;
        }

        // Flags already true are not tested again, so one neighbor is enough for each edge.
        for (DynamicSlot pairSlot : getPhotoSlots()) {
            if (curSlot.name.equalsIgnoreCase(pairSlot.name)) {
                continue;
            }
            if (!param.left) {
                if (Math.abs(curSlot.left * bigW - (pairSlot.left * bigW + pairSlot.width * bigW)) <= 30) {
                    param.left = true;
                }
            }
            if (!param.top) {
                if (Math.abs(curSlot.top * bigH - (pairSlot.top * bigH + pairSlot.height * bigH)) <= 30) {
                    param.top = true;
                }
            }

            if (!param.right) {
                if (Math.abs(curSlot.left * bigW + curSlot.width * bigW - pairSlot.left * bigW) <= 30) {
                    param.right = true;
                }
            }
            if (!param.bottom) {
                if (Math.abs(curSlot.top * bigH + curSlot.height * bigH - pairSlot.top * bigH) <= 30) {
                    param.bottom = true;
                }
            }

        }
    }


    /**
     * Returns false only when a target exists, a view is registered under selectedSlotName, and
     * the two tags differ; with nothing selected yet it returns true. Both tags must be Strings,
     * as refreshSlotViews sets them.
     */
    protected boolean isTouchOnHandle() {
        ImageView imageView = getImageViewByName(selectedSlotName);
        if (gestureView != null && imageView != null &&
                !((String) gestureView.getTag()).equalsIgnoreCase((String) imageView.getTag())) {
            Log.e(TAG, "isClickDownOnHandle--->different slot!");
            return false;
        }
        return true;
    }


    /**
     * Checks whether the touch point lies on a border of the selected slot and marks the slots that share that border.
     *
     * @param p_x the touch x in page view coordinate.
     * @param p_y the touch y in page view coordinate.
     * @return true if a border handle was touched
     */
    protected synchronized boolean checkHandleTouch(int p_x, int p_y) {
        // Returns false outside dynamic mode or with an empty cache.
        boolean touched = false;

        if (!dynamicLayout) {
            return touched;
        }

        if (slotCache == null || slotCache.size() <= 0) {
            Log.e(TAG, "isClickDownOnHandle--->m_photoSlotsCache==null!");
            return false;
        }

        isTouchOnHandle();
        // getSelectedSlot returns a live slot, so the handle flags below are set on the caller's
        // slot objects.
        currentSlot = getSelectedSlot();

        boolean isHandleOn_Left = false;
        boolean isHandleOn_Right = false;
        boolean isHandleOn_Top = false;
        boolean isHandleOn_Bottom = false;

        // With vcRect all zero, the next tests reduce to whether the press is within 40 pixels of
        // the page's left edge (0) or right edge (viewWidth). Near those edges no vertical handle
        // is taken.
        RectF vcRect = new RectF(0, 0, 0, 0);

        // Otherwise a band 80 pixels wide, centred on the press, decides: a slot edge counts if
        // its x falls in [p_x - 40, p_x + 40). Example on a 1000-pixel page: a slot with left 0.3
        // and width 0.4 has edges at 300 and 700. A press at x 320 gives a band from 280 to 360,
        // so only handleLeft is set.
        Rect uprightRect = new Rect(p_x - 40, 0, p_x + 40, viewHeight);
        if ((Math.abs(p_x - vcRect.left * viewWidth) <= 40) || (Math.abs(p_x - (viewWidth - vcRect.right * viewWidth)) <= 40)) {
            currentSlot.handleLeft = false;
            currentSlot.handleRight = false;
        } else {
            isHandleOn_Left = uprightRect.contains((int) (currentSlot.left * viewWidth), 1);
            currentSlot.handleLeft = isHandleOn_Left;
            isHandleOn_Right = uprightRect.contains((int) (currentSlot.left * viewWidth + currentSlot.width * viewWidth), 1);
            currentSlot.handleRight = isHandleOn_Right;
        }

        // The same test runs vertically. The fixed coordinate 1 lies inside the full-height or
        // full-width band on any page larger than 1 pixel.
        Rect horizontalRect = new Rect(0, p_y - 40, viewWidth, p_y + 40);
        if ((Math.abs(p_y - vcRect.top * viewHeight) <= 40) || (Math.abs(p_y - (viewHeight - vcRect.bottom * viewHeight)) <= 40)) {
            currentSlot.handleTop = false;
            currentSlot.handleBottom = false;
        } else {
            isHandleOn_Top = horizontalRect.contains(1, (int) (currentSlot.top * viewHeight));
            currentSlot.handleTop = isHandleOn_Top;
            isHandleOn_Bottom = horizontalRect.contains(1, (int) (currentSlot.top * viewHeight + currentSlot.height * viewHeight));
            currentSlot.handleBottom = isHandleOn_Bottom;
        }

        List<DynamicSlot> photoSlots = getPhotoSlots();
        DynamicSlot pairSlot = null; // paired slot
        DynamicSlot cachePairSlot = null; // pair slot in cache
        // Walks the live slots and the cache entries by the same index, so the cache must mirror
        // getPhotoSlots in size and order. The current slot's cache entry is brought in line with
        // copyFrom. Every other live slot first has its handles cleared, then gains a handle when
        // one of its edges meets the dragged edge within 30 pixels, so that it moves with the
        // border.
        for (int i = 0; ((photoSlots != null) && (i < photoSlots.size())); i++) {
            pairSlot = photoSlots.get(i);
            cachePairSlot = slotCache.get(i);

            if (currentSlot.name.equalsIgnoreCase(pairSlot.name)) {
                pairSlot.copyFrom(currentSlot);
                cachePairSlot.copyFrom(currentSlot);
                continue;
            } else {
                pairSlot.clearHandles();
                if ((currentSlot.handleLeft || currentSlot.handleRight)) {
                    if (currentSlot.handleLeft) {
                        // A neighbor whose right edge touches the current slot's left edge gets
                        // handleRight. When the current slot has handleRight, a neighbor whose
                        // right edge lines up with the current slot's right edge also gets
                        // handleRight.
                        pairSlot.handleRight = (Math.abs(currentSlot.left * viewWidth - (pairSlot.left * viewWidth + pairSlot.width * viewWidth)) <= 30);
                    }
                    if (currentSlot.handleRight && !pairSlot.handleRight) {
                        pairSlot.handleRight = (Math.abs(currentSlot.left * viewWidth + currentSlot.width * viewWidth - (pairSlot.left * viewWidth + pairSlot.width * viewWidth)) <= 30);
                    }
                    // Cache flags follow the live ones only for the axis being dragged.
                    cachePairSlot.handleRight = pairSlot.handleRight;
                    if (currentSlot.handleRight) {
                        // handleLeft follows the same rule: it goes to a neighbor that starts at
                        // the current slot's right edge, or that shares the current slot's left
                        // edge.
                        pairSlot.handleLeft = (Math.abs((currentSlot.left * viewWidth + currentSlot.width * viewWidth) - pairSlot.left * viewWidth) <= 30);
                    }
                    if (currentSlot.handleLeft && !pairSlot.handleLeft) {
                        pairSlot.handleLeft = (Math.abs(currentSlot.left * viewWidth - pairSlot.left * viewWidth) <= 30);
                    }
                    cachePairSlot.handleLeft = pairSlot.handleLeft;
                }


                // The vertical axis mirrors the horizontal one, using top and bottom.
                if ((currentSlot.handleTop || currentSlot.handleBottom)) {
                    if (currentSlot.handleTop) {
                        pairSlot.handleBottom = (Math.abs(currentSlot.top * viewHeight - (pairSlot.top * viewHeight + pairSlot.height * viewHeight)) <= 30);
                    }
                    if (currentSlot.handleBottom && !pairSlot.handleBottom) {
                        pairSlot.handleBottom = (Math.abs(currentSlot.top * viewHeight + currentSlot.height * viewHeight - (pairSlot.top * viewHeight + pairSlot.height * viewHeight)) <= 30);
                    }
                    cachePairSlot.handleBottom = pairSlot.handleBottom;
                    if (currentSlot.handleBottom) {
                        pairSlot.handleTop = (Math.abs((currentSlot.top * viewHeight + currentSlot.height * viewHeight) - pairSlot.top * viewHeight) <= 30);
                    }
                    if (currentSlot.handleTop && !pairSlot.handleTop) {
                        pairSlot.handleTop = (Math.abs(currentSlot.top * viewHeight - pairSlot.top * viewHeight) <= 30);
                    }
                    cachePairSlot.handleTop = pairSlot.handleTop;
                }
            }
        }


        // The limit slots are recomputed from the new flags before the result is returned.
        updateHandleSlots();

        touched = (currentSlot.handleLeft || currentSlot.handleRight || currentSlot.handleTop || currentSlot.handleBottom);
        return touched;
    }


    /**
     * Picks, for each side of the dragged border, the slot that limits the move. Flags are read
     * from the cache, but the chosen slots come from the live list at the same index, whose
     * geometry keeps its pre-drag values during the drag.
     */
    protected synchronized void updateHandleSlots() {
        leftmostSlot = null;
        topmostSlot = null;
        rightmostSlot = null;
        bottommostSlot = null;

        List<DynamicSlot> photoSlots = getPhotoSlots();
        DynamicSlot slot = null;
        DynamicSlot pairSlot = null;

        for (int i = 0; i < slotCache.size(); i++) {
            pairSlot = photoSlots.get(i);
            slot = slotCache.get(i);
            // Among slots with handleRight, which end at the border, it keeps the one with the
            // largest left; for slots sharing that right edge, that is the narrowest.
            if (slot.handleRight) {
                if (leftmostSlot != null) {
                    if (leftmostSlot.left < pairSlot.left) {
                        leftmostSlot = pairSlot;
                    }
                } else {
                    leftmostSlot = pairSlot;
                }
            }

            // Among slots with handleBottom, it keeps the one with the largest top in the same
            // way.
            if (slot.handleBottom) {
                if (topmostSlot != null) {
                    if (topmostSlot.top < pairSlot.top) {
                        topmostSlot = pairSlot;
                    }
                } else {
                    topmostSlot = pairSlot;
                }
            }

            // Among slots with handleLeft, which start at the border, it keeps the one with the
            // smallest width; on a tie the first one stays.
            if (slot.handleLeft) {
                if (rightmostSlot != null) {
                    if (rightmostSlot.width > pairSlot.width) {
                        rightmostSlot = pairSlot;
                    }
                } else {
                    rightmostSlot = pairSlot;
                }
            }

            // Among slots with handleTop, it keeps the one with the smallest height.
            if (slot.handleTop) {
                if (bottommostSlot != null) {
                    if (bottommostSlot.height > pairSlot.height) {
                        bottommostSlot = pairSlot;
                    }
                } else {
                    bottommostSlot = pairSlot;
                }
            }
        }
    }


    /**
     * Resizes every slot that has a handle flag by the total drag since the press. Moves are
     * clamped so that no slot on either side of the border drops below handleGapX or handleGapY
     * pixels. The new geometry goes only into the cache entries, as fractions, while layouts start
     * from the untouched live slots, so repeated moves never accumulate rounding.
     */
    protected synchronized void doDynamicChangeLayout(int p_x, int p_y) {
        if (currentSlot == null) {
            Log.e(TAG, "doDynamicChangelayout--->m_currentSlot==null!");
            return;
        }

        if (slotCache == null || slotCache.size() <= 0) {
            Log.e(TAG, "doDynamicChangelayout--->m_photoSlotsCache==null!");
            return;
        }

        // Deltas are measured from the press, not from the previous move.
        int new_x = p_x - downX;
        int new_y = p_y - downY;

        Log.d(TAG, "doDynamicChangelayout--->new_x = " + new_x + ", new_y = " + new_y);

        List<DynamicSlot> photoSlots = getPhotoSlots();
        DynamicSlot pairSlot = null; // paired slot
        DynamicSlot cachePairSlot = null; // pair slot in cache

        int gapX = handleGapX;
        int gapY = handleGapY;

        for (int i = 0; ((photoSlots != null) && (i < photoSlots.size())); i++) {
            pairSlot = photoSlots.get(i);
            if (!pairSlot.handleLeft) {
                boolean onRight = pairSlot.handleRight;
            }
            if (!pairSlot.handleTop) {
                boolean onBottom = pairSlot.handleBottom;
            }
        }


        Log.d(TAG, "doDynamicChangelayout--->p_x = " + p_x + ", p_y = " + p_y);

        // Indexes slotCache alongside the live list and relies on the two having the same size and
        // order.
        for (int i = 0; i < photoSlots.size(); i++) {
            pairSlot = photoSlots.get(i);
            cachePairSlot = slotCache.get(i);
            ImageView imageView = getImageViewBySlot(pairSlot);
            if (imageView == null) {
                Log.e(TAG, "doDynamicChangelayout--->imageView = null! slot = " + pairSlot.name);
                continue;
            }

            // Slots with no handle keep their layout.
            if (!pairSlot.handleLeft && !pairSlot.handleTop && !pairSlot.handleRight && !pairSlot.handleBottom) {
                Log.d(TAG, "doDynamicChangelayout--->no need to move! slot = " + pairSlot.name);
                continue;
            }

            // The layout starts from the pre-drag live geometry in pixels, anchored at the top
            // left so the margins are absolute offsets in the page.
            FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(DeviceUtils.mathRound2Int(pairSlot.width * viewWidth), DeviceUtils.mathRound2Int(pairSlot.height * viewHeight));
            imageViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            imageViewLayoutParams.leftMargin = DeviceUtils.mathRound2Int(pairSlot.left * viewWidth);
            imageViewLayoutParams.topMargin = DeviceUtils.mathRound2Int(pairSlot.top * viewHeight);

            // A left handle moves the left edge. A positive delta shrinks this slot and is capped
            // at its own width minus gapX and, when this slot is wider, at the narrowest slot
            // starting at the border. A negative delta grows the slot and is capped so
            // leftmostSlot keeps gapX. Example: with gapX 190 and a width of 400 pixels, a drag of
            // +300 would leave 100, below 190, so new_x becomes 210 and the width becomes 190.
            if (pairSlot.handleLeft) {
                Log.d(TAG, "doDynamicChangelayout--->isHandleOnLeft: name = " + pairSlot.name);
                if (new_x >= 0) {
                    if (pairSlot.width * viewWidth - Math.abs(new_x) < gapX) {
                        new_x = (int) (pairSlot.width * viewWidth - gapX);
                    }
                    if ((rightmostSlot != null) && (pairSlot.width > rightmostSlot.width)) {
                        if (rightmostSlot.width * viewWidth - Math.abs(new_x) < gapX) {
                            new_x = (int) (rightmostSlot.width * viewWidth - gapX);
                        }
                    }
                } else {
                    if ((leftmostSlot != null)) {
                        if (leftmostSlot.width * viewWidth - Math.abs(new_x) < gapX) {
                            new_x = (int) (leftmostSlot.width * viewWidth - gapX) * -1;
                        }
                    }
                }
                // new_x is changed in place, so a clamp applied for this slot also holds for every
                // slot after it in the loop.
                imageViewLayoutParams.leftMargin += new_x;
                imageViewLayoutParams.width -= new_x;
            }

            // A right handle moves only the right edge. Growth is capped by rightmostSlot, and
            // shrinking is capped by this slot's own width and, when this slot is wider, by
            // leftmostSlot.
            if (pairSlot.handleRight) {
                Log.d(TAG, "doDynamicChangelayout--->isHandleOnRight: name = " + pairSlot.name);
                if (new_x >= 0) {
                    if ((rightmostSlot != null)) {
                        if (rightmostSlot.width * viewWidth - Math.abs(new_x) < gapX) {
                            new_x = (int) (rightmostSlot.width * viewWidth - gapX);
                        }
                    }
                } else {
                    if (pairSlot.width * viewWidth - Math.abs(new_x) < gapX) {
                        new_x = (int) (pairSlot.width * viewWidth - gapX) * -1;

                    }
                    if ((leftmostSlot != null) && (pairSlot.width > leftmostSlot.width)) {
                        if (leftmostSlot.width * viewWidth - Math.abs(new_x) < gapX) {
                            new_x = (int) (leftmostSlot.width * viewWidth - gapX) * -1;
                        }
                    }
                }
                imageViewLayoutParams.width += new_x;
            }

            // Vertical handles follow the same rules, using new_y, gapY, topmostSlot and
            // bottommostSlot.
            if (pairSlot.handleTop) {
                Log.d(TAG, "doDynamicChangelayout--->isHandleOnTop: name = " + pairSlot.name);
                if (new_y >= 0) {
                    if ((pairSlot.height * viewHeight - Math.abs(new_y)) < gapY) {
                        new_y = (int) (pairSlot.height * viewHeight - gapY);
                    }

                    if ((bottommostSlot != null)) {
                        if ((pairSlot.height > bottommostSlot.height)) {
                            if ((bottommostSlot.height * viewHeight - Math.abs(new_y)) < gapY) {
                                new_y = (int) (bottommostSlot.height * viewHeight - gapY);
                            }
                        }
                    }
                } else {
                    if ((topmostSlot != null)) {
                        if ((topmostSlot.height * viewHeight - Math.abs(new_y)) < gapY) {
                            new_y = (int) (topmostSlot.height * viewHeight - gapY) * -1;
                        }
                    }
                }
                imageViewLayoutParams.topMargin += new_y;
                imageViewLayoutParams.height -= new_y;
            }

            if (pairSlot.handleBottom) {
                Log.d(TAG, "doDynamicChangelayout--->isHandleOnBottom: name = " + pairSlot.name);
                if (new_y >= 0) {
                    if ((bottommostSlot != null)) {
                        if ((bottommostSlot.height * viewHeight - Math.abs(new_y)) < gapY) {
                            new_y = (int) (bottommostSlot.height * viewHeight - gapY);
                        }
                    }
                } else {
                    if ((pairSlot.height * viewHeight - Math.abs(new_y)) < gapY) {
                        new_y = (int) (pairSlot.height * viewHeight - gapY) * -1;
                    }

                    if ((topmostSlot != null) && (pairSlot.height > topmostSlot.height)) {
                        if ((topmostSlot.height * viewHeight - Math.abs(new_y)) < gapY) {
                            new_y = (int) (topmostSlot.height * viewHeight - gapY) * -1;
                        }
                    }
                }
                imageViewLayoutParams.height += new_y;
            }

            // Values are stored back as fractions in the cache; for example, a left margin of 510
            // on a 1000-pixel page stores 0.51.
            cachePairSlot.left = (float) imageViewLayoutParams.leftMargin / viewWidth;
            cachePairSlot.top = (float) imageViewLayoutParams.topMargin / viewHeight;
            cachePairSlot.width = (float) imageViewLayoutParams.width / viewWidth;
            cachePairSlot.height = (float) imageViewLayoutParams.height / viewHeight;

            getContainer().invalidate();
            // The new params go to the PCUPhotoView parent, and the image view's mask helper is
            // rebuilt from the cache entry just written.
            if (imageView.getParent() instanceof PCUPhotoView) {
                PCUPhotoView phview = (PCUPhotoView) imageView.getParent();
                phview.applyLayoutParams(imageViewLayoutParams);
            }
            refreshImageTouchViewByCache((WDImageTouchView) imageView, false);
            setBorderVisible(true);
        }
    }


    /**
     * Removes overlaps that a drag left in the cache. For each pair, only the slot earlier in the
     * cache is trimmed. If its bottom falls inside the other slot's vertical span, its height is
     * cut so the bottom sits 1% of viewWidth above the other's top; its right edge is handled the
     * same way. RectF.intersects ignores slots that only touch.
     */
    protected synchronized void validateSlotData() {

        float dotTiming = 0.01f;
        for (int i = 0; i < slotCache.size(); i++) {
            DynamicSlot currentSlot = slotCache.get(i);
            // currentRect is built once per slot, so later pairs in the inner loop compare against
            // the rectangle from before any cut made for earlier pairs.
            RectF currentRect = new RectF(currentSlot.left * viewWidth, currentSlot.top * viewHeight, currentSlot.left * viewWidth + currentSlot.width * viewWidth, currentSlot.top * viewHeight + currentSlot.height * viewHeight);
            for (int j = i + 1; j < slotCache.size(); j++) {
                DynamicSlot subSlot = slotCache.get(j);
                RectF subRect = new RectF(subSlot.left * viewWidth, subSlot.top * viewHeight, subSlot.left * viewWidth + subSlot.width * viewWidth, subSlot.top * viewHeight + subSlot.height * viewHeight);
                if (RectF.intersects(currentRect, subRect)) {
                    if (currentRect.bottom > subRect.top && currentRect.bottom < subRect.bottom) {
                        Log.e(TAG, "validSlotData - vertical");
                        // Example on a 1000 by 1000 page: a bottom at 520 over a top at 500 cuts
                        // (520 - 500 + 10) / 1000 = 0.03, which leaves the bottom at 490. The
                        // margin uses viewWidth for both axes.
                        currentSlot.height -= ((currentRect.bottom - subRect.top + viewWidth * dotTiming) / viewHeight);
                    }

                    if (currentRect.right > subRect.left && currentRect.right < subRect.right) {
                        Log.e(TAG, "validSlotData - horizontal");
                        currentSlot.width -= ((currentRect.right - subRect.left + viewWidth * dotTiming) / viewWidth);
                    }
                }
            }

            // A width driven negative is rebuilt from slots in the same row (top within 0.01) that
            // lie to its right. The first gap sets the width, and smaller gaps then replace it,
            // leaving the gap to the nearest such slot minus 0.01. Example: a slot at left 0.2
            // with neighbors at 0.5 and 0.7 ends with width 0.29 in either order.
            if (currentSlot.width < 0) {
                for (int k = 0; k < slotCache.size(); k++) {
                    if (currentSlot.name.equalsIgnoreCase(slotCache.get(k).name)) {
                        continue;
                    }
                    if (Math.abs(currentSlot.top - slotCache.get(k).top) <= dotTiming && currentSlot.left < slotCache.get(k).left) {
                        float horizontalGap = slotCache.get(k).left - dotTiming - currentSlot.left;
                        if ((horizontalGap < currentSlot.width && currentSlot.width > 0) || currentSlot.width < 0) {
                            currentSlot.width = horizontalGap;
                        }
                    }
                }
            }

            // The same repair applies to a negative height, using slots in the same column (left
            // within 0.01) that lie below.
            if (currentSlot.height < 0) {
                for (int k = 0; k < slotCache.size(); k++) {
                    if (currentSlot.name.equalsIgnoreCase(slotCache.get(k).name)) {
                        continue;
                    }
                    if (Math.abs(currentSlot.left - slotCache.get(k).left) <= dotTiming && currentSlot.top < slotCache.get(k).top) {
                        float verticalGap = slotCache.get(k).top - dotTiming - currentSlot.top;
                        if ((verticalGap < currentSlot.height && currentSlot.height > 0) || currentSlot.height < 0) {
                            currentSlot.height = verticalGap;
                        }
                    }
                }
            }


        }
    }


    public synchronized void commitSlots() {
        for (int index = 0; index < slotCache.size(); index++) {
            DynamicSlot sourceSlot = slotCache.get(index);

            DynamicSlot targetSlot = new DynamicSlot();
            targetSlot.copyFrom(sourceSlot);
        }

        // Passes the slotCache list object itself, so later cache changes, such as those from
        // saveSlotsToCache, show through to the listener unless it copies the list.
        if (changeListener != null) {
            changeListener.onSlotsChanged(slotCache);
        }

    }


    /**
     * Copies the current photo slots into the slot cache.
     */
    protected void saveSlotsToCache() {
        // Rebuilds the cache as one new DynamicSlot per live slot, in the live order that the
        // index-paired loops depend on. With no live list the cache stays empty, and
        // checkHandleTouch and doDynamicChangeLayout then refuse border dragging.
        if (slotCache.size() > 0) {
            slotCache.clear();
        }
        List<DynamicSlot> photoSlots = getPhotoSlots();
        if (photoSlots == null) {
            Log.e(TAG, "savePhotoSlotReal2Cache--->photoSlots == null");
            return;
        }

        for (DynamicSlot slot : photoSlots) {
            DynamicSlot newSlot = new DynamicSlot(slot);
            slotCache.add(newSlot);
        }
    }


    /**
     * Shows or hides the hidden-slot views of the cached slots; with an empty cache it does
     * nothing.
     */
    protected void setSecondaryViewsVisible(boolean visible) {
        for (int i = 0; i < slotCache.size(); i++) {
            DynamicSlot photoSlot = slotCache.get(i);
            ImageView v = hiddenSlotViews.get(photoSlot.name);
            if ((v != null)) {
                v.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }


    /**
     * Turns on dynamic layout and swapping, then saves the current slots to the cache
     * when there is an image touch view to work on.
     */
    public void enterDynamicMode() {

        // The snapshot matters because checkHandleTouch finds no handles while the cache is empty.
        // When no image touch view exists at all, the cache is left as it was.
        setDynamicLayout(true);
        setSwapEnabled(true);

        if (gestureView == null) {
            gestureView = getCurrentImageTouchView();
        }
        if (gestureView != null) {
            saveSlotsToCache();
            getContainer().invalidate();
        }
    }


    /**
     * Create a FrameLayout.LayoutParams object according to the photo slot.
     *
     * @param photoSlot the slot to lay out
     * @return FrameLayout.LayoutParams
     */
    protected FrameLayout.LayoutParams createSlotLayoutParams(DynamicSlot photoSlot) {
        FrameLayout.LayoutParams slotLayoutParams;

        // add one pixel to width or height when the rounded values leave a gap
        int width = DeviceUtils.mathRound2Int(photoSlot.width * viewWidth);
        int left = DeviceUtils.mathRound2Int(photoSlot.left * viewWidth);
        // Example: if left 100.4 and width 200.3 round to 100 and 200, the leftovers 0.4 and 0.3
        // add up to 0.7, which is at least 0.5. The width then becomes 201, so the right edge
        // lands at 301, next to the exact 300.7.
        width = photoSlot.width * viewWidth - width + (photoSlot.left * viewWidth - left) >= 0.5f ? width + 1 : width;

        int height = DeviceUtils.mathRound2Int(photoSlot.height * viewHeight);
        int top = DeviceUtils.mathRound2Int(photoSlot.top * viewHeight);
        height = photoSlot.height * viewHeight - height + (photoSlot.top * viewHeight - top) >= 0.5f ? height + 1 : height;

        slotLayoutParams = new FrameLayout.LayoutParams(width, height);
        slotLayoutParams.leftMargin = left;
        slotLayoutParams.topMargin = top;

        return slotLayoutParams;
    }


    /**
     * Needs a non-null gestureView, since its parent photo view is used as the target; every call
     * in onEasyTouch checks that first.
     */
    MotionEvent transformEvent(MotionEvent event) {
        MotionEvent transformedEvent = com.alnoro.wrenda.commonlibrary.tools.touch.TouchEventUtils.transformEventForChildren(event, container, getPhotoView(gestureView));

        return transformedEvent;

    }


    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }


    /**
     * Hook that runs when handles are enabled; it is empty here.
     */
    protected void onHandleChanged() {
    }


    /**
     * Gates swap drags in onEasyTouch and onLongPressShort, and always allows them here.
     */
    public boolean canDynamicChange() {
        return true;
    }

    /**
     * Handle settings read by setup. Only enabled is exposed, and it starts false.
     */
    public static class HandleState {
        private boolean enabled = false;
        private boolean flagB = false;
        private boolean flagC = false;

        public boolean isEnabled() {
            return enabled;
        }
    }

}
