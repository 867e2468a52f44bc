/*
 * Supplies the photo pages of a ViewPager. PhotoPagerAdapter inflates an ImageView for each url,
 * loads the image into it through ImageLoader, and removes the view when the pager drops the page.
 * In preview mode, a url with no known scheme is taken as a file path and wrapped as a file uri
 * first.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrolix.fplib.R;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageScheme;

import java.util.ArrayList;

/**
 * The pager of the full-screen photo browser: one zoomable page (layout album_pager_item) per image url.
 */
public class AlbumViewPager extends ViewPager {

    public AlbumViewPager(Context context) {
        super(context);
    }

    public AlbumViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An inner, non-static class, so each instance needs an enclosing AlbumViewPager.
     */
    public class PhotoPagerAdapter extends PagerAdapter {
        /**
         * Held as given, not copied; change the list, then call refresh() to update the pages.
         */
        private final ArrayList<String> imageUrls;
        /** Local photos being previewed: the urls are file paths. */
        public boolean isPreview = false;

        public PhotoPagerAdapter(ArrayList<String> imageUrls) {
            this.imageUrls = imageUrls;
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list gives no pages.
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the ImageView itself, as instantiateItem returns it.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = (ImageView) LayoutInflater.from(container.getContext()).inflate(R.layout.album_pager_item, container, false);
            String url = imageUrls.get(position);
            if (isPreview && ImageScheme.ofUri(url) == ImageScheme.UNKNOWN)
                url = ImageScheme.FILE.wrap(url);
            ImageLoader.getInstance().displayIntoView(url, imageView, null);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page, so refresh() reloads
            // all the images instead of keeping the old ones.
            return POSITION_NONE;
        }
    }
}
