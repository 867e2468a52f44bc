// Stand-in for the ViewPagerIndicator library fork (not served as a jar): the row that holds the tabs of a tab indicator.
package com.viewpagerindicator;

import android.content.Context;
import android.widget.LinearLayout;

public class IcsLinearLayout extends LinearLayout {
    public IcsLinearLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }
}
