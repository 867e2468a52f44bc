/*
 * Implements a menu bar button made of an icon above an optional text label, inflated from a
 * layout into this FrameLayout. setContent stores the bitmaps, label and listener and then enables
 * the button. setEnable installs either working or inert click and touch handlers on the icon, the
 * label and the container alike, so a tap anywhere on the button behaves the same. The touch
 * handlers swap in the pressed icon and highlight colour without consuming events, and the click
 * handler then reports the button to its OnButtonClickListener. updateLayout positions the icon
 * and label from the measured height and runs again on every size change.
 */
package com.zalrolix.fplib.workflow.MenuBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FPLibManager;

public class WDMenuViewButton extends FrameLayout {

    protected Context context = null;
    protected LayoutInflater inflater;

    protected ImageButton iconButton = null;
    protected TextView labelView = null;

    protected Bitmap normalIcon = null;
    protected Bitmap pressedIcon = null;

    /**
     * Records the last value passed to setEnable.
     */
    protected boolean enabled = true;

    /**
     * Taken from the normal icon's bitmap in setContent and zero until then, so updateLayout
     * before setContent sizes the icon to 0 by 0.
     */
    protected int iconWidth = 0;
    protected int iconHeight = 0;

    public interface OnButtonClickListener {
        public void onButtonClicked(WDMenuViewButton button);
    }
    /**
     * Set by setContent and read only when a click happens.
     */
    protected OnButtonClickListener listener;

    public WDMenuViewButton(Context context) {
        super(context);
        this.context = context;

        // Inflating with attachToRoot true adds the layout's children directly into this view,
        // which is why findViewById below can find them.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(AppResources.layout.wd_menu_view_button, this, true);

        iconButton = (ImageButton) findViewById(AppResources.id.menu_button_icon);
        labelView = (TextView) findViewById(AppResources.id.menu_button_label);
    }

    /**
     * Returns the wider of the icon and the label text as drawn by the label's paint; a 48 px icon
     * with a 70 px label gives 70. It measures a single line of text and leaves out padding.
     */
    public int getButtonHorzontalSpace() {

        int labelWidth = (int)labelView.getPaint().measureText(labelView.getText().toString());
        return Math.max(iconWidth, labelWidth);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * setContent does not call updateLayout, so content set after the view already has its size
     * needs an explicit updateLayout call.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout();
    }

    // Places the icon slightly above the vertical center with the label below it;
    // without a label the icon is centered and the label hidden.
    public void updateLayout() {

        // Depends on the view having been measured; before that the height is 0 and the computed
        // icon top goes negative.
        int h = getMeasuredHeight();
        if (iconButton == null || labelView == null)
            return;
        int iconW = iconWidth;
        int iconH = iconHeight;
        int labelHeight;
        int iconTop = 0;
        // Example with h = 100, icon height 48, line height 20 and 2 dp = 4 px: labelHeight is 24,
        // iconTop = (100 - 24 - 4 - 48) * 0.52 = 12.48, truncated to 12, and the label top is 12 +
        // 48 = 60.
        if (labelView.getText().length() > 0) {
            labelHeight = labelView.getLineHeight();
            int space = DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 2);
            labelHeight += space;

            // The spacing is subtracted twice here, once inside labelHeight and once on its own.
            iconTop = (int)((h - labelHeight - space - iconH)* 0.52);

            FrameLayout.LayoutParams buttonLP = (FrameLayout.LayoutParams) iconButton.getLayoutParams();
            buttonLP.topMargin = iconTop;
            buttonLP.width = iconW;
            buttonLP.height = iconH;
            buttonLP.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            iconButton.setLayoutParams(buttonLP);

            FrameLayout.LayoutParams titleLP = (FrameLayout.LayoutParams) labelView.getLayoutParams();
            // The label starts right below the icon, and its height includes the spacing.
            titleLP.topMargin = iconTop + iconH;
            titleLP.height = labelHeight;
            titleLP.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            labelView.setLayoutParams(titleLP);
            labelView.setVisibility(VISIBLE);

        }
        else {
            // Example with h = 100, icon height 48 and 2 dp = 4 px: (100 - 4 - 48) * 0.5 = 24.
            iconTop = (int)((h - DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), 2) - iconH) * 0.5);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iconButton.getLayoutParams();
            lp.topMargin = iconTop;
            lp.width = iconW;
            lp.height = iconH;
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            iconButton.setLayoutParams(lp);
            labelView.setVisibility(GONE);
        }

    }

    /**
     * icon must be non-null because its size is read at once; iconHightlighted may be null, in
     * which case a press keeps the normal icon.
     */
    public void setContent(Bitmap icon, Bitmap iconHightlighted, String label, OnButtonClickListener listener) {

        iconWidth = icon.getWidth();
        iconHeight = icon.getHeight();

        iconButton.setImageBitmap(icon);
        labelView.setText(label);
        normalIcon = icon;
        pressedIcon = iconHightlighted;
        this.listener = listener;

        // Every setContent re-enables the button, undoing an earlier setEnable(false).
        setEnable(true);
    }

    public void setEnable(boolean en) {
        enabled = en;

        iconButton.setEnabled(en);
        labelView.setEnabled(en);

        // This default colour is applied first. The disabled branch overrides it, and the enabled
        // branch keeps it until the first touch replaces it with the highlight or normal colour.
        labelView.setTextColor(getResources().getColor(AppResources.color.menu_label_default));

        if (en) {
            // Created anew on each call and reads the listener field at click time, so a listener
            // set later by setContent is used.
            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onButtonClicked(WDMenuViewButton.this);
                }
            };
            // Returning false lets the event continue to the click listener. Only DOWN, UP and
            // CANCEL change the look; other actions leave it as it is.
            OnTouchListener touchListener = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    ImageButton imgBtn = iconButton;
                    TextView labelView_ = labelView;
                    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                        if (pressedIcon != null)
                            imgBtn.setImageBitmap(pressedIcon);
                        labelView_.setTextColor(getResources().getColor(AppResources.color.menu_label_highlight));
                    }
                    else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                        // On UP or CANCEL the normal icon is restored even when there was no
                        // pressed icon to swap in.
                        imgBtn.setImageBitmap(normalIcon);
                        labelView_.setTextColor(getResources().getColor(AppResources.color.menu_label_normal));
                    }
                    return false;
                }
            };

            iconButton.setAlpha(1.0f);
            labelView.setAlpha(1.0f);

            // The same handlers go on all three views, so a touch on the icon or the label fires
            // the click from that child rather than from the container.
            iconButton.setOnClickListener(clickListener);
            labelView.setOnClickListener(clickListener);
            setOnClickListener(clickListener);

            iconButton.setOnTouchListener(touchListener);
            labelView.setOnTouchListener(touchListener);
            setOnTouchListener(touchListener);
        }
        else {
            // Disabled mode replaces the handlers with no-op ones instead of removing them, so
            // taps on any of the three views call nothing.
            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            };
            OnTouchListener touchListener = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    return false;
                }
            };

            labelView.setTextColor(getResources().getColor(AppResources.color.menu_label_disabled));
            // Alongside the disabled label colour, dimming both views to 30% opacity is the visual
            // sign of the disabled state.
            iconButton.setAlpha(0.3f);
            labelView.setAlpha(0.3f);

            iconButton.setOnClickListener(clickListener);
            labelView.setOnClickListener(clickListener);
            setOnClickListener(clickListener);

            iconButton.setOnTouchListener(touchListener);
            labelView.setOnTouchListener(touchListener);
            setOnTouchListener(touchListener);
        }
    }
}
