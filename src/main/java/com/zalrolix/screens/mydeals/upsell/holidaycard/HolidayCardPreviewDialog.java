/*
 * Shows a non-cancelable preview of a card image with two tap areas that report a yes or no choice
 * through PreviewCallback and then close the dialog. onCreate inflates the layout and starts
 * loadPreview. A URL ending in ".gif" is downloaded on an IO thread into the app cache directory
 * and played as an animated drawable on the main thread. Any other URL is handed to BannerLoader
 * as a bitmap. After either image is shown, layoutButtons sizes the container and buttons from the
 * fixed design dimensions. Dismissing the dialog disposes any download still pending.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mydeaslib.AppResources;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class HolidayCardPreviewDialog extends Dialog{
    protected TextView yesButton;
    protected TextView noButton;
    protected final ImageOptions displayOptions;
    private Activity activity;
    protected GifImageView previewImage;
    protected FrameLayout container;
    private PreviewCallback callback;
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Reference dimensions of the card design. The container height and the button heights and
     * margins are scaled from these ratios, so the buttons line up with the image at any screen
     * width.
     */
    private float designWidth = 1120F;
    private float designHeight = 1560F;
    private float yesHeight = 149F;
    private float yesBottomMargin = 152F;
    private float noHeight = 96F;
    private float noBottomMargin = 40F;


    public HolidayCardPreviewDialog(Activity activity, PreviewCallback callback) {
        super(activity, AppResources.StyleIds.preview_dialog_theme);
        // Disk and memory caching with no downsampling and ARGB_8888, so the preview bitmap keeps
        // full colour depth.
        displayOptions = new ImageOptions.Builder().setCacheOnDisk(true).setCacheInMemory(true).setCenterCrop(false).setPreview(true)
                .setSampleMode(ImageScaleType.NONE).setBitmapConfig(Bitmap.Config.ARGB_8888).setDisplayer(new BitmapDisplayer()).build();

        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.holiday_card_preview_dialog);
        loadPreview();
    }

    private void loadPreview(){
        container = (FrameLayout)findViewById(AppResources.Ids.preview_container);
        previewImage = (GifImageView) findViewById(AppResources.Ids.preview_image);

        // Without a callback the URL is empty, which does not end in ".gif", so control falls to
        // the BannerLoader branch.
        String url = callback != null ? callback.getImageUrl() : "";
        if(url.endsWith(".gif")){
            final String cacheFilePath = buildCachePath(url);
            // The ResponseBody is streamed to cacheFilePath inside flatMap, so the file write runs
            // on the IO scheduler. Only the resulting path reaches the main thread.
            RetrofitManager.getService(ApiStores.class).downloadFileWithDynamicUrlSync(url)
                    .flatMap(new Function<ResponseBody, ObservableSource<String>>() {
                        @Override
                        public ObservableSource<String> apply(ResponseBody responseBody) throws Exception {
                            return writeBodyToFile(responseBody);
                        }

                        public ObservableSource<String> writeBodyToFile(ResponseBody body) throws Exception {
                            // A null body writes nothing but still emits the path. If no file
                            // exists there, GifDrawable throws in showGif and its catch makes the
                            // dialog cancelable.
                            if(body != null){
                                try {
                                    // The inner finally closes the sink and the outer finally
                                    // closes the body, so both are released even if writeAll
                                    // fails.
                                    BufferedSink sink = Okio.buffer(Okio.sink(new FileOutputStream(cacheFilePath)));
                                    try {
                                        sink.writeAll(body.source());
                                        sink.flush();
                                    } finally {
                                        sink.close();
                                    }
                                } finally {
                                    body.close();
                                }
                            }
                            return Observable.just(cacheFilePath);
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
                @Override
                public void onSubscribe(Disposable d) {
                    // Kept so that dismiss can dispose the download and no result is delivered to
                    // a closed dialog.
                    disposables.add(d);
                }

                @Override
                public void onNext(Object o) {
                    // The observer is raw-typed, so the emitted path arrives as Object and is cast
                    // back to String.
                    showGif((String)o);
                }

                @Override
                public void onError(Throwable e) {
                    // A failed download leaves no image or buttons, so back-press dismissal is
                    // re-enabled as the only way out.
                    setCancelable(true);
                }

                @Override
                public void onComplete() {
                }

                public void showGif(String path){
                    try {
                        GifDrawable gifDrawable = new GifDrawable(new File(path));
                        previewImage.setImageDrawable(gifDrawable);
                        previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Buttons are placed only after an image is shown; until then the dialog
                        // has no tap areas.
                        layoutButtons();
                    } catch (Exception e) {
                        e.printStackTrace();
                        setCancelable(true);
                    }
                }
            });
        } else {
            // A failed bitmap load has no callback here, so the dialog stays non-cancelable with
            // no buttons.
            BannerLoader.getInstance().loadImage(url, new ImageSize(1500, 1500), null, -1, displayOptions,
                    new BannerLoader.BannerListener() {
                        @Override
                        public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                            try {
                                previewImage.setImageBitmap(loadedImage);
                                layoutButtons();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
        // Runs immediately after the load is started, before any result arrives. Only the GIF
        // error paths make the dialog cancelable again.
        setCancelable(false);
    }

    private String buildCachePath(String url) {
        // The last path segment becomes the file name: "a/b/snow.gif" gives "snow.gif". Only a URL
        // with no "/" falls back to its hash code plus ".gif".
        String filename = (url.lastIndexOf("/") != -1) ? url.substring(url.lastIndexOf("/") + 1)
                : url.hashCode() + ".gif";
        return this.getContext().getCacheDir().getAbsolutePath() + File.separator + filename;
    }

    public void layoutButtons(){
        // Example: widthPixels 1080 and 34dp at density 3 (102px) give width 978 and height
        // 978/1120*1560 = 1362. That height then gives a yes button 130px tall with a 132px bottom
        // margin, and a no button 83px tall with a 34px margin.
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = activity.getResources().getDisplayMetrics().widthPixels - DeviceUtils.dipToPixels(activity, 34F);
        params.height = (int) (params.width / designWidth * designHeight);

        yesButton = new TextView(activity);
        // addView without params gives the child default FrameLayout.LayoutParams, which is why
        // the cast after it holds. The fields are then edited in place.
        container.addView(yesButton);
        FrameLayout.LayoutParams yesParams = (FrameLayout.LayoutParams)yesButton.getLayoutParams();
        // The yes area is inset by 120dp and the no area by 200dp, so yes is the wider of the two.
        // Both are bottom-centred and stacked only by their different bottom margins.
        yesParams.width = DeviceUtils.getScreenWidth((FragmentActivity) activity) - DeviceUtils.dipToPixels(activity, 120F);
        yesParams.height = (int)(params.height / designHeight * yesHeight);
        yesParams.gravity = Gravity.CENTER_HORIZONTAL |Gravity.BOTTOM;
        yesParams.bottomMargin = (int)(params.height / designHeight * yesBottomMargin);

        noButton = new TextView(activity);
        container.addView(noButton);
        FrameLayout.LayoutParams noParams = (FrameLayout.LayoutParams)noButton.getLayoutParams();
        noParams.width = DeviceUtils.getScreenWidth((FragmentActivity) activity) - DeviceUtils.dipToPixels(activity, 200F);
        noParams.height = (int)(params.height / designHeight * noHeight);
        noParams.gravity = Gravity.CENTER_HORIZONTAL |Gravity.BOTTOM;
        noParams.bottomMargin = (int)(params.height / designHeight * noBottomMargin);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is reported before dismiss, so the callback runs while the dialog is
                // still showing.
                callback.onChoice(true);
                HolidayCardPreviewDialog.this.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onChoice(false);
                HolidayCardPreviewDialog.this.dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // clear disposes the subscription to a pending GIF download, so its onNext and showGif no
        // longer run.
        disposables.clear();
    }


    /**
     * Supplies the image URL read once in loadPreview, and receives true from the yes area or
     * false from the no area.
     */
    public interface PreviewCallback {
        public void onChoice(boolean isChosen);
        public String getImageUrl();
    }
}
