/*
 * A menu button with an image stacked above an optional label, both inflated from
 * wd_menu_view_button. setContent stores the bitmaps, label and click listener; setEnable then
 * installs click and touch handlers on the image, the label and the container. refreshLayout
 * places image and label from the measured height and runs again on each size change. While a
 * finger is down, touch handling shows the pressed bitmap and fades the label.
 */
package com.alnoro.jallator.workflow.pages.edit.menuview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;

public class WDMenuViewButton extends FrameLayout {
	public static interface ButtonClickListener {
		void onButtonClick(WDMenuViewButton button);
	}

	protected Context context = null;
	protected LayoutInflater layoutInflater;
	protected ImageButton mainButton = null;
	protected TextView descText = null;
	protected Bitmap normalBitmap = null;
	protected Bitmap pressedBitmap = null;
	protected ButtonClickListener clickListener;
	protected boolean enabled = true;
	/**
	 * Taken from the normal image in setContent; the image button is sized to exactly these, and
	 * minWidth is the floor of getButtonHorzontalSpace.
	 */
	protected int minWidth = 0;
	protected int minHeight = 0;

    public WDMenuViewButton(Context context) {
        super(context);

        this.context = context;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.wd_menu_view_button, this, true);

        mainButton = (ImageButton)findViewById(R.id.mainButton);
        descText = (TextView)findViewById(R.id.descText);
    }

	/**
	 * Example: a 96 px image with a label measuring 130 px gives 130; an empty label gives 96.
	 * WDMenuView uses this as the button width.
	 */
	public int getButtonHorzontalSpace() {
    	String text = descText.getText().toString();

    	int textWidth = (int)descText.getPaint().measureText(text);

        return Math.max(minWidth, textWidth);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Re-position buttons
        refreshLayout();
    }

    public void refreshLayout() {
    	// Depends on the measured height, so positions settle once onSizeChanged has run.
    	int contentHeight = getMeasuredHeight();

    	if ((mainButton == null) || (descText == null)) {
    		return;
    	}

		int buttonWidth = minWidth;
		int buttonHeight = minHeight;
		if (descText != null) {
            if (descText.getText().length() > 0) {
				int textBlockHeight = descText.getLineHeight() + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
				int startGap = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
				// Example: height 150, line height 30 and 2 dp of 6 px give a text block of 36;
				// with a 60 px image, y = (150 - 36 - 6 - 60) * 0.52 = 24 and the label starts at
				// 84.
				int y = (int)((contentHeight - textBlockHeight - startGap - buttonHeight) * 0.52);

				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mainButton.getLayoutParams();
				layoutParams.topMargin = y;
				layoutParams.width = buttonWidth;
				layoutParams.height = buttonHeight;
				layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				mainButton.setLayoutParams(layoutParams);

				layoutParams = (FrameLayout.LayoutParams)descText.getLayoutParams();
				layoutParams.topMargin = y + buttonHeight;
				layoutParams.height = textBlockHeight;
				layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				descText.setLayoutParams(layoutParams);

				descText.setVisibility(View.VISIBLE);
            } else {
				int startGap = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
				// Without a label the image is centered in the height left after the 2 dp gap, and
				// the label is set to GONE so it takes no space.
				int y = (int)((contentHeight - startGap - buttonHeight) * 0.5);

				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mainButton.getLayoutParams();
				layoutParams.topMargin = y;
				layoutParams.width = buttonWidth;
				layoutParams.height = buttonHeight;
				layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				mainButton.setLayoutParams(layoutParams);

				descText.setVisibility(View.GONE);
            }
		}
    }

    /**
     * normalImage must be non-null, since its size sets the minimums; setTextSize(float) is in sp.
     */
    public void setContent(Bitmap normalImage, Bitmap pressedImage, String text, final ButtonClickListener clickListener) {
    	minWidth = normalImage.getWidth();
    	minHeight = normalImage.getHeight();

		mainButton.setImageBitmap(normalImage);
		descText.setText(text);
		normalBitmap = normalImage;
		pressedBitmap = pressedImage;
		this.clickListener = clickListener;

		if (RegionHelper.isES()) {
			descText.setTextSize(10);
		} else {
			descText.setTextSize(12);
		}

		// This is View.setEnabled, not setEnable; the handlers come only from setEnable.
		setEnabled(true);
    }

    public void setEnable(boolean enabled) {
		this.enabled = enabled;

        mainButton.setEnabled(enabled);
        descText.setEnabled(enabled);
        // White is set first; the disabled branch overrides it.
        descText.setTextColor(getResources().getColor(R.color.clrWhite));

		if (enabled) {
			final OnClickListener clickHandler = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onButtonClick(WDMenuViewButton.this);
					}
				}
			};

			// Returning false leaves the event unconsumed, so the click handler still fires on
			// release; the bitmap fields are read at touch time.
			final OnTouchListener touchHandler = new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageButton button = mainButton;
					TextView text = descText;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (pressedBitmap != null) {
							button.setImageBitmap(pressedBitmap);
						}
						text.setAlpha(0.33f);
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						// On release the label takes title_text color, not the white set above.
						button.setImageBitmap(normalBitmap);
						text.setTextColor(getResources().getColor(R.color.title_text));
						text.setAlpha(1f);
					}

					return false;
				}
			};

			// Enable touch events and reset button alpha
			mainButton.setAlpha(1f);
			descText.setAlpha(1f);
			mainButton.setOnClickListener(clickHandler);
			descText.setOnClickListener(clickHandler);
			// The same handlers on all three views make a tap anywhere on the button count.
			this.setOnClickListener(clickHandler);
			mainButton.setOnTouchListener(touchHandler);
			descText.setOnTouchListener(touchHandler);
			this.setOnTouchListener(touchHandler);
		} else {
			// No-op handlers replace those from an earlier enabled state; the container itself is
			// not disabled, so it would otherwise keep forwarding clicks.
			final OnClickListener clickHandler = new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Ignore click event for disabled button
				}
			};

			final OnTouchListener touchHandler = new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return false;
				}
			};

			descText.setTextColor(getResources().getColor(R.color.caption_menu_text));
			// Disable touch events and set alpha to 0.3
			mainButton.setAlpha(0.3f);
			descText.setTextColor(getResources().getColor(R.color.clrBottomBarPressedText));
			mainButton.setOnClickListener(clickHandler);
			descText.setOnClickListener(clickHandler);
			this.setOnClickListener(clickHandler);
			mainButton.setOnTouchListener(touchHandler);
			descText.setOnTouchListener(touchHandler);
			this.setOnTouchListener(touchHandler);
		}
    }
}
