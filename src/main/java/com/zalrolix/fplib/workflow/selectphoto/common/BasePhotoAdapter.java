/*
 * A grid adapter of Photo cells, each sized by setupImageSize; until that is called, width and
 * height are 0. getView reuses cells, tags each image view with its Photo and starts an
 * asynchronous load through loadImageByPath. When a load completes, the listener drops it if the
 * cell has since been recycled for another photo. It then fills in or corrects the photo's
 * dimensions and applies the selection border from the parent fragment. Subclasses supply the
 * image path and the loader options.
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

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.GridView.TwoWayAbsListView;

public abstract class BasePhotoAdapter extends ArrayAdapter<Photo> {

    /**
     * Built once per adapter by the subclass hook, called from the constructor before subclass
     * field initialisers have run.
     */
    ImageOptions options;
    SelectPhotoMainFragment parentActivity  = null;
    protected int width;
    protected int height;
    protected boolean enableSelect = true;

    public BasePhotoAdapter(Context context) {
        super(context, AppResources.layout.photo_grid_item, -1);
        options = createDiaplayImageOptions();
    }
    public BasePhotoAdapter(SelectPhotoMainFragment parent) {
        super(parent.getActivity(), AppResources.layout.photo_grid_item, -1);
        this.parentActivity = parent;
        options = createDiaplayImageOptions();
    }
    public void setupImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void enableSelect(boolean bEnable){
        this.enableSelect = bEnable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Cell-level layout params are set only on inflation; recycled cells keep them, while the
        // image view is resized on every call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(AppResources.layout.photo_grid_item, parent, false);
            TwoWayAbsListView.LayoutParams param = new  TwoWayAbsListView.LayoutParams(width, height);
            convertView.setLayoutParams(param);

        }
        final ImageView imageView = (ImageView) convertView.findViewById(AppResources.id.photo_image);
        RelativeLayout.LayoutParams param = new  RelativeLayout.LayoutParams(width, height);
        imageView.setLayoutParams(param);
        // The tag is what onLoadingComplete reads to learn which photo the view shows when the
        // load finishes.
        imageView.setTag(getItem(position));
        final ProgressBar loading_bar = (ProgressBar) convertView.findViewById(AppResources.id.loading_bar);


        ((BorderImageView) imageView).reset();

         ImageLoadingListener2 listener = new ImageLoadingListener2() {


            @Override
            public void onLoadingStarted(String imageUri, View view) {

                if(loading_bar != null) {
                    loading_bar.setVisibility(View.VISIBLE);
                }
                ((ImageView) view).setImageBitmap(null);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                if(loading_bar != null) {
                    loading_bar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if(loading_bar != null) {
                    loading_bar.setVisibility(View.GONE);
                }

                // Read from the tag at completion time, this can differ from the photo the load
                // started for when the cell was recycled.
                Photo photo = (Photo)view.getTag();
                if(photo==null || imageUri == null ||loadedImage==null){
                    return;
                }
                // Stale load: the view now shows a photo with a different display path.
                if(!imageUri.equalsIgnoreCase(getDisplayImage(photo))) {
                    ScreenLog.debug("PhotoAdapter","need not show!");
                    return;
                }
                photo.isSquare = (loadedImage.getWidth() == loadedImage.getHeight());

                // Integer sizes below 1.5 are 0 or 1, which count as unknown.
                if (photo.width < 1.5 || photo.height < 1.5) {//size of the original picture is not known yet
                    photo.width = loadedImage.getWidth();
                    photo.height = loadedImage.getHeight();
                } else {
                    float delta = 0.05f;
                    // Compares the stored width/height ratio with the bitmap's height/width ratio;
                    // when they agree, the stored size is rotated relative to the bitmap and is
                    // swapped. E.g. stored 3000x4000 (0.75) and bitmap 400x300 give
                    // 1/(400/300)=0.75, dx=0, and the size becomes 4000x3000.
                    float dx = photo.width / (float) photo.height - 1.0f / ((float) loadedImage.getWidth() / loadedImage.getHeight());
                    if(Math.abs(dx) < delta){
                        int tmp = photo.width;
                        photo.width = photo.height;
                        photo.height = tmp;
                    }
                }

                BorderImageView.BORDER_IMAGE_STATUS status = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
                if (parentActivity != null) {
                    status = parentActivity.getBorderStatus(photo);
                }
                BorderImageView tmp = (BorderImageView) view;
                // Only PAGE_SELECTED shows as selected; every other status is drawn as none.
                if(enableSelect) {
                    tmp.setCanSelected(true);
                    if (status == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
                        tmp.setSelection(BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED, false, width);
                    } else {
                        tmp.setSelection(BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, false, width);
                    }
                }else{
                    tmp.setCanSelected(false);
                    tmp.setSelection(BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, false, width);

                }

            }
        };

        loadImageByPath(options, getDisplayImage(getItem(position)), imageView, listener);

        return convertView;
    }
    abstract protected String getDisplayImage(Photo p);

    abstract protected ImageOptions createDiaplayImageOptions();

    /**
     * Cancels the view's earlier request and clears its image first, so a recycled cell does not
     * show or receive the previous photo.
     */
    protected void loadImageByPath(ImageOptions options, String path, ImageView imageView, ImageLoadingListener listener){
        ImageLoader.getInstance().cancelDisplay(imageView);
        imageView.clearAnimation();
        imageView.setImageDrawable(null);

        ImageSize size = new ImageSize(width, height);

        ImageLoader.getInstance().loadIntoView(path,
                imageView,
                size,
                options,
                listener);
    }
}
