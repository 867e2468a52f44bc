// Stand-in for the ViewPagerIndicator library fork (not served as a jar): a pager adapter that gives each page an icon.
package com.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
