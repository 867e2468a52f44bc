/*
 * Compound row view that inflates layout_spring_board_item into itself and fills its badge label,
 * app name, subtitle and icon from XML attributes. The constructor reads the attributes into
 * fields before calling initViews, which copies them into the inflated children. The badge and
 * subtitle ids it inflates are the ones the link controllers look up in their container.
 */
package com.alnoro.jallator.workflow.pages.orderconfirm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alnoro.jallator.analytics.RawFontLoader;
import com.alnoro.jallator.main.StyleableAttrs;
import com.zalrolix.fptiles.ww.R;

public class SpringBoardItemView extends ConstraintLayout {

    /**
     * Loaded before initViews runs because initViews applies it to the badge text.
     */
    private Typeface boldFont;
    private String appName;
    private String subTitle;
    private String newLabel;
    private int iconResId;

    public SpringBoardItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boldFont = RawFontLoader.getInstance().getTypeface(R.raw.trade_gothic_lt_pro_bold, true);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.SpringBoardStyleable.springBoardItemAttrs);

        // Styleable indices: 0 label, 1 icon, 2 subtitle, 3 app name
        newLabel = a.getString(0);
        appName = a.getString(3);
        subTitle = a.getString(2);
        // Falls back to ic_jallator when the icon attribute is absent.
        iconResId = a.getResourceId(1, R.drawable.ic_jallator);

        // The TypedArray is recycled before inflation; the values it held are already copied into
        // fields.
        a.recycle();
        initViews();
    }

    /**
     * Does nothing if the inflated layout has no icon view.
     */
    public void setIconPadding(int left, int top, int right, int bottom) {
        AppCompatImageView icon = findViewById(R.id.ImageView_springboard_icon);
        if (icon != null) {
            icon.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Stores the new name as well as showing it. The divider is hidden only when asked to and when
     * it exists; passing false never re-shows it.
     */
    public void setAppName(String name, boolean hideDivider) {
        this.appName = name;
        AppCompatTextView nameLabel = findViewById(R.id.TextView_app_name);
        nameLabel.setText(this.appName);
        if (hideDivider && findViewById(R.id.bottom_divider) != null) {
            findViewById(R.id.bottom_divider).setVisibility(View.GONE);
        }
    }

    private void initViews() {
        // Passing this as the root attaches the inflated children directly to this view.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_spring_board_item, this);
        // Replaces any layout params given to this view with match-parent in both directions.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        AppCompatTextView onSaleTag = findViewById(R.id.TextView_springboard_new);
        AppCompatTextView appName = findViewById(R.id.TextView_app_name);
        AppCompatTextView subTitle = findViewById(R.id.TextView_sub_title);
        AppCompatImageView icon = findViewById(R.id.ImageView_springboard_icon);


        // The bold typeface goes only to the badge label, not to the name or subtitle.
        onSaleTag.setTypeface(boldFont);
        onSaleTag.setText(newLabel);

        appName.setText(this.appName);

        subTitle.setText(this.subTitle);

        icon.setImageResource(iconResId);
    }
}
