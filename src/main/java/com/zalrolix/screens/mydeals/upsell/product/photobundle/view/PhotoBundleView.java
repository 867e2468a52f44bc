/*
 * Lays out the photo-bundle preview from a slot map: an overlay image, a content container, a
 * photo layer and one PCUPhotoView per photo key. refreshLayers reports onLayoutStart, sizes the
 * fixed layers from the "overlay", "overlay_layout" and "mask_layer" entries, then adds photo
 * views in photoKeys order. Views are cached in photoViews by key, so loading is set up only the
 * first time a key is seen; later refreshes reuse the views and reapply their layout. Each refresh
 * reports onLayoutFinished either directly or from the last key's load callback.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

public class PhotoBundleView extends PCUView {
    public PhotoBundleView(Context context) {
        super(context);
    }

    public PhotoBundleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoBundleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void applyImageBitmap(ImageView image, ImageSlot imageSlot, Bitmap bitmap) {
        // No bitmap is drawn here. The tag is the slot's quality when bitmap is null and its uri
        // otherwise; refreshLayers passes null, so the overlay's tag is its resource id.
        if (bitmap == null) {
            image.setTag(imageSlot.quality);
        }else {
            image.setTag(imageSlot.uri);
        }

        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        applyLayout(image, imageSlot);
    }

    @Override
    protected void refreshLayers() {
        PCUPhotoView view;

        if (this.listener != null) {
            this.listener.onLayoutStart(this);
        }

        setLoadingVisible(false);

        ImageSlot overLaySlot = getItemData("overlay");
        // The overlay slot's quality is used as a drawable resource id.
        this.overlayImage.setImageResource(overLaySlot.quality);

        applyImageBitmap(this.overlayImage, overLaySlot, null);

        this.photoLayer.setVisibility(View.VISIBLE);
        this.photoLayer.setBackgroundResource(AppResources.DrawableIds.photoLayerBackground);
        applyLayout(this.contentContainer, getItemData("overlay_layout"));
        applyLayout(this.photoLayer, getItemData("mask_layer"));

        if (!hasNoPhotos()) {
            this.photoLayer.setVisibility(View.VISIBLE);
            // Cached views are detached before being re-added below, so each view is added to the
            // layer once per refresh.
            this.photoLayer.removeAllViews();
            // Becomes true when the last key gets a newly set-up view. For example, with three new
            // keys it is set true at i = 2, so the direct onLayoutFinished call is skipped and the
            // load callback sends it. On a later refresh all views are cached, it stays false, and
            // the call is made directly.
            boolean finishOnLoad = false;
            for (int i = 0; i < this.photoKeys.size(); i++) {
                String photoKey = this.photoKeys.get(i);
                final PCUView.ImageSlot slot = getItemData(this.photoKeys.get(i));
                view = this.photoViews.get(photoKey);
                if (view == null) {
                    view = new PCUPhotoView(this.context);
                    // A key with no map entry still gets a view that is cached and added, but it
                    // is never set up.
                    if (this.itemDataMap.get(photoKey) != null) {
                        final int position = i;
                        finishOnLoad = position == this.photoKeys.size() - 1;
                        view.setup(this.context, slot, getItemData("mask_layer"), this.viewState, new PCUPhotoView.ImageLoadListener() {
                            @Override
                            public void onLoadComplete(final PCUPhotoView pcuPhotoView) {
                                ImageTouchView imageTouchView;

                                imageTouchView = pcuPhotoView.getImageTouchView();
                                // Gestures are enabled only when touch is on and the slot is the
                                // visible one.
                                if (PhotoBundleView.this.touchEnabled && slot.visible) {
                                    imageTouchView.attachTouchListener();
                                    imageTouchView.setGestureEnabled(true);
                                }
                                // Only the first visible slot reacts to clicks and edits
                                if (slot.visible && photoKey.endsWith("_0")) {
                                    imageTouchView.setOnClickListener(v1 -> handleImageClick(photoKey, v1));
                                    imageTouchView.setImageOnClickListener(v -> handlePhotoClick(photoKey, v));
                                    pcuPhotoView.setPhotoChangedListener((pcuPhotoView1,mdPhotoEditHelper) -> this.handlePhotoEdited(photoKey, pcuPhotoView1, mdPhotoEditHelper));
                                }
                                // Only the last key's callback reports the finish, matching the
                                // skipped direct call when finishOnLoad is true.
                                if (position == PhotoBundleView.this.photoKeys.size() - 1 && PhotoBundleView.this.listener != null) {
                                    PhotoBundleView.this.listener.onLayoutFinished(PhotoBundleView.this);
                                }
                            }

                            // The view click and the image click both report onPhotoClick with the
                            // same key.
                            private void handleImageClick(String key, View v) {
                                if (PhotoBundleView.this.listener != null) {
                                    PhotoBundleView.this.listener.onPhotoClick(PhotoBundleView.this, key);
                                }
                            }

                            private void handlePhotoClick(String key, View v) {
                                if (PhotoBundleView.this.listener != null) {
                                    PhotoBundleView.this.listener.onPhotoClick(PhotoBundleView.this, key);
                                }
                            }

                            private void handlePhotoEdited(String key, PCUPhotoView view, MDPhotoEditHelper helper) {
                                if (PhotoBundleView.this.listener != null) {
                                    PhotoBundleView.this.listener.onPhotoEdited(PhotoBundleView.this, key, helper);
                                }
                            }

                            @Override
                            public void onLoadStarted(final PCUPhotoView pcuPhotoView) {

                            }

                            @Override
                            public void onLoadFailed(final PCUPhotoView pcuPhotoView) {
                                // A failed load of the last key still reports the finish, so the
                                // listener is not left waiting for onLayoutFinished.
                                if (position == PhotoBundleView.this.photoKeys.size() - 1 && PhotoBundleView.this.listener != null) {
                                    PhotoBundleView.this.listener.onLayoutFinished(PhotoBundleView.this);
                                }
                            }
                        });
                    }
                    this.photoViews.put(photoKey, view);
                }
                // Layout is reapplied on every refresh, including for cached views, so changed
                // slot sizes take effect.
                applyLayout(view, slot);
                this.photoLayer.addView(view);
            }
            if (!finishOnLoad && this.listener != null) {
                this.listener.onLayoutFinished(this);
            }
        } else {
            // With no photos, the layer is hidden and the finish is reported at once.
            this.photoLayer.setVisibility(View.INVISIBLE);
            if (this.listener != null) {
                this.listener.onLayoutFinished(this);
            }
        }

    }


}
