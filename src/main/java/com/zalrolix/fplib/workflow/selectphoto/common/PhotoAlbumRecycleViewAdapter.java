package com.zalrolix.fplib.workflow.selectphoto.common;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.imageloader.ImageOptions;

import java.util.ArrayList;

/**
 * The grid of one photo source. Rows form one flat list: albums fill positions 0 to albumCount-1, photos
 * follow, so with 3 albums position 5 is photo 2.
 */
public class PhotoAlbumRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int ITEM_TYPE_ALBUM = 1;
    private static final int ITEM_TYPE_PHOTO = 2;

    private final ArrayList<Album> mAlbumList = new ArrayList<>();
    private final ArrayList<Photo> mPhotoList = new ArrayList<>();
    private final SelectPhotoMainFragment parentActivity;
    private final Source mSource;
    private int mImageWidth = 0;
    private int mImageHeight = 0;

    public PhotoAlbumRecycleViewAdapter(SelectPhotoMainFragment parent, Source source) {
        parentActivity = parent;
        mSource = source;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == ITEM_TYPE_ALBUM) {
            return new AlbumViewHolder(inflater.inflate(AppResources.layout.album_item, parent, false), mSource == Source.Local);
        }
        return new PhotoViewHolder(inflater.inflate(AppResources.layout.photo_grid_item, parent, false), parentActivity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AlbumViewHolder) {
            ((AlbumViewHolder) holder).setupImageSize(mImageWidth, mImageHeight);
            ((AlbumViewHolder) holder).BinderCustomViewHolder(mAlbumList.get(position));
        } else {
            ((PhotoViewHolder) holder).setupImageSize(mImageWidth, mImageHeight);
            ((PhotoViewHolder) holder).BinderCustomViewHolder(mPhotoList.get(position - mAlbumList.size()));
        }
    }

    @Override
    public int getItemCount() {
        return mAlbumList.size() + mPhotoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position < mAlbumList.size() ? ITEM_TYPE_ALBUM : ITEM_TYPE_PHOTO;
    }

    /** A photo already listed (same id and source) is only re-bound. */
    public void AddPhoto(Photo p) {
        for (int i = 0; i < mPhotoList.size(); i++) {
            Photo t = mPhotoList.get(i);
            if (TextUtils.equals(t.id, p.id) && t.from == p.from) {
                notifyItemChanged(mAlbumList.size() + i);
                return;
            }
        }
        mPhotoList.add(p);
        notifyDataSetChanged();
    }

    /** An album already listed (same id and source) is dropped. */
    public void AddAlbum(Album a) {
        for (Album t : mAlbumList) {
            if (TextUtils.equals(t.id, a.id) && t.from == a.from) {
                return;
            }
        }
        mAlbumList.add(a);
        notifyDataSetChanged();
    }

    public void setupImageSize(int w, int h) {
        if (mImageWidth != w || mImageHeight != h) {
            mImageWidth = w;
            mImageHeight = h;
            notifyDataSetChanged();
        }
    }

    public void clear() {
        mAlbumList.clear();
        mPhotoList.clear();
        notifyDataSetChanged();
    }

    /** The album or photo at position, null when there is none. */
    public Photo getItem(int position) {
        if (position < 0) {
            return null;
        }
        if (position < mAlbumList.size()) {
            return mAlbumList.get(position);
        }
        int index = position - mAlbumList.size();
        return index < mPhotoList.size() ? mPhotoList.get(index) : null;
    }

    public ArrayList<Photo> getPhotoList() {
        return mPhotoList;
    }

    public int getAlbumCount() {
        return mAlbumList.size();
    }

    public int getPhotoCount() {
        return mPhotoList.size();
    }

    /** Re-binds the row of the photo whose id is titleId. */
    public void invalidateDateTitle(String titleId) {
        for (int i = 0; i < mPhotoList.size(); i++) {
            if (!TextUtils.isEmpty(titleId) && titleId.equalsIgnoreCase(mPhotoList.get(i).id)) {
                notifyItemChanged(mAlbumList.size() + i);
                return;
            }
        }
    }

    /** Adapter position of the photo with photo's id, -1 when it is not listed. */
    public int getPositionFromPhoto(Photo photo) {
        for (int i = 0; i < mPhotoList.size(); i++) {
            if (mPhotoList.get(i).id != null && mPhotoList.get(i).id.equalsIgnoreCase(photo.id)) {
                return mAlbumList.size() + i;
            }
        }
        return -1;
    }

    /** A photo cell: shows the thumbnail (or screen-size image) of a local or cloud photo. */
    static class PhotoViewHolder extends BasePhotoViewHolder {

        PhotoViewHolder(View itemView, SelectPhotoMainFragment parent) {
            super(itemView, parent);
        }

        @Override
        protected ImageOptions createDiaplayImageOptions() {
            return FPLibManager.getThumbnailDisplayOptions(false);
        }

        @Override
        protected String getDisplayImage(Photo ph) {
            // Cloud photos bring a thumbnail or a low-resolution copy; a device photo only its file.
            if (!TextUtils.isEmpty(ph.thumbPath))
                return ph.thumbPath;
            return !TextUtils.isEmpty(ph.lowResPath) ? ph.lowResPath : ph.path;
        }
    }
}
