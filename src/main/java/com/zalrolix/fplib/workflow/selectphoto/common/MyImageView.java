package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** An image view of the picker; its delegate decides whether it takes touches and hears scrolls. */
public class MyImageView extends AppCompatImageView {

    public interface IMyImageViewDelegate {
        boolean EnableImageView();
        void IMyImageViewScrollPosition(int position);
    }

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
