/*
 * Feeds a RecyclerView grid from one flat sequence in which every album row comes before every
 * photo row, so a position below the album count indexes mAlbumList and any later position minus
 * that count indexes mPhotoList. getItemViewType picks a cell kind from the source and from
 * whether the photo entry is a date tile. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder sizes the holder from the shared cell size and binds the album or photo at that
 * position. AddPhoto and AddAlbum skip duplicates and notify the view, and setupImageSize must run
 * before binding to give cells a non-zero size.
 */
package com.alnoro.jallator.workflow.pages.selectphoto.common;

import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.common.AlbumViewHolder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoActivity;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class PhotoAlbumRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    final private static String TAG = PhotoAlbumRecycleViewAdapter.class.getSimpleName();

    /**
     * These codes pass from getItemViewType to onCreateViewHolder, which inflates one layout per
     * code.
     */
    public static final int ITEM_TYPE_LOCAL_PHOTO = 0;// Type for local photo cell.
    public static final int ITEM_TYPE_LOCAL_ALBUM = 1;// Type for local album cell.
    public static final int ITEM_TYPE_ONLINE_PHOTO = 2;// Type for online photo cell.
    public static final int ITEM_TYPE_ONLEIN_ALBUM = 3;// Type for cloud drive album cell.
    public static final int ITEM_TYPE_FACEBOOK_ALBUM = 4;// Type for Facebook album cell.
    public static final int ITEM_TYPE_DATE_TITLE = 5;// Type for date title cell.


    //======================================================
    // Member variables
    //======================================================
    ArrayList<Album> mAlbumList = new ArrayList<Album>();//The list of albums
    /**
     * Holds both real photos and date-title entries (isDateTile set); an entry's adapter position
     * is its index plus mAlbumList.size().
     */
    ArrayList<Photo> mPhotoList = new ArrayList<Photo>();//The list of photos
    ArrayList<Photo> FastScrollerList = new ArrayList<Photo>();
    /**
     * Cell size shared by all holders, 0 until setupImageSize is called; drive albums and date
     * titles use half of it.
     */
    public int mImageWidth = 0;
    int mImageHeight = 0;
    /**
     * Used as the inflater context and handed to photo and date-title holders.
     */
    SelectPhotoActivity parentActivity;
    /**
     * Fixed at construction; it decides view types and whether added albums are sorted.
     */
    Source mSource;

    /**
     * Returns the adapter's own list, so changes made through it bypass the notify calls made by
     * AddPhoto and clear.
     */
    public ArrayList<Photo> getmPhotoList() {
        return mPhotoList;
    }

    /**
     * Orders newest timestamp first, and on equal timestamps puts a date tile before a photo so a
     * title heads its group; e.g. timestamps 200 and 100 give -1, so the 200 entry comes first.
     */
    private Comparator<Photo> TimeStampComparator = new Comparator<Photo>()
    {
        @Override
        public int compare(Photo x, Photo y)
        {
            if (x.timestamp > y.timestamp){
                return -1;
            }
            else if(x.timestamp == y.timestamp){
                if(x.isDateTile && !y.isDateTile){
                    return -1;
                }
                else if(!x.isDateTile && y.isDateTile){
                    return 1;
                }else{
                    return 0;
                }
            }
            else{
                return 1;
            }
        }
    };



    public PhotoAlbumRecycleViewAdapter(SelectPhotoActivity parent, Source s){
        parentActivity = parent;
        mSource = s;
    };


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        DebugLog.d(TAG, "onCreateViewHolder viewType:" + viewType);
        switch (viewType) {
            case ITEM_TYPE_LOCAL_ALBUM: {
                View v = LayoutInflater.from(parentActivity).inflate(R.layout.layout_album_cell, parent, false);
                viewHolder = new AlbumViewHolder(v, true);
                break;
            }
            case ITEM_TYPE_LOCAL_PHOTO: {
                View v = LayoutInflater.from(parentActivity).inflate(R.layout.layout_photo_cell, parent, false);
                viewHolder = new LocalPhotoViewHolder(v, parentActivity);
                break;
            }
            case ITEM_TYPE_ONLINE_PHOTO: {
                View v = LayoutInflater.from(parentActivity).inflate(R.layout.layout_photo_cell, parent, false);
                viewHolder = new OnlinePhotoViewHolder(v, parentActivity);
                break;
            }
            case ITEM_TYPE_ONLEIN_ALBUM: {
                View v = LayoutInflater.from(parentActivity).inflate(R.layout.layout_album_cell, parent, false);
                // Inflating against parent without attaching gives params made by the grid's
                // layout manager, which this cast relies on.
                GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams)v.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                //For onedrive and google drive, height is different from others.
                params.height = mImageHeight / 2  + BrowserInfo.dipToPixels(5);
                // E.g. mImageHeight 300 with dipToPixels(5) giving 10 makes the cell 160 px high
                // and full width.
                v.setLayoutParams(params);
                viewHolder = new DriveAlbumViewHolder(v, false);
                break;
            }
            case ITEM_TYPE_FACEBOOK_ALBUM: {
                View v = LayoutInflater.from(parentActivity).inflate(R.layout.layout_album_cell, parent, false);
                viewHolder = new FacebookAlbumViewHolder(v, false);
                break;
            }
            case ITEM_TYPE_DATE_TITLE:{
                View v = LayoutInflater.from(parentActivity).inflate(R.layout.layout_datetitle_cell, parent, false);
                viewHolder = new DateTitleViewHolder(v, false,  parentActivity);
                break;
            }
            // Unknown codes fall back to a local photo cell.
            default: {
                View v = LayoutInflater.from(parentActivity).inflate(R.layout.layout_photo_cell, parent, false);
                viewHolder = new LocalPhotoViewHolder(v, parentActivity);
                break;
            }

        }
        return viewHolder;
    }




    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        getItemViewType(position);
        // Photo and date-title holders index mPhotoList by position minus album count; album
        // holders use the position directly.
        if (holder instanceof LocalPhotoViewHolder) {
            DebugLog.d(TAG, "onBindViewHolder at position: " + position);
            LocalPhotoViewHolder photoViewHolder = ((LocalPhotoViewHolder) holder);
            photoViewHolder.setupImageSize(mImageWidth, mImageHeight);
            //==========
            // Binder the data to view holder
            //==========
            Photo p = mPhotoList.get(position - mAlbumList.size());
            photoViewHolder.BinderCustomViewHolder(p);

        }
        else if (holder instanceof OnlinePhotoViewHolder) {
            OnlinePhotoViewHolder photoViewHolder = ((OnlinePhotoViewHolder) holder);
            photoViewHolder.setupImageSize(mImageWidth, mImageHeight);
            //==========
            // Binder the data to view holder
            //==========
            Photo p = mPhotoList.get(position - mAlbumList.size());
            photoViewHolder.BinderCustomViewHolder(p);

        }
        else if (holder instanceof DriveAlbumViewHolder) {
            DriveAlbumViewHolder photoViewHolder = ((DriveAlbumViewHolder) holder);
            //For onedrive and google drive, height is different from others.
            photoViewHolder.setupImageSize(mImageWidth / 2, mImageHeight / 2);
            //==========
            // Binder the data to view holder
            //==========
            Album a = mAlbumList.get(position);
            photoViewHolder.BinderCustomViewHolder(a);
        }
        else if (holder instanceof AlbumViewHolder || holder instanceof FacebookAlbumViewHolder) {
            // Local and Facebook albums are bound at the full cell size, unlike drive albums.
            AlbumViewHolder albumViewHolder = ((AlbumViewHolder) holder);
            albumViewHolder.setupImageSize(mImageWidth, mImageHeight);
            Album a = mAlbumList.get(position);
            albumViewHolder.BinderCustomViewHolder(a);
        }
        else if (holder instanceof DateTitleViewHolder) {
            DateTitleViewHolder titleHolder = ((DateTitleViewHolder) holder);
            // Date titles get half the cell size, the same as drive albums.
            titleHolder.setupImageSize(mImageWidth / 2, mImageHeight / 2);
            //==========
            // Binder the data to view holder
            //==========
           Photo p = mPhotoList.get(position - mAlbumList.size());
            titleHolder.BinderCustomViewHolder(p);
        }
    }

    @Override
    public int getItemCount() {
        // Albums plus photo entries, date tiles included.
        return mAlbumList.size() + mPhotoList.size();
    }


    // To change the view can be displayed with specific layout according to the data type within the list
    @Override
    public int getItemViewType(int position) {
        // For Local and Picasa the photo index is the position minus the album count.
        if((mSource ==Source.Local || mSource==Source.Picasa) && position >= mAlbumList.size() && position - mAlbumList.size() < mPhotoList.size() && mPhotoList.get(position - mAlbumList.size()).isDateTile){
            // Only Local and Picasa reach this early test; the bounds checks keep the list access
            // inside mPhotoList.
            return ITEM_TYPE_DATE_TITLE;
        }
        else if(mSource ==Source.Dropbox || mSource == Source.DropboxListAll)
        {
            // Here the source is Dropbox or DropboxListAll, so the ternary yields
            // ITEM_TYPE_ONLEIN_ALBUM for album rows and the photo branch yields
            // ITEM_TYPE_ONLINE_PHOTO for non-tile rows.
            if(position < mAlbumList.size()) {
                return mSource == Source.Local ||
                        mSource == Source.Flickr ||
                         mSource == Source.Picasa ||
                          mSource == Source.SnapFish ||
                          mSource == Source.JallaTor? ITEM_TYPE_LOCAL_ALBUM : ITEM_TYPE_ONLEIN_ALBUM;
            }
            else{
                // Index into mPhotoList; with 3 albums, position 5 reads photo entry 2.
                int dataCursor = position - mAlbumList.size();
                if(dataCursor < mPhotoList.size() && mPhotoList.get(dataCursor).isDateTile){
                    return ITEM_TYPE_DATE_TITLE;
                }else{
                    return mSource == Source.Local? ITEM_TYPE_LOCAL_PHOTO : ITEM_TYPE_ONLINE_PHOTO;
                }
            }
        }
        else {
            // Date tiles are not tested here, so for these sources every photo row gets a photo
            // cell; e.g. with 3 albums and Facebook, position 2 is a Facebook album and position 5
            // an online photo.
            if (position < mAlbumList.size() &&
                    (mSource == Source.Local ||
                            mSource == Source.Flickr ||
                            mSource == Source.Picasa ||
                            mSource == Source.SnapFish ||
                            mSource == Source.JallaTor)) {
                return ITEM_TYPE_LOCAL_ALBUM;
            } else if(position < mAlbumList.size() && mSource == Source.Facebook){
                return ITEM_TYPE_FACEBOOK_ALBUM;
            }
            else if(position < mAlbumList.size()){
                return ITEM_TYPE_ONLEIN_ALBUM;
            }
            else{
                return mSource == Source.Local ? ITEM_TYPE_LOCAL_PHOTO : ITEM_TYPE_ONLINE_PHOTO;
            }
        }

    }


    /**
     * A duplicate means the same id and the same source. Picasa ids are compared ignoring case,
     * all others exactly. A new photo is appended and triggers a full refresh. A duplicate is not
     * replaced; only its row is re-bound, at its adapter position after the albums.
     */
    public void AddPhoto(Photo p){
        boolean found = false;
        // After the loop, index is the match's list index, or the list size when nothing matched.
        int index = 0;
        // The two loops differ only in case handling of the id comparison.
        if(p.from == Source.Picasa){
            for(Photo t : mPhotoList){
                if( t.id.compareToIgnoreCase(p.id) == 0 && t.from==p.from) {
                    found = true;
                    break;
                }
                index++;
            }
        }
        else {

            for(Photo t : mPhotoList){
                    if( t.id.compareTo(p.id) == 0 && t.from==p.from) {
                found = true;
                break;
            }
            index++;
        }
        }
        if(!found) {
            //Add the new item
            mPhotoList.add(mPhotoList.size(), p);
            //Notify to refresh the UI
            notifyDataSetChanged();
        }else{
            //Refresh only the existing item
            notifyItemChanged(mAlbumList.size() + index);
        }
    }

    /**
     * An album is a duplicate when id and path match ignoring case and the source is the same;
     * duplicates cause no notify.
     */
    public void AddAlbum(Album a){
        boolean found = false;
        for(Album t : mAlbumList){
            if(t.id.compareToIgnoreCase(a.id) == 0  && t.from==a.from && t.path.compareToIgnoreCase(a.path)==0) {
                found = true;
                break;
            }
        }
        if(!found) {
            //Add the new item at the end of array and then sort it
            mAlbumList.add(mAlbumList.size(), a);
            //Sort only for Google Drive
            if(mSource == Source.GoogleDrive) {
                // Auto-backup albums first; then an album with an empty updatedTime goes before
                // one with a value; the rest sort by updatedTime text in descending order,
                // compared upper-cased, so "B" comes before "A".
                Collections.sort(mAlbumList, new Comparator<Album>() {
                    @Override
                    public int compare(Album lhs, Album rhs) {//Auto backup albums first, then by update time
                        if (lhs.isAutoBackupOfGoogle && !rhs.isAutoBackupOfGoogle) {
                            return -1;
                        } else if (!lhs.isAutoBackupOfGoogle && rhs.isAutoBackupOfGoogle) {
                            return 1;
                        }else if (TextUtils.isEmpty(lhs.updatedTime)) {
                            return TextUtils.isEmpty(rhs.updatedTime) ? 0 : -1;
                        } else if (TextUtils.isEmpty(rhs.updatedTime)) {
                            return 1;
                        }
                        return -lhs.updatedTime.toUpperCase().compareTo(rhs.updatedTime.toUpperCase());
                    }
                });
            }
            //Notify to refresh the UI
            notifyDataSetChanged();
        }
    }


    // Set the width and height of all photo cell
    public void setupImageSize(int w, int h){
        //Notify the data set since the photo size is changed.
        if(mImageWidth!= w || mImageHeight!= h) {
            mImageWidth = w;
            mImageHeight = h;
            notifyDataSetChanged();
        }
    }

    /**
     * Both lists empty, so getItemCount becomes 0 before the view is told to refresh.
     */
    public void clear(){
        if(mAlbumList != null){
            mAlbumList.clear();
        }
        if(mPhotoList != null){
            mPhotoList.clear();
        }
        notifyDataSetChanged();
    }

    // pass in position, then return the item in the list
    public Photo getItem(int position){
        // Negative positions and positions past the last photo entry give null; album positions
        // return from mAlbumList.
        if(position < 0) {
            return null;
        }else if(position >=0 && position < mAlbumList.size()){
            return mAlbumList.get(position);
        }else{
            // E.g. 2 albums and 4 photo entries: position 5 gives index 3, position 6 gives index
            // 4 and falls through to null.
            int photo_index = position - mAlbumList.size();
            if(photo_index >= 0 && photo_index < mPhotoList.size()){
                return mPhotoList.get(photo_index);
            }
        }
        return null;
    }

    /**
     * The null checks let the counts read 0 instead of throwing.
     */
    public int getAlbumCount(){
        if(mAlbumList != null){
            return mAlbumList.size();
        }
        return 0;
    }

    public int getPhotoCount(){
        if(mPhotoList != null){
            return mPhotoList.size();
        }
        return 0;
    }

    /**
     * position starts at the album count, so the row notified is the adapter position. Only the
     * first id match, ignoring case, is refreshed, and empty ids are skipped.
     */
    public void invalidateDateTitle(String titleid){

        int position = mAlbumList.size();
        for(int i = 0; i < mPhotoList.size(); i++)
        {
            Photo p =  mPhotoList.get(i);
            if(!TextUtils.isEmpty(p.id)&&p.id.equalsIgnoreCase(titleid))
            {
                //Notify to refresh the UI
                notifyItemChanged(position + i);
                break;
            }
        }

    }

    /**
     * Matches on id alone ignoring case, without the source check AddPhoto makes, and returns the
     * first match's adapter position or -1.
     */
    public int getPositionFromPhoto(Photo cell_item){

        for(int i = 0; i < getPhotoCount(); i++){
            if(mPhotoList.get(i).id.equalsIgnoreCase(cell_item.id)){
                return (getAlbumCount() + i);
            }
        }
        return -1;
    }

}
