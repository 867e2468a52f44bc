// Stand-in for uCrop (the served 2.2.0 is built on the support library, which this AndroidX app does not carry): the builder the avatar picker calls; UCropActivity hands the picked image back uncropped.
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";

    private final Intent cropIntent = new Intent();
    private final Bundle cropOptions = new Bundle();

    private UCrop(Uri source, Uri destination) {
        cropOptions.putParcelable(EXTRA_INPUT_URI, source);
        cropOptions.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    /**
     * Size, aspect ratio and Options are only stored; UCropActivity here reads just the two Uris
     * and returns the image uncropped, unlike uCrop, which applies them.
     */
    public UCrop withMaxResultSize(int width, int height) {
        cropOptions.putInt("MaxSizeX", width);
        cropOptions.putInt("MaxSizeY", height);
        return this;
    }

    public UCrop withAspectRatio(float x, float y) {
        cropOptions.putFloat("AspectRatioX", x);
        cropOptions.putFloat("AspectRatioY", y);
        return this;
    }

    public UCrop withOptions(Options options) {
        cropOptions.putAll(options.optionBundle);
        return this;
    }

    public void start(Context context, Fragment fragment) {
        fragment.startActivityForResult(getIntent(context), REQUEST_CROP);
    }

    public Intent getIntent(Context context) {
        cropIntent.setClass(context, UCropActivity.class);
        cropIntent.putExtras(cropOptions);
        return cropIntent;
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static class Options {
        final Bundle optionBundle = new Bundle();

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            optionBundle.putString("CompressionFormatName", format.name());
        }

        public void setCompressionQuality(int quality) {
            optionBundle.putInt("CompressionQuality", quality);
        }

        public void setCircleDimmedLayer(boolean circle) {
            optionBundle.putBoolean("CircleDimmedLayer", circle);
        }

        public void setStatusBarColor(int color) {
            optionBundle.putInt("StatusBarColor", color);
        }

        public void setHideBottomControls(boolean hide) {
            optionBundle.putBoolean("HideBottomControls", hide);
        }

        public void setToolbarColor(int color) {
            optionBundle.putInt("ToolbarColor", color);
        }

        public void setToolbarTitle(String title) {
            optionBundle.putString("ToolbarTitle", title);
        }
    }
}
