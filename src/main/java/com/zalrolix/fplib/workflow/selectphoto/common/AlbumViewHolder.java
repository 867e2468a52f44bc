/*
 * Binds one Album into a RecyclerView item. It sizes the cover image, writes the album name and
 * count straight away, then loads the cover from the album path through the shared ImageLoader,
 * showing a spinner while loading. The caller sets the size with setupImageSize before
 * BinderCustomViewHolder runs, because both the image layout and the decode size read the width
 * and height fields. The image view is tagged with its Album, so the completion listener rewrites
 * the text only when the loaded URI still matches that album's path.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.fplib.AppResources;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.LoadFailure;

public class AlbumViewHolder extends RecyclerView.ViewHolder implements IBinderCustomViewHolder  {

    /**
     * Options are fixed per holder at construction; center crop is on only when mLocal is false.
     */
    ImageOptions options;

    boolean mLocal = false;
    int width;
    int height;

    public AlbumViewHolder(View itemView, boolean mLocal) {
        super(itemView);

        this.mLocal = mLocal;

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

    /**
     * Unlike the list adapter, the size is used as given with nothing subtracted; both fields are
     * 0 until this is called.
     */
    public void setupImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void BinderCustomViewHolder(Object modelObj) {
        // A null model returns before any view is touched, so the item keeps whatever it showed
        // from its last binding.
        if (modelObj == null) return;

        final Album album = (Album)modelObj;

        View itemView = this.itemView;
        ImageView imageView = itemView.findViewById(AppResources.id.album_image);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        imageView.setLayoutParams(lp);
        imageView.setTag(album);

        final ProgressBar spinner = itemView.findViewById(AppResources.id.album_progress);
        TextView textName = itemView.findViewById(AppResources.id.album_name);
        TextView textCount = itemView.findViewById(AppResources.id.album_count);

        if (album != null) {
            textName.setText(album.name);
            // For albums of this source the count view is hidden. For all others the count is
            // written and made visible again, since a recycled holder may still have it hidden.
            if (album.from == Source.Picasa)
                textCount.setVisibility(View.GONE);
            else {
                textCount.setText(String.valueOf(album.count));
                textCount.setVisibility(View.VISIBLE);
            }
        }

        ImageLoadingListener2 imageLoadingListener =
                new ImageLoadingListener2() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // The info block is not hidden here, so the name and count written during
                        // binding stay visible while the cover loads.
                        spinner.setVisibility(ProgressBar.VISIBLE);
                        ((ImageView) view).setImageBitmap(null);
                    }

                    @Override
                    public void onLoadingFailed(
                            String imageUri,
                            View view,
                            LoadFailure failure
                    ) {
                        spinner.setVisibility(ProgressBar.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        spinner.setVisibility(ProgressBar.GONE);
                        // album_info, album_name and album_count are looked up two parents above
                        // the image view, so the item layout must keep that nesting.
                        View super_parent = (View) view.getParent().getParent();
                        View view_name = super_parent.findViewById(AppResources.id.album_info);
                        view_name.setVisibility(View.VISIBLE);
                        TextView textName = super_parent.findViewById(AppResources.id.album_name);
                        TextView textCount = super_parent.findViewById(AppResources.id.album_count);

                        Album album_temp = (Album)view.getTag();

                        // The path check stops a late load result from writing another album's
                        // name and count into a holder that has since been rebound.
                        if (album_temp != null && album_temp.path != null && album_temp.path.equals(imageUri)) {
                            textName.setText(album_temp.name);
                            textCount.setText(String.valueOf(album_temp.count));
                        }
                    }
                };

        loadImageByPath(options, album.path, imageView, imageLoadingListener);
    }

    protected void loadImageByPath(
            ImageOptions imageOptions,
            String pathName,
            ImageView imageView,
            ImageLoadingListener imageLoadingListener
    ) {
        // Cancelling the pending load for this view first keeps a result meant for the holder's
        // previous album from landing after rebinding.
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
