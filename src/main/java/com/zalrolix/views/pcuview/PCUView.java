/*
 * Builds a layered preview of a product template inside a FrameLayout, using a map of ImageSlot
 * records keyed by slot name. Each setup overload creates the child views and then starts an
 * asynchronous load of the "overlay" slot image. Only the overlay's callback lays out everything
 * else: applyOverlay fills one distorted page layer in z-order, while applyLayers fills separate
 * background, photo, foreground, text and sample layers. The listener gets onLayoutStart first and
 * later onLayoutFinished, and caption colors are recomputed each time a photo finishes loading.
 * itemDataMap and the view maps stay shared afterwards, and putItemData, updatePhoto and
 * setForegroundPath change them in place; setItem has to run before captions are added, because
 * addCaptionView does nothing while styleProvider is null.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.fplib.tools.ViewTools;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.ImageViewAware;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.imageloader.ViewScaleType;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.CaptionLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicLayoutBackground;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskSlot;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.zalrolix.views.TextTouchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * View for a PCU dynamic template.<br>
 * Hosts the overlay, sample/mask, png, photo and caption layers of a template.
 */
public class PCUView extends FrameLayout {
  /**
   * Log tag used by loadImage when it is handed an empty uri.
   */
  private static final String TAG = "PCUView";
  /**
   * Built only by the setup overload without z-orders. sampleTextColor snapshots this layer
   * instead of pageLayer whenever it is non-null.
   */
  @Deprecated
  protected DistortFrameLayout photoLayer;
  /**
   * Caption layer of the layered setup. applyLayers empties and refills it on every pass, placed
   * at the "sample" slot rectangle.
   */
  @Deprecated
  protected DistortFrameLayout textLayer;
  /** Contains the Samples and all photos */
  protected FrameLayout contentContainer;
  /**
   * Inflated from the loading layout and added first, so the content container and overlay draw
   * above it. setLoadingVisible toggles it between VISIBLE and GONE.
   */
  protected FrameLayout loadingView;
  /**
   * Added as the last child, so in a FrameLayout it draws above both the loading view and the
   * content container.
   */
  protected ImageView overlayImage;

  /**
   * Single distorted layer of the z-order setup. It receives png, photo and caption views in
   * bottom-to-top order, with sampleImage added last so it covers them.
   */
  protected DistortFrameLayout pageLayer;

  /** Mask sample */
  @Deprecated
  protected DistortFrameLayout sampleLayer;

  /**
   * Mask sample picture. The z-order path places it on top of pageLayer, and the layered path
   * places it inside sampleLayer.
   */
  protected ImageView sampleImage;
  /** Background Image */
  @Deprecated
  protected DistortFrameLayout backgroundLayer;
  @Deprecated
  protected ImageView backgroundImage;
  /** Foreground Image */
  @Deprecated
  protected DistortFrameLayout foregroundLayer;
  @Deprecated
  protected ImageView foregroundImage;
  /**
   * Value that onInterceptTouchEvent returns unchanged; only setInterceptTouchEvent changes it.
   */
  private boolean interceptTouch = false;
  /**
   * Binds photo views and applies the mask in the branches that isMaskEnabled guards.
   */
  private PhotoEffectHelper photoHelper = new PhotoEffectHelper();
  /** Options for exact bitmap sample mode */
  protected final ImageOptions exactOptions = new ImageOptions.Builder().setCacheOnDisk(true).setCacheInMemory(true)
      .setCenterCrop(true).setPreview(true)
      .setSampleMode(ImageScaleType.EXACTLY).setBitmapConfig(Bitmap.Config.ARGB_8888)
      .setDisplayer(new BitmapDisplayer()).build();
  /** Options without sample scaling */
  protected final ImageOptions noScaleOptions = new ImageOptions.Builder().setCacheOnDisk(true).setCacheInMemory(true)
      .setCenterCrop(true).setPreview(true)
      .setSampleMode(ImageScaleType.NONE).setBitmapConfig(Bitmap.Config.ARGB_8888)
      .setDisplayer(new BitmapDisplayer()).build();
  /** Options for exact bitmap sample mode without center crop */
  protected final ImageOptions noCropOptions = new ImageOptions.Builder().setCacheOnDisk(true).setCacheInMemory(true)
      .setCenterCrop(false).setPreview(true)
      .setSampleMode(ImageScaleType.EXACTLY).setBitmapConfig(Bitmap.Config.ARGB_8888)
      .setDisplayer(new BitmapDisplayer()).build();

  /**
   * Gates all touch input: while false, dispatchTouchEvent returns false, so no child sees events.
   * It is also read when a photo finishes loading, to decide whether gestures are attached.
   */
  protected boolean touchEnabled = false;
  protected boolean editable = false;
  protected Context context;
  /**
   * setup seeds one null entry per png key. applyOverlay creates each view on its first pass and
   * reuses the cached view on later passes.
   */
  protected HashMap<String, ImageTouchView> pngViews = new HashMap<String, ImageTouchView>();
  /**
   * Same lazy scheme as pngViews, keyed by photo slot name. updatePhoto returns early for a key
   * whose view has not been created yet.
   */
  protected HashMap<String, PCUPhotoView> photoViews = new HashMap<String, PCUPhotoView>();
  /**
   * Linked so that refreshCaptionColors walks captions in textKeys order. Entries stay null until
   * addCaptionView builds a view for that slot name.
   */
  protected LinkedHashMap<String, PCUTextView> captionViews = new LinkedHashMap<String, PCUTextView>();
  /**
   * Keys ordered from bottom to top. A key that is in none of pngKeys, photoKeys or textKeys is
   * skipped during layout.
   */
  protected ArrayList<String> zOrders = new ArrayList<String>();
  protected ArrayList<String> pngKeys = new ArrayList<String>();
  protected ArrayList<String> photoKeys = new ArrayList<String>();
  protected ArrayList<String> textKeys = new ArrayList<String>();
  /**
   * setup stores the caller's map itself, so changes made through putItemData, updatePhoto or
   * linked-photo edits are visible to the caller as well.
   */
  protected Map<String, ImageSlot> itemDataMap = new HashMap<String, ImageSlot>();
  /**
   * Shared with every photo view and read for captionEditable and preview; setup replaces it with
   * the caller's instance.
   */
  protected ViewState viewState = new ViewState();

  /**
   * Passed to bindCaption for each caption view as it is created, so changing it affects only
   * captions built afterwards.
   */
  String editSlotName = null; // caption slot selected for editing

  /**
   * Flags handed to photo and caption views. The preview flag, together with hasPhotoImage,
   * decides which mask slot is shown.
   */
  public static class ViewState {
    public boolean showCaption = false;
    boolean editable;
    boolean preview;
    boolean locked;
    boolean captionEditable;

    /**
     * editCaption is stored as captionEditable, and addCaptionView combines it with each caption
     * slot's own editable flag.
     */
    public ViewState(boolean editable, boolean preview, boolean locked, boolean editCaption) {
      this.editable = editable;
      this.preview = preview;
      this.locked = locked;
      this.captionEditable = editCaption;
    }

    /**
     * Every flag starts false: not editable, not preview, not locked, captions not editable.
     */
    public ViewState() {
      this(false, false, false, false);
    }
  }

  /**
   * The constructors only call super. Layers, maps and the loading view exist only after a setup
   * call, so the other methods depend on setup having run.
   */
  public PCUView(Context context) {
    super(context);
  }

