/*
 * Binds one Photo to a recycled grid cell. It sizes the thumbnail view, hides the check mark,
 * cancels any load still running for that view, then asks the shared ImageLoader for the
 * subclass-chosen image at the cell size. The photo is stored as the view's tag, so the completion
 * callback can tell whether the cell still belongs to it. Only then does it ask the activity for
 * the selection state and draw the border and check mark.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView.BORDER_IMAGE_STATUS;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.LoadFailure;

import java.lang.ref.WeakReference;

/**
 * A photo cell of the older picker's grid (layout_photo_cell): the thumbnail in the photoThumb
 * border view and the select_status check mark, both following the picker's selection once the
 * thumbnail is shown.
 */
public class LocalPhotoViewHolder extends RecyclerView.ViewHolder {
    /**
     * Held weakly so a pending load callback does not keep the activity alive; once the activity
     * is gone, the callback does nothing.
     */
    protected final WeakReference<SelectPhotoActivity> parentActivity;
    protected final ImageOptions options;
    protected int width;
    protected int height;

    public LocalPhotoViewHolder(View itemView, SelectPhotoActivity activity) {
        super(itemView);
        parentActivity = new WeakReference<>(activity);
        // RGB_565 stores 2 bytes per pixel instead of 4, halving thumbnail memory; entries are
        // kept in the memory cache for fast rebinding.
        options = new ImageOptions.Builder().setCacheInMemory(true).setCenterCrop(true).setPreview(true)
                .setBitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /** Must run before binding, or the thumbnail gets size 0x0. */
    public void setupImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    protected String getDisplayImage(Photo photo) {
        return photo.path;
    }

    public void BinderCustomViewHolder(final Photo photo) {
        if (photo == null) {
            return;
        }
        final BorderImageView image = itemView.findViewById(R.id.photoThumb);
        final ImageView status = itemView.findViewById(R.id.select_status);
        image.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        image.setTag(photo);
        image.reset();
        // Stays hidden until the load completes, so a recycled cell never shows the previous
        // photo's mark.
        status.setVisibility(View.INVISIBLE);
        // Cancelling first keeps an earlier request for this recycled view from finishing into it
        // after the new one starts.
        ImageLoader.getInstance().cancelDisplay(image);
        ImageLoader.getInstance().loadIntoView(getDisplayImage(photo), image, new ImageSize(width, height), options, new ImageLoadingListener2() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                SelectPhotoActivity activity = parentActivity.get();
                // A recycled cell may show another photo by now.
                if (activity == null || bitmap == null || view.getTag() != photo) {
                    return;
                }
                // Sides under 2 px count as unknown and take the decoded bitmap's size.
                if (photo.width < 2 || photo.height < 2) {
                    photo.width = bitmap.getWidth();
                    photo.height = bitmap.getHeight();
                }
                image.setCanSelected(true);
                BORDER_IMAGE_STATUS stat = activity.isSelectedPhoto(photo);
                // The second argument is true only when the state differs from the one last drawn;
                // that is why currentBorderState is updated after this call.
                image.setSelection(stat, stat != photo.currentBorderState, width);
                setStatusImage(status, stat);
                photo.currentBorderState = stat;
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, LoadFailure failure) {
                ((ImageView) view).setImageBitmap(null);
            }
        });
    }

    /**
     * Maps the state to red for PAGE_SELECTED, grey for OTHER_PAGE_SELECTED and a white circle for
     * any other state, then undoes the INVISIBLE set during binding.
     */
    static void setStatusImage(ImageView status, BORDER_IMAGE_STATUS stat) {
        if (stat == BORDER_IMAGE_STATUS.PAGE_SELECTED) {
            status.setImageResource(R.drawable.ic_checkbox_marked_red);
        } else if (stat == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
            status.setImageResource(R.drawable.ic_checkbox_marked_grey);
        } else {
            status.setImageResource(R.drawable.ic_checkbox_circle_white);
        }
        status.setVisibility(View.VISIBLE);
    }
}
