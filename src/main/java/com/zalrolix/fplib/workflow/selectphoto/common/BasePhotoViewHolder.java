/*
 * Binds a Photo into one row of a photo picker list: it sizes and resets the bordered thumbnail
 * view, places the status badge, then asks the shared ImageLoader to fill the view asynchronously.
 * Subclasses supply the load options, built once in the constructor, and the image string to show
 * for each photo. When a load completes, the callback checks that the view still holds the same
 * photo and corrects the photo's stored dimensions. It then applies the owning fragment's
 * selection status to both the border view and the badge. setupImageSize should be called before
 * binding, because width and height drive the layout params, the target decode size and the border
 * drawing.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.LoadFailure;

import java.lang.ref.WeakReference;

public abstract class BasePhotoViewHolder extends RecyclerView.ViewHolder implements IBinderCustomViewHolder {
  private   static final String                         TAG = "BasePhotoViewHolder";
  /**
   * Last status given to setSelection; starts as NONE_SELECTED before any load completes.
   */
  public BorderImageView.BORDER_IMAGE_STATUS            borderImageStatus = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
  WeakReference<ImageView>                              mBorderImageView;
  WeakReference<ImageView>                              mStatusImageView;
  /**
   * Held weakly; onLoadingComplete stops before applying any selection once the fragment has been
   * collected.
   */
  WeakReference<SelectPhotoMainFragment>                parentActivity;
  ImageOptions                                          options;
  /**
   * Target pixel size from setupImageSize; both stay 0 until it is called.
   */
  protected int width;
  protected int height;

  public BasePhotoViewHolder(View itemView, SelectPhotoMainFragment activity) {
    super(itemView);
    parentActivity = new WeakReference<SelectPhotoMainFragment>(activity);
    mBorderImageView = new WeakReference<>((ImageView) itemView.findViewById(AppResources.id.border_image));
    mStatusImageView = new WeakReference<ImageView>((ImageView) itemView.findViewById(AppResources.id.status_image));
    // Built once per holder and reused for every bind and for low-res caching.
    options = createDiaplayImageOptions();
  }

  protected abstract ImageOptions createDiaplayImageOptions();

  /**
   * Also compared against each completed load's URI to spot recycled views, so it must return the
   * same string for the same photo every time.
   */
  protected abstract String getDisplayImage(final Photo ph);

  // implement image selection
  public void setSelection(BorderImageView.BORDER_IMAGE_STATUS status){
    borderImageStatus = status;
    // The three selection states each show their own badge icon; NO_CHANGES leaves the badge
    // untouched, and any other status hides it.
    if(status == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED){
      mStatusImageView.get().setImageResource(AppResources.drawable.ic_page_selected);
      mStatusImageView.get().setVisibility(View.VISIBLE);
    }else if(status == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED){
      mStatusImageView.get().setImageResource(AppResources.drawable.ic_other_page_selected);
      mStatusImageView.get().setVisibility(View.VISIBLE);
    }else if(status == BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED){
      mStatusImageView.get().setImageResource(AppResources.drawable.ic_none_selected);
      mStatusImageView.get().setVisibility(View.VISIBLE);
    }else if (status != BorderImageView.BORDER_IMAGE_STATUS.NO_CHANGES) {
      mStatusImageView.get().setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void BinderCustomViewHolder(Object object) {
    // A null item leaves the previous photo's content and tag in place.
    if (object == null) {
      return ;
    }

    try {
      // Params are replaced only when the measured size differs from the target, which avoids a
      // relayout on every bind; an unmeasured view reports 0, so a non-zero target always applies
      // on first bind.
      if(mBorderImageView.get().getWidth() != width
      || mBorderImageView.get().getHeight() != height) {
        ScreenLog.debug(TAG, "BinderCustomViewHolder setLayoutParams: width:" + width + " hieght" + height + 
        	" previousWidth:" + mBorderImageView.get().getWidth() + " previousHeight:" + mBorderImageView.get().getHeight());
      	mBorderImageView.get().setLayoutParams(new RelativeLayout.LayoutParams(width, height));
      }
      // The tag lets the async callback tell whether this view was rebound to another photo while
      // loading.
      mBorderImageView.get().setTag(object);
      BorderImageView baseItem = ((BorderImageView) mBorderImageView.get());
      baseItem.reset();
      baseItem.setBackgroundResource(AppResources.color.photo_background);
      // Hidden until a completed load calls setSelection.
      mStatusImageView.get().setVisibility(View.INVISIBLE);

      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mStatusImageView.get().getLayoutParams();
      // Badge goes to the bottom-right corner when the manager is enabled, otherwise to the
      // top-left.
      if (FPLibManager.getInstance().isEnabled()) {
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
      }else{
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
      }

      mStatusImageView.get().setLayoutParams(params);
      // For Dropbox thumbnail URIs, any cacher task for the same URI is handed to RemoveTask
      // before a new load starts.
      if (getDisplayImage((Photo) object) != null && getDisplayImage((Photo) object).startsWith("dropboxthumbnail:") ) {
        DropboxThumbnailCacher.sharedController().RemoveTask(getDisplayImage((Photo) object));
      }

      // display the image
      ImageLoadingListener2 listener = new ImageLoadingListener2() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
          ((ImageView) view).setImageBitmap(null);
          mStatusImageView.get().setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
          ScreenLog.debug(TAG, imageUri + ":onLoadingFailed so shutdown DropboxThumbnailCacher");
          ImageView imageView = (ImageView) view;
          if (imageView != null) {
            imageView.setImageBitmap(null);
          }

          // Also cancels the loader's display request for this view after clearing it.
          ImageLoader.getInstance().cancelDisplay(imageView);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
          if (view == null) {
            return ;
          }

          Photo displayPhoto = (Photo) view.getTag();
          if (displayPhoto == null || imageUri == null || bitmap == null) {
            return ;
          }

          // Drops a result that belongs to a photo this view no longer shows; the URI comparison
          // ignores case.
          if (!imageUri.equalsIgnoreCase(getDisplayImage(displayPhoto))) {
            ScreenLog.debug("PhotoAdapter", "need not show!");
            return ;
          }

          displayPhoto.isSquare = bitmap.getWidth() == bitmap.getHeight();

          // update width & height; swap them when the bitmap looks rotated by 90 degrees
          if (displayPhoto.width < 1.5 || displayPhoto.height < 1.5) {
            displayPhoto.width = bitmap.getWidth();
            displayPhoto.height = bitmap.getHeight();
          } else {
            float originRatio = (float)displayPhoto.width / displayPhoto.height;
            float computeRatio = 1.0f / ((float) bitmap.getWidth() / bitmap.getHeight());
            if (Math.abs(originRatio - computeRatio) < 0.05f) {
              int tmp = displayPhoto.width;
              displayPhoto.width = displayPhoto.height;
              displayPhoto.height = tmp;
            }
          }

          BorderImageView baseItem = (BorderImageView) view;
          baseItem.setCanSelected(true);

          SelectPhotoMainFragment fragment = parentActivity.get();
          if (fragment == null) {
            return ;
          }
          BorderImageView.BORDER_IMAGE_STATUS stat = fragment.getBorderStatus(displayPhoto);
          // The second argument is true only when the status differs from the one last applied to
          // this photo, which is recorded just below.
          baseItem.setSelection(stat, (stat != displayPhoto.currentBorderState), width);

          setSelection(stat);

          displayPhoto.currentBorderState = stat;
          // Dropbox photos selected on the current page also get their low-res path fetched with
          // the same options.
          if ((displayPhoto.from == Source.Dropbox || displayPhoto.from == Source.DropboxListAll )
            && BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED == stat) {
            cacheLowResImage(options, displayPhoto.lowResPath, null);
          }
        }
      };
      loadImageByPath(options, getDisplayImage((Photo) object), mBorderImageView.get(), listener);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Must run before BinderCustomViewHolder so layout, decode size and border use the new values.
   */
  public void setupImageSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  protected void loadImageByPath(ImageOptions options, String path, ImageView imageView, ImageLoadingListener listener) {
    ImageOptions displayOptions = null;

    try {
      // A null path is reported to the listener as a failure with a null reason, so the listener's
      // cleanup still runs.
      if (path == null) {
        ScreenLog.error(TAG, "loadImageByPath: path == null");
        if (listener != null) {
          listener.onLoadingFailed(path, imageView, null);
        }
        return;
      }

      // Stops any earlier request into this recycled view and clears its animation and image
      // before the new load.
      ImageLoader.getInstance().cancelDisplay(imageView);
      imageView.clearAnimation();
      imageView.setImageDrawable(null);

      ImageSize targetImageSize = new ImageSize(width, height);

      ImageScheme scheme = ImageScheme.ofUri(path);
      // File URIs get options copied from the base options, with no center crop, preview mode and
      // RGB_565 (2 bytes per pixel instead of 4). Cache and sample mode come from the subclass
      // options; other schemes use those options unchanged.
      boolean isLocal = scheme == ImageScheme.FILE;
      if (isLocal) {
        displayOptions = new ImageOptions.Builder().
        fromOptions(options.getBaseOptions()).
          setWidth(AppResources.drawable.image_loading_placeholder).
          setHeight(AppResources.drawable.image_empty_placeholder).
          setCacheInMemory(options.isCacheInMemory()).
          setCenterCrop(false).
          setPreview(true).setSampleMode(options.getSampleMode()).
          setBitmapConfig(Bitmap.Config.RGB_565).setDisplayer(new BitmapDisplayer()).
          build();
      }

      ImageLoader.getInstance().loadIntoView(path, imageView, targetImageSize, isLocal ? displayOptions : options, listener);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void cacheLowResImage(ImageOptions options, String path, ImageLoadingListener listener) {
    // Loads with no target view, so the result only fills the loader's caches and is reported to
    // the listener if one is given.
    ImageLoader.getInstance().displayImageWithOptions(path, options, listener);
  }
}
