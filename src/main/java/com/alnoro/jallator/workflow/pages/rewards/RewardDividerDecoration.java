/*
 * Draws a drawable divider after each child of a linearly laid out RecyclerView: below items when
 * vertical and to their right when horizontal. getItemOffsets reserves the matching space so items
 * don't cover it. The orientation, checked in setOrientation, picks both the drawing path in
 * onDraw and the side of the offset. In vertical mode a divider is drawn only when the position
 * passed to the constructor is -1.
 */
package com.alnoro.jallator.workflow.pages.rewards;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.PurpleRainApp;
import com.zalrolix.fptiles.ww.R;

public class RewardDividerDecoration extends RecyclerView.ItemDecoration {
	private static final int[] ATTRS = new int[] { android.R.attr.listDivider };

	private Drawable mDivider;
	private int dividerPosition;
	private int mOrientation;

	/**
	 * The divider image comes from the app's reward_item_decoration drawable; position is kept
	 * only to gate vertical drawing.
	 */
	public RewardDividerDecoration(Context context, int orientation, int position) {
		final TypedArray attributes = context.obtainStyledAttributes(ATTRS);
		mDivider = PurpleRainApp.getLastInstance().getResources().getDrawable(R.drawable.reward_item_decoration);
		dividerPosition = position;
		attributes.recycle();
		setOrientation(orientation);
	}

	/**
	 * Accepts only the LinearLayoutManager constants and throws IllegalArgumentException for
	 * anything else, so the constructor fails at once on a bad value.
	 */
	public void setOrientation(int orientation) {
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		mOrientation = orientation;
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		super.onDraw(canvas, parent, state);
		if (mOrientation == LinearLayoutManager.VERTICAL) {
			drawVertical(canvas, parent);
		} else {
			drawHorizontal(canvas, parent);
		}
	}

	/**
	 * The divider spans the parent's width inside its padding and starts just under the child plus
	 * its bottom margin: a child ending at 200 with margin 8 and a 2px divider gets bounds from
	 * 208 to 210.
	 */
	public void drawVertical(Canvas canvas, RecyclerView parent) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			new RecyclerView(parent.getContext());
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			// The divider sits right below each child.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + mDivider.getIntrinsicHeight();
			if (dividerPosition == -1) {
				mDivider.setBounds(left, top, right, bottom);
				mDivider.draw(canvas);
			}
		}
	}

	/**
	 * Mirror of drawVertical: the divider spans the height inside the padding and starts right of
	 * the child plus its right margin, with no position check.
	 */
	public void drawHorizontal(Canvas canvas, RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			final int left = child.getRight() + params.rightMargin;
			final int right = left + mDivider.getIntrinsicWidth();
			mDivider.setBounds(left, top, right, bottom);
			mDivider.draw(canvas);
		}
	}

	/**
	 * The space equals the divider's intrinsic size whatever the position value, so in vertical
	 * mode the gap exists even when no divider is drawn.
	 */
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		if (mOrientation == LinearLayoutManager.VERTICAL) {
			outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
		}
	}
}
