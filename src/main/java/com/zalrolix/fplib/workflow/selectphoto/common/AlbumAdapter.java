/*
 * Binds Album items into list cells built from the album_item layout, loading each album's cover
 * from its path through the shared ImageLoader. Callers set the cell size with setupImageSize
 * before rows are drawn. getView then sizes the image and tags it with its Album. It starts a load
 * whose listener shows a spinner and hides the album info while loading. When the image arrives,
 * the listener fills in the name and count only if the image still belongs to the tagged album.
 * The width and height fields are shared by getView and loadImageByPath, so both the layout size
 * and the decode size follow the last setupImageSize call.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrolix.fplib.AppResources;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.LoadFailure;

public class AlbumAdapter extends ArrayAdapter<Album> {
    /**
     * Built once per adapter and reused for every row: cached on disk and in memory, decoded as
     * RGB_565 (2 bytes per pixel instead of 4), and center-cropped only when the adapter is not
     * local.
     */
    protected ImageOptions options;

    /**
     * The width that is used for image loading.
     */
    protected int width;

    /**
     * The height that is used for image loading.
     */
    protected int height;

    /**
     * The -1 text view id is never used for binding, because getView is overridden and inflates
     * album_item itself.
     */
    public AlbumAdapter(Context context, boolean mLocal) {
        super(context, AppResources.layout.album_item, -1);

        options =
            new ImageOptions.Builder()
                .setCacheOnDisk(true)
                .setWidth(AppResources.dimen.album_image_width)
                .setHeight(AppResources.dimen.album_image_height)
                .setCacheInMemory(true)
                .setCenterCrop(!mLocal)
                .setPreview(true).setSampleMode(ImageScaleType.EXACTLY)
                .setBitmapConfig(Bitmap.Config.RGB_565)
                .setDisplayer(new BitmapDisplayer())
                .build();
    }

    public void setupImageSize(int width, int height) {
        // Each side is shrunk by 20 before use, e.g. a 200 by 150 cell gives a 180 by 130 image;
        // until this is called both fields stay 0.
        this.width = width - 20;
        this.height = height - 20;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Album album = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView =
                LayoutInflater
                    .from(getContext())
                    .inflate(AppResources.layout.album_item, parent, false);
        }

        ImageView imageView = convertView.findViewById(AppResources.id.album_image);
        RelativeLayout.LayoutParams lp =
            new RelativeLayout.LayoutParams(width, height);
        imageView.setLayoutParams(lp);
        // The tag lets the load listener check, when the image arrives, whether this view still
        // shows the same album after being recycled.
        imageView.setTag(album);

        final ProgressBar spinner =
            convertView.findViewById(AppResources.id.album_progress);

        ImageLoadingListener2 imageLoadingListener =
            new ImageLoadingListener2() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(ProgressBar.VISIBLE);
                    ((ImageView) view).setImageBitmap(null);
                    ((View) view.getParent().getParent()).findViewById(AppResources.id.album_info).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(
                    String imageUri,
                    View view,
                    LoadFailure failure
                ) {
                    // After a failure the info block stays hidden, since only onLoadingComplete
                    // makes it visible again.
                    spinner.setVisibility(ProgressBar.GONE);
                }

                @Override
                public void onLoadingComplete( String imageUri, View view, Bitmap bitmap) {
                    spinner.setVisibility(ProgressBar.GONE);
                    View super_parent = (View) view.getParent().getParent();
                    View view_name = super_parent.findViewById(AppResources.id.album_info);
                    view_name.setVisibility(View.VISIBLE);
                    TextView textName = view_name.findViewById(AppResources.id.album_name);
                    TextView textCount = super_parent.findViewById(AppResources.id.album_count);

                    Album album_temp = (Album)view.getTag();

                    // Text is written only if the tagged album's path equals the loaded URI, so a
                    // late result for a recycled view does not overwrite another album's name and
                    // count.
                    if (album_temp != null && album_temp.path != null && album_temp.path.equals(imageUri)) {
                        textName.setText(album_temp.name);
                        textCount.setText(String.valueOf(album_temp.count));
                    }
                }
            };

        loadImageByPath(options, album.path, imageView, imageLoadingListener);
        // Return the completed view to render on screen
        return convertView;
    }

    protected void loadImageByPath(
        ImageOptions imageOptions,
        String pathName,
        ImageView imageView,
        ImageLoadingListener imageLoadingListener
    ) {
        // Cancelling the earlier request for this view and clearing its drawable keeps a previous
        // album's cover from appearing in a reused view.
        ImageLoader.getInstance().cancelDisplay(imageView);
        imageView.clearAnimation();
        imageView.setImageDrawable(null);

        ImageSize imageSize = new ImageSize(width, height);
        ImageLoader
            .getInstance()
            .loadIntoView(
                pathName,
                imageView,
                imageSize,
                imageOptions,
                imageLoadingListener
            );
    }
}
