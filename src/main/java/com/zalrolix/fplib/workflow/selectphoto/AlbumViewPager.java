package com.zalrolix.fplib.workflow.selectphoto;

public class AlbumViewPager extends androidx.viewpager.widget.ViewPager {
}
