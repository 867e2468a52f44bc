package com.zalrolix.views.pcuview;

import android.text.TextUtils;
import android.util.Size;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageOptions;

import java.util.HashMap;

/**
 * Clips the photos of a product page by the template's mask picture: the photo views are kept by
 * slot key, and the mask is laid over the layer at the mask layer's size.
 */
public class PhotoEffectHelper {
    private final HashMap<String, PCUPhotoView> photos = new HashMap<>();

    public void bindPhoto(PCUPhotoView photoView, String key) {
        photos.put(key, photoView);
    }

    public void applyMask(PCUView view, DistortFrameLayout layer, String maskUri, Size size) {
        if (TextUtils.isEmpty(maskUri)) {
            return;
        }
        ImageView mask = new ImageView(view.getContext());
        mask.setScaleType(ImageView.ScaleType.FIT_XY);
        layer.addView(mask, new FrameLayout.LayoutParams(size.getWidth(), size.getHeight()));
        ImageLoader.getInstance().displayIntoView(maskUri, mask, new ImageOptions.Builder().build());
    }
}
