/*
 * Loads images through Glide behind a lazily created singleton that does nothing until setContext
 * supplies a Context. The display* helpers funnel into four paths: loadBitmap hands a bitmap to a
 * listener, loadIntoView fills an ImageView, loadIntoHolder fills an ImageHolder, and fetchBitmap
 * blocks for the result. Each path turns the uri into a Glide model and builds RequestOptions from
 * ImageOptions plus a target size. It then relays Glide's target callbacks to the
 * ImageLoadingListener. The size is the explicit argument if one is given, else the measured view
 * or holder dimensions when both are positive, else none.
 */
package com.zalrolix.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.zalrolix.imageloader.glide.support.LoadPriority;
import com.zalrolix.imageloader.glide.support.ScaleStrategies;

import java.util.concurrent.ExecutionException;

/**
 * Loads images with Glide
 */
public class ImageLoader {

    private static ImageLoader instance = null;

    /**
     * Shared by every load; each path checks it for null and skips the request, with no listener
     * callback, while it is unset.
     */
    private Context context = null;

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * loadBitmap, loadIntoView, loadIntoHolder and fetchBitmap skip their work while no context has
     * been set.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * With null size and options, buildRequest starts from empty RequestOptions with CENTER_INSIDE
     * downsampling and no override. The CustomTarget then asks Glide for the image at its original
     * dimensions.
     */
    public void displayImage(String uri, ImageLoadingListener listener) {
        loadBitmap(uri, (ImageSize) null, null, listener);
    }

    public void displayImageWithSize(String uri, ImageSize size, ImageLoadingListener listener) {
        loadBitmap(uri, size, null, listener);
    }

    public void displayImageWithOptions(String uri, ImageOptions options, ImageLoadingListener listener) {
        loadBitmap(uri, (ImageSize) null, options, listener);
    }

    /** What Glide loads for a uri: a "drawable://123" uri is the app's drawable of that id. */
    private static Object model(String uri) {
        return ImageScheme.ofUri(uri) == ImageScheme.DRAWABLE ? (Object) Integer.valueOf(ImageScheme.DRAWABLE.stripScheme(uri)) : uri;
    }

