/*
 * Shows a color picker with one circle button per entry in colors, in one row in landscape and two
 * in portrait. A size change posts a rebuild that clears and recreates every row and button.
 * Tapping a button selects it, deselects the rest and sends the color as a hex string to
 * changeListener. selectedColor outlives rebuilds, so the chosen color is marked again.
 */
package com.alnoro.jallator.workflow.pages.edit.menuview;

import android.content.res.Configuration;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.workflow.pages.edit.WDCircleButton;
import com.alnoro.jallator.workflow.pages.edit.WDCircleColorButton;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;

import java.util.List;

public class WDTextColorMenuSubView extends WDBaseCaptionMenuSubView {

	private int[] colors;
	protected List<WDCircleColorButton> colorButtons;
	private int selectedColor;
	private LinearLayout colorLayout;
	private Configuration configuration;

	protected WDTextColorMenuSubView() {
		super(null);
	}

	private void rebuildColorRows(int rowCount) {
		// Without a context nothing is built.
		if (context == null) {
			return;
		}

		// Clearing both first keeps colorButtons matched to the buttons on screen.
		colorLayout.removeAllViews();
		colorButtons.clear();
		colorLayout.setBackgroundResource(R.color.clrBottomTabMenuBackground);

		LinearLayout[] lines = new LinearLayout[rowCount];
		for (int index = 0; index < rowCount; index++) {
			lines[index] = new LinearLayout(context);
			lines[index].setOrientation(LinearLayout.HORIZONTAL);
			// Height 0 with weight 1 splits colorLayout's height equally among the rows.
			LinearLayout.LayoutParams textColorLinearLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					0);
			textColorLinearLayoutParams.weight = 1f;
			textColorLinearLayoutParams.gravity = Gravity.CENTER;
			lines[index].setLayoutParams(textColorLinearLayoutParams);

			colorLayout.addView(lines[index]);
		}

		for (int i = 0; i < colors.length; i++) {
			WDCircleColorButton textColorButton = new WDCircleColorButton(context, colors[i]);
			textColorButton.listener = new WDCircleButton.OnCircleButtonClickListener() {
				@Override
				public void onButtonClick(WDCircleButton button) {
					button.setSelected(true);
					if (changeListener != null && button instanceof WDCircleColorButton) {
						changeListener.onColorChanged(
								DeviceUtils.hexStringForColor(((WDCircleColorButton) button).getColor()));
					}

					// Try to turn down other selected text color
					for (WDCircleColorButton btn : colorButtons) {
						if (btn != button) {
							btn.setSelected(false);
						}
					}
				}
			};

			if (textColorButton.getColor() == selectedColor) {
				textColorButton.setSelected(true);
			}

			LinearLayout item = new LinearLayout(context);
			LinearLayout.LayoutParams textColorItemLinearLayoutParams =
					new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			textColorItemLinearLayoutParams.weight = 1f;
			textColorItemLinearLayoutParams.gravity = Gravity.CENTER;
			item.setLayoutParams(textColorItemLinearLayoutParams);
			item.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams textColorButtonLayoutParams = new LinearLayout.LayoutParams(
					DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 45),
					DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 45));
			textColorButtonLayoutParams.gravity = Gravity.CENTER;
			item.addView(textColorButton, textColorButtonLayoutParams);

			// Integer half: with 9 colors the top row gets 4 and the second 5; only rows 0 and 1
			// are filled.
			if (rowCount > 1) {
				if (i < colors.length / 2) {
					lines[0].addView(item);
				} else {
					lines[1].addView(item);
				}
			} else {
				lines[0].addView(item);
			}

			colorButtons.add(textColorButton);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Defers the rebuild to a later message on this thread's looper instead of changing
		// children inside the size callback; an orientation other than landscape or portrait
		// leaves the rows as they are.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (context == null) {
					return;
				}
				configuration = context.getResources().getConfiguration();
				if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					rebuildColorRows(1);
				} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
					rebuildColorRows(2);
				}
			}
		});
	}

	/**
	 * Does not notify changeListener; the stored color is marked again on the next rebuild.
	 */
	public void setSelected(int color) {
		// Try to turn down other selected text color
		for (WDCircleColorButton button : colorButtons) {
			if (button.getColor() != color) {
				button.setSelected(false);
			} else {
				button.setSelected(true);
			}
		}

		selectedColor = color;
	}
}
