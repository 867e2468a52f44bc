// Stand-in for the ViewPagerIndicator library fork (not served as a jar): a scrollable row of tabs, each with the
// page's icon (IconPagerAdapter) above its title, that follows a ViewPager and selects its page on a tap.
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class IconTitlePageIndicator extends HorizontalScrollView implements PageIndicator {

    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    private final IcsLinearLayout tabLayout;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private OnTabReselectedListener tabReselectedListener;
    private int selectedTabIndex;
    private int subTabWidth = 0;

    public IconTitlePageIndicator(Context context) {
        this(context, null);
    }

    public IconTitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabLayout = new IcsLinearLayout(context);
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        tabReselectedListener = listener;
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager == view)
            return;
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(this);
        if (view.getAdapter() == null)
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        viewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        if (viewPager == null)
            return;
        PagerAdapter adapter = viewPager.getAdapter();
        IconPagerAdapter iconAdapter = adapter instanceof IconPagerAdapter ? (IconPagerAdapter) adapter : null;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int index = i;
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getContext());
            int iconResId = iconAdapter != null ? iconAdapter.getIconResId(i) : 0;
            if (iconResId != 0)
                icon.setImageResource(iconResId);
            tab.addView(icon);
            TextView title = new TextView(getContext());
            CharSequence text = adapter.getPageTitle(i);
            title.setText(text == null ? "" : text);
            title.setGravity(Gravity.CENTER);
            tab.addView(title);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int oldSelected = viewPager.getCurrentItem();
                    viewPager.setCurrentItem(index);
                    if (oldSelected == index && tabReselectedListener != null)
                        tabReselectedListener.onTabReselected(index);
                }
            });
            tabLayout.addView(tab, new LinearLayout.LayoutParams(subTabWidth > 0 ? subTabWidth : LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        if (selectedTabIndex >= adapter.getCount())
            selectedTabIndex = adapter.getCount() - 1;
        setCurrentItem(selectedTabIndex);
        requestLayout();
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager == null)
            throw new IllegalStateException("ViewPager has not been bound.");
        selectedTabIndex = item;
        if (item >= 0 && viewPager.getCurrentItem() != item)
            viewPager.setCurrentItem(item);
        for (int i = 0; i < tabLayout.getChildCount(); i++)
            tabLayout.getChildAt(i).setSelected(i == item);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /** The title of tab index, null when there is no such tab. */
    public TextView getTextViewByIndex(int index) {
        View tab = tabLayout.getChildAt(index);
        return tab instanceof LinearLayout ? (TextView) ((LinearLayout) tab).getChildAt(1) : null;
    }

    /** Gives every tab this width from the next notifyDataSetChanged on. */
    public void SetSubTabWidth(int width) {
        subTabWidth = width;
    }

    /** The width of tab index. */
    public int getImageViewWidth(int index) {
        return tabLayout.getChildAt(index).getWidth();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (listener != null)
            listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }
}
