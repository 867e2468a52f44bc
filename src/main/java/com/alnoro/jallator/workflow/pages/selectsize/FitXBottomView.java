/*
 * Scales a background bitmap with an image matrix so it fits the view width and its content band
 * fits between the top bars and a 50 dp footer. It then centres the image horizontally and shifts
 * it so the title's top margin lines up with the toolbar's bottom edge. Dimensions come from one
 * of three resource sets, chosen by device type: PAD_3x4, PHONE_1x2 or the default. The fit runs
 * on each setImageBitmap and again on any real size change, which covers bitmaps set before
 * layout.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

public class FitXBottomView extends AppCompatImageView {
    private int cachedWidth = -1;

    public FitXBottomView(Context context) {
        super(context);
    }

    public FitXBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitXBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitToBottom();
    }

    private void fitToBottom() {
        boolean isPad;
        boolean isS8Style = false;
        int width = getWidth();
        int height = getHeight();
        // onSizeChanged checks for a BitmapDrawable before calling, and setImageBitmap installs
        // one.
        Bitmap drawableBitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            isPad = true;
        } else {
            isPad = false;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
            isS8Style = true;
        }
        int viewWidthId = R.dimen.tutorial_bg_width;
        if (isPad) {
            viewWidthId = R.dimen.tutorial_bg_width_pad;
        } else if (isS8Style) {
            viewWidthId = R.dimen.tutorial_bg_width_s8;
        }
        // getDimension returns pixels; this reference width links the other dimension resources to
        // bitmap pixels.
        float viewWidthDp = getResources().getDimension(viewWidthId);
        if (drawableBitmap != null) {
            int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
            int footerHeight = LegacyUtils.dipToPixels(50);
            int statusbarHeight = LegacyUtils.getStatusHeight(getContext());
            // bgOriScale turns bitmap pixels into reference pixels, so dividing a dimension by it
            // gives bitmap pixels.
            float bgOriScale = viewWidthDp / ((float) drawableBitmap.getWidth());
            int realContentHeightId = R.dimen.tutorial_content_height;
            if (isPad) {
                realContentHeightId = R.dimen.tutorial_content_height_pad;
            } else if (isS8Style) {
                realContentHeightId = R.dimen.tutorial_content_height_s8;
            }
            float realContentHeight = getResources().getDimension(realContentHeightId) / bgOriScale;
            // Scale so the bitmap fits the width and its content part fits the space between the bars
            float fitBgScale = Math.min(((float) width) / ((float) drawableBitmap.getWidth()), ((float) (height - toolbarHeight - footerHeight - statusbarHeight)) / realContentHeight);
            // Example: a 1080 px wide bitmap in a 540 px view gives 0.5 across, while 800 px of
            // free height over a 1200 px content band gives about 0.667; the smaller, 0.5, is
            // used.
            float imgHeight = ((float) drawableBitmap.getHeight()) * fitBgScale;
            int topToMarginId = R.dimen.tutorial_title_top_margin;
            if (isPad) {
                topToMarginId = R.dimen.tutorial_title_top_margin_pad;
            } else if (isS8Style) {
                topToMarginId = R.dimen.tutorial_title_top_margin_s8;
            }
            float marginTop;
            // Both branches compute the same margin; only API 21 and later also add the status bar
            // height to the toolbar offset.
            if (Build.VERSION.SDK_INT >= 21) {
                marginTop = (((float) getResources().getDimensionPixelSize(topToMarginId)) * fitBgScale) / bgOriScale;
                toolbarHeight += statusbarHeight;
            } else {
                marginTop = (((float) getResources().getDimensionPixelSize(topToMarginId)) * fitBgScale) / bgOriScale;
            }
            // Moves the image up by the scaled title margin and down by the toolbar offset, so
            // that margin point sits at the toolbar's bottom edge.
            float scrollY = -(marginTop - ((float) toolbarHeight));
            // Centres the scaled bitmap horizontally; the offset is negative when the image is
            // wider than the view.
            float scrollX = (((float) width) - (((float) drawableBitmap.getWidth()) * fitBgScale)) / 2.0f;
            Matrix matrix = new Matrix();
            matrix.postScale(fitBgScale, fitBgScale);
            ScreenLog.debug("FitXBottomView", "resetMatrix: scroll Y = " + scrollY);
            matrix.postTranslate(scrollX, scrollY);
            setScaleType(ImageView.ScaleType.MATRIX);
            setImageMatrix(matrix);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits only when the width or height really changed and a bitmap is set.
        if (oldw != w || oldh != h) {
            if (getDrawable() != null && (getDrawable() instanceof BitmapDrawable)) {
                fitToBottom();
            }
        }
    }
}