  public PCUView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PCUView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /** Setup views and widgets for a template with png, photo and caption items laid out by z-order. */
  public void setup(Context so, HashMap<String, ImageSlot> data, ArrayList<String> zOrders, ArrayList<String> pngKeys,
      ArrayList<String> photoKeys, ArrayList<String> textKeys, ViewState viewState, PCUViewListener listener) {
    // The lists and the data map are kept by reference, not copied.
    this.context = so;
    this.itemDataMap = data;
    this.zOrders = zOrders;
    this.pngKeys = pngKeys;
    this.photoKeys = photoKeys;
    this.textKeys = textKeys;
    this.listener = listener;
    this.viewState = viewState;

    // The view fills its parent. The content container below is the only child positioned by
    // template data.
    this.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    // add overlay image
    this.overlayImage = new ImageView(this.context);
    // Overlay spans the whole view. Its bitmap is fitted later with FIT_CENTER and sized from the
    // "overlay" slot by applyLayout.
    FrameLayout.LayoutParams overlayFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);

    // add loading view (loading...)
    this.loadingView = (FrameLayout) LayoutInflater.from(this.context).inflate(
        AppResources.LayoutIds.loading_view, null);
    FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    // Centers the loading layout inside the full-size frame.
    loadingLayoutParams.gravity = Gravity.CENTER;
    // add container for the mask(sample),png, photo, caption
    this.contentContainer = new FrameLayout(this.context);
    FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);

    // When an "overlay_layout" slot exists, its size and margins place the content container;
    // without one, the container fills the view.
    ImageSlot overlayFrameItem = getItemData("overlay_layout");
    if (overlayFrameItem != null) {
      contentParams.topMargin = overlayFrameItem.topMargin;
      contentParams.leftMargin = overlayFrameItem.leftMargin;
      contentParams.width = overlayFrameItem.width;
      contentParams.height = overlayFrameItem.height;
    }

    // add mask layer(for distort)
    this.pageLayer = new DistortFrameLayout(this.context);

    // The "sample" slot sets pageLayer's size and offset inside the container. For example, a
    // 600x400 slot at 20,30 yields a 600x400 layer inset 20 and 30 pixels.
    ImageSlot slot = getItemData("sample");
    FrameLayout.LayoutParams sampleParams = new FrameLayout.LayoutParams(slot.width, slot.height);
    sampleParams.leftMargin = slot.leftMargin;
    sampleParams.topMargin = slot.topMargin;
    this.pageLayer.setBackgroundResource(AppResources.ColorIds.layer_background);
    // Distortion uses the overlay_layout slot's corners over a rectangle from 0,0 to the sample
    // slot size.
    this.pageLayer.setDistortion(getItemData("overlay_layout").corners, new RectF(0, 0, slot.width, slot.height));

    // mask
    this.sampleImage = new ImageView(this.context);

    // Child order decides drawing order: loading view at the bottom, then content, then overlay on
    // top.
    this.contentContainer.addView(this.pageLayer, sampleParams);
    this.addView(this.loadingView, loadingLayoutParams);
    this.addView(this.contentContainer, contentParams);
    this.addView(this.overlayImage, overlayFrameParams);

    // NOTE: setup png,photo,text items
    pngViews.clear();
    // Null placeholders reserve the keys; the views themselves are built inside applyOverlay once
    // the overlay bitmap arrives.
    for (String key : this.pngKeys) {
      pngViews.put(key, null);
    }
    photoViews.clear();
    for (String key : this.photoKeys) {
      photoViews.put(key, null);
    }
    captionViews.clear();
    for (String key : this.textKeys) {
      captionViews.put(key, null);
    }
    // Starts the asynchronous chain; the png, photo and caption views are added only in the
    // overlay callback.
    this.loadOverlay();
  }

  /**
   * onLayoutStart fires at the beginning of loadOverlay and refreshLayers. onPhotoClick serves
   * both view clicks and image clicks on a photo slot, and onImageClick receives a caption's name
   * when it is tapped.
   */
  public interface PCUViewListener {
    void onLayoutStart(PCUView view);
    /**
     * Notify when all views' images and event listeners are prepared.
     * @param view
     */
    void onLayoutFinished(PCUView view);
    void onPhotoClick(PCUView view, String key);
    void onPhotoEdited(PCUView view, String key, MDPhotoEditHelper helper);
    void onLoadFailed(PCUView view);
    void onImageClick(PCUView pcuView, String caption_slot);
  }

  /**
   * Null is allowed; every callback site checks it before calling.
   */
  protected PCUViewListener listener;

  /**
   * Layered variant: builds separate distorted background, photo, foreground, text and sample
   * layers. Each layer shares the overlay_layout corners mapped from the "mask_layer" slot size.
   */
  public void setup(Context so, HashMap<String, ImageSlot> data,
      ArrayList<String> photoKeys, ArrayList<String> textKeys, ViewState viewState, PCUViewListener listener) {
    this.context = so;
    this.itemDataMap = data;
    this.photoKeys = photoKeys;
    this.textKeys = textKeys;
    this.listener = listener;
    this.viewState = viewState;

    this.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    // add overlay image
    this.overlayImage = new ImageView(this.context);
    FrameLayout.LayoutParams overlayFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);

    // add loading view (loading...)
    this.loadingView = (FrameLayout) LayoutInflater.from(this.context).inflate(
        AppResources.LayoutIds.loading_view, null);
    FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    loadingLayoutParams.gravity = Gravity.CENTER;
    // add container for the mask(sample),png, photo, caption
    this.contentContainer = new FrameLayout(this.context);
    FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);

    ImageSlot overlayFrameItem = getItemData("overlay_layout");
    if (overlayFrameItem != null) {
      contentParams.topMargin = overlayFrameItem.topMargin;
      contentParams.leftMargin = overlayFrameItem.leftMargin;
      contentParams.width = overlayFrameItem.width;
      contentParams.height = overlayFrameItem.height;
    }

    // add mask layer(for distort)
    this.sampleLayer = new DistortFrameLayout(this.context);
    // The sample layer fills the content container; its image is sized later from the chosen mask
    // slot.
    FrameLayout.LayoutParams sampleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    this.sampleLayer.setBackgroundResource(AppResources.ColorIds.layer_background);
    // The same corners and "mask_layer" rectangle are given to every layer, so all of them warp
    // identically.
    this.sampleLayer.setDistortion(getItemData("overlay_layout").corners,
        new RectF(0, 0, getItemData("mask_layer").width, getItemData("mask_layer").height));

    // mask
    this.sampleImage = new ImageView(this.context);
    FrameLayout.LayoutParams sampleImageParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    // add to mask layer
    this.sampleLayer.addView(this.sampleImage, sampleImageParams);

    // add background layer(for distort)
    this.backgroundLayer = new DistortFrameLayout(this.context);
    FrameLayout.LayoutParams backgroundLayoutParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    this.backgroundLayer.setBackgroundResource(AppResources.ColorIds.layer_background);
    this.backgroundLayer.setDistortion(getItemData("overlay_layout").corners,
        new RectF(0, 0, getItemData("mask_layer").width, getItemData("mask_layer").height));

    this.backgroundImage = new ImageView(this.context);
    FrameLayout.LayoutParams backgroundImageParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    // add to backgroundLayer
    this.backgroundLayer.addView(this.backgroundImage, backgroundImageParams);

    // add foreground layer(for distort)
    this.foregroundLayer = new DistortFrameLayout(this.context);
    FrameLayout.LayoutParams foregroundLayoutParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    this.foregroundLayer.setBackgroundResource(AppResources.ColorIds.layer_background);
    this.foregroundLayer.setDistortion(getItemData("overlay_layout").corners,
        new RectF(0, 0, getItemData("mask_layer").width, getItemData("mask_layer").height));

    this.foregroundImage = new ImageView(this.context);
    FrameLayout.LayoutParams foregroundImageParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    // add to foregroundLayer
    this.foregroundLayer.addView(this.foregroundImage, foregroundImageParams);


    //add photo layer
    this.photoLayer = new DistortFrameLayout(this.context);
    FrameLayout.LayoutParams photoImageParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    this.photoLayer.setBackgroundResource(AppResources.ColorIds.layer_background);
    this.photoLayer.setDistortion(getItemData("overlay_layout").corners,
        new RectF(0, 0, getItemData("mask_layer").width, getItemData("mask_layer").height));

    //text layer
    this.textLayer = new DistortFrameLayout(this.context);
    FrameLayout.LayoutParams textImageParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    this.textLayer.setBackgroundResource(AppResources.ColorIds.layer_background);
    this.textLayer.setDistortion(getItemData("overlay_layout").corners,
        new RectF(0, 0, getItemData("mask_layer").width, getItemData("mask_layer").height));


    // Containers are added in drawing order: background, photos, foreground, text, then the sample
    // layer on top of all of them.
    this.contentContainer.addView(this.backgroundLayer, backgroundLayoutParams);

    this.contentContainer.addView(this.photoLayer, photoImageParams);
    this.contentContainer.addView(this.foregroundLayer, foregroundLayoutParams);
    this.contentContainer.addView(this.textLayer, textImageParams);

    this.contentContainer.addView(this.sampleLayer, sampleParams);
    // Same top-level order as the z-order setup: loading view, content, overlay.
    this.addView(this.loadingView, loadingLayoutParams);
    this.addView(this.contentContainer, contentParams);
    this.addView(this.overlayImage, overlayFrameParams);

    // NOTE: setup photo,text items
    photoViews.clear();
    for (String key : this.photoKeys) {
      photoViews.put(key, null);
    }
    captionViews.clear();
    for (String key : this.textKeys) {
      captionViews.put(key, null);
    }
    // Starts the overlay load whose callback fills these layers.
    this.refreshLayers();
  }

  /**
   * Returns null for an unknown key. Several callers dereference the result directly, so slots
   * such as "overlay", "overlay_layout" and "mask_layer" must be present for those paths.
   */
  protected ImageSlot getItemData(String key) {
    return itemDataMap.get(key);
  }

  /**
   * The tag set here is overwritten by applyLayout, which leaves uri plus uniqueKey as the final
   * tag of the same view.
   */
  protected void applyImageBitmap(ImageView view, ImageSlot slot, Bitmap bitmap) {
    view.setTag(slot.uri);
    view.setImageBitmap(bitmap);
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    applyLayout(view, slot);
  }

  /**
   * Puts the bitmap into the inner view but sizes and positions the outer container. The inner
   * view keeps the bare uri as its tag; the container gets uri plus uniqueKey.
   */
  protected void applyImageBitmap(View container, ImageView view, ImageSlot slot, Bitmap bitmap) {
    view.setTag(slot.uri);
    view.setImageBitmap(bitmap);
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    applyLayout(container, slot);
  }

  /**
   * Reuses the view's current params, which must be FrameLayout params, or creates new ones. A
   * slot of 300x200 at left 10 and top 20 gives width 300, height 200, leftMargin 10 and topMargin
   * 20.
   */
  protected void applyLayout(View view, ImageSlot slot) {
    // Plain string concatenation, so a null uniqueKey adds the text "null" to the tag.
    view.setTag(slot.uri + slot.uniqueKey);
    LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
    if (layoutParams == null) {
      layoutParams = new LayoutParams(slot.width, slot.height);
    }
    layoutParams.width = slot.width;
    layoutParams.height = slot.height;
    layoutParams.leftMargin = slot.leftMargin;
    layoutParams.topMargin = slot.topMargin;
    view.setLayoutParams(layoutParams);
  }

  /**
   * Hides the content until applyOverlay decides whether the mask sample must load first. The
   * overlay slot's position x and y are passed as the requested load size.
   */
  protected void loadOverlay() {
    if (this.listener != null) {
      this.listener.onLayoutStart(this);
    }
    this.setLoadingVisible(true);

    final ImageSlot overlaySlot = getItemData("overlay");

    this.contentContainer.setVisibility(View.INVISIBLE);

    // overlay
    BannerLoader.getInstance().loadBannerAuto(overlaySlot.uri, new ImageSize(overlaySlot.position.x, overlaySlot.position.y),
        (uri, imageView, overlayBitmap) -> applyOverlay(overlaySlot, uri, imageView, overlayBitmap));

  }

  /**
   * Runs in the overlay loader's callback, so every png, photo and caption view is built only
   * after the overlay bitmap exists.
   */
  private void applyOverlay(ImageSlot overlaySlot, String uri, View imageView, Bitmap overlayBitmap) {
    // 1. overlay image
    applyImageBitmap(overlayImage, overlaySlot, overlayBitmap);
    // 2. then, mask
    final ImageSlot maskSlot = getItemData("sample");
    // When photo slots exist but none has a picture and this is not a preview, the "sample" image
    // is loaded before the content is revealed. Otherwise the content is shown at once.
    if (!hasPhotoImage() && !viewState.preview) {
      this.contentContainer.setVisibility(View.INVISIBLE);
      // With no sample slot or an empty uri, nothing is loaded: loading ends and the sample is
      // hidden.
      if (maskSlot != null && !TextUtils.isEmpty(maskSlot.uri)) {
        loadImage(maskSlot.uri, new ImageSize(maskSlot.width, maskSlot.height),
            this.exactOptions, new ImageLoadingListener2() {

          @Override
          public void onLoadingStarted(String imageUri, View view) {
            super.onLoadingStarted(imageUri, view);
            // Keeps the content hidden for as long as the sample bitmap is loading.
            contentContainer.setVisibility(View.INVISIBLE);
          }

          @Override
          public void onLoadingFailed(String imageUri, View view, LoadFailure failure) {
            // On failure the listener is told, but the content is still revealed, without the
            // sample image.
            super.onLoadingFailed(imageUri, view, failure);
            if (listener != null) {
              listener.onLoadFailed(PCUView.this);
            }
            setLoadingVisible(false);
            sampleImage.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
          }

          @Override
          public void onLoadingComplete(String imageUri, View view,
              Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);

            // On success the sample bitmap is shown and the content container becomes visible
            // together with it.
            setLoadingVisible(false);
            sampleImage.setVisibility(View.VISIBLE);
            sampleImage.setImageBitmap(loadedImage);

            contentContainer.setVisibility(View.VISIBLE);
          }
        });
      } else {
        this.setLoadingVisible(false);
        sampleImage.setVisibility(View.GONE);
        this.contentContainer.setVisibility(View.VISIBLE);
      }
    } else {
      this.contentContainer.setVisibility(View.VISIBLE);
    }

    // clear before adding these views
    pageLayer.removeAllViews();

    // 3. add png, photo and caption views to the layer in z-order
    for (int i = 0; i < zOrders.size(); i++) {  // zOrder from bottom to top
      // Later keys are added later and therefore draw above earlier ones.
      String key = zOrders.get(i);
      // Lists are checked in the order png, photo, caption, so a key present in more than one list
      // is treated by the first match.
      if (pngKeys.contains(key)) {  // [png]
        ImageSlot itemData = getItemData(key);
        ImageTouchView pngView = pngViews.get(key);
        // First pass only: the view is created and cached, and its bitmap arrives asynchronously
        // through applyPngBitmap. With no slot data, an empty view is still cached and added.
        if (pngView == null) {
          pngView = new ImageTouchView(context);
          if (itemData != null) {
            ImageTouchView finalPngView = pngView;
            BannerLoader.getInstance().loadBannerAuto(itemData.uri, new ImageSize(itemData.position.x, itemData.position.y),
                (pngUri, pngImageView, pngBitmap) -> applyPngBitmap(finalPngView, itemData, pngUri, pngImageView, pngBitmap));
          }
          pngViews.put(key, pngView);
        }
        pageLayer.addView(pngView);
      } else if (photoKeys.contains(key)) {  // [photo]
        // Photo slots are set up with the "sample" slot as their mask slot in this layout.
        final ImageSlot itemData = getItemData(key);
        PCUPhotoView photoView = photoViews.get(key);
        if (photoView == null) {
          photoView = new PCUPhotoView(context);
          if (itemData != null) {
            photoView.setup(context, itemData, maskSlot, viewState,
                new PCUPhotoView.ImageLoadListener() {
                  @Override
                  public void onLoadStarted(PCUPhotoView view) {

                  }

                  // The caption color refresh is queued with post, so it runs later on the UI
                  // thread instead of inside this load callback.
                  @Override
                  public void onLoadComplete(PCUPhotoView imageView) {
                    try {
                      post(this::refreshCaptionColors);
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                    ImageTouchView view = imageView
                        .getImageTouchView();
                    ImageSlot slot = getItemData(key);
                    // view is editable
                    if (touchEnabled) {
                      // Gestures are attached only to slots that are not linked (empty photoKey)
                      // or are locked; unlocked linked slots mirror another slot and stay passive.
                      if (TextUtils.isEmpty(slot.photoKey)
                          || slot.locked) {
                        view.attachTouchListener();
                        view.setGestureEnabled(true);
                      }
                    }

                    final String key2 = key;

                    // The same rule controls click handlers and the photo-changed listener, so
                    // linked unlocked slots never report clicks or edits.
                    if (TextUtils.isEmpty(slot.photoKey)
                        || slot.locked) {
                      view.setOnClickListener(v -> onSlotClick(key2, v));
                      view.setImageOnClickListener(v -> onSlotImageClick(key2, v));

                      imageView
                          .setPhotoChangedListener((v, helper) -> onPhotoEdited(key2, v, helper));
                    }
                  }
                  @Override
                  public void onLoadFailed(PCUPhotoView imageView) {

                  }

                  private void refreshCaptionColors() {
                    PCUView.this.refreshCaptionColors();
                  }

                  private void onSlotClick(String key, View v) {
                    if (listener != null) {
                      listener.onPhotoClick(PCUView.this, key);
                    }
                  }

                  private void onSlotImageClick(String key, View v) {
                    if (listener != null) {
                      listener.onPhotoClick(PCUView.this, key);
                    }
                  }

                  // Copies the edited image metadata into every unlocked slot whose photoKey
                  // equals the edited key, rebinds those views, then notifies the listener. For
                  // example, editing "p1" updates slot "p2" if p2's photoKey is "p1" and p2 is not
                  // locked.
                  private void onPhotoEdited(String key, PCUPhotoView v, MDPhotoEditHelper helper) {
                    for (String destKey : photoKeys) {
                      ImageSlot destSlot = itemDataMap.get(destKey);
                      // NOTE dest photo change
                      if (!TextUtils.isEmpty(destSlot.photoKey)
                          && TextUtils.equals(key, destSlot.photoKey) && !destSlot.locked) {
                        destSlot.imageMeta = helper.getImageMeta();
                        PCUPhotoView destView = photoViews.get(destKey);
                        if (destView != null) {
                          destView.bindViewParams(destSlot, false, null);
                        }
                      }
                    }

                    if (listener != null) {
                      listener.onPhotoEdited(PCUView.this, key, helper);
                    }
                  }
                });
          }
          photoViews.put(key, photoView);
        }
        // Layout first, then rotation about the top-left corner, so a rotated photo stays anchored
        // at its slot margins instead of turning around its center.
        applyLayout(photoView, itemData);
        photoView.setPivotX(0f);
        photoView.setPivotY(0f);
        photoView.setRotation(getItemData(key).rotation);
        this.pageLayer.addView(photoView);
        // set mask-png id to each photo layer
        if (isMaskEnabled()) {
          photoHelper.bindPhoto(photoView, key);
        }
      } else if (textKeys.contains(key)) {
        // Captions are placed at their own z-order position and sized to the sample slot.
        addCaptionView(pageLayer, key, maskSlot);
      }
    }

    // NOTE that this should be on top of png and photo
    this.pageLayer.addView(this.sampleImage);
    // photo mask
    applyLayout(sampleImage, maskSlot);
    // clip the photo by mask frame
    if (isMaskEnabled()) {
      ImageSlot s = getItemData("mask_layer");
      photoHelper.applyMask(this, pageLayer, maskProvider.getMask(), new Size(s.width, s.height));
      pageLayer.setNeedInterceptTouchEvent(true);
    }

    // notify
    if (this.listener != null) {
      // Fires as soon as the views are added; it does not wait for the png or sample loads started
      // above to finish.
      this.listener.onLayoutFinished(this);
    }
  }

  /**
   * The loader's uri and view arguments are ignored. The bitmap goes into the cached png view,
   * which is sized from its own slot.
   */
  private void applyPngBitmap(ImageTouchView pngView, ImageSlot itemData, String uri, View imageView, Bitmap pngBitmap) {
    applyImageBitmap(pngView, itemData, pngBitmap);
  }

  /**
   * Layered counterpart of loadOverlay: same start notification and hidden content, but the
   * overlay callback goes to applyLayers.
   */
  protected void refreshLayers() {
    if (this.listener != null) {
      this.listener.onLayoutStart(this);
    }
    this.setLoadingVisible(true);

    final ImageSlot overlaySlot = getItemData("overlay");

    this.contentContainer.setVisibility(View.INVISIBLE);

    // overlay
    BannerLoader.getInstance().loadBannerAuto(overlaySlot.uri, new ImageSize(overlaySlot.position.x, overlaySlot.position.y),
        (uri, imageView, overlayBitmap) -> applyLayers(overlaySlot, uri, imageView, overlayBitmap));
  }

  /**
   * Rebuilds every layer of the layered setup once the overlay bitmap is ready. It can run more
   * than once, since photo views are cached and the layers are emptied before being refilled.
   */
  private void applyLayers(ImageSlot overlaySlot, String uri, View imageView, Bitmap overlayBitmap) {
    final String maskSlotKey;
    // 1. overlay image
    applyImageBitmap(overlayImage, overlaySlot, overlayBitmap);
    // 2. then, mask
    if (!hasPhotoImage() && !viewState.preview) {
      this.contentContainer.setVisibility(View.INVISIBLE);
      maskSlotKey = "sample";
    } else {
      this.contentContainer.setVisibility(View.VISIBLE);
      maskSlotKey = "mask_layer";
    }
    ImageSlot maskSlot = getItemData(maskSlotKey);
    if (maskSlot != null && !TextUtils.isEmpty(maskSlot.uri)) {
      // The bitmap goes into sampleImage, while the size and offset of the chosen slot are applied
      // to sampleLayer.
      loadImage(maskSlot.uri, new ImageSize(maskSlot.width, maskSlot.height),
          this.exactOptions, new ImageLoadingListener2() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
          super.onLoadingStarted(imageUri, view);
          contentContainer.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, LoadFailure failure) {
          // On failure the listener is notified and the content is revealed; sampleImage keeps
          // whatever it showed before.
          super.onLoadingFailed(imageUri, view, failure);
          if (listener != null) {
            listener.onLoadFailed(PCUView.this);
          }
          setLoadingVisible(false);
          contentContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view,
            Bitmap loadedImage) {
          super.onLoadingComplete(imageUri, view, loadedImage);

          setLoadingVisible(false);
          applyImageBitmap(sampleLayer, sampleImage, maskSlot, loadedImage);
          contentContainer.setVisibility(View.VISIBLE);
        }
      });
    } else {
      this.setLoadingVisible(false);
      this.contentContainer.setVisibility(View.VISIBLE);
    }

    // backgrounds
    final ImageSlot backgroundSlot = getItemData("background");
    if (backgroundSlot != null && !TextUtils.isEmpty(backgroundSlot.uri)) {
      BannerLoader.getInstance().loadBannerAuto(backgroundSlot.uri,
          new ImageSize(overlaySlot.position.x, overlaySlot.position.y),
          (backgroundUri, backgroundImageView, backgroundBitmap) -> applyBackground(backgroundSlot, backgroundUri, backgroundImageView, backgroundBitmap));
    } else {
      backgroundImage.setVisibility(View.GONE);
    }

    // foregrounds
    final ImageSlot frontSlot = getItemData("foreground");
    if (frontSlot != null && !TextUtils.isEmpty(frontSlot.uri)) {
      BannerLoader.getInstance().loadBannerAuto(frontSlot.uri, new ImageSize(overlaySlot.position.x, overlaySlot.position.y),
              (foregroundUri, foregroundImageView, foregroundBitmap) -> applyForeground(frontSlot, foregroundUri, foregroundImageView, foregroundBitmap));
    } else {
      foregroundImage.setVisibility(View.GONE);
    }
    //set layout

    final ImageSlot sampleSlot = getItemData("sample");
    applyLayout(photoLayer, sampleSlot);
    applyLayout(textLayer, sampleSlot);

    if(!hasNoPhotos()){
      photoLayer.setVisibility(View.VISIBLE);
      // Cleared before the cached photo views are added again, for the same single-parent reason
      // as pageLayer.
      photoLayer.removeAllViews();
      for (int i = 0; i < photoKeys.size(); i++) {
        final String key = photoKeys.get(i);
        final ImageSlot photoSlot = getItemData(photoKeys.get(i));
        PCUPhotoView photoView = photoViews.get(key);
        if (photoView == null) {
          photoView = new PCUPhotoView(context);
          if (getItemData(key) != null) {
            // Captured index; only the photo at the last position of photoKeys reports layout
            // completion.
            final int tmpI = i;
            photoView.setup(context, photoSlot, sampleSlot, viewState,
              new PCUPhotoView.ImageLoadListener() {
                @Override
                public void onLoadStarted(PCUPhotoView view) {
                }

                @Override
                public void onLoadComplete(final PCUPhotoView imageView) {
                 try {
                    post(this::refreshCaptionColors);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  ImageTouchView view = imageView.getImageTouchView();
                  ImageSlot slot = getItemData(key);
                  // view is editable
                  if (touchEnabled) {
                    // Touch and click wiring follows the same unlinked-or-locked rule as the
                    // z-order path.
                    if (TextUtils.isEmpty(slot.photoKey)
                        || slot.locked) {
                    view.attachTouchListener();
                    view.setGestureEnabled(true);
                    }
                  }

                  final String key2 = key;

                  if (TextUtils.isEmpty(slot.photoKey)
                      || slot.locked) {
                    view.setOnClickListener(v -> onSlotClick(key2, v));
                    view.setImageOnClickListener(v -> onSlotImageClick(key2, v));

                    imageView.setPhotoChangedListener((v, helper) -> onPhotoEdited(key2, v, helper));

                  }

                  // In this layout, onLayoutFinished fires when the photo at the last index of
                  // photoKeys finishes loading or fails. Earlier photos never notify from here.
                  if (tmpI == photoKeys.size() - 1) {
                    if (listener != null) {
                      listener.onLayoutFinished(PCUView.this);
                    }
                  }
                }

                @Override
                public void onLoadFailed(PCUPhotoView imageView) {
                  // A failure at the last index also counts as finished, so the listener is not
                  // left waiting on a broken image.
                  if (tmpI == photoKeys.size() - 1 && listener != null) {
                    listener.onLayoutFinished(PCUView.this);
                  }
                }

                private void refreshCaptionColors() {
                  PCUView.this.refreshCaptionColors();
                }

                private void onSlotClick(String key, View v) {
                    if (listener != null) {
                      listener.onPhotoClick(PCUView.this, key);
                    }
                }

                private void onSlotImageClick(String key, View v) {
                  if (listener != null) {
                    listener.onPhotoClick(PCUView.this, key);
                  }
                }

                private void onPhotoEdited(String key, PCUPhotoView v, MDPhotoEditHelper helper) {
                  // if there are linked source and dest slots in the data,
                  // we need to update mapped link photo slots
                  for (String destKey : photoKeys) {
                    // Same linked-slot propagation as the z-order path: unlocked slots whose
                    // photoKey names the edited slot receive its image metadata.
                    ImageSlot destSlot = itemDataMap.get(destKey);
                    // NOTE dest photo change
                    if (!TextUtils.isEmpty(destSlot.photoKey)
                        && TextUtils.equals(key, destSlot.photoKey) && !destSlot.locked) {
                      destSlot.imageMeta = helper.getImageMeta();
                      PCUPhotoView destView = photoViews.get(destKey);
                      if (destView != null) {
                        destView.bindViewParams(destSlot, false, null);
                      }
                    }

                  }
                  // notify
                  if (listener != null) {
                    listener.onPhotoEdited(PCUView.this, key, helper);
                  }
                }
              });
          }
          photoViews.put(key, photoView);
        }
        // Photos are laid out and rotated about their top-left corner, as in the z-order path.
        applyLayout(photoView, photoSlot);
        photoView.setPivotX(0f);
        photoView.setPivotY(0f);
        photoView.setRotation(getItemData(photoKeys.get(i)).rotation);
        photoLayer.addView(photoView);
        if (isMaskEnabled()) {
          photoHelper.bindPhoto(photoView, key);
        }

      }
      // Also requires maskProvider, which setItem fills from the template.
      if (isMaskEnabled() && this.maskProvider != null) {
        ImageSlot s = getItemData("mask_layer");
        photoHelper.applyMask(this, this.photoLayer, maskProvider.getMask(), new Size(s.width, s.height));
        photoLayer.setNeedInterceptTouchEvent(true);
      }
    }else{
      photoLayer.setVisibility(View.INVISIBLE);
    }
    // Captions are rebuilt on each pass: addCaptionView creates a new view each time and replaces
    // the entry in captionViews.
    if(textKeys != null && textKeys.size() > 0){
      textLayer.setVisibility(View.VISIBLE);
      textLayer.removeAllViews();
      for(int i =0 ; i < textKeys.size(); i ++){
        String key = textKeys.get(i);
        addCaptionView(textLayer, key, sampleSlot);
      }
    }else{
      textLayer.setVisibility(View.INVISIBLE);
    }
    // With no photo slots no photo callback will ever report completion, so it is reported here;
    // with three photos, completion comes from index 2 instead.
    if (hasNoPhotos() && listener != null) {
      listener.onLayoutFinished(this);
    }

  }

  /**
   * The bitmap goes into backgroundImage, while the slot's size and offset are applied to
   * backgroundLayer.
   */
  private void applyBackground(ImageSlot backgroundSlot, String uri, View imageView, Bitmap backgroundBitmap) {
    backgroundImage.setVisibility(View.VISIBLE);
    applyImageBitmap(backgroundLayer,backgroundImage, backgroundSlot, backgroundBitmap);
  }

  /**
   * Same split for the foreground: bitmap in foregroundImage, layout on foregroundLayer.
   */
  private void applyForeground(ImageSlot frontSlot, String uri, View imageView, Bitmap foregroundBitmap) {
    foregroundImage.setVisibility(View.VISIBLE);
    applyImageBitmap(foregroundLayer,foregroundImage, frontSlot, foregroundBitmap);
  }

  /** A picked photo for a photo slot: its picture, its cart item and its offset in the slot. */
  public static class PhotoInfo {
    public final String uri;
    public final String imagePath;
    /**
     * Optional; when null, createPhotoSlot leaves the slot's offsets at 0.
     */
    public final Point offset;

    public PhotoInfo(String uri, String imagePath, Point offset) {
      this.uri = uri;
      this.imagePath = imagePath;
      this.offset = offset;
    }

    /**
     * Shorthand with no offset.
     */
    public PhotoInfo(String uri, String imagePath) {
      this(uri, imagePath, null);
    }
  }

  /** The photo slot of that key showing the picked photo (handed to updatePhoto). */
  public ImageSlot createPhotoSlot(String key, PhotoInfo info) {
    // Only uri, path, key and offset are set; everything else keeps its default, such as width 0
    // or zIndex -1. mapData treats those defaults as unset when this slot is merged through
    // putItemData.
    ImageSlot slot = new ImageSlot(info.uri, info.imagePath);
    slot.slotKey = key;
    if (info.offset != null) {
      slot.offsetX2 = info.offset.x;
      slot.offsetY2 = info.offset.y;
    }
    return slot;
  }

  /**
   * Does nothing and returns null while the map is empty, for example before setup. A new key
   * stores the given slot; an existing key is updated in place by mapData, and that same object is
   * returned.
   */
  public ImageSlot putItemData(String key, ImageSlot data) {
    if (itemDataMap.isEmpty()) {
      return null;
    }
    ImageSlot oldItem = itemDataMap.get(key);
    ImageSlot finalItem;
    // if it's a new slot, put into map
    if (oldItem == null) {
      finalItem = data;
      itemDataMap.put(key, finalItem);
    }
    // if slot exists, map the properties (non-default values)
    else {
      // Because the old object is changed in place, views already bound to it see the new values
      // without being rebound.
      finalItem = ImageSlot.mapData(oldItem, data);
      itemDataMap.put(key, finalItem);
    }
    return finalItem;
  }

  /**
   * Does nothing before setup, without a foreground slot, or when the path is unchanged. Otherwise
   * it writes the new uri into the slot and reloads, or hides the foreground for an empty path.
   */
  public void setForegroundPath(String path) {
    if (this.itemDataMap.isEmpty()) {
      return;
    }

    // this would simply change image uri and apply to foregroundImage view
    ImageSlot foregroundSlot = getItemData("foreground");
    if (foregroundSlot == null) {
      return;
    }
    // TextUtils.equals treats two nulls as equal, so a null path on a slot with a null uri
    // triggers nothing.
    if (!TextUtils.equals(foregroundSlot.uri, path)) {
      foregroundSlot.uri = path;

      if (!TextUtils.isEmpty(foregroundSlot.uri)) {
        // The overlay slot's position again supplies the requested load size.
        BannerLoader.getInstance().loadBannerAuto(foregroundSlot.uri,
            new ImageSize(this.getItemData("overlay").position.x,
                this.getItemData("overlay").position.y),
            (uri, imageView, foregroundBitmap) -> applyForegroundBitmap(foregroundSlot, uri, imageView, foregroundBitmap));
      } else {
        this.foregroundImage.setVisibility(View.GONE);
      }
    }
  }

  private void applyForegroundBitmap(ImageSlot foregroundSlot, String uri, View imageView, Bitmap foregroundBitmap) {
    foregroundImage.setVisibility(View.VISIBLE);
    applyImageBitmap(foregroundLayer, foregroundImage, foregroundSlot, foregroundBitmap);
  }

  /**
   * Returns silently when no photo view exists yet for the key. The caller's data is bound to the
   * source view, and the method does not write it into itemDataMap for the key itself.
   */
  public void updatePhoto(String key, ImageSlot data, boolean highQuality, PCUPhotoView.ImageLoadListener loadListener) {
    PCUPhotoView photoView = photoViews.get(key);

    if (photoView == null) {
      return;
    }

    photoView.bindViewParams(data, highQuality, loadListener);

    // post process for linked photos
    for (String destKey : photoKeys) {
      ImageSlot destData = itemDataMap.get(destKey);
      if (!TextUtils.isEmpty(destData.photoKey)
          && TextUtils.equals(key, destData.photoKey)
          && !destData.locked) {
        destData.uri = data.uri;
        destData.imagePath = data.imagePath;
        destData.imageMeta = data.imageMeta;
        PCUPhotoView view = photoViews.get(destKey);
        if (view != null) {
          view.bindViewParams(destData, highQuality, null);
        }
      }// end if
    }// end for photoKeys
  }

  /**
   * Caption layout for the item's template; its mask is used only in the branches guarded by
   * isMaskEnabled.
   */
  private CaptionLayout maskProvider;
  /**
   * Null until setItem runs; while it is null, addCaptionView and refreshCaptionColors return
   * without doing anything.
   */
  private DynamicLayout styleProvider;
  private DynamicItem dynamicItem;

  /**
   * Set dynamic item and look up its caption layout and dynamic layout from the template manager.
   * @param item dynamic item instance.
   */
  @Deprecated
  public void setItem(DynamicItem item) {
    dynamicItem = item;
    // Both lookups use the item's template id; the second also needs the layout id to find the
    // style layer.
    maskProvider = DynamicTemplateManager.getInstance().getTemplateLayer(item.getTemplateId());
    styleProvider = DynamicTemplateManager.getInstance().findLayerItem(item.getTemplateId(), item.getLayoutId());
  }

  /**
   * Existing caption views keep the earlier name until the layers are rebuilt and the captions are
   * bound again.
   */
  public void setEditSlotName(String slotName) {
    editSlotName = slotName;
  }

  /**
   * Fetched from the system on the first haptic event and reused afterwards.
   */
  private Vibrator vibrator;

  /** Prepare and layout template captions, add them to the specified layer.
   * The UX: caption text, style+positions.
   */
  private void addCaptionView(ViewGroup layer, String slotName, ImageSlot maskSlot) {
    // no layout, so no caption info anyway
    if (styleProvider == null) {
      return;
    }
    // Needs both the item's caption and the style's slot for this name. If either is missing, no
    // view is added and the captionViews entry keeps its null placeholder.
    DynamicCaption caption = dynamicItem.getCaption(slotName);
    MaskSlot captionSlot = styleProvider.getCaptionSlot(slotName);
    if (caption == null || captionSlot == null) {
      return;
    }

    PCUTextView touchTxtView = new PCUTextView(getContext());
    // Each caption view spans the whole mask slot; bindCaption positions the text within that
    // area.
    touchTxtView.viewWidth = maskSlot.width;
    touchTxtView.viewHeight = maskSlot.height;
    // Editable only when the template slot allows it and the view state enables caption editing.
    touchTxtView.interactive = captionSlot.editable && viewState.captionEditable;
    touchTxtView.bindCaption(caption, captionSlot, editSlotName);

    touchTxtView.setCaptionListeners(new TextTouchView.OnCaptionGestureListener() {
      @Override
      public void onTap(View gestureView) {
        // Reports the caption's own name, which may differ from the slot name used as the map key.
        if (listener != null) {
          listener.onImageClick(PCUView.this, caption.getName());
        }
      }

      @Override
      public void onLongPress(View longClickView) {
      }
    }, new TextTouchView.OnHapticListener() {
      @Override
      public void onHaptic() {
        // Looked up on first use, so no system service is requested unless a haptic event happens.
        if (vibrator == null) {
          vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(50);
      }

    });


    // Added at the layer's origin and sized to the mask slot, matching the width and height given
    // to the view above.
    layer.addView(touchTxtView, new FrameLayout.LayoutParams(maskSlot.width, maskSlot.height));
    // Replaces the null placeholder, or the view from an earlier rebuild.
    captionViews.put(slotName, touchTxtView);
  }

  /**
   * Told about each resolved caption color; set through setRefreshCaptionColorCallBack.
   */
  private CaptionColorCallback captionColorCallback;

  public void setRefreshCaptionColorCallBack(CaptionColorCallback callback) {
    captionColorCallback = callback;
  }

  public interface CaptionColorCallback {
    void onCaptionColorChanged(int color);
  }

  /** Resolve and apply the color of every caption view, notifying the callback for each color. */
  public void refreshCaptionColors() {
    // Any exception stops the loop and is only printed, so captions after the failing one keep
    // their old colors.
    try {
      if (styleProvider == null) {
        return;
      }
      if (captionViews.size() > 0) {
        for (PCUTextView view : captionViews.values()) {
          // Null placeholders for captions that were never built are skipped. The callback fires
          // once per built view, so three captions give three calls.
          if (view != null) {
            int color = resolveCaptionColor(view.getDynamicCaption());
            view.setCaptionColor(color);
            if (captionColorCallback != null) {
              captionColorCallback.onCaptionColorChanged(color);
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Resolve caption color:
   *   1) if caption json specifies the color, use it
   *   2) otherwise sample the color behind the caption:
   *     2.1) if it is one of the palette colors, use it
   *     2.2) if it is neither black nor white, use the first palette color that is neither black nor white (white if none)
   *     2.3) if it is black or white, use the design background color, else the first palette color
   *
   * @param caption
   * @return color
   */
  public int resolveCaptionColor(DynamicCaption caption) {
    // caption json color
    String jsonCaptionColor = caption.getColor();

    // The design background is looked up even when the caption's own color is used.
    DynamicLayoutBackground background = styleProvider.getBackground(dynamicItem.getBackgroundId());

    // use json caption color first
    if (!TextUtils.isEmpty(jsonCaptionColor)) {
      return DeviceUtils.colorWithHexString(jsonCaptionColor);
    }

    // sample the color behind the caption
    int color = sampleTextColor(caption);
    int [] dims = DynamicTemplateManager.getInstance().getDimensions();

    // A sampled color that exactly equals a palette entry is used unchanged.
    for (int i = 0; i < dims.length; i++) {
      if (color == dims[i]) {
        return color;
      }
    }

    // Example with palette black, red, white: sampled white gives the background color if one is
    // set, otherwise black as the first entry; a sampled gray gives red.
    if (color == Color.BLACK || color == Color.WHITE) {
      if (background != null && !TextUtils.isEmpty(background.color)) {
        return DeviceUtils.colorWithHexString(background.color);
      } else {
        return dims[0];
      }
    } else {
      // first palette color that is neither black nor white
      for (int i = 0; i < dims.length; i++) {
        if (dims[i] != Color.BLACK && dims[i] != Color.WHITE) {
          return dims[i];
        }
      }
      return Color.WHITE;
    }
  }

  /** Sample text color (pixel value)
   *
   * @param caption
   * @return pixel color
   */
  private int sampleTextColor(DynamicCaption caption) {
    // In the layered setup the photo layer is snapshotted; in the z-order setup, where photoLayer
    // stays null, the page layer is used.
    Bitmap bitmap = null;
    if (photoLayer != null) {
      bitmap = ViewTools.getSnapshotOfView(photoLayer);
    } else {
      bitmap = ViewTools.getSnapshotOfView(pageLayer);
    }
    View sampledView = photoLayer != null ? photoLayer : pageLayer;
    Rect rect = new Rect();
    int width = sampledView.getMeasuredWidth();
    int height = sampledView.getMeasuredHeight();
    // Caption coordinates are fractions of the measured layer size. On a 1000x800 layer, x 0.1, y
    // 0.25, width 0.5 and height 0.1 give the rectangle 100,200 to 600,280.
    rect.set(
        (int) (width * caption.getX()),
        (int) (height * caption.getY()),
        (int) (width * (caption.getX() + caption.getWidth())),
        (int) (height * (caption.getY() + caption.getHeight())));
    return DeviceUtils.getTextColorOnImage(bitmap, rect);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Returning false rejects the whole gesture, so children get nothing until
    // setTouchEnabled(true).
    if (!this.touchEnabled) {
      return false;
    }
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // When true, this view takes events away from its children.
    return this.interceptTouch;
  }

  public void setTouchEnabled(boolean enabled) {
    this.touchEnabled = enabled;
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  /** Returns true if there are no photo slots or at least one photo slot has an image.
   *
   * @return
   */
  public boolean hasPhotoImage() {
    // True with no photo slots, or when any photo slot has a non-empty uri. Slots missing from the
    // map count as empty.
    if (hasNoPhotos()) {
      return true;
    }
    for (String photoKey : photoKeys) {
      ImageSlot slot = itemDataMap.get(photoKey);
      if (slot != null && !TextUtils.isEmpty(slot.uri)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Relies on photoKeys being non-null; before setup it is the empty list created with the field.
   */
  public boolean hasNoPhotos() {
    return photoKeys.isEmpty();
  }

  protected void loadImage(String uri, ImageSize imageSize, ImageOptions displayOptions,
      final ImageLoadingListener listener) {
    // An empty uri only logs and returns, so none of the listener callbacks run for it.
    if (TextUtils.isEmpty(uri)) {
      ScreenLog.error(TAG, "doLoadImage--->uri==null!");
      return;
    }
    ImageLoader.getInstance().loadBitmap(uri, imageSize, displayOptions, listener);
  }

  public void setLoadingVisible(boolean visible) {
    // GONE rather than INVISIBLE, so the hidden loading view takes no space.
    this.loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void setInterceptTouchEvent(boolean needIntercept) {
    this.interceptTouch = needIntercept;
  }

  /**
   * The getters return the live collections, not copies, so changes made through them affect this
   * view.
   */
  public List<String> getZorders() {
    return this.zOrders;
  }

  public HashMap<String, ImageTouchView> getPngViewMap() {
    return this.pngViews;
  }

  public HashMap<String, PCUPhotoView> getPhotoViewMap() {
    return this.photoViews;
  }

  /**
   * The caption map is a LinkedHashMap, so callers still iterate it in textKeys order.
   */
  public HashMap<String, PCUTextView> getCaptionMap() {
    return this.captionViews;
  }

  private boolean isMaskEnabled() {
    return false;
  }

  /**
   * Data for one slot. Defaults such as 0, -1, null or an empty string mean "not set" to mapData.
   */
  public static class ImageSlot {
    public int quality;
    public String uri;
    /** for bitmap path */
    public String imagePath;
    public String slotKey;
    /**
     * In the shown code its x and y are passed as the requested load size for overlay, png,
     * background and foreground images.
     */
    public Point position = new Point();
    /** image metadata */
    public MDPhotoEditHelper.MDImageMeta imageMeta;
    /** Size in pixel.
     * @see #leftMargin
     * @see #topMargin */
    public int width;
    public int height;
    /** Margins in pixel.
     * @see #width
     * @see #height */
    public int leftMargin;
    public int topMargin;
    public ImageSlot(String uri, String imagePath, Point position) {
      super();
      this.uri = uri;
      this.imagePath = imagePath;
      this.position = position;
    }

    public ImageSlot() {
    }

    public ImageSlot(String uri, String imagePath) {
      this.uri = uri;
      this.imagePath = imagePath;
    }

    public int dpi = 120;
    /**
     * For "overlay_layout", these values are passed as the corners of every layer's distortion.
     */
    public float[] corners = new float[8];
    @Deprecated
    public RectF bounds = new RectF();
    /**
     * Appended to uri to form the tag that applyLayout sets on each view.
     */
    public String uniqueKey;
    public boolean visible = true;
    public boolean flipped = false;
    public String tag = "";
    // advanced
    public String maskName;
    public float rotation;
    public String linkedName;
    /**
     * Names the source slot whose picture this slot mirrors. Empty means the slot is a source and
     * gets touch and clicks; locked keeps a linked slot independent.
     */
    public String photoKey;
    public boolean locked;
    public boolean hidden;

    public int zIndex = -1;
    public int alpha = -1;
    public int minX = Integer.MIN_VALUE;
    public int maxX = Integer.MIN_VALUE;
    public int minY = Integer.MIN_VALUE;
    /**
     * Filled from the picked photo's offset by createPhotoSlot.
     */
    public int offsetX2 = 0;
    public int offsetY2 = 0;
    /** How the deal designers describe a slot (the builders set them; the hint is shown on an empty slot). */
    public String sourceSlotName;
    public boolean ignoreSourceSlot;
    /** Size to load the picture at (0 = the slot size). */
    public int loadWidth;
    public int loadHeight;
    public int fitMode;
    public int alignMode;
    public int shapeStyle;
    public int borderStyle;
    public String hintText;
    public int hintTextColor;
    public int hintBackgroundColor;
    public int hintIconRes;
    public int hintIconWidth;
    public int hintIconHeight;

    /**
     * Copies into target only the fields that source sets to non-default values, then returns
     * target itself. Zero or empty values cannot clear a field; for example, source width 0 and
     * height 400 keep target's width and set its height to 400.
     */
    public static ImageSlot mapData(ImageSlot target, ImageSlot source) {
      if (!TextUtils.isEmpty(source.uri) && !TextUtils.equals(target.uri, source.uri)) {
        target.uri = source.uri;
      }
      if (source.quality != 0 && target.quality != source.quality) {
        target.quality = source.quality;
      }
      if (!TextUtils.isEmpty(source.slotKey) && !TextUtils.equals(target.slotKey, source.slotKey)) {
        target.slotKey = source.slotKey;
      }
      if (!TextUtils.isEmpty(source.imagePath) && !TextUtils.equals(target.imagePath, source.imagePath)) {
        // A new image path also brings along source's metadata, even when that metadata is null.
        target.imagePath = source.imagePath;
        target.imageMeta = source.imageMeta;
      }

      if (source.imageMeta != null && target.imageMeta != source.imageMeta) {
        target.imageMeta = source.imageMeta;
      }

      // Position is copied only when it differs and both coordinates are above 0; this check
      // requires target.position to be non-null.
      if (source.position != null && !source.position.equals(target.position.x, target.position.y)) {
        if (source.position.x > 0 && source.position.y > 0) {
          target.position = source.position;
        }
      }

      if (source.width != 0 && target.width != source.width) {
        target.width = source.width;
      }
      if (source.height != 0 && target.height != source.height) {
        target.height = source.height;
      }
      if (source.leftMargin != 0 && target.leftMargin != source.leftMargin) {
        target.leftMargin = source.leftMargin;
      }
      if (source.topMargin != 0 && target.topMargin != source.topMargin) {
        target.topMargin = source.topMargin;
      }

      // Every new ImageSlot starts with its own non-null float[8], so target usually takes
      // source's corners array, shared by reference, even when all of its values are zero.
      if (source.corners != null && target.corners != source.corners) {
        target.corners = source.corners;
      }
      if (!source.bounds.isEmpty() && target.bounds != source.bounds) {
        target.bounds = source.bounds;
      }
      if (!TextUtils.isEmpty(source.uniqueKey) && !TextUtils.equals(target.uniqueKey, source.uniqueKey)) {
        target.uniqueKey = source.uniqueKey;
      }
      if (source.zIndex != -1 && target.zIndex != source.zIndex) {
        target.zIndex = source.zIndex;
      }
      if (!TextUtils.isEmpty(source.tag) && !TextUtils.equals(target.tag, source.tag)) {
        target.tag = source.tag;
      }
      if (source.zIndex != -1 && target.zIndex != source.zIndex) {
        target.zIndex = source.zIndex;
      }
      if (source.alpha != -1 && target.alpha != source.alpha) {
        target.alpha = source.alpha;
      }
      // A rotation of 0 in source leaves target's rotation unchanged, so this merge cannot reset a
      // rotation to 0.
      if (source.rotation != 0 && target.rotation != source.rotation) {
        target.rotation = source.rotation;
      }

      if (!TextUtils.isEmpty(source.linkedName) && !TextUtils.equals(target.linkedName, source.linkedName)) {
        target.linkedName = source.linkedName;
      }
      if (!TextUtils.isEmpty(source.photoKey) && !TextUtils.equals(target.photoKey, source.photoKey)) {
        target.photoKey = source.photoKey;
      }
      if (!TextUtils.isEmpty(source.maskName) && !TextUtils.equals(target.maskName, source.maskName)) {
        target.maskName = source.maskName;
      }

      // The same object as target, changed in place.
      return target;
    }
  }
}