    /**
     * No view is involved, so the size comes only from the argument. The listener always gets a
     * null view and a null failure reason, and onLoadCleared is empty because the bitmap is only
     * passed to the listener, never kept.
     */
    public void loadBitmap(final String uri, final ImageSize size, ImageOptions options, final ImageLoadingListener listener) {
        if (context == null) {
            return;
        }
        Glide.with(context)
                .asBitmap()
                .load(model(uri))
                .apply(buildRequestFromView(null, options, size))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        if (listener != null) {
                            listener.onLoadingFailed(uri, null, null);
                        }
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (listener != null) {
                            listener.onLoadingComplete(uri, null, resource);
                        }
                    }
                });
    }

    public void displayIntoView(String uri, ImageView view, ImageOptions options) {
        loadIntoView(uri, view, null, options, null);
    }

    public void displayIntoViewWithListener(String uri, ImageView view, ImageOptions options, ImageLoadingListener listener) {
        loadIntoView(uri, view, null, options, listener);
    }

    /**
     * An empty uri returns before any request or callback. The listener never hears of it, and any
     * placeholder in the options is not shown.
     */
    public void loadIntoView(final String uri, final ImageView imageView, final ImageSize size, final ImageOptions options, final ImageLoadingListener listener) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        // A listener-only load still runs when the view is null; it uses a plain CustomTarget and
        // reports a null view to the listener.
        Target<Bitmap> target = null;
        if (imageView != null) {
            // Glide tracks an ImageViewTarget's request on the view itself, so starting a new load
            // into the same view cancels the one already running.
            target = new ImageViewTarget<Bitmap>(imageView) {
                @Override
                public void onLoadStarted(Drawable placeholder) {
                    super.onLoadStarted(placeholder);
                    if (listener != null) {
                        listener.onLoadingStarted(uri, imageView);
                    }
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    if (listener != null) {
                        listener.onLoadingFailed(uri, imageView, null);
                    }
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    // The view is blanked first; super then shows the placeholder drawable, if the
                    // options set one.
                    if (imageView != null) {
                        imageView.setImageBitmap(null);
                    }
                    super.onLoadCleared(placeholder);
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    // super routes the bitmap through setResource below, so the view already shows
                    // it when the listener's onLoadingComplete runs.
                    super.onResourceReady(resource, transition);
                    if (listener != null) {
                        listener.onLoadingComplete(uri, imageView, resource);
                    }
                }

                @Override
                protected void setResource(Bitmap resource) {
                    if (imageView != null) {
                        imageView.setImageBitmap(resource);
                    }
                }
            };
        }
        else {
            target = new CustomTarget<Bitmap>() {
                @Override
                public void onLoadStarted(Drawable placeholder) {
                    super.onLoadStarted(placeholder);
                    if (listener != null) {
                        listener.onLoadingStarted(uri, imageView);
                    }
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    if (listener != null) {
                        listener.onLoadingFailed(uri, imageView, null);
                    }
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    if (listener != null) {
                        listener.onLoadingComplete(uri, imageView, resource);
                    }
                }
            };
        }
        // The target is built even when context is null, but then no request starts and none of
        // its callbacks fire.
        if (context != null) {
            Glide.with(context)
                    .asBitmap()
                    .apply(buildRequestFromView(imageView, options, size))
                    .load(model(uri))
                    .into(target);
        }
    }


    /**
     * Passing a null size makes buildRequestFromHolder use the holder's own width and height when
     * both are positive.
     */
    public void displayIntoHolder(final String uri, final ImageHolder holder, final ImageOptions options, final ImageLoadingListener listener) {
        loadIntoHolder(uri, holder, options, null, listener);
    }

    public void loadIntoHolder(final String uri, final ImageHolder holder, final ImageOptions options, final ImageSize size, final ImageLoadingListener listener) {
        if (context != null) {
            final View view = holder.getView();
            Glide
                    .with(context)
                    .asBitmap()
                    .apply(buildRequestFromHolder(holder, options, size))
                    .load(model(uri))
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            super.onLoadStarted(placeholder);
                            if (listener != null) {
                                listener.onLoadingStarted(uri, view);
                            }
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            if (listener != null) {
                                listener.onLoadingFailed(uri, view, null);
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            if (holder != null) {
                                holder.setBitmap(null);
                            }
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // The bitmap goes into the holder before the listener is told, so the
                            // listener sees the holder already filled.
                            if (holder != null) {
                                holder.setBitmap(resource);
                            }
                            if (listener != null) {
                                listener.onLoadingComplete(uri, view, resource);
                            }
                        }


                    });

        }
    }


    /**
     * Loads the bitmap synchronously.
     *
     * @param uri
     * @param size
     * @param options
     */
    public Bitmap fetchBitmap(String uri, ImageSize size, ImageOptions options) {
        // Blocks the calling thread until Glide finishes. Glide rejects this blocking get on the
        // main thread, so callers must be on a background thread.
        if (context != null) {
            try {
                return Glide.with(context)
                        .asBitmap()
                        .apply(buildRequestFromView(null, options, size))
                        .load(model(uri))
                        .submit()
                        .get();
            } catch (ExecutionException | InterruptedException e) {
                // The interrupt flag is restored so the caller can still see the interruption;
                // every failure ends in a null return.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                e.printStackTrace();
            }
        }
        return null;
    }

    public void cancelDisplay(ImageView imageView) {
    }

    private RequestOptions buildRequestFromHolder(ImageHolder holder, ImageOptions options, ImageSize size) {
        if (size == null) {
            if (holder != null && holder.getWidth() > 0 && holder.getHeight() > 0) {
                size = new ImageSize(holder.getWidth(), holder.getHeight());
            }
        }
        return buildRequest(options, size);
    }

    /**
     * Example: a laid-out 300x200 view gives ImageSize(300, 200). An unmeasured view with width 0
     * gives no size, so only the options' own override, if any, limits decoding.
     */
    private RequestOptions buildRequestFromView(ImageView view, ImageOptions options, ImageSize size) {
        if (size == null) {
            if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                size = new ImageSize(view.getWidth(), view.getHeight());
            }
        }
        return buildRequest(options, size);
    }

    /**
     * The size override is applied after toRequestOptions, so it replaces the options' own.
     * Options of width 100 and height 100 with a 300x200 view end at 300x200.
     */
    private RequestOptions buildRequest(ImageOptions options, ImageSize size) {
        RequestOptions requestOptions = null;
        if (options != null) {
            requestOptions = options.toRequestOptions();
        }
        // toRequestOptions always returns a new object, so this branch is taken only when no
        // options were given.
        if (requestOptions == null) {
            requestOptions = new RequestOptions();
        }
        if (size != null) {
            requestOptions.override(size.getWidth(), size.getHeight());
        }
        requestOptions.downsample(toResizeTransform(options));

        // Disallowing hardware bitmaps keeps every result in a software config that callers can
        // read pixels from or draw on a software canvas.
        requestOptions.disallowHardwareConfig();
        if (options != null) {
            // Without options the request keeps Glide's default priority.
            requestOptions.priority(LoadPriority.toGlidePriority(options.getPriority()));
        }
        return requestOptions;
    }


    private DownsampleStrategy toResizeTransform(ImageOptions options) {
        ImageScaleType type = options != null ? options.getSampleMode() : null;
        // Null options, or a null sample mode, give CENTER_INSIDE. ImageOptions' default
        // IN_SAMPLE_POWER_OF_2 also maps to it.
        DownsampleStrategy result = DownsampleStrategy.CENTER_INSIDE;
        if (type != null) {
            switch (type) {
                case NONE:
                case NONE_SAFE:
                    result = ScaleStrategies.NO_SCALE;
                    break;
                case IN_SAMPLE_POWER_OF_2:
                case IN_SAMPLE_INT:
                case EXACTLY:
                    result = DownsampleStrategy.CENTER_INSIDE;
                    break;
                case EXACTLY_STRETCHED:
                    // CENTER_OUTSIDE scales so the image covers the whole target instead of
                    // fitting inside it.
                    result = DownsampleStrategy.CENTER_OUTSIDE;
                    break;
            }
        }
        return result;
    }

    public void clearMainMemory() {
        if(context != null){
            // Glide requires clearMemory on the main thread, so the call is posted there and runs
            // later, not before this method returns.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Glide.get(context).clearMemory();
                }
            });
        }
    }

    public void clearDiskCache() {
    }
}
